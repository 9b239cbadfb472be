/*
 * Carries one of the reason codes below as an int, read back with getReason. The constructor
 * stores any int without checking it against them.
 */
package com.valradex;

public class MQTTException extends Exception {
	private int reason;
	
	public static final int MQTT_EXCEPTION_INCORRECT_QOS = 1;
	public static final int MQTT_EXCEPTION_ENCODING_SCHEME_ISO_8859_1_UNSUPPORTED = 2;
	public static final int MQTT_EXCEPTION_WRONG_CONTROL_PACKET_LEN = 3;
	public static final int MQTT_EXCEPTION_CONTROL_PACKET_TYPE_ERROR = 4;
	public static final int MQTT_EXCEPTION_RECEIVE_ERROR = 5;
	public static final int MQTT_EXCEPTION_RETURN_CODE_ERROR = 6;
	public static final int MQTT_EXCEPTION_NOT_CONNECTED = 7;
	
	/**
	 * No message or cause is passed to Exception.
	 */
	public MQTTException(int cause) {
		reason = cause;
	}
	
	public int getReason() {
		return reason;
	}
}
