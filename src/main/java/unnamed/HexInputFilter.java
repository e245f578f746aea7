/*
 * Input filter that keeps only hexadecimal digits in either case, plus one optional extra
 * character chosen in the constructor. When every typed character passes, it returns null so the
 * edit goes through unchanged. Otherwise it returns just the passing characters, as a
 * SpannableString when the source carries spans.
 */
package unnamed;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

public class HexInputFilter implements InputFilter {

    /**
     * '\0' means no extra character is allowed.
     */
    private char extraChar = '\0';

    public HexInputFilter() {
    }

    public HexInputFilter(char ch) {
        extraChar = ch;
    }

    boolean accepts(char ch) {
        return (ch >= '0' && ch <= '9')
             || (ch >= 'A' && ch <= 'F')
             || (ch >= 'a' && ch <= 'f')
             || (extraChar != 0 && ch == extraChar);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        StringBuilder builder = new StringBuilder(end - start);
        boolean accept = true;

        for (int i = start; i < end; i++) {
            char ch = source.charAt(i);
            if (accepts(ch))
                builder.append(ch);
            else
                accept = false;
        }

        if (accept)
            return null;

        if (source instanceof Spanned) {
            SpannableString string = new SpannableString(builder);
            TextUtils.copySpansFrom((Spanned) source, start, builder.length(), null, string, 0);
            return string;
        } else
            return builder;
    }
}
