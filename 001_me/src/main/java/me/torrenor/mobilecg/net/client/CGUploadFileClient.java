/*
 * Retrofit interface for file uploads. A whole file goes out as one multipart POST with a type
 * part. A block upload sends each block as its own multipart POST, with the block's fields as a
 * part map and the upload id taken from the previous BlockUploadResult.
 */
package me.torrenor.mobilecg.net.client;

import java.util.Map;

import me.torrenor.mobilecg.net.protocol.BlockUploadResult;
import me.torrenor.mobilecg.net.protocol.UploadFileResult;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;

/**
 * The paths begin with a slash, so Retrofit resolves them against the host of the base URL.
 */
public interface CGUploadFileClient {

    /**
     * Upload a whole file
     *
     * @param type "avatar" or "default"
     * @param file the file part
     * @return response
     */
    @Multipart
    @POST("/api/file/upload")
    Call<UploadFileResult> uploadFile(@Part("type") RequestBody type, @Part MultipartBody.Part file);

    /**
     * Upload one block of a file sent in blocks (upload_id, number, chunks); the blocks of one
     * file share the transaction id.
     *
     * @return response
     */
    @Multipart
    @POST("/api/file/multipart/upload")
    Call<BlockUploadResult> uploadBlockFile(@Header("x-transaction-id") String missionId,
                                            @PartMap Map<String, RequestBody> params, @Part MultipartBody.Part file);
}
