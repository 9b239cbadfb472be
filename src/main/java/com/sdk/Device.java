/*
 * Represents one networked device and carries out the exchanges with it. The static discover
 * methods send a ping command either as a UDP broadcast or to a known host, and turn each Ber-Tlv
 * answer into a Device through deviceBuilder. The instance commands build an APDU, run it through
 * Command with the requesting user and usually a PIN, and cache what comes back in fields such as
 * the battery, MQTT and Wi-Fi settings. Ping traffic goes through sendAndReceive, which creates
 * the IoStream from connectionDetails and connectionMode the first time it is needed. The getters
 * turn the cached hex strings into readable names and dotted version numbers.
 */
package com.sdk;

import java.io.IOException;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;

public class Device implements Serializable {
	/**
	 * Kept as the hex string the device reports. ping adds it to the request only when
	 * gatewayDeviceIdentifier is set.
	 */
	private String deviceIdentifier;
	/**
	 * Set by getExtensionDevice to the identifier of the device that answered for the extension
	 * board. A non-null value makes ping name deviceIdentifier in its request.
	 */
	private String gatewayDeviceIdentifier;
	/**
	 * Holds the hex-encoded name as received; getDeviceName turns it into text.
	 */
	private String deviceNickName;
	private ConnectionDetails connectionDetails;
	/**
	 * Version fields hold eight hex digits, which versionConverter turns into dotted form. After
	 * deviceBuilder or ping, applicationVersion and applicationPack fall back to "00000000" when
	 * their tag is missing.
	 */
	private String softwareVersion;
	private String hardwareVersion;
	private String applicationVersion;
	private String applicationPack;
	/**
	 * These three fields are filled only by syncronizeSystemParameters, each with two hex digits
	 * that are compared against the BATTERY_ constants below.
	 */
	private String batteryRechargeStatus;
	private String batteryRechargeActivity;
	private String batteryType;
	/**
	 * Holds MQTT_STATUS_ENABLED or MQTT_STATUS_DISABLED once it has been synchronized or set.
	 */
	private String mqttEnableStatus;
	/**
	 * Both hold hex-encoded ASCII. The setters fill them, and syncroWifiStationSettings also
	 * refreshes the SSID. updateWifiStationSetting sends them as they are.
	 */
	private String stationSSID;
	private String stationPassword;
	/**
	 * Created on first use by sendAndReceive or startCommandSession and kept from then on.
	 * Changing connectionDetails or connectionMode later does not affect a stream that already
	 * exists.
	 */
	private IoStream ioStream;
	/**
	 * Passed to IoStreamFactory together with connectionDetails. It stays 0 unless
	 * setConnectionMode is called.
	 */
	private int connectionMode;
	/**
	 * The two-digit codes stored by syncronizeSystemParameters; the recharge status pair is the
	 * only set setBatteryRechargeStatus accepts.
	 */
	public static final String BATTERY_RECHARGE_STATUS_ENABLED = "01";
	public static final String BATTERY_RECHARGE_STATUS_DISABLED = "02";
	public static final String BATTERY_ACTIVITY_RECHARGE_ONGOING = "01";
	public static final String BATTERY_ACTIVITY_RECHARGE_ON_HOLD = "00";
	public static final String BATTERY_TYPE_RECHARGABLE = "01";
	public static final String BATTERY_TYPE_NOT_RECHARGABLE = "02";
	/**
	 * setMqttStatus sends a request only when the status is one of these two values.
	 */
	public static final String MQTT_STATUS_ENABLED = "A5";
	public static final String MQTT_STATUS_DISABLED = "5A";
	public static final String MQTT_CONNECTION_STATUS_VOID = "00000000";
	public static final String MQTT_CONNECTION_STATUS_TLS_COMPLETED = "00000001";
	public static final String MQTT_CONNECTION_STATUS_CONNECT_SEND = "00000002";
	public static final String MQTT_CONNECTION_STATUS_CONNACK_RECEIVED = "00000003";
	public static final String MQTT_CONNECTION_STATUS_CONNECTED = "00000004";
	public static final String MQTT_CONNECTION_STATUS_SUBSCRIBED = "00000007";
	/**
	 * Size limits passed to Util.stringToHexAscii when setName, setStationSSID and
	 * setStationPassword hex-encode text.
	 */
	public static final int MAX_DEVICE_NAME_SIZE = 32;
	public static final int MAX_WIFI_SSID_SIZE = 32;
	public static final int MAX_WIFI_PASSWORD_SIZE = 64;
	/**
	 * scanId stops at SCAN_END_ID or after MAX_ID_COUNT_PER_SCAN identifiers. scan treats
	 * SCAN_START_ID as if no starting identifier had been given.
	 */
	public static final String SCAN_END_ID = "FFFFFFFF";
	public static final String SCAN_START_ID = "00000000";
	public static final int MAX_ID_COUNT_PER_SCAN = 16;
	/**
	 * setTimeAndDate subtracts this base and getTimeAndDate adds it back, so the year 2024 travels
	 * as 24.
	 */
	public static final int DEVICE_BEGINNING_YEAR = 2000;
	public static final String NULL_OBJECT_ID = "FFFFFFFE";
	public static final int GPIO_NUMBER = 8;
	public static final int MAX_INTERNAL_BATTERY_VOLTAGE = 3300;
	/**
	 * Values in milliseconds, the unit the time and delay parameters of discover take.
	 */
	public static final int DISCOVERY_TIME_INTERVAL_15S  = 15000;
	public static final int DISCOVERY_TIME_INTERVAL_10S  = 10000;
	public static final int DISCOVERY_TIME_INTERVAL_5S  = 5000;
	public static final int RECCOMMENDED_DISCOVERY_RETRIES  = 5;
	/**
	 * Address the discovery requests are sent to: the local broadcast unless set otherwise.
	 */
	public static String DISCOVERY_ADDRESS = "255.255.255.255";
	
	/**
	 * Check that the Ber-Tlv at the start of a received datagram lies within the received data
	 * @param rx		Receive buffer
	 * @param received	Number of bytes received
	 * @return	true if the declared length fits the received data
	 */
	private static boolean isWithinPacket (byte [] rx, int received){
		// The full size counts the header as well as the value, while len is the declared value
		// length, so both must fit in what arrived. For example, a 40-byte datagram declaring a
		// 42-byte Tlv is rejected, and discover skips it.
		int fullSize = TLV.getTLVFUllSize(rx, 0);
		int len = Atlv.getLen(rx, 0);
		return (fullSize > 0) && (fullSize <= received) && (fullSize <= rx.length) && (len >= 0) && (len <= fullSize);
	}
	
	/**
	 * Build a device from its Ber-Tlv representation
	 * @param ber Response to ping or discovery
	 * @return	Device built from ber data
	 */
	private static Device deviceBuilder (BerTlv ber){
		// Returns a device even when tags are missing. Only the tags that are present fill its
		// fields.
		Device device = new Device();

		// toArray writes into this array, and the code reads the four address bytes from indices 2
		// to 5.
		byte[] ipArray = new byte [6];
		
		Atlv b = ber.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_BEARER);

		if (null != b){
			String bearer = b.toString();
			// Only bearers "01" and "02" get connection details. With any other bearer, or none,
			// connectionDetails stays null and the address and port tags are ignored.
			if ((0 == bearer.compareTo("01")) || (0 == bearer.compareTo("02"))){
				device.connectionDetails = new ConnectionDetailsEthernet ();
				device.connectionDetails.setBearer (bearer);				///Status, can be wifi or Ethernet
				
				b = ber.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_IP_ADDRESS);

				if (null != b){
					b.toArray(ipArray,0);
					device.connectionDetails.setHostName( String.format("%d", ipArray [2] & 0xFF) + "."
							+ String.format("%d", ipArray [3] & 0xFF) + "."
							+ String.format("%d", ipArray [4] & 0xFF) + "."
							+ String.format("%d", ipArray [5] & 0xFF)
							);
				}
					
				b = ber.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_PORT_NUM);
				
				if (null != b){
					// The port arrives as hex digits, so "1F90" becomes 8080.
					device.connectionDetails.setPort (Integer.parseInt(b.toString(), 16));
				}	
			}
		}
		
		b = ber.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_DEVICE_ID);
		
		if (null != b){
			device.deviceIdentifier = b.toString();
		}
		
		b = ber.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_NAME);
		if (null != b){
			device.deviceNickName = b.toString();
		}

		b= ber.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_OS_VER);
		
		if (null != b){
			device.softwareVersion = b.toString();
		}
		
		b= ber.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_HW_VER);
		if (null != b){
			device.hardwareVersion = b.toString();
		}
		
		b= ber.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_APP_VER);
		if (null != b){
			device.applicationVersion = b.toString();
		} else {
			// This default makes getAppPackVersion return "0.0.0" when the answer has no
			// application version.
			device.applicationVersion = "00000000";
		}
		
		b= ber.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_APP_PACK);
		if (null != b){
			device.applicationPack = b.toString();
		} else {
			device.applicationPack = "00000000";
		}
		
		return device;
	}
	
	/**
	 * Convert a HW or SW version from the device representation
	 * into a dotted representation, built from the first three byte pairs
	 * taken from the last to the first, dropping a leading zero digit of each pair.
	 * 
	 * @param v		Complete value to be converted (8 hex digits)
	 * @return		Converted value in the dotted format, empty if v is null (no ping yet) or not 8 characters long
	 */
	private String versionConverter (String v){
		// Reads the digit pairs starting at indices 4, 2 and 0, so the last pair (indices 6 and 7)
		// is never used. For example, "0A1B2C00" becomes "2C.1B.A", and "01020304" becomes
		// "3.2.1".
		String out = "";
		
		if (null != v && 8 == v.length()) {
			for (int i = 6; i > 0 ; i-=2){
				String y = v.substring(i - 1, i);
				String x = v.substring(i - 2, i - 1);
				if (0 == "0".compareTo(x)){
					out += y;
				} else {
					out += (x+y);
				}
				// A dot follows the first two groups only, because the last pass runs with i equal
				// to 2.
				if (i > 3){
					out += ".";
				};
			}
		}
		
		return out;
	}
	
	
	/**
	 * Extension board discover
	 * <p>
	 * Performs a ping specifying the extension device ID
	 * and returns the Ber-Tlv response representing the device.
	 * </p>
	 * @param extensionDeviceId  Extension device Identifier
	 * @return	Ber Tlv of the device
	 * @throws IOException in case an Input/Output error occurs
	 */

	private BerTlv pingExtension (String extensionDeviceId) throws IOException {
		// Sends the same ping as ping(), but always adds the given extension identifier and leaves
		// this device's fields unchanged.
		byte [] rx = new byte [256];
		byte [] pingBuffer = new byte [256];
		int len;
		String x;
		
		BerTlv pingCommand = new BerTlv (Atlv.DATA_TAG_SYSTEM_PING);
		pingCommand.addTlv(Atlv.DATA_TAG_APDU_COMMAND, "ACA5555A");
		TlvBuff c = new TlvBuff ();
		c.addTlv(pingCommand);
		c.addTlv(Atlv.DATA_TAG_DEVICE_ID, extensionDeviceId);
		c.toArray(pingBuffer, 0);

		// Each byte prints as two hex digits, so len << 1 keeps only the encoded part of the
		// 256-byte buffer in the log. A 12-byte command, for instance, logs 24 characters.
		len = TLV.getTLVFUllSize(pingBuffer, 0);
		
		x = Util.bytesToHexString(pingBuffer).substring(0, len << 1);
		Logger.ping(x);
		
		sendAndReceive(pingBuffer, 0, 256, rx, 0);
		
		len = TLV.getTLVFUllSize(rx, 0);
		
		x = Util.bytesToHexString(rx).substring(0, len << 1);
		
		Logger.pingResponse(x);

		// The Tlv spans the declared value length plus two header bytes, taken from the start of
		// the receive buffer.
		return new BerTlv (rx, 0, Atlv.getLen(rx, 0) + 2);		
	}
	
	public Device (){
	}
	
	public Device (String deviceId){
		deviceIdentifier = deviceId;
	}
	
	public void setConnectionDetails (ConnectionDetails connDetails){
		connectionDetails = connDetails;
	}
	
	public ConnectionDetails getConnectionDetails (){
		return connectionDetails;
	}
	
	/**
	 * Creates the stream the same way sendAndReceive does, then opens a session on it.
	 * completeCommandSession closes that session.
	 */
	public void startCommandSession () throws IOException {
		try {
			if (null == ioStream) {
				ioStream = IoStreamFactory.getInstance(connectionDetails, connectionMode);
			}
			ioStream.beginIoSession();
			
		} catch (IoStreamException e){}
	}
	
	public BerTlv ping () throws IOException {
		byte [] rx = new byte [256];
		byte [] pingBuffer = new byte [256];
		int len;
		String x;
		
		// Besides returning the answer, ping refreshes the cached version, name and application
		// fields from it, so getTimeAndDate and discover by host both go through here.
		BerTlv pingCommand = new BerTlv (Atlv.DATA_TAG_SYSTEM_PING);
		pingCommand.addTlv(Atlv.DATA_TAG_APDU_COMMAND, "ACA5555A");
		
		
		TlvBuff c = new TlvBuff ();
		c.addTlv(pingCommand);
		// Only a device made by getExtensionDevice has a gateway identifier. Naming
		// deviceIdentifier lets the shared connection reach the extension board rather than the
		// gateway.
		if (null != gatewayDeviceIdentifier){
			c.addTlv (Atlv.DATA_TAG_DEVICE_ID, deviceIdentifier);
		}
		c.toArray(pingBuffer, 0);

		len = TLV.getTLVFUllSize(pingBuffer, 0);
		
		x = Util.bytesToHexString(pingBuffer).substring(0, len << 1);
		Logger.ping(x);
		
		sendAndReceive(pingBuffer, 0, 256, rx, 0);
		
		len = TLV.getTLVFUllSize(rx, 0);
		
		x = Util.bytesToHexString(rx).substring(0, len << 1);
		
		Logger.pingResponse(x);
		
		// Built the same way as in pingExtension: the declared length plus two header bytes.
		BerTlv pingRes = new BerTlv (rx, 0, Atlv.getLen(rx, 0) + 2);
		// A tag the answer leaves out keeps the value it had, or the default deviceBuilder gives.
		hardwareVersion = tagValue(pingRes, Atlv.DATA_TAG_HW_VER, hardwareVersion);
		softwareVersion = tagValue(pingRes, Atlv.DATA_TAG_OS_VER, softwareVersion);
		deviceNickName = tagValue(pingRes, Atlv.DATA_TAG_NAME, deviceNickName);
		applicationVersion = tagValue(pingRes, Atlv.DATA_TAG_APP_VER, "00000000");
		applicationPack = tagValue(pingRes, Atlv.DATA_TAG_APP_PACK, "00000000");
		
		return pingRes;
	}

	/**
	 * Returns the value of the first occurrence of tag, or absent when the answer has no such tag.
	 */
	private static String tagValue (BerTlv ber, byte tag, String absent){
		Atlv b = ber.lookUpFirstTlvOccurrence(tag);
		return null == b ? absent : b.toString();
	}


	/**
	 * Returns whatever count the IoStream reports. An IoStreamException, whether from creating the
	 * stream or from the exchange, is rethrown as an IOException that wraps it.
	 */
	public int sendAndReceive (byte [] outBuff, int outBuffOffset, int len, byte [] inBuff, int inBuffOffset ) throws IOException{
		int out = 0;
		try {
			if (null == ioStream) {
				ioStream = IoStreamFactory.getInstance(connectionDetails, connectionMode);
			}

			out = ioStream.sendAndReceive(outBuff, outBuffOffset, len, inBuff, inBuffOffset);
		} catch (IoStreamException e){
			throw new IOException(e);
		}
		return out;
	}
	
	/**
	 * Does nothing if no stream has been created yet.
	 */
	public void completeCommandSession () throws IOException{
		try {
			if (null != ioStream) {
				ioStream.completeIoSession();
			}
		} catch (IoStreamException e){}
	}

	
	/**
	 * Extension board discover
	 * <p>It is possible to retrieve information on the extension devices
	 * linked to the main device.<br>
	 * For this it is necessary to perform a ping specifying the device ID of the extension board 
	 * </p>
	 * @param extensionDeviceId  Extension device Identifier
	 * @throws IOException in case an Input/Output error occurs
	 * @return 	Device: The information representing the extension device
	 */
	public Device  getExtensionDevice (String extensionDeviceId) throws IOException {
		// Unlike deviceBuilder, this leaves the application version and pack null when their tags
		// are missing; versionConverter then returns an empty string.
		Device d = null;

		BerTlv pingResponse = pingExtension (extensionDeviceId);

		if (null != pingResponse){
			d = new Device ();
					
			// Recording the gateway makes the new device's own ping name its identifier through
			// the gateway connection.
			d.gatewayDeviceIdentifier = deviceIdentifier;
			Atlv b = pingResponse.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_DEVICE_ID);

			if (null != b){
				d.deviceIdentifier = b.toString();
			}


			b = pingResponse.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_NAME);
			if (null != b){
				d.deviceNickName = b.toString();
			}

			b= pingResponse.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_OS_VER);
			
			if (null != b){
				d.softwareVersion = b.toString();
			}

			b= pingResponse.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_HW_VER);
			if (null != b){
				d.hardwareVersion = b.toString();
			}

			b= pingResponse.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_APP_VER);
			if (null != b){
				d.applicationVersion = b.toString();
			}

			b= pingResponse.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_APP_PACK);
			if (null != b){
				d.applicationPack = b.toString();
			}

			// The extension device shares the same ConnectionDetails object, so a change made
			// through either device affects both.
			d.connectionDetails = this.connectionDetails;
		}
		return d;
	}
	
	public int getBatteryVoltage (User user) throws CommandErrorException, IOException{
		Command c = new Command();
		Apdu apdu = new Apdu("ACB40100");
		apdu.addTlv(Atlv.DATA_TAG_SENSOR_TYPE, "07");

		
		// The pattern is built as tag, two-digit length and value, with runs of '?' in place of
		// the transaction counter, the telemetry value and the MAC.
		String expectedRes =
				String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "20" +
				String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08" + "????????????????" + 
				String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "0A" +
				String.format("%02X", Atlv.DATA_TAG_TELEMETRY_SET) + "04" + "????????" +
				"86029000" +
				String.format("%02X", Atlv.DATA_TAG_MAC) + "08" + "????????????????"
		;
		c.description = "Get Battery Voltage";
		c.requester = user;
		c.execute(apdu.toString(), expectedRes);
		String out = c.getResponse(Atlv.DATA_TAG_TELEMETRY_SET);
		// The telemetry value is read as hex: "00000CE4" gives 3300.
		return Integer.parseInt(out, 16);
	}

	public double getVcc (User user) throws CommandErrorException, IOException{
		Command c = new Command();
		Apdu apdu = new Apdu("ACB40100");
		// Same exchange as getBatteryVoltage, with another sensor type. The raw value is divided
		// by 1000, so "00000CE4" gives 3.3.
		apdu.addTlv(Atlv.DATA_TAG_SENSOR_TYPE, "05");

		
		String expectedRes =
				String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "20" +
				String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08" + "????????????????" + 
				String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "0A" +
				String.format("%02X", Atlv.DATA_TAG_TELEMETRY_SET) + "04" + "????????" +
				"86029000" +
				String.format("%02X", Atlv.DATA_TAG_MAC) + "08" + "????????????????"
		;
		c.description = "Get Vcc";
		c.requester = user;
		c.execute(apdu.toString(), expectedRes);
		String out = c.getResponse(Atlv.DATA_TAG_TELEMETRY_SET);
		return (Integer.parseInt(out, 16) / 1000.0);
	}
	
	public double getMicroTemperature (User user) throws CommandErrorException, IOException{
		Command c = new Command();
		Apdu apdu = new Apdu("ACB40100");
		apdu.addTlv(Atlv.DATA_TAG_SENSOR_TYPE, "06");

		
		String expectedRes =
				String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "20" +
				String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08" + "????????????????" + 
				String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "0A" +
				String.format("%02X", Atlv.DATA_TAG_TELEMETRY_SET) + "04" + "????????" +
				"86029000" +
				String.format("%02X", Atlv.DATA_TAG_MAC) + "08" + "????????????????"
		;
		c.description = "Get Chip Temperature";
		c.requester = user;
		c.execute(apdu.toString(), expectedRes);
		String out = c.getResponse(Atlv.DATA_TAG_TELEMETRY_SET);
		// The raw value is divided by 1000: "000061A8" gives 25000 and then 25.0.
		return (Integer.parseInt(out, 16) / 1000.0);
	}
	
	public void syncronizeSystemParameters (User user) throws  CommandErrorException, IOException {
		Command c = new Command();
		Apdu apdu = new Apdu("ACB40300");
		
		// Expects a battery-data value of three bytes and an MQTT-status value of five bytes
		// inside a single response.
		String expectedRes =
				String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "26" +
				String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08" + "????????????????" + 
				String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "10" +
				String.format("%02X", Atlv.DATA_BATTERY_DATA) + "03" + "??????" +
				String.format("%02X", Atlv.DATA_MQTT_STATUS) + "05" + "??????????" +
				"86029000" +
				String.format("%02X", Atlv.DATA_TAG_MAC) + "08" + "????????????????"
		;
		c.description = "Syncronize System Data";
		c.requester = user;
		c.execute(apdu.toString(), expectedRes);
		String data = c.getResponse(Atlv.DATA_BATTERY_DATA);
		// The six hex digits split into recharge status, recharge activity and battery type.
		// "010001", for example, means enabled, on hold and rechargeable.
		this.batteryRechargeStatus = data.substring(0, 2);
		this.batteryRechargeActivity = data.substring(2, 4);
		this.batteryType = data.substring(4, 6);

		data = c.getResponse(Atlv.DATA_MQTT_STATUS);
		// Of the five MQTT-status bytes, only the first is kept, since that byte is the enable
		// status.
		this.mqttEnableStatus = data.substring(0, 2);
	}
	
	public void setMqttStatus (User user, String status, String pin) throws CommandErrorException,  IOException{
		Command c = new Command();
		// Any other value returns without sending anything and without changing the cached status.
		if ((0 != status.compareTo(MQTT_STATUS_ENABLED)) && (0 != status.compareTo(MQTT_STATUS_DISABLED))){
			return;
		}
		Apdu apdu = new Apdu("ACB50400");
		apdu.addTlv(Atlv.DATA_TAG_PIN_DATA, pin);
		apdu.addTlv(Atlv.DATA_MQTT_STATUS, status);
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		c.description = "MQTT Change status";
		c.requester = user;
		c.execute(apdu.toString(), expectedRes);
		// This line is reached only when execute returns normally, so the cache keeps its old
		// value if the command throws.
		this.mqttEnableStatus = status;		
	}
	
	public void setBatteryRechargeStatus (User user, String status, String pin) throws CommandErrorException,  IOException{
		Command c = new Command();
		// Works like setMqttStatus: values other than the two recharge status constants are
		// dropped silently, and the cache changes only after the command succeeds.
		if ((0 != status.compareTo(Device.BATTERY_RECHARGE_STATUS_ENABLED)) && (0 != status.compareTo(Device.BATTERY_RECHARGE_STATUS_DISABLED))){
			return;
		}
		Apdu apdu = new Apdu("ACB50400");
		apdu.addTlv(Atlv.DATA_TAG_PIN_DATA, pin);
		apdu.addTlv(Atlv.DATA_BATTERY_DATA, status);
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		c.description = "Set Battery Status";
		c.requester = user;
		c.execute(apdu.toString(), expectedRes);	
		this.batteryRechargeStatus = status;		
	}

	public void systemReset (String pin, User requester, boolean delay) throws CommandErrorException,  ObjectException, IOException{
		Command c = new Command();
		Apdu apdu = new Apdu("ACAF0000");
		apdu.addTlv(Atlv.DATA_TAG_PIN_DATA, pin);
		
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		c.description = "System Reset";
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes);
		
		// When delay is true, the call blocks for 30 seconds after the reset command succeeds.
		if (delay){
			try {
				Thread.sleep (30000);
			} catch (InterruptedException e){
				// Restores the interrupt flag so the caller can still see that the thread was
				// interrupted.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	/**
	 * Follows the same flow as systemReset, including the optional 30-second wait, with a
	 * different command header.
	 */
	public void systemFactoryReset (String pin, User requester, boolean delay) throws CommandErrorException,  ObjectException, IOException{
		Command c = new Command();
		Apdu apdu = new Apdu("ACB30000");
		apdu.addTlv(Atlv.DATA_TAG_PIN_DATA, pin);
		
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		c.description = "Factory Reset";
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes);
		
		if (delay){
			try {
				Thread.sleep (30000);
			} catch (InterruptedException e){
				Thread.currentThread().interrupt();
			}
		}
	}
	
	public Calendar getTimeAndDate () throws IOException{
		Calendar c = Calendar.getInstance();
		// Reads the time from a fresh ping answer. As a side effect, this refreshes the cached
		// fields that ping updates.
		BerTlv res = ping();
		Atlv systemTime = res.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_SYSTEM_TIME);
		byte [] data = new byte [9];
		systemTime.toArray(data, 0);
		byte year = Util.fromBCDtoByte(data[8]);
		// The device's two-digit BCD year is added to DEVICE_BEGINNING_YEAR, so 0x24 becomes 2024.
		int y = Device.DEVICE_BEGINNING_YEAR + year;
		// Calendar months count from zero, so the device's month 3 becomes index 2 here.
		byte month = (byte) (Util.fromBCDtoByte(data[7]) - 1);
		int day = Util.fromBCDtoByte(data[6]);
		// Same order as setTimeAndDate sends: seconds, minutes, hours, day of week, day, month, year.
		int hour = Util.fromBCDtoByte(data[4]);
		int minutes = Util.fromBCDtoByte(data[3]);
		int seconds = Util.fromBCDtoByte(data[2]);
		c.set(y, month, day, hour, minutes, seconds);
		return c;
	}

	
	/**
	 * Unpacks a bit-packed timestamp with each field read as BCD: a year byte, a 5-bit month and a
	 * 6-bit day that spans two bytes. "241AA9C5" gives "15/3/24". The year keeps its two digits,
	 * and no field is zero-padded.
	 */
	public static String getTimestampDate (String timestamp){
		byte [] data = Util.stringToHexByte (timestamp);
		byte year = Util.fromBCDtoByte(data [0]);
		// The month is the top five bits of the second byte; 0x1A >>> 3 gives 0x03.
		byte month = Util.fromBCDtoByte((byte) ((data[1] & 0xFF) >>> 3));

		// The low three bits of the second byte and the top three bits of the third byte form six
		// bits. 0x1A and 0xA9 give binary 010101, which is 0x15 and reads as day 15.
		byte day = Util.fromBCDtoByte((byte) (((data[1] & 0x07) << 3) | ((data[2] & 0xFF) >>> 5)));
		return Byte.toString(day) + "/" + Byte.toString(month) + "/" +  Byte.toString(year);					
	}
	
	/**
	 * Reads from the same packing: a 7-bit minute field and a 6-bit hour field. "241AA9C5" gives
	 * "13:45".
	 */
	public static String getTimestampTime (String timestamp){
		byte [] data = Util.stringToHexByte (timestamp);
		byte minutes = Util.fromBCDtoByte((byte) (data [3] & 0x7F));

		// The top bit of the fourth byte supplies the hour's lowest bit, and the low five bits of
		// the third byte supply the rest. 0xC5 and 0xA9 give binary 010011, which is 0x13 and
		// reads as hour 13.
		byte hour = Util.fromBCDtoByte((byte) ((data[3] & 0xFF) >>> 7 |  ((data[2] & 0x1F) << 1)));
		return String.format("%02d", hour) + ":" +  String.format("%02d", minutes);			
	}
	
	
	/**
	 * Set device date and time
	 * 
	 * @param calendar	Date and time to be set on the device
	 * @param requester User logged to the devices
	 * @param pin		User card PIN
	 * 
	 * @throws CommandErrorException If the requested operation executed with errors
	 * @throws ObjectException		in case of an object error
	 * @throws IOException in case an Input/Output error occurs
	 */
	public void setTimeAndDate (Calendar calendar, User requester, String pin) throws CommandErrorException,  ObjectException, IOException{
		Command c = new Command();
		// Sends seven BCD bytes in this order: second, minute, hour, weekday, day, month, year.
		String time = Util.fromBytetoBCD((byte) calendar.get(Calendar.SECOND));
		time += Util.fromBytetoBCD((byte) calendar.get(Calendar.MINUTE));
		time += Util.fromBytetoBCD((byte) calendar.get(Calendar.HOUR_OF_DAY));
		// The weekday is sent as Calendar numbers it, from 1 for Sunday to 7 for Saturday.
		int dw = calendar.get(Calendar.DAY_OF_WEEK);
		time += Util.fromBytetoBCD((byte) dw);
		time += Util.fromBytetoBCD((byte) calendar.get(Calendar.DAY_OF_MONTH));
		time += Util.fromBytetoBCD((byte) ((calendar.get(Calendar.MONTH) + 1)));
		// Subtraction binds tighter than &, so 2024 becomes 24 and is then encoded as "24".
		time += Util.fromBytetoBCD((byte) (calendar.get(Calendar.YEAR) - DEVICE_BEGINNING_YEAR & 0xFF));
		
		Apdu apdu = new Apdu("ACB00000");
		apdu.addTlv(Atlv.DATA_TAG_SYSTEM_TIME, time);
		apdu.addTlv(Atlv.DATA_TAG_PIN_DATA, pin);
		
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		c.description = "Set time";
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes);
	}
	
	/**
	 * Set device name
	 * 
	 * @param user 	User logged to the devices
	 * @param name	New name of the device.
	 * @param pin	Card PIN
	 * 
	 * @throws IOException in case an Input/Output error occurs
	 * @throws ObjectException 	in case of an object error
	 * @throws CommandErrorException in case the command is not executed correctly
	 */
	public void setName (User user, String name, String pin) throws CommandErrorException,  ObjectException, IOException{
		Command c = new Command();
		Apdu apdu = new Apdu("ACB50400");
		apdu.addTlv(Atlv.DATA_TAG_PIN_DATA, pin);
		// The name is hex-encoded as ASCII with MAX_DEVICE_NAME_SIZE as the size limit.
		apdu.addTlv(Atlv.DATA_TAG_NAME, Util.stringToHexAscii(name, Device.MAX_DEVICE_NAME_SIZE));
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		c.description = "Update Device Name";
		c.requester = user;
		c.execute(apdu.toString(), expectedRes);		
	}
	
	/**
	 * Starts the discovery procedure.
	 * <p>Connection details are retrieved through discovery.<br>
	 * The discovery request is broadcast on the local network.<br>
	 * Every response received before the timeout is turned into a device and returned in a list
	 * of devices.</p>
	 * 
	 * @param time amount of time in milliseconds which the discovery waits for a response
	 * @return Discovered devices list
	 * @throws DiscoveryException an exception indicating that device has not been discovered
	 */
	public static ObjectList <Device> discover (int time) throws DiscoveryException{
		// Sends one broadcast, then keeps receiving until a wait ends with no datagram. An empty
		// list means nobody answered in time.
		boolean timeOut = false;
		byte [] tx = new byte [256];
		byte [] rx = new byte [256];
		ObjectList<Device> deviceList = new ObjectList <Device> ();
		BerTlv discovery = new BerTlv (Atlv.DATA_TAG_SYSTEM_PING);

		discovery.addTlv(Atlv.DATA_TAG_APDU_COMMAND,"ACA5555A");		
		discovery.toArray(tx, 0);
		
		try{
			InetAddress ip = InetAddress.getByName (DISCOVERY_ADDRESS);
			Logger.response (discovery.toString (), "Discovery Request");
			DatagramSocket socket = new DatagramSocket ();
			// Requests always go to UDP port 230 at DISCOVERY_ADDRESS.
			DatagramPacket packet = new DatagramPacket (tx, tx.length, ip, 230);
			socket.send (packet);
			while (!timeOut){
				try {
					// The timeout applies to each receive, so discovery lasts at least time
					// milliseconds and grows while answers keep arriving.
					socket.setSoTimeout (time);
					packet = new DatagramPacket (rx, 256);
					socket.receive (packet);
					// A datagram whose Tlv does not fit what was received is skipped without
					// ending the wait loop.
					if (!isWithinPacket(rx, packet.getLength())){
						continue;
					}
					discovery = new BerTlv (rx, 0, Atlv.getLen(rx,0) + 2);
					Logger.response (discovery.toString (), "Discovery Response");
					Device device = deviceBuilder(discovery);
					deviceList.add(device);
					Logger.device(device);

				} catch (SocketTimeoutException e){
					// A timeout is the normal end of discovery.
					timeOut = true;
					socket.close ();
				}
			}
		} catch (IOException e){
			// Any other I/O failure, including failure to resolve DISCOVERY_ADDRESS, is reported
			// as a DiscoveryException with reason 1.
			DiscoveryException discoveryException =  new DiscoveryException ();
			discoveryException.reason = 1;
			throw discoveryException;
		}

		return deviceList;
	}
	
	/**
	 * Starts discovery procedure for a single device.
	 * <p>The discovery request, carrying the device ID and the bearer, is broadcast on the local network.<br>
	 * The first response received is returned as a Device object with its connection details.
	 * @param deviceId 	Identifier of the device for which the information is requested
	 * @param bearer		Bearer. 02 selects WiFi, any other value selects 01 (=Ethernet)
	 * @param attempt		Number of attempts before returning with an error
	 * @param delay		Time in milliseconds to wait for a response at each attempt
	 * @return Discovered device
	 * @throws DiscoveryException an exception indicating that device has not been discovered
	 */
	
	
	public static Device discover (String deviceId, String bearer, int attempt, int delay) throws DiscoveryException {
		// bearer must not be null. Each attempt sends a new broadcast and waits up to delay
		// milliseconds, so attempt 5 with delay 5000 stops after about 25 seconds at most.
		int retryCounter = 0;
		boolean flag = false;
		byte [] tx = new byte [256];
		byte [] rx = new byte [256];
		BerTlv discovery = new BerTlv (Atlv.DATA_TAG_SYSTEM_PING);
		discovery.addTlv(Atlv.DATA_TAG_APDU_COMMAND,"ACA5555A");		
		discovery.addTlv(Atlv.DATA_TAG_DEVICE_ID , deviceId);
		// "02" is sent as is; every other value is sent as "01".
		if (0 == bearer.compareTo("02")){
			discovery.addTlv(Atlv.DATA_TAG_BEARER , "02");
		} else {
			discovery.addTlv(Atlv.DATA_TAG_BEARER , "01");
		}
		discovery.toArray(tx, 0);
		
		try{
			InetAddress ip = InetAddress.getByName (DISCOVERY_ADDRESS);
			while ((retryCounter < attempt) && (!flag)){
				Logger.response (discovery.toString (), "Discovery Request");
				// Each attempt gets a new socket, which try-with-resources closes before the next
				// attempt.
				try (DatagramSocket socket = new DatagramSocket ()) {
					DatagramPacket packet = new DatagramPacket (tx, tx.length, ip, 230);
					socket.send (packet);

					socket.setSoTimeout (delay);
					try {
						packet = new DatagramPacket (rx, 256);
						socket.receive (packet);
						// A datagram that fails the size check counts as a failed attempt, just
						// like a timeout.
						if (isWithinPacket(rx, packet.getLength())){
							flag = true;
						} else {
							retryCounter++;
						}
					} catch (SocketTimeoutException e){
						retryCounter++;
					}
				}
			}
		} catch (IOException e){
			DiscoveryException discoveryException =  new DiscoveryException ();
			discoveryException.reason = 1;
			throw discoveryException;
		}
		// This also throws when attempt is zero or negative, because the loop never runs and the
		// counter stays at 0.
		if (retryCounter >= attempt){
			DiscoveryException discoveryException =  new DiscoveryException ();
			discoveryException.reason = 1;
			throw discoveryException;
		}
		// rx still holds the datagram that passed the check, since receiving stopped as soon as it
		// arrived.
		discovery = new BerTlv (rx, 0, Atlv.getLen(rx,0) + 2);
		Logger.response (discovery.toString (), "Discovery Response");
		Device device = deviceBuilder(discovery);
		Logger.device(device);

		return device;
	}

	
	/**
	 * Pings a known address through the IoStream path instead of broadcasting. When attempt is
	 * zero or negative, it throws without sending.
	 */
	public static Device discover (String hostName, int port, int attempt, int delay) throws DiscoveryException{
		Device device = new Device ();
		device.connectionDetails = new ConnectionDetailsEthernet ();
		device.connectionDetails.setHostName(hostName);
		device.connectionDetails.setPort(port);
		
		int retryCounter = 0;
		boolean flag = false;
		
		while ((retryCounter < attempt) && (!flag)){
			try {
				BerTlv discovery = device.ping();
				if (null != discovery) {
					// The returned device is the one deviceBuilder makes from the answer, so its
					// connection details come from the answer's bearer, address and port tags
					// rather than from hostName and port.
					device = deviceBuilder (discovery);
					Logger.device(device);
					flag = true;
				} else {
					try {
						Thread.sleep(delay);
					} catch (InterruptedException e){}
				}
			} catch (IOException e){
				// An I/O failure ends discovery at once rather than moving on to another attempt.
				DiscoveryException discoveryException =  new DiscoveryException ();
				discoveryException.reason = 1;
				throw discoveryException;
			}
		}
		if (retryCounter >= attempt){
			DiscoveryException discoveryException =  new DiscoveryException ();
			discoveryException.reason = 1;
			throw discoveryException;
		}
		return device;
	}

	public String getDeviceName (){
		// Returns a single space, not an empty string, when no name is known.
		String out = " ";
		if (null != deviceNickName){
			out = Util.hexStringtoAscii(deviceNickName);
		}
		return out;
	}
	
	public String getHwVersion () {
		return versionConverter (hardwareVersion);
	}

	public String getSwVersion () {
		return versionConverter (softwareVersion);
	}

	/**
	 * Converts applicationVersion; the applicationPack value is returned raw by getAppPackType.
	 */
	public String getAppPackVersion () {
		return versionConverter (applicationVersion);
	}

	public String getAppPackType () {
		return applicationPack;
	}

	
	public String getDeviceId () {
		return deviceIdentifier;
	}

	
	public String getGatewayDeviceId () {
		return gatewayDeviceIdentifier;
	}
	
	public String getBatteryRechargeStatus (){
		return batteryRechargeStatus;
	}
	
	public String getBatteryRechargeActivity (){
		return batteryRechargeActivity;
	}
	
	public String getBatteryType (){
		return batteryType;
	}
	
	public String getMqttStatus () {
		return mqttEnableStatus;
	}
	
	
	/**
	 * Each call returns at most MAX_ID_COUNT_PER_SCAN identifiers. To continue, pass a later
	 * identifier as startingId in the next call.
	 */
	public static ArrayList<String> scanId (User requester, String startingId, String tag) throws CommandErrorException, ObjectException, IOException{
		Command c = new Command ();
		Apdu apdu = new Apdu("ACB20000");
		String localStartingId;
		String localTag;
		
		/*
		 * Prepare parameters: keep only the id and tag lengths sent to the device
		 */
		
		if (null != startingId){
			// startingId must have at least 8 characters and tag at least 4, otherwise substring
			// throws. Longer values are cut to those lengths.
			localStartingId = startingId.substring(0, 8);
			apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, localStartingId);
		}
		
	
		if (null != tag){
			localTag = tag.substring(0, 4);
			apdu.addTlv(Atlv.DATA_TAG_OBJECT_TAG, localTag);
		}
		
		
		c.description = "Scan tag: " + tag;
		
		c.requester = requester;
		// No expected response is given, so the number of identifiers in the answer can vary.
		c.execute(apdu.toString(), null);
		ArrayList<String> out = new ArrayList<String>();
		
		// Occurrences of the object-identifier tag are numbered from 1.
		int i = 1;

		String s = c.getResponse(Atlv.DATA_TAG_OBJECT_ID, i);
		// Answers A, B and then FFFFFFFF yield [A, B]. The loop also stops at the first missing
		// occurrence or after 16 identifiers.
		while ((null != s) && (i <= Device.MAX_ID_COUNT_PER_SCAN) && (0 != s.compareTo (Device.SCAN_END_ID))){
			out.add(s);
			i++;
			s = c.getResponse(Atlv.DATA_TAG_OBJECT_ID, i);
		}
		
		return out;
	}
	
	
	/**
	 * Returns null when tag is null. An unlisted tag gives the list from ObjectList.getInstance
	 * with nothing added to it.
	 */
	public static ObjectList scan (User requester, String startingId, String tag) throws CommandErrorException, ObjectException, IOException {
		ObjectList objectList = null;
		if (null != tag){
			// Passing SCAN_START_ID is the same as passing null, so the request carries no object
			// identifier.
			if (Device.SCAN_START_ID.equals(startingId)){
				startingId = null;
			}
			ArrayList<String> idList = scanId(requester, startingId, tag);
			objectList = ObjectList.getInstance(tag);
			int count = idList.size();
			for (int i = 0; i < count; i++){
				String objectId = idList.get(i);
				// Each identifier is wrapped in the object type its tag selects, built with the
				// same requester.
				switch (tag){
					case "0003":
						objectList.add(new Door(requester, objectId));
						break;

					case "0002":
						objectList.add(new User(requester, objectId));
						break;
						
					case "0004":
						objectList.add(new AccessPolicy(requester, objectId));
						break;
						
					case "000A":
						objectList.add(new Sensor(requester, objectId));
						break;

					case "000B":
						objectList.add(new Beacon(requester, objectId));
						break;						
				}
			}
		}
		return objectList;
	}	
	
	public static String resolveEid (User requester, String eId) throws CommandErrorException, ObjectException, IOException{
		Command c = new Command ();

		Apdu apdu = new Apdu("ACB60000");
		// Only the first 16 hex digits of eId are sent, so eId must have at least that many
		// characters.
		apdu.addTlv(Atlv.DATA_TAG_BEACON_EID, eId.substring(0, 16));

		// The answer must carry a beacon identifier whose value fills 32 hex digits.
		String expectedRes =
				String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "2C" + 
				String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08" + "????????????????" +
				String.format ("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "16" +
				String.format ("%02X", Atlv.DATA_TAG_BEACON_IDENTIFIER) + "10" + "????????????????????????????????" +
				"86029000" +
				String.format("%02X", Atlv.DATA_TAG_MAC) + "08" + "????????????????"				
		;

		c.description = "Resolve eId ";
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes);
		String out = c.getResponse(Atlv.DATA_TAG_BEACON_IDENTIFIER);
		return out;			
	}
	
	/**
	 * Reads back only the SSID, whose value fills 64 hex digits, that is 32 bytes, matching
	 * MAX_WIFI_SSID_SIZE. The password is never read back.
	 */
	public void syncroWifiStationSettings (User requester) throws CommandErrorException, ObjectException, IOException{
		Command c = new Command ();

		String expectedRes =
				String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "3C" + 
				String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08" + "????????????????" +
				String.format ("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "26" +
				String.format ("%02X", Atlv.DATA_TAG_SSID) + "20" + "????????????????????????????????????????????????????????????????" +
				"86029000" +
				String.format("%02X", Atlv.DATA_TAG_MAC) + "08" + "????????????????"				
		;
		Apdu apdu = new Apdu("ACB40200");
		c.description = "Synchronizing Wifi Station Settings ";
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes);
		// Stored hex-encoded, as received; getStationSSID decodes it.
		stationSSID = c.getResponse(Atlv.DATA_TAG_SSID);
	}
	
	
	/**
	 * Sends the cached SSID and password, so setStationSSID, setStationPassword or
	 * syncroWifiStationSettings must have filled them first.
	 */
	public void updateWifiStationSetting (User requester, String pin) throws CommandErrorException, ObjectException, IOException{
		Command c = new Command ();
		
		Apdu apdu = new Apdu("ACB50200");
		apdu.addTlv(Atlv.DATA_TAG_SSID, stationSSID);
		apdu.addTlv(Atlv.DATA_TAG_PASSWORD, stationPassword);
		apdu.addTlv(Atlv.DATA_TAG_PIN_DATA, pin);
		
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		c.description = "Put Data Wifi Settings";
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes);
		
	}
	
	public String getStationSSID(){
		// Decodes the hex-encoded value back to text.
		return Util.hexStringtoAscii(stationSSID);
	}
	
	public void setStationSSID(String value){
		// Stores the text hex-encoded, limited by MAX_WIFI_SSID_SIZE; setStationPassword does the
		// same with MAX_WIFI_PASSWORD_SIZE.
		stationSSID = Util.stringToHexAscii(value, Device.MAX_WIFI_SSID_SIZE);
	}
		
	public void setStationPassword(String value){
		stationPassword = Util.stringToHexAscii(value, Device.MAX_WIFI_PASSWORD_SIZE);
	}
	
	public void setConnectionMode (int connectionMode)
	{
		// Takes effect only when no IoStream exists yet, because the stream is created once and
		// then reused.
		this.connectionMode = connectionMode;
	}
	
}
