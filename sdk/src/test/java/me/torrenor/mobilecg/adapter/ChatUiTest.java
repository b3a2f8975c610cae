/*
 * Robolectric tests that build the SDK's chat views in a bare Activity, feed them messages in the
 * shape the SDK stores them, and check what users see and what hosts receive. setUp must run
 * first: it starts Fresco with the SDK's pipeline config, initializes the SDK client and sets the
 * local uid. list() puts SingleChatListAdapter into a RecyclerView, message() builds each
 * DuduMessage, and layOut() runs posted main-looper work before measuring. Results are checked on
 * view holders, dialogs, the clipboard, EventBus events, spans, recorded and downloaded files, the
 * tug table and pixels drawn on a bitmap. Work done on other threads (recording, downloads, emoji
 * unpacking, thumbnails, danmaku) is awaited with bounded sleep-and-idle loops. shot() writes PNGs
 * under target/ for viewing by eye.
 */
package me.torrenor.mobilecg.adapter;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.text.Spannable;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.soloader.SoLoader;
import com.galvanix.gifview.GifSpan;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.DialogActivity;
import me.torrenor.mobilecg.bean.Danmaku;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.events.DeleteChatMsgEvent;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.listener.OnAudioPlayCallback;
import me.torrenor.mobilecg.layoutmanager.ChatLayoutManager;
import me.torrenor.mobilecg.model.AudioMessageData;
import me.torrenor.mobilecg.model.CallMessageRaw;
import me.torrenor.mobilecg.model.GifMsgBody;
import me.torrenor.mobilecg.model.ImageMsgBody;
import me.torrenor.mobilecg.model.TextMessageData;
import me.torrenor.mobilecg.model.UserDefineMsgData;
import me.torrenor.mobilecg.model.VideoMessageData;
import me.torrenor.mobilecg.model.VideoMessageExtra;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.ChatViewHolderHandler;
import me.torrenor.mobilecg.sdk.EmoticonHandler;
import me.torrenor.mobilecg.spans.ApngSpan;
import me.torrenor.mobilecg.spans.SizableImageSpan;
import me.torrenor.mobilecg.tug.TugTask;
import me.torrenor.mobilecg.tug.db.TugDbHelper;
import me.torrenor.mobilecg.util.AudioMessagePlayUtils;
import me.torrenor.mobilecg.util.FaceUtils;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.util.AudioRecordHelper;
import me.torrenor.mobilecg.util.AudioUtils;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.views.DanmakuSurfaceView;
import me.torrenor.mobilecg.views.MessagePannel;
import me.torrenor.mobilecg.viewinterfaces.ISystemView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * The SDK's chat page pieces as a host's page holds them: each built in a plain Activity and fed
 * messages shaped as the SDK stores them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatUiTest {
    /**
     * ME is the uid set in setUp; PEER is the other party and the conversation id of every message
     * built here.
     */
    private static final String ME = "alice", PEER = "bob";
    private Activity activity;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // a host starts the image pipeline with the SDK's config before showing its views
        SoLoader.setInTestMode();
        // Fresco is started with the SDK's own pipeline config before any SDK view loads an image.
        Fresco.initialize(app, ImageUtils.getInstance_(app).getImagePipelineConfig(app, false));
        CGSDKClientImpl.getInstance().initialize(app, "1001");
        ConfigHandler.getInstance_(app).setUid(ME);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * The send time doubles as the message id, and each message gets a fresh UUID; the
     * conversation is always the one-to-one chat with PEER, with status 3.
     */
    private static DuduMessage message(String type, String sender, long time) {
        return new DuduMessage().setMsgUUID(Utils.getUUID()).setMsgId(time).setSendTime(time)
                .setMsgType(type).setSender(sender).setConversationId(PEER)
                .setConversationType(ConversationType.USER).setMsgStatus(3);
    }

    /** Lays a view out 480x3000, after the main looper ran what was posted. */
    private static void layOut(View view) {
        // Posted work, such as adapter updates, runs first, so the measure sees the final
        // children.
        ShadowLooper.idleMainLooper();
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 3000);
    }

    /** Draws a laid-out view to target/NAME.png, to look at once. */
    private static void shot(View view, String name) throws IOException {
        // The bitmap takes the view's laid-out size; an unlaid view is 0x0, and
        // Bitmap.createBitmap throws IllegalArgumentException for a zero size.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory; if target/ does not exist,
        // FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/" + name + ".png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private RecyclerView list(BaseChatListAdapter<?> adapter) {
        RecyclerView list = new RecyclerView(activity);
        // The adapter is given its RecyclerView before the layout manager and adapter are set on
        // it.
        adapter.init(list);
        list.setLayoutManager(new ChatLayoutManager(activity, LinearLayoutManager.VERTICAL, true, () -> { }));
        list.setAdapter(adapter);
        // Setting the list as the content view attaches it to the activity's window, so long
        // presses and dialogs have a window to work with.
        activity.setContentView(list);
        return list;
    }

    /** Every kind of row of a one-to-one chat, a host row, and the long-press menu of a text row. */
    @Test
    public void chatListShowsEachKindOfRow() throws IOException {
        // The host handler claims every message type it is asked about, mapping type n to view
        // type 100 + n and building a HostRow for each.
        CGSDKClientImpl.getInstance().setChatViewHolderHandler(new ChatViewHolderHandler() {
            @Override
            public int getViewType(DuduMessage message, int msgType, boolean isMine) {
                return 100 + msgType;
            }

            @Override
            public RecyclerView.ViewHolder createViewHolder(ViewGroup parent, int viewType) {
                return new HostRow(new TextView(parent.getContext()));
            }
        });
        SingleChatListAdapter adapter = SingleChatListAdapter.getInstance_(activity);
        RecyclerView list = list(adapter);
        UserDefineMsgData card = new UserDefineMsgData();
        // The card carries type 7, so the host handler would give it view type 107 and a HostRow.
        card.setMsgType(7);
        card.setContent("host card");
        VideoMessageData video = new VideoMessageData("/v/snap.jpg", "/v/clip.mp4",
                new VideoMessageExtra(2, 0, 0, 0, 3000, null, 0f, false, 0, PEER, true));
        List<DuduMessage> messages = new ArrayList<>();
        // Messages go in oldest first, 500 to 9000, while the expected rows below run newest
        // first: position 0 is the 9000 card and position 9 the 500 "unknown" message.
        messages.add(message("unknown", PEER, 500));
        messages.add(message("text", PEER, 1000).setMessageObject(new TextMessageData("hello alice")));
        messages.add(message("text", ME, 2000).setMessageObject(new TextMessageData("hi bob")));
        messages.add(message("picurl", ME, 3000).setMessageObject(new ImageMsgBody("/p/a.jpg", "")));
        messages.add(message("audio_sm", PEER, 4000).setMessageObject(new AudioMessageData("/a/v.wav")));
        messages.add(message("video_sm", PEER, 5000).setMsgRaw(video.toJsonString()));
        messages.add(message("gif", PEER, 6000).setMessageObject(new GifMsgBody("[smile]", "http://x/smile.gif")));
        messages.add(message("video_call", PEER, 7000).setMessageObject(new CallMessageRaw().setTalkTime(65).setReason("")));
        messages.add(message("system_notify", PEER, 8000).setMsgRaw("bob joined"));
        messages.add(message("user_defined", PEER, 9000).setMessageObject(card));
        for (DuduMessage m : messages) {
            adapter.addOne(m);
        }
        layOut(list);
        shot(list, "chat-list");

        // Adapter positions map back to send times like this: 0 is 9000, 1 is 8000, on down to 9
        // at 500; the two text rows are 7 (ME's, at 2000) and 8 (PEER's, at 1000).
        String[] rows = {"HostRow", "SystemViewHolder", "SingleChatCallViewHolder", "SingleChatGifViewHolder",
                "SingleChatVideoViewHolder", "SingleChatAudioViewHolder", "SingleChatImageViewHolder",
                "SingleChatTextViewHolder", "SingleChatTextViewHolder", "UnknownViewHolder"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], list.findViewHolderForAdapterPosition(i).getClass().getSimpleName());
        }
        assertEquals("host card", ((TextView) list.findViewHolderForAdapterPosition(0).itemView).getText().toString());
        assertEquals("bob joined", text(list, 1, R.id.txt_content));
        // Position 9 is the "unknown" message, so it shows the fallback text.
        assertEquals("This message is not supported by this version; please update.", text(list, 9, R.id.txt_content));
        TextView mine = list.findViewHolderForAdapterPosition(7).itemView.findViewById(R.id.txt_content);
        assertEquals("hi bob", mine.getText().toString());

        // long press: the menu, then "copy"
        assertTrue(mine.performLongClick());
        ShadowLooper.idleMainLooper();
        // The long press shows an AlertDialog; getLatestDialog returns the one just shown.
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView options = menu.getWindow().getDecorView().findViewById(R.id.list_options);
        // The menu has one entry for each string in the text long-press array.
        assertEquals(activity.getResources().getStringArray(R.array.solrofen_txt_long_click).length, options.getAdapter().getCount());
        // Item 0 is "copy", which should put the row's text on the clipboard.
        shadowOf(options).performItemClick(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi bob", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    /** A host's subscriber to the SDK's delete requests. */
    public static class Deletions {
        /**
         * EventBus's default thread mode delivers on the posting thread, so the list is already
         * filled when performItemClick returns.
         */
        final List<String> uuids = new ArrayList<>();

        @Subscribe
        public void onDelete(DeleteChatMsgEvent event) {
            uuids.add(event.getMsgUuid());
        }
    }

    /** A video row still being sent shows its local snapshot, offers only "Delete", and choosing it asks for the row's deletion. */
    @Test
    public void deleteOnAVideoBeingSentDeletesIt() throws Exception {
        SingleChatListAdapter adapter = SingleChatListAdapter.getInstance_(activity);
        RecyclerView list = list(adapter);
        // A real 8x8 PNG is written so the row has a snapshot file it can decode.
        File snap = new File(activity.getCacheDir(), "snap.png");
        try (FileOutputStream out = new FileOutputStream(snap)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        VideoMessageData video = new VideoMessageData(snap.getPath(), "/v/clip.mp4",
                new VideoMessageExtra(2, 0, 0, 0, 3000, null, 0f, false, 0, PEER, true));
        // The -1 status overrides the 3 set in message() and marks this video as still being sent.
        DuduMessage sending = message("video_sm", ME, 5000).setMsgRaw(video.toJsonString()).setMsgStatus(-1);
        adapter.addOne(sending);
        layOut(list);
        View shown = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.glview_video);
        // The thumbnail arrives asynchronously; the loop waits up to 100 rounds of 20 ms, running
        // posted work after each sleep.
        for (int i = 0; i < 100 && ReflectionHelpers.getField(shown, "thumbImage") == null; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(ReflectionHelpers.getField(shown, "thumbImage"));
        Deletions deletions = new Deletions();
        // The subscriber is unregistered in finally, so it does not stay on the shared default bus
        // for the tests that follow.
        EventBus.getDefault().register(deletions);
        try {
            assertTrue(list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.rl_voice_play).performLongClick());
            ShadowLooper.idleMainLooper();
            ListView options = ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(R.id.list_options);
            // A video still being sent offers exactly one option, "Delete".
            assertEquals(1, options.getAdapter().getCount());
            shadowOf(options).performItemClick(0);
            // Exactly one deletion request must arrive, and it must carry this message's UUID.
            assertEquals(Collections.singletonList(sending.getMsgUUID()), deletions.uuids);
        } finally {
            EventBus.getDefault().unregister(deletions);
        }
    }

    /**
     * An emoji, a GIF face, an APNG face and an @-tag in a message's text become spans; the
     * faces panel shows the host's small faces.
     */
    @Test
    public void facesInTextBecomeSpans() throws Exception {
        // the start (initialize, in setUp) unpacks the SDK's emoji.zip into its emoji folder
        for (int i = 0; i < 500 && ConfigHandler.getInstance_(activity).getEmojiVersion() == 0; i++) {
            // Waits up to 500 rounds of 10 ms, about 5 s, for the emoji version to become
            // non-zero, which is when the unpacking the comment above describes has finished.
            Thread.sleep(10);
        }
        File dir = new File(FileHandler.getInstance_(activity).getFileDirByType(IFileHandler.DataDir.EMOJI));

        TextView view = new TextView(activity);
        // The emoji is one code point stored as two UTF-16 chars, at indices 3 and 4.
        String text = "hi \uD83D\uDE00 [smile] [wave] <at id=\"carol\" name=\"Carol\"/>";
        Spannable spans = FaceUtils.getInstance_(activity).getFaceTextImage(text, view);
        // Only the @-tag changes the text, becoming "@Carol " with a trailing space; faces keep
        // their characters and get spans on top.
        assertEquals("hi \uD83D\uDE00 [smile] [wave] @Carol ", spans.toString());
        // In "hi 😀 [smile] [wave]", the emoji spans 3-5, "[smile]" spans 6-13 and "[wave]" spans
        // 14-20, so each getSpans range covers exactly one face.
        assertEquals(SizableImageSpan.class, spans.getSpans(3, 5, Object.class)[0].getClass());
        assertEquals(GifSpan.class, spans.getSpans(6, 13, Object.class)[0].getClass());
        assertEquals(ApngSpan.class, spans.getSpans(14, 20, Object.class)[0].getClass());
        view.setText(spans);
        activity.setContentView(view);
        layOut(view);
        shot(view, "faces");

        // One small face, "[smile]", whose image is 1.png in the unpacked emoji folder.
        List<EmoticonHandler.SmallEmotionData> small = Arrays.asList(
                new EmoticonHandler.SmallEmotionData("[smile]", new File(dir, "1.png").getPath()));
        CGSDKClientImpl.getInstance().setEmoticonHandler(new EmoticonHandler() {
            public List<EmoticonTab<SmallEmotionData>> getSmallEmoticons() {
                return Arrays.asList(new EmoticonTab<>(R.drawable.solrofen_ic_delete, small));
            }

            public List<EmoticonTab<GifEmotionData>> getGifEmoticons() {
                // Only small faces are supplied; the GIF face list is null.
                return null;
            }
        });
        FaceGridAdapter grid = FaceGridAdapter.getInstance_(activity);
        grid.init(true);
        grid.addAll(new ArrayList<>(small));
        // A cell is built fresh, with no view to recycle and no parent.
        TextView cell = grid.getView(0, null, null).findViewById(R.id.txt_gif_face);
        Spanned shown = (Spanned) cell.getText();
        // The cell's text must hold exactly one SizableImageSpan, which is the face image.
        assertEquals(1, shown.getSpans(0, shown.length(), SizableImageSpan.class).length);
    }

    /** Hold the button to record, release to hand the recording on; slide up before release cancels. */
    @Test
    public void holdToRecordAVoiceMessage() throws Exception {
        TextView button = new TextView(activity);
        button.setBackground(new GradientDrawable());
        activity.setContentView(button);
        layOut(button);
        List<String> recorded = new ArrayList<>();
        AudioRecordHelper helper = new AudioRecordHelper(activity);
        // Every finished recording adds its file path; a cancelled one adds nothing.
        helper.setOnAudioRecordedListener((duration, path) -> recorded.add(path));
        helper.initAudioRecorderButton(button);

        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // The release point, 20 px below the button's top, is the same y as the press, so there is
        // no slide and the recording is handed on.
        hold(button, at[1] + 20);
        assertEquals(1, recorded.size());
        byte[] wav = Files.readAllBytes(new File(recorded.get(0)).toPath());
        // A WAV file starts with the ASCII bytes "RIFF".
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));

        // A release 100 px above the button's top counts as sliding up, so the recording is
        // cancelled and the count stays at 1.
        hold(button, at[1] - 100);
        assertEquals(1, recorded.size());
    }

    /** Presses the button (raw y = screen y), holds it 2 s, and releases it at releaseY on the screen. */
    private static void hold(View button, float releaseY) throws Exception {
        int[] at = new int[2];
        button.getLocationOnScreen(at);
        // The press is at x 20, 20 px below the button's top on screen; down and event times of 0
        // are enough here.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, at[1] + 20, 0));
        // Each of the 20 rounds advances the main looper 100 ms (2 s in all) and sleeps 75 ms of
        // real time (1.5 s in all), because the recorder reads the real clock.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(75); // the recorder times on the real clock
        }
        // A move to the release point comes before the up, so any slide is seen before the
        // release.
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 20, releaseY, 0));
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 20, releaseY, 0));
        // After the release, the looper and the real clock both keep running for a while, so the
        // recording can finish and be reported.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    /** A voice message's file comes through tug, a tap plays it, the ear icon switches earpiece/speaker. */
    @Test
    public void tapPlaysAVoiceMessage() throws Exception {
        // one second of 16 kHz 16-bit mono silence, served on loopback
        ByteBuffer wav = ByteBuffer.allocate(44 + 32000).order(ByteOrder.LITTLE_ENDIAN);
        // A 44-byte PCM WAV header: RIFF size 36 + data, fmt chunk 16 bytes, format 1, 1 channel,
        // 16000 Hz, byte rate 16000 * 2 = 32000, block align 2, 16 bits, and a 32000-byte data
        // chunk left zero, which is silence.
        wav.put("RIFF".getBytes()).putInt(36 + 32000).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(16000).putInt(32000).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(32000);
        // Port 0 lets the system pick a free port; the server listens on loopback only.
        HttpServer files = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        files.createContext("/", exchange -> {
            // Every request gets the whole 32044-byte buffer, whatever path it asks for.
            exchange.sendResponseHeaders(200, wav.capacity());
            exchange.getResponseBody().write(wav.array());
            exchange.close();
        });
        files.start();
        List<String> heard = new ArrayList<>();
        OnAudioPlayCallback player = new OnAudioPlayCallback() {
            // The callbacks record only their order; progress is ignored.
            public void playStarted(DuduMessage msg) { heard.add("started"); }
            public void playStopped(DuduMessage msg) { heard.add("stopped"); }
            public void onProgress(DuduMessage msg, double progress) { }
            public void updateUi(DuduMessage msg) { heard.add("read"); }
        };
        try {
            SingleChatListAdapter adapter = SingleChatListAdapter.getInstance_(activity);
            RecyclerView list = list(adapter);
            // the chat page plays what is tapped
            adapter.setChatListEventListener((message, isMine) ->
                    AudioMessagePlayUtils.getInstance_(activity).startPlayAudio(message, player));
            // The URL uses the port actually bound; the path is only a name, since the server
            // answers every path the same way.
            String url = "http://127.0.0.1:" + files.getAddress().getPort() + "/voice/1.wav";
            DuduMessage voice = message("audio_sm", PEER, 1000).setMessageObject(new AudioMessageData(url));
            adapter.addOne(voice);
            layOut(list);
            // Waits up to 100 rounds of 20 ms for the message's status to reach 1, set once the
            // file has come through.
            for (int i = 0; i < 100 && voice.getMsgStatus() != 1; i++) {
                Thread.sleep(20);
            }
            // The downloaded file must match the served bytes exactly, header and silence alike.
            assertArrayEquals(wav.array(), Files.readAllBytes(new File(voice.getExtra().getSrcFile()).toPath()));
            // tug keeps the task in its table, which the start opened
            try (Cursor row = TugDbHelper.getInstance().getReadableDatabase().rawQuery(
                    "SELECT _status FROM tug_task WHERE _url = ?", new String[]{url})) {
                // A row for this URL must exist, and its status must be STATUS_SUCCESS.
                assertTrue(row.moveToFirst());
                assertEquals(TugTask.STATUS_SUCCESS, row.getInt(0));
            }

            View row = list.findViewHolderForAdapterPosition(0).itemView;
            // The tap goes to the list event listener set above, which starts playback with the
            // recording callback.
            row.findViewById(R.id.rl_audio).performClick();
            for (int i = 0; i < 100 && !heard.contains("stopped"); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(20);
            }
            // The row is first marked read, then playback starts, then it stops at the end of the
            // one second of silence.
            assertEquals(Arrays.asList("read", "started", "stopped"), heard);

            // a play while another plays stops that one; the new one is then the one playing
            AudioUtils audio = AudioUtils.getInstance_(activity);
            AudioUtils.PlayStatusCallBack quiet = new AudioUtils.PlayStatusCallBack() {
                public void playStopped() { }
                public void playStarted() { }
            };
            // Ids 7 and 8 are arbitrary; the second play of the same file must replace the first
            // as the one playing.
            audio.play(voice.getExtra().getSrcFile(), 7, quiet);
            audio.play(voice.getExtra().getSrcFile(), 8, quiet);
            assertTrue(audio.isSameAudio(8));
            audio.stopPlay(null);

            IConfig config = ConfigHandler.getInstance_(activity);
            // The current setting is read first, so the check holds whichever mode the config
            // started in.
            boolean loud = config.isLoudSpeaker();
            row.findViewById(R.id.iv_headphone_switcher).performClick();
            assertEquals(!loud, config.isLoudSpeaker());
        } finally {
            files.stop(0);
        }
    }

    /** DialogActivity's audio prompt as CameraHandler starts it, through DialogHandle, and MessagePannel's action sheet. */
    @Test
    public void dialogAndActionSheetReportTheChoice() throws IOException {
        // asked for as SystemActions asks its view (CameraHandler) once the server names a setting
        Application app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(CameraHandler.class, "instance_", null); // it keeps the first test's application
        ((ISystemView) ReflectInterfaceProxy.newInstance(ISystemView.class, CameraHandler.getInstance_(app)))
                .showPermissionSetting(DialogActivity.TYPE_AUDIO, "settings", new HashMap<>());
        ShadowLooper.idleMainLooper();
        // CameraHandler starts DialogActivity through the application; the intent is taken from
        // the shadow's record of started activities.
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The intent must resolve to an activity declared in the manifest.
        assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
        // The activity is built from the captured intent, as the system would start it.
        DialogActivity prompt = Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View content = dialog.getWindow().getDecorView();
        assertEquals(prompt.getString(R.string.solrofen_tip_dialog_title_permission), text(content, R.id.txt_title));
        assertEquals(prompt.getString(R.string.solrofen_app_cancel), text(content, R.id.btn_right));
        // The right button is cancel; clicking it must close the dialog and finish the activity.
        content.findViewById(R.id.btn_right).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(prompt.isFinishing());

        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        List<Integer> chosen = new ArrayList<>();
        MessagePannel sheet = MessagePannel.getInstance_(activity);
        // An item click records its position, and the cancel callback closes the sheet.
        sheet.showMessagePannel(root, new String[]{"Save", "Report"}, null,
                (parent, view, position, id) -> chosen.add(position), v -> sheet.cancelMessagePannel());
        layOut(root);
        shot(root, "action-sheet");
        ListView options = root.findViewById(R.id.lv_options_to_send);
        // Child 1 of the options list is the second option, "Report".
        assertEquals("Report", text(options.getChildAt(1), R.id.txt_option));
        shadowOf(options).performItemClick(1);
        assertEquals(Arrays.asList(1), chosen);
        root.findViewById(R.id.btn_cancel_send).performClick();
        // Cancel removes the sheet from the root, leaving it with no children.
        assertEquals(0, root.getChildCount());
    }

    /** Comments added to DanmakuSurfaceView scroll from the right edge leftwards, drawn on its surface. */
    @Test
    public void danmakuScrollsTheComments() throws Exception {
        // Builds a view from code alone, without attributes, and adds a comment to it; the test
        // goes on with a separate view built from an attribute set.
        new DanmakuSurfaceView(activity).addDanmaku(new Danmaku("built from code", Color.GREEN));
        DanmakuSurfaceView view = new DanmakuSurfaceView(activity, Robolectric.buildAttributeSet().build());
        activity.setContentView(view);
        // the surface a device gives the view: a bitmap here (Robolectric's holder has no canvas)
        Bitmap screen = Bitmap.createBitmap(480, 200, Bitmap.Config.ARGB_8888);
        // Only lockCanvas answers, with a canvas over the screen bitmap; every other holder call
        // returns null.
        SurfaceHolder surface = (SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SurfaceHolder.class}, (proxy, method, args) ->
                        method.getName().equals("lockCanvas") ? new Canvas(screen) : null);
        // The view's private holder field is replaced, so its drawing goes to the bitmap.
        Field holder = DanmakuSurfaceView.class.getDeclaredField("holder");
        holder.setAccessible(true);
        holder.set(view, surface);
        // The usable height is 200, the same as the bitmap.
        view.setValidPlaceHeight(200);
        Danmaku first = new Danmaku("first comment", Color.RED);
        view.addDanmaku(first);
        view.addDanmaku(new Danmaku("second comment", Color.BLUE));
        // Announcing the surface starts the view's drawing.
        view.surfaceCreated(surface);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(300);
        // The first comment's x is sampled, then sampled again 300 ms later; a smaller second
        // value means it moved left.
        int x = first.getX();
        Thread.sleep(300);
        // Drawing is stopped before the check, so the view is no longer drawing when the
        // assertions run.
        view.onStop();
        assertFalse(view.isDrawing());
        assertTrue(first.getX() < x);
        try (FileOutputStream out = new FileOutputStream("target/danmaku.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * Reads the text of the TextView with the given id inside the given view.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Reads the text of the TextView with the given id inside the row at the given adapter
     * position.
     */
    private static String text(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /**
     * A host row: a bare TextView that binds the UserDefineMsgData content, so the test can read
     * the card's text straight from itemView.
     */
    private static class HostRow extends RecyclerView.ViewHolder implements ChatViewHolderHandler.ChatViewHolder {
        HostRow(TextView view) {
            super(view);
        }

        @Override
        public void bind(DuduMessage message) {
            ((TextView) itemView).setText(message.getMessageObject(UserDefineMsgData.class).getContent());
        }
    }
}
