/*
 * Declares an event publisher used across chat, calls, live video, group video, slides and
 * recording. Subscribers join with register and leave with unregister. Each send method publishes
 * one event kind. Many events carry no payload or a few primitives; others carry entities such as
 * DuduMessage, GroupVideoResult or VideoSceneInfo.
 */
package me.torrenor.mobilecg.handler.interfaces;

import java.util.List;

import me.torrenor.mobilecg.bean.SlideSceneResource;
import me.torrenor.mobilecg.command.SpeakerCommand;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.events.GroupCallCommand;
import me.torrenor.mobilecg.events.GroupDismissEvent;
import me.torrenor.mobilecg.events.SlideSceneInfo;
import me.torrenor.mobilecg.model.MemberInfo;
import me.torrenor.mobilecg.net.protocol.CreateGroupVideoResult;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.net.protocol.VideoSceneInfo;

public interface IEventSender {
    /**
     * The living unread, message and conversation update signals carry no payload.
     */
    void updateLivingUnRead();

    void messageUpdate();

    void conversationUpdate();

    /**
     * Subscribers are passed as plain Objects, so registration is not limited to one listener
     * type.
     */
    void register(Object subscriber);

    void unregister(Object subscriber);

    void createGroupVideoResult(CreateGroupVideoResult createGroupVideoResult);

    /**
     * Status change events carry a uuid, a long id and the message; delete events carry only the
     * uuid.
     */
    void sendMsgStatusChangeEvent(String uuid, long msgId, DuduMessage message);

    void sendMsgDeleteEvent(String uuid);

    /**
     * Publishes an array of new messages, with a flag that separates room messages from others.
     */
    void newMessages(DuduMessage[] messages, boolean isRoomMessage);

    void sendCallSceneInfoStatus(int status, VideoSceneInfo info);

    void sendSlideSceneInfo(SlideSceneInfo slideSceneInfo);

    void sendLoadingStatus(boolean isLoading);

    void sendCloseLiveEvent();

    void sendCameraTakePictureEvent();

    /**
     * Carries the camera on/off flag and the same soft-codec flag that ICamera methods take.
     */
    void sendCameraStatusEvent(boolean cameraStatus, boolean useSoftCodec);

    void sendLivePeerSwitch2VoiceEvent();

    void sendConnectionEvent(boolean status);

    void sendUserHangupEvent();

    void sendLiveFirstVideoFrameEvent();

    void sendLivePeerProximityChangeEvent();

    void sendLivePeerCameraOpenCloseChangeEvent(boolean cameraOff);

    void sendLiveMyCameraChangeEvent();

    /**
     * Carries recording milliseconds as a long, call duration as an int, and whether the call was
     * accepted.
     */
    void sendLiveDurationTimeEvent(long recordingMilliseconds, int callDuration, boolean callAccepted);

    void sendLiveStateChangeEvent();

    void sendHeartBeatStart();

    void sendLivingStartEvent();

    /**
     * The timeout is passed in milliseconds as an int.
     */
    void sendCallTimeoutHangupEvent(int timeoutMillis);

    void sendLiveCallBusyEvent();

    void sendExitSingleChatPresentationEvent();

    void sendEnterSingleChatPresentationEvent();

    void sendGroupCallCommand(GroupCallCommand command);

    void sendGroupDismissEvent(GroupDismissEvent event);

    /**
     * Carries the call UUID, room id and callee id as three strings.
     */
    void sendCallEvent(String callUUID, String callRoomId, String calleeId);

    void sendRejectEvent();

    void sendCallEnd(boolean fromSelf);

    /**
     * PPT message page events: a danmaku message, close and finish signals, keyboard show with its
     * height, and keyboard hide.
     */
    void sendPPTDanmakumsgEvent(DuduMessage message);

    void sendOnPPTDanmakuMsgSendPageCloseEvent();

    void sendFinishPPTMsgSendPageEvent();

    void sendPPTMsgSendPageKeyboardShowEvent(int height);

    void sendPPTMsgSendPageKeyboardHideEvent();

    void sendImageShareUploadResult(SlideSceneResource result);

    void sendShowUnsentMsgEvent();

    void sendSpeaker(SpeakerCommand command);

    /**
     * isSelf is a String here, unlike the boolean fromSelf of sendCallEnd, so callers pass text
     * rather than a flag.
     */
    void sendCallCloseEvent(boolean isVoice, String isSelf);

    void sendGifEmojiPlayEvent(boolean needPlay);

    void sendOnReadGroupVideoResult(List<MemberInfo> res);

    void sendOnGroupVideoResult(GroupVideoResult result);

    void sendBackToDestopEvent();

    /**
     * Carries an int result, the GroupVideoResult and an int role, the same int role type
     * IGroupVideoHandler uses.
     */
    void sendGroupVideoJoinResult(int res, GroupVideoResult result, int role);

    void sendCallStartEvent();

    void sendChatPreviewSurfaceChange(int width, int height);

    void sendLiveChatPopupMenuEvent();

    void sendMessagePanelDismissEvent();

    void sendLiveRejectByOtherEvent(String roomId);

    void sendShowTextSendButtonEvent(boolean needShow);

    void sendHideKeyBoardEmojiPanel(boolean needHide);

    /**
     * Carries the group id, member id, nickname, int role and a long waiting time.
     */
    void sendGroupVideoActorApplyEvent(String groupId, String memberId, String memberNickname, int memberRole, long waitingTime);

    void sendGroupVideoActorApprovedEvent(GroupVideoResult result);

    void sendGroupRefreshEvent(String oldUuid);

    void sendGroupInfoUpdateEvent(String groupId);

    void sendGroupMemberUpdateEvent(String groupId);

    /**
     * Start and stop pairs for audio recording, video recording, audio playback and video playback
     * carry no payload.
     */
    void sendRecordAudioStart();

    void sendRecordAudioStop();

    void sendRecordVideoStart();

    void sendRecordVideoStop();

    void sendAudioPlayStop();

    void sendAudioPlayStart();

    void sendVideoPlayStart();

    void sendVideoPlayStop();

    void sendContactRefreshOneEvent(String roomId);

    void sendContactRefreshAllEvent();

    /**
     * Carries an int error code.
     */
    void sendCloseLiveVideoEvent(int error);

    void sendLivingMessageEvent(GenericMessage message);

    void sendSendResponseEvent(int status, String uuid);

    void sendStartLiveVideoEvent();

    /**
     * Carries the message, a phone number and a stack trace string.
     */
    void sendSendMsgFromOutsideEvent(DuduMessage message, String phoneNumber, String stackTrace);

    void sendJoinLiveRoomResult(boolean status);

    void sendExitWatchLiving(String peerUuid);

    void sendLiveStopMessage();

    void sendLiveStartEvent();

    /**
     * Carries a message string and an int error code.
     */
    void sendNoLiveVideoEvent(String message, int errorCode);

    void sendLineVideoStartEvent();

    void sendDelayCloseLiveVideoEvent();

    void sendLinePlayerChangeEvent();

    void sendLineMicroOvertimeEvent();

    void sendSceneCreateSuccessEvent();

    /**
     * TCP status, like the connection and screen share events, carries a single boolean.
     */
    void sendTcpStatus(boolean status);

    void sendExitLineEvent();

    void sendScreenShareEvent(boolean status);
}
