package wwr;

/**
* This class contains a method for converting 16-bit linear samples to 8-bit ulaw.
*/

final class SoundConverter {

	static final byte Table_4ulaw_8ulaw[] = {

		(byte)10,
		(byte)30,
		(byte)49,
		(byte)66,
		(byte)82,
		(byte)96,
		(byte)109,
		(byte)121,
		(byte)134,
		(byte)146,
		(byte)159,
		(byte)173,
		(byte)189,
		(byte)206,
		(byte)225,
		(byte)245
	};

	static final byte Convert_16lin_8ulaw(short sample) {

		byte mask;
		byte seg;

		final byte Table_16lin_8ulaw[] = {

			0, 0, 1, 1, 2, 2, 2, 2,
			3, 3, 3, 3, 3, 3, 3, 3,
			4, 4, 4, 4, 4, 4, 4, 4,
			4, 4, 4, 4, 4, 4, 4, 4,
			5, 5, 5, 5, 5, 5, 5, 5,
			5, 5, 5, 5, 5, 5, 5, 5,
			5, 5, 5, 5, 5, 5, 5, 5,
			5, 5, 5, 5, 5, 5, 5, 5,
			6, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 6, 6, 6, 6, 6,
			6, 6, 6, 6, 6, 6, 6, 6,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7,
			7, 7, 7, 7, 7, 7, 7, 7
		};
		// Keeps only the sign bit. Negative samples are turned into their magnitude, and the sign
		// returns as bit 7 further down.
		mask = (byte)((sample >> 8) & 0x000000FF & 0x80);
		if (mask != 0)
			sample = (short)-sample;

		// The clamp keeps the sample at or below 32635, so adding the bias gives at most 32767 and
		// the short does not overflow. -32768 stays negative when negated and is clamped too.
		if (sample > 32635 || sample < 0)
			sample = 32635;

		sample += 132; // at most 32767

		// The segment comes from bits 7 to 14. The 4 bits just above the segment's shift become
		// the low nibble. Example: 0 becomes 132, segment 0, (132>>3)&0x0F = 0, inverted to 0xFF.
		seg = Table_16lin_8ulaw[(sample >> 7) & 0xFF];
		sample = (short)(sample >> (3 + seg));
		sample &= 0x0F;
		sample |= (short)(seg << 4);
		if (mask != 0)
			sample |= (short)0x80;

		sample = (short)~sample;

		return((byte)(sample & 0xFF));
	}
}
