package com.valradex;

import java.io.UnsupportedEncodingException;

/**
 * Packets are built as strings in which each char holds one byte; getBytes turns them into bytes
 * with ISO-8859-1, which maps chars 0 to 255 one to one.
 */
public class MQTTControlPacket {
	private int header;
	private String variableHeader;
	private String payload;
	/**
	 * Static, so every packet instance draws from one counter. It runs from 1 to 65535 and then
	 * starts again at 1, since 0 is not a valid packet identifier.
	 */
	private static int packetIdentifier = 1;	

	/**
	 * Resets the variableHeader string. It shall be used only by derivative classes
	 */
	public final void resetVariableHeader() {
		variableHeader = "";
	}

	/**
	 * Resets the payload string. It shall be used only by derivative classes
	 */
	public final void resetPayload() {
		payload = "";
	}
		
	/**
	 * Sets the header value. It shall be used by derivative classes wanting to
	 * construct a custom control packet
	 */
	public final void setControlPacketTypeAndFlags(byte b) {
		// Masked so a negative byte such as 0xC0 is stored as 192 rather than -64.
		header = b & 0xFF;
	}

	/**
	 * Append a String inserting its length in 2 bytes before the string content. It shall be used by derivative classes wanting to
	 * construct a custom control packet
	 */
	public final void appendToVariableHeaderWithLength(String in) {
		if(null==variableHeader) variableHeader="";
		variableHeader += lengthAndString(in);
	}

	/**
	 * Append one byte to the variableHeader string. It shall be used by derivative classes wanting to
	 * construct a custom control packet
	 */
	public final void appendToVariableHeader(byte b) {
		if(null==variableHeader) variableHeader="";
		// Masked, so a byte of 0x80 or above stays one char from 128 to 255 instead of sign-extending.
		variableHeader += Character.toString ((char) (b & 0xFF));
	}
	
	/**
	 * Append two byte to the variableHeader string. It shall be used by derivative classes wanting to
	 * construct a custom control packet
	 */
	protected final void appendToVariableHeader(int s) {
		if(null==variableHeader) variableHeader="";
		int x = s & 0xFF;
		int y = (s >> 8) & 0xFF;
		// High byte first: 0x1234 appends 0x12 then 0x34.
		variableHeader += Character.toString ((char) y) + Character.toString ((char) x);
	}
	
	/**
	 * Append a String to the variableHeader string. It shall be used by derivative classes wanting to
	 * construct a custom control packet
	 */
	public final void appendToVariableHeader(String in) {
		if(null == variableHeader) variableHeader = "";
		variableHeader += in;
	}
	
	/**
	 * Append a String inserting its length in 2 bytes before the string content. It shall be used by derivative classes wanting to
	 * construct a custom control packet
	 */
	public final void appendToPayloadWithLength(String in) {
		if(null==payload) payload="";
		payload += lengthAndString(in);
	}
	
	/**
	 * Append a string to the payload string. It shall be used by derivative classes wanting to
	 * construct a custom control packet
	 */
	public final void appendToPayload(String in) {
		if(null==payload) payload="";
		payload += in;
	}
	/**
	 * Append one byte to the payload string. It shall be used by derivative classes wanting to
	 * construct a custom control packet
	 */
	public final void appendToPayload(byte b) {
		if(null==payload) payload="";
		payload += Character.toString ((char) (b & 0xFF));
	}
	
	/**
	 * Use it to retrieve the current packet Identifier.
	 * */	
	public final int getPacketIdentifier() {
		return (packetIdentifier & 0xFFFF);
	}
	
	/**
	 * Use to increase the current packet Identifier. Usually it is invoked after
	 * a PUBLISH, SUBSCRIBE, UNSUBSCRIBE has been validated for sending
	 * */
	public void increasePacketIdentifier() {
		packetIdentifier = packetIdentifier % 0xFFFF + 1;
	}
	
	/**
	 * Use to compose and return the full control packet of this class.
	 * */
	public byte[] getBytes() throws MQTTException {
		byte[] out = new byte[1];
		
		if(null == variableHeader) variableHeader = "";
		if(null == payload) payload = "";

		// Wire order: fixed header byte, remaining length, variable header, payload.
		String message = Character.toString ((char) header) + getMessageLen() + variableHeader + payload;
		try {
			out = message.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			MQTTException exc = new MQTTException(MQTTException.MQTT_EXCEPTION_ENCODING_SCHEME_ISO_8859_1_UNSUPPORTED);
			throw exc;
		}
		return out;
	}

	public byte[] getPayloadBytes() throws MQTTException {
		byte[] out = new byte[1];
		
		if(null == payload) payload="";
		
		try {
			out = payload.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			MQTTException exc = new MQTTException(MQTTException.MQTT_EXCEPTION_ENCODING_SCHEME_ISO_8859_1_UNSUPPORTED);
			throw exc;
		}
		return out;
	}
	
	public byte[] getVariableHeaderBytes() throws MQTTException {
		byte[] out = new byte[1];
		
		if(null == variableHeader) variableHeader="";
		
		try {
			out = variableHeader.getBytes("ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			MQTTException exc = new MQTTException(MQTTException.MQTT_EXCEPTION_ENCODING_SCHEME_ISO_8859_1_UNSUPPORTED);
			throw exc;
		}
		return out;
	}
	
	/**
	 * Get the variable length encoded remaining length of the message 
	 * */
	public final String getMessageLen() {
		if(null==variableHeader) variableHeader="";
		if(null==payload) payload="";
		
		String out = Character.toString ((char) 0);
		// Counting chars equals counting bytes, as each char becomes one ISO-8859-1 byte.
		int len=(variableHeader + payload).length();
		
		// Seven bits per byte, least significant group first, high bit set on every byte but the
		// last. Example: 321 encodes as 0xC1 0x02.
		if (len < 128) {
			out = Character.toString ((char) len);
		}
		else if (len < 16384) {
			out = Character.toString ((char) ((len & 0x7F) | 0x80)) + Character.toString ((char) ((len >> 7) & 0x7F));
		}
		else if (len < 2097152) {
			out = Character.toString ((char) ((len & 0x7F) | 0x80)) + Character.toString ((char) (((len >> 7) & 0x7F) | 0x80)) + Character.toString ((char) ((len >> 14) & 0x7F));
		}
		else if (len < 268435456) {
			out = Character.toString ((char) ((len & 0x7F) | 0x80)) + Character.toString ((char) (((len >> 7) & 0x7F) | 0x80)) + Character.toString ((char) (((len >> 14) & 0x7F) | 0x80)) + Character.toString ((char) ((len >> 21) & 0x7F));
		}
		
		// A length of 268435456 or more matches no branch and is encoded as a single zero byte.
		return out;
	}
	
	/**
	 * Used internally to create strings starting with a 2 byte len field
	 */
	public static String lengthAndString(String in) {
		// A null string or one of 65535 or more chars yields only a zero length and drops the
		// content. Example: "abc" gives 0x00 0x03 'a' 'b' 'c'.
		if((null == in) || (in.length() >= 65535)) return(Character.toString ((char)0) + Character.toString ((char)0));

		return(Character.toString ((char)((in.length() >> 8) & 0xFF)) + Character.toString ((char)(in.length() & 0xFF)) + in);
	}

	/**
	 * Decodes the remaining length starting at offset+1, after the fixed header byte. Example:
	 * 0xC1 0x02 gives 65 + (2 << 7) = 321. Reads up to offset+4 with no bound check on the array.
	 */
	public final int getLen(byte[] controlPacketArray, int offset)
	{
		int len;
		if((controlPacketArray[offset+1]&0xFF)<128) {
			len = controlPacketArray[offset+1]&0xFF;
		}
		else if((controlPacketArray[offset+2]&0xFF)<128) {
			len = (controlPacketArray[offset+1]&0x7F) + ((controlPacketArray[offset+2]&0x7F)<< 7);
		}
		else if((controlPacketArray[offset+3]&0xFF)<128) {
			len = (controlPacketArray[offset+1]&0x7F) + ((controlPacketArray[offset+2]&0x7F)<< 7) + ((controlPacketArray[offset+3]&0x7F)<< 14);
		}
		else {
			len = (controlPacketArray[offset+1]&0x7F) + ((controlPacketArray[offset+2]&0x7F)<< 7) + ((controlPacketArray[offset+3]&0x7F)<< 14) + ((controlPacketArray[offset+4]&0x7F)<< 21);
		}
		return len;		
	}
	
	/**
	 * Number of bytes the remaining length occupies, 1 to 4, using the same stop rules as getLen.
	 */
	public final int getLenSize(byte[] controlPacketArray, int offset)
	{
		int size;
		if((controlPacketArray[offset+1]&0xFF)<128) {
			size = 1;
		}
		else if((controlPacketArray[offset+2]&0xFF)<128) {
			size = 2;
		}
		else if((controlPacketArray[offset+3]&0xFF)<128) {
			size = 3;
		}
		else {
			size = 4;
		}
		return size;		
	}

	
}
