/*
 * Builds a PUBLISH packet: header 0x30 ORed with the flag bits, a length-prefixed topic, the
 * shared packet identifier only when QoS is not 0, then len message bytes from offset as the
 * payload.
 */
package com.valradex;

import java.io.UnsupportedEncodingException;

public class MQTTPublishControlPacket extends MQTTControlPacket {

	private static final byte MQTT_PUBLISH_CONTROL_PACKET= 0x30;
	
	public MQTTPublishControlPacket(MQTTPublishFlags f, String topic, byte[] message, int offset, int len) throws MQTTException {
		byte publishFlags;
		publishFlags = f.getPublishFlags();
		setControlPacketTypeAndFlags((byte)(MQTT_PUBLISH_CONTROL_PACKET | publishFlags));
		appendToVariableHeaderWithLength(topic);
		
		if(0!=f.qos)
			appendToVariableHeader(getPacketIdentifier());
		
		String messageString;
		try {
			byte[] messageBytes = new byte[len];
			System.arraycopy(message, offset, messageBytes, 0, len);
			// ISO-8859-1 maps each byte to one char of equal value, so getBytes later gives back
			// the exact same bytes.
			messageString = new String (messageBytes, "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			MQTTException exc = new MQTTException(MQTTException.MQTT_EXCEPTION_ENCODING_SCHEME_ISO_8859_1_UNSUPPORTED);
			throw exc;
		}
		appendToPayload(messageString); 
		
	}
}
