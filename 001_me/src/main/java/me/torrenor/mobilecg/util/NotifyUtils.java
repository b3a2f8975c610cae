/*
 * Builds, posts and cancels the app's status-bar notifications: chat and group messages, missed
 * video calls, incoming-call alerts, friend and group requests, and a "running in background"
 * notice. It is a lazily created singleton, and its init_ fetches the system services and the
 * other handler singletons every method relies on. A message travels through a check method (mute
 * setting, a one-second throttle per conversation, screen lock, foreground, and whether that chat
 * is open), then a sound decision, then sendMessageNotification. Each conversation gets a random
 * notification id kept in a map, so the same conversation reuses one notification and can later be
 * cancelled by sender id. Fixed ids 10110–10119 cover the one-off notification kinds.
 */
package me.torrenor.mobilecg.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.widget.RemoteViews;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Iterator;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.constant.BroadcastActions;
import me.torrenor.mobilecg.constant.GroupSettingType;
import me.torrenor.mobilecg.constant.SettingType;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.AudioRecorder;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.DeviceFactory;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.handler.VoipAndroidManager;
import me.torrenor.mobilecg.handler.interfaces.IAudioRecorder;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IMessage;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IUserHandler;
import me.torrenor.mobilecg.handler.interfaces.IVoipAndroidManager;
import me.torrenor.mobilecg.handler.message.MessageHandler;
import me.torrenor.mobilecg.util.interfaces.IContactCacheManager;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.INotifyUtils;
import me.torrenor.voip.VoipAndroid;

/**
 * Each notification id used here is either one of the fixed 10110–10119 values or a random value
 * from 20000–39999, so the two groups never clash.
 */
public class NotifyUtils implements INotifyUtils {
    Context context;
    Vibrator vibrator;
    AudioManager audioManager;
    NotificationCompat.Builder builder;
    NotificationManager manager;
    MainApp app;
    /**
     * Zero-length array used only as the monitor that guards id allocation in
     * getContactNotificationId and getMissCallNotificationId.
     */
    private byte[] lock = new byte[0];
    IUserHandler userHandler;

    IDBHandler dbHandler;
    IConfig config;
    IVoipAndroidManager voipAndroidManager;
    IMessage messageHandler;
    ISystemStatus systemStatus;
    IContactCacheManager contactCacheManager;
    IImageUtils imageUtils;
    IAudioRecorder audioRecorder;
    FaceUtils faceUtils;

    /**
     * 通知点击
     */
    public final static String NOTIFICATION_CLICK = BroadcastActions.NOTIFICATION_CLICK;
    /**
     * Conversation id (contact uid or group id) to message notification id, drawn from
     * 20000–29999; entries stay until cancelAllMessageNotification clears the map.
     */
    private HashMap<String, Integer> messageNotificationId = new HashMap<String, Integer>();
    /**
     * Sender id to missed-call notification id, drawn from 30000–39999.
     */
    private HashMap<String, Integer> callNotificationId = new HashMap<String, Integer>();
    /**
     * Conversation id to the time in milliseconds when its last notification was allowed;
     * checkNeedSendNotification reads it to throttle bursts.
     */
    private HashMap<String, Long> chatMessageTimeMap = new HashMap<String, Long>();
    private final static int MIN_NOTIFICATION_INTERVAL = 1000;

    private NotifyUtils(Context context) {
        context_ = context.getApplicationContext();
    }

    private Context context_;

    /**
     * Quick unsynchronized check, falling back to newInstance_, which checks again under the class
     * lock so only one instance is ever built.
     */
    public static NotifyUtils getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    private static NotifyUtils instance_;

    public static synchronized NotifyUtils newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new NotifyUtils(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    /**
     * init_ must run before init, because init passes the app field set here to the other
     * singletons.
     */
    private void init_() {
        vibrator = (Vibrator) context_.getSystemService(Context.VIBRATOR_SERVICE);
        audioManager = (AudioManager) context_.getSystemService(Context.AUDIO_SERVICE);
        manager = (NotificationManager) context_.getSystemService(Context.NOTIFICATION_SERVICE);
        app = MainApp.getInstance();
        userHandler = UserHandler.getInstance_(context_);
        dbHandler = DBHandler.getInstance_(context_);
        init();
    }

    void init() {
        config = ConfigHandler.getInstance_(app);
        voipAndroidManager = VoipAndroidManager.getInstance_(app);
        messageHandler = MessageHandler.getInstance_(app);
        systemStatus = SystemStatus.getInstance_();
        imageUtils = ImageUtils.getInstance_(app);
        faceUtils = FaceUtils.getInstance_(app);
        contactCacheManager = ContactCacheManager.getInstance_(app);
        audioRecorder = AudioRecorder.getInstance_(app);
    }

    @Override
    public void cancelNotificationHistory() {
        Utils.debugFormat("NotifyUtils cancelNotificationHistory");
        if (null != manager) {
            // 10110 is shared by the background notice and the new-friend notification, and 10118
            // belongs to group requests.
            manager.cancel(10110);
            manager.cancel(10118);
        }
    }

    @Override
    public void cancelAllNotification() {
        Utils.debugFormat("NotifyUtils cancelAllNotification");
        cancelNotificationHistory();
        cancelAllMessageNotification();
        cancelAllMissCallNotification();
        cancelOfflineMsgDoneNotification();
    }

    /**
     * Only the ids remembered in the map are cancelled; clearing the map afterwards means the next
     * message from any conversation gets a fresh random id.
     */
    private void cancelAllMessageNotification() {
        Iterator<Integer> contactsMessageIdIt = messageNotificationId.values().iterator();
        while (contactsMessageIdIt.hasNext()) {
            if (null != manager) {
                manager.cancel(contactsMessageIdIt.next());
            }
        }
        messageNotificationId.clear();
    }

    @Override
    public void cancelNotification(int notificationId) {
        Utils.debugFormat("NotifyUtils cancelNotification");
        if (manager != null) {
            manager.cancel(notificationId);
        }
    }

    private void cancelAllMissCallNotification() {
        Iterator<Integer> contactsMessageIdIt = callNotificationId.values().iterator();
        while (contactsMessageIdIt.hasNext()) {
            if (null != manager) {
                manager.cancel(contactsMessageIdIt.next());
            }
        }
        // 10116 is cancelled along with the per-sender missed-call ids.
        manager.cancel(10116);
        callNotificationId.clear();
    }

    @Override
    public void cancelTalkingNotification() {
        Utils.debugFormat("NotifyUtils cancelTalkingNotification");
        if (null != manager) {
            manager.cancel(10111);
        }
    }

    @Override
    public void cancelIncomingNotification() {
        if (null != manager) {
            manager.cancel(10114);
        }
    }

    @Override
    public void cancelDownloadNotification() {
        if (null != manager) {
            manager.cancel(10115);
        }
    }

    @Override
    public void cancelOfflineMsgDoneNotification() {
        Utils.debugFormat("NotifyUtils cancelOfflineMsgDoneNotification");
        if (null != manager) {
            manager.cancel(10119);
        }
    }

    /**
     * The context must be an Activity because of the cast. The intent relaunches that activity's
     * own class as a launcher entry, and CLEAR_TOP with SINGLE_TOP brings an existing instance
     * forward instead of stacking a new one.
     */
    @Override
    public void backgroundGoingNotification(Context context) {
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        intent.setComponent(new ComponentName(context, ((Activity) context).getClass()
                .getName()));

        PendingIntent pIntent = PendingIntent.getActivity(context, 10110, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        final String title = context.getString(R.string.solrofen_notify_title_going);

        final String avatarUrl = config.getAvatarUrl();
        // No sound but with vibration, posted under 10110, so it replaces or is replaced by a
        // new-friend notification.
        sendTextNotification(context, 10110, title, avatarUrl, pIntent, false, true);
    }

    @Override
    public void sendOfflineMsgDoneNotification(Context context) {
    }


    /**
     * A call announced by push while the IM connection is down: "Incoming video call" from the
     * sender under id 10114, until cancelIncomingNotification once the IM login has succeeded.
     * Tapping it opens the chat with the caller.
     */
    @Override
    public void sendIncomingNotification(String sender) {
        // Restricting the broadcast to this package means only the app's own receiver for
        // NOTIFICATION_CLICK gets the tap.
        Intent intent = new Intent(NotifyUtils.NOTIFICATION_CLICK).setPackage(context_.getPackageName());
        intent.putExtra("from", sender);
        PendingIntent pIntent = PendingIntent.getBroadcast(context_, 10114, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        DuduContact contact = userHandler.getUserInfo(sender);
        NotificationCompat.Builder builder = createNotificationBuilder(context_,
                dbHandler.getAvatarInContact(sender), getSmallIconRes(true), false, pIntent);
        builder.setContentTitle(contact != null ? contact.getShowName() : sender);
        builder.setContentText(context_.getString(R.string.solrofen_response_calling));
        builder.setPriority(NotificationCompat.PRIORITY_MAX);
        final Notification notify = builder.build();
        // Assigning flags replaces whatever the builder set, including its setAutoCancel(false),
        // so the alert is dismissed when tapped.
        notify.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
        manager.notify(10114, notify);
    }

    /**
     * The notification's title is the user's own nickname from config, and the passed title
     * becomes the body text.
     */
    private void sendTextNotification(Context context, int notifyId, String title, String avatarUrl,
                                      PendingIntent pIntent, boolean needSound, boolean needViberate) {
        Bitmap bmp = getLargeIconBitmap(context, avatarUrl);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setLargeIcon(bmp);
        builder.setSmallIcon(getSmallIconRes());
        builder.setAutoCancel(true);
        builder.setContentTitle(config.getNickname());
        builder.setContentText(title);
        builder.setContentIntent(pIntent);
        builder.setWhen(System.currentTimeMillis());
        if (needSound) {
            // The sound is played right away through the voip manager, not attached to the
            // notification.
            voipAndroidManager.playMp3File(R.raw.onmessage, true, false, false, VoipAndroid.MP3_TYPE.NOTIFICATION);
        }

        final Notification notify = builder.build();
        notify.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        if (needViberate) {
            // A pattern of {0, 300} means no delay, then 300 ms of vibration.
            notify.vibrate = new long[]{0, 300};
        }

        manager.notify(notifyId, notify);
    }

    @Override
    public void sendNewMessageNotification(Context context, DuduContact contact, String content, boolean isGroup,
                                           boolean isMissCall, boolean isVideoNotification) {
        if (contact == null) {
            return;
        }

        // The timestamp is stored only when the check passes, so the one-second throttle counts
        // from the last notification actually shown.
        if (checkNeedSendMessageNotification(context, contact)) {
            chatMessageTimeMap.put(contact.getDuduUid(), System.currentTimeMillis());
            boolean needSound = needPlayNotificationSound(context, contact);

            sendMessageNotification(context, contact.getShowName(), content,
                    contact.getDuduUid(), null, isGroup, needSound, isMissCall, isVideoNotification, false);
        }
    }

    @Override
    public void sendNewGroupMessageNotification(Context context, DuduGroup duduGroup, DuduMessage message) {
        // Group notifications are throttled per group id, not per sender, so two members posting
        // within a second produce one notification.
        if (checkNeedSendGroupMessageNotification(context, duduGroup, message)) {
            chatMessageTimeMap.put(duduGroup.getGroupId(), System.currentTimeMillis());
            // A null contact skips the per-contact mute test inside needPlayNotificationSound;
            // group muting is handled later in sendGroupNotification.
            boolean needSound = needPlayNotificationSound(context, null);

            if (duduGroup != null) {
                sendGroupNotification(context, duduGroup, message, needSound);
            }
        }
    }

    @Override
    public void sendNewMessageNotification(Context context, DuduContact contact, DuduMessage message) {
        if (checkNeedSendMessageNotification(context, contact)) {
            chatMessageTimeMap.put(contact.getDuduUid(), System.currentTimeMillis());
            boolean needSound = needPlayNotificationSound(context, contact);
            sendNotification(context, message, needSound);
        }
    }

    @Override
    public boolean needSendNotification(String sender) {
        if (!systemStatus.isAppLive()) { // 如果程序已经死掉，则强制发
            return true;
        } else if (!app.isChating()) {
            return true;
        } else { // 来自别人且不是正在和他聊天
            return !app.isChating(sender);
        }
    }

    @Override
    public void sendNewFriendNotification(Context context, String nickname, String content, String sender,
                                          boolean sound) {
        // The request code 10110 together with FLAG_CANCEL_CURRENT replaces any earlier pending
        // intent under that code, including the background notice's if it exists.
        Intent intent = new Intent(NotifyUtils.NOTIFICATION_CLICK);
        intent.putExtra("add_new_contact", true);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 10110, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // The avatar is looked up in the contact table, while the group-request variant below
        // looks it up in the group table.
        String avatarUrl = dbHandler.getAvatarInContact(sender);
        DuduContact contact = userHandler.getUserInfo(sender);

        NotificationCompat.Builder builder = createNotificationBuilder(context, avatarUrl, getSmallIconRes(),
                needPlayNotificationSound(context, contact), pIntent);
        builder.setContentTitle(nickname);// 通讯录名字
        builder.setContentText(faceUtils.translateFaceInText(content, Typeface.BOLD, -1, null));
        builder.setTicker(context.getString(R.string.solrofen_notify_new_message));
        final Notification notify = builder.build();
        notify.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        manager.notify(10110, notify);
    }

    @Override
    public void sendNewGroupRequestNotification(Context context, String nickname, String content, String sender,
                                                boolean sound) {
        Intent intent = new Intent(NotifyUtils.NOTIFICATION_CLICK);
        intent.putExtra("add_new_contact", true);
        PendingIntent pIntent = PendingIntent.getBroadcast(context, 10118, intent,
                PendingIntent.FLAG_CANCEL_CURRENT);
        // Same flow as the new-friend notification, but under id 10118, so the two can be shown
        // side by side.
        String avatarUrl = dbHandler.getAvatarInGroup(sender);
        DuduContact contact = userHandler.getUserInfo(sender);
        NotificationCompat.Builder builder = createNotificationBuilder(context, avatarUrl, getSmallIconRes(),
                needPlayNotificationSound(context, contact), pIntent);
        builder.setContentTitle(nickname);// 通讯录名字
        builder.setContentText(faceUtils.translateFaceInText(content, Typeface.BOLD, -1, null));
        builder.setTicker(context.getString(R.string.solrofen_notify_new_message));
        final Notification notify = builder.build();
        notify.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        manager.notify(10118, notify);
    }

    @Override
    public void sendTalkingNotification(Context context, String sender, String title, String content) {

    }

    @Override
    public void sendInteractiveCallingNotification(Context context, String sender, String title,
                                                   String content) {
        // A custom layout with accept and reject buttons. Both buttons broadcast
        // "interactive_notification", and the extra intent_buttonid_tag tells them apart.
        RemoteViews remoteViews = new RemoteViews(app.getPackageName(), R.layout.solrofen_layout_notification_call);
        final Intent buttonIntent = new Intent("interactive_notification");
        buttonIntent.putExtra("intent_buttonid_tag", 0);
        // Request codes 1 and 2 keep the two pending intents separate. Each one takes the extras
        // present when it is created, so accept carries tag 0 and reject carries tag 1 even though
        // the same Intent object is changed in between.
        final PendingIntent intent_accept = PendingIntent.getBroadcast(context, 1,
                buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tv_accept, intent_accept);
        buttonIntent.putExtra("intent_buttonid_tag", 1);

        final PendingIntent intent_cancel = PendingIntent.getBroadcast(context, 2,
                buttonIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.tv_reject, intent_cancel);

        String avatarUrl = dbHandler.getAvatarInContact(sender);
        Bitmap bmp = getLargeIconBitmap(context, avatarUrl);
        remoteViews.setTextViewText(R.id.tv_title, title + content);
        remoteViews.setImageViewBitmap(R.id.iv_logo, bmp);

        final int colorWhite = context.getResources().getColor(R.color.solrofen_bg_white);
        remoteViews.setTextColor(R.id.tv_reject, colorWhite);
        remoteViews.setTextColor(R.id.tv_accept, colorWhite);

        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        builder.setAutoCancel(false);
        builder.setLargeIcon(null);
        builder.setSmallIcon(getSmallIconRes(true));
        builder.setContent(remoteViews);
        builder.setPriority(Notification.PRIORITY_MAX);
        builder.setWhen(System.currentTimeMillis());
        final Notification notify = builder.build();
        // Only FLAG_ONGOING_EVENT is set, so the user cannot swipe the call notification away and
        // tapping does not dismiss it.
        notify.flags = Notification.FLAG_ONGOING_EVENT;
        manager.notify(10117, notify);
        if (DeviceFactory.getDevice("viberate").available()) {
            // Vibrates once for 1500 ms; a repeat index of -1 means it does not loop.
            vibrator.vibrate(new long[]{0, 1500}, -1);
        }
    }

    /**
     * The order of the checks matters. A call in progress silences everything. A locked screen or
     * a background app then forces sound even for a muted contact. Only in the foreground do the
     * contact's mute setting and any active voice or short-video recording turn sound off.
     */
    private boolean needPlayNotificationSound(Context context, DuduContact user) {
        // Not play sound when ongoing call
        if (!CallState.getInstance().isIdle()) {
            return false;
        }

        if (Utils.isScreenLocked(context)) {
            return true;
        }

        if (!Utils.isAppForground(context)) {
            return true;
        }

        if (user != null) {
            boolean isNotify = !SettingType.isGrey(user.getSetting());

            if (!isNotify) {
                return false;
            }
        }

        return !(audioRecorder.isRecording()
                || voipAndroidManager.isRecordingShortVideo());
    }


    // Rounded avatar from the image disk cache, falling back to the launcher icon
    private Bitmap getLargeIconBitmap(Context context, String avatarUrl) {
        // An empty avatar URL skips the cache lookup and returns the launcher icon unrounded.
        if (Utils.isNull(avatarUrl)) {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
        }
        Bitmap bmp = null;
        // The key is built the same way the image pipeline builds it for normal loads, so an
        // avatar already shown elsewhere in the app is found here.
        CacheKey cacheKey = DefaultCacheKeyFactory.getInstance()
                .getEncodedCacheKey(ImageRequest.fromUri(avatarUrl), NotifyUtils.this);

        // Only the on-disk cache is consulted; nothing is downloaded, so an avatar that was never
        // cached falls back to the launcher icon.
        if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
            BinaryResource resource = ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
            File imgFile = ((FileBinaryResource) resource).getFile();

            bmp = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        }

        // On SDK 11 and above the platform's large-icon width is used, otherwise an app dimension.
        final int resId;
        if (Build.VERSION.SDK_INT > 10) {
            // android.R.dimen.notification_large_icon_width只有sdk >= 11才有
            resId = android.R.dimen.notification_large_icon_width;
        } else {
            resId = R.dimen.notification_ico_w;
        }
        final int width = context.getResources().getDimensionPixelSize(resId);
        final int cornerRadius = context.getResources().getDimensionPixelSize(
                R.dimen.round_corner_chat);

        try {

            if (bmp != null) {
                // Scaled to a width × width square with the chat corner radius.
                bmp = imageUtils.getRoundedCornerBitmap(bmp, width,
                        width, cornerRadius);
            }

            if (bmp == null) {
                bmp = BitmapFactory.decodeResource(context.getResources(),
                        R.drawable.ic_launcher);
            }

        } catch (Exception e) {
            // Any failure in rounding, such as an out-of-memory error wrapped as an exception,
            // falls back to the launcher icon instead of posting without one.
            bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);
            e.printStackTrace();
        }
        return bmp;


    }

    /**
     * Notification的小图标
     */
    private int getSmallIconRes() {

        return R.drawable.ic_launcher;
    }

    private int getSmallIconRes(boolean videoNotification) {
        return videoNotification ? R.drawable.solrofen_ic_notification_video : R.drawable.ic_launcher;
    }

    /**
     * Returns the id this conversation already has. Otherwise it picks a random int in 20000–29999
     * (for example 0.42 × 10000 + 20000 = 24200) and retries if another conversation holds it. The
     * recursive retry re-enters the lock it already holds, which Java monitors allow.
     */
    private int getContactNotificationId(String uid) {
        synchronized (lock) {
            if (messageNotificationId.containsKey(uid)) {
                return messageNotificationId.get(uid);
            }

            int id = (int) (Math.random() * 10000.0
                    + 20000.0);
            if (messageNotificationId.containsValue(id)) {
                return getContactNotificationId(uid);
            } else {
                messageNotificationId.put(uid, id);
                Utils.debug("getContactNotificationId " + id);
                return id;
            }
        }
    }

    /**
     * Same scheme as getContactNotificationId, but the range 30000–39999 keeps missed-call ids
     * apart from message ids.
     */
    private int getMissCallNotificationId(String uid) {
        synchronized (lock) {
            if (callNotificationId.containsKey(uid)) {
                return callNotificationId.get(uid);
            }

            int id = (int) (Math.random() * 10000.0
                    + 30000.0);
            if (callNotificationId.containsValue(id)) {
                return getMissCallNotificationId(uid);
            } else {
                callNotificationId.put(uid, id);
                Utils.debug("getMissCallNotificationId " + id);
                return id;
            }
        }
    }

    private boolean checkNeedSendGroupMessageNotification(Context context, DuduGroup duduGroup, DuduMessage data) {
        // In a do-not-disturb group, only messages that @-mention the user get past this point.
        boolean isNotDisturb = GroupSettingType.isNotDisturb(duduGroup.getSetting());
        if (isNotDisturb && !data.isAtMyself()) {
            return false;
        }
        return checkNeedSendNotification(context, duduGroup.getGroupId());
    }

    private boolean checkNeedSendMessageNotification(Context context, DuduContact contact) {
        // A contact whose setting is grey is muted and never notified.
        boolean isNotify = !SettingType.isGrey(contact.getSetting());
        if (!isNotify) {
            return false;
        }
        return checkNeedSendNotification(context, contact.getDuduUid());
    }

    private boolean checkNeedSendNotification(Context context, String chattingId) {
        Long lastTime = chatMessageTimeMap.get(chattingId);
        if (lastTime != null) {
            // A throttle of one notification per second per conversation. For example, a message
            // at t=5000 ms followed by one at t=5600 ms gives 600 < 1000, so the second one is
            // dropped.
            if (System.currentTimeMillis() - lastTime < MIN_NOTIFICATION_INTERVAL) {
                return false;
            }
        }
        if (Utils.isScreenLocked(context)) {
            return true;
        }

        if (!Utils.isAppForground(context)) {
            return true;
        }
        // In the foreground with the screen unlocked, notify unless this conversation's chat is
        // open; if the app is not live, notify anyway.
        return !app.isChating(chattingId) || !systemStatus.isAppLive();
    }

    @Override
    public void sendNotification(Context context, DuduMessage data, boolean needSound) {
        String sender = data.getSender();
        String nickname = data.getNickname();
        String content = messageHandler.getNotifyMessage(data);
        String type = data.getMsgType();
        boolean isVideoRelative = false;

        boolean isGroup = data.getConversationType() == ConversationType.GROUP;
        // A message of type "video_call" is treated as a missed call, so it uses the missed-call
        // id range and unread count.
        boolean missCall = type
                .equals("video_call");

        // isVideoRelative is always false here, so the small icon is the launcher icon.
        sendMessageNotification(context, nickname, content, sender, null, isGroup, needSound, missCall, isVideoRelative, false);


    }

    private void sendGroupNotification(Context context, DuduGroup group, DuduMessage data,
                                       boolean needSound) {
        String groupId = group.getGroupId();
        String groupName = group.getGroupName();
        // The group name is the fallback sender name when the sender is not a known contact.
        String nickName = groupName;
        String content = messageHandler.getNotifyMessage(data);
        data.getMsgType();
        String sender = data.getSender();
        boolean isVideoRelative = false;
        boolean isDND = GroupSettingType
                .isNotDisturb(group.getSetting());

        DuduContact senderContact = userHandler
                .getUserInfo(sender);
        if (senderContact != null) {
            nickName = senderContact.getShowName();
        }

        // DND turns sound off, but an @-mention turns it back on afterwards, overriding both DND
        // and the earlier decision from needPlayNotificationSound.
        if(isDND) {
            needSound = false;
        }

        if(data.isAtMyself()) {
            needSound = true;
        }

        // The group id is passed as the sender, so the notification id, tap target and unread
        // count are all per group.
        sendMessageNotification(context, nickName, content, groupId, groupName, true, needSound, false, isVideoRelative, data.isAtMyself());
    }

    private void sendMessageNotification(Context context, String nickname, String content,
                                         String sender, String groupName, boolean isGroup, boolean sound, boolean isMissCall, boolean isVideoRelative,
                                         boolean isAtMe) {

        Intent intent = new Intent(NotifyUtils.NOTIFICATION_CLICK).setPackage(context.getPackageName());
        intent.putExtra("from", sender);
        intent.putExtra("is_group", isGroup);
        // Group text is shown as "member: message" only when a group name is supplied.
        boolean showGroupName = isGroup && !TextUtils.isEmpty(groupName);

        int notifyId;

        if (isMissCall) {
            notifyId = getMissCallNotificationId(sender);
        } else {
            notifyId = getContactNotificationId(sender);
        }
        // Using notifyId as the request code gives each conversation its own pending intent. With
        // a shared code, FLAG_UPDATE_CURRENT would overwrite the "from" extra of other
        // conversations' notifications.
        final PendingIntent pIntent = PendingIntent.getBroadcast(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        String avatarUrl = isGroup ? dbHandler.getAvatarInGroup(sender)
                : dbHandler.getAvatarInContact(sender);

        // The unread count is looked up for the sender under the "video_call" or "text" type,
        // matching the notification kind, and shows as the notification number.
        final int unread = dbHandler.getUnReadSum(sender, isMissCall ? "video_call" : "text");
        NotificationCompat.Builder builder = createNotificationBuilder(context, avatarUrl,
                getSmallIconRes(isVideoRelative), sound, pIntent);

        builder.setNumber(unread);
        //内容标题
        builder.setContentTitle(showGroupName ? groupName : nickname);
        //内容内容
        String contentText = showGroupName ? (nickname + ": " + content) : content;
        builder.setContentText(faceUtils.translateFaceInText(contentText, Typeface.BOLD, -1, null));
        //通知栏内容
        String tickerContent = showGroupName ? nickname + "(" + groupName + ")" + " : " + content : nickname + ": "
                + content;
        builder.setTicker(faceUtils.translateFaceInText(tickerContent, Typeface.BOLD, -1, null));

        if (!Utils.isAppForground(context)) {
            builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        }

        final Notification notify = builder.build();
        final int ringerMode = audioManager.getRingerMode();
        // Vibrates only when the ringer is not silent and the device reports a vibration device as
        // available.
        if (ringerMode != AudioManager.RINGER_MODE_SILENT) {
            if (DeviceFactory.getDevice("viberate").available()) {
                notify.vibrate = new long[]{0, 300};
            }
        }
        // Replaces the builder's flags. FLAG_SHOW_LIGHTS keeps the green light set in
        // createNotificationBuilder, and FLAG_AUTO_CANCEL overrides its setAutoCancel(false).
        notify.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;

        adaptXiaomiNotification(notify, unread);

        manager.notify(notifyId, notify);
    }

    /**
     * When the manufacturer string matches, it uses reflection to create a vendor notification
     * object, stores the unread count in its messageCount field, and attaches the object to the
     * notification's extraNotification field so the launcher can show a badge. Any reflection
     * failure is ignored and the notification stays unchanged.
     */
    private void adaptXiaomiNotification(Notification notify, int unread) {
        if (Build.MANUFACTURER.equalsIgnoreCase("Xiaomi")) {
            try {
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                Object miuiNotification = miuiNotificationClass.newInstance();
                Field field = miuiNotification.getClass().getDeclaredField("messageCount");
                field.setAccessible(true);
                field.set(miuiNotification, unread);// 设置信息数
                field = notify.getClass().getField("extraNotification");
                field.setAccessible(true);
                field.set(notify, miuiNotification);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Cancels both of a sender's notifications but keeps their map entries, so that sender's next
     * notification reuses the same ids.
     */
    @Override
    public void cancelUserNotifications(String senderId) {
        if (null != manager && senderId != null) {
            // Cancel the specified senderId message notification
            Integer msgId = messageNotificationId.get(senderId);
            if (msgId != null) {
                manager.cancel(msgId);
            }

            // Cancel the specified senderId miss call notification
            msgId = callNotificationId.get(senderId);
            if (msgId != null) {
                manager.cancel(msgId);
            }
        }
    }

    private NotificationCompat.Builder createNotificationBuilder(Context context, String avatarUrl,
                                                                 int smallIconRes, boolean needSound, PendingIntent pIntent) {
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        Bitmap bmp = getLargeIconBitmap(context, avatarUrl);

        // A green light, 500 ms on and 500 ms off; it only shows if the caller keeps
        // FLAG_SHOW_LIGHTS in the final flags.
        builder.setLights(Color.GREEN, 500, 500);
        builder.setLargeIcon(bmp);
        builder.setWhen(System.currentTimeMillis());
        builder.setAutoCancel(false);
        builder.setSmallIcon(smallIconRes);
        // The sound plays as soon as the builder is created, before the caller has posted
        // anything.
        if (needSound) {
            voipAndroidManager.playMp3File(R.raw.onmessage, true, false, false, VoipAndroid.MP3_TYPE.NOTIFICATION);
        }

        builder.setContentIntent(pIntent);
        return builder;
    }

}
