/*
 * Turns application happenings into event objects and posts them on greenrobot's default EventBus,
 * and wraps subscriber registration so repeated or failing calls do not disturb callers. There is
 * one instance for the whole process. getInstance_ and newInstance_ create it lazily, and creation
 * calls afterInject, which starts a background loop on a single-thread executor. Every send method
 * posts straight from the caller's thread except sendSpeaker. sendSpeaker puts its command on a
 * blocking queue, and the background loop takes items off that queue and posts them one at a time,
 * in the order they were added.
 */
package me.torrenor.mobilecg.handler;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import me.torrenor.mobilecg.bean.SlideSceneResource;
import me.torrenor.mobilecg.command.SpeakerCommand;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.events.BackToDestopEvent;
import me.torrenor.mobilecg.events.CallCloseEvent;
import me.torrenor.mobilecg.events.CallEndEvent;
import me.torrenor.mobilecg.events.CallEventInfo;
import me.torrenor.mobilecg.events.CallRejectEvent;
import me.torrenor.mobilecg.events.CallSceneInfo;
import me.torrenor.mobilecg.events.CallStartEvent;
import me.torrenor.mobilecg.events.CallTimeoutHangupEvent;
import me.torrenor.mobilecg.events.CameraStatusEvent;
import me.torrenor.mobilecg.events.CameraTakePictureEvent;
import me.torrenor.mobilecg.events.ChatPreviewSurfaceChangedEvent;
import me.torrenor.mobilecg.events.CloseLiveVideoEvent;
import me.torrenor.mobilecg.events.CloseLiveViewEvent;
import me.torrenor.mobilecg.events.ConnectionEvent;
import me.torrenor.mobilecg.events.ContactRefreshAllEvent;
import me.torrenor.mobilecg.events.ContactRefreshOneEvent;
import me.torrenor.mobilecg.events.ConversationUpdateEvent;
import me.torrenor.mobilecg.events.DelayCloseLiveVideo;
import me.torrenor.mobilecg.events.DeleteChatMsgEvent;
import me.torrenor.mobilecg.events.DismissMessagePanelEvent;
import me.torrenor.mobilecg.events.EnterSingleChatPresentationEvent;
import me.torrenor.mobilecg.events.ExitLineEvent;
import me.torrenor.mobilecg.events.ExitSingleChatPresentationEvent;
import me.torrenor.mobilecg.events.ExitWatchLivingEvent;
import me.torrenor.mobilecg.events.FinishPPtSendMsgPageEvent;
import me.torrenor.mobilecg.events.GifEmojiPlayEvent;
import me.torrenor.mobilecg.events.GroupCallCommand;
import me.torrenor.mobilecg.events.GroupDismissEvent;
import me.torrenor.mobilecg.events.GroupInfoUpdateEvent;
import me.torrenor.mobilecg.events.GroupRefreshEvent;
import me.torrenor.mobilecg.events.GroupVideoActorApplyEvent;
import me.torrenor.mobilecg.events.GroupVideoActorApprovedEvent;
import me.torrenor.mobilecg.events.GroupVideoEvent;
import me.torrenor.mobilecg.events.GroupVideoJoinEvent;
import me.torrenor.mobilecg.events.GroupVideoResultEvent;
import me.torrenor.mobilecg.events.HeartBeatStartEvent;
import me.torrenor.mobilecg.events.HideKeyboardAndEmojiPanelEvent;
import me.torrenor.mobilecg.events.JoinLiveRoomResult;
import me.torrenor.mobilecg.events.LineMicroOverTimeEvent;
import me.torrenor.mobilecg.events.LinePlayerChangeEvent;
import me.torrenor.mobilecg.events.LineVideoStartEvent;
import me.torrenor.mobilecg.events.LiveCallBusyEvent;
import me.torrenor.mobilecg.events.LiveChatPopupMenuEvent;
import me.torrenor.mobilecg.events.LiveDurationTimeEvent;
import me.torrenor.mobilecg.events.LiveFirstVideoFrameEvent;
import me.torrenor.mobilecg.events.LiveMyCameraChangeEvent;
import me.torrenor.mobilecg.events.LivePeerCameraChangeEvent;
import me.torrenor.mobilecg.events.LivePeerProximityChangeEvent;
import me.torrenor.mobilecg.events.LivePeerSwitch2VoiceEvent;
import me.torrenor.mobilecg.events.LivePreviewSingleTapEvent;
import me.torrenor.mobilecg.events.LiveRejectByOtherEvent;
import me.torrenor.mobilecg.events.LiveStartEvent;
import me.torrenor.mobilecg.events.LiveStateChangeEvent;
import me.torrenor.mobilecg.events.LiveStopEvent;
import me.torrenor.mobilecg.events.LivingMessageEvent;
import me.torrenor.mobilecg.events.LivingStartEvent;
import me.torrenor.mobilecg.events.LoadingStatusEvent;
import me.torrenor.mobilecg.events.MessageUpdateEvent;
import me.torrenor.mobilecg.events.MsgStatusChangeEvent;
import me.torrenor.mobilecg.events.NewMessageEvent;
import me.torrenor.mobilecg.events.NoLiveVideoEvent;
import me.torrenor.mobilecg.events.OnCreateGroupVideoResult;
import me.torrenor.mobilecg.events.PPTDanmakuMsgEvent;
import me.torrenor.mobilecg.events.PPTDanmakuMsgSendPageCloseEvent;
import me.torrenor.mobilecg.events.PPTMsgSendPageKeyboardHideEvent;
import me.torrenor.mobilecg.events.PPTMsgSendPageKeyboardShowEvent;
import me.torrenor.mobilecg.events.SceneCreateResultEvent;
import me.torrenor.mobilecg.events.ScreenOnOffEvent;
import me.torrenor.mobilecg.events.ScreenShareEvent;
import me.torrenor.mobilecg.events.SendMsgFromOutsideEvent;
import me.torrenor.mobilecg.events.SendResponseEvent;
import me.torrenor.mobilecg.events.ShowTextSendButtonEvent;
import me.torrenor.mobilecg.events.ShowUnsentMsgEvent;
import me.torrenor.mobilecg.events.SlideResourceUploadEvent;
import me.torrenor.mobilecg.events.SlideSceneInfo;
import me.torrenor.mobilecg.events.StartLiveVideoEvent;
import me.torrenor.mobilecg.events.TcpStatusEvent;
import me.torrenor.mobilecg.events.UpdateGroupMemberEvent;
import me.torrenor.mobilecg.events.UpdateLivingViewUnreadEvent;
import me.torrenor.mobilecg.events.UserHangupEvent;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.model.MemberInfo;
import me.torrenor.mobilecg.net.protocol.CreateGroupVideoResult;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.net.protocol.VideoSceneInfo;
import me.torrenor.mobilecg.util.Utils;

import org.greenrobot.eventbus.EventBus;

/**
 * Most methods create the event here, with new or with a static factory on the event class, and
 * pass it to EventBus.getDefault().post. A few post an object the caller supplies unchanged.
 */
public class EventSender implements IEventSender {

    /**
     * Null until the first call to getInstance_ or newInstance_. It is only ever assigned inside
     * the synchronized newInstance_, and it is never cleared.
     */
    private static EventSender instance_;
    /**
     * An unbounded LinkedBlockingQueue, so add never blocks or fails for lack of capacity. Only
     * sendSpeaker feeds it, through addEventToQueue, and only queueRunnable drains it.
     */
    private BlockingQueue<Object> eventQueue = new LinkedBlockingQueue<>();
    /**
     * This single thread is taken over by queueRunnable, whose loop never returns normally. Any
     * further task given to this executor would wait behind that loop and never start.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    /**
     * The constructor is private, so the only way to get an instance is newInstance_, which also
     * starts the queue loop.
     */
    private EventSender() {}

    /**
     * This is the lock-free fast path once the instance exists. While it is still null, the call
     * falls through to the synchronized newInstance_, which checks again before creating anything.
     */
    public static EventSender getInstance_() {
        if (instance_ == null) {
            return newInstance_();
        }
        return instance_;
    }

    /**
     * Despite its name, this returns the existing instance when there is one and creates nothing.
     * Being synchronized means two first callers cannot both construct an instance and start two
     * queue loops.
     */
    public static synchronized EventSender newInstance_() {
        if (instance_ == null) {
            instance_ = new EventSender();
            // afterInject runs after the constructor has returned, so every field initializer has
            // already run, including queueRunnable, which is declared below the executor. The loop
            // therefore starts with a non-null runnable.
            instance_.afterInject();
        }
        return instance_;
    }

    /**
     * Package-private and meant to be called once per instance. A second call would only queue
     * another copy of the loop behind the running one on the single thread.
     */
    void afterInject() {
        startToRunEventQueue();
    }

    @Override
    public void register(Object object) {
        // Registering an object that is already registered makes EventBus throw, so the check
        // turns repeated register calls into no-ops.
        if (EventBus.getDefault().isRegistered(object)) return;
        // EventBus.register also throws when the subscriber's class has no @Subscribe methods.
        // Such failures are printed and swallowed so the caller carries on, but that object then
        // receives no events.
        try {
            EventBus.getDefault().register(object);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void unregister(Object object) {
        // Unregistering only what is registered lets teardown code call this whether or not the
        // earlier register succeeded.
        if (EventBus.getDefault().isRegistered(object))
            EventBus.getDefault().unregister(object);
    }

    /**
     * Returns at once without waiting for delivery. Subscribers see the event later, on the
     * executor thread, once queueRunnable takes it.
     */
    private void addEventToQueue(Object event) {
        eventQueue.add(event);
    }

    /**
     * Hands the endless loop to the executor. Until this runs, queued items just accumulate.
     */
    private void startToRunEventQueue() {
        executor.execute(queueRunnable);
    }

    /**
     * take blocks until an item arrives, then the item is posted from this background thread. Each
     * exception, including an interrupt during take, is printed and the loop goes on, so one
     * failing item does not stop the ones after it. Items are delivered in the order they were
     * added.
     */
    private Runnable queueRunnable = () -> {
        Utils.debug("[EventBus] run event queue");
        while (true) {
            try {
                Object event = eventQueue.take();
                EventBus.getDefault().post(event);
                // This is logged after post returns, so for subscribers called on the posting
                // thread it appears after they have handled the event.
                Utils.debugFormat("[EventBus] queue send event: %s", event);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * 更新直播页面消息未读
     */
    public void updateLivingUnRead() {
        // The event comes from a static factory on the event class and is posted directly on the
        // caller's thread.
        EventBus.getDefault().post(UpdateLivingViewUnreadEvent.newInstance());
    }


    /**
     * 通知会话列表，消息列表更新
     */
    public void messageUpdate() {

        EventBus.getDefault().post(MessageUpdateEvent.newInstance());
    }


    /**
     * 通知会话列表，会话列表更新
     */
    public void conversationUpdate() {
        // The event is obtained through ConversationUpdateEvent.getInstance rather than created
        // with new.
        EventBus.getDefault().post(ConversationUpdateEvent.getInstance());
    }

    //====================群视频相关
    public void createGroupVideoResult(CreateGroupVideoResult createGroupVideoResult) {
        // The network result is wrapped as the payload of a GroupVideoEvent through setData.
        // Subscribers read it from there, not as its own event type.
        GroupVideoEvent groupVideoEvent = new GroupVideoEvent();
        groupVideoEvent.setData(createGroupVideoResult);
        EventBus.getDefault().post(groupVideoEvent);
    }

    /**
     * 消息状态变化通知
     *
     * @param msgUuid
     * @param status
     * @param duduMessage
     */
    public void sendMsgStatusChangeEvent(String msgUuid, long status, DuduMessage duduMessage) {
        // The uuid, the numeric status and the message are bundled into one event, so subscribers
        // get all three together.
        MsgStatusChangeEvent msgStatusChangeEvent = new MsgStatusChangeEvent(msgUuid, status, duduMessage);
        EventBus.getDefault().post(msgStatusChangeEvent);
    }

    /**
     * 如果有新的消息需要更新UI
     *
     * @param newMessageEvents 新消息
     */
    public void newMessages(DuduMessage[] newMessageEvents, boolean isPlusTotalUnRead) {
        // The array the caller passes goes into the event, together with the flag saying whether
        // to add to the total unread count.
        EventBus.getDefault().post(new NewMessageEvent(newMessageEvents, isPlusTotalUnRead));
    }


    /**
     * 消息删除通知
     *
     * @param msgUuid
     */
    public void sendMsgDeleteEvent(String msgUuid) {
        EventBus.getDefault().post(new DeleteChatMsgEvent(msgUuid));
    }

    /**
     * 发送VideoScene的状态
     */
    public void sendCallSceneInfoStatus(int status, VideoSceneInfo videoSceneInfo) {
        CallSceneInfo callSceneInfo = new CallSceneInfo(status, videoSceneInfo);
        // The status code and the scene info are passed through unchanged in a new CallSceneInfo.
        EventBus.getDefault().post(callSceneInfo);
    }

    /**
     * 发送ImageShare的最新状态
     */
    public void sendSlideSceneInfo(SlideSceneInfo slideSceneInfo) {
        // The caller's object itself is posted with no wrapper, so subscribers receive that very
        // instance.
        EventBus.getDefault().post(slideSceneInfo);
    }

    /**
     * 发送视频Loading状态
     *
     * @param running
     */
    public void sendLoadingStatus(boolean running) {
        // The running flag goes to the event class's factory rather than a constructor.
        LoadingStatusEvent loadingStatusEvent = LoadingStatusEvent.getInstance(running);
        EventBus.getDefault().post(loadingStatusEvent);
    }

    public void sendCloseLiveEvent() {
        EventBus.getDefault().post(new CloseLiveViewEvent());
    }


    public void sendCameraTakePictureEvent() {
        CameraTakePictureEvent takePictureEvent = CameraTakePictureEvent.getInstance();
        EventBus.getDefault().post(takePictureEvent);

    }

    /**
     * 发送CameraStatusEvent
     *
     * @param status 是否可用
     */
    public void sendCameraStatusEvent(boolean status, boolean peerClose) {
        // Carries two flags: whether the camera is usable and the peerClose flag.
        CameraStatusEvent cameraStatusEvent = new CameraStatusEvent(status, peerClose);
        EventBus.getDefault().post(cameraStatusEvent);
    }

    public void sendLivePeerSwitch2VoiceEvent() {
        EventBus.getDefault().post(LivePeerSwitch2VoiceEvent.getInstance());
    }

    public void sendConnectionEvent(boolean isConnected) {
        ConnectionEvent connectionEvent = new ConnectionEvent(isConnected);
        EventBus.getDefault().post(connectionEvent);
    }

    public void sendUserHangupEvent() {
        UserHangupEvent event = UserHangupEvent.getInstance();
        EventBus.getDefault().post(event);

    }

    public void sendLiveFirstVideoFrameEvent() {
        EventBus.getDefault().post(LiveFirstVideoFrameEvent.getInstance());
    }

    public void sendLivePeerProximityChangeEvent() {
        EventBus.getDefault().post(LivePeerProximityChangeEvent.getInstance());
    }

    public void sendLivePeerCameraOpenCloseChangeEvent(boolean closePeer) {
        LivePeerCameraChangeEvent peerCameraChangeEvent = new LivePeerCameraChangeEvent(closePeer);
        EventBus.getDefault().post(peerCameraChangeEvent);
    }

    public void sendLiveMyCameraChangeEvent() {
        LiveMyCameraChangeEvent event = LiveMyCameraChangeEvent.getInstance();
        EventBus.getDefault().post(event);
    }

    public void sendLiveDurationTimeEvent(long startTime, int timeOut, boolean isP2p) {
        // startTime, timeOut and isP2p are copied into the event as given. Any duration is
        // computed by subscribers from these values.
        LiveDurationTimeEvent liveDurationTimeEvent = new LiveDurationTimeEvent(startTime, timeOut, isP2p);
        EventBus.getDefault().post(liveDurationTimeEvent);
    }

    public void sendLiveStateChangeEvent() {
        LiveStateChangeEvent liveStateChangeEvent = new LiveStateChangeEvent();
        EventBus.getDefault().post(liveStateChangeEvent);
    }

    public void sendHeartBeatStart() {
        HeartBeatStartEvent heartBeatStartEvent = new HeartBeatStartEvent();
        EventBus.getDefault().post(heartBeatStartEvent);
    }

    public void sendLivingStartEvent() {
        LivingStartEvent livingStartEvent = new LivingStartEvent();
        EventBus.getDefault().post(livingStartEvent);
    }

    public void sendCallTimeoutHangupEvent(int action) {
        // The int action is handed to the event untouched. This method does not check its range.
        EventBus.getDefault().post(new CallTimeoutHangupEvent(action));
    }

    public void sendLiveCallBusyEvent() {
        LiveCallBusyEvent liveCallBusyEvent = new LiveCallBusyEvent();
        EventBus.getDefault().post(liveCallBusyEvent);
    }

    public void sendExitSingleChatPresentationEvent() {
        ExitSingleChatPresentationEvent event = new ExitSingleChatPresentationEvent();
        EventBus.getDefault().post(event);
    }

    public void sendEnterSingleChatPresentationEvent() {
        EnterSingleChatPresentationEvent event = new EnterSingleChatPresentationEvent();
        EventBus.getDefault().post(event);
    }

    public void sendGroupCallCommand(GroupCallCommand groupCallCommand) {
        // The caller builds the command, and it is posted as is on the calling thread.
        EventBus.getDefault().post(groupCallCommand);
    }

    public void sendGroupDismissEvent(GroupDismissEvent groupDismissEvent) {
        // Like sendGroupCallCommand, this posts the caller's event object directly.
        EventBus.getDefault().post(groupDismissEvent);
    }

    public void sendCallEvent(String action, String key, String name) {
        EventBus.getDefault().post(new CallEventInfo(action, key, name));
    }

    public void sendRejectEvent() {
        EventBus.getDefault().post(new CallRejectEvent());
    }

    public void sendCallEnd(boolean fromCall) {
        EventBus.getDefault().post(new CallEndEvent(fromCall));
    }

    public void sendPPTDanmakumsgEvent(DuduMessage tempMessage) {
        // The message becomes the event's payload through setData before posting.
        PPTDanmakuMsgEvent data = new PPTDanmakuMsgEvent();
        data.setData(tempMessage);
        EventBus.getDefault().post(data);

    }

    public void sendOnPPTDanmakuMsgSendPageCloseEvent() {
        PPTDanmakuMsgSendPageCloseEvent event = new PPTDanmakuMsgSendPageCloseEvent();
        EventBus.getDefault().post(event);
    }

    public void sendFinishPPTMsgSendPageEvent() {
        FinishPPtSendMsgPageEvent event = new FinishPPtSendMsgPageEvent();
        EventBus.getDefault().post(event);
    }

    public void sendPPTMsgSendPageKeyboardShowEvent(int keyboardHeight) {
        // The keyboard height is passed through as given so subscribers can lay out around it.
        PPTMsgSendPageKeyboardShowEvent event = new PPTMsgSendPageKeyboardShowEvent(keyboardHeight);
        EventBus.getDefault().post(event);
    }

    public void sendPPTMsgSendPageKeyboardHideEvent() {
        PPTMsgSendPageKeyboardHideEvent event = new PPTMsgSendPageKeyboardHideEvent();
        EventBus.getDefault().post(event);
    }

    public void sendImageShareUploadResult(SlideSceneResource slideSceneResource) {
        EventBus.getDefault().post(new SlideResourceUploadEvent(slideSceneResource));
    }

    public void sendShowUnsentMsgEvent() {
        EventBus.getDefault().post(new ShowUnsentMsgEvent());
    }

    /**
     * The only method routed through the queue, so it returns before any subscriber runs. It keeps
     * order only against other queued commands, not against direct posts. For example, after
     * sendSpeaker(a) then sendCallEnd(true), the CallEndEvent can reach subscribers before a.
     */
    public void sendSpeaker(SpeakerCommand command) {
        addEventToQueue(command);
    }

    public void sendCallCloseEvent(boolean isGroupCall, String roomId) {
        // Carries the group-call flag and the room id so subscribers can tell which call closed.
        EventBus.getDefault().post(new CallCloseEvent(isGroupCall, roomId));
    }

    public void sendGifEmojiPlayEvent(boolean gifPlay) {
        EventBus.getDefault().post(new GifEmojiPlayEvent(gifPlay));
    }

    public void sendOnReadGroupVideoResult(List<MemberInfo> read) {
        // The member list is wrapped in an OnCreateGroupVideoResult, even though the method name
        // speaks of reading.
        OnCreateGroupVideoResult onCreateGroupVideoResult = new OnCreateGroupVideoResult(read);
        EventBus.getDefault().post(onCreateGroupVideoResult);
    }

    public void sendOnGroupVideoResult(GroupVideoResult res) {
        EventBus.getDefault().post(new GroupVideoResultEvent(res));
    }

    public void sendBackToDestopEvent() {
        EventBus.getDefault().post(new BackToDestopEvent());
    }

    public void sendGroupVideoJoinResult(int result, GroupVideoResult videoResult, int actionType) {
        // The result code, the video result and the action type travel together in one
        // GroupVideoJoinEvent.
        EventBus.getDefault().post(new GroupVideoJoinEvent(result, videoResult, actionType));
    }

    public void sendCallStartEvent() {
        EventBus.getDefault().post(new CallStartEvent());
    }

    public void sendChatPreviewSurfaceChange(int width, int height) {
        ChatPreviewSurfaceChangedEvent event = new ChatPreviewSurfaceChangedEvent(width, height);
        EventBus.getDefault().post(event);

    }

    public void sendLiveChatPopupMenuEvent() {
        EventBus.getDefault().post(new LiveChatPopupMenuEvent());
    }

    public void sendMessagePanelDismissEvent() {
        EventBus.getDefault().post(new DismissMessagePanelEvent());
    }

    public void sendLiveRejectByOtherEvent(String who) {
        EventBus.getDefault().post(new LiveRejectByOtherEvent(who));
    }

    public void sendShowTextSendButtonEvent(boolean show) {
        EventBus.getDefault().post(new ShowTextSendButtonEvent(show));
    }

    public void sendHideKeyBoardEmojiPanel(boolean hide) {
        EventBus.getDefault().post(new HideKeyboardAndEmojiPanelEvent(hide));

    }

    public void sendGroupVideoActorApplyEvent(String groupId, String roomId, String userId, int role, long applyTime) {
        // Each setter on GroupVideoActorApplyEvent returns the event, so the chain builds it in
        // one expression before posting. The order of the setters does not change the resulting
        // fields.
        EventBus.getDefault().post(new GroupVideoActorApplyEvent().setGroupId(groupId).setApplyTime(applyTime).setRole(role).setRoomId(roomId).setUserId(userId));
    }

    public void sendGroupVideoActorApprovedEvent(GroupVideoResult groupVideoResult) {
        EventBus.getDefault().post(new GroupVideoActorApprovedEvent(groupVideoResult));
    }

    public void sendGroupRefreshEvent(String groupId) {
        // The id is passed through with no check, so a null groupId reaches subscribers as null.
        EventBus.getDefault().post(new GroupRefreshEvent(groupId));

    }

    public void sendGroupInfoUpdateEvent(String groupId) {

        EventBus.getDefault().post(new GroupInfoUpdateEvent(groupId));
    }

    public void sendGroupMemberUpdateEvent(String groupId) {
        EventBus.getDefault().post(new UpdateGroupMemberEvent(groupId));
    }

    public void sendRecordAudioStart() {
        // This method and the seven that follow all post ScreenOnOffEvent, with true for the
        // starts and false for the stops. Subscribers see only the flag, not what caused it. For
        // example, sendRecordAudioStop followed by sendVideoPlayStart posts false, then true.
        EventBus.getDefault().post(new ScreenOnOffEvent(true));
    }

    public void sendRecordAudioStop() {
        EventBus.getDefault().post(new ScreenOnOffEvent(false));
    }

    public void sendRecordVideoStart() {
        EventBus.getDefault().post(new ScreenOnOffEvent(true));
    }

    public void sendRecordVideoStop() {
        EventBus.getDefault().post(new ScreenOnOffEvent(false));
    }

    public void sendAudioPlayStop() {
        EventBus.getDefault().post(new ScreenOnOffEvent(false));
    }

    public void sendAudioPlayStart() {
        EventBus.getDefault().post(new ScreenOnOffEvent(true));
    }

    public void sendVideoPlayStart() {
        // Unlike the other ScreenOnOffEvent senders, the video playback pair also writes a debug
        // line before posting.
        Utils.debug("VideoPlayEvent start");
        EventBus.getDefault().post(new ScreenOnOffEvent(true));
    }

    public void sendVideoPlayStop() {
        Utils.debug("VideoPlayEvent stop");
        EventBus.getDefault().post(new ScreenOnOffEvent(false));
    }

    public void sendContactRefreshOneEvent(String uid) {
        EventBus.getDefault().post(new ContactRefreshOneEvent(uid));
    }

    public void sendContactRefreshAllEvent() {
        EventBus.getDefault().post(new ContactRefreshAllEvent());
    }

    public void sendCloseLiveVideoEvent(int status) {
        // The int status is passed to CloseLiveVideoEvent as is, and this method gives it no
        // meaning.
        EventBus.getDefault().post(new CloseLiveVideoEvent(status));
    }

    public void sendLivingMessageEvent(GenericMessage message) {
        EventBus.getDefault().post(new LivingMessageEvent(message));
    }

    public void sendSendResponseEvent(int status, String action) {

        // The status and action strings are forwarded together, so subscribers can match a
        // response to the action that produced it.
        EventBus.getDefault().post(new SendResponseEvent(status, action));
    }

    public void sendStartLiveVideoEvent() {
        EventBus.getDefault().post(new StartLiveVideoEvent());
    }

    public void sendSendMsgFromOutsideEvent(DuduMessage duduMessage, String topic, String toUserId) {
        // The message, topic and recipient id go into one event for whoever handles sending.
        EventBus.getDefault().post(new SendMsgFromOutsideEvent(duduMessage, topic, toUserId));
    }

    public void sendJoinLiveRoomResult(boolean ret) {
        // The boolean join result is the event's only content.
        EventBus.getDefault().post(new JoinLiveRoomResult(ret));
    }

    public void sendExitWatchLiving(String roomId) {
        EventBus.getDefault().post(new ExitWatchLivingEvent(roomId));
    }

    public void sendLiveStopMessage() {
        EventBus.getDefault().post(new LiveStopEvent());
    }

    public void sendLiveStartEvent() {
        EventBus.getDefault().post(new LiveStartEvent());
    }


    public void sendNoLiveVideoEvent(String duduMessage, int count) {
        // Despite its name, the duduMessage parameter is a String. It is forwarded with the count
        // unchanged.
        EventBus.getDefault().post(new NoLiveVideoEvent(duduMessage, count));
    }

    public void sendLineVideoStartEvent() {
        EventBus.getDefault().post(new LineVideoStartEvent());
    }

    public void sendDelayCloseLiveVideoEvent() {
        EventBus.getDefault().post(new DelayCloseLiveVideo());
    }

    public void sendLinePlayerChangeEvent() {
        EventBus.getDefault().post(new LinePlayerChangeEvent());
    }

    public void sendLineMicroOvertimeEvent() {
        EventBus.getDefault().post(new LineMicroOverTimeEvent());
    }

    public void sendSceneCreateSuccessEvent() {
        // The event is built with no arguments, so it carries no result details from this method.
        EventBus.getDefault().post(new SceneCreateResultEvent());
    }

    public void sendTcpStatus(boolean status) {
        // The connection flag is wrapped in a new event on each call, even when it has not
        // changed.
        EventBus.getDefault().post(new TcpStatusEvent(status));
    }

    public void sendExitLineEvent() {
        EventBus.getDefault().post(new ExitLineEvent());
    }

    public void sendScreenShareEvent(boolean isOpen) {
        // The isOpen flag tells subscribers whether screen sharing is starting or stopping.
        EventBus.getDefault().post(new ScreenShareEvent(isOpen));
    }

    public void sendLivePreviewSingleTapEvent(){
        // Posts an event that carries no data.
        EventBus.getDefault().post(new LivePreviewSingleTapEvent());
    }
}
