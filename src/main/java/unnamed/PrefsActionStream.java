/*
 * Stores lines inside SharedPreferences string values, each line preceded by one char holding its
 * length plus 65. Lines fill chunks kept under the base key, then base_001, base_002 and so on,
 * and the line count goes under base_lineCount. A reading instance walks the chunks in key order.
 * A writing instance builds chunks through one editor that close commits with apply, so nothing is
 * stored before close.
 */
package unnamed;

import android.content.SharedPreferences;

public class PrefsActionStream implements ActionSource, ActionSink {
    private SharedPreferences prefs;
    private StringBuilder keyBuilder = new StringBuilder(64);
    private StringBuilder valueBuilder = new StringBuilder(2048);
    private int chunkIndex = 0;
    private int chunkLength = 0;
    private SharedPreferences.Editor editor; // writing only
    private LineSpan cursor; // reading only
    private int lineCount;

    PrefsActionStream(SharedPreferences pref, String baseKey, boolean write) {
        prefs = pref;
        keyBuilder.append(baseKey);
        chunkIndex = 0;

        if (write) {
            editor = prefs.edit();
        }
        else {
            cursor = new LineSpan();
            cursor.text = pref.getString(baseKey, "");
            lineCount = Integer.parseInt(pref.getString(baseKey + "_lineCount", "0"));
        }
    }

    /**
     * The first call appends _001; later calls add one to the last three digits with carry, so
     * _009 becomes _010.
     */
    private static void advanceKey(StringBuilder builder, boolean start) {
        if (!start) {
            int i = builder.length() - 1;

            for (int j = 3; j > 0; j--, i--) {
                char c = builder.charAt(i);

                if (c < '9') {
                    builder.setCharAt(i, (char) (c + 1));
                    break;
                }
                else {
                    builder.setCharAt(i, '0');
                }
            }
        }
        else {
            builder.append("_001");
        }
    }

    public int getLineCount() {
        return lineCount;
    }

    @Override
    public LineSpan read() {
        int t = cursor.text.length();
        // An empty base value means nothing was stored.
        if (t == 0) {
            return null;
        }

        // At the end of a chunk, moves to the next key; a missing or empty key ends reading.
        if (cursor.end == t) {
            chunkIndex++;
            advanceKey(keyBuilder, chunkIndex == 1);
            cursor.text = prefs.getString(
                    keyBuilder.toString(), "");
            cursor.start = 0;
            cursor.end = 0;
            if (cursor.text.length() == 0) {
                return null;
            }
        }

        cursor.start = cursor.end;
        // A length char of 'D' (68) means the next 3 chars form the line.
        int len = cursor.text.charAt(cursor.start) - 65;
        cursor.start++;
        cursor.end = len + cursor.start;

        return cursor;
    }

    @Override
    public void close() {
        if (editor != null) {
            // The base key is written even when empty if no chunk was flushed, so an empty save
            // replaces old data.
            if (valueBuilder.length() != 0 || chunkIndex == 0) {
                 editor.putString(keyBuilder.toString(), valueBuilder.toString());
            }

            // Removes chunks left past the new end by an earlier, longer save, stopping at the
            // first missing key.
            while (true) {
                chunkIndex++;
                advanceKey(keyBuilder, chunkIndex == 1);
                String key = keyBuilder.toString();

                if (prefs.contains(key)) {
                    editor.remove(key);
                }
                else {
                    break;
                }
            }

            // The key always ends in _NNN here, so dropping 4 chars yields the base, e.g.
            // actions.dat_lineCount.
            String countKey = keyBuilder.substring(0, keyBuilder.length() - 4) + "_lineCount";
            editor.putString(countKey, String.valueOf(lineCount));

            editor.apply();
        }
    }

    @Override
    public void write(CharSequence text) {
        lineCount++;

        // Starts a new chunk when this line would bring the current one to 2048 chars, but never
        // flushes an empty chunk, so an overlong line gets a chunk of its own.
        if (chunkLength > 0 && valueBuilder.length() + text.length() >= 2048) {
            editor.putString(keyBuilder.toString(), valueBuilder.toString());
            chunkIndex++;
            advanceKey(keyBuilder, chunkIndex == 1);
            valueBuilder.setLength(0);
            chunkLength = 0;
        }

        valueBuilder.append((char) (text.length() + 65));
        valueBuilder.append(text);
        chunkLength++;
    }
}
