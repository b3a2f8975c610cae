/*
 * Declares the message-sending operations: text, image, audio, GIF, jump-video and generic
 * messages, batch sends to several contacts or groups, status commands, and helpers for image
 * compression, original-image upload and saving a sequence number. Status commands come in three
 * forms: int command type and status fields, a prepared string, or raw bytes. The first
 * sendMessage overload takes a ready DuduMessage and returns nothing, while the two text overloads
 * take a contact or a conversation id plus an account and return a DuduMessage. Jump video is
 * split between buildJumpVideoMessage, which returns a DuduMessage, and sendJumpVideoFile, which
 * accepts one.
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
    public void sendMessage(DuduMessage message);

    public void setMessageExtra(DuduMessage message, int type);

    public DuduMessage sendMessage(final String messageText, final DuduContact toContact, String account);

    public DuduMessage sendMessage(final String messageText, final String conversationId, String account);

    public DuduMessage batchSendMessageToTarget(final BaseContact[] contacts, final DuduMessage message, String account);

    public void sendImageMessage(final String[] filePaths, String cId, boolean showProgress, int width);
    public void sendAudioMessage(String fileUrl, final String cId, boolean isGroov, int duration, int width);

    //发送表情
    public void sendGifMessage(final EmoticonHandler.GifEmotionData emotion, String contactId, boolean isGroup, int messageType);
    //发送视频
    public void sendJumpVideoMessage(String videoUrl, String vidieoCoverUrl, long videoSize,
                                     String id, boolean flow, int duration, boolean sound, int age, boolean status);
    public void sendJumpVideoFile(DuduMessage message, int width, boolean showProgress);
    /**
     * Takes the same parameters as sendJumpVideoMessage but returns a DuduMessage, which is the
     * type sendJumpVideoFile accepts.
     */
    public DuduMessage buildJumpVideoMessage(String videoUrl, String vidieoCoverUrl, long videoSize,
                                              String id, boolean flow, int duration, boolean sound, int age, boolean status);

    public void processUnsendDuduMessages();
    public void batchSendMessage(BaseContact[] mContacts, DuduMessage originalMessage, String msgText);
    public void batchSendImageMessage(final String[] filePaths, final DuduContact[] mContacts, boolean isGroupChat);

    // status commands
    public void sendStatusCommand(String to, int commandType, int status, String additionalMessage);

    /**
     * Has the same parameters as sendStatusCommand, and sendGroupStatusCommand below shares this
     * signature too, so callers must pick the variant by name alone.
     */
    public void sendStatusCommandInCall(String to, int commandType, int status, String additionalMessage);
    public void sendGroupStatusCommand(String to, int commandType, int status, String additionalMessage);

    /**
     * Takes the command as a prepared string instead of int fields; the method after it takes the
     * same command as raw bytes.
     */
    public void sendStatusCommandStr(String to, String statusCommand);

    public void sendStatusCommandByteArray(String to, byte[] statusCommand);

    public void sendCommandStrInCall(String to, String statusCommand);

    public void saveMessageSeq(DuduMessage message, long seq);

    public String compressImage(String uri);

    /**
     * Returns void, so the UploadResultListener argument is the only channel this signature offers
     * for reporting the upload result.
     */
    public void uploadOriginImage(String messageId, boolean delayed, FileUploadHandler.UploadResultListener handler);

    void compressImagesAndSend(String[] filePaths, DuduContact[] mContacts, DuduGroup[] groups);

    public void sendGenericMessage(MessageHead head, GenericMessage genericMessage);

    void sendTextMessage(String text, String contactId, boolean isGroup, int level);
}
