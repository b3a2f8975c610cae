/*
 * Shows short popup messages for the app from one lazily created instance. Creation takes the
 * application context, then fetches the MainApp and the config handler and converts the top and
 * bottom margins from dimension resources. The general toast method reuses one inflated view and
 * one Toast object across calls, changing only text, gravity, offset and duration. The costume
 * variants inflate a fresh view and Toast each time and place them at pixel offsets measured from
 * the top-left corner.
 */
package me.torrenor.mobilecg.util;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.handler.ConfigHandler;
import me.torrenor.mobilecg.handler.interfaces.IConfig;
import me.torrenor.mobilecg.util.interfaces.IToastUtils;

public class ToastUtils implements IToastUtils{
	public enum ToastType {
		NORMAL, TOP, BOTTOM, CENTER, OTHER
	}

	private ToastUtils(Context context){
		this.context = context.getApplicationContext();
	}
	
	private static ToastUtils instance_;
	
	public static ToastUtils getInstance_(Context context){
		if (instance_ == null){
			return newInstance_(context);
		}
		return instance_;
	}
	
	public static synchronized ToastUtils newInstance_(Context context){
		if (instance_ == null){
			instance_ = new ToastUtils(context.getApplicationContext());
			instance_.init_();
		}
		return instance_;
	}
	
	private void init_(){
		this.app = MainApp.getInstance();
		afterInject();
	}
	
	Context context;
	MainApp app;
	IConfig config;
	void afterInject(){
		init();
		// Pixel margins are read once here; toast(String) uses marginBottom as its vertical
		// offset.
		marginTop = app.getPxFromDp(R.dimen.solrofen_toast_top_m);
		marginBottom = app.getPxFromDp(R.dimen.solrofen_toast_bottom_m);
	}
	private static final int DURATION = 2000;
	private Toast toast;
	private int marginTop;
	private int marginBottom;
	private View view;
	private TextView txtTips;
	private View imgWait;

	private void init() {
		config = ConfigHandler.getInstance_(app);
	}
	


	@Override
	public void toast(int txtId) {
		toast(context.getString(txtId));
	}

	@Override
	public void toast(String msg) {
		toast(msg, ToastType.BOTTOM, marginBottom, DURATION, false);
	}

	@Override
	public void toastTop(String msg, int margin) {
		toast(msg, ToastType.TOP, margin, DURATION, false);
	}

	@Override
	public void toastTopDelay(String msg, int margin, int delay) {
		// A delay of zero or less falls back to DURATION, i.e. 2000.
		toast(msg, ToastType.TOP, margin, delay > 0 ? delay : DURATION, false);
	}

	@Override
	public void toast(String msg, ToastType type, int margin, int duration,
			boolean wait) {
		if (Utils.isNull(msg)) 
			return;
		
		// The view is inflated on the first call and kept, so later calls set text on the same
		// TextView.
		if (null == view){
			view = LayoutInflater.from(context).inflate(
					R.layout.solrofen_layout_toast_normal, null);
			txtTips = (TextView) view.findViewById(R.id.txt_tips);
			imgWait = (View) view.findViewById(R.id.img_wait);
		}
		
		
		if (wait){
			imgWait.setVisibility(View.VISIBLE);
		}
		txtTips.setText(msg);
		

		if (null == toast) {
			toast = new Toast(context);
		}
		toast.setView(view);
		toast.setGravity(getGravity(type), 0, margin);
		toast.setDuration(duration);
        toast.show();
	}

	private int getGravity(ToastType type) {
		// NORMAL, CENTER and OTHER all fall to Gravity.CENTER, while TOP and BOTTOM centre the
		// toast horizontally at that edge, offset by the margin.
		int gravity = Gravity.CENTER;
		switch (type) {
		case TOP:
			gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
			break;
		case BOTTOM:
			gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
			break;
		default:
			break;
		}
		return gravity;
	}

	
	@Override
	public void toastCostumeUp(String msg) {
		int xOffset = app
				.getPxFromDp(R.dimen.solrofen_costume_call_tip_up_l);
		int yOffset = app
				.getPxFromDp(R.dimen.solrofen_costume_call_tip_up_t);
		toastCostume(msg, true, xOffset, yOffset);
	}

	@Override
	public void toastCostumeWaiting(String msg) {
		int xOffset = app
				.getPxFromDp(R.dimen.solrofen_costume_call_tip_wait_l);
		// Puts the tip halfway down the area below the status bar plus a resource offset; e.g. a
		// screen height of 1920 and a status bar of 60 give 930 plus that offset.
		int yOffset = (config.getScreenHeight() - config.getStatusBarHeight()) / 2
				+ app.getPxFromDp(R.dimen.solrofen_costume_call_tip_wait_m);
		toastCostume(msg, true, xOffset, yOffset);
	}

	private void toastCostume(String msg, boolean isUp, int xOffset, int yOffset) {
		if (Utils.isNull(msg))
			return;

		View view = LayoutInflater.from(context).inflate(
				R.layout.solrofen_layout_toast_costume, null);
		TextView txtTips = (TextView) view.findViewById(R.id.txt_tips);
		txtTips.setText(msg);

		// Both callers in this class pass true, so the up background is the one chosen.
		int resId = isUp ? R.drawable.solrofen_ic_call_costume_tip_bg_up
				: R.drawable.solrofen_ic_call_costume_tip_bg_down;

		txtTips.setBackgroundResource(resId);

		Toast toast = new Toast(context);
		toast.setView(view);
		// TOP | LEFT gravity makes both offsets count from the top-left corner of the screen.
		toast.setGravity(Gravity.TOP | Gravity.LEFT, xOffset, yOffset);
		toast.show();
	}
}
