/*
 * Checks that enabling EmojiTextViewHelper wraps the TextView's transformation method and adds an
 * EmojiInputFilter after the filters already set. It also checks that disabling restores the
 * original method instance and the original single filter.
 */
package app.text;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.text.InputFilter;
import android.text.method.SingleLineTransformationMethod;
import android.widget.TextView;
import androidx.emoji2.text.EmojiCompat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiTextViewHelperTest {
    @Test
    public void wrapsTransformationAndFiltersThenUnwraps() {
        // configured, metadata never loads: text passes through unchanged
        EmojiCompat.init(new EmojiCompat.Config(loaderCallback -> {}) {});
        TextView textView = new TextView(RuntimeEnvironment.getApplication());
        SingleLineTransformationMethod original = SingleLineTransformationMethod.getInstance();
        InputFilter other = new InputFilter.LengthFilter(5);
        textView.setTransformationMethod(original);
        textView.setFilters(new InputFilter[] {other});
        EmojiTextViewHelper helper = new EmojiTextViewHelper(textView, false);

        helper.setEnabled(true);
        // The wrapper keeps the original SingleLineTransformationMethod reachable, so disabling
        // can put back that same instance.
        assertSame(original, ((EmojiTransformationMethod) textView.getTransformationMethod()).getOriginalTransformationMethod());
        // The LengthFilter stays at index 0 and the emoji filter is added at index 1, after it.
        assertEquals(2, textView.getFilters().length);
        assertTrue(textView.getFilters()[1] instanceof EmojiInputFilter);

        helper.setEnabled(false);
        assertSame(original, textView.getTransformationMethod());
        // Only the emoji filter is removed; the LengthFilter set before enabling remains.
        assertEquals(1, textView.getFilters().length);
    }
}
