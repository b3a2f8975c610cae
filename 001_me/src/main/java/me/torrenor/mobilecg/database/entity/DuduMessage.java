/*
 * Holds one chat message as both an ORMLite row in the DuduMessage table and a fastjson object:
 * @JSONField names give the wire keys and @DatabaseField names give the columns. The message body
 * is kept in msgRaw as a JSON string whose shape depends on msgType. The typed accessors parse it
 * through JsonProxy on every call, and the file-URL setters parse it, change it and serialize it
 * back, so msgType must be set before those are used. Fields without @DatabaseField, such as
 * nickname, avatarUrl, meta, progress and showTime, live only in memory. Setters return this so
 * calls can be chained.
 */
package me.torrenor.mobilecg.database.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.j256.ormlite.field.types.JsonObjectType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.galvanix.proxy.JsonProxy;

import java.io.Serializable;

import me.torrenor.mobilecg.KeepAll;
import me.torrenor.mobilecg.model.AudioMessageData;
import me.torrenor.mobilecg.model.CallMessageRaw;
import me.torrenor.mobilecg.model.DuduMessageExtra;
import me.torrenor.mobilecg.model.ImageMsgBody;
import me.torrenor.mobilecg.model.MessageMeta;
import me.torrenor.mobilecg.model.TextMessageData;
import me.torrenor.mobilecg.model.VideoMessageData;
import me.torrenor.mobilecg.util.Utils;

@DatabaseTable(tableName = "DuduMessage")
@KeepAll
public class DuduMessage implements Serializable, Cloneable {
    public static final String MSG_ID = "msg_id";
    public static final String CONVERSATION_ID = "conversation_id";
    public static final String TIMESTAMP = "send_time";
    public static final String STATUS = "msg_status";
    public static final String TYPE = "msg_type";
    public static final String PID = "pid";
    public static final String ROOM_ID = "room_id";
    public static final String EXTRA = "extra";
    public static final String USER = "user";
    public static final String MSG_UUID = "msg_uuid";
    public static final String ORDER_SEQ = "order_seq";
    public static final String SENDER = "sender";
    public static final String EXTRA_TYPE = "extra_type";
	private static final long serialVersionUID = 1895182708814588763L;

	private boolean isAtMyself = false;

    public boolean isAtMyself() {
        return isAtMyself;
    }

    public DuduMessage setIsAtMyself(boolean isAtMyself) {
        this.isAtMyself = isAtMyself;
        return this;
    }

    public String getRoomId() {
        return roomId;
    }

    public DuduMessage setRoomId(String roomId) {
        this.roomId = roomId;
        return this;
    }

    public boolean isShowTime() {
        return showTime;
    }

    public DuduMessage setShowTime(boolean showTime) {
        this.showTime = showTime;
        return this;
    }

    @DatabaseField(columnName = "msg_uuid")
    private String msgUUID; // 消息uuid
    @DatabaseField(columnName = "user")
    private String user; // 数据所属用户

    /**
     * Local primary key that ORMLite assigns on insert; it is separate from msgId, which is filled
     * from the JSON key id.
     */
    @DatabaseField(generatedId = true)
    private int pid;

    // ======================json=====================
    @JSONField(name = "id")
    @DatabaseField(columnName = "msg_id")
    private long msgId; // 消息id

    @JSONField(name = "type")
    @DatabaseField(columnName = "msg_type")
    private String msgType; // 消息类型

    @JSONField(name = "sender")
    @DatabaseField(columnName = "sender")
    private String sender; // 消息发送者

    @JSONField(name = "conversation_id")
    @DatabaseField(columnName = "conversation_id")
    private String conversationId; // 该消息所属会话对象

    /**
     * Stored in column msg_raw but read from and written to the JSON key content;
     * getMessageObject, getTextContent and the file-URL methods all parse this one string.
     */
    @JSONField(name = "content")
    @DatabaseField(columnName = "msg_raw")
    private String msgRaw; // 消息内容，根据消息类型可以解析出不同的消息对象（类似Object）

    @JSONField(name = "create_time")
    @DatabaseField(columnName = "send_time")
    private long sendTime; // 消息创建时间

    /**
     * Persisted as person_type; when receiver_type is applied through setConversationType4Json,
     * this value is derived from it.
     */
    @DatabaseField(columnName = "person_type")
    private ConversationType conversationType; // 会话类型

    @JSONField(name = "receiver_type")
    private int conversationType4Json; // 接收方类型

    @DatabaseField(columnName = "msg_status")
    private int msgStatus; // 消息状态

    /**
     * Stored as a JSON text column through JsonObjectType; the initializer makes a new message
     * start with an empty extra rather than null.
     */
    @DatabaseField(persisterClass = JsonObjectType.class)
    private DuduMessageExtra extra = new DuduMessageExtra(); // 拓展字段

    // 非DuduMessage成员属性
    private String nickname; // 发送者昵称
    /**
     * Like nickname above, this has no column, so both are empty on messages loaded from the
     * database and must be filled in again.
     */
    private String avatarUrl; // 发送者头像
    @DatabaseField(columnName = "room_id")
    @JSONField(name = "room_id")
    private String roomId;

    /**
     * Maps the numeric receiver_type onto ConversationType: 0 gives USER and anything above 2
     * gives GROUP. The values 1 and 2 index the enum by position, so 1 selects its first constant
     * and 2 its second, which ties this mapping to the declaration order of ConversationType.
     */
    public DuduMessage setConversationType4Json(int conversationType4Json) {
        this.conversationType4Json = conversationType4Json;
        if (conversationType4Json == 0) {
            setConversationType(ConversationType.USER);
        } else if (conversationType4Json > 2) {
            setConversationType(ConversationType.GROUP);
        } else {
            setConversationType(ConversationType.values()[conversationType4Json - 1]);
        }
        return this;
    }

    @DatabaseField(columnName = "order_seq")
    private long orderSeq;

    @DatabaseField(columnName = "extra_type")
    private int extraType;

    @JSONField(name = "meta")
    private MessageMeta meta;

    private int progress;

    public CallMessageRaw getCallMessageRaw() {
        return JsonProxy.fromJson(msgRaw, CallMessageRaw.class);
    }

    /**
     * Parses the last four characters of msgUUID as an int, so a UUID ending in 0042 gives 42. A
     * null UUID, one shorter than four characters or one with a non-numeric ending is logged and
     * gives -1.
     */
    public int getSeq() {
        try {
            return Integer.parseInt(msgUUID.substring(msgUUID.length() - 4));
        } catch (Exception e) {
            Utils.debug("getSeq error : " + e.getMessage());
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 是否展示消息时间
     */
    private boolean showTime;

    public DuduMessage() {
        super();
    }

    @Override
    public String toString() {
        return "DuduMessage [msgUUID=" + msgUUID + ", user=" + user + ", pid=" + pid + ", msgId=" + msgId + ", msgType=" + msgType
                + ", sender=" + sender + ", conversationId=" + conversationId + ", sendTime=" + sendTime
                + ", conversationType=" + conversationType + ", msgStatus=" + msgStatus + ", extra=" + extra
                + ", nickname=" + nickname + ", avatarUrl=" + avatarUrl + ", roomId=" + roomId + ", progress="
                + progress + "]";
    }

    public String getMsgUUID() {
        return msgUUID;
    }

    public String getUser() {
        return user;
    }

    public int getPid() {
        return pid;
    }

    public long getMsgId() {
        return msgId;
    }

    public String getMsgType() {
        return msgType;
    }

    public String getSender() {
        return sender;
    }

    public String getConversationId() {
        return conversationId;
    }

    public String getMsgRaw() {
        return msgRaw;
    }

    public long getSendTime() {
        return sendTime;
    }

    public ConversationType getConversationType() {
        return conversationType;
    }

    public int getConversationType4Json() {
        return conversationType4Json;
    }

    public int getMsgStatus() {
        return msgStatus;
    }

    /**
     * True only for msgStatus 1, 2 or 3; any other value, including the default 0, gives false.
     */
    public boolean isSend() {
        return msgStatus == 1
                || msgStatus == 2
                || msgStatus == 3;
    }

    public DuduMessageExtra getExtra() {
        return extra;
    }

    public String getNickname() {
        return nickname;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public long getOrderSeq() {
        return orderSeq;
    }

    public int getProgress() {
        return progress;
    }

    public DuduMessage setMsgUUID(String msgUUID) {
        this.msgUUID = msgUUID;
        return this;
    }

    public DuduMessage setUser(String user) {
        this.user = user;
        return this;
    }

    public DuduMessage setPid(int pid) {
        this.pid = pid;
        return this;
    }

    public DuduMessage setMsgId(long msgId) {
        this.msgId = msgId;
        return this;
    }

    public DuduMessage setMsgType(String msgType) {
        this.msgType = msgType;
        return this;
    }

    public DuduMessage setSender(String sender) {
        this.sender = sender;
        return this;
    }

    public DuduMessage setConversationId(String conversationId) {
        this.conversationId = conversationId;
        return this;
    }

    public DuduMessage setMsgRaw(String msgRaw) {
        this.msgRaw = msgRaw;
        return this;
    }

    public DuduMessage setSendTime(long sendTime) {
        this.sendTime = sendTime;
        return this;
    }

    public DuduMessage setConversationType(
            me.torrenor.mobilecg.database.entity.ConversationType conversationType) {
        this.conversationType = conversationType;
        return this;
    }

    public DuduMessage setMsgStatus(int msgStatus) {
        this.msgStatus = msgStatus;
        return this;
    }

    public DuduMessage setExtra(DuduMessageExtra extra) {
        this.extra = extra;
        return this;
    }

    public DuduMessage setNickname(String nickname) {
        this.nickname = nickname;
        return this;
    }

    public DuduMessage setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
        return this;
    }

    public DuduMessage setOrderSeq(long orderSeq) {
        this.orderSeq = orderSeq;
        return this;
    }

    public DuduMessage setProgress(int progress) {
        this.progress = progress;
        return this;
    }

    /**
     * False only for the two types video_call and video_call_out; true for every other msgType.
     */
    public boolean isNeedUpdateSeq() {
        return !(msgType.equals("video_call") || msgType.equals("video_call_out"));
    }

    public DuduMessage setExtraType(int extraType) {
        this.extraType = extraType;
        return this;
    }

    public int getExtraType() {
        return extraType;
    }

    public DuduMessage setMeta(MessageMeta meta) {
        this.meta = meta;
        return this;
    }

    public MessageMeta getMeta() {
        return meta;
    }

    /**
     * Picks the file location out of msgRaw by type. For video_sm it returns the remote video URL,
     * or the local path when that URL is null. For audio_sm it returns the audio URL, or the raw
     * string itself. For picurl it returns the original image URL. Any other type, or a video or
     * picture body that parses to null, gives an empty string.
     */
    public String getFileUrl() {
        if (msgType.equals("video_sm")) {
            VideoMessageData data = JsonProxy.fromJson(msgRaw, VideoMessageData.class);
            if (data != null) {
                if (data.getVideoUrl() != null) {
                    return data.getVideoUrl();
                } else {
                    return data.getLocalVideo();
                }
            }
        } else if (msgType.equals("audio_sm")) {
            AudioMessageData audioMessageData = JsonProxy.fromJson(msgRaw, AudioMessageData.class);
            if (audioMessageData != null && audioMessageData.getAudioUrl() != null) {
                return audioMessageData.getAudioUrl();
            } else {
                return msgRaw;
            }
        } else if (TextUtils.equals(msgType, "picurl")) {
            ImageMsgBody imageMsgBody = JsonProxy.fromJson(msgRaw, ImageMsgBody.class);
            if (imageMsgBody != null) {
                return imageMsgBody.getOriginUrl();
            }
        }
        return "";
    }

    /**
     * Returns the video snapshot URL for video_sm and null for every other type, unlike
     * getFileUrl, which returns an empty string.
     */
    public String getFile2Url() {
        if (msgType.equals("video_sm")) {
            VideoMessageData data = JsonProxy.fromJson(msgRaw, VideoMessageData.class);
            if (data != null) {
                return data.getSnapUrl();
            }
        }
        return null;
    }

    /**
     * Null or empty input is ignored. For video_sm the value goes to the remote URL field when it
     * starts with http and to the local path otherwise, and the body is then serialized back into
     * msgRaw. For audio_sm, msgRaw is replaced by a new AudioMessageData that holds only this URL,
     * so any other audio fields are dropped. Other types are left unchanged.
     */
    public void setFileUrl(String fileUrl) {
        if (TextUtils.isEmpty(fileUrl)) {
            return;
        }
        if (msgType.equals("video_sm")) {
            VideoMessageData data = getMessageObject(VideoMessageData.class);
            if (data != null) {
                if (fileUrl.startsWith("http")) {
                    data.setVideoUrl(fileUrl);
                } else {
                    data.setLocalVideo(fileUrl);
                }
            }
            setMsgRaw(JsonProxy.toJson(data));
        } else if (msgType.equals("audio_sm")) {
            AudioMessageData audioMessageData = new AudioMessageData();
            audioMessageData.setAudioUrl(fileUrl);
            setMsgRaw(JsonProxy.toJson(audioMessageData));
        }
    }

    /**
     * Writes the snapshot URL into a video_sm body and serializes it back into msgRaw; other types
     * and empty input leave msgRaw as it was.
     */
    public void setFile2Url(String file2Url) {
        if (TextUtils.isEmpty(file2Url)) {
            return;
        }
        if (msgType.equals("video_sm")) {
            VideoMessageData data = JsonProxy.fromJson(msgRaw, VideoMessageData.class);
            if (data != null) {
                data.setSnapUrl(file2Url);
            }
            setMsgRaw(JsonProxy.toJson(data));
        }
    }


    /**
     * Same pattern as setFile2Url, but the value is stored as the audio URL inside the video
     * body's extra object.
     */
    public void setFile3Url(String file2Url) {
        if (TextUtils.isEmpty(file2Url)) {
            return;
        }
        if (msgType.equals("video_sm")) {
            VideoMessageData data = JsonProxy.fromJson(msgRaw, VideoMessageData.class);
            if (data != null) {
                data.getExtra().setAudioUrl(file2Url);
            }
            setMsgRaw(JsonProxy.toJson(data));
        }
    }

    /**
     * super.clone copies fields shallowly, so extra and meta are cloned separately to keep edits
     * on the copy from reaching the original; String fields stay shared, which is harmless because
     * strings are immutable. Returns null if cloning throws CloneNotSupportedException.
     */
    @Override
    public Object clone() {
        try {
            DuduMessage msg = (DuduMessage) super.clone();
            if (extra != null) {
                DuduMessageExtra cloneExtra = (DuduMessageExtra) extra.clone();
                msg.setExtra(cloneExtra);
            }

            if (meta != null) {
                MessageMeta cloneMeta = (MessageMeta) meta.clone();
                msg.setMeta(cloneMeta);
            }
            return msg;
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Parses msgRaw into the given class on every call; changes to the returned object do not
     * alter msgRaw until it is written back with setMessageObject.
     */
    public <T> T getMessageObject(Class<T> clz) {
        return JsonProxy.fromJson(msgRaw, clz);
    }

    /**
     * 设置消息对象
     *
     * @param obj 消息对象，可能是Message数据对象，可能是自定义消息
     * @return 当前消息
     */
    public DuduMessage setMessageObject(Object obj) {
        this.msgRaw = JsonProxy.toJson(obj);
        return this;
    }

    /**
     * 获取文字消息的文字类容
     *
     * @return 文字内容
     */
    public String getTextContent() {
        // When parsing gives null, the raw string itself is returned as the text.
        TextMessageData textMessageData = getMessageObject(TextMessageData.class);
        if (textMessageData == null) {
            return msgRaw;
        }
        return textMessageData.getText();
    }
}
