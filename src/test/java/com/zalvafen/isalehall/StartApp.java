package com.zalvafen.isalehall;

import android.app.Activity;

import org.junit.Test;

/**
 * The README's start command: the backend stand-in in-process, then the app from its launcher; prints
 * the screen the start reaches and writes target/screenshots/start.png. With -Daccount=… -Dpassword=…
 * the credentials are stored first, as after a login, so the start logs in by itself.
 */
public class StartApp extends AppTestBase {

	@Test
	public void start() throws Exception {
		if (System.getProperty("account") != null)
			storeLogin(System.getProperty("account"), System.getProperty("password"));
		Activity screen = launch();
		System.out.println("Stand-in server: " + server.address());
		System.out.println("Screen reached: " + screen.getClass().getSimpleName());
		System.out.println("Screenshot: " + screenshot(screen, "start").getAbsolutePath());
	}
}
