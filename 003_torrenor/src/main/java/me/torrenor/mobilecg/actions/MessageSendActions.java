package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.text.TextUtils;

import com.galvanix.proxy.JsonProxy;

import java.util.Deque;
import java.util.LinkedList;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.interfaces.IMessageSendActions;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.model.AudioMessageData;
import me.torrenor.mobilecg.model.DuduMessageExtra;
import me.torrenor.mobilecg.model.GifMsgBody;
import me.torrenor.mobilecg.model.PraiseVideoExtra;
import me.torrenor.mobilecg.model.PraiseVideoMessageInfo;
import me.torrenor.mobilecg.model.UserDefineMsgData;
import me.torrenor.mobilecg.model.VideoMessageData;
import me.torrenor.mobilecg.model.VideoMessageExtra;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.UtilsImpl;
import me.torrenor.mobilecg.util.interfaces.IUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends at most one message at a time. Later messages wait in messagePool in arrival order, and
 * each success or failure callback starts the next one through startSend.
 */
public class MessageSendActions implements IMessageSendActions {
    private Context context_;

    private MessageSendActions(Context context, Object rootFragment) {
        // Keeps the application context so that this long-lived singleton does not hold on to a
        // shorter-lived caller context.
        context_ = context.getApplicationContext();
    }

    private static MessageSendActions instance_;

    public static MessageSendActions getInstance_(Context context, Object rootFragment) {
        if (instance_ == null) {
            return newInstance_(context);
        } else {
            return instance_;
        }
    }

    /**
     * Synchronized, so init_ runs once even if two threads both see instance_ as null in
     * getInstance_.
     */
    public static synchronized MessageSendActions newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new MessageSendActions(context.getApplicationContext(), null);
            instance_.init_();
        }
        return instance_;
    }


    public IDBHandler dbHandler;
    public IUtils utils;
    public IMService imService;
    public IEventSender eventSender;
    public IConfig configHandler;
    private void init_() {
        dbHandler = DBHandler.getInstance_(context_);

        utils = UtilsImpl.getInstance_(context_);
        imService = IMService.getInstance_(context_);
        eventSender = EventSender.getInstance_();
        // configHandler is assigned last, after the other handlers.
        afterInject();
    }

    public static MessageSendActions getInstance_(Context context) {
        return getInstance_(context, null);

    }

    public void afterInject() {
        configHandler = ConfigHandler.getInstance_(context_);
    }

    // Bit flags for system messages
    static int FLAG_SAVE = 0x01;
    static int FLAG_READ = 0x02;
    static int FLAG_PUSH = 0x04;
    static int FLAG_PUSH_INCREASE = 0x08;
    static int FLAG_RELIABLE = 0x10;
    static int FLAG_GROUP = 0x20;

    private Deque<DuduMessage> messagePool = new LinkedList<DuduMessage>();
    private boolean isSending = false;

    @Override
    public synchronized void sendMessage(final DuduMessage message) {
        if (null == message) {
            return;
        }
        Utils.debug("debug:sendMessage start " + message.getMsgUUID());
        message.setUser(configHandler.getUid());
        // While a send is in flight, the message waits and keeps FIFO order behind the others.
        if (isSending) {
            Utils.debug("debug:sendMessage sending, put in pool " + message.getMsgUUID());
            messagePool.addLast(message);
        } else {
            Utils.debug("debug:sendMessage direct " + message.getMsgUUID());
            isSending = true;
            imServiceSend(message, false);
        }
    }

    /**
     * Dispatches on message type. An unlisted type, or a video or praise body that can't be read,
     * marks the message failed and sends the next one. A conversation type other than GROUP or
     * USER sends nothing.
     */
    private void imServiceSend(DuduMessage message, boolean isReSend) {
        String uuid = message.getMsgUUID();
        if (message.getMsgType().equals("text")) {
            if (message.getConversationType() == ConversationType.GROUP) {
                imService.sendTextMessageToGroup(message.getConversationId(), message.getMsgRaw(), uuid, isReSend, message.getExtraType());
            } else if (message.getConversationType() == ConversationType.USER) {
                imService.sendTextMessageToUser(message.getConversationId(), message.getMsgRaw(), uuid, isReSend);
            }
        } else if (message.getMsgType().equals("picurl")) {
            Utils.debugFormat("debug:sendMessage to:%s image:%s", uuid, message.getMsgRaw());
            if (message.getConversationType() == ConversationType.GROUP) {
                imService.sendImageUrlToGroup(message.getConversationId(), message.getMsgRaw(), uuid, isReSend, message.getExtraType());
            } else if (message.getConversationType() == ConversationType.USER) {
                imService.sendImageUrlToUser(message.getConversationId(), message.getMsgRaw(), uuid, isReSend);
            }
        } else if (message.getMsgType().equals("audio_sm")) {
            AudioMessageData audioMessageData = message.getMessageObject(AudioMessageData.class);
            String audioUrl = audioMessageData.getAudioUrl();
            DuduMessageExtra extra = message.getExtra();
            int time_interval = extra.getTimeInternal();
            // The braces stay in the URL. For example, a time interval of 3 appends
            // "?time_interval={3}".
            audioUrl += "?time_interval={###}".replace("###", time_interval + "");
            audioMessageData.setAudioUrl(audioUrl);
            if (message.getConversationType() == ConversationType.GROUP) {
                imService.sendAudioMessageToGroup(message.getConversationId(), JsonProxy.toJson(audioMessageData), uuid, isReSend, message.getExtraType());
            } else if (message.getConversationType() == ConversationType.USER) {
                imService.sendAudioMessageToUser(message.getConversationId(), JsonProxy.toJson(audioMessageData), uuid, isReSend);
            }
        } else if (message.getMsgType().equals("video_sm")) {
            final VideoMessageData videoData = JsonProxy.fromJson(message.getMsgRaw(), VideoMessageData.class);
            if (null == videoData || null == videoData.getExtra()) {
                failAndSendNext(message);
                return;
            }
            if (message.getConversationType() == ConversationType.GROUP) {
                imService.sendVideoMessageToGroup(message.getConversationId(), videoData.getExtra().toJsonString(), videoData.getSnapUrl(), videoData.getVideoUrl(), uuid, isReSend, message.getExtraType());
            } else if (message.getConversationType() == ConversationType.USER) {
                imService.sendVideoMessageToUser(message.getConversationId(), videoData.getExtra().toJsonString(), videoData.getSnapUrl(), videoData.getVideoUrl(), uuid, isReSend);
            }
        } else if (message.getMsgType().equals("group_video_praise")) {
            String userId = configHandler.getUid();
            String groupId = message.getConversationId();

            PraiseVideoExtra extra = JsonProxy.fromJson(message.getMsgRaw(), PraiseVideoExtra.class);
            if (null == extra) {
                failAndSendNext(message);
                return;
            }
            Utils.debug("sendMessage resend");
            // Flags are GROUP|PUSH|RELIABLE|SAVE, which is 0x20|0x04|0x10|0x01 = 0x35.
            imService.sendSystemMessage(23, FLAG_GROUP | FLAG_PUSH | FLAG_RELIABLE | FLAG_SAVE, groupId, groupId, 0, extra.getPush(), getPraiseVideoString(userId, extra.getTarget(), groupId, extra.getAction(), extra.getType()), message.getMsgUUID());
        } else if (TextUtils.equals("user_defined", message.getMsgType())) {
            sendUserDefineMessage(message);
        } else if (TextUtils.equals("gif",message.getMsgType())) {
            sendGifMessage(message);
        } else {
            failAndSendNext(message);
        }
    }

    private void failAndSendNext(DuduMessage message) {
        synchronized (this) {
            setMessageFail(message);
            startSend();
        }
    }

    private void sendGifMessage(DuduMessage message){
        // The base flags are 0x04|0x10|0x01|0x08 = 0x1D. Group chats add 0x20, giving 0x3D.
        int flag = MessageSendActions.FLAG_PUSH | MessageSendActions.FLAG_RELIABLE | MessageSendActions.FLAG_SAVE;
        flag |= MessageSendActions.FLAG_PUSH_INCREASE;
        if (message.getConversationType() == ConversationType.GROUP) {
            flag |= MessageSendActions.FLAG_GROUP;
        }
        GifMsgBody gifMsgBody = JsonProxy.fromJson(message.getMsgRaw(), GifMsgBody.class);
        String pushMsg = null;
        if (gifMsgBody != null) {
            pushMsg = gifMsgBody.getName();
        }
        // Covers both an unparsable body and an empty name, so the push always carries some text.
        if (TextUtils.isEmpty(pushMsg)){
            pushMsg = context_.getResources().getString(R.string.solrofen_animation_emoticon);
        }

        JSONObject obj = new JSONObject();
        try {
            obj.put("type", message.getConversationType() == ConversationType.GROUP ? "chat_user_gif_group" : "chat_user_gif_contact");
            // info holds the raw JSON as a string value, so it is nested as text rather than as an
            // object.
            obj.put("info", message.getMsgRaw());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String wrappedMessage = obj.toString();

        imService.sendSystemMessage(25, flag, message.getSender(), message.getConversationId(), 0, pushMsg, wrappedMessage, message.getMsgUUID());

    }

    private void sendUserDefineMessage(DuduMessage message) {
        int flag = MessageSendActions.FLAG_PUSH | MessageSendActions.FLAG_RELIABLE | MessageSendActions.FLAG_SAVE;
        flag |= MessageSendActions.FLAG_PUSH_INCREASE;
        if (message.getConversationType() == ConversationType.GROUP) {
            flag |= MessageSendActions.FLAG_GROUP;
        }
        UserDefineMsgData msgData = JsonProxy.fromJson(message.getMsgRaw(), UserDefineMsgData.class);
        // If the body does not parse, the message is still sent, with an empty push text and an
        // empty payload.
        String pushMsg = "";
        String wrappedMessage = "";
        if (msgData != null) {
            pushMsg = msgData.getPushText();
            JSONObject obj = new JSONObject();
            try {
                obj.put("type", message.getConversationType() == ConversationType.GROUP ? "chat_user_define_group" : "chat_user_define_contact");
                obj.put("info", message.getMsgRaw());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            wrappedMessage = obj.toString();
        }
        imService.sendSystemMessage(24, flag, message.getSender(),
                message.getConversationId(), 0, pushMsg, wrappedMessage,
                message.getMsgUUID());
    }

    @Override
    public synchronized void messageSendFail(String msg_uuid) {
        Utils.debug("debug:sendMessage send fail," + msg_uuid);
        final DuduMessage message = dbHandler.getDuduMessageByMsgUUID(msg_uuid);
        if(null != message){
            if(configHandler.getUid().equals(message.getSender())){
                message.setAvatarUrl(configHandler.getAvatarUrl());
            }
            if (isMessageSendTimeout(message.getSendTime())) {
                setMessageFail(message);
                startSend();
            } else {
                resendAfterAwhile(message);
            }
        }else{
            // An unknown uuid still advances the queue, so sending does not stall on it.
            startSend();
        }
    }

    public boolean isMessageSendTimeout(long sendTime) {
        long timePeroid = utils.getCurrentTime() - sendTime;
        // The comparison is strict. A send exactly 120000 ms old is not yet a timeout.
        boolean isTimeOut = timePeroid > (120 * 1000);
        return isTimeOut;
    }

    /**
     * Resets the praise count to 0 in the stored video payload. The change is written on an IO
     * thread.
     */
    private void changeMessageExtra(DuduMessage data) {

        VideoMessageData videoData = JsonProxy.fromJson(data.getMsgRaw(), VideoMessageData.class);
        if (videoData == null) {
            return;
        }
        VideoMessageExtra extra = videoData.getExtra();
        extra.setPraise(0);
        videoData.setExtra(extra);
        data.setMsgRaw(videoData.toJsonString());

        updateDuduMessage(data);
    }


    void updateDuduMessage(final DuduMessage data) {
        BackgroundExecutor.execute(() -> updateDuduMessage_(data) , BackgroundExecutor.ThreadType.IO);
    }

    void updateDuduMessage_(final DuduMessage data) {
        dbHandler.updateDuduMessage(data);
    }

    void resendAfterAwhile(final DuduMessage message) {
        // Waits 500 ms on an IO thread, then resends with isReSend set to true.
        BackgroundExecutor.execute(() -> resendAfterAwhile_(message), 500, BackgroundExecutor.ThreadType.IO);
    }

    void resendAfterAwhile_(final DuduMessage message) {
        Utils.debug("debug:sendMessage resend after");
        imServiceSend(message, true);
    }

    @Override
    public synchronized void messageSendEnd(String msg_uuid, long uuid) {
        Utils.debug("debug:sendMessage send success," + msg_uuid);
        final DuduMessage message = dbHandler
                .getDuduMessageByMsgUUID(msg_uuid);
        // A missing record still advances the queue.
        if (null == message) {
            startSend();
            return;
        }
        if(configHandler.getUid().equals(message.getSender())){
            message.setAvatarUrl(configHandler.getAvatarUrl());
        }
        messageStatusChanged(message,msg_uuid,uuid);
        startSend();
    }

    /**
     * Runs only with this object's lock held: from the synchronized callbacks or failAndSendNext.
     * When the pool is empty, it clears isSending so the next sendMessage sends directly.
     */
    private void startSend(){
        Utils.debug("debug:sendMessage send next");
        if (messagePool.size() > 0) {
            imServiceSend(messagePool.removeFirst(), false);
        }else{
            Utils.debug("debug:sendMessage send next, null");
            isSending = false;
        }
    }

    private void messageStatusChanged(DuduMessage message,String msg_uuid,long uuid){
        eventSender.sendMsgStatusChangeEvent(msg_uuid,uuid,message);
        eventSender.conversationUpdate();
        CGSDKClientImpl.getInternalInstance().notifyMessageSendEnd(message);
    }

    private void setMessageFail(DuduMessage message) {
        Utils.debug("debug:sendMessage send fail,time out," + message.getMsgUUID());
        // The database write here happens on the calling thread, unlike updateDuduMessage. The
        // event then carries the message's stored msgId.
        message.setMsgStatus(4);
        dbHandler.updateDuduMessage(message);
        messageStatusChanged(message,message.getMsgUUID(),message.getMsgId());
    }


    @Override
    public void sendUnsupportMessage(String uuid, String to) {
        Utils.debug("NotSupport send " + uuid);
        imService.sendSystemMessage(18, 1, configHandler.getUid(), to, 0, null, getNotSupportString(uuid), Utils.getUUID());
    }

    private String getPraiseVideoString(String praiserId, String targetId, String groupId, int action, int type) {
        JSONObject obj = new JSONObject();
        PraiseVideoMessageInfo msgContent = new PraiseVideoMessageInfo(targetId, praiserId, groupId, action, type);
        String info = msgContent.toJsonString();
        try {
            obj.put("type", "group_comment");
            obj.put("info", info);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }

    private String getNotSupportString(String uuid) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", "unsupport");
            obj.put("info", uuid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj.toString();
    }
}
