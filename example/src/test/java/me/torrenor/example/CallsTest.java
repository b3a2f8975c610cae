package me.torrenor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.handler.CallServiceHandler;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.DeviceFactory;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.views.FloatVideoView;
import me.torrenor.standin.ApiServer;
import me.torrenor.standin.StandInServer;

/** One-to-one calls between two example hosts (alice here, bob in a process of his own). */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    /** Never printed: awaiting it just runs the host for a while. */
    private static final String NEVER = "\u0000";

    /**
     * The one-to-one call jobs in one run (the SDK is one per process, so one host pair per test class): alice calls,
     * bob's page rings, bob accepts, in-call controls, events, custom data, a host task, hang-up;
     * carol's call to alice meanwhile answered busy; then a rejected and a cancelled call; then bob's calls while alice
     * is on a phone call (the notification's reject, its accept) and the floating video window; then camera and music
     * outside a call; then a call announced by push.
     */
    @Test
    public void callsBetweenTwoHosts() throws Exception {
        ApiServer server = StandInServer.start(0, 0);
        String url = "http://127.0.0.1:" + server.getPort();
        Host alice = new Host(url, "alice", "alice-session");
        try (RemoteHost bob = new RemoteHost(url, "bob")) {
            assertTrue(alice.await("<< onMessageServiceNetConnected()", 20000));
            assertTrue(bob.await(alice, "<< onMessageServiceNetConnected()", 120000));
            try (RemoteHost carol = new RemoteHost(url, "carol")) {
                assertTrue(carol.await(alice, "<< onMessageServiceNetConnected()", 120000));
                run(alice, bob, carol);
            }
        }
    }

    private void run(Host alice, RemoteHost bob, RemoteHost carol) throws Exception {
        alice.call("startVideoCall bob");
        assertTrue(alice.await("<< showVideoCallingPage(bob)", 20000));
        assertTrue(alice.await("<< onCallEvent(CALLING", 20000));
        assertTrue(bob.await(alice, "<< showVideoIncomingPage(false)", 20000));
        assertTrue(bob.await(alice, "<< onCallEvent(INCOMING, null, CallInfo{id='alice'", 20000));
        bob.call("getCallStatus");
        assertTrue(bob.await(alice, "-> Incoming", 20000));

        bob.call("acceptCall null");
        assertTrue(bob.await(alice, "<< onCallEvent(INCOMING_ACCEPT", 20000));
        assertTrue(alice.await("<< onCallEvent(CALL_ACCEPTED", 20000));
        assertTrue(alice.await("<< showVideoLivingPage(true)", 20000));
        assertTrue(alice.await("<< onCallEvent(LIVING", 20000));
        assertTrue(alice.await("<< onLiveTime(", 20000));
        assertEquals("-> Living", alice.call("getCallStatus"));

        // Alice is in a call, so her SDK answers carol's call busy and stays in hers
        carol.call("startVideoCall alice");
        assertTrue(carol.await(alice, "<< onCallEvent(CALL_BUSY", 20000));
        assertEquals("-> Living", alice.call("getCallStatus"));

        // The media session's controls; closing the camera tells the peer
        alice.call("cameraOpenClose false");
        assertTrue(alice.await("-> void", 1000));
        alice.call("rotateCamera");
        alice.call("microphoneMute true");
        alice.call("speakerMute true");
        alice.await(NEVER, 1000);
        assertFalse(CallState.getInstance().isMyCameraOpen());
        // Custom in-call data reaches the peer's MessageListener
        alice.call("sendLiveCustomMessage {\"say\":\"hi\"}");
        assertTrue(bob.await(alice, "<< onLiveCustomMessage({\"say\":\"hi\"", 20000));

        // A host task holds the call queue (the hang-up waits) until callTaskOver
        alice.sdk().addCallTask(() -> { }, "host-task");
        alice.call("hangup");
        alice.await(NEVER, 500);
        assertFalse(alice.printed.toString().contains("LIVING_USER_HANGUP"));
        alice.call("callTaskOver host-task");
        assertTrue(alice.await("<< onCallEvent(LIVING_USER_HANGUP", 20000));
        assertTrue(bob.await(alice, "<< onCallEvent(LIVING_HANGUP", 20000));
        assertTrue(bob.await(alice, "<< closeLiveView(", 20000));
        // Each host's call page closes; alice's, asked to by her SDK, tells it so (liveClosed), which ends her call
        assertTrue(bob.await(alice, "<< callPageClosed()", 20000));
        assertTrue(alice.await("<< callPageClosed()", 20000));
        bob.call("getCallStatus");
        assertTrue(bob.await(alice, "-> Idle", 20000));
        assertTrue(idle(alice));
        // a host task may say from inside itself that it is over; the queue goes on to the next call
        alice.sdk().addCallTask(() -> alice.sdk().callTaskOver("self-task"), "self-task");

        alice.printed.clear();
        bob.printed.clear();
        alice.call("startVideoCall bob");
        assertTrue(bob.await(alice, "<< onCallEvent(INCOMING,", 20000));
        bob.call("rejectCall");
        assertTrue(bob.await(alice, "<< onCallEvent(INCOMING_REJECT", 20000));
        assertTrue(alice.await("<< onCallEvent(CALL_HANGUP", 20000));
        assertTrue(alice.await("<< callPageClosed()", 20000));
        assertTrue(bob.await(alice, "<< callPageClosed()", 20000));
        assertEquals("-> Idle", alice.call("getCallStatus"));

        alice.printed.clear();
        bob.printed.clear();
        alice.call("startVideoCall bob");
        assertTrue(bob.await(alice, "<< onCallEvent(INCOMING,", 20000));
        alice.call("hangup");
        assertTrue(alice.await("<< onCallEvent(CALL_CANCEL", 20000));
        assertTrue(bob.await(alice, "<< onCallEvent(INCOMING_HANGUP", 20000));
        assertTrue(bob.await(alice, "<< callPageClosed()", 20000));
        bob.call("getCallStatus");
        assertTrue(bob.await(alice, "-> Idle", 20000));

        // A call that comes while alice is on a phone call rings only as a notification with
        // reject and accept; an accept waits for the phone call's end, then the host page's ready
        TelephonyManager telephony = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        alice.printed.clear();
        bob.printed.clear();
        ActivityController<Activity> page = Robolectric.buildActivity(Activity.class).setup(); // a host page in the foreground
        bob.call("startVideoCall alice");
        assertTrue(alice.await("<< onCallEvent(INCOMING,", 20000));
        assertFalse(CallState.getInstance().isIncomingFromBackground());
        page.pause().stop();
        assertFalse(alice.printed.toString().contains("showVideoIncomingPage"));
        tapCallNotification(R.id.tv_reject);
        assertTrue(alice.await("<< onCallEvent(INCOMING_REJECT", 20000));
        assertTrue(bob.await(alice, "<< onCallEvent(CALL_HANGUP", 20000));
        alice.await(NEVER, 1000);
        alice.printed.clear();
        bob.call("startVideoCall alice");
        assertTrue(alice.await("<< onCallEvent(INCOMING,", 20000));
        assertTrue(shadowOf(notifications()).getNotification(10117) != null);
        // the accept button's broadcast (Robolectric keeps the one Intent both buttons' PendingIntents
        // are made from, so after the reject extra is put in, its accept button too would reject)
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("interactive_notification").putExtra("intent_buttonid_tag", 0));
        alice.await(NEVER, 500);
        assertEquals("You are on a phone call", ShadowToast.getTextOfLatestToast());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(alice.await("<< showVideoLivingPage(true)", 20000));
        assertTrue(alice.await("<< onCallEvent(LIVING", 20000));
        assertTrue(bob.await(alice, "<< onCallEvent(CALL_ACCEPTED", 20000));

        // The page going to the background opens the floating video window; a tap on it goes back to the page
        alice.printed.clear();
        CallServiceHandler.getInstance_().openFloatVideo();
        alice.await(NEVER, 200);
        View floating = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            floating = view instanceof FloatVideoView ? view : floating;
        }
        assertTrue(floating != null && floating.isAttachedToWindow() && CallServiceHandler.getInstance_().isVideoFloat());
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        floating.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
        assertTrue(alice.await("<< showVideoLivingPage(true)", 20000));
        alice.call("hangup");
        assertTrue(bob.await(alice, "<< onCallEvent(LIVING_HANGUP", 20000));
        assertTrue(alice.await("<< callPageClosed()", 20000));
        assertTrue(idle(alice));
        assertFalse(CallServiceHandler.getInstance_().isVideoFloat()); // leaving the call closed it

        // Camera preview and music outside a call
        alice.printed.clear();
        ICamera camera = CameraHandler.getInstance_(RuntimeEnvironment.getApplication());
        alice.call("openCamera false");
        alice.await(NEVER, 1000);
        assertTrue(camera.isActive());
        alice.call("closeCamera null");
        alice.await(NEVER, 1000);
        assertFalse(camera.isActive());
        alice.sdk().playMusic(R.raw.ringtone);
        assertFalse(DeviceFactory.getDevice("audio_play").available());
        alice.call("stopPlayMusic");
        assertTrue(DeviceFactory.getDevice("audio_play").available());

        // A call announced by push (the IM connection down) is shown as a notification and the incoming page
        alice.call("onPushMessage {\"action\":\"call_notice\",\"sender\":\"bob\"}");
        assertEquals("Incoming video call", shadowOf(notifications()).getNotification(10114).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(alice.await("<< showVideoIncomingPage(true)", 20000));
    }

    /** Runs alice's host until her SDK has left the call (20 s at most); true if it has. */
    private static boolean idle(Host alice) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; !CallState.getInstance().isIdle() && System.currentTimeMillis() < end; ) {
            alice.await(NEVER, 50);
        }
        return CallState.getInstance().isIdle();
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Taps a button of the incoming-call notification, as the notification shade does. */
    private static void tapCallNotification(int button) {
        RemoteViews content = shadowOf(notifications()).getNotification(10117).contentView;
        content.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication())).findViewById(button).performClick();
    }
}
