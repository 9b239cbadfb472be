/*
 * Acts for one fixed user identity: every constructor passes the same id string to User, and the
 * key, PIN and update methods pass this object to inherited User routines. Each device operation
 * builds an APDU with Apdu, adds TLV fields and sends it through a new Command. A response pattern
 * goes with it, where '?' marks bytes the pattern leaves open. The telemetry field is then read
 * back from the response and returned as hex text, split into 4-byte pieces for the GPIO and
 * sensor reads.
 */
package com.sdk;

import java.io.File;
import java.io.IOException;

public class SuperA extends User {
	/**
	 * Output modes passed as seOutput to putDataOutput; only the first two characters are sent.
	 */
	public final static String SE_OUTPUT_ON = "01";
	public final static String SE_OUTPUT_OFF = "02";
	public final static String SE_OUTPUT_PULSE = "03";

	public void syncroFields()  throws CommandErrorException, ObjectException, IOException{
		syncroFields(this);
	}

	/* Constructor for SuperA class.
    *
    * @param passPhrase   pass phrase of the user
    * @param userDevice       {@link Device}   instance of a {@link Device}
     */
	public SuperA(String passPhrase, Device userDevice){
		// Every constructor supplies this same id to User, so all instances stand for one user
		// identity.
		super("00000003", passPhrase, userDevice);
	}
	
	public SuperA(String passPhrase){
		super("00000003", passPhrase);
	}
	
	public SuperA(File keyStoreFile){
		super("00000003", keyStoreFile);
	}
	
	public SuperA(File keyStoreFile, Device userDevice){
		super("00000003", keyStoreFile, userDevice);
	}
	
	public void resetKey(String passPhrase) throws CommandErrorException, ObjectException, IOException {
		resetKey(this, passPhrase);
	}
     
    /**
     * This method updates object
     * @throws CommandErrorException
     * @throws ObjectException
     * @throws IOException
     */
       	
    public void update() throws CommandErrorException, ObjectException, IOException {
        update(this);
	}

	/**
	 *
	 * SuperA.setRole - not allowed
	 *
	 */

	@Override
	public void setRole(String value){}

	/**
	 *
	 * SuperA.setStatus - it's readonly property
     *
	 */

	@Override
	public void setStatus(String value){}
   
	/**
     * This method sets user pin code
     * @param  pin      New pin code
     * @throws CommandErrorException
     * @throws ObjectException
     * @throws IOException
     */
    
    public String setPin(String pin) throws CommandErrorException, ObjectException, IOException{
        return setPin(this, pin);
    }
    
    /**
     * This method changes user pin code
     * @param  oldPin   Old pin code
     * @param  newPin   New pin code
     * @throws CommandErrorException
     * @throws ObjectException
     * @throws IOException
     */
    
    public String changePin(String oldPin, String newPin) throws CommandErrorException, ObjectException, IOException{
        return changePin(this, oldPin, newPin);
    }
    
    /**
     * This method resets user pin code
     * @throws CommandErrorException
     * @throws ObjectException
     * @throws IOException
     */
       
    public String resetPin() throws CommandErrorException, ObjectException, IOException{
        return resetPin(this);
    }
    

    /**
     * Sends the PIN, output number, output mode and pulse time, then returns the 4-byte telemetry
     * value from the reply. Only the first two characters of num and seOutput are used, so each
     * must have at least two.
     */
    public String putDataOutput(String pin, String num, String seOutput, int pulseTime) throws CommandErrorException, ObjectException, IOException{
		Command c = new Command();
		// Formats the pulse time as four upper-case hex digits, e.g. 500 becomes "01F4"; values
		// above 0xFFFF give more digits, and only the first four are sent.
		String pt = String.format("%04X", pulseTime );
		Apdu apdu = new Apdu("ACB50100");
		
		apdu.addTlv(Atlv.DATA_TAG_PIN_DATA, pin);
		apdu.addTlv(Atlv.DATA_TAG_GPIO, num.substring(0, 2));
		apdu.addTlv(Atlv.DATA_TAG_DOOR_COMMAND, seOutput.substring(0, 2));
		apdu.addTlv(Atlv.DATA_TAG_PULSE, pt.substring(0, 4));
		
		// The lengths add up: the counter takes 1+1+8 = 10 bytes and the MAC another 10. The APDU
		// response takes 1+1+0x0A = 12, where 0x0A covers the telemetry field (1+1+4 = 6) plus 86
		// 02 9000 (4). That gives the outer length 10+12+10 = 32 = 0x20.
		String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE) + 
				"20" + 
	  	   			String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG ) + 
	  	   			"08"+
	  	   			"????????????????" +
	  	   			String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE)   +
	  	   			"0A"   +
		   			String.format("%02X", Atlv.DATA_TAG_TELEMETRY)+
		   			"04"+
		   			"????????"+
		   			"86" + "02" + "9000" +
		   			String.format("%02X", Atlv.DATA_TAG_MAC)+
		   			"08"+
		   			"????????????????";

		c.description = "Put Data Output";
		c.requester = this;

		String apduHex = apdu.toString();
		c.execute(apduHex, expectedRes);
		// Called after execute so the response has been received before the telemetry field is
		// taken from it.
		String out = c.getResponse(Atlv.DATA_TAG_TELEMETRY);
		return out;
	}

	/**
	 * This method reads the GPIO values
	 * @throws CommandErrorException
	 * @throws ObjectException
	 * @throws IOException
	 */

	public String[] getDataGpio() throws CommandErrorException, ObjectException, IOException{
		Command c = new Command();
		Apdu apdu = new Apdu("ACB40100");

		// The outer length is 0x54 = 84 = 10 (counter) + 64 (APDU response) + 10 (MAC). The APDU
		// response length 0x3E = 62 covers the 2+0x38 = 58-byte telemetry set and the 4-byte
		// status field.
		String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE) +
				"54" +
				String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG ) +
				"08"+
				"????????????????" +
				String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE)   +
				"3E"   +
				String.format("%02X", Atlv.DATA_TAG_TELEMETRY_SET)+
				"38"+
				"????????????????????????????????????????????????????????????????????????????????????????????????????????????????" +
				"86" + "02" + "9000" +
				String.format("%02X", Atlv.DATA_TAG_MAC)+
				"08"+
				"????????????????";

		c.description = "Get Data GPIO Value";
		c.requester = this;

		String apduHex = apdu.toString();
		c.execute(apduHex, expectedRes);
		String out = c.getResponse(Atlv.DATA_TAG_TELEMETRY_SET);

		String[] outputArray = new String[8];
		int j = 0;
		// Cuts the first 64 characters of the telemetry set into eight 8-character pieces, e.g.
		// characters 0–7, 8–15 and so on up to 56–63.
		for(int i = 0; i < 8; i++){
			outputArray[i] = out.substring(j, j+8);
			j+=8;
		}

		return outputArray;
	}

	/**
	 * Reads either eight values or one value, depending on sensType, which is sent as its own
	 * field and also picks the response pattern.
	 */
	public String[] getDataSensors(String sensType) throws CommandErrorException, ObjectException, IOException{
		Command c = new Command();
		Apdu apdu = new Apdu("ACB40100");
		apdu.addTlv(Atlv.DATA_TAG_SENSOR_TYPE, sensType);
		String expectedRes;
		int count;
		switch (sensType) {
			// Type "00" and any unlisted type expect the 0x38-byte telemetry set and return eight
			// pieces.
			case "00":
				expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE) +
						"54" +
						String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) +
						"08" +
						"????????????????" +
						String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) +
						"3E" +
						String.format("%02X", Atlv.DATA_TAG_TELEMETRY_SET) +
						"38" +
						"????????????????????????????????????????????????????????????????????????????????????????????????????????????????" +
						"86" + "02" + "9000" +
						String.format("%02X", Atlv.DATA_TAG_MAC) +
						"08" +
						"????????????????";
				count = 8;
				break;
			case "02":
			case "03":
			case "04":
			case "06":
			case "07":
			case "05":
				// Types "02" to "07" expect a 4-byte telemetry set, so the outer length drops to
				// 0x20 and a single value is returned.
				expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE) +
						"20" +
						String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) +
						"08" +
						"????????????????" +
						String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) +
						"0A" +
						String.format("%02X", Atlv.DATA_TAG_TELEMETRY_SET) +
						"04" +
						"????????" +
						"86" + "02" + "9000" +
						String.format("%02X", Atlv.DATA_TAG_MAC) +
						"08" +
						"????????????????";
				count = 1;
				break;
			default:
				expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE) +
						"54" +
						String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) +
						"08" +
						"????????????????" +
						String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) +
						"3E" +
						String.format("%02X", Atlv.DATA_TAG_TELEMETRY_SET) +
						"38" +
						"????????????????????????????????????????????????????????????????????????????????????????????????????????????????" +
						"86" + "02" + "9000" +
						String.format("%02X", Atlv.DATA_TAG_MAC) +
						"08" +
						"????????????????";
				count = 8;
				break;
		}
		c.description = "Get Data Sensor Value";
		c.requester = this;

		String apduHex = apdu.toString();
		c.execute(apduHex, expectedRes);
		String out = c.getResponse(Atlv.DATA_TAG_TELEMETRY_SET);

		String[] outputArray = new String[count];
		int j = 0;
		// count must match the chosen pattern, or substring runs past the end of the returned
		// text.
		for(int i = 0; i < count; i++){
			outputArray[i] = out.substring(j, j+8);
			j+=8;
		}
		return outputArray;

	}
}
