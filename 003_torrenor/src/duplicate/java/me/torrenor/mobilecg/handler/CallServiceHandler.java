/*
 * Routes call, live-video, group-video, line-micro, camera and render operations through the
 * ICallService interface by looking up the CallService singleton each time a method runs. Nothing
 * is stored in this class, so a value written through one CallServiceHandler is read back through
 * another only because both reach the same CallService object. The get...Handler methods return
 * AbstractStateHandler values, the same type setState accepts, so a handler obtained here can be
 * passed back to switch state. Call order, argument checks and return meanings are decided
 * entirely inside CallService; this layer adds no steps of its own.
 */
package me.torrenor.mobilecg.handler;

import com.solrofen.im.NetworkType;
import com.solrofen.im.generic.MessageHead;

import java.util.Map;

import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.call.IVideoRender;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.events.CallEventInfo;
import me.torrenor.mobilecg.handler.interfaces.VoipComplete;
import me.torrenor.mobilecg.model.CallInfo;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;
import me.torrenor.voip.VoipAndroid;

import org.json.JSONObject;

/**
 * Forwarding implementation of ICallService. Every method passes its arguments unchanged to
 * CallService.getInstance() and returns that result, so state, threading and null handling all
 * belong to CallService. Code written against ICallService can use this type instead of reaching
 * the singleton directly.
 */
public class CallServiceHandler implements ICallService
{
	/**
	 * Private, so getInstance_() is the only way to obtain one.
	 */
	private CallServiceHandler()
	{

	}

	/**
	 * Each call builds a new object; no instance is cached. This does no harm because the class
	 * has no fields and every method looks up CallService.getInstance() at call time. Any two
	 * instances behave the same, so comparing them by identity means nothing.
	 */
	public static CallServiceHandler getInstance_()
	{
		return new CallServiceHandler();
	}

	@Override
	public AbstractStateHandler getJoinLivingHandler()
	{
		// The target is looked up on every call rather than held in a field. Whatever
		// CallService.getInstance() returns at that moment is the object that receives the call.
		return CallService.getInstance().getJoinLivingHandler();
	}

	/**
	 * The CallInfo reference itself is handed over, not a copy made here; what CallService keeps
	 * from it is decided there.
	 */
	@Override
	public void startLiveActivity(CallInfo info)
	{
		CallService.getInstance().startLiveActivity(info);
	}

	/**
	 * The handler goes straight through with nothing kept here. A state set through one instance
	 * of this class is seen by every other, since they all reach the same CallService.
	 */
	@Override
	public void setState(AbstractStateHandler callState)
	{
		CallService.getInstance().setState(callState);
	}

	/**
	 * Reads from the same CallService that setPeerId writes to, so there is no per-instance peer
	 * id to fall out of step.
	 */
	@Override
	public String getPeerId()
	{
		return CallService.getInstance().getPeerId();
	}

	/**
	 * isIncoming and setIncoming further down both reach the one CallService, so the direction
	 * flag is shared by every caller of this class.
	 */
	@Override
	public boolean isIncoming()
	{
		return CallService.getInstance().isIncoming();
	}

	/**
	 * Like the other get...Handler methods, this returns CallService's AbstractStateHandler
	 * unchanged, ready to be passed to setState.
	 */
	@Override
	public AbstractStateHandler getIncomingWaitHandler()
	{
		return CallService.getInstance().getIncomingWaitHandler();
	}

	@Override
	public AbstractStateHandler getIdleStateHandler()
	{
		return CallService.getInstance().getIdleStateHandler();
	}

	@Override
	public AbstractStateHandler getIncomingWaitConnectHandler()
	{
		return CallService.getInstance().getIncomingWaitConnectHandler();
	}

	@Override
	public void startLiveCall()
	{
		// This form takes no arguments and returns nothing, so any failure can only show through
		// CallService's own state or callbacks.
		CallService.getInstance().startLiveCall();
	}

	@Override
	public AbstractStateHandler getLivingState()
	{
		return CallService.getInstance().getLivingState();
	}

	@Override
	public void stopLivingCall()
	{
		CallService.getInstance().stopLivingCall();
	}

	/**
	 * The map reference is forwarded as is; no entries are read, added or removed at this layer.
	 */
	@Override
	public void startCamera(Map<String, String> param)
	{
		CallService.getInstance().startCamera(param);
	}

	/**
	 * First of three stopCamera overloads. Java picks among them at compile time by the static
	 * argument type, and each maps to the CallService overload with the identical signature.
	 */
	@Override
	public void stopCamera()
	{
		CallService.getInstance().stopCamera();
	}

	@Override
	public void stopCamera(boolean isHandled)
	{
		CallService.getInstance().stopCamera(isHandled);
	}

	/**
	 * Of the three stopCamera overloads, a bare null argument can only bind here, because the
	 * boolean overload takes a primitive.
	 */
	@Override
	public void stopCamera(VoipComplete callback)
	{
		CallService.getInstance().stopCamera(callback);
	}

	@Override
	public void cancelCall()
	{
		// cancelCall is a separate CallService method from rejectCall and busyCall below; the
		// three are not merged here.
		CallService.getInstance().cancelCall();
	}

	@Override
	public AbstractStateHandler getWaitingCloseHandler()
	{
		return CallService.getInstance().getWaitingCloseHandler();
	}

	@Override
	public void call(String peerName, CallEventInfo event)
	{
		// peerName goes first and the event second, matching CallService.call; swapping them here
		// would not compile only because their types differ.
		CallService.getInstance().call(peerName, event);
	}

	@Override
	public AbstractStateHandler getCallWaitAcceptHandler()
	{
		return CallService.getInstance().getCallWaitAcceptHandler();
	}

	@Override
	public AbstractStateHandler getGroupCreateHandler()
	{
		return CallService.getInstance().getGroupCreateHandler();
	}

	@Override
	public AbstractStateHandler getGroupJoiningHandler()
	{
		return CallService.getInstance().getGroupJoiningHandler();
	}

	@Override
	public AbstractStateHandler getGroupCallingHandler()
	{
		return CallService.getInstance().getGroupCallingHandler();
	}

	@Override
	public AbstractStateHandler getGroupLivingHandler()
	{
		return CallService.getInstance().getGroupLivingHandler();
	}

	@Override
	public boolean isFront()
	{
		// isFront and setFront reach the same CallService, so the flag written by one caller is
		// the flag read by every other.
		return CallService.getInstance().isFront();
	}

	@Override
	public void setFront(boolean front)
	{
		CallService.getInstance().setFront(front);
	}

	@Override
	public void setPeerNetworkType(NetworkType networkType)
	{
		// setPeerNetworkType and setOtherSizeNetwork further down are separate CallService
		// methods; neither forwards to the other here.
		CallService.getInstance().setPeerNetworkType(networkType);
	}

	@Override
	public NetworkType getPeerNetworkType()
	{
		return CallService.getInstance().getPeerNetworkType();
	}

	@Override
	public String getNickName()
	{
		return CallService.getInstance().getNickName();
	}

	@Override
	public String getAvatarUrl()
	{
		return CallService.getInstance().getAvatarUrl();
	}

	@Override
	public String getRoomId()
	{
		return CallService.getInstance().getRoomId();
	}

	@Override
	public String getSceneId()
	{
		return CallService.getInstance().getSceneId();
	}

	@Override
	public int getContactSetting()
	{
		// The int comes back exactly as CallService returns it; no mapping to named constants
		// happens at this layer.
		return CallService.getInstance().getContactSetting();
	}

	@Override
	public void setIncoming(boolean incoming)
	{
		CallService.getInstance().setIncoming(incoming);
	}

	@Override
	public NetworkType getOtherSizeNetwork()
	{
		// Reads whatever CallService holds for setOtherSizeNetwork, not the value given to
		// setPeerNetworkType.
		return CallService.getInstance().getOtherSizeNetwork();
	}

	@Override
	public boolean isSystemCall()
	{
		return CallService.getInstance().isSystemCall();
	}

	@Override
	public void setOtherSizeNetwork(NetworkType netType)
	{
		CallService.getInstance().setOtherSizeNetwork(netType);
	}

	@Override
	public void showLastVideo()
	{
		CallService.getInstance().showLastVideo();
	}

	/**
	 * All eight values are passed in the same order as declared, so reordering parameters here
	 * would silently swap meanings at the call site.
	 */
	@Override
	public void sendSystemMessage(int serverTypeNeedPush, int msgType, String content, String peerId, int isDelivered, String toProductName, String bubbleMessage, String customType)
	{
		CallService.getInstance().sendSystemMessage(serverTypeNeedPush, msgType, content, peerId, isDelivered, toProductName, bubbleMessage, customType);
	}

	@Override
	public void setPeerId(String peerId)
	{
		CallService.getInstance().setPeerId(peerId);
	}

	@Override
	public boolean groupCall(String peerId, int mode, GroupVideoResult roomInfo)
	{
		// The boolean from CallService.groupCall is returned untouched, so its meaning must be
		// read from CallService, not from this wrapper.
		return CallService.getInstance().groupCall(peerId, mode, roomInfo);
	}

	@Override
	public void acceptCall()
	{
		// acceptCall, rejectCall and the later onUserReject are three distinct CallService entry
		// points, each forwarded separately.
		CallService.getInstance().acceptCall();
	}

	@Override
	public void rejectCall()
	{
		CallService.getInstance().rejectCall();
	}

	@Override
	public void onReceiveLiveReady()
	{
		CallService.getInstance().onReceiveLiveReady();
	}

	@Override
	public void finishGroupCall()
	{
		CallService.getInstance().finishGroupCall();
	}

	@Override
	public void setCallInfo(CallInfo info)
	{
		// setCallInfo and getCallInfo reach the same CallService, so the object read back is
		// whatever CallService stored, shared across all instances of this class.
		CallService.getInstance().setCallInfo(info);
	}

	@Override
	public CallInfo getCallInfo()
	{
		return CallService.getInstance().getCallInfo();
	}

	@Override
	public void setVoipConfigChanged(boolean isChange)
	{
		// The flag written here is the one isVoipConfigChanged reads, because both calls go to the
		// same CallService.
		CallService.getInstance().setVoipConfigChanged(isChange);
	}

	@Override
	public boolean isVoipConfigChanged()
	{
		return CallService.getInstance().isVoipConfigChanged();
	}

	@Override
	public void setPeerVideoPause(boolean pause)
	{
		CallService.getInstance().setPeerVideoPause(pause);
	}

	@Override
	public void setStartFrom(String startFrom)
	{
		// The writer is named setStartFrom but its reader is getStartCallFrom; each forwards under
		// its own name, so renaming one without the other breaks the pairing in CallService.
		CallService.getInstance().setStartFrom(startFrom);
	}

	@Override
	public String getStartCallFrom()
	{
		return CallService.getInstance().getStartCallFrom();
	}

	@Override
	public void reset()
	{
		// Forwarded with no local cleanup, since this class holds nothing that would need
		// clearing.
		CallService.getInstance().reset();
	}

	@Override
	public boolean isActivityPause()
	{
		return CallService.getInstance().isActivityPause();
	}

	@Override
	public void playConnectedAnimation()
	{
		CallService.getInstance().playConnectedAnimation();
	}

	@Override
	public void setIsSpeedLow(boolean isLow)
	{
		// setIsSpeedLow and setHasFirstFrame are write-only at this layer; ICallService as shown
		// here offers no matching getters.
		CallService.getInstance().setIsSpeedLow(isLow);
	}

	@Override
	public void setHasFirstFrame(boolean isFirstFrame)
	{
		CallService.getInstance().setHasFirstFrame(isFirstFrame);
	}

	@Override
	public boolean isLaunchFromBackground()
	{
		// isLaunchFromBackground and setLaunchFromBackground both reach the same CallService, so
		// the flag is shared.
		return CallService.getInstance().isLaunchFromBackground();
	}

	@Override
	public void setLaunchFromBackground(boolean b)
	{
		CallService.getInstance().setLaunchFromBackground(b);
	}

	@Override
	public void busyCall()
	{
		CallService.getInstance().busyCall();
	}

	@Override
	public AbstractStateHandler getNotificationIncomingHandler()
	{
		return CallService.getInstance().getNotificationIncomingHandler();
	}

	@Override
	public void resetRender()
	{
		// The renders given to setPeerRender and setMyRender live in CallService, so resetting
		// here affects what both getters return afterwards.
		CallService.getInstance().resetRender();
	}

	@Override
	public IVideoRender getPeerRender()
	{
		return CallService.getInstance().getPeerRender();
	}

	/**
	 * The argument is stored as the peer render, whatever its parameter name says.
	 */
	@Override
	public void setPeerRender(IVideoRender localRender)
	{
		CallService.getInstance().setPeerRender(localRender);
	}

	@Override
	public IVideoRender getMyRender()
	{
		return CallService.getInstance().getMyRender();
	}

	/**
	 * The argument is stored as this side's render, whatever its parameter name says.
	 */
	@Override
	public void setMyRender(IVideoRender remoteRender)
	{
		CallService.getInstance().setMyRender(remoteRender);
	}

	@Override
	public void startGroupVideo(String lable, String peerId, int contactInnerId)
	{
		// lable is passed on spelled as declared; unlike joinGroupVideo, this form also carries a
		// peerId between the label and the contact id.
		CallService.getInstance().startGroupVideo(lable, peerId, contactInnerId);
	}

	@Override
	public void joinGroupVideo(String lable, int contactInnerId)
	{
		CallService.getInstance().joinGroupVideo(lable, contactInnerId);
	}

	@Override
	public void watchGroupVideo(String videoId, int contactInnerId)
	{
		// watchGroupVideo and exitGroupVideo identify the video by the same kind of string id,
		// forwarded unchanged.
		CallService.getInstance().watchGroupVideo(videoId, contactInnerId);
	}

	@Override
	public void exitGroupVideo(String videoId)
	{
		CallService.getInstance().exitGroupVideo(videoId);
	}

	@Override
	public void setMute(boolean isMute)
	{
		// A single flag both mutes and unmutes; the value is passed as given.
		CallService.getInstance().setMute(isMute);
	}

	@Override
	public void rotateCamera(boolean showMaxVideo)
	{
		// The showMaxVideo flag is forwarded with the rotate request; any layout change it
		// triggers happens in CallService.
		CallService.getInstance().rotateCamera(showMaxVideo);
	}

	@Override
	public void closeCamera()
	{
		CallService.getInstance().closeCamera();
	}

	/**
	 * Overload of closeCamera(). The flag is forwarded, and the choice between the two forms is
	 * made by CallService.
	 */
	@Override
	public void closeCamera(boolean resetSurfaceRender)
	{
		CallService.getInstance().closeCamera(resetSurfaceRender);
	}

	@Override
	public void openCamera()
	{
		// openCamera has one form while closeCamera has two, and each forwards to the CallService
		// method with the same signature.
		CallService.getInstance().openCamera();
	}

	@Override
	public void onLiveSwitch()
	{
		CallService.getInstance().onLiveSwitch();
	}

	@Override
	public void onReceiveHungup()
	{
		CallService.getInstance().onReceiveHungup();
	}

	@Override
	public void setIsJoinGroupVideo(boolean joinGroupVideo)
	{
		// Paired with isJoinGroupVideo; both go to the same CallService, so the flag set here is
		// the one read there.
		CallService.getInstance().setIsJoinGroupVideo(joinGroupVideo);
	}

	@Override
	public boolean isJoinGroupVideo()
	{
		return CallService.getInstance().isJoinGroupVideo();
	}

	@Override
	public void resumePreview()
	{
		CallService.getInstance().resumePreview();
	}

	@Override
	public void updateNetwork()
	{
		CallService.getInstance().updateNetwork();
	}

	@Override
	public void setIsStartVideoGroup(boolean startVideoGroup)
	{
		// Paired with isStartVideoGroup; the two flags for joining and starting a group video are
		// kept apart in CallService.
		CallService.getInstance().setIsStartVideoGroup(startVideoGroup);
	}

	@Override
	public boolean isStartVideoGroup()
	{
		return CallService.getInstance().isStartVideoGroup();
	}

	@Override
	public void setCallingGroupId(String groupId)
	{
		// Paired with getCallingGroupId; nothing is cached here, so the getter always asks
		// CallService.
		CallService.getInstance().setCallingGroupId(groupId);
	}

	@Override
	public String getCallingGroupId()
	{
		return CallService.getInstance().getCallingGroupId();
	}

	@Override
	public void setCallingGroupRegion(String groupRegion)
	{
		// The writer is setCallingGroupRegion but the reader is getCallGroupRegion; both names are
		// kept as CallService declares them.
		CallService.getInstance().setCallingGroupRegion(groupRegion);
	}

	@Override
	public String getCallGroupRegion()
	{
		return CallService.getInstance().getCallGroupRegion();
	}

	@Override
	public void voiceMessagePlayOver()
	{
		CallService.getInstance().voiceMessagePlayOver();
	}

	/**
	 * The final modifiers only affect this method body; both values are handed on unchanged.
	 */
	@Override
	public void onReceiveCommand(final int type, final JSONObject json)
	{
		CallService.getInstance().onReceiveCommand(type, json);
	}

	@Override
	public void onReceiveCommandByteArray(final byte[] data)
	{
		// The array reference is forwarded, so CallService sees the same bytes the caller holds,
		// with no length check here.
		CallService.getInstance().onReceiveCommandByteArray(data);
	}

	@Override
	public int getContactInnerId()
	{
		return CallService.getInstance().getContactInnerId();
	}

	@Override
	public void setContactInnerId(int callingGroupContactSeq)
	{
		// The argument named callingGroupContactSeq is forwarded as the contact inner id, the
		// value getContactInnerId reads back from CallService.
		CallService.getInstance().setContactInnerId(callingGroupContactSeq);
	}

	@Override
	public void setGroupVideoInfo(GroupVideoResult groupVideoInfo)
	{
		// Paired with getGroupVideoInfo; the GroupVideoResult reference goes through as is.
		CallService.getInstance().setGroupVideoInfo(groupVideoInfo);
	}

	@Override
	public GroupVideoResult getGroupVideoInfo()
	{
		return CallService.getInstance().getGroupVideoInfo();
	}

	@Override
	public boolean isIdle()
	{
		return CallService.getInstance().isIdle();
	}


	@Override
	public CallEventInfo getLastCallEvent()
	{
		return CallService.getInstance().getLastCallEvent();
	}

	@Override
	public void onUserReject()
	{
		CallService.getInstance().onUserReject();
	}

	@Override
	public void sendCommand(final int type, final int value)
	{
		// Both ints go to CallService in the order type then value; mixing them up here would
		// still compile since they share a type.
		CallService.getInstance().sendCommand(type, value);
	}

	@Override
	public void onGameClosed(boolean b)
	{
		CallService.getInstance().onGameClosed(b);
	}

	@Override
	public String getShortRoomId()
	{
		return CallService.getInstance().getShortRoomId();
	}

	@Override
	public void setAcceptTogether(boolean acceptTogether)
	{
		// Paired with isAcceptTogether; the flag lives only in CallService.
		CallService.getInstance().setAcceptTogether(acceptTogether);
	}

	@Override
	public boolean isAcceptTogether()
	{
		return CallService.getInstance().isAcceptTogether();
	}

	@Override
	public String getSceneRegion()
	{
		return CallService.getInstance().getSceneRegion();
	}

	@Override
	public void setRemoteVideoLevel(VoipAndroid.WindowSizeLevel level)
	{
		// The level is a VoipAndroid.WindowSizeLevel value, passed through without conversion.
		CallService.getInstance().setRemoteVideoLevel(level);
	}

	@Override
	public void setMyBlur(int x1, int y1, int x2, int y2)
	{
		// Coordinates go in the order x1, y1, x2, y2; the compiler cannot catch a swap because all
		// four are ints.
		CallService.getInstance().setMyBlur(x1, y1, x2, y2);
	}

	/**
	 * The timeout value is passed through without any range check here, and the boolean comes
	 * straight from CallService.
	 */
	@Override
	public boolean getRelayServer(String appId, int timeoutMs)
	{
		return CallService.getInstance().getRelayServer(appId, timeoutMs);
	}

	/**
	 * Overload of the no-argument startLiveCall. This one returns CallService's boolean result
	 * unchanged, while the other returns nothing.
	 */
	@Override
	public boolean startLiveCall(String liveRoom, int appId, int timeout, int callFrom, String name, byte[] iconData)
	{
		return CallService.getInstance().startLiveCall(liveRoom, appId, timeout, callFrom, name, iconData);
	}

	@Override
	public void liveVideoHangup(String liveRoom, byte[] reason)
	{
		// The reason is a byte array reference forwarded with the room id, not decoded here.
		CallService.getInstance().liveVideoHangup(liveRoom, reason);
	}

	/**
	 * The body is a raw Map and is forwarded as is, so no entry types are checked at this layer.
	 */
	@Override
	public void onGenericMessage(MessageHead head, Map body)
	{
		CallService.getInstance().onGenericMessage(head, body);
	}

	@Override
	public AbstractStateHandler getLivingVideoHandler()
	{
		return CallService.getInstance().getLivingVideoHandler();
	}

	@Override
	public AbstractStateHandler getCreateLiveHandler()
	{
		return CallService.getInstance().getCreateLiveHandler();
	}

	@Override
	public void startLiveVideoCall()
	{
		// startLiveVideoCall is a different CallService method from both startLiveCall overloads.
		CallService.getInstance().startLiveVideoCall();
	}

	@Override
	public void joinLiveVideo(String roomId)
	{
		// The room id string is forwarded unchanged; any format check belongs to CallService.
		CallService.getInstance().joinLiveVideo(roomId);
	}

	/**
	 * Overload of the no-argument requestLineMicro further down. Both forward to the CallService
	 * method with the same parameter list.
	 */
	@Override
	public void requestLineMicro(String userId, int appId, int timeout, String roomType, byte[] message)
	{
		CallService.getInstance().requestLineMicro(userId, appId, timeout, roomType, message);
	}

	@Override
	public AbstractStateHandler getWatchLivingHandler()
	{
		return CallService.getInstance().getWatchLivingHandler();
	}

	@Override
	public void exitWatchLiving()
	{
		CallService.getInstance().exitWatchLiving();
	}

	@Override
	public void onJoinChatRoomResponse(GenericMessage message)
	{
		// One of five GenericMessage callbacks that each forward the message to the CallService
		// method of the same name.
		CallService.getInstance().onJoinChatRoomResponse(message);
	}

	@Override
	public void onSendMessageResponse(GenericMessage message)
	{
		CallService.getInstance().onSendMessageResponse(message);
	}

	@Override
	public void onReceiveMessage(GenericMessage message)
	{
		CallService.getInstance().onReceiveMessage(message);
	}

	@Override
	public void onLeaveChatRoomResponse(GenericMessage ret)
	{
		CallService.getInstance().onLeaveChatRoomResponse(ret);
	}

	@Override
	public void onReceiveSystemMessage(GenericMessage message)
	{
		CallService.getInstance().onReceiveSystemMessage(message);
	}

	@Override
	public void doLiveVideoHangup()
	{
		CallService.getInstance().doLiveVideoHangup();
	}

	@Override
	public AbstractStateHandler getRequestLineMicroHandler()
	{
		// Returns CallService's handler for the line-micro request state, usable with setState
		// like the other handlers.
		return CallService.getInstance().getRequestLineMicroHandler();
	}

	@Override
	public void rejectLineMicroRequest()
	{
		CallService.getInstance().rejectLineMicroRequest();
	}

	@Override
	public void startLineVideo(LiveVideoInfo liveVideoInfo)
	{

	}

	@Override
	public AbstractStateHandler getLineLivingHandler()
	{
		return CallService.getInstance().getLineLivingHandler();
	}

	@Override
	public void startLineMicro(String fromUser, String roomId)
	{
		// fromUser goes first and roomId second; both are Strings, so swapping them here would
		// compile silently.
		CallService.getInstance().startLineMicro(fromUser, roomId);
	}

	@Override
	public void exitLineLiving()
	{
		CallService.getInstance().exitLineLiving();
	}

	@Override
	public void hangupOnLine(String roomId, int appid, String userId)
	{
		// Argument order is roomId, appid, userId, matching CallService.hangupOnLine exactly.
		CallService.getInstance().hangupOnLine(roomId, appid, userId);
	}

	@Override
	public void resetLiveVideoState()
	{
		CallService.getInstance().resetLiveVideoState();
	}

	@Override
	public void requestLineMicro()
	{
		// No arguments are supplied here; CallService decides what this bare form does.
		CallService.getInstance().requestLineMicro();
	}

	@Override
	public void openFloatVideo()
	{
		// openFloatVideo, closeFloatVideo, isVideoFloat and exitFloatVideo all reach the same
		// CallService, so the floating state is shared.
		CallService.getInstance().openFloatVideo();
	}

	@Override
	public void closeFloatVideo()
	{
		CallService.getInstance().closeFloatVideo();
	}

	@Override
	public boolean isVideoFloat()
	{
		return CallService.getInstance().isVideoFloat();
	}

	@Override
	public void exitFloatVideo()
	{
		CallService.getInstance().exitFloatVideo();
	}

	@Override
	public void onLogout()
	{
		// Forwarded without any local teardown, since this class keeps no session data.
		CallService.getInstance().onLogout();
	}

	@Override
	public void sendCustomCommand(JSONObject json)
	{
		// The JSONObject reference is forwarded; it is not read or copied here.
		CallService.getInstance().sendCustomCommand(json);
	}

	@Override
	public void exitLineMicro()
	{
		CallService.getInstance().exitLineMicro();
	}

	@Override
	public void closeLiveView()
	{
		CallService.getInstance().closeLiveView();
	}

	@Override
	public void getOutOneLinePlayer(String userId, int aoddId)
	{
		// aoddId is passed as the second argument under the name CallService declares.
		CallService.getInstance().getOutOneLinePlayer(userId, aoddId);
	}

	@Override
	public int getOrientation()
	{
		// The int orientation is returned as CallService gives it, with no mapping here.
		return CallService.getInstance().getOrientation();
	}

	@Override
	public void screenShareOnOff(boolean isOn)
	{
		// One flag turns screen sharing on or off; the value goes through unchanged.
		CallService.getInstance().screenShareOnOff(isOn);
	}
}
