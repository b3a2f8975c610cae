/*
 * Holds two seek bars for the beauty light and smoothing levels. After inflation the view gets the
 * config and camera handlers, shows the stored levels and then attaches the listeners. A user drag
 * writes the new level to the config and sends it to the camera, but only while beauty is enabled;
 * setAdjustEnable locks and dims both bars.
 */
package me.torrenor.mobilecg.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.handler.CameraHandler;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.ICamera;
import me.torrenor.mobilecg.handler.interfaces.IConfig;

/**
 * The beauty "adjust" page beside BeautyEffectsView: one bar for the light level and one for the
 * skin smoothing (epo) level. Each change is stored in the settings and applied to the camera.
 */
public class BeautyAdjustView extends RelativeLayout {
    SeekBar seekLight;
    SeekBar seekSmooth;
    IConfig config;
    ICamera cameraHandler;

    private boolean alreadyInflated_ = false;

    public BeautyAdjustView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onFinishInflate() {
        // The flag makes the layout inflate and bind only once, even if onFinishInflate runs
        // again.
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_layout_beauty_adjust, this);
            onViewChanged(this);
        }
        super.onFinishInflate();
    }

    public void onViewChanged(View hasViews) {
        config = ConfigHandler.getInstance_(getContext());
        cameraHandler = CameraHandler.getInstance_(getContext());
        seekLight = (SeekBar) hasViews.findViewById(R.id.seek_light);
        seekSmooth = (SeekBar) hasViews.findViewById(R.id.seek_smooth);
        // Set before the listeners, so showing the stored levels applies nothing.
        seekLight.setProgress(config.getFaceBeautyLightLevel());
        seekSmooth.setProgress(config.getFaceBeautyEpoLevel());
        seekLight.setOnSeekBarChangeListener(new Listener());
        seekSmooth.setOnSeekBarChangeListener(new Listener());
        // The bars start locked when beauty is off in the settings; callers toggle them later
        // through setAdjustEnable.
        setAdjustEnable(config.isFaceBeautyEnable());
    }

    public void setAdjustEnable(boolean enable) {
        seekLight.setEnabled(enable);
        seekSmooth.setEnabled(enable);
        seekLight.setAlpha(enable ? 1.0f : 0.3f);
        seekSmooth.setAlpha(enable ? 1.0f : 0.3f);
    }

    private void apply(SeekBar seekBar, int progress) {
        // While beauty is off in the settings, nothing is stored or sent to the camera, even if a
        // bar fires.
        if (!config.isFaceBeautyEnable()) {
            return;
        }
        config.setFaceBeautySetFlag(true);
        if (seekBar == seekLight) {
            config.setFaceBeautyLightLevel(progress);
            // As the camera does: the color level counts only for template 1.
            int color = config.getFaceBeautyTemplateIndex() == 1 ? config.getFaceBeautyColorLevel() : -1;
            // Example: with template 1 and color level 40, moving light to 70 calls
            // setFaceBeautyColorAndLight(40, 70); any other template sends (-1, 70).
            cameraHandler.setFaceBeautyColorAndLight(color, progress);
        } else {
            config.setFaceBeautyEpoLevel(progress);
            cameraHandler.setFaceBeautySmooth(progress);
        }
    }

    /**
     * One listener class serves both bars, and apply tells them apart by reference.
     */
    private class Listener implements SeekBar.OnSeekBarChangeListener {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only user drags are applied; programmatic setProgress calls pass fromUser as false.
            if (fromUser) {
                apply(seekBar, progress);
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }
}
