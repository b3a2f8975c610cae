/*
 * The camera tile shown in the image picker grid. The constructor gets the animation helper, build
 * inflates the tile and finds the camera block and its icon, and bind centres the block, attaches
 * the click listener and schedules a scale animation on the icon.
 */
package me.torrenor.mobilecg.adapter.item;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.util.AnimUtils;
import me.torrenor.mobilecg.util.UiThreadExecutor;
import me.torrenor.mobilecg.util.interfaces.IAnimUtils;
import me.torrenor.mobilecg.views.IconFontTextView;

public class ImageCameraItem extends RelativeLayout {
	
	IAnimUtils animUtils;
	LinearLayout linearCamera;
	IconFontTextView camera;
	
	private boolean alreadyInflated_ = false;

	public ImageCameraItem(Context context) {
		super(context);
		init_();
	}

	public static ImageCameraItem build(Context context) {
		ImageCameraItem instance = new ImageCameraItem(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.solrofen_item_image_camera, this);
			onViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		initialize();
	}

	public void onViewChanged(View hasViews) {
		linearCamera = (LinearLayout) hasViews.findViewById(R.id.linear_camera);
		camera = (IconFontTextView) hasViews.findViewById(R.id.camera);
	}

	
	 void initialize() {
		animUtils = AnimUtils.getInstance_(getContext());
	}
	
	/**
	 * The layout params are changed in place and then set again so the CENTER_IN_PARENT rule takes
	 * effect. A null listener leaves any listener already on the block.
	 */
	public void bind(OnClickListener l) {
		LayoutParams lp = (LayoutParams) linearCamera.getLayoutParams();
		lp.addRule(RelativeLayout.CENTER_IN_PARENT);
		linearCamera.setLayoutParams(lp);
		
		if (null != l) {
			linearCamera.setOnClickListener(l);
		}
		playAnimation();
	}

	void playAnimation(){
		// Runs the icon's scale animation through UiThreadExecutor 500 ms after bind instead of at
		// once.
		UiThreadExecutor.runTask(() -> playAnimation_(), 500L);
	}

	void playAnimation_() {
		animUtils.scaleButton(camera, null);
	}

}
