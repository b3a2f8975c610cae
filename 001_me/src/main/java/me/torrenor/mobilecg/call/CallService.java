/*
 * Android Service that runs the app's call and live-video flow. It turns app-local and system
 * broadcasts, IM library call and media callbacks, EventBus events and camera frame callbacks into
 * calls on curState, the current AbstractStateHandler, and the handlers move the service between
 * states through setState. Most entry points wrap their work in a Runnable posted to
 * CallEventQueue and do it in a twin method whose name ends in an underscore, while camera start
 * runs on the UI thread and orientation updates run on BackgroundExecutor. State shared with the
 * handlers lives partly in fields here (peer id, call info, render targets, living and pause
 * flags) and partly in the CallState and LiveState singletons. onCreate registers the receivers
 * and runs afterInject, which wires the helper singletons, installs the idle handler, gives the IM
 * service its SDP and listeners and logs in; decoded and preview frames are then filtered by the
 * flags before reaching the peer and own IVideoRender.
 */
package me.torrenor.mobilecg.call;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.solrofen.im.AdaptiveInfo;
import com.solrofen.im.CallListener;
import com.solrofen.im.CallType;
import com.solrofen.im.MediaListener;
import com.solrofen.im.NetworkType;
import com.solrofen.im.generic.MessageHead;
import com.galvanix.proxy.JsonProxy;

import java.lang.reflect.Method;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.WeakHashMap;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.actions.ContactsActions;
import me.torrenor.mobilecg.actions.SystemActions;
import me.torrenor.mobilecg.actions.interfaces.IContactsActions;
import me.torrenor.mobilecg.actions.interfaces.ISystemActions;
import me.torrenor.mobilecg.activity.DialogActivity;
import me.torrenor.mobilecg.call.call.StateCallWaitingAcceptHandler;
import me.torrenor.mobilecg.call.call.StateIncomingWaitHandler;
import me.torrenor.mobilecg.call.call.StateLivingHandler;
import me.torrenor.mobilecg.call.call.StateNotificationIncomingHandler;
import me.torrenor.mobilecg.call.group.StateGroupCallingHandler;
import me.torrenor.mobilecg.call.group.StateGroupCreatHandler;
import me.torrenor.mobilecg.call.group.StateGroupJoiningHandler;
import me.torrenor.mobilecg.call.group.StateGroupLivingHandler;
import me.torrenor.mobilecg.call.live.StateJoinLivingHandler;
import me.torrenor.mobilecg.call.live.StateLineLivingHandler;
import me.torrenor.mobilecg.call.live.StateLiveVideoCreateHandler;
import me.torrenor.mobilecg.call.live.StateLivingVideoHandler;
import me.torrenor.mobilecg.call.live.StateRequestLineMicroHandler;
import me.torrenor.mobilecg.call.live.StateWatchLivingHandler;
import me.torrenor.mobilecg.constant.BroadcastActions;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.events.CallEventInfo;
import me.torrenor.mobilecg.events.CallRejectEvent;
import me.torrenor.mobilecg.events.CameraStatusEvent;
import me.torrenor.mobilecg.gameengine.opengl.GLFlipAnimation;
import me.torrenor.mobilecg.handler.AudioHandler;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.ObjectGetter;
import me.torrenor.mobilecg.handler.SpeakerHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IAudioHandler;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.ICameraVoipDataCallback;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.ISpeakerHandler;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.handler.interfaces.IVideoMessagePlayUtils;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.VoipComplete;
import me.torrenor.mobilecg.intent.TCPLoginIntent;
import me.torrenor.mobilecg.model.CallInfo;
import me.torrenor.mobilecg.model.VideoFrame;
import me.torrenor.mobilecg.net.protocol.DeviceTraversingResult;
import me.torrenor.mobilecg.net.protocol.GroupVideoResult;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.ContactCacheManager;
import me.torrenor.mobilecg.util.Device;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.JsonUtils;
import me.torrenor.mobilecg.util.LanguageUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.VideoMessagePlayUtils;
import me.torrenor.mobilecg.util.interfaces.IContactCacheManager;
import me.torrenor.mobilecg.util.interfaces.IDevice;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.IJsonUtils;
import me.torrenor.mobilecg.util.interfaces.ILanguageUtils;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.mobilecg.viewinterfaces.ISystemView;
import me.torrenor.mobilecg.views.FloatVideoView;
import me.torrenor.voip.VoipAndroid;
import me.torrenor.voip.VoipImage;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

/**
 * Implements CallListener and MediaListener so the IM service can report call and media events
 * (afterInject registers it for both), ICameraVoipDataCallback so it can be added as a camera
 * handler listener for the onVoip frame callbacks, and ISystemView so the contacts and system
 * action singletons, which init builds with this as a second argument, can hand back responses
 * such as getDeviceTraversingResp.
 */
public class CallService extends Service implements ICallService, CallListener, MediaListener, ICameraVoipDataCallback, ISystemView {

    /**
     * Static, so the launched-from-background mark outlives a service instance; videoIncoming_
     * sets it when MainApp.wasInBackground is true, and only setLaunchFromBackground changes it
     * here.
     */
    static boolean background = false;
    /**
     * Both render targets stay null until the UI passes renderers to setPeerRender and
     * setMyRender, and resetRender nulls them again; most frame paths below test for null before
     * drawing.
     */
    IVideoRender peerRender;//对方的视频呈现
    IVideoRender myRender;//我的视频呈现
    public IUserHandler userHandler;
    public INetwork networkUtils;
    IImageUtils imageUtils;
    ICamera cameraHandler;
    IDBHandler dbHandler;
    IMService imService;
    IContactsActions contactsAction;
    IDevice device;
    IAudioHandler audioHandler;
    ISystemActions systemAction;
    ISpeakerHandler speakerHandler;
    IVoipAndroidManager voipAndroidManager;
    IVideoMessagePlayUtils videoMessagePlayUtils;
    ILanguageUtils languageUtils;
    IJsonUtils jsonUtils;
    IEventSender eventSender;
    IContactCacheManager contactCacheManager;
    IConfig config;
    WindowManager windowManager;

    MainApp app;
    ISystemStatus systemStatus;
    /**
     * Set true after the state handler has run onActivityPause and false after onActivityResume,
     * so during those callbacks it still holds the previous value.
     */
    boolean isActivityPause = false;
    /**
     * Own preview frame captured at the moment the preview camera changes, handed to
     * playTurnAnimator along with the flip.
     */
    VoipImage lastPreview = null;
    private boolean incoming = false;
    private boolean isFront = true;//是否是前置相机
    private boolean living = false;
    /**
     * Static handle returned by getInstance; assigned at the start of afterInject, so it is null
     * until onCreate has run.
     */
    private static ICallService instance;
    /**
     * While false, the next decoded peer frame that passes the other gates is not drawn:
     * showVoipDecodedData uses it to record the peer camera type and fire the first-frame event,
     * then sets this true. States reset it through setHasFirstFrame.
     */
    private boolean hasFirstFrame = false;
    /**
     * Records a VoIP config change that the current state declined to handle, so a later state can
     * pick it up through isVoipConfigChanged and clear it with setVoipConfigChanged.
     */
    private boolean voipConfigChanged = false;

    /**
     * Last decoded frame per sender userId, held as a MyVoipImage so reRenderDecodedData can
     * redraw it at a new orientation; reads and writes happen while holding this map's monitor
     * because the orientation task on BackgroundExecutor reads it too.
     */
    private Map<Integer, MyVoipImage> lastFrames = new WeakHashMap<>();

    /**
     * peerViewPause and previewPause hold back peer and own frames while a camera flip animation
     * plays; the animation callback clears them once past half its duration, and resumePreview
     * clears both. peerVideoPause stops peer rendering while the peer has paused video, and
     * peerVideoBlur marks that the last peer frame is being shown blurred.
     */
    private boolean peerViewPause = false;
    private boolean peerVideoPause = false;
    private boolean peerVideoBlur = false;
    private boolean previewPause = false;
    /**
     * True while a camera stop is in progress; startCamera_ and delayStartCamera_ keep re-posting
     * the start to the UI thread until it goes false.
     */
    private boolean cameraStopping = false;
    private boolean isSystemCall = false;
    private boolean needCloseCameraWhenExit;
    /**
     * Set by setIsSpeedLow; while true every decoded peer frame is dropped before rendering.
     */
    private boolean isSpeedLow = false;
    private boolean isEarPhone = false;
    private boolean isJoinGroupVideo = false;
    private boolean isStartGroupVideo = false;
    /**
     * Phone rotation in quarter turns, 0 to 3, from getInaccurateRotateAngle; written only by the
     * debounced task in delayChangOrientation and used to rotate cached peer frames.
     */
    private int orientation;
    /**
     * Last seen camera of the peer and of the own preview, 0 for front and 1 for back as
     * getCameraType returns; a change starts the flip animation, and reset puts both back to 0.
     */
    @SuppressWarnings({"PMD.UnusedPrivateField"})
    private int peerCameraType = 0;
    @SuppressWarnings({"PMD.UnusedPrivateField"})
    private int previewCameraType = 0;
    private String peerId;
    private String addressStr;
    @SuppressWarnings({"PMD.UnusedPrivateField"})
    private String messageUuid;
    private String callingGroupId;  //正在进行群组视频的group id
    private String callingGroupRegion;
    /**
     * Contact sequence of the group call, exposed through getContactInnerId and setContactInnerId.
     */
    private int callingGroupContactSeq;
    private GroupVideoResult groupVideoInfo; //当前正在呼叫中 返回的roomId 和 ssrc
    /**
     * Current state handler; nearly all events end in a call on it, and it is replaced only in
     * setState.
     */
    AbstractStateHandler curState;
    private OrientationEventListener orientationListener;
    private DuduContact contact;
    private NetworkType peerNetworkType;
    /**
     * Network type recorded for the other side; NETWORK_UNKNOWN until a state calls
     * setOtherSizeNetwork.
     */
    private NetworkType otherSizeNettype = NetworkType.NETWORK_UNKNOWN;
    private CallInfo callInfoPeer;   //当前对方发过来的信息
    private CallInfo callInfoMine;

    private VideoFrame lastFrame = null;
    private VoipImage lastPeerView = null;
    private Object lastFrameLock = new Object();

    /**
     * True when the peer sent an empty VoIP SDP in sendMediaDataStart_; showVoipDecodedData then
     * forces every peer frame's rotation to 1.
     */
    private boolean isVoipCompatibableMode = false;

    /**
     * Set by callAcceptTogether_ and cleared by reset; getSceneRegion uses it to decide whose
     * country code names the region.
     */
    private boolean isAcceptTogether = false;
    private DuduContact lastCallContact;

    /**
     * Non-null exactly while the floating video window is attached; openFloatVideo returns early
     * on it and isVideoFloat reports it.
     */
    FloatVideoView floatVideoView;

    /**
     * The receivers from here on forward to handler methods; most of those only post a Runnable to
     * CallEventQueue, so onReceive returns quickly and the state handler runs later from the
     * queue.
     */
    private final BroadcastReceiver switch2voiceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiveSwitch2voice();
        }
    };

    private final BroadcastReceiver hungupReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveHungup();
        }
    };

    private final BroadcastReceiver volumnKeyDownReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveVolumnKeyDown();
        }
    };

    private final BroadcastReceiver systemCallCommingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveSystemCallComming();
        }
    };

    private final BroadcastReceiver disconnectTCPReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiveDisconnectTCP(intent);
        }
    };

    private final BroadcastReceiver liveReadyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveLiveReady();
        }
    };

    private final BroadcastReceiver closedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveClosed();
        }
    };

    private final BroadcastReceiver loginTCPReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiveLoginTCP(intent);
        }
    };

    private final BroadcastReceiver voipConfigChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveVoipConfigChanged();
        }
    };

    private final BroadcastReceiver cameraOpenCloseCommandReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveCameraOpenCloseCommand();
        }
    };

    private final BroadcastReceiver systemCallEndReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveSystemCallEnd();
        }
    };

    private final BroadcastReceiver kickoffReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveKickoff();
        }
    };

    private final BroadcastReceiver systemLivingReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveSystemLiving();
        }
    };

    private final BroadcastReceiver switchRendererReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveSwitchRenderer();
        }
    };

    private final BroadcastReceiver secretaryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiveSecretaryInfo(intent);
        }
    };

    private final BroadcastReceiver pauseReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRecivePause();
        }
    };

    /**
     * Unlike most receivers, this one reaches curState or onUserReject on the receiving thread
     * rather than through a queued twin method.
     */
    private final BroadcastReceiver interactiveNotificationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveInteractiveNotification(intent);
        }
    };

    private final BroadcastReceiver bubbleClickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBubbleClick();
        }
    };

    private final BroadcastReceiver userNotificationAcceptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUserNotificationAccept();
        }
    };

    private final BroadcastReceiver userAcceptReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUserAccept(intent);
        }
    };

    private final BroadcastReceiver switchCameraReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switchCamera();
        }
    };

    private final BroadcastReceiver resumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReciveResume();
        }
    };

    private final BroadcastReceiver mainStartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveMainStart();
        }
    };

    private final BroadcastReceiver volumnKeyUpReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveVolumnKeyUp();
        }
    };

    private final BroadcastReceiver activityRestoreReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onActivityRestore();
        }
    };

    /**
     * Listens for the system HEADSET_PLUG broadcast, which is why registerReceivers adds it
     * through the Context instead of LocalBroadcastManager.
     */
    private final BroadcastReceiver earPhoneEventReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveEarPhoneEvent(intent);
        }
    };

    // The headset button (RemoteControlReceiver): answers an incoming call, hangs up any other.
    private final BroadcastReceiver mediaButtonReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (CallState.getInstance().isStatus(CallState.Status.Incoming)) {
                onUserAccept(intent);
            } else {
                onReceiveHungup();
            }
        }
    };

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveClose();
        }
    };

    /**
     * Receivers are split between LocalBroadcastManager, which only sees broadcasts sent within
     * this process, and the Context, used for interactive_notification and the headset plug
     * broadcast; unregisterReceivers must undo each registration through the same manager, so a
     * receiver added here needs a matching line there.
     */
    private void registerReceivers() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.registerReceiver(switch2voiceReceiver, new IntentFilter("live.switch2voice"));
        localBroadcastManager.registerReceiver(hungupReceiver, new IntentFilter("live.user.hangup"));
        localBroadcastManager.registerReceiver(volumnKeyDownReceiver, new IntentFilter("live.volume.keydown"));
        localBroadcastManager.registerReceiver(systemCallCommingReceiver, new IntentFilter("me.torrenor.open_system_incomming"));
        localBroadcastManager.registerReceiver(disconnectTCPReceiver, new IntentFilter("me.torrenor.open_tcp_disconnect"));
        localBroadcastManager.registerReceiver(liveReadyReceiver, new IntentFilter("live_is_ready"));
        localBroadcastManager.registerReceiver(closedReceiver, new IntentFilter("live.ui.closed"));
        localBroadcastManager.registerReceiver(loginTCPReceiver, new IntentFilter("me.torrenor.open_login_tcp"));
        localBroadcastManager.registerReceiver(voipConfigChangedReceiver, new IntentFilter("voip.config.changed"));
        localBroadcastManager.registerReceiver(cameraOpenCloseCommandReceiver, new IntentFilter("live.openclose.camera"));
        localBroadcastManager.registerReceiver(systemCallEndReceiver, new IntentFilter("me.torrenor.open_system_call_end"));
        localBroadcastManager.registerReceiver(kickoffReceiver, new IntentFilter("me.torrenor.open_kick_off"));
        localBroadcastManager.registerReceiver(systemLivingReceiver, new IntentFilter("system_living"));
        localBroadcastManager.registerReceiver(switchRendererReceiver, new IntentFilter("live.switch.renderer"));
        localBroadcastManager.registerReceiver(secretaryInfoReceiver, new IntentFilter("me.torrenor.open_torrenor_secretary_information"));
        localBroadcastManager.registerReceiver(pauseReceiver, new IntentFilter("live.pause"));
        // This receiver is registered with the Context, not LocalBroadcastManager, so it can
        // receive broadcasts sent through the system. The RECEIVER_NOT_EXPORTED flag exists from
        // API 33 and keeps broadcasts from other apps out; before that, the manifest's
        // signature permission does.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(interactiveNotificationReceiver, new IntentFilter("interactive_notification"), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(interactiveNotificationReceiver, new IntentFilter("interactive_notification"),
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        localBroadcastManager.registerReceiver(bubbleClickReceiver, new IntentFilter("live.call.bubble.click"));
        localBroadcastManager.registerReceiver(userNotificationAcceptReceiver, new IntentFilter("live_notification_accpet"));
        localBroadcastManager.registerReceiver(userAcceptReceiver, new IntentFilter("live_accpet"));
        localBroadcastManager.registerReceiver(switchCameraReceiver, new IntentFilter("switch_camera"));
        localBroadcastManager.registerReceiver(resumeReceiver, new IntentFilter("live.resume"));
        localBroadcastManager.registerReceiver(mainStartReceiver, new IntentFilter("live.main.start"));
        localBroadcastManager.registerReceiver(volumnKeyUpReceiver, new IntentFilter("live.volume.keyup"));
        localBroadcastManager.registerReceiver(activityRestoreReceiver, new IntentFilter("live.restore"));
        registerReceiver(earPhoneEventReceiver, new IntentFilter("android.intent.action.HEADSET_PLUG"));
        localBroadcastManager.registerReceiver(closeReceiver, new IntentFilter("live.close"));
        localBroadcastManager.registerReceiver(mediaButtonReceiver, new IntentFilter(BroadcastActions.ACTION_MEDIA_BUTTON_CLICK));
    }

    /**
     * Mirrors registerReceivers one for one; unregistering through the wrong manager, or a
     * receiver that was never registered on the Context, makes Context.unregisterReceiver throw
     * IllegalArgumentException.
     */
    private void unregisterReceivers() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.unregisterReceiver(switch2voiceReceiver);
        localBroadcastManager.unregisterReceiver(hungupReceiver);
        localBroadcastManager.unregisterReceiver(volumnKeyDownReceiver);
        localBroadcastManager.unregisterReceiver(systemCallCommingReceiver);
        localBroadcastManager.unregisterReceiver(disconnectTCPReceiver);
        localBroadcastManager.unregisterReceiver(liveReadyReceiver);
        localBroadcastManager.unregisterReceiver(closedReceiver);
        localBroadcastManager.unregisterReceiver(loginTCPReceiver);
        localBroadcastManager.unregisterReceiver(voipConfigChangedReceiver);
        localBroadcastManager.unregisterReceiver(cameraOpenCloseCommandReceiver);
        localBroadcastManager.unregisterReceiver(systemCallEndReceiver);
        localBroadcastManager.unregisterReceiver(kickoffReceiver);
        localBroadcastManager.unregisterReceiver(systemLivingReceiver);
        localBroadcastManager.unregisterReceiver(switchRendererReceiver);
        localBroadcastManager.unregisterReceiver(secretaryInfoReceiver);
        localBroadcastManager.unregisterReceiver(pauseReceiver);
        unregisterReceiver(interactiveNotificationReceiver);
        localBroadcastManager.unregisterReceiver(bubbleClickReceiver);
        localBroadcastManager.unregisterReceiver(userNotificationAcceptReceiver);
        localBroadcastManager.unregisterReceiver(userAcceptReceiver);
        localBroadcastManager.unregisterReceiver(switchCameraReceiver);
        localBroadcastManager.unregisterReceiver(resumeReceiver);
        localBroadcastManager.unregisterReceiver(mainStartReceiver);
        localBroadcastManager.unregisterReceiver(volumnKeyUpReceiver);
        localBroadcastManager.unregisterReceiver(activityRestoreReceiver);
        unregisterReceiver(earPhoneEventReceiver);
        localBroadcastManager.unregisterReceiver(closeReceiver);
        localBroadcastManager.unregisterReceiver(mediaButtonReceiver);
    }

    /**
     * Order matters: init must fill the helper fields before anything below uses them, curState
     * must be the idle handler before startup posts onStartup, and the IM listeners are attached
     * before login so callbacks reaching the service find a state to dispatch to.
     */
    void afterInject() {
        instance = this;
        init();
        Utils.debug("CallService service start");
        curState = StateIdleHandler.getInstance_(this);

        // getVoipSdp returns two strings: index 0 goes to setSDP and index 1 to setVoipSdp.
        String[] sdp = VoipAndroid.getVoipSdp();
        imService.setSDP(sdp[0]);
        imService.setVoipSdp(sdp[1]);
        // Client mode 2 when the app was in the background at service start, otherwise 1.
        imService.setClientMode(MainApp.wasInBackground ? 2 : 1);
        startup();
        imService.setCallListener(this);
        imService.setMediaListener(this);
        initOrientationListener();
        cameraHandler.addListener(this);
        // Seeds the system-call flag from config so a system phone call already in progress when
        // the service starts is known before any broadcast arrives.
        isSystemCall = config.isSystemCalling();
        eventSender.register(this);
        Utils.debug("CallService service started");

        login();
    }

    /**
     * Runs at creation and again on every onStartCommand; with no session id it does nothing.
     */
    private void login() {
        Utils.debug("MessageService login");
        String session = config.getSessionId();
        if (Utils.isNull(session)) {
            Utils.debug("session is null. do not login.");
            return;
        }
        // The server address check and TCP login request run whenever a session exists, before the
        // already-logged-in test below.
        updateServerUrl();
        // When the message server is already logged in, a heartbeat is sent as well.
        if (imService.messageServerIsLogined()) {
            Utils.debug("autoLogin cancel.");
            imService.backGroudSendHeartBeat();
            return;
        }

    }
    /**
     * Chooses between refreshing the server addresses and connecting with the stored ones, passing
     * the current language and phone code either way.
     */
    private void updateServerUrl(){
        String langCountry = languageUtils.getCurrentLanguage();
        String regionCode = config.getPhoneCode();
        if(checkIsServerOutOfDate()) {
            systemAction.doGetServerUrl(langCountry, regionCode);
        }else{
            systemAction.loginToTcpServer(langCountry, regionCode);
            systemAction.readFileServerConfig();
        }
    }
    //服务器的ip地址是否过期 需要重新去获取
    private boolean checkIsServerOutOfDate(){
        // A missing TCP or file server address counts as out of date.
        if(Utils.isNull(config.getTcpServer()) || Utils.isNull(config.getFileServer())){
            return true;
        }
        // A stored address starting with "[Ljava" is also treated as unusable and refetched.
        if(config.getTcpServer().startsWith("[Ljava") || config.getFileServer().startsWith("[Ljava")){
            return true;
        }
        // Addresses older than 86400000 ms, 24 hours, are stale: with lastTime 0, now minus 0 is
        // far above the limit and a refresh is requested.
        long lastTime = config.getServerUpdateTime();
        long timeNow = System.currentTimeMillis();
        return timeNow - lastTime >= 86400000L;
    }

    /**
     * Static accessor for the running service; null before the first onCreate.
     */
    public static ICallService getInstance() {
        return instance;
    }

    /**
     * Fetches the helper singletons; ContactsActions and SystemActions receive this twice, as
     * context and as the ISystemView their responses come back to.
     */
    void init() {
        app = MainApp.getInstance();
        config = ConfigHandler.getInstance_(this);
        voipAndroidManager = VoipAndroidManager.getInstance_(this);
        contactsAction = ContactsActions.getInstance_(this, this);
        device = Device.getInstance(this);
        networkUtils = NetworkUtils.getInstance(this);
        jsonUtils = JsonUtils.getInstance_();
        systemAction = SystemActions.getInstance_(this, this);
        systemStatus = SystemStatus.getInstance_();
        eventSender = EventSender.getInstance_();
        cameraHandler = CameraHandler.getInstance_(this);
        imageUtils = ImageUtils.getInstance_(this);
        languageUtils = LanguageUtils.getInstance_(this);
        speakerHandler = SpeakerHandler.getInstance_(this);
        contactCacheManager = ContactCacheManager.getInstance_(this);
        audioHandler = AudioHandler.getInstance_(this);
        dbHandler = DBHandler.getInstance_(this);
        userHandler = UserHandler.getInstance_(this);
        imService = IMService.getInstance_(this);
        videoMessagePlayUtils = VideoMessagePlayUtils.getInstance_(this);
        // Taken from the application context and used for adding, moving and removing the floating
        // video window.
        windowManager = getWindowManager();
    }

    @Override
    public void setIsSpeedLow(boolean isSpeedLow) {
        this.isSpeedLow = isSpeedLow;
    }

    @Override
    public IVideoRender getPeerRender() {
        return peerRender;
    }

    /**
     * render must not be null, since it is logged through toString before being stored.
     */
    @Override
    public void setPeerRender(IVideoRender render) {
        Utils.debugFormat("CallService setPeerRender render:%s", render.toString());
        peerRender = render;
    }


    @Override
    public IVideoRender getMyRender() {
        return myRender;
    }

    @Override
    public void setMyRender(IVideoRender render) {
        Utils.debugFormat("CallService setMyRender render:%s", render);
        myRender = render;
    }

    /**
     * Writes the static flag, so the value is shared with any later service instance.
     */
    @Override
    public void setLaunchFromBackground(boolean isBackground) {
        background = isBackground;
    }

    @Override
    public boolean isLaunchFromBackground() {
        return background;
    }

    /**
     * Binding is not supported; other code reaches the service through getInstance.
     */
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean isActivityPause() {
        return isActivityPause;
    }

    @Override
    public boolean isFront() {
        return isFront;
    }

    @Override
    public void setFront(boolean b) {
        isFront = b;
    }

    @Override
    public NetworkType getPeerNetworkType() {
        return peerNetworkType;
    }

    @Override
    public void setPeerNetworkType(NetworkType networkType) {
        peerNetworkType = networkType;
    }



    /**
     * Maps raw sensor degrees to quarter turns and schedules a delayed change only when the angle
     * differs from both the applied orientation and the last pending one, so jitter inside one
     * sector schedules nothing new.
     */
    private void initOrientationListener() {
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int currentOrientation = getInaccurateRotateAngle(orientation);
                // Returning to the applied angle cancels any pending change task and clears the
                // pending angle.
                if (currentOrientation == CallService.this.orientation) {
                    BackgroundExecutor.cancelAll("change_orientation", true);
                    lastUnapliedOrientation = -1;
                } else if (lastUnapliedOrientation != currentOrientation) {
                    lastUnapliedOrientation = currentOrientation;
                    if (LiveState.getInstance().getState() != 1) {
                        return;
                    }
                    delayChangOrientation(currentOrientation);
                }
            }
        };
        // Devices that cannot detect orientation get no updates, leaving orientation at 0.
        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
            Utils.debug("debug:orientationListener enable ");
        } else {
            orientationListener.disable();
            Utils.debug("debug:orientationListener disable");
        }
    }

    /**
     * Angle waiting to be applied by the delayed task, or -1 when none is pending.
     */
    private int lastUnapliedOrientation = -1;

    /**
     * Debounce: any earlier pending task is cancelled and a new one runs 200 ms later, so in a
     * quick turn through several sectors only the last angle is applied; nothing happens when auto
     * orientation is off in config.
     */
    private void delayChangOrientation(final int currentOrientation) {
        if (config.isAutoOrientation()) {
            BackgroundExecutor.cancelAll("change_orientation", true);
            BackgroundExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The new angle is stored first because reRenderDecodedData reads the field,
                    // then cached peer frames are redrawn and the capture rotation offset is
                    // updated to match.
                    orientation = currentOrientation;
                    reRenderDecodedData();
                    voipAndroidManager.setVideoCaptureRotationOffset(orientation);
                }

            }, "change_orientation", 200L, "", BackgroundExecutor.ThreadType.CALCULATION);
        }
    }

    /**
     * Splits the circle into four 90 degree sectors centred on 0, 90, 180 and 270 and numbers them
     * counter-clockwise: 30 gives 0, 100 gives 3, 200 gives 2, 300 gives 1, and 350 wraps to 0.
     * The -1 that OrientationEventListener reports when the device lies flat is below 45 and also
     * gives 0.
     */
    private int getInaccurateRotateAngle(int orientation) {
        if (orientation >= 315 || orientation < 45) //0度
        {
            orientation = 0;
        } else if (orientation >= 45 && orientation < 135) //90度
        {
            orientation = 3;
        } else if (orientation >= 135 && orientation < 225) //180度
        {
            orientation = 2;
        } else if (orientation >= 225 && orientation < 315) //270度
        {
            orientation = 1;
        } else {
            orientation = 0;
        }
        return orientation;
    }

    /**
     * Posts the initial onStartup to the event queue, so the idle handler sees it after any tasks
     * already queued.
     */
    void startup() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                startup_();
            }
        }, "", true);
    }


    void startup_() {
        Utils.debug("CallService startup");
        curState.onStartup();
    }

    /**
     * Receivers are registered before afterInject sets up curState and the helper fields, then the
     * framework's onCreate runs, then doCreate logs.
     */
    @Override
    public void onCreate() {
        registerReceivers();
        afterInject();
        super.onCreate();
        doCreate();
    }

    /**
     * Receivers are removed first so no broadcast reaches the handlers while doDestroy detaches
     * the event bus, orientation sensor and camera listener.
     */
    @Override
    public void onDestroy() {
        unregisterReceivers();
        doDestroy();
        super.onDestroy();
    }

    public void doCreate() {
        Utils.debug("CallService onCreate");
    }

    public void doDestroy() {
        Utils.debug("CallService service onDestroy");
        eventSender.unregister(this);
        if (orientationListener != null) {
            orientationListener.disable();
        }
        cameraHandler.removeListener(this);
    }

    /**
     * Dispatched directly on the caller's thread, not through CallEventQueue.
     */
    public void audioAccept(final int status, final String peerName, final byte[] extra) {
        curState.audioAccept(status, peerName, extra);
    }

    /**
     * Only stops any audio playback; the state handler is not told about the incoming audio call
     * here.
     */
    public void audioIncoming(final int status, final String peerName, final byte[] extra) {
        if (audioHandler.isPlaying()) {
            audioHandler.stopPlay();
        }
    }

    /**
     * Queued wrapper: the IM callback thread only posts, and busy_ reaches the state handler from
     * the queue.
     */
    public void busy(final int status, final String peerName) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                busy_(status, peerName);
            }
        }, "", true);
    }

    public void busy_(int status, String peerName) {
        curState.busy(status, peerName);
    }

    public void callAcceptTogether(final int status, final String peerName, final byte[] extra) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                callAcceptTogether_(status, peerName, extra);
            }
        }, "", true);
    }

    /**
     * The room id is read from the IM service and stored in CallState before the state runs, so
     * handlers that call getRoomId see the room of this accepted call.
     */
    public void callAcceptTogether_(int status, String peerName, byte[] extra) {
        isAcceptTogether = true;
        String roomId = imService.getRoomId();
        CallState.getInstance().setRoomId(roomId);
        Utils.debugFormat("CallService getRoomId after callAcceptTogether >> %s", roomId);
        curState.callAcceptTogether(status, peerName, extra);
    }

    /**
     * The game callbacks required by CallListener are accepted and ignored.
     */
    public void gameAccept(final int status, final String peerName, final int gameId, final int mediaType, final byte[] extra) {
    }

    public void gameAcceptTogether(final int status, final String peerName, final int gameId, final int mediaType, final byte[] extra) {
    }

    public void gameHangup(final int status, final String peerName, final int gameId, final int mediaType) {
    }

    public void gameIncoming(final int status, final String peer_name, final int gameId, final int mediaType, final byte[] extra) {
    }

    public void gameStart(final int status, final String peerName, final int gameId, final int mediaType, final String extra) {
    }

    /**
     * waitingData goes to the state directly, unlike recoverData, which is queued.
     */
    public void waitingData(final int status, final String peerName, final int timeout) {
        Utils.debug("CallService waitingData : " + timeout);
        curState.waitingData(status, peerName, timeout);
    }

    public void recoverData(final int status, final String peerName) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                recoverData_(status, peerName);
            }
        }, "", true);
    }

    public void recoverData_(int status, String peerName) {
        Utils.debug("CallService recoverData");
        curState.recoverData(status, peerName);
    }

    public void hangup(final int status, final String peerName) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                hangup_(status, peerName);
            }
        }, "", true);
    }

    /**
     * app.isNewLive is cleared before the state reacts, so anything the handler triggers sees the
     * call as no longer live; reject_, onReceiveHungup_ and onUserReject_ do the same.
     */
    public void hangup_(int status, String peerName) {
        app.isNewLive = false;  //设置为false 表示不在视频状态中了
        curState.hangup(status, peerName);
    }

    /**
     * Dispatched directly, not queued, unlike missVideoCall.
     */
    @SuppressWarnings({"PMD.UnusedLocalVariable"})
    public void missAudioCall(int status, String peerName, byte[] extra, String uid) {
        curState.missAudioCall(status, peerName, extra, uid);
    }

    public void missGameCall(int status, String peer_name, int gameId, int mediaType, byte[] extra, String uid) {
    }

    public void missVideoCall(final int status, final String peerName, final byte[] extra, final String uid) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                missVideoCall_(status, peerName, extra, uid);
            }
        }, "", true);
    }

    public void missVideoCall_(int status, String peerName, byte[] extra, String uid) {
        curState.missVideoCall(status, peerName, extra, uid);
    }

    public void peerAckCall(final int status, final String peerName) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                peerAckCall_(status, peerName);
            }
        }, "", true);
    }

    public void peerAckCall_(int status, String peerName) {
        curState.peerAckCall(status, peerName);
    }

    public void peerOffline(final int status, final String peerName) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                peerOffline_(status, peerName);
            }
        }, "", true);
    }

    public void peerOffline_(int status, String peerName) {
        curState.peerOffline(status, peerName);
    }

    public void reject(final int status, final String peerName) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                reject_(status, peerName);
            }
        }, "", true);
    }

    public void reject_(int status, String peerName) {
        app.isNewLive = false; //设置为false
        curState.reject(status, peerName);
    }

    public void sendMediaDataStart(final int status, final String peerName, final CallType callType, final NetworkType netType, final int cpuLevel, final int aspect, final String peerSdp, final String peerOS, final String voipSdp, final int bitRate) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                sendMediaDataStart_(status, peerName, callType, netType, cpuLevel, aspect, peerSdp, peerOS, voipSdp, bitRate);
            }
        }, "", true);
    }

    @SuppressWarnings({"PMD.UnusedLocalVariable"})
    public void sendMediaDataStart_(int status, String peerName, CallType callType, NetworkType netType, int cpuLevel, int aspect, String peerSdp, String peerOS, String voipSdp, int bitRate) {
        Utils.debug("CallService sendMediaDataStart --CallService : " + netType);
        setPeerNetworkType(netType);
        // An empty or null peer VoIP SDP switches on compatibility mode for this call, which
        // forces rotation 1 on peer frames in showVoipDecodedData.
        isVoipCompatibableMode = TextUtils.isEmpty(voipSdp);
        curState.sendMediaDataStart(status, peerName, callType, netType, cpuLevel, aspect, peerSdp, peerOS, voipSdp, bitRate);
    }

    public void setQosParameter(final String s) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                setQosParameter_(s);
            }
        }, "", true);
    }

    /**
     * The QoS string goes to the VoIP manager before the state sees it.
     */
    public void setQosParameter_(String s) {
        Utils.debug("CallService setQosParameter");
        voipAndroidManager.setQosParam(s);
        curState.setQosParameter(s);
    }

    public void serverAckCall(final int status, final String roomId) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                serverAckCall_(status, roomId);
            }
        }, "", true);
    }

    public void serverAckCall_(int status, String roomId) {
        curState.serverAckCall(status, roomId);
    }

    public void videoAccept(final int status, final String peerName, final byte[] extra) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                videoAccept_(status, peerName, extra);
            }
        }, "", true);
    }

    public void videoAccept_(int status, String peerName, byte[] extra) {
        curState.videoAccept(status, peerName, extra);
    }

    public void videoIncoming(final int status, final String uid, final byte[] extra) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                videoIncoming_(status, uid, extra);
            }
        }, "", true);
    }

    /**
     * Prepares the device for an incoming video call before the state handles it: camera users are
     * told to close, audio and video message playback stops, and audio IO is switched off.
     */
    public void videoIncoming_(int status, String uid, byte[] extra) {
        // sendBroadcastSync runs the local receivers of camera.forceclose before returning, so
        // they have finished before the steps below.
        LocalBroadcastManager.getInstance(this)
                .sendBroadcastSync(new Intent("camera.forceclose"));
        if (audioHandler.isPlaying()) {
            audioHandler.stopPlay();
        }
        videoMessagePlayUtils.stopPlayCurrentVideoAudio();
        Utils.debug("VoipAndroidManager app.wasBackground: " + MainApp.wasInBackground);
        voipAndroidManager.enableAudioIO(false);
        // Marks the call as launched from the background when the app was not in the foreground.
        if (MainApp.wasInBackground) {
            setLaunchFromBackground(true);
        }
        curState.videoIncoming(status, uid, extra);
    }

    /**
     * synchronized on the service, the same monitor as setState, so a group accept runs either
     * before or after a state change, never in the middle of one.
     */
    public synchronized void groupAccept(int status, String groupId, byte[] extraData) {
        Utils.debugFormat("CallService groupAccept status %d, groupId %s", status, groupId);
        curState.groupAccept(status, groupId, extraData);
    }

    /**
     * groupReject and groupHangup are neither synchronized nor queued; they reach the state on the
     * caller's thread.
     */
    public void groupReject(int status, String groupId, byte[] extraData) {
        Utils.debugFormat("CallService groupReject status %d, groupId %s", status, groupId);
        curState.groupReject(status, groupId, extraData);
    }

    public void groupHangup(int status, String groupId, byte[] extraData) {
        Utils.debugFormat("CallService groupHangup status %d, groupId %s", status, groupId);
        curState.groupHangup(status, groupId, extraData);
    }

    public void gotRelayServer(int status, String roomId, String relayServer) {
        curState.gotRelayServer(status, roomId, relayServer);
    }

    public void liveAccept(int status, String roomId, byte[] bytes) {
        curState.liveAccept(status, roomId, bytes);
    }

    /**
     * Queued wrapper for liveHangup_, whereas liveAccept and gotRelayServer are dispatched
     * directly.
     */
    public void liveHangup(final int status, final String roomId, final byte[] bytes) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                liveHangup_(status, roomId, bytes);
            }
        }, "", true);
    }

    private void liveHangup_(final int status, final String roomId, final byte[] bytes) {
        curState.liveHangup(status, roomId, bytes);
    }

    /**
     * The handler getters return shared instances from the handler classes' getInstance_ or
     * getInstance, except getCreateLiveHandler, which builds a new handler on every call.
     */
    @Override
    public AbstractStateHandler getIncomingWaitHandler() {
        return StateIncomingWaitHandler.getInstance_(this);
    }

    @Override
    public AbstractStateHandler getIdleStateHandler() {
        return StateIdleHandler.getInstance_(this);
    }

    @Override
    public AbstractStateHandler getNotificationIncomingHandler() {
        return StateNotificationIncomingHandler.getInstance_(this);
    }

    /**
     * Returns the same StateLivingHandler as getLivingState.
     */
    @Override
    public AbstractStateHandler getIncomingWaitConnectHandler() {
        return StateLivingHandler.getInstance_(this);
    }

    @Override
    public AbstractStateHandler getLivingState() {
        return StateLivingHandler.getInstance_(this);
    }

    /**
     * There is no separate waiting-close handler; the idle handler is returned.
     */
    @Override
    public AbstractStateHandler getWaitingCloseHandler() {
        return StateIdleHandler.getInstance_(this);
    }

    @Override
    public AbstractStateHandler getCallWaitAcceptHandler() {
        return StateCallWaitingAcceptHandler.getInstance_(this);
    }

    @Override
    public AbstractStateHandler getGroupCreateHandler() {
        return StateGroupCreatHandler.getInstance_(this);
    }

    @Override
    public AbstractStateHandler getGroupJoiningHandler() {
        return StateGroupJoiningHandler.getInstance_(this);
    }

    @Override
    public AbstractStateHandler getGroupCallingHandler() {
        return StateGroupCallingHandler.getInstance_(this);
    }

    @Override
    public AbstractStateHandler getGroupLivingHandler() {
        return StateGroupLivingHandler.getInstance_(this);
    }

    @Override
    public AbstractStateHandler getJoinLivingHandler() {
        return StateJoinLivingHandler.getInstance(this);
    }

    /**
     * Empty implementation.
     */
    @Override
    public void startLiveActivity(CallInfo callInfo) {
    }

    /**
     * During onLeave(next) and onEnter(previous), curState still points to the old handler. It is
     * switched only after both callbacks return, so handlers must not depend on curState inside
     * them. A group accept that arrives meanwhile waits for the switch (both hold the service).
     */
    @Override
    public synchronized void setState(AbstractStateHandler stateHandler) {
        Utils.debug("CallService state change: " + curState + "->" + stateHandler);
        curState.onLeave(stateHandler);
        Utils.debug("CallService state leave: " + curState);
        stateHandler.onEnter(curState);
        // curState is assigned last, so if onLeave or onEnter throws, the service stays on the old
        // handler.
        curState = stateHandler;
        Utils.debug("CallService state enter: " + curState);
    }

    /**
     * 在此处处理耳机事件的逻辑，变更状态
     */
    void onReceiveEarPhoneEvent(Intent intent) {
        // Headset changes are ignored unless a live call is running, so isEarPhone keeps its last
        // value outside calls.
        if (!living) {
            return;
        }
        // HEADSET_PLUG carries state 0 for unplugged and 1 for plugged; any non-zero value is
        // treated as plugged here.
        int state = intent.getIntExtra("state", 0);
        switch (state) {
            case 0:
                isEarPhone = false;
                break;
            default:
                isEarPhone = true;
                break;
        }
        // The state is told before the speaker route switches.
        curState.onEarPhoneStateChange(isEarPhone);
        Utils.debug("CallService isEarPhone " + isEarPhone);
        changeSpeaker(isEarPhone);
    }

    @SuppressWarnings({"PMD.UnusedPrivateMethod"})
    void onReceiveKickoff() {
        // Called on the receiver thread without going through the queue.
        curState.kickoff();
    }

    /**
     * 切换扬声器或者听筒
     *
     * @param isEarPhone
     */
    public void changeSpeaker(boolean isEarPhone) {
        speakerHandler.changeSpeaker(isEarPhone);
    }

    @SuppressWarnings({"PMD.UnusedPrivateMethod"})
    @Override
    public void onReceiveLiveReady() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveLiveReady_();
            }
        }, "", true);
    }

    /**
     * A camera stop still pending is cancelled before the state reacts to the live view being
     * ready.
     */
    public void onReceiveLiveReady_() {
        cameraHandler.cancelStopCamera();
        curState.onLiveReady();
    }

    @Override
    public void finishGroupCall() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                finishGroupCall_();
            }
        }, "", true);
    }

    /**
     * CallState is reset to Idle only from GroupCalling or GroupLiving, leaving other statuses as
     * they are, and the state handler is told in every case.
     */
    public void finishGroupCall_() {
        if (CallState.getInstance().isStatus(CallState.Status.GroupCalling)
                || CallState.getInstance().isStatus(CallState.Status.GroupLiving)) {
            CallState.getInstance().setStatus(CallState.Status.Idle);
        }
        curState.finishGroupCall();
    }

    @SuppressWarnings({"PMD.UnusedPrivateMethod"})
    public void onReceiveVoipConfigChanged() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveVoipConfigChanged_();
            }
        }, "", true);
    }

    public void onReceiveVoipConfigChanged_() {
        Utils.debug("CallService onReceiveVoipConfigChanged");
        // The state returns whether it handled the change; if not, the flag is kept for a later
        // state to act on.
        if (!curState.onVoipConfigChanged()) {
            voipConfigChanged = true;
        }
    }

    @SuppressWarnings({"PMD.UnusedPrivateMethod"})
    void onActivityRestore() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onActivityRestore_();
            }
        }, "", true);
    }

    /**
     * CallState marks the activity active before the state handles the restore.
     */
    void onActivityRestore_() {
        Utils.debug("CallService onActivityRestore");
        CallState.getInstance().setMyActivityActive(true);
        curState.onActivityRestore();
    }

    @Override
    public void onReceiveCommand(final int type, final JSONObject obj) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveCommand_(type, obj);
            }
        }, "", true);
    }

    /**
     * Byte-array commands go to the state directly, without the queue and without the room filter
     * that onReceiveCommand_ applies.
     */
    @Override
    public void onReceiveCommandByteArray(byte[] data) {
        curState.onCommandByteArray(data);
    }

    /**
     * Drops a command whose roomId and scene_id both fail to match the current call; one match is
     * enough to accept it.
     */
    public void onReceiveCommand_(int type, JSONObject obj) {
        int value = jsonUtils.getInt(obj, "value");
        String roomId = jsonUtils.getString(obj, "roomId");
        String sceneId = jsonUtils.getString(obj, "scene_id");
        // With current room "1234567890ABCDEF" and command roomId "90ABCDEF" the short form
        // matches and the command goes on; with both ids unmatched, or both command fields empty,
        // it is dropped.
        if (!isSameRoomId(getRoomId(), roomId) && !isSameSceneId(getSceneId(), sceneId)) {
            Utils.debug("CallService receiveCommand different roomId or sceneId,abandon.");
            return;
        }
        Utils.debugFormat("CallService onReceiveCommand type : %d, value : %d ", type, value);
        switch (type) {
            // Type 5 carries the peer camera state: value 1 means open, anything else closed.
            // Every type, including 5, is then passed to the state.
            case 5:
                CallState.getInstance().setPeerCameraOpen(value == 1);
                break;
        }
        curState.onCommand(type, obj);
    }

    /**
     * Rooms match when both are non-empty and equal, or when the last 8 characters of one equal
     * the other, which covers ids sent in the short form getShortRoomId produces.
     */
    private boolean isSameRoomId(String roomA, String roomB) {
        if (TextUtils.isEmpty(roomA)) {
            return false;
        }
        if (TextUtils.isEmpty(roomB)) {
            return false;
        }
        if (roomA.equals(roomB)) {
            return true;
        }
        if (roomA.substring(roomA.length() - 8).equals(roomB)) {
            return true;
        }
        return roomB.substring(roomB.length() - 8).equals(roomA);
    }

    /**
     * Last 8 characters of a longer room id, e.g. "1234567890ABCDEF" gives "90ABCDEF"; ids of 8
     * characters or fewer, and null, come back unchanged.
     */
    @Override
    public String getShortRoomId() {
        String roomId = getRoomId();
        if (roomId != null && roomId.length() > 8) {
            return roomId.substring(roomId.length() - 8);
        }
        return roomId;
    }

    /**
     * Empty or null scene ids never match, not even each other.
     */
    private boolean isSameSceneId(String sceneIdA, String sceneIdB) {
        if (TextUtils.isEmpty(sceneIdA)) {
            return false;
        }
        if (TextUtils.isEmpty(sceneIdB)) {
            return false;
        }
        return sceneIdA.equals(sceneIdB);
    }

    /**
     * EventBus subscriber; CallState, the live camera event, the own renderer and the state are
     * updated from the queue, while the floating view is updated at once on the posting thread,
     * possibly before the queued part runs.
     */
    @Subscribe
    public void onReceiveCameraStatus(final CameraStatusEvent event) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                Utils.debug("CallService camera status:" + event.getData());
                CallState.getInstance().setMyCameraOpen(event.getData());
                eventSender.sendLiveMyCameraChangeEvent();
                if (myRender != null) {
                    myRender.videoChanged(event.getData());
                }
                curState.onCameraStatusChanged(event.getData(), event.isNeedToast());
            }
        }, "", true);
        if (floatVideoView != null) {
            floatVideoView.handleMyCameraChanged();
        }

    }

    @SuppressWarnings({"PMD.UnusedPrivateMethod"})
    @Override
    public void onReceiveHungup() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveHungup_();
            }
        }, "", true);
    }

    public void onReceiveHungup_() {
        Utils.debug("CallService onReceiveHungup");
        app.isNewLive = false;
        curState.userHangup();
    }

    void onReceiveBubbleClick() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveBubbleClick_();
            }
        }, "", true);
    }

    /**
     * Drops both call info objects; initCallingCallInfo and setCallInfoPeer fill them again.
     */
    @Override
    public void resetCallInfo() {
        callInfoMine = null;
        callInfoPeer = null;
    }

    void onReceiveBubbleClick_() {
        Utils.debug("CallService onReceiveBubbleClick");
        curState.bubbleClick();
    }

    void onReceiveCameraOpenCloseCommand() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveCameraOpenCloseCommand_();
            }
        }, "", true);
    }

    /**
     * Every command toggles the manual-close flag: turning it on stops the camera and marks it
     * closed, turning it off starts the camera with the current state's parameters and marks it
     * open.
     */
    void onReceiveCameraOpenCloseCommand_() {
        CallState.getInstance().setMyManualCloseCamera(!CallState.getInstance().isMyManualCloseCamera());
        if (CallState.getInstance().isMyManualCloseCamera()) {
            cameraHandler.stopCamera(null);
            CallState.getInstance().setMyCameraOpen(false);
        } else {
            startCamera(curState.getParamsMap());
            CallState.getInstance().setMyCameraOpen(true);
        }
    }

    /**
     * Dispatched directly, not queued.
     */
    @Override
    public void onGameClosed(boolean needCloseLive) {
        curState.onGameClosed(needCloseLive);
    }

    void onReceiveVolumnKeyDown() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveVolumnKeyDown_();
            }
        }, "", true);
    }

    void onReceiveVolumnKeyDown_() {
        Utils.debug("CallService onReceiveVolumnKeyDown");
        curState.onVolumnKeydown();
    }

    void onReceiveVolumnKeyUp() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveVolumnKeyUp_();
            }
        }, "", true);
    }

    void onReceiveVolumnKeyUp_() {
        Utils.debug("CallService onReceiveVolumnKeyUp");
        curState.onVolumnKeyUp();
    }

    void onReceiveClose() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveClose_();
            }
        }, "", true);
    }

    void onReceiveClose_() {
        Utils.debug("CallService onReceiveClose");
        curState.close();
    }


    @SuppressWarnings({"PMD.UnusedPrivateMethod"})
    void onReceiveClosed() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveClosed_();
            }
        }, "", true);
    }

    void onReceiveClosed_() {
        Utils.debug("CallService onReceiveClosed");
        curState.uiClosed();
    }

    public void onUserAccept(final Intent intent) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onUserAccept_(intent);
            }
        }, "", true);
    }

    /**
     * setVideoCall must run before getCallInfoString, because getCallInfo reads isVideoCall to set
     * functionBit 0 for video or 2 for audio. A missing is_video extra counts as video.
     */
    public void onUserAccept_(Intent intent) {
        boolean isVideo = intent.getBooleanExtra("is_video", true);
        CallState.getInstance().setVideoCall(isVideo);
        String extra = intent.getStringExtra("extra");
        curState.onUserAccept(extra);
        // The state is told about the accept before the accept goes out to the IM service, both
        // with the same extra.
        imService.acceptVideo(getCallInfoString(extra));
    }

    public void onUserNotificationAccept() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onUserNotificationAccept_();
            }
        }, "", true);
    }

    /**
     * Sends the accept to the IM service only, without a state callback, unlike onUserAccept_.
     */
    public void onUserNotificationAccept_() {
        Utils.debug("CallService onUserNotificationAccept");
        imService.acceptVideo(getCallInfoString());
    }

    @Override
    public CallEventInfo getLastCallEvent() {
        return lastCallEvent;
    }

    /**
     * EventBus subscriber for an outgoing call request; the event is kept for getLastCallEvent
     * before the state handles it from the queue.
     */
    @Subscribe
    public void onUserCall(final CallEventInfo callEvent) {
        Utils.debug("CallService onUserCall");
        lastCallEvent = callEvent;
        doUserCall(callEvent);
    }

    /**
     * Last outgoing call request seen by onUserCall, kept until the next one replaces it.
     */
    CallEventInfo lastCallEvent;

    /**
     * Builds the local call info, with the given extra, for the call being placed; read back
     * through getCallInfoMine.
     */
    @Override
    public void initCallingCallInfo(String extra) {
        callInfoMine = getCallInfo(extra);
    }

    @Override
    public CallInfo getCallInfoMine() {
        return callInfoMine;
    }

    void doUserCall(final CallEventInfo callEvent) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                doUserCall_(callEvent);
            }
        }, "", true);
    }

    void doUserCall_(CallEventInfo callEvent) {
        curState.onUserCall(callEvent);
    }

    void onReceiveMainStart() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveMainStart_();
            }
        }, "", true);
    }

    void onReceiveMainStart_() {
        Utils.debug("CallService onReceiveMainStart");
        curState.mainStart();
    }

    void onReceiveSwitchRenderer() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveSwitchRenderer_();
            }
        }, "", true);
    }

    /**
     * Redraws the last own frame after the renderers swap: if the peer video is shown blurred, the
     * frame is drawn with a full blur rect, then the rect is cleared for later frames. Frames with
     * no data are skipped.
     */
    void onReceiveSwitchRenderer_() {
        Utils.debug("CallService onReceiveSwitchRenderer");
        systemStatus.getLastFrame(new ObjectGetter<VoipImage>() {
            @Override
            public void getter(final VoipImage data) {
                if (data.data.length == 0) {
                    return;
                }
                final IVideoRender render = getMyRender();
                if (render != null) {
                    if (peerVideoBlur) {
                        render.setBlurRect(0, 0, 1, 1);
                    }
                    render.render(data, true);
                    render.setBlurRect(0, 0, 0, 0);
                }
            }
        });
    }


    /**
     * Only posts the first-video-frame event through eventSender.
     */
    @Override
    public void playConnectedAnimation() {
        eventSender.sendLiveFirstVideoFrameEvent();
    }

    private void setRendererAlpha(IVideoRender render, float alpha) {
        if (render == null) {
            return;
        }
        render.setAlpha(alpha);
    }

    void onRecivePause() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onRecivePause_();
            }
        }, "", true);
    }

    /**
     * CallState marks the activity inactive before the state's pause handling, and isActivityPause
     * is set after it.
     */
    void onRecivePause_() {
        Utils.debug("CallService onRecivePause");
        CallState.getInstance().setMyActivityActive(false);
        curState.onActivityPause();
        isActivityPause = true;
    }


    void onReciveResume() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReciveResume_();
            }
        }, "", true);
    }

    /**
     * Cached peer frames are redrawn before the state handles the resume, and the flip pause flags
     * are cleared last, so frames arriving afterwards are drawn.
     */
    void onReciveResume_() {
        CallState.getInstance().setMyActivityActive(true);
        reRenderDecodedData();
        curState.onActivityResume();
        isActivityPause = false;
        resumePreview();
    }

    //收到电话事件
    void onReceiveSystemCallComming() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveSystemCallComming_();
            }
        }, "", true);
    }

    /**
     * Both the local flag and CallState record the system call before the state reacts;
     * onReceiveSystemCallEnd_ clears them the same way.
     */
    void onReceiveSystemCallComming_() {
        Utils.debug("CallService onReceiveSystemCallComming");
        isSystemCall = true;
        CallState.getInstance().setMySystemCall(true);
        curState.onSystemCallStart();
    }

    void onReceiveSystemCallEnd() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveSystemCallEnd_();
            }
        }, "", true);
    }

    void onReceiveSystemCallEnd_() {
        CallState.getInstance().setMySystemCall(false);
        isSystemCall = false;
        curState.onSystemCallEnd();
    }

    void onReceiveSystemLiving() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveSystemLiving_();
            }
        }, "", true);
    }

    /**
     * A system call already in progress is handled like one starting: both flags are set before
     * the state is told.
     */
    void onReceiveSystemLiving_() {
        CallState.getInstance().setMySystemCall(true);
        isSystemCall = true;
        curState.onSystemLiving();
    }


    @Override
    public void onUserReject() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onUserReject_();
            }
        }, "", true);
    }

    /**
     * The reject goes to the IM service before the state handler updates its own state.
     */
    public void onUserReject_() {
        Utils.debug("CallService user reject");
        app.isNewLive = false;
        imService.reject();
        curState.onUserReject();
    }

    /**
     * EventBus route to the same queued reject as onUserReject.
     */
    @Subscribe
    public void onUserRejectEvent(CallRejectEvent event) {
        onUserReject();
    }



    void switchCamera() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                switchCamera_();
            }
        }, "", true);

    }

    void switchCamera_() {
        Utils.debug("CallService switch camera");
        curState.switchCamera();
    }

    /**
     * Dispatched directly on the caller's thread.
     */
    @Override
    public void onLiveSwitch() {
        curState.onLiveSwitch();
    }

    @SuppressWarnings({"PMD.UnusedPrivateMethod"})
    void receiveSecretaryInfo(Intent intent) {
        Utils.debug("CallService receiveSecretaryInfo");
        // The address is stored before the lookup is requested, because the later response in
        // getDeviceTraversingResp_ pairs it with the returned description.
        addressStr = intent.getStringExtra("address");
        String deviceId = intent.getStringExtra("description");
        systemAction.getDeviceTraversing(deviceId);
    }


    void receiveLoginTCP(final Intent intent) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                receiveLoginTCP_(intent);
            }
        }, "", true);
    }

    /**
     * Only a successful TCP login is passed to the state; a failed one is dropped here.
     */
    void receiveLoginTCP_(Intent intent) {
        Utils.debug("CallService receiveLoginTCP");
        TCPLoginIntent tcpIntent = TCPLoginIntent.build(intent);
        if (tcpIntent.isSuccess()) {
            curState.onTcpConnected();
        }
    }

    @SuppressWarnings({"PMD.UnusedPrivateMethod"})
    void onReceiveInteractiveNotification(Intent intent) {
        // Button id 0 accepts and 1 rejects; a missing id, read as -1, or any other value does
        // nothing.
        int buttonId = intent.getIntExtra("intent_buttonid_tag", -1);
        switch (buttonId) {
            case 0: //accept
                // Accept goes straight to the state with an empty extra, without the IM
                // acceptVideo call that onUserAccept_ makes.
                curState.onUserAccept("");
                collapseStatusBar();
                break;
            case 1:
                // Reject goes through the queued onUserReject, which also sends the reject to the
                // IM service.
                onUserReject();
                collapseStatusBar();
                break;
            default:
                //nothing to do
        }
    }

    /**
     * Collapses the notification shade through reflection on StatusBarManager; any failure,
     * including a missing method, is printed and otherwise ignored.
     */
    private void collapseStatusBar() {
        //收起通知栏
        int currentApiVersion = Build.VERSION.SDK_INT;
        try {
            Object service = getSystemService("statusbar");
            Class<?> statusbarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = null;
            if (service != null) {
                // API level 16 and below use collapse, later levels collapsePanels.
                if (currentApiVersion <= 16) {
                    collapse = statusbarManager.getMethod("collapse");
                } else {
                    collapse = statusbarManager.getMethod("collapsePanels");
                }
                collapse.setAccessible(true);
                collapse.invoke(service);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void receiveSwitch2voice() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                receiveSwitch2voice_();
            }
        }, "", true);
    }

    void receiveSwitch2voice_() {
        curState.onSwitch2voice();
    }

    void receiveDisconnectTCP(final Intent intent) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                receiveDisconnectTCP_(intent);
            }
        }, "", true);
    }

    void receiveDisconnectTCP_(Intent intent) {
        Utils.debug("CallService receiveDisconnectTCP");
        Utils.debug("Disconnected from tcp");
        curState.onTcpDisconnected();
    }

    @Override
    public void updateLocaleResp(boolean succ) {
    }

    @Override
    public void getDeviceTraversingResp(final DeviceTraversingResult result) {
        // The response is moved onto the UI thread before the state sees it.
        UiThreadExecutor.runTask(new Runnable() {
            @Override
            public void run() {
                getDeviceTraversingResp_(result);
            }
        });
    }

    @Override
    public void showPermissionSetting(int requestType, String actionHandler, Map<String, String> action) {
    }

    /**
     * A null result is dropped; otherwise the address stored by receiveSecretaryInfo is passed
     * along with the description.
     */
    public void getDeviceTraversingResp_(DeviceTraversingResult result) {
        if (null == result) {
            return;
        }
        curState.setDescription(addressStr, result.getDescription());
    }

    @Override
    public String getPeerId() {
        return peerId;
    }

    /**
     * Changing the peer drops the cached contact and requests fresh user info, so getNickName
     * reloads it on next use.
     */
    @Override
    public void setPeerId(String id) {
        peerId = id;
        contact = null;
        contactsAction.getUserInfo(id);
    }

    @Override
    public boolean isIncoming() {
        return incoming;
    }

    @Override
    public void setIncoming(boolean b) {
        incoming = b;
    }

    @Override
    public void call(final String from, final CallEventInfo event) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                call_(from, event);
            }
        }, "", true);
    }

    /**
     * setPeerId runs first so the contact lookup starts, then the IM call is placed; the room id
     * is read afterwards, once videoCall has run.
     */
    public void call_(String from, CallEventInfo event) {
        setPeerId(from);
        imService.videoCall(from, getCallInfoString(event.getExtra()));
        String roomId = imService.getRoomId();
        CallState.getInstance().setRoomId(roomId);
        Utils.debugFormat("CallService getRoomId after call >> %s", roomId);
    }

    /**
     * Passes the IM service's result straight back; the call info sent carries no extra.
     */
    @Override
    public boolean groupCall(String groupId, int contactInnerId, GroupVideoResult groupVideoResult) {
        return imService.groupCall(groupId, groupVideoResult.getRoomId(), groupVideoResult.getSsrc(), contactInnerId, groupVideoResult.getUdpServer(), getCallInfoString());
    }

    @Override
    public void acceptCall() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                acceptCall_();
            }
        }, "", true);
    }

    /**
     * Sends a plain accept with no extra and no state callback.
     */
    public void acceptCall_() {
        imService.acceptVideo(getCallInfoString());
    }

    @Override
    public void rejectCall() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                rejectCall_();
            }
        }, "", true);
    }

    public void rejectCall_() {
        imService.reject();
    }

    @Override
    public void busyCall() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                busyCall_();
            }
        }, "", true);
    }

    public void busyCall_() {
        imService.busyCall();
    }

    /**
     * Unlike getNickName this does not load the contact, so it gives "" until something else has
     * filled it.
     */
    @Override
    public String getAvatarUrl() {
        return contact == null ? "" : contact.getAvatarUrl();
    }

    /**
     * Loads the peer contact lazily from the user handler on first use after setPeerId.
     */
    @Override
    public String getNickName() {
        if (contact == null) {
            contact = userHandler.getUserInfo(peerId);
        }
        return contact == null ? "" : contact.getShowName();
    }

    /**
     * The room id is cached in CallState; only when it is null is the IM service asked, and its
     * answer, even null, is stored.
     */
    @Override
    public String getRoomId() {
        if (CallState.getInstance().getRoomId() != null) {
            return CallState.getInstance().getRoomId();
        }
        Utils.debugFormat("CallService getRoomId");
        String roomId = imService.getRoomId();
        CallState.getInstance().setRoomId(roomId);
        Utils.debugFormat("CallService getRoomId result=%s", roomId);
        return roomId;
    }

    @Override
    public String getSceneId() {
        return CallState.getInstance().getSceneId();
    }

    /**
     * 0 when no contact is loaded.
     */
    @Override
    public int getContactSetting() {
        return contact == null ? 0 : contact.getSetting();
    }

    private String getCallInfoString() {
        return getCallInfoString(null);
    }

    /**
     * Serialises the local call info with JsonProxy for sending through the IM service.
     */
    private String getCallInfoString(String extra) {
        String callInfo = JsonProxy.toJson(getCallInfo(extra));
        Utils.debugFormat("CallService callInfoPeer:%s ", callInfo);
        return callInfo;
    }


    private CallInfo getCallInfo(String extra) {
        CallState callState = CallState.getInstance();
        // Builds the local profile from config; functionBit is 0 for a video call and 2 otherwise,
        // and mode comes from CallState.
        CallInfo info = new CallInfo()
                .setId(config.getUid())
                .setNickname(config.getNickname())
                .setMobile(config.getMobile())
                .setCountrycode(config.getPhoneCode())
                .setAvatar_url(config.getAvatarUrl())
                .setVersion(Utils.getVersionName(app.getApplicationContext()))
                .setExtra(extra)
                .setFunctionBit(callState.isVideoCall() ? 0L : 2L);
        info.setMode(CallState.getInstance().getMode());
        return info;
    }

    /**
     * Same profile fields as getCallInfo but with the group id as id, functionBit 0 and no extra
     * or mode.
     */
    private String getGroupCallInfoString(String groupId) {
        CallInfo info = new CallInfo()
                .setId(groupId)
                .setNickname(config.getNickname())
                .setMobile(config.getMobile())
                .setCountrycode(config.getPhoneCode())
                .setAvatar_url(config.getAvatarUrl())
                .setVersion(Utils.getVersionName(app.getApplicationContext()))
                .setFunctionBit(0L);
        String callInfo = JsonProxy.toJson(info);
        Utils.debugFormat("CallService callInfoPeer:%s ", callInfo);
        return callInfo;
    }

    /**
     * Pushes the device IP and current network type to the IM service.
     */
    @Override
    public void updateNetwork() {
        Utils.debug("CallService update network");
        imService.setLocalIp(device.getIpAddress());
        imService.setNetwork(true, networkUtils.getNetworkType(), device.getIpAddress());
    }

    /**
     * Decodes the bytes as UTF-8 JSON into a CallInfo; null bytes give null.
     */
    private CallInfo getCallInfo(byte[] bytes) {
        if (null == bytes) {
            return null;
        }
        String info = new String(bytes, Charset.forName("UTF-8"));
        Utils.debug("getCallInfoPeer : " + info);
        return JsonProxy.fromJson(info, CallInfo.class);
    }

    /**
     * Starting or stopping the live call also clears the preview pause, so a flip cut short by the
     * change does not keep preview frames hidden.
     */
    @Override
    public void startLiveCall() {
        Utils.debug("CallService startLiveCall");
        this.living = true;
        this.previewPause = false;
    }

    @Override
    public void stopLivingCall() {
        Utils.debug("CallService stopLiveCall");
        this.living = false;
        this.previewPause = false;
    }

    @Override
    public void setHasFirstFrame(boolean b) {
        hasFirstFrame = b;
    }

    /**
     * Returns per-call fields to their defaults, turns off the proximity power lock and calls
     * changeSpeaker(false) before the next call.
     */
    @Override
    public void reset() {
        previewCameraType = 0;
        peerCameraType = 0;
        callInfoPeer = null;
        living = false;
        previewPause = false;
        app.onProximityChangedNeedPowerLock(false);
        speakerHandler.changeSpeaker(false);
        isAcceptTogether = false;
    }

    @Override
    public void cancelCall() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                cancelCall_();
            }
        }, "", true);
    }

    /**
     * Hangs up with the local call info as bytes in the platform default charset.
     */
    public void cancelCall_() {
        imService.hangup(getCallInfoString().getBytes());
    }

    /**
     * The renderer is told whether video is on, the inverse of the pause flag.
     */
    @Override
    public void setPeerVideoPause(boolean b) {
        Utils.debug("CallService peerVideoPause " + b);
        this.peerVideoPause = b;
        IVideoRender render = getPeerRender();
        if (render != null) {
            render.videoChanged(!b);
        }
    }

    /**
     * Shows the last peer frame blurred when the peer stops video; peerVideoBlur stops a repeat
     * until showVoipDecodedData draws a live frame and clears it.
     */
    @Override
    public void showLastVideo() {
        if (peerVideoBlur) {
            return;
        }
        final IVideoRender render = getPeerRender();
        if (render == null) {
            return;
        }
        render.setBlurRect(0, 0, 1, 1);
        peerVideoBlur = true;
        // The full blur rect is set before the last peer frame is requested and cleared after the
        // request returns.
        systemStatus.getLastPeerFrame(new ObjectGetter<VoipImage>() {
            @Override
            public void getter(VoipImage data) {
                getPeerRender().render(data, false);
            }
        });
        render.setBlurRect(0, 0, 0, 0);
    }

    /**
     * Clears any blur on the peer renderer.
     */
    public void resetPeerRender() {
        getPeerRender().setBlurRect(0, 0, 0, 0);
    }

    /**
     * Sets the own renderer's blur rect and redraws the last own frame with it.
     */
    @Override
    public void setMyBlur(final int x1, final int y1, final int x2, final int y2) {
        final IVideoRender render = getMyRender();
        if (null != render) {
            render.setBlurRect(x1, y1, x2, y2);
            systemStatus.getLastFrame(new ObjectGetter<VoipImage>() {
                @Override
                public void getter(VoipImage data) {
                    if (data != null && render != null) {
                        render.render(data, true);
                    }
                }
            });
        }
    }

    /**
     * Clears the own renderer's blur and redraws the last own frame.
     */
    public void setIncomingBlur() {
        final IVideoRender render = getMyRender();
        if (null != render) {
            render.setBlurRect(0, 0, 0, 0);
            systemStatus.getLastFrame(new ObjectGetter<VoipImage>() {
                @Override
                public void getter(VoipImage data) {
                    if (data != null && render != null) {
                        render.render(data, true);
                    }
                }
            });
        }
    }


    @Override
    public void sendSystemMessage(int messageType, int messageServertype, String from, String to,
                                  int expired, String pushMessage, String message, String msg_uuid) {
        imService.sendSystemMessage(messageType, messageServertype, from, to, expired, pushMessage, message, msg_uuid);
    }

    /**
     * Clears both flip pauses so the next preview and peer frames are drawn.
     */
    @Override
    public void resumePreview() {
        previewPause = false;
        peerViewPause = false;
    }

    /**
     * The raw audio and video data callbacks below are accepted and ignored.
     */
    public void audioDecoededDataReceive(byte[] data, int length) {
    }

    public void audioUndecoededDataReceive(byte[] data, int encode_type, int vad,
                                           long timestamp) {
    }


    /**
     * Bit rate changes are passed on only while curState is a StateLivingHandler or a subclass of
     * it; mediaSwitch below uses the same test.
     */
    @SuppressWarnings({"PMD.CompareObjectsWithEquals"})
    public void mediaAdaptive(int mediaType, int bitRate) {
        if (!(curState instanceof StateLivingHandler)) {
            return;
        }
        curState.onBitRateChange(bitRate);
    }

    @SuppressWarnings({"PMD.CompareObjectsWithEquals"})
    public void mediaAdaptiveInfo(int mediaType, AdaptiveInfo adaptiveInfo, int value) {
    }

    @SuppressWarnings({"PMD.CompareObjectsWithEquals"})
    public void mediaSwitch(int mediaType, int mediaSwitch) {
        if (!(curState instanceof StateLivingHandler)) {
            return;
        }
        curState.onMediaSwitch(mediaSwitch);
    }

    public void videoDecoededDataReceive(byte[] data, int width, int height) {
    }

    public void videoUndecoededDataReceive(byte[] data, int encode_type, int key_frame,
                                           int video_direction, int camPosition, int fitRate, long timestamp) {
    }

    /**
     * Drops both renderers; until setPeerRender and setMyRender are called again, the frame paths
     * that check for null draw nothing.
     */
    @Override
    public void resetRender() {
        Utils.debugFormat("CallService resetRender myRender:%s,peerRender:%s",
                myRender == null ? "null" : myRender.toString(), peerRender == null ? "null" : peerRender.toString());
        myRender = null;
        peerRender = null;
    }

    /**
     * Draws each own preview frame: asks the permission dialog to close through live.close_dialog
     * while DialogActivity.showCameraPermission is set, and when the frame comes from the other
     * camera than before, starts a flip and holds back frames until the animation is past halfway.
     */
    @Override
    public void onVoipPreviewDataCallback(VoipImage out) {
        if (DialogActivity.showCameraPermission) {
            LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent("live.close_dialog"));
        }
        IVideoRender myRender = getMyRender();
        if (myRender != null) {
            myRender.update();
        }
        // A camera change is noticed only while a renderer exists; with previewCameraType 0 after
        // reset, the first back-camera frame counts as a change.
        if (getCameraType(out) != previewCameraType && myRender != null) {
            Utils.debug("CallService camera turn " + previewCameraType);
            previewCameraType = getCameraType(out);
            lastPreview = out;
            previewPause = true;
            // Past halfway, e.g. 160 ms into a 300 ms flip since 320 > 300, the pause ends and
            // later frames are drawn.
            playTurnAnimator(myRender, lastPreview, true, (angle, timeInDuration, duration) -> {
                if (previewPause && timeInDuration * 2 > duration) {
                    Utils.debug("CallService my camera turned");
                    previewPause = false;
                    lastPeerView = null;
                }
            });

        }
        // The frame that started the flip is not drawn either, since previewPause is already true.
        if (previewPause) {
            return;
        }
        if (myRender != null) {
            myRender.render(out, true);
        }
    }

    // 0: front camera, 1: back camera
    private int getCameraType(VoipImage image) {
        if (image.isFrontCamera) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public void voiceMessagePlayOver() {
        curState.voiceMessaagePlayOver();
    }

    @Override
    public void clearLastFrames() {
        lastFrames.clear();
    }


    /**
     * Copy of a decoded frame that remembers its rotation as received, so it can be re-rotated for
     * the current phone angle any number of times without the rotations adding up.
     */
    public class MyVoipImage {
        VoipImage voipImage;
        int originalRotation;

        public MyVoipImage(VoipImage voipImage) {
            // The buffer comes from systemStatus.newNullFrame and is filled through copyFrame on
            // every update.
            this.voipImage = systemStatus.newNullFrame();
            setVoipImage(voipImage);
        }

        public void setVoipImage(VoipImage voipImage) {
            systemStatus.copyFrame(voipImage, this.voipImage);
            originalRotation = voipImage.rotation;
        }

        /**
         * For back-camera frames angles 1 and 3 are swapped before adding. A front frame with
         * rotation 1 at phone angle 3 gives (1+3)%4 = 0; a back frame with the same inputs uses 1
         * and gives 2. The cached object is changed in place and returned.
         */
        public VoipImage getVoipImage(int phoneAngle) {
            if (!voipImage.isFrontCamera) {
                switch (phoneAngle) {
                    case 1:
                        phoneAngle = 3;
                        break;
                    case 3:
                        phoneAngle = 1;
                        break;
                }
            }
            voipImage.rotation = (originalRotation + phoneAngle) % 4;
            return voipImage;
        }
    }

    /**
     * Redraws every cached peer frame at the current orientation, under the map's monitor so
     * frames arriving meanwhile wait.
     */
    private void reRenderDecodedData() {
        synchronized (lastFrames) {
            for (MyVoipImage image : lastFrames.values()) {
                VoipImage data = image.getVoipImage(orientation);
                showVoipDecodedData(data);
            }
        }
    }

    /**
     * Reuses the entry for the frame's userId, updating it, or creates and stores a new one.
     */
    private MyVoipImage cacheVoipImage(VoipImage out) {
        MyVoipImage myVoipImage = lastFrames.get(out.userId);
        if (myVoipImage == null) {
            myVoipImage = new MyVoipImage(out);
            lastFrames.put(out.userId, myVoipImage);
        } else {
            myVoipImage.setVoipImage(out);
        }
        return myVoipImage;
    }

    /**
     * Caches the frame and draws it rotated for the current orientation, under the same monitor as
     * reRenderDecodedData.
     */
    @Override
    public void onVoipDecodedDataCallback(VoipImage out) {
        synchronized (lastFrames) {
            // Frames from userId 0 also become the last peer frame that showLastVideo redraws.
            if (out.userId == 0) {
                systemStatus.setLastPeerFrame(out);
            }
            MyVoipImage myVoipImage = cacheVoipImage(out);
            showVoipDecodedData(myVoipImage.getVoipImage(orientation));
        }
    }

    /**
     * Passes a peer frame through a chain of gates: low speed, not living, peer paused, first
     * frame, no renderer and an active flip each stop it; only a frame through all of them is
     * drawn. Exceptions are swallowed.
     */
    private void showVoipDecodedData(VoipImage out) {
        final IVideoRender peerRender = getPeerRender();
        // Set before any gate, so a frame that is dropped still counts as received.
        CallState.getInstance().setFirstVideoReceived(true);

        if (peerRender != null) {
            peerRender.update();
        }
        try {
            if (isSpeedLow) {
                Utils.debug("CallService peer video speed too low");
                return;
            }
            // Compatibility mode overrides the rotation computed from the orientation.
            if (isVoipCompatibableMode) {
                out.rotation = 1;
            }
            if (!living) {
                Utils.debug("CallService peer video not living");
                return;
            }
            if (peerVideoPause) {
                Utils.debug("CallService peer video pause");
                return;
            }
            // The first frame after hasFirstFrame is reset is spent on recording the peer camera
            // and posting the first-frame event, and is not drawn.
            if (!hasFirstFrame) {
                Utils.debug("CallService receive peer first frame pause");
                hasFirstFrame = true;
                peerCameraType = getCameraType(out);
                playConnectedAnimation();
                return;
            }
            if (getPeerRender() == null) {
                return;
            }
            // Peer camera switch: CallState learns the new side, own video leaves the big view,
            // the state is notified, and a flip starts; frames are held back until it passes
            // halfway.
            if (getCameraType(out) != peerCameraType) {
                peerCameraType = getCameraType(out);
                CallState.getInstance().setPeerUserFrontCamera(peerCameraType == 0);
                Utils.debug("CallService other camera turn");
                lastPeerView = out;
                peerViewPause = true;
                CallState.getInstance().setShowMeInBig(false);
                curState.stateChanged();
                playTurnAnimator(peerRender, lastPeerView, false, (angle, timeInDuration, duration) -> {
                    if (peerViewPause && timeInDuration > duration / 2) {
                        Utils.debug("CallService peer camera turned");
                        peerViewPause = false;
                        lastPeerView = null;
                    }
                });

            }
            // peerVideoBlur is cleared only when a live frame is actually drawn.
            if (!peerViewPause) {
                peerVideoRender(out);
                peerVideoBlur = false;
            } else {
                Utils.debug("CallService peerViewPause wait animator over");
            }
        } catch (Exception e) {
            //ignore exception
        }


    }

    /**
     * Only a disable is acted on, by showing the last peer frame blurred; enabling waits for new
     * frames.
     */
    @Override
    public void remoteVideoChanged(boolean enable) {
        Utils.debug("CallSerive remoteVideoChanged " + enable);
        if (!enable) {
            showLastVideo();
        }
    }

    private void peerVideoRender(VoipImage data) {
        if (peerRender != null) {
            peerRender.render(data, false);
        }
    }

    /**
     * Starts the flip on the given renderer with the callback that ends the matching pause.
     */
    void playTurnAnimator(IVideoRender render, VoipImage lastData, boolean myVideo, GLFlipAnimation.CallBack callBack) {
        render.startFlipAnimation(callBack);
    }

    /**
     * Re-posts the start to the UI thread; delayStartCamera_ posts again while a stop is still
     * running, so the start is retried until cameraStopping clears.
     */
    void delayStartCamera(final Map<String, String> params) {

        UiThreadExecutor.runTask(new Runnable() {
            @Override
            public void run() {
                delayStartCamera_(params);
            }
        });
    }

    void delayStartCamera_(Map<String, String> params) {
        Utils.debug("CallService startCamera,stopping. delay start");
        if (cameraStopping) {
            delayStartCamera(params);
        } else {
            cameraHandler.startCamera(params, true, true);
        }
    }

    @Override
    public void startCamera(final Map<String, String> params) {
        UiThreadExecutor.runTask(new Runnable() {
            @Override
            public void run() {
                startCamera_(params);
            }
        });
    }

    /**
     * Runs on the UI thread; if a stop is in progress the start is deferred instead of overlapping
     * it.
     */
    public void startCamera_(final Map<String, String> params) {
        Utils.debug("CallService startCamera " + params + "  cameraStopping: " + cameraStopping);
        if (cameraStopping) {
            delayStartCamera(params);
        } else {
            cameraHandler.startCamera(params, true, true);
        }
        Utils.debug("CallService startCamera over");
    }

    @Override
    public void stopCamera() {
        stopCamera(true);
    }

    /**
     * The synchronous stop: cameraStopping is true only for the length of the call, and CallState
     * marks the camera closed afterwards.
     */
    @Override
    public void stopCamera(boolean needToast) {
        Utils.debug("CallService stopCamera");
        cameraStopping = true;
        cameraHandler.stopCamera(null, needToast);
        cameraStopping = false;
        CallState.getInstance().setMyCameraOpen(false);
        Utils.debug("CallService stopCamera over");
    }

    /**
     * The asynchronous stop: cameraStopping stays true until the camera handler reports completion
     * or error, and in both cases the camera is marked closed before the caller's callback, which
     * may be null.
     */
    @Override
    public void stopCamera(final VoipComplete callback) {
        cameraStopping = true;
        cameraHandler.stopCamera(new VoipComplete() {

            @Override
            public void onComplete() {
                cameraStopping = false;
                CallState.getInstance().setMyCameraOpen(false);
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onError(int errorCode) {
                cameraStopping = false;
                CallState.getInstance().setMyCameraOpen(false);
                if (callback != null) {
                    callback.onError(errorCode);
                }

            }
        });
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    @Override
    public NetworkType getOtherSizeNetwork() {
        return otherSizeNettype;
    }

    @Override
    public void setOtherSizeNetwork(NetworkType type) {
        otherSizeNettype = type;
    }


    @Override
    public boolean isSystemCall() {

        return isSystemCall;
    }

    @Override
    public CallInfo getCallInfoPeer() {
        return callInfoPeer;
    }

    @Override
    public void setCallInfoPeer(CallInfo callInfoPeer) {
        this.callInfoPeer = callInfoPeer;
    }

    @Override
    public boolean isVoipConfigChanged() {
        return voipConfigChanged;
    }

    @Override
    public void setVoipConfigChanged(boolean b) {
        this.voipConfigChanged = b;
    }


    /**
     * Every start request broadcasts live.call.service.startup and tries login again; START_STICKY
     * asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("live.call.service.startup"));
        login();
        return START_STICKY;
    }

    @Override
    public void startGroupVideo(String groupId, String groupRegion, int seq) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                startGroupVideo_(groupId, groupRegion, seq);
            }
        }, "", true);
    }

    public void startGroupVideo_(String groupId, String groupRegion, int seq) {
        curState.startGroupVideo(groupId, groupRegion, seq);
    }

    @Override
    public void joinGroupVideo(String groupId, int contactSeq) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                joinGroupVideo_(groupId, contactSeq);
            }
        }, "", true);
    }

    public void joinGroupVideo_(String groupId, int contactSeq) {
        curState.joinGroupVideo(groupId, contactSeq);
    }

    @Override
    public void watchGroupVideo(String groupId, int contactSeq) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                watchGroupVideo_(groupId, contactSeq);
            }
        }, "", true);

    }

    public void watchGroupVideo_(String groupId, int contactSeq) {
        curState.watchGroupVideo(groupId, contactSeq);
    }


    /**
     * Dispatched directly; the cached group video result is dropped after the state has handled
     * the exit.
     */
    @Override
    public void exitGroupVideo(String groupId) {
        curState.exitGroupVideo(groupId);
        groupVideoInfo = null;
    }

    @Override
    public void setMute(boolean mute) {
        if (mute) {
            voipAndroidManager.muteVoice();
        } else {
            voipAndroidManager.unMuteVoice();
        }
    }

    /**
     * true switches camera through the state's normal path, false through
     * switchCameraWithoutFullscreen.
     */
    @Override
    public void rotateCamera(boolean setFullscreenWhenCameraIsBack) {
        if (setFullscreenWhenCameraIsBack) {
            curState.switchCamera();
        } else {
            curState.switchCameraWithoutFullscreen();
        }
    }


    @Override
    public void closeCamera() {
        closeCamera(true);
    }

    /**
     * The flags are set before the stop so anything reacting during it sees a manual close.
     */
    @Override
    public void closeCamera(boolean needToast) {
        CallState.getInstance().setMyCameraOpen(false);
        CallState.getInstance().setMyManualCloseCamera(true);
        stopCamera(needToast);

    }

    /**
     * Mirror of closeCamera: flags first, then a UI-thread camera start with the state's
     * parameters.
     */
    @Override
    public void openCamera() {
        CallState.getInstance().setMyCameraOpen(true);
        CallState.getInstance().setMyManualCloseCamera(false);
        startCamera(curState.getParamsMap());
    }

    /**
     * Posts the front/back switch to the UI thread.
     */
    void switchCameraFrontBack(final boolean front) {
        UiThreadExecutor.runTask(new Runnable() {
            @Override
            public void run() {
                switchCameraFrontBack_(front);
            }
        });
    }

    void switchCameraFrontBack_(boolean front) {
        voipAndroidManager.switchCameraFrontBack(front);
    }

    @Override
    public boolean isJoinGroupVideo() {
        return isJoinGroupVideo;
    }

    @Override
    public void setIsJoinGroupVideo(boolean isJoinGroupVideo) {
        this.isJoinGroupVideo = isJoinGroupVideo;
    }

    @Override
    public boolean isStartVideoGroup() {
        return isStartGroupVideo;
    }

    @Override
    public void setIsStartVideoGroup(boolean isStart) {
        this.isStartGroupVideo = isStart;
    }

    @Override
    public String getCallingGroupId() {
        return callingGroupId;
    }

    @Override
    public void setCallingGroupId(String callingGroupId) {
        this.callingGroupId = callingGroupId;
    }

    @Override
    public String getCallGroupRegion() {
        return callingGroupRegion;
    }

    @Override
    public void setCallingGroupRegion(String callingGroupRegion) {
        this.callingGroupRegion = callingGroupRegion;
    }

    @Override
    public int getContactInnerId() {
        return callingGroupContactSeq;
    }

    @Override
    public void setContactInnerId(int callingGroupContactSeq) {
        this.callingGroupContactSeq = callingGroupContactSeq;
    }

    @Override
    public void setGroupVideoInfo(GroupVideoResult groupVideoResult) {
        this.groupVideoInfo = groupVideoResult;
    }

    @Override
    public GroupVideoResult getGroupVideoInfo() {
        return groupVideoInfo;
    }

    /**
     * Idle only when the idle handler is current and CallState is Idle or WaitingClose.
     */
    @Override
    public boolean isIdle() {
        if(curState instanceof StateIdleHandler){
            return CallState.getInstance().isStatus(CallState.Status.Idle) || CallState.getInstance().isStatus(CallState.Status.WaitingClose);
        }
        return false;
    }

    @Override
    public void sendCommand(int type, int value) {
        curState.sendStatusCommand(type, value);
    }

    @Override
    public void setAcceptTogether(boolean isAcceptTogether) {
        this.isAcceptTogether = isAcceptTogether;
    }

    @Override
    public boolean isAcceptTogether() {
        return isAcceptTogether;
    }

    /**
     * Picks the region: accept-together with the own uid sorting after the peer id takes the
     * peer's country code, an incoming call also takes it, and the own phone code fills in when
     * the result is empty. Ids compare as strings, so "9" sorts after "10".
     */
    @Override
    public String getSceneRegion() {
        String region = null;
        if(isAcceptTogether() && config.getUid().compareTo(getPeerId()) > 0){
            region = getPeerCountryCode();
        }
        // Checked second, so an incoming call uses the peer's code whatever the first test gave.
        if(getInstance().isIncoming()){
            region = getPeerCountryCode();
        }
        if(TextUtils.isEmpty(region)){
            region = config.getPhoneCode();
        }
        return region;
    }

    /**
     * null when the peer is not in the contact cache, which makes getSceneRegion fall back to the
     * own phone code.
     */
    private String getPeerCountryCode(){
        DuduContact peerContact = contactCacheManager.getDuduContact(getPeerId());
        if(peerContact != null){
            return peerContact.getCountryCode();
        }
        return null;
    }

    @Override
    public void setRemoteVideoLevel(VoipAndroid.WindowSizeLevel level) {
        curState.setRemoteVideoLevel(level);
    }

    @Override
    public boolean getRelayServer(String roomId, int timeout) {
        return imService.getRelayServer(roomId, timeout);
    }


    /**
     * Detaches and drops the floating view if present; the state is told even when none was open.
     */
    @Override
    public void closeFloatVideo() {
        if (floatVideoView != null) {
            floatVideoView.destroy();
            windowManager.removeView(floatVideoView);
            floatVideoView = null;
        }
        curState.onFloatVideoClose();
    }


    /**
     * Drag tracking for the floating window: raw touch start and current points, and isMove, which
     * latches once the finger has moved at least Constant.TOUCH_SLOP.
     */
    private int mStartX;
    private int mStartY;
    private int mTouchStartX;
    private int mTouchStartY;
    private int mTouchCurrentX;
    private int mTouchCurrentY;
    private boolean isMove;

    /**
     * Opens the floating video once; the state is told before the view is built and added.
     */
    @Override
    public void openFloatVideo() {
        if (floatVideoView != null) {
            return;
        }
        curState.onFloatVideoOpen();
        floatVideoView = FloatVideoView.build(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        floatVideoView.setLayoutParams(layoutParams);
        final WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams();
        // 设置window type
        if (Build.VERSION.SDK_INT >= 19) {
            // API 19 and later use TYPE_TOAST, older levels TYPE_PHONE.
            windowManagerParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            windowManagerParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // 设置浮动窗口不可聚焦，并保持屏幕常亮
        windowManagerParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // A third of the screen wide and 1.4777778 times that tall: screen width 1080 gives 360 by
        // 532.
        windowManagerParams.width = config.getScreenWidth() / 3;
        windowManagerParams.height = (int) (windowManagerParams.width * 1.4777778F);
        // Top-left gravity makes x and y offsets from the top-left corner, which the drag code
        // clamps.
        windowManagerParams.gravity = Gravity.TOP | Gravity.LEFT;

        windowManager.addView(floatVideoView, windowManagerParams);
        setFloatViewOnTouch(windowManagerParams);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setFloatViewOnTouch(final WindowManager.LayoutParams windowManagerParams) {
        floatVideoView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Drags the window on move and treats a release without movement as a tap that
                // returns to the full live view.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        isMove = false;
                        mTouchStartX = (int) event.getRawX();
                        mTouchStartY = (int) event.getRawY();
                        mStartX = (int) event.getX();
                        mStartY = (int) event.getY();
                        break;
                    case MotionEvent.ACTION_MOVE:
                        mTouchCurrentX = (int) event.getRawX();
                        mTouchCurrentY = (int) event.getRawY();
                        //滑动的距离如果超过了阈值mTouchSlop便可以判断是一次移动事件
                        if (isMove
                                || Utils.getDistance(new Point(mTouchStartX, mTouchStartY), new Point(mTouchCurrentX, mTouchCurrentY)) >= Constant.TOUCH_SLOP) {
                            isMove = true;
                            // Moves by the delta since the last event and clamps to the screen:
                            // with screen width 1080 and window 360, x ranges 0 to 720, so x 700
                            // dragged 50 right ends at 720.
                            windowManagerParams.x = getActualValue(windowManagerParams.x + mTouchCurrentX - mTouchStartX, 0, config.getScreenWidth() - windowManagerParams.width);
                            windowManagerParams.y = getActualValue(windowManagerParams.y + mTouchCurrentY - mTouchStartY, 0, config.getScreenHeight() - windowManagerParams.height);
                            windowManager.updateViewLayout(floatVideoView, windowManagerParams);
                            // The start resets to the current point, so the next delta is measured
                            // from here.
                            mTouchStartX = mTouchCurrentX;
                            mTouchStartY = mTouchCurrentY;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // A tap returns to live unless it counts as a fast double click under the
                        // "float_click" tag.
                        if (!isMove) {
                            if (!Utils.isFastDoubleClick("float_click")) {
                                exitFloatVideo();
                            }
                        }
                }
                // false lets the view's own touch handling run as well.
                return false;
            }
        });
    }

    /**
     * Clamps value into min..max.
     */
    private int getActualValue(int value, int min, int max) {
        if (value < min) {
            return min;
        }
        if (value > max) {
            return max;
        }
        return value;
    }


    /**
     * Places the live call through the IM service and returns its result.
     */
    @Override
    public boolean startLiveCall(String liveRoom, int csrc, int method, int role, String param, byte[] extraData) {
        return imService.liveCall(liveRoom, csrc, method, role, param, extraData);
    }

    /**
     * Queued wrapper for the state's live call timeout handling.
     */
    private void startLiveCallOverTime(final String liveRoom) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                startLiveCallOverTime_(liveRoom);
            }
        }, "", true);
    }

    private void startLiveCallOverTime_(String liveRoom) {
        curState.startLiveCallOverTime(liveRoom);
    }

    @Override
    @Deprecated
    public void onGenericMessage(MessageHead messageHead, Map map) {
        curState.onGenericMessage(messageHead, map);
    }

    @Override
    public AbstractStateHandler getLivingVideoHandler() {
        return StateLivingVideoHandler.getInstance(this);
    }

    /**
     * A new create handler each time, unlike the other getters.
     */
    @Override
    public AbstractStateHandler getCreateLiveHandler() {
        return new StateLiveVideoCreateHandler(this);
    }

    @Override
    public void startLiveVideoCall() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                startLiveVideoCall_();
            }
        }, "", true);

    }

    final void startLiveVideoCall_() {
        curState.startLiveVideoCall();
    }

    @Override
    public void joinLiveVideo(final String chatRoomId) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                joinLiveVideo_(chatRoomId);
            }
        }, "", true);
    }

    private void joinLiveVideo_(String chatRoomId) {
        curState.joinLiveVideo(chatRoomId);
    }

    /**
     * Calls the state's no-argument requestLineMicro directly on the caller's thread.
     */
    @Override
    public void requestLineMicro(String liveRoom, int csrc, int method, String param, byte[] extraData) {
        curState.requestLineMicro();
    }

    private void requestLineMicro_(String liveRoom, int csrc, int method, String param, byte[] extraData) {
        curState.requestLineMicro(liveRoom, csrc, method, param, extraData);
    }

    @Override
    public AbstractStateHandler getWatchLivingHandler() {
        return StateWatchLivingHandler.getInstance(this);
    }

    @Override
    public void exitWatchLiving() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                exitWatchLiving_();
            }
        }, "", true);
    }

    @Override
    public void onJoinChatRoomResponse(final GenericMessage message) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onJoinChatRoomResponse_(message);
            }
        }, "", true);
    }

    /**
     * The message is removed from LiveState's cache before the state handles the response; the
     * send and leave responses do the same.
     */
    private void onJoinChatRoomResponse_(GenericMessage message) {
        LiveState.getInstance().removeMessageFromCache(message.getId());
        curState.onJoinChatRoomResponse(message);
    }

    @Override
    public void onSendMessageResponse(final GenericMessage message) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onSendMessageResponse_(message);
            }
        }, "", true);
    }

    private void onSendMessageResponse_(GenericMessage message) {
        LiveState.getInstance().removeMessageFromCache(message.getId());
        curState.onSendMessageResponse(message);
    }


    @Override
    public void onReceiveMessage(final GenericMessage message) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveMessage_(message);
            }
        }, "", true);
    }

    private void onReceiveMessage_(GenericMessage message) {
        curState.onReceiveMessage(message);
    }

    @Override
    public void onLeaveChatRoomResponse(final GenericMessage message) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onLeaveChatRoomResponse_(message);
            }
        }, "", true);
    }

    private void onLeaveChatRoomResponse_(GenericMessage message) {
        LiveState.getInstance().removeMessageFromCache(message.getId());
        curState.onLeaveChatRoomResponse(message);
    }

    @Override
    public void onReceiveSystemMessage(final GenericMessage message) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                onReceiveSystemMessage_(message);
            }
        }, "", true);
    }

    private void onReceiveSystemMessage_(GenericMessage message) {
        curState.onReceiveSystemMessage(message);
    }

    final void exitWatchLiving_() {
        curState.exitWatchLiving();
    }

    @Override
    public void doLiveVideoHangup() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                doLiveVideoHangup_();
            }
        }, "", true);
    }

    final void doLiveVideoHangup_() {
        curState.doLiveVideoHangup();
    }

    /**
     * Hangs up the live call through the IM service on the event queue, then tells the current
     * state whether the IM hangup went through.
     */
    @Override
    public void liveVideoHangup(final String liveRoom, final byte[] extra) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                liveVideoHangup_(liveRoom, extra);
            }
        }, "", true);
    }

    final void liveVideoHangup_(String liveRoom, byte[] extra) {
        boolean imResult = imService.liveHangup(liveRoom, extra);
        curState.liveVideoHangup(liveRoom, extra, imResult);
    }

    @Override
    public AbstractStateHandler getRequestLineMicroHandler() {
        return StateRequestLineMicroHandler.getInstance(this);
    }

    @Override
    public void requestLineMicro() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                requestLineMicro_();
            }
        }, "", true);
    }

    public void requestLineMicro_() {
        curState.requestLineMicro();
    }

    @Override
    public void rejectLineMicroRequest() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                rejectLineMicroRequest_();
            }
        }, "", true);
    }

    final void rejectLineMicroRequest_() {
        curState.rejectLineMicroRequest();
    }


    @Override
    public void startLineVideo(final LiveVideoInfo liveVideoInfo) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                startLineVideo_(liveVideoInfo);
            }
        }, "", true);
    }

    private void startLineVideo_(LiveVideoInfo liveVideoInfo) {
        curState.startLineVideo(liveVideoInfo);
    }

    @Override
    public AbstractStateHandler getLineLivingHandler() {
        return StateLineLivingHandler.getInstance(this);
    }

    @Override
    public void startLineMicro(final String chatRoomId, final String stopLinkUserId) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                startLineMicro_(chatRoomId, stopLinkUserId);
            }
        }, "", true);
    }

    private void startLineMicro_(String chatRoomId, String stopLinkUserId) {
        curState.startLineMicro(chatRoomId, stopLinkUserId);
    }

    @Override
    public void exitLineLiving() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                exitLineLiving_();
            }
        }, "", true);
    }

    private void exitLineLiving_() {
        curState.exitLineLiving();
    }


    @Override
    public void hangupOnLine(final String userId, final int connectInnerId, final String liveUserId) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                hangupOneLine_(userId, connectInnerId, liveUserId);
            }
        }, "", true);
    }

    private void hangupOneLine_(String userId, int connectInnerId, String liveUserId) {
        curState.hangupOneLine(userId, connectInnerId, liveUserId);
    }

    @Override
    public void resetLiveVideoState() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                resetLiveVideoState_();
            }
        }, "", true);
    }


    /**
     * LiveState is replaced with a fresh instance before the switch to idle, so the idle handler's
     * onEnter sees the new live state.
     */
    final void resetLiveVideoState_() {
        LiveState.newInstance();
        setState(getIdleStateHandler());
    }

    /**
     * Dispatched directly; the state decides how to leave the floating window.
     */
    @Override
    public void exitFloatVideo() {
        curState.goBack2Live();
    }

    @Override
    public boolean isVideoFloat() {
        return floatVideoView != null;
    }

    /**
     * curState is read again for the second call, so if userHangup switches state, onUserReject
     * goes to the new handler.
     */
    @Override
    public void onLogout() {
        curState.userHangup();
        curState.onUserReject();
    }

    /**
     * Custom commands use type 10000.
     */
    @Override
    public void sendCustomCommand(JSONObject value) {
        curState.sendCommand(10000, value);
    }

    @Override
    public void exitLineMicro() {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                exitLineMicro_();
            }
        }, "", true);
    }

    final void exitLineMicro_() {
        curState.exitLineMicro();
    }

    /**
     * Stops the camera without a callback and posts the close-live event.
     */
    @Override
    public void closeLiveView() {
        cameraHandler.stopCamera(null);
        eventSender.sendCloseLiveEvent();
    }

    @Override
    public void getOutOneLinePlayer(final String stopLinkUserId, final int connectInnerId) {
        CallEventQueue.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                getOutOneLinePlayer_(stopLinkUserId, connectInnerId);
            }
        }, "", true);
    }

    private void getOutOneLinePlayer_(String stopLinkUserId, int connectInnerId) {
        curState.getOutOneLinePlayer(stopLinkUserId, connectInnerId);
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    /**
     * Records screen sharing in CallState and posts the event.
     */
    @Override
    public void screenShareOnOff(boolean isOn) {
        CallState.getInstance().setScreenShare(isOn);
        eventSender.sendScreenShareEvent(isOn);
    }

    @Override
    public DuduContact getLastCallContact() {
        return lastCallContact;
    }

    @Override
    public void setLastCallContact(DuduContact lastCallContact) {
        this.lastCallContact = lastCallContact;
    }
}
