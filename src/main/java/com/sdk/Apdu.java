package com.sdk;

/**
 * 
 * APDU message composer
 *
 */
public class Apdu extends BerTlv
{
	/**
	 * <p>APDU headers [CLA, INS, P1, P2]</p>
	 */
	public static final String PING_APDU 										= "ACA5555A";
	/**
	 * Headers are four bytes as eight hex digits (CLA, INS, P1, P2); the constructor keeps only
	 * the first eight.
	 */
	public static final String UPDATE_USER_APDU									= "ACA10200";
	public static final String UPDATE_RAO_APDU									= "ACA10600";
	public static final String CREATE_SE_USER_APDU								= "ACA00200";
	/**
	 * Only "ACA70000" is kept; the LC byte is dropped by the constructor.
	 */
	public static final String READ_LOG_ENTRY_APDU								= "ACA7000000";	/* [CLA, INS, P1, P2, LC] */
	public static final String UPDATE_USER_KEY_APDU								= "ACA9000024";	/* [CLA, INS, P1, P2, LC] */
	public static final String RESET_USER_KEY_APDU								= "ACAA0000";	/* [CLA, INS, P1, P2] */
	public static final String DELETE_OBJECT_APDU								= "ACA20000";	/* [CLA, INS, P1, P2] */
	public static final String READ_OBJECT_BY_ID_APDU							= "ACA30000";	/* [CLA, INS, P1, P2] */
	public static final String READ_OBJECT_BY_ID_APDU_P1						= "ACA30100";	/* [CLA, INS, P1, P2] */
	public static final String READ_OBJECT_BY_ID_APDU_P2						= "ACA30200";	/* [CLA, INS, P1, P2] */
	
	public static final String CREATE_SE_SENSOR_APDU						= "ACA00A00";	/* [CLA, INS, P1, P2] */
	
	public static final String CHANGE_PIN_APDU									= "ACAB0000";	/* [CLA, INS, P1, P2] */
	public static final String RESET_PIN_APDU									= "ACAC0000";	/* [CLA, INS, P1, P2] */

	public static final String UPDATE_LAO_RETRY_COUNTER_APDU							= "ACA10500";
	public static final String UPDATE_DOOR_APDU							= "ACA10300";
	public static final String CREATE_DOOR_APDU							= "ACA00300";
	
	
	public static final String TRIGGER_DOOR_APDU								= "ACAD0000";
	
	public static final String UPDATE_SENSOR_APDU							= "ACA10A00"; /* [CLA, INS, P1, P2] */
	
	public static final String TELEMETRY_APDU									= "ACAE0000";
	public static final String SYSTEM_RESET_APDU								= "ACAF0000";
	public static final String SYSTEM_FACTORY_RESET_APDU						= "ACB30000";
	public static final String SET_TIME_APDU									= "ACB00000";	
	public static final String GET_LOG_ENTRY_COUNT_APDU							= "ACB10000";	
	
	public static final String SCAN_OBJECTS_APDU								= "ACB20000";
	public static final String CREATE_SE_AC_POLICY_APDU							= "ACA00400";
	public static final String UPDATE_POLICY_APDU		= "ACA10400";
	public static final String CREATE_SE_BEACON_APDU	= "ACA00B00";
	public static final String UPDATE_BEACON_APDU		= "ACA10B00";
	
	public static final String UPDATE_RESOLVE_EID_APDU							= "ACB60000";
	
	public static final String CREATE_SE_LOGICAL_FUNCTION_BLOCK_APDU	= "ACA00C00";
	public static final String UPDATE_DIGITAL_FUNCTION_BLOCK_APDU		= "ACA10C00";
	public static final String CREATE_SE_FINITE_STATE_MACHINE_APDU		= "ACA00D00";
	public static final String UPDATE_FINITE_STATE_MACHINE_APDU			= "ACA10D00";
	/**
	 * Shorter than eight hex digits, so the constructor leaves apdu null; the public field must be
	 * assigned before setP1, setP2, toString or toArray.
	 */
	public static final String READ_FINITE_STATE_MACHINE_FUNCTION_LINE_APDU = "ACA380";
	public static final String READ_OUTPUT_FUNCTION_LINE_APDU				= "ACA381";
	public static final String READ_OUTPUT_STATE_WAITING_TIME_TABLE_APDU = "ACA38200";
	
	public static final String CREATE_SE_DEVICE_EXTENDER_APDU		= "ACA00E00";
	public static final String UPDATE_DEVICE_EXTENDER_APDU			= "ACA10E00";
	
	
	public static final String PUT_DATA_OUTPUT_APDU				= "ACB50100";
	public static final String PUT_DATA_SET_SYSTEM_DATA_APDU	= "ACB50400";
	
	public static final String GET_DATA_SENSOR_APDU = "ACB40100";
	public static final String GET_DATA_SYNCHRONIZE_SYSTEM_DATA_APDU = "ACB40300";
	public static final String GET_DATA_WIFI_STATION_SETTING_APDU = "ACB40200";
	public static final String PUT_DATA_WIFI_STATION_SETTING_APDU =	"ACB50200";
	
	
	/**
	 * <p>STATES WORD (SW) RETURN BY APDU</p> 
	 */
	final public static String SW_9000_TLV_STRING									= "86029000";		// OK RECEIVED
	final public static String SW_6AFF_INCORRECT_ROLE_TLV_STRING					= "86026AFF";		// INCORRECT ROLE
	final public static String SW_6985_CONDITION_OF_USE_NOT_SATISFIED_TLV_STRING	= "86026985";
	final public static String SW_6AFE_INCORRECT_TLV_TLV_STRING						= "86026AFE";		// INCORRECT TLV
	final public static String SW_6AFC_ACCESS_DENIED_TLV_STRING						= "86026AFC";		// ACCESS DENIED
	final public static String SW_6B00_WRONG_P1_P2_TLV_STRING						= "86026B00";		// WRONG P1 P2
	final public static String SW_6A80_INCORRECT_PIN_TLV_STRING						= "86026A80";		
	final public static String SW_6A81_INCORRECT_PIN_COUNTER_LIMIT_TLV_STRING		= "86026A81";		
	final public static String SW_6A82_INCORRECT_PIN_NOT_INIT_TLV_STRING			= "86026A82";		
	final public static String SW_6A88_DATA_NOT_FOUND_TLV_STRING					= "86026A88";		
	final public static String SW_6A89_INCORRECT_DATA_TLV_STRING					= "86026A89";		
	final public static String SW_6AF9_INCORRECT_ID_TLV_STRING						= "86026AF9";		// INCORRECT OBJRCT ID
	final public static String SW_6A52_UNRESOLVED_BEACON_EID_ERROR					= "86026A52";
	final public static String SW_6A00_TIMEOUT_ERROR_STRING							= "E0026A00";		
	final public static String SW_6A01_GLOBAL_ERROR_THREAD_LOOP_STRING				= "E0026A01";		
	final public static String SW_6A01_GLOBAL_ERROR_EXCEPTION_STRING				= "E0026A02";		
	final public static String SW_6A01_GLOBAL_HW_WWDG_STRING						= "E0026A03";
	
	
	final public static String SW_9000_STRING									= "9000";			// OK RECEIVED
	final public static String SW_6AFF_INCORRECT_ROLE_STRING					= "6AFF";			// INCORRECT ROLE
	final public static String SW_6985_CONDITION_OF_USE_NOT_SATISFIED_STRING	= "6985";
	final public static String SW_6AFE_INCORRECT_TLV_STRING						= "6AFE";			// INCORRECT TLV
	final public static String SW_6AFE_TLV_NULL_LEN								= "6AFD";
	final public static String SW_6AF9_INCORRECT_ID_STRING						= "6AF9";			// INCORRECT OBJRCT ID
	final public static String SW_6AFC_ACCESS_DENIED_STRING						= "6AFC";			// ACCESS DENIED
	final public static String SW_6B00_WRONG_P1_P2_STRING						= "6B00";			// WRONG P1 P2
	
	final public static String SW_6A00_TIMEOUT_ERROR							= "6A00";			// INTERNAL TIMEOUT ERROR	
	final public static String SW_6400_NO_DIAGNOSIS								= "6400";			// NO DIAGNOSTIC RECEIVED
	final public static String SW_6A01_GLOBAL_ERROR_THREAD_LOOP					= "6A01";			
	final public static String SW_6A01_GLOBAL_ERROR_EXCEPTION					= "6A02";			
	final public static String SW_6A01_GLOBAL_HW_WWDG							= "6A03";
	
	/**
	 * Byte offsets into the header: CLA 0, INS 1, P1 2, P2 3.
	 */
	public final static byte APDU_P1 = 2;
	public final static byte APDU_P2 = 3;
	
	/** Stores the APDU HEADER */
	public byte[] apdu;
	
	/**
	 * Creates a APDU instance using the input APDU string (in HEX format) passed.
	 * 
	 * @param apduString APDU to being instantiate, in HEX format, as String.
	 */
	public Apdu(String apduString)
	{
		super((byte) 0);
		// Shorter strings leave apdu null.
		if(8 <= apduString.length())
		{
			this.apdu = Util.stringToHexByte(apduString.substring(0, 8));
		}
	}
	
	/**
	 * Sets apdu's P1.
	 */ 
	public void setP1(byte p1)
	{
		this.apdu[APDU_P1] = p1;
	}
	
	/**
	 * Sets apdu's P2.
	 */ 
	public void setP2(byte p2)
	{
		this.apdu[APDU_P2] = p2;
	}
	
	public String toString()
	{
		// Two hex characters per header byte: 8 characters for a 4-byte header.
		String out = Util.bytesToHexString(this.apdu).substring(0, this.apdu.length << 1);
		// OR-ing with 0x100 and dropping the first digit zero-pads Lc to two digits: length 6
		// gives "106", then "06". Lc is one byte, so the data must stay within 255 bytes.
		out += Integer.toHexString(0x100 | this.getLen()).substring(1);
		byte [] encoded = new byte[this.getLen() + 2];
		super.toArray(encoded, 0);
		// substring(4) skips the first two bytes written by super.toArray, leaving only the data
		// after Lc.
		out += Util.bytesToHexString(encoded).substring(4, encoded.length << 1);
		return out;
	}
	
	public int toArray(byte[] out, int offset)
	{
		System.arraycopy(this.apdu, 0, out, offset, this.apdu.length);
		int off = offset + this.apdu.length;
		// Lc is one byte; the cast keeps only the low 8 bits of the length.
		out[off] = (byte) this.getLen();
		off++;
		// As in toString, the node's own tag and length are dropped, so the data follows Lc.
		byte [] encoded = new byte[this.getLen() + 2];
		super.toArray(encoded, 0);
		System.arraycopy(encoded, 2, out, off, this.getLen());
		
		// Returns the data length only, not the header and Lc bytes written before it.
		return this.getLen();
	}
}
