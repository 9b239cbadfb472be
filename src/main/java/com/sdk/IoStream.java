package com.sdk;

import java.io.IOException;

/***
 * Communication interface with the device, built by IoStreamFactory from the connection details
 */
public abstract class IoStream {

	/**
	 * Opens the session with the device
	 */
	public abstract void beginIoSession() throws IoStreamException, IOException;

	/**
	 * Closes the session with the device
	 */
	public abstract void completeIoSession() throws IoStreamException, IOException;

	/***
	 * Sends len bytes of outBuff from outBuffOffset and writes the answer in inBuff from inBuffOffset
	 * @return the length of the answer
	 */
	public abstract int sendAndReceive(byte[] outBuff, int outBuffOffset, int len, byte[] inBuff, int inBuffOffset)
			throws IoStreamException, IOException;
}
