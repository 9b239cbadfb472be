/*
 * Builds an MQTT SUBSCRIBE packet: type byte, a packet identifier in the variable header, then
 * each topic filter with its length followed by its QoS byte.
 */
package com.valradex;

/**
 * 
 * MQTT Subscribe ControlPacket object.
 *
 */
public class MQTTSubscribeControlPacket extends MQTTControlPacket
{
	/**
	 * High nibble 8 marks SUBSCRIBE, and MQTT requires the low flag bits 0010.
	 */
	private static final byte MQTT_SUBSCRIBE_CONTROL_PACKET = (byte)0x82;
	public MQTTSubscribeControlPacket(MQTTSubscribeTopic [] topicFilterArray) throws MQTTException
	{
		this.setControlPacketTypeAndFlags(MQTT_SUBSCRIBE_CONTROL_PACKET);
		this.appendToVariableHeader(getPacketIdentifier());
		
		for(MQTTSubscribeTopic item : topicFilterArray)
		{
			this.appendToPayloadWithLength(item.getTopic());
			this.appendToPayload(item.getQoS());
		}
	}
}
