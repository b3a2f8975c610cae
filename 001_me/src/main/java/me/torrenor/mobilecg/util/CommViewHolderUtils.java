/*
 * Gives chat-message view holders shared behaviour: text with face images and links, time labels,
 * long-click and click menus that copy, forward, delete or resend a message, and send-status
 * indicators. Each call to getInstance_ builds a new helper whose collaborators are created in
 * init_ from the stored context. Menu choices feed a few private paths: deletes become a delete
 * event keyed by message UUID, forwards hand a cloned message to the SDK client, and resends run
 * on a network background thread that marks the message as sending (-1), saves and broadcasts it,
 * then sends it by type. Status icon changes are posted to the UI thread.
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
import me.torrenor.mobilecg.util.FileHandler;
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

/**
 * getInstance_ does not cache, so each caller gets its own helper and its own set of collaborator
 * references.
 */
public class CommViewHolderUtils {
    ClipboardManager cmanager;
    MainApp app;
    IConfig config;
    IDuduMessageActions duduMessageActions;
    IFileSendManager fileSendManager;
    IMessageSendActions messageSendActions;
    INetwork network;
    IFile fileUtils;
    IFileHandler fileHandler;
    IDBHandler dbHandler;
    ITimeUtils timeUtils;
    IEventSender eventSender;
    IFaceUtils faceUtils;
    IImageUtils imageUtils;
    IDialogHandle dialogHandle;

    static final Pattern WEB_URL_PREFIFX = Pattern.compile("(http|https|Http|Https|rtsp|Rtsp):\\/\\/.*");

    // 匹配需要自动附加会话id的域名
    static final Pattern WEB_URL_TORRENOR = Pattern.compile("((http|https|Http|Https|rtsp|Rtsp):\\/\\/)?([A-Za-z0-9-]+\\.)*(host-a\\.example|host-b\\.example|host-c\\.example|host-d\\.example){1}\\/.*");

    /**
     * context_ must be assigned before init_, because every collaborator in init_ is built from
     * it.
     */
    private CommViewHolderUtils(Context context) {
        context_ = context;
        init_();
    }

    public static CommViewHolderUtils getInstance_(Context context) {
        return new CommViewHolderUtils(context);
    }

    private void init_() {
        cmanager = (ClipboardManager) context_.getSystemService(Context.CLIPBOARD_SERVICE);
        app = MainApp.getInstance();
        config = ConfigHandler.getInstance_(context_);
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
     * Face images are applied first, so links are added on top of the same Spannable. The
     * long-click-aware movement method is installed even when autoLink is false, so that non-link
     * text taps go through it too.
     */
    public void setTextViewText(TextView txt, String name, boolean faceUseViewTextSize, boolean autoLink) {

        Spannable face = faceUtils.getFaceTextImage(name, txt, faceUseViewTextSize);

        if (autoLink) {
            Linkify.addLinks(face, Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS | Linkify.MAP_ADDRESSES);//自动匹配邮箱、电话号码和地址
            // The scheme argument is empty, so the final URL is whatever the transform filter
            // returns; the filter adds the missing scheme itself.
            Linkify.addLinks(face, Constant.PATTERN_WEB_URLS, "", null, new Linkify.TransformFilter() {//自定义匹配http://域名
                @Override
                public String transformUrl(Matcher match, String url) {

                    //如果链接属于WEB_URL_CHATGAME中的域名,自动添加id到url
                    StringBuilder builder = new StringBuilder();
                    if (!WEB_URL_PREFIFX.matcher(url).matches()) {//没有http://前缀
                        builder.append("http://");
                    }
                    builder.append(url);//添加url

                    if (isTorrenor(url)) {
                        if (url.indexOf('?') > 0) {//已经存在参数列表了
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
                }
            });
        }

        txt.setText(face);
        txt.setMovementMethod(LongClickLinkMovementMethod.getInstance());
    }

    private boolean isTorrenor(String url) {
        return WEB_URL_TORRENOR.matcher(url).matches();
    }

    /**
     * The view is hidden when the message has no time flag, and its text is then left untouched,
     * so a recycled view may still hold an older time string.
     */
    public void setTimeText(TextView txt, DuduMessage msg) {
        txt.setVisibility(msg.isShowTime() ? View.VISIBLE : View.GONE);

        if (msg.isShowTime()) {
            txt.setText(timeUtils.getTimeDescription(msg.getSendTime()));
        }
    }

    /**
     * The menu array is chosen once, when the listener is attached. Status 4 selects the second
     * array, so a later status change shows only after the view is bound again. The text to copy
     * is worked out when an item is picked, not when the listener is set. Positions map to copy,
     * forward, delete and resend in that order. Returning true consumes the long click.
     */
    public void txtLongClick(View view, String text, final DuduMessage data, String title) {
        if (null == view) {
            return;
        }

        boolean isSucc = data.getMsgStatus() != 4;
        final String[] arrays = context_.getResources().getStringArray(isSucc ? R.array.solrofen_txt_long_click : R.array.solrofen_txt_long_click2);

        view.setOnLongClickListener(v -> {
            dialogHandle.showListDialog(context_, title, arrays, which -> {

                String newtext = text;
                // For a TextView the shown text wins, since it already has display names for @
                // tags. For other views the raw text is converted only for @-type extras or
                // messages that mention the user.
                if (view instanceof TextView) {
                    //优先使用控件中显示的文字
                    newtext = ((TextView) view).getText().toString();
                } else if (data.getExtraType() == 1
                        || data.isAtMyself()) {//将@标签还原为显示文字
                    newtext = getAtText(text);
                }

                switch (which) {
                    case 0: //复制
                        cmanager.setPrimaryClip(ClipData.newPlainText("copy", newtext));
                        app.toast(R.string.solrofen_tips_txt_copy_succ);
                        break;
                    case 1: //转发
                        forwardOneData(data);
                        break;
                    case 2: //删除
                        sendBroadcastToDelete(data.getMsgUUID());
                        break;
                    case 3: //重发
                        reSendOneTalkData(data);
                        break;
                }
            });
            return true;
        });
    }

    /**
     * Each TagAt found by the parser has its raw form replaced by its display content throughout
     * the text. Other tag types stay raw, and a null parse result returns the text unchanged.
     */
    private String getAtText(String text) {
        RichEditTag[] tags = RichEditTag.parseText(text);
        String temp = "";
        if (tags != null) {
            for (RichEditTag tag : tags) {
                if (tag instanceof TagAt) {
                    temp = tag.getDisplayContent();
                    text = text.replace(tag.toString(), temp);
                }
            }
        }
        return text;
    }

    //点击后弹出重发确认框
    public void clickToReSend(View v, final DuduMessage data) {
        v.setOnClickListener(view -> {
            showReSendTipDialog(new DialogCallback() {
                @Override
                public void onOkClick() {
                    reSendOneTalkData(data);
                }

                @Override
                public void onCancelClick() {
                }
            });
        });
    }


    /**
     * Media menus have no copy entry, so positions shift by one compared with txtLongClick:
     * forward, delete, resend. Status 4 again selects the alternate array at bind time.
     */
    public void mediaLongClick(View view, final DuduMessage data, String title) {
        boolean isSucc = data.getMsgStatus() != 4;
        final String[] arrays = context_.getResources().getStringArray(isSucc ? R.array.solrofen_media_long_click : R.array.solrofen_media_long_click2);
        view.setOnLongClickListener(v -> {
            dialogHandle.showListDialog(context_, title, arrays, which -> {
                switch (which) {
                    case 0: //转发
                        forwardOneData(data);
                        break;
                    case 1: //删除
                        sendBroadcastToDelete(data.getMsgUUID());
                        break;
                    case 2: //重发
                        reSendOneTalkData(data);
                        break;

                }
            });

            return true;
        });
    }

    /**
     * The status read here fixes both the menu array and the meaning of position 0 for this
     * binding. Status 4 uses the error array. Status 1 or 3 uses the view array when burned and
     * the full array otherwise. Every other status, including -1, uses the view array.
     */
    public void audioVideoLongClick(View view, View viewSnap, final DuduMessage data,
                                    String title, boolean isBurned, boolean isInteractive) {
        if (null == view) {
            return;
        }
        final int status = data.getMsgStatus();

        String[] arrays;
        Resources res = context_.getResources();

        switch (status) {
            case 4:
                arrays = res.getStringArray(R.array.solrofen_av_long_click_error);
                break;

            case 1:
            case 3:
                arrays = res.getStringArray(isBurned ? R.array.solrofen_view_long_click : R.array.solrofen_av_long_click);
                break;

            case -1:
                arrays = res.getStringArray(R.array.solrofen_view_long_click);
                break;

            default:
                arrays = res.getStringArray(R.array.solrofen_view_long_click);
                break;
        }

        view.setOnLongClickListener(v -> {
            dialogHandle.showListDialog(context_, title, arrays, which -> {
                // Burn-after-reading messages act only on position 0, which deletes. Any other
                // position does nothing, whatever array was shown.
                if (isBurned) {//阅后即焚整条消息
                    switch (which) {
                        case 0: //删除
                            sendBroadcastToDelete(data.getMsgUUID());
                            break;
                    }
                } else {
                    switch (which) {
                        case 0: //转发(success)|重发(error)|删除(other)
                            // Position 0 forwards for status 1 or 3, resends for status 4, and
                            // deletes for every other status.
                            if (status == 4) {//重发
                                reSendOneTalkData(data);
                            } else if (status == 1 || status == 3) {
                                forwardOneData(data);
                            } else {
                                sendBroadcastToDelete(data.getMsgUUID());
                            }
                            break;
                        // Position 1 deletes for every non-burned status, whatever position 0 did.
                        case 1: //删除
                            sendBroadcastToDelete(data.getMsgUUID());
                            break;
                    }
                }
            });

            return true;
        });
    }

    /**
     * The callback runs only after the delete event has been sent, and only when the user picked
     * the delete entry.
     */
    public void viewLongClick(View view, final DuduMessage data, final NormalCallback callback, String title) {
        view.setOnLongClickListener(v -> {
            dialogHandle.showListDialog(context_, title, context_.getResources().getStringArray(R.array.solrofen_view_long_click), which -> {
                switch (which) {
                    case 0: //删除
                        sendBroadcastToDelete(data.getMsgUUID());
                        if (null != callback) {
                            callback.onCallback();
                        }
                        break;
                }
            });

            return true;
        });
    }

    /**
     * Same menu with no follow-up callback; the null is checked before use in the full overload.
     */
    public void viewLongClick(View view, DuduMessage data, String title) {
        viewLongClick(view, data, null, title);
    }

    private void showReSendTipDialog(DialogCallback callback) {
        dialogHandle.showNormalDialog(context_, R.string.solrofen_tip_dialog_title_normal,
                R.string.solrofen_tip_dialog_content_resend, R.string.solrofen_app_yes, R.string.solrofen_app_cancel,
                true, callback);
    }

    /**
     * Deletion here only emits an event with the UUID; this class does not touch the database for
     * deletes.
     */
    private void sendBroadcastToDelete(String uuid) {
        eventSender.sendMsgDeleteEvent(uuid);
    }

    /**
     * Null input, or a null result from clone(), ends the call without notifying anyone. The
     * animation flag is reset to 0 on the clone's extra before it goes to the SDK client.
     */
    private void forwardOneData(DuduMessage message) {
        if (message == null) {
            return;
        }
        DuduMessage forwardMsg = (DuduMessage) message.clone();
        if (forwardMsg == null) {
            return;
        }
        DuduMessageExtra extra = forwardMsg.getExtra();
        if (extra != null) {
            extra.setAnimation(0);
        }

        CGSDKClientImpl.getInternalInstance().notifyForwardMsg(forwardMsg);
    }

    /**
     * The resend work is queued on the NETWORK thread type, so click handlers return at once and
     * the database write and send calls run off the UI thread.
     */
    public void reSendOneTalkData(DuduMessage data) {
        BackgroundExecutor.execute(() -> reSendOneTalkData_(data), BackgroundExecutor.ThreadType.NETWORK);
    }

    /**
     * With no network the method returns before any change, so the message keeps its old (for
     * example failed) status. Otherwise it is marked sending before dispatch. Text is sent
     * directly, picurl and audio_sm are uploaded or sent directly, video_sm always goes to the
     * file send manager, and any other type only gets the status change.
     */
    void reSendOneTalkData_(DuduMessage data) {
        if (!network.isNetworkAvailable()) {
            return;
        }

        setSendingStatus(data);

        if (data.getMsgType().equals("text")) {
            messageSendActions.sendMessage(data);
        } else if ((data.getMsgType().equals("picurl")
                || data.getMsgType().equals("audio_sm"))) {

            //本地文件需要先上传,网络地址直接发送
            boolean uploadFile = true;
            if (TextUtils.equals(data.getMsgType(), "picurl")) {
                ImageMsgBody imageMsgBody = JsonProxy.fromJson(data.getMsgRaw(), ImageMsgBody.class);
                if (imageMsgBody != null && imageMsgBody.checkIfNetUrl()) {
                    uploadFile = false;
                }
            } else if (data.getMsgRaw().startsWith("http")) {
                uploadFile = false;
            }

            if (uploadFile) {
                fileSendManager.addMessage(data);
            } else {
                messageSendActions.sendMessage(data);
            }

        } else if (data.getMsgType().equals("video_sm")) {
            fileSendManager.addMessage(data);
        }
    }

    /**
     * The status is saved before the update broadcast, so listeners that reload from the database
     * see -1. changeTxtMsgUI shows the loading indicator for that value.
     */
    private void setSendingStatus(DuduMessage data) {
        data.setMsgStatus(-1);
        dbHandler.updateDuduMessage(data);
        sendBroadcastToUpdate(data);
    }


    /**
     * Only 1, -1 and 4 change the views. Any other status, such as 3, leaves both indicators as
     * they were.
     */
    public void changeTxtMsgUI(ImageView img_fail, ProgressBar img_loading, int status) {
        switch (status) {
            case 1:
                showSuccessUI(img_fail, img_loading);
                break;

            case -1:
                showLoadingUI(img_fail, img_loading);
                break;

            case 4:
                showFailUI(img_fail, img_loading);
                break;
        }
    }

    /**
     * The public show methods post to the UI thread, so they can be called from background code.
     * The underscore versions change views directly and belong on the UI thread.
     */
    public void showLoadingUI(ImageView img_fail, ProgressBar img_loading) {
        UiThreadExecutor.runTask(() -> showLoadingUI_(img_fail, img_loading));
    }

    void showLoadingUI_(ImageView img_fail, ProgressBar img_loading) {
        displayImage(img_fail, false);
        displayImage(img_loading, true);
    }

    public void showFailUI(ImageView img_fail, ProgressBar img_loading) {
        UiThreadExecutor.runTask(() -> showFailUI_(img_fail, img_loading));
    }

    void showFailUI_(ImageView img_fail, ProgressBar img_loading) {
        displayImage(img_fail, true);
        displayImage(img_loading, false);
    }

    public void showSuccessUI(ImageView img_fail, ProgressBar img_loading) {
        UiThreadExecutor.runTask(() -> showSuccessUI_(img_fail, img_loading));
    }

    void showSuccessUI_(ImageView img_fail, ProgressBar img_loading) {
        displayImage(img_fail, false);
        displayImage(img_loading, false);
    }

    /**
     * Hiding also stops an AnimationDrawable background so it does not keep running while gone.
     * Showing does not restart it.
     */
    private void displayImage(ImageView img, boolean show) {
        if (null == img) {
            return;
        }

        img.setVisibility(show ? View.VISIBLE : View.GONE);

        Drawable drawable = img.getBackground();
        if (!show && drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).stop();
        }
    }

    private void displayImage(ProgressBar progressBar, boolean show) {
        if (progressBar == null) {
            return;
        }
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * The whole message travels in the intent under "message", so receivers in the same process
     * get the updated status without querying again.
     */
    public void sendBroadcastToUpdate(DuduMessage data) {
        Intent intent = new Intent("me.torrenor.open_update_message_in_chat");
        intent.putExtra("message", data);
        LocalBroadcastManager.getInstance(context_).sendBroadcast(intent);
    }

    /**
     * Set only in the constructor and read by init_, the menu builders and the broadcast sender.
     */
    private Context context_;

}
