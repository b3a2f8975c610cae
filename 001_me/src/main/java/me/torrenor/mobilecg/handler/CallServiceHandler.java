/*
 * Exposes the call, group-video and live-video operations of ICallService by forwarding each of
 * its methods, unchanged, to the object returned by CallService.getInstance(). The class has no
 * fields, so all call state lives in that CallService object. Each method repeats the lookup
 * rather than caching it, so a caller always reaches whatever instance getInstance() returns at
 * that moment. Callers get an instance through getInstance_, fetch state handlers from the getters
 * and pass them back through setState. They drive calls, camera, rendering and messaging through
 * the remaining methods. Only doLiveVideoHangup checks the lookup for null before using it.
 */
package me.torrenor.mobilecg.handler;

import com.solrofen.im.NetworkType;
import com.solrofen.im.generic.MessageHead;

import java.util.Map;

import me.torrenor.mobilecg.call.AbstractStateHandler;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.ICallService;
import me.torrenor.mobilecg.call.IVideoRender;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.events.CallEventInfo;
import me.torrenor.mobilecg.handler.interfaces.VoipComplete;
import me.torrenor.mobilecg.model.CallInfo;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;
import me.torrenor.voip.VoipAndroid;

import org.json.JSONObject;

/**
 * Implements ICallService without fields of its own. Because every method reads
 * CallService.getInstance() afresh, any number of these objects behave the same and carry no state
 * of their own to keep in step.
 */
public class CallServiceHandler implements ICallService{

    /**
     * Private, so instances come only from getInstance_.
     */
    private CallServiceHandler(){

    }

    /**
     * Returns a new object on every call rather than a shared one. Since the class holds no state,
     * two instances act the same even though comparing them with == gives false.
     */
    public static CallServiceHandler getInstance_() {
        return new CallServiceHandler();
    }

    /**
     * Like every getter here that returns an AbstractStateHandler, this hands back whatever
     * handler CallService returns; nothing is built or copied in this class. Such a handler can be
     * passed to setState to move the shared CallService into that state.
     */
    @Override
    public AbstractStateHandler getJoinLivingHandler() {
        return CallService.getInstance().getJoinLivingHandler();
    }

    @Override
    public void startLiveActivity(CallInfo callInfo) {
        CallService.getInstance().startLiveActivity(callInfo);
    }

    @Override
    public void clearLastFrames() {
        CallService.getInstance().clearLastFrames();
    }

    /**
     * The argument goes through as is, whatever its parameter name suggests. Any handler can be
     * passed, such as one returned by the get...Handler methods of this class; the choice belongs
     * to the caller.
     */
    @Override
    public void setState(AbstractStateHandler waitingLiveOpen) {
        CallService.getInstance().setState(waitingLiveOpen);
    }

    @Override
    public String getPeerId() {
        return CallService.getInstance().getPeerId();
    }

    @Override
    public boolean isIncoming() {
        return CallService.getInstance().isIncoming();
    }

    @Override
    public AbstractStateHandler getIncomingWaitHandler() {
        return CallService.getInstance().getIncomingWaitHandler();
    }

    @Override
    public AbstractStateHandler getIdleStateHandler() {
        return CallService.getInstance().getIdleStateHandler();
    }

    @Override
    public AbstractStateHandler getIncomingWaitConnectHandler() {
        return CallService.getInstance().getIncomingWaitConnectHandler();
    }

    @Override
    public void startLiveCall() {
        CallService.getInstance().startLiveCall();
    }

    @Override
    public AbstractStateHandler getLivingState() {
        return CallService.getInstance().getLivingState();
    }

    @Override
    public void stopLivingCall() {
        CallService.getInstance().stopLivingCall();
    }

    /**
     * The params map is passed by reference and is not copied here, so the caller and CallService
     * see the same map object.
     */
    @Override
    public void startCamera(Map<String, String> params) {
        CallService.getInstance().startCamera(params);
    }

    /**
     * Three stopCamera overloads each forward to the CallService overload with the same parameter
     * list. Java picks the overload at compile time, so a boolean argument selects the needToast
     * form and a VoipComplete selects the callback form.
     */
    @Override
    public void stopCamera() {
        CallService.getInstance().stopCamera();
    }

    @Override
    public void stopCamera(boolean needToast) {
        CallService.getInstance().stopCamera(needToast);
    }

    /**
     * The callback is passed through untouched; whether and when it is invoked is decided entirely
     * by CallService.
     */
    @Override
    public void stopCamera(VoipComplete callback) {
        CallService.getInstance().stopCamera(callback);
    }

    @Override
    public void cancelCall() {
        CallService.getInstance().cancelCall();
    }

    @Override
    public AbstractStateHandler getWaitingCloseHandler() {
        return CallService.getInstance().getWaitingCloseHandler();
    }

    /**
     * dest and callEventInfo keep their order; no check is made here before the call is placed.
     */
    @Override
    public void call(String dest, CallEventInfo callEventInfo) {
        CallService.getInstance().call(dest, callEventInfo);
    }

    @Override
    public AbstractStateHandler getCallWaitAcceptHandler() {
        return CallService.getInstance().getCallWaitAcceptHandler();
    }

    @Override
    public AbstractStateHandler getGroupCreateHandler() {
        return CallService.getInstance().getGroupCreateHandler();
    }

    @Override
    public AbstractStateHandler getGroupJoiningHandler() {
        return CallService.getInstance().getGroupJoiningHandler();
    }

    @Override
    public AbstractStateHandler getGroupCallingHandler() {
        return CallService.getInstance().getGroupCallingHandler();
    }

    @Override
    public AbstractStateHandler getGroupLivingHandler() {
        return CallService.getInstance().getGroupLivingHandler();
    }

    @Override
    public boolean isFront() {
        return CallService.getInstance().isFront();
    }

    @Override
    public void setFront(boolean front) {
        CallService.getInstance().setFront(front);
    }

    /**
     * The value is stored by CallService, not here, so getPeerNetworkType reads it back from the
     * same CallService lookup rather than from this object.
     */
    @Override
    public void setPeerNetworkType(NetworkType peerNetworkType) {
        CallService.getInstance().setPeerNetworkType(peerNetworkType);
    }

    @Override
    public NetworkType getPeerNetworkType() {
        return CallService.getInstance().getPeerNetworkType();
    }

    @Override
    public String getNickName() {
        return CallService.getInstance().getNickName();
    }

    @Override
    public String getAvatarUrl() {
        return CallService.getInstance().getAvatarUrl();
    }

    @Override
    public String getRoomId() {
        return CallService.getInstance().getRoomId();
    }

    @Override
    public String getSceneId() {
        return CallService.getInstance().getSceneId();
    }

    @Override
    public int getContactSetting() {
        return CallService.getInstance().getContactSetting();
    }

    @Override
    public void setIncoming(boolean incoming) {
        CallService.getInstance().setIncoming(incoming);
    }

    /**
     * Pairs with setOtherSizeNetwork below: both go to CallService, and the getter returns
     * whatever CallService currently holds.
     */
    @Override
    public NetworkType getOtherSizeNetwork() {
        return CallService.getInstance().getOtherSizeNetwork();
    }

    @Override
    public boolean isSystemCall() {
        return CallService.getInstance().isSystemCall();
    }

    @Override
    public void setOtherSizeNetwork(NetworkType netType){
        CallService.getInstance().setOtherSizeNetwork(netType);
    }

    @Override
    public void showLastVideo() {
        CallService.getInstance().showLastVideo();
    }

    /**
     * The eight arguments are forwarded in the same order. Several are ints and several are
     * Strings, so swapping two of the same type in a change here would still compile but send the
     * wrong values.
     */
    @Override
    public void sendSystemMessage(int expiredTime, int type, String title, String content, int actionType,
                                   String actionMessage, String params, String message_id) {
        CallService.getInstance().sendSystemMessage(expiredTime,type, title, content, actionType, actionMessage, params, message_id);
    }

    @Override
    public void setPeerId(String peerId) {
        CallService.getInstance().setPeerId(peerId);
    }

    /**
     * The boolean result comes straight from CallService, unchanged.
     */
    @Override
    public boolean groupCall(String dest, int type, GroupVideoResult callInfo) {
        return CallService.getInstance().groupCall(dest, type, callInfo);
    }

    @Override
    public void acceptCall() {
        CallService.getInstance().acceptCall();
    }

    @Override
    public void rejectCall() {
        CallService.getInstance().rejectCall();
    }

    @Override
    public void onReceiveLiveReady() {
        CallService.getInstance().onReceiveLiveReady();
    }

    @Override
    public void finishGroupCall() {
        CallService.getInstance().finishGroupCall();
    }

    /**
     * The argument named me is handed to setCallInfoPeer and read back through getCallInfoPeer,
     * both on CallService. getCallInfoMine at the end of the class uses a separate accessor.
     */
    @Override
    public void setCallInfoPeer(CallInfo me) {
        CallService.getInstance().setCallInfoPeer(me);
    }

    @Override
    public CallInfo getCallInfoPeer() {
        return CallService.getInstance().getCallInfoPeer();
    }

    @Override
    public void setVoipConfigChanged(boolean isVoipConfigChanged) {
        CallService.getInstance().setVoipConfigChanged(isVoipConfigChanged);
    }

    @Override
    public boolean isVoipConfigChanged() {
        return CallService.getInstance().isVoipConfigChanged();
    }

    @Override
    public void setPeerVideoPause(boolean isPause) {
        CallService.getInstance().setPeerVideoPause(isPause);
    }

    @Override
    public void reset() {
        CallService.getInstance().reset();
    }

    @Override
    public boolean isActivityPause() {
        return CallService.getInstance().isActivityPause();
    }

    @Override
    public void playConnectedAnimation() {
        CallService.getInstance().playConnectedAnimation();
    }

    /**
     * Both flag setters pass the boolean through unchanged; no reading side is exposed here for
     * either flag.
     */
    @Override
    public void setIsSpeedLow(boolean isSpeedLow) {
        CallService.getInstance().setIsSpeedLow(isSpeedLow);
    }

    @Override
    public void setHasFirstFrame(boolean hasFirstFrame) {
        CallService.getInstance().setHasFirstFrame(hasFirstFrame);
    }

    @Override
    public boolean isLaunchFromBackground() {
        return CallService.getInstance().isLaunchFromBackground();
    }

    @Override
    public void setLaunchFromBackground(boolean fromBackground) {
        CallService.getInstance().setLaunchFromBackground(fromBackground);
    }

    @Override
    public void busyCall() {
        CallService.getInstance().busyCall();
    }

    @Override
    public AbstractStateHandler getNotificationIncomingHandler() {
        return CallService.getInstance().getNotificationIncomingHandler();
    }

    /**
     * The render setters and getters below reach CallService directly, so a render set through any
     * instance of this class is the one every instance returns.
     */
    @Override
    public void resetRender() {
        CallService.getInstance().resetRender();
    }

    @Override
    public IVideoRender getPeerRender() {
        return CallService.getInstance().getPeerRender();
    }

    @Override
    public void setPeerRender(IVideoRender peerRender) {
        CallService.getInstance().setPeerRender(peerRender);
    }

    @Override
    public IVideoRender getMyRender() {
        return CallService.getInstance().getMyRender();
    }

    @Override
    public void setMyRender(IVideoRender myRender) {
        CallService.getInstance().setMyRender(myRender);
    }

    /**
     * groupId, groupRegion and inner_id keep their order; the two Strings must not be swapped,
     * since that would compile.
     */
    @Override
    public void startGroupVideo(String groupId, String groupRegion, int inner_id) {
        CallService.getInstance().startGroupVideo(groupId, groupRegion, inner_id);
    }

    @Override
    public void joinGroupVideo(String groupId, int inner_id) {
        CallService.getInstance().joinGroupVideo(groupId, inner_id);
    }

    @Override
    public void watchGroupVideo(String groupId, int inner_id) {
        CallService.getInstance().watchGroupVideo(groupId, inner_id);
    }

    @Override
    public void exitGroupVideo(String group_id) {
        CallService.getInstance().exitGroupVideo(group_id);
    }

    @Override
    public void setMute(boolean isMute) {
        CallService.getInstance().setMute(isMute);
    }

    @Override
    public void rotateCamera(boolean needSetFullScreen) {
        CallService.getInstance().rotateCamera(needSetFullScreen);
    }

    @Override
    public void closeCamera() {
        CallService.getInstance().closeCamera();
    }

    @Override
    public void closeCamera(boolean isPause) {
        CallService.getInstance().closeCamera(isPause);
    }

    @Override
    public void openCamera() {
        CallService.getInstance().openCamera();
    }

    @Override
    public void onLiveSwitch() {
        CallService.getInstance().onLiveSwitch();
    }

    @Override
    public void onReceiveHungup() {
        CallService.getInstance().onReceiveHungup();
    }

    @Override
    public void setIsJoinGroupVideo(boolean value) {
        CallService.getInstance().setIsJoinGroupVideo(value);
    }

    @Override
    public boolean isJoinGroupVideo() {
        return CallService.getInstance().isJoinGroupVideo();
    }

    @Override
    public void resumePreview() {
        CallService.getInstance().resumePreview();
    }

    @Override
    public void updateNetwork() {
        CallService.getInstance().updateNetwork();
    }

    @Override
    public void setIsStartVideoGroup(boolean value) {
        CallService.getInstance().setIsStartVideoGroup(value);
    }

    @Override
    public boolean isStartVideoGroup() {
        return CallService.getInstance().isStartVideoGroup();
    }

    @Override
    public void setCallingGroupId(String value) {
        CallService.getInstance().setCallingGroupId(value);
    }

    @Override
    public String getCallingGroupId() {
        return CallService.getInstance().getCallingGroupId();
    }

    @Override
    public void setCallingGroupRegion(String region) {
        CallService.getInstance().setCallingGroupRegion(region);
    }

    @Override
    public String getCallGroupRegion() {
        return CallService.getInstance().getCallGroupRegion();
    }

    @Override
    public void voiceMessagePlayOver() {
        CallService.getInstance().voiceMessagePlayOver();
    }

    /**
     * cmd and body are forwarded together; the JSONObject is passed by reference, not parsed or
     * copied here.
     */
    @Override
    public void onReceiveCommand(int cmd, JSONObject body) {
        CallService.getInstance().onReceiveCommand(cmd, body);
    }

    /**
     * The byte array is the caller's own array, handed over without copying in this class.
     */
    @Override
    public void onReceiveCommandByteArray(byte[] data) {
        CallService.getInstance().onReceiveCommandByteArray(data);
    }

    @Override
    public int getContactInnerId() {
        return CallService.getInstance().getContactInnerId();
    }

    /**
     * The argument named seq is stored as the contact inner id that getContactInnerId reads back
     * through CallService.
     */
    @Override
    public void setContactInnerId(int seq) {
        CallService.getInstance().setContactInnerId(seq);
    }

    @Override
    public void setGroupVideoInfo(GroupVideoResult result) {
        CallService.getInstance().setGroupVideoInfo(result);
    }

    @Override
    public GroupVideoResult getGroupVideoInfo() {
        return CallService.getInstance().getGroupVideoInfo();
    }

    @Override
    public boolean isIdle() {
        return CallService.getInstance().isIdle();
    }

    @Override
    public CallEventInfo getLastCallEvent() {
        return CallService.getInstance().getLastCallEvent();
    }

    @Override
    public void onUserReject() {
        CallService.getInstance().onUserReject();
    }

    /**
     * code then value: both are ints, so their order must match the CallService signature or the
     * command would silently change.
     */
    @Override
    public void sendCommand(int code, int value) {
        CallService.getInstance().sendCommand(code,value);
    }

    @Override
    public void onGameClosed(boolean isFromSelf) {
        CallService.getInstance().onGameClosed(isFromSelf);
    }

    @Override
    public String getShortRoomId() {
        return CallService.getInstance().getShortRoomId();
    }

    @Override
    public void setAcceptTogether(boolean isAcceptTogether) {
        CallService.getInstance().setAcceptTogether(isAcceptTogether);
    }

    @Override
    public boolean isAcceptTogether() {
        return CallService.getInstance().isAcceptTogether();
    }

    @Override
    public String getSceneRegion() {
        return CallService.getInstance().getSceneRegion();
    }

    @Override
    public void setRemoteVideoLevel(VoipAndroid.WindowSizeLevel level) {
        CallService.getInstance().setRemoteVideoLevel(level);
    }

    /**
     * Coordinates go in x1, y1, x2, y2 order, all ints, so a reordering would compile and misplace
     * the rectangle.
     */
    @Override
    public void setMyBlur(int x1, int y1, int x2, int y2) {
        CallService.getInstance().setMyBlur( x1,  y1,  x2,  y2);
    }

    /**
     * Returns the boolean answer from CallService unchanged; space_id and destMagicNumber keep
     * their order.
     */
    @Override
    public boolean getRelayServer(String space_id, int destMagicNumber) {
        return CallService.getInstance().getRelayServer(space_id, destMagicNumber);
    }

    /**
     * Overload of the no-argument startLiveCall. It returns CallService's boolean result and
     * passes six arguments in order. destMagicNumber, relayServer and tag are all ints, so mixing
     * them up still compiles.
     */
    @Override
    public boolean startLiveCall(String destId, int destMagicNumber, int relayServer, int tag, String relayServerBuf, byte[] tokenBuffer) {
        return CallService.getInstance().startLiveCall(destId,destMagicNumber,relayServer,tag,relayServerBuf,tokenBuffer);
    }

    /**
     * destCpId is passed as the same array reference the caller supplied.
     */
    @Override
    public void liveVideoHangup(String spaceId, byte[] destCpId) {
        CallService.getInstance().liveVideoHangup(spaceId,destCpId);
    }

    /**
     * The raw Map is forwarded without any type check, so entry types are whatever the caller put
     * in.
     */
    @Override
    public void onGenericMessage(MessageHead messageHead, Map map) {
        CallService.getInstance().onGenericMessage(messageHead, map);
    }

    @Override
    public AbstractStateHandler getLivingVideoHandler() {
        return CallService.getInstance().getLivingVideoHandler();
    }

    @Override
    public AbstractStateHandler getCreateLiveHandler() {
        return CallService.getInstance().getCreateLiveHandler();
    }

    @Override
    public void startLiveVideoCall() {
        CallService.getInstance().startLiveVideoCall();
    }

    @Override
    public void joinLiveVideo(String sceneId) {
        CallService.getInstance().joinLiveVideo(sceneId);
    }

    /**
     * Five-argument form of requestLineMicro; the no-argument form further down maps to a separate
     * CallService method of the same name.
     */
    @Override
    public void requestLineMicro(String destId, int destMagicNumber, int tag, String relayServerBuf, byte[] tokenBuffer) {
        CallService.getInstance().requestLineMicro(destId,destMagicNumber,tag,relayServerBuf, tokenBuffer);
    }

    @Override
    public AbstractStateHandler getWatchLivingHandler() {
        return CallService.getInstance().getWatchLivingHandler();
    }

    @Override
    public void exitWatchLiving() {
        CallService.getInstance().exitWatchLiving();
    }

    /**
     * The four chat-room callbacks and the system-message callback below each hand the
     * GenericMessage to CallService unchanged.
     */
    @Override
    public void onJoinChatRoomResponse(GenericMessage msg) {
        CallService.getInstance().onJoinChatRoomResponse(msg);
    }

    @Override
    public void onSendMessageResponse(GenericMessage msg) {
        CallService.getInstance().onSendMessageResponse(msg);
    }

    @Override
    public void onReceiveMessage(GenericMessage msg) {
        CallService.getInstance().onReceiveMessage(msg);
    }

    @Override
    public void onLeaveChatRoomResponse(GenericMessage msg) {
        CallService.getInstance().onLeaveChatRoomResponse(msg);
    }

    @Override
    public void onReceiveSystemMessage(GenericMessage msg) {
        CallService.getInstance().onReceiveSystemMessage(msg);
    }

    /**
     * The only method that guards against getInstance() returning null. Here a null result makes
     * the call do nothing, whereas every other method would throw NullPointerException.
     */
    @Override
    public void doLiveVideoHangup() {
        if(null != CallService.getInstance()) {
            CallService.getInstance().doLiveVideoHangup();
        }
    }

    @Override
    public AbstractStateHandler getRequestLineMicroHandler() {
        return CallService.getInstance().getRequestLineMicroHandler();
    }

    @Override
    public void rejectLineMicroRequest() {
        CallService.getInstance().rejectLineMicroRequest();
    }

    @Override
    public void startLineVideo(LiveVideoInfo info) {
        CallService.getInstance().startLineVideo(info);
    }

    @Override
    public AbstractStateHandler getLineLivingHandler() {
        return CallService.getInstance().getLineLivingHandler();
    }

    @Override
    public void startLineMicro(String lastSpaceId, String userId) {
        CallService.getInstance().startLineMicro(lastSpaceId, userId);
    }

    @Override
    public void exitLineLiving() {
        CallService.getInstance().exitLineLiving();
    }

    /**
     * spaceId, seq and mRemoteId keep their order; the two Strings must not be swapped.
     */
    @Override
    public void hangupOnLine(String spaceId, int seq, String mRemoteId) {
        CallService.getInstance().hangupOnLine(spaceId,seq,mRemoteId);
    }

    @Override
    public void resetLiveVideoState() {
        CallService.getInstance().resetLiveVideoState();
    }

    @Override
    public void requestLineMicro() {
        CallService.getInstance().requestLineMicro();
    }

    @Override
    public void openFloatVideo() {
        CallService.getInstance().openFloatVideo();
    }

    @Override
    public void closeFloatVideo() {
        CallService.getInstance().closeFloatVideo();
    }

    @Override
    public boolean isVideoFloat() {
        return CallService.getInstance().isVideoFloat();
    }

    @Override
    public void exitFloatVideo() {
        CallService.getInstance().exitFloatVideo();
    }

    @Override
    public void onLogout() {
        CallService.getInstance().onLogout();
    }

    /**
     * The JSONObject is forwarded by reference; nothing in this class inspects or copies it.
     */
    @Override
    public void sendCustomCommand(JSONObject param) {
        CallService.getInstance().sendCustomCommand(param);
    }

    @Override
    public void exitLineMicro() {
        CallService.getInstance().exitLineMicro();
    }

    @Override
    public void closeLiveView() {
        CallService.getInstance().closeLiveView();
    }

    @Override
    public void resetCallInfo() {
        CallService.getInstance().resetCallInfo();
    }

    @Override
    public DuduContact getLastCallContact() {
        return CallService.getInstance().getLastCallContact();
    }

    /**
     * The parameter name is kept as written; the contact is stored by CallService and returned by
     * getLastCallContact.
     */
    @Override
    public void setLastCallContact(DuduContact lastCallContato) {
        CallService.getInstance().setLastCallContact(lastCallContato);
    }

    /**
     * spaceId and seq are passed in order to CallService.
     */
    @Override
    public void getOutOneLinePlayer(String spaceId, int seq) {
        CallService.getInstance().getOutOneLinePlayer(spaceId,seq);
    }

    @Override
    public int getOrientation() {
        return CallService.getInstance().getOrientation();
    }

    @Override
    public void screenShareOnOff(boolean isOpen) {
        CallService.getInstance().screenShareOnOff(isOpen);
    }

    /**
     * peerId is handed to CallService; getCallInfoMine below reads its own call info back from the
     * same service.
     */
    @Override
    public void initCallingCallInfo(String peerId) {
        CallService.getInstance().initCallingCallInfo(peerId);
    }

    /**
     * Returns CallService's object directly, so changes made to it by a caller act on the shared
     * call info.
     */
    @Override
    public CallInfo getCallInfoMine() {
        return CallService.getInstance().getCallInfoMine();
    }
}
