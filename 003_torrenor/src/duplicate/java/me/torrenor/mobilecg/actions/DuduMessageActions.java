/*
 * Builds outgoing chat messages (forwarded copies, text, images, audio, GIFs and short videos),
 * stores each one locally through the DB handler, and then either passes it straight to the
 * message sender or hands it to the file send manager so its media is uploaded first. Most public
 * entry points only queue an underscore-suffixed twin on BackgroundExecutor and return at once.
 * All collaborators are fetched when the object is built, and the caller's view object is wrapped
 * in an IMessageView proxy that receives the results. The class also sends status and command
 * payloads as raw bytes through IMService, retries messages left unsent, uploads original images
 * with a result cache, and sends generic messages.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.text.TextUtils;

import com.solrofen.im.generic.MessageHead;
import com.galvanix.proxy.JsonProxy;

import java.util.ArrayList;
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

public class DuduMessageActions implements IDuduMessageActions{
	/**
	 * Collaborators, all assigned in init_ or init and not reassigned anywhere else in this class.
	 */
	MainApp app;
	IMService imService;
	IMessageSendActions messageSendActions;
	IImageUtils imageUtils;
	INetHandler netHandler;
	IDBHandler dbHandler;
	IConfig config;
	IUserHandler userHandler;
	INetwork networkUtils;
	ISequenceGenerator sequenceGenerator;
	IEventSender eventSender;
	IFileSendManager fileSendManager;
	IMessageView view;

    /**
     * The constructor arguments; view_ is null when the one-argument factory is used, and it is
     * read only to build the view proxy.
     */
    private Context context_;
    private Object view_;

    /**
     * Private, so instances come only from the getInstance_ factories, and init_ runs before any
     * method can be called.
     */
    private DuduMessageActions(Context context, Object view) {
        context_ = context;
        view_ = view;
        init_();
    }

    /**
     * Builds a new instance on every call rather than returning a shared one, so each caller gets
     * its own collaborator wiring and view proxy.
     */
    public static DuduMessageActions getInstance_(Context context, Object view) {
        return new DuduMessageActions(context, view);
    }

    /**
     * With no view, later view calls go to a ReflectInterfaceProxy built around null, so how they
     * behave rests on that proxy.
     */
    public static DuduMessageActions getInstance_(Context context) {
        return getInstance_(context, null);
    }

    /**
     * Order matters here: config is assigned only inside init(), so no step before that call may
     * read config, and view is built last from view_.
     */
    private void init_() {
        app = MainApp.getInstance();
        imService = IMService.getInstance_(context_);
        netHandler = NetHandler.getInstance_(context_);
        // The plain NetHandler is replaced by the proxy that NetHandlerRetryInvocationHandler
        // returns, so calls on netHandler go through that proxy.
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        imageUtils = ImageUtils.getInstance_(context_);

        dbHandler = DBHandler.getInstance_(context_);
        sequenceGenerator = SequenceGenerator.getInstance_();
        // Passes this object so MessageSendActions can call back into it.
        messageSendActions = MessageSendActions.getInstance_(context_, this);
        networkUtils = NetworkUtils.getInstance(context_);

        userHandler = UserHandler.getInstance_(context_);
        fileSendManager = FileSendManager.getInstance_(context_);
        eventSender = EventSender.getInstance_();

        init();

        // view_ is typed Object, so the proxy is what lets the rest of the class call it through
        // the IMessageView methods.
        view = (IMessageView) ReflectInterfaceProxy.newInstance(IMessageView.class, view_);
    }

	void init() {
		config = ConfigHandler.getInstance_(context_);
    }
	
	@Override
	public void sendMessage(final DuduMessage message) {
		// Returns before anything is sent; the actual send runs later on an IO thread.
		BackgroundExecutor.execute(() -> sendMessage_(message), BackgroundExecutor.ThreadType.IO);
    }

    void sendMessage_(DuduMessage message) {
		messageSendActions.sendMessage(message);
	}
	
	@Override
	public void batchSendMessage(final BaseContact[] contacts, final DuduMessage message, final String curUser) {
		BackgroundExecutor.execute(() -> batchSendMessage_(contacts, message, curUser), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Makes one stored copy of the message per accepted contact, then hands the view a callback
     * that sends all copies. Nothing is sent unless the view runs that callback. An empty contacts
     * array still calls the view, with a null message.
     */
    void batchSendMessage_(BaseContact[] contacts, DuduMessage message, String curUser) {
        List<DuduMessage> listSending = new ArrayList<>();
        DuduMessage curUserMsg = null;
        for (int i = 0; i < contacts.length; i++) {
            // Non-group contacts are always kept; a contact flagged as a group is kept only when
            // dbHandler confirms that id is a group.
            if (!(contacts[i].isGroup() && !dbHandler.isGroup(contacts[i].getBaseId()))) {
                // Adding the loop index gives the copies distinct, rising send times even within
                // one millisecond, for example 1000, 1001, 1002 for three contacts. Skipped
                // contacts still use up an index, so gaps can appear.
                long timestamp = System.currentTimeMillis() + i;
                long pid = sequenceGenerator.getSequence();
                // Each copy gets its own UUID and sequence id and is stamped with the current
                // user's uid, nickname and avatar. The raw body and extra are taken over from the
                // source message, and status -1 and progress 200 are set here.
                DuduMessage forwardMessage = new DuduMessage()
                        .setMsgUUID(Utils.getUUID())
                        .setSendTime(timestamp)
                        .setMsgType(message.getMsgType())
                        .setSender(config.getUid())
                        .setConversationId(contacts[i].getBaseId())
                        .setMsgRaw(message.getMsgRaw())
                        .setMsgId(pid)
                        .setConversationType(contacts[i].isGroup() ? ConversationType.GROUP : ConversationType.USER)
                        .setMsgStatus(-1)
                        .setNickname(config.getNickname())
                        .setAvatarUrl(config.getAvatarUrl())
                        .setProgress(200)
                        .setExtra(message.getExtra());

                forwardMessage.setUser(config.getUid());
                // Each copy is stored with the per-contact setting before any send is scheduled.
                dbHandler.addDuduMessage(forwardMessage, contacts[i].getSetting());
                listSending.add(forwardMessage);
                // When several contacts match curUser, the last match wins; with no match,
                // curUserMsg stays null.
                if (contacts[i].getBaseId().equals(curUser)) {
                    curUserMsg = forwardMessage;
                }
            }
        }

        // A final copy is needed because curUserMsg is reassigned in the loop and cannot be
        // captured by the lambda.
        DuduMessage finalCurUserMsg = curUserMsg;
        view.batchSendMessageResponse(finalCurUserMsg, message.getMsgType(), curUser, () -> {
            // Each sendMessage call queues its own IO task, so the copies are sent independently
            // and their relative order depends on the executor.
            for (DuduMessage msg : listSending) {
                sendMessage(msg);
            }
        });
	}
	
	@Override
	public DuduMessage batchSendMessageToTarget(final BaseContact[] contacts, final DuduMessage message, final String curUser) {
        DuduMessage curUserMsg = null;
        for (int i = 0; i < contacts.length; i++) {
            if (!(contacts[i].isGroup() && !dbHandler.isGroup(contacts[i].getBaseId()))) {
                long timestamp = System.currentTimeMillis() + i;
                long pid = sequenceGenerator.getSequence();
                DuduMessage forwardMessage = new DuduMessage()
                        .setMsgUUID(Utils.getUUID())
                        .setSendTime(timestamp)
                        .setMsgType(message.getMsgType())
                        .setSender(config.getUid())
                        .setConversationId(contacts[i].getBaseId())
                        .setMsgRaw(message.getMsgRaw())
                        .setMsgId(pid)
                        .setConversationType(contacts[i].isGroup() ? ConversationType.GROUP : ConversationType.USER)
                        .setMsgStatus(-1)
                        .setNickname(config.getNickname())
                        .setAvatarUrl(config.getAvatarUrl())
                        .setProgress(200)
                        .setExtra(message.getExtra());

                forwardMessage.setUser(config.getUid());
                dbHandler.addDuduMessage(forwardMessage, contacts[i].getSetting());
                if (contacts[i].getBaseId().equals(curUser)) {
                    curUserMsg = forwardMessage;
                }
                // The copy is stored on this thread before its send is queued.
                sendMessage(forwardMessage);
            }
        }

		return curUserMsg;
	}

	@Override
	public void sendImageMessage(String[] path, String to, boolean isGroup, int setting) {
		BackgroundExecutor.execute(() -> sendImageMessage_(path, to, isGroup, setting), BackgroundExecutor.ThreadType.IO);
    }

    void sendImageMessage_(String[] path, String to, boolean isGroup, int setting) {
        doSendImageMessage(path, to, isGroup, setting);
    }

    /**
     * Runs on the calling thread. For each path it builds a "picurl" message whose raw body is an
     * ImageMsgBody holding the local path, stores it, shows it through the view, and queues it
     * with the file send manager to be uploaded and sent. An empty path array does nothing.
     */
    private void doSendImageMessage(String[] path, String to, boolean isGroup, int setting) {
        // Each image takes its own sequence id as its msgId.
        for (int i = 0; i < path.length; i++) {
            long startId = sequenceGenerator.getSequence();
            String imagePath = path[i];
            // No index offset is added here, so images handled in the same millisecond can share a
            // send time.
            long timestamp = System.currentTimeMillis();
            DuduMessage message = new DuduMessage()
                    .setMsgUUID(Utils.getUUID())
                    .setSendTime(timestamp)
                    .setMsgType("picurl")
                    .setSender(config.getUid())
                    .setAvatarUrl(config.getAvatarUrl())
                    .setNickname(config.getNickname())
                    .setConversationId(to)
                    .setMsgRaw(JsonProxy.toJson(new ImageMsgBody(imagePath, "")))
                    .setMsgId(startId)
                    .setConversationType(isGroup ? ConversationType.GROUP : ConversationType.USER)
                    .setMsgStatus(-1)
                    .setNickname(config.getNickname())
                    .setAvatarUrl(config.getAvatarUrl());

            // Stored first, then shown, then queued for upload; the view therefore sees a message
            // that is already in the database.
            dbHandler.addDuduMessage(message, setting);
            view.sendMessageResponse(message);
            fileSendManager.addMessage(message);

            Utils.debug("debug:sendImageMessage " + startId);
        }
    }

    /**
     * Sends every path to every non-null contact, so 2 paths and 3 contacts give 6 messages. Each
     * contact's own setting is used, while the isGroup flag applies to all of them.
     */
    private void doBatchSendImageMessage(String[] path, DuduContact[] contacts, boolean isGroup) {

        for (DuduContact to : contacts) {
            if (to != null) {
                Utils.debug("debug:batchSendImageMessage to = " + to + ",path=" + path.length);
                doSendImageMessage(path, to.getDuduUid(), isGroup, to.getSetting());
            }
        }
    }

	@Override
	public void batchSendImageMessage(String[] path, DuduContact[] contacts, boolean isGroup) {
        // Returns at once; the messages are built on an IO thread.
        BackgroundExecutor.execute(() -> batchSendImageMessage_(path, contacts, isGroup), BackgroundExecutor.ThreadType.IO);
    }

    void batchSendImageMessage_(String[] path, DuduContact[] contacts, boolean isGroup) {
        doBatchSendImageMessage(path, contacts, isGroup);
	}

	@Override
	public void sendAudioMessage(final String path, final String from, final boolean isGroup, final int setting, final int audioDuration) {
        // The parameter named from is used as the conversation id of the new message.
        BackgroundExecutor.execute(() -> sendAudioMessage_(path, from, isGroup, setting, audioDuration), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Builds an "audio_sm" message whose body is set as an AudioMessageData object rather than as
     * raw JSON. It stores the message, shows it, and queues it with the file send manager for
     * upload.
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
                .setConversationType(isGroup ? ConversationType.GROUP : ConversationType.USER)
                .setMsgStatus(-1)
                .setNickname(config.getNickname())
                .setAvatarUrl(config.getAvatarUrl());

        // The extra is read, given the duration and source path, and written back with setExtra,
        // so the change holds whether or not getExtra returns a copy.
        DuduMessageExtra audioExtra = message.getExtra();
        audioExtra.setTimeInternal(audioDuration);
        audioExtra.setSrcFile(path);
        message.setExtra(audioExtra);

        dbHandler.addDuduMessage(message, setting);
        view.sendMessageResponse(message);
        fileSendManager.addMessage(message);
	}

	/**
	 * Replaces everything from the last dot onward with ".aac", so "/v/clip.mp4" becomes
	 * "/v/clip.aac". The path must contain a dot, or substring is called with -1 and throws.
	 */
	private String getVideosAudioPath(String videoPath) {
		int index = videoPath.lastIndexOf('.');
		return videoPath.substring(0, index) + ".aac";
	}

	/**
	 * 发送gif动画表情消息
	 * @param gifEmotionData
	 * @param conversationId
	 * @param isGroup
     * @param setting
     */
	@Override
	public void sendGifMessage(final EmoticonHandler.GifEmotionData gifEmotionData, final String conversationId, final boolean isGroup, final int setting) {
        BackgroundExecutor.execute(() -> sendGifMessage_(gifEmotionData, conversationId, isGroup, setting), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Builds a "gif" message whose raw JSON carries the emoticon's name and URL. There is no
     * upload step: after it is stored and shown, it goes straight to messageSendActions on this IO
     * thread.
     */
    void sendGifMessage_(EmoticonHandler.GifEmotionData gifEmotionData, String conversationId, boolean isGroup, int setting) {
        long timestamp = System.currentTimeMillis();

        long temp_id = sequenceGenerator.getSequence();

        GifMsgBody gifMsgBody = new GifMsgBody(gifEmotionData.getName(), gifEmotionData.getUrl());
        DuduMessage message = new DuduMessage()
                .setMsgUUID(Utils.getUUID())
                .setSendTime(timestamp)
                .setMsgType("gif")
                .setSender(config.getUid())
                .setAvatarUrl(config.getAvatarUrl())
                .setNickname(config.getNickname())
                .setConversationId(conversationId)
                .setMsgRaw(JsonProxy.toJson(gifMsgBody))
                .setMsgId(temp_id)
                .setConversationType(isGroup ? ConversationType.GROUP : ConversationType.USER)
                .setMsgStatus(-1)
                .setNickname(config.getNickname())
                .setAvatarUrl(config.getAvatarUrl());

        dbHandler.addDuduMessage(message, setting);
        view.sendMessageResponse(message);
        messageSendActions.sendMessage(message);
    }

    @Override
	public void sendJumpVideoMessage(final String videoPath, final String imagePath,  final long duration,
									 final String from, final boolean isGroup, final int setting,
									 final boolean isBurned, final int videoType, final boolean frontCamera) {
        // Returns at once; building, storing and queueing happen on an IO thread.
        BackgroundExecutor.execute(() -> sendJumpVideoMessage_(videoPath, imagePath, duration, from, isGroup, setting,
                isBurned, videoType, frontCamera), BackgroundExecutor.ThreadType.IO);
    }

    void sendJumpVideoMessage_(String videoPath, String imagePath,  long duration, String from, boolean isGroup,
                               int setting, boolean isBurned, int videoType, boolean frontCamera) {
        // buildJumpVideoMessage runs outside the try, so a video path with no dot throws here and
        // nothing is stored.
        DuduMessage message = buildJumpVideoMessage(videoPath, imagePath, duration, from, isGroup, setting,
                isBurned, videoType, frontCamera);

        // Any exception from these three steps is only printed, so the message may already be
        // stored or shown when a later step fails.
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
        BackgroundExecutor.execute(() -> sendJumpVideoFile_(message, setting, isBurned), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Stores a message that was built earlier, for example by buildJumpVideoMessage, and queues it
     * for upload without notifying the view.
     */
    void sendJumpVideoFile_(DuduMessage message, int setting, boolean isBurned) {
        Utils.debug("UploadVideo: sendJumpVideoFile");
        dbHandler.addDuduMessage(message, setting);
        fileSendManager.addMessage(message);
    }

    @Override
	public DuduMessage buildJumpVideoMessage(String videoPath, String imagePath, long duration,
											 String from, boolean isGroup, int setting,
											 boolean isBurned, int videoType, boolean frontCamera){
		long timestamp = System.currentTimeMillis();

		long temp_id = sequenceGenerator.getSequence();

		String creatorUid = config.getUid();

		VideoMessageExtra videoExtra = new VideoMessageExtra(videoType, 0, 0, 0, duration, null, 0.0f, isBurned, 0,
				creatorUid, frontCamera);
		// The audio path is derived from the video path, so the rule in getVideosAudioPath applies
		// here.
		videoExtra.setAudioUrl(getVideosAudioPath(videoPath));
		VideoMessageData videoData = new VideoMessageData(imagePath, videoPath, videoExtra);
		String msgRaw = videoData.toJsonString();

		DuduMessage message = new DuduMessage()
				.setMsgUUID(Utils.getUUID())
				.setSendTime(timestamp)
				.setMsgType("video_sm")
				.setSender(config.getUid())
				.setConversationId(from)
				.setMsgRaw(msgRaw)
				.setMsgId(temp_id)
				.setConversationType(isGroup ? ConversationType.GROUP : ConversationType.USER)
				.setMsgStatus(-1)
				.setNickname(config.getNickname())
				.setAvatarUrl(config.getAvatarUrl());

		// The extra's source file is set to the same raw JSON string that was just built.
		DuduMessageExtra msgExtra = message.getExtra();
		msgExtra.setSrcFile(msgRaw);
		message.setExtra(msgExtra);

		return message;
	}

	@Override
	public void setMessageExtra(DuduMessage message, int setting) {
		BackgroundExecutor.execute(() -> setMessageExtra_(message, setting), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Fills in the sender's display data. The current user's nickname and avatar come from config,
     * and anyone else's come from the contact table. The message is then stored again and passed
     * to the view.
     */
    void setMessageExtra_(DuduMessage message, int setting) {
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
		// Runs on the caller's thread; an unknown uuid returns null and sends nothing.
		DuduContact contact = userHandler.getUserInfo(uuid);
		if (contact != null) {
			return sendMessage(messageContent, contact, type);
		}
		return null;
	}

	@Override
	public DuduMessage sendMessage(String messageContent, DuduContact contact, String type) {

        long pid = sequenceGenerator.getSequence();

        DuduMessage data = new DuduMessage()
                .setMsgUUID(Utils.getUUID())
                .setSendTime(System.currentTimeMillis())
                .setMsgType("text")
                .setSender(config.getUid())
                .setConversationId(contact.getDuduUid())
                .setMessageObject(new TextMessageData(messageContent))
                .setMsgId(pid)
                .setConversationType(ConversationType.USER)
                .setMsgStatus(-1)
                .setNickname(config.getNickname())
                .setAvatarUrl(config.getAvatarUrl());

        String session = config.getSessionId();
        if (Utils.isNotNull(session)) {
            dbHandler.addDuduMessage(data, contact.getSetting());
        }

        messageSendActions.sendMessage(data);

        refreshChatList(data, contact);

        return data;

	}
	
	/**
	 * Posts a new-message event only when the app reports that this contact's chat is currently
	 * open.
	 */
	private void refreshChatList(DuduMessage data, DuduContact contact){
		if(app.isChating(contact.getDuduUid())){
			eventSender.newMessages(new DuduMessage[] {data}, true);
		}
	}

	/**
	 * 压缩图片并发送
	 * @param originalImageFilePaths
	 */
    @Override
    public void compressImagesAndSend(String[] originalImageFilePaths, DuduContact[] contacts, DuduGroup[] groups) {
        // Uses the CALCULATION thread type, unlike the other entry points here, which use IO.
        BackgroundExecutor.execute(() -> compressImagesAndSend_(originalImageFilePaths, contacts, groups), BackgroundExecutor.ThreadType.CALCULATION);
    }

    void compressImagesAndSend_(String[] originalImageFilePaths, DuduContact[] contacts, DuduGroup[] groups) {
        // A null or empty path array returns before the view is called, so compressImagesResp is
        // not sent in that case.
        if (null == originalImageFilePaths || originalImageFilePaths.length == 0) {
            return;
        }

        for (String path : originalImageFilePaths) {
            try {
                Utils.debugFormat("SendImage %s", path);
                // Every image is compressed once and the result is shared by all contacts and
                // groups.
                String compressFilePath = imageUtils.compress(path, 70);
                // When compression gives back no path, that image is dropped for every recipient
                // without notice.
                if (!Utils.isNull(compressFilePath)) {
                    if (contacts != null) {
                        // Each image is sent on its own; every message, one per recipient, takes
                        // its own sequence id.
                        doBatchSendImageMessage(new String[]{compressFilePath}, contacts, false);
                    }

                    // Each group receives the image under its group id, marked as a group, with
                    // the group's own setting.
                    if (groups != null) {
                        // group image
                        for (DuduGroup group : groups) {
                            doSendImageMessage(new String[]{compressFilePath}, group.getGroupId(), true, group.getSetting());
                        }
                    }
                }

            }catch (Exception e) {
                // A failure on one image is logged, and the loop goes on with the rest.
                Utils.debug("compressImagesAndSend exception: " + e.getMessage());
                e.printStackTrace();
            }
        }

        // Only direct contacts are checked: hasChatting is true when the app is in some chat and
        // one of the contacts is the open chat. Groups never set it.
        boolean hasChatting = false;
        if (app.isChating() && contacts != null) {
            for (DuduContact contact : contacts) {
                if (contact != null && app.isChating(contact.getDuduUid())) {
                    hasChatting = true;
                    break;
                }
            }
        }

       // Called once, after all images have been handled.
       view.compressImagesResp(hasChatting);
    }

	@Override
	public void processUnsendDuduMessages() {
		BackgroundExecutor.execute(() -> processUnsendDuduMessages_(), BackgroundExecutor.ThreadType.IO);
	}

	/**
	 * Goes through the stored unsent messages. Anything at least 120000 ms old is set to status 4
	 * and updated instead of being resent; for example, a message sent at t is given up at
	 * t+150000 but resent at t+60000. The remaining messages are resent according to their type,
	 * and types not matched here are left untouched.
	 */
	void processUnsendDuduMessages_() {
		List<DuduMessage> list = dbHandler.getUnsendDuduMessages();
		if (null != list && list.size() > 0) {
			for (DuduMessage data : list) {
				// 超过2分钟未发出的消息标记为失败
				if (System.currentTimeMillis() - data.getSendTime() >= 2 * 60 * 1000) {
					data.setMsgStatus(4);
					dbHandler.updateDuduMessage(data);
					
					continue;
				}
				
				// Text needs no upload, so it goes straight back to the sender.
				if (data.getMsgType().equals("text")) {
					messageSendActions.sendMessage(data);
				} else if (data.getMsgType().equals("picurl") || data.getMsgType().equals("audio_sm")) {
                    // A picture or audio message with no raw body is neither resent nor marked, so
                    // it stays unsent.
                    if (data.getMsgRaw() != null) {
                        boolean needUpload = true;
                        // A picture counts as uploaded when ImageMsgBody.checkIfNetUrl says so;
                        // audio counts as uploaded when its raw body starts with "http". An
                        // uploaded message is only re-sent, and anything else goes through the
                        // file send manager again.
                        if (TextUtils.equals(data.getMsgType(), "picurl")) {
                            ImageMsgBody imageMsgBody = JsonProxy.fromJson(data.getMsgRaw(), ImageMsgBody.class);
                            if (imageMsgBody != null && imageMsgBody.checkIfNetUrl()) {
                                needUpload = false;
                            }
                        } else {
                            if (data.getMsgRaw().startsWith("http")) {
                                needUpload = false;
                            }
                        }

                        if (needUpload) {
                            fileSendManager.addMessage(data);
                        } else {
                            messageSendActions.sendMessage(data);
                        }
                    }
				} else if (data.getMsgType().equals("video_sm")) {
                    // A video is sent directly only when both the snapshot and the video URL start
                    // with "http"; otherwise it is uploaded again. Raw JSON that does not parse
                    // leaves the message untouched.
                    VideoMessageData videoData = JsonProxy.fromJson(data.getMsgRaw(), VideoMessageData.class);
                    if (null != videoData) {
                        String snapUrl = videoData.getSnapUrl();
                        String videoUrl = videoData.getVideoUrl();
                        if (null != snapUrl && snapUrl.startsWith("http")
                                && null != videoUrl && videoUrl.startsWith("http")) {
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

	// isReliable 为 true 时用 sendForwardDataToUser，否则用 sendForwardDataInCall；roomId 只取末8位
	private void doSendStatusCommand(String uid, int type, int value, String roomId, boolean isReliable) {
        // Sends the JSON object {"type","value"} plus "roomId" when the room id is longer than 8
        // characters. "ABCDEFGHIJ" is sent as "CDEFGHIJ", while a room id of 8 or fewer characters
        // is left out altogether. Each call uses a fresh UUID, and a JSONException is only
        // printed.
        try {
            JSONObject obj = new JSONObject();
            obj.put("type", type);
            obj.put("value", value);

            if (roomId != null && roomId.length() > 8) {
                obj.put("roomId", roomId.substring(roomId.length() - 8));
            }

            if (isReliable) {
                imService.sendForwardDataToUser(uid, obj.toString().getBytes(),
                        Utils.getUUID(), false);
            } else {
                imService.sendForwardDataInCall(uid, obj.toString().getBytes(),
                        Utils.getUUID(), false);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

	@Override
	public void sendStatusCommandStr(String uid, String content) {
		// Returns at once; the bytes are sent on an IO thread.
		BackgroundExecutor.execute(() -> sendStatusCommandStr_(uid, content), BackgroundExecutor.ThreadType.IO);
    }

    void sendStatusCommandStr_(String uid, String content) {
        // String.getBytes() encodes with the platform default charset.
        sendStatusCommandByteArray(uid, content.getBytes());
    }

	@Override
	public void sendStatusCommandByteArray(String uid, byte[] datas) {
        imService.sendForwardDataToUser(uid, datas, Utils.getUUID(), false);
	}
	
    @Override
	public void sendGroupStatusCommand(String uid, int type, int value, String roomId) {
        BackgroundExecutor.execute(() -> sendGroupStatusCommand_(uid, type, value, roomId), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Builds the same JSON as doSendStatusCommand, applying the same 8-character rule to roomId,
     * and always uses sendForwardDataToUser, here on an IO thread.
     */
    void sendGroupStatusCommand_(String uid, int type, int value, String roomId) {
        Utils.debug("sendStatusCommand uid : " + uid + ", type : " + type + ", value : " + value);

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
        BackgroundExecutor.execute(() -> sendCommandStrInCall_(uid, content), BackgroundExecutor.ThreadType.IO);
    }

    /**
     * The in-call counterpart of sendStatusCommandStr_, using sendForwardDataInCall with the
     * default-charset bytes of content.
     */
    void sendCommandStrInCall_(String uid, String content) {
        imService.sendForwardDataInCall(uid, content.getBytes(),
                Utils.getUUID(), false);
    }

    @Override
    public void saveMessageSeq(DuduMessage message, long seq) {
        BackgroundExecutor.execute(() -> saveMessageSeq_(message, seq), BackgroundExecutor.ThreadType.IO);
	}

	/**
	 * Reloads the stored row by msgId and updates its orderSeq, so the object the caller passed in
	 * is not changed. A null message, or one with no stored row, is ignored.
	 */
	void saveMessageSeq_(DuduMessage message, long seq) {
        if (null == message) {
            return;
        }

        message = dbHandler.getDuduMessageByMsgId(message.getMsgId());
        if (null == message) {
            return;
        }

        Utils.debug("saveMessageSeq:" + message.getOrderSeq() + "->" + seq);
        message.setOrderSeq(seq);

        dbHandler.updateDuduMessage(message);
	}

	@Override
	public String compressImage(String originalImageFilePath) {
        // Runs on the caller's thread; the MD5 of the compressed file is computed only for the
        // debug line.
        String compressFilePath = imageUtils.compress(originalImageFilePath, 70);
        Utils.debugFormat("MD5 compressImage %s", imageUtils.getImageMD5(compressFilePath));
        return compressFilePath;
	}

	@Override
    public void uploadOriginImage(String origFilePath, boolean isForceUpload, FileUploadHandler.UploadResultListener listener) {
		if (TextUtils.isEmpty(origFilePath)) {
			if (listener != null) {
				listener.onUploadFail();
			}
			return;
		}

        try {

            // The key hashes the path text, not the file's content, so a file changed under the
            // same path still gets the cached URL.
            String key = String.format("UPLOADED:%s", Utils.getMD5(origFilePath));
            if (!isForceUpload) {
                String uploadedFileUrl = dbHandler.getNosqlValue(key);
                if (uploadedFileUrl != null) {
                    if (listener != null) {
                        listener.onUploadSuccess(uploadedFileUrl, null);
                    }

                    return;
                }
            }

            FileUploadHandler fileUploadHandler = CGSDKClientImpl.getInternalInstance().getFileUploadHandler();

            if (fileUploadHandler != null) {
                fileUploadHandler.uploadFile(origFilePath, true, new FileUploadHandler.UploadResultListener() {
                    @Override
                    public void onUploadSuccess(String origFileUrl, String thumbFileUrl) {
                        if (!TextUtils.isEmpty(origFileUrl)) {
                            // The URL is cached only when it is non-empty, but the listener is
                            // told of success in both cases.
                            dbHandler.writeNosqlValue(key, origFileUrl, 889032704L);
                        }
                        // 原图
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

        }catch (Exception e) {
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
            // The message's JSON is turned into bytes with the platform default charset.
            sendGenericMessageByte(head, msg.getBytes());
        } else {
            sendGenericMessageByte(head, new byte[0]);
        }
    }

}
