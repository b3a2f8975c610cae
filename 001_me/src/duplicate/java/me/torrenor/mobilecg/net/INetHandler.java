/*
 * Declares the calls a network client offers: user and group lookups and edits, group video rooms
 * and scenes, offline message retrieval, push token and locale updates, server and config queries,
 * file uploads and live video rooms. Each call takes plain strings, ints or flags and returns a
 * typed result object, a boolean, an int or a string. Two OkHttp media types sit here as shared
 * constants that implementations can use. File upload comes in three forms: a listener-based call,
 * a block-by-block call tied to a version string that can be cancelled, and an older deprecated
 * single-call form.
 */
package me.torrenor.mobilecg.net;

import com.solrofen.im.HttpUploadListener;

import java.util.Locale;

import me.torrenor.mobilecg.model.BeautySetup;
import me.torrenor.mobilecg.model.CommonResult;
import me.torrenor.mobilecg.net.protocol.AvailableServerResult;
import me.torrenor.mobilecg.net.protocol.BaseResult;
import me.torrenor.mobilecg.net.protocol.BlockUploadResult;
import me.torrenor.mobilecg.net.protocol.ChatRoomInfo;
import me.torrenor.mobilecg.net.protocol.ContactResult;
import me.torrenor.mobilecg.net.protocol.CountryCodeResult;
import me.torrenor.mobilecg.net.protocol.CreateChatRoomResult;
import me.torrenor.mobilecg.net.protocol.CreateGroupVideoResult;
import me.torrenor.mobilecg.net.protocol.DeviceTraversingResult;
import me.torrenor.mobilecg.net.protocol.FileExist;
import me.torrenor.mobilecg.net.protocol.GroupResult;
import me.torrenor.mobilecg.net.protocol.InviteContactResult;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;
import me.torrenor.mobilecg.net.protocol.LiveVideoListResult;
import me.torrenor.mobilecg.net.protocol.MediaLibConfig;
import me.torrenor.mobilecg.net.protocol.MessagesRetrieveResult;
import me.torrenor.mobilecg.net.protocol.RtmpServerResult;
import me.torrenor.mobilecg.net.protocol.UploadFileResult;
import me.torrenor.mobilecg.net.protocol.VideoSceneResult;

import okhttp3.MediaType;

public interface INetHandler {
    /**
     * Interface fields are implicitly public static final, so both media types are parsed once
     * when the interface is initialised and are shared by every implementation.
     */
    MediaType MEDIA_TYPE_APPLICATION_JSON = MediaType.parse("application/json");
    MediaType MEDIA_TYPE_MULTI_PART_FORM_DATA = MediaType.parse("multipart/form-data");

    /**
     * Takes the media server address; no other method here takes a server address as a parameter.
     */
    void init(String mediaServer);

    String getSessionId();

    String getClientVersion();

    ContactResult getForUserQueryResult(String uid);

    GroupResult postForGroupCreateResult(String name, String description, String avatar, String ownerUid, boolean needValidation);

    GroupResult getForGroupQueryResult(String groupId, String uid);

    BaseResult postForGroupQuitResult(String groupId);

    InviteContactResult postForGroupInviteResult(String groupId, String contacts);

    BaseResult postForGroupMemberDeleteResult(String groupId, String contacts);

    GroupResult postForGroupContactsApproveResult(String groupId, String contacts, String action);

    CreateGroupVideoResult postForCreateGroupVideoResult(String groupId, String roomName, String creatorUid, String accessories, String roomId);

    CreateGroupVideoResult postForGetGroupVideoInfoResult(String groupId, String uid, String roomId);

    CreateGroupVideoResult changeContactRoleInGroupVideo(String roomId, String uid, int role, String toUid);

    BaseResult acceptJoinAsActorRequest(String roomId, String toUid, String role);

    VideoSceneResult createVideoScene(String roomType, String uid, String roomId, int sourceType);

    VideoSceneResult stopVideoScene(String roomId, String uid, String roomType, String sceneId);

    BaseResult applyJoinGroup(String groupId, String reason);

    BaseResult postForGroupNeedValidationResult(String groupId, boolean needValidation);

    BaseResult postForGroupAvatarResult(String groupId, String avatar);

    BaseResult postForGroupNameAndDescriptionResult(String groupId, String name, String description);

    MessagesRetrieveResult getForOfflineMessageRetriveResult(String uid, int count);

    BaseResult postForTokenUpdateResult(String uid, String pushToken);

    AvailableServerResult getForAvailableServersResult();

    CountryCodeResult getForCountryCodeResult();

    /**
     * Listener-based overload of upload; it returns an int, while the deprecated two-argument
     * overload below returns an UploadFileResult.
     */
    int upload(String fileName, boolean isImage, HttpUploadListener listener);

    DeviceTraversingResult getDeviceTraversing(String messageId);

    FileExist getImageUploaded(String md5);

    String getSettingConfig(String key, String position, String tvKey);

    MediaLibConfig getMediaLibConfig(String cov, String category, String uid);

    CommonResult<BeautySetup> getBeautySetup(String level);

    BaseResult updateLocale(Locale locale);

    /**
     * Sends one slice of a file: content holds the bytes, size and offset give its length and
     * position, and md5 names the file. The version string is the only value it shares with
     * cancelBlockUpload, so passing the same version to both ties a cancellation to this upload.
     */
    BlockUploadResult uploadFileBlock(String filename, byte[] content, int size, int offset, String md5, String version);

    void cancelBlockUpload(String version);

    /**
     * Deprecated overload of upload with no listener; the whole UploadFileResult comes back as the
     * return value.
     */
    @Deprecated
    UploadFileResult upload(String fileName, boolean isImage);

    void sendGroupVideoHeartBeat(String groupId, String roomId);

    CreateChatRoomResult createChatRoom();

    LiveVideoInfo createLiveVideo(String strName);

    LiveVideoListResult getLiveVideoList(String evt);

    ChatRoomInfo getChatRoomInfo(String roomId);

    RtmpServerResult getRtmpServer(String type);

    boolean stopLive(String roomId);

    LiveVideoInfo startLineMecrio(String roomId, String lineMechanism);

    boolean hangupOneLine(String roomId, String strFlvUrl);
}
