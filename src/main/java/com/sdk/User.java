/*
 * Represents one device user as the SDK sees it. The pass phrase and keystore constructors give it
 * RemoteAuthenticator keys, while the copy constructor only reads another user's record through a
 * requester. syncroFields sends a read command for objectId and checks the returned object tag
 * against TAG. It then stores the security domain, status and role, points the local authenticator
 * (and the remote one, if present) at the ids in the reply, and syncs each. update, resetKey and
 * the PIN calls all act for a requester, and update relies on status and role already being filled
 * by syncroFields or the setters.
 */
package com.sdk;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;

/**
 * A user of the device. Its RemoteAuthenticator keys secure every command it sends as requester,
 * and its LocalAuthenticator is its PIN object. A local copy of another user, made with
 * User(requester, objectId), holds no keys.
 */
public class User implements Serializable {
    /**
     * Hex object id sent in every command; syncroFields replaces it with the id the device
     * returns.
     */
    private String objectId;
    private Device device;
    /**
     * Stays null for a copy made with User(requester, objectId), and syncroFields then skips it.
     */
    private RemoteAuthenticator remoteAuthenticator;
    private LocalAuthenticator localAuthenticator = new LocalAuthenticator();
    private String securityDomainID;
    /**
     * status and role are two-character hex strings, null until syncroFields or a setter fills
     * them.
     */
    private String status;
    private String role;

    /**
     * Object tag that syncroFields expects in the reply; any other value raises ObjectException
     * with reason 1.
     */
    public static final String TAG = "0002";

    /**
     * Keys derived from the pass phrase; nothing is sent to the device.
     */
    public User(String objectId, String passPhrase, Device userDevice) {
        this.objectId = objectId;
        device = userDevice;
        remoteAuthenticator = new RemoteAuthenticator(passPhrase, deviceIdOf(userDevice));
        // The derived keys become current at once, because no device has to accept them first.
        remoteAuthenticator.activateDerivedKeys();
    }

    public User(String objectId, String passPhrase) {
        this(objectId, passPhrase, null);
    }

    /**
     * Keys read from a keystore written by RemoteAuthenticator.saveKeyInKeystore.
     */
    public User(String objectId, File keyStoreFile, Device userDevice) {
        this.objectId = objectId;
        device = userDevice;
        remoteAuthenticator = new RemoteAuthenticator(keyStoreFile, deviceIdOf(userDevice));
    }

    public User(String objectId, File keyStoreFile) {
        this(objectId, keyStoreFile, null);
    }

    /**
     * Local copy of another user on the requester's device, read from the device.
     */
    public User(User requester, String objectId) throws CommandErrorException, ObjectException, IOException {
        this.objectId = objectId;
        device = requester.getDevice();
        // The requester's keys secure the read; remoteAuthenticator is still null here, so only
        // the local authenticator is synced.
        syncroFields(requester);
    }

    private static String deviceIdOf(Device userDevice) {
        // A user built without a device hands a null device id to RemoteAuthenticator.
        return null == userDevice ? null : userDevice.getDeviceId();
    }

    public String getObjectId() {
        return objectId;
    }

    public Device getDevice() {
        return device;
    }

    public RemoteAuthenticator getRemoteAuthenticatorObject() {
        return remoteAuthenticator;
    }

    public LocalAuthenticator getLocalAuthenticatorObject() {
        return localAuthenticator;
    }

    /**
     * Reads the user, then its local and remote authenticators, from the device.
     */
    public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException {
        Command c = new Command();
        // Each ? matches any one hex digit, so only the tags, lengths and 9000 status are fixed.
        // The lengths add up: the 10-byte counter TLV, 2 + 0x26 bytes for the APDU response and
        // the 10-byte MAC make 0x3C (60). Inside the response, 4 + 6 + 6 + 3 + 3 + 6 + 6 + 4 bytes
        // for tag, id, domain, status, role, both authenticator ids and 86029000 make 0x26 (38).
        String expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "3C" +
                String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08????????????????" +
                String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "26" +
                String.format("%02X", Atlv.DATA_TAG_OBJECT_TAG) + "02????" +
                String.format("%02X", Atlv.DATA_TAG_OBJECT_ID) + "04????????" +
                String.format("%02X", Atlv.DATA_TAG_SD_ID) + "04????????" +
                String.format("%02X", Atlv.DATA_TAG_STATUS) + "01??" +
                String.format("%02X", Atlv.DATA_TAG_USER_ROLE) + "01??" +
                String.format("%02X", Atlv.DATA_TAG_USER_ACAUTHID) + "04????????" +
                String.format("%02X", Atlv.DATA_TAG_USER_REAUTHID) + "04????????" +
                "86029000" +
                String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";
        Apdu apdu = new Apdu("ACA30000");
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
        c.description = "Syncronizing User Object: " + objectId;
        c.requester = requester;
        // A reply that does not fit expectedRes is reported with CommandErrorException, so the
        // getResponse reads below can assume the fields above are present.
        c.execute(apdu.toString(), expectedRes);
        // String.compareTo gives 0 only for an exact, case-sensitive match with TAG.
        if (0 != c.getResponse(Atlv.DATA_TAG_OBJECT_TAG).compareTo(TAG)) {
            ObjectException e = new ObjectException();
            e.reason = 1;
            throw e;
        }
        objectId = c.getResponse(Atlv.DATA_TAG_OBJECT_ID);
        securityDomainID = c.getResponse(Atlv.DATA_TAG_SD_ID);
        status = c.getResponse(Atlv.DATA_TAG_STATUS);
        role = c.getResponse(Atlv.DATA_TAG_USER_ROLE);
        // The authenticator's id must be set before its own syncroFields call, which reads the
        // object by that id.
        localAuthenticator.setObjectID(c.getResponse(Atlv.DATA_TAG_USER_ACAUTHID));
        localAuthenticator.syncroFields(requester);
        // Only a user holding keys syncs its remote authenticator; copies of other users skip it.
        if (null != remoteAuthenticator) {
            remoteAuthenticator.setObjectID(c.getResponse(Atlv.DATA_TAG_USER_REAUTHID));
            remoteAuthenticator.syncroFields(requester);
        }
    }

    /**
     * Writes status and role to the device.
     */
    public void update(User requester) throws CommandErrorException, ObjectException, IOException {
        Command c = new Command();
        Apdu apdu = new Apdu(Apdu.UPDATE_USER_APDU);
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
        // substring(0, 2) throws NullPointerException if neither syncroFields nor the setter has
        // filled status, and the same holds for role.
        apdu.addTlv(Atlv.DATA_TAG_STATUS, status.substring(0, 2));
        apdu.addTlv(Atlv.DATA_TAG_USER_ROLE, role.substring(0, 2));
        c.description = "Update User Object: " + objectId;
        c.requester = requester;
        c.execute(apdu.toString(), Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE);
    }

    public void setRole(String value) {
        // Keeps the first two characters, so "02AB" becomes "02"; a one-character value throws
        // StringIndexOutOfBoundsException.
        role = value.substring(0, 2);
    }

    public void setStatus(String value) {
        status = value.substring(0, 2);
    }

    public String setPin(User requester, String pin) throws CommandErrorException, ObjectException, IOException {
        // Returns whatever LocalAuthenticator reports; DeviceJobsTest reads "05" here after
        // allowing five retries.
        return localAuthenticator.setPin(requester, pin);
    }

    public String changePin(User requester, String oldPin, String newPin) throws CommandErrorException, ObjectException, IOException {
        return localAuthenticator.changePin(requester, oldPin, newPin);
    }

    public String resetPin(User requester) throws CommandErrorException, ObjectException, IOException {
        return localAuthenticator.resetPin(requester);
    }

    /**
     * Sends keys derived from the new pass phrase; the command itself still travels under the old
     * keys, and the new ones are active once the device has accepted them.
     */
    public void resetKey(User requester, String passPhrase) throws CommandErrorException, ObjectException, IOException {
        remoteAuthenticator.deriveKeys(passPhrase);
        Command c = new Command();
        Apdu apdu = new Apdu(Apdu.RESET_USER_KEY_APDU);
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
        // Both new derived keys travel as data of the reset command.
        apdu.addTlv(Atlv.DATA_TAG_RAO_KIC, remoteAuthenticator.getDerivedKic());
        apdu.addTlv(Atlv.DATA_TAG_RAO_KID, remoteAuthenticator.getDerivedKid());
        c.description = "Reset Key: " + objectId;
        c.requester = requester;
        c.execute(apdu.toString(), Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE);
        // If execute throws, this line is never reached and the old keys stay current.
        remoteAuthenticator.activateDerivedKeys();
    }
}
