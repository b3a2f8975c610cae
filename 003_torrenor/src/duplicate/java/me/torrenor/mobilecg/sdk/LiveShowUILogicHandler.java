/*
 * Host callbacks for starting or playing a live show in a chat room.
 */
package me.torrenor.mobilecg.sdk;

public interface LiveShowUILogicHandler {
    void startLiveShow(String chatRoomId, int orientation);

    void playLiveShow(String chatRoomId);
}
