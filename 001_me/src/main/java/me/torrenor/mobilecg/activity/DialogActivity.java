/*
 * Shows a camera or audio permission prompt from code that has no activity of its own. onCreate
 * picks the prompt from the type extra and gives DialogHandle a finish callback. A local broadcast
 * can close the prompt from outside, and onDestroy unregisters that receiver.
 */
package me.torrenor.mobilecg.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import me.torrenor.mobilecg.constant.BroadcastActions;
import me.torrenor.mobilecg.model.SerializableMap;
import me.torrenor.mobilecg.util.DialogHandle;
import me.torrenor.mobilecg.util.interfaces.IDialogHandle;

/**
 * Window-less host for the permission prompts that non-UI code (CameraHandler) raises: started
 * with "dialog_type" (1 camera, 2 audio) and "dialog_content" (a SerializableMap of the server's
 * settings extras), it shows DialogHandle's prompt and finishes once the user answers. The
 * broadcast BroadcastActions.LIVE_CLOSE_DIALOG closes it early (the camera came back).
 */
public class DialogActivity extends Activity {

    public static final String EXTRA_TYPE = "dialog_type";
    public static final String EXTRA_CONTENT = "dialog_content";
    public static final int TYPE_CAMERA = 1;
    public static final int TYPE_AUDIO = 2;

    /**
     * Set while a camera prompt is requested or shown, so only one is raised at a time.
     */
    public static volatile boolean showCameraPermission = false;

    private IDialogHandle dialogHandle;

    private final BroadcastReceiver closeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The dialog is closed before finish, so it does not outlive its activity.
            dialogHandle.closeNormalDialog();
            showCameraPermission = false;
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHandle = DialogHandle.getInstance_();
        // Registered before the prompt is shown, so a close broadcast sent while it is open is not
        // missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver,
                new IntentFilter(BroadcastActions.LIVE_CLOSE_DIALOG));

        Intent intent = getIntent();
        int type = intent.getIntExtra(EXTRA_TYPE, 0);
        Serializable content = intent.getSerializableExtra(EXTRA_CONTENT);
        // A missing or wrong extra becomes an empty map, so the dialog code never receives null.
        Map<String, String> extras = content instanceof SerializableMap
                && ((SerializableMap) content).getMap() != null
                ? ((SerializableMap) content).getMap() : new HashMap<String, String>();

        if (type == TYPE_CAMERA) {
            // finish is the callback DialogHandle runs once the user answers.
            dialogHandle.showCameraPermissionDialog(this, this::finish, extras);
        } else if (type == TYPE_AUDIO) {
            dialogHandle.showAudioPermissionDialog(this, this::finish, extras);
        } else {
            // An unknown or missing type closes the activity at once, with no prompt.
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
        super.onDestroy();
    }
}
