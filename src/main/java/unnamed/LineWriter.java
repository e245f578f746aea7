/*
 * Writes each CharSequence to a UTF-8 file as one line ended by '\n', whatever the platform's line
 * separator. Output is buffered, so text may not reach the file until close.
 */
package unnamed;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;

public class LineWriter implements ActionSink {

    LineWriter(File textFile) throws FileNotFoundException, UnsupportedEncodingException {
        writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(textFile), "UTF-8"));
    }

    public void close() throws IOException {
        writer.close();
    }

    public void write(CharSequence cs) throws IOException {
        writer.append(cs);
        writer.append('\n');
    }

    BufferedWriter writer;
}
