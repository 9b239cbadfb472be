/*
 * Holds one tag with an optional byte value and converts it to and from the short form of tag
 * byte, one length byte, then value. The tag field is inherited and set by every constructor.
 * decrypt serializes the element that way, hands only the value bytes to a RemoteAuthenticator and
 * parses the plaintext as a BerTlv under the same tag.
 */
package com.sdk;

public class SimpleTlv extends Atlv {
	private byte[] value;

	public SimpleTlv(byte _tag, byte[] tlv) {
		tag = _tag;
		// A null array leaves value null, so getLen reports 0 and toString returns an empty
		// string.
		if (null != tlv)
			value = tlv.clone();
	}

	public SimpleTlv(byte _tag, byte[] tlv, int offset, int len) {
		tag = _tag;
		if (0 < len) {
			value = new byte[len];
			System.arraycopy(tlv, offset, value, 0, len);
		}
	}

	public SimpleTlv(byte _tag) {
		tag = _tag;
	}

	public SimpleTlv(byte _tag, String tlv) {
		tag = _tag;
		if (tlv != null)
			value = Util.stringToHexByte(tlv);
	}

	/**
	 * Returns false only for the command, response, APDU command, APDU response and ping tags;
	 * every other tag counts as simple.
	 */
	public static boolean isSimpleTlv(byte tag) {
		boolean isSTlv = true;
		if (Atlv.DATA_TAG_APDU_COMMAND == tag || Atlv.DATA_TAG_COMMAND == tag || Atlv.DATA_TAG_APDU_RESPONSE == tag || Atlv.DATA_TAG_RESPONSE == tag
				|| Atlv.DATA_TAG_SYSTEM_PING == tag) {
			isSTlv = false;
		}
		return isSTlv;
	}

	@Override
	public int getLen() {
		int len = 0;
		if (value != null)
			len = value.length;
		return len;
	}

	@Override
	public int toArray(byte[] out, int offset) {
		int res = -1;

		if (value.length <= (out.length + 2)) {
			out[offset] = tag;
			// The length goes into a single byte; for a 3-byte value the output is tag, 03, the
			// three bytes, and the result is 5.
			out[offset + 1] = (byte) value.length;
			res = value.length + 2;
			System.arraycopy(value, 0, out, offset + 2, value.length);
		}

		return res;
	}

	public String toString() {
		String out = (null == value) ? "" : Util.bytesToHexString(value).substring(0, value.length << 1);

		return out;

	}

	public void toTlv(byte[] tlvArray, int offset, int len) {
		tag = tlvArray[offset];
		// The value is copied only when len minus the two header bytes equals the encoded length;
		// otherwise only the tag changes and the old value stays.
		if (len - 2 == getLen(tlvArray, offset)) {
			value = new byte[len - 2];
			System.arraycopy(tlvArray, offset + 1 + getLenSize(tlvArray, offset), value, 0, len - 2);
		}
	}

	public void init(byte inTag) {
		tag = inTag;
		value = null;
	}

	public BerTlv decrypt(RemoteAuthenticator rao) {
		byte[] in = new byte[getLen() + 2];
		int len = toArray(in, 0);

		// Offset 2 skips the tag and length bytes, so only the value part is decrypted.
		byte[] buffer = rao.decrypt(in, 2, len - 2);
		BerTlv out = new BerTlv(tag);
		out.parseAndDecrypt(rao, buffer, 0, buffer.length);
		return out;
	}

}
