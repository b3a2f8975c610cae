/*
 * Chat row for an image message. `bind` parses the JSON body, sizes the view, sets the overlay
 * from the message status through `changeImageUI`, and loads the picture through `CGImageView`.
 * The view size starts as a square half the screen wide, rescaled from a cached or local file when
 * one exists. The holder registers itself as the `ImageStateCallback`. On `onSuccess` it resizes
 * to the decoded image and, for network URLs, sets status 1. On `onFailure` it sets status 4 and
 * redraws the error overlay. The callbacks act on `duduMessage`, `isMine`, `isNetworkUrl`,
 * `imgWidth` and `imgHeight` as the most recent `bind` left them.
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

public class ImageViewHolder extends AvatarViewHolder implements
        ImageStateCallback {
    LinearLayout linearUpload;
    ImageView imgUpload;
    TextView txtTip;
    CGImageView imgPicture;
    TextView txtTime;
    RelativeLayout relativeImage;
    /**
     * This points to the same view as `linearUpload`; `setImageRounding` gives it a left or right
     * background matching the picture's square corner.
     */
    View areaUpload;

    private DuduMessage duduMessage;
    /**
     * `bind` sets these to the computed view size and `onSuccess` replaces them with the decoded
     * image size; the callbacks pass them back into `changeImageUI`.
     */
    int imgWidth;
    int imgHeight;
    boolean isMine;
    /**
     * Set in `bind` from the chosen URL; only network URLs let the load callbacks change the
     * message status.
     */
    boolean isNetworkUrl = false;

    IImageUtils imageUtils;

    public ImageViewHolder(View viewItem) {
        super(viewItem);
        txtTip = (TextView) viewItem.findViewById(R.id.txt_tip);
        imgPicture = (CGImageView) viewItem.findViewById(R.id.img_picture);
        imgUpload = (ImageView) viewItem.findViewById(R.id.img_upload);
        relativeImage = (RelativeLayout) viewItem
                .findViewById(R.id.relative_image);
        txtTime = (TextView) viewItem.findViewById(R.id.txt_time);
        linearUpload = (LinearLayout) viewItem.findViewById(R.id.linear_upload);

        areaUpload = linearUpload;
        imageUtils = ImageUtils.getInstance_(context);
    }

    @Override
    public void bind(final DuduMessage duduMessage) {
        super.bind(duduMessage);
        if (this.duduMessage != null && duduMessage != null
        		&& TextUtils.equals(this.duduMessage.getMsgUUID(), duduMessage.getMsgUUID())) {
        }
        this.duduMessage = duduMessage;
        chatListAdapterUtils.setTimeText(txtTime, duduMessage);

        // The sender must be non-null, since `equals` is called on it.
        boolean isMine = duduMessage.getSender().equals(config.getUid());
        this.isMine = isMine;
        ImageMsgBody imageBody = JsonProxy.fromJson(duduMessage.getMsgRaw(),
                ImageMsgBody.class);

        // When the body can't be parsed, the time text is already updated, but the overlay, image
        // and click handlers keep whatever the previous binding left.
        if (imageBody == null)
            return;

        // Sizing prefers the origin URL and falls back to the thumbnail, while `showMsgImage`
        // loads the thumbnail first. The null-to-empty fallback keeps `Uri.parse` and `startsWith`
        // from failing.
        String thumbUrl = imageBody.getOriginUrl();
        if (Utils.isNull(thumbUrl))
            thumbUrl = imageBody.getThumbUrl();
        if (thumbUrl == null)
            thumbUrl = "";
        isNetworkUrl = UriUtil.isNetworkUri(Uri.parse(thumbUrl));

        // The default is a square: a 1080 px wide screen gives 540 x 540, kept for remote images
        // until `onSuccess` reports the real size.
        int viewWidth = config.getScreenWidth() / 2;
        int viewHeight = viewWidth;
        // A cached file for this URL wins. Otherwise any non-http(s) value is treated as a local
        // file path and scaled from that file.
        String cachePath = imageUtils.getFrescoImageCacheFileName(thumbUrl);
		File mDownFile = new File(cachePath);
        if (mDownFile.exists()) {
			/* 如果大图的缓存存在，则获取大图 */
            Point scaledSize = imageUtils.getScaledSize(cachePath, viewWidth);
            viewWidth = scaledSize.x;
            viewHeight = scaledSize.y;
        } else if (!thumbUrl.startsWith("http://")
                && !thumbUrl.startsWith("https://")) {
			/* 如果不是http图片，如sdcard上的图片，计算出合适的大小 */
            Point scaledSize = imageUtils.getScaledSize(thumbUrl, viewWidth);
            viewWidth = scaledSize.x;
            viewHeight = scaledSize.y;
        }
        // These are kept so that later `onFailure` or `onSuccess` calls redraw the overlay at this
        // size.
        imgWidth = viewWidth;
        imgHeight = viewHeight;
        changeImageUI(relativeImage, linearUpload, imgUpload, txtTip, isMine, duduMessage, viewWidth,
                viewHeight);

        showMsgImage(duduMessage);
        imgPicture.setOnClickListener(v -> {
            // The debounce key is shared by every image row, so a fast second tap on any image is
            // ignored.
            if (Utils.isFastDoubleClick("chat.image.item.click"))
                return;

            // A failed message of one's own is resent instead of previewed. Incoming messages go
            // on to the preview check, which needs `isSend()`.
            boolean failed = duduMessage.getMsgStatus() == 4;
            if (isMine && failed) {
                chatListAdapterUtils.reSendOneTalkData(duduMessage);
                return;
            }

            // 这种情况是正常发送的消息
            if (duduMessage.isSend()) {
                Intent intent = new Intent(context, ImagePreviewActivity.class);
                String originUrl = imageBody.getOriginUrl();
                if (Utils.isNull(originUrl)) {
                    originUrl = imageBody.getThumbUrl();
                }
                // The preview gets the origin URL (or the thumbnail when it is missing), the
                // message UUID and the conversation id, and is allowed to start during a live
                // session.
                intent.putExtra("pic_url", originUrl);
                intent.putExtra("preview_type", PreviewType.TALK);
                intent.putExtra("msg_uuid", duduMessage.getMsgUUID());
                intent.putExtra("from", duduMessage.getConversationId());
                intent.putExtra("allow_start_in_live", true);
                context.startActivity(intent);
            }
        });
        // Long-click and corner rounding are applied on every bind, because a recycled holder may
        // have shown a message from the other side.
        processLongClick(imgPicture, duduMessage);
        setImageRounding(isMine);
    }

    private void setImageRounding(boolean isMine){
        // Corners use a 10 dp radius with one square top corner. `setCornersRadii` takes top-left,
        // top-right, bottom-right, bottom-left. Own messages get a square top-right corner in
        // left-to-right layouts and top-left in right-to-left; other senders get the mirror.
        int round = app.getPxFromDp(R.dimen.solrofen_dimen_10);
        if (Utils.getLayoutDirectionisRTL(imgPicture)){
            if (isMine){
                ((GenericDraweeHierarchy)imgPicture.getHierarchy()).setRoundingParams(new RoundingParams().setCornersRadii(0,round,round,round));
                areaUpload.setBackgroundResource(R.drawable.solrofen_shape_image_upload_bg_l);
            }else {
                ((GenericDraweeHierarchy)imgPicture.getHierarchy()).setRoundingParams(new RoundingParams().setCornersRadii(round,0,round,round));
                areaUpload.setBackgroundResource(R.drawable.solrofen_shape_image_upload_bg_r);
            }
        }else {
            if (isMine){
                ((GenericDraweeHierarchy)imgPicture.getHierarchy()).setRoundingParams(new RoundingParams().setCornersRadii(round,0,round,round));
                areaUpload.setBackgroundResource(R.drawable.solrofen_shape_image_upload_bg_r);
            }else {
                ((GenericDraweeHierarchy)imgPicture.getHierarchy()).setRoundingParams(new RoundingParams().setCornersRadii(0,round,round,round));
                areaUpload.setBackgroundResource(R.drawable.solrofen_shape_image_upload_bg_l);
            }
        }
    }

    protected void processLongClick(View containerView,
                                    DuduMessage duduMessage) {
        // Status -1 gets `viewLongClick` and every other status gets `mediaLongClick`, each with
        // the popup title from `getPopMenuTitle`.
        if (duduMessage.getMsgStatus() == -1) {
            chatListAdapterUtils.viewLongClick(containerView, duduMessage,
                    getPopMenuTitle(duduMessage));
        } else {
            chatListAdapterUtils.mediaLongClick(containerView, duduMessage,
                    getPopMenuTitle(duduMessage));
        }
    }

    /**
     * The base row has no title; subclasses such as the group variants override this.
     */
    protected String getPopMenuTitle(DuduMessage message) {
        return null;
    }

    private void showMsgImage(final DuduMessage duduMessage) {
        // The body is parsed again here because `clickImageToReDownload` calls this method with
        // only the message.
        final ImageMsgBody imageBody = JsonProxy.fromJson(
                duduMessage.getMsgRaw(), ImageMsgBody.class);
        if (imageBody != null) {
            String imageUrl = imageBody.getOriginUrl();
            // Loading prefers the thumbnail when present, with tap-to-retry enabled. Its success
            // or failure comes back through `onSuccess` or `onFailure`.
            if (!Utils.isNull(imageBody.getThumbUrl())) {
                imageUrl = imageBody.getThumbUrl();
            }
            imgPicture.setImageStateCallback(this);

            CGImageView.OptionParams params = new CGImageView.OptionParams();
            params.tapToRetry = true;
            imgPicture.load(imageUrl, null, params);
        }
    }

    /**
     * 根据消息发送状态，显示图片消息状态
     *
     * @param duduMessage
     */
    private void changeImageUI(RelativeLayout relativeImage, LinearLayout linearUpload,
                               final ImageView imgUpload, final TextView txtTip,
                               final boolean isMine, final DuduMessage duduMessage, final int viewWidth,
                               final int viewHeight) {
        Utils.debug("ImageViewHolder - changeImageUI msg status " + duduMessage.getMsgStatus());

        // Status -1 shows the sending overlay and 1 hides the overlay. Status 3 shows the
        // downloading overlay, for network URLs only. Status 4 shows the error overlay and, for
        // incoming messages, makes a tap on the image container reload the picture. Any other
        // status leaves the overlay as it was.
        switch (duduMessage.getMsgStatus()) {
            case -1:
                showImageMsgSendingUI(linearUpload, imgUpload, txtTip, duduMessage, viewWidth,
                        viewHeight);
                break;
            case 1:
                linearUpload.setVisibility(View.GONE);
                break;
            case 3:
                if (isNetworkUrl)
                    showImageMsgDownloadingUI(linearUpload, imgUpload, txtTip, duduMessage,
                            viewWidth, viewHeight);
                break;
            case 4:
                if (!isMine)
                    clickImageToReDownload(relativeImage, duduMessage);
                showImageMsgErrorUI(linearUpload, imgUpload, txtTip, viewWidth, viewHeight);
                break;
            default:
                break;
        }
    }

    private void showImageMsgErrorUI(LinearLayout linearUpload, ImageView imgUpload,
                                     TextView txtTip, int imgViewWidth, int imgViewHeight) {
        // The overlay is sized to the image before it is shown. The cast requires the overlay's
        // parent to be a `RelativeLayout`.
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linearUpload
                .getLayoutParams();
        lp.width = imgViewWidth;
        lp.height = imgViewHeight;
        linearUpload.setLayoutParams(lp);
        lp = null;

        linearUpload.setVisibility(View.VISIBLE);
        imageUtils.setBackgroundResShape(imgUpload, R.drawable.solrofen_chat_image_upload_failed);

        imgUpload.setVisibility(View.VISIBLE);
        txtTip.setVisibility(View.VISIBLE);
        txtTip.setTextColor(context.getResources().getColor(
                R.color.solrofen_txt_progress_fail));
        txtTip.setText(R.string.solrofen_chat_img_upload_failed);
    }

    private void showImageMsgSendingUI(LinearLayout linearUpload, ImageView imgUpload, TextView txtTip
            , DuduMessage duduMessage, int imgViewWidth, int imgViewHeight) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linearUpload
                .getLayoutParams();
        lp.width = imgViewWidth;
        lp.height = imgViewHeight;
        linearUpload.setLayoutParams(lp);
        lp = null;

        // A negative progress shows the failure art and text, and exactly 200 hides the overlay.
        // Any other value shows an uploading or downloading icon with a percentage, so 45 reads
        // "45%".
        if (duduMessage.getProgress() < 0) {
            linearUpload.setVisibility(View.VISIBLE);
            imageUtils.setBackgroundResBitmap(imgUpload,
                    R.drawable.solrofen_chat_image_upload_failed);

            txtTip.setVisibility(View.VISIBLE);
            txtTip.setTextColor(context.getResources().getColor(
                    R.color.solrofen_txt_progress_fail));
            txtTip.setText(R.string.solrofen_chat_img_upload_failed);
        } else if (duduMessage.getProgress() == 200) {
            linearUpload.setVisibility(View.GONE);
        } else {
            boolean isMine = duduMessage.getSender().equals(config.getUid());
            linearUpload.setVisibility(View.VISIBLE);
            imageUtils.setBackgroundResBitmap(imgUpload, isMine ? R.drawable.solrofen_chat_image_uploading :
                    R.drawable.solrofen_chat_image_downloading);

            txtTip.setTextColor(context.getResources().getColor(
                    R.color.solrofen_txt_progress_ing));
            txtTip.setText(duduMessage.getProgress() + "%");
        }
    }

    private void showImageMsgDownloadingUI(LinearLayout linearUpload, ImageView imgUpload,
                                           TextView txtTip, DuduMessage duduMessage
            , int imgViewWidth, int imgViewHeight) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) linearUpload
                .getLayoutParams();
        lp.width = imgViewWidth;
        lp.height = imgViewHeight;
        linearUpload.setLayoutParams(lp);
        lp = null;

        boolean isMine = duduMessage.getSender().equals(config.getUid());
        linearUpload.setVisibility(View.VISIBLE);
        imageUtils.setBackgroundResBitmap(imgUpload, isMine ? R.drawable.solrofen_chat_image_uploading :
                R.drawable.solrofen_chat_image_downloading);

        // The downloading state shows only the icon, with no percentage.
        txtTip.setText("");
    }

    private void clickImageToReDownload(final View imgPicture,
                                        final DuduMessage duduMessage) {
        // This replaces the click listener on the container passed in, the image container rather
        // than the picture, with a fresh load of the message image.
        imgPicture.setOnClickListener(v -> showMsgImage(duduMessage));
    }

    @Override
    public void onSuccess(int viewWidth, int viewHeight, int imageWidth, int imageHeight) {
        // The decoded pixel size replaces the estimate from `bind` before the views are rescaled.
        imgWidth = imageWidth;
        imgHeight = imageHeight;
        resetImageViewSize(imgWidth, imgHeight);
    }

    @Override
    public void onFailure() {
        // Only remote images change status on failure, and the change is made on the in-memory
        // message entity before the overlay is redrawn as an error.
        if (isNetworkUrl) {
            duduMessage.setMsgStatus(4);
            changeImageUI(relativeImage, linearUpload, imgUpload, txtTip, isMine, duduMessage, imgWidth, imgHeight);
        }
    }

    @Override
    public void onRelease() {

    }

    private void resetImageViewSize(int imageWidth, int imageHeight) {
		/* 重新计算显示图片的大小（等比缩放） */
        Point scaledSize = imageUtils.getScaledSize(imageWidth, imageHeight,
                config.getScreenWidth() / 2);
        int resizeW = scaledSize.x;
        int resizeH = scaledSize.y;

        changeViewWidthHeight(linearUpload, resizeW, resizeH);
        changeViewWidthHeight(imgPicture, resizeW, resizeH);

        if (isNetworkUrl) {
            // A successful remote load marks the message as status 1, which hides the overlay in
            // `changeImageUI`.
            duduMessage.setMsgStatus(1);
            changeImageUI(relativeImage, linearUpload, imgUpload, txtTip, isMine, duduMessage, imgWidth, imgHeight);
        }
    }

    private void changeViewWidthHeight(View view, int resizeW, int resizeH) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.width = resizeW;
        layoutParams.height = resizeH;
        // The layout params are changed in place, not through `setLayoutParams`, so an explicit
        // `requestLayout` is needed for the new size to take effect.
        view.requestLayout();
    }

    @Override
    public void onProgress(int progress) {

    }
}
