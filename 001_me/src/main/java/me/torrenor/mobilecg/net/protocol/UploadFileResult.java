package me.torrenor.mobilecg.net.protocol;

import me.torrenor.mobilecg.KeepAll;

/**
 * Answer of the one-part file upload (INetHandler.upload without a listener).
 */
@KeepAll
public class UploadFileResult extends BaseResult {
}
