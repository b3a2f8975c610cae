/*
 * Handles Xiaomi push SDK callbacks. A register command result passes its first argument to the
 * push handler as the token, under push type "7". Any other command is ignored, and a pass-through
 * message only starts MessageService without handing the message on.
 */
package me.torrenor.mobilecg.pushreceiver;

import android.content.Context;
import android.content.Intent;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

import me.torrenor.mobilecg.MessageService;
import me.torrenor.mobilecg.handler.PushHandler;
import me.torrenor.mobilecg.handler.interfaces.IPushHandler;
import me.torrenor.mobilecg.util.Utils;

public class XiaomiPushReceiver extends PushMessageReceiver {

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {

        IPushHandler pushHandler = PushHandler.getInstance_(context);

        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // The argument list may be null or shorter than expected, and any missing position becomes
        // null. A register result with no arguments therefore reports a null token.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);

        if ("register".equals(command)) {
            Utils.debug("XiaomiPush token " + cmdArg1);
            // "7" is the Xiaomi push type
            pushHandler.updateToken("7", cmdArg1);
        }
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage arg1) {
        Utils.debug("Push receive xiaomi push");

        Intent intent = new Intent(context, MessageService.class);

        // Only the service is started here; the received MiPushMessage is not put into the intent.
        context.startService(intent);
    }

}
