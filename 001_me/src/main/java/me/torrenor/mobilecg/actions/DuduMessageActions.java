/*
 * Builds outgoing chat messages (text, image, audio, GIF, video and forwarded copies) from the
 * local user's config, stores each in the database, reports it to the view and the SDK client,
 * then hands it to messageSendActions for a direct send or to fileSendManager when a file must be
 * uploaded first. Most public methods only queue work on a BackgroundExecutor thread and call a
 * package-private twin whose name ends in an underscore, so callers return at once. It also sends
 * raw status and command payloads through IMService, retries or expires unsent messages, records
 * order sequences and uploads original images with a cache of uploaded URLs.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.text.TextUtils;

import com.solrofen.im.generic.MessageHead;
import com.galvanix.proxy.JsonProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.IFileSendManager;
import me.torrenor.mobilecg.actions.interfaces.IMessageSendActions;
import me.torrenor.mobilecg.database.entity.BaseContact;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.model.AudioMessageData;
import me.torrenor.mobilecg.model.DuduMessageExtra;
import me.torrenor.mobilecg.model.GifMsgBody;
import me.torrenor.mobilecg.model.ImageMsgBody;
import me.torrenor.mobilecg.model.TextMessageData;
import me.torrenor.mobilecg.model.VideoMessageData;
import me.torrenor.mobilecg.model.VideoMessageExtra;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.EmoticonHandler;
import me.torrenor.mobilecg.sdk.FileUploadHandler;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.SequenceGenerator;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.mobilecg.util.interfaces.ISequenceGenerator;
import me.torrenor.mobilecg.viewinterfaces.IMessageView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The private constructor makes the getInstance_ factories the only way in, and each call builds a
 * new object with its own collaborators.
 */
public class DuduMessageActions implements IDuduMessageActions {

    private Context context;
    /**
     * Target object the IMessageView proxy is built over; null when the instance comes from the
     * one-argument factory.
     */
    private Object viewTarget;

    /**
     * Both fields must be set before initComponents, because it reads context for every
     * collaborator and viewTarget for the view proxy.
     */
    private DuduMessageActions(Context context, Object view) {
        this.context = context;
        viewTarget = view;
        initComponents();
    }

    /**
     * Returns a fresh object on every call rather than a shared instance.
     */
    public static DuduMessageActions getInstance_(Context context, Object view) {
        return new DuduMessageActions(context, view);
    }

    /**
     * Passes a null view target, for callers that need no view callbacks.
     */
    public static DuduMessageActions getInstance_(Context context) {
        return DuduMessageActions.getInstance_(context, null);
    }

    /**
     * Package-private collaborators, all filled by initComponents during construction.
     */
    MainApp app;
    IMService imService;
    INetHandler netHandler;
    IImageUtils imageUtils;
    IDBHandler dbHandler;
    ISequenceGenerator sequenceGenerator;
    IEventSender eventSender;
    IMessageSendActions messageSendActions;
    IUserHandler userHandler;
    INetwork networkUtils;
    IMessageView view;
    IFileSendManager fileSendManager;
    IConfig config;

    /**
     * Wires every collaborator from the context; nothing else in the class sets these fields.
     */
    private void initComponents() {
        app = MainApp.getInstance();
        imService = IMService.getInstance_(context);
        netHandler = NetHandler.getInstance_(context);
        // The retry proxy replaces the plain handler, so netHandler always refers to the wrapped
        // instance.
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        imageUtils = ImageUtils.getInstance_(context);
        dbHandler = DBHandler.getInstance_(context);
        sequenceGenerator = SequenceGenerator.getInstance_();
        // MessageSendActions receives this object as its callback partner.
        messageSendActions = MessageSendActions.getInstance_(context, this);
        networkUtils = NetworkUtils.getInstance(context);
        userHandler = UserHandler.getInstance_(context);
        fileSendManager = FileSendManager.getInstance_(context);
        eventSender = EventSender.getInstance_();
        // Sets config, which almost every message builder reads for uid, nickname and avatar.
        init();
        // The view proxy is built last, over whatever viewTarget the factory received.
        view = (IMessageView) ReflectInterfaceProxy.newInstance(IMessageView.class, viewTarget);
    }

    void init() {
        config = ConfigHandler.getInstance_(context);
    }


    @Override
    public void sendMessage(DuduMessage message) {
        // Returns at once; the send runs on an IO thread.
        BackgroundExecutor.execute(() -> sendMessage_(message), BackgroundExecutor.ThreadType.IO);
    }

    void sendMessage_(DuduMessage message) {
        // Runs on the IO thread and hands the already-built message straight to
        // messageSendActions.
        messageSendActions.sendMessage(message);
    }

    @Override
    public void batchSendMessage(final BaseContact[] contacts, final DuduMessage message,
                                 final String curUser) {
        // Queues the batch build on an IO thread; the view gets the result through
        // batchSendMessageResponse.
        BackgroundExecutor.execute(() -> batchSendMessage_(contacts, message, curUser), BackgroundExecutor.ThreadType.IO);
    }

    void batchSendMessage_(final BaseContact[] contacts, final DuduMessage message,
                           final String curUser) {
        // Copies are collected here and sent only later, when the view runs the Runnable passed to
        // it.
        List<DuduMessage> listSending = new ArrayList<>();
        DuduMessage curUserMsg = null;
        for (int i = 0; i < contacts.length; i++) {
            // Skips a contact flagged as a group when the database does not know that group id, so
            // no copy is stored or sent for it.
            if (contacts[i].isGroup()
                    && !dbHandler.isGroup(
                    contacts[i].getBaseId())) {
                continue;
            }

            // Adding the loop index keeps send times distinct and ordered across recipients, e.g.
            // contacts 0 and 2 get T and T+2; a skipped contact still uses up its index.
            long timestamp = System.currentTimeMillis() + i;
            // Every copy gets its own msgId from the sequence generator.
            long pid = sequenceGenerator.getSequence();

            // Each copy takes its type, raw body and extra from the source message but gets a new
            // UUID, the local uid as sender and a conversation type from the contact's isGroup
            // flag.
            DuduMessage forwardMessage = new DuduMessage()
                    .setMsgUUID(Utils.getUUID()).setSendTime(timestamp)
                    .setMsgType(message.getMsgType()).setSender(
                            config.getUid()).setConversationId(
                            (contacts[i].getBaseId()))
                    .setMsgRaw((message.getMsgRaw())).setMsgId(pid)
                    .setConversationType(
                            contacts[i].isGroup() ? ConversationType.GROUP : ConversationType.USER)
                    .setMsgStatus(-1).setNickname(config.getNickname())
                    .setAvatarUrl(config.getAvatarUrl()).setProgress(200)
                    .setExtra(message.getExtra());

            forwardMessage.setUser(config.getUid());
            // Each copy is stored under the recipient's setting before anything is sent.
            dbHandler.addDuduMessage(forwardMessage, contacts[i].getSetting());

            listSending.add(forwardMessage);
            // Keeps the copy for the currently open conversation; it stays null when no recipient
            // matches curUser, and the last match wins if an id repeats.
            if (contacts[i].getBaseId().equals(curUser)) {
                curUserMsg = forwardMessage;
            }
        }

        // Nothing leaves the device until the view runs this Runnable, which queues each stored
        // copy through sendMessage on its own IO task.
        view.batchSendMessageResponse(curUserMsg, message.getMsgType(), curUser, () -> {
            for (DuduMessage msg : listSending) {
                sendMessage(msg);
            }
        });
    }

    /**
     * Builds the same per-recipient copies as batchSendMessage_, but on the caller's thread, and
     * queues each send at once instead of waiting for a view callback; returns the copy for
     * curUser, or null.
     */
    @Override
    public DuduMessage batchSendMessageToTarget(final BaseContact[] contacts, final DuduMessage message,
                                                final String curUser) {
        DuduMessage curUserMsg = null;
        for (int i = 0; i < contacts.length; i++) {
            if (contacts[i].isGroup()
                    && !dbHandler.isGroup(
                    contacts[i].getBaseId())) {
                continue;
            }

            long timestamp = System.currentTimeMillis() + i;
            long pid = sequenceGenerator.getSequence();

            DuduMessage forwardMessage = new DuduMessage()
                    .setMsgUUID(Utils.getUUID()).setSendTime(timestamp)
                    .setMsgType(message.getMsgType()).setSender(
                            config.getUid()).setConversationId(
                            (contacts[i].getBaseId()))
                    .setMsgRaw((message.getMsgRaw())).setMsgId(pid)
                    .setConversationType(
                            contacts[i].isGroup() ? ConversationType.GROUP : ConversationType.USER)
                    .setMsgStatus(-1).setNickname(config.getNickname())
                    .setAvatarUrl(config.getAvatarUrl()).setProgress(200)
                    .setExtra(message.getExtra());

            forwardMessage.setUser(config.getUid());
            dbHandler.addDuduMessage(forwardMessage, contacts[i].getSetting());

            if (contacts[i].getBaseId().equals(curUser)) {
                curUserMsg = forwardMessage;
            }
            // The SDK is told a send has started before the copy is queued.
            CGSDKClientImpl.getInternalInstance().notifyMessageSendStart(forwardMessage);
            sendMessage(forwardMessage);
        }

        return curUserMsg;
    }

    @Override
    public void sendImageMessage(String[] path, String to, boolean isGroup, int setting) {
        // Returns at once; building and queuing run on an IO thread.
        BackgroundExecutor.execute(() -> sendImageMessage_(path, to, isGroup, setting), BackgroundExecutor.ThreadType.IO);
    }

    void sendImageMessage_(String[] path, String to, boolean isGroup, int setting) {
        doSendImageMessage(path, to, isGroup, setting);
    }

    /**
     * Creates one "picurl" message per path, whose raw body is an ImageMsgBody holding the local
     * path, and routes it to fileSendManager for upload rather than to a direct send.
     */
    private void doSendImageMessage(String[] path, String to, boolean isGroup, int setting) {
        for (String imagePath : path) {
            // Sequence number and timestamp are taken inside the loop, so each image is a separate
            // message.
            long startId = sequenceGenerator.getSequence();
            long timestamp = System.currentTimeMillis();
            DuduMessage message = new DuduMessage().setMsgUUID(
                    Utils.getUUID()).setSendTime(timestamp).setMsgType(
                    "picurl").setSender(config.getUid()).setAvatarUrl(
                    config.getAvatarUrl()).setNickname(
                    config.getNickname()).setConversationId(to).setMsgRaw(
                    JsonProxy.toJson(new ImageMsgBody(imagePath, "")))
                    .setMsgId(startId)
                    .setConversationType(
                            isGroup ? ConversationType.GROUP : ConversationType.USER)
                    .setMsgStatus(-1).setNickname(config.getNickname())
                    .setAvatarUrl(config.getAvatarUrl());
            // Order per image: store, show in the view, notify the SDK, then queue for upload.
            dbHandler.addDuduMessage(message, setting);
            view.sendMessageResponse(message);
            CGSDKClientImpl.getInternalInstance().notifyMessageSendStart(message);
            fileSendManager.addMessage(message);
            Utils.debug("debug:sendImageMessage " + startId);
        }
    }

    /**
     * Sends every path to every contact on the caller's thread; null entries are skipped and the
     * one isGroup flag applies to all contacts.
     */
    private void doBatchSendImageMessage(String[] path, DuduContact[] contacts, boolean isGroup) {
        for (DuduContact to : contacts) {
            if (to == null) {
                continue;
            }
            Utils.debug("debug:batchSendImageMessage to = " + to + ",path="
                    + path.length);
            doSendImageMessage(path, to.getDuduUid(), isGroup, to.getSetting());
        }
    }

    @Override
    public void batchSendImageMessage(String[] path, DuduContact[] contacts, boolean isGroup) {
        // Returns at once; all images for all contacts are built on one IO task.
        BackgroundExecutor.execute(() -> batchSendImageMessage_(path, contacts, isGroup), BackgroundExecutor.ThreadType.IO);
    }

    void batchSendImageMessage_(String[] path, DuduContact[] contacts, boolean isGroup) {
        doBatchSendImageMessage(path, contacts, isGroup);
    }

    @Override
    public void sendAudioMessage(String path, String from, boolean isGroup, int setting, int audioDuration) {
        // Returns at once; the audio message is built on an IO thread.
        BackgroundExecutor.execute(() -> sendAudioMessage_(path, from, isGroup, setting, audioDuration), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * The local path goes into the AudioMessageData body and into the extra as source file, next
     * to the duration, and the message is then queued for upload.
     */
    void sendAudioMessage_(String path, String from, boolean isGroup, int setting, int audioDuration) {
        long timestamp = System.currentTimeMillis();
        long temp_id = sequenceGenerator.getSequence();
        AudioMessageData audioMessageData = new AudioMessageData(path);
        DuduMessage message = new DuduMessage()
                .setMsgUUID(Utils.getUUID())
                .setSendTime(timestamp)
                .setMsgType("audio_sm")
                .setSender(config.getUid())
                .setAvatarUrl(config.getAvatarUrl())
                .setNickname(config.getNickname())
                .setConversationId(from)
                .setMessageObject(audioMessageData)
                .setMsgId(temp_id)
                .setConversationType(
                        isGroup ? ConversationType.GROUP : ConversationType.USER)
                .setMsgStatus(-1).setNickname(config.getNickname())
                .setAvatarUrl(config.getAvatarUrl());
        // The extra is read, changed and set back so the duration and source file are part of the
        // message before it is stored.
        DuduMessageExtra extra = message.getExtra();
        extra.setTimeInternal(audioDuration);
        extra.setSrcFile(path);
        message.setExtra(extra);
        dbHandler.addDuduMessage(message, setting);
        view.sendMessageResponse(message);
        CGSDKClientImpl.getInternalInstance().notifyMessageSendStart(message);
        fileSendManager.addMessage(message);
    }

    /**
     * Swaps the extension for ".aac", e.g. "/v/clip.mp4" gives "/v/clip.aac"; the path must
     * contain a dot, since lastIndexOf returns -1 otherwise and substring throws.
     */
    private String getVideosAudioPath(String videoPath) {
        int index = videoPath.lastIndexOf('.');
        return videoPath.substring(0, index) + ".aac";
    }

    @Override
    public void sendGifMessage(EmoticonHandler.GifEmotionData gifEmotionData,
                               String conversationId, boolean isGroup, int setting) {
        // Returns at once; the GIF message is built and sent on an IO thread.
        BackgroundExecutor.execute(() -> sendGifMessage_(gifEmotionData, conversationId, isGroup, setting), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * The GIF body is JSON of the emoticon's name and URL, so it needs no upload and goes straight
     * to messageSendActions.
     */
    void sendGifMessage_(EmoticonHandler.GifEmotionData gifEmotionData,
                         String conversationId, boolean isGroup, int setting) {
        long timestamp = System.currentTimeMillis();
        long temp_id = sequenceGenerator.getSequence();
        GifMsgBody gifMsgBody = new GifMsgBody(gifEmotionData.getName(),
                gifEmotionData.getUrl());
        DuduMessage message = new DuduMessage().setMsgUUID(
                Utils.getUUID()).setSendTime(timestamp).setMsgType("gif")
                .setSender(config.getUid()).setAvatarUrl(
                        config.getAvatarUrl()).setNickname(config.getNickname())
                .setConversationId(conversationId).setMsgRaw(
                        JsonProxy.toJson(gifMsgBody))
                .setMsgId(temp_id).setConversationType(
                        isGroup ? ConversationType.GROUP : ConversationType.USER)
                .setMsgStatus(-1).setNickname(config.getNickname())
                .setAvatarUrl(config.getAvatarUrl());

        dbHandler.addDuduMessage(message, setting);
        view.sendMessageResponse(message);
        CGSDKClientImpl.getInternalInstance().notifyMessageSendStart(message);
        messageSendActions.sendMessage(message);
    }

    @Override
    public void sendJumpVideoMessage(String videoPath,
                                     String imagePath, long duration, String from, boolean isGroup,
                                     int setting, boolean isBurned, int videoType, boolean frontCamera) {
        // Returns at once; build, store and queue run on an IO thread.
        BackgroundExecutor.execute(() -> sendJumpVideoMessage_(videoPath, imagePath, duration, from, isGroup, setting, isBurned, videoType, frontCamera), BackgroundExecutor.ThreadType.IO);
    }

    void sendJumpVideoMessage_(String videoPath,
                               String imagePath, long duration, String from, boolean isGroup,
                               int setting, boolean isBurned, int videoType, boolean frontCamera) {
        // Build and send are split so sendJumpVideoFile can take a message built earlier by
        // buildJumpVideoMessage.
        DuduMessage message = buildJumpVideoMessage(videoPath, imagePath, duration, from, isGroup, setting, isBurned, videoType, frontCamera);

        // Any exception from storing, the view callback or queuing is only printed, so the caller
        // sees no failure; no SDK start notice is sent on this path.
        try {
            dbHandler.addDuduMessage(message, setting);
            view.sendMessageResponse(message);
            fileSendManager.addMessage(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendJumpVideoFile(DuduMessage message, int setting, boolean isBurned) {
        // Returns at once; storing and queuing run on an IO thread.
        BackgroundExecutor.execute(() -> sendJumpVideoFile_(message, setting, isBurned), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Stores an already-built message and queues it for upload without any view callback.
     */
    void sendJumpVideoFile_(DuduMessage message, int setting, boolean isBurned) {
        Utils.debug("UploadVideo: sendJumpVideoFile");
        dbHandler.addDuduMessage(message, setting);
        fileSendManager.addMessage(message);
    }

    /**
     * Only builds the message: it uses up one sequence number but writes nothing to the database
     * and queues nothing.
     */
    @Override
    public DuduMessage buildJumpVideoMessage(String videoPath,
                                             String imagePath, long duration, String from, boolean isGroup,
                                             int setting, boolean isBurned, int videoType, boolean frontCamera) {
        long timestamp = System.currentTimeMillis();
        long temp_id = sequenceGenerator.getSequence();

        String creatorUid = config.getUid();

        // The video extra carries the type, duration, burn flag, creator uid and camera flag, plus
        // fixed zero and null values.
        VideoMessageExtra videoExtra = new VideoMessageExtra(videoType, 0, 0, 0, duration,
                null, 0.0F, isBurned, 0, creatorUid, frontCamera);
        // The audio URL starts as a local path derived from the video path.
        videoExtra.setAudioUrl(getVideosAudioPath(videoPath));

        VideoMessageData videoData = new VideoMessageData(imagePath, videoPath, videoExtra);
        // The JSON is made once and used both as the message body and as the extra's source file.
        String msgRaw = videoData.toJsonString();

        DuduMessage message = new DuduMessage().setMsgUUID(
                Utils.getUUID()).setSendTime(timestamp).setMsgType("video_sm")
                .setSender(config.getUid())
                .setConversationId(from).setMsgRaw(msgRaw).setMsgId(temp_id)
                .setConversationType(
                        isGroup ? ConversationType.GROUP : ConversationType.USER)
                .setMsgStatus(-1).setNickname(config.getNickname())
                .setAvatarUrl(config.getAvatarUrl());
        DuduMessageExtra extra = message.getExtra();
        extra.setSrcFile(msgRaw);
        message.setExtra(extra);

        return message;
    }

    @Override
    public void setMessageExtra(final DuduMessage message, final int setting) {
        // Returns at once; the lookup and re-store run on an IO thread.
        BackgroundExecutor.execute(() -> setMessageExtra_(message, setting), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Fills nickname and avatar from config for the user's own messages and from the contact table
     * otherwise, then re-stores the message and hands it to the view; sender must not be null.
     */
    void setMessageExtra_(final DuduMessage message, final int setting) {
        Utils.debug("debug:setMessageExtra");
        String nickname = "";
        String avatar = "";
        String sender = message.getSender();
        if (sender.equals(config.getUid())) {
            nickname = config.getNickname();
            avatar = config.getAvatarUrl();
        } else {
            nickname = dbHandler.getNicknameInContact(sender);
            avatar = dbHandler.getAvatarInContact(sender);
        }

        message.setAvatarUrl(avatar);
        message.setNickname(nickname);

        dbHandler.addDuduMessage(message, setting);
        view.setMessageExtraResp(message);
    }

    @Override
    public DuduMessage sendMessage(String messageContent, String uuid, String type) {
        DuduContact contact = userHandler.getUserInfo(uuid);
        if (contact != null) {
            return sendMessage(messageContent, contact, type);
        }
        return null;
    }

    /**
     * Runs on the caller's thread and builds a one-to-one "text" message, sends it directly and
     * returns it.
     */
    @Override
    public DuduMessage sendMessage(String messageContent,
                                   DuduContact contact, String type) {
        long pid = sequenceGenerator.getSequence();
        DuduMessage data = new DuduMessage().setMsgUUID(Utils.getUUID())
                .setSendTime(System.currentTimeMillis()).setMsgType("text")
                .setSender(config.getUid())
                .setConversationId(contact.getDuduUid())
                .setMessageObject(new TextMessageData(messageContent))
                .setMsgId(pid).setConversationType(ConversationType.USER)
                .setMsgStatus(-1).setNickname(config.getNickname())
                .setAvatarUrl(config.getAvatarUrl());

        // The message is stored only when a session id is present; without one it is still sent,
        // but no local record is kept.
        String session = config.getSessionId();
        if (Utils.isNotNull(session)) {
            dbHandler.addDuduMessage(data, contact.getSetting());
        }

        messageSendActions.sendMessage(data);
        refreshChatList(data, contact);
        return data;
    }

    /**
     * Pushes a new-message event only when that contact's chat is the one open.
     */
    private void refreshChatList(DuduMessage data, DuduContact contact) {
        if (app.isChating(contact.getDuduUid())) {
            eventSender.newMessages(new DuduMessage[]{data}, true);
        }
    }

    @Override
    public void compressImagesAndSend(final String[] paths, final DuduContact[] contacts, final DuduGroup[] groups) {
        // Runs on the CALCULATION pool, since compression is CPU work.
        BackgroundExecutor.execute(() -> compressImagesAndSend_(paths, contacts, groups), BackgroundExecutor.ThreadType.CALCULATION);
    }

    /**
     * Each image is compressed once, and that compressed file is sent to every contact as a
     * one-to-one message and to every group; null or empty paths end the call before the view is
     * told.
     */
    void compressImagesAndSend_(final String[] paths, final DuduContact[] contacts, final DuduGroup[] groups) {
        if (null == paths || paths.length == 0) {
            return;
        }

        for (final String path : paths) {
            try {
                Utils.debugFormat("SendImage %s", path);
                // Uses the same compress argument as compressImage.
                final String compressedPath = imageUtils.compress(path, 70);
                // A failed compression skips that image for all recipients.
                if (Utils.isNull(compressedPath)) {
                    continue;
                }

                if (contacts != null) {
                    doBatchSendImageMessage(new String[]{compressedPath}, contacts, false);
                }

                if (groups != null) {
                    for (DuduGroup group : groups) {
                        doSendImageMessage(new String[]{compressedPath}, group.getGroupId(), true, group.getSetting());
                    }
                }
            } catch (Exception e) {
                Utils.debug("compressImagesAndSend exception: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Only contacts are checked, so this is true only when an open chat belongs to one of the
        // given contacts, never to a group.
        boolean hasChatting = false;
        if (app.isChating() && contacts != null) {
            for (DuduContact contact : contacts) {
                if (contact != null && app.isChating(contact.getDuduUid())) {
                    hasChatting = true;
                    break;
                }
            }
        }

        // The view is told once, after all images have been handled.
        view.compressImagesResp(hasChatting);

    }

    @Override
    public void processUnsendDuduMessages() {
        // Returns at once; the scan runs on an IO thread.
        BackgroundExecutor.execute(this::processUnsendDuduMessages_, BackgroundExecutor.ThreadType.IO);
    }

    void processUnsendDuduMessages_() {
        List<DuduMessage> list = dbHandler.getUnsendDuduMessages();
        DuduMessage data;
        if (null != list && list.size() > 0) {
            for (Iterator<DuduMessage> iterator = list.iterator(); iterator.hasNext(); ) {
                data = iterator.next();
                // Messages older than 120000 ms (two minutes) since their send time are set to
                // status 4 and saved instead of being resent.
                if (System.currentTimeMillis() - data.getSendTime() >= 120000L) {
                    data.setMsgStatus(4);
                    dbHandler.updateDuduMessage(data);
                    continue;
                }

                // Text needs no upload and is resent directly.
                if (data.getMsgType().equals("text")) {
                    messageSendActions.sendMessage(data);
                } else if (data.getMsgType().equals("picurl") || data.getMsgType().equals("audio_sm")) {
                    // Image or audio messages without a raw body are skipped.
                    if (data.getMsgRaw() != null) {
                        boolean needUpload = true;
                        if (TextUtils.equals(data.getMsgType(), "picurl")) {
                            ImageMsgBody imageMsgBody = JsonProxy.fromJson(data.getMsgRaw(), ImageMsgBody.class);
                            // An image whose body already holds a network URL was uploaded before
                            // and only needs the message resent.
                            if (imageMsgBody != null && imageMsgBody.checkIfNetUrl()) {
                                needUpload = false;
                            }
                        } else if (data.getMsgRaw().startsWith("http")) {
                            needUpload = false;
                        }
                        if (needUpload) {
                            fileSendManager.addMessage(data);
                        } else {
                            messageSendActions.sendMessage(data);
                        }
                    }
                } else if (data.getMsgType().equals("video_sm")) {
                    VideoMessageData videoData = JsonProxy.fromJson(data.getMsgRaw(), VideoMessageData.class);
                    if (null != videoData) {
                        String snapUrl = videoData.getSnapUrl();
                        String videoUrl = videoData.getVideoUrl();
                        if (null != snapUrl && snapUrl.startsWith("http") && null != videoUrl && videoUrl.startsWith("http")) {
                            messageSendActions.sendMessage(data);
                        } else {
                            fileSendManager.addMessage(data);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void sendStatusCommand(String uid, int type, int value, String roomId) {
        Utils.debugFormat("sendStatusCommand uid : %s, type : %d, value : %d", uid, type, value);
        doSendStatusCommand(uid, type, value, roomId, true);
    }

    @Override
    public void sendStatusCommandInCall(String uid, int type, int value, String roomId) {
        Utils.debugFormat("sendStatusCommandInCall uid : %s, type : %d, value : %d", uid, type, value);
        doSendStatusCommand(uid, type, value, roomId, false);
    }

    /**
     * Sends JSON with type, value and optionally the room id cut to its last 8 characters, e.g.
     * "room-123456789" becomes "23456789"; ids of 8 or fewer characters are left out.
     */
    private void doSendStatusCommand(String uid, int type, int value, String roomId, boolean isReliable) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            obj.put("value", value);
            if (roomId != null && roomId.length() > 8) {
                obj.put("roomId", roomId.substring(roomId.length() - 8));
            }

            if (isReliable) {
                // String.getBytes uses the platform default charset, and each command gets a fresh
                // UUID.
                imService.sendForwardDataToUser(uid, obj.toString().getBytes(), Utils.getUUID(),
                        false);
            } else {
                imService.sendForwardDataInCall(uid, obj.toString().getBytes(), Utils.getUUID(), false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendStatusCommandStr(String uid, String content) {
        // Returns at once; the string is sent on an IO thread.
        BackgroundExecutor.execute(() -> sendStatusCommandStr_(uid, content), BackgroundExecutor.ThreadType.IO);
    }

    void sendStatusCommandStr_(String uid, String content) {
        // Sends the raw string bytes over the user channel with no JSON wrapping.
        sendStatusCommandByteArray(uid, content.getBytes());
    }

    @Override
    public void sendStatusCommandByteArray(String uid, byte[] datas) {
        // Runs on the caller's thread with a fresh UUID.
        imService.sendForwardDataToUser(uid, datas, Utils.getUUID(), false);
    }

    @Override
    public void sendGroupStatusCommand(String uid, int type, int value, String roomId) {
        // Returns at once; the payload is sent on an IO thread.
        BackgroundExecutor.execute(() -> sendGroupStatusCommand_(uid, type, value, roomId), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Builds the same payload as doSendStatusCommand and always uses the user channel.
     */
    void sendGroupStatusCommand_(String uid, int type, int value, String roomId) {

        Utils.debug("sendStatusCommand uid : " + uid + ", type : " + type
                + ", value : " + value);
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            obj.put("value", value);
            if (roomId != null && roomId.length() > 8) {
                obj.put("roomId", roomId.substring(roomId.length() - 8));
            }
            imService.sendForwardDataToUser(uid, obj.toString().getBytes(),
                    Utils.getUUID(), false);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void sendCommandStrInCall(String uid, String content) {
        // Returns at once; the string is sent over the in-call channel on an IO thread.
        BackgroundExecutor.execute(() -> sendCommandStrInCall_(uid, content), BackgroundExecutor.ThreadType.IO);
    }

    void sendCommandStrInCall_(String uid, String content) {
        imService.sendForwardDataInCall(uid, content.getBytes(), Utils.getUUID(), false);
    }

    @Override
    public void saveMessageSeq(DuduMessage message, long seq) {
        // Returns at once; the update runs on an IO thread.
        BackgroundExecutor.execute(() -> saveMessageSeq_(message, seq), BackgroundExecutor.ThreadType.IO);
    }

    void saveMessageSeq_(DuduMessage message, long seq) {
        if (null == message) {
            return;
        }

        // Reloads the stored row by msgId so the update is applied to the current database copy,
        // not to the caller's object; a null message or an unknown id changes nothing.
        message = dbHandler.getDuduMessageByMsgId(message.getMsgId());
        if (null == message) {
            return;
        }

        Utils.debug("saveMessageSeq:" + message.getOrderSeq() + "->" + seq);
        message.setOrderSeq(seq);
        dbHandler.updateDuduMessage(message);
    }

    @Override
    public String compressImage(String path) {
        String compressPath = imageUtils.compress(path, 70);
        Utils.debugFormat("MD5 compressImage %s", imageUtils.getImageMD5(compressPath));
        return compressPath;
    }

    /**
     * Uploads an image at its original size, reusing a cached URL unless isForceUpload is set;
     * listener may be null everywhere.
     */
    @Override
    public void uploadOriginImage(String path, boolean isForceUpload, final FileUploadHandler.UploadResultListener listener) {
        if (TextUtils.isEmpty(path)) {
            if (listener != null) {
                listener.onUploadFail();
            }
            return;
        }
        try {
            // The cache key is "UPLOADED:" followed by the MD5 that Utils.getMD5 gives for the
            // path.
            final String key = String.format("UPLOADED:%s", Utils.getMD5(path));
            if (!isForceUpload) {
                String uploadedPath = dbHandler.getNosqlValue(key);
                if (uploadedPath != null) {
                    if (listener != null) {
                        // A cache hit reports success with the stored URL and a null thumbnail,
                        // and nothing is uploaded.
                        listener.onUploadSuccess(uploadedPath, null);
                    }
                    return;
                }
            }

            FileUploadHandler fileUploadHandler = CGSDKClientImpl.getInternalInstance().getFileUploadHandler();
            // If the SDK has no upload handler, nothing is uploaded and the listener gets no
            // callback.
            if (fileUploadHandler != null) {
                fileUploadHandler.uploadFile(path, true, new FileUploadHandler.UploadResultListener() {
                    @Override
                    public void onUploadSuccess(String origFileUrl, String thumbFileUrl) {
                        if (!TextUtils.isEmpty(origFileUrl)) {
                            // Only a non-empty URL is cached, so a failed or empty result is tried
                            // again next time.
                            dbHandler.writeNosqlValue(key, origFileUrl, 889032704L);
                        }
                        if (listener != null) {
                            listener.onUploadSuccess(origFileUrl, thumbFileUrl);
                        }
                    }

                    @Override
                    public void onUploadFail() {
                        if (listener != null) {
                            listener.onUploadFail();
                        }
                    }

                    @Override
                    public void onProgress(int progress) {
                        if (listener != null) {
                            listener.onProgress(progress);
                        }
                    }
                });
            }
        } catch (Exception e) {
            Utils.debug("compressImageAndSendGroup exception: " + e.getMessage());
            e.printStackTrace();
            if (listener != null) {
                listener.onUploadFail();
            }
        }
    }

    private void sendGenericMessageByte(MessageHead head, byte[] body) {
        imService.sendGenericMessage(head, body);
    }

    @Override
    public void sendGenericMessage(MessageHead head, GenericMessage message) {
        if (message != null) {
            String msg = message.toJson();
            sendGenericMessageByte(head, msg.getBytes());
        } else {
            sendGenericMessageByte(head, new byte[0]);
        }
    }

    /**
     * Like the contact-based sendMessage, but it takes the target id and group flag directly,
     * tells the SDK a send has started and does no chat-list refresh; runs on the caller's thread.
     */
    @Override
    public void sendTextMessage(String text, String targetV5Id, boolean isGroup, int setting) {
        long pid = sequenceGenerator.getSequence();
        DuduMessage data = new DuduMessage().setMsgUUID(Utils.getUUID())
                .setSendTime(System.currentTimeMillis()).setMsgType("text")
                .setSender(config.getUid())
                .setConversationId(targetV5Id)
                .setMessageObject(new TextMessageData(text))
                .setMsgId(pid).setConversationType(isGroup ? ConversationType.GROUP : ConversationType.USER)
                .setMsgStatus(-1).setNickname(config.getNickname())
                .setAvatarUrl(config.getAvatarUrl());

        String session = config.getSessionId();
        // As in the contact-based sendMessage, the message is stored only when a session id
        // exists.
        if (Utils.isNotNull(session)) {
            dbHandler.addDuduMessage(data, setting);
        }
        CGSDKClientImpl.getInternalInstance().notifyMessageSendStart(data);
        messageSendActions.sendMessage(data);
    }
}
