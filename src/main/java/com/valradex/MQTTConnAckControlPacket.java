package com.valradex;

public class MQTTConnAckControlPacket extends MQTTControlPacket {

	private static final byte MQTT_CONNACK_CONTROL_PACKET_LENGTH = 4;
	private static final byte MQTT_CONNACK_CONTROL_PACKET_TYPE = 0x20;
	
	private boolean isSessionPresent;
	private int returnCode;
	
	public static final byte CONNACK_RETURN_CODE_CONNECTION_ACCEPTED = 0x00;

	public static final byte CONNACK_RETURN_CODE_CONNECTION_REFUSED_UNSUPPORTED_PROTOCOL = 0x01;

	public static final byte CONNACK_RETURN_CODE_CONNECTION_REFUSED_INCORRECT_CLIENT_ID = 0x02;

	public static final byte CONNACK_RETURN_CODE_CONNECTION_REFUSED_SERVICE_NOT_AVAILABLE = 0x03;

	public static final byte CONNACK_RETURN_CODE_CONNECTION_REFUSED_BAD_USERNAME_OR_PASSWORD = 0x04;

	public static final byte CONNACK_RETURN_CODE_CONNECTION_REFUSED_CLIENT_NOT_AUTORIZED = 0x05;
				
	/**
	 * This function receive the byte buffer containing the connack packet received by the MQTT server
	 * and interpret it as the standard MQTT CONNACK control packet. It checks with exception if the 
	 * control packet was wrong
	 * @param inBuff the received message
	 * @param len the buffer length
	 * @throws MQTTException exception
	 */
	public MQTTConnAckControlPacket(byte[] inBuff, int len) throws MQTTException {
		// A CONNACK is 4 bytes: type 0x20, remaining length 2, acknowledge flags, return code.
		// Bytes past the fourth are ignored.
		if (len < MQTT_CONNACK_CONTROL_PACKET_LENGTH) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;
		}
		
		if(inBuff[0]!= MQTT_CONNACK_CONTROL_PACKET_TYPE)
		{
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR);
			throw e;
		}
		
		if(inBuff[1] != 2) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;
		}

		setControlPacketTypeAndFlags(inBuff[0]);
		appendToVariableHeader(inBuff[2]);
		
		isSessionPresent = false;
		// Only bit 0 of the acknowledge flags carries the session present flag.
		if((inBuff[2] & 0x01) == 0x01) {
			isSessionPresent=true;
		}
		
		appendToVariableHeader(inBuff[3]);
		// Stored as received; compare it with the CONNACK_RETURN_CODE constants.
		returnCode= inBuff[3];
		
	}
		
	/**
	 * It returns the 'Session Present' flag of the MQTT packet
	 * @return the session present flag
	 */
	public boolean getSessionPresentFlag() {
		return this.isSessionPresent;
	}

	/**
	 * It returns the return CODE of the MQTT packet
	 * @return the return code
	 */
	public int getReturnCode() {
		return returnCode;
	}
	
}
