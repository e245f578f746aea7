package unnamed;

/**
 * Layout options that KeyboardSettings.getLayoutsForMode reads. altLayouts picks the alternative
 * last rows of the mode 8 and mode 12 tables; nothing in the program sets it, so the default
 * tables are used.
 */
public class KeyboardOptions {
    public static boolean altLayouts = false;
}
