/*
 * Checked exception that always reports Reason.INVALID_STATE with the given message.
 */
package com.valvonex.sdk.exception;

import com.valvonex.sdk.Reason;

public class AdLifeCycleException extends ValvonexException
{
	public AdLifeCycleException(String msg)
	{
		super(Reason.INVALID_STATE, msg);
	}
}
