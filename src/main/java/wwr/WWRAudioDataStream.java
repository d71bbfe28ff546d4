package wwr;

import java.io.InputStream;

import sun.audio.AudioData;
import sun.audio.AudioDataStream;

/**
* This class implements a streamer for audio stream. It reads its data
* from a WWRStreamReader and counts the bytes read, so the current
* byte count of playback can be found out.
*/
final class WWRAudioDataStream extends AudioDataStream {

	private WWRStreamReader streamReader;

	private wwrclient client;

	private static final byte dummyData[] = new byte[1];

	private long bytesRead=0;

	static boolean ispaused=false;
	static int remainder=0;


	public WWRAudioDataStream(WWRStreamReader streamReader, wwrclient client){
		// Audio comes from streamReader, not from AudioData. The one-byte array only satisfies the
		// superclass constructor.
		super(new AudioData(dummyData));
		this.streamReader = streamReader;
		this.client = client;
	}

	/***********************************************
	*                                              *
	*  Public Method For DataStream Methods        *
	*                                              *
	***********************************************/

    long getBytesRead() {
		return bytesRead;
	}

	public int read() {

		final byte data[] = new byte[1];
		int numberOfBytesRead;

		bytesRead++;
		numberOfBytesRead = streamReader.getdata(data, 0, 1);

		if (numberOfBytesRead != -1)
			return WWRStreamReader.makeunsigned(data[0]);
		else
			return -1;				// End of audio
	}

	public int read(byte b[], int off, int len) {

		// While paused, this returns the filler value 127 and leaves the reader and bytesRead
		// untouched, so the position count holds.
		if (ispaused) {
			for(short k=0;k<len;k++)
				b[off+k]=127;
			return len;
		}
		int numberOfBytesRead = streamReader.getdata(b, off, len);
		bytesRead += numberOfBytesRead;

		return numberOfBytesRead;
	}

	// Reconnects and restarts reading at the given byte offset.
	WWRStreamReader setOffset(long offset) {

		boolean origpause=ispaused;
		int counter=0;
		try {
			// Pausing first makes concurrent reads return filler instead of using the reader being
			// replaced.
			ispaused=true;
			final InputStream inputStream = client.con_url(
				wwrclient.ONDEMANDMODE);

			streamReader.destroy();

			// The constructor skips whole blocks and sets remainder, so remainder has to be read
			// after this line.
			streamReader = new WWRStreamReader(inputStream, client, offset);
			streamReader.skipped=true;
			bytesRead = offset;

			final byte data[] = new byte[remainder];

			// Consumes the leftover bytes inside the block so playback resumes at offset. It first
			// waits for the block, as an empty buffer would hand out filler instead.
			while (streamReader.packetcount==0 && streamReader.isAlive()) Thread.yield();
			if(remainder>0 && streamReader.packetcount>0) {
				do {
					counter+=streamReader.getdata(data, 0, remainder-counter);
					Thread.yield();
				} while (counter<remainder);
			}
			remainder=0;
			ispaused=origpause;
		}
		catch (Exception exception) {
			exception.printStackTrace();
			ispaused=origpause;
		}

		return streamReader;
	}
}
