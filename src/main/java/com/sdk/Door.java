package com.sdk;

import java.io.IOException;
import java.io.Serializable;

/**
 * Local copy of a door object held by the Secure Element. Every field is a hex string as the SE
 * returns it. Setters change only this copy: update() writes it to the SE, and syncroFields()
 * overwrites it from the SE.
 */
public class Door implements Serializable {

    private String objectId;
    private String securityDomainID;
    private String name;
    private String status;
    private String gpioId;
    private String security;
    private String time;
    private String mode;
    private String initial_status;
    private String lastOutputValue;
    private String beaconId;
    private String deviceExtensionId;
    private String restoreLastOutputValue;


    /**
     * Name length in characters. As hex this is 64 digits, the length that update() slices from
     * name.
     */
    private static final int MAX_NAME_SIZE = 32; /* used to trnasform Strings in HexStrings */


    // STATUS (TLV:0E)
    public final static String SE_DOOR_ENABLED = "AA";
    public final static String SE_DOOR_DIASABLED = "55";

    // SMPTag
    public final static String TAG = "0003";

    // Initial Status (TLV:11) and LastOutputValue(TLV:E2)
    public final static String SE_DOOR_STATUS_LOW = "00000000";
    public final static String SE_DOOR_STATUS_HIGH = "00000001";

    // MODE (TLV:10)
    public final static String SE_DOOR_MODE_ON_OFF = "01";
    public final static String SE_DOOR_MODE_PULSE = "02";
    public final static String SE_DOOR_MODE_TOGGLE = "03";

    // SECURITY (TLV:14)
    public final static String SE_DOOR_SECURITY_PIN = "01";
    public final static String SE_DOOR_SECURITY_NO_PIN = "02";
    public final static String SE_DOOR_SECURITY_FINGERPRINT = "03";
    /**
     * Each _EID code is its plain code with the 0x80 bit set.
     */
    public final static String SE_DOOR_SECURITY_PIN_EID = "81";
    public final static String SE_DOOR_SECURITY_NO_PIN_EID = "82";
    public final static String SE_DOOR_SECURITY_FINGERPRINT_EID = "83";

    // GPIO ID (TLV:0F)
    public final static String SE_DOOR_VOID_GPIOID = "FF";


    // Door commands (TLV:13)
    public final static String DOOR_COMMAND_SWITCH_ON = "01";
    public final static String DOOR_COMMAND_SWITCH_OFF = "02";
    public final static String DOOR_COMMAND_PULSE = "03";

    // Initial TIME For the time position
    public final static String SE_DOOR_INITIAL_TIME = "03E8";

    // GPIO ID Possible For the gpio pos TLV:0F
    // Standard GPIOS
    public final static String SE_GPIO_0 = "00";
    public final static String SE_GPIO_1 = "01";
    public final static String SE_GPIO_2 = "02";
    public final static String SE_GPIO_3 = "03";
    public final static String SE_GPIO_4 = "04";
    public final static String SE_GPIO_5 = "05";
    public final static String SE_GPIO_6 = "06";
    public final static String SE_GPIO_7 = "07";

    // Virtual GPIO - PIN Door, Expansion devices
    public final static String SE_VIRTUAL_GPIO_0 = "80";
    public final static String SE_VIRTUAL_GPIO_1 = "81";
    public final static String SE_VIRTUAL_GPIO_2 = "82";
    public final static String SE_VIRTUAL_GPIO_3 = "83";
    public final static String SE_VIRTUAL_GPIO_4 = "84";
    public final static String SE_VIRTUAL_GPIO_5 = "85";
    public final static String SE_VIRTUAL_GPIO_6 = "86";
    public final static String SE_VIRTUAL_GPIO_7 = "87";
    public final static String SE_VIRTUAL_GPIO_8 = "88";
    public final static String SE_VIRTUAL_GPIO_9 = "89";
    public final static String SE_VIRTUAL_GPIO_10 = "8A";
    public final static String SE_VIRTUAL_GPIO_11 = "8B";
    public final static String SE_VIRTUAL_GPIO_12 = "8C";
    public final static String SE_VIRTUAL_GPIO_13 = "8D";
    public final static String SE_VIRTUAL_GPIO_14 = "8E";
    public final static String SE_VIRTUAL_GPIO_15 = "8F";


    //RESTORE LAST OUTPUT VALUE - TLV:16
    public final static String SE_DOOR_RESTORE_LAST_OUTPUT_VALUE_FALSE = "00";
    public final static String SE_DOOR_RESTORE_LAST_OUTPUT_VALUE_TRUE = "01";


    /*
     * Utility function to syncronize SecureElement and Java values.
     *
     */
    public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException {
        /*
         * get local Door parameters from Secure Element
         */

        Command cmd = new Command();

        // Each '?' stands for one hex digit, so the count of '?' is twice the length byte before
        // it: "08" carries 16, "20" carries 64. DATA_TAG_RESPONSE is negative as a byte, but
        // %X prints a negative byte as its unsigned 8-bit form, so the prefix is still "85".
        String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE)
                + "74"

                + String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08????????????????"
                + String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "5E"

                + String.format("%02X", Atlv.DATA_TAG_OBJECT_TAG) + "02????"
                + String.format("%02X", Atlv.DATA_TAG_OBJECT_ID) + "04????????"
                + String.format("%02X", Atlv.DATA_TAG_SD_ID) + "04????????"
                + String.format("%02X", Atlv.DATA_TAG_EXTENSION_OBJECT_ID) + "04????????"

                + String.format("%02X", Atlv.DATA_TAG_STATUS) + "01??"
                + String.format("%02X", Atlv.DATA_TAG_DOOR_MODE) + "01??"
                + String.format("%02X", Atlv.DATA_TAG_DOOR_INITIAL_CONFIGURATION) + "01??"
                + String.format("%02X", Atlv.DATA_TAG_GPIO) + "01??"
                + String.format("%02X", Atlv.DATA_TAG_DOOR_SECURITY) + "01??"
                + String.format("%02X", Atlv.DATA_TAG_DOOR_TIME) + "02????"
                + String.format("%02X", Atlv.DATA_TAG_BEACON_OBJECT_ID) + "04????????"
                + String.format("%02X", Atlv.DATA_TAG_TELEMETRY) + "04????????"

                + String.format("%02X", Atlv.DATA_TAG_DOOR_RESTORE_LAST_OUTPUT) + "01??"
                + String.format("%02X", Atlv.DATA_TAG_NAME) + "20????????????????????????????????????????????????????????????????"

                + "86029000"

                + String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";

	    /* 2) Creation of the commandString*/
        Apdu apdu = new Apdu("ACA30000");
        // objectId must be non-null and hold the id of an existing object, because the request is
        // addressed by it alone.
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);

        cmd.description = "Syncronizing Door Object:: " + objectId;
        cmd.requester = requester;

        cmd.execute(apdu.toString(), expectedRes);

        String doorTag = cmd.getResponse(Atlv.DATA_TAG_OBJECT_TAG);

        // A tag other than "0003" means the object id does not belong to a door. The method throws
        // with reason 1 before any field is assigned, so the cached values stay as they were.
        if(0 != doorTag.compareTo(TAG)) {
            ObjectException exception = new ObjectException();
            exception.reason = 1;
            throw exception;
        }

        // objectId is overwritten with the id echoed by the SE, not kept from the request.
        objectId = cmd.getResponse(Atlv.DATA_TAG_OBJECT_ID);
        securityDomainID = cmd.getResponse(Atlv.DATA_TAG_SD_ID);
        status = cmd.getResponse(Atlv.DATA_TAG_STATUS);
        // The name stays hex-encoded here. getName() decodes it to ASCII.
        name = cmd.getResponse(Atlv.DATA_TAG_NAME);
        mode = cmd.getResponse(Atlv.DATA_TAG_DOOR_MODE);
        gpioId = cmd.getResponse(Atlv.DATA_TAG_GPIO);
        initial_status = cmd.getResponse(Atlv.DATA_TAG_DOOR_INITIAL_CONFIGURATION);
        security = cmd.getResponse(Atlv.DATA_TAG_DOOR_SECURITY);
        time = cmd.getResponse(Atlv.DATA_TAG_DOOR_TIME);
        beaconId = cmd.getResponse(Atlv.DATA_TAG_BEACON_OBJECT_ID);
        deviceExtensionId = cmd.getResponse(Atlv.DATA_TAG_EXTENSION_OBJECT_ID);
        lastOutputValue = cmd.getResponse(Atlv.DATA_TAG_TELEMETRY);
        restoreLastOutputValue = cmd.getResponse(Atlv.DATA_TAG_DOOR_RESTORE_LAST_OUTPUT);

    }

    /**
     * Create a new object.
     *
     * @param requester the user that invokes the command.
     * @throws CommandErrorException if the R-APDU status returned by the SE is different from "9000".
     * @throws ObjectException       if the syncro  of objects returns wrong SMPTAG
     * @throws IOException           if an I/O error occurs while sending the C-APDU command.
     */
    public Door(User requester) throws CommandErrorException, ObjectException, IOException {

		/* 1) Declaration of the Apdu object */
        Command cmd = new Command();

		/* 2) Creation of the commandString*/
        Apdu apduObject = new Apdu("ACA00300");

		/* 3) Expected Response */
        String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE)
                + "20"
                + String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08????????????????"
                + String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "0A"
                + String.format("%02X", Atlv.DATA_TAG_OBJECT_ID) + "04????????"
                + "86029000"
                + String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";

        cmd.description = "Create Door";
        cmd.requester = requester;

        cmd.execute(apduObject.toString(), expectedRes);

        // Tag 0x01 of the create response holds the id assigned by the SE.
        objectId = cmd.getResponse(Atlv.DATA_TAG_OBJECT_ID);

        // The create response only carries the new object id. This read fills every other field,
        // and without it update() would fail on null fields.
        syncroFields(requester);

        Logger.detail("Created Door with ObjecID: " + objectId);

    }

    /**
     * Get an object.
     *
     * @param requester the user that invokes the command.
     * @param objectId  the object id
     * @throws CommandErrorException if the R-APDU status returned by the SE is different from "9000".
     * @throws ObjectException       if the syncro  of objects returns wrong SMPTAG
     * @throws IOException           if an I/O error occurs while sending the C-APDU command.
     */
    public Door(User requester, String objectId) throws CommandErrorException, ObjectException, IOException {
        // The id must be set before syncroFields, because the sync request is addressed by it.
        this.objectId = objectId;
        syncroFields(requester);
        Logger.detail("Created Local Door objct with ObjecID: " + this.objectId);
    }

    /**
     * Return object id.
     *
     * @return the object id.
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * Returns the name of the Door.
     *
     * @return the name of the Door in ASCII string format
     */
    public String getName() {
        // The stored name is hex, so this returns its ASCII decoding, not the raw field.
        return Util.hexStringtoAscii(this.name);
    }


    /**
     * Returns the security domain ID value (this is returned by SE with SyncroFields)
     *
     * @return the security domain ID (syncronized with SE) of the Door
     */
    public String getSecurityDomain() {
        return this.securityDomainID;
    }

    /**
     * Returns the GPIO ID of the Door.
     * (this is returned by SE with SyncroFields)
     *
     * @return the GPIO ID of the Door
     */
    public String getGpioId() {
        return gpioId;
    }

    /**
     * Returns the type of security of the Door.
     * (this is returned by SE with SyncroFields)
     *
     * @return the type of security of the Door
     */
    public String getSecurity() {
        return security;
    }

    /**
     * Returns the pulse duration of the Door.
     * (this is returned by SE with SyncroFields)
     *
     * @return the Pulse duration
     */
    public String getPulseDuration() {
        return time;
    }

    /**
     * Returns the mode of the Door.
     * (this is returned by SE with SyncroFields)
     *
     * @return Mode of the Door
     */
    public String getMode() {
        return mode;
    }

    /**
     * Returns the Status of the Door.
     * (this is returned by SE with SyncroFields)
     *
     * @return Status of the Door
     */
    public String getStatus() {
        return status;
    }

    /**
     * Returns the initial Output Value for the Door.
     * (this is returned by SE with SyncroFields)
     *
     * @return Initial Output Value of the Door
     */
    public String getInitialOutputValue() {
        return initial_status;
    }

    /**
     * Returns the Last Output Value to the Door.
     * (this is returned by SE with SyncroFields)
     *
     * @return Last Output Value of the Door
     */
    public String getLastOutputValue() {
        return lastOutputValue;
    }

    /**
     * Returns the Last Restore Output Value for the Door.
     * (this is returned by SE with SyncroFields)
     *
     * @return Restore Last Output Value of the Door
     */
    public String getRestoreLastOutputValue() {
        return restoreLastOutputValue;
    }

    /**
     * Returns the Beacon ID of the Door.
     * (this is returned by SE with SyncroFields)
     *
     * @return the beacon ID of the Door
     */
    public String getBeaconId() {
        return beaconId;
    }

    /**
     * Returns the Device Extension ID of the Door.
     * (this is returned by SE with SyncroFields)
     *
     * @return the Device Extension ID of the Door
     */
    public String getDeviceExtensionId() {
        return deviceExtensionId;
    }


    /**
     * Updates the object.
     *
     * @param requester the user that invokes the command.
     * @throws CommandErrorException if the R-APDU status returned by the SE is different from "9000".
     * @throws ObjectException       if the syncro  of objects returns wrong SMPTAG
     * @throws IOException           if an I/O error occurs while sending the C-APDU command.
     */
    public void update(User requester) throws CommandErrorException, ObjectException, IOException {
		/* 1) Declaration of the Apdu object */
        Command cmd = new Command();
		/* 2) Creation of the commandString*/
        Apdu apdu = new Apdu("ACA10300");
        // Every field used below must already hold at least the length sliced here. A null field
        // (one the SE never returned) throws NullPointerException, and a short one throws
        // StringIndexOutOfBoundsException, before anything is sent. lastOutputValue is not part of
        // the update, and the local fields are not re-read afterwards.
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);

        apdu.addTlv(Atlv.DATA_TAG_STATUS, status.substring(0, 2));
        // The name is held as hex, so 64 hex digits are 32 bytes. That matches MAX_NAME_SIZE and
        // the 0x20 length of tag 0x08 in the sync response. A shorter name throws
        // StringIndexOutOfBoundsException.
        apdu.addTlv(Atlv.DATA_TAG_NAME, name.substring(0, 64));
        apdu.addTlv(Atlv.DATA_TAG_GPIO, gpioId.substring(0, 2));
        apdu.addTlv(Atlv.DATA_TAG_DOOR_SECURITY, security.substring(0, 2));
        apdu.addTlv(Atlv.DATA_TAG_DOOR_TIME, time.substring(0, 4));
        apdu.addTlv(Atlv.DATA_TAG_DOOR_INITIAL_CONFIGURATION, initial_status.substring(0, 2));
        apdu.addTlv(Atlv.DATA_TAG_DOOR_MODE, mode.substring(0, 2));
        apdu.addTlv(Atlv.DATA_TAG_BEACON_OBJECT_ID, beaconId.substring(0, 8));
        apdu.addTlv(Atlv.DATA_TAG_EXTENSION_OBJECT_ID, deviceExtensionId.substring(0, 8));
        apdu.addTlv(Atlv.DATA_TAG_DOOR_RESTORE_LAST_OUTPUT, restoreLastOutputValue.substring(0, 2));

		/* 3) Expected Response */
        String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;

        cmd.description = "Update Door Object";
        cmd.requester = requester;

        String apduData = apdu.toString();
        cmd.execute(apduData, expectedRes);
    }


    /**
     * Sets Status of Door.
     * WARNING: This function does not perform the syncro of the features.
     *
     * @param value string representing Status.
     */
    public void setStatus(String value) {
        // Only the first two hex digits are kept, so shorter input throws. The change is local
        // until update() is called.
        status = value.substring(0, 2);
    }

    /**
     * Sets Name of Door.
     * Max lenght 32 characters
     *
     * @param value string representing Name of Door
     */
    public void setName(String value) {
        // The name is converted to hex here. update() later requires at least 64 hex digits from
        // the result.
        name = Util.stringToHexAscii(value, MAX_NAME_SIZE);
    }

    /**
     * Sets GPIO ID of Door.
     *
     * @param value string representing GPIO ID of Door.
     */
    public void setGpioId(String value) {
        gpioId = value.substring(0, 2);
    }

    /**
     * Sets GPIO ID of Door.
     *
     * @param value Integer representing GPIO ID of Door
     */
    public void setGpioId(int value) {
        // %02X sets only a minimum width. 256 formats as "100", and update() then sends "10". -1
        // formats as "FFFFFFFF", and update() sends "FF".
        gpioId = String.format("%02X", value);
    }

    /**
     * Sets Security of Door.
     *
     * @param value string representing Security of Door..
     * @see Door#SE_DOOR_SECURITY_PIN Door#SE_DOOR_SECURITY_NO_PIN Door#SE_DOOR_SECURITY_FINGERPRINT
     */
    public void setSecurity(String value) {
        // Keeps the first two hex digits. The _EID codes differ from the plain ones only by the
        // 0x80 bit, as in 0x01 and 0x81.
        security = value.substring(0, 2);
    }


    /**
     * Sets Pulse Duration of Door..
     *
     * @param value string PulseDuration.
     */
    public void setPulseDuration(String value) {
        // Keeps the first four hex digits, which is the 2-byte length of tag 0x15. Shorter input
        // throws.
        time = value.substring(0, 4);
    }

    /**
     * Sets Pulse Duration of Door..
     *
     * @param value Integer PulseDuration.
     */
    public void setPulseDuration(int value) {
        // 1000 formats as "03E8", the same as SE_DOOR_INITIAL_TIME. Values above 0xFFFF produce
        // more than 4 digits: 65536 gives "10000", and update() sends only "1000".
        time = String.format("%04X", value);
    }

    /**
     * Sets InitialOutputValue of Door..
     *
     * @param value string represeting Initial Status
     */
    public void setInitialOutputValue(String value) {
        // keep only the last byte of the value
        int x = value.length() - 2;
        // Unlike the other setters, this keeps the last two hex digits, not the first two.
        // SE_DOOR_STATUS_HIGH "00000001" becomes "01", matching the 1-byte tag 0x11. A value
        // shorter than 2 characters gives a negative start index and throws.
        initial_status = value.substring(x, x + 2);
    }


    /**
     * Sets Mode of Door..
     *
     * @param value string represeting Mode
     * @see Door#SE_DOOR_MODE_PULSE Door#SE_DOOR_MODE_ON_OFF and #SE_DOOR_MODE_TOGGLE
     */
    public void setMode(String value) {
        mode = value.substring(0, 2);
    }


    /**
     * Sets RestoreLastOutputValue of Door..
     *
     * @param value string represeting restoreLastOutputValue
     * @see Door#SE_DOOR_RESTORE_LAST_OUTPUT_VALUE_FALSE and #SE_DOOR_RESTORE_LAST_OUTPUT_VALUE_TRUE
     */
    public void setRestoreLastOuptutValue(String value) {
        restoreLastOutputValue = value.substring(0, 2);
    }


    /**
     * Sets Device Extension ID  of Door.
     *
     * @param value string representing DeviceExtension ID of Door.
     */
    public void setDeviceExtensionId(String value) {
        // Keeps the first eight hex digits, which is the 4-byte length of tag 0xE7. Shorter input
        // throws.
        deviceExtensionId = value.substring(0, 8);
    }

    /**
     * Sets Beacon ID  of Door.
     *
     * @param value string representing Beacon ID of Door.
     */
    public void setBeaconId(String value) {
        // Keeps the first eight hex digits, which is the 4-byte length of tag 0x56. Shorter input
        // throws.
        beaconId = value.substring(0, 8);
    }



    /**
     * Delete the object
     *
     * @param requester the user that invokes the command.
     * @throws CommandErrorException if the R-APDU status returned by the SE is different from "9000".
     * @throws ObjectException       if the syncro  of objects returns wrong SMPTAG
     * @throws IOException           if an I/O error occurs while sending the C-APDU command.
     */
    public void delete(User requester) throws CommandErrorException, ObjectException, IOException {
		/* 1) Declaration of the Apdu object */
        Command cmd = new Command();
		/* 2) Creation of the commandString*/
        Apdu apdu = new Apdu("ACA20000");
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
		/* 3) Expected Response */
        String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;

        cmd.description = "Delete Door ";
        cmd.requester = requester;

        String apduData = apdu.toString();
        cmd.execute(apduData, expectedRes);

    }


    /**
     * Output contact closure
     *
     * @param requester the user that invokes the command.
     * @param command   open contact closure mode (DOOR_COMMAND_SWITCH_ON,SWITCH_OFF,PULSE)
     * @return Last Output Value (0x00000000 -> 0x00000001)
     * @throws CommandErrorException if the R-APDU status returned by the SE is different from "9000".
     * @throws ObjectException       if the syncro  of objects returns wrong SMPTAG
     * @throws IOException           if an I/O error occurs while sending the C-APDU command.
     */
    public String setOutput(User requester, String command) throws CommandErrorException, ObjectException, IOException {
		/* 1) Declaration of the Apdu object */
        Command cmd = new Command();
        // When command has fewer than 2 characters, nothing is sent. "00000000" is returned and
        // lastOutputValue is left unchanged. A null command throws NullPointerException.
        String out = "00000000";
        if (2 <= command.length()) {
		
		/* 2) Creation of the commandString*/
            Apdu apdu = new Apdu("ACAD0000");
            apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
            // Only the first two characters of command are sent, so "01FF" acts as
            // DOOR_COMMAND_SWITCH_ON.
            apdu.addTlv(Atlv.DATA_TAG_DOOR_COMMAND, command.substring(0, 2));

            // 3) Expected Response
            String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE)
                    + "20"
                    + String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08????????????????"
                    + String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "0A"
                    + String.format("%02X", Atlv.DATA_TAG_TELEMETRY) + "04????????"
                    + "86029000"
                    + String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";

            cmd.description = "Trigger Door ";
            cmd.requester = requester;

            String apduData = apdu.toString();
            cmd.execute(apduData, expectedRes);

            // The cached output value is replaced by the one the SE reports after the command, not
            // derived from the command sent.
            lastOutputValue = cmd.getResponse(Atlv.DATA_TAG_TELEMETRY);
            out = lastOutputValue;
        }

        return out;

    }

    /**
     * Output contact closure
     *
     * @param requester the user that invokes the command.
     * @param command   open contact closure mode
     * @param eIDList   restric operation to selected eIDs
     * @return Last Output Value (0x00000000 -> 0x00000001)
     * @throws CommandErrorException if the R-APDU status returned by the SE is different from "9000".
     * @throws ObjectException       if the syncro  of objects returns wrong SMPTAG
     * @throws IOException           if an I/O error occurs while sending the C-APDU command.
     */
    public String setOutputEid(User requester, String command, String eIDList) throws CommandErrorException, ObjectException, IOException {
		/* 1) Declaration of the Apdu object */
        Command cmd = new Command();
        String out = "00000000";
        // Same guard as setOutput: a command under 2 characters sends nothing and returns
        // "00000000".
        if (2 <= command.length()) {
		
		/* 2) Creation of the commandString*/
            Apdu apdu = new Apdu("ACAD0000");
            apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
            apdu.addTlv(Atlv.DATA_TAG_DOOR_COMMAND, command.substring(0, 2));
            // eIDList goes into tag 0x57 unchanged, with no length or format trimming here.
            apdu.addTlv(Atlv.DATA_TAG_BEACON_EID_LIST, eIDList);

            // 3) Expected Response
            String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE)
                    + "20"
                    + String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08????????????????"
                    + String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "0A"
                    + String.format("%02X", Atlv.DATA_TAG_TELEMETRY) + "04????????"
                    + "86029000"
                    + String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";

            cmd.description = "Trigger Door ";
            cmd.requester = requester;

            String apduData = apdu.toString();
            cmd.execute(apduData, expectedRes);

            lastOutputValue = cmd.getResponse(Atlv.DATA_TAG_TELEMETRY);
            out = lastOutputValue;
        }

        return out;

    }

    /**
     * Output contact closure
     *
     * @param requester the user that invokes the command.
     * @param command   open contact closure mode
     * @param pin       enter PIN
     * @return Last Output Value (0x00000000 -> 0x00000001)
     * @throws CommandErrorException if the R-APDU status returned by the SE is different from "9000".
     * @throws ObjectException       if the syncro  of objects returns wrong SMPTAG
     * @throws IOException           if an I/O error occurs while sending the C-APDU command.
     */
    public String setOutput(User requester, String command, String pin) throws CommandErrorException, ObjectException, IOException {
		/* 1) Declaration of the Apdu object */
        Command cmd = new Command();
        String out = "00000000";
        // Same guard as setOutput: a command under 2 characters sends nothing and returns
        // "00000000".
        if (2 <= command.length()) {
		
		/* 2) Creation of the commandString*/
            Apdu apdu = new Apdu("ACAD0000");
            apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
            apdu.addTlv(Atlv.DATA_TAG_DOOR_COMMAND, command.substring(0, 2));
            // pin goes into tag 0x2E unchanged, with no length or format trimming here.
            apdu.addTlv(Atlv.DATA_TAG_PIN_DATA, pin);

            // 3) Expected Response
            String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE)
                    + "20"
                    + String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08????????????????"
                    + String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "0A"
                    + String.format("%02X", Atlv.DATA_TAG_TELEMETRY) + "04????????"
                    + "86029000"
                    + String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";

            cmd.description = "Trigger Door ";
            cmd.requester = requester;

            String apduData = apdu.toString();
            cmd.execute(apduData, expectedRes);

            lastOutputValue = cmd.getResponse(Atlv.DATA_TAG_TELEMETRY);
            out = lastOutputValue;
        }

        return out;

    }

    /**
     * Output contact closure
     *
     * @param requester the user that invokes the command.
     * @param command   open contact closure mode
     * @param pin       enter PIN
     * @param eIDList   restict by eID list
     * @return Last Output Value (0x00000000 -> 0x00000001)
     * @throws CommandErrorException if the R-APDU status returned by the SE is different from "9000".
     * @throws ObjectException       if the syncro  of objects returns wrong SMPTAG
     * @throws IOException           if an I/O error occurs while sending the C-APDU command.
     */
    public String setOutputEid(User requester, String command, String pin, String eIDList) throws CommandErrorException, ObjectException, IOException {
		/* 1) Declaration of the Apdu object */
        Command cmd = new Command();
        String out = "00000000";
        // Same guard as setOutput: a command under 2 characters sends nothing and returns
        // "00000000".
        if (2 <= command.length()) {
		
		/* 2) Creation of the commandString*/
            Apdu apdu = new Apdu("ACAD0000");
            apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
            apdu.addTlv(Atlv.DATA_TAG_DOOR_COMMAND, command.substring(0, 2));
            apdu.addTlv(Atlv.DATA_TAG_PIN_DATA, pin);
            // Both pin and eIDList are sent unchanged, after the command tag.
            apdu.addTlv(Atlv.DATA_TAG_BEACON_EID_LIST, eIDList);

            // 3) Expected Response
            String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE)
                    + "20"
                    + String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08????????????????"
                    + String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "0A"
                    + String.format("%02X", Atlv.DATA_TAG_TELEMETRY) + "04????????"
                    + "86029000"
                    + String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";

            cmd.description = "Trigger Door ";
            cmd.requester = requester;

            String apduData = apdu.toString();
            cmd.execute(apduData, expectedRes);

            lastOutputValue = cmd.getResponse(Atlv.DATA_TAG_TELEMETRY);
            out = lastOutputValue;
        }

        return out;

    }

    /**
     * Get the last known state
     *
     * @param requester the user that invokes the command.
     * @return Last Output Value (0x00000000 -> 0x00000001)
     * @throws CommandErrorException if the R-APDU status returned by the SE is different from "9000".
     * @throws ObjectException       if the syncro  of objects returns wrong SMPTAG
     * @throws IOException           if an I/O error occurs while sending the C-APDU command.
     */
    public String getOutput(User requester) throws CommandErrorException, ObjectException, IOException {
		/* 1) Declaration of the Apdu object */
        Command cmd = new Command();

		/* 2) Creation of the commandString*/
        Apdu apdu = new Apdu("ACAE0000");
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);

        // 3) Expected Response
        String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE)
                + "20"
                + String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08????????????????"
                + String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "0A"
                + String.format("%02X", Atlv.DATA_TAG_TELEMETRY) + "04????????"
                + "86029000"
                + String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";

        cmd.description = "Get GPIO Value";
        cmd.requester = requester;

        String apduData = apdu.toString();
        cmd.execute(apduData, expectedRes);

        // This refreshes the same cached value that the setOutput variants update, so
        // getLastOutputValue() reflects it afterwards.
        lastOutputValue = cmd.getResponse(Atlv.DATA_TAG_TELEMETRY);

        return lastOutputValue;
    }
}
