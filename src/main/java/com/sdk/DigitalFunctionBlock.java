package com.sdk;

import java.io.IOException;

public class DigitalFunctionBlock{
private static final int MAX_NAME_SIZE = 32;
private String objectId;
private String securityDomainID;
private String name;
private String status;
private String operation;
private String gpio;
private String idInput[];
private String offDelay;
private String onDelay;
private String pulse;
private String acp;
private String inputWireList[];
private String resetObjectId;
private String log;
private String lastOutputValue;



/**
 * SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER number of inputs 
 */
public static final byte SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER = 4;
/**
 * SE_DIGITAL_FUNCTION_BLOCK Tag
 */
public static final String TAG = "000C";
/**
 * AND operation SE_DIGITAL_FUNCTION_BLOCK
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_AND_4_INPUT = "0001";
/**
 * AND operation SE_DIGITAL_FUNCTION_BLOCK, 3 inputs
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_AND_3_INPUT = "0101";
/**
 * AND operation SE_DIGITAL_FUNCTION_BLOCK  inputs 0,1 are Used
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_AND_2_INPUT = "1111";
/**
 * OR operation SE_DIGITAL_FUNCTION_BLOCK
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_OR = "7FFF";
/**
 * XOR operation SE_DIGITAL_FUNCTION_BLOCK
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_XOR = "6666";
/**
 * NAND operation SE_DIGITAL_FUNCTION_BLOCK
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_NAND_4_INPUT = "FFFE";
/**
 * NAND operation SE_DIGITAL_FUNCTION_BLOCK  inputs 0,1,2 are Used
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_NAND_3_INPUT = "FEFE";
/**
 * NAND operation SE_DIGITAL_FUNCTION_BLOCK  inputs 0,1 are Used
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_NAND_2_INPUT = "EEEE";
/**
 * NOR operation SE_DIGITAL_FUNCTION_BLOCK
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_NOR = "8000";
/**
 * XNOR operation SE_DIGITAL_FUNCTION_BLOCK
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_XNOR = "9999";
/**
 * SET operation SE_DIGITAL_FUNCTION_BLOCK
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_SET = "FFFF";
/**
 * RESET( put output to 0 ) operation SE_DIGITAL_FUNCTION_BLOCK
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_RESET = "0000";
/**
 * IDENTITY operation(put 1st input to output) SE_DIGITAL_FUNCTION_BLOCK
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_IDENTITY = "5555";
/**
 * NOT operation (invert 1st input to output) SE_DIGITAL_FUNCTION_BLOCK
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_NOT = "AAAA";
/**
 * enable SE_DIGITAL_FUNCTION_BLOCK
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_STATUS_ACTIVE = "01";
/**
 * disable SE_DIGITAL_FUNCTION_BLOCK
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_STATUS_INACTIVE = "02";
/**
 * SE_DIGITAL_FUNCTION_BLOCK weekly policy disabled
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_WEEKLY_POLICY_DISABLED = "FFFFFFFE";
/**
 * SE_DIGITAL_FUNCTION_BLOCK no log event
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_NO_LOG = "00";
/**
 * SE_DIGITAL_FUNCTION_BLOCK log when output is set
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_LOG_WHEN_OUTPUT_SET = "01";
/**
 * SE_DIGITAL_FUNCTION_BLOCK log when output is reset
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_LOG_WHEN_OUTPUT_RESET = "02";
/**
 * DFB output level low
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_OUT_LOW = "00000000";

/**
 * DFB output level high
 */
public static final String SE_DIGITAL_FUNCTION_BLOCK_OUT_HIGH = "00000001";

/**
 * DFB synchronize fields with SE
 */
public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException
{
	   Command command = new Command();

	       // Pattern the response must match. Each '?' stands for one hex digit, and every length
	       // byte counts bytes, so a field is two hex characters per byte; for example "65","10"
	       // means 16 bytes, or 32 '?'. The block ends with tag 86 carrying status word 9000.
	       String expectedRes = 
	    		   String.format("%02X",Atlv.DATA_TAG_RESPONSE)+ "95"+
		       String.format("%02X",Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08"+"????????????????"+
	       String.format("%02X",Atlv.DATA_TAG_APDU_RESPONSE)+"7F"+                                  
	       String.format("%02X",Atlv.DATA_TAG_OBJECT_TAG)+"02"+"????"+         /*SE Tag*/                                          
	       String.format("%02X",Atlv.DATA_TAG_OBJECT_ID)+"04"+"????????"+     /*Obj ID*/                  			   
	       String.format("%02X",Atlv.DATA_TAG_SD_ID)+"04"+"????????"+     /*Security domain*/
	       String.format("%02X",Atlv.DATA_TAG_STATUS)+"01"+"??"+           /*Status*/ 
	       String.format("%02X",Atlv.DATA_TAG_FUNCTION)+"02"+"????"+         /*Operation*/ 	                        
	       String.format("%02X",Atlv.DATA_TAG_GPIO)+"01"+"??"+           /*GPIO*/                         
	       String.format("%02X",Atlv.DATA_TAG_ACP)+"04"+"????????"+     /*Weekly policy ID*/                                     
	       String.format("%02X",Atlv.DATA_TAG_ON_DELAY)+"04"+"????????"+     /*on delay*/  		   
	       String.format("%02X",Atlv.DATA_TAG_OFF_DELAY)+"04"+"????????"+     /*off delay*/  		   
	       String.format("%02X",Atlv.DATA_TAG_PULSE)+"04"+"????????"+     /*pulse*/  		   
	       String.format("%02X",Atlv.DATA_TAG_INPUT_OBJECT_ID_LIST)+"10"+"????????????????????????????????"+ /*Input list*/  	          
	       String.format("%02X",Atlv.DATA_TAG_INPUT_WIRE_LIST)+"04"+"????????"+     /*Input wire*/  		   
	       String.format("%02X",Atlv.DATA_TAG_LOG_EVENT)+"01"+"??"+           /*Log event*/                                           
	       String.format("%02X",Atlv.DATA_TAG_TIME_RESET_OBJECT_ID)+"04"+"????????"+     /*Reset Obj ID*/
	       String.format("%02X",Atlv.DATA_TAG_NAME)+"20"+"????????????????????????????????????????????????????????????????"+ /*Name*/	    		   
	       String.format("%02X",Atlv.DATA_TAG_TELEMETRY)+"04"+"????????"+     /*last output value*/                                         
	       "86029000"+                    
	       String.format("%02X",Atlv.DATA_TAG_MAC)+"08"+"????????????????";
	      
	       
	       // Reads every field of the existing object named by objectId. The local copies are
	       // replaced only after the tag check passes.
	       Apdu apdu = new Apdu("ACA30000");
	       apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID,objectId);
	       				
	       command.description = "Synchronizing Logical Function Block Object: "+objectId;
	       command.requester = requester;	   
	       command.execute(apdu.toString(), expectedRes);	
	       
	       String lfBTag = command.getResponse(Atlv.DATA_TAG_OBJECT_TAG);
	       // The object read back must carry the Digital Function Block tag "000C"; any other type
	       // throws ObjectException with reason 1, before any field is overwritten.
	       if(0 != lfBTag.compareTo(TAG))
	       {
	    	   ObjectException e = new ObjectException();
	    	   e.reason = 1;
	    	   throw e;
	       }
	       
	       
	       /* response tags as listed in expectedRes */
	       objectId = command.getResponse(Atlv.DATA_TAG_OBJECT_ID);
	       securityDomainID = command.getResponse(Atlv.DATA_TAG_SD_ID);
	       status = command.getResponse(Atlv.DATA_TAG_STATUS);
	       name = command.getResponse(Atlv.DATA_TAG_NAME);
	       operation = command.getResponse(Atlv.DATA_TAG_FUNCTION);
	       gpio = command.getResponse(Atlv.DATA_TAG_GPIO);
	       offDelay = command.getResponse(Atlv.DATA_TAG_OFF_DELAY);
	       onDelay = command.getResponse(Atlv.DATA_TAG_ON_DELAY);
	       pulse = command.getResponse(Atlv.DATA_TAG_PULSE);
	       acp = command.getResponse(Atlv.DATA_TAG_ACP);
	       resetObjectId = command.getResponse(Atlv.DATA_TAG_TIME_RESET_OBJECT_ID);
	       log = command.getResponse(Atlv.DATA_TAG_LOG_EVENT);
	       lastOutputValue = command.getResponse(Atlv.DATA_TAG_TELEMETRY);
  
	       // The input list is 16 bytes, or 32 hex characters: four 4-byte object IDs back to
	       // back. For example, input 2 is characters 16 to 23.
	       String inputList = command.getResponse(Atlv.DATA_TAG_INPUT_OBJECT_ID_LIST);
	       int j = 0;
	       // Writes into idInput, so the array must already hold four slots; both constructors
	       // allocate it before calling syncroFields.
	       for(int i = 0 ; i < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER ; i++)
	       {
	    	   idInput[i] = inputList.substring(j, j+8);
	    	   j += 8;
	       }

	       // The input wire field is 4 bytes, one byte (two hex characters) per input, in the same
	       // order as the input IDs.
	       String inputInx = command.getResponse(Atlv.DATA_TAG_INPUT_WIRE_LIST);
	       j = 0;
	       for(int i = 0 ; i < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER ; i++)
	       {
	    	   inputWireList[i] = inputInx.substring(j, j+2);
	    	   j += 2;
	       }
}

  
/**
 * Creates a new block on the Secure Element. The element assigns the object ID, and the full field
 * set is then read back from it.
 */
public DigitalFunctionBlock(User requester) throws CommandErrorException, ObjectException, IOException
{
       Command command = new Command();

       Apdu apduObject = new Apdu("ACA00C00"); 	   
       String expectedRes = 
           String.format("%02X",Atlv.DATA_TAG_RESPONSE)+ "20"+
           String.format("%02X",Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08"+"????????????????"+                           
           String.format("%02X",Atlv.DATA_TAG_APDU_RESPONSE)+                              
           "0A"+
           String.format("%02X",Atlv.DATA_TAG_OBJECT_ID)+"04"+"????????"+     /*Obj ID*/                   			   
           "86029000"+                    
           String.format("%02X",Atlv.DATA_TAG_MAC)+"08"+"????????????????";
       
       command.description = "Create Logical Function Block";
       command.requester = requester;	   
       command.execute(apduObject.toString(), expectedRes);
       
       // The arrays must exist before syncroFields fills them, or it throws NullPointerException.
       objectId = command.getResponse(Atlv.DATA_TAG_OBJECT_ID);
       idInput = new String[SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER];
       inputWireList = new String[SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER];
       syncroFields(requester);
		
  	   Logger.detail("Created Logical Function Block with ObjecID: "+objectId);

}

/**
 * Binds to a block that already exists and creates nothing. An unknown ID or a non-DFB object
 * fails inside syncroFields.
 */
public DigitalFunctionBlock(User requester, String lfbObjectId) throws CommandErrorException, ObjectException, IOException
{  
       objectId = lfbObjectId;
       idInput = new String[SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER];
       inputWireList = new String[SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER];
       syncroFields(requester);
		
  	   Logger.detail("Created Local Logical Function Block object with ObjecID: "+objectId);

}

/**
 * 
 * @return Digital Function Block Object ID
 */
public String getObjectId()
{
	return objectId;
}
   
/**
 * 
 * @return Digital Function Block name as ASCII string
 */
public String getName()
{
	return Util.hexStringtoAscii(name);
}

  /**
    * @return Digital Function Block Security Domain ID as Hex string
 */
   public String getSecurityDomain()
   {
	return securityDomainID;
   }

  /**
    * @return Digital Function Block Assigned GPIO
   */
  public String getGpio()
  {
	  return gpio;
  } 

  /**
    * @return Digital Function Block Log Event
   */  
  public String getLogEvent() 
  {
 	  return log;
  }
  
  /**
    * @return Digital Function Block Reset Object ID
 */  
  public String getResetObjectId()
 {
	 return  resetObjectId;
  }
  
  /**
    * @return Digital Function Block operation
 */  
  public String getFunction()
  {
	  return operation;
  }
  
  /**
    * @return Digital Function Block OnDelay timer as Hex string
 */  
  public String getOnDelay()
  {
	  return onDelay;
  }
  
  /**
    * @return Digital Function Block OffDelay timer as Hex string
  */  
  public String getOffDelay()
  {
	  return offDelay;
  }
  
  /**
    * @return Digital Function Block pulse timer as Hex string
   */  
  public String getPulse()
  {
	  return pulse;
  }
  
  /**
    * @return Digital Function Block weekly policy ID
 */  
  public String getWeeklyPolicyId()
  {
	  return acp;
  }

  /**
    * @return Digital Function Block Status (Active/Inactive)
   */
  public String getStatus()
  {
	  return status;
  }

  /**
    * @param index input number 0 to 3
 */
   public String getInputId(int index)
  {
	  String out = null;
	  // Only the upper bound is checked. An index of 4 or more returns null, while a negative
	  // index reaches the array and throws ArrayIndexOutOfBoundsException.
	  if(index < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER)
	  {
	      out = idInput[index];
	  }
	  return out;
  }

  
  /**
    * @param index input number 0 to 3
 */
   public String getInputWire(int index)
  {
	  String out = null;
	  // Same bounds rule as getInputId: null for 4 or more, and an exception for a negative index.
	  if(index < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER)
	  {
	      out = inputWireList[index];
	  }
	  return out;
  }

   
   /**
    * Updates all previously set fields of the DFB on Secure Element.<br><br>
    * 
    * @param requester	User who calls the command.
    * @throws CommandErrorException	if the command fails.
    * @throws ObjectException if the object cannot be handled.
    * @throws IOException if communication with SE fails.
 */
   public void update(User requester) throws CommandErrorException, ObjectException, IOException
  {
	   // Sends every cached field, not only the ones changed by setters. Each value is cut to its
	   // fixed hex width, and a shorter string throws StringIndexOutOfBoundsException before
	   // anything is sent.
	   Command command = new Command();
   
	   Apdu apdu = new Apdu("ACA10C00");
	   apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID,objectId);
	   apdu.addTlv(Atlv.DATA_TAG_STATUS,status.substring(0, 2));
	   // 64 hex characters equal MAX_NAME_SIZE (32) bytes, the same width as the name field in the
	   // sync response.
	   apdu.addTlv(Atlv.DATA_TAG_NAME,name.substring(0, 64));
	   apdu.addTlv(Atlv.DATA_TAG_FUNCTION,operation.substring(0, 4));   
	   apdu.addTlv(Atlv.DATA_TAG_GPIO,gpio.substring(0,2));
	   apdu.addTlv(Atlv.DATA_TAG_ON_DELAY,onDelay.substring(0,8));
	   apdu.addTlv(Atlv.DATA_TAG_OFF_DELAY,offDelay.substring(0,8));
	   apdu.addTlv(Atlv.DATA_TAG_ACP,acp.substring(0,8));
	   apdu.addTlv(Atlv.DATA_TAG_PULSE,pulse.substring(0,8));
	   apdu.addTlv(Atlv.DATA_TAG_TIME_RESET_OBJECT_ID,resetObjectId.substring(0,8));
	   apdu.addTlv(Atlv.DATA_TAG_LOG_EVENT,log.substring(0,2));

	   // Joins the four 8-character input IDs into the 32-character list field, in the order index
	   // 0 to 3.
	   String buffer = "";
	   for(int i = 0 ; i < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER ; i++)
	   {
		   buffer += idInput[i];
	   }
	   apdu.addTlv(Atlv.DATA_TAG_INPUT_OBJECT_ID_LIST,buffer.substring(0,32));


	   // Joins the four 2-character wire numbers into the 8-character wire field.
	   buffer = "";
	   for(int i = 0 ; i < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER ; i++)
	   {
    	   buffer += inputWireList[i];
	   }
	   apdu.addTlv(Atlv.DATA_TAG_INPUT_WIRE_LIST,buffer.substring(0,8));

	   String expectedRes =  Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
	   
	   command.description = "Update Digital Functional block Object";
	   command.requester = requester;	   
	   String apduHex = apdu.toString();
	   command.execute(apduHex, expectedRes);
  }
 
  /**
    * Sets status of a functional block to ACTIVE or INACTIVE state. 
    * 
    * @param value	new status of DFB
 */  
   public void setStatus(String value)
  {
	  // Changes only the local copy; update sends it to the Secure Element. Only the first two hex
	  // characters (one byte) are kept, and a shorter value throws.
	  status = value.substring(0,2);
  }
  
  /**
    * Sets the Digital Function Block name
    * 
    * @param name  ASCII string
   */  
   public void setName(String name)
  {
	  // Stored as a hex string built with MAX_NAME_SIZE as the size; getName converts it back to
	  // ASCII.
	  this.name = Util.stringToHexAscii(name,MAX_NAME_SIZE);
  }

  /**
   * Sets operation of a functional block <br> 
   *   operations that are defined here are:
   * 
   *         value     operation
   *         0000       reset 
   *         0001       AND (4inputs)
   *         6666       XOR 
   *         7FFF       OR 
   *         AAAA       NOT 
   *         8000       NOR 
   *         0101       AND (3inputs) 
   * 	     9999       XNOR 
   *         5555       IDENTITY 
   *         FEFE       NAND (3inputs 0,1,2) 
   *         FFFF       SET
   *         EEEE       NAND (2inputs 0,1)
   *         FFFE       NAND (4inputs)
   *         1111       AND (2inputs 0, 1)
   *  
   * @param value
   */
   public void setFunction(String value)
  {
	  // Only the first four hex characters are kept, matching the 2-byte operation field. Any
	  // value is accepted here, not only the listed ones.
	  this.operation = value.substring(0,4);
  }
  
  /**
    * Sets GPIO assigned to the Digital Function Block. 
    * 
    * @param value
    */
   public void setGpio(String value)
  {
	  this.gpio = value.substring(0,2);
  } 
  
  /**
    * Sets for which events a log entry should be generated.</br> 
    * Following events are defined: </br>
    * SE_DIGITAL_FUNCTION_BLOCK_NO_LOG                      0x00 
    * SE_DIGITAL_FUNCTION_BLOCK_LOG_WHEN_OUTPUT_SET         0x01 
    * SE_DIGITAL_FUNCTION_BLOCK_LOG_WHEN_OUTPUT_RESET       0x02
    * 
    * @param logEvent
   */
   public void setLogEvent(String logEvent)
  {
	  this.log = logEvent.substring(0,2);
  }
   
   /**
    * Sets the reset Digital Functional Block object ID.</br>
    * 
    * @param value
    */   
   public void setResetObjectId(String value)
  {
	  // Only the first 8 hex characters (4 bytes) are kept, matching the object ID width.
	  this.resetObjectId = value.substring(0,8);
  }

   /**
    * Sets the ON delay of the output as Hex string.
    * 
    * @param value
    */   
   public void setOnDelay(String value)
   {
	  // Takes the raw 8-hex-digit value as it is, without the multiply-by-10 done by the int
	  // overload.
	  this.onDelay = value.substring(0,8);
   }

   /**
    * Sets the ON delay of the output; the value is multiplied by 10 and stored as Hex string.
    * 
    * @param value
    */  
   public void setOnDelay(int value)
   {
	 // Example: 5 becomes 50, stored as "00000032". The multiplication uses int arithmetic, so a
	 // value above Integer.MAX_VALUE / 10 wraps around, and a negative value is stored in two's
	 // complement, e.g. -1 gives "FFFFFFF6".
	 value *= 10;
	 this.onDelay = String.format("%08X",value);
   }

   /**
    * Sets the OFF delay of the output as Hex string.
    * 
    * @param value
    */
   public void setOffDelay(String value)
   {
	  this.offDelay = value.substring(0,8);
   }
   
   /**
    * Sets the OFF delay of the output; the value is multiplied by 10 and stored as Hex string.
    * 
    * @param value
    */
   public void setOffDelay(int value)
   {
	 // Same scaling as setOnDelay(int): 12 becomes 120, stored as "00000078", with the same int
	 // wrap-around.
	 value *= 10;
	 this.offDelay = String.format("%08X",value);
   }
  
   /**
    * Defines pulse length for the pulse Digital Function Block as Hex string.</br>
    * 
    * @param value
    */
   
   public void setPulse(String value)
   {
	  // Unlike the delays, the pulse has only a string setter, so the value is sent exactly as
	  // given.
	  this.pulse = value.substring(0,8); 
   }
  
   /**
    * Sets weekly policy identifier of the Digital Function Block.
    * 
    * @param value  
    */
   public void setWeeklyPolicy(String value)
   {
	  this.acp = value.substring(0,8);	   
   }
   
   /**
    * Sets ID of the object used as the given Digital Function Block input.
    * 
    * @param value
    * @param index (0 - 3) for four inputs
    */
   public void setInputId(String value, int index)
   {
	  // Unlike setInputWire, there is no bounds check, so an index outside 0 to 3 throws
	  // ArrayIndexOutOfBoundsException.
	  idInput[index] = value.substring(0,8);
   }

   
   
   /**
    * Sets wire number to be used from object given in same input.
    * 
    * @param value
    * @param index  (0 - 3) for four inputs
    */
   public void setInputWire(String value, int index)
   {
	  // An index of 4 or more is silently ignored, and a negative index throws.
	  if(index < SE_DIGITAL_FUNCTION_BLOCK_INPUT_NUMBER)
	  {
	      inputWireList[index] = value.substring(0,2);
	   }
   }

   
  /**
    * Removes Logical Function Block from Secure Element 
    * 
    * @param requester          User who calls the command.
    * @throws CommandErrorException     if the command fails.
    * @throws ObjectException           if the object cannot be handled.
    * @throws IOException               if communication with SE fails.
 */
public void delete(User requester) throws CommandErrorException, ObjectException, IOException
 {
	   Command command = new Command();
   
	   // Removes the object on the Secure Element only. This instance keeps its objectId and
	   // cached fields, so later calls still name the deleted object.
	   Apdu apdu = new Apdu("ACA20000");
	   apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID,objectId);
	   String expectedRes =  Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
	   
	   command.description = "Delete Logical Finction Block ";
	   command.requester = requester;	   
	   String apduHex = apdu.toString();
	   command.execute(apduHex, expectedRes);
}


     /**
       * Read current output calculated value of digital functional block.</br>
       * 
       * @param requester        User who calls the command.
       * @return functional block last output value as Hex string
       * @throws CommandErrorException   if the command fails.
       * @throws ObjectException         if the object cannot be handled.
       * @throws IOException             if communication with SE fails.
       */
     public String getOutput(User requester) throws CommandErrorException, ObjectException, IOException
     {
    	   Command command = new Command();

   	   Apdu apdu = new Apdu("ACAE0000");
   	   apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID,objectId);
   	   
   	   // Only the last output value is returned. The expected values are
   	   // SE_DIGITAL_FUNCTION_BLOCK_OUT_LOW or _OUT_HIGH, 4 bytes each.
   	   String expectedRes = 
   	           String.format("%02X",Atlv.DATA_TAG_RESPONSE)+ "20"+
   	           String.format("%02X",Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08"+"????????????????"+                           
   	           String.format("%02X",Atlv.DATA_TAG_APDU_RESPONSE)+                              
   	           "0A"+
   	           String.format("%02X",Atlv.DATA_TAG_TELEMETRY)+"04"+"????????"+     /*last output value*/                   			   
   	           "86029000"+                    
   	           String.format("%02X",Atlv.DATA_TAG_MAC)+"08"+"????????????????";
   	       
   	       command.description = "Get DFB Value";
   	       command.requester = requester;	   
   	       String apduHex = apdu.toString();
   	       command.execute(apduHex, expectedRes);
   	       // Refreshes the cached value, so getLastOutputValue returns this reading afterwards.
   	       lastOutputValue = command.getResponse(Atlv.DATA_TAG_TELEMETRY);
   	       
 	   return lastOutputValue; 
     }

 /**
    * @return  Digital Function Block last output value as Hex string
  */
     public String getLastOutputValue()
 {
  	   // Returns the value cached by the last syncroFields or getOutput call, without contacting
  	   // the Secure Element.
  	   return lastOutputValue; 
 }
}
