/*
 * Binds one chat image message to its row. It parses the message's raw JSON into an image body,
 * picks the original or thumbnail URL, and sizes the image box to fit within half the screen
 * width. An overlay for the sending, downloading or failed state is then chosen from the message
 * status. The holder registers itself as the image view's state callback, so load results come
 * back here. A failed network load marks status 4 and redraws the overlay; a successful load
 * resizes the views from the decoded size and, for network URLs, marks status 1. bind must run
 * first, because these callbacks read the message, flags and sizes it stores.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.util.UriUtil;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.galvanix.proxy.JsonProxy;

import java.io.File;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.ImagePreviewActivity;
import me.torrenor.mobilecg.constant.PreviewType;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.model.ImageMsgBody;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.views.CGImageView;
import me.torrenor.mobilecg.views.ImageStateCallback;

public class ImageViewHolder extends AvatarViewHolder implements ImageStateCallback {

    TextView txtTime;

    CGImageView imgPicture;

    RelativeLayout relativeImage;

    LinearLayout linearUpload;

    ImageView imgUpload;

    TextView txtTip;

    View areaUpload;

    IImageUtils imageUtils;


    /**
     * The message from the last bind; the load callbacks change its status in place and redraw
     * from it.
     */
    private DuduMessage duduMessage;
    /**
     * Set by bind to the box size, then replaced in onSuccess by the decoded image's own width and
     * height.
     */
    int imgWidth;
    int imgHeight;
    boolean isMine;

    //图片地址是否是网络地址
    boolean isNetworkUrl =  false;

    public ImageViewHolder(View itemView) {
        super(itemView);
        txtTip = (TextView) itemView.findViewById(R.id.txt_tip);
        imgPicture = (CGImageView) itemView.findViewById(R.id.img_picture);
        imgUpload = (ImageView) itemView.findViewById(R.id.img_upload);
        relativeImage = (RelativeLayout) itemView.findViewById(R.id.relative_image);
        txtTime = (TextView) itemView.findViewById(R.id.txt_time);
        linearUpload = (LinearLayout) itemView.findViewById(R.id.linear_upload);
        // 上传区域即上传进度布局
        areaUpload = linearUpload;
        imageUtils = ImageUtils.getInstance_(context);
    }

    @Override
    public void bind(final DuduMessage data) {
        super.bind(data);

        if (duduMessage != null && (data != null && TextUtils.equals(duduMessage.getMsgUUID(), data.getMsgUUID()))){
        }
        this.duduMessage = data;

        chatListAdapterUtils.setTimeText(txtTime, data);

        // Own-message check used for resend, icons and rounding; getSender() must be non-null
        // here.
        final boolean mine = data.getSender().equals(config.getUid());
        isMine = mine;
        final ImageMsgBody imageMsgBody = JsonProxy.fromJson(data.getMsgRaw(), ImageMsgBody.class);
        // When the JSON does not parse, only the time and duduMessage have been updated; overlay,
        // sizes, click handlers and rounding stay as the view last had them.
        if (imageMsgBody == null){
            return;
        }
        // The original URL is preferred for sizing, the thumbnail is used when Utils.isNull
        // rejects it, and a null falls to "" so Uri.parse and startsWith never see null.
        String url = imageMsgBody.getOriginUrl();
        if (Utils.isNull(url)){
            url = imageMsgBody.getThumbUrl();
        }
        if (url == null){
            url = "";
        }
        // This flag decides whether the downloading overlay is shown and whether load callbacks
        // rewrite the message status.
        isNetworkUrl = UriUtil.isNetworkUri(Uri.parse(url));

        int width;
        int height;
        // Example: a 1080 px wide screen gives a 540 px bound, and the box defaults to 540x540
        // when no size can be read.
        final int maxWidthHeight = config.getScreenWidth()/2;

        int defaultWidthHeight = maxWidthHeight;
        width = defaultWidthHeight;
        height = defaultWidthHeight;


        // The size comes first from Fresco's cached file on disk, else from the URL read as a
        // local path; a remote URL that is not cached keeps the default square until onSuccess
        // resizes it.
        String cachedFile = imageUtils.getFrescoImageCacheFileName(url);
        File f = new File(cachedFile);
        if (f.exists()){
            Point point = imageUtils.getScaledSize(cachedFile,maxWidthHeight);
            width = point.x;
            height = point.y;
        }else if (!url.startsWith("http://") && !url.startsWith("https://")){
            Point point = imageUtils.getScaledSize(url,maxWidthHeight);
            width = point.x;
            height = point.y;
        }

        imgWidth = width;
        imgHeight = height;

        changeImageUI(relativeImage,linearUpload, imgUpload, txtTip, mine, data, width, height);
        showMsgImage(data);

        // The lambda captures this bind's data and imageMsgBody, so each rebind replaces it with
        // one for the new message.
        imgPicture.setOnClickListener(v -> {
            if(Utils.isFastDoubleClick("chat.image.item.click"))
                return;
            // 状态 4 表示失败
            final boolean isFail = data.getMsgStatus() == 4;
            // An own failed message is resent on tap; otherwise the preview opens only when
            // data.isSend(), and any other tap does nothing.
            if(mine && isFail){
                chatListAdapterUtils.reSendOneTalkData(data);
            }else if(data.isSend()){
                Intent intent = new Intent(context, ImagePreviewActivity.class );
                // The preview gets the original URL with thumbnail fallback, while showMsgImage
                // displays the thumbnail first.
                String url1 = imageMsgBody.getOriginUrl();
                if (Utils.isNull(url1)){
                    url1 = imageMsgBody.getThumbUrl();
                }
                intent.putExtra("pic_url", url1);
                intent.putExtra("preview_type", PreviewType.TALK);
                intent.putExtra("msg_uuid", data.getMsgUUID());
                intent.putExtra("from", data.getConversationId());
                intent.putExtra("allow_start_in_live",true);
                context.startActivity(intent);
            }
        });

        processLongClick(imgPicture, data);

        setImageRounding(mine);
    }

    /**
     * Fresco's setCornersRadii order is top-left, top-right, bottom-right, bottom-left. In
     * left-to-right layouts an own image gets a square top-right corner and another sender's a
     * square top-left corner; right-to-left mirrors this. The overlay background is picked to
     * match the same side.
     */
    private void setImageRounding(boolean isMine){
        int radius = app.getPxFromDp(R.dimen.solrofen_dimen_10);
        if (Utils.getLayoutDirectionisRTL(imgPicture)){
            if (isMine){
                ((GenericDraweeHierarchy) imgPicture.getHierarchy())
                        .setRoundingParams(new RoundingParams().setCornersRadii(0,
                                radius, radius, radius));
                areaUpload.setBackgroundResource(R.drawable.solrofen_shape_image_upload_bg_l);
            }else{
                ((GenericDraweeHierarchy) imgPicture.getHierarchy())
                        .setRoundingParams(new RoundingParams().setCornersRadii(radius,
                                0, radius, radius));
                areaUpload.setBackgroundResource(R.drawable.solrofen_shape_image_upload_bg_r);
            }
        }else{
            if (isMine){
                ((GenericDraweeHierarchy) imgPicture.getHierarchy())
                        .setRoundingParams(new RoundingParams().setCornersRadii(radius,
                                0, radius, radius));
                areaUpload.setBackgroundResource(R.drawable.solrofen_shape_image_upload_bg_r);
            }else{
                ((GenericDraweeHierarchy) imgPicture.getHierarchy())
                        .setRoundingParams(new RoundingParams().setCornersRadii(0,
                                radius, radius, radius));
                areaUpload.setBackgroundResource(R.drawable.solrofen_shape_image_upload_bg_l);
            }
        }
    }

    protected void processLongClick(View v, DuduMessage data){
        // 状态 -1 表示发送中
        if (data.getMsgStatus() == -1){
            chatListAdapterUtils.viewLongClick(v, data, getPopMenuTitle(data));
        } else {
            chatListAdapterUtils.mediaLongClick(v, data, getPopMenuTitle(data));
        }
    }

    /**
     * The menu title is null here; subclasses can override this to supply one.
     */
    protected String getPopMenuTitle(DuduMessage message){
        return null;
    }



    /**
     * 直接加载图片
     */
    private void showMsgImage(DuduMessage data){
        ImageMsgBody imageMsgBody = JsonProxy.fromJson(data.getMsgRaw(), ImageMsgBody.class);
        if (imageMsgBody != null){
            // The thumbnail is preferred for display. The callback is set before load so that
            // results reach this holder, and tapToRetry lets the view retry a failed load on tap.
            String url = !Utils.isNull(imageMsgBody.getThumbUrl()) ? imageMsgBody.getThumbUrl() : imageMsgBody.getOriginUrl();
            imgPicture.setImageStateCallback(this);
            CGImageView.OptionParams optionParams = new CGImageView.OptionParams();
            optionParams.tapToRetry = true;
            imgPicture.load(url,null, optionParams);
        }
    }



    /**
     * 修改图片控件的UI
     */
    private void changeImageUI(RelativeLayout relativeImage, LinearLayout linearUpload, ImageView imgUpload, TextView txtTip, boolean mine,
                                DuduMessage data, int width, int height){
        Utils.debug("ImageViewHolder - changeImageUI msg status " + data.getMsgStatus());
        // Statuses other than -1, 1, 3 and 4 leave the overlay as it was, and so does 3 for a
        // non-network URL.
        switch (data.getMsgStatus()){
            case -1: // 发送中
                showImageMsgSendingUI(linearUpload, imgUpload, txtTip, data,  width, height);
                break;
            case 1: // 已发送
                linearUpload.setVisibility(View.GONE);
                break;
            case 3: // 下载中
                if (isNetworkUrl){
                    showImageMsgDownloadingUI( linearUpload, imgUpload, txtTip, data, width, height);
                }
                break;
            case 4: // 失败
                if (!mine){
                    // For another sender's failed image, tapping the container reloads it. Nothing
                    // here removes that listener, so it stays after the status changes.
                    clickImageToReDownload(relativeImage,data);
                }
                showImageMsgErrorUI(linearUpload, imgUpload, txtTip, width, height);
                break;
        }
    }

    private void showImageMsgErrorUI(LinearLayout linearUpload, ImageView imgUpload, TextView txtTip, int width, int height){

        // The cast requires linearUpload to sit in a RelativeLayout; its size is set to match the
        // image box it covers.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) linearUpload.getLayoutParams();
        layoutParams.width = width;
        layoutParams.height = height;
        linearUpload.setLayoutParams(layoutParams);
        linearUpload.setVisibility(View.VISIBLE);
        imageUtils.setBackgroundResShape(imgUpload, R.drawable.solrofen_chat_image_upload_failed);
        imgUpload.setVisibility(View.VISIBLE);
        txtTip.setVisibility(View.VISIBLE);
        txtTip.setTextColor(context.getResources().getColor(R.color.solrofen_txt_progress_fail));
        txtTip.setText(R.string.solrofen_chat_img_upload_failed);
        layoutParams = null;
    }


    private void showImageMsgSendingUI(LinearLayout linearUpload, ImageView imgUpload, TextView txtTip,
                                       DuduMessage data,  int width, int height){

        final RelativeLayout.LayoutParams layoutParam_s = (RelativeLayout.LayoutParams) linearUpload.getLayoutParams();
        layoutParam_s.width = width;
        layoutParam_s.height = height;
        linearUpload.setLayoutParams(layoutParam_s);
        // A negative progress shows the failed state, exactly 200 hides the overlay, and any other
        // value is shown as a percentage, for example 45 as "45%".
        if(data.getProgress() < 0) {
            linearUpload.setVisibility(View.VISIBLE);
            imageUtils.setBackgroundResBitmap(imgUpload, R.drawable.solrofen_chat_image_upload_failed);
            txtTip.setVisibility(View.VISIBLE);
            txtTip.setTextColor(context.getResources().getColor(R.color.solrofen_txt_progress_fail));
            txtTip.setText(R.string.solrofen_chat_img_upload_failed);
            return;
        }else if(data.getProgress() == 200){
            linearUpload.setVisibility(View.GONE);
            return;
        }
        // The icon depends on the sender: the upload icon for own messages, the download icon for
        // others.
        boolean mine = data.getSender().equals(config.getUid());
        linearUpload.setVisibility(View.VISIBLE);
        imageUtils.setBackgroundResBitmap(imgUpload,
                                        mine ? R.drawable.solrofen_chat_image_uploading : R.drawable.solrofen_chat_image_downloading);
        txtTip.setTextColor(context.getResources().getColor(R.color.solrofen_txt_progress_ing));
        txtTip.setText(data.getProgress() + "%");
    }

    private void showImageMsgDownloadingUI( LinearLayout linearUpload, ImageView imgUpload, TextView txtTip,
                                            DuduMessage data, int width, int height){

        final RelativeLayout.LayoutParams layoutParam_s = (RelativeLayout.LayoutParams) linearUpload.getLayoutParams();
        layoutParam_s.width = width;
        layoutParam_s.height = height;
        linearUpload.setLayoutParams(layoutParam_s);
        boolean mine = data.getSender().equals(config.getUid());
        linearUpload.setVisibility(View.VISIBLE);
        imageUtils.setBackgroundResBitmap(imgUpload,
                mine ? R.drawable.solrofen_chat_image_uploading : R.drawable.solrofen_chat_image_downloading);
        // The downloading state shows only the icon, with empty tip text.
        txtTip.setText("");
    }

    private void clickImageToReDownload(View v ,DuduMessage data){
        v.setOnClickListener(view -> showMsgImage(data));
    }

    @Override
    public void onFailure() {
        // Only network images turn a load failure into status 4; a failed local load leaves the
        // status unchanged.
        if (isNetworkUrl){
            duduMessage.setMsgStatus(4);
            changeImageUI(relativeImage, linearUpload, imgUpload,  txtTip, isMine, duduMessage, imgWidth, imgHeight);
        }
    }

    @Override
    public void onSuccess(int displayWidth, int displayHeight, int imageWidth, int imageHeight) {
        // These are the decoded image dimensions, not the display size, and they overwrite the
        // size bind computed.
        this.imgWidth = imageWidth;
        this.imgHeight = imageHeight;
        resetImageViewSize(imgWidth, imgHeight);
    }

    @Override
    public void onProgress(int progress) {
    }

    @Override
    public void onRelease() {
    }

    private void resetImageViewSize(int imageWidth, int imageHeight){

        // The decoded size is scaled back into the half-screen bound before both the overlay and
        // the picture are resized.
        Point p = imageUtils.getScaledSize(imageWidth, imageHeight, config.getScreenWidth()/2);
        int width = p.x;
        int height = p.y;
        changeViewWidthHeight(linearUpload, width, height);
        changeViewWidthHeight(imgPicture, width, height);
        if(isNetworkUrl){
            // Under status 1, changeImageUI only hides the overlay, so the unscaled imgWidth and
            // imgHeight it receives are not applied.
            duduMessage.setMsgStatus(1);
            //重新设置可见与不可见
            changeImageUI(relativeImage, linearUpload, imgUpload, txtTip, isMine, duduMessage,imgWidth,imgHeight);
        }
    }

    /**
     * Mutates the view's existing layout params and then requests a layout, so the new size takes
     * effect without setLayoutParams.
     */
    private void changeViewWidthHeight(View view, int width, int height){
        ViewGroup.LayoutParams temp = view.getLayoutParams();
        temp.width = width;
        temp.height = height;
        view.requestLayout();
    }
}
