/*
 * Reads, builds and extends flat tag-length-value data in byte arrays and hex strings, always with
 * a one-byte tag and one-byte length. In arrays a zero byte where a tag would be marks free space.
 * The walk methods use this to find where the elements end and where to write the next one. The
 * String variants count in hex characters, so each byte is two characters and lengths are doubled.
 */
package com.sdk;

import java.util.Arrays;

public class TLV {

	/**
	 * The length field is always one byte here, so every element header is two bytes.
	 */
	public static final int getTLVLenSize(byte[] tlvBuffer, int tlvBufferOffset) {
		return 1;
	}

	public static final int getTLVLenSize(int len) {
		return 1;
	}

	public static final int getTLVLenSize(String x, int index) {
		// In hex text the one-byte length field takes two characters.
		return 2;
	}

	public final static int getTLVLen(byte[] tlvBuffer, int tlvBufferOffset) {
		int len = 0;
		if (0 <= tlvBufferOffset) {
			// Masking reads the length as unsigned, so a byte 0x90 gives 144, not -112.
			len = tlvBuffer[tlvBufferOffset + 1] & 0xff;
		}
		return len;
	}

	public final static int getTLVLen(String tlvString, int offset) {

		int len = 0;
		String strinLen = tlvString.substring(offset + 2, offset + 4); // two hex byte for l-field
		if (0 <= offset) {
			len = Util.stringToHexByte(strinLen)[0] & 0xff;
		}
		// Converts bytes to hex characters; "9F03AABBCC" has length byte 03 and yields 6.
		return len << 1;

	}

	/**
	 * Sums the sizes of consecutive elements until a zero tag byte or the array end. For [01 02 AA
	 * BB 05 00 00] from 0: 4, then 6, then a zero at 6, giving 6.
	 */
	public static final int getTLVFUllSize(byte[] tlvBuffer, int tlvBufferOffset) {
		int len = 0;
		int i = tlvBufferOffset;
		if (0 <= tlvBufferOffset) {
			do {
				len += getTLVLen(tlvBuffer, i) + 1 + getTLVLenSize(tlvBuffer, i);
				i = tlvBufferOffset + len;
				if (i < tlvBuffer.length) {
					if (0 == tlvBuffer[i]) {
						break;
					}
				} else {
					break;
				}
			} while (true);
		}
		return len;
	}

	public final static void setTLVLen(byte[] buffer, int offset, int len) {
		buffer[offset + 1] = (byte) len;
	}

	public static final String updateTLVLen(String tlvString, int offset, int len) {
		byte[] newLen = new byte[1];
		String strinLen = tlvString.substring(offset + 2, offset + 4); // two hex byte for l-field
		int currentLen = Util.stringToHexByte(strinLen)[0];
		// Adds to the existing length byte; "E005…" plus 3 becomes "E008…", and the sum is kept to
		// one byte.
		newLen[0] = (byte) (currentLen + len);
		return tlvString.substring(0, offset + 2) + Util.bytesToHexString(newLen) + tlvString.substring(offset + 4, tlvString.length());
	}

	public static final void updateTLVLen(byte[] buffer, int offset, int len) {
		// Adds in place within one byte, so a sum above 255 wraps.
		buffer[offset + 1] += (byte) len;
	}

	public static final int getBody(byte[] tlv, int offset) {
		// Returns the offset of the value, two bytes past the tag.
		return offset + 1 + getTLVLenSize(tlv, offset);
	}

	/**
	 * Steps over sibling elements and stops at the tag, a zero byte or the end; -1 when the stop
	 * byte is not the tag or the end is reached.
	 */
	public static final int findTLV(byte tag, byte[] buffer, int tlvOffset, int occurrence) {
		int i = tlvOffset;
		if (0 <= tlvOffset) {
			for (; (i < buffer.length) && (0 != buffer[i]) && (tag != buffer[i]); i += getTLVLen(buffer, i) + 1 + getTLVLenSize(buffer, i))
				;
			if (i >= buffer.length || tag != buffer[i])
				i = -1;
		}
		return i;
	}

	public final static void initTLVBuffer(byte tag, int len, byte[] buffer, int offset, byte[] data, int dataOffset) {

		// Clears len bytes from offset before the header and data are written.
		Arrays.fill(buffer, offset, offset + len, (byte) 0);
		if (null != buffer) {
			System.arraycopy(data, dataOffset, buffer, offset + 1 + getTLVLenSize(len), len);
			setTLVLen(buffer, offset, len);
		}
		buffer[offset] = tag;
	}

	public final static void initTLVBuffer(byte tag, byte[] buffer, int offset, String data) {

		byte[] bytes;
		int len;
		if ("" == data) {
			bytes = null;
			len = 0;
		} else {
			bytes = Util.stringToHexByte(data);
			len = Util.stringToHexByte(data).length;
		}
		initTLVBuffer(tag, len, buffer, offset, bytes, 0);

	}

	public final static String initTLVBuffer(byte tag, String data) {
		String out;
		if ("" == data) {

			out = Util.bytesToHexString(new byte[] { (byte) tag, 0 });
		} else {

			// Builds tag, byte count and data; tag 0x81 with "ABCD" gives "8102ABCD".
			out = Util.bytesToHexString(new byte[] { (byte) tag, (byte) (data.length() >> 1) }) + data;

		}

		return out;

	}

	/**
	 * Walks past existing elements to the first zero tag byte or the end, writes the new element
	 * there, and returns the total size including it.
	 */
	public final static int addTLVinBuffer(byte tag, int len, byte[] buffer, int bufferOffset, byte[] tlvData, int tlvDataOffset) {

		int size = 0;
		int i = bufferOffset;
		if (0 <= bufferOffset) {
			do {
				size += getTLVLen(buffer, i) + 1 + getTLVLenSize(buffer, i);
				i = bufferOffset + size;
				if (i < buffer.length) {
					if (0 == buffer[i]) {
						break;
					}
				} else {
					break;
				}
			} while (true);

			if (len > 0) {
				System.arraycopy(tlvData, tlvDataOffset, buffer, i + 1 + getTLVLenSize(len), len);
			}
			buffer[i] = tag;
			setTLVLen(buffer, i, len);
			size += getTLVLen(buffer, i) + 1 + getTLVLenSize(buffer, i);
		}
		return size;

	}

	public final static int addTLVinBuffer(byte tag, int len, byte[] buffer, int bufferOffset, String TLVData) {

		// The len argument is ignored; the length comes from the decoded hex data.
		return addTLVinBuffer(tag, Util.stringToHexByte(TLVData).length, buffer, bufferOffset, Util.stringToHexByte(TLVData), 0);

	}

	/**
	 * Like addTLVinBuffer, but the new element's full size is added to the length of the last
	 * element walked, making it that element's final child. Appending 81 with AB after [E0 00 00
	 * …] writes 81 01 AB at 2, turns E0's length into 3 and returns 5.
	 */
	public final static int appendTLVinBuffer(byte tag, int len, byte[] buffer, int bufferOffset, byte[] tlvData, int tlvDataOffset) {

		int size = 0;
		int i = bufferOffset;
		int lastOffset = 0;
		if (0 <= bufferOffset) {
			do {
				size += getTLVLen(buffer, i) + 1 + getTLVLenSize(buffer, i);
				lastOffset = i;
				i = bufferOffset + size;
				if (i < buffer.length) {
					if (0 == buffer[i]) {
						break;
					}
				} else {
					break;
				}
			} while (true);

			if (len > 0) {
				System.arraycopy(tlvData, tlvDataOffset, buffer, i + 1 + getTLVLenSize(len), len);
			}
			buffer[i] = tag;
			setTLVLen(buffer, i, len);
			// len now holds the full element size, header included, which is what the enclosing
			// length grows by.
			len += 1 + getTLVLenSize(len);
			size += len;
			updateTLVLen(buffer, lastOffset, len); // update ancestor len;
		}
		return size;

	}

	public final static int appendTLVinBuffer(byte tag, byte[] buffer, int bufferOffset, String TLVData) {

		return appendTLVinBuffer(tag, Util.stringToHexByte(TLVData).length, buffer, bufferOffset, Util.stringToHexByte(TLVData), 0);

	}

	/**
	 * Finds the last top-level element of the hex text, grows its length by the new element's size
	 * and appends the element. For "E000" with tag 0x81 and "AB": lastOffset 0, len 2+1 = 3,
	 * result "E0038101AB".
	 */
	public static final String appendTLVinString(byte tag, String tlvString, String data) {

		int i = 0;
		int lastOffset = 0;
		do {
			lastOffset = i;
			i += (getTLVLen(tlvString, i) + 2); // two hex byte for l-field
			i += (getTLVLenSize(tlvString, i)); // size of the length field
		} while (i < tlvString.length());

		int len = 1 + (getTLVLenSize(tlvString, lastOffset) >> 1);
		if ("" != data)
			len += (byte) (data.length() >> 1);

		String out = updateTLVLen(tlvString, lastOffset, len);
		if ("" == data) {
			out += Util.bytesToHexString(new byte[] { (byte) tag, 0 });
		} else {
			out += Util.bytesToHexString(new byte[] { (byte) tag, (byte) (data.length() >> 1) }) + data;
		}
		return out;

	}

}
