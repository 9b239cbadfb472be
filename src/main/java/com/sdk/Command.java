package com.sdk;

import java.io.IOException;

/**
 * Sends one command through the requester's device and keeps the last parsed response for
 * getResponse. The static flags below are shared by every Command in the process.
 */
public class Command {

    private TlvBuff commandResponse;

    private final byte[] resetSequence = {0x3b, 0x05, (byte) 0xa1, 0x03, (byte) 0xa5, 0x55, 0x5a};

    /**
     * Pattern for a plain success reply, in hex with '?' matching any digit. The 85 length of 0x1A
     * (26) is 88 08 (10 bytes) plus 84 04 86029000 (6 bytes) plus 82 08 (10 bytes).
     */
    public static final String COMMAND_EXPECTED_SUCCESFUL_RESPONSE =
            String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "1A" +
                    String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + "08????????????????" +
                    String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "04" + "86029000"
                    + String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";


    /**
     * A static variable to indicate the Command SDK will ignore an unexpected response received from SE and will proceed to the next command.
     */
    public static final byte CONTINUE_ON_ERROR = 0x00;

    /**
     * A static variable to indicate the Command SDK has to alter command execution if an unexpected response is received from SE.
     * This means the CommandErrorException is thrown
     */
    public static final byte ALT_ON_ERROR      = 0x01;

    /**
     * A static variable to indicate if the Command SDK has to alter command execution if an unexpected response is received from SE.
     *
     * It can be either CONTINUE_ON_ERROR or ALT_ON_ERROR.
     *
     * CONTINUE_ON_ERROR signals execution should proceed to the next command,
     * ALT_ON_ERROR signals that a CommandErrorException is thrown.
     *
     * By default it is ALT_ON_ERROR
     */
    public static byte onError = ALT_ON_ERROR;
    /**
     * These flags are static, so changing one affects every Command, including those already in
     * use.
     */
    public static boolean checkMac = true;
    public static boolean checkSyncro = true;
    public static boolean showEncryptedData = true;
    public static boolean isStopOnSyncroError = false;

    public String description;

    public User requester;



    /**
     * Gets the first occurrence of a TLV element from the last response of SecureElement.
     *
     * @param Tag of the desired TLV
     * @return - String representation of the TLV. If the tag is not included in the response returns null.
     */
    public String getResponse(byte Tag) {
        // Routing: E0, E1 and 85 are searched at the top level. Any other tag is searched inside
        // 3B when the response has one. Otherwise 82, 88 and 84 are searched directly inside 85,
        // and all other tags inside the 84 nested in 85. A missing level at any step gives null.
        // Requires a prior execute that set commandResponse.
        Atlv tlv;
        String out = null;
        if ((Atlv.DATA_TAG_GENERIC_ERROR != Tag) &&
                (Atlv.DATA_TAG_SYNCRO_ERROR != Tag) &&
                (Atlv.DATA_TAG_RESPONSE != Tag) ) {
            tlv = commandResponse.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_SYSTEM_PING);
            if (null != tlv) {
                tlv = ((BerTlv) tlv).lookUpFirstTlvOccurrence(Tag);
            } else {
                tlv = commandResponse.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_RESPONSE);
                // Intentionally empty: 82, 88 and 84 are direct children of 85, so no step into 84
                // is needed.
                if ((Atlv.DATA_TAG_MAC == Tag) ||
                        (Atlv.DATA_TRANSACTION_COUNTER_TAG == Tag) ||
                        (Atlv.DATA_TAG_APDU_RESPONSE == Tag)) {

                } else {
                    if (tlv != null)
                        tlv = ((BerTlv) tlv).lookUpFirstTlvOccurrence(Atlv.DATA_TAG_APDU_RESPONSE);
                }
                if (tlv != null) {
                    tlv = ((BerTlv) tlv).lookUpFirstTlvOccurrence(Tag);
                }
            }
        } else {

            tlv = commandResponse.lookUpFirstTlvOccurrence(Tag);

        }
        if(tlv != null)
            out = tlv.toString();
        return out;
    }

    /**
     * Gets the given occurrence of a TLV element from the last response of SecureElement.
     *
     * @param Tag of the desired TLV
     * @param occurence which occurrence of the tag to look up
     * @return String representation of the TLV. Null if not existing.
     */
    public String getResponse(byte Tag, int occurence) {
        // Same routing as getResponse(byte). Containers are always taken at their first
        // occurrence, and only the final tag uses the occurrence index.
        Atlv tlv;
        String out = null;
        if ((Atlv.DATA_TAG_GENERIC_ERROR != Tag)&&
                (Atlv.DATA_TAG_SYNCRO_ERROR != Tag)&&
                (Atlv.DATA_TAG_RESPONSE != Tag) ) {
            tlv = commandResponse.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_SYSTEM_PING);
            if (null != tlv) {
                tlv = ((BerTlv) tlv).lookUpTlv(Tag, occurence);
            } else {
                tlv = commandResponse.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_RESPONSE);
                if ((Atlv.DATA_TAG_MAC == Tag) ||
                        (Atlv.DATA_TRANSACTION_COUNTER_TAG == Tag) ||
                        (Atlv.DATA_TAG_APDU_RESPONSE == Tag)) {

                } else {
                    if (tlv != null)
                        tlv = ((BerTlv) tlv).lookUpFirstTlvOccurrence(Atlv.DATA_TAG_APDU_RESPONSE);
                }
                if (tlv != null) {
                    tlv = ((BerTlv) tlv).lookUpTlv(Tag, occurence);
                }
            }
        } else {
            tlv = commandResponse.lookUpTlv(Tag, occurence);
        }
        if(tlv != null)
            out = tlv.toString();
        return out;
    }

    /*
     * Returns true when [response] does not match [expectedResponse], where '?' matches any character.
     * An empty [expectedResponse] never reports a mismatch.
     */
    public boolean checkResult(String response, String expectedResponse) {
        // Lengths must be equal and the comparison is case-sensitive. For example, "9?00" matches
        // "9000" and "9F00", but not "900". A null expectedResponse or response throws
        // NullPointerException.
        boolean out = false;
        int i = 0;
        if (!"".equals(expectedResponse)) {
            out = true;
            if (response.length() == expectedResponse.length()) {
                while ((i < response.length()) && ((expectedResponse.charAt(i) == response.charAt(i)) || (expectedResponse.charAt(i) == '?'))) {
                    i++;
                }
                if (i == response.length())
                    out = false;
            }
        }
        return out;
    }


    /**
     * Executes a [command] on CardSecureElement
     *
     * @param commandString
     *            command to be sent
     * @param expectedResponse
     *            - the expected response for the command must be set in order to
     *            evaluate the correctness of the Card Security Operation . If there is no relevant information specify [""].
     */
    public Atlv execute(String commandString, String expectedResponse) throws CommandErrorException, IOException {
        // The raw command string is carried as the value of a simple TLV with tag 0x81.
        SimpleTlv commData =
                new SimpleTlv(Atlv.DATA_TAG_APDU_COMMAND, commandString);
        return this.execute(commData, expectedResponse);
    }




    /**
     * Executes a [command] on CardSecureElement
     *
     * @param commandTlv - the SmartCardAPDU TLV
     * @param expectedResponse - the expected response for the command must be set in order to
     *            evaluate the correctness of the Card Security Operation . If there is no relevant information specify [""].
     * @return the Response object associated to the command
     * @throws CommandErrorException
     * @throws IOException
     */
    public Atlv execute(Atlv commandTlv, String expectedResponse) throws CommandErrorException, IOException {

        // Cleared first, so a call without a requester returns null instead of the previous
        // response.
        commandResponse = null;
        boolean isSyncro = false;
        String sentCommand;
        String responseString;
        RemoteAuthenticator tempRA;
        int syncroFaultCounter = 0;

        // Without a requester nothing is sent and the method returns null.
        if (null != requester) {
            // Each pass rebuilds the whole frame, so a retry after syncro uses the transaction
            // counter as it stands after resynchronization.
            do {
                tempRA = requester.getRemoteAuthenticatorObject();
                TlvBuff commData = new TlvBuff();
                Device device = requester.getDevice();
                // Only the E4 element depends on a gateway id. The device itself must be non-null,
                // because it is used for sending below.
                if (null != device && null != device.getGatewayDeviceId()) {
                    String deviceId = device.getDeviceId();
                    commData.addTlv(Atlv.DATA_TAG_DEVICE_ID, deviceId);
                }
                commData.addTlv(Atlv.DATA_TAG_REQUESTORID, requester.getObjectId());
                commData.addTlv(Atlv.DATA_SECURITY_INFO_TAG, "161800000000");
                // Empty 83 element. The same tag is passed to applySecurity below.
                commData.addEmptyBerTlv(Atlv.DATA_TAG_COMMAND);
                commData.appendTlv(commandTlv);

                // The 88 counter is appended after the command TLV. The clear-text frame is logged
                // before security is applied.
                String transactionCounter = tempRA.getTransactionCounter();
                commData.appendTlv(Atlv.DATA_TRANSACTION_COUNTER_TAG, transactionCounter);
                sentCommand = commData.toString();
                Logger.command(sentCommand, description + " - Command in Clear");
                commData.applySecurity(tempRA, Atlv.DATA_TAG_COMMAND, (byte) 0x01, (short) 0x1618);
                if (showEncryptedData)
                    Logger.command(commData.toString(),  " - Command Encrytped");
                // Fixed 256-byte buffers: the secured frame and the reply must each fit in 256
                // bytes.
                byte [] command =  new byte[256];
                byte [] response = new byte[256];
                commData.toArray(command,0);
                int len = device.sendAndReceive(command,0,256,response,0);
                // Two hex characters per byte, so a 40-byte reply keeps the first 80 characters.
                responseString = Util.bytesToHexString(response).substring(0,len << 1) ;
                if (showEncryptedData)
                    Logger.response(responseString, "Response Encrypted");
                commandResponse = new TlvBuff();
                // The MAC result only matters while checkMac is true. Otherwise an unverified
                // reply is still parsed and used.
                boolean macVerified = commandResponse.parseAndDecrypt(tempRA, response,0,len);
                if (checkMac && !macVerified){
                    Logger.error(sentCommand, responseString, expectedResponse, "");
                    CommandErrorException ex = new CommandErrorException();
                    ex.command = this;
                    ex.expectedResponse = expectedResponse;
                    throw ex;
                }

                // An E1 element in the reply marks a sync error. The counter from 85/88 is handed
                // to syncro, skipping the tag byte and the length field. The 10-byte buffer fits
                // 88, 08 and 8 value bytes.
                Atlv tc = commandResponse.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_SYNCRO_ERROR);
                if (null != tc) {
                    tc = commandResponse.lookUpFirstTlvOccurrence(Atlv.DATA_TAG_RESPONSE);
                    tc = ((BerTlv) tc).lookUpFirstTlvOccurrence(Atlv.DATA_TRANSACTION_COUNTER_TAG);
                    byte[] s = new byte[10];
                    tc.toArray(s,0);
                    tempRA.syncro(s,1+Atlv.getLenSize(s,0));
                    syncroFaultCounter++;
                    Logger.detail("SYNCRO ERROR: Starting resync procedure");
                } else {
                    isSyncro = true;    // syncroized status
                }
                // Re-serialized after decryption, so expected-response patterns describe the
                // decrypted form.
                len = commandResponse.toArray(response,0);
                responseString = Util.bytesToHexString(response).substring(0,len << 1);
                Logger.response(responseString, "Response Decrypted");

                // expectedResponse is not null and its value is not contained into "responseString"
                // AND
                // onError is ALT_ON_ERROR
                //OR [[[[[
                // [ syncro is not true AND stopOnSyncroError is true ]
                // OR
                // [ syncro is true AND onError is ALT_ON_ERROR ]
                // ]]]]]]
                if (expectedResponse != null) {
                    // Mismatches only throw in ALT_ON_ERROR mode and once in sync. With
                    // isStopOnSyncroError, the first sync error throws immediately with no retry.
                    // A null expectedResponse skips both checks.
                    if ((checkResult(responseString, expectedResponse) && (ALT_ON_ERROR == onError)
                            && isSyncro)|| (!isSyncro && isStopOnSyncroError)) {
                        Logger.error(sentCommand, responseString, expectedResponse, description);
                        CommandErrorException ex = new CommandErrorException();
                        ex.command = this;
                        ex.expectedResponse = expectedResponse;
                        throw ex;
                    }
                }
            } while ( checkSyncro && (syncroFaultCounter < 3) && !isSyncro);
            // Still out of sync after the last attempt: always throws, whatever onError is.
            if (!isSyncro) {
                Logger.error(sentCommand, responseString, expectedResponse, description);
                CommandErrorException ex = new CommandErrorException();
                ex.command = this;
                ex.expectedResponse = expectedResponse;
                throw ex;
            }
        }
        return commandResponse;
    }








}
