/*
 * Adds or removes an emoji input filter on a TextView and wraps or unwraps its transformation
 * method, through one of two strategies chosen at construction. With enabled true, EnabledStrategy
 * acts at once. With false, DisabledStrategy forwards to an inner EnabledStrategy only after
 * EmojiCompat is configured; until then it returns inputs unchanged and only records the enabled
 * flag. The public methods all delegate to the chosen strategy, and EnabledStrategy.setEnabled
 * pushes the new state to the view, transformation first and then filters.
 */
package app.text;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import androidx.core.util.Preconditions;

public final class EmojiTextViewHelper {
    private final HelperStrategy strategy;

    /**
     * The constructor flag only picks the strategy, which is fixed for the helper's life; later
     * setEnabled calls change the strategy's own flag.
     */
    public EmojiTextViewHelper(TextView textView, boolean enabled) {
        Preconditions.checkNotNull(textView, "textView cannot be null");
        if (!enabled) {
            this.strategy = new DisabledStrategy(textView);
        } else {
            this.strategy = new EnabledStrategy(textView);
        }
    }

    public InputFilter[] filterInputs(InputFilter[] filters) {
        return this.strategy.filterInputs(filters);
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
        abstract InputFilter[] filterInputs(InputFilter[] filters);

        public abstract boolean isEnabled();

        abstract void refreshTransformation(boolean refresh);

        abstract void setEnabled(boolean enabled);

        abstract TransformationMethod transformationMethod(TransformationMethod transformationMethod);
    }

    // Defers to the enabled strategy only once emoji support has been configured.
    private static class DisabledStrategy extends HelperStrategy {
        /**
         * The inner helper starts enabled, so once emoji support is configured it wraps and
         * filters unless setEnabled(false) was called.
         */
        private final EnabledStrategy helper;

        DisabledStrategy(TextView textView) {
            this.helper = new EnabledStrategy(textView);
        }

        @Override
        InputFilter[] filterInputs(InputFilter[] filters) {
            if (isEmojiNotReady()) {
                return filters;
            }
            return this.helper.filterInputs(filters);
        }

        @Override
        public boolean isEnabled() {
            // Reports the stored flag even before configuration, including values set only through
            // setEnabledFlag.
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
            // Before configuration only the flag is stored and the view is left untouched, so
            // later filterInputs and transformationMethod calls apply it.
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
        /**
         * Starts true; filterInputs and transformationMethod add or strip emoji handling based on
         * this flag.
         */
        private boolean enabled;
        private final EmojiInputFilter filter;
        private final TextView textView;

        EnabledStrategy(TextView textView) {
            this.textView = textView;
            this.enabled = true;
            this.filter = new EmojiInputFilter(textView);
        }

        void setEnabledFlag(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * Reads the view's current method, wraps or unwraps it for the flag, and sets the result
         * back.
         */
        void updateTransformationMethod() {
            this.textView.setTransformationMethod(transformationMethod(this.textView.getTransformationMethod()));
        }

        @Override
        TransformationMethod transformationMethod(TransformationMethod transformationMethod) {
            if (this.enabled) {
                return wrapTransformation(transformationMethod);
            }
            return unwrapTransformation(transformationMethod);
        }

        @Override
        InputFilter[] filterInputs(InputFilter[] filters) {
            if (!this.enabled) {
                return removeEmojiFilters(filters);
            }
            return addEmojiFilter(filters);
        }

        @Override
        public boolean isEnabled() {
            return this.enabled;
        }

        @Override
        void refreshTransformation(boolean refresh) {
            // With refresh false nothing happens, so the view keeps its current method.
            if (refresh) {
                updateTransformationMethod();
            }
        }

        /**
         * The identity check keeps this helper's own filter from being added twice; for example,
         * [a, b] becomes [a, b, filter], and passing that array in again returns it unchanged.
         */
        private InputFilter[] addEmojiFilter(InputFilter[] filters) {
            int length = filters.length;
            for (int i = 0; i < length; i++) {
                if (filters[i] == this.filter) {
                    return filters;
                }
            }
            InputFilter[] result = new InputFilter[(filters.length + 1)];
            System.arraycopy(filters, 0, result, 0, length);
            result[length] = this.filter;
            return result;
        }

        /**
         * Removes every EmojiInputFilter, not only this helper's own; for example, [a, e, b] marks
         * index 1 and gives [a, b].
         */
        private InputFilter[] removeEmojiFilters(InputFilter[] filters) {
            SparseArray emojiFilters = findEmojiFilters(filters);
            if (emojiFilters.size() == 0) {
                return filters;
            }
            InputFilter[] result = new InputFilter[(filters.length - emojiFilters.size())];
            int length = filters.length;
            int count = 0;
            for (int index = 0; index < length; index++) {
                if (emojiFilters.indexOfKey(index) < 0) {
                    result[count] = filters[index];
                    count++;
                }
            }
            return result;
        }

        private SparseArray findEmojiFilters(InputFilter[] filters) {
            // Keys are array positions, so indexOfKey below tells whether a position holds an
            // emoji filter.
            SparseArray emojiFilters = new SparseArray(1);
            for (int i = 0; i < filters.length; i++) {
                if (filters[i] instanceof EmojiInputFilter) {
                    emojiFilters.put(i, filters[i]);
                }
            }
            return emojiFilters;
        }

        private TransformationMethod wrapTransformation(TransformationMethod transformationMethod) {
            // An already wrapped method is returned as is, so repeated calls never wrap twice.
            if (transformationMethod instanceof EmojiTransformationMethod) {
                return transformationMethod;
            }
            // Password transformations are left unwrapped.
            if (transformationMethod instanceof PasswordTransformationMethod) {
                return transformationMethod;
            }
            return new EmojiTransformationMethod(transformationMethod);
        }

        private TransformationMethod unwrapTransformation(TransformationMethod transformationMethod) {
            // Returns the method held inside a wrapper, or the argument itself when it was never
            // wrapped.
            return transformationMethod instanceof EmojiTransformationMethod ? ((EmojiTransformationMethod) transformationMethod).getOriginalTransformationMethod() : transformationMethod;
        }

        private void applyFilters() {
            InputFilter[] filters = this.textView.getFilters();
            this.textView.setFilters(filterInputs(filters));
        }

        @Override
        void setEnabled(boolean enabled) {
            // The flag is set first because both updateTransformationMethod and applyFilters read
            // it.
            this.enabled = enabled;
            updateTransformationMethod();
            applyFilters();
        }
    }
}
