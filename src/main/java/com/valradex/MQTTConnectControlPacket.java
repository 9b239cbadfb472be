/*
 * Builds a CONNECT packet in three parts: the fixed-header type, then a variable header of
 * protocol name, level, flag byte and keep-alive, then a payload whose optional fields follow the
 * flags of the same parameters.
 */
package com.valradex;

/**
 * MQTT 3.1.1 CONNECT control packet built from the connect parameters.
 */
public class MQTTConnectControlPacket extends MQTTControlPacket {

	private static final byte MQTT_CONNECT_CONTROL_PACKET_TYPE = 0x10;
	/**
	 * Level 4 is the value MQTT 3.1.1 assigns to its protocol.
	 */
	private static final byte MQTT_PROTOCOL_LEVEL = 4;

	public MQTTConnectControlPacket(MQTTConnectParameters parameters) throws MQTTException {
		MQTTConnectFlags flags = parameters.getConnectFlag();
		setControlPacketTypeAndFlags(MQTT_CONNECT_CONTROL_PACKET_TYPE);
		appendToVariableHeaderWithLength("MQTT");
		appendToVariableHeader(MQTT_PROTOCOL_LEVEL);
		appendToVariableHeader(parameters.getConnectFlagString());
		appendToVariableHeader(parameters.getKeepAlive());
		// Payload order: client id, will topic and message, user name, password
		appendToPayloadWithLength(parameters.getClientId());
		// Will topic and will message are written as a pair, both governed by willFlag.
		if (flags.willFlag) {
			appendToPayloadWithLength(parameters.getWillTopic());
			appendToPayloadWithLength(parameters.getWillMessage());
		}
		if (flags.userNameFlag) {
			appendToPayloadWithLength(parameters.getUserName());
		}
		if (flags.userPassword) {
			appendToPayloadWithLength(parameters.getPassword());
		}
	}
}
