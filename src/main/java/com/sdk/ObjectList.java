/*
 * Provides a typed list for one object kind, chosen by a four-digit hex tag. The factory stores
 * the tag, and getLastIdentifier uses it to cast the last element and read its object id.
 */
package com.sdk;

import java.util.ArrayList;

public class ObjectList<T>  extends ArrayList<T>{
	private String tag;
	
	/**
	 * Unknown tags return null, so callers must check the result before use.
	 */
	public static ObjectList getInstance(String requestedTag)
	{
		ObjectList out; 
		switch(requestedTag)
		{
			case("0002"):
				out = new ObjectList<User>();
				break;
			case("0003"):
				out = new ObjectList<Door>();
				break;
			case("0004"):
				out = new ObjectList<AccessPolicy>();
				break;
			case("000A"):
				out = new ObjectList<Sensor>();
				break;
			case("000B"):
				out = new ObjectList<Beacon>();
				break;
			default:
				out = null;
				break;
		}
		if(null != out)
			out.tag = requestedTag; // store the given tag
		return out;
	}
	//last element of past search
  public String getLastIdentifier()
	{
		// An empty list, or one built without the factory and so with a null tag, returns
		// "00000000"; a non-null tag with no matching case returns null.
		String out = "00000000";
		if(null != this && 0 != this.size())
		{
			int lastIndex = this.size()-1;
			if(null != tag)
			switch(tag)
			{
				case("0002"):
					out = ((User)this.get(lastIndex)).getObjectId();
					break;
				case("0003"):
					out = ((Door)this.get(lastIndex)).getObjectId();
					break;
				case("0004"):
					out = ((AccessPolicy)this.get(lastIndex)).getObjectId();
				break;
				case("000A"):
					out = ((Sensor)this.get(lastIndex)).getObjectId();
					break;
				case("000B"):
					out = ((Beacon)this.get(lastIndex)).getObjectId();
					break;
				default:
					out = null;
					break;
			}
		}
		return out;
	}
}
