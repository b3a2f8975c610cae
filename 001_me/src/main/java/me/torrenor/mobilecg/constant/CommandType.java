/*
 * Integer ids for the command types exchanged during calls, with UNKNOWN as -1 for anything not
 * recognised. The values are not contiguous: 13, 14 and 16 are unassigned here, and the later
 * types jump to 100, 200, 400, 500 and 10000.
 */
package me.torrenor.mobilecg.constant;

public class CommandType {
    public static final int UNKNOWN = -1;

    public static final int TYPE_PROXIMITY = 1;

    public static final int TYPE_SPEAKER_TYPE = 2;

    public static final int TYPE_MIC_STATUS = 3;

    public static final int TYPE_CAMERA_TYPE = 4;

    public static final int TYPE_CAMERA_STATUS = 5;

    public static final int TYPE_BUBBLE_COUNT = 6;

    public static final int TYPE_VIDEO_PAUSE = 7;

    public static final int TYPE_BLOW_BUBBLE = 8;

    public static final int TYPE_SYSTEM_CALL_STATUS = 9;

    public static final int TYPE_BUBBLE_GAME = 10;

    public static final int TYPE_SECRETARY_INFORMATION = 11;

    public static final int TYPE_NETWORK_CHANGED = 12;

    /**
     * Skips 13 and 14, so a check that assumes consecutive ids would miss this type.
     */
    public static final int TYPE_VIDEO_CHAT_STATUS = 15;

    // 群视频信息
    public static final int TYPE_GROUP_VIDEO_INFO = 17;

    // 画板
    public static final int PAINT_DRAW = 18;
    public static final int PAINT_REVOKE = 19;

    public static final int TYPE_SLIDE_SCENE_URL = 20;

    /**
     * Starts the higher block of ids, well above the small sequential ones.
     */
    public static final int TYPE_PHONE_STATE = 100;
    // 视频切换声音
    public static final int TYPE_SWITCH2VOICE = 200;
    // 视频画面变清晰或模糊
    public static final int TYPE_REMOTE_VIDEO_LEVEL_CHANGE = 400;

    public static final int TYPE_SCREEN_SHARE = 500;
    /**
     * The largest id here, 10000, far above all the others.
     */
    public static final int TYPE_CUSTOM = 10000;

}
