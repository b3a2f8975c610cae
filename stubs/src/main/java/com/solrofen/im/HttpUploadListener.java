// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// progress and result of a file upload (ConnectService.httpUpload).
package com.solrofen.im;

public interface HttpUploadListener {
    /** total and sent are byte counts; index is the request id. */
    void uploadProgress(int status, long total, long sent, int index);

    /** result is the server's answer body. */
    void success(int status, Object result, int index);

    void error(int status, int responseCode, String message, int index);
}
