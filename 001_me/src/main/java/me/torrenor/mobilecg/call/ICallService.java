/*
 * Declares the call service that the state handlers drive, covering one-to-one calls, group video,
 * live broadcast and line-micro sessions. Each AbstractStateHandler getter returns the handler for
 * one phase, and setState makes it the active one. Handlers such as the idle state first write the
 * shared per-call fields here (peer id, incoming and front flags, group id, region, contact inner
 * id). They then call setState and finally start the phase itself, for example call after
 * switching to the wait-accept handler.
 */
package me.torrenor.mobilecg.call;

import com.solrofen.im.NetworkType;
import com.solrofen.im.generic.MessageHead;

import java.util.Map;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.events.CallEventInfo;
import me.torrenor.mobilecg.handler.interfaces.VoipComplete;
import me.torrenor.mobilecg.model.CallInfo;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;
import me.torrenor.voip.VoipAndroid;

import org.json.JSONObject;

public interface ICallService {

    AbstractStateHandler getJoinLivingHandler();

    void startLiveActivity(CallInfo callInfo);

    /**
     * Switches the active handler; the idle handler passes either a handler from one of these
     * getters or a new StateGroupJoiningHandler instance when joining or watching group video.
     */
    void setState(AbstractStateHandler abstractStateHandler);

    String getPeerId();

    boolean isIncoming();

    AbstractStateHandler getIncomingWaitHandler();

    AbstractStateHandler getIdleStateHandler();

    AbstractStateHandler getIncomingWaitConnectHandler();

    void startLiveCall();

    AbstractStateHandler getLivingState();

    void stopLivingCall();

    void clearLastFrames();

    void startCamera(final Map<String, String> contact);

    void stopCamera();

    void stopCamera(boolean pause);

    void stopCamera(VoipComplete callback);

    void cancelCall();

    AbstractStateHandler getWaitingCloseHandler();

    /**
     * The idle handler calls this only after it has reset call info, stored the peer, initialised
     * the calling call info and switched to the wait-accept handler, so that state is already
     * active when the call goes out.
     */
    void call(String to, CallEventInfo callEventInfo);

    AbstractStateHandler getCallWaitAcceptHandler();

    AbstractStateHandler getGroupCreateHandler();

    AbstractStateHandler getGroupJoiningHandler();

    AbstractStateHandler getGroupCallingHandler();

    AbstractStateHandler getGroupLivingHandler();

    boolean isFront();

    /**
     * The idle handler sets this true for every session it starts; on entering idle, a false value
     * makes it reinitialise beauty and the video encoder before setting it true again.
     */
    void setFront(boolean isFront);

    void setPeerNetworkType(NetworkType peerNetworkType);

    NetworkType getPeerNetworkType();

    String getNickName();

    String getAvatarUrl();

    String getRoomId();

    String getSceneId();

    int getContactSetting();

    void setIncoming(boolean incoming);

    NetworkType getOtherSizeNetwork();

    /**
     * When true, the idle handler sends an incoming call to the notification handler instead of
     * the incoming-wait handler, and sets bit 0 of the status sent with command 100.
     */
    boolean isSystemCall();

    void setOtherSizeNetwork(NetworkType otherSizeNetwork);

    void showLastVideo();

    void setMyBlur(int left, int top, int right, int bottom);

    void sendSystemMessage(int mode, int status, String title, String extra, int duration, String sceneRegion, String strangeNickname, String strangeToken);

    void setPeerId(String peerId);

    boolean groupCall(String groupId,int contactSeq,GroupVideoResult result);

    void acceptCall();

    void rejectCall();

    void onReceiveLiveReady();

    void finishGroupCall();

    void setCallInfoPeer(CallInfo callInfo);

    CallInfo getCallInfoPeer();

    void setVoipConfigChanged(boolean isVoipConfigChanged);

    /**
     * While true, the next entry into the idle state reapplies the voip config and then clears the
     * flag with setVoipConfigChanged(false).
     */
    boolean isVoipConfigChanged();

    void setPeerVideoPause(boolean isPeerVideoPause);

    /**
     * Called last when the idle state is entered, after mute, speaker, camera and config have been
     * restored.
     */
    void reset();

    boolean isActivityPause();

    void playConnectedAnimation();

    void setIsSpeedLow(boolean state);

    void setHasFirstFrame(boolean hasFirstFrame);

    boolean isLaunchFromBackground();

    void setLaunchFromBackground(boolean launchFromBackground);

    void busyCall();

    AbstractStateHandler getNotificationIncomingHandler();

    void resetRender();

    IVideoRender getPeerRender();

    void setPeerRender(IVideoRender peerRender);

    IVideoRender getMyRender();

    void setMyRender(IVideoRender myRender);

    void startGroupVideo(String groupId, String groupRegion, int seq);

    void joinGroupVideo(String groupId, int contactSeq);

    void watchGroupVideo(String groupId, int contactSeq);

    void exitGroupVideo(String groupId);

    void setMute(boolean isMute);

    void rotateCamera(boolean isLive);

    void closeCamera();

    void closeCamera(boolean review);

    void openCamera();

    void onLiveSwitch();

    void onReceiveHungup();

    /**
     * Set together with setCallingGroupId, setContactInnerId and setIsStartVideoGroup by the idle
     * handler: starting group video sets both flags true, joining sets only this one, watching
     * clears both.
     */
    void setIsJoinGroupVideo(boolean isJoinGroupVideo);

    boolean isJoinGroupVideo();

    void resumePreview();

    void updateNetwork();

    void setIsStartVideoGroup(boolean isStartVideoGroup);

    boolean isStartVideoGroup();

    void setCallingGroupId(String to);

    String getCallingGroupId();

    void setCallingGroupRegion(String region);

    String getCallGroupRegion();

    void voiceMessagePlayOver();

    void onReceiveCommand(int type,JSONObject data);

    void onReceiveCommandByteArray(byte[] data);

    int getContactInnerId();

    void setContactInnerId(int contactInnerId);

    void setGroupVideoInfo(GroupVideoResult groupVideoInfo);

    GroupVideoResult getGroupVideoInfo();

    boolean isIdle();

    CallEventInfo getLastCallEvent();

    void onUserReject();

    void sendCommand(int type,int data);

    void onGameClosed(boolean closeByCaller);

    String getShortRoomId();

    void setAcceptTogether(boolean isAcceptTogether);

    boolean isAcceptTogether();

    String getSceneRegion();

    void setRemoteVideoLevel(VoipAndroid.WindowSizeLevel level) ;

    boolean getRelayServer(String modelType,int duration);

    boolean startLiveCall(String roomId, int mediaType, int role, int liveType, String location, byte[] extra);

    void liveVideoHangup(String roomId,byte[] extra);

    void onGenericMessage(MessageHead head, Map result);

    AbstractStateHandler getLivingVideoHandler();

    AbstractStateHandler getCreateLiveHandler();

    void startLiveVideoCall();

    void joinLiveVideo(String roomId);

    void requestLineMicro(String position, int sdkAppId, int month, String nickname, byte[] data);

    void requestLineMicro();

    AbstractStateHandler getWatchLivingHandler();

    void exitWatchLiving();

    void onJoinChatRoomResponse(GenericMessage message);

    void onSendMessageResponse(GenericMessage message);

    void onReceiveMessage(GenericMessage message);

    void onLeaveChatRoomResponse(GenericMessage message);

    void onReceiveSystemMessage(GenericMessage message);

    void doLiveVideoHangup();

    AbstractStateHandler getRequestLineMicroHandler();

    void rejectLineMicroRequest();

    void startLineVideo(LiveVideoInfo liveVideoInfo);

    AbstractStateHandler getLineLivingHandler();

    void startLineMicro(String from, String to);

    void exitLineLiving();

    void hangupOnLine(String roomId, int sdkAppId, String userId);

    void resetLiveVideoState();

    void closeFloatVideo();

    void openFloatVideo();

    boolean isVideoFloat();

    void exitFloatVideo();

    void onLogout();

    void sendCustomCommand(JSONObject jsonObject);

    void exitLineMicro();

    void closeLiveView();

    void getOutOneLinePlayer(String userId, int sdkAppId);

    int getOrientation();

    void screenShareOnOff(boolean status);

    /**
     * Receives the outgoing event's extra string; the idle handler calls it right after
     * setLastCallContact.
     */
    void initCallingCallInfo(String extra);

    CallInfo getCallInfoMine();

    /**
     * Called first in both incoming and outgoing setup by the idle handler, before any peer or
     * call data of the new call is stored.
     */
    void resetCallInfo();

    DuduContact getLastCallContact();

    /**
     * The idle handler passes whatever contact CallState holds after its lookup for the outgoing
     * peer.
     */
    void setLastCallContact(DuduContact currentContact);
}
