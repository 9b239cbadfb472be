package com.valradex;

/**
 * A topic filter with the QoS requested for it in a SUBSCRIBE.
 */
public class MQTTSubscribeTopic {
	private String topic;
	private byte qos;

	public void setTopic(String topicInput) {
		topic = topicInput;
	}

	public String getTopic() {
		return topic;
	}

	public void setQoS(byte qosInput) {
		qos = qosInput;
	}

	public byte getQoS() {
		return qos;
	}
}
