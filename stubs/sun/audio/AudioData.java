// Stand-in for sun.audio.AudioData, removed from the JDK: the bytes of a sound held in memory.
package sun.audio;

public class AudioData {
	final byte[] buffer;

	public AudioData(byte[] buffer) {
		this.buffer = buffer;
	}
}
