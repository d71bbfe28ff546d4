/*
 * Runs a daemon thread that reads size-prefixed packets from an input stream, decompresses each
 * into one block of audio and copies it into a circular byte buffer, while getdata, called by the
 * playback side, drains that buffer. The two sides share readPos and writePos, and both copy while
 * holding this object's lock. A two-byte big-endian header gives each packet's size; sizes 0 and 1
 * instead announce a 1024-byte message handed to the client. The seeking constructor skips whole
 * packets with seekoffset before starting the thread and leaves the byte remainder in
 * WWRAudioDataStream.remainder for its caller to consume.
 */
package wwr;

import java.io.InputStream;

final class WWRStreamReader extends Thread {

	/**
	 * Every decompressed packet fills exactly this many bytes, and buffer sizes and seek
	 * arithmetic are multiples of it.
	 */
	public static final int AUDIOBLOCKSIZE=50800;
	long packetcount;
	private InputStream input;
	private static int stallCount=0;
	private Runtime runtime;
	private byte[] buffer;
	private byte[] packet = new byte[AUDIOBLOCKSIZE];
	private byte[] compressed = new byte[AUDIOBLOCKSIZE+2];
	private int writePos;
	/**
	 * Unread bytes are (buffer.length + writePos - readPos) % buffer.length; run never fills the
	 * last free byte, so equal positions always mean empty.
	 */
	private volatile int readPos;
	private boolean endOfStream;
	private wwrclient client;
	private int statusCounter;

	private boolean destroyed=false;

	static boolean isstalled=false;
	boolean skipped=false;

	WWRStreamReader(InputStream inputStream, wwrclient client)
	{

		long blocks;
		System.gc();
		runtime=Runtime.getRuntime();
		runtime.gc();
		System.gc();


		if(wwrclient.ONDEMANDMODE==null) {
			// With 2,540,000 bytes free this gives 50 blocks; the count is clamped to 5..100, and
			// the extra byte keeps one slot free.
			blocks=runtime.freeMemory()/AUDIOBLOCKSIZE;
			if(blocks<5) blocks=5;   // 254 kb
			if(blocks>100)blocks=100; // about 5 mb
			buffer = new byte[(int)blocks*AUDIOBLOCKSIZE+1];
			if(buffer.length<AUDIOBLOCKSIZE*5)buffer = new byte[AUDIOBLOCKSIZE*3+1]; // 152 kb
		}
		else	buffer = new byte[AUDIOBLOCKSIZE*3+1];

		packetcount = 0;
		statusCounter = 0;
		input = inputStream;
		endOfStream = false;
		readPos = 0;
		// The 24 bytes set below sit before writePos, so the first getdata calls hand them out
		// ahead of any audio; the seeking constructor starts at 0 without them.
		writePos = 24;
		buffer[0] =46;
		buffer[1] =115;
		buffer[2] =100;
		buffer[3] =0;
		buffer[4] =0;
		buffer[5] =0;
		buffer[6] =0;
		buffer[7] =24;
		buffer[8] =0;
		buffer[9] =0;
		buffer[10] =0;
		buffer[11] =1;
		buffer[12] =0;
		buffer[13] =0;
		buffer[14] =0;
		buffer[15] =1;
		buffer[16] =0;
		buffer[17] =0;
		buffer[18] =31;
		buffer[19] =64;
		buffer[20] =0;
		buffer[21] =0;
		buffer[22] =0;
		buffer[23] =1;
		stallCount=0;

		this.client 		= client;

		// Start reader thread.
		setPriority(MAX_PRIORITY - 3);
		setName("WWRDecoder");
		setDaemon(true);
		start();
	}

    // used when it seeks
    WWRStreamReader(InputStream inputStream, wwrclient client, long offset) {

        buffer = new byte[AUDIOBLOCKSIZE*3+1];
		packetcount = 0;
		statusCounter = 0;
		input = inputStream;
		endOfStream = false;
		readPos = 0;
		writePos = 0;
		stallCount=0;

		this.client 		= client;

		// Start reader thread.
		setPriority(MAX_PRIORITY - 3);
		setName("WWRDecoder");
		setDaemon(true);
		// Runs on the constructing thread before start, so the decoder's first header read begins
		// at the packet holding the offset.
		seekoffset(offset);
		start();
	}

	/**
	 * After this, getdata returns 0 at once; errors from closing the input are ignored.
	 */
	public void destroy() {
		stop();
		destroyed=true;

		try {
			input.close();
		}
		catch(Exception e){
		}

		System.gc();
	}

	int getdata(byte b[], int off, int len)
	{
		final int origlen=len;
		if(destroyed) return 0;

		try {
			sleep(1);
		}
		catch (InterruptedException interruptedException) {
			// This exception can be safely ignored
		}

		int unread = (buffer.length + writePos - readPos) % buffer.length;

		// Look for end of stream.
		if ((unread == 0) && (endOfStream)) {
			return -1;
		}
		// stallCount counts empty reads and is reset whenever run waits for room, so more than 100
		// in a row makes the client show ERRORURL.
		if((unread==0)&&(stallCount>100)) {
        	if (wwrclient.ERRORURL!=null) client.showthisurl(wwrclient.ERRORURL.getBytes(),true);
			stallCount=0;
		}
		if (unread == 0) {	// Is stream stalled?

			// After a seek, skipped suppresses the slow-connection status and stall counting until
			// the first real read clears it.
			if (skipped==false) {
				client.showStatus("Slow connection!");
				isstalled=true;
				stallCount++;
			}
			// Fill with silence while stalled.
			for(int k=0;k<origlen;k++)b[off+k]=127;
			return origlen;
		}

	    synchronized(this){
	    skipped=false;
	    isstalled=false;
        // Recomputed under the lock because run may have advanced writePos since the first check;
        // a short buffer gives a short read.
        unread = (buffer.length + writePos - readPos) % buffer.length;
		if (origlen > unread)
			len = unread;
		// With length 152401, readPos 152000 and len 1000, 401 bytes come from the tail, 599 from
		// index 0, and readPos becomes 599.
		if ((readPos + len) <= buffer.length)
			System.arraycopy(buffer, readPos, b, off, len);
		else {
			System.arraycopy(buffer, readPos, b, off, buffer.length - readPos);
			System.arraycopy(
				buffer, 0,
				b, off + buffer.length - readPos,
				len - (buffer.length - readPos));
		}

		readPos = (readPos + len) % buffer.length;
		}

		statusCounter++;
		// Every tenth read reports the fill level, e.g. 76200 unplayed of 152401 shows "Buffer:
		// 49% (2)".
		if (statusCounter == 10) {
			final int unplayed = // Audio to be played.
				(buffer.length + writePos - readPos) % buffer.length;
			final int percentFilled = (unplayed * 100) / buffer.length;
			client.showStatus("Buffer: " + percentFilled + "%" +
								" (" + ((unplayed / AUDIOBLOCKSIZE + 1)) + ")");
			statusCounter = 0;
		}

		return len;
	}

	// True while audio decoded before the end of the stream is still unread.
	boolean draining() {
		return endOfStream && writePos!=readPos;
	}

	// Convert negative byte to 0 - 256 range.
	public static final int makeunsigned(byte b) {

		// For example -1 gives 255 and -128 gives 128.
		if (b < 0)
			return (256 + b);
		else
			return b;
	}

	//WWRDecoder.run
	public void run() {
   		int numberOfBytesRead = 0;
		final byte[] errormessage = new byte[1024];
        final byte[] packetheader = new byte[2];
		int packetSize;
		int unread;

        int counter=0;
		InputStream inputStream = input;

		// Each pass handles one packet; the inner loop keeps reading headers until one is not a
		// message block.
		while (!destroyed) {
            for(;;) {
                numberOfBytesRead=0;
                counter=0;
                do {
                    try {
                        // Each attempt counts toward 100 whether or not bytes arrived, and
                        // exceptions are swallowed; reaching 100 marks the stream ended and ends
                        // the thread.
                        numberOfBytesRead += inputStream.read(packetheader, numberOfBytesRead, 2 - numberOfBytesRead);
                    } catch (Exception e) {}
		   			counter++;
                } while ((numberOfBytesRead != 2)
                && (counter<100));

		   		if(counter>=100) {
		   			if(wwrclient.ONDEMANDMODE==null) client.Systemoutprintln("Failed to read packetheader!");
		   			wwrclient.online = false;
		   			endOfStream  = true;
		   			return;
		   		}

                // Bytes 0x01, 0x2C give a size of 300.
                packetSize = (makeunsigned(packetheader[0]) << 8)
    							+ makeunsigned(packetheader[1]);

		   		// Skip if errormessage
                if((packetSize==0)||(packetSize==1)) {
                    numberOfBytesRead = 0;
    				// read errormessage
    				do {
                    try {
                        numberOfBytesRead += inputStream.read(errormessage, numberOfBytesRead, 1024 - numberOfBytesRead);
                    } catch (Exception e) {}
					counter++;

                   	} while ((numberOfBytesRead != 1024) && (counter<100));
                	client.showthisurl(errormessage,(packetSize==1));
        			if(packetSize==1) {
		   				client.Systemoutprintln("Server is busy. Trying to connect another one...");
			   			wwrclient.online = false;
		   				return;
		   			}
                }
                else break;
            }


   			if (packetSize > 1 ) {

				// A size above 50802 cannot fit the compressed array and is treated as fatal.
				if (packetSize > compressed.length) {
		   			client.Systemoutprintln("Failed to read packet!");
		   			wwrclient.online = false;
		   			endOfStream  = true;
		   			return;
				}

	            counter=0;
	            numberOfBytesRead=0;
				// Ok, lets read (downloading) packet.
				do {
					try {
					// Progress counts toward firstpacketcount packets: size 1000, two packets
					// done, 500 bytes read and a target of 10 shows 25%.
					if(wwrclient.firstpacket==true)client.showStatus("Initbuffer: "+
					(100L*(packetSize*packetcount+numberOfBytesRead)/(packetSize*wwrclient.firstpacketcount))+"%");
					numberOfBytesRead += inputStream.read(
							compressed, numberOfBytesRead,
							packetSize - numberOfBytesRead);}
						catch(Exception e) {}
						counter++;
				} while ((numberOfBytesRead < packetSize && counter<100));

		   		if(counter>=100) {
		   			client.Systemoutprintln("Failed to read packet!");
		   			wwrclient.online = false;
		   			endOfStream  = true;
		   			return;
		   		}

				// Decompress packet to data packet (PCM data)
				if (numberOfBytesRead == packetSize) {

					boolean success=true;
					try {
						// On failure the packet is dropped and the loop moves on to the next
						// header.
						client.decomp.uncompress(compressed, packet);
					}
					catch(Exception e) {
						success=false;
						client.Systemoutprintln("Decoder:"+e.toString());
						client.showStatus("Decoder:"+e.toString());

					}

					if(success) {
						// Yields until a whole block fits with at least one byte left free, which
						// keeps full distinct from empty.
						do {
							Thread.yield();
							unread = (buffer.length + writePos - readPos) % buffer.length;
							stallCount=0;
						} while((unread+AUDIOBLOCKSIZE)>=buffer.length);
						synchronized(this){

                            if ((writePos + AUDIOBLOCKSIZE) <= buffer.length)
								System.arraycopy(packet, 0, buffer, writePos,AUDIOBLOCKSIZE);
							else {

								System.arraycopy(packet, 0, buffer, writePos, buffer.length - writePos);
								System.arraycopy( packet, buffer.length - writePos,
									buffer, 0, AUDIOBLOCKSIZE - (buffer.length - writePos));

							}
							writePos = (writePos + AUDIOBLOCKSIZE) % buffer.length;
						}

						// setOffset waits for this count to become nonzero before consuming the
						// remainder.
						++packetcount;

					}
				}

			}

		}
	}

	/**
	 * Offset 120000 gives 2 packets to skip and a remainder of 18400 bytes; only audio packets
	 * count toward the skip, message blocks are skipped without counting.
	 */
	void seekoffset(long offset) {

		final byte packetheader[] = new byte[2];
		final long packets=offset/AUDIOBLOCKSIZE;
		final int remain=(int)offset%AUDIOBLOCKSIZE;
		int counter=0;
        int packetSize;
        int numberOfBytesRead;
		long skipedBytes;
        int packetnum=0;


		while(packetnum<packets) {

            numberOfBytesRead=0;
            counter=0;
            do {
                try {
                    numberOfBytesRead += input.read(packetheader, numberOfBytesRead, 2 - numberOfBytesRead);
                } catch (Exception e) {}
	   			counter++;
	   		} while ((numberOfBytesRead != 2) && (counter<100));

	   		// If a header cannot be read, the client is paused and remainder is left unchanged.
	   		if(counter>=100) {
                client.pause(true);
                return;
	  		}

	   		packetSize = (makeunsigned(packetheader[0]) << 8)
								+ makeunsigned(packetheader[1]);

	  		// skip a data packet, or an error message block
	   		if((packetSize!=0)&&(packetSize!=1)) {
	   			skipedBytes=0;
	   			counter=0;
                do {
	   				// skip may return fewer bytes than asked, so it is retried up to 100 times
	   				// until the whole packet is passed.
	   				try{skipedBytes+=input.skip(packetSize-skipedBytes);}catch(Exception e){}
	   			} while(skipedBytes!=packetSize && ++counter<100);
                packetnum++;
	   		}
	  		else {
	   			skipedBytes=0;
	   			counter=0;
    				do {
                    try{skipedBytes+=input.skip(1024-skipedBytes);}catch(Exception e){}
	   			} while(skipedBytes!=1024 && ++counter<100);
	  		}
   		}
		// WWRAudioDataStream.setOffset reads and discards this many decoded bytes so playback
		// resumes at the exact offset.
		WWRAudioDataStream.remainder=remain;
   	}
}
