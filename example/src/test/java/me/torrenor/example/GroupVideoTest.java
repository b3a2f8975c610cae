package me.torrenor.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import me.torrenor.standin.ApiServer;
import me.torrenor.standin.StandInServer;

/** Group video between two example hosts (alice here, bob in a process of his own). */
@RunWith(RobolectricTestRunner.class)
public class GroupVideoTest {

    /** Never printed: awaiting it just runs the host for a while. */
    private static final String NEVER = "\u0000";

    /**
     * J30: alice starts a group video in her group with bob (call/apply, the IM group call, living);
     * bob's SDK tells his host of it, he joins (role/change), both are in GroupLiving; bob leaves,
     * then alice, and the call is finished on the server and on both sides.
     */
    @Test
    public void startJoinLeaveFinish() throws Exception {
        ApiServer server = StandInServer.start(0, 0);
        String url = "http://127.0.0.1:" + server.getPort();
        Host alice = new Host(url, "alice", "alice-session");
        try (RemoteHost bob = new RemoteHost(url, "bob")) {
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
            alice.await(NEVER, 3000);
            assertEquals("-> GroupLiving", alice.call("getCallStatus"));
            assertTrue(bob.await(alice, "<< onReceiveMsg(", 20000));

            bob.call("CallServiceHandler joinGroupVideo " + g + " 1");
            bob.await(alice, NEVER, 3000);
            bob.call("getCallStatus");
            assertTrue(bob.await(alice, "-> GroupLiving", 20000));
            assertTrue(callInfo(url, g).contains("\"participant\":[\"alice\",\"bob\"]"));

            bob.call("CallServiceHandler finishGroupCall");
            bob.await(alice, NEVER, 2000);
            bob.call("getCallStatus");
            assertTrue(bob.await(alice, "-> Idle", 20000));
            assertTrue(callInfo(url, g).contains("\"participant\":[\"alice\"]"));
            assertEquals("-> GroupLiving", alice.call("getCallStatus"));

            alice.call("CallServiceHandler finishGroupCall");
            alice.await(NEVER, 2000);
            assertEquals("-> Idle", alice.call("getCallStatus"));
            assertTrue(callInfo(url, g).contains("\"result_code\":4404"));
        }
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
