/*
 * Edits the device name with three input filters applied in order: insertions containing control
 * characters are dropped, insertions that do not survive a Shift_JIS round trip are dropped, and
 * the result is capped at 60 characters.
 */
package jp.co.obranix.consumer.ifilter.preference;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DeviceNamePreference
    extends WrapEditTextPreference
{
    public DeviceNamePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 端末名における無効文字(制御文字)のフィルタを追加する
     *
     * @param editText EditText
     */
    @Override
    public void onBindEditText(EditText editText) {
        super.onBindEditText(editText);
        InputFilter removeControlCharFilter = new InputFilter() {
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Each filter sees only the inserted range start to end; returning "" discards the
                // whole insertion, so pasting "ab", a tab and "c" inserts nothing.
                String str = source.subSequence(start, end).toString();
                // In Java, \p{Cntrl} matches ASCII control characters U+0000 to U+001F and U+007F.
                Pattern controlChar = Pattern.compile("\\p{Cntrl}");
                Matcher matcher = controlChar.matcher(str);
                // 制御文字を含む場合、すべて無効とする
                if (matcher.find()) {
                    return "";
                } else {
                    return source;
                }
            }
        };
        InputFilter removeNonShiftJISchar = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                String str = source.subSequence(start, end).toString();
                boolean isValidChar = false;
                try {
                    // Characters that Shift_JIS cannot encode come back as a replacement
                    // character, so the round-trip comparison fails and the insertion is dropped.
                    byte[] sjisBytes = str.getBytes("Shift_JIS");
                    String roundTrip = new String(sjisBytes, "Shift_JIS");
                    isValidChar = roundTrip.equals(str);
                } catch (UnsupportedEncodingException e) {
                    // If the charset is unavailable, every insertion is rejected.
                    return "";
                }

                if (!isValidChar) {
                    // 外字などが含まれている場合、すべて無効とする
                    return "";
                } else {
                    return source;
                }
            }
        };

        // The length is counted in UTF-16 chars on the text after the earlier filters have run.
        InputFilter lengthLimit    = new InputFilter.LengthFilter(60);

        InputFilter[] inputFilters = { removeControlCharFilter, removeNonShiftJISchar, lengthLimit };
        editText.setFilters(inputFilters);
        editText.selectAll();
    }
}
