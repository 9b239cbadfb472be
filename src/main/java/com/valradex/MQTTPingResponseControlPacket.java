package com.valradex;

public class MQTTPingResponseControlPacket extends MQTTControlPacket {

	private static final byte MQTT_PINGRESP_CONTROL_PACKET_LENGTH = 2;
	private static final byte MQTT_PINGRESP_CONTROL_PACKET_TYPE = (byte) 0xD0;

	/**
	 * Interprets the received bytes as the MQTT PINGRESP control packet, D0 00. It checks with
	 * exception if the control packet was wrong
	 * @param inBuff the received message
	 * @param len the buffer length
	 * @throws MQTTException exception
	 */
	public MQTTPingResponseControlPacket(byte[] inBuff, int len) throws MQTTException {
		if (len < MQTT_PINGRESP_CONTROL_PACKET_LENGTH) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;
		}

		if (inBuff[0] != MQTT_PINGRESP_CONTROL_PACKET_TYPE) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR);
			throw e;
		}

		if (inBuff[1] != 0) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw e;
		}

		setControlPacketTypeAndFlags(inBuff[0]);
	}
}
