package com.bridavik;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: sends the launcher intent and prints what the screen then shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		AppFlow flow = new AppFlow();
		System.out.println(Screen.describe(flow.launch()));
	}
}
