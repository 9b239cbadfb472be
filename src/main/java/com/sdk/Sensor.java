/*
 * Mirrors one sensor object kept on a card, holding each field as the hex text the card returns.
 * Each card operation builds an Apdu, sends it through a Command together with an
 * expected-response pattern, and reads values back by tag. syncroFields is the only method that
 * refreshes every local field, and both constructors end with it, so a Sensor that constructs
 * without an exception holds the card's current values. The set methods change only local fields:
 * update sends them all back, getMeasure refreshes only lastMeasure, and convert turns raw
 * telemetry into readable text according to type.
 */
package com.sdk;

import java.io.IOException;
import java.io.Serializable;

public class Sensor implements Serializable {
    private static final int MAX_NAME_SIZE=32;
    private String objectId;
    private String securityDomainID;
    private String name;
    private String status;
    private String gpioId;
    private String event;
    private String type;
    private String lowThreshold;
    private String highThreshold;
    private String lastMeasure;
    private String deviceExtensionId;

    public final static  String SENSOR_STATUS_ENABLED ="AA";
    public final static  String SENSOR_STATUS_DISABLED ="55";
    public final static  String SENSOR_TYPE_GPIO ="00";
    public final static  String SENSOR_TYPE_TEMPERATURE_DS3231_TYPE="01";
    public final static  String SENSOR_TEMPERATURE_HTS221_TYPE="02";
    public final static  String SENSOR_HUMIDITY_HTS221_TYPE="03";
    public final static  String SENSOR_ANALOG_TYPE="04";
    public final static  String HAL_SENSOER_ANALOG_VCC_TYPE="05";
    public final static  String SENSOR_CHIP_TEMPERATURE_TYPE="06";
    public final static  String SENSOR_VBATT_TYPE="07";
    public final static  String SENSOR_OHM_TYPE="08";
    public final static  String SENSOR_VALUE_ON="00000001";
    public final static  String SENSOR_VALUE_OFF="00000000";
    public final static String  TAG ="000A";
    public final static String  SE_SENSOR_VOID_GPIOID="FF";

    /**
     * Converts raw hex telemetry into display text for three types. Every other type, and a null
     * input, returns the input unchanged. type must be set (by syncroFields) first, because a
     * switch on a null String throws.
     */
    private String convert(String in)
    {
        double value;
        byte  m[];
        int sign;
        String out=in;
        // Check If not NULL!
        if(null != in) {
            switch (type) {
                case Sensor.SENSOR_HUMIDITY_HTS221_TYPE:
                    // Parsed as a signed 32-bit value in tenths. For example, 000001F4 = 500 gives
                    // 50.0, shown as "50%".
                    value = (Integer.parseInt(in, 16) / 10.0);
                    out = String.format("%.0f",value)+"%";
                    break;
                case Sensor.SENSOR_TEMPERATURE_HTS221_TYPE:
                    // 32-bit two's complement, so a temperature below zero reads as negative
                    value = (Integer.parseUnsignedInt(in, 16) / 10.0);
                    out = String.format("%.2f", value);
                    break;
                case Sensor.SENSOR_TYPE_TEMPERATURE_DS3231_TYPE:
                    m = Util.stringToHexByte(in);
                    // Only a 4-byte value is decoded; any other length leaves out as the raw
                    // input.
                    if (4 == m.length) {
                        sign = 1;
                        // The top bit of m[3] is a sign flag, and the low 7 bits hold whole
                        // degrees as a magnitude, not two's complement.
                        if (0 != (m[3] & 0X80))
                            sign = -1;
                        // Fraction in quarter degrees from the two upper bits
                        m[2] = (byte)((m[2] & 0xFF) >> 6);
                        // Example: m[3] = 0x19 and m[2] = 0x40 give 25 + 0.25 × 1 = 25.25. With
                        // m[3] = 0x99 the same fraction gives -25.25.
                        value = sign * ((m[3] & 0X7F) + 0.25 * m[2]);
                        out=String.format("%.2f",value);
                    }
                    break;
                default:
                    break;
            }
        }
        return out;
    }

    /**
     * Object constructor; build local version of object already present on TF
     * @param requester who request Sensor objec it
     * @param sensorId Sensor Object ID
     * @throws CommandErrorException
     * @throws ObjectException
     * @throws IOException
     */
    public Sensor(User requester, String sensorId) throws CommandErrorException, ObjectException, IOException {
        objectId =sensorId;
        syncroFields(requester);
        Logger.detail("Created Local Sensor objct with Objec ID: "+objectId);
    }
    /**
     * Object constructor; creates a new Sensor object on TF
     *
     */
    public Sensor(User requester,String sensorType, boolean dummy) throws CommandErrorException, ObjectException, IOException {
        // The description is only a label for the command. Types not matched below, including the
        // two HTS221 types, are labelled UNKNOWN but are still sent to the card. requester must
        // not be null.
        Command c=new Command();
        c.description = "new Sensor(Requester ID: " + requester.getObjectId();
        if(0 == sensorType.compareTo(Sensor.SENSOR_TYPE_GPIO)) {
            c.description+= ", Type: Switch)";
        }
        else if(0 == sensorType.compareTo(Sensor.SENSOR_TYPE_TEMPERATURE_DS3231_TYPE)) {
                c.description+=", Type: Temperature DS3231)";
        }
        else if(0 == sensorType.compareTo(Sensor.SENSOR_ANALOG_TYPE)) {
            c.description+=", Type: Analog Input 1)";
        }
        else if( 0==sensorType.compareTo(Sensor.SENSOR_CHIP_TEMPERATURE_TYPE)) {
                c.description+=", Type: Device Temperature)";
        }
        else if(0==sensorType.compareTo(Sensor.SENSOR_VBATT_TYPE)) {
            c.description+=", Type: Battery Level)";
        }
        else if(0==sensorType.compareTo(Sensor.SENSOR_OHM_TYPE)) {
            c.description+=", Type: OHM Measure)";
        }
        else if(0==sensorType.compareTo(Sensor.HAL_SENSOER_ANALOG_VCC_TYPE)) {
            c.description+=", Type: VCC Type)";
        }
        else
        {
            c.description="new Sensor(Requester ID: "+ requester.getObjectId() +", Type: UNKNOWN)";

        }
        Apdu apduObject  = new Apdu( "ACA00A00");
        apduObject.addTlv(Atlv.DATA_TAG_SENSOR_TYPE,sensorType);
        // Inner length 0x0A = 6 for the object ID TLV plus 4 for the status. Outer 0x20 = 10 + 2 +
        // 10 + 10 for counter, response header, response and MAC.
        String expectedRes =  String.format("%02X", Atlv.DATA_TAG_RESPONSE)+ "20" + String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG) +
                "08????????????????" + String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE) + "0A" + String.format("%02X", Atlv.DATA_TAG_OBJECT_ID) + "04????????" +
                "86029000"+
                String.format("%02X", Atlv.DATA_TAG_MAC) + "08????????????????";

        c.requester = requester;
        c.execute(apduObject.toString(),expectedRes);
        // The card assigns the new ID, and the full read that follows fills in every other field.
        objectId = c.getResponse(Atlv.DATA_TAG_OBJECT_ID);
        syncroFields(requester);
        Logger.detail("Created Sensor with ObjecID: "+objectId);
    }

    /**
     * Synchronizing Object with TS
     */

    public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException {
        Command c = new Command();
        // Inner 0x5A = 90 bytes: 86 for the twelve field TLVs (the name is 1+1+32) plus the 4-byte
        // status. Outer 0x70 = 10 + 2 + 90 + 10.
        String  expectedRes = String.format("%02X", Atlv.DATA_TAG_RESPONSE) + "70"+ String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08????????????????"+
                String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE)+"5A"+
                String.format("%02X", Atlv.DATA_TAG_OBJECT_TAG)+"02????"+
                String.format("%02X", Atlv.DATA_TAG_OBJECT_ID)+"04????????"+
                String.format("%02X", Atlv.DATA_TAG_SD_ID)+"04????????"+
                String.format("%02X", Atlv.DATA_TAG_NAME)+"20????????????????????????????????????????????????????????????????"+
                String.format("%02X", Atlv.DATA_TAG_SENSOR_TYPE)+"01??"+
                String.format("%02X", Atlv.DATA_TAG_STATUS)+"01??"+
                String.format("%02X", Atlv.DATA_TAG_SENSOR_LOW_THRESHOLD)+"04????????"+
                String.format("%02X", Atlv.DATA_TAG_SENSOR_HIGH_THRESHOLD)+"04????????"+
                String.format("%02X", Atlv.DATA_TAG_GPIO)+"01??"+
                String.format("%02X", Atlv.DATA_TAG_EXTENSION_OBJECT_ID)+"04????????"+
                String.format("%02X", Atlv.DATA_TAG_SENSOR_EVENT)+"01??"+
                String.format("%02X", Atlv.DATA_TAG_TELEMETRY)+"04????????"+"86029000"+
                String.format("%02X", Atlv.DATA_TAG_MAC)+"08????????????????";
        Apdu apdu=new Apdu("ACA30000");
        // Select Sensor Object by ID
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID,objectId);
        // Get Object Info
        c.description = "Synchronizing Sensor Object:: "+objectId;
        c.requester = requester;
        c.execute(apdu.toString(), expectedRes);
        /// Decode returned string
        String sensorTag=c.getResponse(Atlv.DATA_TAG_OBJECT_TAG);
        // Throws ObjectException with reason 1 if the object is not a sensor; local fields are
        // untouched in that case.
        if(0!=sensorTag.compareTo(TAG))
        {
            ObjectException e =new ObjectException();
            e.reason=1;
            throw e;
        }
        objectId=c.getResponse(Atlv.DATA_TAG_OBJECT_ID);
        securityDomainID =c.getResponse(Atlv.DATA_TAG_SD_ID);
        status =c.getResponse(Atlv.DATA_TAG_STATUS);
        name =c.getResponse(Atlv.DATA_TAG_NAME);
        gpioId=c.getResponse(Atlv.DATA_TAG_GPIO);
        event=c.getResponse(Atlv.DATA_TAG_SENSOR_EVENT);
        type =c.getResponse(Atlv.DATA_TAG_SENSOR_TYPE);
        lowThreshold = c.getResponse(Atlv.DATA_TAG_SENSOR_LOW_THRESHOLD);
        highThreshold = c.getResponse(Atlv.DATA_TAG_SENSOR_HIGH_THRESHOLD);
        deviceExtensionId =  c.getResponse(Atlv.DATA_TAG_EXTENSION_OBJECT_ID);
        lastMeasure =  c.getResponse(Atlv.DATA_TAG_TELEMETRY);
    }
    public  String getObjectId()
    {
        return objectId;
    }
    public  String getStatus()
    {
        return status;
    }
    public  String getName()
    {
        // name holds hex text, as stored by setName or read from the card, and is turned back into
        // text here.
        return  Util.hexStringtoAscii(name);
    }
    public String getSecurityDomain()
    {
        return securityDomainID;

    }
    public String getGpioId()
    {
        return gpioId;
    }
    public String getEvent()
    {
        return event;
    }
    public String getType()
    {
        return type;
    }
    public String getLowThreshold()
    {
        return lowThreshold;
    }
    public String getHighThreshold()
    {
        return highThreshold;
    }
    public String getLastRowMeasure()
    {
        return lastMeasure;
    }
   public String  getDeviceExtensionId(){return deviceExtensionId;}
   /**
    * Converts the cached value without contacting the card; call getMeasure first for a fresh
    * reading.
    */
   public String  getLastMeasure(){ return convert(lastMeasure); }
   public String getMeasureUnit()
   {
       String out="";
       // Only the DS3231 type has a unit; every other type returns an empty string. type must not
       // be null.
       switch(type)
       {
           case SENSOR_TYPE_TEMPERATURE_DS3231_TYPE:
               out="\u00B0C";
       }
       return out;
   }

    /**
     *  Update current object
     */
    public void update(User requester) throws CommandErrorException, ObjectException, IOException {
        // Sends every writable field back, cut to its wire width. Each field must be non-null and
        // at least that long, or substring throws before anything is sent. Telemetry is not sent.
        Command c = new Command();
        Apdu apdu  = new Apdu( "ACA10A00");
        // Select object by ID
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID,objectId);
        apdu.addTlv(Atlv.DATA_TAG_STATUS, status.substring(0,2)) ;
        // MAX_NAME_SIZE * 2 = 64 hex characters, which is 32 bytes on the card.
        apdu.addTlv(Atlv.DATA_TAG_NAME, name.substring(0,MAX_NAME_SIZE*2)) ;
        apdu.addTlv(Atlv.DATA_TAG_GPIO,gpioId.substring(0,2));
        apdu.addTlv(Atlv.DATA_TAG_SENSOR_EVENT,event.substring(0,2));
        apdu.addTlv(Atlv.DATA_TAG_SENSOR_TYPE,type.substring(0,2));
        apdu.addTlv(Atlv.DATA_TAG_SENSOR_LOW_THRESHOLD,lowThreshold.substring(0,8));
        apdu.addTlv(Atlv.DATA_TAG_SENSOR_HIGH_THRESHOLD,highThreshold.substring(0,8));
        apdu.addTlv(Atlv.DATA_TAG_EXTENSION_OBJECT_ID,deviceExtensionId.substring(0,8));
        // Exec
        String expectedRes =Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
        c.description = "Update Sensor Object";
        c.requester = requester;
        String apduString=apdu.toString();
        c.execute(apduString, expectedRes);
    }

    // Parameters Setting: these methods change only local parameters
    public  void setStatus(String value)
    {
        // Keeps the first two characters (one hex byte); a shorter value makes substring throw.
        status=value.substring(0,2);
    }
    public void setName(String value)
    {
        // Stored as hex, with MAX_NAME_SIZE passed as the size; update later sends its first 64
        // characters.
        name =Util.stringToHexAscii(value,MAX_NAME_SIZE);
    }
    public  void setGpioId(String value)
    {
        gpioId=value.substring(0,2);
    }
    /**
     * For example, 5 becomes "05". Values above 0xFF give more than two digits, and update keeps
     * only the first two, so 0x100 becomes "10".
     */
    public  void setGpioId(int value) {gpioId=String.format("%02X",value);}
    public  void setEvent(String value)
    {
        event=value.substring(0,2);
    }
    public  void setType(String value)
    {
        type =value.substring(0,2);
    }
    public void setLowThreshold(int value)
    {
        // 32 bit signed Integer
        this.lowThreshold=String.format("%08X", value);
    }
    public void setLowThreshold(String value)
    {
        // 32 bit signed Integer
        this.lowThreshold=value.substring(0,8);
    }
    public void setHighThreshold(String value)
    {
        // 32 bit signed Integer
        this.highThreshold=value.substring(0,8);
    }
    public void setHighThreshold(int value)
    {
        // 32 bit signed Integer
        this.highThreshold=String.format("%08X", value);
    }
    public void setDeviceExtensionObjectId(String value)
    {
        // Keeps the first 8 hex characters (4 bytes), the width update sends.
        deviceExtensionId =value.substring(0,8);
    }


    /**
     * Read Sensor measure
     */
    public String getMeasure(User requester) throws CommandErrorException, ObjectException, IOException {
        Command c = new Command();
        Apdu apdu  = new Apdu( "ACAE0000");
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID,objectId);
        // Inner 0x0A = 6 for the telemetry TLV plus 4 for the status; outer 0x20 = 32 bytes, as
        // for creation.
        String expectedRes= String.format("%02X", Atlv.DATA_TAG_RESPONSE)+"20"+
                String.format("%02X", Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08????????????????"+
                String.format("%02X", Atlv.DATA_TAG_APDU_RESPONSE)+"0A"+
                String.format("%02X", Atlv.DATA_TAG_TELEMETRY)+"04????????"+
                "86029000"+
                String.format("%02X", Atlv.DATA_TAG_MAC)+"08????????????????";
        // Exec
        c.description = " Get Measure";
        c.requester = requester;
        String apduString=apdu.toString();
        c.execute(apduString, expectedRes);
        // Caches the raw hex, so getLastMeasure, geLastMeasure and getLastRowMeasure later see
        // this reading.
        lastMeasure =c.getResponse(Atlv.DATA_TAG_TELEMETRY);
        return lastMeasure;
    }
    public String geLastMeasure() throws CommandErrorException, ObjectException, IOException {
        // Same result as getLastMeasure: it converts the cached value and makes no card call.
        String out = convert(lastMeasure);
        return out;
    }


    /**
     * Delete current object
     */
    public void delete(User requester) throws CommandErrorException, ObjectException, IOException {
        Command c = new Command();
        // Removes the object on the card only; the local fields keep their values.
        Apdu apdu  = new Apdu( "ACA20000");
        // Select object by ID
        apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID,objectId);
        // Exec
        String expectedRes =Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
        c.description = "Delete Sensor ";
        c.requester = requester;
        String apduString=apdu.toString();
        c.execute(apduString, expectedRes);
    }
}
