/*
 * Declares posting and cancelling of system notifications for messages, group messages, friend and
 * group requests, calls, background running and offline-message completion. The posting methods
 * take a Context. The cancel methods take either nothing or a user id or notification id for
 * targeted removal.
 */
package me.torrenor.mobilecg.util.interfaces;

import android.content.Context;

import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;

public interface INotifyUtils {

    public void cancelNotificationHistory();

    public void cancelAllNotification();

    public void cancelTalkingNotification();

    public void cancelIncomingNotification();

    public void cancelDownloadNotification();

    public void cancelOfflineMsgDoneNotification();

    public void backgroundGoingNotification(Context context);

    public void sendOfflineMsgDoneNotification(Context context);

    /**
     * Text overload: the caller supplies the content and chooses sound, vibration and light
     * separately.
     */
    public void sendNewMessageNotification(Context context, DuduContact contact,
                                           String content, boolean sound, boolean vibrate, boolean light);

    public void sendNewGroupMessageNotification(Context context, DuduGroup group,
                                                DuduMessage msg);

    /**
     * Message overload: this takes a DuduMessage in place of text and has no alert flags.
     */
    public void sendNewMessageNotification(Context context, DuduContact sender,
                                           DuduMessage msg);

    public void sendNewFriendNotification(Context context, String senderId,
                                          String sendName, String content, boolean sound);


    public void sendNewGroupRequestNotification(Context context, String senderId, String group, String group_key, boolean sound);

    public void sendTalkingNotification(Context context, String uid, String name,
                                        String content);

    public void sendInteractiveCallingNotification(Context context, String uid, String name,
                                        String nickname);

    /**
     * 用来从DuduMessage展示Notification
     */
    public void sendNotification(Context context, DuduMessage dudumsg, boolean sound);

    /**
     * 删除指定user的所有消息通知
     */
    public void cancelUserNotifications(String userId);

    /**
     * 删除指定的Id通知
     */
    public void cancelNotification(int notifyID);

    /**
     * 来电显示的时候发送消息
     */
    public void sendIncomingNotification(String content);

    /**
     * Returns whether a notification should be posted for the given caller id. Unlike the other
     * members it is not marked public, but interface members are public anyway.
     */
    boolean needSendNotification(String callerId);
}
