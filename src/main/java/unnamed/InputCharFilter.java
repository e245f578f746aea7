package unnamed;

/**
 * Drops white space; with wordChars only letters, digits, '-' and '\'' pass; with allowSpace a
 * space passes too.
 */
public class InputCharFilter extends HexInputFilter {
    private final boolean wordChars;
    private final boolean allowSpace;

    public InputCharFilter(boolean wordChars, boolean allowSpace) {
        this.wordChars = wordChars;
        this.allowSpace = allowSpace;
    }

    @Override
    boolean accepts(char ch) {
        return ch == ' ' ? allowSpace
                : !Character.isWhitespace(ch) && (!wordChars || Character.isLetterOrDigit(ch) || ch == '-' || ch == '\'');
    }
}
