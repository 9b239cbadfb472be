package com.sdk;

/***
 * IoStream object generator factory								
 */
public class IoStreamFactory {
	
	/**
	 * Private so the class is used only through getInstance.
	 */
	private IoStreamFactory() {
		// do nothing
	}
	
	/***
	 * Generates an IoStream object of the requested type
	 * @param connectionDetails set of parameters required to config to activate the communication interface with the chip
	 * @param mode connection mode passed to the IoStream
	 * @return IoStream instance
	 * @throws IoStreamException errors generating the IoStream object
	 */
	public static IoStream getInstance(ConnectionDetails connectionDetails, int mode) throws IoStreamException
	{
		 // Bearer "01" selects Ethernet, "02" WiFi, "04" MQTT and "05" MQTT over TLS. Any other value throws
		 // IoStreamException(1), and null details throw NullPointerException.
		 IoStream  out; 
		 if (0==connectionDetails.getBearer().compareTo("01") ||  0==connectionDetails.getBearer().compareTo("02"))
		 out=new IoStreamEthernet(connectionDetails, mode);
		 else
		 if (0==connectionDetails.getBearer().compareTo("04"))
		 out=new IoStreamMQTT(connectionDetails, mode);
		 else
		 if (0==connectionDetails.getBearer().compareTo("05"))
		 out=new IoStreamTlsMQTT(connectionDetails, mode);
		 else
		 {
			 IoStreamException e= new IoStreamException(1);
			 throw e;
		 }
		 return out;
	}
}
