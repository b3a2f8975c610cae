/*
 * Singleton that drives a camera preview through a voip manager and fans its video and audio
 * output out to registered listeners. Start, stop and delayed-stop requests are wrapped in
 * CameraCommand objects and serialized by doCommand and doNextCommand against cameraStatus.
 * Preview frames from the voip video callback go into a blocking queue that a dedicated
 * HandlerThread drains every 20 ms; each frame is stored as the last frame, optionally blurred,
 * and passed to listeners. Decoded frames are copied into pooled VoipImage buffers, and a
 * repeating background task delivers them while a call is active. Face-beauty settings come from
 * config, and each template's strength is parsed from an "alias=number" string.
 */
package me.torrenor.mobilecg.handler;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.SystemActions;
import me.torrenor.mobilecg.actions.interfaces.ISystemActions;
import me.torrenor.mobilecg.activity.DialogActivity;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.handler.interfaces.IAudioWindCallback;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.ICameraVoipDataCallback;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.VoipComplete;
import me.torrenor.mobilecg.model.SerializableMap;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.voip.VoipAndroid;
import me.torrenor.voip.VoipConfig;
import me.torrenor.voip.VoipImage;

/**
 * Fields here are touched from the main thread, the preview HandlerThread and BackgroundExecutor
 * tasks. The two listener lists and the buffer pool are each guarded by synchronizing on the
 * collection itself.
 */
public class CameraHandler implements ICamera {

    ActivityManager activityManager;

    /**
     * Guarded by its own monitor. Dispatch iterates a copy made by getListeners, and several
     * callbacks check size() outside the lock before copying.
     */
    private List<ICameraVoipDataCallback> listCameraListeners;
    List<IAudioWindCallback> listAudioListeners;
    Context context;
    ISystemStatus systemStatus;
    IEventSender eventSender;
    IVoipAndroidManager voipAndroidManager;
    ISystemActions systemActions;
    PowerManager powerManager;
    IConfig config;
    /**
     * Camera操作队列 start 退出后台 camera必须保证按序执行
     **/
    private List<CameraCommand> commandsQueue;
    /**
     * Last command passed to CameraCommand.doCommand. It stays set after the command finishes, and
     * doCommand asks it to cancel() when a new request arrives during a transitional state.
     */
    private CameraCommand runningCommand;

    private static CameraHandler instance_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    /**
     * Pool of reusable VoipImage buffers for decoded frames, refilled by runDecode_ after delivery
     * and by decodedImage when it drops a stale frame.
     */
    private List<VoipImage> decodeImageList = new ArrayList<VoipImage>();

    /**
     * Producer is videoCallback.previewImage; the consumer is dispatchPreviewImages on the preview
     * thread.
     */
    private BlockingQueue<VoipImage> previewImageblockingQueue = new LinkedBlockingQueue<VoipImage>();

    /**
     * Holds pooled copies of decoded frames until runDecode_ takes and delivers them.
     */
    private BlockingQueue<VoipImage> decodedImageBlockingQueue = new LinkedBlockingQueue<VoipImage>();

    private RelativeLayout previewView;// 视频显示窗口
    /**
     * Default of 2 is replaced in initCamera by config.getCpuCapacity() and is sent as
     * cpu_capacity in getPreviewParamsMap.
     */
    private int cpuLevel = 2;
    private int screenAspect = 1820;
    /**
     * State read by isActive, isRunning and isCameraOperating; the last of these decides whether
     * doCommand runs a request or queues it.
     */
    private CameraStatus cameraStatus;


    /**
     * Only the application context is kept, since the singleton outlives any activity. The command
     * queue starts empty and the status starts as stopped.
     */
    private CameraHandler(Context context) {
        cameraStatus = CameraStatus.stopped;
        commandsQueue = new ArrayList<>();
        runningCommand = null;
        this.context = context.getApplicationContext();
    }

    /**
     * Fast path without a lock; newInstance_ checks again under the class lock so init_ runs for
     * only one instance.
     */
    public static CameraHandler getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    public static synchronized CameraHandler newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new CameraHandler(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    /**
     * System services are fetched before initCamera because isSendtoBackground later relies on
     * activityManager.
     */
    private void init_() {
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        initCamera();
    }

    /**
     * Collaborators are resolved first because setUpVoip uses config and voipAndroidManager. The
     * listener lists are created before setUpVoip registers callbacks that read them. blurFrame
     * gets an empty array so the data.length check in onVideoPreviewYuv works before any blur, and
     * the preview thread must exist before startCameraInternal_ posts to mPreviewHandler.
     */
    void initCamera() {
        init();
        listCameraListeners = new ArrayList<>();
        listAudioListeners = new ArrayList<>();
        setUpVoip();
        blurFrame = new VoipImage();
        blurFrame.data = new byte[0];
        cpuLevel = config.getCpuCapacity();
        startPreivewThread();
        startDecodeThread();
    }

    private void init() {
        config = ConfigHandler.getInstance_(context);
        voipAndroidManager = VoipAndroidManager.getInstance_(context);
        systemActions = SystemActions.getInstance_(context, this);
        systemStatus = SystemStatus.getInstance_();
        eventSender = EventSender.getInstance_();
    }

    @Override
    public void setUpVoip() {
        voipAndroidManager.initVoip(config.getUpdateConfig());
        voipAndroidManager.registerVideoCallback(videoCallback);
        voipAndroidManager.registerAudioCallback(audioCallback);
    }

    /**
     * Builds front-camera parameters as strings. With the default fields this gives codec_aspect
     * "1820" and cpu_capacity from config (2 if config were never read).
     */
    private Map<String, String> getPreviewParamsMap() {
        Map<String, String> paramsMap = new HashMap<String, String>();
        paramsMap.put("camera_position", "front");
        paramsMap.put("codec_bitrate", "128");
        paramsMap.put("codec_aspect", String.valueOf(screenAspect));
        paramsMap.put("cpu_capacity", String.valueOf(cpuLevel));

        return paramsMap;
    }

    /**
     * 添加视频回调，来观察视频数据
     *
     * @param cameraListener
     */
    @Override
    public void addListener(ICameraVoipDataCallback cameraListener) {
        // The contains check keeps each listener at most once, so a listener never receives a
        // frame twice.
        synchronized (listCameraListeners) {
            if (!listCameraListeners.contains(cameraListener)) {
                listCameraListeners.add(cameraListener);
            }
        }
    }

    @Override
    public void removeListener(ICameraVoipDataCallback cameraListener) {
        synchronized (listCameraListeners) {
            listCameraListeners.remove(cameraListener);
        }
    }

    @Override
    public void addAudioListenser(IAudioWindCallback audioListener) {
        synchronized (listAudioListeners) {
            if (!listAudioListeners.contains(audioListener)) {
                listAudioListeners.add(audioListener);
            }
        }
    }

    @Override
    public void removeAudioListener(IAudioWindCallback audioListener) {
        synchronized (listAudioListeners) {
            listAudioListeners.remove(audioListener);
        }
    }

    @Override
    public void switchPreview() {
    }

    /**
     * 中途，切换美颜开关
     *
     * @param isBeautyOn
     */
    @Override
    public void switchFaceBeauty(boolean isBeautyOn) {
        Utils.debug("CameraHandler switchBeauty " + isBeautyOn);
        int index = config.getFaceBeautyTemplateIndex();
        if (isBeautyOn) {
            voipAndroidManager.setFaceBeautyMode(index);
        } else {
            voipAndroidManager.setFaceBeautyMode(0);
        }
    }

    /**
     * Copies under the lock so listener callbacks run without holding it, and listeners may add or
     * remove themselves during dispatch.
     */
    private ICameraVoipDataCallback[] getListeners() {
        synchronized (listCameraListeners) {
            return listCameraListeners.toArray(new ICameraVoipDataCallback[0]);
        }
    }

    final IAudioWindCallback[] getAudioListeners() {
        synchronized (listAudioListeners) {
            return listAudioListeners.toArray(new IAudioWindCallback[0]);
        }
    }

    /**
     * 回传原生格式Yuv
     */
    private void onVideoPreviewYuv() {

        // Reads the frame that dispatchPreviewImages stored and skips it when it is null, when no
        // listener is registered, or when its width is 0.
        systemStatus.getLastFrame(frame -> {
                    VoipImage lastFrame = (VoipImage) frame;
                    // When blur is positive, the frame is copied into blurFrame and only the copy
                    // is blurred, so the stored last frame stays sharp. Otherwise any blur buffer
                    // is released by swapping in an empty array.
                    if (lastFrame != null && listCameraListeners.size() > 0 && lastFrame.width > 0) {
                        if (blur > 0) {
                            systemStatus.copyFrame(lastFrame, blurFrame);
                            voipAndroidManager.gaussBlurImage(blurFrame, blur);
                            videoPreview(blurFrame);
                        } else {
                            if (blurFrame.data.length > 0) {
                                blurFrame.data = new byte[0];
                            }
                            videoPreview(lastFrame);
                        }
                    }

        }
        );
    }

    /**
     * The first frame after a start cancels the 3-second no-data check, so the permission prompt
     * is skipped once data flows.
     */
    private void videoPreview(VoipImage out) {
        if (!firstVideoDataReceived) {
            firstVideoDataReceived = true;
            BackgroundExecutor.cancelAll(DELAY_CHECK_NO_DATA_ID, true);
        }
        ICameraVoipDataCallback[] listeners = getListeners();
        for (ICameraVoipDataCallback listener : listeners) {
            listener.onVoipPreviewDataCallback(out);
        }
    }

    /**
     * Queues the start as a command. params reach startCameraInternal_ only through the lambda,
     * and the encoder flag is saved for startCameraOnUiThread.
     */
    @Override
    public void startCamera(final Map<String, String> params, final boolean enableVideoEncoder,
                            final boolean immediately) {
        Utils.debug("CameraHandler startCamera");
        CameraCommand command = new CameraCommand(() -> {
            Utils.debug("CameraHandler begin start camera");
            // Cancels a pending five-second delayed stop so it cannot shut down the camera that is
            // being started.
            cancelStopCamera();
            cameraStatus = CameraStatus.starting;
            isEnableVideoEncode = enableVideoEncoder;
            if (cameraStatus == CameraStatus.running) {
                // 恢复Camera切换到后台的场景
                mPreviewHandler.post(dispatchPreviewImages);
                doNextCommand();
            } else {
                // 上报改变状态 (posted: its receivers queue call events, and the command queue's lock is held here)
                UiThreadExecutor.runTask(() -> eventSender.sendCameraStatusEvent(true, true));
                // The real start is posted to the UI thread. doNextCommand runs from
                // startCameraInternal_ once the result is known, so queued commands wait until
                // then.
                startCameraInternal(params);
            }
        });

        doCommand(command);
    }

    void startCameraInternal(Map<String, String> params) {
        UiThreadExecutor.runTask(() -> startCameraInternal_(params));
    }

    /**
     * A missing camera_position, or "front", selects the front camera; any other value selects the
     * back one. tryCount rises on each attempt and resets to 0 on success.
     */
    void startCameraInternal_(Map<String, String> params) {
        int ret;
        BackgroundExecutor.cancelAll(DELAY_CHECK_NO_DATA_ID, true);
        boolean isFront = true;
        if (params != null && params.containsKey("camera_position")) {
            String status = params.get("camera_position");
            isFront = ("front".equals(status));
        }
        tryCount += 1;
        Utils.debug("CameraHandler tryCount:" + tryCount);
        ret = voipAndroidManager.startPreview(isFront);
        Utils.debug("CameraHandler startResult:" + ret);
        firstVideoDataReceived = false;

        // Results 0 and -1 both count as running: the dispatch loop starts after 20 ms and the
        // 3-second no-data check is scheduled.
        if ((ret == 0 || ret == -1)) {
            tryCount = 0;
            cameraStatus = CameraStatus.running;
            mPreviewHandler.postDelayed(dispatchPreviewImages, 20);
            delayCheckNoData();
        } else {
            // Results -2, -3 and -4 may request setting config type 1. Setting
            // DialogActivity.showCameraPermission first means this is asked at most once, until
            // showPermissionSetting_ clears the flag. Any other result just leaves the camera
            // stopped.
            if (ret == -2 || ret == -3 || ret == -4) {
                if (!DialogActivity.showCameraPermission && !CallState.getInstance().isIdle() && !systemStatus
                        .isCameraForbidden()) {
                    DialogActivity.showCameraPermission = true;
                    systemActions.getSettingConfig(1);
                }
            }
            cameraStatus = CameraStatus.stopped;
        }
        // Runs on both the success and the failure path, so a request queued during starting is
        // never stranded.
        doNextCommand();
    }

    /**
     * Scheduled under DELAY_CHECK_NO_DATA_ID with a 3000 ms delay so that videoPreview,
     * doStopCamera and a new start can cancel it by id.
     */
    void delayCheckNoData() {
        BackgroundExecutor.execute(
                () -> delayCheckNoData_(),
                DELAY_CHECK_NO_DATA_ID,
                3000,
                "",
                BackgroundExecutor.ThreadType.CALCULATION);

    }

    /**
     * Firing means no frame reached videoPreview within 3 seconds. The same guard as the
     * start-failure path applies.
     */
    void delayCheckNoData_() {
        if (!DialogActivity.showCameraPermission && !CallState.getInstance().isIdle() && !systemStatus
                .isCameraForbidden()) {
            DialogActivity.showCameraPermission = true;
            systemActions.getSettingConfig(1);
        }
    }

    void startCameraOnUiThread() {
        UiThreadExecutor.runTask(() -> startCameraOnUiThread_());
    }

    /**
     * Passes null params, which selects the front camera, and reuses the encoder flag from the
     * last start.
     */
    void startCameraOnUiThread_() {
        startCamera(null, isEnableVideoEncode, false);
    }

    @Override
    public void stopCamera(final VoipComplete callback, final boolean needToast) {
        Utils.debug("CameraHandler stop camera start cameraStatus: " + cameraStatus);
        CameraCommand command = new CameraCommand(() -> {
            Utils.debug("CameraHandler begin to stop camera");
            cameraStatus = CameraStatus.stopping;
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                doStopCamera(callback, needToast);
            } else {
                doeStopCameraInUI(callback,needToast);
            }
        });
        doCommand(command);
    }

    @Override
    public void stopCamera(VoipComplete callback) {
        stopCamera(callback,true);
    }

    void doeStopCameraInUI(VoipComplete callback,boolean needToast) {
        UiThreadExecutor.runTask(() -> doeStopCameraInUI_(callback,needToast));
    }

    void doeStopCameraInUI_(VoipComplete callback,boolean needToast) {
        doStopCamera(callback,needToast);
    }

    /**
     * Cancels the no-data check first. If the status already reads stopped, the callback completes
     * at once and the queue advances without touching voip.
     */
    void doStopCamera(final VoipComplete callback,final boolean needToast) {
        BackgroundExecutor.cancelAll(DELAY_CHECK_NO_DATA_ID, true);
        if (cameraStatus == CameraStatus.stopped) {
            if (callback != null) {
                callback.onComplete();
            }
            Utils.debug("CameraHandler stopping||stopped");
            doNextCommand();
            return;
        }
        // 上报改变状态 (posted, as on start)
        UiThreadExecutor.runTask(() -> eventSender.sendCameraStatusEvent(false, needToast));
        // Both outcomes set stopped and call doNextCommand, so a failed stop still releases the
        // queue.
        VoipComplete stopComplete = new VoipComplete() {
            @Override
            public void onComplete() {
                cameraStatus = CameraStatus.stopped;
                if (callback != null) {
                    callback.onComplete();
                }
                Utils.debug("CameraHandler stop complete");
                doNextCommand();
            }

            @Override
            public void onError(int errorCode) {
                cameraStatus = CameraStatus.stopped;
                if (null != callback) {
                    callback.onError(errorCode);
                }
                doNextCommand();
            }
        };
        // Removing the dispatch callback stops the preview loop from reposting itself.
        voipAndroidManager.stopPreview(stopComplete);
        mPreviewHandler.removeCallbacks(dispatchPreviewImages);
    }

    /**
     * 记录屏幕比例，并重新设置美颜参数
     *
     * @param screenAspect
     */
    @Override
    public void setScreen(int screenAspect) {
        this.screenAspect = screenAspect;
        Utils.debugFormat("CameraHandler onVideoPreviewYuv: screenAspect=%d", screenAspect);
        // 有些参数可以在任何时候调用到voip中
        setFaceBeautyParams();
    }

    /**
     * 美颜部分
     */
    private void setFaceBeautyParams() {
        if (!isBeautyOn()) {
            return;
        }
        int light = config.getFaceBeautyLightLevel();
        int color = config.getFaceBeautyColorLevel();
        int epo = config.getFaceBeautyEpoLevel();
        int index = config.getFaceBeautyTemplateIndex();

        int strength = getBeautyTemplateStrength(index);

        // 原图模式需要特殊处理--模板效果强度无效
        boolean isDefault = (index == 1);
        // Only template 1 passes the configured color; every other template passes -1. For
        // example, index 1 yields (color, light) and index 3 yields (-1, light).
        setFaceBeautyColorAndLight(isDefault ? color : -1, light);
        setFaceBeautySmooth(epo);
        setFaceBeautyTemplate(index, strength);
    }

    /**
     * Finds the position of index in the template index array and returns the alias at the same
     * position of the alias array, so the two resource arrays must stay aligned. An index that is
     * not found falls back to position 0.
     */
    private String getTemplateAlias(int index) {
        int[] indexs = context.getResources().getIntArray(R.array.solrofen_beauty_template_indexs);
        int rst = 0;
        for (int i = 0; i < indexs.length; i++) {
            if (indexs[i] == index) {
                rst = i;
                break;
            }
        }
        String[] alias = context.getResources().getStringArray(R.array.solrofen_beauty_template_alias);

        return alias[rst];
    }

    /**
     * 根据模板返回该模板效果强度
     */
    @SuppressLint("UseSparseArrays")
    @Override
    public int getBeautyTemplateStrength(int index) {
        int strength = 0;
        String alias = getTemplateAlias(index);
        String str = config.getFaceBeautyTemplateValue();
        if (!Utils.isNull(str) && str.length() >= 2) {
            // For a config string such as "alias=90", the alias alias yields 90. When the alias is
            // not found, template 1 gets 125 and any other template gets 86.
            Pattern pattern = Pattern.compile(alias + "=(\\d+)");
            Matcher matcher = pattern.matcher(str);
            if (matcher.find()) {
                strength = Integer.parseInt(matcher.group(1));
            } else {
                strength = index == 1 ? 125 : 86;
            }
        } else {
            // A null string, or one shorter than 2 characters, gives 86 whatever the template.
            strength = 86; // 默认效果
        }
        return strength;
    }

    @SuppressLint("UseSparseArrays")
    @Override
    public Map<String, Integer> getBeautyTemplateMap() {

        Map<String, Integer> map = new HashMap<>();

        String str = config.getFaceBeautyTemplateValue();
        if (!Utils.isNull(str) && str.length() >= 2) {
            Pattern pattern = Pattern.compile("([a-z]+)=(\\d+)");
            Matcher matcher = pattern.matcher(str);
            while (matcher.find()) {
                map.put(matcher.group(1), Integer.valueOf(matcher.group(2)));
            }
        }

        return map;
    }

    /**
     * 是否启动
     */
    @Override
    public boolean isActive() {
        return cameraStatus == CameraStatus.running || cameraStatus == CameraStatus.starting;
    }

    @Override
    public boolean isBeautyOn() {
        return config.isFaceBeautyEnable();
    }

    @Override
    public void setFaceBeautyColorAndLight(int color, int light) {
        voipAndroidManager.setFaceBeautyLightAndColor(light, color);
    }

    @Override
    public void setFaceBeautySmooth(int epo) {
        voipAndroidManager.setFaceBeautyStrength(epo);
    }

    @Override
    public void setFaceBeautyTemplate(int index, int strength) {
        Utils.debugFormat("CameraHandler setFaceBeautyTemplate :%d %d ", index, strength);
        voipAndroidManager.setFaceBeautyMode(index);
        if (index == 1)
            return;
        voipAndroidManager.setFaceBeautyTemplateStrength(strength);
    }

    /**
     * Fans voip audio events out to audio listeners. The size checks avoid building a copy when
     * nobody listens.
     */
    private VoipAndroid.AudioCallback audioCallback = new VoipAndroid.AudioCallback() {
        @Override
        public void audioIsWind(boolean isWind) {
            if (listAudioListeners.size() > 0) {
                IAudioWindCallback[] listeners = getAudioListeners();
                for (IAudioWindCallback listener : listeners) {
                    listener.audioIsWind(isWind);
                }
            }
        }


        @Override
        public void audioDB(int dB) {
            if (listAudioListeners.size() > 0) {
                IAudioWindCallback[] listeners = getAudioListeners();
                for (IAudioWindCallback listener : listeners) {
                    listener.audioDB(dB);
                }
            }
        }

        @Override
        public void remoteAudioChanged(boolean enable) {

        }

        @Override
        public void audioNotification(int code) {
            Utils.debug("CameraHandler audioNotification code " + code);
            processAudioNotification(code);
        }

        // Moves listener dispatch off the voip callback thread onto a calculation thread.
        void processAudioNotification(int code) {
            BackgroundExecutor.execute(
                    () -> processAudioNotification_(code),
                    BackgroundExecutor.ThreadType.CALCULATION);
        }

        void processAudioNotification_(int code) {
            if (listAudioListeners.size() > 0) {
                IAudioWindCallback[] listeners = getAudioListeners();
                for (IAudioWindCallback listener : listeners) {
                    listener.audioNotification(code);
                }
            }
            // Codes -4 and -2 also request setting config type 2, after listeners have been told.
            if (code == -4 || code == -2) {
                systemActions.getSettingConfig(2);
            }

        }
    };

    /**
     * Posts to the UI thread because an activity is started.
     */
    public void showPermissionSetting(int requestType, String actionType, Map<String, String> extras) {
        UiThreadExecutor.runTask(() -> showPermissionSetting_(requestType, actionType, extras));
    }

    /**
     * With both actionType and extras present, DialogActivity is started. FLAG_ACTIVITY_NEW_TASK
     * is required because the context is an application context. Otherwise the flag is cleared so
     * a later failure can prompt again.
     */
    void showPermissionSetting_(int requestType, String actionType, Map<String, String> extras) {
        if (null != actionType && null != extras) {
            Intent intent = new Intent(context, DialogActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            SerializableMap map = new SerializableMap();
            map.setMap(extras);
            bundle.putInt("dialog_type", requestType);
            bundle.putSerializable("dialog_content", map);
            intent.putExtras(bundle);
            context.startActivity(intent);
            if (requestType == 1) {
                DialogActivity.showCameraPermission = true;
            }
        } else {
            Utils.debug("CameraHandler PermissionSetting config get Fail");
            DialogActivity.showCameraPermission = false;
        }
    }

    @Override
    public void delayStopCamera() {
        Utils.debug("CameraHandler delayStopCamera");
        CameraCommand command = new CameraCommand(() -> {
            cameraStatus = CameraStatus.delayStopping;
            BackgroundExecutor.cancelAll("delay_stop_camera", true);
            stopCameraAfter5s();

        }) {
            // Unlike the default, this command agrees to be cancelled. A request that arrives
            // during delayStopping therefore cancels the pending stop and runs at once instead of
            // queuing.
            @Override
            boolean cancel() {
                BackgroundExecutor.cancelAll("delay_stop_camera", true);
                return true;
            }
        };
        doCommand(command);

    }

    /**
     * Clearing first keeps only the newest request. For example, with start, stop and start issued
     * while starting, the first runs and the third replaces the queued second. Monitors are
     * reentrant, so doNextCommand calls made on the same thread inside a command do not deadlock.
     */
    private void doCommand(CameraCommand command) {
        synchronized (commandsQueue) {
            // 保证只执行队列最后一个Command
            commandsQueue.clear();
            // Queues the command only when the camera is in a transitional state and the running
            // command refuses to cancel. Otherwise the command runs on the caller's thread while
            // the lock is held.
            if ((isCameraOperating() && !runningCommand.cancel())) {
                Utils.debug("CameraHandler command add to queue");
                commandsQueue.add(command);
            } else {
                Utils.debug("CameraHandler run command");
                command.doCommand();
            }
        }
    }

    /**
     * Runs at most one pending command; it is called at the end of every start and stop path.
     */
    private void doNextCommand() {
        synchronized (commandsQueue) {
            if (commandsQueue.size() > 0) {
                commandsQueue.remove(0).doCommand();
            }
        }
    }

    /**
     * Uses the same id that cancelStopCamera, handleVideoPauseDelay_ and the delayed-stop command
     * cancel.
     */
    void stopCameraAfter5s() {
        BackgroundExecutor.execute(
                () -> stopCameraAfter5s_(),
                "delay_stop_camera",
                5000L,
                "",
                BackgroundExecutor.ThreadType.CALCULATION
        );
    }
    void stopCameraAfter5s_(){
        Utils.debug("CameraHandler doStopCamera");
        stopCamera(null);
    }

    /**
     * Drops the blur copy so its memory is released until blur is used again.
     */
    public void resetBlurFrame() {
        blurFrame.data = new byte[0];
    }

    @Override
    public void cancelStopCamera() {
        Utils.debug("CameraHandler cancelStopCamera");
        BackgroundExecutor.cancelAll("delay_stop_camera", true);
    }

    /**
     * Returns true when the base activity of the first task returned by getRunningTasks belongs to
     * another package.
     */
    private boolean isSendtoBackground() {
        List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
        return !tasks.get(0).baseActivity.getPackageName().equals(context.getPackageName());
    }

    private VoipImage blurFrame;

    /**
     * 退出后台
     */
    @Override
    public void handleVideoPause() {

        if (isSendtoBackground()) {
            Utils.debug("CameraHandler handleVideoPause isAppForground false");
            stopCamera(null);
        } else {
            Utils.debug("CameraHandler handleVideoPause isAppForground true");
            checkFroegroundCount = 0;
            handleVideoPauseDelay();
            delayStopCamera();

        }
    }

    void handleVideoPauseDelay() {
        BackgroundExecutor.execute(() -> handleVideoPauseDelay_(), 100, BackgroundExecutor.ThreadType.CALCULATION);
    }

    /**
     * Each check counts up from the reset to 0. If the app is no longer in the foreground, the
     * five-second stop is cancelled and the camera stops now. Polling stops once 10 checks at 100
     * ms have run, about one second, and the delayed stop then stays in charge.
     */
    void handleVideoPauseDelay_() {
        checkFroegroundCount++;
        if (!Utils.isAppForground(context)) {
            Utils.debug("CameraHandler handleVideoPauseDelay isAppForground false");
            BackgroundExecutor.cancelAll("delay_stop_camera", true);
            stopCamera(null);
        } else {
            Utils.debug("CameraHandler handleVideoPauseDelay isAppForground true");
            if (checkFroegroundCount < 10) {
                handleVideoPauseDelay();
            }
        }
    }

    /**
     * Strength passed to gaussBlurImage; blurring happens only when the value is positive.
     */
    private int blur = 0;
    private boolean firstVideoDataReceived = false;
    private static final int MAX_TRY_COUNT = 3; // 最大尝试次数为3次
    private static final int CAMERA_START_DELAY = 4000; // camera启动失败再次尝试的时间为4s
    private static final String DELAY_CHECK_NO_DATA_ID = "delayCheckNoData";
    /**
     * Consecutive start attempts, reset to 0 by a successful start.
     */
    private int tryCount = 0;
    /**
     * Encoder flag from the last startCamera, reused by startCameraOnUiThread.
     */
    private boolean isEnableVideoEncode = false;

    /**
     * 视频回调
     */
    private VoipAndroid.VideoCallback videoCallback = new VoipAndroid.VideoCallback() {
        @Override
        public void previewImage(VoipImage image) {

            // When more than 2 frames are waiting, all of them are dropped before the new one is
            // added. For example, 3 queued frames become just the new one, so the dispatcher lags
            // by at most a few frames.
            if (previewImageblockingQueue.size() > 2) {
                try {
                    Utils.debug("CameraHandler PreviewImage exceed the max count " + IMAGE_BUFFER_SIZE
                            + " currentsize: "
                            + previewImageblockingQueue.size());
                    previewImageblockingQueue.clear();
                } catch (Exception e) {

                }
            }
            previewImageblockingQueue.add(image);

        }

        @Override
        public void decodedImage(VoipImage image) {

            // When more than 2 decoded frames are waiting, the oldest is taken back into the pool
            // to bound latency and buffer count.
            if (decodedImageBlockingQueue.size() > 2) {
                try {
                    synchronized (decodeImageList) {
                        decodeImageList.add(decodedImageBlockingQueue.take());
                    }
                } catch (Exception e) {
                }
            }

            VoipImage bufferedVoipImage;
            // The incoming image is copied into a pooled buffer, and the copy is queued only when
            // camera listeners exist.
            bufferedVoipImage = getDecodeVoipImage();
            systemStatus.copyFrame(image, bufferedVoipImage);
            if (listCameraListeners.size() > 0) {
                decodedImageBlockingQueue.add(bufferedVoipImage);
            }
        }

        @Override
        public void remoteVideoChanged(boolean enable) {
            // Forwarded to camera listeners straight away, on the voip callback's thread.
            ICameraVoipDataCallback[] listeners = CameraHandler.this.getListeners();
            for (ICameraVoipDataCallback listener : listeners) {
                listener.remoteVideoChanged(enable);
            }
        }

        @Override
        public void localVideoChanged(boolean enable) {

        }
    };

    private static final int MSG_START_BLUR = 500;
    private static final int DELAY_START_BLUR = 5000;
    /**
     * Built with the Handler(Callback) constructor, so it uses the looper of the thread that
     * constructs the singleton. MSG_START_BLUR turns beauty off and stops the camera. Returning
     * false lets Handler.handleMessage also run.
     */
    private Handler mHander = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_BLUR:
                    Utils.debug("CameraHandler handler " + "openGaussBlur "
                            + this.getClass().getSimpleName());
                    switchFaceBeauty(false);
                    stopCamera(null);
                    break;

                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Number of 100 ms foreground checks made since handleVideoPause reset it.
     */
    private int checkFroegroundCount = 0;
    /**
     * Keeps the decode loop rescheduling itself; stopCall clears it.
     */
    private boolean calling = false;

    /**
     * 开始一个通话session
     */
    @Override
    public void startCall() {
        // calling is set before the first schedule so that runDecode_ reschedules itself.
        calling = true;
        runDecode();

    }

    /**
     * 结束一个通话session
     */
    @Override
    public void stopCall() {
        // Cancels the pending decode task; clearing calling ends a loop that is mid-iteration
        // after its current frame.
        BackgroundExecutor.cancelAll("decode_mission", true);
        calling = false;
    }

    void runDecode() {
        // Scheduled under the "decode_mission" id with a 20 ms delay so that stopCall can cancel
        // it.
        BackgroundExecutor.execute(
                () -> runDecode_(),
                "decode_mission",
                20,
                "",
                BackgroundExecutor.ThreadType.CALCULATION);
    }

    /**
     * Blocks until a decoded frame arrives, delivers it, then returns its buffer to the pool. If
     * take is interrupted, image stays null and delivery is skipped.
     */
    void runDecode_() {
        VoipImage image = null;
        try {
            image = decodedImageBlockingQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (image != null) {
            ICameraVoipDataCallback[] listeners = CameraHandler.this.getListeners();
            for (ICameraVoipDataCallback listener : listeners) {
                listener.onVoipDecodedDataCallback(image);
            }
            synchronized (decodeImageList) {
                decodeImageList.add(image);
            }

        }

        // Reschedules 20 ms later only while a call is active.
        if (calling) {
            runDecode();
        }
    }

    private Handler mPreviewHandler = null;
    private HandlerThread mPreviewThread = null;

    private Handler mDecoderHandler = null;
    private HandlerThread mDecoderThread = null;

    private static final int PERIOD_TIME = 20;
    private static final int IMAGE_BUFFER_SIZE = 2;

    /**
     * A max-priority HandlerThread whose looper backs mPreviewHandler, so dispatchPreviewImages
     * blocks this thread rather than the main thread.
     */
    private void startPreivewThread() {
        mPreviewThread = new HandlerThread("PreviewThread");
        mPreviewThread.setPriority(Thread.MAX_PRIORITY);
        mPreviewThread.start();
        mPreviewHandler = new Handler(mPreviewThread.getLooper());
    }

    private void stopPreviewThread() {
        mPreviewThread.quit();
        mPreviewThread = null;
    }

    private void startDecodeThread() {
        mDecoderThread = new HandlerThread("DecodedThread");
        mDecoderThread.setPriority(Thread.MAX_PRIORITY);
        mDecoderThread.start();
        mDecoderHandler = new Handler(mDecoderThread.getLooper());
    }

    private void stopDecodeThread() {
        mDecoderThread.quit();
        mDecoderThread = null;
    }

    /**
     * Blocks the preview thread until a frame arrives. It sets rotation from the voip config
     * according to front or back camera, then stores the frame where onVideoPreviewYuv reads it.
     */
    private Runnable dispatchPreviewImages = new Runnable() {
        @Override
        public void run() {

            VoipImage image = null;
            try {
                image = previewImageblockingQueue.take();
            } catch (InterruptedException e) {

                e.printStackTrace();
            }
            if (image != null) {
                VoipConfig config = voipAndroidManager.getConfig();
                if (config != null) {
                    image.rotation = image.isFrontCamera ? config.videoAngle : config.videoAngleBack; // 解决前后摄像头视频的角度不同的问题
                }
                systemStatus.setLastFrame(image);

                CameraHandler.this.onVideoPreviewYuv();

                // Reposts itself every PERIOD_TIME ms only after a frame is handled, so an
                // interrupted take ends the loop until a start posts it again.
                mPreviewHandler.postDelayed(dispatchPreviewImages, PERIOD_TIME);
            }

        }
    };

    @Override
    public void resume() {

    }

    @Override
    public void pause() {

    }

    @Override
    public boolean isRunning() {
        // Unlike isActive, this includes delayStopping, so the camera still reports running during
        // the five-second wait.
        return cameraStatus.equals(CameraStatus.running) || cameraStatus.equals(CameraStatus.delayStopping) || cameraStatus.equals(CameraStatus.starting);
    }
    
    /**
     * Transitional states; while one holds, doCommand queues new requests unless the running
     * command cancels.
     */
    private boolean isCameraOperating(){
        Utils.debug("CameraHandler status:"+cameraStatus);
        return (cameraStatus == CameraStatus.starting || cameraStatus == CameraStatus.stopping || cameraStatus == CameraStatus.delayStopping);
    }

    /**
     * Non-static inner class so doCommand can record itself in runningCommand before its runnable
     * runs. The default cancel() returns false, meaning the command cannot be preempted.
     */
    class CameraCommand {

        Runnable runnable;

        public CameraCommand(Runnable runnable) {
            this.runnable = runnable;
        }

        void doCommand() {
            runningCommand = this;
            runnable.run();
        }

        boolean cancel() {
            return false;
        }
    }

    public enum CameraStatus {
        starting, // 启动中
        running, // camera 运作中
        pause, // camera 暂停中
        stopping, // camera停止关闭中
        stopped, // camera 已停止关闭
        delayStopping, // 延时关闭中
    }

    public CameraStatus getCameraStatus() {
        return cameraStatus;
    }

    /**
     * Changes what isCameraOperating sees without going through the command queue, so it decides
     * whether the next doCommand runs or queues.
     */
    public void setCameraStatus(CameraStatus cameraStatus) {
        this.cameraStatus = cameraStatus;
    }

    /**
     * Reuses the oldest pooled buffer, or returns a new image with an empty data array when the
     * pool is empty.
     */
    private VoipImage getDecodeVoipImage() {
        synchronized (decodeImageList) {
            if (decodeImageList.size() == 0) {
                VoipImage img = new VoipImage();
                img.data = new byte[0];
                return img;
            }
            return decodeImageList.remove(0);
        }
    }
}
