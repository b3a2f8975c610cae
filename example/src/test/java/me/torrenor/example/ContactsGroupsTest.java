package me.torrenor.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import me.torrenor.mobilecg.R;
import me.torrenor.standin.ApiServer;
import me.torrenor.standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class ContactsGroupsTest {

    /**
     * The three jobs in turn on one stand-in server, alice's SDK here and bob's in a process of its own
     * (the SDK is one per process, so a second test method could not start it again).
     */
    @Test
    public void contactsGroupsAndSystemMessages() throws Exception {
        // The URL is built from the port the server reports through getPort, so the test does not
        // depend on a fixed port.
        ApiServer server = StandInServer.start(0, 0);
        String url = "http://127.0.0.1:" + server.getPort();
        Host alice = new Host(url, "alice", "alice-session");
        try (RemoteHost bob = new RemoteHost(url, "bob")) {
            assertTrue(alice.await("<< onMessageServiceNetConnected()", 30000));
            // Bob's limit is twice alice's because his host must first start as a separate
            // process.
            assertTrue(bob.await(alice, "<< onMessageServiceNetConnected()", 60000));
            // The SDK drops system messages (leaving them to its next pull) while it pulls the offline ones after login.
            alice.await("bob's SDK settles", 3000);
            // This must run before groups: it re-registers bob with the nickname Bobby, and the
            // join-request notification checked in groups looks for that name.
            contactProfilesAndFriendRequests(url, alice);
            groups(alice, bob);
            serverSystemMessages(alice, bob);
        }
    }

    /**
     * Alice's SDK fetches bob's profile and caches it; a friend request (from carol's app) and the
     * acceptance of alice's own request (by bob's app) arrive as IM system messages and are stored and
     * notified; bob's new nickname marks alice's copy stale and it is fetched again.
     */
    private static void contactProfilesAndFriendRequests(String url, Host alice) throws Exception {
        alice.call("ContactsActions getUserInfo bob");
        assertTrue(alice.await("<< getUserInfoResultResp(bob, DuduContact [user=alice, pid=", 20000));

        // Carol registers with no session; her session id is read from the register answer and
        // sent with her friend request to alice.
        String carol = session(post(url, "/api/user/register", null, "mobile=carol"));
        post(url, "/api/contact/add", carol, "contact=alice&msg=hello");
        assertTrue(awaitContact(alice, "carol", "personType=NEW_REQUEST, "));
        assertTrue(awaitNotification(alice, "carol"));

        String bob = session(post(url, "/api/user/register", null, "mobile=bob"));
        // Alice's request goes out under the same session string that her Host was built with, so
        // bob's acceptance reaches her SDK.
        post(url, "/api/contact/add", "alice-session", "contact=bob");
        post(url, "/api/friend/accept", bob, "user=alice");
        assertTrue(awaitContact(alice, "bob", "personType=REQUEST_APPROVE, "));
        assertTrue(awaitNotification(alice, RuntimeEnvironment.getApplication().getString(R.string.solrofen_add_contact_success_hint)));

        // Registering bob again with a nickname changes his profile; alice's cached copy only
        // shows it after her SDK fetches it again, which awaitContact keeps asking for.
        post(url, "/api/user/register", null, "mobile=bob&nickname=Bobby");
        assertTrue(awaitContact(alice, "bob", "duduNickname=Bobby, "));
    }

    /**
     * Alice's GroupActions create a group with bob, rename it, take bob's application after he
     * quit, remove him, invite him again and dismiss the group; bob's SDK learns of each change through
     * the group system messages and its DuduGroup/DuduGroupContact tables follow.
     */
    private static void groups(Host alice, RemoteHost bob) throws Exception {
        alice.call("GroupActions createOneNewGroup team \"our team\" null true bob");
        assertTrue(alice.await("<< createGroupResult(2000, DuduGroup{", 20000));
        // The last createGroupResult line holds the new group's id, taken from the first
        // groupId='…' in it.
        Matcher m = Pattern.compile("groupId='([^']+)'").matcher(last(alice, "<< createGroupResult("));
        assertTrue(m.find());
        String g = m.group(1);
        // Bob's view must list alice and end in ", 2)", which is taken here to mean two members;
        // retrying covers the delay before the system message reaches him.
        assertTrue(remote(bob, alice, "GroupActions loadGroupContacts " + g + " 0", "contactId='alice'", ", 2)"));

        alice.call("GroupActions modifyGroupNameAndDescription " + g + " renamed \"new desc\"");
        assertTrue(alice.await("<< modifyGroupNameAndDescriptionResp(" + g + ", 2000)", 20000));
        assertTrue(remote(bob, alice, "GroupActions loadAllGroups", "groupName='renamed'"));

        bob.call("GroupActions quitOneGroup " + g);
        assertTrue(bob.await(alice, "<< quitGroupResult(2000, " + g + ")", 20000));
        // After bob quits, alice's own list is expected to end in ", 1)", with only alice left.
        assertTrue(local(alice, "GroupActions loadGroupContacts " + g + " 0", ", 1)"));
        // deleting a group that bob's side no longer holds answers all the same
        bob.call("GroupActions deleteOneGroup " + g);
        assertTrue(bob.await(alice, "<< deleteGroupResult(2000, " + g + ")", 20000));

        bob.call("GroupActions getGroupInfoFromServer " + g);
        assertTrue(bob.await(alice, "<< getGroupInfoFromServerResult(2000, DuduGroup{", 20000));
        bob.call("GroupActions applyJoinGroup " + g + " please");
        assertTrue(bob.await(alice, "<< applyJoinGroupResult(2000)", 20000));
        assertTrue(awaitNotification(alice, "Bobby"));
        alice.call("GroupActions approveGroupContact " + g + " " + g + ":bob");
        // Only the group id and result code 2000 are matched, so any answer line that carries both
        // passes.
        assertTrue(alice.await(", " + g + ", 2000, ", 20000));
        assertTrue(remote(bob, alice, "GroupActions loadGroupContacts " + g + " 0", "contactId='alice'", ", 2)"));

        alice.call("GroupActions removeContactsFromGroup bob " + g);
        assertTrue(alice.await("<< removeGroupContactResult(2000)", 20000));
        // After his removal, bob's list of groups must be empty.
        assertTrue(remote(bob, alice, "GroupActions loadAllGroups", "getDuduGroupsResp([])"));

        alice.call("GroupActions addContactsIntoGroup bob " + g);
        assertTrue(alice.await("<< addGroupContactResult(2000, 0)", 20000));
        // bob had been removed, so alice's chat says she invited him, not that he was in the group
        assertTrue(alice.sdk().getMessages(g, 0, Long.MAX_VALUE).stream()
                .noneMatch(message -> String.valueOf(message.getMsgRaw()).contains("already in the group")));
        assertTrue(remote(bob, alice, "GroupActions loadAllGroups", "groupId='" + g + "'"));

        alice.call("GroupActions deleteOneGroup " + g);
        assertTrue(alice.await("<< deleteGroupResult(2000, " + g + ")", 20000));
        assertTrue(remote(bob, alice, "GroupActions loadAllGroups", "getDuduGroupsResp([])"));
    }

    /**
     * With the server notices above: a host-defined message that bob's SDK sends comes to
     * alice's as a system message of type chat_user_define_contact; its handler makes it a
     * "user_defined" chat message, reported to the host.
     */
    private static void serverSystemMessages(Host alice, RemoteHost bob) throws Exception {
        // Clearing first makes last() below see only the answer to this message.
        alice.printed.clear();
        bob.call("sendMessage alice 1 {\"content\":\"wave\",\"msgType\":1,\"pushText\":\"bob-waves\"} false");
        assertTrue(alice.await("<< onReceiveMsg(DuduMessage [", 20000));
        assertTrue(last(alice, "<< onReceiveMsg(").contains("msgType=user_defined, sender=bob, conversationId=bob"));
    }

    /** Sends line to the remote host until one line it prints in answer contains all texts. */
    private static boolean remote(RemoteHost host, Host local, String line, String... texts) throws Exception {
        // There are up to 40 tries, each waiting up to 20 s for a "<< " line and then pausing 250
        // ms, so an answer that never comes costs about 13.5 minutes.
        for (int i = 0; i < 40; i++) {
            host.printed.clear();
            host.call(line);
            if (host.await(local, "<< ", 20000)) {
                // The first "<< " line may be an unrelated callback, so every line printed since
                // the clear is checked; a copy is looped over, not the live list.
                for (String printed : host.printed.toArray(new String[0])) {
                    if (printed.startsWith("<< ") && containsAll(printed, texts)) {
                        return true;
                    }
                }
            }
            Thread.sleep(250);
        }
        // On failure, the last try's lines are printed to help find the cause.
        host.printed.forEach(l -> System.out.println("remote: " + l));
        return false;
    }

    /**
     * This works the same as remote, but for the in-process host; its await needs no second host,
     * and nothing is dumped on failure.
     */
    private static boolean local(Host host, String line, String... texts) throws Exception {
        for (int i = 0; i < 40; i++) {
            host.printed.clear();
            host.call(line);
            if (host.await("<< ", 20000)) {
                for (String printed : host.printed.toArray(new String[0])) {
                    if (printed.startsWith("<< ") && containsAll(printed, texts)) {
                        return true;
                    }
                }
            }
            Thread.sleep(250);
        }
        return false;
    }

    private static boolean containsAll(String line, String... texts) {
        for (String text : texts) {
            // A null line fails whenever at least one text is given; with no texts, even null
            // passes.
            if (line == null || !line.contains(text)) {
                return false;
            }
        }
        return true;
    }

    private static String last(Host host, String prefix) {
        String found = null;
        // Every line is checked and a later match replaces an earlier one, so the newest match is
        // returned, or null if no line matches.
        for (String line : host.printed.toArray(new String[0])) {
            if (line.startsWith(prefix)) {
                found = line;
            }
        }
        return found;
    }

    /** Asks alice's SDK for a user until the contact it gives contains text. */
    private static boolean awaitContact(Host host, String user, String text) throws Exception {
        for (int i = 0; i < 20; i++) {
            host.printed.clear();
            host.call("ContactsActions getUserInfo " + user);
            // The second, 100 ms wait only needs to find text in the answer printed already;
            // because printed was cleared before the call, a stale answer cannot match.
            if (host.await("<< getUserInfoResultResp(" + user + ", ", 20000) && host.await(text, 100)) {
                return true;
            }
            Thread.sleep(200);
        }
        return false;
    }

    private static NotificationManager manager() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Waits until a notification's text contains text. */
    private static boolean awaitNotification(Host host, String text) throws Exception {
        // There are 300 rounds of pump plus 100 ms sleep, about 30 s. Pumping keeps alice's host
        // running so that its notifications can be posted while it waits.
        for (int i = 0; i < 300; i++) {
            for (Notification n : shadowOf(manager()).getAllNotifications()) {
                // String.valueOf turns a notification with no text into "null", so it is skipped
                // instead of throwing.
                if (String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains(text)) {
                    return true;
                }
            }
            host.pump();
            Thread.sleep(100);
        }
        return false;
    }

    private static String session(String answer) {
        // The session id is the value of "session_id" in the JSON answer; on no match, the
        // assertion message shows the whole answer.
        Matcher m = Pattern.compile("\"session_id\":\"([^\"]+)\"").matcher(answer);
        assertTrue(answer, m.find());
        return m.group(1);
    }

    /** An outside app's call of the HTTP API (a form POST, with its session if any). */
    private static String post(String url, String path, String session, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        if (session != null) {
            // The session goes in the client-session header; register calls pass null and send
            // none.
            c.setRequestProperty("client-session", session);
        }
        c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        // HttpURLConnection throws here on an HTTP error status, so only answers with a success
        // status reach the result_code check.
        try (InputStream in = c.getInputStream()) {
            String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(answer, answer.contains("\"result_code\":2000"));
            return answer;
        }
    }
}
