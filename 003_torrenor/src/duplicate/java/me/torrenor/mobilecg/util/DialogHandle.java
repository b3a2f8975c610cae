/*
 * Builds and tracks the app's custom modal dialogs: confirm/cancel prompts, single-button notices,
 * option lists, an update prompt, a progress spinner and permission notices. Public entry points
 * that take resource ids resolve them to strings, often after hopping to the UI thread through
 * UiThreadExecutor, and end in the String-based builders that inflate a layout, show an
 * AlertDialog and size its content by hand. One shared singleton holds the most recent dialog of
 * each kind in mNormalDialog, mProgressDialog and shareDialog, so the close methods can dismiss it
 * later. Button and item clicks report back through DialogCallback or DialogListCallback before
 * the dialog is dismissed.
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
import me.torrenor.mobilecg.handler.FileHandler;
import me.torrenor.mobilecg.handler.SystemStatus;
import me.torrenor.mobilecg.handler.interfaces.IFileHandler;
import me.torrenor.mobilecg.handler.interfaces.ISystemStatus;
import me.torrenor.mobilecg.listener.DialogCallback;
import me.torrenor.mobilecg.listener.DialogListCallback;
import me.torrenor.mobilecg.listener.NormalCallback;
import me.torrenor.mobilecg.util.interfaces.IDialogHandle;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;

public class DialogHandle implements IDialogHandle {

    /**
     * Lazily created singleton; volatile so that a thread reading it outside the lock sees a fully
     * initialised object once newInstance_ has published it.
     */
    private static volatile DialogHandle instance_;

    /**
     * Collaborators are filled in once by init_/init; app must be set first because init passes it
     * to the other getInstance_ calls.
     */
    MainApp app;
    IFaceUtils faceUtils;
    IFileHandler fileHandler;
    ISystemStatus systemStatus;

    /**
     * Fast path without locking; only when the instance is still null does it fall through to the
     * synchronized creator, which checks again so that two racing callers still get one instance.
     */
    public static DialogHandle getInstance_(){
        if(instance_ == null){
            return newInstance_();
        }

        return instance_;
    }

    public static synchronized DialogHandle newInstance_() {
        if (instance_ == null) {
            // The object is initialised fully before being assigned to instance_, so other threads
            // never observe a half-built helper.
            DialogHandle created = new DialogHandle();
            created.init_();
            instance_ = created;
        }

        return instance_;
    }

    private void init_(){
        app = MainApp.getInstance();

        init();
    }

    void init(){
        fileHandler = FileHandler.getInstance_(app);
        systemStatus = SystemStatus.getInstance_();
        faceUtils = FaceUtils.getInstance_(app);
    }

    private DialogHandle() {

    }

    @Override
    public void showNormalDialog(final Context context, final int title, final int content, final int btnOk,
        final int btnCancel, final boolean isCanCancel, final DialogCallback callback) {

        // Posts the work to the UI thread, because dialog creation touches views.
        UiThreadExecutor.runTask(() -> showNormalDialog_(context, title, content, btnOk, btnCancel, isCanCancel, callback));
    }

    /**
     * Resolves the content id and forwards with blueBtn false; the next overload posts to the UI
     * thread again before anything is built.
     */
    public void showNormalDialog_(Context context, int title, int content, int btnOk,
        int btnCancel, boolean isCanCancel, DialogCallback callback) {

        if (null == context) {
            return;
        }

        showNormalDialog(context, title, context.getString(content), btnOk, btnCancel,
                isCanCancel, false, callback);
    }

    @Override
    public void showNormalDialog(final Context context, final int title, final int content, final int btnOk,
        final int btnCancel, final boolean isCanCancel, final boolean blueBtn, final DialogCallback callback) {

        if (null == context) {
            return;
        }

        // Unlike the seven-argument variant this one does not post itself, but the String-content
        // overload it calls does.
        showNormalDialog(context, title, context.getString(content), btnOk, btnCancel,
                isCanCancel, blueBtn, callback);
    }

    @Override
    public AlertDialog showOkDialog(Context context, int title, int content, int btnOk, boolean cancelable,
                             final DialogCallback callback){
        // All three ids are resolved before the String overload's null and finishing checks run,
        // so context must be non-null here.
        return showOkDialog(context, context.getString(title), context.getString(content), context.getString(btnOk), cancelable, callback);
    }

    @Override
    public void showNormalDialog(final Context context, final int title, final String content, final int btnOk,
        final int btnCancel, final boolean isCanCancel, final boolean blueBtn, final DialogCallback callback) {

        UiThreadExecutor.runTask(() -> showNormalDialog_(context, title, content, btnOk, btnCancel, isCanCancel, blueBtn, callback));
    }

    public void showNormalDialog_(Context context, int title, String content, int btnOk,
                                  int btnCancel, boolean isCanCancel, boolean blueBtn, DialogCallback callback) {
        if (null == context) {
            return;
        }

        // changeOKColor is always false on this path; only callers of the all-String overload can
        // recolour the OK button.
        showNormalDialog(context, context.getString(title),
                content, context.getString(btnOk),
                context.getString(btnCancel), false, isCanCancel, blueBtn,
                callback);
    }

    @Override
    public void showNormalDialog(final Context context, final String title,
            final String content, final String btnOk, final String btnCancel,
            final boolean changeOKColor, final boolean isCanCancel, final boolean blueBtn,
                                 final DialogCallback callback) {

        // Builds only for a live Activity: a non-Activity context or one that is finishing returns
        // quietly without a dialog or callback.
        if(null == context || !(context instanceof Activity) || ((Activity) context).isFinishing()){
            return;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.solrofen_layout_dialog_normal, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        // Only the newest dialog is remembered; opening another overwrites this reference, so
        // closeNormalDialog dismisses just the latest one.
        mNormalDialog = dialog;
        // show() comes before setContentView because the AlertDialog builds its own window content
        // when first shown; replacing it afterwards keeps the custom layout.
        dialog.show();
        dialog.getWindow().setContentView(view);
        dialog.setCanceledOnTouchOutside(isCanCancel);
        dialog.setCancelable(isCanCancel);
        // Cancelability is applied to both outside touches and the back key, so isCanCancel false
        // makes the buttons the only way out.
        removeBackgroundInLollipop(dialog);

        // Clears the shared reference only if it still points at this dialog, so dismissing an
        // older dialog never forgets a newer one.
        dialog.setOnDismissListener(di -> {
            if(mNormalDialog == di){
                mNormalDialog = null;
            }
        });

        TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
        TextView txt_content = (TextView) view.findViewById(R.id.txt_content);
        TextView btn_left = (TextView) view.findViewById(R.id.btn_left);
        TextView btn_right = (TextView) view.findViewById(R.id.btn_right);

        // blueBtn recolours both buttons; changeOKColor is applied afterwards, so when both are
        // set the right button ends with the notice colour.
        if (blueBtn) {
            int color = context.getResources().getColor(R.color.solrofen_txt_phone_dialog);
            btn_left.setTextColor(color);
            btn_right.setTextColor(color);
        }

        if (changeOKColor) {
            btn_right.setTextColor(context.getResources().getColor(R.color.solrofen_dialog_btn_right_notice));
        }

        txt_title.setText(title);
        txt_content.setText(content);
        // The right button is the OK action and the left one is cancel, matching the listeners
        // below.
        btn_right.setText(btnOk);
        btn_left.setText(btnCancel);

        // size the dialog to fit the measured title and content
        int w = app.getPxFromDp(R.dimen.solrofen_dialog_out_w);
        int titleT = app.getPxFromDp(R.dimen.solrofen_dialog_title_t);
        int titleB = app.getPxFromDp(R.dimen.solrofen_dialog_title_b);

        // AT_MOST on the dialog width lets the text wrap inside it, while UNSPECIFIED height
        // returns the full wrapped height.
        int wms = View.MeasureSpec.makeMeasureSpec(w,
                View.MeasureSpec.AT_MOST);
        int hms = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        txt_title.measure(wms, hms);
        int titleH = txt_title.getMeasuredHeight();

        txt_content.measure(wms, hms);
        int contentH = txt_content.getMeasuredHeight();

        int buttonH = app.getPxFromDp(R.dimen.solrofen_dialog_btn_h);

        // Height adds the top padding, twice the bottom title gap, both measured texts and the
        // button row; for example 20 + 2*10 + 40 + 60 + 48 gives 188 px.
        int h = titleT + 2 * titleB + titleH + buttonH + contentH;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        view.findViewById(R.id.relative_dialog).setLayoutParams(lp);

        // The callback runs before dismissal, so it still sees the dialog as showing; a null
        // callback just dismisses.
        btn_right.setOnClickListener(v -> {
            if (null != callback) {
                callback.onOkClick();
            }

            dialog.dismiss();
            mNormalDialog = null;
        });

        btn_left.setOnClickListener(v -> {
            if (null != callback) {
                callback.onCancelClick();
            }

            dialog.dismiss();
            mNormalDialog = null;
        });
    }

    @Override
    public void showListDialog(final Context context, final String title, final String[] datas,
            final DialogListCallback callback) {

        if (null == context) {
            return;
        }

        showListDialog(context, title, datas, false, callback);
    }

    @Override
    public void showListDialog(final Context context, final String title, final String[] datas, boolean isSmall,
                               final DialogListCallback callback) {
        if(null == context || !(context instanceof Activity) || ((Activity) context).isFinishing()){
            return;
        }

        // A blank title hides the title view and its divider and leaves their height out of the
        // sizing below.
        boolean needTitle = !Utils.isNull(title);

        View view = LayoutInflater.from(context).inflate(R.layout.solrofen_layout_dialog_list, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        mNormalDialog = dialog;
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setContentView(view);
        removeBackgroundInLollipop(dialog);
        dialog.setOnDismissListener(di -> {
            if(mNormalDialog == di){
                mNormalDialog = null;
            }
        });

        RelativeLayout container = (RelativeLayout)view.findViewById(R.id.relative_dialog);
        TextView txtTitle = (TextView) view.findViewById(R.id.txt_title);
        View viewSplit = view.findViewById(R.id.view_split);
        ListView list = (ListView) view.findViewById(R.id.list_options);

        int titleH = app.getPxFromDp(R.dimen.solrofen_dialog_list_title_h);
        int itemH = app.getPxFromDp(R.dimen.solrofen_dialog_list_item_h);
        // Container height is exact, not wrapped: with a 50 px title and 45 px rows, three options
        // give 50 + 3*45 = 185 px, or 135 px without a title. datas must be non-null since its
        // length is read, and an empty array leaves only the title height.
        int totalH = (needTitle ? titleH : 0) + datas.length * itemH;
        txtTitle.setVisibility(needTitle ? View.VISIBLE : View.GONE);
        viewSplit.setVisibility(needTitle ? View.VISIBLE : View.GONE);

        String titleStr = needTitle ? title : "";
        // The title text goes through faceUtils, so the TextView receives its processed result
        // rather than the raw string.
        txtTitle.setText(faceUtils.getFaceTextImage(titleStr, txtTitle));
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) container.getLayoutParams();
        lp.height = totalH;

        // The adapter is told whether a title exists before data is added, so it can style rows
        // accordingly.
        DialogListAdapter adapter = DialogListAdapter.getInstance_(context);
        adapter.init(needTitle);
        list.setAdapter(adapter);
        adapter.addAll(Arrays.asList(datas));

        // The clicked row's position is reported as given by the ListView, i.e. the index into
        // datas.
        list.setOnItemClickListener((parent, view1, position, id) -> {
            if (null != callback) {
                callback.onItemClick(position);
            }

            dialog.dismiss();
            mNormalDialog = null;
        });
    }

    /**
     * Same flow as the two-button dialog but with one button on the left that fires onOkClick;
     * returns the shown dialog, or null when the context cannot host one.
     */
    @Override
    public AlertDialog showOkDialog(Context context, final String title, final String content,
                             final String btnOk, boolean cancelable, final DialogCallback callback) {
        if(null == context || !(context instanceof Activity) || ((Activity) context).isFinishing()){
            return null;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.solrofen_layout_dialog_ok, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        mNormalDialog = dialog;
        dialog.show();
        dialog.getWindow().setContentView(view);
        dialog.setCanceledOnTouchOutside(cancelable);
        dialog.setCancelable(cancelable);
        removeBackgroundInLollipop(dialog);

        dialog.setOnDismissListener(di -> {
            if(mNormalDialog == di){
                mNormalDialog = null;
            }
        });

        TextView txt_title = (TextView) view.findViewById(R.id.txt_title);
        TextView txt_content = (TextView) view.findViewById(R.id.txt_content);
        TextView btn_left = (TextView) view.findViewById(R.id.btn_left);

        txt_title.setText(title);
        txt_content.setText(content);
        btn_left.setText(btnOk);

        int w = app.getPxFromDp(R.dimen.solrofen_dialog_out_w);
        int titleT = app.getPxFromDp(R.dimen.solrofen_dialog_title_t);
        int titleB = app.getPxFromDp(R.dimen.solrofen_dialog_title_b);

        int wms = View.MeasureSpec.makeMeasureSpec(w,
                View.MeasureSpec.AT_MOST);
        int hms = View.MeasureSpec.makeMeasureSpec(0,
                View.MeasureSpec.UNSPECIFIED);
        txt_title.measure(wms, hms);
        int titleH = txt_title.getMeasuredHeight();

        txt_content.measure(wms, hms);
        int contentH = txt_content.getMeasuredHeight();

        int buttonH = app.getPxFromDp(R.dimen.solrofen_dialog_btn_h);

        // Same height formula as the two-button dialog, applied to the separate ok layout
        // container.
        int h = titleT + 2 * titleB + titleH + buttonH + contentH;

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w, h);
        view.findViewById(R.id.relative_dialog_ok).setLayoutParams(lp);

        btn_left.setOnClickListener(v -> {
            if (null != callback) {
                callback.onOkClick();
            }

            dialog.dismiss();
            mNormalDialog = null;
        });

        return dialog;
    }

    /**
     * Leaves cancel settings at their defaults; the three buttons report fixed indexes through
     * onItemClick: 0 update, 1 later, 2 ignore.
     */
    @Override
    public void showNormalUpdateDialog(Context context, final DialogListCallback callback){
        if(null == context || !(context instanceof Activity) || ((Activity) context).isFinishing()){
            return;
        }

        View view = LayoutInflater.from(context).inflate(R.layout.solrofen_layout_dialog_update_normal, null);
        final AlertDialog dialog = new AlertDialog.Builder(context).create();
        mNormalDialog = dialog;
        dialog.show();
        dialog.getWindow().setContentView(view);
        removeBackgroundInLollipop(dialog);
        dialog.setOnDismissListener(di -> {
            if(mNormalDialog == di){
                mNormalDialog = null;
            }
        });

        Button update = (Button) view.findViewById(R.id.btn_update);
        update.setOnClickListener(v -> {
            if (null != callback) {
                callback.onItemClick(0);
            }

            dialog.dismiss();
            mNormalDialog = null;
        });

        Button later = (Button) view.findViewById(R.id.btn_later);
        later.setOnClickListener(v -> {
            if (null != callback) {
                callback.onItemClick(1);
            }

            dialog.dismiss();
            mNormalDialog = null;
        });

        Button ignore = (Button) view.findViewById(R.id.btn_ignore);
        ignore.setOnClickListener(v -> {
            if (null != callback) {
                callback.onItemClick(2);
            }

            dialog.dismiss();
            mNormalDialog = null;
        });
    }

    /**
     * Each slot holds at most one dialog of its kind; the close methods and dismiss listeners
     * reset them to null.
     */
    private ProgressDialog mProgressDialog;
    private Dialog mNormalDialog;
    private Dialog shareDialog;

    @Override
    public void showProgressDialog(Context context, String msg){
        showProgressDialog(context, msg, true);
    }

    @Override
    public void showProgressDialog(final Context context, final String msg, final boolean isCancelable){

        UiThreadExecutor.runTask(() -> showProgressDialog_(context, msg, isCancelable));
    }

    /**
     * Unlike the other builders this does not check isFinishing, only that the context is an
     * Activity.
     */
    public void showProgressDialog_(Context context, String msg, boolean isCancelable){
        if(null == context || !(context instanceof Activity)){
            return;
        }

        // A request while a progress dialog is already showing is dropped, so its message is not
        // replaced by the new one.
        if(mProgressDialog != null && mProgressDialog.isShowing()){
            return;
        }

        mProgressDialog = ProgressDialog.show(context, null, msg);
        mProgressDialog.setCancelable(isCancelable);
        // Same identity check as the normal dialog: only the dialog still held is forgotten on
        // dismiss.
        mProgressDialog.setOnDismissListener(di -> {
            if(mProgressDialog == di){
                mProgressDialog = null;
            }
        });
    }

    @Override
    public void closeProgressDialog(){
        UiThreadExecutor.runTask(() -> closeProgressDialog_());
    }

    /**
     * Dismissal errors are logged and swallowed, and the field is nulled whether or not dismissal
     * worked, so the next show starts fresh.
     */
    public void closeProgressDialog_(){
        try {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
        }catch (Exception e){
            Utils.debug("closeProgressDialog error : " +  e.getMessage());
        }

        mProgressDialog = null;
    }

    @Override
    public void closeNormalDialog(){
        UiThreadExecutor.runTask(() -> closeNormalDialog_());
    }

    /**
     * Same pattern for the tracked normal dialog; dismissing also triggers its listener, whose
     * identity check finds the field already null or still equal.
     */
    public void closeNormalDialog_(){
        try {
            if (mNormalDialog != null && mNormalDialog.isShowing()) {
                mNormalDialog.dismiss();
            }
        }catch (Exception e){
            Utils.debug("closeNormalDialog error : " +  e.getMessage());
        }

        mNormalDialog = null;
    }

    @Override
    public void closeShareDialog(){
        UiThreadExecutor.runTask(() -> closeShareDialog_());
    }

    /**
     * shareDialog is only ever cleared in the code shown here; this still dismisses it if set and
     * showing.
     */
    public void closeShareDialog_(){
        try {
            if (shareDialog != null && shareDialog.isShowing()) {
                shareDialog.dismiss();
            }
        }catch (Exception e){
            Utils.debug("closeShareDialog error : " +  e.getMessage());
        }

        shareDialog = null;
    }

    @Override
    public void showProgressDialog(Context context, int msgId){
        // The message is resolved through the application's resources rather than the passed
        // context.
        String msg = app.getResources().getString(msgId);
        showProgressDialog(context, msg);
    }

    @Override
    public void showProgressDialog(Context context, int msgId, boolean cancelable){
        String msg = app.getResources().getString(msgId);
        showProgressDialog(context, msg,cancelable);
    }

    /**
     * On API 21 and later the window background drawable is removed; older versions keep the
     * default window background.
     */
    private void removeBackgroundInLollipop(Dialog dialog) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        dialog.getWindow().setBackgroundDrawable(null);
    }

    void updateDownloadProgress(ProgressBar pb, TextView tv, int value){
        UiThreadExecutor.runTask(() -> updateDownloadProgress_(pb, tv, value));
    }

    /**
     * Sets the bar and the label together; a value of 42 shows 42 on the bar and the text "42%".
     */
    void updateDownloadProgress_(ProgressBar pb, TextView tv, int value){
        pb.setProgress(value);
        tv.setText(value + "%");
    }

    void showLoadFailToast(Context context){
        UiThreadExecutor.runTask(() -> showLoadFailToast_(context));
    }

    /**
     * The context argument is unused; the toast goes through the application.
     */
    void showLoadFailToast_(Context context){
        app.toast(R.string.solrofen_update_download_failed);
    }

    /**
     * Non-cancelable notice; confirming calls the callback, marks the camera as forbidden in
     * system status and clears DialogActivity.showCameraPermission, while cancel clears the flag
     * first and then calls back.
     */
    @Override
    public void showCameraPermissionDialog(Context context, NormalCallback callback, Map<String, String> extras) {
        showOkDialog(context, R.string.solrofen_tip_dialog_title_permission,
                R.string.solrofen_tip_dialog_content_permission_camera,
                R.string.solrofen_app_get_it, false,
                new DialogCallback() {
            @Override
            public void onOkClick() {
                if(null != callback){
                    callback.onCallback();
                }

                systemStatus.setCameraForbidden(true);
                DialogActivity.showCameraPermission = false;
            }

            @Override
            public void onCancelClick() {
                DialogActivity.showCameraPermission = false;
                if(null != callback){
                    callback.onCallback();
                }
            }
        });
    }

    @Override
    public void showAudioPermissionDialog(Context context, NormalCallback callback, Map<String, String> extras) {
        // While a call is active (call state not idle) only an acknowledge dialog is shown, which
        // marks audio as forbidden on confirm.
        if(!CallState.getInstance().isIdle()){
            showOkDialog(context, R.string.solrofen_tip_dialog_title_permission,
                    R.string.solrofen_tip_dialog_content_permission_audio,
                    R.string.solrofen_app_get_it, false,
                    new DialogCallback() {
                @Override
                public void onOkClick() {
                    if(null != callback){
                        callback.onCallback();
                    }

                    systemStatus.setAudioForbidden(true);
                }

                @Override
                public void onCancelClick() {
                    DialogActivity.showCameraPermission = false;
                    if(null != callback){
                        callback.onCallback();
                    }
                }
            });
        }else{
            // Outside a call a non-cancelable two-button dialog with blue buttons is shown; both
            // buttons only invoke the callback and change no stored status.
            showNormalDialog(context, R.string.solrofen_tip_dialog_title_permission,
                    R.string.solrofen_tip_dialog_content_permission_audio,
                    R.string.solrofen_app_cancel,
                    R.string.solrofen_tip_dialog_btn_permission_setting, false, true,
                    new DialogCallback() {
                @Override
                public void onOkClick() {
                    if(null != callback){
                        callback.onCallback();
                    }
                }

                @Override
                public void onCancelClick() {
                    if(null != callback){
                        callback.onCallback();
                    }
                }
            });
        }
    }

}
