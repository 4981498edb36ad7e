/*
 * Starts push message processing once, when the application process is created.
 */
package com.zalvafen.isalehall.ui;

import android.app.Application;

import com.zalvafen.isalehall.service.PushMessageProcess;

public class ISaleApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		
		PushMessageProcess.init(this);
	}
}
