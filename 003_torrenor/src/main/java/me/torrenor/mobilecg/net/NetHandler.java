/*
 * Wraps the app's HTTP API behind one process-wide instance. init_ wires the host, device,
 * language, IM service and config singletons, then initRetrofit builds an OkHttp client and
 * creates four Retrofit service interfaces that share it. Each request method builds its form map
 * or multipart parts, runs the call synchronously with execute() on the calling thread, and
 * returns the decoded body, or a fallback (null, false or an empty string) when a caught exception
 * occurs. Session and country code come from init or are loaded lazily from shared preferences. A
 * failed upload flips a shared flag, so the next upload goes to the other upload server.
 */
package me.torrenor.mobilecg.net;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.solrofen.im.HttpUploadListener;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import me.torrenor.mobilecg.IMService;
import me.torrenor.mobilecg.actions.HostAction;
import me.torrenor.mobilecg.actions.interfaces.IHost;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.model.BeautySetup;
import me.torrenor.mobilecg.model.CommonResult;
import me.torrenor.mobilecg.net.client.CGBaseClient;
import me.torrenor.mobilecg.net.client.CGCountryCodeClient;
import me.torrenor.mobilecg.net.client.CGGroupClient;
import me.torrenor.mobilecg.net.client.CGUploadFileClient;
import me.torrenor.mobilecg.net.client.converters.FastJsonConverterFactory;
import me.torrenor.mobilecg.net.client.interceptors.CGHttpHeaderInterceptor;
import me.torrenor.mobilecg.net.client.interceptors.HttpLoggerIntercepter;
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
import me.torrenor.mobilecg.net.protocol.UserRegisterResult;
import me.torrenor.mobilecg.net.protocol.VideoSceneResult;
import me.torrenor.mobilecg.util.Device;
import me.torrenor.mobilecg.util.LanguageUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IDevice;
import me.torrenor.mobilecg.util.interfaces.ILanguageUtils;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

import org.apache.http.conn.ssl.SSLSocketFactory;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

public class NetHandler implements INetHandler {

    /**
     * Public header names and values. The listener-based upload copies several of them into the
     * header map it hands to the IM service.
     */
    public static final String HEADER_CLIENT_SESSION = "client-session";         //客户端session
    public static final String HEADER_CLIENT_VERSION = "client-version";         //客户端版本号
    public static final String HEADER_API_VERSION = "api-version";               //api接口版本号
    public static final String HEADER_CONTENT_TYPE = "Content-Type";             //header内容格式
    public static final String HEADER_CONTENT_DISPOSITION = "Content-Disposition";//header内容格式
    public static final String HEADER_CONTENT_ENCODING = "Content-Encoding";     //内容编码，表示内容使用过那种编码进行压缩
    public static final String HEADER_CONNECTION = "Connection";                 //客户端想要优先使用的连接类型
    public static final String HEADER_REGION_CODE = "Region-Code";               //客户端的国际区号
    public static final String HEADER_GROUP_REGION_CODE = "x-group-region-code";
    public static final String HEADER_ROOM_REGION_CODE = "x-room-region-code";
    public static final String HEADER_APP_ID = "app-id";
    public static final String HEADER_HOST = "Host";                             //主机地址
    public static final String HEADER_DEVICE_ID = "device-id";  //设备id
    /**
     * Same string as HEADER_CONTENT_TYPE; the listener-based upload uses this constant for its
     * content type entry.
     */
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String HEADER_ACCEPT_ENCODING = "Accept-Encoding";       //内容编码，浏览器可以接受的编码格式
    public static final String HEADER_VALUE_CONNECTION = "Keep-Alive";
    public static final String HEADER_VALUE_ENCODING = "gzip, deflate";
    /**
     * Form field keys sent to the API. A few share a value: PARAMS_USER_ID and PARAMS_USERID are
     * both "user_id", and PARAMS_GROUP_DESC and PARAMS_DESP are both "desc".
     */
    private static final String PARAMS_SOURCE = "source";
    private static final String PARAMS_KEY = "key";
    private static final String PARAMS_APP_ID = "app_id";
    private static final String PARAMS_GROUP_ID = "groupId";
    private static final String PARAMS_GROUP_TOP = "top";
    private static final String PARAMS_GROUP_DESC = "desc";
    private static final String PARAMS_GROUP_NO_DISTURB = "no_disturb";
    private static final String PARAMS_NICKNAME = "nickname";
    private static final String PARAMS_AVATAR_URL = "avatar_url";
    private static final String PARAMS_SEX = "sex";
    private static final String PARAMS_NAME = "name";
    private static final String PARAMS_MEMBER = "member";
    private static final String PARAMS_DESP = "desc";
    private static final String PARAMS_ENABLE_VALIDATE = "enable_validate";
    private static final String PARAMS_ENTITY_ID = "entity_id";
    private static final String PARAMS_TYPE = "type";
    private static final String PARAMS_PHONE = "phone";
    private static final String PARAMS_DEVICE_TOKEN = "device_token";
    private static final String PARAMS_PROVIDER = "provider";
    private static final String PARAMS_DEVICE_TYPE = "device_type";
    private static final String PARAMS_MOBILE = "mobile";
    private static final String PARAMS_AUTHCODE = "authcode";
    private static final String PARAMS_COUNTRY_CODE = "countrycode";
    private static final String PARAMS_ADD_MESSAGE = "msg";
    private static final String PARAMS_CONTACT = "contact";
    private static final String PARAMS_CONTENT = "content";
    private static final String PARAMS_LANGUAGE = "language";
    private static final String PARAMS_PUBLISH_TIME = "publish_time";
    private static final String PARAMS_USER_ID = "user_id";
    private static final String PARAMS_IS_PUBLIC = "is_public";
    private static final String PARAMS_VERSION = "version";
    private static final String PARAMS_USERID = "user_id";
    private static final String PARAMS_USERID_ = "userId";
    private static final String PARAMS_PAGE = "page";
    private static final String PARAMS_PAGESIZE = "pageSize";
    private static final String PARAMS_TIMEZONE = "timezone";
    private static final String PARAMS_TO_USERID = "toUserId";
    private static final String PARAMS_ACCOUNT = "account";
    private static final String PARAMS_NICKNAME_ = "nickName";
    private static final String PARAMS_SCORE = "score";
    private static final String PARAMS_ID = "id";
    private static final String PARAMS_FRIEND_ID = "friend_id";
    private static final String PARAMS_CONTACT_NAME = "contact_name";
    private static final String PARAMS_HASHED = "hashed";
    /**
     * Paths appended to the upload base URL in the listener-based upload. The avatar path is used
     * when isAvatar is true; otherwise the generic file path is used.
     */
    private static final String UPLOAD_URL = "/api/file/upload";
    private static final String UPLOAD_URL_AVATAR = "/api/user/avatar/upload";
    private static final String UPLOAD_URL_VIDEO = "/api/video/upload";
    private static final String MD5_PREFIX = "app_online.example";
    private static final String PARAMS_CERT = "cert";
    private static final String PARAMS_PUBLIC_KEY = "public_key";
    private static final String PARAMS_OS_VERSION = "os_version";
    private static final String PARAMS_FILE = "file";
    public static final String HEADER_CONTENT_LENGTH = "Content-Length";
    public static final String HEADER_TRANSACTION_ID = "x-transaction-id";
    /**
     * Timeouts in milliseconds: 20 * 1000 = 20000 ms, or 20 seconds. They are static and not
     * final, so a new value only reaches clients built by a later initRetrofit call.
     */
    protected static int CONNECTION_TIMEOUT = 20 * 1000;
    protected static int READ_TIMEOUT = 20 * 1000;
    /**
     * Collaborators resolved once in init_ from their own singletons; they stay null until init_
     * runs.
     */
    protected IHost hostAction;
    protected IDevice device;
    protected ILanguageUtils languageUtils;
    protected IConfig configHandler;
    IMService mIMService;
    /**
     * Retrofit service proxies created in initRetrofit. All four share one OkHttpClient and one
     * base URL.
     */
    CGGroupClient mGroupClient;
    CGBaseClient mBaseRequestClient;
    CGCountryCodeClient mCGCountryCodeClient;
    CGUploadFileClient mUploadClient;
    /**
     * Set by init, or filled lazily by getSessionId from the "SessionSP" preferences.
     */
    private String mSession;
    /**
     * Set by init, or filled lazily by getCountryCode from the "UserInfoSP" preferences.
     */
    private String countryCode;
    private String clientVersion;
    /**
     * Passed to hostAction.getUploadUrl to pick the upload base URL. It starts true, and every
     * failed upload inverts it, so consecutive failures alternate between the two URLs.
     */
    private boolean userMainUploadServer = true;
    protected Context context_;
    /**
     * Single shared instance. It is assigned in newInstance_ and read without locking in
     * getInstance_.
     */
    private static NetHandler instance_;
    protected Retrofit retrofit;

    /**
     * Keeps only the application context, so the long-lived singleton never holds on to an
     * Activity passed in by a caller.
     */
    protected NetHandler(Context context) {
        context_ = context.getApplicationContext();
    }

    /**
     * Creates the instance and runs init_ while holding the class lock. A concurrent caller
     * therefore blocks until wiring finishes, and later calls return the existing object without
     * re-running init_.
     */
    public static synchronized NetHandler newInstance_(Context context) {

        if (instance_ == null) {
            instance_ = new NetHandler(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    /**
     * Order matters: hostAction must be set before initRetrofit, which reads its host URL, and
     * device before clientVersion. Example: version name "2.1" gives "torrenor-2.1".
     */
    protected void init_() {
        hostAction = HostAction.getInstance_(context_);
        device = Device.getInstance(context_);
        languageUtils = LanguageUtils.getInstance_(context_);
        mIMService = IMService.getInstance_(context_);
        configHandler = ConfigHandler.getInstance_(context_);
        clientVersion = "torrenor-" + device.getVersionName();
        initRetrofit();
    }

    /**
     * Fast path without locking. When no instance exists yet, it falls into the synchronized
     * newInstance_, which checks for null again, so two racing callers still build only one
     * object.
     */
    public static NetHandler getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    /**
     * Builds the HTTP stack. The header interceptor is added as an application interceptor and the
     * logger as a network interceptor, so the body-level log shows requests after the header
     * interceptor has run. The base URL is read from hostAction only here; a host change reaches
     * the four clients only if this method runs again. Retrofit rejects a base URL that does not
     * end in a slash.
     */
    public void initRetrofit() {


        OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient
                .Builder()
                .connectTimeout(CONNECTION_TIMEOUT, TimeUnit.MILLISECONDS)
                .readTimeout(READ_TIMEOUT, TimeUnit.MILLISECONDS)
                .hostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER)
                .addInterceptor(new CGHttpHeaderInterceptor());

        HttpLoggerIntercepter logInterceptor = new HttpLoggerIntercepter();
        logInterceptor.setLevel(HttpLoggerIntercepter.Level.BODY);
        okHttpClientBuilder.addNetworkInterceptor(logInterceptor);


        OkHttpClient okHttpClient = okHttpClientBuilder.build();

        retrofit = new Retrofit.Builder()
                .baseUrl(hostAction.getHostUrl())
                .addConverterFactory(FastJsonConverterFactory.creat())
                .client(okHttpClient)
                .build();
        // Every service interface is bound to the same retrofit, so all of them share the
        // timeouts, interceptors and JSON converter set above.
        mCGCountryCodeClient = retrofit.create(CGCountryCodeClient.class);
        mUploadClient = retrofit.create(CGUploadFileClient.class);
        mBaseRequestClient = retrofit.create(CGBaseClient.class);
        mGroupClient = retrofit.create(CGGroupClient.class);
    }

    /**
     * Caches the session and country code. A value that Utils.isNull flags makes the matching
     * getter fall back to shared preferences instead.
     */
    @Override
    public void init(String session, String countryCode) {
        this.mSession = session;
        this.countryCode = countryCode;
    }

    /**
     * Sends registration as a multipart request. Each text field becomes its own part built with
     * the multipart media type, and the avatar file is added when present. The whole body is
     * wrapped in a catch of Exception, so a failure while building parts and a network failure
     * both return null.
     */
    public UserRegisterResult postForUserRegisterResult(String sessionid, String mobile, String country, String nickname,

                                                        String filepath, String sex, String verifyCode, String language) {
        Call<UserRegisterResult> call;
        try {
            Map<String, RequestBody> params = new HashMap<>();
            RequestBody body = RequestBody.create(MEDIA_TYPE_MULTI_PART_FORM_DATA, mobile);
            params.put(PARAMS_MOBILE, body);
            // 2 + "" evaluates to the string "2"; device_type is always sent as "2" here and
            // app_id as "0".
            body = RequestBody.create(MEDIA_TYPE_MULTI_PART_FORM_DATA, 2 + "");
            params.put(PARAMS_DEVICE_TYPE, body);
            body = RequestBody.create(MEDIA_TYPE_MULTI_PART_FORM_DATA, 0 + "");
            params.put(PARAMS_APP_ID, body);
            body = RequestBody.create(MEDIA_TYPE_MULTI_PART_FORM_DATA, country);
            params.put(PARAMS_COUNTRY_CODE, body);
            body = RequestBody.create(MEDIA_TYPE_MULTI_PART_FORM_DATA, verifyCode);
            params.put(PARAMS_AUTHCODE, body);
            body = RequestBody.create(MEDIA_TYPE_MULTI_PART_FORM_DATA, nickname);
            params.put(PARAMS_NICKNAME, body);
            body = RequestBody.create(MEDIA_TYPE_MULTI_PART_FORM_DATA, sex);
            params.put(PARAMS_SEX, body);
            body = RequestBody.create(MEDIA_TYPE_MULTI_PART_FORM_DATA, language);
            params.put(PARAMS_LANGUAGE, body);
            // Remains null when there is no usable avatar, and is handed to registerUserInfo as
            // null.
            MultipartBody.Part part = null;
            // attach the avatar only when the file path is set and the file exists
            if (!(Utils.isNull(filepath) || !(new File(filepath).exists()))) {
                File file = new File(filepath);

                RequestBody fileRB = RequestBody.create(MEDIA_TYPE_MULTI_PART_FORM_DATA, file);
                // The part is named "file" and carries the file's own name, e.g. a path ending in
                // "me.jpg" is uploaded as "me.jpg".
                part = MultipartBody.Part.createFormData("file", file.getName(), fileRB);
            }

            // The country code goes into the form field map and is also passed as a separate
            // argument to the service method.
            call = mBaseRequestClient.registerUserInfo(country, params, part);
            Response<UserRegisterResult> execute = call.execute();

            // Retrofit's body() is null for a non-2xx response, so callers see null both for HTTP
            // errors and for exceptions.
            return execute.body();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Binds a device with URL-form fields. Unlike registration, the app id comes from the caller,
     * while device_type is still fixed at "2". Any exception returns null.
     */
    public UserRegisterResult postForUserBindResult(String session, String mobile, String type, String osversion,

                                                    String language, String country, String appId, String code, String sex) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAMS_MOBILE, mobile);
        params.put(PARAMS_DEVICE_TYPE, 2 + "");
        params.put(PARAMS_APP_ID, appId);
        params.put(PARAMS_AUTHCODE, code);
        params.put(PARAMS_COUNTRY_CODE, country);
        params.put(PARAMS_SEX, sex);
        params.put(PARAMS_LANGUAGE, language);

        try {
            Call<UserRegisterResult> call = mBaseRequestClient.bindDeviceInfo(country, params);
            Response<UserRegisterResult> execute = call.execute();
            return execute.body();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * When Utils.isNull flags the cached session, reads key "session" from the private "SessionSP"
     * preferences and caches it. The default is an empty string, so a session that was never saved
     * yields "" rather than null.
     */
    @Override
    public String getSessionId() {
        if (Utils.isNull(mSession)) {
            Utils.debug("NetHandler getSessionId is null. Read SessionId From SP");
            SharedPreferences sessionSp = context_.getSharedPreferences("SessionSP", Activity.MODE_PRIVATE);
            mSession = sessionSp.getString("session", "");
        }
        return mSession;
    }

    @Override
    public String getClientVersion() {
        return clientVersion;
    }

    /**
     * Same lazy pattern as getSessionId, reading key "phoneCode" from the private "UserInfoSP"
     * preferences, with "" as the default.
     */
    @Override
    public String getCountryCode() {

        if (Utils.isNull(this.countryCode)) {
            Utils.debug("NetHandler getCountryCode is null. Read CountryCode From SP");
            SharedPreferences userInfoSp = context_.getSharedPreferences("UserInfoSP", Activity.MODE_PRIVATE);
            countryCode = userInfoSp.getString("phoneCode", "");
        }
        return this.countryCode;
    }

    /**
     * Only IOException is caught here, so a runtime exception thrown by the call propagates to the
     * caller instead of becoming null.
     */
    @Override
    public ContactResult getForUserQueryResult(String uid) {
        try {
            Call<ContactResult> call = mBaseRequestClient.queryUserInfo(uid);
            return call.execute().body();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The members and name fields are always sent. The avatar URL and description are added only
     * when Utils.isNotNull accepts them, and the needConfirm flag becomes "yes" or "no" in
     * enable_validate.
     */
    @Override
    public GroupResult postForGroupCreateResult(String members, String name, String desp,
                                                String avatarUrl, boolean needConfirm) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAMS_MEMBER, members);
        params.put(PARAMS_NAME, name);
        if (Utils.isNotNull(avatarUrl)) params.put(PARAMS_AVATAR_URL, avatarUrl);
        if (Utils.isNotNull(desp)) {
            params.put(PARAMS_DESP, desp);
        }
        if (needConfirm) {
            params.put(PARAMS_ENABLE_VALIDATE, "yes");
        } else {
            params.put(PARAMS_ENABLE_VALIDATE, "no");
        }
        try {
            Call<GroupResult> call = mBaseRequestClient.createGroup(params);
            return call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Catches Throwable, so even Errors raised during the call are logged and turned into null.
     */
    @Override
    public GroupResult getForGroupQueryResult(String groupId, String exclude) {
        try {
            Call<GroupResult> call = mBaseRequestClient.queryGroup(groupId, exclude);
            Response<GroupResult> execute = call.execute();
            return execute.body();

        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sends only the group id; returns null on IOException or a non-2xx response.
     */
    @Override
    public BaseResult postForGroupQuitResult(String groupId) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAMS_GROUP_ID, groupId);
        try {
            Call<BaseResult> call = mBaseRequestClient.quitGroup(params);
            return call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * The members string is passed through unchanged in the member field, next to the group id.
     */
    @Override
    public InviteContactResult postForGroupInviteResult(String groupId, String members) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAMS_GROUP_ID, groupId);
        params.put(PARAMS_MEMBER, members);
        try {
            Call<InviteContactResult> call = mBaseRequestClient.invite2Group(params);
            return call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Removes the given member from the group; null on IOException or an empty response.
     */
    @Override
    public BaseResult postForGroupMemberDeleteResult(String groupId, String member) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAMS_GROUP_ID, groupId);
        params.put(PARAMS_MEMBER, member);
        try {
            Call<BaseResult> call = mBaseRequestClient.removeGroupMember(params);
            return call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * TextUtils.isEmpty treats both null and "" as no inviter and selects the two-argument
     * overload. Otherwise the inviter is passed as a third argument.
     */
    @Override
    public GroupResult postForGroupContactsApproveResult(String groupId, String members, String inviter) {
        try {
            Call<GroupResult> call;
            if (TextUtils.isEmpty(inviter)) {
                call = mBaseRequestClient.approveGroupContact(groupId, members);
            } else {
                call = mBaseRequestClient.approveGroupContact(groupId, members, inviter);
            }
            GroupResult execute = call.execute().body();
            return execute;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public BaseResult applyJoinGroup(String groupId, String applyMessage) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAMS_CONTENT, applyMessage);
        params.put(PARAMS_GROUP_ID, groupId);
        try {
            Call<BaseResult> call = mBaseRequestClient.applyJoinGroup(params);
            return call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Logs the HTTP status code and message before returning the body, so a failed status shows up
     * in the log even though the caller only sees null.
     */
    @Override
    public CreateGroupVideoResult postForCreateGroupVideoResult(String groupRegion, String groupId, String roomId, String attr, String relayServer) {
        try {
            Call<CreateGroupVideoResult> call = mGroupClient.applyGroupVideoCall(groupRegion, groupId, roomId,
                    attr, relayServer, 1);
            Response<CreateGroupVideoResult> execute = call.execute();
            Utils.debugFormat("postForCreateGroupVideoResult code: %d message: %s", execute.code(), execute.message());
            return execute.body();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * An empty or null roomId selects the overload that queries by region and group only.
     */
    @Override
    public CreateGroupVideoResult postForGetGroupVideoInfoResult(String groupRegion, String groupId, String roomId) {
        try {
            Call<CreateGroupVideoResult> call;
            if (TextUtils.isEmpty(roomId)) {
                call = mGroupClient.getGroupVideoCallInfo(groupRegion, groupId);
            } else {
                call = mGroupClient.getGroupVideoCallInfo(groupRegion, groupId, roomId);
            }
            CreateGroupVideoResult result = call.execute().body();
            return result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only IOException is caught; other exceptions from the call reach the caller.
     */
    @Override
    public CreateGroupVideoResult changeContactRoleInGroupVideo(String groupRegion, String groupId, int role, String attr) {
        try {
            Call<CreateGroupVideoResult> call = mGroupClient.changeContactRoleInGroupVideo(groupRegion, groupId, role, attr, 1);
            CreateGroupVideoResult videoResult = call.execute().body();
            return videoResult;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * baseResult stays null if execute throws, so the final return gives null in that case.
     */
    @Override
    public BaseResult acceptJoinAsActorRequest(String groupId, String userId, String attr) {
        BaseResult baseResult = null;
        try {
            Call<BaseResult> call = mGroupClient.acceptJoinAsActorRequest(groupId, userId, 1, attr);
            baseResult = call.execute().body();
            return baseResult;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return baseResult;
    }

    /**
     * A null or empty groupId selects the overload without a group. The status is logged before
     * the body is returned.
     */
    @Override
    public VideoSceneResult createVideoScene(@NonNull String regionCode, @NonNull String roomId, @Nullable String groupId, int scene) {
        VideoSceneResult result = null;
        try {
            Call<VideoSceneResult> call;
            if (TextUtils.isEmpty(groupId)) {
                call = mGroupClient.createVideoScene(regionCode, roomId, scene);
            } else {
                call = mGroupClient.createVideoScene(regionCode, roomId, groupId, scene);
            }
            Response<VideoSceneResult> execute = call.execute();
            Utils.debugFormat("createVideoScene code: %d message: %s", execute.code(), execute.message());

            return execute.body();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The two overloads take their arguments in a different order: the group variant receives
     * groupId before sceneId. Keep that order if either call changes.
     */
    @Override
    public VideoSceneResult stopVideoScene(String regionCode, String roomId, String sceneId, String groupId) {

        VideoSceneResult result = null;

        try {
            Call<VideoSceneResult> call;
            if (TextUtils.isEmpty(groupId)) {
                call = mGroupClient.stopVideoScene(regionCode, roomId, sceneId);
            } else {
                call = mGroupClient.stopVideoScene(regionCode, roomId, groupId, sceneId);
            }

            result = call.execute().body();

        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * The three group setters share updateGroup. Each one sends the group id plus only the fields
     * it changes; this one sends enable_validate as "yes" or "no".
     */
    @Override
    public BaseResult postForGroupNeedValidationResult(String groupId, boolean isNeedValidation) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAMS_GROUP_ID, groupId);
        params.put(PARAMS_ENABLE_VALIDATE, isNeedValidation ? "yes" : "no");
        try {
            Call<BaseResult> call = mBaseRequestClient.updateGroup(params);
            return call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends the group id and the new avatar URL to updateGroup.
     */
    @Override
    public BaseResult postForGroupAvatarResult(String groupId, String avatarUrl) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAMS_GROUP_ID, groupId);
        params.put(PARAMS_AVATAR_URL, avatarUrl);
        try {
            Call<BaseResult> call = mBaseRequestClient.updateGroup(params);
            return call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends name and description together, even when only one of them changed.
     */
    @Override
    public BaseResult postForGroupNameAndDescriptionResult(String groupId, String name, String description) {
        Map<String, String> params = new HashMap<>();
        params.put(PARAMS_GROUP_ID, groupId);
        params.put(PARAMS_NAME, name);
        params.put(PARAMS_DESP, description);
        try {
            Call<BaseResult> call = mBaseRequestClient.updateGroup(params);
            return call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Fetches offline messages, passing the last message id and the requested count straight to
     * the service.
     */
    @Override
    public MessagesRetrieveResult getForOfflineMessageRetriveResult(String lastMessageId, int length) {
        try {
            Call<MessagesRetrieveResult> call = mBaseRequestClient.retriveOfflineMessage(lastMessageId, length);
            return call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Registers a push token. The app id is read from configHandler at call time and device_type
     * is fixed at "2".
     */
    @Override
    public BaseResult postForTokenUpdateResult(String token, String provider) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(PARAMS_APP_ID, configHandler.getAppId());
        params.put(PARAMS_DEVICE_TYPE, 2 + "");
        params.put(PARAMS_DEVICE_TOKEN, token);
        params.put(PARAMS_PROVIDER, provider);
        try {
            Call<BaseResult> call = mBaseRequestClient.updateToken(params);
            return call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Starts an asynchronous upload through the IM service rather than the Retrofit client, so the
     * session, version, region and app id headers are placed in the map here by hand. Returns the
     * task id that httpUpload writes back, or -1 if httpUpload reports false or anything is
     * thrown.
     */
    @Override
    public int upload(final String path, final boolean isAvatar, final HttpUploadListener uploadListener) {
        int doId = -1;
        try {
            // A one-element array lets httpUpload pass the task id back, because Java has no
            // by-reference int parameters; -1 stays if nothing is written.
            final int[] doIds = {-1};
            HashMap<String, String> params = new HashMap<>();
            Utils.debug("NetHandler.upload");
            // getSessionId and getCountryCode may fall back to preferences, so this path works
            // even when init has not been called.
            params.put(HEADER_CLIENT_SESSION, getSessionId());
            params.put(HEADER_CLIENT_VERSION, clientVersion);
            params.put(HEADER_API_VERSION, "2.0.0");
            params.put(CONTENT_TYPE, "multipart/form-data");
            params.put(HEADER_CONTENT_DISPOSITION, "form-data; name=\"file\";");
            params.put(HEADER_CONNECTION, "Keep-Alive");
            params.put(HEADER_REGION_CODE, getCountryCode());
            params.put(HEADER_APP_ID, configHandler.getAppId());
            // The URL is the base for the current server flag plus the path. With base B and
            // isAvatar true, the target is B + "/api/user/avatar/upload"; otherwise it is B +
            // "/api/file/upload".
            boolean success = mIMService.httpUpload(hostAction.getUploadUrl(userMainUploadServer) +
                    (isAvatar ? UPLOAD_URL_AVATAR : UPLOAD_URL), path, PARAMS_FILE, params,
                    true,
                    new HttpUploadListener() {
                        @Override
                        public void uploadProgress(int status, long current, long total, int index) {
                            uploadListener.uploadProgress(status, current, total, index);
                        }

                        @Override
                        public void success(int status, Object result, int index) {
                            Utils.debugFormat("[NetHandler] upload success - path: %s isAvatar: %s" +
                                    " - status: %d result: %s", path, isAvatar, status, String.valueOf(result));
                            uploadListener.success(status, result, index);
                        }

                        @Override
                        public void error(int status, int responseCode, String message, int errorCode) {
                            Utils.debugFormat("[NetHandler] upload error - path: %s isAvatar: %s" +
                                            " - status: %d response code: %d message: %s",
                                    path, isAvatar, status, responseCode, message);
                            // The switch happens before the caller's error callback, so a retry
                            // started from that callback already targets the other server.
                            switchUploadServer(); // 上传失败之后切换backup
                            uploadListener.error(status, responseCode, message, errorCode);
                        }
                    }, doIds);
            if (!success) {
                return -1;
            }
            doId = doIds[0];
        } catch (Throwable e) {
            e.printStackTrace();
            Utils.debug("upload : " + e.toString());
            doId = -1;
        }
        return doId;
    }

    /**
     * Synchronous multipart upload through the Retrofit upload client. It sends the file as part
     * "file" and a type part of "avatar" or "default". Only a thrown exception flips the upload
     * server; a non-2xx reply returns a null body without switching.
     */
    @Override
    @Deprecated
    public UploadFileResult upload(String file, boolean isAvatar) {
        UploadFileResult response = null;
        try {
            File uploadFile = new File(file);
            RequestBody fileRB = RequestBody.create(MediaType
                    .parse("multipart/form-data"), uploadFile);
            MultipartBody.Part part = MultipartBody.Part
                    .createFormData("file", uploadFile.getName(), fileRB);
            RequestBody params = RequestBody
                    .create(MediaType.parse("multipart/form-data"), isAvatar ? "avatar" : "default");
            Call<UploadFileResult> call = mUploadClient.uploadFile(params, part);
            Response<UploadFileResult> execute = call.execute();

            return execute.body();

        } catch (Exception e) {
            Utils.debug("kUpload fail " + e.getMessage());
            e.printStackTrace();
            switchUploadServer(); // 上传失败之后切换backup
        }
        return response;
    }

    /**
     * Uploads one chunk of a file. The upload_id part is added only when uploadId is non-null,
     * while number and chunks are always sent as decimal strings. The chunk bytes go in part
     * "file" with name "1." plus the extension, e.g. "jpg" gives "1.jpg". missionId is passed to
     * the service separately. Any exception flips the upload server and returns null.
     */
    @Override
    public BlockUploadResult uploadFileBlock(String uploadId, byte[] data, int number, int chunks,
                                             String fileExtend, String missionId) {
        BlockUploadResult blockUploadResult = null;

        try {
            Map<String, RequestBody> params = new HashMap<>();
            if (uploadId != null) {
                RequestBody uploadIdRB = RequestBody.create(MediaType
                        .parse("multipart/form-data"), uploadId);
                params.put("upload_id", uploadIdRB);
            }
            RequestBody numberRB = RequestBody.create(MediaType
                    .parse("multipart/form-data"), String.valueOf(number));
            params.put("number", numberRB);
            RequestBody totalNumberRB = RequestBody.create(MediaType
                    .parse("multipart/form-data"), String.valueOf(chunks));
            params.put("chunks", totalNumberRB);
            RequestBody fileRB = RequestBody.create(MediaType
                    .parse("multipart/form-data"), data);
            MultipartBody.Part part = MultipartBody.Part
                    .createFormData("file", "1" + "." + fileExtend, fileRB);

            Call<BlockUploadResult> call = mUploadClient.uploadBlockFile(missionId, params, part);
            Response<BlockUploadResult> response = call.execute();
            blockUploadResult = response.body();

        } catch (Exception e) {
            Utils.debug("BlockUpload fail " + e.getMessage());
            e.printStackTrace();
            switchUploadServer(); // 上传失败之后切换backup
        }

        return blockUploadResult;
    }

    /**
     * Logs the status code and message, then returns the parsed list of servers, or null on any
     * exception.
     */
    @Override
    public AvailableServerResult getForAvailableServersResult() {
        try {
            Call<AvailableServerResult> call = mBaseRequestClient.queryAvailableServer();
            Response<AvailableServerResult> execute = call.execute();
            Utils.debugFormat("getForAvailableServersResult code: %d message: %s", execute.code(), execute.message());
            return execute.body();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Uses the dedicated country-code client, which shares the same Retrofit instance as the other
     * services.
     */
    @Override
    public CountryCodeResult getForCountryCodeResult() {
        try {
            Call<CountryCodeResult> call = mCGCountryCodeClient.get();
            Response<CountryCodeResult> exucute = call.execute();
            return exucute.body();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fire-and-forget heartbeat. A null body or a result code other than 2000 is only logged, with
     * -1 standing for a null body; nothing is returned to the caller.
     */
    @Override
    public void sendGroupVideoHeartBeat(String groupId, String roomId) {
        try {
            Call<BaseResult> call = mBaseRequestClient.sendGroupVideoHeartBeat(groupId, roomId);
            Response<BaseResult> resp = call.execute();
            BaseResult result = resp.body();
            if (result == null || result.getResultCode() != 2000) {
                Utils.debugFormat("sendGroupVideoHeartBeat fail %d", result == null ? -1 : result.getResultCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the locale string from the current language and country, e.g. "en" and "US" give
     * "en_US", and sends it along with the id.
     */
    @Override
    public DeviceTraversingResult getDeviceTraversing(String id) {
        String locale = languageUtils.getCurrentLanguage() + "_" + languageUtils.getCurrentCountry();
        try {
            Call<DeviceTraversingResult> call = mBaseRequestClient.getDeviceTraversing(id, locale);
            return call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Asks the server whether an image with this MD5 was already uploaded; null on IOException or
     * an empty response.
     */
    @Override
    public FileExist getImageUploaded(String md5) {
        Utils.debug("ImageMD5:" + md5);
        try {
            Call<FileExist> call = mBaseRequestClient.getImageUploaded(md5);
            return call.execute().body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Toggling rather than assigning means two failures in a row point back at the first server.
     */
    private void switchUploadServer() {
        this.userMainUploadServer = !this.userMainUploadServer;
    }

    /**
     * Returns "" when an IOException occurs, but passes through body() unchanged, so a non-2xx
     * response yields null rather than "".
     */
    @Override
    public String getSettingConfig(String brand, String model, String subVersion) {
        Utils.debugFormat("PermissionSetting brand:%s model:%s subVersion:%s ", brand, model, subVersion);
        try {
            Call<String> call = mBaseRequestClient.getSettingConfig(brand, model, subVersion);
            String config = call.execute().body();
            return config;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Logs its inputs and the HTTP status; any exception yields null.
     */
    @Override
    public MediaLibConfig getMediaLibConfig(String device, String model, String vendor) {
        Utils.debugFormat("PermissionSetting device:%s model:%s vendor:%s ", device, model, vendor);
        try {
            Call<MediaLibConfig> call = mBaseRequestClient.getMediaLibConfig(device, model, vendor);
            Response<MediaLibConfig> execute = call.execute();
            Utils.debugFormat("NetHandler getMediaLibConfig code: %d message: %s", execute.code(), execute.message());
            MediaLibConfig medialibConfig = execute.body();
            return medialibConfig;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches beauty settings for the given country; only IOException is converted to null.
     */
    @Override
    public CommonResult<BeautySetup> getBeautySetup(String country) {
        try {
            Call<CommonResult<BeautySetup>> call = mBaseRequestClient.getBeautySetup(country);
            CommonResult<BeautySetup> result = call.execute().body();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Sends the Locale's language and country, e.g. Locale.US gives "en" and "US". A null locale
     * throws NullPointerException, which is not caught here.
     */
    @Override
    public BaseResult updateLocale(Locale newLocale) {
        Call<BaseResult> call;

        try {
            call = mBaseRequestClient.updateLocale(newLocale.getLanguage(),
                    newLocale.getCountry());
            BaseResult result = call.execute().body();

            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The response is discarded; only an IOException is logged.
     */
    @Override
    public void cancelBlockUpload(String uploadId) {
        Call<Void> call;
        try {
            call = mBaseRequestClient.cancelBlockUpload(uploadId);
            call.execute();

        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends an empty form map. The call is built outside the try block, so exceptions while
     * creating it are not caught.
     */
    @Override
    public CreateChatRoomResult createChatRoom() {

        Map<String, String> map = new HashMap<>();
        Call<CreateChatRoomResult> chatRoom = mBaseRequestClient.createChatRoom(map);
        try {
            Response<CreateChatRoomResult> resultResponse = chatRoom.execute();
            CreateChatRoomResult body = resultResponse.body();

            return body;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Creates a live video for the room. The call is built before the try, and only execute is
     * guarded.
     */
    @Override
    public LiveVideoInfo createLiveVideo(String roomId) {
        LiveVideoInfo liveVideoInfo = null;

        Call<LiveVideoInfo> liveVideo = mBaseRequestClient.createLiveVideo(roomId);

        try {
            Response<LiveVideoInfo> response = liveVideo.execute();
            liveVideoInfo = response.body();
            return liveVideoInfo;
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Always passes "yes" together with the count. Any exception is reduced to a debug log of its
     * message, and null is returned.
     */
    @Override
    public LiveVideoListResult getLiveVideoList(String count) {
        Call<LiveVideoListResult> videoList;
        Response<LiveVideoListResult> result;
        LiveVideoListResult returnResult = null;
        try {
            videoList = mBaseRequestClient.getLiveVideoResult("yes", count);
            result = videoList.execute();
            returnResult = result.body();
        } catch (Exception e) {
            Utils.debug("NetHandler" + e.getMessage());
        }
        return returnResult;
    }

    /**
     * Fetches room info; null on IOException or a non-2xx response.
     */
    @Override
    public ChatRoomInfo getChatRoomInfo(String roomId) {
        Call<ChatRoomInfo> chatRoomInfo = mBaseRequestClient.getChatRoomInfo(roomId);
        try {
            Response<ChatRoomInfo> response = chatRoomInfo.execute();
            ChatRoomInfo info = response.body();
            return info;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Fetches the RTMP server for the room; null on IOException or an empty body.
     */
    @Override
    public RtmpServerResult getRtmpServer(String roomId) {
        Call<RtmpServerResult> call = mBaseRequestClient.getRtmpServerUrl(roomId);
        try {
            Response<RtmpServerResult> response = call.execute();
            RtmpServerResult result = response.body();
            return result;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Reports true only when a body arrives with result code 2000; a null body, another code or an
     * IOException all give false.
     */
    @Override
    public boolean stopLive(String chatRoomId) {
        boolean success = false;
        Call<BaseResult> call = mBaseRequestClient.stopLive(chatRoomId);
        try {
            Response<BaseResult> resp = call.execute();
            BaseResult result = resp.body();
            if (result != null && result.getResultCode() == 2000) {
                success = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Returns the body of the start call for the given room and user, or null on IOException.
     */
    @Override
    public LiveVideoInfo startLineMecrio(String chatRoomId, String userId) {
        Call<LiveVideoInfo> call = mBaseRequestClient.startLineMecrio(chatRoomId, userId);
        try {
            Response<LiveVideoInfo> resp = call.execute();
            return resp.body();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Same success rule as stopLive: true only for a non-null result with code 2000.
     */
    @Override
    public boolean hangupOneLine(String chatRoomId, String userId) {
        Call<BaseResult> call = mBaseRequestClient.hangupOneLine(chatRoomId, userId);
        try {
            Response<BaseResult> response = call.execute();
            BaseResult result = response.body();

            return result != null && result.getResultCode() == 2000;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
