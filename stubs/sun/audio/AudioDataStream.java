// Stand-in for sun.audio.AudioDataStream, removed from the JDK: an InputStream over an AudioData.
package sun.audio;

import java.io.ByteArrayInputStream;

public class AudioDataStream extends ByteArrayInputStream {
	public AudioDataStream(AudioData data) {
		super(data.buffer);
	}
}
