/*
 * Mirrors one beacon object held on a device as hex strings copied from the device's responses;
 * setters edit these strings locally and only update writes them back. Each device call builds an
 * Apdu carrying the object id as a TLV, runs it through Command.execute against an
 * expected-response pattern, and reads values by tag through Command.getResponse. Both
 * constructors end in syncroFields, so a new instance holds the device's current values, and the
 * constructor without an id first asks the device to create the object and uses the id it returns.
 * The identity key and the counter are sent straight to the device and are not kept in any field.
 */
package com.sdk;

import java.io.IOException;
import java.io.Serializable;

public class Beacon implements Serializable {      
    
    private static final int MAX_NAME_SIZE = 32;  // name length in bytes, hex-coded as twice as many chars
    
    /**
     * Status values as two hex digits, stored and sent as text just like the status field.
     */
    public static final String SE_BEACON_ENABLED = "AA";
    public static final String SE_BEACON_DISABLED = "55";
    /**
     * Object-tag value that syncroFields requires in the read response; any other value raises
     * ObjectException with reason 1.
     */
    public static final String TAG = "000B";    
    public static final String SE_BEACON_MODE_EID = "01";
    public static final String SE_NULL_BEACON_ID = "FFFFFFFE";
    
    /**
     * Every field holds hex text, two digits per value byte.
     */
    private String objectId;
    private String securityDomainID;
    private String status;             // disabled (55) or enabled (AA)
    private String name;               
    private String mode;               // EID mode -> 01h
    private String beaconId;
    private String k;
    private String crossTime;
    
    /**
     * Reads the object named by objectId and overwrites every field with the device's values, so
     * objectId must be set before this is called. The requester is handed to Command for the call.
     */
    public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException {         
        
        Command c = new Command();
        
        // Response pattern as hex text: each part is an Atlv tag printed as two digits, a length
        // byte, then '?' characters at two per value byte, e.g. DATA_TAG_OBJECT_ID, 04, and eight
        // '?'. 86029000 is a DATA_TAG_SW element whose two value bytes are fixed.
        String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE)
                + "6A"
                + String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08" + "????????????????"                
                + String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "54"        
                + String.format("%02X", Atlv.DATA_TAG_OBJECT_TAG) + "02" + "????"
                + String.format("%02X", Atlv.DATA_TAG_OBJECT_ID) + "04" + "????????"                
                + String.format("%02X", Atlv.DATA_TAG_SD_ID) + "04" + "????????"                  
                + String.format("%02X", Atlv.DATA_TAG_STATUS) + "01" + "??"
                + String.format("%02X", Atlv.DATA_TAG_BEACON_MODE) + "01" + "??"
                + String.format("%02X", Atlv.DATA_TAG_BEACON_K) + "01" + "??"
                + String.format("%02X", Atlv.DATA_TAG_BEACON_CROSS_TIME) + "01" + "??"
                + String.format("%02X", Atlv.DATA_TAG_BEACON_IDENTIFIER) + "10" + "????????????????????????????????"                     
                + String.format("%02X", Atlv.DATA_TAG_NAME) + "20" + "????????????????????????????????????????????????????????????????"
                + "86029000"
                + String.format("%02X", Atlv.DATA_TAG_MAC) + "08" + "????????????????";
          
        Apdu apdu = new Apdu("ACA30000");
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);        
        c.description = "Syncronizing Beacon Object:: " + objectId;        
        c.requester = requester;        
        
        c.execute(apdu.toString(), expectedRes);
                        
        // The tag is checked before anything is copied, so a mismatch leaves every field as it
        // was. compareTo returns 0 only when the text is an exact, case-sensitive match for 000B.
        String tag = c.getResponse(Atlv.DATA_TAG_OBJECT_TAG);
        if (0 != tag.compareTo(TAG)) {
            ObjectException e = new ObjectException();
            e.reason = 1;
            throw e;
        }

        // objectId is also taken from the response, so the local id follows what the device
        // reports.
        objectId = c.getResponse(Atlv.DATA_TAG_OBJECT_ID);        
        securityDomainID = c.getResponse(Atlv.DATA_TAG_SD_ID);
        status = c.getResponse(Atlv.DATA_TAG_STATUS);
        // name stays hex-encoded here; getName decodes it on the way out.
        name = c.getResponse(Atlv.DATA_TAG_NAME);        
        mode = c.getResponse(Atlv.DATA_TAG_BEACON_MODE);
        k = c.getResponse(Atlv.DATA_TAG_BEACON_K);
        beaconId = c.getResponse(Atlv.DATA_TAG_BEACON_IDENTIFIER);
        crossTime = c.getResponse(Atlv.DATA_TAG_BEACON_CROSS_TIME);
    }
    
    public Beacon(User requester) throws CommandErrorException, ObjectException, IOException {

        Command c = new Command();                
        Apdu apduObject = new Apdu("ACA00B00");
        // The creation response carries only the counter, a new object id, the DATA_TAG_SW element
        // and the MAC, so a second read is needed to fill the other fields.
        String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "20"
                + String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08" + "????????????????"                
                + String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "0A"                        
                + String.format("%02X", Atlv.DATA_TAG_OBJECT_ID) + "04" + "????????"
                + "86029000"
                + String.format("%02X", Atlv.DATA_TAG_MAC) + "08" + "????????????????";
        
        c.description = "Create Beacon";
        c.requester = requester;        
        c.execute(apduObject.toString(), expectedRes);
            
        // syncroFields needs the id returned here, and it runs a separate read command on that id.
        objectId = c.getResponse(Atlv.DATA_TAG_OBJECT_ID);
        syncroFields(requester);   
        Logger.detail("Created Beacon with ObjecID: " + objectId);
        
    }
    
    /**
     * Binds to an existing object without creating one. The argument is stored as objectId, not in
     * the beaconId field.
     */
    public Beacon(User requester, final String beaconId) throws CommandErrorException, ObjectException, IOException {                
            
            this.objectId = beaconId;                
            syncroFields(requester);            
            Logger.detail("Created Local Beacon object with ObjecID: " + objectId);
    }
    
    public String getObjectId() { return objectId; }
    /**
     * Only the name is decoded, through Util; every other getter returns raw hex.
     */
    public String getName() { return Util.hexStringtoAscii(name); }    
    public String getSecurityDomain() { return securityDomainID; }    
    public String getMode() { return mode; }    
    public String getRotationExponent() { return k; }    
    public String getStatus() { return status; }    
    public String getBeaconId() { return beaconId; }    
    public String getCrossTime() { return crossTime; }    
    
    /**
     * Writes all local fields back in one command. Each substring cuts a field to its wire size
     * and throws StringIndexOutOfBoundsException if the field is shorter, e.g. a beaconId under 32
     * hex digits.
     */
    public void update(User requester) throws CommandErrorException, ObjectException, IOException {
        Command c = new Command();
            
        Apdu apdu = new Apdu("ACA10B00");
        {            
            apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
            apdu.addTlv(Atlv.DATA_TAG_STATUS, status.substring(0,2)); 
            // MAX_NAME_SIZE*2 is 64 hex digits, which is 32 bytes.
            apdu.addTlv(Atlv.DATA_TAG_NAME, name.substring(0, MAX_NAME_SIZE*2));                            
            apdu.addTlv(Atlv.DATA_TAG_BEACON_MODE, mode.substring(0,2));
            apdu.addTlv(Atlv.DATA_TAG_BEACON_K, k.substring(0,2));
            apdu.addTlv(Atlv.DATA_TAG_BEACON_CROSS_TIME, crossTime.substring(0,2));
            apdu.addTlv(Atlv.DATA_TAG_BEACON_IDENTIFIER, beaconId.substring(0,32));
        }
        // The command only checks for success and reads nothing back; call syncroFields to see
        // what the device stored.
        String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
        c.description = "Update Beacon Object";
        c.requester = requester;
        String apduString = apdu.toString();
        c.execute(apduString, expectedRes);
    }
    
    /**
     * Sends a 16-byte key, given as 32 hex digits, directly to the device. Any other length throws
     * CommandErrorException before any command is built.
     */
    public void setIdentityKey(User requester, String identityKey) throws CommandErrorException, ObjectException, IOException {

            Command c = new Command();
            
            if (32 != identityKey.length()) {
                throw new CommandErrorException();
            }
            
            Apdu apdu = new Apdu("ACA10B00");
            {                
                apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
                // After the length check, this substring is the whole key.
                apdu.addTlv(Atlv.DATA_TAG_BEACON_ID_KEY, identityKey.substring(0,32));                
            }
            String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
            
            c.description = "Set Identity Key";
            c.requester = requester;
                        
            String apduString = apdu.toString();
            c.execute(apduString, expectedRes);
    }
    
    /**
     * Works the same way as setIdentityKey, for a 4-byte counter given as exactly 8 hex digits.
     */
    public void setCounter(User requester, String counter) throws CommandErrorException, ObjectException, IOException {

            Command c = new Command();            
            if (8 != counter.length()) {
                throw new CommandErrorException();
            }
            
            Apdu apdu = new Apdu("ACA10B00");
            {                
                apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
                apdu.addTlv(Atlv.DATA_TAG_BEACON_COUNTER, counter.substring(0,8));                
            }
            String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
            
            c.description = "Set Counter";
            c.requester = requester;
            
            String apduString = apdu.toString();
            c.execute(apduString, expectedRes);
    }
    
    /**
     * These setters change only local state, and nothing reaches the device until update. Each one
     * cuts its value to the wire size, so a shorter value such as "A" throws
     * StringIndexOutOfBoundsException.
     */
    public void setStatus(String value) { status = value.substring(0,2); }    
    /**
     * Converts text to hex through Util with the 32-byte limit; update later sends the first 64
     * hex digits.
     */
    public void setName(String value) { name = Util.stringToHexAscii(value, MAX_NAME_SIZE); }
    public void setMode(String value) { mode = value.substring(0,2); }
    /**
     * 32 hex digits match the 0x10-byte identifier in the read pattern.
     */
    public void setBeaconId(String value) { beaconId = value.substring(0,32); }
    public void setRotationExponent(String value) { k = value.substring(0,2); }
    public void setCrossTime(String value) { crossTime = value.substring(0,2); }        
                
    /**
     * Only the device object is deleted; this instance keeps its objectId and fields afterwards.
     */
    public void delete(User requester) throws CommandErrorException, ObjectException, IOException {

            Command c = new Command();
            Apdu apdu = new Apdu("ACA20000");
            {
                apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
            }

            // Build Expected Response String
            String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;            
            
            c.description = "Delete Beacon ";
            c.requester = requester;            
            String apduString = apdu.toString();
            c.execute(apduString, expectedRes);            
    }
}
