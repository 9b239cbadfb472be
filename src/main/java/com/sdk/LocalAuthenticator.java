package com.sdk;

import java.io.IOException;
import java.io.Serializable;

/**
 * Cached view of a local authenticator object. Its fields change only when syncroFields succeeds.
 */
public class LocalAuthenticator implements Serializable{
	private String objectId;//tag 0001 TLV8
	private String localAuthenticatorTag;//tag 000C (12) TLV8
	private String userOwnerID;//tag 000D (13) TLV8
	private String maxRetries;//tag 002A (42) TLV8
	private String retryCounter;//tag 002B (43) TLV8
	private String minPINSize;//tag 002C (44) TLV8
	private String status;
	private String securityDomainID;

	public static final String TAG = "0005";
	public static final String AUTHOBJ_PIN_READY ="AA";
	public static final String AUTHOBJ_PIN_NOT_READY ="55";
	public static final int AUTHOBJ_INITIAL_RETRY_COUNTER_VALUE = 10;
	public static final int AUTHOBJ_MIN_PIN_SIZE_VALUE =  4;
	public static final int AUTHOBJ_MAX_PIN_SIZE_VALUE = 12;
	
	protected String setPin(User requester, String pin) throws CommandErrorException, ObjectException, IOException
	{
		// create and send the command
		Command c =  new Command();
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;

		Apdu apdu = new Apdu("ACAB0000");
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId); //set the object id
		apdu.addTlv(Atlv.DATA_TAG_NEW_PIN_DATA, pin); //add the new pin

		c.description = "Set PIN: "+ this.objectId;
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes); //send command + apdu
		syncroFields(requester);
		// Returns the retry counter as reread by syncroFields after the command, not a value taken
		// from the set response.
		return retryCounter;
	}

	protected String changePin(User requester, String oldPin, String newPin) throws CommandErrorException, ObjectException, IOException
	{
		// create and send the command
		Command c =  new Command();
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;

		Apdu apdu = new Apdu("ACAB0000");
		apdu.addTlv(Atlv.DATA_TAG_PIN_DATA, oldPin); //add the current pin
		apdu.addTlv(Atlv.DATA_TAG_NEW_PIN_DATA, newPin); //add the new pin

		c.description = "Change PIN: "+ this.objectId;
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes); //send command + apdu
		syncroFields(requester);
		return retryCounter;
	}
	
	protected String resetPin(User requester) throws CommandErrorException, ObjectException, IOException
	{
		// create and send the command
		Command c =  new Command();
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;

		Apdu apdu = new Apdu("ACAC0000");
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId); //set the object id

		c.description = "ResetPIN: "+ this.objectId;
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes); //send command + apdu
		syncroFields(requester);
		return retryCounter;
	}
	
	protected void setObjectID(String localAuthID)
	{
		this.objectId = localAuthID;
	}
	
	/**
	 * Does not resync, so getMaxRetries returns the old value until syncroFields runs. The byte is
	 * sent as two hex digits: 10 becomes "0A", and -1 becomes "FF".
	 */
	public void setMaxRetries(User requester, byte retryCounterValue) throws CommandErrorException, ObjectException, IOException
	{
		// create and send the command
		Command c =  new Command();
		String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		Apdu apdu = new Apdu("ACA10500");
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId); //set the object id
		apdu.addTlv(Atlv.DATA_TAG_PIN_MAX_RETRIES, String.format("%02X",retryCounterValue));
		c.description = "Update the Retry Counter Value: "+ this.objectId;
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes); //send command + apdu
	}

	//Reload the Object Parameters form the Accessed one
	public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException
	{
		// create and send the command
		Command c =  new Command();

		// expect the  object id
		// --1 tag and size
		String expectedRes = "" +
				String.format("%02X",Atlv.DATA_TAG_RESPONSE) + // TAG
				"3C";  // LENGTH

		// --add file descritor TLV
		expectedRes = expectedRes +
				String.format("%02X",Atlv.DATA_TRANSACTION_COUNTER_TAG) + //  TAG
				"08" + // LENGTH
				"????????????????"; //file descriptor TLV 8 bytes

		// --add file ID TLV
		expectedRes = expectedRes +
				   String.format("%02X",Atlv.DATA_TAG_APDU_RESPONSE) + //  TAG
          "26" + // LENGTH
          
          String.format("%02X",Atlv.DATA_TAG_OBJECT_TAG) + //TAG
          "02" +//LENGTH
          "????"+//local authenticator tag TLV 2 bytes
          
				String.format("%02X",Atlv.DATA_TAG_OBJECT_ID) + //TAG
				"04" + //LENGTH
				"????????"+ // object id TLV 4 bytes
				
				String.format("%02X",Atlv.DATA_TAG_SD_ID)+ // TAG
        "04" + // LENGTH
        "????????"+ // Security Domain ID TLV 4 bytes
        
				String.format("%02X",Atlv.DATA_TAG_OWNER_ID) + //  TAG
        "04" + // LENGTH
        "????????"+ // user owner ID TLV 4 bytes
        
				String.format("%02X",Atlv.DATA_TAG_STATUS) + //  TAG
				"01" + // LENGTH
				"??"+ // status byte TLV 1 bytes
				
				String.format("%02X",Atlv.DATA_TAG_PIN_MAX_RETRIES) + //  TAG
				"01" + // LENGTH
				"??" + // max retries counter TLV 1 bytes
				
				String.format("%02X",Atlv.DATA_TAG_PIN_RETRIES) + //  TAG
				"01" + // LENGTH
				"??" + // max retries counter in ram TLV 1 bytes
				
				String.format("%02X",Atlv.DATA_TAG_MIN_PIN_LEN) + //  TAG
        "01" + // LENGTH
        "??" + // min PIN size TLV 1 bytes
				
				"86029000" +// status TLV
				
				String.format("%02X",Atlv.DATA_TAG_MAC) + //  TAG
				   "08" + // LENGTH
				"????????????????"; // filler TLV 8 bytes

		Apdu apdu = new Apdu("ACA30000");
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId); //set the object id

		c.description = "Syncronizing Local Authenticator Object: "+this.objectId;
		c.requester = requester;
		c.execute(apdu.toString(), expectedRes); //send command + apdu

		// extract the fields
		this.localAuthenticatorTag = c.getResponse(Atlv.DATA_TAG_OBJECT_TAG);
		// The fields below are updated only when the object reports tag TAG. Otherwise
		// ObjectException reason 1 is thrown and the earlier values remain.
		if(0 != this.localAuthenticatorTag.compareTo(TAG))
		{
			ObjectException e = new ObjectException();
			e.reason = 1;
			throw e;
		}
		this.objectId = c.getResponse(Atlv.DATA_TAG_OBJECT_ID);
		this.securityDomainID = c.getResponse(Atlv.DATA_TAG_SD_ID);
		this.maxRetries = c.getResponse(Atlv.DATA_TAG_PIN_MAX_RETRIES);
		this.retryCounter = c.getResponse(Atlv.DATA_TAG_PIN_RETRIES);
		this.minPINSize = c.getResponse(Atlv.DATA_TAG_MIN_PIN_LEN);
		this.status = c.getResponse(Atlv.DATA_TAG_STATUS);
		this.userOwnerID = c.getResponse(Atlv.DATA_TAG_OWNER_ID);
		return;
	}
	
	
	public String getTag()
	{
		return this.localAuthenticatorTag;
	}

	public String getStatus()
	{
		return this.status;
	}

	public String getObjectId()
	{
		return this.objectId;
	}
	
	public String getSecurityDomain()
  {
    return this.securityDomainID;
  }
	
	public String getMinPINSize()
	{
	  return this.minPINSize;
	}

  public String getRetryCounter()
  {
    return this.retryCounter;
  }
	
	public String getMaxRetries()
	{
	  return this.maxRetries;
	}
	
	public String getOwnerID()
	{
	  return this.userOwnerID;
	}
	
	
}
