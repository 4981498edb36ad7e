/*
 * Sets up the push agent to deliver messages to CustomPushMessageService; init must run before
 * resume, which otherwise meets a null agent.
 */
package com.zalvafen.isalehall.service;

import android.content.Context;

import com.umeng.message.PushAgent;

public class PushMessageProcess {

    private static PushAgent agent;


    public static void init(Context context) {
        agent = PushAgent.getInstance(context);
        agent.setPushIntentServiceClass(CustomPushMessageService.class);
        agent.onAppStart();
    }

    public static void resume() {
        agent.enable();

    }


}
