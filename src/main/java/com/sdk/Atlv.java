/*
 * Defines the shared base for the SDK's tag-length-value elements, laid out as one tag byte, one
 * length byte and then the value, along with the table of tag bytes used in commands, responses
 * and stored objects. Subclasses supply parsing (toTlv), encoding (toArray), hex text and value
 * length. The static getLenSize and getLen read the fixed single-byte header that BerTlv's parsers
 * use when walking a buffer. clone lets containers keep copies of elements instead of the objects
 * callers pass in.
 */
package com.sdk;

/**
 * Cloneable is required because clone delegates to Object.clone, which throws
 * CloneNotSupportedException for classes that do not implement it.
 */
public abstract class Atlv implements java.lang.Cloneable {
    
    /**
     * Raw tag byte. The constants below are byte casts, so 0x85 is stored as -123 and must be
     * compared as a byte, not against the int 0x85.
     */
    public byte tag;
    
    /**
     * In BerTlv, offset points at the first child element inside the value span, not at this
     * element's own header, and len is the length of that span.
     */
    public abstract void toTlv(byte[] tlvArray, int offset, int len);
    /**
     * Writes tag, length and value at offset and returns the number of bytes written; BerTlv
     * returns -1 and writes nothing when they do not fit.
     */
    public abstract int toArray(byte[] out, int offset);
    /**
     * In BerTlv this is the full encoding as hex text, two characters per byte.
     */
    public abstract String toString();
    /**
     * Length of the value only, without the two header bytes; containers add 2 per child to
     * account for each child's header.
     */
    public abstract int getLen();

    /**
     * Object.clone copies fields shallowly, so a cloned BerTlv starts with the same child array
     * reference until addTlv swaps in a new array.
     */
    @Override
    protected Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
    /**
     * The length field is always a single byte, so every header is exactly two bytes and no value
     * can be framed above 255 bytes.
     */
    public static int getLenSize(byte[] data, int offset) { return 1; }
    
    /**
     * Reads the byte after the tag and masks it to 0..255, so bytes 85 6A at offset give 106. The
     * caller must make sure offset + 1 is inside data.
     */
    public static int getLen(byte[] data, int offset) { return data[offset + 1] & 0xFF;}
    
    /**
     * Tag table shared by every command and object; values from 0x80 upward become negative Java
     * bytes.
     */
    public final static byte DATA_TAG_REQUESTORID = (byte) 0x80;
    public final static byte DATA_TAG_APDU_COMMAND = (byte) 0x81;
    public final static byte DATA_TAG_MAC = (byte) 0x82;
    public final static byte DATA_TAG_COMMAND = (byte) 0x83;
    public final static byte DATA_TAG_APDU_RESPONSE = (byte) 0x84;
    public final static byte DATA_TAG_RESPONSE = (byte) 0x85;
    public final static byte DATA_TAG_SW = (byte) 0x86;
    public final static byte DATA_SECURITY_INFO_TAG = (byte) 0x87;
    public final static byte DATA_TRANSACTION_COUNTER_TAG = (byte) 0x88;
    public final static byte DATA_TAG_NULL = (byte) 0x00;
    public final static byte DATA_TAG_USER_ROLE = (byte) 0x02;
    public final static byte DATA_TAG_USER_ACAUTHID = (byte) 0x03;
    public final static byte DATA_TAG_USER_REAUTHID = (byte) 0x04;
    public final static byte DATA_TAG_USER_ACP = (byte) 0x05;
    public final static byte DATA_TAG_USER_ACN = (byte) 0x06;
    public final static byte DATA_TAG_USER_POLICY_LIST = (byte) 0x07;
    public final static byte DATA_TAG_POLICY_TABLE_LEN = (byte) 0x09;
    public final static byte DATA_TAG_GENERIC_ERROR = (byte) 0xE0;
    public final static byte DATA_TAG_SYNCRO_ERROR = (byte) 0xE1;
    public final static byte DATA_TAG_OBJECT_ID = (byte) 0x01;
    public final static byte DATA_TAG_NAME = (byte) 0x08;
    public final static byte DATA_TAG_AUTHOBJECT_DATA = (byte) 0x0A;
    public final static byte DATA_TAG_SD_ID = (byte) 0x0B;
    public final static byte DATA_TAG_OBJECT_TAG = (byte) 0x0C;
    public final static byte DATA_TAG_OWNER_ID = (byte) 0x0D;
    public final static byte DATA_TAG_STATUS = (byte) 0x0E;
    public final static byte DATA_TAG_GPIO = (byte) 0x0F;
    public final static byte DATA_TAG_TELEMETRY = (byte) 0xE2;
    public final static byte DATA_TAG_LOG_INDEX = (byte) 0xE3;
    public final static byte DATA_TAG_DEVICE_ID = (byte) 0xE4;
    public final static byte DATA_TAG_SYSTEM_TIME = (byte) 0xE5;
    public final static byte DATA_TAG_USER_ID = (byte) 0xE6;
    public final static byte DATA_TAG_EXTENSION_OBJECT_ID = (byte) 0xE7;
    public final static byte DATA_TAG_TELEMETRY_SET = (byte) 0xE8;
    public final static byte DATA_TAG_BEARER = (byte) 0xE9;
    /**
     * Has the same byte as DATA_TAG_USER_ACP, so a lookup by tag cannot tell the two apart.
     */
    public final static byte DATA_TAG_ACP = (byte) 0x05;
    public final static byte DATA_TAG_PULSE = (byte) 0x15;
    public final static byte DATA_TAG_DOOR_RESTORE_LAST_OUTPUT = (byte) 0x16;
    /**
     * 0x90 and 0x91 are also DATA_TAG_ETHERNET_MAC_ADDRESS and DATA_TAG_IP_ADDRESS; the byte alone
     * does not say which one is meant.
     */
    public final static byte DATA_TAG_RAO_KIC = (byte) 0x90;
    public final static byte DATA_TAG_RAO_KID = (byte) 0x91;
    public final static byte DATA_TAG_DOOR_MODE = (byte) 0x10;
    public final static byte DATA_TAG_DOOR_INITIAL_CONFIGURATION = (byte) 0x11;
    public final static byte DATA_TAG_DOOR_COMMAND = (byte) 0x13;
    public final static byte DATA_TAG_DOOR_SECURITY = (byte) 0x14;
    /**
     * Has the same byte as DATA_TAG_PULSE.
     */
    public final static byte DATA_TAG_DOOR_TIME = (byte) 0x15;
    public final static byte DATA_TAG_PIN_MAX_RETRIES = (byte) 0x2A;
    public final static byte DATA_TAG_PIN_RETRIES = (byte) 0x2B;
    public final static byte DATA_TAG_MIN_PIN_LEN = (byte) 0x2C;
    public final static byte DATA_TAG_PIN_DATA = (byte) 0x2E;
    public final static byte DATA_TAG_NEW_PIN_DATA = (byte) 0x2F;
    public final static byte DATA_TAG_POLICYA = (byte) 0x40;
    public final static byte DATA_TAG_POLICY_START = (byte) 0x41;
    public final static byte DATA_TAG_POLICY_END = (byte) 0x42;
    public final static byte DATA_TAG_REG_RECORD = (byte) 0x4A;
    public final static byte DATA_TAG_LOG_ENTRY = (byte) 0x50;
    public final static byte DATA_TAG_BEACON_OBJECT_ID = (byte) 0x56;
    public final static byte DATA_TAG_BEACON_EID_LIST = (byte) 0x57;
    public final static byte DATA_TAG_BEACON_ID_KEY = (byte) 0x58;
    public final static byte DATA_TAG_BEACON_MODE = (byte) 0x59;
    public final static byte DATA_TAG_BEACON_K = (byte) 0x5A;
    public final static byte DATA_TAG_BEACON_COUNTER = (byte) 0x5B;
    public final static byte DATA_TAG_BEACON_IDENTIFIER = (byte) 0x5D;
    public final static byte DATA_TAG_BEACON_CROSS_TIME = (byte) 0x5E;
    public final static byte DATA_TAG_BEACON_EID = (byte) 0x5F;
    public final static byte DATA_TAG_MSL = (byte) 0x60;
    public final static byte DATA_TAG_ALGO = (byte) 0x61;
    public final static byte DATA_TAG_INPUT_OBJECT_ID_LIST = (byte) 0x65;
    public final static byte DATA_TAG_FUNCTION = (byte) 0x66;
    public final static byte DATA_TAG_OUTPUT_GPIO_LIST = (byte) 0x67;
    public final static byte DATA_TAG_STATE_TRANSITION_FUNCTION = (byte) 0x68;
    public final static byte DATA_TAG_OUTPUT_FUNCTION = (byte) 0x69;
    public final static byte DATA_TAG_ON_DELAY = (byte) 0x6A;
    public final static byte DATA_TAG_OFF_DELAY = (byte) 0x6B;
    public final static byte DATA_TAG_INPUT_WIRE_LIST = (byte) 0x6C;
    public final static byte DATA_TAG_STATE_WAITING_TABLE = (byte) 0x6D;
    public final static byte DATA_TAG_TIME_RESET_OBJECT_ID = (byte) 0x6E;
    public final static byte DATA_TAG_LOG_EVENT = (byte) 0x6F;
    public final static byte DATA_TAG_SENSOR_TYPE= (byte) 0x70;
    public final static byte DATA_TAG_SENSOR_LOW_THRESHOLD = (byte) 0x71;
    public final static byte DATA_TAG_SENSOR_HIGH_THRESHOLD = (byte) 0x72;
    public final static byte DATA_TAG_SENSOR_EVENT = (byte) 0x74;
    public final static byte DATA_TAG_SYSTEM_PING = (byte) 0x3B;
    public final static byte DATA_TAG_SYSTEM_START_SEQ = (byte) 0xA0;
    public final static byte DATA_TAG_HW_VER = (byte) 0xA1;
    public final static byte DATA_TAG_OS_VER = (byte) 0xA2;
    public final static byte DATA_TAG_APP_VER = (byte) 0xA3;
    public final static byte DATA_TAG_APP_PACK = (byte) 0xA4;
    public final static byte DATA_TAG_ETHERNET_MAC_ADDRESS = (byte) 0x90;
    public final static byte DATA_TAG_IP_ADDRESS = (byte) 0x91;
    public final static byte DATA_TAG_ETHERNET_SUBNET_MASK = (byte) 0x92;
    public final static byte DATA_TAG_ETHERNET_GATEWAY = (byte) 0x93;
    public final static byte DATA_TAG_ETHERNET_DNS_SERVER_IP = (byte) 0x94;
    public final static byte DATA_TAG_ETHERNET_DHCP_MODE = (byte) 0x95;
    public final static byte DATA_TAG_ETHERNET_STATUS = (byte) 0x96;
    public final static byte DATA_TAG_PORT_NUM = (byte) 0x97;
    public final static byte DATA_TAG_SSID = (byte) 0x98;
    public final static byte DATA_TAG_PASSWORD = (byte) 0x99;
    public final static byte DATA_BATTERY_DATA = (byte) 0x1A;
    public final static byte DATA_MQTT_STATUS = (byte) 0x1B;
}
