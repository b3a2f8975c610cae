/*
 * Declares the app's network operations: session and header values, user and group queries,
 * membership changes, group video rooms and scenes, offline messages, server and country-code
 * lookups, file and block uploads, remote settings and live-video rooms. Most calls return a
 * result type specific to the operation. A few return a boolean, an int or a String, or return
 * nothing at all.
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

/**
 * all net apis
 * 
 */
public interface INetHandler {
    /**
     * Interface fields are implicitly public static final, so these two parsed media types are
     * constants shared by every implementation.
     */
    public static final MediaType MEDIA_TYPE_APPLICATION_JSON = MediaType.parse("application/json");
    public static final MediaType MEDIA_TYPE_MULTI_PART_FORM_DATA = MediaType.parse("multipart/form-data");


    /**
     * Sets the session and the country code (an empty one is read again from the settings).
     * CGHttpHeaderInterceptor reads getSessionId, getClientVersion and
     * getCountryCode for the client-session, client-version and Region-Code headers on every
     * request.
     */
    public void init(String sessionId, String countryCode);

    String getSessionId();

    String getClientVersion();

    String getCountryCode();

    ContactResult getForUserQueryResult(String userId);

    GroupResult postForGroupCreateResult(String groupName, String admin,
                                         String avatarUrl, String description, boolean approveNeed);

    GroupResult getForGroupQueryResult(String groupId, String userId);

    BaseResult postForGroupQuitResult(String groupId);

    /**
     * The contacts arrive as one string holding a JSON array rather than as a list, so the caller
     * must serialize them first.
     */
    InviteContactResult postForGroupInviteResult(final String groupId, final String contactsJsonArray);

    BaseResult postForGroupMemberDeleteResult(String groupId, String userId);

    GroupResult postForGroupContactsApproveResult(String groupId, String userId, String result);

    CreateGroupVideoResult postForCreateGroupVideoResult(String groupId, String userId, String title, String audio_url, String cover_url);

    CreateGroupVideoResult postForGetGroupVideoInfoResult(String groupId, String contactId, String roomId);

    CreateGroupVideoResult changeContactRoleInGroupVideo(String contactId, String roomId, int role, String isOpen);

    BaseResult acceptJoinAsActorRequest(String contactId, String roomId, String requestId);

    VideoSceneResult createVideoScene(String groupId, String roomId, String contactIds, int action);

    VideoSceneResult stopVideoScene(String groupId, String roomId, String sceneId, String flag);

    BaseResult applyJoinGroup(String userId, String groupId);
    
    BaseResult postForGroupNeedValidationResult(String groupId, boolean needValidation);

    BaseResult postForGroupAvatarResult(String groupId, String avatarUrl);

    BaseResult postForGroupNameAndDescriptionResult(String groupId, String name, String description);

    MessagesRetrieveResult getForOfflineMessageRetriveResult(String userId,int count);

    BaseResult postForTokenUpdateResult(String userId,String xiaomiToken);

    AvailableServerResult getForAvailableServersResult();

    CountryCodeResult getForCountryCodeResult();

    /**
     * This overload reports through the HttpUploadListener and returns an int, while the
     * deprecated two-argument overload returns an UploadFileResult instead.
     */
    int upload(String filePath, boolean needCompress, HttpUploadListener listener);

    DeviceTraversingResult getDeviceTraversing(String number);

    FileExist getImageUploaded(String md5);

    /**
     * getSettingConfig and getMediaLibConfig take the same key, default and type triple; the first
     * returns a plain String and the second a MediaLibConfig.
     */
    String getSettingConfig(String key,String defaultValue,String type);

    MediaLibConfig getMediaLibConfig(String key,String defaultValue,String type);


    CommonResult<BeautySetup> getBeautySetup(String countryCode);

    BaseResult updateLocale(Locale locale);

    /**
     * Carries one block's bytes with its index currentBlock out of totalBlock, plus the file name
     * and hash, so one file can be sent over several calls. cancelBlockUpload takes an upload id
     * to abandon such an upload.
     */
    BlockUploadResult uploadFileBlock(String filePath, byte[] fileBytes, int currentBlock, int totalBlock, String fileName, String fileHash);

    void cancelBlockUpload(String uploadId);

	@Deprecated
    UploadFileResult upload(String filePath, boolean needCompress);

    void sendGroupVideoHeartBeat(String userId, String roomId);

    CreateChatRoomResult createChatRoom();


    LiveVideoInfo createLiveVideo(String userName);

    /**
     * Pages through the list by a URL argument rather than by an offset or page number.
     */
    LiveVideoListResult getLiveVideoList(String nextPageUrl);

    ChatRoomInfo getChatRoomInfo(String roomId);

    RtmpServerResult getRtmpServer(String roomId);

    /**
     * stopLive and hangupOneLine return only a boolean, so a caller gets no result object to
     * inspect.
     */
    boolean stopLive(String roomId);

    LiveVideoInfo startLineMecrio(String roomId,String userId);

    boolean hangupOneLine(String userId, String healthState);
}
