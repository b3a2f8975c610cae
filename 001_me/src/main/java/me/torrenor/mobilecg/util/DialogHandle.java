/*
 * Shows and tracks the app's modal dialogs from one lazily created shared instance: confirm
 * dialogs, OK-only dialogs, option lists, a three-button update prompt, a progress spinner and
 * permission notices. Overloads that take resource ids resolve them to strings and hand off
 * through UiThreadExecutor.runTask, ending in a few methods that inflate a layout, size it and
 * wire the buttons. The normal, list, OK and update dialogs all share one field for the latest
 * dialog, so closeNormalDialog dismisses only the most recent one. Button handlers run the
 * caller's callback first, then dismiss the dialog and clear that field.
 */
package me.torrenor.mobilecg.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Map;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.activity.DialogActivity;
import me.torrenor.mobilecg.adapter.DialogListAdapter;
import me.torrenor.mobilecg.call.CallState;
import me.torrenor.mobilecg.util.FileHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.listener.DialogCallback;
import me.torrenor.mobilecg.listener.DialogListCallback;
import me.torrenor.mobilecg.listener.NormalCallback;
import me.torrenor.mobilecg.util.interfaces.IDialogHandle;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;

public class DialogHandle implements IDialogHandle {
	MainApp app;
	IFileHandler fileHandler;
	ISystemStatus systemStatus;
	IFaceUtils faceUtils;

	/**
	 * Latest dialog shown by any of the normal, list, OK or update builders; each new one
	 * overwrites the old reference, so an earlier dialog still on screen can no longer be closed
	 * through closeNormalDialog.
	 */
	private Dialog mNormalDialog;
	private Dialog shareDialog;

	/**
	 * At most one spinner is tracked; showProgressDialog_ ignores new requests while this one is
	 * showing.
	 */
	private ProgressDialog mProgressDialog;


	private DialogHandle() {
	}

	/**
	 * Volatile so that getInstance_, which reads without locking, sees the instance only after
	 * init_ has finished on the creating thread.
	 */
	private static volatile DialogHandle instance_;

	/**
	 * Unsynchronized fast path; only the first calls, while the field is still null, go through
	 * the synchronized newInstance_.
	 */
	public static DialogHandle getInstance_() {
		if (instance_ == null) {
			return newInstance_();
		}

		return instance_;
	}

	/**
	 * Creates the shared instance on first use and returns it.
	 */
	public synchronized static DialogHandle newInstance_() {

		// Checked again under the lock, so two threads racing past getInstance_ still create only
		// one instance, and init_ runs before the field is published.
		if (instance_ == null) {
			DialogHandle created = new DialogHandle();
			created.init_();
			instance_ = created;
		}

		return instance_;
	}

	private void init_() {
		app = MainApp.getInstance();
		init();
	}

	/**
	 * Needs app to be set first, which init_ does just before calling this.
	 */
	void init() {
		fileHandler = FileHandler.getInstance_(app);
		systemStatus = SystemStatus.getInstance_();
		faceUtils = FaceUtils.getInstance_(app);
	}

	@Override
	public void showNormalDialog(final Context context, final int title, final int content, final int btnOk, final int btnCancel, final boolean isCanCancel, final DialogCallback callback) {
		// Only hands the work to UiThreadExecutor; nothing is built or checked on the calling
		// thread.
		UiThreadExecutor.runTask(() -> showNormalDialogOnUi(context, title, content, btnOk, btnCancel, isCanCancel, callback));

	}

	final void showNormalDialogOnUi(Context context, int title, int content, int btnOk, int btnCancel, boolean isCanCancel,
									DialogCallback callback) {
		showNormalDialog_(context, title, content, btnOk, btnCancel, isCanCancel, callback);
	}

	public void showNormalDialog_(final Context context, final int title, final int content, final int btnOk, final int btnCancel, final boolean isCanCancel, final DialogCallback callback) {
		if (null == context) {
			return;
		}

		// The content id is resolved here, then the call goes through the String-content overload,
		// which hands off to UiThreadExecutor.runTask a second time with blueBtn false.
		showNormalDialog(context, title, context.getString(content), btnOk, btnCancel, isCanCancel, false, callback);
	}

	@Override
	public void showNormalDialog(Context context, int title, int content, int btnOk, int btnCancel, boolean isCanCancel, boolean blueBtn, DialogCallback callback) {
		if (null == context) {
			return;
		}

		showNormalDialog(context, title, context.getString(content), btnOk, btnCancel, isCanCancel, blueBtn, callback);
	}

	@Override
	public AlertDialog showOkDialog(Context context, int title, int content, int btnOk, boolean cancelable, DialogCallback callback) {
		// Resolves all three ids on the calling thread with no null check, so a null context
		// throws here rather than returning null as the String overload does.
		return showOkDialog(context, context.getString(title), context.getString(content), context.getString(btnOk), cancelable, callback);
	}

	@Override
	public void showNormalDialog(final Context context, final int title, final String content, final int btnOk, final int btnCancel, final boolean isCanCancel, final boolean blueBtn, final DialogCallback callback) {
		UiThreadExecutor.runTask(() -> showNormalDialogTextOnUi(context, title, content, btnOk, btnCancel, isCanCancel, blueBtn, callback));

	}

	final void showNormalDialogTextOnUi(Context context, int title, String content, int btnOk, int btnCancel, boolean isCanCancel,
										boolean blueBtn,
										DialogCallback callback) {
		showNormalDialog_(context, title, content, btnOk, btnCancel, isCanCancel, blueBtn, callback);
	}

	public void showNormalDialog_(Context context, int title, String content, int btnOk, int btnCancel, boolean isCanCancel,
								  boolean blueBtn,
								  DialogCallback callback) {
		if (null == context) {
			return;
		}

		// changeOKColor is always false on this path; note that the full overload takes
		// changeOKColor before isCanCancel, so the two booleans are not in the same order as here.
		showNormalDialog(context, context.getString(title), content, context.getString(btnOk), context.getString(btnCancel), false, isCanCancel, blueBtn, callback);
	}

	@Override
	public void showNormalDialog(Context context, String title, String content, String btnOk, String btnCancel, boolean changeOKColor, boolean isCanCancel, boolean blueBtn, final DialogCallback callback) {
		// A missing, non-Activity or finishing context shows nothing and never calls the callback,
		// so callers waiting on onOkClick or onCancelClick get no answer.
		if (null == context || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}

		final View view = LayoutInflater.from(context).inflate(R.layout.solrofen_layout_dialog_normal, null);
		AlertDialog dialog_tmp = new AlertDialog.Builder(context).create();
		// Stored before show so closeNormalDialog can reach this dialog as soon as it exists.
		mNormalDialog = dialog_tmp;
		final AlertDialog dialog = dialog_tmp;

		// The custom view is set after show because AlertDialog installs its own layout when it is
		// first created during show, which would replace content set earlier.
		dialog.show();
		dialog.getWindow().setContentView(view);
		dialog.setCanceledOnTouchOutside(isCanCancel);
		dialog.setCancelable(isCanCancel);
		// Called after the content view is set, so it acts on the window that now holds the custom
		// layout.
		removeBackgroundInLollipop(dialog);

		// The listener clears mNormalDialog only if it still points to this dialog, so dismissing
		// an older dialog does not drop the reference to a newer one.
		dialog.setOnDismissListener(di -> onNormalDialogDismissed(di));

		TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
		TextView txt_content = (TextView) view.findViewById(R.id.txt_content);
		TextView btn_left = (TextView) view.findViewById(R.id.btn_left);
		TextView btn_right = (TextView) view.findViewById(R.id.btn_right);

		if (blueBtn) {
			int color = context.getResources().getColor(R.color.solrofen_txt_phone_dialog);
			btn_left.setTextColor(color);
			btn_right.setTextColor(color);
		}

		// Applied after the blueBtn colour, so when both flags are set the right button takes the
		// notice colour and the left keeps the blue one.
		if (changeOKColor) {
			btn_right.setTextColor(context.getResources().getColor(R.color.solrofen_dialog_btn_right_notice));
		}

		txt_title.setText(title);
		txt_content.setText(content);
		// The OK label goes on the right button and the cancel label on the left, matching the
		// click handlers wired below.
		btn_right.setText(btnOk);
		btn_left.setText(btnCancel);

		int w = app.getPxFromDp(R.dimen.solrofen_dialog_out_w);
		int titleT = app.getPxFromDp(R.dimen.solrofen_dialog_title_t);
		int titleB = app.getPxFromDp(R.dimen.solrofen_dialog_title_b);

		// Size the dialog to fit the measured title and content
		int wms = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST);
		// An AT_MOST width lets the text wrap at the dialog width, and an UNSPECIFIED height lets
		// each view report the full height its wrapped text needs.
		int hms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		txt_title.measure(wms, hms);
		int titleH = txt_title.getMeasuredHeight();

		txt_content.measure(wms, hms);
		int contentH = txt_content.getMeasuredHeight();

		int buttonH = app.getPxFromDp(R.dimen.solrofen_dialog_btn_h);

		// titleB is counted twice, once below the title and once more as spacing around the
		// content. For example titleT 20, titleB 10, titleH 30, contentH 60 and buttonH 50 give
		// 20+10+10+30+50+60 = 180 px.
		int h = titleT + titleB + titleB + titleH + buttonH + contentH;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		view.findViewById(R.id.relative_dialog).setLayoutParams(lp);

		// The right button reports onOkClick and the left reports onCancelClick; both then dismiss
		// the dialog.
		btn_right.setOnClickListener(v -> onNormalDialogOk(callback, dialog, v));

		btn_left.setOnClickListener(v -> onNormalDialogCancel(callback, dialog, v));

	}

	@Override
	public void showListDialog(Context context, String title, String[] datas, DialogListCallback callback) {
		if (null == context) {
			return;
		}

		// Forwards with isSmall false.
		showListDialog(context, title, datas, false, callback);
	}

	@Override
	public void showListDialog(Context context, String title, String[] datas, boolean isSmall, final DialogListCallback callback) {
		// The same guard as the other builders: nothing is shown for a finishing or non-Activity
		// context, and the callback is never called.
		if (null == context || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}

		// The title and its divider are shown only when Utils.isNull does not flag the title.
		boolean needTitle = !Utils.isNull(title);

		final View view = LayoutInflater.from(context).inflate(R.layout.solrofen_layout_dialog_list, null);
		AlertDialog dialog_tmp = new AlertDialog.Builder(context).create();
		mNormalDialog = dialog_tmp;
		final AlertDialog dialog = dialog_tmp;

		dialog.show();
		// List dialogs are always cancellable by touching outside; a cancel reaches neither
		// callback method, only the dismiss listener.
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setContentView(view);

		removeBackgroundInLollipop(dialog);

		dialog.setOnDismissListener(di -> onListDialogDismissed(di));

		RelativeLayout container = (RelativeLayout) view.findViewById(R.id.relative_dialog);
		TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
		View viewSplit = view.findViewById(R.id.view_split);
		ListView list = (ListView) view.findViewById(R.id.list_options);

		int titleH = app.getPxFromDp(R.dimen.solrofen_dialog_list_title_h);
		int itemH = app.getPxFromDp(R.dimen.solrofen_dialog_list_item_h);
		// datas must be non-null, since its length is read here. With a title, titleH 48 and three
		// items of itemH 44, the height is 48 + 3*44 = 180 px; an empty array leaves only the
		// title height.
		int totalH = (needTitle ? titleH : 0) + datas.length * itemH;

		txtTitle.setVisibility(needTitle ? View.VISIBLE : View.GONE);
		viewSplit.setVisibility(needTitle ? View.VISIBLE : View.GONE);
		// A missing title is replaced with an empty string before it is passed to
		// getFaceTextImage.
		title = needTitle ? title : "";
		txtTitle.setText(faceUtils.getFaceTextImage(title, txtTitle));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
		// Changes the height on the container's current layout params object instead of installing
		// new params, and keeps the existing width.
		lp.height = totalH;

		DialogListAdapter adapter = DialogListAdapter.getInstance_(context);
		// The adapter is told whether a title is present before it is attached and filled.
		adapter.init(needTitle);
		list.setAdapter(adapter);

		adapter.addAll(Arrays.asList(datas));

		// The clicked row's position, counted from 0 in datas, is passed to onItemClick before the
		// dialog closes.
		list.setOnItemClickListener((parent, itemView, position, id) -> onListItemClick(callback, dialog, parent, itemView, position, id));


	}

	@Override
	public AlertDialog showOkDialog(Context context, String title, String content, String btnOk, boolean cancelable, final DialogCallback callback) {

		// Returns null instead of a dialog when the context cannot host one, so callers of the
		// returned value must handle null.
		if (null == context || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return null;
		}

		// The layout has a single button, so onOkDialogClick only ever calls onOkClick on the
		// callback.
		final View view = LayoutInflater.from(context).inflate(R.layout.solrofen_layout_dialog_ok, null);
		AlertDialog dialog_tmp = new AlertDialog.Builder(context).create();
		mNormalDialog = dialog_tmp;
		final AlertDialog dialog = dialog_tmp;

		dialog.show();
		dialog.getWindow().setContentView(view);
		dialog.setCanceledOnTouchOutside(cancelable);
		dialog.setCancelable(cancelable);

		removeBackgroundInLollipop(dialog);

		dialog.setOnDismissListener(di -> onOkDialogDismissed(di));

		TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
		TextView txt_content = (TextView) view.findViewById(R.id.txt_content);
		TextView btn_left = (TextView) view.findViewById(R.id.btn_left);

		txt_title.setText(title);
		txt_content.setText(content);
		btn_left.setText(btnOk);

		int w = app.getPxFromDp(R.dimen.solrofen_dialog_out_w);
		int titleT = app.getPxFromDp(R.dimen.solrofen_dialog_title_t);
		int titleB = app.getPxFromDp(R.dimen.solrofen_dialog_title_b);

		// Size the dialog to fit the measured title and content
		int wms = View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.AT_MOST);
		int hms = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		txt_title.measure(wms, hms);
		int titleH = txt_title.getMeasuredHeight();

		txt_content.measure(wms, hms);
		int contentH = txt_content.getMeasuredHeight();

		int buttonH = app.getPxFromDp(R.dimen.solrofen_dialog_btn_h);

		// Same height formula as the two-button dialog, applied to relative_dialog_ok in this
		// layout.
		int h = titleT + titleB + titleB + titleH + buttonH + contentH;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
		view.findViewById(R.id.relative_dialog_ok).setLayoutParams(lp);

		// The dialog is returned after the click handler is wired, so callers may dismiss it
		// themselves; that goes through onOkDialogDismissed.
		btn_left.setOnClickListener(v -> onOkDialogClick(callback, dialog, v));

		return dialog;
	}

	@Override
	public void showNormalUpdateDialog(Context context, final DialogListCallback callback) {

		if (null == context || !(context instanceof Activity) || ((Activity) context).isFinishing()) {
			return;
		}

		// The dialog is left at its default cancelability; the callback only hears about button
		// presses.
		final View view = LayoutInflater.from(context).inflate(R.layout.solrofen_layout_dialog_update_normal, null);
		AlertDialog dialog_tmp = new AlertDialog.Builder(context).create();

		mNormalDialog = dialog_tmp;
		final AlertDialog dialog = dialog_tmp;

		dialog.show();
		dialog.getWindow().setContentView(view);

		removeBackgroundInLollipop(dialog);

		dialog.setOnDismissListener(di -> onUpdateDialogDismissed(di));

		// The three buttons map to onItemClick indexes: update gives 0, later gives 1 and ignore
		// gives 2.
		Button update = (Button) view.findViewById(R.id.btn_update);

		update.setOnClickListener(v -> onUpdateClick(callback, dialog, v));

		Button later = (Button) view.findViewById(R.id.btn_later);

		later.setOnClickListener(v -> onLaterClick(callback, dialog, v));

		Button ignore = (Button) view.findViewById(R.id.btn_ignore);

		ignore.setOnClickListener(v -> onIgnoreClick(callback, dialog, v));
	}

	@Override
	public void showProgressDialog(final Context context, final String msg) {
		// Defaults to cancelable.
		showProgressDialog(context, msg, true);
	}

	@Override
	public void showProgressDialog(final Context context, final String msg, final boolean isCancelable) {
		UiThreadExecutor.runTask(() -> showProgressDialogOnUi(context, msg, isCancelable));
	}

	final void showProgressDialogOnUi(Context context, String msg, boolean isCancelable) {
		showProgressDialog_(context, msg, isCancelable);
	}

	public void showProgressDialog_(Context context, String msg, boolean isCancelable) {
		// Needs an Activity context; other contexts are ignored silently.
		if (null == context || !(context instanceof Activity)) {
			return;
		}

		// A second request while a spinner is showing is dropped, including its message, so the
		// first message stays on screen.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			return;
		}

		mProgressDialog = ProgressDialog.show(context, null, msg);

		mProgressDialog.setCancelable(isCancelable);

		// The listener clears the field only if it still holds this spinner, so an older spinner's
		// late dismissal does not lose the reference to the current one.
		mProgressDialog.setOnDismissListener(di -> onProgressDialogDismissed(di));

	}

	final void onProgressDialogDismissed(DialogInterface di) {
		if (mProgressDialog == di) {
			mProgressDialog = null;
		}
	}

	@Override
	public void closeProgressDialog() {
		UiThreadExecutor.runTask(() -> closeProgressDialog_());
	}

	public void closeProgressDialog_() {
		try {
			// Dismiss errors are logged and swallowed, and the field is cleared below either way,
			// so a later show call can create a new spinner.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			Utils.debug("closeProgressDialog error : " + e.getMessage());
		}

		mProgressDialog = null;
	}

	@Override
	public void closeNormalDialog() {
		UiThreadExecutor.runTask(() -> closeNormalDialog_());
	}

	public void closeNormalDialog_() {
		try {
			if (mNormalDialog != null && mNormalDialog.isShowing()) {
				mNormalDialog.dismiss();
			}
		} catch (Exception e) {
			Utils.debug("closeNormalDialog error : " + e.getMessage());
		}

		mNormalDialog = null;
	}

	@Override
	public void closeShareDialog() {
		UiThreadExecutor.runTask(() -> closeShareDialog_());
	}

	public void closeShareDialog_() {
		try {
			// Same pattern as the progress and normal close methods: dismiss if showing, log any
			// error, then clear the reference.
			if (shareDialog != null && shareDialog.isShowing()) {
				shareDialog.dismiss();
			}
		} catch (Exception e) {
			Utils.debug("closeShareDialog error : " + e.getMessage());
		}

		shareDialog = null;
	}

	@Override
	public void showProgressDialog(Context context, int msgId) {
		// The message comes from the application's resources, not from context, so a null context
		// still gets this far before showProgressDialog_ drops the request.
		String msg = app.getResources().getString(msgId);

		showProgressDialog(context, msg);
	}

	@Override
	public void showProgressDialog(Context context, int msgId, boolean cancelable) {
		String msg = app.getResources().getString(msgId);

		showProgressDialog(context, msg, cancelable);
	}

	final void onNormalDialogDismissed(DialogInterface di) {
		if (mNormalDialog == di) {
			mNormalDialog = null;
		}
	}

	/**
	 * The callback runs before dismiss, so it sees the dialog still showing; dismiss then fires
	 * onNormalDialogDismissed, and the field is cleared here as well, unconditionally.
	 */
	final void onNormalDialogOk(DialogCallback callback, AlertDialog dialog, View v) {
		if (null != callback) {
			callback.onOkClick();
		}
		dialog.dismiss();
		mNormalDialog = null;
	}

	final void onNormalDialogCancel(DialogCallback callback, AlertDialog dialog, View v) {
		if (null != callback) {
			callback.onCancelClick();

		}
		dialog.dismiss();
		mNormalDialog = null;
	}

	final void onListDialogDismissed(DialogInterface di) {
		if (mNormalDialog == di) {
			mNormalDialog = null;
		}
	}

	/**
	 * The row position from the ListView is passed through unchanged, 0 for the first entry in
	 * datas.
	 */
	final void onListItemClick(DialogListCallback callback, AlertDialog dialog, AdapterView parent, View itemView, int position, long id) {
		if (null != callback) {
			callback.onItemClick(position);
		}
		dialog.dismiss();
		mNormalDialog = null;
	}

	final void onOkDialogDismissed(DialogInterface di) {
		if (mNormalDialog == di) {
			mNormalDialog = null;
		}
	}

	final void onOkDialogClick(DialogCallback callback, AlertDialog dialog, View v) {
		if (null != callback) {
			callback.onOkClick();
		}
		dialog.dismiss();
		mNormalDialog = null;
	}

	final void onUpdateDialogDismissed(DialogInterface di) {
		if (mNormalDialog == di) {
			mNormalDialog = null;
		}
	}

	final void onUpdateClick(DialogListCallback callback, AlertDialog dialog, View v) {
		if (null != callback) {
			callback.onItemClick(0);
		}
		dialog.dismiss();
		mNormalDialog = null;
	}

	final void onLaterClick(DialogListCallback callback, AlertDialog dialog, View v) {
		if (null != callback) {
			callback.onItemClick(1);
		}
		dialog.dismiss();
		mNormalDialog = null;
	}

	final void onIgnoreClick(DialogListCallback callback, AlertDialog dialog, View v) {
		if (null != callback) {
			callback.onItemClick(2);
		}
		dialog.dismiss();
		mNormalDialog = null;
	}

	private void removeBackgroundInLollipop(Dialog dialog) {
		// On API 21 and above the window background is removed so that only the custom layout's
		// own background shows; on older versions the default frame is kept.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return;
		}

		dialog.getWindow().setBackgroundDrawable(null);
	}

	void updateDownloadProgress(ProgressBar pb, TextView tv, int value) {
		// Only hands the update to UiThreadExecutor; progress bar and text change together inside
		// the task.
		UiThreadExecutor.runTask(() -> updateDownloadProgressOnUi(pb, tv, value));
	}

	final void updateDownloadProgressOnUi(ProgressBar progressBar,
										  TextView textView, int value) {
		updateDownloadProgress_(progressBar, textView, value);
	}

	void updateDownloadProgress_(ProgressBar pb, TextView tv, int value) {
		pb.setProgress(value);
		// The label is the raw value with a percent sign, for example 42 gives "42%"; the value is
		// not clamped here.
		tv.setText(value + "%");
	}

	void showLoadFailToast(Context context) {
		UiThreadExecutor.runTask(() -> showLoadFailToastOnUi(context));
	}

	final void showLoadFailToastOnUi(Context context) {
		showLoadFailToast_(context);
	}

	void showLoadFailToast_(Context context) {
		// The context argument is unused; the toast is shown through the application object.
		app.toast(R.string.solrofen_update_download_failed);
	}

	@Override
	public void showCameraPermissionDialog(Context context, final NormalCallback callback, Map<String, String> extras) {

		// The dialog cannot be cancelled and has one button, so the user must press it to
		// continue.
		showOkDialog(context, R.string.solrofen_tip_dialog_title_permission, R.string.solrofen_tip_dialog_content_permission_camera, R.string.solrofen_app_get_it, false, new DialogCallback() {
			@Override
			public void onOkClick() {
				if (null != callback) {
					callback.onCallback();
				}
				// The user's acknowledgement is recorded as camera-forbidden in SystemStatus, and
				// DialogActivity's flag is cleared so the prompt can be shown again later.
				systemStatus.setCameraForbidden(true);
				DialogActivity.showCameraPermission=false;
			}

			@Override
			public void onCancelClick() {
				DialogActivity.showCameraPermission=false;
				if (null != callback) {
					callback.onCallback();
				}
			}
		});
	}

	@Override
	public void showAudioPermissionDialog(Context context, final NormalCallback callback, Map<String, String> extras) {
    // During a call, that is when CallState is not idle, a single-button notice is shown and
    // pressing it marks audio as forbidden; otherwise a two-button dialog is shown.
    if (!CallState.getInstance().isIdle()) {
       showOkDialog(context, R.string.solrofen_tip_dialog_title_permission, R.string.solrofen_tip_dialog_content_permission_audio, R.string.solrofen_app_get_it, false, new DialogCallback() {
          @Override
          public void onOkClick() {
              //call callback
              if (null != callback) {
                  callback.onCallback();
              }
              systemStatus.setAudioForbidden(true);
          }

          @Override
          public void onCancelClick() {
             DialogActivity.showCameraPermission=false;
              //call callback
              if (null != callback) {
                  callback.onCallback();
              }
          }
       });
      } else {
      // The cancel label is passed as btnOk, so it sits on the right button and triggers
      // onOkClick, while the settings label sits on the left and triggers onCancelClick. Both
      // handlers below only run the callback, and the buttons use the blue colour.
      showNormalDialog(context, R.string.solrofen_tip_dialog_title_permission, R.string.solrofen_tip_dialog_content_permission_audio, R.string.solrofen_app_cancel, R.string.solrofen_tip_dialog_btn_permission_setting, false, true, new DialogCallback() {
          @Override
          public void onOkClick() {

              //call callback
              if (null != callback) {
                  callback.onCallback();
              }
          }

          @Override
          public void onCancelClick() {

              //call callback
              if (null != callback) {
                  callback.onCallback();
              }
          }
      });
     }

	}
}
