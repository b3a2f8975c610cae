/*
 * Queues outgoing file-bearing messages, uploads their local attachments and then hands each
 * message, rewritten with remote URLs, to the message sender. It also streams files to the server
 * in numbered blocks while they are still being produced. addMessage appends to messagePool and
 * starts doFileSend only when isSending is false; the send paths end in sendNext, which starts the
 * next queued message or clears isSending. Block uploads are kept as missions in fileUploadBlocks
 * and sent one block at a time on a network thread, with uploadNextBlock choosing the next pending
 * block. When a file's last block succeeds, its URL goes into fileUploaded and any message parked
 * on that mission is fed back through addMessage; the singleton must come from getInstance_ or
 * newInstance_ so that init_ wires the collaborators first.
 */
package me.torrenor.mobilecg.actions;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.galvanix.proxy.JsonProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.HashMap;

import me.torrenor.mobilecg.actions.interfaces.IFileSendManager;
import me.torrenor.mobilecg.actions.interfaces.IMessageSendActions;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.model.ImageMsgBody;
import me.torrenor.mobilecg.model.KeyValuePair;
import me.torrenor.mobilecg.model.UserDefineMsgData;
import me.torrenor.mobilecg.model.VideoMessageData;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.net.protocol.BlockUploadResult;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.sdk.FileUploadHandler;
import me.torrenor.mobilecg.sdk.defaults.DefaultFileUploadHandler;
import me.torrenor.mobilecg.util.BackgroundExecutor;
import me.torrenor.mobilecg.util.CommonCallback;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.JsonUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IFile;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.IJsonUtils;

/**
 * Singleton; the package-visible collaborator fields are assigned in init_ and are null until it
 * has run.
 */
public class FileSendManager implements IFileSendManager {
    Context context;
    IDBHandler dbHandler;
    IEventSender eventSender;
    IFile fileUtils;
    IImageUtils imageUtils;
    IJsonUtils jsonUtils;
    IFileHandler fileHandler;
    INetHandler netHandler;
    IMessageSendActions messageSendActions;
    IConfig config;

    /**
     * Consecutive failed attempts allowed for one block; a nonzero server result code sets
     * errorTime straight to this value, so the next increment stops the mission at once.
     */
    private static final int MAX_ERROR = 10;
    /**
     * True while a message taken from messagePool is being processed; read and written under this
     * object's monitor through the synchronized addMessage and sendNext.
     */
    private boolean isSending = false;
    /**
     * FIFO of messages waiting for the current one to finish: appended at the tail, taken from the
     * head.
     */
    private Deque<DuduMessage> messagePool = new LinkedList<>();
    /**
     * Maps a local path to its remote URL, plus a thumbnail entry under path + ".#thumb#". Entries
     * are kept for the life of the manager, so a path uploaded once is not uploaded again.
     */
    private Map<String, String> fileUploaded = new HashMap<>();


    /**
     * Shared counter for mission ids, starting at a random value from 0 to 99; for example, if it
     * starts at 42, the first mission gets "42" and the next "43".
     */
    private static int MISSION_ID = new Random().nextInt(100);

    /**
     * One file being uploaded in blocks: its pending blocks, the server's uploadId once known, and
     * a message waiting for the final URL.
     */
    class FileBlockUploadMission {
        private String fileName;
        private String uploadId;
        private DuduMessage message;
        private List<FileBlock> blocks = new ArrayList<>();

        /**
         * errorTime counts consecutive failures and is reset to 0 after each success; once running
         * is false, uploadNextBlock skips the mission and addMessage no longer parks messages on
         * it.
         */
        private int errorTime = 0;
        private boolean running = true;
        private String missionId;
        /**
         * missionSize is the total bytes added and appears only in logging; blockId is the highest
         * block index seen and is sent along with the last block.
         */
        private int missionSize = 0;
        private int blockId;

        public FileBlockUploadMission(String fileName) {
            this.fileName = fileName;
            // missionId is fixed at creation and sent with every block of this file, so the server
            // can group the blocks.
            this.missionId = String.valueOf(MISSION_ID++);
        }

        /**
         * Appends in arrival order, not index order, and uploadNextBlock takes get(0), so blocks
         * go out in arrival order; blockId keeps the maximum, so out-of-order arrival still
         * reports the largest index.
         */
        public synchronized FileBlock addBlock(byte[] data, boolean last, int index) {
            FileBlock block = new FileBlock(index, data, last);
            blocks.add(block);
            this.missionSize += data.length;
            if (index > blockId) {
                blockId = index;
            }
            return block;
        }

        public String getFileName() {
            return fileName;
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public String getUploadId() {
            return uploadId;
        }

        public void setUploadId(String uploadId) {
            this.uploadId = uploadId;
        }

        public List<FileBlock> getBlocks() {
            return blocks;
        }

        /**
         * Removes the uploaded block by reference, since FileBlock does not override equals.
         */
        public void blockOver(FileBlock block) {
            blocks.remove(block);
        }
    }

    /**
     * One chunk of a file with its index and a flag marking the file's final chunk; data is the
     * private copy made in uploadFileBlock.
     */
    public class FileBlock {
        private byte[] data;
        private boolean last = false;
        private int id;

        public FileBlock(int id, byte[] data, boolean isLast) {
            this.data = data;
            this.last = isLast;
            this.id = id;
        }

        public byte[] getData() {
            return data;
        }

        public int getId() {
            return id;
        }
    }

    /**
     * Active missions in creation order; the list also serves as the lock for mission state,
     * blockUploading, and the writes to fileUploaded made by the block path.
     */
    private List<FileBlockUploadMission> fileUploadBlocks = new ArrayList<>();
    /**
     * True while a chain of network tasks is working through blocks, so at most one block upload
     * runs at a time.
     */
    private boolean blockUploading = false;
    private Context context_;
    private static FileSendManager instance_;

    /**
     * Keeps the application context, so the long-lived singleton holds no reference to the
     * caller's component.
     */
    private FileSendManager(Context context) {
        this.context_ = context.getApplicationContext();
    }

    /**
     * Synchronized lazy creation: the null check and init_ run under the class lock, so init_ runs
     * once.
     */
    public static synchronized FileSendManager newInstance_(Context context) {
        if (instance_ == null) {
            instance_ = new FileSendManager(context.getApplicationContext());
            instance_.init_();
        }
        return instance_;
    }

    /**
     * Resolves each collaborator's singleton; the fields must be set before any upload or send
     * method runs.
     */
    private void init_() {
        context = context_;
        eventSender = EventSender.getInstance_();
        jsonUtils = JsonUtils.getInstance_();
        fileHandler = FileHandler.getInstance_(context_);
        netHandler = NetHandler.getInstance_(context_);
        // 网络请求包装为可重试的代理
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
        imageUtils = ImageUtils.getInstance_(context_);
        fileUtils = FileUtils.getInstance_(context_);
        messageSendActions = MessageSendActions.getInstance_(context_, this);
        dbHandler = DBHandler.getInstance_(context_);
        config = ConfigHandler.getInstance_(context);
    }

    /**
     * Unsynchronized fast path; when the instance is still null, it falls back to the synchronized
     * newInstance_, which checks again.
     */
    public static FileSendManager getInstance_(Context context) {
        if (instance_ == null) {
            return newInstance_(context);
        }
        return instance_;
    }

    /**
     * Acts only when the SDK's upload handler is the default one. It copies the first dataLen
     * bytes so the caller can reuse buf; for example, an 8192-byte buffer with dataLen 3000 yields
     * a 3000-byte block.
     */
    @Override
    public void uploadFileBlock(final String fileName, final byte[] buf,
                                final int dataLen, final boolean isLast, final int index) {
        FileUploadHandler fileUploadHandler = CGSDKClientImpl.getInternalInstance().getFileUploadHandler();
        //只处理默认实现
        if (fileUploadHandler instanceof DefaultFileUploadHandler) {
            byte[] data = new byte[dataLen];
            System.arraycopy(buf, 0, data, 0, dataLen);
            addNewFileBlock(fileName, data, isLast, index);
        }
    }

    /**
     * Drops the mission and asks the server to cancel on a network thread; its pending blocks and
     * any parked message are discarded with it, and a later retry of its block finds no mission
     * and moves on.
     */
    @Override
    public void removeFileBlock(final String fileName) {
        synchronized (fileUploadBlocks) {
            FileBlockUploadMission mission = getMissionByFile(fileName);
            if (mission != null) {
                Utils.debugFormat("BlockUpload cancel mission:%s ", mission.getUploadId());
                deleteMissionFromServer(mission);
                fileUploadBlocks.remove(mission);
            }
        }
    }

    void deleteMissionFromServer(final FileBlockUploadMission mission) {
        BackgroundExecutor.execute(() -> {
            deleteMissionFromServer_(mission);
        }, BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * The server can only be asked to cancel once a successful block has returned an uploadId.
     */
    void deleteMissionFromServer_(final FileBlockUploadMission mission) {
        if (!TextUtils.isEmpty(mission.uploadId)) {
            netHandler.cancelBlockUpload(mission.uploadId);
        }
    }

    /**
     * The first block for a fileName creates its mission. The upload chain is started only when
     * none is running; otherwise the block waits until uploadNextBlock reaches it.
     */
    private void addNewFileBlock(final String fileName, final byte[] data, final boolean last, final int id) {
        Utils.debugFormat("BlockUpload addFileUpload file:%s id:%d,len:%d", fileName, id, data.length);
        synchronized (fileUploadBlocks) {
            FileBlockUploadMission mission = getMissionByFile(fileName);
            if (mission == null) {
                mission = new FileBlockUploadMission(fileName);
                fileUploadBlocks.add(mission);
            }
            FileBlock block = mission.addBlock(data, last, id);
            if (blockUploading == false) {
                Utils.debugFormat("BlockUpload not uploading,direct upload");
                blockUploading = true;
                // blockUploading is set under the lock before the task is queued, so a concurrent
                // call cannot start a second chain.
                doBlockupload(fileName, block);
            }
        }
    }

    void doBlockupload(final String fileName, final FileBlock block) {
        BackgroundExecutor.execute(() -> {
            doBlockupload_(fileName, block);
        }, BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Runs on a network thread. The mission is looked up again because removeFileBlock or
     * completion of the last block may have removed it, and the network call runs outside the lock
     * so new blocks can still be added meanwhile.
     */
    void doBlockupload_(final String fileName, final FileBlock block) {
        FileBlockUploadMission mission;
        synchronized (fileUploadBlocks) {
            mission = getMissionByFile(fileName);
        }
        if (mission == null) {
            uploadNextBlock();
            return;
        }
        Utils.debugFormat("BlockUpload do upload file:%s id:%d,uploadId:%s", fileName, block.getId(), mission.getUploadId());
        final boolean uploadSucessed = uploadBlock(mission, block);
        if (uploadSucessed) {
            Utils.debugFormat("BlockUpload upload successed.");
            if (mission != null) {
                mission.errorTime = 0;
                synchronized (fileUploadBlocks) {
                    // Removed under the list lock because addNewFileBlock appends to this
                    // mission's blocks from other threads.
                    mission.blockOver(block);
                }
            }
            uploadNextBlock();
        } else {
            // A null result adds one failure per attempt, so a block is tried 10 times, one second
            // apart, before the mission stops; after a server rejection errorTime is already 10,
            // and the increment to 11 stops it immediately.
            if (++mission.errorTime >= MAX_ERROR) {
                Utils.debugFormat("BlockUpload upload exceed max error.");
                // The stopped mission stays in fileUploadBlocks with its remaining blocks, but no
                // further blocks of it are uploaded.
                mission.running = false;
                if (mission.message != null) {
                    //先更新状态
                    sendTimeOutBroadcast(mission.message);
                }
                uploadNextBlock();
            } else {
                Utils.debugFormat("BlockUpload upload failed, reupload");
                // Retries the same block on the same chain, so blockUploading stays true.
                delayRetryUploadBlock(fileName, block);
            }
        }

    }

    /**
     * Re-runs doBlockupload_ after a 1000 ms delay on the network executor.
     */
    void delayRetryUploadBlock(final String fileName, final FileBlock block) {
        BackgroundExecutor.execute(() -> {
            doBlockupload_(fileName, block);
        }, 1000, BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * Returns the text after the last dot, so "clip.mp4" gives "mp4"; a name without any dot gives
     * "tmp".
     */
    private String getFileExtend(String fileName) {
        if (fileName.indexOf('.') < 0) {
            return "tmp";
        } else {
            return fileName.substring(fileName.lastIndexOf('.') + 1);
        }
    }


    /**
     * Sends the uploadId (null before the server has assigned one), the block index, the highest
     * index for the last block or -1 for any other, the extension and missionId; returns true only
     * for result code 0.
     */
    private boolean uploadBlock(FileBlockUploadMission mission, FileBlock block) {
        BlockUploadResult result = netHandler.uploadFileBlock(mission.getUploadId(),
                block.data, block.id, block.last ? mission.blockId : -1,
                getFileExtend(mission.fileName), mission.missionId);
        if (result != null && result.getResultCode() == 0) {
            if (!TextUtils.isEmpty(result.getUploadId())) {
                // The server's uploadId is kept and passed with later blocks of this file, and by
                // deleteMissionFromServer_.
                mission.setUploadId(result.getUploadId());
            }
            if (block.last) {
                Utils.debugFormat("BlockUpload upload over:%s,size:%d", result.getFileUrl(), mission.missionSize);
                DuduMessage parked;
                synchronized (fileUploadBlocks) {
                    // After the last block the mission is removed, so a later addMessage for this
                    // path finds no mission and takes the URL from fileUploaded instead.
                    fileUploadBlocks.remove(mission);
                    if (!TextUtils.isEmpty(result.getFileUrl())) {
                        fileUploaded.put(mission.fileName, result.getFileUrl());
                    }
                    parked = mission.message;
                }
                // The lock is released before re-adding, keeping the same lock order as
                // addMessage: this object first, then fileUploadBlocks.
                if (parked != null) {
                    addMessage(parked);
                }
            }
            return true;
        }
        // A null result means no answer and stays retryable; a nonzero code is treated as final.
        if (result != null && result.getResultCode() != 0) {
            //设置失败状态
            mission.errorTime = MAX_ERROR;
            Utils.debugFormat("BlockUpload upload fail %d:%s.",
                    result.getResultCode(), result.getResultMsg());
        }
        return false;
    }

    /**
     * Scans missions in creation order and picks the first pending block of the first running
     * mission that has one, so one file's blocks drain before the next file's. Clearing
     * blockUploading under the same lock as addNewFileBlock means a block added after this scan
     * starts a new chain.
     */
    private void uploadNextBlock() {
        Utils.debugFormat("BlockUpload upload next block.");
        synchronized (fileUploadBlocks) {
            for (FileBlockUploadMission mission : fileUploadBlocks) {
                if (mission.getBlocks().size() > 0 && mission.running) {
                    doBlockupload(mission.fileName, mission.getBlocks().get(0));
                    return;
                }
            }
            Utils.debugFormat("BlockUpload not data,stop.");
            blockUploading = false;
        }
    }

    /**
     * Dispatches on msgType: video_sm uses the three-step upload, user_defined uploads its file
     * pairs, picurl and audio_sm first check whether they are already remote, and any other type
     * whose msgRaw starts with "http" is sent without uploading.
     */
    private void doFileSend(DuduMessage message) {
        Utils.debug("debug:fileSend " + message.getMsgRaw());
        if (message.getMsgType().equals("video_sm")) {
            uploadVideoAndImage(message);
        } else if (TextUtils.equals(message.getMsgType(), "user_defined")) {
            uploadUserDefinedMessage(message);
        } else {
            Utils.debug("doFileSend : " + message.getMsgRaw());
            boolean needUpload = true;
            if (TextUtils.equals(message.getMsgType(), "picurl")) {
                needUpload = uploadImage(message);
            } else if (TextUtils.equals(message.getMsgType(), "audio_sm")) {
                needUpload = uploadAudioMessage(message);
            } else if (message.getMsgRaw().startsWith("http")) {
                needUpload = false;
            }
            if (needUpload) {
                uploadFile(message);
            } else {
                //  当url已http开头时，不需要在上传,直接发送文件消息
                sendHttpFileMessage(message);
            }
        }
    }

    /**
     * Returns true, meaning upload needed, when fileUrl is null or local; for example
     * "/sdcard/a.amr" gives true and an http URL gives false.
     */
    private boolean uploadAudioMessage(DuduMessage message) {
        //  当音频字段的值已http开头时，不需要在上传,直接发送文件消息
        String fileName = message.getFileUrl();
        if (fileName == null || !fileName.startsWith("http")) {
            return true;
        }
        return false;
    }

    /**
     * Uploads only the first file pair whose value is not http and returns. On success,
     * onFileSendSucc stores the URL and doFileSend runs again, so a message with two local files
     * takes two upload rounds and is sent on the third pass.
     */
    private void uploadUserDefinedMessage(DuduMessage message) {
        UserDefineMsgData msgData = JsonProxy.fromJson(message.getMsgRaw(), UserDefineMsgData.class);
        if (msgData != null) {
            List<KeyValuePair> files = msgData.getFiles();
            if (files != null) {
                for (final KeyValuePair file : files) {
                    String value = file.getValue();
                    if (!value.startsWith("http")) {
                        uploadFile(message, file);
                        return;
                    }
                }
            }
        }
        messageSendActions.sendMessage(message);
        sendNext();
    }

    /**
     * Returns false (no upload) only when msgRaw parses as an image body and checkIfNetUrl reports
     * it as remote.
     */
    private boolean uploadImage(DuduMessage message) {
        //如果是已经上传过的，不需要在上传,直接发送文件消息
        ImageMsgBody imageMsgBody = JsonProxy.fromJson(message.getMsgRaw(), ImageMsgBody.class);
        if (imageMsgBody != null && imageMsgBody.checkIfNetUrl()) {
            return false;
        }
        return true;
    }

    /**
     * A path already in fileUploaded reuses its URL without a network call; on failure, reUpload
     * restarts the whole message.
     */
    private void uploadFile(final DuduMessage message, final KeyValuePair file) {
        final String localPath = file.getValue();
        String url = fileUploaded.get(localPath);
        if (url != null) {
            file.setValue(url);
            onFileSendSucc(message, file);
            doFileSend(message);
        } else {
            FileUploadHandler fileUploadHandler = CGSDKClientImpl.getInternalInstance().getFileUploadHandler();
            if (fileUploadHandler != null) {
                fileUploadHandler.uploadFile(localPath, false, new FileUploadHandler.UploadResultListener() {
                    @Override
                    public void onUploadSuccess(String fileUrl, String thumbUrl) {
                        Utils.debug("debug:fileSend success");
                        fileUploaded.put(localPath, fileUrl);
                        file.setValue(fileUrl);
                        onFileSendSucc(message, file);
                        doFileSend(message);
                    }

                    @Override
                    public void onUploadFail() {
                        Utils.debug("debug:fileSend error... reupload");
                        reUpload(message);
                    }

                    @Override
                    public void onProgress(int progress) {
                        onUploadProgress(progress, message);
                    }
                });
            } else {
                Utils.debug("debug:fileSend error,fail");
                sendTimeOutBroadcast(message);
                sendNext();
            }
        }
    }

    /**
     * The file pair came from a separate parse, so changing it does not touch the message. This
     * re-parses msgRaw, copies the new value into the pair with the same key (the first match
     * only), then writes the JSON back and persists it, so the next doFileSend pass sees that file
     * as remote.
     */
    private void onFileSendSucc(DuduMessage message, final KeyValuePair file) {
        UserDefineMsgData msgData = JsonProxy.fromJson(message.getMsgRaw(), UserDefineMsgData.class);
        if (msgData != null) {
            List<KeyValuePair> files = msgData.getFiles();
            if (files != null) {
                for (KeyValuePair pair : files) {
                    if (TextUtils.equals(pair.getKey(), file.getKey())) {
                        pair.setValue(file.getValue());
                        break;
                    }
                }
            }
            message.setMsgRaw(JsonProxy.toJson(msgData));
            dbHandler.updateDuduMessage(message);
        }
    }

    /**
     * Handles picurl, audio_sm and plain file messages by their getFileUrl path. Only picurl
     * uploads as an image, and its thumbnail URL is cached under the path plus ".#thumb#" so a
     * resend reuses both URLs.
     */
    private void uploadFile(final DuduMessage message) {
        final String filePathTmp = message.getFileUrl();
        final String filePath = filePathTmp;
        final String url = fileUploaded.get(filePath);
        final String thumbUrl = fileUploaded.get(filePath + ".#thumb#");
        if (url != null) {
            Utils.debug("debug:fileSend uploaded in mem");
            onFileSendSucc(url, thumbUrl, message);
        } else {
            FileUploadHandler fileUploadHandler = CGSDKClientImpl.getInternalInstance().getFileUploadHandler();
            if (fileUploadHandler != null) {
                boolean isImage = TextUtils.equals(message.getMsgType(), "picurl");
                fileUploadHandler.uploadFile(filePath, isImage, new FileUploadHandler.UploadResultListener() {
                    @Override
                    public void onUploadSuccess(String fileUrl, String thumbUrl) {
                        Utils.debug("debug:fileSend success");
                        fileUploaded.put(filePath, fileUrl);
                        fileUploaded.put(filePath + ".#thumb#", thumbUrl);
                        onFileSendSucc(fileUrl, thumbUrl, message);
                    }

                    @Override
                    public void onUploadFail() {
                        Utils.debug("debug:fileSend error... reupload");
                        reUpload(message);
                    }

                    @Override
                    public void onProgress(int progress) {
                        onUploadProgress(progress, message);
                    }
                });
            } else {
                Utils.debug("debug:fileSend error,fail");
                sendTimeOutBroadcast(message);
                sendNext();
            }
        }
    }

    /**
     * Rewrites and sends the message, broadcasts its state, then advances the queue.
     */
    private void onFileSendSucc(String url, String thumbUrl, DuduMessage message) {
        Utils.debug("debug:fileSend send success" + url);
        sendUrlMessage(message, url, thumbUrl);
        sendProgressBroadcast(message);
        sendNext();
    }

    /**
     * Runs on the IO executor: marks the message in progress (-1) at 100%, persists it, sends it,
     * broadcasts, then advances the queue.
     */
    private void sendHttpFileMessage(final DuduMessage message) {
        BackgroundExecutor.execute(() -> {
            Utils.debug("debug:sendHttpFileMessage " + message.getMsgRaw());
            message.setMsgStatus(-1);
            message.setProgress(100);
            dbHandler.updateDuduMessage(message);
            messageSendActions.sendMessage(message);
            sendProgressBroadcast(message);
            sendNext();
        }, BackgroundExecutor.ThreadType.IO);

    }

    /**
     * Uploads in sequence the image in file2Url, the video in fileUrl and the audio path from the
     * video's extra data. Each success stores its URL through the setter before the next step; any
     * failure marks the message failed, and after all three succeed it is sent.
     */
    void uploadVideoAndImage(DuduMessage message) {
        BackgroundExecutor.execute(() -> {
            uploadVideoAndImage_(message);
        }, BackgroundExecutor.ThreadType.NETWORK);
    }

    void uploadVideoAndImage_(final DuduMessage message) {
        // Parsed once before the uploads start; only its audio path is read later.
        final VideoMessageData videoData = JsonProxy.fromJson(message.getMsgRaw(), VideoMessageData.class);
        String file2Url = message.getFile2Url();
        uploadFile(file2Url, IFileHandler.CacheDir.IMAGE, message::setFile2Url, new FileUploadHandler.UploadResultListenerAdapter() {
            @Override
            public void onUploadSuccess(String fileUrl, String thumbUrl) {
                uploadFile(message.getFileUrl(), IFileHandler.CacheDir.VIDEO, message::setFileUrl, new FileUploadHandler.UploadResultListenerAdapter() {
                    @Override
                    public void onUploadSuccess(String fileUrl, String thumbUrl) {
                        uploadFile(videoData.getExtra().getAudioUrl(), IFileHandler.CacheDir.AUDIO, message::setFile3Url, new FileUploadHandler.UploadResultListenerAdapter() {
                            @Override
                            public void onUploadSuccess(String fileUrl, String thumbUrl) {
                                sendVideoUrlMessage(message);
                                sendNext();
                            }

                            @Override
                            public void onUploadFail() {
                                messageSendFail(message);
                                sendNext();
                            }
                        });
                    }

                    @Override
                    public void onUploadFail() {
                        messageSendFail(message);
                        sendNext();
                    }
                });
            }

            @Override
            public void onUploadFail() {
                messageSendFail(message);
                sendNext();
            }
        });
    }

    /**
     * Status 4 is persisted and broadcast for progress; unlike sendTimeOutBroadcast, no
     * status-change event or SDK notification is sent.
     */
    private void messageSendFail(final DuduMessage message) {
        message.setMsgStatus(4);
        dbHandler.updateDuduMessage(message);
        sendProgressBroadcast(message);
    }

    /**
     * A path already starting with "http" reports success at once with a null thumbnail and skips
     * ifSuccess, since the field already holds a URL. After an upload, the local file is passed to
     * renameFile with a cache path derived from the URL for the target kind, then the setter runs,
     * then the listener.
     */
    private void uploadFile(String file, final IFileHandler.CacheDir targetCacheDir, final CommonCallback<String> ifSuccess, final FileUploadHandler.UploadResultListener listener) {
        if (file.startsWith("http")) {
            if (listener != null)
                listener.onUploadSuccess(file, null);
            return;
        }
        FileUploadHandler fileUploadHandler = CGSDKClientImpl.getInternalInstance().getFileUploadHandler();
        if (fileUploadHandler != null) {
            fileUploadHandler.uploadFile(file, false, new FileUploadHandler.UploadResultListenerAdapter() {
                @Override
                public void onUploadSuccess(String fileUrl, String thumbUrl) {
                    String cacheFile = null;
                    if (targetCacheDir == IFileHandler.CacheDir.VIDEO) {
                        cacheFile = fileHandler.getLocalVideoFilePath(fileUrl);
                    } else if (targetCacheDir == IFileHandler.CacheDir.IMAGE) {
                        cacheFile = imageUtils.getFrescoImageCacheFileName(fileUrl);
                    } else if (targetCacheDir == IFileHandler.CacheDir.AUDIO) {
                        cacheFile = fileHandler.getLocalAudioFilePath(fileUrl);
                    }
                    if (cacheFile != null) {
                        fileUtils.renameFile(file, cacheFile);
                    }
                    ifSuccess.callback(fileUrl);
                    if (listener != null) {
                        listener.onUploadSuccess(fileUrl, thumbUrl);
                    }
                }

                @Override
                public void onUploadFail() {
                    if (listener != null) {
                        listener.onUploadFail();
                    }
                }

            });
        }
    }

    /**
     * Progress is set and broadcast with status -1, the in-progress value also used by
     * sendHttpFileMessage, but it is not persisted here.
     */
    private void onUploadProgress(int progress, DuduMessage message) {
        Utils.debug("onUploadProgress : " + progress + ", " + message.getMsgType());
        message.setProgress(progress);
        message.setMsgStatus(-1);
        sendProgressBroadcast(message);
    }

    /**
     * A message to the user's own uid, or to a local contact, gets status 1 without being sent;
     * the local-contact case also fires a status event and a success broadcast. Any other message
     * goes to messageSendActions, and the message is persisted in every case.
     */
    private void sendVideoUrlMessage(DuduMessage message) {
        Utils.debug("UploadVideo: sendVideoUrlMessage");
        DuduContact contact = dbHandler.getDuduContact(message.getConversationId());
        if (message.getConversationId().equals(config.getUid())) {
            message.setMsgStatus(1);
        } else if (null != contact && contact.isLocal()) {
            //本地联系人，直接标记为已发送
            message.setMsgStatus(1);
            eventSender.sendMsgStatusChangeEvent(message.getMsgUUID(), message.getMsgId(), message);

            // 通知视频上传结果
            broadcastUploadVideoResult(message, true);
        } else {
            messageSendActions.sendMessage(message);
        }
        dbHandler.updateDuduMessage(message);
    }

    /**
     * Local broadcast carrying the message and a success flag; sendTimeOutBroadcast also sends it
     * with false for every failed message type, not only video.
     */
    private void broadcastUploadVideoResult(DuduMessage message, boolean isSucc) {
        Utils.debug("UploadVideo: broadcastUploadVideoResult");
        Intent intent = new Intent("me.torrenor.open_video_upload_result");
        intent.putExtra("message", message);
        intent.putExtra("is_succ", isSucc);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * For picurl, copies the original local image to the image-cache names of both new URLs so
     * they can be shown without downloading, then replaces msgRaw with a body holding both URLs.
     * audio_sm stores the URL in fileUrl, and other types make the URL the whole msgRaw, before
     * the message is persisted and sent.
     */
    protected void sendUrlMessage(DuduMessage message, String fileUrl, String thumbUrl) {
        Utils.debugFormat("debug:fileSend upload file_url: %s thumbUrl: %s", fileUrl, thumbUrl);
        String type = message.getMsgType();
        if ("picurl".equals(type)) {
            ImageMsgBody imageMsgBodyOld = JsonProxy.fromJson(message.getMsgRaw(), ImageMsgBody.class);
            if (imageMsgBodyOld != null) {
                String pathOld = imageMsgBodyOld.getOriginUrl();
                String pathThumbNew = imageUtils.getFrescoImageCacheFileName(thumbUrl);
                String pathNew = imageUtils.getFrescoImageCacheFileName(fileUrl);
                fileUtils.copyFile(pathOld, pathThumbNew);
                fileUtils.copyFile(pathOld, pathNew);
            }
            ImageMsgBody imageMsgBody = new ImageMsgBody(fileUrl, thumbUrl);
            message.setMsgRaw(JsonProxy.toJson(imageMsgBody));
        } else if (TextUtils.equals("audio_sm", type)) {
            message.setFileUrl(fileUrl);
        } else {
            message.setMsgRaw(fileUrl);
        }
        dbHandler.updateDuduMessage(message);
        messageSendActions.sendMessage(message);
    }

    /**
     * Local broadcast of the message's current status and progress for listeners in the same
     * process.
     */
    private void sendProgressBroadcast(DuduMessage message) {
        Intent intent = new Intent("me.torrenor.open_file_upload");
        intent.putExtra("message", message);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Within 120 s of sendTime, blocks the calling thread for 5 s and restarts the whole message;
     * for example, a message sent 100 s ago is retried and one sent 130 s ago fails. On expiry the
     * queue advances before the failure is reported.
     */
    private void reUpload(final DuduMessage message) {
        if (isMessageExpire(message.getSendTime())) {
            sendNext();
            sendTimeOutBroadcast(message);
        } else {
            Utils.sleep(5000);
            doFileSend(message);
        }
    }

    /**
     * Persists status 4, fires status and conversation events, tells the SDK the send ended and
     * broadcasts a failed video result.
     */
    private void sendTimeOutBroadcast(DuduMessage message) {
        message.setMsgStatus(4);
        dbHandler.updateDuduMessage(message);
        this.eventSender.sendMsgStatusChangeEvent(message.getMsgUUID(), message.getMsgId(), message);
        this.eventSender.conversationUpdate();
        CGSDKClientImpl.getInternalInstance().notifyMessageSendEnd(message);

        // 通知视频上传结果
        broadcastUploadVideoResult(message, false);
    }

    /**
     * 120000 ms is two minutes; because the test is >=, a message exactly 120 s old counts as
     * expired.
     */
    private boolean isMessageExpire(long sendTimeStamp) {
        return System.currentTimeMillis() - sendTimeStamp >= 120000L;
    }

    /**
     * Linear search returning the first mission for the path; every caller shown holds the
     * fileUploadBlocks lock while calling it.
     */
    private FileBlockUploadMission getMissionByFile(String fileName) {
        for (int i = 0; i < fileUploadBlocks.size(); ++i) {
            FileBlockUploadMission m = fileUploadBlocks.get(i);
            if (m.fileName.equals(fileName)) {
                return m;
            }
        }
        return null;
    }

    /**
     * Copies oldPath to newPath; any exception is only logged, so addMessage goes on queueing the
     * message.
     */
    private void renameSourceFile(String oldPath, String newPath) {
        try {
            fileUtils.copyFile(oldPath, newPath);
        } catch (Exception e) {
            Utils.debug("uploadImageAfterVideo image upload succ error : " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Holds this object's monitor, then fileUploadBlocks. A message whose getFileUrl is null
     * returns here without being queued.
     */
    @Override
    public synchronized void addMessage(DuduMessage message) {
        Utils.debug("debug:fileSend add " + message.getMsgRaw() + "  isSending " + isSending);
        //置换已上传文件的地址
        synchronized (fileUploadBlocks) {
            String fileUrl = message.getFileUrl();
            if (fileUrl == null)
                return;
            FileBlockUploadMission mission = getMissionByFile(fileUrl);
            // While the file is still being block-uploaded, the message is parked instead of
            // queued, and uploadBlock re-adds it after the last block. A mission keeps one
            // message, so a second one parked here replaces the first.
            if (mission != null && mission.running) {
                Utils.debug("BlockUpload mission is block uploading");
                mission.message = message;
                return;
            }

            // A path already finished by block upload is replaced with its URL, so the later send
            // paths see a remote address.
            String url = fileUploaded.get(fileUrl);
            if (url != null) {
                Utils.debugFormat("BlockUpload mission1 uploaded %s size:%d", url, new File(fileUrl).length());
                message.setFileUrl(url);
            }
            // The second file gets the same swap, and the local file is also copied into the image
            // cache under the URL's name.
            fileUrl = message.getFile2Url();
            if (fileUrl != null) {
                url = fileUploaded.get(fileUrl);
                if (url != null) {
                    Utils.debugFormat("BlockUpload mission2 uploaded %s", url);
                    renameSourceFile(fileUrl, imageUtils.getFrescoImageCacheFileName(url));
                    message.setFile2Url(url);
                }
            }
            dbHandler.updateDuduMessage(message);
        }

        // Starts the message at once when idle; otherwise it waits until sendNext reaches it.
        messagePool.addLast(message);
        if (!isSending) {
            isSending = true;
            message = messagePool.removeFirst();
            doFileSend(message);
        } else {
            Utils.debug("debug:fileSend pool " + messagePool.size());
        }
    }

    /**
     * Called when a message finishes or fails: starts the head of messagePool, or clears isSending
     * when the pool is empty so the next addMessage starts directly.
     */
    private synchronized void sendNext() {
        if (messagePool.size() > 0) {
            isSending = true;
            DuduMessage message = messagePool.removeFirst();
            doFileSend(message);
        } else {
            isSending = false;
        }
    }
}
