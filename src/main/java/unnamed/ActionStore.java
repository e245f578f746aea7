/*
 * Keeps a static table of 256 suggestion slots, each slot number derived from a character through
 * TextUtil lookup tables. An entry is either a trimmed text or a score/kind pair. The put and
 * remove methods edit single slots and mark the table dirty only on a real change. load and save
 * move the whole table to and from one line per filled slot through an ActionSource or ActionSink.
 * The Default variants choose between a file named actions.dat in a directory and a
 * SharedPreferences stream under that same key.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.File;

public class ActionStore {
    /**
     * Null means unloaded; get, the put methods and remove treat slot 0 as "no slot".
     */
    private static Suggestion[] entries;
    /**
     * Set by edits, and cleared by a full load or a successful save.
     */
    private static boolean dirty;

    public static Suggestion get(char c) {
        if (entries == null) {
            return null;
        }
        short idx = indexOf(c);
        return idx == 0 ? null : entries[idx];
    }

    public static short indexOf(char c) {
        // Characters at or above 1280 have no category, so they, like any character whose category
        // is 0, map to slot 0, meaning none.
        short cat = c < 1280 ? TextUtil.categories[c] : 0;
        return cat != 0 ? TextUtil.secondaryKeys[cat] : 0;
    }

    public static void clear() {
        entries = null;
        dirty = false;
    }

    /**
     * Replaces the whole table from src. Each line starts with slot+65. A second char at or above
     * 65280 marks a score/punct pair; otherwise the rest of the line, trimmed, is text, with '‖'
     * standing for a newline. Any failure, including on close, leaves the store unloaded.
     */
    public static void load(ActionSource src) {
        clear();
        int count = 0;
        // A slot char past 'A'+255 throws out of bounds, and the catch below unloads the store.
        entries = new Suggestion[256];
        try {
            LineSpan line;
            while ((line = src.read()) != null) {
                int ki = line.start;
                // The slot is the first char minus 65, so 'A' is slot 0 and 'C' is slot 2.
                int v0 = line.text.charAt(ki++) - 65;
                // This is negative for ordinary chars, which selects the text branch.
                int v1 = line.text.charAt(ki) - 65280;

                if (v1 >= 0) {
                    // three 10-bit parts, lowest first
                    ki++;
                    // For example, 'K','B','A' give 10 | 1<<10 | 0<<20 = 1034.
                    int score = line.text.charAt(ki++) - 65;
                    score |= (line.text.charAt(ki++) - 65) << 10;
                    score |= (line.text.charAt(ki) - 65) << 20;

                    entries[v0] = new Suggestion(score, v1);
                }
                else {
                    String s = line.text.subSequence(ki, line.end).toString().trim();
                    entries[v0] = new Suggestion(s.replace('‖', '\n'));
                }

                ++count;
            }

            // A source with no lines leaves the store unloaded rather than holding an empty table.
            if (count == 0) {
                clear();
            }

            dirty = false;
        }
        catch (Exception ex) {
            clear();
        }
        finally {
            try {
                src.close();
            }
            catch (Exception e) {
                clear();
            }
        }
    }

    public static void loadDefault(File dir, SharedPreferences pref) {
        try {
            ActionSource stream = null;

            // The file is used only when a directory is given, the setting does not ignore it, and
            // the file exists; otherwise preferences are read.
            if (dir != null && !KeyboardSettings.ignoreActionFile) {
                File f = new File(dir, "actions.dat");

                if (f.exists()) {
                    stream = new LineReader(f);
                }
            }

            if (stream == null) {
                stream = new PrefsActionStream(pref, "actions.dat", false);
            }

            load(stream);
        }
        catch (Exception e) {
            clear();
        }
    }

    public static boolean isLoaded() {
        return entries != null;
    }

    public static boolean remove(char c) {
        if (entries == null) {
            return false;
        }
        short i = indexOf(c);
        if (i == 0) {
            return false;
        }
        // A known slot that is already empty still counts as removed, without marking the table
        // dirty.
        if (entries[i] == null) {
            return true;
        }
        entries[i] = null;
        dirty = true;
        return true;
    }

    public static boolean putPair(char c, int v0, int v1) {
        short i = indexOf(c);
        if (i == 0) {
            return false;
        }

        // Unlike remove, putting into an unloaded store creates the table.
        if (entries == null) {
            entries = new Suggestion[256];
        }
        else {
            Suggestion s = entries[i];
            // An identical pair returns true and leaves dirty unchanged.
            if (s != null && s.score == v0 && s.kind == v1) {
                return true;
            }
        }

        entries[i] = new Suggestion(v0, v1);
        dirty = true;

        return true;
    }

    public static boolean putText(char c, String s) {
        short i = indexOf(c);
        if (i == 0) {
            return false;
        }

        if (entries == null) {
            entries = new Suggestion[256];
        }
        else if (entries[i] != null) {
            if (entries[i].text.equals(s)) {
                return true;
            }
        }

        entries[i] = new Suggestion(s);
        dirty = true;

        return true;
    }

    public static boolean save(ActionSink sink) {
        if (!isLoaded()) {
            return false;
        }
        try {
            char c;
            StringBuilder builder = new StringBuilder(256);
            int n = entries.length;

            // Writes one line per filled slot, in slot order, each prefixed by slot+65 as load
            // expects.
            for (int i = 0; i < n; i++) {
                Suggestion sugg = entries[i];
                if (sugg != null) {
                    builder.setLength(0);
                    builder.append((char) (i + 65));

                    if (sugg.text != null && !sugg.text.isEmpty()) {
                        int n2 = sugg.text.length();

                        // A space keeps a text that starts at or above 65280 from reading as a
                        // pair; load trims it off, as stored texts are trimmed.
                        if (sugg.text.charAt(0) >= 65280) {
                            builder.append(' ');
                        }

                        for (int j = 0; j < n2; j++) {
                            c = sugg.text.charAt(j);
                            // Control characters other than newline are dropped, and newline
                            // becomes '‖', which load maps back.
                            if (c < ' ') {
                                if (c != '\n') {
                                    continue;
                                }
                                c = '‖';
                            }

                            builder.append(c);
                        }
                    }
                    else {
                        builder.append((char) (65280 + sugg.kind));
                        // A score of 1034 is written as 'K','B','A', the reverse of load's
                        // decoding; the top part is not masked.
                        builder.append((char) (65 + (sugg.score & 1023)));
                        builder.append((char) (65 + ((sugg.score >> 10) & 1023)));
                        builder.append((char) (65 + (sugg.score >> 20)));
                    }

                    sink.write(builder);
                }
            }

            // Cleared only after every line was written.
            dirty = false;
        }
        catch (Exception ex) {
            return false;
        }
        finally {
            try {
                // A failed close reports failure even though all lines were written.
                sink.close();
            }
            catch (Exception e) {
                return false;
            }
        }

        return true;
    }

    public static boolean saveDefault(File dir, SharedPreferences pref) {
        try {
            ActionSink stream = null;

            if (dir != null && !KeyboardSettings.ignoreActionFile) {
                File f = new File(dir, "actions.dat");

                try {
                    if (save(new LineWriter(f))) {
                        return true;
                    }
                }
                catch (Exception e) {
                }
                // A failed file save must not leave a file that load would prefer over preferences.
                f.delete();
            }

            // Reached when there is no usable directory or the file save failed.
            stream = new PrefsActionStream(pref, "actions.dat", true);

            return save(stream);
        }
        catch (Exception e) {
            return false;
        }
    }

    public static boolean isDirty() {
        return dirty;
    }
}
