/*
 * Sets only the DISCONNECT type byte, 0xE0; nothing else is appended to the packet.
 */
package com.valradex;

/**
 * MQTT DISCONNECT control packet: E0 00.
 */
public class MQTTDisconnectControlPacket extends MQTTControlPacket {

	private static final byte MQTT_DISCONNECT_CONTROL_PACKET_TYPE = (byte) 0xE0;

	public MQTTDisconnectControlPacket() {
		setControlPacketTypeAndFlags(MQTT_DISCONNECT_CONTROL_PACKET_TYPE);
	}
}
