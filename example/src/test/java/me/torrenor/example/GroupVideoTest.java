package me.torrenor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.torrenor.standin.ApiServer;
import me.torrenor.standin.StandInServer;

/** Group video between two example hosts (alice here, bob in a process of his own, with a slide page). */
@RunWith(RobolectricTestRunner.class)
public class GroupVideoTest {

    /** Never printed: awaiting it just runs the host for a while. */
    private static final String NEVER = "\u0000";

    /**
     * Alice starts a group video in her group with bob (call/apply, the IM group call, living);
     * bob's SDK tells his host of it, he watches, then joins from the call (role/change), both are in
     * GroupLiving; alice's scene is told to bob's SDK and a page of it reaches his slide page
     * (SlidePeer); bob leaves (his IM hang-up), then alice, and the call is over on the server and on
     * both sides.
     */
    @Test
    public void startJoinLeaveFinish() throws Exception {
        ApiServer server = StandInServer.start(0, 0);
        String url = "http://127.0.0.1:" + server.getPort();
        Host alice = new Host(url, "alice", "alice-session");
        try (RemoteHost bob = new RemoteHost(url, "bob", SlidePeer.class)) {
            assertTrue(alice.await("<< onMessageServiceNetConnected()", 20000));
            assertTrue(bob.await(alice, "<< onMessageServiceNetConnected()", 120000));
            alice.call("ContactsActions getUserInfo bob");
            assertTrue(alice.await("<< getUserInfoResultResp(bob", 20000));
            alice.call("GroupActions createOneNewGroup team \"our team\" null false bob");
            assertTrue(alice.await("<< createGroupResult(2000, DuduGroup{", 20000));
            Matcher m = Pattern.compile("groupId='([^']+)'").matcher(alice.printed.stream()
                    .filter(l -> l.startsWith("<< createGroupResult(")).findFirst().get());
            assertTrue(m.find());
            String g = m.group(1);
            bob.await(alice, NEVER, 3000);

            alice.call("CallServiceHandler startGroupVideo " + g + " 0086 0");
            assertTrue(until(alice, () -> alice.call("getCallStatus"), "-> GroupLiving"));
            // bob's SDK puts the group's "started a group video" message into the group chat
            assertTrue(bob.await(alice, "msgType=text, sender=alice, conversationId=" + g, 20000));

            bob.call("CallServiceHandler watchGroupVideo " + g + " 1");
            assertTrue(until(alice, () -> status(bob, alice), "-> GroupLiving"));
            assertTrue(until(alice, () -> callInfo(url, g), "\"participant\":[\"alice\"],\"participant_attr\":[\"{}\"],\"hearers\":[\"bob\"]"));
            // the watcher joins from the call
            bob.call("CallServiceHandler joinGroupVideo " + g + " 1");
            assertTrue(until(alice, () -> callInfo(url, g), "\"participant\":[\"alice\",\"bob\"]"));

            // In the group call: alice's scene is told to the members, and the page she sends in the
            // call to the group reaches bob's slide page
            Matcher room = Pattern.compile("\"room_id\":\"([^\"]+)\"").matcher(callInfo(url, g));
            assertTrue(room.find());
            Matcher scene = Pattern.compile("sceneId='([^']+)'").matcher(alice.call("SceneActions createNewScene 0086 " + room.group(1) + " " + g + " 1"));
            assertTrue(scene.find());
            bob.call("CallServiceHandler getSceneId");
            assertTrue(bob.await(alice, "-> " + scene.group(1), 20000));
            alice.call("SceneActions broadcastSceneUrlInfo " + g + " " + scene.group(1) + " 0 1 " + url + "/api/avatar/default");
            assertTrue(bob.await(alice, "<< slide(0, " + url + "/api/avatar/default)", 20000));

            bob.call("CallServiceHandler finishGroupCall");
            assertTrue(until(alice, () -> status(bob, alice), "-> Idle"));
            assertTrue(until(alice, () -> callInfo(url, g), "\"participant\":[\"alice\"]"));
            assertEquals("-> GroupLiving", alice.call("getCallStatus"));

            alice.call("CallServiceHandler finishGroupCall");
            assertTrue(until(alice, () -> alice.call("getCallStatus"), "-> Idle"));
            assertTrue(until(alice, () -> callInfo(url, g), "\"result_code\":4404"));
        }
    }

    /** Asks again, while alice's host runs, until the answer contains text (20 s at most). */
    private static boolean until(Host alice, Callable<String> ask, String text) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; alice.await(NEVER, 250)) {
            if (ask.call().contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** bob's call status, "-> Status". */
    private static String status(RemoteHost bob, Host alice) throws Exception {
        bob.printed.clear();
        bob.call("getCallStatus");
        bob.await(alice, "-> ", 5000);
        return String.valueOf(bob.printed);
    }

    /** The server's answer to /api/mcu/call/info for the group, asked as alice. */
    private static String callInfo(String url, String group) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + "/api/mcu/call/info?groupId=" + group).openConnection();
        c.setRequestProperty("client-session", "alice-session");
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
