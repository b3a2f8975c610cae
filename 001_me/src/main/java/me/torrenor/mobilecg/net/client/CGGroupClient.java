/*
 * Declares the Retrofit endpoints for group video calls under /api/mcu/call: changing a member's
 * role, auditing join requests, applying for and querying a call, and opening and closing video
 * scenes. Every method except acceptJoinAsActorRequest sends a region code as a header, either
 * x-group-region-code or x-room-region-code. Each overloaded pair hits one path and differs only
 * in whether an extra id is sent.
 */
package me.torrenor.mobilecg.net.client;

import me.torrenor.mobilecg.net.protocol.BaseResult;
import me.torrenor.mobilecg.net.protocol.CreateGroupVideoResult;
import me.torrenor.mobilecg.net.protocol.VideoSceneResult;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface CGGroupClient {
    /**
     * Int parameters such as role and needAudit are form-encoded as decimal text, so a role of 2
     * goes out as role=2.
     */
    @FormUrlEncoded
    @POST("/api/mcu/call/role/change")
    Call<CreateGroupVideoResult> changeContactRoleInGroupVideo(@Header("x-group-region-code") String regionCode, @Field("groupId") String groupId,
                                                               @Field("role") int role, @Field("attr") String attr, @Field("needAudit") int needAudit);

    /**
     * Unlike the other endpoints here, this one carries no region-code header; accept is sent as
     * an int form field.
     */
    @FormUrlEncoded
    @POST("/api/mcu/call/audit")
    Call<BaseResult> acceptJoinAsActorRequest(@Field("groupId") String groupId, @Field("from") String from,
                                              @Field("accept") int accept, @Field("attr") String attr);


    /**
     * Being a GET, every value but the region code travels in the query string rather than a form
     * body.
     */
    @GET("/api/mcu/call/apply")
    Call<CreateGroupVideoResult> applyGroupVideoCall(@Header("x-group-region-code") String regionCode, @Query("groupId") String groupId, @Query("roomId") String roomId,
                                                     @Query("attr") String attr, @Query("relayServer") String relayServer, @Query("needAudit") int needAudit);

    @GET("/api/mcu/call/info")
    Call<CreateGroupVideoResult> getGroupVideoCallInfo(@Header("x-group-region-code") String regionCode, @Query("groupId") String groupId,
                                                       @Query("roomId") String roomId);

    /**
     * Same path as the overload above but without roomId, so the query carries only groupId.
     */
    @GET("/api/mcu/call/info")
    Call<CreateGroupVideoResult> getGroupVideoCallInfo(@Header("x-group-region-code") String regionCode, @Query("groupId") String groupId);

    @FormUrlEncoded
    @POST("/api/mcu/call/scene/apply")
    Call<VideoSceneResult> createVideoScene(@Header("x-room-region-code") String regionCode, @Field("room_id") String roomId,
                                            @Field("scene") int scene);

    /**
     * Same as the overload above plus a group_id field; scene stays an int form field.
     */
    @FormUrlEncoded
    @POST("/api/mcu/call/scene/apply")
    Call<VideoSceneResult> createVideoScene(@Header("x-room-region-code") String regionCode, @Field("room_id") String roomId,
                                            @Field("group_id") String groupId, @Field("scene") int scene);

    @FormUrlEncoded
    @POST("/api/mcu/call/scene/finish")
    Call<VideoSceneResult> stopVideoScene(@Header("x-room-region-code") String regionCode, @Field("room_id") String roomId,
                                          @Field("scene_id") String sceneId);

    /**
     * Like the overload above but also sends group_id alongside room_id and scene_id.
     */
    @FormUrlEncoded
    @POST("/api/mcu/call/scene/finish")
    Call<VideoSceneResult> stopVideoScene(@Header("x-room-region-code") String regionCode, @Field("room_id") String roomId,
                                          @Field("group_id") String groupId, @Field("scene_id") String sceneId);
}
