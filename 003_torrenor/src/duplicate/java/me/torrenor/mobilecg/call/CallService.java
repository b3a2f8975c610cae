/*
 * Runs one- and two-party calls, group video and live video as a state machine on an Android
 * Service. IM call and media callbacks, local broadcasts, event-bus events and camera frames all
 * arrive here, and most are posted to BackgroundExecutor with the "call" tag on a NETWORK thread.
 * They are then forwarded to curState, the current AbstractStateHandler, and handlers move between
 * states through setState. The service also holds per-call data the handlers share: the peer and
 * contact, the room id cached in CallState, and the living, pause and blur flags. It draws the
 * local preview and decoded peer frames into IVideoRender targets, with flip animations when a
 * camera switches, and runs a draggable floating video window. Startup order is onCreate, then
 * init_ registers receivers, then afterInject publishes the instance, gathers singletons, enters
 * the idle handler, wires the IM listeners and logs in; onDestroy undoes these registrations.
 */
package me.torrenor.mobilecg.call;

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
import me.torrenor.mobilecg.call.call.StateWaitingCloseHandler;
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
 * Implements the IM call and media listeners, the camera frame callback and the system view
 * callback, so imService, cameraHandler and the action singletons all call back into this one
 * object; state handlers reach it through ICallService.
 */
public class CallService extends Service implements ICallService, CallListener, MediaListener, ICameraVoipDataCallback, ISystemView {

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
    /**
     * Set to this service in afterInject before init() runs and returned by getInstance(); null
     * until the service has been created.
     */
    private static ICallService instance;

    IVoipAndroidManager voipAndroidManager;
    IVideoMessagePlayUtils videoMessagePlayUtils;
    ILanguageUtils languageUtils;
    IJsonUtils jsonUtils;

    /**
     * 对方视频的渲染接口
     */
    IVideoRender peerRender;

    /**
     * 自己视频的渲染接口
     */
    IVideoRender myRender;
    IEventSender eventSender;
    IContactCacheManager contactCacheManager;
    IConfig config;
    WindowManager windowManager;
    MainApp app;

    /**
     * Set true by onRecivePause_ and false by onReciveResume_, both only after the handler has
     * been notified, so a handler reading isActivityPause() inside its own pause or resume
     * callback still sees the old value.
     */
    boolean isActivityPause = false;
    ISystemStatus systemStatus;
    /**
     * False until the first decoded peer frame arrives while living; that frame only records the
     * peer camera type and triggers the connected animation and is not drawn. Handlers reset it
     * through setHasFirstFrame.
     */
    private boolean hasFirstFrame = false;
    /**
     * Set when a config-change broadcast arrives and the current handler's onVoipConfigChanged
     * returns false; handlers read and clear it through isVoipConfigChanged and
     * setVoipConfigChanged.
     */
    private boolean voipConfigChanged = false;
    /**
     * peerViewPause and previewPause hold back peer and preview frames while a camera-switch flip
     * animation is in its first half; resumePreview clears both at once.
     */
    private boolean peerViewPause = false;
    private boolean peerVideoPause = false;
    /**
     * True while the peer view shows the blurred last frame from showLastVideo; cleared when a
     * fresh peer frame is drawn, and makes onReceiveSwitchRenderer_ blur the frame it redraws.
     */
    private boolean peerVideoBlur = false;
    private boolean previewPause = false;
    /**
     * True while a camera stop is in progress; startCamera_ and delayStartCamera_ keep re-posting
     * themselves to the UI thread until it is false.
     */
    private boolean cameraStopping = false;

    /**
     * Mirrors CallState's system-call flag; seeded from config in afterInject and flipped by the
     * system call start, end and living broadcasts.
     */
    private boolean isSystemCall = false;

    private boolean needCloseCameraWhenExit;

    /**
     * 手机网络速度太慢，但还允许通话
     */
    private boolean isSpeedLow = false;

    /**
     * The applied device orientation as a quadrant 0 to 3 from getInaccurateRotateAngle; written
     * only by the delayed task in delayChangOrientation, which also passes it to the capture
     * rotation offset.
     */
    private int orientation;

    private int myThineLevel;

    /**
     * 对方相机方向
     */
    private int peerCameraType = 0;

    /**
     * 自己相机方向
     */
    private int previewCameraType = 0;

    /**
     * 当前接听电话的ID
     */
    private String peerId;

    private String addressStr;

    private String messageUuid;

    CallEventInfo lastCallEvent;


    private String startCallFrom = null;
    private OrientationEventListener orientationListener;


    /**
     * 联系人
     */
    private DuduContact contact;

    /**
     * 联系人的网络状态
     */
    private NetworkType peerNetworkType;

    /**
     * 电话本方的网络状态，主要是拿来显示界面
     */
    private NetworkType otherSizeNettype = NetworkType.NETWORK_UNKNOWN;

    private CallInfo callInfo;


    private VideoFrame lastFrame = null;
    VoipImage lastPreview = null;
    private VoipImage lastPeerView = null;
    private Object lastFrameLock = new Object();


    /**
     * True when the peer sent no voip SDP in sendMediaDataStart_; every decoded peer frame then
     * has its rotation forced to 1.
     */
    private boolean isVoipCompatibableMode = false;

    /**
     * Each filter and receiver pair below only forwards one broadcast action to a method of this
     * service. init_ gives each filter its single action and registers it, and onDestroy
     * unregisters each receiver from the same manager that registered it.
     */
    private final IntentFilter intentFilter1_ = new IntentFilter();
    private final BroadcastReceiver receiveSwitch2voiceReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiveSwitch2voice();
        }
    };
    private final IntentFilter intentFilter2_ = new IntentFilter();
    private final BroadcastReceiver onReceiveHungupReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveHungup();
        }
    };
    private final IntentFilter intentFilter3_ = new IntentFilter();
    private final BroadcastReceiver onReceiveVolumnKeyDownReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveVolumnKeyDown();
        }
    };
    private final IntentFilter intentFilter4_ = new IntentFilter();
    private final BroadcastReceiver onReceiveSystemCallCommingReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveSystemCallComming();
        }
    };
    private final IntentFilter intentFilter5_ = new IntentFilter();
    private final BroadcastReceiver receiveDisconnectTCPReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiveDisconnectTCP(intent);
        }
    };
    private final IntentFilter intentFilter6_ = new IntentFilter();
    private final BroadcastReceiver onReceiveLiveReadyReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveLiveReady();
        }
    };
    private final IntentFilter intentFilter8_ = new IntentFilter();
    private final BroadcastReceiver onReceiveClosedReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveClosed();
        }
    };
    private final IntentFilter intentFilter9_ = new IntentFilter();
    private final BroadcastReceiver receiveLoginTCPReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiveLoginTCP(intent);
        }
    };
    private final IntentFilter intentFilter10_ = new IntentFilter();
    private final BroadcastReceiver onReceiveVoipConfigChangedReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveVoipConfigChanged();
        }
    };
    private final IntentFilter intentFilter11_ = new IntentFilter();
    private final BroadcastReceiver onReceiveCameraOpenCloseCommandReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveCameraOpenCloseCommand();
        }
    };
    private final IntentFilter intentFilter12_ = new IntentFilter();
    private final BroadcastReceiver onReceiveSystemCallEndReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveSystemCallEnd();
        }
    };
    private final IntentFilter intentFilter13_ = new IntentFilter();
    private final BroadcastReceiver onReceiveKickoffReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveKickoff();
        }
    };
    private final IntentFilter intentFilter14_ = new IntentFilter();
    private final BroadcastReceiver onReceiveSystemLivingReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveSystemLiving();
        }
    };
    private final IntentFilter intentFilter15_ = new IntentFilter();
    private final BroadcastReceiver onReceiveSwitchRendererReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveSwitchRenderer();
        }
    };
    private final IntentFilter intentFilter16_ = new IntentFilter();
    private final BroadcastReceiver receiveSecretaryInfoReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiveSecretaryInfo(intent);
        }
    };
    private final IntentFilter intentFilter17_ = new IntentFilter();
    private final BroadcastReceiver onRecivePauseReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onRecivePause();
        }
    };
    private final IntentFilter intentFilter18_ = new IntentFilter();
    private final BroadcastReceiver onReceiveInteractiveNotificationReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveInteractiveNotification(intent);
        }
    };
    private final IntentFilter intentFilter19_ = new IntentFilter();
    private final BroadcastReceiver onReceiveBubbleClickReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveBubbleClick();
        }
    };
    private final IntentFilter intentFilter20_ = new IntentFilter();
    private final BroadcastReceiver onUserNotificationAcceptReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUserNotificationAccept();
        }
    };
    private final IntentFilter intentFilter21_ = new IntentFilter();
    private final BroadcastReceiver onUserAcceptReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onUserAccept(intent);
        }
    };
    private final IntentFilter intentFilter22_ = new IntentFilter();
    private final BroadcastReceiver switchCameraReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switchCamera();
        }
    };
    private final IntentFilter intentFilter23_ = new IntentFilter();
    private final BroadcastReceiver onReciveResumeReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReciveResume();
        }
    };
    private final IntentFilter intentFilter24_ = new IntentFilter();
    private final BroadcastReceiver onReceiveMainStartReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveMainStart();
        }
    };
    private final IntentFilter intentFilter25_ = new IntentFilter();
    private final BroadcastReceiver onReceiveVolumnKeyUpReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveVolumnKeyUp();
        }
    };
    private final IntentFilter intentFilter26_ = new IntentFilter();
    private final IntentFilter intentFilter27_ = new IntentFilter();
    private final BroadcastReceiver onActivityRestoreReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onActivityRestore();
        }
    };
    private final IntentFilter intentFilter28_ = new IntentFilter();
    private final BroadcastReceiver onReceiveEarPhoneEventReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveEarPhoneEvent(intent);
        }
    };
    private final IntentFilter intentFilter29_ = new IntentFilter();
    private final BroadcastReceiver onReceiveCloseReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            onReceiveClose();
        }
    };

    // region 长按悬浮窗拖动
    private boolean isMove;
    /**
     * Drag tracking for the floating window: mTouchStartX and mTouchStartY hold the raw screen
     * point of the last processed touch and mTouchCurrentX and mTouchCurrentY the newest one, so
     * each move shifts the window by their difference.
     */
    private int mStartY;
    private int mTouchStartY;
    private int mTouchStartX;
    private int mStartX;
    private int mTouchCurrentX;
    private int mTouchCurrentY;
    // endregion

    /**
     * 悬浮窗
     */
    FloatVideoView floatVideoView;

    /**
     * 如果使用异步调用Change角度,当角度变换回来时,需要避免通知已经 old了的角度
     */
    private int lastUnapliedOrientation = -1;
    /**
     * 是否插入了耳机
     */
    private boolean isEarPhone = false;



    /**
     * 视频通话状态机
     */
    AbstractStateHandler curState;

    private boolean isJoinGroupVideo = false;
    private boolean isStartGroupVideo = false;
    private String callingGroupId;
    private String callingGroupRegion;
    private int callingGroupContactSeq;

    private GroupVideoResult groupVideoInfo;

    /**
     * 该电话通话是否与别人同时接听
     */
    private boolean isAcceptTogether = false;


    /**
     * Registers every receiver before calling afterInject, so broadcasts sent by code that startup
     * triggers can already be received. Most go through LocalBroadcastManager, which delivers only
     * broadcasts sent inside this process.
     */
    private void init_() {
        intentFilter1_.addAction("live.switch2voice");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiveSwitch2voiceReceiver_, intentFilter1_);
        intentFilter2_.addAction("live.user.hangup");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveHungupReceiver_, intentFilter2_);
        intentFilter3_.addAction("live.volume.keydown");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveVolumnKeyDownReceiver_, intentFilter3_);
        intentFilter4_.addAction("me.torrenor.open_system_incomming");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveSystemCallCommingReceiver_, intentFilter4_);
        intentFilter5_.addAction("me.torrenor.open_tcp_disconnect");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiveDisconnectTCPReceiver_, intentFilter5_);
        intentFilter6_.addAction("live_is_ready");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveLiveReadyReceiver_, intentFilter6_);
        intentFilter8_.addAction("live.ui.closed");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveClosedReceiver_, intentFilter8_);
        intentFilter9_.addAction("me.torrenor.open_login_tcp");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiveLoginTCPReceiver_, intentFilter9_);
        intentFilter10_.addAction("voip.config.changed");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveVoipConfigChangedReceiver_, intentFilter10_);
        intentFilter11_.addAction("live.openclose.camera");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveCameraOpenCloseCommandReceiver_, intentFilter11_);
        intentFilter12_.addAction("me.torrenor.open_system_call_end");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveSystemCallEndReceiver_, intentFilter12_);
        intentFilter13_.addAction("me.torrenor.open_kick_off");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveKickoffReceiver_, intentFilter13_);
        intentFilter14_.addAction("system_living");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveSystemLivingReceiver_, intentFilter14_);
        intentFilter15_.addAction("live.switch.renderer");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveSwitchRendererReceiver_, intentFilter15_);
        intentFilter16_.addAction("me.torrenor.open_torrenor_secretary_information");
        LocalBroadcastManager.getInstance(this).registerReceiver(receiveSecretaryInfoReceiver_, intentFilter16_);
        intentFilter17_.addAction("live.pause");
        LocalBroadcastManager.getInstance(this).registerReceiver(onRecivePauseReceiver_, intentFilter17_);
        intentFilter18_.addAction("interactive_notification");
        // The notification-button receiver is registered with the context rather than
        // LocalBroadcastManager; on API 33 and later it is not exported, and below that any sender
        // must hold a permission named after this package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(onReceiveInteractiveNotificationReceiver_, intentFilter18_, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(onReceiveInteractiveNotificationReceiver_, intentFilter18_,
                    getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }
        intentFilter19_.addAction("live.call.bubble.click");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveBubbleClickReceiver_, intentFilter19_);
        intentFilter20_.addAction("live_notification_accpet");
        LocalBroadcastManager.getInstance(this).registerReceiver(onUserNotificationAcceptReceiver_, intentFilter20_);
        intentFilter21_.addAction("live_accpet");
        LocalBroadcastManager.getInstance(this).registerReceiver(onUserAcceptReceiver_, intentFilter21_);
        intentFilter22_.addAction("switch_camera");
        LocalBroadcastManager.getInstance(this).registerReceiver(switchCameraReceiver_, intentFilter22_);
        intentFilter23_.addAction("live.resume");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReciveResumeReceiver_, intentFilter23_);
        intentFilter24_.addAction("live.main.start");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveMainStartReceiver_, intentFilter24_);
        intentFilter25_.addAction("live.volume.keyup");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveVolumnKeyUpReceiver_, intentFilter25_);
        intentFilter27_.addAction("live.restore");
        LocalBroadcastManager.getInstance(this).registerReceiver(onActivityRestoreReceiver_, intentFilter27_);
        // The headset plug action is a system broadcast, so this receiver is also registered with
        // the context and removed with unregisterReceiver in onDestroy.
        intentFilter28_.addAction("android.intent.action.HEADSET_PLUG");
        registerReceiver(onReceiveEarPhoneEventReceiver_, intentFilter28_);
        intentFilter29_.addAction("live.close");
        LocalBroadcastManager.getInstance(this).registerReceiver(onReceiveCloseReceiver_, intentFilter29_);

        afterInject();
    }

    @Override
    public void onCreate() {
        // init_ runs before super.onCreate, so receivers and the state machine already exist when
        // doCreate logs.
        init_();
        super.onCreate();
        doCreate();
    }

    /**
     * Unregisters each receiver from the manager that registered it, then doDestroy removes the
     * event bus, orientation and camera registrations before the base class tears down.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiveSwitch2voiceReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveHungupReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveVolumnKeyDownReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveSystemCallCommingReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiveDisconnectTCPReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveLiveReadyReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveClosedReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiveLoginTCPReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveVoipConfigChangedReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveCameraOpenCloseCommandReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveSystemCallEndReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveKickoffReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveSystemLivingReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveSwitchRendererReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiveSecretaryInfoReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onRecivePauseReceiver_);
        unregisterReceiver(onReceiveInteractiveNotificationReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveBubbleClickReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onUserNotificationAcceptReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onUserAcceptReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(switchCameraReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReciveResumeReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveMainStartReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveVolumnKeyUpReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onActivityRestoreReceiver_);
        unregisterReceiver(onReceiveEarPhoneEventReceiver_);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onReceiveCloseReceiver_);

        doDestroy();
        super.onDestroy();
    }

    /**
     * Looks up every collaborator singleton; it must run before any other method here uses them,
     * which afterInject ensures by calling it right after publishing the static instance. Several
     * factories receive this service as context or callback.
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
        windowManager = getWindowManager();
    }

    /**
     * 是否低速度 (上传/下载太低)
     *
     * @param isSpeedLow
     */
    @Override
    public void setIsSpeedLow(boolean isSpeedLow) {
        this.isSpeedLow = isSpeedLow;
    }


    @Override
    public IVideoRender getPeerRender() {
        return peerRender;
    }

    @Override
    public void setPeerRender(IVideoRender render) {
        Utils.debugFormat("CallService setPeerRender render:%s", render.toString());
        this.peerRender = render;
    }

    @Override
    public IVideoRender getMyRender() {
        return myRender;
    }

    @Override
    public void setMyRender(IVideoRender render) {
        Utils.debugFormat("CallService setMyRender render:%s", render.toString());
        this.myRender = render;
    }

    static boolean background = false;

    @Override
    public void setLaunchFromBackground(boolean isBackground) {
        background = isBackground;
    }

    @Override
    public boolean isLaunchFromBackground() {
        return background;
    }

    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public boolean isActivityPause() {
        return isActivityPause;
    }

    @Override
    public void setStartFrom(String startFrom) {
        this.startCallFrom = startFrom;

    }

    @Override
    public String getStartCallFrom() {
        return this.startCallFrom;
    }

    private boolean isFront = true;

    @Override
    public boolean isFront() {
        return isFront;
    }

    @Override
    public void setFront(boolean b) {
        this.isFront = b;
    }


    /**
     * 获取通话连接者的网络类型
     */
    @Override
    public NetworkType getPeerNetworkType() {
        return this.peerNetworkType;
    }

    /**
     * 设置通话连接者的网络类型
     */
    @Override
    public void setPeerNetworkType(NetworkType networkType) {
        this.peerNetworkType = networkType;
    }

    void afterInject() {
        instance = this;
        init();

        Utils.debug("CallService service start");
        curState = StateIdleHandler.getInstance_(this);
        String[] sdp = VoipAndroid.getVoipSdp();
        imService.setSDP(sdp[0]);
        imService.setVoipSdp(sdp[1]);
        // 2: 后台启动, 1: 前台启动
        imService.setClientMode(MainApp.wasInBackground ? 2 : 1);
        startup();
        imService.setCallListener(this);
        imService.setMediaListener(this);
        initOrientationListener();
        cameraHandler.addListener(this);
        // Starts from the system-call flag kept in config, so a system call already in progress is
        // known before any broadcast arrives.
        isSystemCall = config.isSystemCalling();
        eventSender.register(this);

        Utils.debug("CallService service started");
        login();
    }

    /**
     * login
     */
    private void login() {
        // Returns early when there is no session id. Otherwise updateServerUrl refreshes or reuses
        // the server addresses, and if the message server is already logged in a heartbeat is sent
        // instead; no further login attempt is made here. Also called from onStartCommand.
        Utils.debug("MessageService login");
        String session = config.getSessionId();
        if (Utils.isNull(session)) {
            Utils.debug("session is null. do not login.");
            return;
        }
        updateServerUrl();
        if (imService.messageServerIsLogined()) {
            Utils.debug("autoLogin cancel.");
            imService.backGroudSendHeartBeat();
            return;
        }
    }

    /**
     * 更新服务器数据
     */
    private void updateServerUrl() {
        // When checkIsServerOutOfDate is true only doGetServerUrl runs; otherwise the saved TCP
        // server is logged into directly and the file server config is read.
        String langCountry = languageUtils.getCurrentLanguage();
        String regionCode = config.getPhoneCode();
        boolean isOutDate = checkIsServerOutOfDate();
        if (isOutDate) {
            systemAction.doGetServerUrl(langCountry, regionCode);
        } else {
            systemAction.loginToTcpServer(langCountry, regionCode);
            systemAction.readFileServerConfig();
        }
    }

    /**
     * 判断保存的服务器地址是否无效或已过期（超过一天）
     */
    private boolean checkIsServerOutOfDate() {
        // A missing TCP or file server address forces a refresh.
        if (Utils.isNull(config.getTcpServer()) || Utils.isNull(config.getFileServer())) {
            return true;
        }

        // A saved address beginning with "[Ljava", the text Java's default toString produces for
        // an object array, is treated as invalid and refreshed.
        if (config.getTcpServer().startsWith("[Ljava") || config.getFileServer().startsWith("[Ljava")) {
            return true;
        }

        long lastTime = config.getServerUpdateTime();
        long timeNow = System.currentTimeMillis();
        // 24 * 3600 * 1000 is 86,400,000 ms, one day, which fits in an int. Example: saved at 0
        // and checked at 90,000,000 gives true; checked at 50,000,000 gives false. A saved time
        // later than now gives a negative difference and counts as fresh.
        return (timeNow - lastTime) >= 24 * 3600 * 1000;
    }

    public static ICallService getInstance() {
        return instance;
    }

    /**
     * Reduces each sensor reading to a quadrant and schedules a change only when it differs both
     * from the applied orientation and from the last one recorded. When the device cannot detect
     * orientation the listener is disabled rather than enabled.
     */
    private void initOrientationListener() {
        orientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                int currentOrientation = getInaccurateRotateAngle(orientation);
                // Back at the applied quadrant: any pending delayed change is cancelled and the
                // recorded one cleared, so a tilt that returns within 200 ms changes nothing.
                if (currentOrientation == CallService.this.orientation) {
                    BackgroundExecutor.cancelAll("change_orientation", true);
                    lastUnapliedOrientation = -1;
                    return;
                }

                //上一次没有应用过，才需要
                if (lastUnapliedOrientation != currentOrientation) {
                    // Recorded before the live-state check, so a quadrant seen while the live
                    // state is not 1 is not scheduled again until the reading moves to another
                    // quadrant and back.
                    lastUnapliedOrientation = currentOrientation;

                    // Only live state 1 passes a rotation through to the capture pipeline; in any
                    // other state the quadrant is just recorded.
                    int state = LiveState.getInstance().getState();
                    if (state != 1) {
                        return;
                    }

                    delayChangOrientation(currentOrientation);
                }
            }
        };

        if (orientationListener.canDetectOrientation()) {
            orientationListener.enable();
            Utils.debug("debug:orientationListener enable ");
        } else {
            orientationListener.disable();
            Utils.debug("debug:orientationListener disable");
        }
    }

    /**
     * 通知改变摄像机方向
     */
    private void delayChangOrientation(int currentOrientation) {
        // Cancels any earlier pending change, then applies the new quadrant after 200 ms on a
        // CALCULATION thread. Example: turning to 100° schedules 3; turning on to 200° within 200
        // ms cancels that and schedules 2, so only 2 is applied.
        BackgroundExecutor.cancelAll("change_orientation", true);
        BackgroundExecutor.execute(() -> {
            orientation = currentOrientation;
            voipAndroidManager.setVideoCaptureRotationOffset(orientation);
        }, "change_orientation", 200L, "", BackgroundExecutor.ThreadType.CALCULATION);

    }

    /**
     * 将角度不精确地归为 0、1、2、3 四个方向之一
     *
     * @param orientation
     * @return
     */
    private int getInaccurateRotateAngle(int orientation) {
        // [315,360) and [0,45) give 0, [45,135) gives 3, [135,225) gives 2, [225,315) gives 1;
        // values of 360 and above also give 0. Example: 100 gives 3, 300 gives 1. A negative
        // value, such as the -1 OrientationEventListener reports when the device lies flat,
        // matches no branch and is returned unchanged.
        if (orientation >= 315 || orientation < 45) {
            orientation = 0;
        } else if (orientation >= 45 && orientation < 135) {
            orientation = 3;
        } else if (orientation >= 135 && orientation < 225) {
            orientation = 2;
        } else if (orientation >= 225 && orientation < 315) {
            orientation = 1;
        }
        return orientation;
    }

    /**
     * Posts the current handler's onStartup to a background NETWORK thread with the "call" tag,
     * the same dispatch most callbacks below use.
     */
    void startup() {
        BackgroundExecutor.execute(
                this::startup_, "", "call", BackgroundExecutor.ThreadType.NETWORK);
    }

    void startup_() {
        Utils.debug("CallService startup");
        curState.onStartup();
    }

    public void doCreate() {
        Utils.debug("CallService onCreate");
    }

    /**
     * Undoes the registrations made in afterInject: event bus, orientation sensor and camera frame
     * listener.
     */
    public void doDestroy() {
        Utils.debug("CallService service onDestroy");
        eventSender.unregister(this);
        if (orientationListener != null) {
            orientationListener.disable();
        }
        cameraHandler.removeListener(this);
    }

    /**
     * Unlike most IM callbacks, audioAccept reaches the handler on the caller's thread without
     * being posted.
     */
    @Override
    public void audioAccept(int status, String uid, byte[] extraData) {
        curState.audioAccept(status, uid, extraData);
    }

    /**
     * An incoming audio call only stops local audio playback; no handler is notified.
     */
    @Override
    public void audioIncoming(int status, String uid, byte[] extra) {
        if (audioHandler.isPlaying()) {
            audioHandler.stopPlay();
        }
    }

    /**
     * busy and the similar callbacks below run their underscore method on a background NETWORK
     * thread with the "call" tag, so the IM thread returns at once and curState is read when the
     * task runs, not when the callback arrived.
     */
    @Override
    public void busy(int status, String peerId) {
        BackgroundExecutor.execute(
                () -> {
                    this.busy_(status, peerId);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void busy_(int status, String peerId) {
        curState.busy(status, peerId);
    }

    /**
     * 该电话与别人同时接听
     *
     * @param status
     * @param uid
     * @param extraData
     */
    @Override
    public void callAcceptTogether(int status, String uid, byte[] extraData) {
        BackgroundExecutor.execute(
                () -> {
                    this.callAcceptTogether_(status, uid, extraData);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * Marks the call as accepted by both sides at once and copies the room id imService now holds
     * into CallState before the handler runs, so the handler and later getRoomId calls see the new
     * room.
     */
    public void callAcceptTogether_(int status, String uid, byte[] extraData) {
        isAcceptTogether = true;
        // 更新 roomId
        String roomId = imService.getRoomId();
        CallState.getInstance().setRoomId(roomId);
        Utils.debugFormat("CallService getRoomId after callAcceptTogether >> %s", roomId);

        curState.callAcceptTogether(status, uid, extraData);
    }

    @Override
    public void gameAccept(int status, String uid, int gameCode, int gameId, byte[] extraData) {

    }

    @Override
    public void gameAcceptTogether(int status, String uid, int gameCode, int gameId, byte[] extraData) {

    }

    @Override
    public void gameHangup(int status, String uid, int gameCode, int gameId) {

    }

    @Override
    public void gameIncoming(int status, String peer_name, int gameCode, int gameId, byte[] extra) {

    }

    @Override
    public void gameStart(int status, String peer_name, int gameCode, int gameId, String json) {

    }

    /**
     * Forwarded on the caller's thread without posting.
     */
    @Override
    public void waitingData(int status, String peerId, int timeout) {
        Utils.debug("CallService waitingData : " + timeout);
        curState.waitingData(status, peerId, timeout);

    }

    @Override
    public void recoverData(int status, String peerId) {
        BackgroundExecutor.execute(
                () -> {
                    this.recoverData_(status, peerId);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void recoverData_(int status, String peerId) {
        Utils.debug("CallService recoverData");
        curState.recoverData(status, peerId);

    }

    @Override
    public void hangup(int callType, String peerId) {
        BackgroundExecutor.execute(
                () -> {
                    this.hangup_(callType, peerId);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * app.isNewLive is cleared before the handler runs, as in reject_ and the user hangup and
     * reject paths.
     */
    public void hangup_(int callType, String peerId) {
        app.isNewLive = false;
        curState.hangup(callType, peerId);

    }

    /**
     * Forwarded on the caller's thread, unlike missVideoCall, which is posted.
     */
    @Override
    public void missAudioCall(int status, String peerId, byte[] extraData, String uuid) {

        curState.missAudioCall(status, peerId, extraData, uuid);
    }

    @Override
    public void missGameCall(int status, String peerId, int gameId, int gameCode, byte[] extraData, String uuid) {

    }

    @Override
    public void missVideoCall(int status, String peerId, byte[] extraData, String msg_uuid) {
        BackgroundExecutor.execute(
                () -> {
                    this.missVideoCall_(status, peerId, extraData, msg_uuid);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void missVideoCall_(int status, String peerId, byte[] extraData, String msg_uuid) {

        curState.missVideoCall(status, peerId, extraData, msg_uuid);
    }

    @Override
    public void peerAckCall(int status, String uid) {
        BackgroundExecutor.execute(
                () -> {
                    this.peerAckCall_(status, uid);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void peerAckCall_(int status, String uid) {

        curState.peerAckCall(status, uid);
    }

    @Override
    public void peerOffline(int status, String uid) {
        BackgroundExecutor.execute(
                () -> {
                    this.peerOffline_(status, uid);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void peerOffline_(int status, String uid) {

        curState.peerOffline(status, uid);
    }

    @Override
    public void reject(int status, String peerId) {
        // Posted like busy; reject_ clears the new-live flag before the handler sees the
        // rejection.
        BackgroundExecutor.execute(
                () -> {
                    this.reject_(status, peerId);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void reject_(int status, String peerId) {
        app.isNewLive = false;

        curState.reject(status, peerId);
    }


    /**
     * 开始传送媒体数据
     */
    @Override
    public void sendMediaDataStart(int status, String peerName, CallType callType,
                                   NetworkType netType, int cpuLevel, int aspect, String peerSdp, String peerOS,
                                   String voipSdp, int bitRate) {
        BackgroundExecutor.execute(
                () -> {
                    this.sendMediaDataStart_(status, peerName, callType, netType, cpuLevel, aspect, peerSdp, peerOS, voipSdp, bitRate);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * Records the peer's network type for getPeerNetworkType and sets compatibility mode before
     * the handler starts media. TextUtils.isEmpty is true for both null and "", so a peer that
     * sends no voip SDP at all also switches decoded frames to forced rotation 1.
     */
    public void sendMediaDataStart_(int status, String peerName, CallType callType, NetworkType netType, int cpuLevel, int aspect, String peerSdp, String peerOS,
                                    String voipSdp, int bitRate) {

        Utils.debug("CallService sendMediaDataStart --CallService : " + netType);
        setPeerNetworkType(netType);
        // 对方没有 voip sdp 时使用兼容模式
        isVoipCompatibableMode = TextUtils.isEmpty(voipSdp);
        curState.sendMediaDataStart(status, peerName, callType, netType, cpuLevel, aspect, peerSdp, peerOS, voipSdp, bitRate);

    }

    @Override
    public void setQosParameter(String qosLostRate) {
        BackgroundExecutor.execute(
                () -> {
                    this.setQosParameter_(qosLostRate);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * The QoS loss rate goes to the voip engine first, then to the current handler.
     */
    public void setQosParameter_(String qosLostRate) {
        Utils.debug("CallService setQosParameter");
        voipAndroidManager.setQosParam(qosLostRate);
        curState.setQosParameter(qosLostRate);
    }

    @Override
    public void serverAckCall(int status, String uid) {
        BackgroundExecutor.execute(
                () -> {
                    this.serverAckCall_(status, uid);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void serverAckCall_(int status, String uid) {

        curState.serverAckCall(status, uid);
    }

    @Override
    public void videoAccept(int status, String peerId, byte[] extraData) {
        BackgroundExecutor.execute(
                () -> {
                    this.videoAccept_(status, peerId, extraData);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void videoAccept_(int status, String peerId, byte[] extraData) {

        curState.videoAccept(status, peerId, extraData);

    }

    @Override
    public void videoIncoming(int status, String uid, byte[] extra) {

        BackgroundExecutor.execute(
                () -> {
                    this.videoIncoming_(status, uid, extra);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    /**
     * Prepares the device before the handler reacts to an incoming video call. sendBroadcastSync
     * runs the local "camera.forceclose" receivers before returning, so other camera users are
     * told to close first; then audio playback and video-message audio stop and voip audio I/O is
     * disabled.
     */
    public void videoIncoming_(int status, String uid, byte[] extra) {

        LocalBroadcastManager.getInstance(this).sendBroadcastSync(new Intent("camera.forceclose"));
        if (audioHandler.isPlaying()) {
            audioHandler.stopPlay();
        }
        videoMessagePlayUtils.stopPlayCurrentVideoAudio();
        Utils.debug("VoipAndroidManager app.wasBackground: " + MainApp.wasInBackground);
        this.voipAndroidManager.enableAudioIO(false);
        // The launch-from-background flag is static and changes only through
        // setLaunchFromBackground, so it stays true here until some caller clears it.
        if (MainApp.wasInBackground) {
            setLaunchFromBackground(true);
        }

        this.curState.videoIncoming(status, uid, extra);

    }

    /**
     * The group callbacks, gotRelayServer and liveAccept below are forwarded on the caller's
     * thread rather than posted.
     */
    @Override
    public void groupAccept(int status, String groupId, byte[] extra) {
        Utils.debugFormat("CallService groupAccept status %d, groupId %s", status, groupId);

        curState.groupAccept(status, groupId, extra);
    }

    @Override
    public void groupReject(int status, String groupId, byte[] extra) {
        Utils.debugFormat("CallService groupReject status %d, groupId %s", status, groupId);
        curState.groupReject(status, groupId, extra);

    }

    @Override
    public void groupHangup(int status, String groupId, byte[] extra) {
        Utils.debugFormat("CallService groupHangup status %d, groupId %s", status, groupId);

        curState.groupHangup(status, groupId, extra);
    }

    @Override
    public void gotRelayServer(int status, String groupId, String server) {
        curState.gotRelayServer(status, groupId, server);

    }

    @Override
    public void liveAccept(int status, String roomId, byte[] extraData) {
        curState.liveAccept(status, roomId, extraData);
    }

    @Override
    public void liveHangup(int status, String roomId, byte[] extraData) {
        BackgroundExecutor.execute(
                () -> {
                    this.liveHangup_(status, roomId, extraData);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    private void liveHangup_(int status, String roomId, byte[] extraData) {
        curState.liveHangup(status, roomId, extraData);
    }

    /**
     * These getters give the state machine its handlers, each obtained from the handler class's
     * getInstance_ or getInstance factory with this service; getCreateLiveHandler is the exception
     * and constructs a new handler each time.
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
     * Returns the same handler class as getLivingState.
     */
    @Override
    public AbstractStateHandler getIncomingWaitConnectHandler() {
        return StateLivingHandler.getInstance_(this);
    }

    @Override
    public AbstractStateHandler getLivingState() {
        return StateLivingHandler.getInstance_(this);
    }

    @Override
    public AbstractStateHandler getWaitingCloseHandler() {
        return StateWaitingCloseHandler.getInstance_(this);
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

    @Override
    public void startLiveActivity(CallInfo info) {


    }

    /**
     * The old handler's onLeave receives the new one, then the new handler's onEnter receives the
     * old one, and only after both does curState change. Code running inside onLeave or onEnter
     * therefore still sees the old handler as curState.
     */
    @Override
    public void setState(AbstractStateHandler state) {
        Utils.debug("CallService state change: " + curState + "->" + state);
        curState.onLeave(state);
        AbstractStateHandler prev = curState;
        Utils.debug("CallService state leave: " + curState);
        state.onEnter(prev);
        curState = state;
        Utils.debug("CallService state enter: " + curState);
    }

    /**
     * 监听到插入耳机的事件
     *
     * @param intent 其中的state的值 0，表示耳机拔出， 1表示有耳机插入
     */
    void onReceiveEarPhoneEvent(Intent intent) {
        // Headset changes matter only while living; outside a live call they are ignored and
        // isEarPhone keeps its old value.
        if (!living) {
            return;
        }
        // The "state" extra is 0 when unplugged, and any other value counts as plugged in; a
        // missing extra defaults to 0, unplugged.
        int state = intent.getIntExtra("state", 0);
        switch (state) {
            case 0:
                //拔出耳机
                isEarPhone = false;
                break;

            default:
                //插入耳机
                isEarPhone = true;
                break;

        }
        // The handler hears the change before the speaker is switched; changeSpeaker receives true
        // when a headset is now plugged in.
        curState.onEarPhoneStateChange(isEarPhone);
        Utils.debug("CallService isEarPhone " + isEarPhone);
        changeSpeaker(isEarPhone);
    }

    /**
     * Kick-off reaches the handler on the main thread where local broadcasts are delivered,
     * without posting.
     */
    void onReceiveKickoff() {
        curState.kickoff();
    }

    /**
     * 切换扬声器与听筒
     *
     * @param isEarPhone 是否插入了耳机
     */
    public void changeSpeaker(boolean isEarPhone) {
        speakerHandler.changeSpeaker(isEarPhone);
    }

    @Override
    public void onReceiveLiveReady() {
        BackgroundExecutor.execute(
                this::onReceiveLiveReady_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * A pending camera stop is cancelled before the handler learns the live UI is ready, so the
     * camera stays on for the call.
     */
    public void onReceiveLiveReady_() {
        cameraHandler.cancelStopCamera();
        curState.onLiveReady();
    }

    @Override
    public void finishGroupCall() {
        BackgroundExecutor.execute(
                this::finishGroupCall_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * 结束群通话
     */
    public void finishGroupCall_() {
        // Drops CallState back to Idle only from GroupCalling or GroupLiving; any other status is
        // kept, and the handler is told in either case.
        if (CallState.getInstance().isStatus(CallState.Status.GroupCalling) || CallState.getInstance().isStatus(CallState.Status.GroupLiving)) {
            CallState.getInstance().setStatus(CallState.Status.Idle);
        }
        curState.finishGroupCall();
    }

    public void onReceiveVoipConfigChanged() {
        BackgroundExecutor.execute(
                this::onReceiveVoipConfigChanged_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * A false return means the handler did not take the change now, so voipConfigChanged is set
     * for later; a true return leaves the flag as it was.
     */
    public void onReceiveVoipConfigChanged_() {
        Utils.debug("CallService onReceiveVoipConfigChanged");
        if (!curState.onVoipConfigChanged()) {
            voipConfigChanged = true;
        }
    }

    void onActivityRestore() {
        BackgroundExecutor.execute(
                this::onActivityRestore_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * The call activity is marked active again before the handler is told it was restored.
     */
    void onActivityRestore_() {
        Utils.debug("CallService onActivityRestore");
        CallState.getInstance().setMyActivityActive(true);
        curState.onActivityRestore();
    }

    @Override
    public void onReceiveCommand(int type, JSONObject object) {
        BackgroundExecutor.execute(
                () -> {
                    this.onReceiveCommand_(type, object);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * Reads "value", "roomId" and "scene_id" from the command. A command is dropped only when it
     * matches neither the current room nor the current scene; matching either one is enough to
     * keep it.
     */
    public void onReceiveCommand_(int type, JSONObject object) {
        int value = jsonUtils.getInt(object, "value");
        String roomId = jsonUtils.getString(object, "roomId");
        String sceneId = jsonUtils.getString(object, "scene_id");

        // 收到其他房间的消息
        if (!isSameRoomId(getRoomId(), roomId) && !isSameSceneId(getSceneId(), sceneId)) {
            Utils.debug("CallService receiveCommand different roomId or sceneId,abandon.");
            return;
        }

        Utils.debugFormat("CallService onReceiveCommand type : %d, value : %d ", type, value);

        // Type 5 carries the peer's camera state: value 1 means open, any other value closed.
        // Every accepted command, of any type, then goes on to the handler.
        switch (type) {
            // 对方摄像头状态
            case 5:
                CallState.getInstance().setPeerCameraOpen(value == 1);
                break;
            default:
                break;
        }

        curState.onCommand(type, object);


    }

    @Override
    public void onReceiveCommandByteArray(byte[] bytes) {
        curState.onCommandByteArray(bytes);
    }

    /**
     * 返回两个roomId是否同一个 房间
     * 兼容老版本：3.0.0
     *
     * @param roomA
     * @param roomB
     * @return 该两个roomId是否同一个 房间
     */
    private boolean isSameRoomId(String roomA, String roomB) {
        // When call info is known and the peer's version is not bigger than 3.0.0, any two ids
        // count as the same room; with no call info this shortcut is skipped.
        if (getCallInfo() != null && !getCallInfo().versionIsBigger("3.0.0")) {
            return true;
        }

        // An empty or null id on either side never matches.
        if (TextUtils.isEmpty(roomA)) {
            return false;
        } else if (TextUtils.isEmpty(roomB)) {
            return false;
        }

        if (roomA.equals(roomB)) {
            return true;
        }

        // Ids also match when one is the last 8 characters of the other. Example:
        // "00001234ABCD5678" and "ABCD5678" match here; with the arguments swapped, the final line
        // makes them match.
        if (roomA.substring(roomA.length() - 8).equals(roomB)) {
            return true;
        }

        return roomB.substring(roomB.length() - 8).equals(roomA);
    }

    /**
     * Returns the last 8 characters, the same short form isSameRoomId accepts. Example:
     * "ABCDEFGHIJ" gives "CDEFGHIJ"; an id of 8 characters or fewer, or null, comes back
     * unchanged.
     */
    @Override
    public String getShortRoomId() {
        String roomId = getRoomId();
        if ((roomId != null) && (roomId.length() > 8)) {
            return roomId.substring(roomId.length() - 8);
        } else {
            return roomId;
        }
    }

    /**
     * Plain equality, except that an empty or null scene id never matches, so two calls without
     * scenes are not treated as the same scene.
     */
    private boolean isSameSceneId(String sceneA, String sceneB) {
        if (TextUtils.isEmpty(sceneA)) {
            return false;
        } else if (TextUtils.isEmpty(sceneB)) {
            return false;
        }

        return sceneA.equals(sceneB);
    }

    /**
     * 自己摄像头状态的变化
     */
    @Subscribe
    public void onReceiveCameraStatus(CameraStatusEvent status) {

        // The CallState update, the live camera-change event, the preview render's video flag and
        // the handler notification run on a CALCULATION thread, in that order.
        BackgroundExecutor.execute(
                () -> {
                    Utils.debug("CallService camera status:" + status.getData());
                    CallState.getInstance().setMyCameraOpen(status.getData());
                    eventSender.sendLiveMyCameraChangeEvent();
                    if (myRender != null) {
                        myRender.videoChanged(status.getData());
                    }
                    curState.onCameraStatusChanged(status.getData(), status.isNeedToast());
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.CALCULATION
        );


        // This float view update runs right away on the event-bus delivery thread, so it can
        // happen before the background task has updated CallState.
        if ((this.floatVideoView != null)) {
            this.floatVideoView.handleMyCameraChanged();
        }
    }

    @Override
    public void onReceiveHungup() {
        BackgroundExecutor.execute(
                this::onReceiveHungup_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * A hangup from the UI clears the new-live flag before the handler ends the call.
     */
    public void onReceiveHungup_() {
        Utils.debug("CallService onReceiveHungup");
        app.isNewLive = false;
        curState.userHangup();
    }

    void onReceiveBubbleClick() {
        BackgroundExecutor.execute(
                this::onReceiveBubbleClick_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    void onReceiveBubbleClick_() {
        Utils.debug("CallService onReceiveBubbleClick");
        curState.bubbleClick();
    }

    void onReceiveCameraOpenCloseCommand() {
        BackgroundExecutor.execute(
                this::onReceiveCameraOpenCloseCommand_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * Toggles the manual-close flag, then follows its new value: closed stops the camera and marks
     * it closed, open restarts it with the current handler's parameters and marks it open. Two
     * broadcasts in a row return to the starting state.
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

    @Override
    public void onGameClosed(boolean finish) {
        curState.onGameClosed(finish);
    }

    void onReceiveVolumnKeyDown() {
        BackgroundExecutor.execute(
                this::onReceiveVolumnKeyDown_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    void onReceiveVolumnKeyDown_() {
        Utils.debug("CallService onReceiveVolumnKeyDown");
        curState.onVolumnKeydown();

    }

    void onReceiveVolumnKeyUp() {
        BackgroundExecutor.execute(
                this::onReceiveVolumnKeyUp_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    void onReceiveVolumnKeyUp_() {
        Utils.debug("CallService onReceiveVolumnKeyUp");
        curState.onVolumnKeyUp();
    }

    void onReceiveClose() {
        BackgroundExecutor.execute(
                this::onReceiveClose_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    void onReceiveClose_() {
        Utils.debug("CallService onReceiveClose");
        curState.close();
    }

    void onReceiveClosed() {
        BackgroundExecutor.execute(
                this::onReceiveClosed_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }


    void onReceiveClosed_() {
        Utils.debug("CallService onReceiveClosed");
        curState.uiClosed();
    }

    public void onUserAccept(Intent intent) {
        BackgroundExecutor.execute(
                () -> {
                    this.onUserAccept_(intent);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    /**
     * is_video defaults to true when the extra is missing. The video flag goes into CallState
     * before getCallInfoString runs, so the accept message carries functionBit 0x02 for a
     * voice-only answer and 0 for video.
     */
    public void onUserAccept_(Intent intent) {
        boolean isVideo = intent.getBooleanExtra("is_video", true);// 判断是否是视频或者语音
        CallState.getInstance().setVideoCall(isVideo);
        // The handler is told of the accept before imService sends it to the peer.
        curState.onUserAccept();
        imService.acceptVideo(getCallInfoString());
    }

    public void onUserNotificationAccept() {
        BackgroundExecutor.execute(
                () -> {
                    this.onUserNotificationAccept_();
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * The notification accept only sends the accept message; unlike onUserAccept_, it neither sets
     * the video flag nor notifies the handler.
     */
    public void onUserNotificationAccept_() {
        Utils.debug("CallService onUserNotificationAccept");

        imService.acceptVideo(getCallInfoString());
    }

    @Override
    public CallEventInfo getLastCallEvent() {
        return this.lastCallEvent;
    }

    /**
     * Keeps the event for getLastCallEvent before dispatching it, so a handler can read it back
     * while handling onUserCall.
     */
    @Subscribe
    public void onUserCall(CallEventInfo callEvent) {
        Utils.debug("CallService onUserCall");
        this.lastCallEvent = callEvent;
        this.doUserCall(this.lastCallEvent);
    }

    void doUserCall(CallEventInfo callEvent) {
        BackgroundExecutor.execute(
                () -> {
                    this.doUserCall_(callEvent);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    void doUserCall_(CallEventInfo callEvent) {

        curState.onUserCall(callEvent);
    }

    //主页面启动通知
    void onReceiveMainStart() {
        BackgroundExecutor.execute(
                this::onReceiveMainStart_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    void onReceiveMainStart_() {
        Utils.debug("CallService onReceiveMainStart");
        curState.mainStart();
    }

    void onReceiveSwitchRenderer() {
        BackgroundExecutor.execute(
                this::onReceiveSwitchRenderer_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * Redraws the last local frame into the my-render target; frame data of length 0 draws
     * nothing.
     */
    void onReceiveSwitchRenderer_() {
        Utils.debug("CallService onReceiveSwitchRenderer");
        systemStatus.getLastFrame(
                data -> {
                    if (data.data.length == 0) {
                        return;
                    }
                    IVideoRender render = CallService.this.getMyRender();
                    if (render != null) {
                        // While the peer view is showing its blurred last frame, this redrawn
                        // frame is blurred as well, and the blur rectangle is reset to empty
                        // afterwards so later frames draw sharp.
                        if (CallService.this.peerVideoBlur) {
                            render.setBlurRect(0, 0, 1, 1);
                        }
                        render.render(data, true);
                        render.setBlurRect(0, 0, 0, 0);
                    }
                });
    }

    @Override
    public void playConnectedAnimation() {
        this.eventSender.sendLiveFirstVideoFrameEvent();
    }

    private void setRendererAlpha(IVideoRender render, float alpha) {
        if (render != null) {
            render.setAlpha(alpha);
        }
    }

    void onRecivePause() {
        BackgroundExecutor.execute(
                this::onRecivePause_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    /**
     * CallState and the handler see the pause before isActivityPause becomes true.
     */
    void onRecivePause_() {
        Utils.debug("CallService onRecivePause");
        CallState.getInstance().setMyActivityActive(false);
        curState.onActivityPause();
        this.isActivityPause = true;

    }

    void onReciveResume() {
        BackgroundExecutor.execute(
                this::onReciveResume_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    /**
     * After the handler resumes, resumePreview clears both preview and peer pause flags, so
     * drawing restarts even if a flip animation had not reached its midpoint.
     */
    void onReciveResume_() {
        CallState.getInstance().setMyActivityActive(true);
        curState.onActivityResume();
        this.isActivityPause = false;
        resumePreview();
    }

    void onReceiveSystemCallComming() {
        BackgroundExecutor.execute(
                this::onReceiveSystemCallComming_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    /**
     * This method and the end and living variants below keep the local isSystemCall and
     * CallState's flag in step before notifying the handler.
     */
    void onReceiveSystemCallComming_() {
        Utils.debug("CallService onReceiveSystemCallComming");
        this.isSystemCall = true;
        CallState.getInstance().setMySystemCall(true);
        curState.onSystemCallStart();
    }

    void onReceiveSystemCallEnd() {
        BackgroundExecutor.execute(
                this::onReceiveSystemCallEnd_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    void onReceiveSystemCallEnd_() {
        CallState.getInstance().setMySystemCall(false);
        this.isSystemCall = false;
        curState.onSystemCallEnd();
    }

    void onReceiveSystemLiving() {
        BackgroundExecutor.execute(
                this::onReceiveSystemLiving_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    void onReceiveSystemLiving_() {
        CallState.getInstance().setMySystemCall(true);
        this.isSystemCall = true;
        curState.onSystemLiving();

    }

    @Override
    public void onUserReject() {
        BackgroundExecutor.execute(
                this::onUserReject_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * The reject goes to imService before the handler updates its state.
     */
    public void onUserReject_() {
        Utils.debug("CallService user reject");
        app.isNewLive = false;
        imService.reject();
        curState.onUserReject();
    }

    /**
     * Event-bus rejects reuse the posted onUserReject path.
     */
    @Subscribe
    public void onUserRejectEvent(CallRejectEvent rejectEvent) {
        onUserReject();
    }

    void switchCamera() {
        BackgroundExecutor.execute(
                this::switchCamera_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    void switchCamera_() {
        Utils.debug("CallService switch camera");
        curState.switchCamera();
    }

    @Override
    public void onLiveSwitch() {
        curState.onLiveSwitch();
    }

    /**
     * Keeps the "address" extra in addressStr and asks for device traversal with the "description"
     * extra; the answer arrives in getDeviceTraversingResp and is paired with this address there,
     * so a second broadcast before the answer replaces it.
     */
    void receiveSecretaryInfo(Intent intent) {
        Utils.debug("CallService receiveSecretaryInfo");
        addressStr = intent.getStringExtra("address");
        String secretaryDeviceId = intent.getStringExtra("description");
        systemAction.getDeviceTraversing(secretaryDeviceId);
    }

    /**
     * 收到长连接已经连接
     *
     * @param intent
     */
    void receiveLoginTCP(Intent intent) {

        BackgroundExecutor.execute(
                () -> {
                    this.receiveLoginTCP_(intent);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    /**
     * Only a successful TCP login reaches the handler; a failed one is ignored here.
     */
    void receiveLoginTCP_(Intent intent) {
        Utils.debug("CallService receiveLoginTCP");
        TCPLoginIntent loginIntent = TCPLoginIntent.build(intent);
        if (loginIntent.isSuccess()) {
            curState.onTcpConnected();
        }
    }

    /**
     * Button id 0 accepts and 1 rejects; any other value, including the -1 default for a missing
     * extra, does nothing. Both handled buttons collapse the notification shade afterwards.
     */
    void onReceiveInteractiveNotification(Intent intent) {
        int buttonID = intent.getIntExtra("intent_buttonid_tag", -1);

        switch (buttonID) {
            // 接听
            case 0:
                // The handler is called directly on the broadcast thread; no imService.acceptVideo
                // is sent from here, unlike onUserAccept_.
                curState.onUserAccept();
                collapseStatusBar();
                break;
            // 拒绝
            case 1:
                this.onUserReject();
                collapseStatusBar();
                break;
        }
    }

    /**
     * Uses reflection on the "statusbar" system service: API 16 and below call collapse, later
     * versions collapsePanels. Any failure, such as a missing method, is printed and ignored, so
     * the shade may simply stay open.
     */
    private void collapseStatusBar() {
        int currentApiVersion = Build.VERSION.SDK_INT;
        try {
            Object statusBarService = getSystemService("statusbar");
            Class<?> statusBarManager = Class.forName("android.app.StatusBarManager");
            Method collapse = null;
            if (statusBarService != null) {
                if (currentApiVersion <= 16) {
                    collapse = statusBarManager.getMethod("collapse");
                } else {
                    collapse = statusBarManager.getMethod("collapsePanels");
                }
                collapse.setAccessible(true);
                collapse.invoke(statusBarService);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void receiveSwitch2voice() {
        BackgroundExecutor.execute(
                this::receiveSwitch2voice_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    void receiveSwitch2voice_() {
        curState.onSwitch2voice();
    }

    void receiveDisconnectTCP(Intent intent) {
        BackgroundExecutor.execute(
                () -> {
                    this.receiveDisconnectTCP_(intent);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }


    void receiveDisconnectTCP_(Intent intent) {
        Utils.debug("CallService receiveDisconnectTCP");
        Utils.debug("Disconnected from tcp");
        curState.onTcpDisconnected();
    }

    @Override
    public void getDeviceTraversingResp(DeviceTraversingResult result) {
        UiThreadExecutor.runTask(() -> getDeviceTraversingResp_(result));

    }

    @Override
    public void showPermissionSetting(int requestType, String actionType, Map<String, String> extras) {

    }

    @Override
    public void updateLocaleResp(boolean succ) {

    }

    /**
     * Runs on the UI thread; a null result is ignored, otherwise the handler gets the saved
     * address with the returned description.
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
     * Clears the cached contact and requests the peer's user info; getUserInfoResultResp_ fills
     * contact later on the UI thread. Until then getAvatarUrl returns "" and getContactSetting
     * returns 0, while getNickName falls back to a local lookup.
     */
    @Override
    public void setPeerId(String uid) {
        peerId = uid;
        contact = null;
        contactsAction.getUserInfo(uid);
    }

    private boolean incoming = false;

    @Override
    public boolean isIncoming() {
        return incoming;
    }

    @Override
    public void setIncoming(boolean b) {
        incoming = b;
    }


    /**
     * call, acceptCall, rejectCall and busyCall post the IM request itself; the underscore methods
     * do not notify the handler.
     */
    @Override
    public void call(String peerId, CallEventInfo callEvent) {
        BackgroundExecutor.execute(
                () -> {
                    this.call_(peerId, callEvent);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * Sets the peer, which also refreshes the contact, before placing the call, then copies the
     * room id imService now holds into CallState.
     */
    public void call_(String peerId, CallEventInfo callEvent) {
        setPeerId(peerId);
        imService.videoCall(peerId, getCallInfoString());
        // 更新 roomId
        String roomId = imService.getRoomId();
        CallState.getInstance().setRoomId(roomId);
        Utils.debugFormat("CallService getRoomId after call >> %s", roomId);
    }

    /**
     * 发起群组通话
     * @param groupId
     * @param contactInnerId
     * @param groupVideoResult
     * @return
     */
    @Override
    public boolean groupCall(String groupId, int contactInnerId, GroupVideoResult groupVideoResult) {
        // Passes the room id, ssrc and UDP server from the group video result, plus this user's
        // call info, to the IM layer and returns its result on the caller's thread.
        return imService.groupCall(groupId, groupVideoResult.getRoomId(), groupVideoResult.getSsrc(), contactInnerId, groupVideoResult.getUdpServer(), getCallInfoString());
    }

    @Override
    public void acceptCall() {
        BackgroundExecutor.execute(
                this::acceptCall_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    public void acceptCall_() {
        imService.acceptVideo(getCallInfoString());
    }

    @Override
    public void rejectCall() {
        BackgroundExecutor.execute(
                this::rejectCall_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    public void rejectCall_() {
        imService.reject();
    }

    @Override
    public void busyCall() {
        BackgroundExecutor.execute(
                this::busyCall_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void busyCall_() {
        imService.busyCall();
    }

    @Override
    public void getUserInfoResultResp(String uid, DuduContact contact) {
        UiThreadExecutor.runTask(() -> {
            getUserInfoResultResp_(uid, contact);
        });
    }

    /**
     * Replaces the cached contact used by the avatar, nickname and setting getters.
     */
    public void getUserInfoResultResp_(String uid, DuduContact contact) {
        this.contact = contact;
    }


    @Override
    public String getAvatarUrl() {
        return contact == null ? "" : contact.getAvatarUrl();
    }

    @Override
    public String getNickName() {
        if (contact == null) {
            // Falls back to the locally stored user info and caches it; if that is also missing,
            // "" is returned and the next call looks again.
            contact = userHandler.getUserInfo(peerId);
        }
        return contact == null ? "" : contact.getShowName();
    }

    /**
     * 获取房间号
     */
    @Override
    public String getRoomId() {

        // CallState caches the room id; only when it is null is imService asked, and its answer is
        // stored even if null, so a null answer is requested again on the next call.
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

    @Override
    public int getContactSetting() {
        return contact == null ? 0 : contact.getSetting();
    }

    /**
     * Builds this user's call info as JSON from config and the app version. functionBit is 0x02
     * for a voice call and 0 for a video call, and the mode copied from CallState tells the peer
     * whether this side is in audio or video.
     */
    private String getCallInfoString() {
        CallState callState = CallState.getInstance();
        CallInfo info = new CallInfo().setId(config.getUid()).setNickname(config.getNickname())
                .setMobile(config.getMobile()).setCountrycode(config.getPhoneCode())
                .setAvatar_url(config.getAvatarUrl()).setVersion(Utils.getVersionName(app.getApplicationContext()))
                .setFunctionBit(!callState.isVideoCall() ? 0x02L : 0x00L);

        /**
         * 将我当前通信的状态通知对方，主要告知对方是音频/视频通话
         */
        info.setMode(callState.getMode());

        String callInfo = JsonProxy.toJson(info);
        Utils.debugFormat("CallService callInfo:%s ", callInfo);

        return callInfo;
    }

    /**
     * Same fields as getCallInfoString, except that id is the group id, functionBit is always 0
     * and no mode is set.
     */
    private String getGroupCallInfoString(String group) {
        CallInfo info = new CallInfo().setId(group).setNickname(config.getNickname())
                .setMobile(config.getMobile()).setCountrycode(config.getPhoneCode())
                .setAvatar_url(config.getAvatarUrl()).setVersion(Utils.getVersionName(app.getApplicationContext()))
                .setFunctionBit(0x0L);
        String callInfo = JsonProxy.toJson(info);
        Utils.debugFormat("CallService callInfo:%s ", callInfo);

        return callInfo;
    }

    /**
     * 将本机当前的 IP 和网络类型告知 IM 服务
     */
    @Override
    public void updateNetwork() {
        Utils.debug("CallService update network");

        // The same device IP is passed both as the local IP and with the current network type.
        imService.setLocalIp(device.getIpAddress());
        imService.setNetwork(true, networkUtils.getNetworkType(), device.getIpAddress());
    }

    /**
     * Decodes the bytes as UTF-8 JSON into a CallInfo; null input gives null.
     */
    private CallInfo getCallInfo(byte[] extra) {
        if (null == extra) {
            return null;
        }
        String info = new String(extra, Charset.forName("UTF-8"));
        Utils.debug("getCallInfo : " + info);
        return JsonProxy.fromJson(info, CallInfo.class);
    }

    /**
     * living gates decoded peer frames and headset events; starting or stopping a live call also
     * clears the preview pause.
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
     * Clears per-call state: camera types back to 0 (front), call info, living and preview pause,
     * the proximity power lock, the speaker and the accept-together flag.
     */
    @Override
    public void reset() {
        this.previewCameraType = 0;
        this.peerCameraType = 0;
        this.callInfo = null;
        this.living = false;
        this.previewPause = false;
        this.app.onProximityChangedNeedPowerLock(false);
        speakerHandler.changeSpeaker(false);

        isAcceptTogether = false;
    }

    /**
     * Posted with the two-argument execute form, without the "call" tag the other dispatches pass.
     */
    @Override
    public void cancelCall() {
        BackgroundExecutor.execute(
                this::cancelCall_,
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * Hangs up by sending this user's call info as bytes.
     */
    public void cancelCall_() {
        imService.hangup(getCallInfoString().getBytes());
    }

    /**
     * True between startLiveCall() and stopLivingCall() or reset.
     */
    private boolean living = false;

    /**
     * The render is told the opposite of the flag: pausing marks its video as absent.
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
     * Shows the last stored peer frame blurred: the blur covers the whole view (0,0,1,1) while
     * that frame is drawn, then the rectangle is reset. peerVideoBlur stays true until the next
     * live peer frame is drawn, so repeated calls do nothing in between.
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
        // The stored frame comes from setLastPeerFrame in onVoipDecodedDataCallback; getPeerRender
        // is read again inside the getter.
        systemStatus.getLastPeerFrame(new ObjectGetter<VoipImage>() {
            @Override
            public void getter(VoipImage data) {
                getPeerRender().render(data, false);
            }
        });
        render.setBlurRect(0, 0, 0, 0);
    }

    /**
     * Requires a peer render to be set; it is not null-checked here.
     */
    public void resetPeerRender() {
        getPeerRender().setBlurRect(0, 0, 0, 0);
    }

    /**
     * Sets the blur rectangle and redraws the last local frame at once, so the change shows
     * without waiting for the next camera frame.
     */
    @Override
    public void setMyBlur(int x1, int y1, int x2, int y2) {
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
     * Same redraw as setMyBlur, but with an empty rectangle, which removes the blur.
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
    public void sendSystemMessage(int emessagetype, int emessageservertype,
                                  String fromid, String targetid, int useroffline, String wakeupstring, String msgstring, String clientid) {
        imService.sendSystemMessage(emessagetype, emessageservertype, fromid, targetid, useroffline, wakeupstring, msgstring, clientid);
    }

    @Override
    public void resumePreview() {
        this.previewPause = false;
        this.peerViewPause = false;
    }

    @Override
    public void onVoipPreviewDataCallback(VoipImage out) {
        // Each preview frame broadcasts "live.close_dialog" while the camera-permission dialog
        // flag is set.
        if (DialogActivity.showCameraPermission) {
            LocalBroadcastManager.getInstance(this.app).sendBroadcast(new Intent("live.close_dialog"));
        }
        IVideoRender myRender = this.getMyRender();
        if (myRender != null) {
            myRender.update();
        }

        // A change between front (0) and back (1) starts a flip animation and pauses preview
        // drawing; the first frame after the switch is kept in lastPreview.
        if (getCameraType(out) != previewCameraType && myRender != null) {
            Utils.debug("CallService camera turn " + previewCameraType);
            previewCameraType = getCameraType(out);
            lastPreview = out;
            previewPause = true;
            playTurnAnimator(myRender, lastPreview, true, (angle, timeInDuration, duration) -> {
                // Preview resumes once the animation passes its midpoint: with duration 400,
                // timeInDuration 201 gives 402 > 400 and frames flow again.
                if (previewPause && timeInDuration * 2 > duration) {
                    Utils.debug("CallService my camera turned");
                    previewPause = false;
                    lastPeerView = null;
                }
            });
        }

        // While paused, frames still update the render but are not drawn.
        if (previewPause) {
            return;
        }
        if (myRender != null) {
            myRender.render(out, true);
        }
    }

    /**
     * 0 for the front camera and 1 for the back, the encoding stored in previewCameraType and
     * peerCameraType.
     */
    private int getCameraType(VoipImage data) {
        return data.isFrontCamera ? 0 : 1;
    }

    @Override
    public void voiceMessagePlayOver() {
        curState.voiceMessaagePlayOver();
    }


    /**
     * Passes each decoded peer frame through several checks, in order, before drawing it. Any
     * exception inside is swallowed, so a failing frame is dropped silently.
     */
    @Override
    public void onVoipDecodedDataCallback(VoipImage out) {
        IVideoRender peerRender = this.getPeerRender();
        // Set on every decoded frame, including ones dropped below.
        CallState.getInstance().setFirstVideoReceived(true);
        if (peerRender != null) {
            peerRender.update();
        }
        try {
            // Low speed drops frames before they are stored, so showLastVideo keeps showing the
            // older frame.
            if (this.isSpeedLow) {
                Utils.debug("CallService peer video speed too low");
                return;
            }

            // Compatibility mode forces rotation 1 on the frame object before it is stored or
            // drawn.
            if (isVoipCompatibableMode) {
                out.rotation = 1;
            }

            if (!this.living) {
                Utils.debug("CallService peer video not living");
                return;
            }

            // Stored whenever living, even when paused or the first frame, so showLastVideo has
            // the newest peer frame.
            systemStatus.setLastPeerFrame(out);

            if (peerVideoPause) {
                Utils.debug("CallService peer video pause");
                return;
            }

            // The first live frame records the peer camera type and triggers the connected
            // animation, and is not drawn.
            if (!hasFirstFrame) {
                Utils.debug("CallService receive peer first frame pause");
                hasFirstFrame = true;
                peerCameraType = getCameraType(out);
                this.playConnectedAnimation();
                return;
            }
            if (this.getPeerRender() == null) {
                return;
            }
            // A peer camera switch updates CallState, moves the peer out of the big view, lets the
            // handler react and starts a flip animation; frames are held back until its midpoint.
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

            // A drawn frame ends any blurred-last-frame display.
            if (!peerViewPause) {
                this.peerVideoRender(out);
                peerVideoBlur = false;
            } else {
                Utils.debug("CallService peerViewPause wait animator over");
            }
        } catch (Exception e) {
        }
    }

    /**
     * Only a disable shows the blurred last frame; enabling again relies on the next decoded
     * frame.
     */
    @Override
    public void remoteVideoChanged(boolean isEnable) {
        Utils.debug("CallSerive remoteVideoChanged " + isEnable);
        if (!isEnable) {
            this.showLastVideo();
        }
    }

    private void peerVideoRender(VoipImage out) {

        if (peerRender != null) {
            peerRender.render(out, false);

        }
    }

    /**
     * Starts the render's flip animation with the callback that ends the rendering pause.
     */
    void playTurnAnimator(IVideoRender render, VoipImage lastData, boolean myVideo, GLFlipAnimation.CallBack callBack) {
        render.startFlipAnimation(callBack);
    }

    /**
     * Re-posts the start to the UI thread; delayStartCamera_ checks cameraStopping again and keeps
     * re-posting until it is false, then starts the camera.
     */
    void delayStartCamera(Map<String, String> params) {
        UiThreadExecutor.runTask(() -> delayStartCamera_(params));
    }

    void delayStartCamera_(Map<String, String> params) {
        Utils.debug("CallService startCamera,stopping. delay start");
        if (cameraStopping) {
            delayStartCamera(params);
        } else {
            this.cameraHandler.startCamera(params, true, true);
        }
    }

    /**
     * The start always runs on the UI thread. If a stop is in progress it is deferred through
     * delayStartCamera; otherwise cameraHandler.startCamera is called with both flags true.
     */
    @Override
    public void startCamera(Map<String, String> params) {
        UiThreadExecutor.runTask(() -> startCamera_(params));
    }

    public void startCamera_(Map<String, String> params) {
        Utils.debug("CallService startCamera " + params + "  cameraStopping: " + cameraStopping);
        if (cameraStopping) {
            delayStartCamera(params);
        } else {
            this.cameraHandler.startCamera(params, true, true);
        }
        Utils.debug("CallService startCamera over");
    }


    @Override
    public void stopCamera() {
        stopCamera(true);
    }
    /**
     * The camera is marked closed in CallState after the stop request; the manual-close flag is
     * left as it was.
     */
    @Override
    public void stopCamera(boolean toast) {
        Utils.debug("CallService stopCamera");
        cameraStopping = true;
        this.cameraHandler.stopCamera(null, toast);
        cameraStopping = false;
        CallState.getInstance().setMyCameraOpen(false);
        Utils.debug("CallService stopCamera over");
    }

    /**
     * cameraStopping stays true until cameraHandler reports completion or error; both outcomes
     * clear it, mark the camera closed and forward to the optional callback, so deferred starts
     * resume either way.
     */
    @Override
    public void stopCamera(VoipComplete callback) {
        cameraStopping = true;
        this.cameraHandler.stopCamera(new VoipComplete() {
            @Override
            public void onComplete() {
                cameraStopping = false;
                CallState.getInstance().setMyCameraOpen(false);
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void onError(int code) {
                cameraStopping = false;
                CallState.getInstance().setMyCameraOpen(false);
                if (callback != null) {
                    callback.onError(code);
                }
            }
        });
    }

    @Override
    public NetworkType getOtherSizeNetwork() {
        return this.otherSizeNettype;
    }

    @Override
    public void setOtherSizeNetwork(NetworkType networkType) {
        this.otherSizeNettype = networkType;
    }

    @Override
    public boolean isSystemCall() {
        return this.isSystemCall;
    }

    @Override
    public CallInfo getCallInfo() {
        return this.callInfo;
    }

    @Override
    public void setCallInfo(CallInfo info) {
        this.callInfo = info;
    }

    @Override
    public boolean isVoipConfigChanged() {
        return this.voipConfigChanged;
    }

    @Override
    public void setVoipConfigChanged(boolean b) {
        this.voipConfigChanged = b;
    }

    @Override
    public void audioDecoededDataReceive(byte[] data, int length) {

    }

    @Override
    public void audioUndecoededDataReceive(byte[] data, int encodeType, int vad, long timestamp) {

    }

    /**
     * Bit-rate changes reach the handler only while curState is a StateLivingHandler; in any other
     * state they are dropped. mediaSwitch below follows the same rule.
     */
    @Override
    public void mediaAdaptive(int mediaType, int mediaBitRate) {
        if (!(curState instanceof StateLivingHandler)) {
            return;
        }
        curState.onBitRateChange(mediaBitRate);
    }

    @Override
    public void mediaAdaptiveInfo(int mediaType, AdaptiveInfo adaptiveInfo, int extra) {

    }

    @Override
    public void mediaSwitch(int mediaType, int mediaSwitch) {
        if (!(curState instanceof StateLivingHandler)) {
            return;
        }
        curState.onMediaSwitch(mediaSwitch);
    }

    @Override
    public void videoDecoededDataReceive(byte[] buffer, int extra1, int extra2) {
    }

    @Override
    public void videoUndecoededDataReceive(byte[] data, int encodeType, int keyFrame, int
            videoDirection, int camPosition, int fitRate, long timestamp) {
    }

    /**
     * Drops both renderers; frames that arrive afterwards update and draw nothing until new
     * renderers are set.
     */
    @Override
    public void resetRender() {
        Utils.debugFormat("CallService resetRender myRender:%s,peerRender:%s",
                myRender == null ? "null" : myRender.toString(), peerRender == null ? "null" : peerRender.toString());
        this.myRender = null;
        this.peerRender = null;
    }

    /**
     * Each start announces "live.call.service.startup" locally and tries login again; START_STICKY
     * asks the system to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("live.call.service.startup"));
        this.login();
        return START_STICKY;
    }


    /**
     * 开启群视频
     *
     * @param groupId
     * @param regionCode
     * @param innerId
     */
    @Override
    public void startGroupVideo(String groupId, String regionCode, int innerId) {
        BackgroundExecutor.execute(
                () -> {
                    this.startGroupVideo_(groupId, regionCode, innerId);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void startGroupVideo_(String groupId, String regionCode, int innerId) {
        curState.startGroupVideo(groupId, regionCode, innerId);
    }

    /**
     * 加入群视频通话
     *
     * @param groupId
     * @param contactInnerId
     */
    @Override
    public void joinGroupVideo(String groupId, int contactInnerId) {
        BackgroundExecutor.execute(
                () -> {
                    this.joinGroupVideo_(groupId, contactInnerId);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void joinGroupVideo_(String groupId, int contactInnerId) {
        curState.joinGroupVideo(groupId, contactInnerId);
    }

    /**
     * 观看群视频
     *
     * @param groupId
     * @param contactInnerId
     */
    @Override
    public void watchGroupVideo(String groupId, int contactInnerId) {
        BackgroundExecutor.execute(
                () -> {
                    this.watchGroupVideo_(groupId, contactInnerId);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void watchGroupVideo_(String groupId, int contactInnerId) {
        curState.watchGroupVideo(groupId, contactInnerId);
    }

    /**
     * 退出视频群组
     *
     * @param groupId
     */
    @Override
    public void exitGroupVideo(String groupId) {

        // The handler runs on the caller's thread, then the group video info is forgotten.
        curState.exitGroupVideo(groupId);
        groupVideoInfo = null;
    }

    @Override
    public void setMute(boolean muteOrNot) {
        if (muteOrNot) {
            voipAndroidManager.muteVoice();
        } else {
            voipAndroidManager.unMuteVoice();
        }
    }

    /**
     * 切换摄像头
     *
     * @param setFullscreenWhenCameraIsBack
     */
    @Override
    public void rotateCamera(boolean setFullscreenWhenCameraIsBack) {
        // true uses the handler's normal camera switch, false the variant without fullscreen.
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
     * Sets the manual-close flag, unlike stopCamera alone, so the next open-close broadcast
     * reopens the camera.
     */
    @Override
    public void closeCamera(boolean toast) {

        CallState.getInstance().setMyCameraOpen(false);
        CallState.getInstance().setMyManualCloseCamera(true);

        stopCamera(toast);
    }

    /**
     * Clears manual close and marks the camera open before the UI-thread start runs, using the
     * current handler's parameters.
     */
    @Override
    public void openCamera() {
        CallState.getInstance().setMyCameraOpen(true);
        CallState.getInstance().setMyManualCloseCamera(false);
        startCamera(curState.getParamsMap());
    }

    void switchCameraFrontBack(boolean isFront) {
        UiThreadExecutor.runTask(() -> switchCameraFrontBack_(isFront));
    }

    void switchCameraFrontBack_(boolean isFront) {
        voipAndroidManager.switchCameraFrontBack(isFront);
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
    public void setIsStartVideoGroup(boolean isStartGroupVideo) {
        this.isStartGroupVideo = isStartGroupVideo;
    }

    @Override
    public String getCallingGroupId() {
        return this.callingGroupId;
    }

    @Override
    public void setCallingGroupId(String groupId) {
        this.callingGroupId = groupId;
    }

    @Override
    public String getCallGroupRegion() {
        return this.callingGroupRegion;
    }

    @Override
    public void setCallingGroupRegion(String groupRegion) {
        this.callingGroupRegion = groupRegion;
    }

    @Override
    public int getContactInnerId() {
        return this.callingGroupContactSeq;
    }

    @Override
    public void setContactInnerId(int contactSeq) {
        this.callingGroupContactSeq = contactSeq;
    }

    @Override
    public void setGroupVideoInfo(GroupVideoResult groupVideoInfo) {
        this.groupVideoInfo = groupVideoInfo;
    }

    @Override
    public GroupVideoResult getGroupVideoInfo() {
        return groupVideoInfo;
    }

    /**
     * Requires both the idle handler as curState and a CallState status of Idle or WaitingClose.
     */
    @Override
    public boolean isIdle() {
        if (curState instanceof StateIdleHandler) {
            return CallState.getInstance().isStatus(CallState.Status.Idle) || CallState.getInstance().isStatus(CallState.Status.WaitingClose);
        } else {
            return false;
        }
    }

    /**
     * 发送状态命令
     *
     * @param cmdType 命令类型
     * @param value   命令的值
     */
    @Override
    public void sendCommand(int cmdType, int value) {
        curState.sendStatusCommand(cmdType, value);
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
     * 获取创建场景的 region
     *
     * @return
     */
    @Override
    public String getSceneRegion() {
        // Picks the country code region the scene is created in. compareTo is a string comparison:
        // with accept-together, uid "200" against peer "150" gives a positive result, so the
        // peer's code is used; uid "100" leaves it null for the fallback.
        String region = null;

        if (isAcceptTogether()) {
            if (config.getUid().compareTo(getPeerId()) > 0) {
                region = getPeerCountryCode();
            }
        }

        // An incoming call always uses the peer's country code, overriding the accept-together
        // choice; isIncoming is read through the static instance that afterInject set to this
        // service.
        if (getInstance().isIncoming()) {
            region = getPeerCountryCode();
        }


        // When the peer's code is unknown or empty, this user's phone code is used.
        if (TextUtils.isEmpty(region)) {
            region = config.getPhoneCode();
        }

        return region;
    }

    /**
     * Reads from the contact cache; null when the peer is not cached.
     */
    private String getPeerCountryCode() {
        DuduContact peer = contactCacheManager.getDuduContact(getPeerId());
        return peer != null ? peer.getCountryCode() : null;
    }

    @Override
    public void setRemoteVideoLevel(VoipAndroid.WindowSizeLevel levleValue) {
        curState.setRemoteVideoLevel(levleValue);
    }

    @Override
    public boolean getRelayServer(String sceneId, int timeOut) {

        return imService.getRelayServer(sceneId, timeOut);
    }

    private WindowManager getWindowManager() {
        return (WindowManager) getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Removes the floating window if present and notifies the handler in every case, even when no
     * window was open.
     */
    @Override
    public void closeFloatVideo() {
        if (this.floatVideoView != null) {
            this.windowManager.removeView(this.floatVideoView);
            this.floatVideoView = null;
        }
        curState.onFloatVideoClose();
    }

    /**
     * Opening twice does nothing; the handler is notified before the view is built and attached.
     */
    @Override
    public void openFloatVideo() {
        if (this.floatVideoView != null) return;
        curState.onFloatVideoOpen();

        this.floatVideoView = FloatVideoView.build(this);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, -1);
        floatVideoView.setLayoutParams(layoutParams);
        final WindowManager.LayoutParams windowManagerParams = new WindowManager.LayoutParams();
        //设置window windowManagerParams
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // TYPE_TOAST on KitKat and later, TYPE_PHONE before.
            windowManagerParams.type = WindowManager.LayoutParams.TYPE_TOAST;
        } else {
            windowManagerParams.type = WindowManager.LayoutParams.TYPE_PHONE;
        }
        // The window keeps the screen on and never takes focus, so key input stays with the window
        // underneath.
        windowManagerParams.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        // Example: a screen 1080 wide gives width 360 and height (int)(360 × 1.4777778) = 532.
        windowManagerParams.width = config.getScreenWidth() / 3;
        windowManagerParams.height = (int) (windowManagerParams.width * 1.4777778F);
        // Top-left gravity makes x and y offsets from the screen's top-left corner, which the
        // clamp in the drag code relies on.
        windowManagerParams.gravity = Gravity.LEFT | Gravity.TOP;
        windowManager.addView(this.floatVideoView, windowManagerParams);
        setFloatViewOnTouch(windowManagerParams);
    }

    /**
     * Drags the floating window and treats a touch without a drag as a tap; returning false leaves
     * every event unconsumed.
     */
    private void setFloatViewOnTouch(final WindowManager.LayoutParams windowManagerParams) {
        floatVideoView.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    isMove = false;
                    mTouchStartX = (int) event.getRawX();
                    mTouchStartY = (int) event.getRawY();
                    mStartX = (int) event.getX();
                    mStartY = (int) event.getY();
                    break;
                // A tap with no drag that is not a fast double tap returns to the full call screen
                // through exitFloatVideo.
                case MotionEvent.ACTION_UP:
                    //点击
                    if (!isMove && !Utils.isFastDoubleClick("float_click")) {
                        exitFloatVideo();
                    }
                    break;
                // Movement smaller than TOUCH_SLOP from the down point is ignored until a drag
                // starts; after that every move counts.
                case MotionEvent.ACTION_MOVE:
                    mTouchCurrentX = (int) event.getRawX();
                    mTouchCurrentY = (int) event.getRawY();
                    Point lastPoint = new Point(mTouchStartX, mTouchStartY);
                    Point currentPoint = new Point(mTouchCurrentX, mTouchCurrentY);
                    // 如果只是单纯的点击，位置不会发生变化
                    if (!isMove && (Utils.getDistance(lastPoint, currentPoint) < Constant.TOUCH_SLOP)) {
                        break;
                    }
                    isMove = true;
                    // Example: with x=100 and a 30 px move right on a 1080 screen with a 360-wide
                    // window, x becomes 130 within the 0-720 range; a move that would reach 800
                    // stops at 720.
                    windowManagerParams.x = getActualValue(windowManagerParams.x + mTouchCurrentX - mTouchStartX, 0, config.getScreenWidth() - windowManagerParams.width);
                    windowManagerParams.y = getActualValue(windowManagerParams.y + mTouchCurrentY - mTouchStartY, 0, config.getScreenHeight() - windowManagerParams.height);
                    windowManager.updateViewLayout(floatVideoView, windowManagerParams);
                    // The start point moves to the current point, so the next move adds only its
                    // own delta.
                    mTouchStartX = mTouchCurrentX;
                    mTouchStartY = mTouchCurrentY;
                    break;
                default:
                    break;
            }
            return false;
        });
    }


    /**
     * 开始直播呼叫
     */
    @Override
    public boolean startLiveCall(String liveRoom, int csrc, int method, int role, String param, byte[] extraData) {
        // Runs on the caller's thread and returns imService's result directly.
        return imService.liveCall(liveRoom, csrc, method, role, param, extraData);
    }

    private void startLiveCallOverTime(String roomId){
        BackgroundExecutor.execute(
                () -> {
                    this.startLiveCallOverTime_(roomId);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }


    private void startLiveCallOverTime_(String roomId) {
        curState.startLiveCallOverTime(roomId);
    }

    /**
     * 直播视频通话挂断
     *
     * @param roomId
     * @param extra
     */
    @Override
    public void liveVideoHangup(String roomId, byte[] extra) {
        BackgroundExecutor.execute(
                () -> {
                    this.liveVideoHangup_(roomId, extra);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    private void liveVideoHangup_(String roomId, byte[] extra) {
        // 返回值：true 发送成功，false 发送失败
        boolean result = imService.liveHangup(roomId, extra);
        Utils.debugFormat("CallService liveVideoHangup execute success %s", result);

        // The send result is handed to the handler along with the room, so it can act on a failed
        // hangup.
        curState.liveVideoHangup(roomId, extra, result);
    }

    @Override
    @Deprecated
    public void onGenericMessage(MessageHead head, Map map) {
        curState.onGenericMessage(head, map);
    }

    @Override
    public AbstractStateHandler getLivingVideoHandler() {
        return StateLivingVideoHandler.getInstance(this);
    }

    /**
     * A new create handler is built on every call, unlike the other handler getters.
     */
    @Override
    public AbstractStateHandler getCreateLiveHandler() {
        return new StateLiveVideoCreateHandler(this);
    }

    /**
     * 开启直播视频通话
     */
    @Override
    public void startLiveVideoCall() {
        BackgroundExecutor.execute(
                () -> {
                    this.startLiveVideoCall_();
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    final void startLiveVideoCall_() {
        curState.startLiveVideoCall();
    }

    /**
     * 接收方 加入直播视频通话
     *
     * @param roomId 直播间ID
     */
    @Override
    public void joinLiveVideo(String roomId) {
        BackgroundExecutor.execute(
                () -> {
                    this.joinLiveVideo_(roomId);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    private void joinLiveVideo_(String roomId) {
        curState.joinLiveVideo(roomId);
    }

    /**
     * 请求连麦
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
        BackgroundExecutor.execute(
                () -> {
                    this.exitWatchLiving_();
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    @Override
    public void onJoinChatRoomResponse(GenericMessage message) {
        BackgroundExecutor.execute(
                () -> {
                    this.onJoinChatRoomResponse_(message);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * Join, send and leave responses remove the pending message from the LiveState cache before
     * the handler sees them; received and system messages are only forwarded.
     */
    private void onJoinChatRoomResponse_(GenericMessage message) {
        LiveState.getInstance().removeMessageFromCache(message.getId());
        curState.onJoinChatRoomResponse(message);
    }

    @Override
    public void onSendMessageResponse(GenericMessage message) {
        BackgroundExecutor.execute(
                () -> {
                    this.onSendMessageResponse_(message);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    private void onSendMessageResponse_(GenericMessage message) {
        LiveState.getInstance().removeMessageFromCache(message.getId());
        curState.onSendMessageResponse(message);
    }

    @Override
    public void onReceiveMessage(GenericMessage message) {
        BackgroundExecutor.execute(
                () -> {
                    this.onReceiveMessage_(message);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    private void onReceiveMessage_(GenericMessage message) {
        curState.onReceiveMessage(message);
    }

    @Override
    public void onLeaveChatRoomResponse(GenericMessage message) {
        BackgroundExecutor.execute(
                () -> {
                    this.onLeaveChatRoomResponse_(message);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    private void onLeaveChatRoomResponse_(GenericMessage message) {
        LiveState.getInstance().removeMessageFromCache(message.getId());
        curState.onLeaveChatRoomResponse(message);
    }

    @Override
    public void onReceiveSystemMessage(GenericMessage message) {
        BackgroundExecutor.execute(
                () -> {
                    this.onReceiveSystemMessage_(message);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    private void onReceiveSystemMessage_(GenericMessage message) {
        curState.onReceiveSystemMessage(message);
    }

    final void exitWatchLiving_() {
        curState.exitWatchLiving();
    }

    @Override
    public void doLiveVideoHangup() {
        BackgroundExecutor.execute(
                () -> {
                    this.doLiveVideoHangup_();
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    final void doLiveVideoHangup_() {
        curState.doLiveVideoHangup();
    }

    @Override
    public AbstractStateHandler getRequestLineMicroHandler() {
        return StateRequestLineMicroHandler.getInstance(this);
    }

    @Override
    public void requestLineMicro() {
        BackgroundExecutor.execute(
                () -> {
                    this.requestLineMicro_();
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    public void requestLineMicro_() {
        curState.requestLineMicro();
    }

    @Override
    public void rejectLineMicroRequest() {
        BackgroundExecutor.execute(
                () -> {
                    this.rejectLineMicroRequest_();
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    final void rejectLineMicroRequest_() {
        curState.rejectLineMicroRequest();
    }

    @Override
    public void startLineVideo(LiveVideoInfo info) {
        BackgroundExecutor.execute(
                () -> {
                    this.startLineVideo_(info);
                },
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    private void startLineVideo_(LiveVideoInfo info) {
        curState.startLineVideo(info);
    }

    @Override
    public AbstractStateHandler getLineLivingHandler() {
        return StateLineLivingHandler.getInstance(this);
    }

    /**
     * 开始连麦
     * @param chatRoomId
     * @param userId
     */
    @Override
    public void startLineMicro(String chatRoomId, String userId) {
        BackgroundExecutor.execute(
                () -> this.startLineMicro_(chatRoomId, userId),
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    private void startLineMicro_(String chatRoomId, String userId){
        curState.startLineMicro(chatRoomId, userId);
    }

    @Override
    public void exitLineLiving() {
        BackgroundExecutor.execute(
                (this::exitLineLiving_),
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    private void exitLineLiving_() {
        curState.exitLineLiving();
    }

    /**
     * 挂断连麦中的人
     * @param userId
     * @param innerId
     * @param stopLinkUserId
     */
    @Override
    public void hangupOnLine(String userId, int innerId, String stopLinkUserId) {
        BackgroundExecutor.execute(
                (()-> hangupOneLine_(userId, innerId, stopLinkUserId)),
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );

    }

    private void hangupOneLine_(String userId, int innerId, String stopLinkUserId) {
        curState.hangupOneLine(userId, innerId, stopLinkUserId);
    }

    /**
     * 重置所有直播视频状态
     */
    @Override
    public void resetLiveVideoState() {
        BackgroundExecutor.execute(
                this::resetLiveVideoState_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    /**
     * Replaces the LiveState singleton first and then goes through setState to idle, so the old
     * handler's onLeave and idle's onEnter both run against the fresh live state.
     */
    final void resetLiveVideoState_() {
        LiveState.newInstance();
        setState(this.getIdleStateHandler());
    }

    /**
     * Runs on the caller's thread; the floating window's tap calls it from the touch listener.
     */
    @Override
    public void exitFloatVideo() {
        curState.goBack2Live();

    }

    /**
     * Each call reads curState afresh; if userHangup changes the state, onUserReject reaches the
     * new handler.
     */
    @Override
    public void onLogout() {
        curState.userHangup();
        curState.onUserReject();
    }

    /**
     * 发送自定义的命令
     *
     * @param object
     */
    @Override
    public void sendCustomCommand(JSONObject object) {
        // 10000: 自定义命令类型
        curState.sendCommand(10000, object);
    }

    @Override
    public void exitLineMicro() {
        BackgroundExecutor.execute(
                this::exitLineMicro_,
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    final void exitLineMicro_() {
        curState.exitLineMicro();
    }

    /**
     * Stops the camera directly through cameraHandler, without setting cameraStopping, then sends
     * the close-live event.
     */
    @Override
    public void closeLiveView() {
        cameraHandler.stopCamera(null);
        eventSender.sendCloseLiveEvent();
    }

    @Override
    public int getOrientation() {
        return orientation;
    }

    @Override
    public void getOutOneLinePlayer(String stopLinkUserId, int csrc) {
        BackgroundExecutor.execute(
                (()-> getOutOneLinePlayer_(stopLinkUserId, csrc)),
                "",
                "call",
                BackgroundExecutor.ThreadType.NETWORK
        );
    }

    private void getOutOneLinePlayer_(String stopLinkUserId, int csrc) {
        curState.getOutOneLinePlayer(stopLinkUserId, csrc);
    }

    /**
     * CallState is updated before the screen-share event goes out.
     */
    @Override
    public void screenShareOnOff(boolean enable) {
        CallState.getInstance().setScreenShare(enable);
        eventSender.sendScreenShareEvent(enable);
    }

    /**
     * Clamps to [leftClamp, rightClamp]. If leftClamp exceeds rightClamp, as when the window is
     * larger than the screen, the result is rightClamp: (5, 0, -10) gives -10.
     */
    private int getActualValue(int value, int leftClamp, int rightClamp) {
        if (value < leftClamp) {
            value = leftClamp;
        }
        if (value > rightClamp) {
            value = rightClamp;
        }
        return value;
    }

    /**
     * True exactly while a floating window is attached.
     */
    @Override
    public boolean isVideoFloat() {
        return this.floatVideoView != null;
    }


}
