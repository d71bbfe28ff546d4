/*
 * Unpacks one compressed audio packet into 8-bit mu-law samples in the caller's array. The packet
 * is a ZIP archive, and the name of its first entry selects the codec. The entry's bytes are read
 * into a buffer sized for that codec, then the matching decoder fills the output. The three fbus
 * decoders share one adaptive-step scheme that uses 4, 3 or 2 bits of each 4-bit code, while mu4
 * maps each nibble through a table. No state survives between calls, because each fbus packet
 * carries its own starting sample and step index.
 */
package wwr;

import java.io.ByteArrayInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class decVar {
	public static final String VERSION = "2.90";
    	/**
    	 * Index change per code magnitude, looked up with the sign bit removed: small codes shrink
    	 * the step and large ones grow it.
    	 */
    	private static final byte indexAdjust4[] = { -1, -1, -1, -1, 2, 4, 6, 8 };
    	private static final byte indexAdjust3[] = { -1, -1, 1, 2 };
    	private static final byte indexAdjust2[] = { -1, 2 };
    	/**
    	 * Step sizes for indexes 0..88, which is why every decoder clamps the index to that range
    	 * before a lookup.
    	 */
    	private static final short stepTable[] = { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

    	public decVar() {
    	}

	/**
	 * Widens a signed byte to 0..255, e.g. -1 gives 255 and -128 gives 128.
	 */
	public static final int makeunsigned(byte i) {
		if (i<0)
			return (256+i);
		else 
			return i;
	}

	public static final void prncod() {
		System.out.println("Variable High Speed Java Audio CODEC Version "+decVar.VERSION);
		System.out.println("Copyright (c) 1999, 2000 by Example Audio GbR (Sampletown)");
	}

	/**
	 * Throws if the archive has no entry or an unknown entry name. For fbus variants, an output of
	 * four bytes or fewer gets the entry bytes read straight into outpacket with no decoding. A
	 * longer output uses a buffer of half its length plus 3, e.g. 10 output bytes give 8.
	 */
	final void uncompress(byte packet[], byte outpacket[]) throws Exception {
		int len=0, inlen=0;
		byte encoded[]=null;
		
	        ByteArrayInputStream zipin=null;
    	    	ZipInputStream unzipin=null;
        	ZipEntry e;


		zipin=new ByteArrayInputStream(packet);
		unzipin=new ZipInputStream(zipin);
			
	        if ((e=unzipin.getNextEntry())==null)
			throw new Exception("Broken ZIP packet! Skipping packet.");
	        
	        String codec=new String(e.getName());
	        
        	if ((!codec.equals("rawzip")) && (!codec.equals("mu4")) && (!codec.equals("fbus")) && (!codec.equals("fbus3")) && (!codec.equals("fbus2")))
            		throw new Exception("CODEC version conflict. Server CODEC is v"+e.getName()+"! Skipping packet.");

	        if (codec.equals("fbus") || codec.equals("fbus3") || codec.equals("fbus2")) {
    		        if (outpacket.length<5) 
        	    		encoded=outpacket;
			else
				encoded= new byte[outpacket.length/2+3];
	        }
		
		// Two codes per byte, so the buffer is half the output length; with an odd output length,
		// the last output byte is never written.
		if (codec.equals("mu4"))
	        	encoded= new byte[outpacket.length/2];
        
		if (codec.equals("rawzip"))
            		encoded=outpacket;

	        // Reads until the buffer is full or the entry ends. A short entry leaves zeros at the
	        // end of a fresh buffer, or the old contents of outpacket for rawzip.
	        do {
			inlen=unzipin.read(encoded, len, encoded.length-len);

			if (inlen>0)
				len+=inlen;
	    	} while ( (inlen!=-1) && (len!=encoded.length) );

    		unzipin.close();
    
	        if (codec.equals("fbus") && (outpacket.length>4))
    			decodeFbus(encoded, outpacket);                                
		
		if (codec.equals("fbus3") && (outpacket.length>4))
    			decodeFbus3(encoded, outpacket);
                                        
		if (codec.equals("fbus2") && (outpacket.length>4))
    			decodeFbus2(encoded, outpacket);
                                        
		if (codec.equals("mu4"))
    			decodeMu4(encoded, outpacket);
    	}

	/**
	 * Bit 3 of each code is the sign and bits 0..2 are the magnitude. Bytes 0-1 hold the first
	 * sample and become output byte 0, and byte 2 holds the step index as an absolute value capped
	 * at 88. Each later output uses one nibble from byte 3 on, the high nibble first and then the
	 * low one.
	 */
	private final void decodeFbus(byte encoded[], byte outpacket[]) {
		int predict, index, sign, delta, step;
		int diff, inp=3, outp=1;
		byte d=0;
		boolean n=false;
		if (encoded.length>=5) {
			predict = (encoded[0]<<8) + encoded[1];
			outpacket[0]=SoundConverter.Convert_16lin_8ulaw((short)predict);
			index=encoded[2];
			if (index<0)
				index=-index;
			if (index>88) index=88;
			step=stepTable[index];
			while (outp<outpacket.length) {
				if (n)
			    		delta=d&15;
				else {
			    		d=encoded[inp++];
			    		delta=((d>>4)&15);
				}
				n=!n;
        
				sign = (delta&8) == 0 ? 0 : 1;
				delta &= 7;
        
				index += indexAdjust4[delta];
				if (index <0) index=0;
				if (index>88) index=88;
    
				// The difference uses the step from before this code's index change. E.g. with
				// step 7 and code 5, diff is 7>>3=0, then +7 for bit 2 and +1 for bit 0, so
				// predict rises by 8, the index goes from 0 to 4 and the next step is 11.
				diff = step >> 3;
				if ((delta & 4) != 0) diff += step;
				if ((delta & 2) != 0) diff += step>>1;
				if ((delta & 1) != 0) diff += step>>2;
        
				if (sign!=0) {
					predict-=diff;
				} else {
			    		predict+=diff;
				}
        
				// Clamps to the 16-bit range so the cast to short does not wrap.
				if (predict>32767) 
					predict = 32767;
				else if (predict < -32768) 
					predict = -32768;
				step = stepTable[index];
				outpacket[outp++]=SoundConverter.Convert_16lin_8ulaw((short)predict);
			}
		}
	}

	/**
	 * Same layout as decodeFbus, but bit 2 is the sign and only bit 0 is magnitude. A set bit 0
	 * adds step>>2 and raises the index by 2; otherwise the index drops by 1.
	 */
	private final void decodeFbus2(byte encoded[], byte outpacket[]) {
		int predict, index, sign, delta, step;
		int diff, inp=3, outp=1;
		byte d=0;
		boolean n=false;
		if (encoded.length>=5) {
			predict = (encoded[0]<<8) + encoded[1];
			outpacket[0]=SoundConverter.Convert_16lin_8ulaw((short)predict);
			index=encoded[2];
			if (index<0)
				index=-index;
			if (index>88) index=88;
			step=stepTable[index];
			while (outp<outpacket.length) {
				if (n)
				    	delta=d&15;
				else {
				    	d=encoded[inp++];
				    	delta=((d>>4)&15);
				}
				n=!n;
        
				sign = (delta&4) == 0 ? 0 : 1;
				delta &= 1;
        
				index += indexAdjust2[delta];
				if (index <0) index=0;
				if (index>88) index=88;

				diff = step >> 3;
				if ((delta & 1) != 0) diff += step>>2;
        
				if (sign!=0) {
					predict-=diff;
				} else {
			    		predict+=diff;
				}
        
				if (predict>32767) 
					predict = 32767;
				else if (predict < -32768) 
					predict = -32768;
				step = stepTable[index];
				outpacket[outp++]=SoundConverter.Convert_16lin_8ulaw((short)predict);
			}
		}
	}

	/**
	 * Same as decodeFbus except that bit 2 is the sign and bits 0..1 are the magnitude; bit 3 is
	 * ignored.
	 */
	private final void decodeFbus3(byte encoded[], byte outpacket[]) {
		int predict, index, sign, delta, step;
		int diff, inp=3, outp=1;
		byte d=0;
		boolean n=false;
		if (encoded.length>=5) {
			predict = (encoded[0]<<8) + encoded[1];
			outpacket[0]=SoundConverter.Convert_16lin_8ulaw((short)predict);
			index=encoded[2];
			if (index<0)
				index=-index;
			if (index>88) index=88;
			step=stepTable[index];
			while (outp<outpacket.length) {
				if (n)
				       	delta=d&15;
				else {
				    	d=encoded[inp++];
				    	delta=((d>>4)&15);
				}
				n=!n;
        
				sign = (delta&4) == 0 ? 0 : 1;
				delta &= 3;
        
				index += indexAdjust3[delta];
				if (index <0) index=0;
				if (index>88) index=88;

				diff = step >> 3;
				if ((delta & 2) != 0) diff += step>>1;
				if ((delta & 1) != 0) diff += step>>2;
        
				if (sign!=0) {
					predict-=diff;
				} else {
			    		predict+=diff;
				}
        
				if (predict>32767) 
					predict = 32767;
				else if (predict < -32768) 
					predict = -32768;
				step = stepTable[index];
				outpacket[outp++]=SoundConverter.Convert_16lin_8ulaw((short)predict);
			}
		}
	}

	/**
	 * Each byte gives two outputs, the low nibble first. Masking before the shift keeps a negative
	 * byte's index within 0..15.
	 */
	private static final void decodeMu4(byte encoded[],byte outpacket[]) {
		for (int i=0; i<encoded.length; i++) {
	    		int b=encoded[i];
			outpacket[i+i]=SoundConverter.Table_4ulaw_8ulaw[b&0x0f];
			outpacket[i+i+1]=SoundConverter.Table_4ulaw_8ulaw[(b&0xf0)>>4];
		}
	}
}
