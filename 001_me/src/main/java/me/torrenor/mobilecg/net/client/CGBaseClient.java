package me.torrenor.mobilecg.net.client;

import java.util.Map;

import me.torrenor.mobilecg.model.BeautySetup;
import me.torrenor.mobilecg.model.CommonResult;
import me.torrenor.mobilecg.net.protocol.AvailableServerResult;
import me.torrenor.mobilecg.net.protocol.BaseResult;
import me.torrenor.mobilecg.net.protocol.ChatRoomInfo;
import me.torrenor.mobilecg.net.protocol.ContactResult;
import me.torrenor.mobilecg.net.protocol.ContactsRetrieveResult;
import me.torrenor.mobilecg.net.protocol.CreateChatRoomResult;
import me.torrenor.mobilecg.net.protocol.DeviceTraversingResult;
import me.torrenor.mobilecg.net.protocol.FileExist;
import me.torrenor.mobilecg.net.protocol.GroupResult;
import me.torrenor.mobilecg.net.protocol.InviteContactResult;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;
import me.torrenor.mobilecg.net.protocol.LiveVideoListResult;
import me.torrenor.mobilecg.net.protocol.MediaLibConfig;
import me.torrenor.mobilecg.net.protocol.MessagesRetrieveResult;
import me.torrenor.mobilecg.net.protocol.RtmpServerResult;
import me.torrenor.mobilecg.net.protocol.UserRegisterResult;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CGBaseClient {

    /**
     * Register
     *
     * @return response
     */
    @Multipart
    @POST("/api/user/register")
    Call<UserRegisterResult> registerUserInfo(@Header("Region-Code") String code,
                                              @PartMap Map<String, RequestBody> pm, @Part MultipartBody.Part image);

    /**
     * Binding device
     *
     * @return response
     */
    @FormUrlEncoded
    @POST("/api/user/bind/device")
    Call<UserRegisterResult> bindDeviceInfo(@Header("Region-Code") String code, @FieldMap Map<String, String> partMap);


    /**
     * Query the available network server
     *
     * @return response
     */

    @GET("/api/server/addr")
    Call<AvailableServerResult> queryAvailableServer();

    /**
     * Get all the contacts.
     *
     * @return response
     */

    @GET("/api/contacts")
    Call<ContactsRetrieveResult> getAllContacts();

    /**
     * Add a contact.
     *
     * @return response
     */

    @FormUrlEncoded
    @POST("/api/contact/add")
    Call<ContactResult> addCotact(@FieldMap Map<String, String> toAdd);

    /**
     * Add a conversation to user.
     *
     * @return response
     */
    @FormUrlEncoded
    @POST("/api/user/conversation/add")
    Call<BaseResult> addConversation(@FieldMap Map<String, String> toAdd);

    /**
     * remove a conversation from user.
     *
     * @return response
     */
    @FormUrlEncoded
    @POST("/api/user/conversation/remove")
    Call<BaseResult> removeConversation(@FieldMap Map<String, String> toRemove);

    /**
     * Update a group
     *
     * @return response
     */

    @FormUrlEncoded
    @POST("/api/group/update")
    Call<BaseResult> updateGroup(@FieldMap Map<String, String> userTo);

    /**
     * Create a group
     *
     * @return response
     */

    @FormUrlEncoded
    @POST("/api/group/create")
    Call<GroupResult> createGroup(@FieldMap Map<String, String> userTo);

    /**
     * query a group
     *
     * @return response
     */

    @GET("/api/group/get")
    Call<GroupResult> queryGroup(@Query("groupId") String groupId, @Query("exclude") String exclude);

    /**
     * Remove some members in a group
     *
     * @return response
     */

    @FormUrlEncoded
    @POST("/api/group/remove")
    Call<BaseResult> removeGroupMember(@FieldMap Map<String, String> map);

    /**
     * Quit a group
     *
     * @return response
     */

    @FormUrlEncoded
    @POST("/api/group/exit")
    Call<BaseResult> quitGroup(@FieldMap Map<String, String> map);

    /**
     * Invite the contacts to a group
     *
     * @return response
     */

    @FormUrlEncoded
    @POST("/api/group/invite")
    Call<InviteContactResult> invite2Group(@FieldMap Map<String, String> map);

    /**
     * Approve or Reject a user join the group
     *
     * @return response
     */

    @FormUrlEncoded
    @POST("/api/group/audit")
    Call<GroupResult> approveGroupContact(@Field("groupId") String groupId, @Field("approve") String approve, @Field("inviter") String inviter);

    /**
     * Approve (agree or reject) a contact who has applied to join a group
     *
     * @return response
     */

    @FormUrlEncoded
    @POST("/api/group/audit/apply")
    Call<GroupResult> approveGroupContact(@Field("groupId") String groupId, @Field("applicantId") String applicantId);


    /**
     * Apply to join a group
     *
     * @return response
     */

    @FormUrlEncoded
    @POST("/api/group/apply")
    Call<BaseResult> applyJoinGroup(@FieldMap Map<String, String> map);

    /**
     * Retrieve offline messages
     *
     * @return response
     */

    @GET("/api/user/message/msg_snap")
    Call<MessagesRetrieveResult> retriveOfflineMessage(@Query("last_message_id") String lastId, @Query("length") int length);


    /**
     * Send token to server
     *
     * @return response
     */

    @FormUrlEncoded
    @POST("/api/device/token")
    Call<BaseResult> updateToken(@FieldMap Map<String, String> map);


    /**
     * get account info
     *
     * @return response
     */
    @GET("/api/user")
    Call<ContactResult> queryUserInfo(@Query("id") String id);

    /**
     * accept invitation
     *
     * @return response
     */
    @FormUrlEncoded
    @POST("/api/friend/accept")
    Call<ContactResult> acceptFriend(@Field("user") String adminId);

    /**
     * POST contact nickname invitation
     *
     * @return response
     */
    @FormUrlEncoded
    @POST("/api/contact/name")
    Call<BaseResult> postContactsNickname(@FieldMap Map<String, String> nickNames);

    /**
     * Get the traversing info of a device
     *
     * @return response
     */
    @GET("/api/traversing/device")
    Call<DeviceTraversingResult> getDeviceTraversing(@Query("id") String deviceId, @Query("locale") String locale);

    /**
     * Check whether a file with the given md5 has been uploaded
     */
    @GET("/api/file/exist")
    Call<FileExist> getImageUploaded(@Query("md5") String fileId);

    /**
     * get some setting specific configuration of client device
     */
    @GET("/api/attach/client/setting")
    Call<String> getSettingConfig(@Query("brand") String downloadType, @Query("model") String category,
                                  @Query("subVersion") String subVersion);

    /**
     * Get the media library configuration for the device
     */
    @GET("/api/attach/model/setting")
    Call<MediaLibConfig> getMediaLibConfig(@Query("device") String device, @Query("model") String model, @Query("vendor") String vendor);

    /**
     * Retrofit URL-encodes the country value into the path segment. A null country throws
     * IllegalArgumentException when the request is built, rather than producing an empty segment.
     */
    @GET("/api/beauty/region/{country}")
    Call<CommonResult<BeautySetup>> getBeautySetup(@Path("country") String country);

    /**
     * Both values go out as form fields. A null language or country is skipped rather than sent
     * empty, so the server may receive only one of the two.
     */
    @FormUrlEncoded
    @POST("/api/user/updatelocale")
    Call<BaseResult> updateLocale(@Field("language") String language, @Field("country") String country);

    /**
     * cancel upload
     *
     * @return response
     */
    @FormUrlEncoded
    @POST("/api/file/multipart/abortUpload")
    Call<Void> cancelBlockUpload(@Field("upload_id") String upload_id);


    /**
     * send group video heart beat
     *
     * @param groupId group id
     * @param room    room id
     * @return response
     */
    @FormUrlEncoded
    @POST("/api/mcu/call/heartbeat")
    Call<BaseResult> sendGroupVideoHeartBeat(@Field("groupId") String groupId, @Field("roomId") String room);


    /**
     * create a chat room
     *
     * @param params params
     * @return response
     */
    @FormUrlEncoded
    @POST("/api/mcu/chatroom/create")
    Call<CreateChatRoomResult> createChatRoom(@FieldMap Map<String, String> params);

    /**
     * to start your live videos
     */
    @FormUrlEncoded
    @POST("/api/mcu/chatroom/live/start")
    Call<LiveVideoInfo> createLiveVideo(@Field("chatRoomId") String chatRoomId);

    /**
     * query live videos list
     */
    @GET("/api/mcu/chatroom/list")
    Call<LiveVideoListResult> getLiveVideoResult(@Query("live") String type, @Query("count") String start);

    /**
     * query chat room info
     *
     * @param chatRoomId chat room id
     * @return the chat room info object
     */
    @GET("/api/mcu/chatroom/get")
    Call<ChatRoomInfo> getChatRoomInfo(@Query("chatRoomId") String chatRoomId);

    /**
     * query rtmp server url
     *
     * @param chatRoomId chat room id
     * @return the rtmp server object
     */
    @GET("/api/mcu/chatroom/live/rtmp")
    Call<RtmpServerResult> getRtmpServerUrl(@Query("chatRoomId") String chatRoomId);

    /**
     * stop this live video
     *
     * @param chatRoomId chat room id
     * @return the success or fail
     */
    @FormUrlEncoded
    @POST("/api/mcu/chatroom/live/stop")
    Call<BaseResult> stopLive(@Field("chatRoomId") String chatRoomId);


    /**
     * start the line mecrio video
     *
     * @param chatRoomId chat room id
     * @param hostId     the video hostId
     * @return the line order object
     */
    @FormUrlEncoded
    @POST("/api/mcu/chatroom/linkmic/start")
    Call<LiveVideoInfo> startLineMecrio(@Field("chatRoomId") String chatRoomId, @Field("userId") String hostId);

    /**
     * hang up the line mecrio video
     *
     * @param chatRoomId chat room id
     * @param hostId     the video hostId
     * @return the success or fail
     */
    @FormUrlEncoded
    @POST("/api/mcu/chatroom/linkmic/stop")
    Call<BaseResult> hangupOneLine(@Field("chatRoomId") String chatRoomId, @Field("userId") String hostId);
}
