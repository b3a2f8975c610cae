/*
 * Wraps the server calls, call-service control and chat-room messages used by live video. An
 * anchor gets a chat room id, cached in config, and a live room, then starts a live call whose
 * parameters are serialised to JSON. Viewers join and leave by sending messages and fetch the RTMP
 * endpoint to watch. Line micro requests, responses and hangups travel as typed GenericMessage
 * payloads through sendMessage. Shared state sits in the LiveState singleton: the current chat
 * room id, live video info, line players and the message cache. Only the Fibonacci join-retry
 * counters belong to this object.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.solrofen.im.generic.MessageHead;

import java.util.List;

import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.ILiveVideoActions;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.call.LinePlayer;
import me.torrenor.mobilecg.call.LiveState;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.database.entity.LineHangupGenericMessage;
import me.torrenor.mobilecg.database.entity.LineResponseGenericMessage;
import me.torrenor.mobilecg.database.entity.RequestGuestGenericMessage;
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

public class LiveVideoActions implements ILiveVideoActions {

    Context context;
    INetHandler netHandler;
    IConfig config;
    ICallService callService;
    IDuduMessageActions duduMessageActions;
    IVoipAndroidManager voipAndroidManager;

    private LiveVideoActions(Context context) {
        this.context = context;
        init();
    }

    /**
     * Returns a new object on every call, so callers do not share the Fibonacci retry counters.
     */
    public static LiveVideoActions getInstance(Context context) {
        return newInstance(context);
    }

    private void init() {
        netHandler = NetHandler.getInstance_(context);
        config = ConfigHandler.getInstance_(context);
        // CallService is obtained without the context, unlike the other collaborators.
        callService = CallService.getInstance();
        duduMessageActions = DuduMessageActions.getInstance_(context);
        voipAndroidManager = VoipAndroidManager.getInstance_(context);
    }


    private static LiveVideoActions newInstance(Context context) {
        return new LiveVideoActions(context);
    }


    /**
     * 生成DuDU聊天室号码 如：A0012345
     * 生成一次就会缓存起来使用，只有首次调用时申请 server
     */
    @Override
    public String createChatRoom() {
        // Once cached, the id is returned without contacting the server. Only a null or empty
        // cached value leads to the request below.
        String id = config.getChatRoom();
        if (!TextUtils.isEmpty(id))
            return id;

        CreateChatRoomResult roomResult = netHandler.createChatRoom();
        id = roomResult.getId();
        // Only a non-empty id is cached. An empty reply returns null, and the next call asks the
        // server again.
        if (!TextUtils.isEmpty(id)) {
            config.setChatRoom(id);
            return id;
        }
        return null;
    }

    /**
     * 向服务器申请直播间与直播间编号
     */
    @Override
    public LiveVideoInfo createLiveVideo(String chatRoomId) {
        LiveVideoInfo info = netHandler.createLiveVideo(chatRoomId);
        return info;
    }


    /**
     * 开启直播：申请直播间后发起直播通话
     */
    @Override
    public boolean openLiveVideo (int role, String chatRoomId) {
        // State is updated before the call starts. The room id given to startLiveCall is read back
        // from LiveState, not taken from the chatRoomId argument.
        LiveVideoInfo info = createLiveVideo(chatRoomId);
        if (null != info) {
            LiveState state = LiveState.getInstance();
            state.setLiveVideoInfo(info);

            String param = getLiveCallParam (info);

            // With client push the flags are 1 and role 0; without it they are 0 and the role
            // stored in LiveState. For example, isClientPush false with a stored role of 2 gives
            // (0, 2).
            boolean result = callService.startLiveCall(LiveState.getInstance().getChatRoomId(),
                    info.getCsrc(), info.isClientPush() ? 1 : 0,
                    !info.isClientPush() ? state.getRole() : 0, param, null);
            return result;
        } else {
            Utils.debugFormat("CallService openLiveVideo create live video room info is null.");
        }
        return false;
    }

    /**
     * Starts the call with push flag 0 and the given role. A null videoInfo returns false and
     * starts nothing.
     */
    public boolean openLineMicro (LiveVideoInfo videoInfo, String chatRoomId, int role) {
        if (null == videoInfo) {
            return false;
        }
        String param = getLiveCallParam (videoInfo);
        return callService.startLiveCall(chatRoomId, videoInfo.getCsrc(), 0, role,
                param, null);
    }


    /**
     * Takes the RTMP server, ssrc, live id and UDP server from the room info and turns them into
     * the JSON string that startLiveCall receives as its parameter.
     */
    private String getLiveCallParam (LiveVideoInfo liveVideoInfo) {
        LiveCallInfo callInfo = LivaCallInfoBuilder.getInstance()
                .setPushInfo(liveVideoInfo.getRtmpServer())
                .setSsrc(liveVideoInfo.getSsrc())
                .setRoomId(liveVideoInfo.getLiveId())
                .setUdpServerInfo(liveVideoInfo.getUdpServer())
                .build();
        return JsonHandler.getInstance().toJson(callInfo);
    }


    /**
     * 拉取 num 个主播信息
     */
    @Override
    public List<LiveVideoItemSimpleInfo> getLiveVideoList(int num) {
        // Only negative counts are rejected, so 0 is sent. The count goes to the server as a
        // decimal string, and a null result gives a null list.
        if (num < 0) {
            throw new IllegalArgumentException("the parameter count must be larger than 0");
        }
        LiveVideoListResult result = netHandler.getLiveVideoList(String.valueOf(num));
        if (result != null) {
            return result.getLiveVideoList();
        }
        return null;
    }

    /**
     * 根据直播号如：A0012345 获取对应的 Dudu 聊天室信息
     */
    @Override
    public ChatRoomInfo getChatRoomInfo(String chatRoom) {
        return netHandler.getChatRoomInfo(chatRoom);
    }

    @Override
    public AudienceInfo[] getChatRoomAudiences(String chatRoom) {
        // A null room info gives a null array, not an empty one.
        ChatRoomInfo roomInfo = getChatRoomInfo(chatRoom);
        if (roomInfo != null) {
            return roomInfo.getMembers();
        }
        return null;
    }

    /**
     * 观众加入 dudu 群消息
     *
     * @param chatRoomId dudu 群
     */
    @Override
    public void joinChatRoom(String chatRoomId) {
        // No body is passed, so sendGenericMessage attaches an empty GenericMessage. The region is
        // fixed at "0086", and the service path marks the message as a join.
        MessageHead head = MessageHeadBuilder.getInstance()
                .setTo(chatRoomId)
                .setToRegion("0086")
                .setService("/v5/live/join")
                .setFrom(config.getUid())
                .build();

        sendGenericMessage(head, null);
    }

    /**
     * 观众离开 dudu 群消息
     */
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

    /**
     * 加入直播间，获得直播流的 EndPoint 信息
     */
    @Override
    public boolean joinLiveRoom(String csrc) {
        // Returns true only for code 2000 with a non-null server. The server is then saved in
        // LiveState as the watch endpoint; every other case leaves LiveState unchanged.
        RtmpServerResult rtmpServer = netHandler.getRtmpServer(csrc);
        if (rtmpServer == null) {
            return false;
        }
        if (rtmpServer.getResultCode() == 2000 && rtmpServer.getRtmpServer() != null) {
            Utils.debugFormat("CallService joinLiveRoom rtmpServer is %s", rtmpServer);
            LiveState.getInstance().setWatchRtmpServer(rtmpServer.getRtmpServer());
            return true;
        }
        return false;
    }

    @Override
    public void sendMessage(GenericMessage message, String chatRoom) {
        MessageHead head = MessageHeadBuilder.getInstance()
                .setTo(chatRoom)
                .setFrom(config.getUid())
                .setService("/v5/live/message")
                .setToRegion("0086")
                .build();
        sendGenericMessage(head, message);
    }

    /**
     * One fresh UUID is set on both the head and the message so the two match. The message enters
     * the LiveState cache before it is handed to duduMessageActions.
     */
    private void sendGenericMessage(@NonNull MessageHead head, GenericMessage message) {
        if (message == null) {
            message = new GenericMessage();
        }

        String uuid = Utils.getUUID();
        head.setMessageID(uuid);
        message.setId(uuid);

        LiveState.getInstance().putMessageIntoCache(message);

        duduMessageActions.sendGenericMessage(head, message);

        Utils.debugFormat("CallService sendGenericMessage message id : %s", uuid);
    }

    /**
     * anchor 主动断开直播网络
     */
    @Override
    public void liveHangup(String chatRoom,byte[] terminateMessage) {
        // The local call stops first, then the call service hangs up the room held in LiveState.
        // The server is told to stop the chatRoom argument's live, and the leave message goes to
        // the LiveState room.
        LiveState state = LiveState.getInstance();
        voipAndroidManager.stopCall();
        String roomId = state.getChatRoomId();
        callService.liveVideoHangup(roomId, null);
        netHandler.stopLive(chatRoom);
        exitChatRoom(roomId);
    }

    /**
     * watcher 申请连麦
     */
    @Override
    public void requestLineMicro() {
        // The request carries this user's uid, avatar and nickname as JSON and goes to the chat
        // room currently held in LiveState.
        GenericMessage genericMessage = new GenericMessage();
        genericMessage.setType("request_line");

        RequestGuestGenericMessage requestMessage = new RequestGuestGenericMessage();
        requestMessage.setRequestId(config.getUid());
        requestMessage.setRequestAvatarUrl(config.getAvatarUrl());
        requestMessage.setRequestNickname(config.getNickname());
        genericMessage.setData(requestMessage.toJson());
        sendMessage(genericMessage, LiveState.getInstance().getChatRoomId());
    }

    /**
     * anchor 响应连麦
     */
    @Override
    public boolean startLineMicro(String csrc, String userId) {
        // The response code sent back is 1 for success (code 2000), 2 for a null reply, 3 for code
        // 5104 and 4 for any other code. Only success attaches the info and queues the user in
        // LiveState as a waiting line player.
        LiveVideoInfo info = netHandler.startLineMecrio(csrc, userId);
        //成功
        if (info != null && info.getResultCode() == 2000) {
            doSendResponseLineMessage(info, userId, csrc, 1);
            LiveState.getInstance().addWaitingLinePlayer(new LinePlayer().setCsrc(info.getCsrc()).setUserId(userId));
            return true;
        }
        //null
        else if (info == null) {
            doSendResponseLineMessage(null, userId, csrc, 2);
            return false;
        }
        //错误码 5104
        else if (info.getResultCode() == 5104) {
            doSendResponseLineMessage(null, userId, csrc, 3);
            return false;
        }
        //失败
        else {
            doSendResponseLineMessage(null, userId, csrc, 4);
            return false;
        }
    }

    private void doSendResponseLineMessage(LiveVideoInfo info, String userId, String csrc, int result) {
        LineResponseGenericMessage lineResponseGenericMessage = new LineResponseGenericMessage();
        lineResponseGenericMessage.setUserId(userId);
        lineResponseGenericMessage.setResult(result);
        lineResponseGenericMessage.setLiveVideoInfo(info);
        lineResponseGenericMessage.setAnchorId(config.getUid());
        GenericMessage genericMessage = new GenericMessage();
        genericMessage.setType("response_line");
        genericMessage.setData(lineResponseGenericMessage.toJson());
        // Sent to csrc, not to the LiveState chat room, because this helper passes csrc as the
        // target.
        sendMessage(genericMessage, csrc);
    }


    @Override
    public void exitLineLiving() {
        // Ends the local call only and sends no message. Peers learn of the exit only through
        // sendExitLineMsg.
        voipAndroidManager.stopCall();
        callService.liveVideoHangup(LiveState.getInstance().getChatRoomId(), null);
    }


    @Override
    public void sendExitLineMsg() {
        //发送退出连麦消息
        GenericMessage message = new GenericMessage();
        message.setType("line_hangup");
        // Needs LiveState to hold live video info, because its csrc is read to fill the inner id.
        message.setData(new LineHangupGenericMessage()
                .setUserId(config.getUid())
                .setInnerId(LiveState.getInstance().getLiveVideoInfo().getCsrc())
                .toJson());
        String chatRoomId = LiveState.getInstance().getChatRoomId();
        sendMessage(message, chatRoomId);
    }


    @Override
    public void hangupOneLine(String csrc, String userId, int innerId) {
        // A server failure is only logged. The local quit for innerId and the removal from
        // LiveState run either way.
        boolean result = netHandler.hangupOneLine(csrc, userId);
        if (!result) {
            Utils.debugFormat("CallService hangupOnLine fail chatRoomId:%s,userId:%s,innerId:%d", csrc, userId, innerId);
        }
        voipAndroidManager.performerQuitGroupCall(innerId);
        LiveState.getInstance().removeLinePlayer(userId);
    }


    /**
     * The last two delays and the number of joins scheduled since the last reset. They belong to
     * this object only.
     */
    private long fibTimeOne;
    private long fibTimeTwo;
    private int fibTimes = 0;

    @Override
    public void joinChatRoomByFib(String chatRoomId) {
        long delay = getFibDelay();
        Utils.debugFormat("CallService joinChatRoomByFib time is %s delay is %s", fibTimes, delay);
        // Each call moves the delay sequence on by one step, then runs joinChatRoom on a NETWORK
        // thread after that many milliseconds.
        BackgroundExecutor.execute(() -> joinChatRoom(chatRoomId), "", delay, "call", BackgroundExecutor.ThreadType.NETWORK);
    }

    @Override
    public void initJoinChatRoomByFib() {
        // After this reset, the next joinChatRoomByFib starts the sequence again with no delay.
        fibTimes = 0;
    }

    // 按斐波那契数列递增的重试延迟（毫秒）
    private long getFibDelay() {
        // Successive delays are 0, 1000, 2000, 3000, 5000, 8000 ms. For example, after 3000 the
        // pair is (2000, 3000), so the next result is 5000. No cap is applied.
        long result;
        if (fibTimes == 0) {
            fibTimeOne = 0;
            fibTimeTwo = 1000;
            result = 0;
        } else {
            result = fibTimeOne + fibTimeTwo;
            fibTimeOne = fibTimeTwo;
            fibTimeTwo = result;
        }
        fibTimes += 1;
        return result;
    }
}
