package com.sdk;

import java.io.IOException;
import java.io.Serializable;
import java.util.Calendar;

/**
 * 
 * AccessPolicy Object Class.
 *
 */
public class AccessPolicy implements Serializable
{	
	/**
	 * Size in bytes; the name is held as hex text, so it spans 2 * 32 = 64 characters.
	 */
	static private final int MAX_NAME_SIZE = 32;
	
	private String objectId;
	private String name;
	private String securityDomainID;
	/**
	 * Dates are 8 hex characters: YYMMDD plus a trailing "00" byte, as built by the setters.
	 */
	private String startDate;
	private String expirationDate;
	
	/**
	 * Seven days, index 0 to 6, each DailyPolicy holding three intervals.
	 */
	private DailyPolicy [] weeklyPolicy;
	
	/** Access Policy Default Obcjct ID */
	final public static String DEFAULT_ACCCESS_POLICY_ID						= "00000002";
	
	/** Access Policy Default Tag */
	final public static String TAG = "0004";
	
	/**
	 * 
	 * Creation of an Access Policy Object on the Secure Element.
	 * 
	 * @throws CommandErrorException The exception thrown when receive SW error response.
	 * @throws ObjectException The exception thrown when received tag in the response object differs from the desired one.
	 * @throws IOException The exception thrown for communication failures.
	 */
	public AccessPolicy(User requester) throws CommandErrorException, ObjectException, IOException
	{
		Command c = new Command();
		
		Apdu apduObject = new Apdu(Apdu.CREATE_SE_AC_POLICY_APDU);
		
		// Lengths nest: 0x85 carries 0x20 = 32 bytes = 10 (tag 0x88) + 2 (0x84 header) + 10 (0x84
		// content) + 10 (tag 0x82); the 0x84 content is the 6-byte object ID TLV plus the 4-byte
		// SW TLV.
		String expectedRes = 	String.format("%02X", Atlv.DATA_TAG_RESPONSE)+"20"+
								String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08"+"????????????????"+				// TAG 0x88 VALUE 8 BYTES
								String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE)+"0A"+								// Command Data [TAG 0x84 | LEN 10]
								String.format("%02X", Atlv.DATA_TAG_OBJECT_ID)+"04"+"????????"+						// Object ID = TAG 0x01 VALUE 4 BYTES
								"86029000"+																// SW 9000 TLV String
								String.format("%02X", Atlv.DATA_TAG_MAC)+"08"+"????????????????";
		
		c.description = "Create Access Policy";
		c.requester = requester;
		c.execute(apduObject.toString(), expectedRes);
		
		// The array must be filled before syncroFields, because setWeeklyPolicyString writes into
		// the existing DailyPolicy objects.
		this.weeklyPolicy = new DailyPolicy[7];
		for (int i = 0; i < 7; i++)
		{
			this.weeklyPolicy[i] = new DailyPolicy();
		}
		// objectId must be set before syncroFields, which sends it in the read request.
		this.objectId = c.getResponse(Atlv.DATA_TAG_OBJECT_ID);					// Extract the object ID from the TLV string
		this.syncroFields(requester);								// Syncronize fields from secure element
		Logger.detail("Created Access Policy with ObjecID: " + this.objectId);
	}
	
	/**
	 * 
	 * Creation of a Access Policy Object from a known Access Policy ID.
	 * 
	 * @throws CommandErrorException The exception thrown when receive SW error response.
	 * @throws ObjectException The exception thrown when received tag in the response object differs from the desired one.
	 * @throws IOException The exception thrown for communication failures.
	 */
	public AccessPolicy(User requester, String accessPolicyId) throws CommandErrorException, ObjectException, IOException
	{
		this.objectId = accessPolicyId;
		this.weeklyPolicy = new DailyPolicy[7];
		for (int i = 0; i < 7; i++)
		{
			this.weeklyPolicy[i] = new DailyPolicy();
		}
		this.syncroFields(requester);								// Syncronize fields from secure element
		Logger.detail("Created Local Access Policy objct with ObjecID: " + this.objectId);
	}
	
	/**
	 * 
	 * Syncronizes instance fields from secure element.
	 * 
	 * 1. Syncronizes object tag, id, security domain, name, starting and expiration date.
	 * 2. Syncronizes the weekly policy.
	 * 
	 * @throws CommandErrorException The exception thrown when receive SW error response.
	 * @throws ObjectException The exception thrown when received tag in the response object differs from the desired one.
	 * @throws IOException The exception thrown for communication failures.
	 */
	public final void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException
	{
		Command c = new Command();

		// Read Object by ID APDU: header with P1 = 0, data is the OBJECT ID TLV
		Apdu apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU);		// APDU HEADER
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);									// DATA - OBJECT ID TLV
		
		c.description = "Syncronizing Access Policy Object#1: " + this.objectId;
		c.requester = requester;
		
		// SW:
		// 9000
		// 
		// DATA:
		// TAG: 0x0C 	| LEN: 02 		| VALUE: object tag (2BYTES)
		// TAG: 0x01 	| LEN: 04		| VALUE: object id (4BYTES)
		// TAG: 0x0B 	| LEN: 04 		| VALUE: Security Domain Identification (4BYTES)
		// TAG: 0x08 	| LEN: 20 		| VALUE: object name (32BYTES)
		// TAG: 0x41 	| LEN: 04 		| VALUE: Staring Date (4BYTES)
		// TAG: 0x42 	| LEN: 04 		| VALUE: Expiration Date (4BYTES)
		String expectedRes = 	String.format("%02X", Atlv.DATA_TAG_RESPONSE)+"58"+
						String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08"+"????????????????"+					// TAG 0x88 VALUE 8 BYTES
						String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE)+"42"+									// Command Data [TAG 0x84 | LEN 0x42]
						"0C"+"02"+"????"+ 															// Object TAG = TAG 0x0C VALUE 2 BYTES
						"01"+"04"+"????????"+ 														// Object id = TAG 0x01 VALUE 4BYTES
						"0B"+"04"+"????????"+					 									// Security domain id = TAG 0x0B VALUE 4BYTES
						"08"+"20"+"????????????????????????????????????????????????????????????????"+ // Name = TAG 0x08 VALUE 32 BYTES
						String.format("%02X", Atlv.DATA_TAG_POLICY_START)+"04"+"????????"+ 						// Staring Date = TAG 0x41 VALUE: 4BYTES
						String.format("%02X", Atlv.DATA_TAG_POLICY_END)+"04"+"????????"+ 						// Expiration Date = TAG 0x42 VALUE: 4BYTES
						"86029000"+																	// SW 9000 TLV String
						String.format("%02X", Atlv.DATA_TAG_MAC)+"08"+"????????????????";
		c.execute(apdu.toString(), expectedRes);
		
		// Extract the object ID, name, TAG, Security Domain ID from the TLV string
		String accessPolicyTag;
		accessPolicyTag = c.getResponse(Atlv.DATA_TAG_OBJECT_TAG);
		
		// Checking if object tag is the desired one
		if(0 != accessPolicyTag.compareTo(AccessPolicy.TAG))
		{
			// Error: received TAG object differs from desired one
			ObjectException ex = new ObjectException();
			ex.reason = 1;
			throw ex;
		}
		// Replaced with the ID the secure element reports; the second read uses this value.
		this.objectId = c.getResponse(Atlv.DATA_TAG_OBJECT_ID);
		this.securityDomainID = c.getResponse(Atlv.DATA_TAG_SD_ID);
		this.name = c.getResponse(Atlv.DATA_TAG_NAME);
		this.startDate = c.getResponse(Atlv.DATA_TAG_POLICY_START);
		this.expirationDate = c.getResponse(Atlv.DATA_TAG_POLICY_END);
			
		// Read Object by ID APDU: header with P1 = 1, data is the OBJECT ID TLV
		apdu = new Apdu(Apdu.READ_OBJECT_BY_ID_APDU_P1);		// APDU HEADER
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);						// DATA - OBJECT ID TLV
		
		c.description = "Syncronizing Access Policy Object#2:" + this.objectId;
		c.requester = requester;
		
		// 0x54 = 84 bytes = 7 days × 3 intervals × (2-byte start + 2-byte end); 0x5A = 86 + 4 for
		// the SW TLV, 0x70 = 10 + 2 + 90 + 10.
		expectedRes = 	String.format("%02X", Atlv.DATA_TAG_RESPONSE)+"70"+
						String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08"+"????????????????"+					// TAG 0x88 VALUE 8 BYTES
						String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE)+"5A"+									// Command Data [TAG 0x84 | LEN 0x5A]
						String.format("%02X", Atlv.DATA_TAG_POLICYA)+"54"+ "????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????" + 						// Weekly policy = TAG 0x40 VALUE 0x54 BYTES
						"86029000"+																	// SW 9000 TLV String
						String.format("%02X", Atlv.DATA_TAG_MAC)+"08"+"????????????????";
		c.execute(apdu.toString(), expectedRes);
		// Extract the weekly policy from the TLV string
		String weeklyPolicyString = c.getResponse(Atlv.DATA_TAG_POLICYA);
		this.setWeeklyPolicyString(weeklyPolicyString);
	}
	
	/**
	 * 
	 * Provides the instance objectId value.
	 * 
	 * @return objectId value.
	 */
	public String getObjectId()
	{
		return this.objectId;
	}
	
	/**
	 * 
	 * Provides the instance Name value.
	 * 
	 * @return Name value.
	 */
	public String getName()
	{
		// The name is kept as hex and converted only when read.
		return Util.hexStringtoAscii(this.name);
	}
	
	/**
	 * 
	 * Provides the instance securityDomainID value.
	 * 
	 * @return securityDomainID value.
	 */
	public String getSecurityDomain()
	{
		return this.securityDomainID;
	}
	
	/**
	 * 
	 * Provides the instance startDate (Human Readable) value.
	 * 
	 * @return startDate (Human Readable) value as String YYMMDD.
	 */
	public String getStartingDate()
	{
		// Drops the trailing "00" byte.
		return this.startDate.substring(0, 6);
	}
	/**
	 * 
	 * Provides the instance startDate (Human Readable) value.
	 * 
	 * @return startDate (Human Readable) value as Calendar.
	 */
	public Calendar getStartingCalendar()
	{
		Calendar c = Calendar.getInstance();
		// Parsed as decimal, so "25" gives 25 and year 2025; a date holding hex letters such as FF
		// makes parseInt throw NumberFormatException.
		byte year = (byte)Integer.parseInt(this.startDate.substring(0, 2), 10);
		int y = year + Device.DEVICE_BEGINNING_YEAR;
		byte month = (byte)Integer.parseInt(this.startDate.substring(2, 4), 10);
		// Calendar months are zero-based: "01" becomes 0, January.
		month -=1;
		byte day = (byte)Integer.parseInt(this.startDate.substring(4, 6), 10);
		// Start of the day here; the expiration getter uses 23:59:59 so that the whole last day is
		// included.
		c.set(y, month, day, 0, 0, 0);
		return c;
	}
	/**
	 * 
	 * Provides the instance ExpirationDate (Human Readable) value.
	 * 
	 * @return ExpirationDate (Human Readable) value as Calendar.
	 */
	public Calendar getExpirationCalendar()
	{
		Calendar c = Calendar.getInstance();
		// Each BCD byte counts its two digits as tens and units, so the maximum date FFFFFF set by
		// setAlwaysWeeklyPolicy gives 165/165/165, which the calendar rolls to a date far ahead.
		int year = Util.fromBCDtoByte((byte)Integer.parseInt(this.expirationDate.substring(0, 2), 16)) & 0xFF;
		int y = year + Device.DEVICE_BEGINNING_YEAR;
		int month = Util.fromBCDtoByte((byte)Integer.parseInt(this.expirationDate.substring(2, 4), 16)) & 0xFF;
		month -=1;
		int day = Util.fromBCDtoByte((byte)Integer.parseInt(this.expirationDate.substring(4, 6), 16)) & 0xFF;
		c.set(y, month, day, 23, 59, 59);
		return c;
	}
	
	/**
	 * 
	 * Provides the instance ExpirationDate (Human Readable) value.
	 * 
	 * @return ExpirationDate (Human Readable) value as String YYMMDD.
	 */
	public String getExpirationgDate()
	{
		return this.expirationDate.substring(0, 6);
	}
	
	/**
	 * 
	 * Provides the DailyPolicy instance.
	 * 
	 * @param dayOfTheWeek day to be read, from 1 to 7, as in setDailyPolicy.
	 * @return DailyPolicy instance, or null outside 1 to 7.
	 */
	public DailyPolicy getDailyPolicy(int dayOfTheWeek)
	{
		DailyPolicy out = null;
		if(8 > dayOfTheWeek && dayOfTheWeek > 0)
		{
			out = this.weeklyPolicy[dayOfTheWeek - 1];
		}
		return out;
	}
	
	/**
	 * Update an AccessPolicy instance into the SE.
	 * If AccessPolicy is not present into the SE exception is raised.  
	 * 
	 * @param requester User instance used for the update commands
	 */
	public void update(User requester) throws CommandErrorException, ObjectException, IOException
	{
		String apduText;
		String expectedRes;
		Command c = new Command();
		
		Apdu apdu = new Apdu(Apdu.UPDATE_POLICY_APDU);		// APDU HEADER
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);						// DATA - OBJECT ID TLV
		// Requires name to hold at least 64 hex characters, or substring throws
		// StringIndexOutOfBoundsException.
		apdu.addTlv(Atlv.DATA_TAG_NAME, this.name.substring(0, 2*MAX_NAME_SIZE));	// name tlv
		apdu.addTlv(Atlv.DATA_TAG_POLICY_START, this.startDate);					// startDate tlv
		apdu.addTlv(Atlv.DATA_TAG_POLICY_END, this.expirationDate);				// expirationDate tlv
		
		expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;

		c.description = "Update Access Policy Object #1";
		c.requester = requester;
		apduText = apdu.toString();
		c.execute(apduText, expectedRes);
		
		// The weekly policy goes in a second command; if it fails, the name and dates sent above
		// remain applied on the secure element.
		apdu = new Apdu(Apdu.UPDATE_POLICY_APDU);		// APDU HEADER
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);						// DATA - OBJECT ID TLV
		apdu.addTlv(Atlv.DATA_TAG_POLICYA, this.getWeeklyPolicyString());				// weeklyPolicy tlv
		expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		
		c.description = "Update Access Policy Object #2";
		c.requester = requester;
		apduText = apdu.toString();
		c.execute(apduText, expectedRes);
	}
	
	/**
	 * 
	 * Sets the name instance value.
	 * 
	 * @param value new name.
	 */
	public void setName(String value)
	{
		this.name = Util.stringToHexAscii(value, MAX_NAME_SIZE);
	}
	
	/**
	 * 
	 * Sets the startingDate instance value.
	 * 
	 * @param year of the startingDate as String YY.
	 * @param month of the startingDate as String MM.
	 * @param day of the startingDate as String DD.
	 */
	public void setStartingDate(String year, String month, String day)
	{
		if(null != year && null != month && null != day)
		{
			if(year.length() >= 2 && month.length() >= 2 && day.length() >= 2)
			{
				// Null or shorter-than-two inputs leave the date unchanged; extra characters are
				// ignored.
				this.startDate = year.substring(0, 2) + month.substring(0, 2) + day.substring(0, 2) + "00";
			}
		}
	}

	/**
	 * 
	 * Sets the expirationDate instance value.
	 * 
	 * @param year of the expirationDate as String YY.
	 * @param month of the expirationDate as String MM.
	 * @param day of the expirationDate as String DD.
	 */
	public void setExpirationDate(String year, String month, String day)
	{
		if(null != year && null != month && null != day)
		{
			if(year.length() >= 2 && month.length() >= 2 && day.length() >= 2)
			{
				this.expirationDate = year.substring(0, 2) + month.substring(0, 2) + day.substring(0, 2) + "00";
			}
		}
	}

	public void setExpirationDate(Calendar c)
	{
		String day = Util.fromBytetoBCD((byte)c.get(Calendar.DAY_OF_MONTH));
		// Calendar.MONTH is zero-based, so +1 yields 1 to 12.
		String month = Util.fromBytetoBCD((byte)(c.get(Calendar.MONTH) + 1));
		// Subtraction binds before &, so 2025 gives 25; years before 2000 wrap, e.g. 1999 gives
		// 255.
		String year = Util.fromBytetoBCD((byte)(c.get(Calendar.YEAR) - Device.DEVICE_BEGINNING_YEAR & 0xFF));
		this.setExpirationDate(year, month, day);
	}
	
	public void setStartingDate(Calendar c)
	{
		String day = Util.fromBytetoBCD((byte)c.get(Calendar.DAY_OF_MONTH));
		String month = Util.fromBytetoBCD((byte)(c.get(Calendar.MONTH) + 1));
		String year = Util.fromBytetoBCD((byte)(c.get(Calendar.YEAR) - Device.DEVICE_BEGINNING_YEAR & 0xFF));
		this.setStartingDate(year, month, day);
	}
	
	
	/**
	 * 
	 * Sets the Policy Always permitted.
	 * 
	 */
	public void setAlwaysWeeklyPolicy()
	{
		// Each 8-character group is one interval from 0000 to 2359.
		String alwaysWeeklyString = "000023590000235900002359000023590000235900002359000023590000235900002359000023590000235900002359000023590000235900002359000023590000235900002359000023590000235900002359";
		this.setWeeklyPolicyString(alwaysWeeklyString);
		// Set starting date to the min and expiration date to the max value
		this.setStartingDate("00", "00", "00");
		// "FF" passes the length check, giving the stored date FFFFFF00.
		this.setExpirationDate("FF", "FF", "FF");
	}
	
	/**
	 * 
	 * Sets the Policy Never permitted.
	 * 
	 */
	public void setNeverWeeklyPolicy()
	{
		// Every interval is 0000 to 0000.
		String neverWeeklyString = "000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000000";
		this.setWeeklyPolicyString(neverWeeklyString);
		// Set starting and expiration date to zero
		this.setStartingDate("00", "00", "00");
		this.setExpirationDate("00", "00", "00");
	}
	
	/**
	 * 
	 * Sets the daily policy instance value.
	 * 
	 * @param dailyPolicy the new daily policy.
	 * @param dayOfTheWeek day to be set, from 1 to 7.
	 */
	public void setDailyPolicy(DailyPolicy dailyPolicy,int dayOfTheWeek)
	{
		// Days outside 1 to 7 are ignored silently; the passed instance itself is stored.
		if(8 > dayOfTheWeek && dayOfTheWeek > 0)
		{
			dayOfTheWeek--;
			this.weeklyPolicy[dayOfTheWeek] = dailyPolicy;
		}
	}
	
	/**
	 * Order is day 0 to 6, interval 0 to 2, start then end, matching setWeeklyPolicyString and the
	 * 0x40 TLV; with 4-character times this gives 168 characters, 84 bytes.
	 */
	public String getWeeklyPolicyString()
	{
		String out = "";
		for(int i = 0; i < 7; i++)
		{
			DailyPolicy x = this.weeklyPolicy[i];
			for(int k = 0; k < DailyPolicy.NUMBER_OF_INTERVALS; k++)
			{
				String start = x.getStartTime(k);
				String end = x.getEndTime(k);
				out += start+end;
			}
		}
		return out;
	}
	
	/**
	 * Requires at least 168 characters or substring throws; extra characters are ignored. Day 1
	 * interval 0 starts at j = 24.
	 */
	public void setWeeklyPolicyString(String weeklyPolicyString)
	{
		int j = 0;
		for(int i = 0; i < 7; i++)
		{
			DailyPolicy x = this.weeklyPolicy[i];
			for(int k = 0; k < DailyPolicy.NUMBER_OF_INTERVALS; k++)
			{
				String start = weeklyPolicyString.substring(j, j+4);
				j += 4;
				String end = weeklyPolicyString.substring(j, j+4);
				j += 4;
				x.setInterval(start, end, k);
			}
		}
	}
	
	/**
	 * Delete the AcessPolicy from the secure element.<br>
	 *  
	 * @param requester User instance used for retrieving AcessPolicy to be deleted.
	 * @throws CommandErrorException The exception thrown when receive SW error response.
	 * @throws ObjectException The exception thrown when received tag in the response object differs from the desired one.
	 * @throws IOException The exception thrown for communication failures.
	 */
	public void delete(User requester) throws CommandErrorException, ObjectException, IOException
	{
		String apduText;
		String expectedRes;
		Command c = new Command();
		
		/**
		 * DELETE Object by id APDU string composition:
		 * 
		 * APDU Header: [xxxxxxxx]
		 * 1) CLA: 			1 BYTE.
		 * 2) INS: 			1 BYTE.
		 * 3) P1:			MBZ.
		 * 4) P2: 			MBZ.
		 * DATA Prepareing:
		 * 1) OBJECT ID TLV = [TAG 0x01 | LEN 04 | OBJECT ID (4BYTES)]
		 * 
		 */
		Apdu apdu = new Apdu(Apdu.DELETE_OBJECT_APDU);					// APDU HEADER
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);						// DATA - OBJECT ID TLV
		
		expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;

		c.description = "Delete Access Point ";
		c.requester = requester;
		apduText = apdu.toString();
		c.execute(apduText, expectedRes);
	}
}
