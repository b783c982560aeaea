/*
 * Concrete ExceptionProvider whose exception is set at construction or later; a null exception
 * means the work succeeded, which is how BaseAsyncTask picks success over failed.
 */
package com.bridavik.net.tasks;

public class ExceptionHolder extends ExceptionProvider {
	
	public Exception mException;
	
	public ExceptionHolder() {}
	
	public ExceptionHolder(Exception e) {
		this.mException = e;
	}

	@Override
	public Exception getException() {
		return mException;
	}

	public void setException(Exception exception) {
		this.mException = exception;
	}
}
