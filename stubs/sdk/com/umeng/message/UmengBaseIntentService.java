// Stand-in for the Umeng push SDK's base service (not served by any registry): each Intent started on
// the service is one push message, handed to onMessage.
package com.umeng.message;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class UmengBaseIntentService extends IntentService {

	public UmengBaseIntentService() {
		super("UmengBaseIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null)
			onMessage(this, intent);
	}

	protected void onMessage(Context context, Intent intent) {
	}
}
