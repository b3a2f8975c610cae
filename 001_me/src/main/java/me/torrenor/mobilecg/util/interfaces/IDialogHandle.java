/*
 * Contract for the app's dialogs: normal confirm dialogs, list, OK, update and progress dialogs,
 * and camera and audio permission prompts. Each dialog takes a Context and reports its result
 * through a callback. Normal, share and progress dialogs close through dedicated methods that take
 * no dialog argument, so callers never pass a dialog back in.
 */
package me.torrenor.mobilecg.util.interfaces;

import android.app.AlertDialog;
import android.content.Context;

import java.util.Map;

import me.torrenor.mobilecg.listener.DialogCallback;
import me.torrenor.mobilecg.listener.DialogListCallback;
import me.torrenor.mobilecg.listener.NormalCallback;

public interface IDialogHandle {

    /**
     * 弹出常规dialog
     * @param context
     * @param titleId
     * @param messageId
     * @param positiveButtonId
     * @param negativeButtonId
     * @param isRed
     * @param dialogCallback
     */
    void showNormalDialog(Context context, int titleId, int messageId,
                          int positiveButtonId, int negativeButtonId,
                          boolean isRed, DialogCallback dialogCallback);

    /**
     * Adds isBold to the basic overload; title, message and button texts are all int ids.
     */
    void showNormalDialog(Context context, int titleId, int messageId,
                          int positiveButtonId, int negativeButtonId,
                          boolean isRed, boolean isBold, DialogCallback dialogCallback);

    /**
     * Same as the overload above, except that the message is a ready String instead of an int id.
     */
    void showNormalDialog(Context context, int titleId, String messageStr,
                          int positiveButtonId, int negativeButtonId,
                          boolean isRed, boolean isBold, DialogCallback dialogCallback);

    /**
     * All texts are Strings here, and this is the only overload with showNegative.
     */
    void showNormalDialog(Context context, String titleStr, String messageStr,
                          String positiveButtonStr, String negativeButtonStr,
                          boolean isRed, boolean isBold, boolean showNegative, DialogCallback dialogCallback);

    void showListDialog(Context context, String title, String[] contents,
                        DialogListCallback dialogListCallback);

    /**
     * Adds showCloseButton to the plain list dialog.
     */
    void showListDialog(Context context, String title, String[] contents,
                        final boolean showCloseButton,
                        final DialogListCallback dialogListCallback);

    /**
     * The OK dialogs return their AlertDialog, unlike the normal dialogs, so a caller can keep a
     * handle on it.
     */
    AlertDialog showOkDialog(Context context, String title, String content,
                             String okButton, boolean isRed,
                             DialogCallback dialogCallback);

    /**
     * The int-id OK dialog takes isBlue where the String variant takes isRed.
     */
    AlertDialog showOkDialog(Context context, int title, int content, int okButton,
                             boolean isBlue, DialogCallback callback);

    void showNormalUpdateDialog(Context context, DialogListCallback dialogListCallback);

    /**
     * 用于关闭常规dialog
     */
    void closeNormalDialog();

    /**
     * 关闭分享界面的Dialog
     */
    void closeShareDialog();

    /**
     *
     * @param context
     * @param contentId
     */
    void showProgressDialog(Context context, int contentId);

    /**
     * The progress overloads differ in text source (int id or String) and in one extra boolean for
     * cancel behaviour.
     */
    void showProgressDialog(Context context, int contentId, boolean iscancancelOnBackPressed);

    void showProgressDialog(Context context, String content);

    void showProgressDialog(Context context, String content,
                            boolean iscanceledOnTouchOutside);

    /**
     * Closes whichever progress dialog the handler shows; it takes no argument.
     */
    void closeProgressDialog();

    /**
     * The camera and audio permission prompts share one shape: a callback plus a String map of
     * arguments.
     */
    void showCameraPermissionDialog(Context context, final NormalCallback callback, Map<String, String> args);

    void showAudioPermissionDialog(Context context, final NormalCallback callback, Map<String, String> args);
}
