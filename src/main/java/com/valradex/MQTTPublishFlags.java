package com.valradex;

public class MQTTPublishFlags {

	public boolean dupFlag;
	public byte qos;
	public boolean retainFlag;
	
	public byte getPublishFlags() throws MQTTException {
		if((qos < 0) || (qos > 2)) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_INCORRECT_QOS);
			throw e;
		}
		
		// qos goes in bits 2-1; dup adds 0x08 and retain adds 0x01.
		int x = qos << 1;
		
		if(dupFlag) {
			x |= 0x08;
		}
		if(retainFlag) {
			x |= 0x01;
		}
		return (byte) x;
	}
	
}
