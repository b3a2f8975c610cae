/*
 * Declares block-wise file sending: each upload call carries an upload id, a block index, a
 * last-block flag and a retry count, and blocks are removed per message id.
 */
package me.torrenor.mobilecg.actions.interfaces;

import me.torrenor.mobilecg.database.entity.DuduMessage;

public interface IFileSendManager {
    public void addMessage(DuduMessage message);

    public void uploadFileBlock(String fileUploadId, byte[] dataBlock, int fileUploadIndex,
            boolean lastBlockFlag, int retryCount);

    public void removeFileBlock(String messageId);

}
