/*
 * Holds the action names that the app's components use to send and receive broadcasts. A receiver
 * matches only the exact string, so the value counts, not the constant's name. The earlier actions
 * are built from the PKG prefix, while most live-video and call actions further down are bare or
 * dot-separated strings with no prefix. Two constants with related meanings can therefore hold
 * unrelated values.
 */
package me.torrenor.mobilecg.constant;

/**
 * 广播类型的定义
 */
public class BroadcastActions {

    /**
     * PKG is a static final String literal, so every PKG + "..." below is a compile-time constant
     * and is inlined into the classes that use it.
     */
    private static final String PKG = "me.torrenor.open_";

    // 网络状态广播
    public static final String NET_STATUS = PKG + "net_status";
    /**
     * A separate action from NET_STATUS, even though both concern the network.
     */
    public static final String NETWORK_CHANGE = PKG + "network_change";

    // 关闭打开的Activity
    public static final String FINISH_ACTIVITY = PKG + "finish_activity";
    // 注销操作
    public static final String LOGOUT_RESULT = PKG + "logout_result";

    /**
     * The value is me.torrenor.open_tcp_disconnect. It is a different action from
     * TCP_IS_DISCONNECT, whose value is live.tcp.disconnected.
     */
    public static final String TCP_DISCONNECT = PKG + "tcp_disconnect";

    /**
     * Built from the same prefix as the other contact and chat refresh actions.
     */
    public static final String CONTACT_REFRESH_CHATTING = PKG + "contact_refresh_chatting";

    // 停止音视频
    public static final String STOP_VIDEO_AUDIO = PKG + "stop_video_audio";

    /**
     * Has the prefix, unlike the live-video actions further down.
     */
    public static final String FILE_UPLOAD = PKG + "file_upload";
    public static final String VIDEO_UPLOAD_RESULT = PKG + "video_upload_result";

    // 通知本地联系人刷新
    public static final String LOCAL_CONTACT_REFRESH = PKG + "local_contact_refresh";
    // 通知群联系人刷新
    public static final String GROUP_CONTACT_REFRESH = PKG + "group_contact_refresh";

    // 发送请求
    public static final String SEND_CONTACT_REQUEST = PKG + "send_contact_request";

    // 通话呼叫
    public static final String SYSTEM_INCOMMING = PKG + "system_incomming";
    /**
     * Pairs with SYSTEM_INCOMMING for the start and end of a phone call. SYSTEM_CALL_HUNGUP below
     * is a different, unprefixed action.
     */
    public static final String SYSTEM_CALL_END = PKG + "system_call_end";

    // 显示聊天界面内容
    public static final String SHOW_EMPTY_TIP_IN_CHAT = PKG + "show_empty_tip_in_chat";

    // 更新雷达界面的内容
    public static final String UPDATE_RADAR_LOCATION = PKG + "upate_radar_location";

    // 新朋友界面显示未读数量改变
    public static final String NEW_CONTACT_NUMBER_CHANGED = PKG + "new_contact_number_change";

    // 雷达界面，请求更新
    public static final String NEW_CONTACT_REQUEST_CHANGE = PKG + "new_contact_request_change";

    // 加好友请求方同意成功
    public static final String ADD_FRIEND_SUCCESS = PKG + "add_friend_success";

    // 静音，话筒
    public static final String ACTION_MEDIA_BUTTON_CLICK = PKG + "media_button_click";

    // 命令发送消息
    public static final String COMMAND_MESSAGE = PKG + "command_message";

    // 命令发送消息，气泡游戏
    public static final String COMMAND_MESSAGE_BUBBLE_GAME = PKG + "command_message_bubble_game";

    // 命令发送消息，收到后重新读取已经插入到chatListView中的消息，更新到页面
    public static final String UPDATE_MESSAGE_IN_CHAT = PKG + "update_message_in_chat";

    // 秘书信息
    public static final String TORRENOR_SECRETARY_INFO = PKG + "torrenor_secretary_information";

    // 直播视频前后镜头切换
    public static final String COMMAND_CAMERA_CHANGE = PKG + "camera_change";

    // 聊聊秘书引导，如果有离线通知
    public static final String OFFLINE_MESSAGE = PKG + "has_offline_msg";

    // 网络是局域网
    public static final String NETWORK_IS_LOCAL = PKG + "network_is_local";
    // 直播准备好
    public static final String LIVE_READY = "live_is_ready";
    // 接受同意连麦
    public static final String LIVE_ACCPET = "live_accpet";
    // 接受同意连麦，Notification的接听方式
    public static final String LIVE_NOTIFICATION_ACCPET = "live_notification_accpet";
    /** 直播挂断通知 */
    public static final String LIVE_HUNGUP = "live_hungup";

    /**
     * A separate value from LIVE_HUNGUP, so group and single live hangups reach different
     * receivers.
     */
    public static final String LIVE_GROUP_HUNGUP = "live_group_hungup";
    /**
     * Its value, switch_camera, differs from COMMAND_CAMERA_CHANGE
     * (me.torrenor.open_camera_change), so these are two independent actions.
     */
    public static final String LIVE_SWITCH_CAMERA = "switch_camera";

    /**
     * An unprefixed name, like the other live_* actions around it.
     */
    public static final String LIVE_OTHER_SIDE_CALLINFO = "live_other_side_callinfo";
    /** 直播暂停 */
    public static final String LIVE_PAUSE = "live.pause";
    /** 直播恢复 */
    public static final String LIVE_RESUME = "live.resume";

    /**
     * Uses underscores, while LIVE_PAUSE and LIVE_RESUME just above use dots.
     */
    public static final String LIVE_SPEED_CHANGE = "live_speed_change";

    // 自己直播，连麦的情况下
    public static final String LIVE_USER_HUNGUP = "live.user.hangup";
    /**
     * One of the dot-separated live.* names. A receiver that listens for LIVE_GROUP_HUNGUP will
     * not see this one.
     */
    public static final String LIVE_GROUP_LIVING = "live.group.living";
    /**
     * Also dot-separated and unprefixed.
     */
    public static final String LIVE_GROUP_CALL_BUSY = "live.group.call.busy";

    // 通话挂机，系统呼叫优先处理
    public static final String SYSTEM_CALL_HUNGUP = "system.call.hungup";

    // 视频画像压缩类型，通知视频录制界面更新显示
    public static final String LIVE_STATUS = "live.status";

    // Voip配置信息变化
    public static final String VOIP_CONFIG_CHANGED = "voip.config.changed";

    // 取消直播呼叫
    public static final String LIVE_CALL_CANCEL = "live.cancel.call";

    // 在视频直播过程中，当TCP断开时，通知直播界面的Activity 来结束直播
    public static final String TCP_IS_DISCONNECT = "live.tcp.disconnected";

    // 通知视频界面，当电话呼叫进来如果挂断时
    public static final String SYSTEM_LIVING = "system_living";
    // 会话界面对app是打开的，notification的点击事件
    public static final String NOTIFICATION_CLICK = "me.torrenor.notify.click";
    // 音量键 down
    public static final String VOLUME_KEYDOWN = "live.volume.keydown";
    // 音量键 up
    public static final String VOLUME_KEYUP = "live.volume.keyup";
    // 直播界面关闭
    public static final String LIVE_CLOSED = "live.ui.closed";
    // 直播界面 bring to front
    public static final String LIVE_BRING_TO_FRONT = "live.activity.bringtofront";
    // CallService -> Service -> CallService
    public static final String LIVE_CALL_SERVICE_STARTUP = "live.call.service.startup";
    // 摄像头启动成功，恢复摄像头
    public static final String LIVE_CAMERA_START = "live.camera.start";
    // 关闭Dialog
    public static final String LIVE_CLOSE_DIALOG = "live.close_dialog";
    // 强制关闭camera
    public static final String FORCE_CLOSE_CAMERA = "camera.forceclose";
    // @某人
    public static final String AT_CONTACT = "at_contact";
    // 点击邀请 进入群视频
    public static final String GROUP_VIDEO_CALL_INFO = "group_video_call_info";
    // 开始语音留言播放
    public static final String VOICE_PLAY = "me.torrenor.open_voice_play";
}
