/*
 * Builds the notification text for video call messages, both the "video_call" and "video_call_out"
 * types. The factory returns a new handler each time, and its init step fetches the resource and
 * time helpers from the stored context. fitMessage decides whether a message belongs here, and
 * getNotifyMessage fills one format string with either the call's reason or its formatted talk
 * time.
 */
package me.torrenor.mobilecg.handler.message.types;

import android.content.Context;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.ResouceUtil;
import me.torrenor.mobilecg.handler.interfaces.IMessage;
import me.torrenor.mobilecg.handler.interfaces.IResource;
import me.torrenor.mobilecg.util.TimeUtils;
import me.torrenor.mobilecg.util.interfaces.ITimeUtils;

public class CallMessageHandler implements IMessage {

    IResource resourceUtils;

    ITimeUtils timeUtils;



    /**
     * The context is stored before init() runs because init passes it to both helper factories; in
     * the other order they would get null.
     */
    private CallMessageHandler(Context context) {
        this.context = context;
        init();
    }

    public static CallMessageHandler getInstance_(Context context) {
        return new CallMessageHandler(context);
    }

    void init() {
        resourceUtils = ResouceUtil.getInstance_(context);
        timeUtils = TimeUtils.getInstance_(context);
    }

    Context context;

    @Override
    public boolean fitMessage(DuduMessage message) {
        // The match is exact and case-sensitive, and a message with a null type throws here.
        return message.getMsgType().equals("video_call") || message.getMsgType().equals("video_call_out");
    }

    @Override
    public String getNotifyMessage(DuduMessage message) {
        // A missed value of exactly 1 puts the reason into the format; any other value puts in the
        // talk time formatted by the time helper.
        if(message.getCallMessageRaw().getMissed()==1){
            return String.format(resourceUtils.getString(R.string.solrofen_message_format_video_call),message.getCallMessageRaw().getReason());
        }else{
            return String.format(resourceUtils.getString(R.string.solrofen_message_format_video_call),timeUtils.getCallingTime(message.getCallMessageRaw().getTalkTime(),false));
        }

    }

}
