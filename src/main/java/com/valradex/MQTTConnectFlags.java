package com.valradex;

public class MQTTConnectFlags {

	public boolean cleanSession;
	
	public boolean willFlag;
	public byte willQoS;
	public boolean willRetain;
	
	public boolean userNameFlag; 
	public boolean userPassword;
	
	/**
	 * This function creates the Connect Flags string starting by the Connect Flags
	 * class and send errors in case the Connect Flags are not consistent
	 * @return the Connect Flags as a one character string
	 * @throws MQTTException 
	 */
	public String getConnectFlagsString() throws MQTTException {

		if((willQoS < 0) || (willQoS > 2)) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_INCORRECT_QOS);
			throw e;
		}
		// willQoS goes in bits 4-3; for example user name, password and clean session with
		// willQoS 0 give 0x80 | 0x40 | 0x02 = 0xC2.
		int x = willQoS << 3;
		if(userNameFlag) {
			x |= 0x80;
		}
		if(userPassword) {
			x |= 0x40;
		}
		if(willRetain) {
			x |= 0x20;
		}
		if(willFlag) {
			x |= 0x04;
		}
		if(cleanSession){
			x |= 0x02;
		}
		
		// One char per byte, turned into a single byte when getBytes encodes with ISO-8859-1.
		return Character.toString((char)x);
	}
}
