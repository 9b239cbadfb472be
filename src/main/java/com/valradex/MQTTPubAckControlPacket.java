package com.valradex;

public class MQTTPubAckControlPacket extends MQTTControlPacket {

	private static final byte MQTT_PUBACK_CONTROL_PACKET_TYPE = 0x40;
	static final byte MQTT_PUBREC_CONTROL_PACKET_TYPE = 0x50;
	static final byte MQTT_PUBCOMP_CONTROL_PACKET_TYPE = 0x70;
	private static final byte MQTT_PUBACK_LENGTH = 4;
	
	private int packetIdentifier;
	
	/**
	 * This function receive the byte buffer containing the message returned by the MQTT server
	 * and interpret it as a return message for a MQTT PUBLISH. It checks with exception if the 
	 * control packet was wrong
	 * @param inBuff the received message
	 * @param len the buffer length
	 * @throws MQTTException
	 */
	public MQTTPubAckControlPacket(byte[] inBuff, int len) throws MQTTException {
		this(inBuff, len, MQTT_PUBACK_CONTROL_PACKET_TYPE);
	}

	/**
	 * The same for the other four-byte answers to a PUBLISH, PUBREC and PUBCOMP of QoS 2, given
	 * the control packet type expected
	 */
	MQTTPubAckControlPacket(byte[] inBuff, int len, byte type) throws MQTTException {
		// Exactly 4 bytes are required, so a read that also holds the start of the next packet
		// fails here.
		if (len != MQTT_PUBACK_LENGTH) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;			
		}

		if (inBuff[0] != type) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR);
			throw e;
		}

		if (inBuff[1] != 2) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;			
		}
		
		setControlPacketTypeAndFlags(inBuff[0]);
		appendToVariableHeader(inBuff[2]);
		appendToVariableHeader(inBuff[3]);
		// High byte first: 0x01 0x02 gives 258. It is not compared with the identifier that was
		// sent.
		packetIdentifier = ((inBuff[2]&0xFF)<<8)+(inBuff[3]&0xFF);
	}
	
	
	public int getPubAckPacketIdentifier(){
		return packetIdentifier;
	}
}
