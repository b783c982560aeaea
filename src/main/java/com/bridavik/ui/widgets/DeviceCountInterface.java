/*
 * Declares a single getCount method returning an int; implementers define what is counted.
 */
package com.bridavik.ui.widgets;

public interface DeviceCountInterface {
	public int getCount();
}
