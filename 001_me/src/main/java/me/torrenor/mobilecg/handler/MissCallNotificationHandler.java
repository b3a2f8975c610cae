/*
 * Keeps a list of missed-call reminder times, cached in memory and mirrored in the database
 * through IDBHandler. The single instance loads every stored alarm when it is first created.
 * triggerMissCallNotification appends four new reminders to both the cache and the database.
 * sendMissCallNotification later sweeps the cache on a background thread, removing reminders that
 * have come due or gone stale, while cancelMissCallNotification wipes the database alarms and the
 * cache together on the IO thread.
 */
package me.torrenor.mobilecg.handler;

import android.app.AlarmManager;
import android.content.Context;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.database.entity.CGAlarm;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IMissCallNotificationHandler;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.NotifyUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.INotifyUtils;

public class MissCallNotificationHandler implements IMissCallNotificationHandler {

    /**
     * Created once by newInstance_; getInstance_ reads it without locking and only takes the
     * synchronized path while it is still null.
     */
    private static MissCallNotificationHandler instance_;

    private Context context_;

    PowerManager powerManager;

    AlarmManager alarmMgr;

    IDBHandler dbHandler;

    MainApp app;

    private static final int MISS_CALL_NOTIFICATION_FIRST_INTERVAL = 15 * 60 * 1000;
    private static final int MISS_CALL_NOTIFICATION_SECOND_INTERVAL = 60 * 60 * 1000;
    /**
     * 12 × 15 minutes, which is three hours (10,800,000 ms).
     */
    private static final int MISS_CALL_NOTIFICATION_THIRD_INTERVAL = 12 * 15 * 60 * 1000;
    /**
     * Tolerance used by sendMissCallNotification_: an alarm up to ten minutes past its time counts
     * as due, and anything later is discarded.
     */
    private static final int DEVIATION_TIME_INTERVAL = 10 * 60 * 1000;

    /**
     * In-memory copy of the stored alarms, loaded in afterInject; sendMissCallNotification_
     * removes entries from this list only, not from the database.
     */
    private List<CGAlarm> cgAlarms = null;

    INotifyUtils notifyUtils;

    private MissCallNotificationHandler(Context context) {
        context_ = context.getApplicationContext();
    }

    public static synchronized MissCallNotificationHandler newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new MissCallNotificationHandler(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    private void init_() {
        powerManager = (PowerManager) context_.getSystemService(Context.POWER_SERVICE);
        alarmMgr = (AlarmManager) context_.getSystemService(Context.ALARM_SERVICE);
        app = MainApp.getInstance();
        afterInject();
    }

    public static MissCallNotificationHandler getInstance_(Context context) {
        if (instance_ != null) {
            return instance_;
        }
        return newInstance_(context);
    }

    void afterInject() {
        dbHandler = DBHandler.getInstance_(context_);
        // Stays null if the database returns null; addMissCallNotification creates the list on
        // first use.
        cgAlarms = dbHandler.getAllAlarms();
        notifyUtils = NotifyUtils.getInstance_(context_);
    }

    /**
     * Schedules the missed-call reminder alarms and stores them in the database.
     */
    @Override
    public void triggerMissCallNotification() {
        // Four reminders from one trigger. For example, a trigger at 13:20 gives 13:35, 14:20,
        // 16:20 and 09:00 the next day.
        addMissCallNotification(new CGAlarm(getAlarmTime(1), ""));
        addMissCallNotification(new CGAlarm(getAlarmTime(2), ""));
        addMissCallNotification(new CGAlarm(getAlarmTime(3), ""));
        addMissCallNotification(new CGAlarm(getAlarmTime(4), ""));
    }

    private void addMissCallNotification(CGAlarm cgAlarm) {
        Utils.debug("cgalarm addMissCallNotification");
        if (cgAlarms == null) {
            cgAlarms = new ArrayList<>();
        }
        cgAlarms.add(cgAlarm);
        // Cache first, then database, and each alarm is written with its own call.
        dbHandler.addOneAlarm(cgAlarm);
    }

    @Override
    public void cancelMissCallNotification() {
        BackgroundExecutor.execute(() -> cancelMissCallNotification_(),
                BackgroundExecutor.ThreadType.IO);
    }

    void cancelMissCallNotification_() {
        Utils.debug("cgalarm cancelMissCallNotification");
        if (dbHandler != null) {
            dbHandler.clearAlarms();
        }
        if (cgAlarms != null) {
            cgAlarms.clear();
        }
    }

    @Override
    public void sendMissCallNotification() {
        BackgroundExecutor.execute(() -> sendMissCallNotification_(),
                BackgroundExecutor.ThreadType.CALCULATION);

    }

    /**
     * Walks the cached alarms. Due within the last 10 min: consumed. More than 10 min overdue:
     * dropped. Others are kept. Example, alarm at 10:00: a check at 10:05 consumes it, at
     * 10:15 drops it, at 09:55 keeps it.
     */
    void sendMissCallNotification_() {
        if (cgAlarms != null) {
            Iterator<CGAlarm> it = cgAlarms.iterator();
            while (it.hasNext()) {
                CGAlarm cgAlarm = it.next();
                Utils.debug("cgalarm sendMissCallNotification valid: " + (cgAlarm.getTime() <= System.currentTimeMillis()));
                Utils.debug("cgalarm sendMissCallNotification condition: " + Math.abs(cgAlarm.getTime() - System.currentTimeMillis()));

                // The boundary is inclusive, so a 10:00 alarm checked at exactly 10:10:00.000 is
                // still consumed rather than dropped.
                if (cgAlarm.getTime() <= System.currentTimeMillis()
                        && (Math.abs(cgAlarm.getTime() - System.currentTimeMillis()) <= DEVIATION_TIME_INTERVAL)) {
                    Utils.debug("cgalarm sendMissCallNotification condition background: " + MainApp.wasInBackground + " poweron: " + powerManager.isScreenOn());
                    if (!MainApp.wasInBackground && powerManager.isScreenOn()) {
                    }
                    it.remove();

                } else if (cgAlarm.getTime() < System.currentTimeMillis()
                        && (Math.abs(cgAlarm.getTime() - System.currentTimeMillis()) > DEVIATION_TIME_INTERVAL)) {
                    // remove the invalid alarm messages
                    it.remove();
                }
            }
        }
    }

    /**
     * Tags 1 to 3 are offsets from now, and any other tag gives the next morning.
     */
    private long getAlarmTime(int tag) {
        if (tag == 1) {
            return System.currentTimeMillis() + MISS_CALL_NOTIFICATION_FIRST_INTERVAL;
        } else if (tag == 2) {
            return System.currentTimeMillis() + MISS_CALL_NOTIFICATION_SECOND_INTERVAL;
        } else if (tag == 3) {
            return System.currentTimeMillis() + MISS_CALL_NOTIFICATION_THIRD_INTERVAL;
        }
        return getTimeInterval();
    }

    private long getTimeInterval() {
        Calendar c = Calendar.getInstance();
        int mCurrentDay = c.get(Calendar.DAY_OF_MONTH);
        // Calendar is lenient by default, so day + 1 on the last day of a month rolls into the
        // next month (31 January becomes 1 February). Seconds and milliseconds are not reset, so a
        // call at 14:22:37 yields 09:00:37 the next day.
        c.set(Calendar.DAY_OF_MONTH, mCurrentDay + 1);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 0);

        return c.getTimeInMillis();
    }
}
