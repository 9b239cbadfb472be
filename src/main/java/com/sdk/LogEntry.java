/*
 * Holds one log record as strings. The date and time come from the timestamp through Device
 * helpers, the event code is read as hexadecimal, and toString joins these into lines ending in
 * CRLF.
 */
package com.sdk;

public class LogEntry {
	public String requesterId;
	public String objectId;
	public String event;
	public String result;
	public String timestamp;
	public String getDate()
	{
		return Device.getTimestampDate(this.timestamp);
	}
	public String getTime()
	{
		return Device.getTimestampTime(this.timestamp);
	}
	/**
	 * The event is read as base 16, so "1A" gives 26; a null or non-hex event throws
	 * NumberFormatException.
	 */
	public int getEventInt()
	{
		return Integer.parseInt(this.event, 16);
	}
	@Override
	public String toString()
	{
		String out;
		out = "Event: " + this.event + "\r\n";
		out = out + "Requester: "+ this.requesterId + "\r\n";
		out = out + "Target: "+ this.objectId + "\r\n";
		out = out + this.getTime() + " " + this.getDate() + " ("+this.timestamp + ")\r\n";
		return out;
	}

	/**
	 * Takes a LogEntry rather than Object, so it overloads equals instead of overriding it; result
	 * is not compared, and a null field throws from compareTo.
	 */
	public boolean equals(LogEntry other)
	{
		boolean res = false;

		if(0 == this.event.compareTo(other.event) && 0 == this.objectId.compareTo(other.objectId) && 0 == this.requesterId.compareTo(other.requesterId) && 0 == this.timestamp.compareTo(other.timestamp))
			res = true;

		return res;
	}

}
