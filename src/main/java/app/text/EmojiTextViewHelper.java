/*
 * Adjusts a TextView's input filters and transformation method for emoji rendering, choosing one
 * strategy at construction and forwarding every public call to it. EnabledStrategy keeps an
 * enabled flag. When the flag is set it adds its own EmojiInputFilter and wraps the transformation
 * in an EmojiTransformationMethod; when it is clear it strips emoji filters and unwraps the
 * transformation. DisabledStrategy holds its own EnabledStrategy and passes calls through only
 * once EmojiCompat reports it is configured, so filters and transformation stay as they are until
 * then.
 */
package app.text;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

public final class EmojiTextViewHelper {
    private final HelperStrategy strategy;

    /**
     * Passing false selects the strategy that does nothing until EmojiCompat is configured, and
     * true selects the one that acts at once. The choice cannot change later because strategy is
     * final.
     */
    public EmojiTextViewHelper(TextView textView, boolean enabled) {
        app.util.NullChecks.checkNotNull(textView, "textView cannot be null");
        if (!enabled) {
            this.strategy = new DisabledStrategy(textView);
        } else {
            this.strategy = new EnabledStrategy(textView);
        }
    }

    public InputFilter[] filterInputs(InputFilter[] inputFilterArr) {
        return this.strategy.filterInputs(inputFilterArr);
    }

    public boolean isEnabled() {
        return this.strategy.isEnabled();
    }

    public void refreshTransformation(boolean refresh) {
        this.strategy.refreshTransformation(refresh);
    }

    public void setEnabled(boolean enabled) {
        this.strategy.setEnabled(enabled);
    }

    public TransformationMethod transformationMethod(TransformationMethod transformationMethod) {
        return this.strategy.transformationMethod(transformationMethod);
    }

    static abstract class HelperStrategy {
        abstract InputFilter[] filterInputs(InputFilter[] inputFilterArr);

        public abstract boolean isEnabled();

        abstract void refreshTransformation(boolean refresh);

        abstract void setEnabled(boolean enabled);

        abstract TransformationMethod transformationMethod(TransformationMethod transformationMethod);
    }

    // Defers to the enabled strategy only once emoji support has been configured.
    private static class DisabledStrategy extends HelperStrategy {
        private final EnabledStrategy helper;

        DisabledStrategy(TextView textView) {
            this.helper = new EnabledStrategy(textView);
        }

        @Override
        InputFilter[] filterInputs(InputFilter[] inputFilterArr) {
            if (isEmojiNotReady()) {
                return inputFilterArr;
            }
            return this.helper.filterInputs(inputFilterArr);
        }

        @Override
        public boolean isEnabled() {
            // Reports the stored flag even before EmojiCompat is configured.
            return this.helper.isEnabled();
        }

        @Override
        void refreshTransformation(boolean refresh) {
            if (!isEmojiNotReady()) {
                this.helper.refreshTransformation(refresh);
            }
        }

        @Override
        void setEnabled(boolean enabled) {
            // Before EmojiCompat is configured only the flag is stored and the TextView is not
            // touched; calls after configuration then use the value set here.
            if (isEmojiNotReady()) {
                this.helper.setEnabledFlag(enabled);
            } else {
                this.helper.setEnabled(enabled);
            }
        }

        @Override
        TransformationMethod transformationMethod(TransformationMethod transformationMethod) {
            if (isEmojiNotReady()) {
                return transformationMethod;
            }
            return this.helper.transformationMethod(transformationMethod);
        }

        private boolean isEmojiNotReady() {
            return !androidx.emoji2.text.EmojiCompat.isConfigured();
        }
    }

    private static class EnabledStrategy extends HelperStrategy {
        private boolean enabled;
        private final EmojiInputFilter filter;
        private final TextView textView;

        EnabledStrategy(TextView textView) {
            this.textView = textView;
            // A new strategy starts enabled, so it wraps and filters until setEnabled(false) is
            // called.
            this.enabled = true;
            this.filter = new EmojiInputFilter(textView);
        }

        void setEnabledFlag(boolean enabled) {
            this.enabled = enabled;
        }

        void updateTransformationMethod() {
            this.textView.setTransformationMethod(transformationMethod(this.textView.getTransformationMethod()));
        }

        @Override
        TransformationMethod transformationMethod(TransformationMethod transformationMethod) {
            // Enabled wraps and disabled unwraps, so clearing the flag and reapplying gives back
            // the transformation that was wrapped.
            if (this.enabled) {
                return wrapTransformation(transformationMethod);
            }
            return unwrapTransformation(transformationMethod);
        }

        @Override
        InputFilter[] filterInputs(InputFilter[] inputFilterArr) {
            if (!this.enabled) {
                return removeEmojiFilters(inputFilterArr);
            }
            return addEmojiFilter(inputFilterArr);
        }

        @Override
        public boolean isEnabled() {
            return this.enabled;
        }

        @Override
        void refreshTransformation(boolean refresh) {
            // With refresh false nothing happens; with true the TextView's current transformation
            // is re-read and replaced.
            if (refresh) {
                updateTransformationMethod();
            }
        }

        /**
         * Appends this strategy's own filter once. If that exact instance is already present, the
         * array is returned unchanged; another EmojiInputFilter instance does not count. For
         * example [A, B] becomes [A, B, filter], and a second call returns that array itself.
         */
        private InputFilter[] addEmojiFilter(InputFilter[] inputFilterArr) {
            int length = inputFilterArr.length;
            for (int i = 0; i < length; i++) {
                if (inputFilterArr[i] == this.filter) {
                    return inputFilterArr;
                }
            }
            InputFilter[] inputFilterArr2 = new InputFilter[(inputFilterArr.length + 1)];
            System.arraycopy(inputFilterArr, 0, inputFilterArr2, 0, length);
            inputFilterArr2[length] = this.filter;
            return inputFilterArr2;
        }

        /**
         * Removes every EmojiInputFilter, not only this strategy's own. For [A, E1, B, E2],
         * positions 1 and 3 are found, the new array has length 4 - 2 = 2, and it holds [A, B].
         * With none found, the input array is returned itself.
         */
        private InputFilter[] removeEmojiFilters(InputFilter[] inputFilterArr) {
            SparseArray findEmojiFilters = findEmojiFilters(inputFilterArr);
            if (findEmojiFilters.size() == 0) {
                return inputFilterArr;
            }
            InputFilter[] inputFilterArr2 = new InputFilter[(inputFilterArr.length - findEmojiFilters.size())];
            int length = inputFilterArr.length;
            int i = 0;
            for (int i2 = 0; i2 < length; i2++) {
                if (findEmojiFilters.indexOfKey(i2) < 0) {
                    inputFilterArr2[i] = inputFilterArr[i2];
                    i++;
                }
            }
            return inputFilterArr2;
        }

        /**
         * The keys are the positions of emoji filters in the array, and removeEmojiFilters uses
         * only those keys.
         */
        private SparseArray findEmojiFilters(InputFilter[] inputFilterArr) {
            SparseArray sparseArray = new SparseArray(1);
            for (int i = 0; i < inputFilterArr.length; i++) {
                if (inputFilterArr[i] instanceof EmojiInputFilter) {
                    sparseArray.put(i, (EmojiInputFilter) inputFilterArr[i]);
                }
            }
            return sparseArray;
        }

        private TransformationMethod wrapTransformation(TransformationMethod transformationMethod) {
            // An already wrapped method is returned as is, so repeated calls never nest wrappers.
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            }
            // A password transformation is left unwrapped, so masked text is not given emoji
            // handling.
            if (transformationMethod instanceof PasswordTransformationMethod) {
                return transformationMethod;
            }
            return new EmojiTransformationMethod(transformationMethod);
        }

        private TransformationMethod unwrapTransformation(TransformationMethod transformationMethod) {
            return transformationMethod instanceof EmojiTransformationMethod ? ((EmojiTransformationMethod) transformationMethod).getOriginalTransformationMethod() : transformationMethod;
        }

        private void applyFilters() {
            InputFilter[] filters = this.textView.getFilters();
            this.textView.setFilters(filterInputs(filters));
        }

        /**
         * Both updates read the flag, so it is set first. The transformation and the filters are
         * then rebuilt from the TextView's current values.
         */
        @Override
        void setEnabled(boolean enabled) {
            this.enabled = enabled;
            updateTransformationMethod();
            applyFilters();
        }
    }
}
