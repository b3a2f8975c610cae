/*
 * Keeps one process-wide object for the SDK, built by makeInstance around the host's application
 * context and reached through getInstance. Its activity lifecycle callbacks count started
 * activities by class. When the count drops to zero it marks the app as in the background, tells
 * SystemStatus, and clears bubble counts on the UI thread. It also owns the lazily made proximity
 * wake lock and the heart-beat alarm, whose PendingIntent is rebuilt the same way for start and
 * stop so both refer to one alarm. At creation it starts the cache trim on an IO thread and
 * initializes Fresco.
 */
package me.torrenor.mobilecg;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.facebook.drawee.backends.pipeline.Fresco;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.listener.EndCallListener;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;

/**
 * The SDK's application object. The SDK runs inside a host app, so this is not the process's
 * Application: it wraps the host's context (makeInstance, from CGSDKClientImpl.initialize) and
 * keeps the app-wide state the SDK's classes share: which activities are started (through
 * ActivityLifecycleCallbacks on the host's Application), whether the app is in the background,
 * the proximity wake lock of calls, the offline-message flag and the heart-beat alarm that wakes
 * AlarmBroadcastReceiver.
 */
public class MainApp extends ContextWrapper implements Application.ActivityLifecycleCallbacks {

    /**
     * True while none of the host's activities is started. It starts true: until an activity of
     * the host starts, nothing of the app is on screen.
     */
    public static volatile boolean wasInBackground = true;

    // Interval of the heart-beat alarm; AlarmBroadcastReceiver sends a heart beat on each one
    // while the app is in the background.
    static final long HEART_BEAT_INTERVAL = 4 * 60 * 1000L;
    static final String ACTION_HEART_BEAT = "me.torrenor.mobilecg.action.HEART_BEAT";
    /**
     * The alarm's PendingIntent is matched by this request code together with the receiver class
     * and action, so start and stop must use the same values.
     */
    private static final int HEART_BEAT_REQUEST_CODE = 10120;
    // The cache folder is trimmed, oldest files first, down to this size.
    private static final long MAX_CACHE_SIZE = 200L * 1024 * 1024;

    /**
     * Null until makeInstance runs, so getInstance returns null before that.
     */
    private static MainApp instance;

    // 视频/直播状态: true 表示正在视频中
    public boolean isNewLive = false;

    // 用户主动退出登录
    public boolean isLogout = false;

    // 其他人的气泡总数, key 为用户 id
    public Map<String, Integer> otherBubbleMap = new ConcurrentHashMap<>();

    /**
     * Volatile because it is set and read from different threads without a lock.
     */
    private volatile boolean loadingOfflineMsg = false;

    // Started activities by class, counted so two instances of one class are both tracked.
    private final Map<Class<?>, Integer> startedActivities = new HashMap<>();
    /**
     * Total started activities over all classes; the app counts as in the background when it
     * reaches 0.
     */
    private int startedCount = 0;
    /**
     * Held weakly so a finished activity can still be collected.
     */
    private WeakReference<Activity> topActivity;

    private PowerManager.WakeLock powerLock;
    private EndCallListener endCallListener;

    private MainApp(Context base) {
        super(base);
    }

    /**
     * Builds the instance once around the host's application context. Later calls keep the first
     * one, so every class sees the same state.
     */
    public static synchronized void makeInstance(Context context) {
        if (instance != null) {
            return;
        }
        // Falls back to the given context when it has no application context.
        Context appContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        instance = new MainApp(appContext);
        // Activity tracking works only when the context is an Application; otherwise
        // wasInBackground stays true.
        if (appContext instanceof Application) {
            ((Application) appContext).registerActivityLifecycleCallbacks(instance);
        }
        // Phone calls of the system (ringing, off hook, idle) reach CallService as its local
        // broadcasts; the listener is kept here, the telephony service holds it only weakly.
        TelephonyManager telephony = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null) {
            instance.endCallListener = new EndCallListener();
            telephony.listen(instance.endCallListener, PhoneStateListener.LISTEN_CALL_STATE);
        }
        BackgroundExecutor.execute(MainAppClearCacheRunnable.lambdaFactory$(instance),
                BackgroundExecutor.ThreadType.IO);
        // The SDK's views load their images through Fresco, with the SDK's own pipeline config.
        if (!Fresco.hasBeenInitialized()) {
            Fresco.initialize(appContext, ImageUtils.getInstance_(appContext).getImagePipelineConfig(appContext, false));
        }
    }

    public static MainApp getInstance() {
        return instance;
    }

    /**
     * Toasts may be asked for from any thread; they are always shown on the UI thread.
     */
    public void toast(int resId) {
        UiThreadExecutor.runTask(MainAppToastIntRunnable.lambdaFactory$(this, resId));
    }

    public void toast(String message) {
        UiThreadExecutor.runTask(MainAppToastStringRunnable.lambdaFactory$(this, message));
    }

    void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    void showToastMessage(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * The argument is a dimension resource (R.dimen.*) given in dp; the answer is in pixels.
     */
    public int getPxFromDp(int dimenRes) {
        // getDimensionPixelSize rounds the scaled value to whole pixels.
        return getResources().getDimensionPixelSize(dimenRes);
    }

    @SuppressWarnings("deprecation")
    public int getColorInt(int colorRes) {
        return getResources().getColor(colorRes);
    }

    // 是否正在和某人(或某群)聊天
    public boolean isChating() {
        return SystemStatus.getInstance_().isChatting();
    }

    public boolean isChating(String id) {
        if (id == null) {
            return false;
        }
        SystemStatus status = SystemStatus.getInstance_();
        // Matches when id is either the user being chatted with or the group being chatted in.
        return id.equals(status.getChatting()) || id.equals(status.getChattingGroup());
    }

    public boolean isChattingGroup() {
        return SystemStatus.getInstance_().isChattingGroup();
    }

    /**
     * True while an activity of this class (or a subclass) is started.
     */
    public synchronized boolean isActivityActive(Class<? extends Activity> activityClass) {
        if (activityClass == null) {
            return false;
        }
        for (Class<?> cls : startedActivities.keySet()) {
            // isAssignableFrom means that a query with a base class matches any started subclass
            // of it.
            if (activityClass.isAssignableFrom(cls)) {
                return true;
            }
        }
        return false;
    }

    public boolean isLoadingOfflineMsg() {
        return loadingOfflineMsg;
    }

    public void setLoadingOfflineMsg(boolean loading) {
        loadingOfflineMsg = loading;
    }

    public boolean isLoginedIn() {
        return ConfigHandler.getInstance_(this).isLoginSuccess()
                && !Utils.isNull(ConfigHandler.getInstance_(this).getUid());
    }

    public void setTopActivity(Activity activity) {
        topActivity = activity == null ? null : new WeakReference<>(activity);
    }

    public String getTopActivityName() {
        Activity activity = topActivity == null ? null : topActivity.get();
        return activity == null ? null : activity.getClass().getSimpleName();
    }

    /**
     * The proximity wake lock turns the screen off while the phone is held to the ear in a call.
     */
    public synchronized PowerManager.WakeLock getPowerLock() {
        if (powerLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            powerLock = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "cgsdk:proximity");
            // Not reference counted, so a single release drops the lock however many times it was
            // acquired.
            powerLock.setReferenceCounted(false);
        }
        return powerLock;
    }

    public synchronized void onProximityChangedNeedPowerLock(boolean need) {
        PowerManager.WakeLock lock = getPowerLock();
        // The isHeld checks keep acquire and release paired when the same proximity state is
        // reported twice.
        if (need && !lock.isHeld()) {
            lock.acquire();
        } else if (!need && lock.isHeld()) {
            lock.release();
        }
    }

    private PendingIntent heartBeatIntent(int flags) {
        Intent intent = new Intent(this, AlarmBroadcastReceiver.class).setAction(ACTION_HEART_BEAT);
        // FLAG_IMMUTABLE is added to every call; Android 12 and later require an explicit
        // mutability flag.
        return PendingIntent.getBroadcast(this, HEART_BEAT_REQUEST_CODE, intent,
                flags | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Schedules the repeating heart-beat alarm that wakes AlarmBroadcastReceiver. Scheduling again
     * replaces the earlier alarm, so there is never more than one.
     */
    public void startHeartBeatAlarm() {
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device. The first beat
        // comes one interval from now, not at once.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + HEART_BEAT_INTERVAL, HEART_BEAT_INTERVAL,
                heartBeatIntent(PendingIntent.FLAG_UPDATE_CURRENT));
        Utils.debug("cgalarm heart beat alarm started");
    }

    public void stopHeartBeatAlarm() {
        // FLAG_NO_CREATE returns null when no alarm was ever started, so stopping is a no-op then.
        PendingIntent pendingIntent = heartBeatIntent(PendingIntent.FLAG_NO_CREATE);
        if (pendingIntent != null) {
            ((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendingIntent);
            // Also cancels the PendingIntent itself, so a later FLAG_NO_CREATE lookup returns
            // null.
            pendingIntent.cancel();
        }
        Utils.debug("cgalarm heart beat alarm stopped");
    }

    /**
     * Run on an IO thread at start: when the cache folder holds more than MAX_CACHE_SIZE, the
     * oldest files are deleted until it fits.
     */
    void checkAndClearCacheFolder_() {
        List<File> files = new ArrayList<>();
        collectFiles(getCacheDir(), files);
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        if (total <= MAX_CACHE_SIZE) {
            return;
        }
        // Oldest first by modification time. For example, with 250 MiB cached, files are deleted
        // from the oldest until the total is at most 200 MiB.
        File[] sorted = files.toArray(new File[0]);
        Arrays.sort(sorted, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (File file : sorted) {
            if (total <= MAX_CACHE_SIZE) {
                break;
            }
            long length = file.length();
            // Only successful deletions reduce the total, so files that cannot be deleted do not
            // end the loop too early.
            if (file.delete()) {
                total -= length;
            }
        }
        Utils.debug("checkAndClearCacheFolder cache size now " + total);
    }

    private static void collectFiles(File dir, List<File> out) {
        // listFiles returns null for a missing or unreadable folder, which is treated as empty;
        // only files are collected, and folders are left in place.
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collectFiles(child, out);
            } else {
                out.add(child);
            }
        }
    }

    /**
     * Bubble counts belong to what is on screen; they are dropped when the app leaves the screen.
     */
    void clearBubblePopupHelperInstance_() {
        otherBubbleMap.clear();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public synchronized void onActivityStarted(Activity activity) {
        // Counted per class, so stopping one of two instances of the same class keeps that class
        // marked as started.
        Integer count = startedActivities.get(activity.getClass());
        startedActivities.put(activity.getClass(), count == null ? 1 : count + 1);
        startedCount++;
        wasInBackground = false;
        SystemStatus.getInstance_().setAppAlive(true);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        setTopActivity(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public synchronized void onActivityStopped(Activity activity) {
        Integer count = startedActivities.get(activity.getClass());
        // A stop with no matching start, such as an activity started before registration, does not
        // change the counts.
        if (count != null) {
            if (count <= 1) {
                startedActivities.remove(activity.getClass());
            } else {
                startedActivities.put(activity.getClass(), count - 1);
            }
            startedCount--;
        }
        if (startedCount <= 0) {
            // Clamped so the count can never go below zero. Bubble counts are cleared on the UI
            // thread.
            startedCount = 0;
            wasInBackground = true;
            SystemStatus.getInstance_().setAppAlive(false);
            UiThreadExecutor.runTask(MainAppClearBubbleRunnable.lambdaFactory$(this));
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
