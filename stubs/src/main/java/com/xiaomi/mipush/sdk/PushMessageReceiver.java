// Stand-in for the push client com.xiaomi.mipush.sdk (outside code, not available here): the
// receiver an app extends. MiPushClient sends it broadcasts with ACTION inside the app's own
// package (so the app declares its receiver with that action): with a "command" extra (and the
// "arguments" string list) it becomes onCommandResult, without one onReceiveMessage.
package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class PushMessageReceiver extends BroadcastReceiver {

    public static final String ACTION = "com.xiaomi.mipush.sdk.PUSH";
    static final String EXTRA_COMMAND = "command";
    static final String EXTRA_ARGUMENTS = "arguments";

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String command = intent.getStringExtra(EXTRA_COMMAND);
        if (command != null) {
            onCommandResult(context, new MiPushCommandMessage(command,
                    intent.getStringArrayListExtra(EXTRA_ARGUMENTS)));
        } else {
            onReceiveMessage(context, new MiPushMessage());
        }
    }
}
