/*
 * Checked exception for network failures whose string form is only its message.
 */
package com.bridavik.model;

@SuppressWarnings("serial")
public class NetworkException extends Exception {

	public NetworkException(String message) {
		super(message);
	}
	
	@Override
	public String toString()
	{
		return	super.getMessage();
	}

}
