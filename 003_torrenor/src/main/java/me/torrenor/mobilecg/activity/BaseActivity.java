/*
 * A base for the app's activities that fetches shared helper singletons in onCreate and tints the
 * status bar. It forwards start, stop, resume, pause and destroy to every registered ILifeCycle
 * object. On resume it checks login state, possibly reconnecting, and marks itself as the top
 * activity. On pause it pauses or stops the camera depending on call state and may post a delayed
 * ongoing notification. Local broadcast receivers for finishing and network alerts are registered
 * in onResume and unregistered in onDestroy. Subclasses change this behaviour by overriding hooks
 * such as needCamera, needLogin and getParamsMap.
 */
package me.torrenor.mobilecg.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.graphics.ColorUtils;
import android.text.Spannable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.readystatesoftware.systembartint.SystemBarTintManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.HostAction;
import me.torrenor.mobilecg.actions.SystemActions;
import me.torrenor.mobilecg.actions.interfaces.ISystemActions;
import me.torrenor.mobilecg.activity.view.interfaces.ILifeCycle;
import me.torrenor.mobilecg.activity.view.interfaces.ILifeCycleManager;
import me.torrenor.mobilecg.activity.view.interfaces.IStatusbarColorSetter;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.listener.ActivityDestroyCallback;
import me.torrenor.mobilecg.util.DialogHandle;
import me.torrenor.mobilecg.util.LanguageUtils;
import me.torrenor.mobilecg.util.NotifyUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IDialogHandle;
import me.torrenor.mobilecg.util.interfaces.ILanguageUtils;
import me.torrenor.mobilecg.util.interfaces.INotifyUtils;

@SuppressLint("Registered")
public class BaseActivity extends FragmentActivity implements ILifeCycleManager, IStatusbarColorSetter {
    /**
     * Set to this activity in onCreate; used for preferences, broadcasts and notifications.
     */
    protected Context context = null;
    protected MainApp mApp;
    protected ICamera cameraHandler;
    protected IMService imService;
    protected String langCountry;
    protected IDialogHandle dialogHandle;
    protected INotifyUtils notifyUtils;
    protected ISystemStatus systemStatus;
    protected IConfig config;
    protected ILanguageUtils languageUtils;
    boolean proximity = false;
    private ISystemActions systemActions;
    private ActivityDestroyCallback activityDestroyCallback;
    private SystemBarTintManager systemBarTintManager;
    /**
     * Set to the current time on every onResume.
     */
    private long resumeTimestamp;
    /**
     * Foreground tint that setStatusBarBackgroundColor composites over a background colour; read
     * once in onCreate.
     */
    private int statusbarFgColor;
    /**
     * Taken from the finish broadcast's "is_need_restart_app" extra just before finish() is
     * called.
     */
    protected boolean isNeedRestart = false;
    /**
     * Set at the very start of onDestroy.
     */
    protected boolean isDestoryed = false;
    /**
     * A HashSet, so registering the same object twice has no effect and callbacks run in no fixed
     * order.
     */
    private final Set<ILifeCycle> lifeCycleSet = new HashSet<ILifeCycle>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Utils.debug(this.getClass().getSimpleName() + " ---> Create");
        super.onCreate(savedInstanceState);
        context = this;
        mApp = MainApp.getInstance();

        dialogHandle = DialogHandle.getInstance_();
        notifyUtils = NotifyUtils.getInstance_(context);
        cameraHandler = CameraHandler.getInstance_(this);
        imService = IMService.getInstance_(this);
        languageUtils = LanguageUtils.getInstance_(this);
        imService = IMService.getInstance_(this);
        // For example, language "en" and country "US" give "en_US". This value is later passed to
        // loginToTcpServer in onResume.
        langCountry = languageUtils.getCurrentLanguage() + "_" + languageUtils.getCurrentCountry();
        systemActions = SystemActions.getInstance_(this, this);
        config = ConfigHandler.getInstance_(this);
        languageUtils = LanguageUtils.getInstance_(this);

        if(!HostAction.getInstance_(this).cacheIpSuccess()){
            showNetworkAlert();
        }

        systemStatus = SystemStatus.getInstance_();

        // The tint manager must exist and statusbarFgColor must be read before the next call,
        // which composites over that colour.
        systemBarTintManager = new SystemBarTintManager(this);
        systemBarTintManager.setStatusBarTintEnabled(true);
        statusbarFgColor = this.getResources().getColor(R.color.solrofen_statusbar_color);
        setStatusBarBackgroundColor(this.getResources().getColor(R.color.solrofen_color_title));
    }

    @Override
    public void setDefaultStatusBarColor() {
        setStatusBarColor(statusbarFgColor);
    }

    @Override
    public void setStatusBarColor(int color) {
        systemBarTintManager.setTintColor(color);
    }

    /**
     *设置Statue bar的背景颜色，通常用在状态栏背景和标题栏是同一个颜色的时候
     */
    @Override
    public void setStatusBarBackgroundColor(int color) {
        // Overlays statusbarFgColor on the given colour according to the foreground's alpha. A
        // fully opaque foreground yields the foreground itself, and a fully transparent one yields
        // the given colour unchanged.
        systemBarTintManager.setTintColor(ColorUtils.compositeColors(statusbarFgColor, color));
    }

    private void showNetworkAlert() {
    }

    @Override
    protected void onStart() {
        // Face beauty is switched from config before registered objects start and before
        // super.onStart.
        cameraHandler.switchFaceBeauty(config.isFaceBeautyEnable());
        startAllLifeCycleObjs();
        Utils.debug(this.getClass().getSimpleName() + " ---> Start");
        super.onStart();
    }

    @Override
    protected void onStop() {
        // Registered objects stop before super.onStop.
        stopAllLifeCycleObjs();
        Utils.debug(this.getClass().getSimpleName() + " ---> Stop");
        super.onStop();
    }

    private static Map<String, Integer> mapActivity = new HashMap<String, Integer>();
    static {
        mapActivity.put("BugReport", 0);
        mapActivity.put("MyGroup", 1);
        mapActivity.put("GameList", 2);
        mapActivity.put("AppInfo", 3);
        mapActivity.put("FeedBack", 4);
        mapActivity.put("InviteFriend", 5);
        mapActivity.put("AddFriend", 6);
    }

    /**
     * Requires the layout to contain R.id.txt_title; otherwise findViewById returns null and
     * setVisibility throws.
     */
    public void setTitleText(int resId) {
        TextView txt = (TextView) findViewById(R.id.txt_title);
        txt.setVisibility(View.VISIBLE);
        txt.setText(getString(resId));
    }

    public void setTitleText(String text) {
        TextView txt = (TextView) findViewById(R.id.txt_title);
        txt.setVisibility(View.VISIBLE);
        txt.setText(text);
    }

    public void setTitleText(Spannable spannable) {
        TextView txt = (TextView) findViewById(R.id.txt_title);
        txt.setVisibility(View.VISIBLE);
        txt.setText(spannable);
    }

    private void processKickOffByOthers(boolean needDialog) {
    }

    @Override
    public void finish() {
        Utils.debug(this.getClass().getSimpleName() + " ---> Finish");
        super.finish();
    }

    @Override
    protected void onDestroy() {
        // Clearing the ongoing-notification flag below also cancels a notification still pending
        // from showNotification.
        isDestoryed = true;

        unRegisterReceivers();
        config.setNotifyOnGoingShowNotify(false);
        Utils.debug(this.getClass().getSimpleName() + " ---> Destroy");
        // The callback stored by finishAndWaitDestroy runs once here and is then dropped.
        if (activityDestroyCallback != null) {
            activityDestroyCallback.onDestroy();
        }
        activityDestroyCallback = null;
        String topActivityName = mApp.getTopActivityName();
        // The top activity is compared by simple class name, so it is cleared only when the
        // recorded name equals this class's name.
        if (topActivityName != null &&
                this.getClass().getSimpleName().equals(topActivityName)) {
            mApp.setTopActivity(null);
        }
        // Objects receive onDestroy before the set is emptied, so each gets it once and the set
        // keeps no references afterwards.
        destroyAllLifeCycleObjs();
        clearAllLifeCycleObjs();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        Utils.debug(this.getClass().getSimpleName() + " ---> Pause");
        super.onPause();

        // During a call (status not Idle) the camera is left untouched. A camera activity pauses
        // video when idle. Other activities stop the camera only when the app is no longer in the
        // foreground, so moving between this app's screens keeps it running.
        if (needCamera()) {
            if (CallState.getInstance().isStatus(CallState.Status.Idle)) {
                cameraHandler.handleVideoPause();
            }
        } else {
            if (CallState.getInstance().isStatus(CallState.Status.Idle)) {
                Utils.debug("Camera isAppForground " + Utils.isAppForground(this));
                if (!Utils.isAppForground(this)) {
                    this.cameraHandler.stopCamera(null);
                }
            }
        }
        showNotification();

        pauseAllLifeCycleObjs();
        Utils.debug(this.getClass().getSimpleName() + " ---> Pause over");
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        Utils.debug(this.getClass().getSimpleName() + " ---> NewIntent");
        super.onNewIntent(intent);
    }

    @Override
    protected void onUserLeaveHint() {

        super.onUserLeaveHint();

    }

    /**
     * Does nothing unless the "stay_top" preference is true. It sets the flag and checks it again
     * 150 ms later, so if another activity's onResume clears the flag within that delay, no
     * notification is shown. The Handler binds to the looper of the thread running onPause.
     */
    private void showNotification() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isStay = sp.getBoolean("stay_top", false);
        if (!isStay) {
            return;
        }
        config.setNotifyOnGoingShowNotify(true);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (config.getNotifyOnGoingShowNotify()) {
                    notifyUtils.backgroundGoingNotification(context);
                }
            }
        }, 150);
    }

    private BroadcastReceiver networkIsLocalReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Utils.debug("Network is local");
            showNetworkAlert();
        }
    };

    /**
     * The extra defaults to false when absent.
     */
    private BroadcastReceiver finishReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            isNeedRestart = intent.getBooleanExtra("is_need_restart_app", false);
            Utils.debug("BroadcastActions.FINISH_ACTIVITY has been received. isNeedRestart: " + isNeedRestart);
            finish();
        }
    };

    /**
     * The receivers are local broadcasts, so they only see intents sent inside this process, for
     * example through sendLocalBroadCast.
     */
    private void registerReceivers() {
        LocalBroadcastManager.getInstance(context).registerReceiver(
                finishReceiver, new IntentFilter("me.torrenor.open_finish_activity"));
        LocalBroadcastManager.getInstance(context).registerReceiver(
                networkIsLocalReceiver, new IntentFilter("me.torrenor.open_network_is_local"));
    }

    /**
     * Any exception from unregistering is logged and swallowed, so onDestroy continues.
     */
    private void unRegisterReceivers() {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(finishReceiver);
            LocalBroadcastManager.getInstance(context).unregisterReceiver(networkIsLocalReceiver);
        } catch (Exception e) {
            Utils.debug("BaseActivity : " + e.toString());
        }
    }

    @Override
    protected void onResume() {
        Utils.debug(this.getClass().getSimpleName() + " ---> Resume");
        // The timestamp is taken before super.onResume runs.
        resumeTimestamp = System.currentTimeMillis();

        super.onResume();
        // If the user is neither logged in nor explicitly logged out, the method returns early.
        // That skips the camera, top-activity, receiver and lifecycle-resume steps below.
        // Otherwise, when the message server is not logged in and a CallService instance exists,
        // it reconnects using langCountry and the configured phone code.
        if (needLogin()) {
            if (!mApp.isLoginedIn() && !mApp.isLogout) {
                Utils.debug("No login, quit now");
                processKickOffByOthers(true);
                return;
            } else {


                boolean result = checkLoginStatus();

                if (!result && null != CallService.getInstance()) {
                    Utils.debug("No login,try login");
                    String regionCode = config.getPhoneCode();
                    systemActions.loginToTcpServer(langCountry, regionCode);
                }
            }
        }

        onResumeCamera();
        // Paired with onDestroy, which clears this only when the recorded name matches this class.
        mApp.setTopActivity(this);
        config.setNotifyOnGoingShowNotify(false);

        registerReceivers();

        resumeAllLifeCycleObjs();
        Utils.debug(this.getClass() + " ---> Resume over");
    }

    /**
     * Only subclasses that override needCamera to return true start the camera, with their own
     * params map and encoding flag.
     */
    public void onResumeCamera() {
        if (needCamera()) {
            cameraHandler.startCamera(getParamsMap(), isVideoEncoding(), openCameraImmediately());
        }
    }

    private boolean openCameraImmediately() {
        return false;
    }

    public Map<String, String> getParamsMap() {
        return null;
    }

    public boolean isVideoEncoding() {
        return false;
    }

    protected boolean needCamera() {
        return false;
    }

    /**
     * 判断程序是否在前台运行
     */

    @SuppressLint("NewApi")
    public boolean isAppOnForeground() {
        // 这样只能判断屏幕锁了没有 如果在手机桌面 还是为true

        PowerManager pm = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        // The screen-state check alone cannot tell a home screen from the app. isScreenOn is used
        // below API 20 and isInteractive from API 20 on, and an off screen gives false.
        if (Build.VERSION.SDK_INT < 20) {
            if (!pm.isScreenOn()) {
                return false;
            }
        } else if (!pm.isInteractive()) {
            return false;
        }

        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();

        // The result is true only when a running process named exactly as the package has
        // IMPORTANCE_FOREGROUND. A null process list gives false.
        if (appProcesses == null)
            return false;

        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
    }

    /**
     * Overridable; onResume uses it to decide whether to reconnect.
     */
    protected boolean checkLoginStatus() {
        return imService.messageServerIsLogined();
    }

    /**
     * Subclasses returning false skip the entire login check in onResume.
     */
    public boolean needLogin() {
        return true;
    }

    /**
     * The callback runs in onDestroy, not at finish time. Calling this again before destruction
     * replaces the earlier callback.
     */
    public void finishAndWaitDestroy(ActivityDestroyCallback callback) {
        activityDestroyCallback = callback;
        this.finish();
    }

    public boolean needProximitySensor() {
        return false;
    }

    public void sendLocalBroadCast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * Hidden views use INVISIBLE, so they keep their layout space. A null array is ignored, but a
     * null element would throw.
     */
    public void showHideViews(View[] views, boolean visible) {
        if (views != null) {
            for (View view : views) {
                view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    /**
     * Only 444 (need-network toast) and 2000 (server-error toast) are handled; any other status is
     * ignored.
     */
    protected void handleErrorCode(int status){
        if (status == 444) {
            mApp.toast(R.string.solrofen_need_network);
        } else if (status == 2000) {
            mApp.toast(R.string.solrofen_server_error);
        }
    }

    @Override
    public void registerLifeCycle(ILifeCycle object) {
        lifeCycleSet.add(object);
    }

    @Override
    public void unregisterLifeCycle(ILifeCycle object) {
        lifeCycleSet.remove(object);
    }

    @Override
    public void clearAllLifeCycleObjs() {
        lifeCycleSet.clear();
    }

    /**
     * 不要在这个方法里面register  LifeCycle  Object
     */
    private void resumeAllLifeCycleObjs() {
        // Iterating over a copy lets callbacks unregister themselves without a
        // ConcurrentModificationException.
        List<ILifeCycle> list = new ArrayList<ILifeCycle>(lifeCycleSet);
        for (ILifeCycle lifeCycle : list) {
            Utils.debugFormat("@@@ %s onResume", lifeCycle);
            lifeCycle.onResume();
        }
    }

    /**
     * Runs after super.onPause and the camera and notification handling.
     */
    private void pauseAllLifeCycleObjs() {
        List<ILifeCycle> list = new ArrayList<ILifeCycle>(lifeCycleSet);
        for (ILifeCycle lifeCycle : list) {
            Utils.debugFormat("@@@ %s onPause", lifeCycle);
            lifeCycle.onPause();
        }
    }




    /**
     * Runs before super.onStart.
     */
    private void startAllLifeCycleObjs() {
        List<ILifeCycle> list = new ArrayList<ILifeCycle>(lifeCycleSet);
        for (ILifeCycle lifeCycle : list) {
            Utils.debugFormat("@@@ %s onStart", lifeCycle);
            lifeCycle.onStart();
        }
    }

    private void stopAllLifeCycleObjs() {
        List<ILifeCycle> list = new ArrayList<ILifeCycle>(lifeCycleSet);
        for (ILifeCycle lifeCycle : list) {
            Utils.debugFormat("@@@ %s onStop", lifeCycle);
            lifeCycle.onStop();
        }
    }

    /**
     * Uses a copy for the same reason as resume; clearAllLifeCycleObjs empties the set afterwards
     * in onDestroy.
     */
    private void destroyAllLifeCycleObjs() {
        List<ILifeCycle> list = new ArrayList<ILifeCycle>(lifeCycleSet);
        for (ILifeCycle lifeCycle : list) {
            Utils.debugFormat("@@@ %s onDestory", lifeCycle);
            lifeCycle.onDestroy();
        }
    }

    protected void setWindowBackgroundColor(int color) {
        getWindow().setBackgroundDrawable(new ColorDrawable(color));
    }

    /**
     * Fix for android.view.InputMethodManager$ViewFinishedInputEventCallback
     * clear the InputMethodManager cache
     */
    public static void fixInputMethodManagerLeak(Context context) {
        // Clears three private InputMethodManager fields through reflection.
        if (context == null) {
            return;
        }

        try {
            InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm == null) {
                return;
            }

            Object obj_get = null;
            // All three lookups run before anything is cleared, so if any field is absent the
            // Throwable handler is reached and none of them are nulled.
            Field f_mCurRootView = imm.getClass().getDeclaredField("mCurRootView");
            Field f_mServedView = imm.getClass().getDeclaredField("mServedView");
            Field f_mNextServedView = imm.getClass().getDeclaredField("mNextServedView");
            // The fields are private, so access must be forced before get and set.
            if (!f_mCurRootView.isAccessible()) {
                f_mCurRootView.setAccessible(true);
            }

            obj_get = f_mCurRootView.get(imm);
            if (obj_get != null) {
                f_mCurRootView.set(imm, null);
            }
            if (!f_mServedView.isAccessible()) {
                f_mServedView.setAccessible(true);
            }

            obj_get = f_mServedView.get(imm);
            if (obj_get != null) {
                f_mServedView.set(imm, null);
            }

            if (!f_mNextServedView.isAccessible()) {
                f_mNextServedView.setAccessible(true);
            }

            obj_get = f_mNextServedView.get(imm);
            if (obj_get != null) {
                f_mNextServedView.set(imm, null);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

}
