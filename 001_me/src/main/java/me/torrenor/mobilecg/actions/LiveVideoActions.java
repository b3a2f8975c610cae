/*
 * Coordinates live-video rooms for anchors and viewers through a process-wide singleton that keeps
 * the application context. Requests go to the network handler, the call service and the voip
 * manager, and room, video and line-player state is recorded in the LiveState singleton. Joining,
 * leaving and chatting in a room are sent as message heads addressed to that room. Each message
 * gets a fresh UUID and is cached in LiveState before duduMessageActions sends it. Line requests,
 * replies and hangups travel as GenericMessage types request_line, response_line and line_hangup.
 * Repeated join attempts can be spaced by Fibonacci-growing delays, which initJoinChatRoomByFib
 * restarts.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.solrofen.im.generic.MessageHead;

import java.util.List;

import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.ILiveVideoActions;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.call.LinePlayer;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.database.entity.LineHangupGenericMessage;
import me.torrenor.mobilecg.database.entity.LineResponseGenericMessage;
import me.torrenor.mobilecg.database.entity.RequestGuestGenericMessage;
import me.torrenor.mobilecg.handler.CallServiceHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.JsonHandler;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.protocol.AudienceInfo;
import me.torrenor.mobilecg.net.protocol.ChatRoomInfo;
import me.torrenor.mobilecg.net.protocol.CreateChatRoomResult;
import me.torrenor.mobilecg.net.protocol.LiveCallInfo;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;
import me.torrenor.mobilecg.net.protocol.LiveVideoItemSimpleInfo;
import me.torrenor.mobilecg.net.protocol.LiveVideoListResult;
import me.torrenor.mobilecg.net.protocol.RtmpServerResult;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.LivaCallInfoBuilder;
import me.torrenor.mobilecg.util.MessageHeadBuilder;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.voip.VoipAndroid;

/**
 * Actions performed by client and server. Such as: select live room or create live room
 */
public class LiveVideoActions implements ILiveVideoActions {

    INetHandler netHandler;

    IConfig config;

    ICallService callService;

    IDuduMessageActions duduMessageActions;

    IVoipAndroidManager voipAndroidManager;

    Context context;

    private static LiveVideoActions instance;

    /**
     * For fibonacci approach
     */
    private long fibTimeOne;
    /**
     * fibTimeOne and fibTimeTwo hold the last two terms of the delay sequence, and fibTimes counts
     * delays handed out since the last reset.
     */
    private long fibTimeTwo;
    private int fibTimes = 0;

    private LiveVideoActions(Context context) {
        // Keeping the application context means the long-lived singleton holds no reference to the
        // caller's own context.
        this.context = context.getApplicationContext();
        init();
    }

    /**
     * Being synchronized ensures concurrent first calls create only one instance; the context
     * passed on any later call is ignored.
     */
    public static synchronized LiveVideoActions getInstance(Context context) {
        if (instance == null) {
            instance = newInstance(context);
        }
        return instance;
    }

    private void init() {
        netHandler = NetHandler.getInstance_(context);
        config = ConfigHandler.getInstance_(context);
        callService = CallServiceHandler.getInstance_();
        duduMessageActions = DuduMessageActions.getInstance_(context);
        voipAndroidManager = VoipAndroidManager.getInstance_(context);
    }

    private static LiveVideoActions newInstance(Context context) {
        return new LiveVideoActions(context);
    }

    @Override
    public String createChatRoom() {

        // A cached room id is returned with no network call; a new room is requested only when
        // none is stored.
        String id = config.getChatRoom();
        if (!TextUtils.isEmpty(id))
            return id;

        CreateChatRoomResult roomResult = netHandler.createChatRoom();
        id = roomResult.getId();
        // Only a non-empty id is cached, so an empty reply makes the method return null and the
        // next call asks the server again.
        if (!TextUtils.isEmpty(id)) {
            config.setChatRoom(id);
            return id;
        }
        return null;
    }

    @Override
    public LiveVideoInfo createLiveVideo(String chatRoomId) {
        return netHandler.createLiveVideo(chatRoomId);
    }

    @Override
    public boolean openLiveVideo(int role, String chatRoomId) {
        try {
            LiveVideoInfo info = createLiveVideo(chatRoomId);
            // Only result code 2000 counts as success; the info is stored in LiveState before the
            // call starts, and the room id passed on is the one LiveState reports, not the
            // chatRoomId argument.
            if (info != null && info.getResultCode() == 2000) {
                LiveState.getInstance().setLiveVideoInfo(info);
                String param = getLiveCallParam(info);
                // The third argument is 1 here, while openLineMicro passes 0 together with the
                // caller's role.
                return callService.startLiveCall(LiveState.getInstance().getChatRoomId(), info.getCsrc(), 1, 0, param, null);
            } else {
                Utils.debugFormat("CallService openLiveVideo create live video room info is null.");
            }
        } catch (Throwable t) {
            Utils.debug("CallService openLiveVideo failed");
            t.printStackTrace();
        }
        return false;
    }

    public boolean openLineMicro(LiveVideoInfo videoInfo, String chatRoomId, int role) {
        if (videoInfo == null) {
            return false;
        }

        String param = getLiveCallParam(videoInfo);

        // The local video is switched to the SMALL window size level before the call starts.
        voipAndroidManager.setLocalVideo(VoipAndroid.WindowSizeLevel.SMALL, 1365);

        return callService.startLiveCall(chatRoomId, videoInfo.getCsrc(),
                0, role, param, null);
    }

    private String getLiveCallParam(LiveVideoInfo liveVideoInfo) {
        // Both open paths build their call parameter here: the RTMP push server, SSRC, live id and
        // UDP server are packed into a LiveCallInfo and serialised to JSON.
        LiveCallInfo callInfo = LivaCallInfoBuilder.getInstance()
                .setPushInfo(liveVideoInfo.getRtmpServer())
                .setSsrc(liveVideoInfo.getSsrc())
                .setRoomId(liveVideoInfo.getLiveId())
                .setUdpServerInfo(liveVideoInfo.getUdpServer())
                .build();
        return JsonHandler.getInstance().toJson(callInfo);
    }

    @Override
    public List<LiveVideoItemSimpleInfo> getLiveVideoList(int count) {
        // Only negative counts are rejected; a count of 0 passes and is sent as the string "0".
        if (count < 0) {
            throw new IllegalArgumentException("the parameter count must be larger than 0");
        }
        LiveVideoListResult result = netHandler.getLiveVideoList(String.valueOf(count));
        // A null server result gives null, not an empty list, so callers must check for null.
        if (result != null) {
            return result.getLiveVideoList();
        }
        return null;
    }

    @Override
    public ChatRoomInfo getChatRoomInfo(String roomId) {
        return netHandler.getChatRoomInfo(roomId);
    }

    @Override
    public AudienceInfo[] getChatRoomAudiences(String roomId) {
        ChatRoomInfo roomInfo = getChatRoomInfo(roomId);
        if (roomInfo != null) {
            return roomInfo.getMembers();
        }
        return null;
    }

    @Override
    public void joinChatRoom(String chatRoomId) {
        // Joining, leaving and chatting all use region "0086" and the user's own uid as sender,
        // and differ only in the service path.
        MessageHead head = MessageHeadBuilder.getInstance()
                .setTo(chatRoomId)
                .setToRegion("0086")
                .setService("/v5/live/join")
                .setFrom(config.getUid())
                .build();
        sendGenericMessage(head, null);
    }

    @Override
    public void exitChatRoom(String chatRoomId) {
        MessageHead head = MessageHeadBuilder.getInstance()
                .setTo(chatRoomId)
                .setToRegion("0086")
                .setService("/v5/live/leave")
                .setFrom(config.getUid())
                .build();
        sendGenericMessage(head, null);
    }

    @Override
    public boolean joinLiveRoom(String chatRoomId) {
        RtmpServerResult rtmpServer = netHandler.getRtmpServer(chatRoomId);
        // Success needs code 2000 and a non-null RTMP server; only then is the watch server saved
        // in LiveState.
        if (rtmpServer != null && rtmpServer.getResultCode() == 2000) {
            if (rtmpServer.getRtmpServer() != null) {
                Utils.debugFormat("CallService joinLiveRoom rtmpServer is %s", rtmpServer);
                LiveState.getInstance().setWatchRtmpServer(rtmpServer.getRtmpServer());
                return true;
            }
        }
        return false;
    }

    @Override
    public void sendMessage(GenericMessage message, String roomId) {
        MessageHead head = MessageHeadBuilder.getInstance()
                .setTo(roomId)
                .setFrom(config.getUid())
                .setService("/v5/live/message")
                .setToRegion("0086")
                .build();
        sendGenericMessage(head, message);
    }

    /**
     * Send generic message. if you want send a common message that don't concern about, you can
     * just let GenericMessage message param is null.
     *
     * @param head    MessageHead instance.
     * @param message GenericMessage instance,
     * @see MessageHead
     * @see GenericMessage
     */
    private void sendGenericMessage(@NonNull MessageHead head, GenericMessage message) {
        // A null body is replaced with an empty message, so every send has a body to carry the id.
        if (message == null) {
            message = new GenericMessage();
        }
        String uuid = Utils.getUUID();
        // The head and the body get the same UUID, which links the cached copy to the message
        // actually sent.
        head.setMessageID(uuid);
        message.setId(uuid);
        LiveState.getInstance().putMessageIntoCache(message);
        duduMessageActions.sendGenericMessage(head, message);
        Utils.debugFormat("CallService sendGenericMessage message id : %s", uuid);
    }

    @Override
    public void liveHangup(String chatRoomId, byte[] extra) {
        LiveState liveState = LiveState.getInstance();
        // The local call is stopped first. The hangup and the room exit then use LiveState's room
        // id, while the server's stopLive gets the chatRoomId argument.
        voipAndroidManager.stopCall();
        String roomId = liveState.getChatRoomId();
        callService.liveVideoHangup(roomId, null);
        netHandler.stopLive(chatRoomId);
        exitChatRoom(roomId);
    }

    @Override
    public void requestLineMicro() {
        GenericMessage genericMessage = new GenericMessage();
        // The request carries the user's uid, avatar and nickname, and is sent to the room
        // LiveState currently holds.
        genericMessage.setType("request_line");
        RequestGuestGenericMessage requestMessage = new RequestGuestGenericMessage();
        requestMessage.setRequestId(config.getUid());
        requestMessage.setRequestAvatarUrl(config.getAvatarUrl());
        requestMessage.setRequestNickname(config.getNickname());
        genericMessage.setData(requestMessage.toJson());
        sendMessage(genericMessage, LiveState.getInstance().getChatRoomId());
    }

    @Override
    public boolean startLineMicro(String chatRoomId, String userId) {
        LiveVideoInfo info = netHandler.startLineMecrio(chatRoomId, userId);
        if (info != null && info.getResultCode() == 2000) {
            // Reply codes: 1 on success, 2 when the server gave no reply, 3 for server code 5104,
            // 4 for any other code; only a success reply carries the video info.
            doSendResponseLineMessage(info, userId, chatRoomId, 1);
            // On success, the user is queued as a waiting line player, keyed by the CSRC from the
            // server's reply.
            LiveState.getInstance().addWaitingLinePlayer(new LinePlayer().setCsrc(info.getCsrc()).setUserId(userId));
            return true;
        } else if (info == null) {
            doSendResponseLineMessage(null, userId, chatRoomId, 2);
        } else if (info.getResultCode() == 5104) {
            doSendResponseLineMessage(null, userId, chatRoomId, 3);
        } else {
            doSendResponseLineMessage(null, userId, chatRoomId, 4);
        }
        return false;
    }

    private void doSendResponseLineMessage(LiveVideoInfo info, String userId, String chatRoomId, int result) {
        LineResponseGenericMessage lineResponseGenericMessage = new LineResponseGenericMessage();
        lineResponseGenericMessage.setUserId(userId);
        lineResponseGenericMessage.setResult(result);
        lineResponseGenericMessage.setLiveVideoInfo(info);
        lineResponseGenericMessage.setAnchorId(config.getUid());
        GenericMessage genericMessage = new GenericMessage();
        genericMessage.setType("response_line");
        genericMessage.setData(lineResponseGenericMessage.toJson());
        sendMessage(genericMessage, chatRoomId);
    }

    @Override
    public void exitLineLiving() {
        // This only ends the local call and the call-service session; the room is told separately,
        // through sendExitLineMsg.
        voipAndroidManager.stopCall();
        callService.liveVideoHangup(LiveState.getInstance().getChatRoomId(), null);
    }

    @Override
    public void sendExitLineMsg() {
        GenericMessage message = new GenericMessage();
        message.setType("line_hangup");
        // The inner id is the CSRC from LiveState's live video info, so that info must already be
        // set.
        message.setData(new LineHangupGenericMessage()
                .setUserId(config.getUid())
                .setInnerId(LiveState.getInstance().getLiveVideoInfo().getCsrc())
                .toJson());
        String chatRoomId = LiveState.getInstance().getChatRoomId();
        sendMessage(message, chatRoomId);
    }

    @Override
    public void hangupOneLine(String chatRoomId, String userId, int innerId) {
        // A server failure is only logged; the group-call quit and the LiveState removal still
        // happen.
        boolean result = netHandler.hangupOneLine(chatRoomId, userId);
        if (!result) {
            Utils.debugFormat("CallService hangupOnLine fail chatRoomId:%s,userId:%s,innerId:%d", chatRoomId, userId, innerId);
        }
        voipAndroidManager.performerQuitGroupCall(innerId);
        LiveState.getInstance().removeLinePlayer(userId);
    }

    @Override
    public void joinChatRoomByFib(String roomId) {
        // Successive calls give delays of 0, 1000, 2000, 3000, 5000, 8000 and so on, and the
        // logged count already includes the current call.
        long delay = getFibDelay();
        Utils.debugFormat("CallService joinChatRoomByFib time is %s delay is %s", fibTimes, delay);
        BackgroundExecutor.execute(() -> joinChatRoom(roomId),
                "",
                delay,
                "call",
                BackgroundExecutor.ThreadType.NETWORK);
    }

    @Override
    public void initJoinChatRoomByFib() {
        // Resetting the count is enough, because the next getFibDelay sees zero, returns 0 and
        // seeds both terms again.
        fibTimes = 0;
    }

    /**
     * The first call after a reset returns 0 and seeds the terms with 0 and 1000; every later call
     * returns their sum and shifts it in, e.g. 1000 + 1000 gives 2000.
     */
    private long getFibDelay() {
        long out = 0;
        if (fibTimes == 0) {
            fibTimeOne = 0;
            fibTimeTwo = 1000;
        } else {
            out = fibTimeOne + fibTimeTwo;
            fibTimeOne = fibTimeTwo;
            fibTimeTwo = out;
        }
        fibTimes++;
        return out;
    }

}
