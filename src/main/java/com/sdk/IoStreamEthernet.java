package com.sdk;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/***
 * Ethernet connectivity
 * @see IoStream
 */
public class IoStreamEthernet extends IoStream {
    private Socket commandSocket;					    //socket to connect to the internet
    private DataOutputStream out; 				        // Output stream
    private DataInputStream in; 						// Input stream
    private String hostName = "192.168.1.53";           // Host Name
    private int portNumber = 81;                        // Port
    public static final int READ_TIMEOUT_10S = 10000;	// Time-out timer lenght
	public static final int READ_TIMEOUT_5S = 5000;	    // Time-out timer lenght
	public static final int READ_NO_TIMEOUT = 0;		// Time-out timer lenght
	public static final int MAX_RETRIES=2		;		// Number of retries
	
	private void setDefaultConnectionParameters()
	{
    	hostName="192.168.1.53";   // Host Name
    	portNumber=81;             // Port
	}
	
	/**
	 * Constructor with the following input parameters:
	 * @param connectionDetails connection detail
	 * @param mode connection mode
	 */
	public IoStreamEthernet(ConnectionDetails connectionDetails, int mode) 
	{
		// Null details or a null host name fall back to the default host and port.
		if(null!=connectionDetails && null!=connectionDetails.getHostName())
		{
			this.hostName=connectionDetails.getHostName();
			this.portNumber=connectionDetails.getPort();
		}
		else
		{
			setDefaultConnectionParameters(); 
	    }
	}

	/**
	 * Connects to the secure chip
	 * @throws IoStreamException the IoStrema exception
	 * @throws IOException IO management exception
	 */
	@Override
	public void beginIoSession() throws IoStreamException, IOException 
	{
	  
	}

	/**
	 * Releases the connection to the secure chip freeing the resources
	 * @throws IoStreamException the IoStream exception
	 * @throws IOException IO management exception
	 */
	@Override
	public void completeIoSession() throws IoStreamException, IOException 
	{
		
	}

	/***
	 * Send the command to the chip and receive the answer
	 * @param outBuff	Output buffer
	 * @param outBuffOffset 
	 * @param len		Lenght
	 * @param inBuff	Input buffer
	 * @param inBuffOffset
	 * @throws IoStreamException IoStream exception	 
	 * @throws IOException  IO management exception
	 * @return
	 */
	@Override
	public int sendAndReceive(byte[] outBuff, int outBuffOffset, int len, byte[] inBuff, int inBuffOffset)
			throws IoStreamException, IOException 
	{
		// status stays negative until a read returns data. The loop makes at most MAX_RETRIES (2)
		// attempts in total.
		int res=0,retry=0,status=-1;
		
		while (retry<MAX_RETRIES &&  status<0)
		{
			try 
			{
				status=-1;
				// Connect waits up to 10 s. A timeout raises an IOException, which counts as a
				// failed attempt.
				commandSocket = new Socket();
			    commandSocket.connect(new InetSocketAddress(hostName, portNumber),READ_TIMEOUT_10S);
			    if (!commandSocket.isConnected())
			    {
			    	IOException e= new IOException();
			    	throw e; 
			    }
			    out = new DataOutputStream(commandSocket.getOutputStream());
			    in = new DataInputStream(commandSocket.getInputStream());
			    // Exactly 256 bytes are sent from outBuffOffset, so outBuff must hold at least
			    // outBuffOffset + 256 bytes.
			    out.write(outBuff,outBuffOffset,256);
				out.flush();
			    commandSocket.setSoTimeout(READ_TIMEOUT_10S);
			    // A read blocked for 10 s throws SocketTimeoutException, an IOException, and so
			    // triggers another attempt.
			    status = in.read(inBuff,inBuffOffset,256);
			    if (status<0)
				{
			    	IOException e= new IOException();
			    	throw e;			
				}
			} 
			
			catch (IOException  e) 
			{
				retry++;
			}
				
			finally
				{
					
					// Streams and socket are closed after every attempt, successful or not, and
					// the fields are cleared for the next one.
					if (null!=out)
					{
						out.close();	
					}	
					if (null!=in)
					{
						in.close();	
					}	
					if (null!=commandSocket)
					{
						commandSocket.close();	
					}
					out=null;
					in=null;
					commandSocket=null;
			    }
				try 
				{
					// The 15 ms pause follows every attempt, including a successful one.
					Thread.sleep(15);
				} 
				catch (InterruptedException e) 
				{
					
				}
				if (retry>0)
				{
					Logger.detail("###################################### Retry: "+ retry+" (\"######################################");	
				}
		}
		 // The reply counts only if an attempt succeeded and its first two bytes are non-zero. Its
		 // length is taken from the TLV header, otherwise IOException is thrown.
		 if (retry<MAX_RETRIES && 0!=inBuff[0] && 0!=inBuff[1])
		 {
			res=TLV.getTLVFUllSize(inBuff,inBuffOffset);
		 }
		 else
		 {
			 IOException e= new IOException();
			 throw e;			 
		 }
		 return res;	
	}
}
