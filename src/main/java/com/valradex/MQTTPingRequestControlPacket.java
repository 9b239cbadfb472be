/*
 * Sets only the PINGREQ type byte, 0xC0; nothing else is appended to the packet.
 */
package com.valradex;

/**
 * MQTT PINGREQ control packet: C0 00.
 */
public class MQTTPingRequestControlPacket extends MQTTControlPacket {

	private static final byte MQTT_PINGREQ_CONTROL_PACKET_TYPE = (byte) 0xC0;

	public MQTTPingRequestControlPacket() {
		setControlPacketTypeAndFlags(MQTT_PINGREQ_CONTROL_PACKET_TYPE);
	}
}
