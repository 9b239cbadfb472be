/*
 * Holds the settings for an MQTT CONNECT (client id, keep alive, connect flags, will topic and
 * message, user name and password), each kept as its setter received it. MQTTClient.connect copies
 * the keep alive from here once the CONNACK has been parsed.
 */
package com.valradex;

public class MQTTConnectParameters {
	
	private static final int MAX_CLIENT_ID_LEN = 256;
	
	private String clientId;
	private short keepAlive;
	private MQTTConnectFlags connectFlag;
	
	private String willTopic;
	private String willMessage;
	private String username;
	private String password;
	
	/**
	 * Delegates to the connect flags, so setConnectFlags must be called first, and the flags' QoS
	 * check can throw here.
	 */
	protected String getConnectFlagString() throws MQTTException {
		return connectFlag.getConnectFlagsString();
	}
	
	public void setClientId(String clientIdentifier) throws MQTTException {
		// An id of 256 characters passes. One of 257 throws and leaves the previous id in place.
		if(clientIdentifier.length() > MAX_CLIENT_ID_LEN) {
			MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_INCORRECT_QOS);
			throw e;
		}
		clientId = clientIdentifier;
	}

	public void setKeepAlive(short keepAliveInput) {
		keepAlive = keepAliveInput;
	}

	public void setConnectFlags(MQTTConnectFlags connectFlagInput) {
		connectFlag = connectFlagInput;
	}

	public void setWillTopic(String willTopicInput) {
		willTopic = willTopicInput;
	}

	public void setWillMessage(String willMessageInput) {
		willMessage = willMessageInput;
	}

	public void setUserName(String userNameInput) {
		username = userNameInput;
	}

	public void setPassword(String passwordInput) {
		password = passwordInput;
	}
	
	public String getClientId() {
		return clientId;
	}	
	
	public String getWillTopic() {
		return willTopic;
	}	

	public String getWillMessage() {
		return willMessage;
	}	

	public String getUserName() {
		return username;
	}
	
	public String getPassword() {
		return password;
	}
	
	public short getKeepAlive() {
		return keepAlive;
	}
	
	public MQTTConnectFlags getConnectFlag() {
		return connectFlag;
	}
}
