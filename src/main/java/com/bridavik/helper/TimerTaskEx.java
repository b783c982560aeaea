/*
 * TimerTask base that also requires subclasses to implement runTask alongside run.
 */
package com.bridavik.helper;

import java.util.TimerTask;

public abstract class TimerTaskEx extends TimerTask {
	public abstract void runTask();
}
