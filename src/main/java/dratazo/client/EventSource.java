/*
 * Supplies the input stream the client reads events from.
 */
package dratazo.client;

import java.io.IOException;
import java.io.InputStream;

public interface EventSource {

    public abstract InputStream getInputStream() throws IOException;

}
