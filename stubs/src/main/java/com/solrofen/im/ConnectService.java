// Stand-in for the IM client library com.solrofen.im (outside code, not available here): login to
// the message server (the relay, at an address from the server list the caller passes), its state,
// the device's network, and file uploads over HTTP (multipart POST, progress and answer reported to
// the HttpUploadListener). There is no UDP media server, UPnP or plain HTTP request here.
package com.solrofen.im;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ConnectService {
    private final UserAgentProxy proxy;
    volatile ConnectListener listener;
    private final AtomicInteger lastRequest = new AtomicInteger();
    private final Map<Integer, HttpURLConnection> running = new ConcurrentHashMap<>();

    ConnectService(UserAgentProxy proxy) {
        this.proxy = proxy;
    }

    public void setConnectListener(ConnectListener listener) {
        this.listener = listener;
    }

    public void setLocalIp(String ip) {
        proxy.userService.put("local_ip", ip);
    }

    public boolean setNetwork(boolean bEnable, NetworkType type) {
        proxy.link.setNetwork(bEnable, type);
        return true;
    }

    /**
     * hostname is the server list ("host:port" entries, as a JSON array or comma-separated). The
     * login runs in the background; its result goes to the ConnectListener. false when there is no
     * user, session or server to log in with.
     */
    public boolean loginToMessageServer(String nameMd5, String sessionId, String hostname, String language,
                                        String regionCode) {
        return proxy.link.login(nameMd5, sessionId, hostname, language, regionCode, true);
    }

    /** Like loginToMessageServer, but keeps a login of the same user and session that is going. */
    public boolean checkLoginToMessageServer(String nameMd5, String sessionId, String hostname, String language,
                                             String regionCode) {
        return proxy.link.login(nameMd5, sessionId, hostname, language, regionCode, false);
    }

    public boolean messageServerIsLogined() {
        return proxy.link.isLoggedIn();
    }

    public boolean logoutFromMessageServer() {
        return proxy.link.logout();
    }

    public boolean udpServerIsConnected() {
        return false;
    }

    public boolean enableUpnp(boolean enable) {
        return false;
    }

    public boolean httpPost(String url, Map<String, String> params, boolean sendSessionId, HttpListener listener,
                            int[] local_id) {
        return false;
    }

    public boolean httpGet(String url, Map<String, String> params, boolean sendSessionId, HttpListener listener,
                           int[] local_id) {
        return false;
    }

    public boolean httpDownload(String url, String file, Map<String, String> params, boolean sendSessionId,
                                HttpDownloadListener listener, int[] local_id) {
        return false;
    }

    /** Uploads file to url in the background; params are the request headers. local_id gets the request id. */
    public boolean httpUpload(String url, String file, String fieldName, Map<String, String> params,
                              boolean sendSessionId, HttpUploadListener listener, int[] local_id) {
        return upload(url, file, new File(file).getName(), fieldName, params, null, sendSessionId, listener, local_id);
    }

    /** Uploads file to headUrl + url with the given headers and form fields. */
    public boolean httpUploadResume(String headUrl, String url, String file, String fileName, String fieldName,
                                    Map<String, String> headers, Map<String, String> params,
                                    HttpUploadListener listener, int[] local_id) {
        return upload(headUrl + url, file, fileName, fieldName, headers, params, false, listener, local_id);
    }

    public boolean httpCancel(int request_id) {
        HttpURLConnection connection = running.remove(request_id);
        if (connection == null) {
            return false;
        }
        connection.disconnect();
        return true;
    }

    private boolean upload(String url, String path, String fileName, String fieldName, Map<String, String> headers,
                           Map<String, String> fields, boolean sendSessionId, HttpUploadListener listener,
                           int[] local_id) {
        File file = new File(path);
        if (url == null || listener == null || !file.isFile()) {
            return false;
        }
        int id = lastRequest.incrementAndGet();
        if (local_id != null && local_id.length > 0) {
            local_id[0] = id;
        }
        String session = sendSessionId ? proxy.userService.info.sessionId : null;
        Thread thread = new Thread(() -> uploadNow(id, url, file, fileName, fieldName, headers, fields, session,
                listener), "im-upload-" + id);
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void uploadNow(int id, String url, File file, String fileName, String fieldName,
                           Map<String, String> headers, Map<String, String> fields, String session,
                           HttpUploadListener listener) {
        String boundary = "----im" + System.nanoTime();
        StringBuilder head = new StringBuilder();
        if (fields != null) {
            for (Map.Entry<String, String> e : fields.entrySet()) {
                head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                        .append(e.getKey()).append("\"\r\n\r\n").append(e.getValue()).append("\r\n");
            }
        }
        head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
                .append(fieldName == null ? "file" : fieldName).append("\"; filename=\"").append(fileName)
                .append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
        byte[] start = head.toString().getBytes(StandardCharsets.UTF_8);
        byte[] end = ("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8);
        long total = file.length();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            running.put(id, connection);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    // The body's own type (with its boundary) and parts are set here.
                    if (e.getValue() != null && !e.getKey().equalsIgnoreCase("Content-Type")
                            && !e.getKey().equalsIgnoreCase("Content-Disposition")) {
                        connection.setRequestProperty(e.getKey(), e.getValue());
                    }
                }
            }
            if (session != null && connection.getRequestProperty("client-session") == null) {
                connection.setRequestProperty("client-session", session);
            }
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            connection.setFixedLengthStreamingMode(start.length + total + end.length);
            try (OutputStream out = connection.getOutputStream(); InputStream in = new FileInputStream(file)) {
                out.write(start);
                byte[] buffer = new byte[64 * 1024];
                long sent = 0;
                int n;
                while ((n = in.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                    sent += n;
                    listener.uploadProgress(0, total, sent, id);
                }
                out.write(end);
            }
            int code = connection.getResponseCode();
            InputStream answer = code / 100 == 2 ? connection.getInputStream() : connection.getErrorStream();
            String body = answer == null ? "" : read(answer);
            if (code / 100 == 2) {
                listener.success(0, body, id);
            } else {
                listener.error(-1, code, body, id);
            }
        } catch (IOException e) {
            listener.error(-1, 0, String.valueOf(e.getMessage()), id);
        } finally {
            running.remove(id);
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream input = in) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = input.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return bytes.toString("UTF-8");
        }
    }
}
