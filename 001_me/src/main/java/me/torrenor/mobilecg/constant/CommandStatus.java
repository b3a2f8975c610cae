/*
 * Status codes that go with the command types in CommandType. The same 0 and 1 mean different
 * things for different types, so a status value can only be read together with its type.
 */
package me.torrenor.mobilecg.constant;

public class CommandStatus {
    /**
     * Private, so no code outside this class can use them.
     */
    private static final int STATUS_ZERO = 0;
    private static final int STATUS_ONE = 1;

    // 0表示有电话呼入，1表示通话结束
    public static final int STATUS_SYSTEM_CALL_IN = 0;
    public static final int STATUS_SYSTEM_CALL_END = 1;

    // 0暂停，1恢复
    public static final int STATUS_PAUSE = 0;
    public static final int STATUS_RESUME = 1;

    // 0表示靠近，1表示离开
    public static final int STATUS_PROXIMITY_DETECTED = 0;
    public static final int STATUS_PROXIMITY_LEAVE = 1;

    // 0 切换到听筒， 1切换到扬声器
    public static final int STATUS_SPEAKER_CHANGE_TO_RECEIVER = 0;
    public static final int STATUS_SPEAKER_CHANGE_TO_SPEAKER = 1;

    // video status
    public static final int STATUS_VIDEO_CHAT_DISABLED = 1;
    /**
     * Enabled is 0 and disabled is 1 here. The camera codes below run the other way, with open as
     * 1.
     */
    public static final int STATUS_VIDEO_CHAT_ENABLED = 0;

    // audio status
    public static final int STATUS_SYSTEM_CALL = 1;
    /**
     * Audio status shares value 1 with STATUS_SYSTEM_CALL_END and others, so read it only together
     * with its command type.
     */
    public static final int STATUS_SILENCE = 2;

    /**
     * Close is 0 and open is 1, the reverse of the video chat enabled and disabled codes above.
     */
    public static final int STATUS_CAMERA_CLOSE = 0;
    public static final int STATUS_CAMERA_OPEN = 1;
}
