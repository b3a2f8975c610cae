/*
 * Gives system notification messages their own raw body as notification text. The factory builds a
 * new handler on each call, and init_ fetches a resource helper from the stored context.
 */
package me.torrenor.mobilecg.handler.message.types;

import android.content.Context;

import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.ResouceUtil;
import me.torrenor.mobilecg.handler.interfaces.IMessage;
import me.torrenor.mobilecg.handler.interfaces.IResource;

public class NotifyMessageHandler implements IMessage {

        IResource resourceUtils;

    private NotifyMessageHandler(Context context) {
        context_ = context;
        init_();
    }

    public static NotifyMessageHandler getInstance_(Context context) {
        return new NotifyMessageHandler(context);
    }

    private Context context_;


    private void init_() {
        resourceUtils = ResouceUtil.getInstance_(context_);
    }


    @Override
    public boolean fitMessage(DuduMessage message) {
        // Only the exact, case-sensitive type "system_notify" matches, and a null type throws.
        return message.getMsgType().equals("system_notify");
    }

    @Override
    public String getNotifyMessage(DuduMessage message) {
        // The raw body is returned unformatted, so a null body gives a null notification text.
        return message.getMsgRaw();
    }

}
