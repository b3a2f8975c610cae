package me.torrenor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;

import java.time.Duration;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.GcmIntentService;
import me.torrenor.mobilecg.MessageService;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.call.CallService;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.SpeakerHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.util.FileUtils;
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
        // Robolectric resets its shadows for each test: the host's paused choreographer, too (a
        // ringing page's endless animation would otherwise keep the looper busy)
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /**
     * A message notification (as MessageHandler posts it for bob's message); tapping it goes
     * to NotifyReceiver, which opens the chat through the host's UILogicHandler.
     */
    @Test
    public void a_tappingAMessageNotificationOpensTheChat() throws Exception {
        NotificationManager manager = (NotificationManager) MainApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        NotifyUtils.getInstance_(MainApp.getInstance()).sendNewMessageNotification(MainApp.getInstance(),
                new DuduContact().setDuduUid("bob"), "hello alice", false, false, false);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        shadowOf(manager).getAllNotifications().get(0).contentIntent.send();
        assertTrue(alice.await("<< showSingleChatPage(bob)", 20000));
    }

    /** The Xiaomi token reaches POST /api/device/token (before or after the relay binds alice's session), and so does a new one. */
    @Test
    public void b_pushTokenReachesTheServer() throws Exception {
        String xiaomi = MainApp.getInstance().getSharedPreferences("push_stand_in", Context.MODE_PRIVATE).getString("token_", null);
        String sent = sentToken(xiaomi + "@");
        assertTrue(sent, xiaomi != null && sent != null && sent.endsWith(" 7"));
        alice.call("onToken 7 token-2");
        assertTrue(sentToken("token-2@") != null);
    }

    /** The token sent last, once it starts with prefix (within 10 s), else null. */
    private static String sentToken(String prefix) throws Exception {
        String sent = null;
        for (long end = System.currentTimeMillis() + 10000; (sent == null || !sent.startsWith(prefix)) && System.currentTimeMillis() < end; Thread.sleep(10)) {
            alice.pump();
            sent = server.deviceToken("alice") != null ? server.deviceToken("alice") : server.deviceToken("alice-session");
        }
        return sent != null && sent.startsWith(prefix) ? sent : null;
    }

    /** A push through GCM, or one the host hands on (onPushMessage), starts the message service. */
    @Test
    public void b_pushMessageStartsTheMessageService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        alice.pump(); // Android has delivered the starts before this one
        Robolectric.buildService(GcmIntentService.class, new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "gcm-sender")).create().startCommand(0, 1);
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        alice.call("onPushMessage {\"action\":\"message_notice\"}");
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * Bob calls alice, whose app shows no page, and cancels before she answers: her SDK keeps
     * the missed call (a "video_call" message, one missed call in bob's conversation) and stores
     * the four reminders as CGAlarm rows.
     */
    @Test
    public void c_missedCallIsKeptWithItsReminders() throws Exception {
        SystemStatus.getInstance_().setChatting(null); // alice has left the chat page that the notification tap opened
        try (RemoteHost bob = new RemoteHost("http://127.0.0.1:" + server.getPort(), "bob")) {
            assertTrue(bob.await(alice, "<< onMessageServiceNetConnected()", 120000));
            bob.call("startVideoCall alice");
            assertTrue(alice.await("<< onCallEvent(INCOMING,", 20000));
            bob.call("hangup");
            assertTrue(alice.await("<< onCallEvent(INCOMING_HANGUP", 20000));
            assertTrue(alice.await("msgType=video_call, sender=bob", 20000));
            assertTrue(alice.await("<< onCallMessage(DuduMessage [", 20000));
        }
        alice.await("\u0000", 1000); // the count and the reminders are written just after the host is told
        assertEquals(1, alice.sdk().getConversation("bob").getMissCallCount());
        assertEquals(4, DBHandler.getInstance_(MainApp.getInstance()).getAllAlarms().size());
    }

    /** A boot broadcast starts the message and call services. */
    @Test
    public void d_bootStartsTheServices() {
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(CallService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * The SD card's mount and unmount broadcasts make the SDK look again for its folders
     * (sent without Android's file: data, as Robolectric registers the manifest's filters by action only).
     */
    @Test
    public void d_sdcardMountResetsTheFolders() {
        Application app = RuntimeEnvironment.getApplication();
        Context sdkApp = MainApp.getInstance(); // each test has an Application of its own; the SDK keeps the first
        FileUtils files = FileUtils.getInstance_(sdkApp);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(sdkApp.getCacheDir().getAbsolutePath() + "/", files.getCacheDir());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(sdkApp.getExternalCacheDir().getAbsolutePath() + "/", files.getCacheDir());
    }

    /** The headset button (MEDIA_BUTTON to RemoteControlReceiver) hangs up alice's ringing call. */
    @Test
    public void e_headsetButtonHangsUpACall() throws Exception {
        alice.call("startVideoCall dave");
        assertTrue(alice.await("<< onCallEvent(CALLING", 20000));
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
        assertTrue(alice.await("<< onCallEvent(CALL_CANCEL", 20000));
    }

    /** SpeakerHandler moves the media engine's audio to the earpiece (phone picked up) and back to the speaker. */
    @Test
    public void e_speakerHandlerSwitchesEarpieceAndSpeaker() throws Exception {
        playSomething();
        SpeakerHandler.getInstance_(MainApp.getInstance()).changeSpeaker(true);
        assertTrue(awaitAudioRoute("isEarpiece=true, isBluetooth=false"));
        SpeakerHandler.getInstance_(MainApp.getInstance()).changeSpeaker(false);
        assertTrue(awaitAudioRoute("isEarpiece=false, isBluetooth=false"));
    }

    /** A bluetooth headset that connects (RemoteControlReceiver) takes the audio; when it disconnects it gives it back. */
    @Test
    public void e_bluetoothHeadsetTakesTheAudio() throws Exception {
        playSomething();
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice headset = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        shadowOf(headset).setBluetoothClass(ReflectionHelpers.callConstructor(BluetoothClass.class,
                ReflectionHelpers.ClassParameter.from(int.class, BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET)));
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_CONNECTED));
        assertTrue(awaitAudioRoute("isBluetooth=true"));
        app.sendBroadcast(new Intent(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, headset).putExtra(BluetoothHeadset.EXTRA_STATE, BluetoothHeadset.STATE_DISCONNECTED));
        assertTrue(awaitAudioRoute("isBluetooth=false"));
    }

    /** The media engine takes its audio device when it first plays something; the routing applies to that device. */
    private static void playSomething() {
        alice.sdk().playMusic(R.raw.ringtone);
        alice.call("stopPlayMusic");
        ShadowLog.clear();
    }

    /** Waits until the audio device, set up again by the engine, shows the given routing (in its log line). */
    private static boolean awaitAudioRoute(String route) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(10)) {
            alice.pump();
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Voip")) {
                if (item.msg.startsWith("[VoipAudioDevice] [getInstance]") && item.msg.contains(route)) {
                    return true;
                }
            }
        }
        return false;
    }
}
