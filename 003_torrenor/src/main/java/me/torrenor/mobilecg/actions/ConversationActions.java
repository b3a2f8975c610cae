/*
 * Pulls offline messages from the server in pages of up to 100, stores them in the local database
 * and raises new-message notifications; it also serves paged chat history from the database and
 * clears unread and destroyed messages. getOfflineMessages queues getOfflineMessages_ on a network
 * thread, which calls doGetOfflineMessages repeatedly until a page comes back empty, waiting a
 * growing delay after failed pulls. Each page is filtered, enriched and written in batches through
 * addDuduMessage. Two static flags under one static lock allow only one pull at a time across all
 * instances and queue at most one follow-up pull. The last message id saved in config is the
 * cursor each page starts from.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Base64;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.actions.interfaces.IConversationActions;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.constant.GroupSettingType;
import me.torrenor.mobilecg.database.entity.ContactType;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.OfflineMessageConverter;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IOfflineMessageConverter;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.net.protocol.MessagesRetrieveResult;
import me.torrenor.mobilecg.richedit.RichEditTag;
import me.torrenor.mobilecg.richedit.TagAt;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.ContactCacheManager;
import me.torrenor.mobilecg.util.FuncList;
import me.torrenor.mobilecg.util.GroupCacheManager;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.NotifyMessageUtils;
import me.torrenor.mobilecg.util.NotifyUtils;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IContactCacheManager;
import me.torrenor.mobilecg.util.interfaces.IGroupCacheManager;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.mobilecg.util.interfaces.INotifyMessageUtils;
import me.torrenor.mobilecg.util.interfaces.INotifyUtils;
import me.torrenor.mobilecg.viewinterfaces.IConversationView;

import org.json.JSONObject;

/**
 * getInstance_ builds a new instance on every call, so the pull-in-progress flags are static to be
 * shared across instances, while the retry delay fields belong to each instance.
 */
public class ConversationActions implements IConversationActions {
    Context context;
    MainApp app;

    IConfig config;
    INetHandler netHandler;
    IContactCacheManager contactCacheManager;
    IDBHandler dbHandler;
    IUserHandler userHandler;
    IEventSender eventSender;
    INetwork network;
    IOfflineMessageConverter offlineMessageConverter;
    INotifyUtils notifyUtils;
    IGroupCacheManager groupCacheManager;
    INotifyMessageUtils notifyMessageUtils;

    /**
     * 是否正在获取离线消息
     */
    private static boolean isGettingOfflineMsg = false;

    /**
     * 锁
     */
    private static Object getOffLineLock = new Object();

    private long conversationGetTimestamp = 0L;

    /**
     * 是否在获取离线消息的时候又需要获取消息
     */
    private static boolean anotherGetOfflineRequest = false;

    /**
     * 失败重试前sleep的时间(秒)
     */
    private long getOfflineSleepTime = 1L;

    /**
     * Earlier step of the retry delay; together with getOfflineSleepTime it forms a Fibonacci pair
     * that starts at 0 and 1.
     */
    private long getOfflineSleepTimePrev = 0L;

    IConversationView view;

    private Context context_;
    private Object view_;

    /**
     * Reads app, so it can only run after init_ has assigned app, which is why init_ calls it
     * after setting the other handlers.
     */
    void init() {
        config = ConfigHandler.getInstance_(app);
    }

    /**
     * Keeps the raw context and view only so init_ can resolve every dependency from them.
     */
    private ConversationActions(Context context, Object view) {
        context_ = context;
        view_ = view;
        init_();
    }

    public static ConversationActions getInstance_(Context context, Object view) {
        return new ConversationActions(context, view);
    }

    private void init_() {
        app = MainApp.getInstance();
        context = context_;
        notifyUtils = NotifyUtils.getInstance_(context_);
        contactCacheManager = ContactCacheManager.getInstance_(context_);
        eventSender = EventSender.getInstance_();
        offlineMessageConverter = OfflineMessageConverter.getInstance_(context_);
        notifyMessageUtils = NotifyMessageUtils.getInstance_(context_);
        netHandler = NetHandler.getInstance_(context_);
        // Replaces the plain handler with the proxy from NetHandlerRetryInvocationHandler, so
        // every network call in this class goes through that proxy.
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        network = NetworkUtils.getInstance(context_);
        groupCacheManager = GroupCacheManager.getInstance_(context_);
        dbHandler = DBHandler.getInstance_(context_);
        userHandler = UserHandler.getInstance_(context_);
        init();
        // The view is reached only through this IConversationView proxy built around the object
        // passed to getInstance_.
        view = (IConversationView) ReflectInterfaceProxy.newInstance(IConversationView.class, view_);
    }

    /**
     * Returns false when either id is empty, so an empty current uid never counts as a match.
     * Example: "a" versus "a" gives true, "a" versus "" gives false.
     */
    private boolean checkIfSameUser(String userId) {
        if (!TextUtils.isEmpty(userId) && !TextUtils.isEmpty(config.getUid())) {
            return TextUtils.equals(userId, config.getUid());
        }
        return false;
    }

    @Override
    public void getOfflineMessages() {
        // Runs the pull on a NETWORK-type background thread because doGetOfflineMessages blocks on
        // the server and may sleep between retries.
        BackgroundExecutor.execute(() -> {
            getOfflineMessages_();
        }, "getOfflineMessages", "", BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * 获取离线消息
     */
    void getOfflineMessages_() {
        Utils.debugFormat("ConversationActions getOfflineMessages");

        // With no network the view is told that zero messages arrived and the app stops showing
        // the loading state. No pull is started and no flag is taken.
        if (network.isNetworkDown()) {
            view.showOfOfflineMessages(0);
            app.setLoadingOfflineMsg(false);
            return;
        }

        String currentUserId = config.getUid();
        // With no logged-in user it returns without touching the view or the app's loading flag.
        if (TextUtils.isEmpty(currentUserId)) {
            return;
        }

        // Only one pull may run. A second caller records that another pull was asked for and
        // leaves at once, and the running pull restarts once it finishes.
        synchronized (getOffLineLock) {
            if (isGettingOfflineMsg) {
                anotherGetOfflineRequest = true;
                view.showOfOfflineMessages(0);
                Utils.debug("getOfflineMessages processing, do not pull again.");
                return;
            }

            isGettingOfflineMsg = true;
        }
        // Both maps live across every page of this pull, keyed by contact or group, so each one
        // ends up holding only the newest message for a single notification.
        HashMap<DuduContact, DuduMessage> lastOfflineMessage = new HashMap<>();
        HashMap<DuduGroup, DuduMessage> lastOfflineMessageGroup = new HashMap<>();
        int result = 0;
        int count = -1;
        // A positive count means a full page was stored, so the next page is fetched at once. -1
        // means the pull failed and is retried after a delay. 0 ends the loop, either because the
        // pages are used up or because the account changed.
        do {
            count = doGetOfflineMessages(lastOfflineMessage, lastOfflineMessageGroup, currentUserId);
            Utils.debug("doGetOfflineMsg success : " + count);
            if (count > 0) {
                // Holds the size of the latest non-empty page, not a running total. Example: pages
                // of 100 and then 30 leave result at 30.
                result = count;
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("me.torrenor.open_has_offline_msg"));
            } else if (count == -1) {
                try {
                    // Fibonacci backoff in seconds: successive failures sleep 1, 2, 3, 5, 8 and so
                    // on up to 89, then 144 once the previous value was under 100, then 100 for
                    // every later failure. The fields are not reset after a success.
                    if (this.getOfflineSleepTime < 100) {
                        long prev = getOfflineSleepTimePrev;
                        getOfflineSleepTimePrev = getOfflineSleepTime;
                        getOfflineSleepTime = prev + getOfflineSleepTime;
                    } else {
                        getOfflineSleepTime = 100;
                    }
                    Utils.debug("debug:GetOffline fail, retry after:" + getOfflineSleepTime);
                    Thread.sleep(getOfflineSleepTime * 1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        } while (count != 0);

        Utils.debug("ConversationActions getOfflineMessages done.");

        // 离线消息接收完之后
        synchronized (getOffLineLock) {
            // Cleared under the same lock that set it, so a request that arrives later starts a
            // fresh pull instead of being recorded as pending.
            isGettingOfflineMsg = false;

            if (anotherGetOfflineRequest) {
                Utils.debug("ConversationActions getOfflineMessages again.");
                anotherGetOfflineRequest = false;
                // Only queues a new background task, so the lock is released right away. The
                // loading flag stays on because another pull follows.
                getOfflineMessages();
            } else {
                app.setLoadingOfflineMsg(false);
            }

            // Called in both branches, under the lock, with the last page size. A conversation
            // update event is sent only when something arrived.
            view.showOfOfflineMessages(result);

            if (result > 0) {
                eventSender.conversationUpdate();
            }
        }

        // Notifications go out only if the same account is still logged in after the whole pull.
        if (checkIfSameUser(currentUserId)) {
            Utils.debugFormat("ConversationActions send off message notification ," +
                            "app is loading off line message %s." +
                            "lastOfflineMessage : %d," +
                            "lastOfflineMessageGroup size : %d",
                    app.isLoadingOfflineMsg(),
                    lastOfflineMessage.size(),
                    lastOfflineMessageGroup.size());
            sendContactOfflineMsgNotification(lastOfflineMessage);
            sendGroupOfflineMsgNotification(lastOfflineMessageGroup);
        }
    }

    private void sendContactOfflineMsgNotification(HashMap<DuduContact, DuduMessage> lastOfflineMessage) {
        for (DuduContact contact : lastOfflineMessage.keySet()) {
            notifyUtils.sendNewMessageNotification(app, contact, lastOfflineMessage.get(contact));
        }
    }

    private void sendGroupOfflineMsgNotification(HashMap<DuduGroup, DuduMessage> lastOfflineMessageGroup) {
        for (DuduGroup group : lastOfflineMessageGroup.keySet()) {
            notifyUtils.sendNewGroupMessageNotification(context, group, lastOfflineMessageGroup.get(group));
        }
    }

    private int doGetOfflineMessages(HashMap<DuduContact, DuduMessage> lastOfflineMessage,
                                     HashMap<DuduGroup, DuduMessage> lastOfflineMessageGroup, String currentUserId) {
        // The saved last message id is the cursor. The server is asked for up to 100 messages
        // after it.
        long lastMsgId = config.getLastMessageId();
        Utils.debug("[CGTEST] doGetOfflineMessages lastMsgId : " + lastMsgId);
        MessagesRetrieveResult result = netHandler.getForOfflineMessageRetriveResult(lastMsgId + "", 100);

        //防止用户切换账号后仍写入数据库
        if (!checkIfSameUser(currentUserId)) {
            return 0;
        }

        //拉取失败，稍后重试
        if (null == result) {
            // A null result or a null message array both return -1, which makes the caller sleep
            // and retry. An empty array returns 0 and ends the pull.
            return -1;
        }

        DuduMessage[] messages = result.getMessages();

        if (null == messages) {
            return -1;
        }

        if (messages.length < 1) {
            return 0;
        }
        List<DuduMessage> datas = new ArrayList<DuduMessage>();
        List<Integer> settings = new ArrayList<Integer>();

        boolean needRefreshContact = false;
        // Ends up holding the id of the last message, in array order, whose id is above the
        // starting cursor. It is saved after each system notify and again at the end of the page.
        long maxMessageId = lastMsgId;

        for (DuduMessage data : messages) {
            if (!checkIfSameUser(currentUserId)) {
                return 0;
            }

            if (data.getMsgId() > lastMsgId) {
                maxMessageId = data.getMsgId();
            }

            // Fills a missing message UUID from the meta's client message id. removeRepeatMessage
            // later dedupes by this UUID.
            if (data.getMsgUUID() == null && data.getMeta() != null) {
                data.setMsgUUID(data.getMeta().getcMsgId());
            }

            String type = data.getMsgType().toLowerCase(Locale.US);
            data.setMsgType(type);
            String content = data.getMsgRaw();
            if (type.equals("system_notify")) {
                // Stores the messages queued so far and saves the cursor before handling the
                // notify, so earlier messages reach the database first.
                addDuduMessage(datas, settings);
                config.setLastMessageId(maxMessageId);
                // A DuduMessage result is queued like a chat message. A true Boolean asks for one
                // contact refresh event at the end of the page. Any other result, including null
                // from a decode failure, is dropped.
                Object object = processSystemNotify(data, content, data.getSendTime(), data.getMsgId());
                if (null != object) {
                    if (object instanceof DuduMessage) {
                        DuduMessage duduMessage = (DuduMessage) object;
                        DuduContact contact = userHandler.getUserInfo(duduMessage.getSender(), true, ContactType.STRANGER);
                        if (!TextUtils.isEmpty(duduMessage.getRoomId())) {
                            DuduMessage message = getSameRoomIdMessage(datas, duduMessage.getRoomId());
                            if (message != null) {
                                datas.remove(message);
                            }
                        }
                        datas.add(duduMessage);
                        settings.add(getContactSetting(contact));
                    } else if (!needRefreshContact && (object instanceof Boolean && ((Boolean) object))) {
                        needRefreshContact = true;
                    }
                }
                continue;
            }
            // content was read from the raw field before this conversion, so the @-mention parsing
            // below works on the raw text.
            offlineMessageConverter.convert(data);

            // The sender contact is looked up as NORMAL for chat messages, while the system-notify
            // path above looks it up as STRANGER.
            data.setMsgStatus(3);

            String nickname = data.getNickname();
            String avatar = data.getAvatarUrl();

            //如果消息上没有nickname和头像，用本地的联系人信息填充
            DuduContact contact = userHandler.getUserInfo(data.getSender(), false, ContactType.NORMAL);
            DuduGroup duduGroup = userHandler.getGroupInfo(data.getConversationId());
            if ((TextUtils.isEmpty(nickname) || TextUtils.isEmpty(avatar)) && null != contact) {
                data.setNickname(contact.getShowName());
                data.setAvatarUrl(contact.getAvatarUrl());
            }

            // A call message is skipped when any other message in this same page, of any type, has
            // the same roomId. This includes a system notify processed above.
            if (data.getMsgType().equals("audio_call") || data.getMsgType().equals("video_call")) {
                String roomId = data.getRoomId();
                if (null != roomId && isExistBubbleMessage(messages, data.getMsgId(), roomId)) {
                    continue;
                }
            }

            if (data.getConversationType() == ConversationType.GROUP) { //解析群消息中@自己的消息
                boolean isAtMyself = false;
                // Mentions are parsed only when the meta's entity format is 1. Only a TagAt whose
                // id attribute equals the current uid sets isAtMyself.
                if (null != data.getMeta() && data.getMeta().getEntityFormat() == 1) {
                    RichEditTag[] tags = RichEditTag.parseText(content);
                    if (null != tags) {
                        for (RichEditTag tag : tags) {
                            if (tag instanceof TagAt && TextUtils.equals(tag.getAttribute("id"), config.getUid())) {
                                isAtMyself = true;
                                break;
                            }
                        }
                    }
                }

                data.setIsAtMyself(isAtMyself);
            }

            // datas and settings grow together, so index i of settings is the contact setting for
            // message i. A message with no contact gets 0.
            datas.add(data);
            settings.add(getContactSetting(contact));

            // 如果是两人聊天，就发个通知
            if (contact != null && data.getConversationType() == ConversationType.USER) {
                // Only one-to-one messages with a known contact are notified. A later message from
                // the same contact replaces the earlier one.
                lastOfflineMessage.put(contact, data);
            }

            // if group is not notDisturb or the message mentions me then send the notification
            if (duduGroup != null && data.getConversationType() == ConversationType.GROUP) {
                // Groups marked do-not-disturb still notify when the message mentions the current
                // user.
                if (!GroupSettingType.isNotDisturb(duduGroup.getSetting()) || data.isAtMyself()) {
                    lastOfflineMessageGroup.put(duduGroup, data);
                }
            }
        }

        // The cursor is saved before the batch insert, so the next page starts after this one.
        config.setLastMessageId(maxMessageId);
        addDuduMessage(datas, settings);

        if (needRefreshContact) {
            eventSender.sendContactRefreshAllEvent();
        }

        // Returns the size of the whole page, skipped messages included, so the caller keeps
        // paging for as long as the server sends anything.
        return messages.length;
    }

    /**
     * Returns the first message in datas with this roomId, or null. roomId must not be null.
     */
    public DuduMessage getSameRoomIdMessage(List<DuduMessage> datas, String roomId) {
        for (DuduMessage message : datas) {
            if (roomId.equals(message.getRoomId())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Gives 0 when no contact is known, which keeps settings the same length as datas.
     */
    private int getContactSetting(DuduContact contact) {
        return null == contact ? 0 : contact.getSetting();
    }

    /**
     * 增加DuduMessage
     *
     * @param datas    数据
     * @param settings 对应的联系人设置
     */
    private void addDuduMessage(List<DuduMessage> datas, List<Integer> settings) {
        // An empty batch does nothing, so the early flush before a system notify costs nothing
        // when nothing is queued.
        if (datas.size() == 0) {
            return;
        }

        Utils.debugFormat("addDuduMessage start:%d", datas.size());
        // After the database write, the same batch is handed to the SDK client and to the event
        // sender as an array.
        dbHandler.batchAddDuduMessages(datas, settings, true);
        if (datas.size() > 0) {
            DuduMessage[] messages = datas.toArray(new DuduMessage[datas.size()]);
            CGSDKClientImpl.getInternalInstance().
                    notifyOfflineMessagesReceived(messages);
            eventSender.newMessages(messages, true);
        }
        // Both lists are cleared here, and doGetOfflineMessages relies on that to reuse them for
        // the rest of the page.
        datas.clear();
        settings.clear();
        Utils.debugFormat("addDuduMessage end");
    }

    /**
     * 是否存在相同roomId的其他消息
     *
     * @param messages 消息列表
     * @param msgId    当前消息ID
     * @param roomId   房间ID
     * @return 是否存在
     */
    private boolean isExistBubbleMessage(DuduMessage[] messages, long msgId, String roomId) {
        // Compares against the whole page from the server, not only against messages already
        // queued.
        for (DuduMessage data : messages) {
            if (roomId.equals(data.getRoomId()) && data.getMsgId() != msgId) {
                return true;
            }
        }
        return false;
    }

    private Object processSystemNotify(DuduMessage msg, String content, long sendTime, long msgId) {
        try {
            // The raw content must be Base64 text holding UTF-8 JSON with a "type" field. Any
            // decode, parse or missing-field error is printed and gives null.
            byte[] bytes = Base64.decode(content, Base64.DEFAULT);
            content = new String(bytes, Charset.forName("UTF-8"));
            JSONObject jsObj = new JSONObject(content);
            String notifyType = jsObj.getString("type");

            if (notifyType.equals("send_bubble_count")) {
                DuduMessage duduMessage = notifyMessageUtils.processBubbleCountNotify(jsObj, sendTime);
                return duduMessage;
            }

            if (notifyType.equals("group_comment")) {
                // For group_comment the nested "info" string is parsed as its own JSON object.
                return notifyMessageUtils.handlePraiseVideo(new JSONObject(jsObj.optString("info")), sendTime, false);
            }

            // Every other notify type is handled with a fresh UUID and the decoded JSON text
            // rather than the Base64 raw form.
            return notifyMessageUtils.handleSystemNotifyMessage(msgId, msg.getSender(), msg.getConversationId(),
                    content, sendTime, Utils.getUUID());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 获取会话的聊天记录
     *
     * @param more      是否为翻页加载
     * @param cid       会话ID
     * @param messageId 消息ID
     * @param size      条数
     * @return 聊天记录
     */
    @Override
    public DuduMessage[] getChatDatas(boolean more, String cid, long messageId, int size) {
        // Loads one page from the database. When paging back, messages whose UUID the view already
        // shows are removed.
        DuduMessage[] messages = getChatDataByPages(more, cid, messageId, size);

        // 翻页加载时过滤掉已在显示的消息
        if (more) {
            return removeRepeatMessage(messages).toArray(new DuduMessage[0]);
        }

        return messages;
    }


    private List<DuduMessage> removeRepeatMessage(DuduMessage[] messages) {
        // Collects the UUIDs of the messages on screen into a set, then keeps only loaded messages
        // whose UUID is not in it.
        List<DuduMessage> showingData = view.getShowingMessages();
        Set<String> setMessageIds = new HashSet<>();
        FuncList.from(showingData).iterate(o -> setMessageIds.add(((DuduMessage) o).getMsgUUID()));
        return FuncList.from(messages).filter(o -> !setMessageIds.contains(((DuduMessage) o).getMsgUUID())).getResult();
    }

    private DuduMessage[] getChatDataByPages(boolean more, String cid, long messageId, int size) {
        // Returns null for a null conversation id without touching the database.
        if (Utils.isNull(cid)) {
            return null;
        }

        // Loads up to size messages of the conversation around messageId from the database.
        List<DuduMessage> datas = dbHandler.getDuduMessages(cid, messageId, size);

        List<DuduMessage> temps = new ArrayList<>();

        String userUid = config.getUid();
        String userAvatarUrl = config.getAvatarUrl();
        String userNickname = config.getNickname();

        // These are declared outside the loop. They are cleared for a message from a sender with
        // no local contact.
        String nickname = null;
        String avatarUrl = null;

        for (int i = 0; i < datas.size(); i++) {
            DuduMessage data = datas.get(i);
            // System notifications get no sender name or avatar but stay in the result, because
            // the whole datas list is copied below.
            if (data.getMsgType().equals("system_notify")) {
                continue;
            }

            String sender = data.getSender();
            // Your own messages take the name and avatar from config. Other senders are looked up
            // as GROUP-type contacts, and an unknown sender gets nulls.
            if (sender.equals(userUid)) {
                avatarUrl = userAvatarUrl;
                nickname = userNickname;
            } else {
                DuduContact contact = userHandler.getUserInfo(sender, false, ContactType.GROUP);
                if (contact != null) {
                    nickname = contact.getShowName();
                    avatarUrl = contact.getAvatarUrl();
                } else {
                    nickname = null;
                    avatarUrl = null;
                }
            }

            data.setAvatarUrl(avatarUrl);
            data.setNickname(nickname);

            datas.set(i, data);
        }

        // temps ends up an exact copy of datas, so the returned array keeps the database order.
        temps.addAll(datas);

        DuduMessage[] messages = new DuduMessage[temps.size()];
        temps.toArray(messages);

        return messages;
    }

    @Override
    public void cleanConversationUnread(String from) {
        // The database update runs on an IO thread.
        BackgroundExecutor.execute(() -> {
            cleanConversationUnread_(from);
        }, BackgroundExecutor.ThreadType.IO);
    }

    /**
     * 更新会话未读信息至已读
     */
    void cleanConversationUnread_(String from) {
        if (TextUtils.isEmpty(from)){
            return;
        }
        // Nothing is cleared while a call is in the Living state. Empty ids are ignored.
        if (CallState.getInstance().isStatus(CallState.Status.Living)) {
            return;
        }

        // cleanUnread runs only when the conversation has at least one unread message.
        if (dbHandler.getUnReadSumAll(from) > 0) {
            dbHandler.cleanUnread(from);
        }
    }

    @Override
    public void cleanDestroyMsg() {
        BackgroundExecutor.execute(() -> {
            cleanDestroyMsg_();
        }, BackgroundExecutor.ThreadType.IO);
    }

    /**
     * Runs on the IO thread that cleanDestroyMsg starts, and only asks the database handler to
     * delete destroyed messages.
     */
    void cleanDestroyMsg_() {
        dbHandler.cleanDestroyedMsg();
    }
}
