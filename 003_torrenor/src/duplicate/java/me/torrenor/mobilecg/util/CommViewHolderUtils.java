/*
 * Sets up chat message views: it renders text with emoji spans and links, shows time labels,
 * attaches long-press menus that copy, forward, delete or resend a message, and toggles status
 * icons. Every call to getInstance_ builds a new instance, and init_ fills all collaborator fields
 * in the constructor. Menu choices lead to three private paths. Delete posts an event by message
 * UUID, and forward hands a clone to the SDK client. Resend runs on a network background thread:
 * it marks the message as sending, stores it and broadcasts an update, then passes it to the
 * direct sender or the file upload queue.
 */
package me.torrenor.mobilecg.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galvanix.proxy.JsonProxy;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.DuduMessageActions;
import me.torrenor.mobilecg.actions.FileSendManager;
import me.torrenor.mobilecg.actions.MessageSendActions;
import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.IFileSendManager;
import me.torrenor.mobilecg.actions.interfaces.IMessageSendActions;
import me.torrenor.mobilecg.constant.Constant;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.FileHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.listener.DialogCallback;
import me.torrenor.mobilecg.listener.NormalCallback;
import me.torrenor.mobilecg.model.DuduMessageExtra;
import me.torrenor.mobilecg.model.ImageMsgBody;
import me.torrenor.mobilecg.richedit.RichEditTag;
import me.torrenor.mobilecg.richedit.TagAt;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.util.interfaces.IDialogHandle;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;
import me.torrenor.mobilecg.util.interfaces.IFile;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.mobilecg.util.interfaces.ITimeUtils;
import me.torrenor.mobilecg.views.LongClickLinkMovementMethod;

public class CommViewHolderUtils {

    IConfig config;

    IDuduMessageActions duduMessageActions;

    IFileSendManager fileSendManager;

    IMessageSendActions messageSendActions;

    INetwork network;

    ITimeUtils timeUtils;

    IImageUtils imageUtils;
    IFaceUtils faceUtils;

    IDialogHandle dialogHandle;

    IDBHandler dbHandler;

    IFile fileUtils;

    IEventSender eventSender;

    IFileHandler fileHandler;

    MainApp app;

    ClipboardManager cmanager;

    static final Pattern WEB_URL_PREFIFX = Pattern
            .compile("(http|https|Http|Https|rtsp|Rtsp):\\/\\/.*");

    // host (with optional subdomains) must be one of the app's own domains
    static final Pattern WEB_URL_TORRENOR = Pattern
            .compile("((http|https|Http|Https|rtsp|Rtsp):\\/\\/)?([\\w-]+\\.)*(service-a\\.example|service-b\\.example|service-c\\.example|service-d\\.example){1}\\/.*");

    /**
     * Kept for the life of the instance; used for resources, dialogs, the clipboard service and
     * local broadcasts.
     */
    private Context context_;

    private CommViewHolderUtils(Context context) {
        context_ = context;
        // Every other method reads fields that are set only here, so this must run before the
        // instance is handed out.
        init_();
    }

    public static CommViewHolderUtils getInstance_(Context context) {
        return new CommViewHolderUtils(context);
    }

    private void init_(){
        cmanager = (ClipboardManager)context_.getSystemService(Context.CLIPBOARD_SERVICE);
        app = MainApp.getInstance();
        config = ConfigHandler.getInstance_(context_);
        // Receives this instance while init_ is still running, so fields assigned on the later
        // lines are still null at that moment; reordering these lines changes what it can see.
        duduMessageActions = DuduMessageActions.getInstance_(context_, this);
        fileSendManager = FileSendManager.getInstance_(context_);
        messageSendActions = MessageSendActions.getInstance_(context_);
        network = NetworkUtils.getInstance(context_);
        fileUtils = FileUtils.getInstance_(context_);
        fileHandler = FileHandler.getInstance_(context_);
        timeUtils = TimeUtils.getInstance_(context_);
        eventSender = EventSender.getInstance_();
        imageUtils = ImageUtils.getInstance_(context_);
        faceUtils = FaceUtils.getInstance_(context_);
        dialogHandle = DialogHandle.getInstance_();
        dbHandler = DBHandler.getInstance_(context_);
    }

    /**
     * Builds the emoji Spannable first, then adds link spans onto that same Spannable before it is
     * set, so links and face images live in one text object.
     */
    public void setTextViewText(TextView txt, String name,boolean isRuntimeReplace, boolean isLink) {
        Spannable face = faceUtils.getFaceTextImage(name, txt, isRuntimeReplace);
        if ( isLink ) {
            Linkify.addLinks(face, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);
            Linkify.addLinks(face, Constant.PATTERN_WEB_URLS, "", null,
                    (Matcher match, String url) -> {
                        StringBuilder builder = new StringBuilder();
                        if (!WEB_URL_PREFIFX.matcher(url).matches()) {
                            builder.append("http://");
                        }
                        builder.append(url);
                        if (isTorrenor(url)) {
                            if (url.indexOf('?') > 0) {
                                builder.append("&");
                            } else {
                                builder.append("?");
                            }
                            builder.append("id=");
                            builder.append(config.getSessionId());
                            return builder.toString();
                        } else {
                            return builder.toString();
                        }
                    });
        }

        txt.setText(face);
        // Set even when isLink is false; the movement method is what makes link spans react to
        // taps and long presses.
        txt.setMovementMethod(LongClickLinkMovementMethod.getInstance());
    }

    private boolean isTorrenor(String url) {
        return WEB_URL_TORRENOR.matcher(url).matches();
    }

    /**
     * Hidden labels keep whatever text they had before, because text is only written when the time
     * is shown.
     */
    public void setTimeText(TextView txt, DuduMessage msg) {
        txt.setVisibility(msg.isShowTime() ? View.VISIBLE : View.GONE);
        if (msg.isShowTime()) {
            txt.setText(timeUtils.getTimeDescription(msg.getSendTime()));
        }
    }

    /**
     * The menu array is chosen once, when the listener is attached, from the status at that time;
     * status 4 picks the second array. Indices 0 to 3 map to copy, forward, delete and resend
     * whichever array is shown.
     */
    public void txtLongClick(View view, final String text, final DuduMessage data, final String title) {
        if (null == view) return;
        boolean isSucc = data.getMsgStatus() != 4;
        final String[] arrays = context_.getResources().getStringArray(isSucc ? R.array.solrofen_txt_long_click : R.array.solrofen_txt_long_click2);
        view.setOnLongClickListener((View v) -> {
            dialogHandle.showListDialog(context_, title, arrays, (int which) -> {
                // Worked out inside the click, so a TextView's current displayed text wins over
                // the passed text; other views fall back to the raw text, with @ tags turned into
                // their display text for extra type 1 or messages that mention the user.
                String newtext = text;

                if(view instanceof TextView){
                    newtext = ((TextView) view).getText().toString();
                }
                else if (data.getExtraType() == 1 || data.isAtMyself()){
                    // replace @ tags with their display text
                    newtext = getAtText(text);
                }

                switch (which) {
                    case 0: // 复制
                        cmanager.setPrimaryClip(ClipData.newPlainText("copy", newtext));
                        app.toast(R.string.solrofen_tips_txt_copy_succ);
                        break;
                    case 1: // 转发
                        forwardOneData(data);
                        break;
                    case 2: // 删除
                        sendBroadcastToDelete(data.getMsgUUID());
                        break;
                    case 3: // 重发
                        reSendOneTalkData(data);
                        break;
                }
            });
            return true;
        });
    }

    /**
     * Each TagAt's serialized form is replaced by its display content everywhere it occurs in the
     * text; other tag kinds stay as they are, and a null parse result returns the input unchanged.
     */
    private String getAtText(String text){
        RichEditTag[] list = RichEditTag.parseText(text);
        String temp = "";
        if(list != null){
            for(RichEditTag tag : list){
                if(tag instanceof TagAt){
                    temp = tag.getDisplayContent();
                    text = text.replace(tag.toString(),temp);
                }
            }
        }
        return text;
    }

    /**
     * A tap first asks for confirmation; only the OK button starts the resend, and cancel does
     * nothing.
     */
    public void clickToReSend(View v, final DuduMessage data) {
        v.setOnClickListener((View view) -> {
            showReSendTipDialog(new DialogCallback() {
                @Override
                public void onCancelClick() {}

                @Override
                public void onOkClick() {
                    reSendOneTalkData(data);
                }
            });
        });
    }

    /**
     * Same status rule as txtLongClick, with indices 0, 1 and 2 mapped to forward, delete and
     * resend.
     */
    public void mediaLongClick(View view,final DuduMessage data, final String title) {
        boolean isSucc = data.getMsgStatus() != 4;
        String[] arrays = context_.getResources().getStringArray(isSucc ? R.array.solrofen_media_long_click : R.array.solrofen_media_long_click2);
        view.setOnLongClickListener((View v) -> {
            dialogHandle.showListDialog(context_, title, arrays, (int which) -> {
                switch (which) {
                    case 0: // 转发
                        forwardOneData(data);
                        break;
                    case 1: // 删除
                        sendBroadcastToDelete(data.getMsgUUID());
                        break;
                    case 2: // 重发
                        reSendOneTalkData(data);
                        break;
                }
            });
            return true;
        });
    }

    public void audioVideoLongClick(View view,View viewSnap, final DuduMessage data, final String title, boolean isBurn, boolean interactive) {
        if (null == view) return;
        int status = data.getMsgStatus();
        Resources res = context_.getResources();
        String[] arrays;
        // Status -1 is sending, 1 and 3 are sent, and 4 is failed; for example, status 3 with
        // isBurn false shows the av menu, where item 0 forwards. For burn messages only item 0
        // (delete) acts.
        switch (status) {
            case -1: // 发送中
                arrays = res.getStringArray(R.array.solrofen_view_long_click);
                break;
            case 1: // 已发送
            case 3:
                arrays = res.getStringArray(isBurn ? R.array.solrofen_view_long_click : R.array.solrofen_av_long_click);
                break;
            case 4: // 发送失败
                arrays = res.getStringArray(R.array.solrofen_av_long_click_error);
                break;
            default:
                arrays = res.getStringArray(R.array.solrofen_view_long_click);
                break;
        }
        view.setOnLongClickListener((View v) -> {
            dialogHandle.showListDialog(context_, title, arrays, (int which) -> {
                if (isBurn) {
                    switch (which) {
                        case 0: // 删除
                            sendBroadcastToDelete(data.getMsgUUID());
                            break;
                    }
                } else {
                    switch (which) {
                        // The same first option means forward for sent messages (status 1 or 3),
                        // resend for failed messages (status 4) and delete for any other status.
                        case 0: // 转发或者重发
                            // Reads the status captured when the listener was attached, not the
                            // message's status at click time.
                            if (status == 1 || status == 3) {
                                forwardOneData(data);
                            } else if (status == 4) {
                                reSendOneTalkData(data);
                            } else {
                                sendBroadcastToDelete(data.getMsgUUID());
                            }
                            break;
                        case 1: // 删除
                            sendBroadcastToDelete(data.getMsgUUID());
                            break;
                    }
                }
            });
            return true;
        });
    }

    /**
     * The optional callback runs right after the delete event is posted, not after the message is
     * actually removed.
     */
    public void viewLongClick(View view, final DuduMessage data, final NormalCallback callback, final String title) {
        view.setOnLongClickListener((View v) -> {
            dialogHandle.showListDialog(context_, title,
                    context_.getResources().getStringArray(R.array.solrofen_view_long_click), (int which) -> {
                switch (which) {
                    case 0: // 删除
                        sendBroadcastToDelete(data.getMsgUUID());
                        if(null != callback ) callback.onCallback();
                        break;
                }
            });
            return true;
        });
    }

    /**
     * Same as above without a follow-up callback.
     */
    public void viewLongClick(View view,final DuduMessage data, final String title) {
        viewLongClick(view,data,null,title);
    }

    /**
     * The result comes back only through the callback; clickToReSend passes one whose OK branch
     * resends.
     */
    private void showReSendTipDialog(final DialogCallback callback) {
        dialogHandle.showNormalDialog(context_,R.string.solrofen_tip_dialog_title_normal,
            R.string.solrofen_tip_dialog_content_resend,
            R.string.solrofen_app_yes,R.string.solrofen_app_cancel,
            true,callback);
    }

    /**
     * Deletion happens in whatever handles this event; here only the UUID is sent out.
     */
    private void sendBroadcastToDelete(String uuid) {
        eventSender.sendMsgDeleteEvent(uuid);
    }

    // 转发的是副本，需要清除动画标记
    private void forwardOneData(DuduMessage message) {
        if (message == null)
            return;

        // Works on a clone so that clearing the animation flag below leaves the original message,
        // still shown in the chat, untouched; a null clone ends the forward silently.
        DuduMessage forwardMsg = (DuduMessage) message.clone();
        if (forwardMsg == null)
            return;

        DuduMessageExtra extra = forwardMsg.getExtra();
        if (extra != null){
            extra.setAnimation(0);
        }

        CGSDKClientImpl.getInternalInstance().notifyForwardMsg(forwardMsg);
    }

    /**
     * Returns at once; the work runs on the network thread type, which is why the status UI
     * helpers post back to the UI thread.
     */
    public void reSendOneTalkData(DuduMessage data) {
        BackgroundExecutor.execute(() -> reSendOneTalkData_(data), BackgroundExecutor.ThreadType.NETWORK);
    }

    void reSendOneTalkData_(DuduMessage data) {
        // With no network the method returns before anything changes, so the message keeps its old
        // status.
        if (!network.isNetworkAvailable()) return;

        // Marked as sending before routing, so the list shows progress whichever path handles the
        // message.
        setSendingStatus(data);

        if (data.getMsgType().equals("text")) {
            messageSendActions.sendMessage(data);
        } else if (data.getMsgType().equals("picurl") || data.getMsgType().equals("audio_sm")) {
            // if the raw is not a network link, this task should be processed in uploading service
            boolean isUploading;
            // A picture goes straight to the sender only if its body parses and already points to
            // a network URL; an unparsable body (null) counts as still needing upload.
            if (TextUtils.equals(data.getMsgType(), "picurl")) {
                ImageMsgBody imageMsgBody = JsonProxy.fromJson(data.getMsgRaw(), ImageMsgBody.class);
                isUploading = imageMsgBody == null || !imageMsgBody.checkIfNetUrl();
            } else {
                isUploading = !data.getMsgRaw().startsWith("http");
            }
            if(isUploading)
                fileSendManager.addMessage(data);
            else
                messageSendActions.sendMessage(data);
        } else if (data.getMsgType().equals("video_sm")) {
            // Video is always queued for upload, never sent directly.
            fileSendManager.addMessage(data);
        }
    }

    /**
     * Status is saved to the database before the broadcast, so receivers that reload the message
     * see -1.
     */
    private void setSendingStatus(DuduMessage data) {
        data.setMsgStatus(-1);
        dbHandler.updateDuduMessage(data);
        sendBroadcastToUpdate(data);
    }

    /**
     * Only -1, 1 and 4 change the icons; any other status, such as 3, leaves them as they are.
     */
    public void changeTxtMsgUI(ImageView img_fail, ProgressBar img_loading, int status) {
        switch (status) {
            case -1:
                showLoadingUI(img_fail, img_loading);
                break;
            case 1:
                showSuccessUI(img_fail, img_loading);
                break;
            case 4:
                showFailUI(img_fail, img_loading);
                break;
        }
    }

    public void showLoadingUI(ImageView img_fail, ProgressBar img_loading) {
        // Posted to the UI thread, so it is safe to call from the resend background thread.
        UiThreadExecutor.runTask(() -> showLoadingUI_(img_fail, img_loading));
    }

    /**
     * Hides the fail icon and shows the spinner.
     */
    void showLoadingUI_(ImageView img_fail, ProgressBar img_loading) {
        displayImage(img_fail, false);
        displayImage(img_loading, true);
    }

    public void showFailUI(ImageView img_fail, ProgressBar img_loading) {
        UiThreadExecutor.runTask(() -> showFailUI_(img_fail, img_loading));
    }

    /**
     * Shows the fail icon and hides the spinner.
     */
    void showFailUI_(ImageView img_fail, ProgressBar img_loading) {
        displayImage(img_fail, true);
        displayImage(img_loading, false);
    }

    public void showSuccessUI(ImageView img_fail, ProgressBar img_loading) {
        UiThreadExecutor.runTask(() -> showSuccessUI_(img_fail, img_loading));
    }

    /**
     * Hides both; a sent message shows neither indicator.
     */
    void showSuccessUI_(ImageView img_fail, ProgressBar img_loading) {
        displayImage(img_fail, false);
        displayImage(img_loading, false);
    }

    private void displayImage(ProgressBar progressBar, boolean show) {
        // A null view is skipped, so callers may pass null for an indicator a layout lacks.
        if (progressBar == null) return;
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    private void displayImage(ImageView img, boolean show) {
        if (null == img) return;
        img.setVisibility(show ? View.VISIBLE : View.GONE);
        Drawable drawable = img.getBackground();
        // Hiding an image with an animated background also stops the animation, so it does not
        // keep running while the view is gone.
        if (!show && drawable instanceof AnimationDrawable) {
            ((AnimationDrawable)drawable).stop();
        }
    }

    public void sendBroadcastToUpdate(DuduMessage data) {
        // Sent through LocalBroadcastManager, so only receivers registered in this app's process
        // get the updated message, under the "message" extra.
        Intent intent = new Intent("me.torrenor.open_update_message_in_chat");
        intent.putExtra("message", data);
        LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
    }

}
