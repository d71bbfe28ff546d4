/*
 * Event source that opens a new stream on its URL on every getInputStream() call.
 */
package dratazo.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class URLSource implements EventSource {

    private URL url;

    public URLSource(URL url) {
	this.url = url;
    }

    public  InputStream getInputStream() throws IOException {
	return url.openStream();
    }

}
