/*
 * Plain record of a muted user's name and screen name, plus a sync flag.
 */
package com.bridavik.model;

public class MutedUser {
	public String user_name;
	public String user_screen_name;
	public boolean sync;
			
	public MutedUser(String User_name, String User_screen_name, boolean Sync)
	{
		user_name = User_name;
		user_screen_name = User_screen_name;
		sync = Sync;
	}
}
