// Stand-in for the IM client library com.solrofen.im (outside code, not available here):
// chat messages arriving from other users (or groups) through the relay, and what became of the
// messages this client sent.
package com.solrofen.im;

public interface MessageListener {
    void contactReceive(long uuid, String nameMd5, boolean hasDecrypted, String cardNameMd5, long timestamp, String msg_uuid);

    void forwardReceive(long uuid, String nameMd5, boolean hasDecrypted, byte[] data, long timestamp, String msg_uuid);

    void groupMessageReceive(long uuid, String groupId, String nameMd5, String content, long timestamp, String msg_uuid, int extraType);

    void groupImageReceive(long uuid, String groupId, String nameMd5, String url, long timestamp, String msg_uuid, int extraType);

    void userMessageReceive(long uuid, String nameMd5, boolean hasDecrypted, String content, long timestamp, String msg_uuid);

    void imageReceive(long uuid, String nameMd5, boolean hasDecrypted, String content, long timestamp, String msg_uuid);

    void messageResponse(String msg_uuid, long uuid, MessageStatus status, long timestamp);

    void videoMessageReceive(long uuid, String nameMd5, boolean hasDecrypted, String extraData, String snapUrl,
                             String videoUrl, long timestamp, String msg_uuid);

    void groupVideoMessageReceive(long uuid, String groupId, String nameMd5, String extraData, String snapUrl,
                                  String videoUrl, long timestamp, String msg_uuid, int extraType);

    void audioMessageReceive(long uuid, String nameMd5, boolean hasDecrypted, String url, long timestamp, String msg_uuid);

    void groupAudioMessageReceive(long uuid, String groupId, String nameMd5, String url, long timestamp, String msg_uuid, int extraType);
}
