package unnamed;

import android.text.InputFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Drops white space; with wordChars only letters, digits, '-' and '\'' pass; with allowSpace a
 * space passes too.
 */
public class InputCharFilter implements InputFilter {
    private final boolean wordChars;
    private final boolean allowSpace;

    public InputCharFilter(boolean wordChars, boolean allowSpace) {
        this.wordChars = wordChars;
        this.allowSpace = allowSpace;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {

        StringBuilder builder = new StringBuilder(end - start);
        boolean accept = true;

        for (int i = start; i < end; i++) {
            char ch = source.charAt(i);
            if (ch == ' ' ? allowSpace
                    : !Character.isWhitespace(ch) && (!wordChars || Character.isLetterOrDigit(ch) || ch == '-' || ch == '\''))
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
