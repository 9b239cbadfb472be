package com.valradex;

/**
 * 
 * MQTT SubAck ControlPacket object.
 *
 */
public class MQTTSubAckControlPacket extends MQTTControlPacket
{
	/**
	 * Smallest SUBACK is 4 bytes: the type byte, one remaining-length byte and the two-byte packet
	 * identifier.
	 */
	private static final byte MQTT_SUBACK_MIN_LENGTH = 0x04;
	private static final byte MQTT_SUBACK_CONTROL_PACKET_TYPE = (byte)0x90;
	
	private int packetIdentifier;
	private byte[] returnCodeList;

	/**
	 * <p>These constants define a return code on an acknowledged subscription</p> 
	 */
	final public static byte SUBACK_RETURN_CODE_SUCCESS_MAX_QOS_0     	= 0x00;
	final public static byte SUBACK_RETURN_CODE_SUCCESS_MAX_QOS_1     	= 0x01;
	final public static byte SUBACK_RETURN_CODE_SUCCESS_MAX_QOS_2 		= 0x02;
	final public static byte SUBACK_RETURN_CODE_FAILURE					= (byte)0x80;
	
	/**
	 * This method is Constructor for byte buffer SubAck Control Packet
	 * @param inBuff byte buffer
	 * @param len byte buffer size
	 * @throws MQTTException
	 */
	public MQTTSubAckControlPacket(byte[] inBuff, int len)  throws MQTTException
	{
		if(len < MQTT_SUBACK_MIN_LENGTH)
		{
			// Not a valid SUBACK packet if packet length is less than 4 bytes
			MQTTException ex = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw ex;
		}
		// 0x90 is MQTT packet type 9 (SUBACK) with all four flag bits zero, so any flagged variant
		// is rejected too.
		if(inBuff[0] != MQTT_SUBACK_CONTROL_PACKET_TYPE)
		{
			// Not a valid SUBACK packet
			MQTTException ex = new MQTTException(MQTTException.MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR);
			throw ex;
		}
		// Every later read indexes inBuff below len, so len must not exceed the real buffer.
		if(len > inBuff.length)
		{
			// Not a valid SUBACK packet if declared length exceeds the buffer
			MQTTException ex = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw ex;
		}
		setControlPacketTypeAndFlags(inBuff[0]);
		int size = this.getLenSize(inBuff, 0);
		// The identifier is read at size + 1 and size + 2, so both positions must lie below len.
		if(size < 0 || size + 2 >= len)
		{
			// Not a valid SUBACK packet if the packet identifier lies outside the packet
			MQTTException ex = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
			throw ex;
		}
		this.appendToVariableHeader(size + 1);
		this.appendToVariableHeader(inBuff[size + 2]);
		// Packet identifier is two bytes, most significant byte first
		this.packetIdentifier = ((inBuff[size + 1] & 0xFF) << 8) + (inBuff[size + 2] & 0xFF);
		int payloadLenght = this.getLen(inBuff, 0);
		// When this test fails returnCodeList stays null.
		if((len - payloadLenght) > 0)
		{
			// packet includes non empty Return Code List VALUE
			if(payloadLenght < 2 || size + payloadLenght > len)
			{
				// Not a valid SUBACK packet if remaining length does not fit the packet
				MQTTException ex = new MQTTException(MQTTException.MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN);
				throw ex;
			}
			payloadLenght -= 2;							// 2 bytes for packet identifier
			returnCodeList = new byte[payloadLenght];
			System.arraycopy(inBuff, size + 3, returnCodeList, 0, payloadLenght);
		}
	}
	/**
	 * This method returns the Return Code List
	 * @return Return Code List
	 */
	public byte[] getReturnCodeList()
	{
		// Null when the constructor found no return codes.
		return returnCodeList;
	}

	/**
	 * This method returns an identifier for a subscription request packet
	 * @return packet Identifier
	 */
	public int getSubAckPacketIdentifier()
	{
		return this.packetIdentifier;
	}
}
