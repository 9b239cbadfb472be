package com.sdk;

import java.io.IOException;
import java.io.Serializable;

/**
 * Handles Security Objects on the secure element.
 */
public class DeviceObject implements Serializable {

    /**
     * Represents the Null object ID.
     */
    public static final String NULL_OBJECT_ID = "FFFFFFFE";

    /**
     * Field width used when a name is synthesised locally in syncroFields.
     */
    private static final int MAX_NAME_SIZE = 32;
    
    /**
     * Tag value indicating an invalid object.
     */
    public  static final String TAG_INVALID_OBJECT = "FF";

    private String objectId;
    private String tag;
    private String status;
    private String name;

    /**
     * Constructs a security object with a given identifier, which can be later used to manage the object.
     * Deletion of this class will not delete the object in device.
     *
     * @param user The "User" class that will execute this command.
     * @param objectId The objectId.
     * @throws com.sdk.CommandErrorException
     * @throws com.sdk.ObjectException
     * @throws java.io.IOException
     *
     */
    public DeviceObject( final User user, final String objectId ) throws CommandErrorException, ObjectException, IOException {
        // Construction makes a device round trip. If syncroFields throws, the exception propagates
        // and no object is created.
        this.objectId = objectId;
        syncroFields( user );
        Logger.detail( "Created Local objct with Objec ID: " +  objectId);
    }

    /**
     * Synchronize the SecurityObject fields (Status / Tag / Name) with the on device object.
     *
     * @param user The "User" class that will execute this command.
     * @throws com.sdk.CommandErrorException
     * @throws com.sdk.ObjectException
     * @throws java.io.IOException
     *
     *
     */
    public void syncroFields( final User user) throws CommandErrorException, ObjectException, IOException
    {
        Command azCmd = new Command();

        // Prepare APDU Request
        Apdu cmd = new Apdu("ACA30000");  // Get Status Command
        // The object ID is sent as TLV tag 0x01.
        cmd.addTlv( Atlv.DATA_TAG_OBJECT_ID, objectId );

        azCmd.description = "Synchronizing Object:: " + objectId;
		
        azCmd.requester = user;
        	
        azCmd.execute( cmd.toString(), null );

        // Tag 0x0C holds the tag, 0x0E the status and 0x08 the name. Any of them may be missing,
        // and the defaults below handle that.
        this.tag = azCmd.getResponse( Atlv.DATA_TAG_OBJECT_TAG);
        this.status = azCmd.getResponse( Atlv.DATA_TAG_STATUS);
        this.name = azCmd.getResponse( Atlv.DATA_TAG_NAME);

        // After these checks, status, tag and name are never null.
        if( null == this.status )
        {
            this.status = "";
        }
        if( null == this.tag )
        {
            this.tag = DeviceObject.TAG_INVALID_OBJECT;
        }
        // When the device returns no name, one is synthesised and the tag is forced to FF, even if
        // the device did return a tag.
        if( null == this.name )
        {
            String name = "";

            // Only object "00000003" gets a fixed name. Every other ID gets an empty padded name.
            if( 0 == this.objectId.compareTo( "00000003" ) )
            {
               name = "SuperA";
            }
            else if ( 0 == this.objectId.compareTo(DeviceObject.NULL_OBJECT_ID) )
            {
                name = "";
            }

            this.name = Util.stringToHexAscii( name, MAX_NAME_SIZE );
            this.tag = DeviceObject.TAG_INVALID_OBJECT;
        }
    }

    /**
     * Returns the Object ID.
     *
     * @return 8 nibble Object ID.
     *
     *
     */
    public String getObjectId()
    {
        return objectId;
    }

    /**
     * Returns the status of the device object.
     *
     * @return status of the object.
     *
     *
     */
    public String getStatus()
    {
        return status;
    }

    /**
     * Returns the object name.
     *
     * @return String value.
     */
    public String getName()
    {
        String result = null;

        if( null != name )
        {
            // The name is stored as hex-encoded ASCII and decoded on each call.
            result = Util.hexStringtoAscii( name );
        }

        return result;
    }

    /**
     * Get the Object Tag.
     *
     * @return Tag.
     */
    public String getTag()
    {
        return tag;
    }
}
