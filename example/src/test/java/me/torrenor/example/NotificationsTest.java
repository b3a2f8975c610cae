package me.torrenor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.MessageService;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.util.NotifyUtils;
import me.torrenor.standin.ApiServer;
import me.torrenor.standin.StandInServer;

/**
 * Notifications, push and the SDK's receivers, for alice on a Xiaomi phone. The SDK is one per
 * process, so the host is started once and the tests run in order on it; broadcasts go through
 * the Application context, as Android delivers them to the manifest's receivers.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NotificationsTest {

    private static ApiServer server;
    private static Host alice;

    @Before
    public void start() throws Exception {
        if (alice == null) {
            ShadowBuild.setManufacturer("Xiaomi");
            server = StandInServer.start(0, 0);
            alice = new Host("http://127.0.0.1:" + server.getPort(), "alice", "alice-session");
            assertTrue(alice.await("<< onMessageServiceNetConnected()", 20000));
        }
    }

    /**
     * J14: a message notification (as MessageHandler posts it for bob's message); tapping it goes
     * to NotifyReceiver, which opens the chat through the host's UILogicHandler.
     */
    @Test
    public void j14TappingAMessageNotificationOpensTheChat() throws Exception {
        NotificationManager manager = (NotificationManager) MainApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        NotifyUtils.getInstance_(MainApp.getInstance()).sendNewMessageNotification(MainApp.getInstance(),
                new DuduContact().setDuduUid("bob"), "hello alice", false, false, false);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        assertTrue(alice.await("<< showSingleChatPage(bob)", 20000));
    }

    /** J15: the Xiaomi token reaches POST /api/device/token (before or after the relay binds alice's session). */
    @Test
    public void j15PushTokenReachesTheServer() throws Exception {
        String sent = null;
        for (long end = System.currentTimeMillis() + 10000; sent == null && System.currentTimeMillis() < end; Thread.sleep(10)) {
            alice.pump();
            sent = server.deviceToken("alice") != null ? server.deviceToken("alice") : server.deviceToken("alice-session");
        }
        String xiaomi = MainApp.getInstance().getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).getString("token_", null);
        assertTrue(sent, xiaomi != null && sent != null && sent.startsWith(xiaomi + "@") && sent.endsWith(" 7"));
    }

    /** J17: a boot broadcast starts the message and call services. */
    @Test
    public void j17BootStartsTheServices() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /** J18: the headset button (MEDIA_BUTTON to RemoteControlReceiver) hangs up alice's ringing call. */
    @Test
    public void j18HeadsetButtonHangsUpACall() throws Exception {
        alice.call("startVideoCall dave");
        assertTrue(alice.await("<< onCallEvent(CALLING", 20000));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertTrue(alice.await("<< onCallEvent(CALL_CANCEL", 20000));
    }
}
