// Stand-in for the Umeng push SDK's agent (not served by any registry): it keeps the service class
// that receives pushes. A push is delivered as an Intent with a "body" extra started on that service.
package com.umeng.message;

import android.content.Context;

public class PushAgent {
	private static PushAgent instance;
	private Class<?> serviceClass;
	private boolean enabled;

	public static synchronized PushAgent getInstance(Context context) {
		if (instance == null)
			instance = new PushAgent();
		return instance;
	}

	public void setPushIntentServiceClass(Class<?> cls) {
		serviceClass = cls;
	}

	public void onAppStart() {
	}

	public void enable() {
		enabled = true;
	}
}
