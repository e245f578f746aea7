/*
 * Yields lines as spans until read returns null, then close ends input.
 */
package unnamed;

import java.io.IOException;

public interface ActionSource {
    public LineSpan read() throws IOException;
    public void close() throws IOException;
}
