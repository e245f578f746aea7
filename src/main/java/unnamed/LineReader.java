/*
 * Reads a UTF-8 text file one line at a time as an ActionSource, returning null at end of file.
 * Every read returns the same LineSpan object spanning the whole line, so callers must take what
 * they need before the next read.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

public class LineReader implements ActionSource {

    public LineReader(File textFile) throws FileNotFoundException, UnsupportedEncodingException {
        reader = new BufferedReader(new InputStreamReader(new FileInputStream(textFile), "UTF-8"));
    }

    public LineSpan read() throws IOException {
        String str = reader.readLine();
        if (str == null)
            return null;
        span.text = str;
        span.start = 0;
        span.end = span.text.length();
        return span;
    }

    public void close() throws IOException {
        reader.close();
    }

    private BufferedReader reader;
    private LineSpan span = new LineSpan();
}
