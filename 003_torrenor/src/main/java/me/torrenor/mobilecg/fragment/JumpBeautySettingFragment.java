/*
 * Drives a beauty settings panel with two switchable panes, effects and beautify, plus an on/off
 * switch, a back button and a blank area that takes a picture. onCreate builds an IBeauty from the
 * hosting activity and fetches the config, camera, template and event singletons before any view
 * exists. onViewCreated looks up the views, wires their listeners and opens the effects pane. Tab
 * highlighting and pane switching share currentView and two parallel lists indexed by position.
 * The switch reads and writes the face-beauty flag in IConfig, and this flag also fixes where the
 * knob sits when the panel first opens.
 */
package me.torrenor.mobilecg.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.fragment.events.IBeauty;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.EventSender;
import me.torrenor.mobilecg.handler.TemplateHandler;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.IEventSender;
import me.torrenor.mobilecg.handler.interfaces.ITemplateData;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.views.BeautyAdjustView;
import me.torrenor.mobilecg.views.BeautyEffectsView;
import me.torrenor.mobilecg.views.IconFontTextView;

public class JumpBeautySettingFragment extends BaseFragment {

    /**
     * These positions index optionImageList and optionTextList, and are also the values read back
     * under "currentPosition" on restore.
     */
    public static final int POSITION_EFFECTS = 0;
    public static final int POSITION_BEAUTIFY = 1;
    RelativeLayout rlBack;
    RelativeLayout layoutBottom;
    View layoutBottomOptions;
    BeautyEffectsView beautyEffectsView;
    BeautyAdjustView beautyAdjustView;
    IconFontTextView ivOptionEffects;
    IconFontTextView ivOptionBeautify;
    TextView tvOptionBeautify;
    TextView tvOptionEffects;
    View viewBeautyOnoff;
    View viewBeautyOnoffBg;
    RelativeLayout relativeBeautyOnoff;
    View viewSplash;
    View viewBlank;
    MainApp app;
    IBeauty beauty;
    ICamera cameraHandler;
    ITemplateData templateHandler;
    IEventSender eventSender;
    IConfig config;

    /**
     * Must equal the size of both option lists, because selectOption resets exactly this many
     * entries.
     */
    private static final int OPTION_NUMBER = 2;
    private final int ANIMATION_DURATION = 300;
    /**
     * The pane now on screen. It is null until the first showView, and showView compares against
     * it to skip re-selecting the same pane.
     */
    private View currentView;
    private int colorSelected;
    private int colorUnselected;
    private List<IconFontTextView> optionImageList;
    private List<TextView> optionTextList;
    private View contentView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        initBeforeCreate(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    public View findViewById(int id) {
        if (contentView == null) {
            return null;
        }
        return contentView.findViewById(id);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (contentView == null) {
            contentView = inflater.inflate(R.layout.solrofen_layout_jump_beauty_setting, container, false);
        }
        return contentView;
    }

    @Override
    public void onDestroyView() {
        contentView = null;
        super.onDestroyView();
    }

    /**
     * The IBeauty is built from getActivity(), so this depends on the fragment already being
     * attached when onCreate runs.
     */
    private void initBeforeCreate(Bundle savedInstanceState) {
        beauty = (IBeauty) ReflectInterfaceProxy.newInstance(IBeauty.class, getActivity());
        init();
    }

    /**
     * 绑定一个事件
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        onViewChanged();
    }

    /**
     * Each lookup and listener is null-guarded, but afterViews and the methods it calls use the
     * found views without checks, so the layout must contain them.
     */
    public void onViewChanged() {
        ivOptionEffects = (IconFontTextView) findViewById(R.id.img_option_effects);
        beautyEffectsView = (BeautyEffectsView) findViewById(R.id.root_beauty_filter);
        tvOptionBeautify = (TextView) findViewById(R.id.tv_option_beautify);
        ivOptionBeautify = (IconFontTextView) findViewById(R.id.img_option_beautify);
        viewSplash = findViewById(R.id.view_splash);
        relativeBeautyOnoff = (RelativeLayout) findViewById(R.id.relative_beauty_onoff);
        tvOptionEffects = (TextView) findViewById(R.id.tv_option_effects);
        viewBeautyOnoff = findViewById(R.id.view_beauty_onoff);
        rlBack = (RelativeLayout) findViewById(R.id.rl_back);
        viewBeautyOnoffBg = findViewById(R.id.view_beauty_onoff_bg);
        beautyAdjustView = (BeautyAdjustView) findViewById(R.id.root_beauty_adjust);
        layoutBottomOptions = findViewById(R.id.prl_bottom_options);
        viewBlank = findViewById(R.id.view_blank);
        layoutBottom = (RelativeLayout) findViewById(R.id.layout_bottom);

        View beatifyView = findViewById(R.id.rl_beautify);
        if (beatifyView != null) {
            beatifyView.setOnClickListener(v -> beautyAdjustClick());
        }

        View effectsView = findViewById(R.id.rl_effects);
        if (effectsView != null) {
            effectsView.setOnClickListener(v -> beautyEffectsClick());
        }

        View rootView = findViewById(R.id.layout_root);
        if (rootView != null) {
            rootView.setOnClickListener(v -> rootLayoutClick());
        }

        if (rlBack != null) {
            rlBack.setOnClickListener(v -> backClick());
        }
        if (viewBlank != null) {
            viewBlank.setOnLongClickListener(v -> {
                clickOnBlank();
                return true;
            });
        }

        if (relativeBeautyOnoff != null) {
            // The listener gets every touch event (down, move, up), so the switch toggles only
            // on ACTION_UP. Returning true consumes the whole gesture.
            relativeBeautyOnoff.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    btnBeautyOnoffClick();
                }
                return true;
            });
        }
        afterViews();
    }

    /**
     * List order sets the index meaning: index 0 is effects and index 1 is beautify, matching
     * POSITION_EFFECTS and POSITION_BEAUTIFY. The lists must be filled before beautyEffectsClick,
     * which selects index 0.
     */
    void afterViews() {
        colorSelected = getResources().getColor(R.color.solrofen_txt_selected);
        colorUnselected = getResources().getColor(R.color.solrofen_bg_white_60);

        optionImageList = new ArrayList<>();
        optionImageList.add(ivOptionEffects);
        optionImageList.add(ivOptionBeautify);
        optionTextList = new ArrayList<>();
        optionTextList.add(tvOptionEffects);
        optionTextList.add(tvOptionBeautify);

        initBeautySwitchSettings();
        beautyEffectsClick();
        beauty.showOrHideBeautySetting(true);
    }

    private void init() {
        app = MainApp.getInstance();
        config = ConfigHandler.getInstance_(getActivity());
        eventSender = EventSender.getInstance_();
        cameraHandler = CameraHandler.getInstance_(getActivity());
        templateHandler = TemplateHandler.getInstance_(getActivity());
    }

    /**
     * Returns the combined pixel height of the option bar and the template bar, converted from
     * dimension resources.
     */
    private int getBottomHeight() {
        return app.getPxFromDp(R.dimen.solrofen_layout_option_height) + app.getPxFromDp(R.dimen.solrofen_layout_template_height);
    }

    /**
     * Restores the selected pane only when there is saved state. A missing key reads as 0 and
     * selects effects, and any other value leaves the effects pane that afterViews already opened.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        int selectPos = savedInstanceState.getInt("currentPosition");
        switch (selectPos) {
            case POSITION_EFFECTS:
                beautyEffectsClick();
                break;
            case POSITION_BEAUTIFY:
                beautyAdjustClick();
                break;
            default:
                break;
        }
    }

    //选择按钮
    private void selectOption(int pos) {
        // Resets both options to the unselected color before highlighting pos, so exactly one
        // option stays highlighted. A pos outside 0..1 throws from the list lookup.
        for (int i = 0; i < OPTION_NUMBER; i++) {
            optionImageList.get(i).setTextColor(colorUnselected);
            optionTextList.get(i).setTextColor(colorUnselected);
        }
        optionImageList.get(pos).setTextColor(colorSelected);
        optionTextList.get(pos).setTextColor(colorSelected);
    }

    private void showView(final View view) {
        if (view == null) {
            return;
        }

        if (currentView == view) {
            // 再次点击当前按钮，不显示
            return;
        }

        // The new pane is raised over the old one and made visible before the animation starts.
        // The bottom option bar is then raised again so the panes never cover it.
        view.bringToFront();
        view.setVisibility(View.VISIBLE);
        layoutBottomOptions.bringToFront();

        // A local copy is taken because the field is reassigned right away, while the end listener
        // must still hide the pane being replaced.
        final View currentView = this.currentView;
        if (currentView != null) {
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.setDuration(ANIMATION_DURATION);

            // The old pane slides down by a third of its height while fading out, and the new one
            // slides up from that offset while fading in. For example, a 600 px pane moves 200 px;
            // integer division turns 601 into 200 as well.
            ObjectAnimator disappear = ObjectAnimator.ofFloat(currentView, View.TRANSLATION_Y, new float[]{0, currentView.getHeight() / 3});
            ObjectAnimator disAlpha = ObjectAnimator.ofFloat(currentView, View.ALPHA, new float[]{1.0F, 0.0F});
            ObjectAnimator appear = ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, new float[]{currentView.getHeight() / 3, 0.0F});
            ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, new float[]{0.0F, 1.0F});

            animatorSet.playTogether(disappear, disAlpha, appear, alpha);
            // After 300 ms the old pane is set to GONE, so it stops taking touches and layout
            // space instead of sitting invisible at alpha 0.
            animatorSet.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    view.setVisibility(View.VISIBLE);
                    currentView.setVisibility(View.GONE);
                }
            });
            animatorSet.start();
            // currentView is updated right away rather than at animation end, so a quick second
            // tap on the same tab is already ignored.
            this.currentView = view;
        } else {
            view.setVisibility(View.VISIBLE);
            this.currentView = view;
        }
    }

    /**
     * The switch, the splash and the blank area are shown or hidden together; btnClick always
     * shows them.
     */
    private void showHideViews(boolean show) {
        relativeBeautyOnoff.setVisibility(show ? View.VISIBLE : View.GONE);
        viewSplash.setVisibility(show ? View.VISIBLE : View.GONE);
        viewBlank.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Places the knob without animation. The travel is track width minus track height, so with a
     * 120 px by 72 px track the knob sits at 48 px when beauty is on and at 0 when off.
     */
    public void initBeautySwitchSettings() {
        boolean isBeautyOn = config.isFaceBeautyEnable();
        int deltaX = app.getPxFromDp(R.dimen.solrofen_main_beauty_onoff_out_w) - app.getPxFromDp(R.dimen.solrofen_main_beauty_onoff_out_h);
        int resId = isBeautyOn ? R.drawable.solrofen_shape_main_beauty_on : R.drawable.solrofen_shape_main_beauty_off;
        viewBeautyOnoff.setTranslationX(isBeautyOn ? deltaX : 0);
        viewBeautyOnoffBg.setBackgroundResource(resId);
    }

    /**
     * Sends the take-picture event, then fades the splash from opaque to clear over one second to
     * give visual feedback.
     */
    void clickOnBlank() {
        eventSender.sendCameraTakePictureEvent();
        ObjectAnimator.ofFloat(viewSplash, View.ALPHA, new float[]{1.0F, 0.0F}).setDuration(1000).start();
    }

    public void beautyEffectsClick() {
        btnClick(POSITION_EFFECTS, beautyEffectsView);
    }

    public void beautyAdjustClick() {
        btnClick(POSITION_BEAUTIFY, beautyAdjustView);
    }

    /**
     * Showing the controls first, then highlighting the tab and switching the pane, keeps the
     * selected tab and the visible pane in step.
     */
    private void btnClick(int pos, View viewPage) {
        showHideViews(true);
        selectOption(pos);
        showView(viewPage);
    }

    void rootLayoutClick() {
        beauty.costumeClick();
    }

    /**
     * The new state is the opposite of the stored flag, not of what the knob shows. It is saved
     * before the camera switch so that later reads of the config agree with the camera.
     */
    void btnBeautyOnoffClick() {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        boolean open = !config.isFaceBeautyEnable();

        // 存储状态、切换底层美颜状态
        config.setFaceBeautyEnable(open);
        cameraHandler.switchFaceBeauty(open);

        // Turning beauty off disables both panes, so their controls cannot change settings while
        // beauty is off.
        setViewsEnable(open);

        // 应用res的完整模板至美颜
        if (open) {
            templateHandler.updateTemplate();
        }

        animateToShowBeautyOnoff(open);
    }

    private void setViewsEnable(boolean enable) {
        beautyAdjustView.setAdjustEnable(enable);
        beautyEffectsView.setEffectsEnable(enable);
    }

    void backClick() {
        if (Utils.isFastDoubleClick()) {
            return;
        }
        beauty.beautyClose();
    }

    /**
     * 动画显示美颜开关
     *
     * @param open
     */
    private void animateToShowBeautyOnoff(boolean open) {
        // 平移viewBeautyOnoff
        int deltaX = relativeBeautyOnoff.getWidth() - viewBeautyOnoff.getWidth(); // 平移距离(像素)
        // The travel is measured from the laid-out widths here, while initBeautySwitchSettings
        // derives it from dimension resources; the two must match for the knob to end in the same
        // place.
        int tS = open ? 0 : deltaX;
        int tE = open ? deltaX : 0;
        ObjectAnimator anim = ObjectAnimator.ofFloat(viewBeautyOnoff, View.TRANSLATION_X, new float[]{tS, tE});

        // 变色viewBeautyOnoffBg
        int colorOn = getResources().getColor(R.color.solrofen_bg_beauty_on);
        int colorOff = getResources().getColor(R.color.solrofen_bg_beauty_off);
        int cS = open ? colorOff : colorOn;
        int cE = open ? colorOn : colorOff;
        // ArgbEvaluator blends each color channel separately, so the background fades smoothly
        // between the off and on colors instead of through unrelated integer values.
        ValueAnimator animColor = ValueAnimator.ofObject(new ArgbEvaluator(), cS, cE);
        animColor.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int color = (int) animation.getAnimatedValue();
                setBeautyOnoffBgShape(color);
            }
        });
        // Slide and recolor run together for the same 300 ms as the pane switch.
        AnimatorSet set = new AnimatorSet();
        set.setDuration(ANIMATION_DURATION);
        set.playTogether(anim, animColor);
        set.start();
    }

    private void setBeautyOnoffBgShape(int color) {
        // mutate() gives this view its own drawable state, so recoloring does not change other
        // views that share the same shape resource. The cast requires both the on and off
        // backgrounds to be GradientDrawable shapes.
        GradientDrawable drawable = (GradientDrawable) viewBeautyOnoffBg.getBackground().mutate();
        drawable.setColor(color);
        viewBeautyOnoffBg.setBackgroundDrawable(drawable);
    }

}
