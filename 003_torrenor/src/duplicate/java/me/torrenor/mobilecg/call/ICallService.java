/*
 * Declares the operations a call service offers to the rest of the app, with no behaviour of its
 * own. The get...Handler and getLivingState methods return AbstractStateHandler objects, which is
 * the type setState takes. The other members cover one-to-one calls, group video, live video with
 * line-micro guests and floating video, camera and renderer control, and callbacks for commands
 * and chat-room messages. The interface fixes only signatures, so threading and call order are set
 * by whichever class implements it.
 */
package me.torrenor.mobilecg.call;

import com.solrofen.im.NetworkType;
import com.solrofen.im.generic.MessageHead;

import java.util.Map;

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

    void setState(AbstractStateHandler action);

    String getPeerId();

    boolean isIncoming();

    AbstractStateHandler getIncomingWaitHandler();

    AbstractStateHandler getIdleStateHandler();

    AbstractStateHandler getIncomingWaitConnectHandler();

    void startLiveCall();

    AbstractStateHandler getLivingState();

    void stopLivingCall();

    /**
     * Options arrive as a string-to-string map; stopCamera has overloads that take nothing, a
     * manual flag or a VoipComplete callback.
     */
    void startCamera(Map<String, String> options);

    void stopCamera();

    void stopCamera(boolean manual);

    void stopCamera(VoipComplete complete);

    void cancelCall();

    AbstractStateHandler getWaitingCloseHandler();

    void call(String userId, CallEventInfo callEvent);

    AbstractStateHandler getCallWaitAcceptHandler();

    AbstractStateHandler getGroupCreateHandler();

    AbstractStateHandler getGroupJoiningHandler();

    AbstractStateHandler getGroupCallingHandler();

    AbstractStateHandler getGroupLivingHandler();

    boolean isFront();

    void setFront(boolean front);

    void setPeerNetworkType(NetworkType networkType);

    NetworkType getPeerNetworkType();

    String getNickName();

    String getAvatarUrl();

    String getRoomId();

    String getSceneId();
    int getContactSetting();

    void setIncoming(boolean incoming);   
    
	NetworkType getOtherSizeNetwork();
    
	boolean isSystemCall();
    
    void setOtherSizeNetwork(NetworkType netStatus);

    void showLastVideo();
    
    /**
     * The blur area is passed as left, top, width and height ints.
     */
    void setMyBlur(int left,int top, int width, int height);
    
    
    /**
     * Parameters run: message types before and after, the contact's id, user name and setting,
     * then the prompt, unfinished and origin message text.
     */
    void sendSystemMessage(int preMsgType, int postMsgType, String contactId, String contactUserName, int contactSetting, String prompt, String unfinishedMsg, String originMsg);

	void setPeerId(String peerId);

	/**
	 * Unlike call, this start method returns a boolean result.
	 */
	boolean groupCall(String groupId, int flag, GroupVideoResult videoResult);

	void acceptCall();

	void rejectCall();

	void onReceiveLiveReady();

	void finishGroupCall();

	void setCallInfo(CallInfo callInfo);

	CallInfo getCallInfo();

	void setVoipConfigChanged(boolean b);

	boolean isVoipConfigChanged();

	void setPeerVideoPause(boolean b);
	
	void setStartFrom(String from);
	
	String getStartCallFrom();

	void reset();

	boolean isActivityPause();

	void playConnectedAnimation();

	void setIsSpeedLow(boolean b);
	
	void setHasFirstFrame(boolean b);

	boolean isLaunchFromBackground();

	void setLaunchFromBackground(boolean b);

	void busyCall();

	AbstractStateHandler getNotificationIncomingHandler();

	void resetRender();

	IVideoRender getPeerRender();

	void setPeerRender(IVideoRender peerRender);

	IVideoRender getMyRender();

	void setMyRender(IVideoRender myRender);

	void startGroupVideo(String groupId, String startFrom, int flag);

	void joinGroupVideo(String groupId, int flag);

	void watchGroupVideo(String roomId, int flag);

	void exitGroupVideo(String roomId);

	void setMute(boolean mute);

	void rotateCamera(boolean b);

	void closeCamera();

	void closeCamera(boolean b);

	void openCamera();

    void onLiveSwitch();

	void onReceiveHungup();

	void setIsJoinGroupVideo(boolean b);

	boolean isJoinGroupVideo();

	void resumePreview();

	void updateNetwork();
	
	void setIsStartVideoGroup(boolean b);

	boolean isStartVideoGroup();

	void setCallingGroupId(String id);

	String getCallingGroupId();

	void setCallingGroupRegion(String callingGroupRegion);

	String getCallGroupRegion();

	void voiceMessagePlayOver();

	/**
	 * Incoming commands come either as a type code with a JSON object or as a raw byte array.
	 */
	void onReceiveCommand(int type, JSONObject data);

	void onReceiveCommandByteArray(byte[] data);

	int getContactInnerId();

	void setContactInnerId(int contactInnerId);

	void setGroupVideoInfo(GroupVideoResult groupVideoInfo);

	GroupVideoResult getGroupVideoInfo();

	boolean isIdle();

	CallEventInfo getLastCallEvent();

	void onUserReject();

	/**
	 * sendCommand carries only two ints, direction and type, while sendCustomCommand sends a whole
	 * JSON object.
	 */
	void sendCommand(int direction, int type);
	
	void onGameClosed(boolean flag);

	String getShortRoomId();

	void setAcceptTogether(boolean accept);

	boolean isAcceptTogether();

	String getSceneRegion();

	/**
	 * The parameter name does not restrict the argument; any WindowSizeLevel value can be passed.
	 */
	void setRemoteVideoLevel(VoipAndroid.WindowSizeLevel low);

	boolean getRelayServer(String baseUrl, int port);


	/**
	 * Overload of the no-argument startLiveCall that takes room, level, camera index, fps, codec
	 * name and video key bytes, and returns a boolean.
	 */
	boolean startLiveCall(String roomId, int level, int cameraIndex,int fps, String codec, byte[] videoSKey);

	/**
	 * Needs the room id and a key byte array, whereas doLiveVideoHangup takes no arguments.
	 */
	void liveVideoHangup(String roomId, byte[] uskey);

	void onGenericMessage(MessageHead head, Map map);


    AbstractStateHandler getLivingVideoHandler();

    AbstractStateHandler getCreateLiveHandler();

    void startLiveVideoCall();

    void joinLiveVideo(String userId);

    /**
     * The full form takes room, camera index, fps, a second string and key bytes; the overload
     * below takes no arguments.
     */
    void requestLineMicro(String roomId, int cameraIndex, int fps, String second, byte[] key);

    void requestLineMicro();

    AbstractStateHandler getWatchLivingHandler();

    void exitWatchLiving();

    /**
     * Chat-room responses and incoming messages each arrive as a GenericMessage.
     */
    void onJoinChatRoomResponse(GenericMessage genericMessage);

    void onSendMessageResponse(GenericMessage genericMessage);

    void onReceiveMessage(GenericMessage genericMessage);

    void onLeaveChatRoomResponse(GenericMessage genericMessage);

    void onReceiveSystemMessage(GenericMessage genericMessage);

    void doLiveVideoHangup();

    AbstractStateHandler getRequestLineMicroHandler();

    void rejectLineMicroRequest();

    void startLineVideo(LiveVideoInfo liveVideoInfo);

    AbstractStateHandler getLineLivingHandler();

    void startLineMicro(String roomId, String middleUrl);

    void exitLineLiving();

    /**
     * Takes the guest's int csrc along with the room id and another room id.
     */
    void hangupOnLine(String roomId, int csrc, String otherRoomId);

    void resetLiveVideoState();

    void closeFloatVideo();

    void openFloatVideo();

    boolean isVideoFloat();

    void exitFloatVideo();

    void onLogout();

    void sendCustomCommand(JSONObject data);

    void exitLineMicro();

    void closeLiveView();

    void getOutOneLinePlayer(String userId, int userTypeCode);

    /**
     * LiveState keeps an int orientation whose constants are VERTICAL 1 and HORIZONTAL 2.
     */
    int getOrientation();

	void screenShareOnOff(boolean b);

}
