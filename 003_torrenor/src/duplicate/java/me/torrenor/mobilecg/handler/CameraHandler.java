/*
 * Runs the camera preview and the decoding of remote video for a call, and passes frames and audio
 * events to registered listeners. A single instance, built through getInstance_, takes its
 * collaborators from other singletons and registers video and audio callbacks with the voip
 * manager. Preview frames go into a queue, and a high-priority HandlerThread drains that queue
 * every 20 ms into listeners. Decoded frames go into a second queue that a background task drains
 * only while a call is active. Start, stop and delayed-stop requests go through a command queue,
 * guarded by cameraStatus, so that only one camera transition runs at a time.
 */
package me.torrenor.mobilecg.handler;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ComponentName;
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
import me.torrenor.mobilecg.call.CallService;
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

public class CameraHandler implements ICamera {
    /**
     * Lifecycle of the camera. starting, stopping and delayStopping count as "operating" and make
     * new commands wait. running is set only after the preview starts successfully.
     */
    public enum CameraStatus {
        starting, running, pause, stopping, stopped, delayStopping
    }

    Context context;
    IConfig config;
    IVoipAndroidManager voipAndroidManager;
    ISystemActions systemActions;
    ISystemStatus systemStatus;
    IEventSender eventSender;

    PowerManager powerManager;
    ActivityManager activityManager;


    /**
     * Registered listeners, created in initCamera before the voip callbacks that read them are
     * registered. All mutation and snapshotting happen while holding the list itself.
     */
    private List<ICameraVoipDataCallback> listCameraListeners;
    List<IAudioWindCallback> listAudioListeners;
    private RelativeLayout previewView;
    /**
     * Default value only. initCamera replaces it with config.getCpuCapacity().
     */
    private int cpuLevel = 2;
    /**
     * Aspect value sent as "codec_aspect". setScreen overwrites it.
     */
    private int screenAspect = 1820;


    @Override
    public void setUpVoip() {
        // Must come after init(), because config and voipAndroidManager are set there. The two
        // callbacks are instance fields initialised during construction, so they are non-null by
        // the time init_ calls this.
        voipAndroidManager.initVoip(config.getUpdateConfig());
        voipAndroidManager.registerVideoCallback(videoCallback);
        voipAndroidManager.registerAudioCallback(audioCallback);
    }


    /**
     * Builds a front-camera preview parameter set with bitrate "128". Aspect and cpu capacity are
     * read from the fields when the method is called, so they reflect the latest setScreen and the
     * config value read at init.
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
     * Order matters: collaborators first, then the listener lists that the callbacks read, then
     * callback registration, then the two worker threads.
     */
    void initCamera() {
        init();
        listCameraListeners = new ArrayList<ICameraVoipDataCallback>();
        listAudioListeners = new ArrayList<IAudioWindCallback>();
        setUpVoip();
        blurFrame = new VoipImage();
        blurFrame.data = new byte[0];
        cpuLevel = config.getCpuCapacity();
        startPreivewThread();
        startDecodeThread();
    }

    /**
     * Fills every collaborator field from its singleton. Each later method assumes this has run,
     * and init_ calls it through initCamera.
     */
    private void init() {
        config = ConfigHandler.getInstance_(context);
        voipAndroidManager = VoipAndroidManager.getInstance_(context);
        systemActions = SystemActions.getInstance_(context, this);
        systemStatus = SystemStatus.getInstance_();
        eventSender = EventSender.getInstance_();
    }

    /**
     * 添加Camera监听器
     *
     * @param cameraListener
     */
    @Override
    public void addListener(ICameraVoipDataCallback cameraListener) {
        // Duplicates are ignored, so a listener added twice is still called only once per frame.
        synchronized (listCameraListeners) {
            if (!listCameraListeners.contains(cameraListener))
                listCameraListeners.add(cameraListener);
        }
    }

    /**
     * 删除Camera监听器
     *
     * @param cameraListener
     */
    @Override
    public void removeListener(ICameraVoipDataCallback cameraListener) {
        synchronized (listCameraListeners) {
            listCameraListeners.remove(cameraListener);
        }
    }

    @Override
    public void addAudioListenser(IAudioWindCallback audioListener) {
        synchronized (listAudioListeners) {
            if (!listAudioListeners.contains(audioListener))
                listAudioListeners.add(audioListener);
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


    @Override
    public void switchFaceBeauty(boolean isBeautyOn) {
        Utils.debug("CameraHandler switchBeauty " + isBeautyOn);
        // Turning beauty on uses the configured template index. Turning it off sends mode 0.
        int index = config.getFaceBeautyTemplateIndex();
        if (isBeautyOn) {
            voipAndroidManager.setFaceBeautyMode(index);
        } else {
            voipAndroidManager.setFaceBeautyMode(0);
        }
    }

    /**
     * 获取视频监听器的副本
     *
     * @return
     */
    private ICameraVoipDataCallback[] getListeners() {
        // Returns an array copy taken under the lock, so callbacks can run without holding it, and
        // listeners may add or remove themselves during dispatch.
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
     * Runs on the preview thread after each dequeued frame. It skips delivery when there is no
     * frame, no camera listener, or a zero width.
     */
    private void onVideoPreviewYuv() {
        systemStatus.getLastFrame(lastFrame -> {
            if (lastFrame != null && listCameraListeners.size() > 0
                    && lastFrame.width > 0) {
                // With a positive blur, the last frame is copied into the reused blurFrame and
                // blurred in place, and the copy is delivered so the stored frame stays unblurred.
                if (blur > 0) {
                    systemStatus.copyFrame(lastFrame, blurFrame);
                    voipAndroidManager.gaussBlurImage(blurFrame, blur);
                    videoPreview(blurFrame);
                } else {
                    // When not blurring, any buffer left from earlier blurring is released by
                    // swapping in an empty array.
                    if (blurFrame.data.length > 0) {
                        blurFrame.data = new byte[0];
                    }
                    videoPreview(lastFrame);
                }

            }
        });
    }


    /**
     * The first delivered frame after a start cancels the 3-second no-data check, so the
     * permission prompt appears only when no frame arrives in time.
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


    @Override
    public void startCamera(final Map<String, String> params, final boolean enableVideoEncoder,
                            final boolean immediately) {
        Utils.debug("CameraHandler startCamera");
        // Runs through doCommand. It cancels any pending delayed stop, marks the camera as
        // starting (which blocks other commands), reports the camera as on, and hands the start to
        // the UI thread. The command queue moves on only when startCameraInternal_ finishes.
        CameraCommand command = new CameraCommand(() -> {
            Utils.debug("CameraHandler begin start camera");
            cancelStopCamera();
            cameraStatus = CameraStatus.starting;
            isEnableVideoEncode = enableVideoEncoder;
            if (cameraStatus == CameraStatus.running) {
                mPreviewHandler.post(dispatchPreviewImages);
                doNextCommand();
            } else {
                eventSender.sendCameraStatusEvent(true,
                        true);
                startCameraInternal(params);
            }
        });
        doCommand(command);

    }

    private static final int MAX_TRY_COUNT = 3;
    private static final int CAMERA_START_DELAY = 4000;
    private int tryCount = 0;


    /**
     * Posts the real start to the UI thread. startCameraInternal_ always calls doNextCommand at
     * its end.
     */
    void startCameraInternal(Map<String, String> params) {
        UiThreadExecutor.runTask(() -> startCameraInternal_(params));
    }


    private boolean isEnableVideoEncode = false;

    /**
     * Defaults to the front camera. Only an explicit "camera_position" other than "front" selects
     * the back camera, and a null map keeps the front.
     */
    void startCameraInternal_(Map<String, String> params) {

        BackgroundExecutor.cancelAll(DELAY_CHECK_NO_DATA_ID, true);
        boolean isFront = true;
        if (params != null && params.containsKey("camera_position")) {
            isFront = "front".equals(params
                    .get("camera_position"));
        }
        // tryCount counts consecutive starts that did not return 0 or -1, and a success resets it.
        tryCount++;
        Utils.debug("CameraHandler tryCount:" + tryCount);
        int startResult = voipAndroidManager.startPreview(isFront
        );
        Utils.debug("CameraHandler startResult:" + startResult);
        firstVideoDataReceived = false;

        // Both 0 and -1 are treated as success. The first frame dispatch is posted PERIOD_TIME (20
        // ms) later, and the 3-second no-data watchdog is armed.
        if (startResult == 0 || startResult == -1) {
            tryCount = 0;
            cameraStatus = CameraStatus.running;
            mPreviewHandler.postDelayed(dispatchPreviewImages, PERIOD_TIME);
            delayCheckNoData();
        } else {
            // For -2, -3 or -4, a permission prompt is requested once. The showCameraPermission
            // flag is set first, so repeated failures during the same call don't prompt again. No
            // prompt is requested when the call state is idle or the camera is forbidden.
            if ((startResult == -2 || startResult == -3 || startResult == -4)
                    && !DialogActivity.showCameraPermission
                    && !CallState.getInstance().isIdle()
                    && !systemStatus.isCameraForbidden()) {
                DialogActivity.showCameraPermission = true;
                systemActions
                        .getSettingConfig(1);
            }
            // Any other result leaves the camera stopped, so isCameraOperating becomes false and
            // the next command can run.
            cameraStatus = CameraStatus.stopped;
        }
        // Releases the command queue whether the start succeeded or failed.
        doNextCommand();

    }

    private static final String DELAY_CHECK_NO_DATA_ID = "delayCheckNoData";
    private static final int MSG_START_BLUR = 500;
    private static final int DELAY_START_BLUR = 5000;
    private VoipImage blurFrame;
    private int blur = 0;
    private boolean firstVideoDataReceived = false;

    /**
     * Schedules delayCheckNoData_ after 3000 ms under DELAY_CHECK_NO_DATA_ID. That id lets the
     * first frame, a new start or a stop cancel it.
     */
    void delayCheckNoData() {
        BackgroundExecutor.execute(() -> delayCheckNoData_(),
                DELAY_CHECK_NO_DATA_ID, 3000L, "",
                BackgroundExecutor.ThreadType.CALCULATION);
    }


    /**
     * Fires only if no frame cancelled it. It uses the same once-per-flag, non-idle, not-forbidden
     * guard as a failed start before requesting the camera permission settings (type 1).
     */
    void delayCheckNoData_() {
        if (!DialogActivity.showCameraPermission
                && !CallState.getInstance().isIdle()
                && !systemStatus.isCameraForbidden()) {
            DialogActivity.showCameraPermission = true;
            systemActions
                    .getSettingConfig(1);
        }
    }

    void startCameraOnUiThread() {
        UiThreadExecutor.runTask(() -> startCameraOnUiThread_());
    }


    /**
     * Restarts with default parameters (front camera), keeping the encoder flag from the last
     * start.
     */
    void startCameraOnUiThread_() {
        startCamera(null, isEnableVideoEncode, false
        );
    }


    @Override
    public void stopCamera(final VoipComplete callback, final boolean needToast) {

        Utils.debug("CameraHandler stop camera start cameraStatus: " + cameraStatus);

        // The stop command marks the camera as stopping before the actual stop. doStopCamera must
        // run on the main thread, so it is called directly there and posted otherwise.
        CameraCommand stopCommand = new CameraCommand(() -> {
            Utils.debug("CameraHandler begin to stop camera");
            cameraStatus = CameraStatus.stopping;
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                doStopCamera(callback, needToast);
            } else {
                doeStopCameraInUI(callback, needToast);
            }
        });
        doCommand(stopCommand);
    }

    @Override
    public void stopCamera(final VoipComplete callback) {
        stopCamera(callback, true);
    }

    /**
     * Posts doStopCamera to the UI thread. The command queue stays blocked (status stopping) until
     * the voip stop callback calls doNextCommand.
     */
    void doeStopCameraInUI(VoipComplete callback, boolean needToast) {
        UiThreadExecutor.runTask(() -> doeStopCameraInUI_(callback, needToast));
    }


    void doeStopCameraInUI_(VoipComplete callback, boolean needToast) {
        doStopCamera(callback, needToast);
    }


    /**
     * Cancels the no-data watchdog first, so a stop during startup doesn't trigger a permission
     * prompt.
     */
    void doStopCamera(final VoipComplete callback, final boolean needToast) {
        BackgroundExecutor.cancelAll(DELAY_CHECK_NO_DATA_ID, true);
        // When the status is already stopped, it completes the caller's callback at once and
        // releases the queue without touching the voip layer.
        if (cameraStatus == CameraStatus.stopped) {
            if (callback != null)
                callback.onComplete();
            Utils.debug("CameraHandler stopping||stopped");
            doNextCommand();
            return;
        }
        // Reports the camera as off, with or without a toast according to needToast.
        eventSender.sendCameraStatusEvent(false, needToast);
        // Both outcomes set stopped before notifying the caller and advancing the queue, so a
        // queued start sees a non-operating camera.
        voipAndroidManager.stopPreview(new VoipComplete() {

            @Override
            public void onError(int errorCode) {
                cameraStatus = CameraStatus.stopped;
                if (null != callback) {
                    callback.onError(errorCode);
                }
                doNextCommand();

            }

            @Override
            public void onComplete() {
                cameraStatus = CameraStatus.stopped;
                if (callback != null)
                    callback.onComplete();
                Utils.debug("CameraHandler stop complete");
                doNextCommand();
            }
        });
        // Removes a pending preview-dispatch post. A dispatch already blocked in take() is not
        // affected by this.
        mPreviewHandler.removeCallbacks(dispatchPreviewImages);
    }

    @Override
    public void setScreen(int screenAspect) {
        this.screenAspect = screenAspect;
        Utils.debugFormat("CameraHandler onVideoPreviewYuv: screenAspect=%d", screenAspect);
        setFaceBeautyParams();
    }

    /**
     * Applies light, colour, smoothing and template strength from config in one pass. It does
     * nothing unless beauty is enabled.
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
        // Template 1 is treated as the default. Only it uses the configured colour level, and
        // every other template sends -1 for colour.
        boolean isDefault = index == 1;
        setFaceBeautyColorAndLight(isDefault ? color : -1, light);
        setFaceBeautySmooth(epo);
        setFaceBeautyTemplate(index, strength);


    }

    /**
     * Finds the position of index in the template index array and returns the alias at the same
     * position in the alias array. An index not in the array falls back to position 0.
     */
    private String getTemplateAlias(int index) {
        int[] indexs = context.getResources().getIntArray(
                R.array.solrofen_beauty_template_indexs);
        int rst = 0;
        for (int i = 0; i < indexs.length; i++) {
            if (indexs[i] == index) {
                rst = i;
                break;
            }
        }
        String[] alias = context.getResources().getStringArray(
                R.array.solrofen_beauty_template_alias);
        return alias[rst];
    }


    @Override
    @SuppressLint("UseSparseArrays")
    public int getBeautyTemplateStrength(int index) {
        String alias = getTemplateAlias(index);
        String str = config.getFaceBeautyTemplateValue();
        // A missing value, or one shorter than 2 characters, gives the default strength 86 for any
        // template.
        if (Utils.isNull(str) || str.length() < 2) {
            return 86;
        }
        // Looks for "<alias>=<digits>" anywhere in the stored string. For a stored value such as
        // "foo=120,bar=40" and alias "bar", this returns 40. A digit run too large for an int
        // makes parseInt throw NumberFormatException.
        Pattern pattern = Pattern.compile(alias + "=(\\d+)");
        Matcher matcher = pattern.matcher(str);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group(1));
        } else {
            // When the alias is not found, template 1 defaults to 125 and every other template to
            // 86.
            if (index == 1) {
                return 125;
            } else {
                return 86;
            }
        }


    }

    @SuppressLint("UseSparseArrays")
    @Override
    public Map<String, Integer> getBeautyTemplateMap() {
        // Parses every lowercase "name=digits" pair. "a=1,b=2" gives {a=1, b=2}, and a repeated
        // name keeps its last value. A short or missing string gives an empty map.
        Map<String, Integer> map = new HashMap<>();
        String str = config.getFaceBeautyTemplateValue();
        if (Utils.isNull(str) || str.length() < 2) {
            return map;
        }
        Pattern pattern = Pattern.compile("([a-z]+)=(\\d+)");
        Matcher matcher = pattern.matcher(str);
        while (matcher.find()) {
            map.put(matcher.group(1), Integer.valueOf(matcher.group(2)));
        }
        return map;
    }

    @Override
    public boolean isActive() {
        // Unlike isRunning, this excludes delayStopping, so a camera waiting out its 5-second stop
        // counts as inactive here.
        return cameraStatus == CameraStatus.running
                || cameraStatus == CameraStatus.starting;
    }

    @Override
    public boolean isBeautyOn() {
        return config.isFaceBeautyEnable();
    }

    @Override
    public void setFaceBeautyColorAndLight(int color, int light) {
        voipAndroidManager.setFaceBeautyLightAndColor(light,
                color);
    }

    @Override
    public void setFaceBeautySmooth(int epo) {
        voipAndroidManager.setFaceBeautyStrength(epo);
    }

    @Override
    public void setFaceBeautyTemplate(int index, int strength) {
        Utils.debugFormat("CameraHandler setFaceBeautyTemplate :%d %d ", index, strength);
        // The mode is always set. Template 1 skips the strength call, so its strength from
        // getBeautyTemplateStrength is not applied.
        voipAndroidManager.setFaceBeautyMode(index);
        if (index == 1) {
            return;
        }
        voipAndroidManager.setFaceBeautyTemplateStrength(strength);
    }


    // reusable buffers for decoded images
    private List<VoipImage> decodeImageList = new ArrayList<VoipImage>();

    /**
     * previewImageblockingQueue receives frames from the voip preview callback and is drained by
     * dispatchPreviewImages. decodedImageBlockingQueue holds pooled copies of decoded frames and
     * is drained by runDecode_.
     */
    private BlockingQueue<VoipImage> previewImageblockingQueue = new LinkedBlockingQueue<>();
    private BlockingQueue<VoipImage> decodedImageBlockingQueue = new LinkedBlockingQueue<>();

    /**
     * Takes a VoipImage from the reuse pool, or creates one with an empty buffer when the pool is
     * empty. The copyFrame call that follows fills it.
     */
    private VoipImage getDecodeVoipImage() {
        synchronized (decodeImageList) {
            if (decodeImageList.size() == 0) {
                VoipImage img = new VoipImage();
                img.data = new byte[0];
                return img;
            } else {
                return decodeImageList.remove(0);
            }
        }
    }


    /**
     * Singleton slot. handler_ is bound to the main looper at construction.
     */
    private static CameraHandler instance_;
    private Handler handler_ = new Handler(Looper.getMainLooper());

    /**
     * Fast path without locking. When the instance is still null, it falls through to the
     * synchronized newInstance_, which checks again before creating.
     */
    public static CameraHandler getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    private CameraHandler(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * The application context is kept, so the singleton does not hold an Activity.
     */
    public static synchronized CameraHandler newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new CameraHandler(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    /**
     * Gets the power and activity system services before initCamera, since isSendtoBackground
     * needs activityManager.
     */
    private void init_() {
        powerManager = ((PowerManager) context.getSystemService(Context.POWER_SERVICE));
        activityManager = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        initCamera();
    }

    private VoipAndroid.VideoCallback videoCallback = new VoipAndroid.VideoCallback() {

        @Override
        public void previewImage(VoipImage image) {
            // When more than IMAGE_BUFFER_SIZE (2) frames are waiting, all of them are dropped
            // before the new one is added. Preview shows the newest frame instead of falling
            // behind: at size 3, the queue is cleared and then holds 1.
            if (previewImageblockingQueue.size() > IMAGE_BUFFER_SIZE) {
                try {
                    Utils.debug("CameraHandler PreviewImage exceed the max count "
                            + IMAGE_BUFFER_SIZE + " currentsize: " + previewImageblockingQueue.size()
                    );
                    previewImageblockingQueue.clear();
                } catch (Exception e) {
                }
            }
            previewImageblockingQueue.add(image);
        }

        @Override
        public void decodedImage(VoipImage image) {
            // When more than 2 decoded frames are waiting, the oldest is moved back into the reuse
            // pool. take() returns at once here because the queue is non-empty.
            if (decodedImageBlockingQueue.size() > IMAGE_BUFFER_SIZE) {
                try {
                    synchronized (decodeImageList) {
                        decodeImageList.add(decodedImageBlockingQueue.take());
                    }
                } catch (Exception e) {
                }
            }
            // The voip image is copied into a pooled buffer, so the queued frame does not depend
            // on the buffer the callback passed in.
            VoipImage handlerImage = getDecodeVoipImage();
            systemStatus.copyFrame(image, handlerImage);
            // Decoded frames are queued only while at least one camera listener exists.
            if (listCameraListeners.size() > 0)
                decodedImageBlockingQueue.add(handlerImage);
        }

        @Override
        public void remoteVideoChanged(boolean isEnable) {
            // Forwards the remote video on/off change to a snapshot of the camera listeners on the
            // calling thread.
            ICameraVoipDataCallback[] listeners = getListeners();
            for (ICameraVoipDataCallback listener : listeners) {
                listener.remoteVideoChanged(isEnable);
            }
        }

        @Override
        public void localVideoChanged(boolean isEnable) {

        }
    };
    private VoipAndroid.AudioCallback audioCallback = new VoipAndroid.AudioCallback() {

        @Override
        public void audioIsWind(boolean isWind) {
            if (listAudioListeners.size() > 0) {
                IAudioWindCallback[] audioCallbacks = getAudioListeners();
                for (IAudioWindCallback audioCallback : audioCallbacks) {
                    audioCallback.audioIsWind(isWind);
                }
            }

        }

        @Override
        public void audioDB(int db) {
            if (listAudioListeners.size() > 0) {
                IAudioWindCallback[] audioCallbacks = getAudioListeners();
                for (IAudioWindCallback audioCallback : audioCallbacks) {
                    audioCallback.audioDB(db);
                }
            }

        }

        @Override
        public void audioNotification(final int notification) {
            Utils.debug("CameraHandler audioNotification code "
                    + notification);
            processAudioNotification(notification);

        }

        void processAudioNotification(final int notification) {

            BackgroundExecutor.execute(() -> processAudioNotification_(notification),
                    BackgroundExecutor.ThreadType.CALCULATION);

        }

        // Runs on a background CALCULATION thread. Notification codes -4 and -2 also request the
        // settings dialog of type 2.
        void processAudioNotification_(int notification) {
            if (listAudioListeners.size() > 0) {
                IAudioWindCallback[] audioCallbacks = getAudioListeners();
                for (IAudioWindCallback audioCallback : audioCallbacks) {
                    audioCallback.audioNotification(notification);
                }
            }
            if (notification == -4 ||
                    notification == -2) {
                systemActions
                        .getSettingConfig(2);
            }
        }

        @Override
        public void remoteAudioChanged(boolean isEnable) {

        }
    };
    /**
     * Message MSG_START_BLUR turns face beauty off and stops the camera. Returning false is what
     * Handler.Callback uses to also let the Handler's own handleMessage see the message.
     */
    private Handler mHander = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_START_BLUR:
                    Utils.debug("CameraHandler handler openGaussBlur " + this.getClass().getSimpleName());
                    switchFaceBeauty(false);
                    stopCamera(null);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    private int checkFroegroundCount = 0;

    private boolean calling = false;

    /**
     * Self-rescheduling loop on the preview thread. Each run blocks until a preview frame arrives,
     * stores it as the last frame, delivers it, and posts itself again 20 ms later.
     */
    private Runnable dispatchPreviewImages = new Runnable() {

        @Override
        public void run() {
            VoipImage image = null;
            try {
                // On interrupt, image stays null and the loop is not reposted, so dispatch ends
                // until the next successful start posts it again.
                image = previewImageblockingQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (image != null) {
                VoipConfig voipConfig = voipAndroidManager.getConfig();
                if (voipConfig != null) {
                    // Rotation comes from the voip config: videoAngle for the front camera and
                    // videoAngleBack for the back one. A null config leaves the rotation
                    // unchanged.
                    image.rotation = (image.isFrontCamera ? voipConfig.videoAngle
                            : voipConfig.videoAngleBack);
                }
                systemStatus.setLastFrame(image);
                onVideoPreviewYuv();
                mPreviewHandler.postDelayed(dispatchPreviewImages, PERIOD_TIME);
            }

        }
    };

    private Handler mPreviewHandler = null;
    private HandlerThread mPreviewThread = null;

    private Handler mDecoderHandler = null;
    private HandlerThread mDecoderThread = null;

    private static final int PERIOD_TIME = 20;
    /**
     * Queue size above which incoming preview frames are flushed and the oldest decoded frame is
     * recycled.
     */
    private static final int IMAGE_BUFFER_SIZE = 2;

    /**
     * One camera transition. doCommand records it as runningCommand before running it. cancel()
     * returning false means "cannot be preempted", so new commands must queue behind it.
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

    /**
     * Holds at most one waiting command, because doCommand clears the list before adding.
     */
    private List<CameraCommand> commandsQueue = new ArrayList<CameraCommand>();
    private CameraCommand runningCommand = null;

    void showPermissionSetting(int requestType, String actionType,
                               Map<String, String> configValues) {
        UiThreadExecutor.runTask(() -> showPermissionSetting_(requestType, actionType, configValues));
    }


    void showPermissionSetting_(int requestType, String actionType,
                                Map<String, String> configValues) {
        // The dialog opens only when both actionType and configValues are present.
        if (null != actionType && null != configValues) {
            Intent intent = new Intent(context,
                    DialogActivity.class);
            // NEW_TASK is required because context is the application context, not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Bundle bundle = new Bundle();
            SerializableMap configValuesMap = new SerializableMap();
            configValuesMap.setMap(configValues);
            bundle.putInt("dialog_type", requestType);
            bundle.putSerializable("dialog_content",
                    configValuesMap);
            intent.putExtras(bundle);
            context.startActivity(intent);
            // Request type 1 (camera permission) keeps the once-only prompt flag set.
            if (requestType == 1) {
                DialogActivity.showCameraPermission = true;
            }
        } else {
            Utils.debug("CameraHandler PermissionSetting config get Fail");
            // Clearing the flag lets a later start failure or no-data check request the prompt
            // again.
            DialogActivity.showCameraPermission = false;
        }
    }

    @Override
    public void delayStopCamera() {
        Utils.debug("CameraHandler delayStopCamera");
        // Marks the camera as delayStopping, which blocks other commands, and arms a 5-second stop
        // timer under "delay_stop_camera", replacing any earlier timer.
        CameraCommand stopCommand = new CameraCommand(() -> {
            cameraStatus = CameraStatus.delayStopping;
            BackgroundExecutor.cancelAll("delay_stop_camera", true);
            stopCameraAfter5s();
        }) {
            // The only preemptible command: cancelling drops the timer and returns true, so a new
            // start or stop runs at once instead of waiting 5 seconds.
            @Override
            boolean cancel() {
                BackgroundExecutor.cancelAll("delay_stop_camera", true);
                return true;
            }
        };
        doCommand(stopCommand);
    }

    /**
     * The newest command replaces any waiting one. It runs now when no transition is in progress,
     * or when the running one agrees to cancel. The `||` short-circuit means runningCommand is
     * consulted only while operating.
     */
    private void doCommand(CameraCommand command) {
        synchronized (commandsQueue) {
            commandsQueue.clear();
            if (!isCameraOperating() || runningCommand.cancel()) {
                Utils.debug("CameraHandler run command");
                command.doCommand();
            } else {
                Utils.debug("CameraHandler command add to queue");
                commandsQueue.add(command);
            }
        }
    }


    /**
     * Called when a start or stop finishes. It runs the single waiting command, if there is one,
     * on the caller's thread.
     */
    private void doNextCommand() {
        synchronized (commandsQueue) {
            if (commandsQueue.size() > 0) {
                CameraCommand nextCammand = commandsQueue.remove(0);
                nextCammand.doCommand();
            }
        }
    }

    /**
     * Schedules stopCamera(null) after 5000 ms under "delay_stop_camera". When it fires, the
     * pending delay command cancels, so the stop runs at once.
     */
    void stopCameraAfter5s() {
        BackgroundExecutor.execute(() -> stopCameraAfter5s_(), "delay_stop_camera", 5000L, "",
                BackgroundExecutor.ThreadType.CALCULATION);
    }

    void stopCameraAfter5s_() {
        Utils.debug("CameraHandler doStopCamera");
        stopCamera(null);
    }

    public void resetBlurFrame() {
        blurFrame.data = new byte[0];
    }


    @Override
    public void cancelStopCamera() {
        Utils.debug("CameraHandler cancelStopCamera");
        BackgroundExecutor.cancelAll("delay_stop_camera", true);
    }

    /**
     * Looks at the first entry returned by getRunningTasks and reports background when its base
     * activity belongs to another package.
     */
    private boolean isSendtoBackground() {
        List<ActivityManager.RunningTaskInfo> taskInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        boolean isBackgound = false;
        ComponentName componentName = taskInfo.get(0).baseActivity;
        if (!componentName.getPackageName().equals(context.getPackageName())) {
            isBackgound = true;
        }
        return isBackgound;
    }

    /**
     * Stops at once when another app is in front. Otherwise it starts a 5-second delayed stop and
     * polls the foreground state every 100 ms, so leaving the app during that window stops sooner.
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
        BackgroundExecutor.execute(
                () -> handleVideoPauseDelay_(), 100L, BackgroundExecutor.ThreadType.CALCULATION);
    }


    /**
     * The poll stops after 10 checks (about 1 second). A check that finds the app out of the
     * foreground cancels the delayed timer and stops at once.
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
     * Starts the decode loop. calling keeps runDecode_ rescheduling itself.
     */
    @Override
    public void startCall() {
        calling = true;
        runDecode();
    }

    /**
     * Cancels the scheduled decode task and clears calling, so a run that is already executing
     * does not reschedule.
     */
    @Override
    public void stopCall() {
        BackgroundExecutor.cancelAll("decode_mission", true);
        calling = false;
    }

    void runDecode() {
        BackgroundExecutor.execute(() -> runDecode_(), "decode_mission", 20, "",
                BackgroundExecutor.ThreadType.CALCULATION);
    }

    /**
     * Blocks until a decoded frame is queued, then dispatches it. The frame is returned to the
     * pool afterwards, so listeners should not keep it beyond the callback.
     */
    void runDecode_() {
        VoipImage image = null;
        try {
            image = decodedImageBlockingQueue.take();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (image != null) {
            ICameraVoipDataCallback[] listeners = getListeners();
            int phoneAngle = CallService.getInstance().getOrientation();

            // back camera: swap orientations 1 and 3
            if (!image.isFrontCamera) {
                // For the back camera, phone orientations 1 and 3 are swapped, and 0 and 2 are
                // left unchanged.
                switch (phoneAngle) {
                    case 1:
                        phoneAngle = 3;
                        break;
                    case 3:
                        phoneAngle = 1;
                        break;
                }
            }
            // Quarter-turn arithmetic modulo 4. For the back camera with phone angle 1 (swapped to
            // 3) and image rotation 2, the result is (2 + 3) % 4 = 1.
            image.rotation = (image.rotation + phoneAngle) % 4;
            for (ICameraVoipDataCallback listener : listeners) {
                listener.onVoipDecodedDataCallback(image);
            }
            synchronized (decodeImageList) {
                decodeImageList.add(image);
            }
        }
        // Reschedules with a 20 ms delay only while a call is active.
        if (calling)
            runDecode();
    }

    /**
     * Creates the max-priority looper thread whose handler runs dispatchPreviewImages. Its
     * blocking take() stalls only this thread.
     */
    private void startPreivewThread() {
        mPreviewThread = new HandlerThread("PreviewThread");
        mPreviewThread.setPriority(Thread.MAX_PRIORITY);
        mPreviewThread.start();

        mPreviewHandler = new Handler(mPreviewThread.getLooper());
    }


    /**
     * Quitting discards any messages still queued on the looper.
     */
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
     * Starts stopped, so the first doCommand runs immediately.
     */
    private CameraStatus cameraStatus = CameraStatus.stopped;

    @Override
    public void resume() {
    }

    @Override
    public void pause() {

    }

    @Override
    public boolean isRunning() {
        // Counts a camera in its 5-second delayed stop as still running.
        return cameraStatus.equals(CameraStatus.running) || cameraStatus.equals(CameraStatus.delayStopping) || cameraStatus.equals(CameraStatus.starting);
    }


    /**
     * While this is true, new commands wait in commandsQueue unless the running command can be
     * cancelled.
     */
    private boolean isCameraOperating() {
        Utils.debug("CameraHandler status:" + cameraStatus);
        return cameraStatus == CameraStatus.starting
                || cameraStatus == CameraStatus.stopping
                || cameraStatus == CameraStatus.delayStopping;
    }

    public CameraStatus getCameraStatus() {
        return cameraStatus;
    }

    public void setCameraStatus(CameraStatus status) {
        this.cameraStatus = status;
    }


}
