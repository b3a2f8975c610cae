/*
 * Builds notification text for plain text messages by passing their content through the face
 * helper and turning the result into a String. The factory makes a new handler on each call, and
 * the context must be stored before init_ because init_ hands it to FaceUtils.
 */
package me.torrenor.mobilecg.handler.message.types;

import android.content.Context;

import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.interfaces.IMessage;
import me.torrenor.mobilecg.util.FaceUtils;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;

// 文本消息处理
public class TextMessageHandler implements IMessage {
    IFaceUtils faceUtils;
    private TextMessageHandler(Context context) {
        context_ = context;
        init_();
    }

    public static TextMessageHandler getInstance_(Context context) {
        return new TextMessageHandler(context);
    }

    private Context context_;


    private void init_() {
        faceUtils = FaceUtils.getInstance_(context_);
    }


    @Override
    public boolean fitMessage(DuduMessage message) {
        return message.getMsgType().equals("text");
    }

    @Override
    public String getNotifyMessage(DuduMessage message) {
        // toString turns whatever the face helper returns into the plain string the notification
        // needs.
        return faceUtils.translateFaceInText(message.getTextContent(),1,false,-1,null).toString();
    }

}
