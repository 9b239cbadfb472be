package com.valradex;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * This class implements the MQTT protocol
 * Basically it keeps the TCP connection with an MQTT broker
 * and it send/receive control packet
 */
public class MQTTClient {
	/**
	 * The socket used for the communication
	 */
	protected Socket commandSocket;
	
	/**
	 * The out stream used for send messages
	 */
	protected DataOutputStream out;
	
	/**
	 * The in stream used for receive messages
	 */
	protected DataInputStream in;
	
	/**
	 * Host name used for connect to a MQTT broker
	 */
	protected String hostName;
	
	/**
	 * Port number used for connect to a MQTT broker
	 */
	protected int portNumber;
	
	/**
	 * Timestamp of the last control packet sent/received
	 */
	protected long timestamp;

	/**
	 * The keep alive parameter of the MQTT connection
	 */
	protected int keepAlive;	
	
	/**
	 * Timeout of 8seconds for waiting a response to a sent control packet 
	 */
	public static final int TIMEOUT_8S = 8000;
	
	/**
	 * Timeout of 5seconds for waiting a response to a sent control packet
	 */
	public static final int TIMEOUT_5S = 5000;
	
	/**
	 * Timeout of 0seconds for waiting a response to a sent control packet
	 */
	public static final int TIMEOUT_0s = 0;

	
	/**
	 * The currently supported communication pack version
	 */
	public static final String COMMUNICATION_PACK_VERSION = "1.2.0";
	
	/**
	 * Returns the host name used for opening the connection to the MQTT broker
	 * it can be used only after a connection has been established with the openSocket function
	 * @return the host name
	 */
	public String getHostName() { 
		return hostName;
	}
	
	/**
	 * Returns the port name used for opening the connection to the MQTT broker
	 * it can be used only after a connection has been established with the openSocket function
	 * @return the port number
	 */
	public int getPortNumber() { 
		return portNumber;
	}
	
	/**
	 * Open a socket connection with the specified MQTT broker
	 * @param hostNameInput host name or IP of the MQTT broker to connect
	 * @param port port number of the connection
	 * @throws IOException
	 */
	public void openSocket (String hostNameInput, int port) throws IOException {
		
		//Open socket and streams
		if(null != out)
			out.close();
		if(null != in)
			in.close();
		if(null != commandSocket && false == commandSocket.isClosed())
			commandSocket.close();
		
		// Any earlier streams and socket are closed before the fields are overwritten, so calling
		// this again replaces the connection instead of leaving the old socket open.
		hostName = hostNameInput;
		portNumber = port;
		
		commandSocket = new Socket ();
		// The connect attempt is bounded by TIMEOUT_8S, so an unreachable broker raises an
		// IOException after 8 seconds instead of blocking.
		commandSocket.connect(new InetSocketAddress(hostName, portNumber), TIMEOUT_8S);
		
		out = new DataOutputStream(commandSocket.getOutputStream());
		in = new DataInputStream ((commandSocket.getInputStream()));

		// A zero timestamp makes isExpired return false until connect or another exchange stores
		// the current time.
		timestamp = 0;
	}
	
	/**
	 * Subscribe the MQTT client to an array of Topic.
	 * This method throws an error in case the subscription is not successful
	 * @param topic an array of MQTTSubscribeTopic that will be sent to the MQTT server
	 * @return an MQTTSubAckControlPacket containing the server response
	 * @throws MQTTException in case an error occurred with the input parameters
	 * @throws IOException exception of the socket
	 */
	public MQTTSubAckControlPacket subscribe(MQTTSubscribeTopic[] topic) throws MQTTException, IOException {
	
		// Stays null and nothing is sent when openSocket has not been called, so callers must
		// check for null.
		MQTTSubAckControlPacket subak = null;
		
		if(null != out && null != in && null != commandSocket)
		{
			if(!commandSocket.isConnected())
			{
				MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
				throw e;
			}
			
			// The SUBACK is expected whole in a single read of at most 256 bytes; anything beyond
			// that stays in the stream for the next read.
			byte[] inBuff = new byte[256];
			MQTTSubscribeControlPacket controlPacket = new MQTTSubscribeControlPacket(topic);
			
			byte[] outBuff = controlPacket.getBytes();
			out.write(outBuff, 0, outBuff.length);
			out.flush();
	
		
			// The timeout applies to the read below; a silent broker makes it throw
			// SocketTimeoutException after 8 seconds.
			commandSocket.setSoTimeout(TIMEOUT_8S);
			
			//Read back SUBACK data from MQTT server
			int incomingBytes= in.read(inBuff);
	
			// A negative count means the broker closed the stream.
			if(incomingBytes<0)
			{
				MQTTException exc = new MQTTException(MQTTException.MQTT_EXCEPTION_RECEIVE_ERROR);
				throw exc;
			}
			
			//Create the SUBACK structure with the content of the message
			subak = new MQTTSubAckControlPacket(inBuff, incomingBytes);
			
			//Update the packet identifier of the packet (not checked) and timestamp
			controlPacket.increasePacketIdentifier();
			// The packet identifier counter is static and shared by all packets, so the next
			// SUBSCRIBE or PUBLISH carries the following value.
			timestamp = System.currentTimeMillis();
		}
				
		return subak;
		
	}

	/**
	 * Publish the message using the MQTT PUBLISH control packet
	 * @param f MQTTPublishFlags containing the flags of the PUBLISH control packet
	 * @param topic Topic where the message must be published
	 * @param message Array containing the message to publish
	 * @param offset starting position of the message to publish
	 * @param len number of byte of the message
	 * @return the PUBACK received from the server, the PUBCOMP when QoS is 2, or null when QoS is 0
	 * @throws MQTTException
	 * @throws IOException
	 */
	public MQTTPubAckControlPacket publish(MQTTPublishFlags f, String topic, byte[] message, int offset, int len) throws MQTTException, IOException {
	
		MQTTPubAckControlPacket pubak = null;
		
		if(null != out && null != in && null != commandSocket)
		{
			if(!commandSocket.isConnected())
			{
				MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
				throw e;
			}

			byte[] inBuff = new byte[256];
			MQTTPublishControlPacket controlPacket = new MQTTPublishControlPacket(f, topic, message, offset, len);
			
			byte[] outBuff = controlPacket.getBytes();
			out.write(outBuff, 0, outBuff.length);
			out.flush();
	
			// With QoS 0 no reply is read, the timestamp is left unchanged and null is returned;
			// QoS 1 has its reply parsed as a PUBACK, QoS 2 as a PUBREC and then a PUBCOMP.
			if(0 != f.qos)
			{
				commandSocket.setSoTimeout(TIMEOUT_8S);
				
				//Read back PUBACK data from MQTT server
				int incomingBytes= in.read(inBuff);
				
				if(incomingBytes<0)
				{
					MQTTException exc = new MQTTException(MQTTException.MQTT_EXCEPTION_RECEIVE_ERROR);
					throw exc;
				}
				
				//Create the PUBACK structure with the content of the message
				if(2 == f.qos)
				{
					// QoS 2 is acknowledged in two steps: the broker's PUBREC is answered with a PUBREL
					// carrying the same packet identifier, and the PUBCOMP that follows ends the exchange.
					pubak = new MQTTPubAckControlPacket(inBuff, incomingBytes, MQTTPubAckControlPacket.MQTT_PUBREC_CONTROL_PACKET_TYPE);
					out.write(new byte[] {0x62, 0x02, inBuff[2], inBuff[3]}, 0, 4);
					out.flush();
					incomingBytes = in.read(inBuff);
					pubak = new MQTTPubAckControlPacket(inBuff, incomingBytes, MQTTPubAckControlPacket.MQTT_PUBCOMP_CONTROL_PACKET_TYPE);
				}
				else
				pubak = new MQTTPubAckControlPacket(inBuff, incomingBytes);
		
				//Update the packet identifier of the packet (not checked) and timestamp
				controlPacket.increasePacketIdentifier();
				timestamp = System.currentTimeMillis();
			}
		}
		
		return pubak;
	}

	/**
	 * Send a MQTT publish message and then it waits for a return message published using the MQTT REQ/RESP facility
	 * @param f if the publishing must done with QoS 0, 1 or 2 as well as if duplicate or retain
	 * @param topic topic used for publish the message
	 * @param message message to be sent
	 * @param offset offset of the message
	 * @param len number of byte of the message
	 * @param readTimeout timeout for the reception of the message
	 * @return an MQTTReceivedPacket containing the topic, the message and the message duplicate and retain flag
	 * @throws MQTTException exception during the publishing and receiving of the packet
	 * @throws IOException exception in the socket
	 */
	public MQTTReceivedPacket publishAndReceive(MQTTPublishFlags f, String topic, byte[] message, int offset, int len, int readTimeout) throws MQTTException, IOException {
	
		MQTTReceivedPacket receivedPacket = null;
		
		if(null != out && null != in && null != commandSocket)
		{
			if(!commandSocket.isConnected())
			{
				MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
				throw e;
			}

			byte[] inBuff = new byte[512];
			
			// Any PUBACK returned by publish is discarded; only the packet read next is returned.
			publish(f, topic, message, offset, len);

			// Set after publish, which waits for its PUBACK with TIMEOUT_8S when QoS is not 0, so
			// that the response read below waits readTimeout.
			commandSocket.setSoTimeout(readTimeout);
			
			//Now read back the control packet that qualifies REQ/RESP pattern
			int incomingBytes= in.read(inBuff);
	
			if(incomingBytes<0)
			{
				MQTTException exc = new MQTTException(MQTTException.MQTT_EXCEPTION_RECEIVE_ERROR);
				throw exc;
			}
			
			//Create the PUBLISH structure with the content of the message
			receivedPacket = new MQTTReceivedPacket(inBuff, 0, incomingBytes);			
		}
		
		return receivedPacket;
	}

	/**
	 * Used to get a control packet received on the socket within the timeout defined
	 * @param readTimeout timeout for the reception of the message
	 * @return an MQTTReceivedPacket containing the topic, the message and the message duplicate and retain flag
	 * @throws MQTTException Exception during the publishing and receiving of the packet
	 * @throws IOException Exception in the socket
	 */
	public MQTTReceivedPacket receive(int readTimeout) throws MQTTException, IOException {
	
		MQTTReceivedPacket receivedPacket = null;
		
		if(null != out && null != in && null != commandSocket)
		{
			if(!commandSocket.isConnected())
			{
				MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
				throw e;
			}

			byte[] inBuff = new byte[512];
			
			// A readTimeout of 0 (TIMEOUT_0s) makes the read block until data arrives.
			commandSocket.setSoTimeout(readTimeout);
			
			//Now read back the control packet that qualifies REQ/RESP pattern
			int incomingBytes= in.read(inBuff);
	
			if(incomingBytes<0)
			{
				MQTTException exc = new MQTTException(MQTTException.MQTT_EXCEPTION_RECEIVE_ERROR);
				throw exc;
			}
			
			//Create the PUBLISH structure with the content of the message
			receivedPacket = new MQTTReceivedPacket(inBuff, 0, incomingBytes);		
			
			timestamp=System.currentTimeMillis();
		}
		return receivedPacket;
	}

	/**
	 * Issue a MQTT Ping Request to the MQTT server
	 * and return the MQTTPingResponseControlPacket it sends back
	 * @return a MQTTPingResponseControlPacket that has been received from the MQTT broker
	 * @throws MQTTException
	 * @throws IOException
	 */
	public MQTTPingResponseControlPacket pingRequest() throws MQTTException, IOException {
		MQTTPingResponseControlPacket pingResponsePacket = null;
				
		if(null != out && null != in && null != commandSocket)
		{
			if(!commandSocket.isConnected())
			{
				MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
				throw e;
			}

			byte[] inBuff = new byte[256];
	
			MQTTPingRequestControlPacket pingPacket = new MQTTPingRequestControlPacket();
			
			byte[] outBuff = pingPacket.getBytes();
			out.write(outBuff, 0, outBuff.length);
			out.flush();
	
			
			commandSocket.setSoTimeout(TIMEOUT_8S);

			//Now read back the pingresp control packet
			int incomingBytes= in.read(inBuff);
	
			if(incomingBytes<0)
			{
				MQTTException exc = new MQTTException(MQTTException.MQTT_EXCEPTION_RECEIVE_ERROR);
				throw exc;
			}
			
			//Create the PINGRESP structure with the content of the message
			pingResponsePacket = new MQTTPingResponseControlPacket(inBuff, incomingBytes);
	
			timestamp = System.currentTimeMillis();
		}
		
		return pingResponsePacket;
	}

	/**
	 * Disconnect from the MQTT server by sending the MQTT disconnect control packet
	 * @throws MQTTException
	 * @throws IOException
	 */
	public void disconnect() throws MQTTException, IOException {
		// No reply is awaited after DISCONNECT; the streams and socket are closed right after the
		// flush.
		if(null != out && null != in && null != commandSocket)
		{
			if(!commandSocket.isConnected())
			{
				MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
				throw e;
			}
	
			MQTTDisconnectControlPacket disconnectPacket = new MQTTDisconnectControlPacket();
			
			byte[] outBuff = disconnectPacket.getBytes();
			out.write(outBuff, 0, outBuff.length);
			out.flush();
	
			out.close();
			in.close();
			commandSocket.close();
			// A closed socket still reports isConnected() as true, so zeroing the timestamp is
			// what makes isExpired return false afterwards.
			timestamp = 0;
			keepAlive = 0;
		}
		
	}

	/**
	 * Connects to the MQTT broker by sending the MQTT CONNECT control packet
	 * @param connectParameter containing the connection parameter
	 * @return MQTTConnAckControlPacket with the connection state
	 * @throws MQTTException
	 * @throws IOException
	 */
	public MQTTConnAckControlPacket connect(MQTTConnectParameters connectParameter) throws MQTTException, IOException {
		
		MQTTConnAckControlPacket connak = null;
		
		// Returns null without sending anything when openSocket has not been called.
		if(null != out && null != in && null != commandSocket)
		{
			if(!commandSocket.isConnected())
			{
				MQTTException e = new MQTTException(MQTTException.MQTT_EXCEPTION_NOT_CONNECTED);
				throw e;
			}
	
			byte[] inBuff = new byte[256];
			
			MQTTConnectControlPacket connect = new MQTTConnectControlPacket(connectParameter);
			
			byte[] outBuff = connect.getBytes();
			out.write(outBuff, 0, outBuff.length);
			out.flush();
	
			commandSocket.setSoTimeout(TIMEOUT_8S);
			
			//Read back CONNACK data from MQTT server
			int incomingBytes= in.read(inBuff);
	
			if(incomingBytes<0)
			{
				MQTTException exc = new MQTTException(MQTTException.MQTT_EXCEPTION_RECEIVE_ERROR);
				throw exc;
			}
	
			// The return code is not checked here; a refused connection still yields a CONNACK,
			// and the caller must read getReturnCode().
			connak = new MQTTConnAckControlPacket(inBuff, incomingBytes);
			
			timestamp = System.currentTimeMillis();
			// Stored in seconds for isExpired.
			keepAlive = connectParameter.getKeepAlive();
		}
		
		return connak;
	}
	
	/**
	 * Closes the socket between this client and the MQTT server without disconnecting properly
	 * @throws IOException
	 */
	public void closeSocket() throws IOException{
		if(null != out && null != in && null != commandSocket)
		{
			// Does nothing when the socket never connected.
			if(commandSocket.isConnected())
			{
				out.close();
				in.close();
				commandSocket.close();
				timestamp = 0;
				keepAlive = 0;
			}
		}
	}

	/**
	 * It checks if the connection with the MQTT server needs a PING packet to stay alive
	 * and also if the socket is closed
	 * @return false when the keep alive interval has elapsed or the socket is not connected, true otherwise
	 */
	public boolean isExpired() {
		// True means the connection is still usable; commandSocket must be non-null, so openSocket
		// has to run first.
		boolean out = true;
		
		// Whole seconds by integer division: with keepAlive 60, 60.9 s counts as 60 and stays
		// valid, while 61 s gives false.
		long timeInterval = (System.currentTimeMillis() - timestamp) / 1000;
		if((timeInterval > keepAlive) || (false == commandSocket.isConnected()))
		{
			out = false;
		}
		
		return out;
	}
}
