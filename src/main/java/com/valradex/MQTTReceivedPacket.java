package com.valradex;

import java.io.UnsupportedEncodingException;

public class MQTTReceivedPacket extends MQTTControlPacket {

	private static final byte MQTT_RESP_MIN_LENGTH = 4;
	private static final byte MQTT_RESP_CONTROL_PACKET_TYPE = 0x30;
	
	private String topic;
	private byte[] receivedMessage;
	
	public MQTTReceivedPacket (byte[] inBuff, int offset, int len) throws MQTTException {
		// Rejects spans outside inBuff before any indexing.
		if (len < MQTT_RESP_MIN_LENGTH || offset < 0 || offset + len > inBuff.length) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;
		}
		
		// Only a first byte of exactly 0x30 is accepted, so a PUBLISH with dup, QoS or retain bits
		// set is rejected.
		if (inBuff[offset] != MQTT_RESP_CONTROL_PACKET_TYPE) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR);
			throw e;
		}
		
		//The remaining length field plus the 2 byte topic length must fit in the received bytes
		int lenFieldSize = 1;
		while (lenFieldSize < 4 && (inBuff[offset+lenFieldSize] & 0x80) != 0) {
			lenFieldSize++;
		}
		if (lenFieldSize + 3 > len) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;
		}
		
		int lenSize = getLenSize(inBuff, offset);
		int packetLen = getLen(inBuff, offset);
		int topicLen = ((inBuff[lenSize+offset+1]&0xFF)<<8) + (inBuff[lenSize+offset+2]&0xFF);
		int receivedMessageLen = packetLen-topicLen-2;
		
		// The read must hold exactly one PUBLISH. Example: remaining length 9 and topic "a/b"
		// leave 9 - 3 - 2 = 4 message bytes, and len must be 1 + 1 + 9 = 11.
		if (receivedMessageLen < 0 || len != (receivedMessageLen+lenSize+1+topicLen+2)) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;
		}
		
		setControlPacketTypeAndFlags(inBuff[offset]);

		//Topic starts after the header byte, the length field and the 2 byte topic length
		topic = new String(inBuff, offset+1+lenSize+2, topicLen);
		int messageOffset = 1 + lenSize + topicLen + 2 + offset;
		try {
			appendToPayload(new String(inBuff, messageOffset, receivedMessageLen, "ISO-8859-1"));
			receivedMessage = new byte[receivedMessageLen];
			// getMessage returns this array itself, not a copy.
			System.arraycopy(inBuff, messageOffset, receivedMessage, 0, receivedMessageLen);
		} catch (UnsupportedEncodingException ecc) {
			MQTTException exc = new MQTTException(MQTTException.MQTT_EXCEPTION_ENCODING_SCHEME_ISO_8859_1_UNSUPPORTED);
			throw exc;
		}
	}	
	
	/**
	 * The topic from which the message has been received
	 * @return the topic
	 */
	public String getTopic() {
		return topic;
	}
	
	/**
	 * The message that has been received
	 * @return the bytes of the received message
	 */
	public byte[] getMessage() {
		return receivedMessage;
	}
	
}
