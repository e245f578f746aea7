/*
 * Receives output lines one write call at a time, then close ends output.
 */
package unnamed;

import java.io.IOException;

public interface ActionSink {
    public void write(CharSequence letters) throws IOException;
    public void close() throws IOException;
}
