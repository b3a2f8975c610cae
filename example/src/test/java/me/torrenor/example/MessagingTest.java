package me.torrenor.example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.MessageService;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.model.TextMessageData;
import me.torrenor.mobilecg.model.UserDefineMsgData;
import me.torrenor.mobilecg.sdk.CGSDKClient;
import me.torrenor.mobilecg.sdk.defaults.DefaultFileUploadHandler;
import me.torrenor.standin.ApiServer;
import me.torrenor.standin.StandInServer;

/**
 * Messaging between alice (this process) and bob (a RemoteHost) on the stand-in server. The SDK is
 * one per process, so the two hosts are started once and the tests run in order on them.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagingTest {

    private static String url;
    private static String group;
    private static Host alice;
    private static RemoteHost bob;
    /**
     * The SDK's callbacks fill these lists while the test thread reads them. The synchronized
     * wrappers, and the blocks that lock them while iterating, keep both sides consistent.
     */
    private static final List<DuduMessage> received = Collections.synchronizedList(new ArrayList<>());
    private static final List<DuduMessage> offline = Collections.synchronizedList(new ArrayList<>());
    /**
     * Entries read "start <msgUUID>", "success <msgUUID>" or "fail <msgUUID>" in arrival order.
     * Tests clear the list before a send so that started() finds that send.
     */
    private static final List<String> sendEvents = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void start() throws Exception {
        // The static fields outlive each per-test instance, so only the first test sets up and the
        // others reuse the same hosts.
        if (alice != null) {
            return;
        }
        ApiServer server = StandInServer.start(0, 0);
        url = "http://127.0.0.1:" + server.getPort();
        // Made directly on the server with "alice" as the session header, before either host
        // exists. The group id is the "id" field of the JSON answer.
        group = JSON.parseObject(post("/api/group/create", "alice", "name=team&member=alice,bob")).getString("id");
        alice = new Host(url, "alice", "alice-session");
        // Only received and offline messages are recorded; the forward, live and call callbacks
        // are left empty.
        alice.sdk().addMessageListener(new CGSDKClient.MessageListener() {
            public void onReceiveMsg(DuduMessage message) {
                received.add(message);
            }

            public void onReceiveOfflineMsgs(DuduMessage[] messages) {
                Collections.addAll(offline, messages);
            }

            public void forwardMsg(DuduMessage message) {
            }

            public void onLiveCustomMessage(org.json.JSONObject message) {
            }

            public void onCallMessage(DuduMessage message) {
            }
        });
        alice.sdk().addMessageSendListener(new CGSDKClient.MessageSendListener() {
            public void onMessageSendStart(DuduMessage message) {
                sendEvents.add("start " + message.getMsgUUID());
            }

            public void onMessageSendSuccess(DuduMessage message) {
                sendEvents.add("success " + message.getMsgUUID());
            }

            public void onMessageSendFail(DuduMessage message) {
                sendEvents.add("fail " + message.getMsgUUID());
            }
        });
        bob = new RemoteHost(url, "bob");
        assertTrue(alice.await("<< onMessageServiceNetConnected()", 20000));
        // bob's remote host gets a longer wait than alice's in-process one.
        assertTrue(bob.await(alice, "<< onMessageServiceNetConnected()", 60000));
    }

    @AfterClass
    public static void stop() {
        if (bob != null) {
            bob.close();
        }
    }

    @Test
    public void b_textImageVoiceAndGifReachAUserAndAGroup() throws Exception {
        File image = File.createTempFile("pic", ".png");
        // The upload check compares the downloaded bytes with this file byte for byte, so a few
        // bytes are enough.
        Files.write(image.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        File voice = File.createTempFile("voice", ".amr");
        Files.write(voice.toPath(), "#!AMR\n voice".getBytes(StandardCharsets.UTF_8));
        // The five sends go out without waiting. Each message is later picked out by type, so the
        // order they arrive in does not matter.
        bob.call("sendTextMessage alice \"hello alice\" false");
        bob.call("sendImageMessage alice " + image + " false");
        bob.call("sendAudioMessage alice " + voice + " false 3");
        bob.call("sendGifMessage alice http://gifs.example/smile.gif http://gifs.example/smile_t.gif false");
        bob.call("sendTextMessage " + group + " \"hello team\" true");

        // The conversation type tells bob's direct text apart from his group text, since both have
        // the type "text".
        DuduMessage text = await("text", ConversationType.USER);
        assertTrue(text.getMsgRaw().contains("hello alice"));
        // The image message's JSON holds origin_url, and downloading it must return the file's
        // exact bytes.
        assertArrayEquals(Files.readAllBytes(image.toPath()), get(JSON.parseObject(await("picurl", null).getMsgRaw()).getString("origin_url")));
        String audio = JSON.parseObject(await("audio_sm", null).getMsgRaw()).getString("audio_url");
        // The query string is cut at the first '?' before the download, so ".../v.amr?x=1" becomes
        // ".../v.amr".
        assertArrayEquals(Files.readAllBytes(voice.toPath()), get(audio.substring(0, audio.indexOf('?'))));
        assertTrue(await("gif", null).getMsgRaw().contains("http://gifs.example/smile.gif"));
        DuduMessage groupText = await("text", ConversationType.GROUP);
        assertEquals(group, groupText.getConversationId());
        assertTrue(groupText.getMsgRaw().contains("hello team"));
        // Everything received so far must come from bob, because alice has sent nothing to
        // herself.
        for (DuduMessage message : received) {
            assertEquals("bob", message.getSender());
        }
    }

    @Test
    public void c_customAndBatchMessagesReachTheirTargets() throws Exception {
        UserDefineMsgData data = new UserDefineMsgData();
        data.setContent("{\"card\":1}");
        alice.sdk().sendMessage("bob", 7, data, false);
        // bob's host prints the message with conversationId alice, which is the one-to-one chat as
        // seen from bob.
        assertTrue(bob.await(alice, "msgType=user_defined, sender=alice, conversationId=alice", 20000));

        DuduMessage message = new DuduMessage().setMsgType("text").setMessageObject(new TextMessageData("to all"));
        // carol has no host; the batch must still return true, and bob must still get the text.
        assertTrue(alice.sdk().batchSendMessage(new String[]{"bob", "carol"}, null, message));
        assertTrue(bob.await(alice, "msgType=text, sender=alice, conversationId=alice", 20000));

        // a short video message without its details can't be sent: it fails, and the next message goes out
        sendEvents.clear();
        // The call itself returns true; the failure only shows later as a fail event for this
        // message.
        assertTrue(alice.sdk().batchSendMessage(new String[]{"bob"}, null, new DuduMessage().setMsgType("video_sm").setMsgRaw("{}")));
        assertTrue(awaitEvent("start "));
        String broken = started();
        alice.call("sendTextMessage bob \"after\" false");
        // The broken send must fail, and the text sent after it must still succeed, so one failed
        // message does not hold back the next.
        assertTrue(awaitEvent("fail " + broken));
        assertTrue(awaitEvent("success "));
    }

    @Test
    public void d_eachSendStartsThenSucceedsOrFails() throws Exception {
        sendEvents.clear();
        alice.call("sendTextMessage bob \"status\" false");
        assertTrue(awaitEvent("start "));
        // started() runs only after a start event exists, so its findFirst().get() cannot be empty
        // here.
        assertTrue(awaitEvent("success " + started()));

        // without a file upload handler an image cannot go out: it fails at once
        sendEvents.clear();
        // With the handler removed the image send fails. The finally block puts a
        // DefaultFileUploadHandler back so that later tests can send files.
        alice.sdk().setFileUploadHandler(null);
        try {
            alice.call("sendImageMessage bob /no/such.png false");
            assertTrue(awaitEvent("start "));
            assertTrue(awaitEvent("fail " + started()));
        } finally {
            alice.sdk().setFileUploadHandler(new DefaultFileUploadHandler());
        }
    }

    @Test
    public void e_messagesSentWhileLoggedOutArriveAsOfflineMessages() throws Exception {
        // While alice is logged out, the server keeps bob's message. Her login and
        // startMessageService then pull it through onReceiveOfflineMsgs.
        alice.call("logout");
        assertTrue(alice.await("<< onMessageServiceNetDisconnected()", 20000));
        bob.call("sendTextMessage alice \"while away\" false");
        assertTrue(bob.await(alice, "<< onMessageSendSuccess(", 20000));
        alice.printed.clear();
        alice.call("handleLoginFromThirdPartener alice alice-session alice \"\"");
        alice.call("startMessageService");
        // One deadline is shared by every wait in this test; the later loops stretch it by 20 s
        // and 40 s.
        long end = System.currentTimeMillis() + 30000;
        while (offline.isEmpty() && System.currentTimeMillis() < end) {
            alice.pump();
            Thread.sleep(20);
        }
        assertEquals(1, offline.size());
        assertEquals("bob", offline.get(0).getSender());
        assertTrue(offline.get(0).getMsgRaw().contains("while away"));

        // one that comes while she loads them (her login raises the flag, her pull lowers it) is in her pull
        assertTrue(alice.await("<< onMessageServiceNetConnected()", 20000));
        // Waits for the first pull to lower the flag before raising it again by hand, so the next
        // message arrives while alice counts as loading.
        while (MainApp.getInstance().isLoadingOfflineMsg() && System.currentTimeMillis() < end) {
            alice.pump();
            Thread.sleep(20);
        }
        MainApp.getInstance().setLoadingOfflineMsg(true);
        bob.printed.clear();
        bob.call("sendTextMessage alice \"while loading\" false");
        assertTrue(bob.await(alice, "<< onMessageSendSuccess(", 20000));
        alice.call("startMessageService");
        // The pull that startMessageService starts lowers the flag; the second offline message
        // must then be at index 1.
        while (MainApp.getInstance().isLoadingOfflineMsg() && System.currentTimeMillis() < end + 20000) {
            alice.pump();
            Thread.sleep(20);
        }
        assertEquals(2, offline.size());
        assertTrue(offline.get(1).getMsgRaw().contains("while loading"));

        // one that comes after her last page, before the flag is lowered, is sent to her again
        MainApp.getInstance().setLoadingOfflineMsg(true);
        bob.printed.clear();
        bob.call("sendTextMessage alice \"after the last page\" false");
        assertTrue(bob.await(alice, "<< onMessageSendSuccess(", 20000));
        // The flag is lowered without a pull, so the message must reach alice exactly once,
        // through onReceiveMsg, which is counted in received.
        MainApp.getInstance().setLoadingOfflineMsg(false);
        while (countReceived("after the last page") == 0 && System.currentTimeMillis() < end + 40000) {
            alice.pump();
            Thread.sleep(20);
        }
        assertEquals(1, countReceived("after the last page"));
    }

    @Test
    public void f_conversationsAndHistoryComeFromTheLocalDatabase() throws Exception {
        // received.get(0) was left by test b, so this test relies on b having run first.
        DuduMessage first = received.get(0);
        assertEquals("bob", alice.sdk().getConversation("bob").getConversationId());
        assertTrue(alice.sdk().getConversations().stream().anyMatch(c -> c.getConversationId().equals(group)));
        List<DuduMessage> all = alice.sdk().getMessages("bob", 0, Long.MAX_VALUE);
        assertTrue(all.stream().anyMatch(m -> m.getMsgUUID().equals(first.getMsgUUID())));
        // The upper bound sendTime - 1 leaves out the first message itself; a sendTime of 1000
        // gives the range 0..999.
        List<DuduMessage> before = alice.sdk().getMessages("bob", 0, first.getSendTime() - 1);
        assertTrue(before.stream().noneMatch(m -> m.getMsgUUID().equals(first.getMsgUUID())));
        // Clearing removes both the messages and the conversation, so getConversation then returns
        // null.
        alice.sdk().clearConversation("bob");
        assertTrue(alice.sdk().getMessages("bob", 0, Long.MAX_VALUE).isEmpty());
        assertNull(alice.sdk().getConversation("bob"));
        // the host's chat page marks the chat it shows
        alice.call("enterSingleChat bob");
        assertEquals("-> bob", alice.call("getCurrentChattingUserId"));
        alice.call("enterGroupChat " + group);
        assertEquals("-> " + group, alice.call("getCurrentChattingGroupId"));
        // Entering the group chat cleared the single chat id that enterSingleChat had set.
        assertEquals("-> null", alice.call("getCurrentChattingUserId"));
    }

    @Test
    public void a_messageLeftUnsentIsSentWhenTheMessageServiceStartsAgain() throws Exception {
        // Logs out through IMService directly, so the text below is started while alice is
        // disconnected.
        IMService.getInstance_(MainApp.getInstance()).logoutFromMessageServer();
        assertTrue(alice.await("<< onMessageServiceNetDisconnected()", 20000));
        sendEvents.clear();
        alice.call("sendTextMessage bob \"unsent\" false");
        assertTrue(awaitEvent("start "));
        String uuid = started();
        // the service starting again (e.g. after the app's process was ended) logs in and resends
        Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
        assertTrue(bob.await(alice, "onReceiveMsg(DuduMessage [msgUUID=" + uuid, 20000));
        assertTrue(awaitEvent("success " + uuid));
    }

    /**
     * Returns the first received message with this type, and with this conversation type unless it
     * is null. It pumps alice's host between scans and throws AssertionError after 30 s, naming
     * the missing type.
     */
    private static DuduMessage await(String type, ConversationType conversation) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (DuduMessage m : received) {
                    if (m.getMsgType().equals(type) && (conversation == null || m.getConversationType() == conversation)) {
                        return m;
                    }
                }
            }
            alice.pump();
            Thread.sleep(20);
        }
        throw new AssertionError("no " + type + " message received");
    }

    private static long countReceived(String text) {
        synchronized (received) {
            // getMsgRaw can be null, so it is checked before contains.
            return received.stream().filter(m -> m.getMsgRaw() != null && m.getMsgRaw().contains(text)).count();
        }
    }

    /** The msgUUID of the first send started since sendEvents was cleared. */
    private static String started() {
        synchronized (sendEvents) {
            // get() throws when no start event has been recorded, so callers wait for one first.
            return sendEvents.stream().filter(e -> e.startsWith("start ")).findFirst().get().substring("start ".length());
        }
    }

    /**
     * Matches by prefix: "start " accepts any start, while "success " plus a uuid accepts only
     * that message's success. It gives up after 10 s.
     */
    private static boolean awaitEvent(String prefix) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (sendEvents) {
                if (sendEvents.stream().anyMatch(e -> e.startsWith(prefix))) {
                    return true;
                }
            }
            alice.pump();
            Thread.sleep(20);
        }
        return false;
    }

    private static String post(String path, String session, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
        // setDoOutput makes HttpURLConnection send a POST with the form as its body. An error
        // status makes getInputStream throw.
        c.setDoOutput(true);
        c.setRequestProperty("client-session", session);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static byte[] get(String fileUrl) throws Exception {
        // A missing URL in the message JSON fails here as an assertion, before the URL constructor
        // is reached.
        assertNotNull(fileUrl);
        try (InputStream in = new URL(fileUrl).openStream()) {
            return in.readAllBytes();
        }
    }
}
