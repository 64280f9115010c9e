/*
 * An IOException carrying the short opcode it was raised for; its message is
 * "InvalidOperationException :" plus the code, e.g. ending in ":301".
 */
package com.zalrivio.android.client.Network;

import java.io.IOException;

public class InvalidOperationException extends IOException
{
	private static final long serialVersionUID = -4160652603285155508L;
	
	private short opCode;

	public InvalidOperationException(short opCode, byte[] content) 
	{
		super("InvalidOperationException :" + opCode);
		this.opCode = opCode;
	}
	
	public short opCode()
	{
		return opCode;
	}
}
