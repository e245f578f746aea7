/*
 * Static table of font family names and their typefaces, where entry 0 is the fallback that
 * lookups return for an unknown name. loadFonts either narrows an already loaded table to two
 * requested families or rebuilds it from font files in a directory. getTypeface and resolveFamily
 * then search the first count entries by exact name. The arrays and count are shared static state,
 * so loadFonts must finish before lookups use the new table.
 */
package unnamed;

import android.graphics.Typeface;

import java.io.File;
import java.io.FilenameFilter;

public class TypefaceRegistry {

    public static Typeface[] typefaces = new Typeface[] { Typeface.DEFAULT };
    public static String[] families = new String[] { "Sans" };
    public static int count = 1;
    public static boolean fromFiles = false;

    public static int loadFonts(File filesDir, String extraFamily, String[] families0) {

        // Fast path: with exactly two requested names and at least two loaded entries, both are
        // looked up without touching the files. Example: families Sans, A, B, C and a request for
        // C, A give key2 = 1, then key1 = 3, leaving C, A with count 2.
        if (families0 != null && families0.length == 2 && count >= families0.length) {
            int key1 = -1;
            int key2 = -1;
            for (int i = 0; i < count; i++) {
                if (families[i].equals(families0[0])) {
                    if (key2 >= 0) {
                        key1 = i;
                        break;
                    } else
                        key1 = i;
                }
                if (families[i].equals(families0[1])) {
                    if (key1 >= 0) {
                        key2 = i;
                        break;
                    } else
                        key2 = i;
                }
            }
            if (key1 >= 0 && key2 >= 0) {
                // The table is left as it is when it has two entries, or three entries whose first
                // is the default typeface.
                if (count > 2 && !(count == 3 && typefaces[0] == Typeface.DEFAULT)) {
                    Typeface typeface0 = typefaces[key1];
                    Typeface typeface1 = typefaces[key2];
                    families[0] = families0[0];
                    families[1] = families0[1];
                    typefaces[0] = typeface0;
                    typefaces[1] = typeface1;
                    for (int i = 2; i < count; i++) {
                        families[i] = null;
                        typefaces[i] = null;
                    }
                    count = 2;
                }
                return count;
            }
        }

        // Rebuild from empty; when no names are given, every .ttf or .otf file in the directory is
        // used.
        count = 0;
        fromFiles = false;

        if (filesDir != null) {
            if (families0 == null) {
                families0 = filesDir.list(new FilenameFilter() {

                    public boolean accept(File f, String n) {
                        return n.matches("^(.+?)\\.(ttf|otf)$");
                    }
                });
                if (families0 != null && families0.length != 0)
                    fromFiles = true;
            }

            if (families0 != null && families0.length != 0) {
                families = new String[families0.length + 1];
                // Slot 0 holds extraFamily with the default typeface, so each array is longer than
                // the list of names.
                typefaces = new Typeface[families.length + 1];
                families[0] = extraFamily;
                typefaces[0] = Typeface.DEFAULT;
                count = 1;
                String dirName = filesDir.getAbsolutePath();
                int nFiles = families0.length;

                // Two identical names are loaded only once.
                if (nFiles == 2 && families0[0].equals(families0[1]))
                    nFiles = 1;

                for (int i = 0; i < nFiles; i++) {
                    String family = families0[i];
                    // Empty names and a name equal to extraFamily are skipped; a file that fails
                    // to load is skipped silently and leaves no gap.
                    if (!family.isEmpty() && !family.equals(extraFamily)) {
                        String fname = String.format("%s%c%s", dirName, File.separatorChar, family);
                        try {
                            Typeface typeface = Typeface.createFromFile(fname);
                            if (typeface != null) {
                                families[count] = family;
                                typefaces[count++] = typeface;
                                fromFiles = true;
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }

        // With no directory or no loadable names, the table falls back to extraFamily alone with
        // the default typeface.
        if (count == 0) {
            families = new String[1];
            families[0] = extraFamily;
            typefaces = new Typeface[] { Typeface.DEFAULT };
            count++;
        }

        return count;
    }

    public static Typeface getTypeface(String family) {
        for (int i = 0; i < count; i++)
            if (families[i].equals(family))
                return typefaces[i];
        return typefaces[0];
    }

    public static String resolveFamily(String family) {
        for (int i = 0; i < count; i++)
            if (families[i].equals(family))
                return family;
        return families[0];
    }
}
