package me.torrenor.mobilecg.sdk;

import android.content.Context;

/**
 * Chat screen click callbacks, split by single and group chat. The group avatar callback gets the
 * clicked user's id, not a head URL.
 */
public interface ChatViewEventListener {

    /**
     * 聊天界面单聊标题点击
     *
     * @param chatId  聊天对象id
     * @param context context
     */
    public void onSingleChatTitleClick(String chatId, Context context);

    /**
     * 聊天界面单聊头像点击
     *
     * @param chatId         聊天对象id
     * @param chatterHeadUrl 聊天对象头像地址
     * @param context        context
     */
    public void onSingleChatAvatarClick(String chatId, String chatterHeadUrl, Context context);

    /**
     * 聊天界面群聊标题点击
     *
     * @param chatId  聊天对象id
     * @param context context
     */
    public void onGroupChatTitleClick(String chatId, Context context);

    /**
     * 聊天界面群聊头像点击
     *
     * @param chatId  聊天对象id
     * @param userId  用户id
     * @param context context
     */
    public void onGroupChatAvatarClick(String chatId, String userId, Context context);
}
