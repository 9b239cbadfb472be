package com.sdk;

import java.io.IOException;

/**
 * Local mirror of a Device Extender object on the SE. Fields hold hex strings taken from
 * responses. Setters only change local state until update() sends them.
 */
public class DeviceExtender {

    /**
     * Length of the extender name
     */
    private static final int MAX_NAME_SIZE = 32;

    /**
     * the OID of the Device Extender Object
     */
    private String objectId;

    private String securityDomainID;
    private String name;
    private String status;
    private String remoteUserId;
    private String remoteDeviceId;
    private RemoteAuthenticator raoObject;
    private String bearer;
    /**
     * DeviceExtender Status field indicating the device extender is enabled
     */
    public static final String SE_DEVICE_EXTENDER_ENABLED = "AA";
    /**
     * Device Extender Status field indicating the device extender is diasabled
     */
    public static final String SE_DEVICE_EXTENDER_DIASABLED = "55";
    /**
     * Specifies Ethernet flag for the Device Extender's Bearer field
     */
    public static final String SE_DEVICE_EXTENDER_BEARER_ETHERNET = "01";


    public static final String SE_DEVICE_EXTENDER_BEARER_RS485 = "03";

    public static final String TAG = "000E";

    public static final String SE_NULL_DEVICE_EXTENDER_OBJECT_ID   = "FFFFFFFE";
    /**
     * Causes the Java Device Extender object to synchronize its internal state with the real Device Extender on SE
     *
     * @param requester the user requesting the sync
     */

    public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException {
        Command command = new Command();


        // The 84 length of 0x52 (82) is the sum of its elements: 4+6+6+3+10+6+6+34+3, plus 4 for
        // 86029000. Wrapped with 88 and 82 (10 each), this gives the 85 length of 0x68 (104).
        String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "68" +
                String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08????????????????" +
                String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "52" +
                String.format("%02X", Atlv.DATA_TAG_OBJECT_TAG) + "02????" +
                String.format("%02X", Atlv.DATA_TAG_OBJECT_ID) + "04????????" +
                String.format("%02X", Atlv.DATA_TAG_SD_ID) + "04????????" +
                String.format("%02X", Atlv.DATA_TAG_STATUS) + "01??" +
                String.format("%02X", Atlv.DATA_TAG_DEVICE_ID) + "08????????????????" +
                String.format("%02X", Atlv.DATA_TAG_USER_REAUTHID) + "04????????" +
                String.format("%02X", Atlv.DATA_TAG_USER_ID) + "04????????" +
                String.format("%02X", Atlv.DATA_TAG_NAME) + "20????????????????????????????????????????????????????????????????" +
                String.format("%02X", Atlv.DATA_TAG_BEARER) + "01??" +
                "86029000" + String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";


        Apdu apdu = new Apdu("ACA30000");
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
        command.description = "Syncronizing Device Extender Object: " + objectId;
        command.requester = requester;
        command.execute(apdu.toString(), expectedRes);

        // Tag 0C must equal TAG, otherwise the object is not a Device Extender and reason 1 is
        // thrown.
        String deviceExtenderTag = command.getResponse(Atlv.DATA_TAG_OBJECT_TAG);
        if (0 != deviceExtenderTag.compareTo(TAG)) {
            ObjectException e = new ObjectException();
            e.reason = 1;
            throw e;
        } else {

            // objectId is overwritten with the value reported by the SE.
            objectId = command.getResponse(Atlv.DATA_TAG_OBJECT_ID);
            securityDomainID = command.getResponse(Atlv.DATA_TAG_SD_ID);
            status = command.getResponse(Atlv.DATA_TAG_STATUS);
            name = command.getResponse(Atlv.DATA_TAG_NAME);
            bearer = command.getResponse(Atlv.DATA_TAG_BEARER);

            remoteUserId = command.getResponse(Atlv.DATA_TAG_USER_ID);
            remoteDeviceId = command.getResponse(Atlv.DATA_TAG_DEVICE_ID);


            // raoObject gets the 04 object id. Both constructors set raoObject before syncing.
            if (null != raoObject)
                raoObject.setObjectID(command.getResponse(Atlv.DATA_TAG_USER_REAUTHID));


        }
    }
        /**
         * Constructor class for a device extender Object.
         * Creates the Device Extender object on Secure Engine, which defines its Object ID,
         * and synchronizes the local fields with it.
         * @param requester the user issuing the command
         * @param passPhrase pass phrase for the <code>RemoteAuthenticator</code> Object
         */
        public DeviceExtender(User requester, String passPhrase) throws CommandErrorException, ObjectException, IOException {

            // Order matters. The create command carries the derived keys 90/91. Keys are activated
            // only after execute returns, and fields are synced last under the new objectId.
            Command command = new Command();
            // requester.getDevice() must be non-null.
            raoObject = new RemoteAuthenticator(passPhrase, requester.getDevice().getDeviceId());

            Apdu apduObject = new Apdu("ACA00E00");
            apduObject.addTlv(Atlv.DATA_TAG_RAO_KIC, raoObject.getDerivedKic());
            apduObject.addTlv(Atlv.DATA_TAG_RAO_KID, raoObject.getDerivedKid());


            // 85 length 0x20 (32) = 88 08 (10) + 84 0A (12) + 82 08 (10). The 84 part is 01 04 (6)
            // plus 86029000 (4).
            String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "20" +
                    String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08????????????????" +
                    String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "0A" +
                    String.format("%02X", Atlv.DATA_TAG_OBJECT_ID) + "04????????" +
                    "86029000" + String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";

            command.description = "Create Device Extender";
            command.requester = requester;
            command.execute(apduObject.toString(), expectedRes);

            objectId = command.getResponse(Atlv.DATA_TAG_OBJECT_ID);
            raoObject.activateDerivedKeys();
            syncroFields(requester);
            Logger.detail("Created Device Extender with ObjecID: " + objectId);

        }

        /**
         * Constructor for a Device Extender object defined by its Object Id.
         *
         * @param requester the user issuing the command
         * @param oid       Object ID of the Device Extender object on Secure Engine
         * @param passPhrase pass phrase for the <code>RemoteAuthenticator</code> Object
         */

        public DeviceExtender(User requester, String oid, String passPhrase) throws CommandErrorException, ObjectException, IOException {

            // No create command is sent. The object with this oid must already exist on the SE
            // before syncroFields reads it.
            raoObject = new RemoteAuthenticator(passPhrase, requester.getDevice().getDeviceId());
            raoObject.activateDerivedKeys();
            objectId = oid;
            syncroFields(requester);
            Logger.detail("Created Local Device Extender objct with ObjecID: " + objectId);
        }

        /**
         * Gets the Object ID of the Device Extender Object
         *
         * @return String representation of Object ID.
         */
        public String getObjectId() {
            return objectId;
        }

        /**
         * Gets the name of the Device Extender Object
         *
         * @return String representation of Device Extender Object name.
         */
        public String getName() {
            // name is kept as hex and converted to ASCII only when read.
            return Util.hexStringtoAscii(name);
        }


        /**
         * Gets the Security Domain ID
         *
         * @return String representation of Security Domain ID.
         */
        public String getSecurityDomain() {
            return securityDomainID;
        }

        /**
         * Gets the remote User ID
         *
         * @return String representation of User ID.
         */
        public String getRemoteUserId() {
            return remoteUserId;
        }

        /**
         * Gets Device ID
         *
         * @return String representation of Device ID.
         */
        public String getDeviceId() {
            return remoteDeviceId;
        }

        /**
         * Get Bearer type
         */
        public String getBearer() {
            return bearer;
        }

        /**
         * Gets the status of the Device Extender
         *
         * @return String representation of Status
         */
        public String getStatus() {
            return status;
        }

        /**
         * Gets a reference to the <code>RemoteAuthenticator</code> Object associated with the Device Extender
         *
         * @return reference to the <code>RemoteAuthenticator</code> Object
         */
        public RemoteAuthenticator getRemoteAuthenticatorObject() {
            return raoObject;
        }

        /**
         * Sends every local field at once. Each must be set, through syncroFields or the setters,
         * and long enough for its substring. Otherwise a NullPointerException or
         * StringIndexOutOfBoundsException is thrown before anything is sent.
         */
        public void update(User requester) throws CommandErrorException, ObjectException, IOException {
            Command command = new Command();

            Apdu apdu = new Apdu("ACA10E00");
            apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
            apdu.addTlv(Atlv.DATA_TAG_STATUS, status.substring(0, 2));
            // Requires at least MAX_NAME_SIZE * 2 = 64 hex digits.
            apdu.addTlv(Atlv.DATA_TAG_NAME, name.substring(0, MAX_NAME_SIZE * 2));
            // 16 hex digits, matching the 8-byte E4 element. The 8 digits below match the 4-byte
            // E6 element.
            apdu.addTlv(Atlv.DATA_TAG_DEVICE_ID, remoteDeviceId.substring(0, 16));
            apdu.addTlv(Atlv.DATA_TAG_USER_ID, remoteUserId.substring(0, 8));
            apdu.addTlv(Atlv.DATA_TAG_BEARER, bearer.substring(0, 2));

            String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;

            command.description = "Update Device Extender Object";
            command.requester = requester;
            command.execute(apdu.toString(), expectedRes);
        }

        /**
         * Set the PIN for the Device Extender Object
         *
         * @param requester the user issuing the command
         * @param pin Pin to be set. Pins longer than 12 characters are truncated
         * @throws CommandErrorException
         * @throws ObjectException
         */
        public void setPin(User requester, String pin) throws CommandErrorException, ObjectException, IOException {
            Command command = new Command();

            // For example, a 15-character pin sends only its first 12 characters. A null pin
            // throws NullPointerException.
            int pinLen = pin.length();
            if (LocalAuthenticator.AUTHOBJ_MAX_PIN_SIZE_VALUE < pinLen)
                pinLen = LocalAuthenticator.AUTHOBJ_MAX_PIN_SIZE_VALUE;

            // Same command header as update, but only the object id and the 2E pin element are
            // sent.
            Apdu apdu = new Apdu("ACA10E00");
            apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
            apdu.addTlv(Atlv.DATA_TAG_PIN_DATA, pin.substring(0, pinLen));

            String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;

            command.description = "Set PIN Device Extender";
            command.requester = requester;
            command.execute(apdu.toString(), expectedRes);
        }


        /**
         * Set the the state of the Device Extender Object
         *
         * @param value the state to be set.Valid values are:
         *              "55" SE_DEVICE_EXTENDER_DIASABLED
         *              "AA" SE_DEVICE_EXTENDER_ENABLED
         *
         */
        public void setStatus(String value) {
            // Local only until update(). A value shorter than 2 characters throws
            // StringIndexOutOfBoundsException.
            status = value.substring(0, 2);
        }

        /**
         * Set a string name for the Device Extender Object
         *
         * @param value the plain text name, stored as hex ASCII
         */
        public void setName(String value) {
            name = Util.stringToHexAscii(value, MAX_NAME_SIZE);
        }


        /**
         * Set a reference to a remote user
         *
         * @param value user identifier
         */
        public void setRemoteUserId(String value) {
            // Input must have at least 8 characters, and only the first 8 are kept.
            remoteUserId = (value.substring(0, 8));
        }


        /**
         * Set a reference to a remote device
         *
         * @param value device identifier
         */
        public void setDeviceId(String value) {
            // Input must have at least 16 characters, and only the first 16 are kept.
            remoteDeviceId = (value.substring(0, 16));
        }
        /**
         * Sets the Bearer type for this Extender
         * Valid values are :
         *
         * - SE_DEVICE_EXTENDER_BEARER_ETHERNET
         * - SE_DEVICE_EXTENDER_BEARER_RS485
         *
         * @param value
         */

        public void setBearer(String value) {
            // Input must have at least 2 characters, and only the first 2 are kept.
            bearer = value.substring(0,2);
        }

        /**
         * Delete the Device Extender Object
         *
         * @param requester the user issuing the command
         */
        public void delete(User requester) throws CommandErrorException, ObjectException, IOException {
            Command command = new Command();

            // Local fields are left unchanged after the delete.
            Apdu apdu = new Apdu("ACA20000");
            apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);

            String expectedRes = Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;

            command.description = "Delete Device Extender ";
            command.requester = requester;
            command.execute(apdu.toString(), expectedRes);
        }

}
