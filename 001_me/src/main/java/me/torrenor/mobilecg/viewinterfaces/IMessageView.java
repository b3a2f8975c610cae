/*
 * Declares methods that deliver sent, batch-sent and extra-updated messages, plus an
 * image-compression flag, to an implementing view.
 */
package me.torrenor.mobilecg.viewinterfaces;

import me.torrenor.mobilecg.database.entity.DuduMessage;

public interface IMessageView {

    void batchSendMessageResponse(DuduMessage message, String destDuduId, String path, Runnable done);

    void sendMessageResponse(DuduMessage message);

    void setMessageExtraResp(DuduMessage message);

    void compressImagesResp(boolean other);

}
