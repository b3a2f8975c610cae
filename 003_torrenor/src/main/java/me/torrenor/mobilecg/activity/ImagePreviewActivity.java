/*
 * Full-screen image viewer that reads its settings from intent extras and pages through images in
 * a ViewPager. The image list comes from a ";"-separated URL string, a single URL, or the image
 * messages of one conversation read from the database, chosen by PreviewType. onCreate sets up
 * helpers and extras before super.onCreate, and setContentView then runs onViewChanged and
 * afterViews, which builds the list and the pager. When a page's large image loads, its disk-cache
 * file is stored in imageFileArray under that page index, and save reads it back through the
 * current index pNow. Taps slide the title and bottom bars in or out, a popup offers forward and
 * save, and event-bus events can close the screen.
 */
package me.torrenor.mobilecg.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.binaryresource.BinaryResource;
import com.facebook.binaryresource.FileBinaryResource;
import com.facebook.cache.common.CacheKey;
import com.facebook.imagepipeline.cache.DefaultCacheKeyFactory;
import com.facebook.imagepipeline.core.ImagePipelineFactory;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.galvanix.proxy.JsonProxy;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.DuduMessageActions;
import me.torrenor.mobilecg.actions.interfaces.IDuduMessageActions;
import me.torrenor.mobilecg.constant.PreviewType;
import me.torrenor.mobilecg.constant.Scheme;
import me.torrenor.mobilecg.database.entity.ConversationType;
import me.torrenor.mobilecg.database.entity.DuduMessage;
import me.torrenor.mobilecg.events.CallCloseEvent;
import me.torrenor.mobilecg.events.CallSceneInfo;
import me.torrenor.mobilecg.handler.DBHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.IconFontHandler;
import me.torrenor.mobilecg.handler.interfaces.IDBHandler;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.IIconFont;
import me.torrenor.mobilecg.listener.OnPageChangeListenerAdapter;
import me.torrenor.mobilecg.listener.OnPhotoTapListener;
import me.torrenor.mobilecg.model.ImageMsgBody;
import me.torrenor.mobilecg.model.PreviewImage;
import me.torrenor.mobilecg.net.INetHandler;
import me.torrenor.mobilecg.net.NetHandler;
import me.torrenor.mobilecg.net.NetHandlerRetryInvocationHandler;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;
import me.torrenor.mobilecg.util.AnimUtils;
import me.torrenor.mobilecg.util.FileUtils;
import me.torrenor.mobilecg.util.ImageUtils;
import me.torrenor.mobilecg.util.NetworkUtils;
import me.torrenor.mobilecg.util.SDCard;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IAnimUtils;
import me.torrenor.mobilecg.util.interfaces.IFile;
import me.torrenor.mobilecg.util.interfaces.IImageUtils;
import me.torrenor.mobilecg.util.interfaces.INetwork;
import me.torrenor.mobilecg.util.interfaces.ISDCard;
import me.torrenor.mobilecg.viewinterfaces.IMessageView;
import me.torrenor.mobilecg.views.CGImageView;
import me.torrenor.mobilecg.views.ImageStateCallback;
import me.torrenor.mobilecg.views.ProgressWheel;
import me.torrenor.mobilecg.views.ScaleImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements IMessageView so the message-actions object built in init can call back here; of the
 * callbacks, only batchSendMessageResponse does any work.
 */
public class ImagePreviewActivity extends BaseActivity implements IMessageView {

    RelativeLayout rlRoot;

    TextView txtIconMenu;

    ViewPager pagerImg;

    RelativeLayout relativeBtnAll;

    RelativeLayout relativeBottom;

    RelativeLayout relativeTitle;

    /**
     * Defaults to SINGLE when the extra is absent; it picks the data source in afterViews and
     * changes tap, back and title-button behaviour.
     */
    PreviewType type = PreviewType.SINGLE;

    String msg_uuid;

    /**
     * Either one URL or several joined by ";"; getDemoImages splits it, and getSingleImage uses it
     * whole.
     */
    String imgUrls;

    /**
     * Used as the conversation id both for the database query in TALK mode and for the forwarded
     * message.
     */
    String from;

    String actionText;

    /**
     * These three fields decide whether a CallCloseEvent closes this screen, in
     * onReceiveCallHangup.
     */
    boolean needSelectedPreview;
    boolean isGroup;
    String roomId;

    /**
     * Only index 1 is read, as the vertical pivot of the AVATAR shrink animation; image_w and
     * image_h are the size it shrinks to.
     */
    int[] view_xy = new int[2];
    int image_h;
    int image_w;

    /**
     * True while the title and bottom bars are hidden; handleTapClick flips it after starting each
     * slide animation.
     */
    private boolean isFullScreen = true;
    /**
     * True from the start to the end of a bar animation; while set, the popup menu will not open.
     */
    private boolean isAnimating = false;

    /**
     * Index of the page on screen; set from extras, from a matching message uuid in TALK mode, and
     * by onPageSelected, and read by forward and save.
     */
    int pNow = 0;

    private List<PreviewImage> previewImages;

    private LayoutInflater layoutInflater;

    private PopupWindow popWindowMenu;

    private View popView;

    IImageUtils imageUtils;
    IFile fileUtils;
    IFileHandler fileHandler;
    ISDCard sdcard;
    INetwork network;
    IAnimUtils animUtils;
    IDBHandler dbHandler;
    INetHandler netHandler;
    IDuduMessageActions duduMessageAction;
    IIconFont iconFontHandler;

    PreviewImagePagerAdapter adapter;

    /**
     * Page index to cached image file; filled only in PreviewImageHolder.onSuccess when the main
     * disk cache holds the image, and entries stay when pages are destroyed.
     */
    SparseArray<File> imageFileArray = new SparseArray<>();

    public final static String TYPE_EXTRA = "preview_type";
    public final static String IMG_URLS_EXTRA = "pic_url";
    public final static String P_NOW_EXTRA = "position";
    public final static String ACTION_TEXT_EXTRA = "action_text";
    public final static String NEED_SELECTED_PREVIEW_EXTRA = "need_selected_preview";
    public final static String IS_GROUP_EXTRA = "is_group";
    public final static String FROM_EXTRA = "from";

    public final static String IMAGE_W_EXTRA = "image_w";
    public final static String IMAGE_H_EXTRA = "image_h";
    public final static String MSG_UUID_EXTRA ="msg_uuid";
    public final static String VIEW_XY_EXTRA = "view_xy";
    public final static String ROOM_ID_EXTRA = "room_id";


    IEventSender eventSender;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so eventSender exists for register below and the helpers and
        // extras are ready before setContentView starts afterViews.
        init_(savedInstanceState);
        super.onCreate(savedInstanceState);
        eventSender.register(this);

        overridePendingTransition(R.anim.solrofen_win_zoom_out, R.anim.solrofen_fade_out_300);

        // The setContentView override calls onViewChanged, so binding views and loading images
        // both start from this call.
        setContentView(R.layout.solrofen_activity_image_preview);
    }

    private void init_(Bundle savedInstanceState) {
        injectExtras_();
        init();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        onViewChanged(this);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        super.setContentView(view, params);
        onViewChanged(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
        onViewChanged(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // On API levels below 5 the platform does not call onBackPressed itself, so Back is routed
        // there by hand.
        if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK
                && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 绑定界面控件及点击事件
     */
    public void onViewChanged(Activity hasViews) {
        // Binds the layout's views; click listeners are attached only to views that were found.
        rlRoot = (RelativeLayout) hasViews.findViewById(R.id.rl_root);
        txtIconMenu = (TextView) hasViews.findViewById(R.id.txt_icon_menu);
        pagerImg = (ViewPager) hasViews.findViewById(R.id.pager_img);
        relativeBtnAll = (RelativeLayout) hasViews.findViewById(R.id.relative_btn_all);
        relativeBottom = (RelativeLayout) hasViews.findViewById(R.id.relative_bottom);
        relativeTitle = (RelativeLayout) hasViews.findViewById(R.id.relative_title);
        if (txtIconMenu != null) {
            txtIconMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    titleRightClick();
                }
            });
        }
        if (relativeBtnAll != null) {
            relativeBtnAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnAllImageClick();
                }
            });
        }
        View backView = hasViews.findViewById(R.id.txt_icon_back);
        if (backView != null) {
            backView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    btnActionBackClick();
                }
            });
        }
        // Runs at the end of every setContentView variant, so each call rebuilds the image list
        // and pager.
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras_ = getIntent().getExtras();
        if (extras_ != null) {
            if (extras_.containsKey(TYPE_EXTRA)) {
                type = (PreviewType) extras_.getSerializable(TYPE_EXTRA);
            }
            if (extras_.containsKey(IMG_URLS_EXTRA)) {
                imgUrls = extras_.getString(IMG_URLS_EXTRA);
            }
            if (extras_.containsKey(P_NOW_EXTRA)) {
                pNow = extras_.getInt(P_NOW_EXTRA);
            }
            if (extras_.containsKey(ACTION_TEXT_EXTRA)) {
                actionText = extras_.getString(ACTION_TEXT_EXTRA);
            }
            if (extras_.containsKey(NEED_SELECTED_PREVIEW_EXTRA)) {
                needSelectedPreview = extras_.getBoolean(NEED_SELECTED_PREVIEW_EXTRA);
            }
            if (extras_.containsKey(IS_GROUP_EXTRA)) {
                isGroup = extras_.getBoolean(IS_GROUP_EXTRA);
            }
            if (extras_.containsKey(FROM_EXTRA)) {
                from = extras_.getString(FROM_EXTRA);
            }
            if (extras_.containsKey(IMAGE_W_EXTRA)) {
                image_w = extras_.getInt(IMAGE_W_EXTRA);
            }
            if (extras_.containsKey(IMAGE_H_EXTRA)) {
                image_h = extras_.getInt(IMAGE_H_EXTRA);
            }
            if (extras_.containsKey(MSG_UUID_EXTRA)) {
                msg_uuid = extras_.getString(MSG_UUID_EXTRA);
            }
            if (extras_.containsKey(VIEW_XY_EXTRA)) {
                // Replaces the default two-element array with the one passed in.
                view_xy = extras_.getIntArray(VIEW_XY_EXTRA);
            }
            if (extras_.containsKey(ROOM_ID_EXTRA)) {
                roomId = extras_.getString(ROOM_ID_EXTRA);
            }
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // Re-reads extras into the fields, but the pager is not rebuilt; new values only affect
        // code that reads the fields later.
        injectExtras_();
    }


    void afterViews() {
        setDefaultStatusBarColor();

        // Continues only when imgUrls is set and is not just ";" once spaces are removed; for
        // example " ; " becomes ";" and the screen closes.
        if (!Utils.isNull(imgUrls)
                && !imgUrls.replace(" ", "").equals(";")) {

        } else {
            finish();
            return;
        }

        // Images are saved and copied to external storage, so without an SD card the screen closes
        // with a toast.
        if (!sdcard.isSdcardAvaliable()) {
            mApp.toast(R.string.solrofen_need_sdcard);
            finish();
            return;
        }

        layoutInflater = LayoutInflater.from(context);

        // The title starts hidden; LOCAL shows it at once through initPreviewLocal, and other
        // types slide it in on tap.
        relativeTitle.setVisibility(View.GONE);
        boolean isLocal = (type == PreviewType.LOCAL);

        // In LOCAL mode the menu view is a plain text button (actionText or the default send
        // text); otherwise it shows an icon-font glyph that opens the popup.
        txtIconMenu.setTypeface(isLocal ? Typeface.DEFAULT : iconFontHandler.getIconFont());

        String text = Utils.isNull(actionText) ? getString(R.string.solrofen_image_title_send) : actionText;

        txtIconMenu.setText(isLocal ? text : getString(R.string.solrofen_font_img_setting));

        // The all-images button stays disabled until the first large image succeeds in
        // PreviewImageHolder.onSuccess.
        enableButtons(false);

        // DEMO and LOCAL split imgUrls, AVATAR and SINGLE show it as one image, and TALK loads
        // from the database and calls initPagerInUI itself once the list is built.
        switch (type) {
            case DEMO:
                getDemoImages(imgUrls);
                initPagerInUI();
                break;
            case LOCAL:
                getDemoImages(imgUrls);
                initPagerInUI();
                initPreviewLocal();
                break;
            case AVATAR:
            case SINGLE:
                getSingleImage(imgUrls);
                initPagerInUI();
                break;
            case TALK:
                getConversationImages();
                break;
        }

    }


    void init() {
        sdcard = SDCard.getInstance();
        network = NetworkUtils.getInstance(this);
        fileUtils = FileUtils.getInstance_(this);
        fileHandler = FileHandler.getInstance_(context);
        eventSender = EventSender.getInstance_();
        duduMessageAction = DuduMessageActions.getInstance_(this, this);
        iconFontHandler = IconFontHandler.getInstance_(this);
        imageUtils = ImageUtils.getInstance_(this);
        animUtils = AnimUtils.getInstance_(this);
        dbHandler = DBHandler.getInstance_(this);
        netHandler = NetHandler.getInstance_(this);
        // Replaces the plain handler with the object from
        // NetHandlerRetryInvocationHandler.newInstance, so later callers go through that wrapper;
        // the cast relies on it implementing INetHandler.
        netHandler = (INetHandler) NetHandlerRetryInvocationHandler.newInstance(netHandler);
    }

    /**
     * Ignored unless needSelectedPreview is set; in a group the event's room id must match roomId,
     * while in a one-to-one chat any call-close event finishes.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceiveCallHangup(CallCloseEvent callCloseEvent) {
        if (needSelectedPreview) {
            if (isGroup) {
                if (isSameRoomId(callCloseEvent.getRoomId(), roomId)) {
                    finish();
                } else {
                    Utils.debug("RoomId is not match");
                }
            } else {
                finish();
            }
        }
    }

    /**
     * A null first id never matches; a non-null first id compared with a null second id also
     * returns false through equals.
     */
    private boolean isSameRoomId(String roomIdA, String roomIdB){
        if (roomIdA != null){
            return roomIdA.equals(roomIdB);
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the register call in onCreate so the bus drops this activity.
        eventSender.unregister(this);
    }

    /**
     * 初始为本地预览时，不显示底部按钮
     */
    private void initPreviewLocal() {
        relativeTitle.setVisibility(View.VISIBLE);
        relativeBottom.setVisibility(View.GONE);
    }

    /**
     * popupWindow显示在大图右上角
     */
    private void showPopupWindowMenu() {
        // Opening the menu during a bar animation is ignored, because delayToHideMenu_ would read
        // a changing state.
        if (isAnimating) {
            return;
        }
        if (null == popWindowMenu) {
            initPopWindowMenu();
        }

        int width = getResources().getDimensionPixelSize(R.dimen.solrofen_img_popup_menu_w);

        // On KitKat and later only the title height is used as the top offset; earlier versions
        // add the top of the visible display frame, which is the status bar inset.
        int y;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            y = relativeTitle.getHeight();
        } else {
            Rect frame = new Rect();
            getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
            y = relativeTitle.getHeight() + frame.top;
        }

        // The x offset is the screen width minus the menu width, so the menu's right edge meets
        // the screen edge; for example 1080 - 400 = 680.
        popWindowMenu.showAtLocation(popView,
                Gravity.NO_GRAVITY,
                Math.abs(config.getScreenWidth() - width),
                y);
        // The menu button stays disabled while the popup is up; the dismiss listener set in
        // initPopWindowMenu enables it again.
        txtIconMenu.setEnabled(false);
        delayToHideMenu();
    }

    void delayToHideMenu() {
        UiThreadExecutor.runTask(() -> delayToHideMenu_(), 400L);
    }

    /**
     * 400ms后调用
     */
    void delayToHideMenu_() {
        // After the delay the popup is dismissed if bars are animating or hidden, so the menu
        // stays open only while the title bar is fully shown.
        if (isAnimating || isFullScreen) {
            popWindowMenu.dismiss();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReceivePPTMessage(CallSceneInfo callSceneInfo) {
        int commandType = callSceneInfo.getCommandType();
        switch (commandType) {
            case 1:
                finish();
                break;
            default:
                break;
        }

    }

    /**
     * 创建PopupWindow及其中View
     */
    @SuppressLint("InflateParams")
    private void initPopWindowMenu() {
        // Inflated with no parent because a PopupWindow supplies its own container.
        popView = LayoutInflater.from(context)
                .inflate(R.layout.solrofen_layout_menu_preview, null);
        popView.findViewById(R.id.btn_forward).setOnClickListener(menuItemClick);
        popView.findViewById(R.id.btn_save).setOnClickListener(menuItemClick);

        int width = getResources().getDimensionPixelSize(R.dimen.solrofen_img_popup_menu_w);

        popWindowMenu = new PopupWindow(context);
        popWindowMenu.setContentView(popView);
        popWindowMenu.setWidth(width);
        popWindowMenu.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A focusable popup takes input focus, so Back and outside touches go to it first.
        popWindowMenu.setFocusable(true);
        popWindowMenu.setAnimationStyle(R.style.solrofen_anim_pop_window);
        // A transparent background drawable lets the layout draw its own look.
        popWindowMenu.setBackgroundDrawable(new ColorDrawable(0));
        // Undoes the setEnabled(false) done in showPopupWindowMenu, however the popup is closed.
        popWindowMenu.setOnDismissListener(() -> txtIconMenu.setEnabled(true));
    }


    private void forwardImage() {
        // Forwards the current page's path as a new picture message with a fresh uuid, zero send
        // time and id, status -1 and USER conversation type, and passes it to the SDK client's
        // notifyForwardMsg.
        String url = previewImages.get(pNow).getPath();
        //转发的消息重新产生一个uuid
        DuduMessage message = new DuduMessage()
                .setMsgUUID(Utils.getUUID())
                .setSendTime(0)
                .setMsgType("picurl")
                .setSender(config.getUid())
                .setConversationId(from)
                .setMsgRaw(JsonProxy.toJson(new ImageMsgBody(url, "")))
                .setMsgId(0)
                .setConversationType(ConversationType.USER)
                .setMsgStatus(-1)
                .setNickname(config.getNickname())
                .setAvatarUrl(config.getAvatarUrl());

        CGSDKClientImpl.getInternalInstance().notifyForwardMsg(message);

    }

    /**
     * Handles the forward and save menu items, and dismisses the popup after either one.
     */
    private View.OnClickListener menuItemClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.btn_forward) {
                forwardImage();
            } else if (id == R.id.btn_save) {
                saveImage();
            }
            popWindowMenu.dismiss();
        }
    };


    void initPagerInUI() {
        // Defers pager setup through UiThreadExecutor.runTask.
        UiThreadExecutor.runTask(() -> initPagerInUI_());
    }

    void initPagerInUI_() {
        // A new adapter is made on each call, and it shares the activity's previewImages list.
        adapter = new PreviewImagePagerAdapter();
        pagerImg.setAdapter(adapter);
        adapter.setPreviewImages(previewImages);
        pagerImg.addOnPageChangeListener(new OnPageChangeListenerAdapter() {
            @Override
            public void onPageSelected(int page) {
                pNow = page;
                // Title counter is one-based, e.g. page index 2 of 10 shows "3/10".
                setTitleText(pNow + 1 + "/" + adapter.getCount());

            }
        });


        int size = adapter.getCount();

        // SINGLE hides the counter and the all-images button; every other type, AVATAR included,
        // shows "pNow+1/size" and the button, so one avatar shows "1/1".
        if (type == PreviewType.SINGLE) {
            setTitleText("");
            relativeBtnAll.setVisibility(View.GONE);
        } else {
            setTitleText((pNow + 1) + "/" + size);
            relativeBtnAll.setVisibility(View.VISIBLE);
        }

        // The pager already starts at item 0, so only a non-zero start index needs setCurrentItem.
        if (pNow == 0)
            return;
        pagerImg.setCurrentItem(pNow);

    }

    /**
     * 显示或隐藏标题栏
     *
     * @param show true-显示  false-隐藏
     */
    private void showOrHideOtherView(boolean show) {
        isAnimating = true;
        // The bars slide by the title height, plus the status bar height on KitKat and later where
        // the title sits under it.
        int titleH = getResources().getDimensionPixelSize(R.dimen.solrofen_title_h);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            titleH += Utils.getStatusBarHeight(this);
        }
        // Showing moves the title from -titleH to 0 and the bottom from +titleH to 0; hiding
        // reverses this, e.g. with titleH 72 the title ends at -72 and the bottom at +72.
        int tST = show ? -titleH : 0;
        int tET = show ? 0 : -titleH;
        int tSB = show ? +titleH : 0;
        int tEB = show ? 0 : +titleH;
        AnimatorSet set = new AnimatorSet();
        set.setDuration(300);
        set.setInterpolator(show ?
                new DecelerateInterpolator()
                : new AccelerateInterpolator());
        ObjectAnimator animT = ObjectAnimator.ofFloat(relativeTitle, "translationY",
                tST, tET);
        set.play(animT);
        // The bottom bar is animated only when the all-images button is visible, which
        // initPagerInUI_ sets by type.
        if (needBottomView()) {
            ObjectAnimator animB = ObjectAnimator.ofFloat(relativeBottom, "translationY",
                    tSB, tEB);
            set.play(animB);
            relativeBottom.setVisibility(View.VISIBLE);
        }
        // Both bars are made visible even when hiding; they end up translated off screen rather
        // than gone.
        relativeTitle.setVisibility(View.VISIBLE);
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                isAnimating = false;
            }
        });
        set.start();
    }


    private boolean needBottomView() {
        return relativeBtnAll.getVisibility() == View.VISIBLE;
    }


    /**
     * 获取会话的图片数据<br/>
     * 判断图片数据请求操作是否成功<br/>
     * 成功转跳到下一步<br/>
     * 失败的话toast提示失败并滚回上一界面
     */
    void getConversationImages() {
        // Defers the database load to getConversationImages_ through UiThreadExecutor.runTask.
        UiThreadExecutor.runTask(() -> getConversationImages_());
    }

    void getConversationImages_() {
        previewImages = new ArrayList<PreviewImage>();
        // A null result means the query failed and the screen closes; an empty list leaves the
        // pager with zero pages.
        List<DuduMessage> datas = dbHandler
                .getDuduMessagesOnlyImage(from);

        PreviewImage image;
        ImageMsgBody picMessage;
        if (null == datas) {
            loadFailAndFinish();
            return;
        }
        for (DuduMessage data : datas) {
            // Messages whose raw JSON does not parse into ImageMsgBody are skipped, and the
            // full-size origin URL is shown.
            if ((picMessage = JsonProxy.fromJson(data.getMsgRaw(), ImageMsgBody.class)) != null) {
                image = new PreviewImage(picMessage.getOriginUrl(), false, true
                        , data.getSendTime(), -1, data.getMsgUUID());
                previewImages.add(image);
            }
        }

        // Starts on the message whose uuid equals msg_uuid; if several match the last wins, and if
        // none match pNow keeps its extras value.
        for (int i = 0; i < previewImages.size(); i++) {
            String uuid = previewImages.get(i).getMsg_uuid();
            if(null != uuid && uuid.equals(msg_uuid))
                pNow = i;
        }

        initPagerInUI();
    }

    void loadFailAndFinish() {
        UiThreadExecutor.runTask(() -> loadFailAndFinish_());
    }

    void loadFailAndFinish_() {
        // Shows the load-failure toast, then closes the screen.
        mApp.toast(R.string.solrofen_tips_image_load_fail);
        finish();
    }

    /**
     * 单张图片的预览数据
     */
    private void getSingleImage(String url) {
        // Single-image list built from the whole string, with no message uuid and zero send time.
        previewImages = new ArrayList<PreviewImage>();
        PreviewImage image = new PreviewImage(url,
                false, true, 0, -1, null);
        previewImages.add(image);

    }

    /**
     * 按";"拆分多张图片地址
     */
    private void getDemoImages(String urls) {
        previewImages = new ArrayList<PreviewImage>();
        PreviewImage image;
        // Java's split drops trailing empty strings, so "a;b;" gives two entries, but "a;;b" gives
        // an empty middle entry.
        String[] imgUrls = urls.split(";");
        for (String url : imgUrls) {
            image = new PreviewImage(url, false,
                    true, 0, -1, null);
            previewImages.add(image);
        }

    }

    /**
     * Only the all-images button is toggled here.
     */
    private void enableButtons(boolean enable) {
        relativeBtnAll.setEnabled(enable);
    }

    /**
     * 屏幕点击动作
     */
    private void handleTapClick() {
        // LOCAL ignores taps, AVATAR treats a tap like Back and plays the shrink animation, and
        // other types toggle the bars.
        if (type == PreviewType.LOCAL) {
            return;
        }
        if (type == PreviewType.AVATAR) {
            handleBackPress();
            return;
        }
        if (isFullScreen) {
            showOrHideOtherView(true);
            isFullScreen = false;
        } else {
            showOrHideOtherView(false);
            isFullScreen = true;
        }
    }

    /**
     * 获取全部图片路径 供 button all 调用
     */
    private String getAllImageStrings() {
        // Joins every path with a trailing ";", e.g. "a;b;", which getDemoImages splits back into
        // two entries in the next activity.
        StringBuffer buffer = new StringBuffer();
        for (PreviewImage data : previewImages) {
            buffer.append(data.getPath()).append(";");
        }
        return buffer.toString();
    }

    /**
     * 当前图片复制到文件夹
     */
    private File copyTempFile() {
        // Returns null until the current page's large image has loaded into the disk cache.
        File fileImg = imageFileArray.get(pNow);
        if (fileImg == null) {
            return null;
        }

        File file;
        // Files that fileUtils reports as internal are copied to the camera album folder, others
        // to the image cache folder; the copy is named after the cache file with ".jpg" added.
        if (fileUtils.isFromInternal(fileImg.getAbsolutePath())) {
            file = new File(fileHandler.getCameraAlbumFolder(),
                    fileImg.getName() + ".jpg");
        } else {
            file = new File(
                    fileHandler.getCacheDirByType(IFileHandler.CacheDir.IMAGE),
                    fileImg.getName() + ".jpg");
        }

        // An existing copy is returned as is, without copying again.
        if (file.exists()) {
            return file;
        }

        try {
            fileUtils.copyFile(fileImg, file);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        return file;
    }

    /**
     * 此方法用来保存图片到本地
     * 保存成功，就提醒用户，在相册中就能查看，保存失败，就提醒用户。
     */
    private void saveImage() {
        // Needs an SD card, a camera album folder and a cached file for the current page; each
        // missing piece stops the save, the first two with a toast.
        if (!sdcard.isSdcardAvaliable()) {
            mApp.toast(R.string.solrofen_need_sdcard);
            Utils.debug("saveImage return 0");
            return;
        }

        String camDir = fileHandler.getCameraAlbumFolder();
        if (camDir == null) {
            mApp.toast(R.string.solrofen_need_sdcard);
            Utils.debug("saveImage return 1");
            return;
        }

        File fileImg = imageFileArray.get(pNow);
        if (null == fileImg) {
            Utils.debug("saveImage return 2");
            return;
        }

        // The name comes from the cache file, so saving the same image twice targets the same
        // file.
        File dst = new File(camDir, fileImg.getName() + ".jpg");

        // An earlier copy counts as success; it is rescanned so the gallery lists it.
        if (dst.exists()) {
            mApp.toast(R.string.solrofen_tips_image_save_succ);
            fileHandler.scanImageFile(dst.getAbsolutePath());
            Utils.debug("saveImage return 3");
            return;
        }

        try {
            fileUtils.copyFile(fileImg, dst);
            // Success is judged by whether the destination exists after the copy, and a gallery
            // scan follows.
            if (dst.exists()) {
                mApp.toast(R.string.solrofen_tips_image_save_succ);
                fileHandler.scanImageFile(dst.getAbsolutePath());
            } else {
                mApp.toast(R.string.solrofen_tips_image_save_fail);
            }
        } catch (Exception e) {
            mApp.toast(R.string.solrofen_tips_image_save_fail);
            Utils.debug("saveImage : " + e.toString());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // 508 is the request code btnAllImageClick passes to openActivity; the two values must
            // match.
            case 508:
                onResultOfImageEdit(resultCode, data);
                break;
        }
    }

    void onResultOfImageEdit(int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {
            // Defaults to page 0; setCurrentItem fires onPageSelected, which updates pNow and the
            // title.
            int position = data.getIntExtra(P_NOW_EXTRA, 0);
            pagerImg.setCurrentItem(position);
        }
    }

    void btnActionBackClick() {
        handleBackPress();
    }

    void titleRightClick() {
        // In LOCAL mode the title button confirms the choice with RESULT_OK; other types open the
        // popup menu.
        if (type == PreviewType.LOCAL) {
            setResult(RESULT_OK);
            finish();
        } else {
            showPopupWindowMenu();
        }
    }

    void btnAllImageClick() {
        Intent intent = new Intent(context, ImageAllActivity.class);
        intent.putExtra(ImagePreviewActivity.IMG_URLS_EXTRA, getAllImageStrings());
        // Opens the all-images screen with all paths, using request code 508 so onActivityResult
        // can jump to the chosen page.
        animUtils.openActivity(intent, 508);
        overridePendingTransition(0, 0);
    }

    @Override
    protected boolean needCamera() {
        return false;
    }


    @Override
    public void batchSendMessageResponse(DuduMessage message, String type, String currentUser, Runnable callback) {
        // Hands the response to batchSendMessageResponse_ through UiThreadExecutor.runTask.
        UiThreadExecutor.runTask(() -> batchSendMessageResponse_(message, type, currentUser, callback));
    }

    @Override
    public void sendMessageResponse(DuduMessage message) {

    }

    @Override
    public void compressImagesResp(boolean compressSucc) {

    }

    @Override
    public void setMessageExtraResp(DuduMessage message) {

    }

    public void batchSendMessageResponse_(DuduMessage message, String type, String currentUser, Runnable callback) {
        // Shows the forwarding toast, publishes the message to the event bus as a one-element
        // array, and runs the callback even when the message is null.
        mApp.toast(R.string.solrofen_tips_image_forwarding);
        if (message != null) {
            eventSender.newMessages(new DuduMessage[]{message}, true);
        }

        if (callback != null) {
            callback.run();
        }
    }


    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    public void finish() {
        // Every finish applies the closing transition; animOut overrides it again right after.
        super.finish();

        overridePendingTransition(R.anim.solrofen_fade_in_300, R.anim.solrofen_win_zoom_in);
    }

    private void handleBackPress() {
        // AVATAR closes with the shrink animation, and every other type closes at once.
        if (type == PreviewType.AVATAR) {
            animOut();
        } else {
            finish();
        }
    }


    /**
     * pager的出场动画
     */
    private void animOut() {
        // Uses child 0 because AVATAR mode holds exactly one page.
        View view = pagerImg.getChildAt(0);
        int s_height = config.getScreenHeight();
        int s_width = config.getScreenWidth();
        // Scales the page down to the thumbnail size, e.g. image_w 270 on a 1080-wide screen gives
        // scaleX 0.25; missing size extras leave 0, shrinking it to nothing.
        float scaleY = image_h * 1.0f / s_height;
        float scaleX = image_w * 1.0f / s_width;
        // Shrinks toward the horizontal centre and the thumbnail's y position from view_xy.
        view.setPivotX(s_width / 2);
        view.setPivotY(view_xy[1]);
        AnimatorSet animSet = new AnimatorSet();
        animSet.setInterpolator(new AccelerateInterpolator());
        animSet.setDuration(500);
        animSet.playTogether(
                ObjectAnimator.ofFloat(rlRoot, "alpha", 1f, 0f),
                ObjectAnimator.ofFloat(view, "scaleX", 1f, scaleX),
                ObjectAnimator.ofFloat(view, "scaleY", 1f, scaleY));
        animSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The transition set here replaces the one from the finish override, so the window
                // only fades.
                finish();
                overridePendingTransition(R.anim.solrofen_fade_in, 0);
            }
        });
        animSet.start();
    }

    /**
     * 大图适配器
     */
    class PreviewImagePagerAdapter extends PagerAdapter {

        /**
         * Holds the same list object the activity builds, not a copy.
         */
        private List<PreviewImage> previewImages;

        public void setPreviewImages(List<PreviewImage> previewImagesIn) {
            previewImages = previewImagesIn;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            // Before setPreviewImages is called the pager reports no pages.
            if (previewImages == null) {
                return 0;
            }
            return previewImages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container by hand, which PagerAdapter
            // requires of instantiateItem.
            View v = layoutInflater.inflate(R.layout.solrofen_img_preview, null);
            PreviewImageHolder previewImageHolder = new PreviewImageHolder();
            previewImageHolder.init(v);
            // The page index lets onSuccess file the cached image under the right key in
            // imageFileArray.
            previewImageHolder.page = position;
            v.setTag(previewImageHolder);
            container.addView(v);

            Utils.debug("PreviewImagePagerAdapter - instantiateItem " + position + " view: " + v + " holder: " + previewImageHolder);

            previewImageHolder.loadImage(previewImages.get(position));
            return v;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Utils.debug("PreviewImagePagerAdapter - destroyItem " + position + " view: " + object);
            container.removeView((View) object);
        }

        @Override
        public int getItemPosition(Object object) {
            // POSITION_NONE makes notifyDataSetChanged recreate every page instead of keeping old
            // views.
            return POSITION_NONE;
        }
    }

    /**
     * Per-page state: a thumbnail view shown while the large image loads, a progress wheel, and a
     * failure image, coordinated through the load callbacks.
     */
    class PreviewImageHolder implements ImageStateCallback, OnPhotoTapListener {
        CGImageView thumbImageView;
        ScaleImageView largeImageView;
        ProgressWheel progressWheel;

        PreviewImage previewImage;

        ImageView failImg;
        /**
         * thumbLoaded and imageFailure decide which of the thumbnail and failure image stays
         * visible.
         */
        boolean imageLoaded;
        boolean thumbLoaded;
        boolean imageFailure;

        int page;

        void init(View view) {
            thumbImageView = (CGImageView) view.findViewById(R.id.img_placeholder);
            largeImageView = (ScaleImageView) view.findViewById(R.id.img_preview);
            progressWheel = (ProgressWheel) view.findViewById(R.id.pbar_dl);
            failImg = (ImageView) view.findViewById(R.id.id_load_fail);

            largeImageView.setMinimumScaleType(3);
        }

        public void loadImage(PreviewImage previewImage) {
            Utils.debug("PreviewImageHolder - loadImage " + previewImage.getPath() + " page: " + this.page);
            this.previewImage = previewImage;
            // Only thumbnail success matters: it records thumbLoaded and hides the failure image
            // if the large image has already failed.
            thumbImageView.setImageStateCallback(new ImageStateCallback() {
                @Override
                public void onFailure() {

                }

                @Override
                public void onSuccess(int displayWidth, int displayHeight, int imageWidth, int imageHeight) {
                    thumbLoaded = true;
                    if (imageFailure) {
                        failImg.setBackgroundResource(R.drawable.solrofen_shape_transparent);
                        failImg.setImageResource(R.drawable.solrofen_shape_transparent);
                    }
                }

                @Override
                public void onRelease() {

                }

                @Override
                public void onProgress(int progress) {

                }
            });

            largeImageView.setImageStateCallback(this);

            // Skips the thumbnail for paths with no scheme that fileUtils guesses to be files, for
            // paths starting with the file scheme, and for http URLs already in the disk cache.
            boolean loadThumb = true;
            if (!fileUtils.hasScheme(previewImage.getPath())) {
                String guessedScheme = fileUtils.guessScheme(previewImage.getPath());
                if (Scheme.FILE.toString().equals(guessedScheme)) {
                    loadThumb = false;
                }
            } else if (previewImage.getPath().startsWith(Scheme.FILE.toString())) {
                loadThumb = false;
            } else if (previewImage.getPath().startsWith("http")) {
                String filePath = imageUtils.getFrescoImageCacheFileName(previewImage.getPath());
                if (fileUtils.isFileExists(filePath)) {
                    loadThumb = false;
                }
            }

            if (loadThumb) {
                CGImageView.OptionParams optionParams = new CGImageView.OptionParams();
                // DISK_CACHE limits the thumbnail to images already in memory or disk cache, so no
                // extra network fetch starts.
                optionParams.thumbRequestLevel = ImageRequest.RequestLevel.DISK_CACHE;
                thumbImageView.load(previewImage.getPath(), null, optionParams);
            }

            largeImageView.load(previewImage.getPath());

            // Clears any failure image left from a previous load.
            failImg.setBackgroundResource(R.drawable.solrofen_shape_transparent);
            failImg.setImageResource(R.drawable.solrofen_shape_transparent);

            largeImageView.setOnPhotoTapListener(this);
        }

        @Override
        public void onFailure() {
            // Hides progress and shows the failure image only when no thumbnail loaded, so a
            // loaded thumbnail stays on screen.
            imageFailure = true;
            Utils.debug("PreviewImageHolder - onFailure page: " + this.page);

            progressWheel.setVisibility(View.INVISIBLE);

            if (!thumbLoaded) {
                failImg.setBackgroundResource(R.color.solrofen_bg_white);
                failImg.setImageResource(R.drawable.solrofen_img_load_fail);
            }
        }

        @Override
        public void onRelease() {
            Utils.debug("PreviewImageHolder - onRelease page: " + this.page);
            imageLoaded = false;
        }


        @Override
        public void onSuccess(int displayWidth, int displayHeight, int imageWidth, int imageHeight) {
            // Clears the thumbnail, hides progress and failure views, enables the all-images
            // button, and records the cached file for save.
            imageLoaded = true;
            Utils.debug("PreviewImageHolder - onImageGet page: " + this.page);
            thumbImageView.load((String) null);

            progressWheel.setVisibility(View.INVISIBLE);
            failImg.setBackgroundResource(R.drawable.solrofen_shape_transparent);
            failImg.setImageResource(R.drawable.solrofen_shape_transparent);
            enableButtons(true);

            // Builds the same encoded cache key the image pipeline uses for this URL and looks it
            // up in the main disk cache; when it is missing, imageFileArray gets no entry and save
            // does nothing.
            ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(fileUtils.parseUrl(previewImage.getPath())).build();
            CacheKey cacheKey = DefaultCacheKeyFactory.getInstance().getEncodedCacheKey(imageRequest, this);
            if (ImagePipelineFactory.getInstance().getMainFileCache().hasKey(cacheKey)) {
                BinaryResource resource = ImagePipelineFactory.getInstance().getMainFileCache().getResource(cacheKey);
                File fileImg = ((FileBinaryResource) resource).getFile();

                imageFileArray.put(page, fileImg);
            }
        }

        @Override
        public void onProgress(int progress) {
            // Values from 1 to 100 show the wheel, and anything else hides it.
            if (progress > 0 && progress <= 100) {
                if (progressWheel.getVisibility() != View.VISIBLE) {
                    progressWheel.setVisibility(View.VISIBLE);
                }
            } else {
                if (progressWheel.getVisibility() == View.VISIBLE) {
                    progressWheel.setVisibility(View.INVISIBLE);
                }
            }

            // Maps percent onto degrees of the wheel, e.g. 50 becomes 180.
            int progressNew = (int) (progress * 3.6);
            progressWheel.setProgress(progressNew);
        }

        @Override
        public void onPhotoTap(View view, float x, float y) {
            // All photo taps go to the activity-wide handleTapClick.
            handleTapClick();
        }
    }

}
