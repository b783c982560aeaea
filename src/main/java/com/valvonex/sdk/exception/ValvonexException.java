/*
 * Checked exception that carries a Reason alongside its message, returned by getReason.
 */
package com.valvonex.sdk.exception;

import com.valvonex.sdk.Reason;

public class ValvonexException extends Exception
{
	private Reason reason;

	public ValvonexException(Reason reason, String msg)
	{
		super(msg);
		this.reason = reason;
	}

	public Reason getReason()
	{
		return reason;
	}
}
