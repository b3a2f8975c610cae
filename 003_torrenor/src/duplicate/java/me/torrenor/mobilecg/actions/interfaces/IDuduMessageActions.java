/*
 * Declares the message-sending operations for the chat layer: plain and custom messages to one
 * target or to arrays of contacts, image, audio, GIF and video messages, status commands
 * (including in-call and group variants), image compression and upload, message sequence saving,
 * and sending a generic message under a message head. Some overloads hand back the built
 * DuduMessage while others return nothing, so callers that need the message object must use the
 * returning forms.
 */
package me.torrenor.mobilecg.actions.interfaces;

import com.solrofen.im.generic.MessageHead;

import me.torrenor.mobilecg.database.entity.BaseContact;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.database.entity.GenericMessage;
import me.torrenor.mobilecg.sdk.EmoticonHandler;
import me.torrenor.mobilecg.sdk.FileUploadHandler;

public interface IDuduMessageActions {
    void sendMessage(DuduMessage msg);

    void setMessageExtra(DuduMessage msg, int readState);

    /**
     * Unlike the void overload above, these two return a DuduMessage.
     */
    DuduMessage sendMessage(String customerService, DuduContact contact, String custom);

    DuduMessage sendMessage(String strContent, String target, String custom);

    /**
     * Returns a DuduMessage, whereas batchSendMessage below takes the same kinds of arguments and
     * returns nothing.
     */
    DuduMessage batchSendMessageToTarget(BaseContact[] to, DuduMessage duduMessage, String custom);

    void sendImageMessage(String[] path, String groupIdStr, boolean showTip, int type);

    void sendAudioMessage(String audioFile, String target, boolean showTip, int duration, int type);

    void sendGifMessage(EmoticonHandler.GifEmotionData gifData, String target, boolean showTip, int type);

    void sendJumpVideoMessage(String custom, String to, long fileSize, String videoPath, boolean showTip, int duration, boolean isVideo, int type, boolean isSnapchat);

    /**
     * Takes an already built jump message plus a version, the kind of DuduMessage that
     * buildJumpVideoMessage returns from the same video arguments.
     */
    void sendJumpVideoFile(DuduMessage jumpMessage, int version, boolean isSnapchat);

    DuduMessage buildJumpVideoMessage(String custom, String to, long fileSize, String videoPath, boolean showTip, int duration, boolean isVideo, int version, boolean isSnapchat);

    void processUnsendDuduMessages();

    void batchSendMessage(BaseContact[] destSet, DuduMessage duduMessage, String custom);

    void batchSendImageMessage(String[] pathArray, DuduContact[] recvs, boolean customView);

    void sendStatusCommand(String to,int commandType,int status,String custom);

    void sendStatusCommandInCall(String to,int commandType,int status,String custom);

    void sendGroupStatusCommand(String to, int commandType, int status, String custom);

    void sendStatusCommandStr(final String strContent, final String to);

    void sendStatusCommandByteArray(final String strContent, final byte[] to);

    void sendCommandStrInCall(final String sn, final String dest);

    void saveMessageSeq(DuduMessage msg, long seq);

    String compressImage(String inPath);

    /**
     * No result is returned; the outcome is reported through the supplied listener.
     */
    void uploadOriginImage(String inPath, boolean originImage, FileUploadHandler.UploadResultListener resultListener);

    void compressImagesAndSend(String[] inPath, DuduContact[] dest, DuduGroup[] destGroup);

    void sendGenericMessage(MessageHead messageHead, GenericMessage message);

}
