/*
 * Builds a face-beauty settings panel from a strength seek bar and a horizontal list of templates.
 * Once inflated, it binds the child views, fetches the config, camera and template singletons,
 * loads every template into the adapter, and reselects the template saved in config. Both a
 * template tap and a seek-bar move end in applyProgress. That method writes template 1's setting
 * to config and the camera, and every other template's strength to the template handler and
 * adapter. onFinishInflate, onViewChanged, afterViews and init must run in that order, because
 * later steps use the views and handlers fetched earlier.
 */
package me.torrenor.mobilecg.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.adapter.TemplateListAdapter;
import me.torrenor.mobilecg.fragment.events.IBeauty;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.TemplateHandler;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.handler.interfaces.ITemplateData;
import me.torrenor.mobilecg.model.TemplateData;
import me.torrenor.mobilecg.util.ReflectInterfaceProxy;

public class BeautyEffectsView extends RelativeLayout {
    RelativeLayout relativeSeekBeauty;
    SeekBar seekBeauty;
    RecyclerView recycleTemplates;
    IBeauty beauty;
    ICamera cameraHandler;
    TemplateListAdapter templateListAdapter;
    ITemplateData templateHandler;
    IConfig config;
    private Context mContext;
    /**
     * Slope of the mapping from progress to strength for templates other than index 1: strength =
     * progress * 0.75 + 50, so progress 40 gives 80.
     */
    private static final double FACE_BEAUTY_RATE = 0.75;

    public BeautyEffectsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init_();
    }

    private boolean alreadyInflated_ = false;

    public static BeautyEffectsView build(Context context, AttributeSet attrs) {
        BeautyEffectsView instance = new BeautyEffectsView(context, attrs);
        // Construction in code gets no inflation callback, so the children are built by calling
        // this method directly.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        // This guard stops the layout from being inflated and wired twice when both build and the
        // framework call this method.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_layout_effects_setting, this);
            onViewChanged(this);
        }
        super.onFinishInflate();
    }

    private void init_() {
        beauty = (IBeauty) ReflectInterfaceProxy.newInstance(IBeauty.class, getContext());
    }

    public void onViewChanged(View hasViews) {
        seekBeauty = ((SeekBar) hasViews.findViewById(R.id.seek_beauty));
        relativeSeekBeauty = ((RelativeLayout) hasViews.findViewById(R.id.relative_seek_beauty));
        recycleTemplates = ((RecyclerView) hasViews.findViewById(R.id.recycle_templates));
        SeekBar view = ((SeekBar) hasViews.findViewById(R.id.seek_beauty));
        if (view != null) {
            // Each progress change goes to applyProgress, whether it comes from the user or from
            // setProgress.
            view.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    onSeekBeautyProgressChange(seekBar, progress);
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
        afterViews();
    }

    public void afterViews() {
        // Must come first, because initTemplate, initChoose and setEffectsEnable all use the
        // handlers and adapter fetched here.
        init();
        mContext = getContext();
        initTemplate();
        initChoose();
        setEffectsEnable(config.isFaceBeautyEnable());
    }

    private void init() {
        config = ConfigHandler.getInstance_(getContext());
        cameraHandler = CameraHandler.getInstance_(getContext());
        templateHandler = TemplateHandler.getInstance_(getContext());
        templateListAdapter = TemplateListAdapter.getInstance_(getContext());
    }

    private void initTemplate() {
        RecyclerView.LayoutManager templatesLayoutManager = new LinearLayoutManager(
                mContext, LinearLayoutManager.HORIZONTAL, false);
        recycleTemplates.setLayoutManager(templatesLayoutManager);
        templateListAdapter.init(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view,
                                    int position, long id) {
                selectOneTemplateByPosition(position);
            }
        });
        recycleTemplates.setAdapter(templateListAdapter);
        initBeautyTemplateDatas();
    }

    public void setEffectsEnable(boolean enable) {
        seekBeauty.setEnabled(enable);
        // Dims the disabled seek bar to 30% opacity rather than hiding it.
        seekBeauty.setAlpha(enable ? 1.0f : 0.3f);
        templateListAdapter.setTemplateEnable(enable);
    }

    private void selectOneTemplateByPosition(int position) {
        TemplateData data = templateListAdapter.getOneData(position);
        data.setShowBorder(true);
        templateListAdapter.notifyDataSetChanged();
        int color = config.getFaceBeautyColorLevel();
        // For index 1, progress is the stored colour level times 5, so level 8 gives 40. Other
        // templates invert the strength mapping, so strength 80 gives (80 - 50) / 0.75 = 40.
        int progress = data.getIndex() == 1 ? color * 5 : (int) ((data.getStrength() - 50) / FACE_BEAUTY_RATE);
        setProgress(progress);
        // SeekBar notifies its listener only when the value changes, so this call pushes the
        // settings even when the bar already shows this value.
        applyProgress(progress);
    }

    /**
     * 读取所有模板数据并加入列表
     */
    private void initBeautyTemplateDatas() {
        List<TemplateData> datas = templateHandler.getAllTemplateData();
        templateListAdapter.addAll(datas);
    }

    /**
     * fade the seek bar in or out
     */
    private void animateToShowSeekbar(final boolean show) {
        // Made visible first so a fade-in can be seen. A fade-out sets GONE only once the alpha
        // reaches 0.
        relativeSeekBeauty.setVisibility(View.VISIBLE);
        float aS = show ? 0.0f : 1.0f;
        float aE = show ? 1.0f : 0.0f;
        ObjectAnimator anim = ObjectAnimator
                .ofFloat(relativeSeekBeauty, "alpha", aS, aE);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (show) {
                    return;
                }
                relativeSeekBeauty.setVisibility(View.GONE);
            }
        });
        anim.start();
    }

    private void animateToShowTemplates(final boolean show) {
        recycleTemplates.setVisibility(View.VISIBLE);
        float aS = show ? 0.0f : 1.0f;
        float aE = show ? 1.0f : 0.0f;
        ObjectAnimator anim = ObjectAnimator
                .ofFloat(recycleTemplates, "alpha", aS, aE);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (show) {
                    return;
                }
                recycleTemplates.setVisibility(View.GONE);
            }
        });
        anim.start();
    }

    void onSeekBeautyProgressChange(SeekBar seekBar, int progress) {
        applyProgress(progress);
    }

    private boolean isBeautyOff() {
        return !config.isFaceBeautyEnable();
    }

    private void setProgress(int progress) {
        seekBeauty.setProgress(progress);
    }

    private void initChoose() {
        animateToShowSeekbar(true);
        animateToShowTemplates(true);
        // Marks the saved template as selected in the adapter, then finds its list position to
        // load its progress.
        int tIndex = config.getFaceBeautyTemplateIndex();
        templateListAdapter.selectOneByIndex(tIndex);
        int position = templateListAdapter.getPositionByTemplateIndex(tIndex);
        selectOneTemplateByPosition(position);
    }

    private void applyProgress(int progress) {
        // While beauty is off in config, changes write nothing to config or the camera.
        if (isBeautyOff()) {
            return;
        }
        // The template index, not the list position, decides which branch runs.
        int index = templateListAdapter.getSelectIndex();
        config.setFaceBeautySetFlag(true);
        if (index == 1) {
            // Progress becomes a colour level in steps of 5, so 42 gives level 8. The camera
            // template strength is then the level times 7.5, which here is 60.
            int color = progress / 5;
            config.setFaceBeautyColorLevel(color);
            config.setFaceBeautyTemplateIndex(index);
            cameraHandler.setFaceBeautyColorAndLight(color,
                    config.getFaceBeautyLightLevel());
            int strength = (int) (color * 7.5f);
            cameraHandler.setFaceBeautyTemplate(index, strength);
        } else {
            // Progress 40 stores 80, which matches the inverse mapping in
            // selectOneTemplateByPosition.
            int strength = (int) (progress * FACE_BEAUTY_RATE + 50);
            templateHandler.setTemplateStength(index, strength);
            templateListAdapter.changeTemplateStrength(index, strength);
        }
    }
}
