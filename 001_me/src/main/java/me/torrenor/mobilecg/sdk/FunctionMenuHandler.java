package me.torrenor.mobilecg.sdk;

import android.content.Context;

import java.util.List;

import me.torrenor.mobilecg.bean.FunctionMenuData;
import me.torrenor.mobilecg.constant.ChatType;

/**
 * Custom menu items per chat type. The needDefault* flags decide whether built-in items are also
 * shown.
 */
public interface FunctionMenuHandler {

    // 获取单聊功能菜单
    List<FunctionMenuData> getSingleChatFunctionMenu(Context context);

    // 获取群聊功能菜单
    List<FunctionMenuData> getGroupChatFunctionMenu(Context context);

    // 是否需要显示默认的singlechat 的菜单按钮
    boolean needDefaultSingleChatFunctionMenuItem();

    // 是否需要显示默认的groupchat 的菜单按钮
    boolean needDefaultGroupChatFunctionMenuItem();

    /**
     * 点击菜单项事件回调
     *
     * @param context         context
     * @param myUserId        我的userId
     * @param functionMenuData 点击的菜单项
     * @param chatType        聊天类型
     */
    void onMenuItemClick(Context context, String myUserId, ChatType chatType, FunctionMenuData functionMenuData);
}
