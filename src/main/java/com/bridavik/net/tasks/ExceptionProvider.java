/*
 * Lets a task result report the exception that ended its work, or null if there was none.
 */
package com.bridavik.net.tasks;

public abstract class ExceptionProvider {
	
	public abstract Exception getException();

}
