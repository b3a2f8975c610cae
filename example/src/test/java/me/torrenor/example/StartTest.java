/*
 * Runs one host's start jobs in a fixed order inside a single test. startJobs builds the host and
 * waits for its connection, then runs the steps. Each step relies on the state the one before it
 * left: heartBeat needs the alarm set at login, and logout comes last because it drops the
 * connection. Lines the host prints are counted by count and awaitCount, so a step waits for one
 * more occurrence of a line than it saw before.
 */
package me.torrenor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.standin.ApiServer;
import me.torrenor.standin.StandInServer;

/**
 * The start's jobs on one host (the SDK is one per process): configure, heart-beat, network
 * loss and recovery, then logout and a failed login. LoginTest has the login and kick-off.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Exact lines the host prints for its callbacks, matched by equality in count.
     */
    private static final String CONNECTED = "<< onMessageServiceNetConnected()";
    private static final String DISCONNECTED = "<< onMessageServiceNetDisconnected()";

    /**
     * Set in startJobs and shared by every step.
     */
    private Host host;
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void startJobs() throws Exception {
        // Port 0 here lets the system choose a free port, which is read back for the URL.
        ApiServer server = StandInServer.start(0, 0);
        host = new Host("http://127.0.0.1:" + server.getPort(), "alice", "alice-session");
        // Every later step assumes this first connection.
        assertTrue(host.await(CONNECTED, 20000));
        configure();
        heartBeat();
        networkLossAndRecovery();
        logoutAndFailedLogin();
    }

    /** Each setting lands where the SDK reads it; the start's config update read the config. */
    private void configure() throws Exception {
        ConfigHandler config = ConfigHandler.getInstance_(app);
        long end = System.currentTimeMillis() + 20000;
        // Polls, pumping the host, until the update version matches or 20 s pass; the assertion
        // after the loop reports a timeout.
        while (!config.getUpdateConfigVersion().equals("192.0.2.1") && System.currentTimeMillis() < end) {
            host.pump();
            Thread.sleep(10);
        }
        assertEquals("192.0.2.1", config.getUpdateConfigVersion()); // saved once /api/attach/model/setting answered
        assertEquals("-> 1.4", host.call("getSdkVersion"));
        host.call("setRegion CHINA");
        assertEquals("-> CHINA", host.call("getRegion"));
        // Checks that the values reach Constant's static fields, which the SDK reads.
        host.call("setRingtone -2 -2");
        assertEquals(-2, Constant.INCOMING_RINGTONE);
        assertEquals(-2, Constant.OUTGOING_RINGTONE);
        host.call("setAutoOrientation true");
        assertTrue(ConfigHandler.getInstance_(app).isAutoOrientation());
        host.call("logSetting true false false");
        assertTrue(Constant.DEBUG_LOG);
        host.call("setPushConfigName example");
        assertEquals("example", CGSDKClientImpl.getInternalInstance().getPushConfigName());
    }

    /** The alarm set at login wakes AlarmBroadcastReceiver, whose heart beat the relay answers; stop cancels it. */
    private void heartBeat() throws Exception {
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        assertNotNull(shadowOf(alarms).peekNextScheduledAlarm());
        int before = count(CONNECTED);
        // Moves the main looper's clock 4 minutes ahead, so a pending alarm fires without real
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(4));
        assertTrue(awaitCount(CONNECTED, before + 1, 20000));
        // After stopping, no alarm is left scheduled.
        host.call("stopHeartBeatAlarm");
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
    }

    /** NetReceiver reports the loss, and the connection comes back with the network. */
    private void networkLossAndRecovery() throws Exception {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        int connected = count(CONNECTED);
        // Reports Wi-Fi as disconnected, then sends the connectivity broadcast that the network
        // receiver listens for.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.await(DISCONNECTED, 20000));
        assertEquals("-> false", host.call("isMessageServiceNetConnected"));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(awaitCount(CONNECTED, connected + 1, 20000));
        assertEquals("-> true", host.call("isMessageServiceNetConnected"));
    }

    /** Logout drops the connection; a login the IM library cannot start is reported as failed. */
    private void logoutAndFailedLogin() throws Exception {
        // Counts before acting, so only a disconnect printed after logout satisfies the wait.
        int disconnected = count(DISCONNECTED);
        host.call("logout");
        assertTrue(awaitCount(DISCONNECTED, disconnected + 1, 20000));
        assertEquals("-> false", host.call("isMessageServiceNetConnected"));
        // Empty-string arguments are written as two quote marks on the command line.
        host.call("handleLoginFromThirdPartener \"\" alice-session alice \"\"");
        assertTrue(host.await("<< onMessageServiceLoginFailed(1106)", 20000));
    }

    /**
     * Streams the list while holding its monitor, as RemoteHost does with its own printed list.
     */
    private int count(String line) {
        synchronized (host.printed) {
            return (int) host.printed.stream().filter(line::equals).count();
        }
    }

    /**
     * Waits until the line has printed at least n times, for example 2 when 1 was counted before
     * the step.
     */
    private boolean awaitCount(String line, int n, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (count(line) < n && System.currentTimeMillis() < end) {
            host.pump();
            Thread.sleep(10);
        }
        // Counts once more, so a line that arrives right at the deadline still passes.
        return count(line) >= n;
    }
}
