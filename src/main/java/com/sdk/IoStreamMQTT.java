package com.sdk;

import com.valradex.MQTTClient;
import com.valradex.MQTTConnAckControlPacket;
import com.valradex.MQTTConnectFlags;
import com.valradex.MQTTConnectParameters;
import com.valradex.MQTTException;
import com.valradex.MQTTPublishFlags;
import com.valradex.MQTTReceivedPacket;
import com.valradex.MQTTSubAckControlPacket;
import com.valradex.MQTTSubscribeTopic;

import java.io.IOException;

/**
 * Holds one MQTT request/response session per device. mqtt and isConnected are static, so every
 * instance shares one client and one connection state, while isSubscribed belongs to each
 * instance.
 */
public class IoStreamMQTT extends IoStream{
	// MQTT DETAILS
	private static MQTTClient mqtt;
	private String clientId;
	private String username;
	private String password;
	// connection Details
	private String hostName; //ip or url for connection
	private int port;
	private int keepAlive;
	private boolean isSingleCommandSendAndReceive;
	private static boolean isConnected;
	private boolean isSubscribed;
	//auxiliary
	private String deviceId;
	private int mode;
	/**
	 * Counts whole attempts, so at most 3 publishes are tried for one call to sendAndReceive.
	 */
	private static final int MAX_RETRIES = 3; // tries to send and receive each command,  if the operation fail reset connection and retry 

	/**
	 * Closes and drops the shared client, so the next beginIoSession has to build a new one and
	 * reconnect.
	 */
	private void reset() throws IOException
	{
		if (null != mqtt)
			mqtt.closeSocket();
		mqtt = null;
		isConnected = false;
        isSubscribed = false;
	}
	
	/**
	 * Rejects any details that are not ConnectionDetailsMqtt before reading a field, so a built
	 * instance always has a full set of connection values.
	 */
	public IoStreamMQTT(ConnectionDetails connectionDetails, int mode) throws IoStreamException
	{
		if(!(connectionDetails instanceof ConnectionDetailsMqtt))
		{
			// not MQTT connection details
			IoStreamException e = new IoStreamException(2);
			throw e;
		}
		this.clientId = ((ConnectionDetailsMqtt)connectionDetails).getClientId();
		this.username = ((ConnectionDetailsMqtt)connectionDetails).getUserName();
		this.password = ((ConnectionDetailsMqtt)connectionDetails).getPassword();
		this.hostName = ((ConnectionDetailsMqtt)connectionDetails).getHostName();
		this.port = ((ConnectionDetailsMqtt)connectionDetails).getPort();
		this.keepAlive = ((ConnectionDetailsMqtt)connectionDetails).getKeepAliveTime();
		this.deviceId = ((ConnectionDetailsMqtt)connectionDetails).getDeviceId();
		this.isSingleCommandSendAndReceive = false;
		this.isSubscribed = false;
		this.mode = mode;
	}
	
	//overridden by the TLS derived class
	protected void renewMqttClientInstance()
	{
	  mqtt = new MQTTClient();
	}
	
	protected void setMqttClient(MQTTClient mqttClient)
	{
	  mqtt = mqttClient;
	}
	
	@Override
	public void beginIoSession() throws IoStreamException, IOException
	{
		try{
		  if(!isConnected)
		  {
    		// A new client is created for every reconnect, so a subclass can supply a different
    		// client here; the socket of the one it replaces is closed first.
    		if (null != mqtt)
    			mqtt.closeSocket();
    		renewMqttClientInstance();
    		mqtt.openSocket(hostName, port);  
    		MQTTConnectFlags connectFlags = new MQTTConnectFlags();
    		connectFlags.cleanSession = true;
    		connectFlags.userNameFlag = true;
    		connectFlags.userPassword = true;
    		connectFlags.willFlag = false;
    		MQTTConnectParameters connectParameters = new MQTTConnectParameters();
    		connectParameters.setConnectFlags(connectFlags);
    		connectParameters.setClientId(clientId);
    		// The cast keeps only 16 bits, so a value above 32767 wraps: 40000 becomes -25536.
    		connectParameters.setKeepAlive((short)keepAlive);
    		connectParameters.setUserName(username);
    		connectParameters.setPassword(password);
    		MQTTConnAckControlPacket connack = mqtt.connect(connectParameters);
    		// A non-zero CONNACK return code means the broker refused the connection.
    		if(0 != connack.getReturnCode())
    		{
    			//connection refused
    			throw new MQTTException(MQTTException.MQTT_EXCEPTION_RETURN_CODE_ERROR);
    		}
    		isConnected = true;
		  }
		  //subscribe
	      MQTTSubscribeTopic[] subscribedTopics = new  MQTTSubscribeTopic[1];
	      subscribedTopics[0] = new  MQTTSubscribeTopic();
	      subscribedTopics[0].setQoS((byte) 0);
	      subscribedTopics[0].setTopic(this.deviceId + "/" + this.clientId + "/response");
	      MQTTSubAckControlPacket suback = mqtt.subscribe(subscribedTopics);
	      byte[] returnCodeList = suback.getReturnCodeList();
	      for(int i = 0; i < returnCodeList.length; i++)
	      {
	        if(MQTTSubAckControlPacket.SUBACK_RETURN_CODE_FAILURE == returnCodeList[i])
	        {
	          //subscription rejected
	          throw new MQTTException(MQTTException.MQTT_EXCEPTION_RETURN_CODE_ERROR);
	        }
	      }
	      isSubscribed = true;
		}catch (MQTTException e) {
			reset();
			throw new IoStreamException(3);
		}
	}

	@Override
	public int sendAndReceive(byte[] outBuff, int outBuffOffset, int len, byte[] inBuff, int inBuffOffset) throws IoStreamException, IOException
	{
		int res = 0;
		int retryCounter = 0;
		boolean isSuccess = false;
		IOException ioException = null; 

		while(!(MAX_RETRIES <= retryCounter) && !isSuccess)
		{
			retryCounter++;
			//--begin sessions if needed
		    if(!isConnected || !isSubscribed || (null != mqtt && mqtt.isExpired())){
		        beginIoSession();
		    }
		    //--single access mode closes the session after each command
		    if(0 != mode  && 2 == mode)
		    {
		      isSingleCommandSendAndReceive = true;
		    }
	  	try {
	  	  //sending the message
    		MQTTPublishFlags f = new MQTTPublishFlags();
    		f.dupFlag = false;
    		f.qos = 0;
    		f.retainFlag = false;
    		String topic = this.deviceId + "/" + this.clientId + "/command";
    		MQTTReceivedPacket receivedPacket = mqtt.publishAndReceive(f, topic, outBuff, outBuffOffset, len, MQTTClient.TIMEOUT_5S);
    		byte[] receivedMessage = receivedPacket.getPayloadBytes();
    		//extract answer
    		if(inBuff.length - inBuffOffset < receivedMessage.length) //verifying
    		{
    			IoStreamException exc = new IoStreamException(5);
    			throw exc;
    		}
    		System.arraycopy(receivedMessage, 0, inBuff, inBuffOffset, receivedMessage.length);
    		// res stays 0 unless both of the first two bytes of inBuff are non-zero.
    		if(0 != inBuff[0] && 0 != inBuff[1])
    		{
    			res = TLV.getTLVFUllSize(inBuff, inBuffOffset);//get TLV length
    		}
    		if(isSingleCommandSendAndReceive)
    		{
    			this.completeIoSession(); //close the single access session
    			isSingleCommandSendAndReceive = false;
    		}
    		//extract answer
    		System.arraycopy(receivedMessage, 0, inBuff, inBuffOffset, receivedMessage.length);
    		if(0 != inBuff[0] && 0 != inBuff[1])
    		{
    			res = TLV.getTLVFUllSize(inBuff, inBuffOffset);//get TLV length
    		}
    		if(isSingleCommandSendAndReceive)
    		{
    			this.completeIoSession(); //close the single access session
    			isSingleCommandSendAndReceive = false;
    		}
    		isSuccess = true;
		  } catch (MQTTException e) {
		    //need to reset session
		    isConnected = false;
        isSubscribed = false;
		  } catch (IOException e) {
		    //need to reset session
		    isConnected = false;
		    isSubscribed = false;
		    // Keeps only the last I/O error, so it can be rethrown if every attempt fails.
		    ioException = e;
		  }
		}// end while loop
		if(!isSuccess)
		{
		  reset(); //reset everything
		  if(null != ioException)
		  {
		    // An I/O failure is rethrown as it was. Attempts that failed only with MQTT errors end
		    // in IoStreamException(4).
		    throw ioException;
		  }
		  else
		  {
		    throw new IoStreamException(4);
		  }
		}
		return res;
	}

	@Override
	public void completeIoSession() throws IoStreamException, IOException
	{
		// Only isConnected is cleared. If disconnect throws, the flag keeps its old value.
		try {
  		if (null!= mqtt)
  			mqtt.disconnect();
  		isConnected = false;
		} catch (MQTTException e) {
			//disconnect errors are ignored
		}
	}
}
