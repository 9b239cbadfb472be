package com.sdk;

import java.io.IOException;

/**
 * Handles Audit Log operations
 */
public class DeviceLogger
{
    /**
     * Time stamp of an unused table slot. getLastEntryIndex stops at the first entry whose time
     * stamp equals this value.
     */
    private static final String EMPTY_TIME_STAMP = "FFFFFFFF";
    /**
     * Number of slots in the device log table, and the upper bound for the scan in
     * getLastEntryIndex.
     */
    public static final int LOG_ENTRY_NUMBER = 2048;

    /**
     * Event codes as they appear in the 4 hex digit event field of a LogEntry. No code 000E is
     * defined, in this set or in the int set below.
     */
    public static final String SE_LOG_ACTUATOR_FIRE_EVENT 	= "0001";
    public static final String SE_LOG_APDU_CREATE_EVENT    	= "0002";
    public static final String SE_LOG_SENSOR_ACTIVATE_EVENT = "0003";
    public static final String SE_LOG_PINPAD_AUTH_EVENT 	= "0004";
    public static final String SE_LOG_APDU_DELETE_EVENT 	= "0005";
    public static final String SE_LOG_SENSOR_ON_EVENT       = "0006";
    public static final String SE_LOG_APDU_UNREGISTER_EVENT = "0007";
    public static final String SE_LOG_APDU_REGISTER_EVENT   = "0008";
    public static final String SE_LOG_APDU_UPDATE_KEY = "0009";
    public static final String SE_LOG_APDU_RESET_KEY    = "000A";
    public static final String SE_LOG_APDU_UPDATE_PIN   = "000B";
    public static final String SE_LOG_APDU_CHANGE_PIN   = "000C";
    public static final String SE_LOG_APDU_RESET_PIN    = "000D";
    public static final String SE_LOG_APDU_UPDATE  = "000F";
    public static final String SE_LOG_APDU_TRIGGERR    = "0010";
    public static final String SE_LOG_APDU_RESET    = "0011";
    public static final String SE_LOG_SET_TIME      = "0012";
    public static final String SE_LOG_ACTUATOR_ON   = "0013";
    public static final String SE_LOG_ACTUATOR_OFF  = "0014";
    public static final String SE_LOG_GLOBAL_ERROR  = "0015";
    public static final String SE_LOG_POWER_ON      = "0016";
    public static final String SE_LOG_EVENT_DFB_ON = "0017";
    public static final String SE_LOG_EVENT_DFB_OFF = "0018";
    public static final String SE_LOG_EVENT_START   = "ABBA";

    /**
     * The same event codes as ints, so LOG_APDU_RESET_KEY 10 matches "000A".
     */
    public static final int LOG_ACTUATOR_FIRE_EVENT = 1;
    public static final int LOG_APDU_CREATE_EVENT = 2;
    public static final int LOG_SENSOR_ACTIVATE_EVENT = 3;
    public static final int LOG_PINPAD_AUTH_EVENT = 4;
    public static final int LOG_APDU_DELETE_EVENT = 5;
    public static final int LOG_SENSOR_ON_EVENT = 6;
    public static final int LOG_APDU_UNREGISTER_EVENT = 7;
    public static final int LOG_APDU_REGISTER_EVENT = 8;
    public static final int LOG_APDU_UPDATE_KEY = 9;
    public static final int LOG_APDU_RESET_KEY = 10;
    public static final int LOG_APDU_UPDATE_PIN = 11;
    public static final int LOG_APDU_CHANGE_PIN = 12;
    public static final int LOG_APDU_RESET_PIN = 13;
    public static final int LOG_APDU_UPDATE = 15;
    public static final int LOG_APDU_TRIGGERR = 16;
    public static final int LOG_APDU_RESET = 17;
    public static final int LOG_SET_TIME = 18;
    public static final int LOG_ACTUATOR_ON = 19;
    public static final int LOG_ACTUATOR_OFF = 20;
    public static final int LOG_GLOBAL_ERROR = 21;
    public static final int LOG_POWER_ON = 22;
    public static final int LOG_EVENT_DFB_ON = 23;
    public static final int LOG_EVENT_DFB_OFF = 24;    
    public static final int LOG_EVENT_START   = 0xABBA;


    /**
     * Gets the table index of the last valid entry in table. If no valid entry is found it returns -1.
     *
     * @param user The "User" class that will execute this command.
     *
     * @return  Last Entry index, or -1 on error.
     * @throws com.sdk.CommandErrorException
     * @throws java.io.IOException
     */
    public static int getLastEntryIndex( final User user) throws CommandErrorException, IOException
    {
        Command azCmd = new Command();

        byte[] indexArray = new byte[2];
        LogEntry li = new LogEntry();
        int index = 0;
        Logger.detail("------------ Looking for Last Log Entry ------------");
        // Tag 0x88 takes 2+8 = 10 bytes and tag 0x84 takes 2+22 = 24. The 0x84 length 0x16 = 22
        // covers the 0x50 record (2+16) plus 86 02 90 00 (4). The 0x82 block appended below adds
        // another 10, giving 0x2C, so that block and this length must change together.
        String auditLogEntryAuditString = String.format("%02X", Atlv.DATA_TAG_RESPONSE) +
        		//Entire response = 2c = 44 = [8+1+17]+18
	             "2C" + 
	             String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + 
	             "08????????????????" + 		// 0x88 = Requester ID
	             String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) +
	             "16" + 
	             String.format("%02X", Atlv.DATA_TAG_LOG_ENTRY) +
	             "10????????????????????????????????" + 
	             "86029000";


	     String auditLogEntryHexAuditString = auditLogEntryAuditString + 
 	         String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";
        
        // Hex characters 4..7 (P1 P2) are overwritten with the entry index on each pass. The P1
        // high bit stays clear here, while getEntries sets it for its 8-entry reads.
        String apdu = "ACA7000000";
        String mark = "0";
        //Prepare the command structure
        azCmd.requester = user;

        // Walk the table until the first entry with an empty time stamp
        do
        {
            // The index is written big-endian, so index 300 = 0x012C gives "ACA7012C00".
            indexArray[1] = (byte)(index & 0xFF);
            indexArray[0] = (byte)((index >> 8)  & 0xFF);
            apdu = (apdu.substring(0, 4) + Util.bytesToHexString(indexArray) +
                    apdu.substring(8, apdu.length())  );
            azCmd.description = "Get Log Entry number:"+index;
            azCmd.execute(apdu, auditLogEntryHexAuditString);
            mark = azCmd.getResponse(Atlv.DATA_TAG_LOG_ENTRY);
            // The 0x50 value is 16 bytes, or 32 hex characters: requester 8, object 8, event 4,
            // result 4, and the time stamp takes the rest.
            li.requesterId =  mark.substring(0,8);
            li.objectId = mark.substring(8,16);
            li.event  =  mark.substring(16,20);
            li.result   =   mark.substring(20,24);
            li.timestamp  =  mark.substring(24,mark.length());
            // The index is incremented after the fetch, so on exit it points one past the empty
            // entry.
            index++;

        } while (index < LOG_ENTRY_NUMBER &&
                 (0 != li.timestamp.compareTo(DeviceLogger.EMPTY_TIME_STAMP)));
       
        // Checked all entries without finding an empty one: the table is full and its last slot
        // holds the last entry.
        if( 0 != li.timestamp.compareTo(DeviceLogger.EMPTY_TIME_STAMP) ){
            return index -1;
        }
        
        Logger.detail("------------ Found Last Log Entry ------------");
        // For example, if entry 5 is the first empty one, the loop exits with index 6 and 4 is
        // returned.
        return index -2;
    }

    /**
     * Given an absolute index, returns the corresponding log entry from the device.
     * Throws a CommandErrorException when the log entry cannot be fetched.
     *
     * @param user The "User" class that will execute this command.
     * @param index The absolute index of the specified entry.
     *
     * @return LogEntry.
     * @throws CommandErrorException
     * @throws IOException
     *
     * <p><b>Notes:</b></p>
     * <p>To get the absolute index from a user index us getLastEntryIndex method.</p>
     *
     */
    public static LogEntry getEntry( final User user, final int index) throws CommandErrorException, IOException
    {
        LogEntry li = new LogEntry();
        Command azCmd = new Command();

        byte[] indexArray = new byte[2];

        Logger.detail("------------ Get Entry Length ------------");

        String azCmdStr;
        String mark;
        String auditLogEntryAuditString;

        // This is the same request as in getLastEntryIndex, with the P1 high bit clear and no
        // range check on the index. Only its low 16 bits are sent.
        azCmdStr = "ACA7000000";

        // Big-endian index bytes, so index 0x012C gives "ACA7012C00".
        indexArray[1] = (byte) (index & 0xFF);
        indexArray[0] = (byte)((index >> 8)  & 0xFF);
        azCmdStr = (azCmdStr.substring(0, 4) + Util.bytesToHexString(indexArray) +
                    azCmdStr.substring(8, azCmdStr.length())  );
        //Entire response = 2c = 44 = [8+1+17]+18
        auditLogEntryAuditString = String.format("%02X", Atlv.DATA_TAG_RESPONSE) +
	             "2C" + 
	             String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) + 
	             "08????????????????" + 		// 0x88 = Requester ID
	             String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) +
	             "16" + 
	             String.format("%02X", Atlv.DATA_TAG_LOG_ENTRY) +
	             "10????????????????????????????????" + 
	             "86029000";


	    // The 0x82 block is counted in the 0x85 length of 0x2C, so both must change together.
	    auditLogEntryAuditString = auditLogEntryAuditString + 
 	             String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";
        //Prepare the command structure
        azCmd.requester = user;
        azCmd.description = "Get Log Entry number:"+index;
        azCmd.execute(azCmdStr, auditLogEntryAuditString );

        // The record splits exactly as in getLastEntryIndex.
        mark = azCmd.getResponse(Atlv.DATA_TAG_LOG_ENTRY);
        li.requesterId =  mark.substring(0,8);
        li.objectId = mark.substring(8,16);
        li.event  =  mark.substring(16,20);
        li.result   =   mark.substring(20,24);
        li.timestamp  =  mark.substring(24,mark.length());

        return li;
    }

    /**
     * Given an absolute index, returns the next n-th available entries from the device.
     * Throws a CommandErrorException when a log entry cannot be fetched.
     *
     * @param user user The "User" class that will execute this command.
     * @param index The absolute index of the first entry to retrieve.
     * @param n The number of entries to return starting from index.
     *
     * @return LogEntryList.
     * @throws CommandErrorException
     * @throws IOException
     *
     * <p><b>Notes:</b></p>
     * <p>To get the absolute index from a user index us getLastEntryIndex method.</p>
     *
     */
    public static LogEntryList getEntries(final User user, final int index, final int n) throws CommandErrorException, IOException {

        LogEntryList logAuditList = new LogEntryList();
        Command azCmd = new Command();
        Logger.detail("------------ Log List ------------");
        String auditLogEntryAuditString;

        // Sized for eight 0x50 records. 0x94 = 148 = 8 x 18 + 4 for 86 02 90 00. 0xAA = 170 = 10
        // (tag 0x88) + 150 (tag 0x84) + 10 (tag 0x82 appended below).
        auditLogEntryAuditString = String.format("%02X", Atlv.DATA_TAG_RESPONSE) +
            "AA" +
            String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) +
            "08????????????????" + 		// 0x88 = Requester ID
            String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) +
            "94" +
            String.format("%02X", Atlv.DATA_TAG_LOG_ENTRY) +
            "10????????????????????????????????" +
            String.format("%02X", Atlv.DATA_TAG_LOG_ENTRY) +
            "10????????????????????????????????" +
            String.format("%02X", Atlv.DATA_TAG_LOG_ENTRY) +
            "10????????????????????????????????" +
            String.format("%02X", Atlv.DATA_TAG_LOG_ENTRY) +
            "10????????????????????????????????" +
            String.format("%02X", Atlv.DATA_TAG_LOG_ENTRY) +
            "10????????????????????????????????" +
            String.format("%02X", Atlv.DATA_TAG_LOG_ENTRY) +
            "10????????????????????????????????" +
            String.format("%02X", Atlv.DATA_TAG_LOG_ENTRY) +
            "10????????????????????????????????" +
            String.format("%02X", Atlv.DATA_TAG_LOG_ENTRY) +
            "10????????????????????????????????" +
            "86029000";

        auditLogEntryAuditString = auditLogEntryAuditString +
                             String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";


        Apdu cmd = new Apdu("ACA7000000");
        int i, k;
        int j;
        // Advance by the number of entries actually returned
        for(  i = index  ;	i < (index + n)   ; i += j ) {

            // Create PDU request
            cmd.setP1((byte) ((i >> 8) | 0x80));
            // P1 carries the high index bits with 0x80 set, which marks the batch read, and P2
            // carries the low 8 bits. For example, i = 0x123 gives P1 0x81 and P2 0x23.
            cmd.setP2((byte) (i & 0xFF));

            // Execute command
            azCmd.requester = user;
            azCmd.description = "Get 8 Log Entries starting from:"+i;
            azCmd.execute(cmd.toString(), auditLogEntryAuditString);

            // j counts the 0x50 records in this response. getResponse takes a 1-based occurrence
            // and the loop ends when it returns null. j then advances i.
            j = 0;
            String mark;
            LogEntry li;
            mark = azCmd.getResponse(Atlv.DATA_TAG_LOG_ENTRY, j+1);
            while (null != mark){
            	li = new LogEntry();
                li.requesterId =  mark.substring(0,8);
                li.objectId = mark.substring(8,16);
                li.event  =  mark.substring(16,20);
                li.result   =   mark.substring(20,24);
                li.timestamp  =  mark.substring(24,mark.length());
                logAuditList.add(li);
                j++;
                mark = azCmd.getResponse(Atlv.DATA_TAG_LOG_ENTRY, j+1);
            }                    
        }

        //If log count is not dividable by 8 we just downloaded nore log entries than asked upwards (fill to next 8)
        //we need to cut away these last entries, that our list looks as we downloaded the requested number
        int count = logAuditList.size();
        // Entries are fetched in groups of 8, so for n = 10 two reads give 16 entries and the last
        // 8 - 2 = 6 are removed. When n is a multiple of 8, nothing is trimmed.
        if(0 != (n&7)){
            //Only n&7 IDs from AuditLog needed for the command. The rest of the log entries shoud be neglected.
            for (k=0;k<8-(n&7);k++) {
                logAuditList.remove(count - k-1);
            }
        }

        return logAuditList;
    }

    /**
     * Gets the absolute log count from the Log Table, that is the absolute number of entries in log table.
     *
     * @param user user user The "User" class that will execute this command.
     *
     * @return absolute count value.
     * @throws CommandErrorException
     * @throws IOException
     */
    public static int getLogCount(final User user) throws CommandErrorException, IOException {
        // Prepare access command
        Command azCmd = new Command();
        // Log count request. Its answer comes back under tag 0xE3.
        Apdu cmd = new Apdu("ACB10000");
        // 0x84 length 0x0A = 10 = E3 04 plus 4 value bytes (6) plus 86 02 90 00 (4). 0x20 = 32 =
        // 10 (tag 0x88) + 12 (tag 0x84) + 10 (tag 0x82 appended below).
        String auditLogEntryAuditString = String.format("%02X", Atlv.DATA_TAG_RESPONSE) +
                             "20" +
                             String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) +
                             "08????????????????" + 		// 0x88 = Requester ID
                             String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) +
                             "0A" +
                             String.format("%02X", Atlv.DATA_TAG_LOG_INDEX) +
                             "04????????" + "86029000";

        auditLogEntryAuditString = auditLogEntryAuditString + String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";
        // Execute command
        azCmd.requester = user;
        azCmd.description = "Get Log Count";
        azCmd.execute(cmd.toString(), auditLogEntryAuditString );

        // Get response
        String logCount = azCmd.getResponse(Atlv.DATA_TAG_LOG_INDEX);
        Logger.detail("------------ Log Count:" + logCount);
        // The 8 hex digits are read as base 16, so "00000010" gives 16. A null response or a value
        // above 7FFFFFFF throws NumberFormatException.
        return Integer.parseInt(logCount, 16);
    }
}
