/*
 * Stores one conversation as a row of an ORMLite table and is also filled from JSON by fastjson.
 * It keeps the unread, missed-call, mention and invite counters, the latest message, draft text,
 * pin state and per-conversation settings. The BaseConversation methods read their type code,
 * group flag, modify time, top time and swipe icon from these same fields. Most setters return the
 * instance so calls can be chained. The game-waiting and local flags have no column, so they exist
 * only in memory and are false again after a reload.
 */
package me.torrenor.mobilecg.database.entity;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.R;

@DatabaseTable(tableName = "DuduConversation")
@KeepAll
public class DuduConversation implements BaseConversation {

    public static final String CONVERSATION_ID = "conversation_id";
    public static final String UN_READ = "unread_count";
    public static final String MISS_CALL_UN_READ = "miss_call_count";
    public static final String AT_ME_COUNT = "at_me_count";
    public static final String GAME_INVITE_COUNT = "game_invite_count";


    public static final String UNSEND_MSG = "unsend_msg";
    public static final String IS_TOP = "set_top";
    public static final String TOP_TIME = "top_time";
    public static final String LATEST_MESSAGE = "new_msg";
    public static final String SEND_TIME = "send_time";
    public static final String NAME = "conversation_name";
    public static final String AVATAR = "conversation_avatar";
    public static final String PERSON_TYPE = "person_type";
    public static final String EXTRA = "extra";
    public static final String USER = "user";
    public static final String SETTING = "setting";
    public static final String NO_DISTURB = "no_disturb";
    /**
     * These are the values for the setting field: the constructor starts every conversation at
     * SETTING_NORMAL (0), and SETTING_BLACK is 1.
     */
    public static final int SETTING_NORMAL = 0;
    public static final int SETTING_BLACK = 1;

    @DatabaseField(columnName = USER)
    private String user;

    /**
     * ORMLite assigns this local key on insert; it is separate from conversationId, which
     * identifies the conversation itself.
     */
    @DatabaseField(generatedId = true)
    private int pid;

    /**
     * In JSON the id arrives under the key sender, while the database column is conversation_id.
     */
    @JSONField(name = "sender")
    @DatabaseField(columnName = CONVERSATION_ID)
    private String conversationId;

    @DatabaseField(columnName = NAME)
    private String conversationName;

    @DatabaseField(columnName = AVATAR)
    private String conversationAvatar;

    /**
     * The JSON key total fills this unread counter.
     */
    @JSONField(name = "total")
    @DatabaseField(columnName = UN_READ)
    private int unreadCount;

    @DatabaseField(columnName = MISS_CALL_UN_READ)
    private int missCallCount;

    @DatabaseField(columnName = AT_ME_COUNT)
    private int atMeCount;

    @DatabaseField(columnName = GAME_INVITE_COUNT)
    private int gameInviteCount;

    /**
     * The message is stored as a foreign key to its pid. foreignAutoRefresh makes ORMLite load the
     * full message whenever a conversation row is read. With foreignAutoCreate false the message
     * is not inserted for you, so its pid must already be set before the conversation is saved.
     */
    @JSONField(name = "latest")
    @DatabaseField(columnName = LATEST_MESSAGE,
            foreign = true,
            foreignColumnName = "pid",
            foreignAutoCreate = false,
            foreignAutoRefresh = true)
    private DuduMessage newMessage;


    @DatabaseField(columnName = UNSEND_MSG)
    private String unsendMessage;

    /**
     * setTop leaves topTime unchanged, so the pinned flag and the pin time have to be updated
     * separately.
     */
    @DatabaseField(columnName = IS_TOP)
    private boolean isTop;

    /**
     * isGroup compares this enum with ConversationType.GROUP, so a null type counts as not a
     * group.
     */
    @DatabaseField(columnName = PERSON_TYPE)
    private ConversationType conversationType;

    @DatabaseField(columnName = SEND_TIME)
    private long sendTime;

    @DatabaseField(columnName = EXTRA)
    private String extra;

    /**
     * This should hold SETTING_NORMAL or SETTING_BLACK; setSetting stores any int without
     * checking.
     */
    @DatabaseField(columnName = SETTING)
    private int setting;

    @DatabaseField(columnName = NO_DISTURB)
    private boolean noDisturb;

    private boolean isGameWaiting = false;

    private boolean isLocal = false;

    @DatabaseField(columnName = TOP_TIME)
    private long topTime;

    public boolean isGameWaiting() {
        return isGameWaiting;
    }

    public DuduConversation setGameWaiting(boolean gameWaiting) {
        isGameWaiting = gameWaiting;
        return this;
    }

    public int getSetting() {
        return setting;
    }

    public DuduConversation setSetting(int setting) {
        this.setting = setting;
        return this;
    }

    /**
     * ORMLite builds rows through this no-argument constructor; the explicit SETTING_NORMAL equals
     * the int default of 0.
     */
    public DuduConversation() {
        setting = SETTING_NORMAL;
    }

    public String getUser() {
        return user;
    }

    public DuduConversation setUser(String user) {
        this.user = user;
        return this;
    }

    public int getPid() {
        return pid;
    }

    public DuduConversation setPid(int pid) {
        this.pid = pid;
        return this;
    }

    public String getConversationId() {
        return conversationId;
    }

    public DuduConversation setConversationId(String conversationId) {
        this.conversationId = conversationId;
        return this;
    }

    public String getConversationName() {
        return conversationName;
    }

    public DuduConversation setConversationName(String conversationName) {
        this.conversationName = conversationName;
        return this;
    }

    public String getConversationAvatar() {
        return conversationAvatar;
    }

    public DuduConversation setConversationAvatar(String conversationAvatar) {
        this.conversationAvatar = conversationAvatar;
        return this;
    }

    public int getUnreadCount() {
        return unreadCount;
    }

    public DuduConversation setUnreadCount(int unreadCount) {
        this.unreadCount = unreadCount;
        return this;
    }

    public DuduMessage getNewMessage() {
        return newMessage;
    }

    public DuduConversation setNewMessage(DuduMessage newMessage) {
        this.newMessage = newMessage;
        return this;
    }

    public String getUnsendMessage() {
        return unsendMessage;
    }

    public DuduConversation setUnsendMessage(String unsendMessage) {
        this.unsendMessage = unsendMessage;
        return this;
    }

    public boolean isTop() {
        return isTop;
    }

    public DuduConversation setTop(boolean top) {
        isTop = top;
        return this;
    }

    @Override
    public long getTopTime() {
        return topTime;
    }

    /**
     * Unlike most setters here, this one returns void, so it cannot be chained.
     */
    public void setTopTime(long topTime) {
        this.topTime = topTime;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public DuduConversation setConversationType(ConversationType conversationType) {
        this.conversationType = conversationType;
        return this;
    }

    public long getSendTime() {
        return sendTime;
    }

    public DuduConversation setSendTime(long sendTime) {
        this.sendTime = sendTime;
        return this;
    }

    public String getExtra() {
        return extra;
    }

    public DuduConversation setExtra(String extra) {
        this.extra = extra;
        return this;
    }

    public boolean isNoDisturb() {
        return noDisturb;
    }

    public DuduConversation setNoDisturb(boolean noDisturb) {
        this.noDisturb = noDisturb;
        return this;
    }

    @Override
    public int getType() {
        // Every instance of this class reports the same type code, 1, through the BaseConversation
        // contract.
        return 1;
    }

    @Override
    public boolean isGroup() {
        return conversationType == ConversationType.GROUP;
    }

    public boolean isLocal() {
        return isLocal;
    }

    public void setIsLocal(boolean isLocal) {
        this.isLocal = isLocal;
    }

    @Override
    public long getModifyTime() {
        // The modify time is the send time, so ordering by modify time follows the last send and
        // not the pin time that getTopTime exposes.
        return sendTime;
    }

    /**
     * These three counters have only getters; their values come from ORMLite reading their
     * columns.
     */
    public int getMissCallCount() {
        return missCallCount;
    }

    public int getAtMeCount() {
        return atMeCount;
    }

    public int getGameInviteCount() {
        return gameInviteCount;
    }

    @Override
    public int getSwipeResource() {
        // Groups and local conversations get the drag-bubble drawable, and every other
        // conversation gets the video drawable. For example, a GROUP conversation gets the bubble
        // even when isLocal is false.
        return isGroup() || isLocal() ? R.drawable.solrofen_ic_conv_drag_bubble : R.drawable.solrofen_ic_more_video;
    }

    @Override
    public String toString() {
        // Concatenates every field, including the two in-memory flags, and prints the latest
        // message through its own toString.
        return "DuduConversation{" +
                "user='" + user + '\'' +
                ", pid=" + pid +
                ", conversationId='" + conversationId + '\'' +
                ", conversationName='" + conversationName + '\'' +
                ", conversationAvatar='" + conversationAvatar + '\'' +
                ", unreadCount=" + unreadCount +
                ", missCallCount=" + missCallCount +
                ", atMeCount=" + atMeCount +
                ", gameInviteCount=" + gameInviteCount +
                ", newMessage=" + newMessage +
                ", unsendMessage='" + unsendMessage + '\'' +
                ", isTop=" + isTop +
                ", conversationType=" + conversationType +
                ", sendTime=" + sendTime +
                ", extra='" + extra + '\'' +
                ", setting=" + setting +
                ", noDisturb=" + noDisturb +
                ", isGameWaiting=" + isGameWaiting +
                ", isLocal=" + isLocal +
                ", topTime=" + topTime +
                '}';
    }
}
