/*
 * Declares live video and chat room operations: creating rooms and live videos, opening, paged
 * listing, room info and audiences, joining and leaving, sending generic messages, hanging up, and
 * line-micro requests.
 */
package me.torrenor.mobilecg.actions.interfaces;

import java.util.List;

import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.net.protocol.AudienceInfo;
import me.torrenor.mobilecg.net.protocol.ChatRoomInfo;
import me.torrenor.mobilecg.net.protocol.LiveVideoInfo;
import me.torrenor.mobilecg.net.protocol.LiveVideoItemSimpleInfo;

public interface ILiveVideoActions {
    public String createChatRoom();

    public LiveVideoInfo createLiveVideo(String title);

    public boolean openLiveVideo(int timesParam, String chatRoomId);

    /**
     * The pageNumber argument selects one page of LiveVideoItemSimpleInfo entries.
     */
    public List<LiveVideoItemSimpleInfo> getLiveVideoList(int pageNumber);

    public ChatRoomInfo getChatRoomInfo(final String chatRoomId);

    public AudienceInfo[] getChatRoomAudiences(String roomId);

    public void joinChatRoom(final String chatRoomId);

    public void exitChatRoom(String chatRoomId);

    public boolean joinLiveRoom(String liveId);

    public void sendMessage(GenericMessage genericMessage, String liveId);

    /**
     * Unlike the other methods here, the sender is given as a raw byte array rather than a string
     * id.
     */
    public void liveHangup(String liveId, byte[] from);
    public void requestLineMicro();
    public boolean startLineMicro(final String roomId, final String lineUpUserId);
    public void exitLineLiving();
    public void sendExitLineMsg();
    public void hangupOneLine(String roomId, String lineUpId, int lineNumber);

    /**
     * Takes the chat room id, while initJoinChatRoomByFib below takes no arguments.
     */
    public void joinChatRoomByFib(String chatRoomId);

    public void initJoinChatRoomByFib();
}
