/*
 * Application subclass whose onCreate only runs the platform's default startup.
 */
package com.bradanix.xdsdk;

import android.app.Application;

public class BaseApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
