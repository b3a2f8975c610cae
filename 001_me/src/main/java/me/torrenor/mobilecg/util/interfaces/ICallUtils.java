/*
 * Contract for video calls: outgoing requests, incoming notification, a start from another
 * activity, and a return from a floating video to the live screen.
 */
package me.torrenor.mobilecg.util.interfaces;

public interface ICallUtils {
    /**
     * Allowed values for the from argument of requestCall, naming where the call starts.
     */
    String FROM_MAIN = "main";
    String FROM_FIND = "find";

    String FROM_CHAT = "chat";

    String FROM_INSTANCE = "instance";
    String FROM_SHORTCUT = "shortcut";

    // 客户端拨打出去
    boolean requestCall(String from, String contactId);

    // 接收到拨打请求
    void videoIncoming();

    /**
     * 直接启动dudu进行视频会话
     *
     * @param contactId
     */
    void requestCallFromOtherActivity(String contactId);

    /**
     * 恢复到活体状态，用于2个人在video界面，其中一个人返回到聊天界面，应该直接跳转到发起视频界面
     */
    void floatVideo2Live();
}
