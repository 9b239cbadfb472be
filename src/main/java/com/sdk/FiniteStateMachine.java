package com.sdk;

import java.io.IOException;

/* 
* Finite state machine generic description
* */
public class FiniteStateMachine{
	private static final int MAX_NAME_SIZE = 32;
	private String objectId;              			    // unique identification
	private String securityDomainID;      				// security domain in the chip
	private String name;                  			    // Logical function block name... 
	private String status;                			    // status construct ...
	private String lastOutputValue; 					// last output value obtained 
	private String [] gpio;						     	// GPIO outputs
	private String [] idInput;						    // Input ids
	private String [] inputWireList;				   // Input wires
	private String [][] timeWaitingTable;			// Time Waiting table

	public static final byte SE_FSM_INPUT_NUMBER = (byte) 0x08;	//number of inputs available in the mfbs
	public static final byte SE_FSM_OUTPUT_NUMBER = (byte) 0x04;	//Number of outputs available in the mfbs
	public static final byte SE_FSM_STATUS_NUMBER = (byte) 0x10;	//Number of status states
	public static final String TAG = "000D";
	public static final String SE_FSM_STATUS_ACTIVE ="01";
	public static final String SE_FSM_STATUS_INACTIVE ="02";
	public static final String SE_FSM_WEEKLY_POLICY_DISABLED ="FFFFFFFE";          											//! Weekly policy disabled
	/**
	 * Each state transition line is 128 bytes (2 * 64). This matches the 0x80 length that
	 * getStateTransitionFunction expects for tag 0x68.
	 */
	public static final int SE_NUMBER_OF_STATE_TRANSITION_FUNCTION_LINE = 0x10; 										//! Number of Line in state transition function. 
	public static final int SE_STATE_TRANSITION_FUNCTION_LINE_SIZE = (2 * 64);  										//! Size of single line
	public static final int SE_NUMBER_OF_OUTPUT_FUNCTION_LINE = 0x10;  												//! Number of line of output function 
	public static final int SE_OUTPUT_FUNCTION_LINE_SIZE = (2 * 64);         												//! Size (in byte) of a signle line of the output function TLV
	public static final String SE_FINITE_STATE_MACHINE_OUT_LOW = "00000000";         										//! The status of output is low
	public static final String SE_FINITE_STATE_MACHINE_HIGH = "00000001";            										//! The status of output is high    

	/**
	 * Force synchronization between object data and t he chip
	 * @param requester
	 * @throws CommandErrorException
	 * @throws ObjectException
	 * @throws IOException
	 */
	public void syncroFields(User requester) throws CommandErrorException, ObjectException, IOException
	{
		Command command										= new Command();
		// TLV lengths here fix the parsing below. Tag 0x65 is 0x20 bytes: 8 inputs x 4 bytes. Tag
		// 0x6C is 8 bytes: one wire per input. Tag 0x67 is 4 bytes: one gpio per output. Tag 0x08
		// is 32 bytes of name. Tag 0xE2 is 4 bytes.
		String expectedRes                                  = String.format("%02X",Atlv.DATA_TAG_RESPONSE)+"87"+String.format("%02X",Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08????????????????"
		                                                   +String.format("%02X",Atlv.DATA_TAG_APDU_RESPONSE)+"71"+String.format("%02X",Atlv.DATA_TAG_OBJECT_TAG)+"02????"																			//Object Type 			
		                                                   +String.format("%02X",Atlv.DATA_TAG_OBJECT_ID)+"04????????"																											//Object Id
														   +String.format("%02X",Atlv.DATA_TAG_SD_ID)+"04????????"																											//Security Domain Id
														   +String.format("%02X",Atlv.DATA_TAG_STATUS)+"01??"																													//Status 
														   +String.format("%02X",Atlv.DATA_TAG_OUTPUT_GPIO_LIST)+"04????????"																											//GPIO
														   +String.format("%02X",Atlv.DATA_TAG_INPUT_OBJECT_ID_LIST)+"20????????????????????????????????????????????????????????????????"													//input Id
														   +String.format("%02X",Atlv.DATA_TAG_INPUT_WIRE_LIST)+"08????????????????"
														   +String.format("%02X",Atlv.DATA_TAG_NAME)+"20????????????????????????????????????????????????????????????????"
														   +String.format("%02X",Atlv.DATA_TAG_TELEMETRY)+"04????????"																											//Output reading
														   +"8602"+"9000"
														  +String.format("%02X",Atlv.DATA_TAG_MAC)+"08????????????????"; 

		// Read command. The object id goes in TLV 0x01, so objectId must be set before this runs.
		Apdu apdu											= new Apdu("ACA30000");
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, objectId);
		
		command.description= "Synchronizing Finite State Machine Object: "+objectId;
		command.requester=requester;
		command.execute(apdu.toString(),expectedRes);
		
		String responseTag                       			=	command.getResponse(Atlv.DATA_TAG_OBJECT_TAG);
		// Tag 0x0C must equal TAG "000D", or the id names an object of another type. The fields
		// are left untouched and ObjectException reason 1 is thrown.
		if (0!=responseTag.compareTo(TAG))
		{
			ObjectException e = new ObjectException();
			e.reason=1;
			throw e;
		}   
 
		this.objectId										=command.getResponse(Atlv.DATA_TAG_OBJECT_ID);				//Read object Id
		this.securityDomainID 								=command.getResponse(Atlv.DATA_TAG_SD_ID);				//Read security domain Id
		this.status 										=command.getResponse(Atlv.DATA_TAG_STATUS);				//Read Status 
		this.name                                       	=command.getResponse(Atlv.DATA_TAG_NAME);				//Read Name
		this.lastOutputValue                                =command.getResponse(Atlv.DATA_TAG_TELEMETRY);				//Last output value
		
		String inputList                        			=command.getResponse(Atlv.DATA_TAG_INPUT_OBJECT_ID_LIST);
		
		int j												=0;
		// 8 ids x 8 hex characters = 64 characters, the whole 0x20-byte value of tag 0x65. Input i
		// is characters 8i to 8i+7; input 2 is characters 16-23. idInput must already be
		// allocated.
		for (int i					=0; i<SE_FSM_INPUT_NUMBER; i++)
		{
			
			this.idInput[i] 								= inputList.substring (j, j+(2*4));						   //Finite state machines input id
			j+=(2*4);
		}
		
		String outputList									=command.getResponse(Atlv.DATA_TAG_OUTPUT_GPIO_LIST);
		j=0;
		// 4 outputs x 2 hex characters = 8 characters, the 4-byte value of tag 0x67.
		for (int i=0; i<SE_FSM_OUTPUT_NUMBER; i++)
		{
			this.gpio[i] 									= outputList.substring (j, j+(2*1));					  //Finite state machines output id
			j+=(2);
		}
		
		String inputInx  									=command.getResponse(Atlv.DATA_TAG_INPUT_WIRE_LIST);
		j													=0;
		// 8 wires x 2 hex characters = 16 characters, the 8-byte value of tag 0x6C.
		for (int i=0; i<SE_FSM_INPUT_NUMBER; i++)
		{
			this.inputWireList[i] 							= inputInx.substring (j, j+(2*1));						  //reading wires from state machine input
			j+=(2);
		}
		
	}
	
	/**
	 * Reads the waiting table, tag 0x6D of 0x50 = 80 bytes. That is 16 one-byte next states
	 * followed by 16 four-byte waiting times: 16 + 64 = 80 bytes, or 160 hex characters.
	 */
	public void syncroStateWaitingTable(User requester) throws CommandErrorException, ObjectException, IOException
	{
		Command command										=new Command();
		
		String expectedRes                                  = String.format("%02X",Atlv.DATA_TAG_RESPONSE)+"6C"+String.format("%02X",Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08????????????????"+String.format("%02X",Atlv.DATA_TAG_APDU_RESPONSE)+"56"
		                                                    +String.format("%02X",Atlv.DATA_TAG_STATE_WAITING_TABLE)+"50????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????"
		                                                    +"8602"+"9000"
		                                                    +String.format("%02X",Atlv.DATA_TAG_MAC)+"08????????????????"; 

		Apdu apdu											= new Apdu("ACA38200");
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);
		
		command.description									="Synchronizing State Waitng Talbe. ObjectId: "+objectId;
		command.requester									=requester;
		command.execute(apdu.toString(),expectedRes);
		
		String wtTable										=command.getResponse(Atlv.DATA_TAG_STATE_WAITING_TABLE);				    //Read Time Waiting Table
		
		// next states come first, waiting times start after the 16 two-digit entries
		int j												=32;
		// x walks the next states from 0, and j walks the waiting times from character 32. Line i
		// takes x = 2i and j = 32 + 8i; for i = 3 that is characters 6-7 and 56-63. Row 0 holds
		// next states and row 1 holds waiting times.
		for (int x=0, i=0; i<SE_NUMBER_OF_STATE_TRANSITION_FUNCTION_LINE; i++)
		{
			this.timeWaitingTable[0][i] 					= wtTable.substring (x, x+2);
			x+=2;
			this.timeWaitingTable[1][i] 					= wtTable.substring (j, j+(2*4));
			j+=(2*4);
			
		}
	}
	
	
/**
 * Create a Finite State Machine
 * @param requester
 * @throws CommandErrorException
 * @throws ObjectException
 * @throws IOException
 */
	public FiniteStateMachine(User requester) throws CommandErrorException, ObjectException, IOException
	{
		Command command = new Command();
		String apduString                   = "ACA00D00";
		Apdu apduObject                     = new Apdu(apduString);
		String expectedRes =	String.format("%02X",Atlv.DATA_TAG_RESPONSE)+"20"								//Response message
		                       +String.format("%02X",Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08????????????????"
		                       +String.format("%02X",Atlv.DATA_TAG_APDU_RESPONSE)+"0A"								//Response tag 
		                       +String.format("%02X",Atlv.DATA_TAG_OBJECT_ID)+"04????????"						//Finite State Machine Id
		                       +"8602"+"9000"														//OK
		                       +String.format("%02X",Atlv.DATA_TAG_MAC)+"08????????????????";				//Signature Index
		                                   
		command.description     			="Create Finite State Machine";
		command.requester       			=requester;
		command.execute(apduObject.toString(),expectedRes);
		
		// The id must be stored before syncroFields, whose read command carries it.
		this.objectId						=command.getResponse(Atlv.DATA_TAG_OBJECT_ID);
				
		// The arrays are allocated before syncroFields, which fills them. The waiting table stays
		// null until syncroStateWaitingTable or setTimeWaitingTable fills it, so its getters and
		// updateStateWaitingTable need one of those first.
		this.idInput						=new String[SE_FSM_INPUT_NUMBER];
		this.gpio							=new String[SE_FSM_OUTPUT_NUMBER];
		this.inputWireList					=new String[SE_FSM_INPUT_NUMBER];
		this.timeWaitingTable 				=new String[2][SE_NUMBER_OF_STATE_TRANSITION_FUNCTION_LINE];
		
		syncroFields(requester);
		
	 	Logger.detail("Created Finite State Machinewith ObjecID: "+ this.objectId);

	}

	/***
	 * Constructor with the input parameters objectId
	 * @param requester							user initializing the constructor
	 * @param lfbObjectId						Object Id of the Finite state machine to create
	 * @throws CommandErrorException			Command execution error
	 * @throws ObjectException					Object management errors
	 * @throws IOException					  	IO exception, to handle communication problems
	 */
	public FiniteStateMachine(User requester, String lfbObjectId) throws CommandErrorException, ObjectException, IOException
	{
		// Binds to an existing object without creating one. syncroFields throws ObjectException if
		// the id answers with a tag other than TAG.
		this.objectId						=lfbObjectId;
		this.idInput						=new String[SE_FSM_INPUT_NUMBER];
		this.gpio							=new String[SE_FSM_OUTPUT_NUMBER];
		this.inputWireList					=new String[SE_FSM_INPUT_NUMBER];
		this.timeWaitingTable				=new String[2][SE_NUMBER_OF_STATE_TRANSITION_FUNCTION_LINE];
		
		syncroFields(requester);
		
	 	Logger.detail("Created Local Logical Function Block object with ObjecID: "+ this.objectId);
	}
	/**
	 * Get Object Id of the finite state machine
	 * @return objectId of the LFBS
	 */
	public String getObjectId()
	{
		return this.objectId;
	}
	/**
	 * Get finite state machine Name
	 * @return finite state machine Name
	 */
	public String  getName()
	{
		// name is kept as hex-coded ASCII and decoded on each call.
		return Util.hexStringtoAscii(name);
	}
	
	/**
	 * Get finite state machine Security Domain Id
	 * @return finite state machine Security Domain Id
	 */
	public String  getSecurityDomain()
	{
		return this.securityDomainID;
	}
	
	/**
	 * Get the fisical port associated at a finite state machine
	 * @param index				index of the gpio to return
	 * @return gpio				the requested gpio
	 */
	public String  getGpio(int index)
	{
		String out = null;
		// Only the upper bound is checked. An index of 4 or more returns null, and a negative
		// index throws ArrayIndexOutOfBoundsException.
		if (index<SE_FSM_OUTPUT_NUMBER)
		{
			out=this.gpio[index];
		}
		return out;
	}
	
	/**
	 * Get the status of finite state machine
	 * @return status the status of the finite state machine
	 */
	public String  getStatus()
	{
		return this.status;
	}

	/**
	 * Get finite state machine Id
	 * @param index				index of the Id to return
	 * @return inputId			Id of this input of the specified finite state machine
	 */
	public String getInputId(int index)
	{
		String out = null;
		
		if(index<SE_FSM_INPUT_NUMBER)
		{
			out=this.idInput[index];
		}	
		return out;
	}
	
	/**
	 * Get finite state machine inputWire
	 * @param index
	 * @return inputWireList	returns the Input Wire associated to the specified index
	 */
	public String getInputWire(int index)
	{
		String out = null;
		
		if(index<SE_FSM_INPUT_NUMBER)
		{
			out=this.inputWireList[index];
		}	
		return out;
	}
	/**
	 * Next status in time waiting table
	 * @param status
	 * @return
	 */
	public String getNextStatusInTimeWaitingTable(int status)
	{
		String out = null;
		
		if(status<SE_NUMBER_OF_STATE_TRANSITION_FUNCTION_LINE)
		{
			// Entries are two hex characters, one byte. The entry must have been filled or this
			// throws NullPointerException.
			out=timeWaitingTable[0][status].substring(0,2*1);
		}	
		return out;
	} 
	
	/**
	 *  Waiting time in time waiting table
	 * @param status
	 * @return
	 */
	public String getWaitingTimeInTimeWaitingTable(int status)
	{
		String out = null;
		
		if(status<SE_NUMBER_OF_STATE_TRANSITION_FUNCTION_LINE)
		{
			// Entries are eight hex characters, one 4-byte value.
			out=timeWaitingTable[1][status].substring(0,2*4);
		}	
		return out;
	}	
	
	/**
	 * Read State Transition Function:
	 * @param requester				user attempting the operation
	 * @param index					index of the state transition function to be read
	 * @return
	 * @throws CommandErrorException	command error management
	 * @throws ObjectException			object management errors
	 * @throws IOException				IO management errors  
	 */
	public String getStateTransitionFunction(User requester, int index) throws CommandErrorException, ObjectException, IOException
	{
		Command command= new Command();
		// P2 is the line index in two hex digits; index 5 gives "ACA38005". Lines run 0 to
		// SE_NUMBER_OF_STATE_TRANSITION_FUNCTION_LINE - 1.
		String apduString = "ACA380"+String.format("%02X", index) ;
		Apdu apdu       = new Apdu(apduString);
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);
		
		// The reply must carry tag 0x68 with 0x80 = 128 bytes, one full line
		// (SE_STATE_TRANSITION_FUNCTION_LINE_SIZE).
		String expectedRes = String.format("%02X",Atlv.DATA_TAG_RESPONSE)+"9C"+String.format("%02X",Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08????????????????"+String.format("%02X",Atlv.DATA_TAG_APDU_RESPONSE)+"86"
				+String.format("%02X",Atlv.DATA_TAG_STATE_TRANSITION_FUNCTION)
				+"80????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????"
				+"8602"+"9000"
				+String.format("%02X",Atlv.DATA_TAG_MAC)+"08????????????????";	
		command.description="Read State Transition Function:"+ index;
		command.requester=requester;
		apduString = apdu.toString();
		command.execute(apduString,expectedRes);
		return command.getResponse(Atlv.DATA_TAG_STATE_TRANSITION_FUNCTION);	 
	}
	
	/**
	 * Read Output Function:
	 * @param requester				user attempting the operation
	 * @param index					index of the output function to be read
	 * @return
	 * @throws CommandErrorException	command error management
	 * @throws ObjectException			object management errors
	 * @throws IOException				IO management errors  
	 */
	public String getOutputFunction(User requester, int index) throws CommandErrorException, ObjectException, IOException
	{
		Command command= new Command();
		// Same as getStateTransitionFunction with P1 0x81 and reply tag 0x69, one 128-byte output
		// line.
		String apduString = "ACA381"+String.format("%02X", index);
		Apdu apdu       = new Apdu(apduString);
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);
		
		String expectedRes = String.format("%02X",Atlv.DATA_TAG_RESPONSE)+"9C"+String.format("%02X",Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08????????????????"+String.format("%02X",Atlv.DATA_TAG_APDU_RESPONSE)+"86"
				+String.format("%02X",Atlv.DATA_TAG_OUTPUT_FUNCTION)
				+"80????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????????"
				+"8602"+"9000"
				+String.format("%02X",Atlv.DATA_TAG_MAC)+"08????????????????";	
		command.description="Read Output Function:"+ index;
		command.requester=requester;
		apduString = apdu.toString();
		command.execute(apduString,expectedRes);
		return command.getResponse(Atlv.DATA_TAG_OUTPUT_FUNCTION);
		
	}
	 
	
	/**
	 * Update Finite State Machine Object 
	 * @param requester							user attempting the operation
	 * @throws CommandErrorException			command error management
	 * @throws ObjectException					object management errors					
	 * @throws IOException						IO management exception
	 */
	public void update(User requester) throws CommandErrorException, ObjectException, IOException
	{
		// Writes status, name, input ids, wires and gpio in one command. Every field and array
		// entry must be set first: a substring on a null or short value throws before anything is
		// sent.
		Command command= new Command();
		String apduString = "ACA10D00";
		Apdu apdu						=new Apdu(apduString);
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);				//Update Mandatory Object Id
		// Status is one byte, two hex characters.
		apdu.addTlv(Atlv.DATA_TAG_STATUS, this.status.substring(0,1*2));		//Update Object Status
		// Name is 32 bytes, 64 hex characters, the same size syncroFields expects for tag 0x08.
		apdu.addTlv(Atlv.DATA_TAG_NAME, this.name.substring(0, MAX_NAME_SIZE*2));		//Update Name
		
		String buffer=""; 
		for (int i=0; i<SE_FSM_INPUT_NUMBER; i++)
		{
			buffer+= this.idInput[i]; //Update Finite State Machines Input Id
		}
		// 8 ids x 4 bytes x 2 = 64 hex characters, the same layout syncroFields reads from tag
		// 0x65.
		apdu.addTlv(Atlv.DATA_TAG_INPUT_OBJECT_ID_LIST, buffer.substring(0,8*4*2));	
		
		buffer=""; 
		for (int i=0; i<SE_FSM_INPUT_NUMBER; i++)
		{
			buffer+= this.inputWireList[i]; //Update Finite State Machines Input Wire List
		}
		// 8 wires x 1 byte x 2 = 16 hex characters.
		apdu.addTlv(Atlv.DATA_TAG_INPUT_WIRE_LIST, buffer.substring(0,8*1*2));	// Update Finite State Machines Input Wire List
		
		buffer=""; 
		for (int i=0; i<SE_FSM_OUTPUT_NUMBER; i++)
		{
			buffer+= this.gpio[i]; //Update Finite State Machines GPIO
		}

		// 4 gpio x 2 hex characters = 8 characters.
		apdu.addTlv(Atlv.DATA_TAG_OUTPUT_GPIO_LIST, buffer.substring(0,8));	// Update Finite State Machines GPIO List
		
		String expectedRes                  =  Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		command.description     			="Update Finite State Machine Object";
		command.requester           		=requester;
		apduString = apdu.toString();
		command.execute(apduString,expectedRes);
	}
	
	/**
	 * Update Finite State Machine Object: state waiting table
	 * @param requester					user attempting the operation								
	 * @throws CommandErrorException	command error management
	 * @throws ObjectException			object management errors 
	 * @throws IOException				IO management exception
	 */
	public void updateStateWaitingTable(User requester) throws CommandErrorException, ObjectException, IOException
	{
		Command command= new Command();
		String apduString = "ACA10D00";
		Apdu apdu						=new Apdu(apduString);
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);				//Update Mandatory Object Id
		
		// Order must match syncroStateWaitingTable: all 16 next states (32 characters), then all
		// 16 waiting times (128 characters), 80 bytes in all.
		String buffer="";
		for (int i=0; i<SE_NUMBER_OF_STATE_TRANSITION_FUNCTION_LINE; i++)
		{
			buffer+= this.timeWaitingTable[0][i]; 
		}
		
		for (int i=0; i<SE_NUMBER_OF_STATE_TRANSITION_FUNCTION_LINE; i++)
		{
			buffer+= this.timeWaitingTable[1][i]; 
		}
		apdu.addTlv(Atlv.DATA_TAG_STATE_WAITING_TABLE, buffer);	
		
		String expectedRes                  =  Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		command.description     			="Update Finite State Machine Object: state waiting table";
		command.requester           		=requester;
		apduString = apdu.toString();
		command.execute(apduString,expectedRes);
	}
	
	/**
	 * Update State Transition Function Line:
	 * @param requester									user attempting the operation
	 * @param functionLine								Function line
	 * @param index										Index of the data TLV 0 <= dataIndex < 16 
	 * @throws CommandErrorException					command error management
	 * @throws ObjectException							object management errors
	 * @throws IOException								IO management exception
	 */
	public void setStateTransitionFunction(User requester, String functionLine, int index )throws CommandErrorException, ObjectException, IOException
	{
		Command command= new Command();
		String apduString = "ACA10D00";
		Apdu apdu						=new Apdu(apduString);
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);				//Update Mandatory Object Id
		
		// Value is the line index as one byte, then exactly 256 hex characters (128 bytes) of the
		// line; index 3 gives "03" followed by the line. A line shorter than 256 characters throws
		// StringIndexOutOfBoundsException before sending.
		String buffer =  String.format("%02X", index) +functionLine.substring(0,SE_STATE_TRANSITION_FUNCTION_LINE_SIZE*2);
		apdu.addTlv(Atlv.DATA_TAG_STATE_TRANSITION_FUNCTION, buffer);
		String expectedRes                  =  Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		command.description    				="Update State Transition Function Line:"+index;
		command.requester          			= requester;
		apduString = apdu.toString();
		command.execute(apduString,expectedRes);
	}
		
	/**
	 * Update Output Function Line:
	 * @param requester									user attempting the operation
	 * @param functionLine								Function line
	 * @param index										Index of the data TLV 0 <= dataIndex < 16 
	 * @throws CommandErrorException					command error management
	 * @throws ObjectException							object management errors
	 * @throws IOException								IO management exception
	 */
	public void setOutputFunction(User requester, String functionLine, int index )throws CommandErrorException, ObjectException, IOException
	{
		Command command= new Command();
		String apduString = "ACA10D00";
		Apdu apdu						=new Apdu(apduString);
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);				//Update Mandatory Object Id
		
		// Same layout as setStateTransitionFunction: one index byte, then 256 hex characters of
		// the line.
		String buffer =  String.format("%02X", index) +functionLine.substring(0,SE_OUTPUT_FUNCTION_LINE_SIZE*2);
		apdu.addTlv(Atlv.DATA_TAG_OUTPUT_FUNCTION, buffer);
		String expectedRes                  =  Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		command.description    				="Update Output Function Line:"+index;
		command.requester          			= requester;
		apduString = apdu.toString();
		command.execute(apduString,expectedRes);
	}
	
	/**
	 * Set finite state machine and status
	 * @param value last status
	 */
	public void setStatus(String value)
	{
		// Keeps the first byte only, for example SE_FSM_STATUS_ACTIVE "01" or
		// SE_FSM_STATUS_INACTIVE "02". The value must have at least two characters.
		this.status = value.substring(0,1*1*2);
	}
	
	/**
	 * 	Name of the finite state machine
	 * @param value finite state machine Name
	 */	
	public void setName(String value)
	{
		// 32 is the byte length that update sends for tag 0x08.
		this.name = Util.stringToHexAscii(value, MAX_NAME_SIZE);
	}
		
	/**
	 * Set the fisical port associated at a finite state machine
	 * @param index				index of the gpio to set
	 * @param value				the new gpio value
	 * 
	 */	
	public void setGpio(int index,  String value)
	{
		if (index<SE_FSM_OUTPUT_NUMBER)
		{	
			// Keeps one byte, two hex characters. An index of 4 or more is ignored without error.
			this.gpio[index]=	value.substring(0,1*1*2);
		}
	}
	
	/**
	 * Set finite state machine inputId		
	 * @param value
	 * @param index
	 */
	public void setInputId(String value,int index)
	{
		if (index<SE_FSM_INPUT_NUMBER)
		{	
			// Keeps one 4-byte id, eight hex characters.
			this.idInput[index]=	value.substring(0,1*4*2);
		}
	}
	
	/**
	 *  Set finite state machine input wire list
	 * @param value
	 * @param index
	 */
	public void setInputWire(String value,int index)
	{
		if (index<SE_FSM_INPUT_NUMBER)
		{	
			// Keeps one byte, two hex characters.
			this.inputWireList[index]=	value.substring(0,1*1*2);
		}
	}
	
	/**
	 * Set finite stata machine time waiting table
	 * @param nextStatus
	 * @param waitingTime
	 * @param status
	 */
	public void setTimeWaitingTable(int nextStatus,int waitingTime, int status)
	{
		if (status<SE_NUMBER_OF_STATE_TRANSITION_FUNCTION_LINE)
		{
			// nextStatus must stay within 0..255 to keep the fixed two-character width that the
			// table layout needs. waitingTime always fills eight characters, for example 300 gives
			// "0000012C" and -2 gives "FFFFFFFE".
			this.timeWaitingTable[0][status]=String.format("%02X", nextStatus);
			this.timeWaitingTable[1][status]=String.format("%08X", waitingTime);
		}
	}

	/**
	 * Delete Finite State Machine 
	 * @param requester									user attempting the operation
	 * @throws CommandErrorException					command error management
	 * @throws ObjectException							object management errors
	 * @throws IOException								IO management exception
	 */
	public void delete(User requester) throws CommandErrorException, ObjectException, IOException
	{
		// Removes the object on the chip. This instance keeps its fields.
		Command command= new Command();
		String apduString = "ACA20000";
		Apdu apdu   = new Apdu(apduString);

		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);				//Update Mandatory Object Id

		String expectedRes									= Command.COMMAND_EXPECTED_SUCCESFUL_RESPONSE;
		command.description									="Delete Finite State Machine ";
		command.requester									=requester;
		apduString											= apdu.toString();
		command.execute(apduString,expectedRes);
	}
	/***
	 * Function to capture the data captured by the finite state machine
	 * @param requester
	 * @return
	 * @throws CommandErrorException
	 * @throws ObjectException
	 * @throws IOException
	 */
	public String getOutput(User requester) throws CommandErrorException, ObjectException, IOException
	{
		Command command= new Command();
		// Reads the current output and caches it, so getLastOutput can return it without a
		// command.
		String apduString = "ACAE0000";
		Apdu apdu       = new Apdu(apduString);
		apdu.addTlv(Atlv.DATA_TAG_OBJECT_ID, this.objectId);
		
		String expectedRes = String.format("%02X",Atlv.DATA_TAG_RESPONSE)+"20"														//Response message                          
				       +String.format("%02X",Atlv.DATA_TRANSACTION_COUNTER_TAG)+"08????????????????"
				       +String.format("%02X",Atlv.DATA_TAG_APDU_RESPONSE)+"0A"
				      +String.format("%02X",Atlv.DATA_TAG_TELEMETRY)+"04????????"												//DFB Value & command result
				       +"8602"+"9000"
				       +String.format("%02X",Atlv.DATA_TAG_MAC)+"08????????????????";									//Signature Index
		
				
		command.description="Get DFB Value";
		command.requester=requester;
		apduString = apdu.toString();
		command.execute(apduString,expectedRes);
		this.lastOutputValue = command.getResponse(Atlv.DATA_TAG_TELEMETRY);
		return this.lastOutputValue;
	}
	
	/**
	 * return the last output value of the digital boolean function id   without  communication  with st33
	 * @return lastOutputValue -- last output value 
	 */
	public String getLastOutput ()
	{ 
		return this.lastOutputValue;
	}	
}
