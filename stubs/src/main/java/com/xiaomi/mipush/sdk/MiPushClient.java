// Stand-in for the push client com.xiaomi.mipush.sdk (outside code, not available here):
// registration makes a token here, a random UUID kept per app id in the app's shared preferences,
// and reports it to the app's PushMessageReceiver as the "register" command result, the token
// being its first argument. This client shows no notifications, so there are none to clear.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.UUID;

public final class MiPushClient {

    private static final String COMMAND_REGISTER = "register";

    private MiPushClient() {
    }

    public static void registerPush(Context context, String appId, String appKey) {
        SharedPreferences prefs = context.getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
        String token = prefs.getString("token_" + appId, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token_" + appId, token).apply();
        }
        ArrayList<String> arguments = new ArrayList<>();
        arguments.add(token);
        Intent intent = new Intent(PushMessageReceiver.ACTION).setPackage(context.getPackageName());
        intent.putExtra(PushMessageReceiver.EXTRA_COMMAND, COMMAND_REGISTER);
        intent.putStringArrayListExtra(PushMessageReceiver.EXTRA_ARGUMENTS, arguments);
        context.sendBroadcast(intent);
    }

    public static void clearNotification(Context context) {
    }
}
