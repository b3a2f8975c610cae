/*
 * Screen for choosing group members to reply to, returning the chosen contacts to the caller. The
 * group comes from the "group" extra, and a local broadcast receiver is registered before the
 * layout is set. Setting the layout binds the title bar and puts a GroupContactsFragment in the
 * container, configured for multi-select without the current user. The fragment reaches the
 * activity through IActivityNext to enable the OK button. OK returns the selected list under
 * "selected_contacts" with RESULT_OK, and the refresh broadcast makes the fragment reload.
 */
package me.torrenor.mobilecg.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.List;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.actions.GroupActions;
import me.torrenor.mobilecg.actions.interfaces.IGroupActions;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.fragment.GroupContactsFragment;
import me.torrenor.mobilecg.fragment.events.IActivityNext;
import me.torrenor.mobilecg.util.UiThreadExecutor;

/**
 * 群聊天设置里选择回复成员
 */
public class GroupContactsAtSelectionActivity extends BaseActivity implements IActivityNext {
    IGroupActions groupActions;
    TextView txtIconBack;
    TextView titleTextRight;
    RelativeLayout mLayoutRight;
    DuduGroup duduGroup;
    private GroupContactsFragment groupContactsFragment;
    private FragmentManager mFragmentManager;
    public static final String DUDU_GROUP_EXTRA = "group";//群聊

    /**
     * Filter for the refresh action. The action is added once in onCreate, and the filter is
     * unregistered in onDestroy.
     */
    private final IntentFilter intentFilter1_ = new IntentFilter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The group must be read and the receiver registered before setContentView, because
        // binding the views immediately builds the fragment arguments from duduGroup.
        injectExtras_();
        intentFilter1_.addAction("me.torrenor.open_group_contact_refresh");
        LocalBroadcastManager.getInstance(this).registerReceiver(refreshContactsReceiver_, intentFilter1_);
        init();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.solrofen_activity_group_contacts);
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
        if (Build.VERSION.SDK_INT < 5 && keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * 绑定界面控件和点击事件
     */
    public void onViewChanged(Activity hasViews) {
        txtIconBack = (TextView) hasViews.findViewById(R.id.txt_icon_back);
        titleTextRight = (TextView) hasViews.findViewById(R.id.txt_right);
        mLayoutRight = (RelativeLayout) hasViews.findViewById(R.id.relative_title_right);
        if (txtIconBack != null) {
            txtIconBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    backPress();
                }
            });
        }
        if (mLayoutRight != null) {
            mLayoutRight.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTitleRightClick();
                }
            });
        }
        afterViews();
    }

    private void injectExtras_() {
        Bundle extras = getIntent().getExtras();
        // Without the extra, duduGroup stays null and the fragment receives a null group.
        if (extras != null && extras.containsKey(DUDU_GROUP_EXTRA)) {
            duduGroup = (DuduGroup) extras.getSerializable(DUDU_GROUP_EXTRA);
        }
    }

    @Override
    public void setIntent(Intent newIntent) {
        super.setIntent(newIntent);
        // The field is updated, but a fragment that is already showing keeps its old arguments.
        injectExtras_();
    }

    @Override
    public void onDestroy() {
        // This pairs with the registration in onCreate. Leaving it out would keep the activity
        // referenced by LocalBroadcastManager after destruction.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(refreshContactsReceiver_);
        super.onDestroy();
    }

    void init() {
        groupActions = GroupActions.getInstance_(this, this);
    }

    void afterViews() {
        txtIconBack.setTypeface(Typeface.DEFAULT);
        txtIconBack.setText(R.string.solrofen_app_cancel);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        this.mFragmentManager = getSupportFragmentManager();
        // OK stays disabled until a later onNextBtnEnable(true) call.
        onNextBtnEnable(false);

        showAllContactsFragment();
    }

    /**
     * 显示群聊联系人
     */
    private void showAllContactsFragment() {
        // The same fragment instance is reused on later calls, and each call gives it a fresh
        // argument bundle.
        if (null == groupContactsFragment) {
            groupContactsFragment = new GroupContactsFragment();
        }
        FragmentTransaction ft = mFragmentManager.beginTransaction();
        Bundle bundle = new Bundle();
        // The key "group_id" holds the whole DuduGroup object, not an id.
        bundle.putSerializable("group_id", duduGroup);
        bundle.putBoolean("is_all_contacts", false);
        bundle.putSerializable("is_multi", true);
        bundle.putBoolean("is_check", true);
        bundle.putSerializable("is_exclude_self", true);
        bundle.putBoolean("is_at_contacts", true);
        groupContactsFragment.setArguments(bundle);
        ft.replace(R.id.rl_fragment_container, groupContactsFragment);
        // Allowing state loss lets the replace go through even after the state has been saved. The
        // change may then be missing after a restore.
        ft.commitAllowingStateLoss();
        setTitleBarStyle();
    }

    /**
     * 监听联系人有更新
     */
    private final BroadcastReceiver refreshContactsReceiver_ = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LocalBroadcastManager delivers on the main thread, so the fragment reloads on the UI
            // thread.
            GroupContactsAtSelectionActivity.this.refreshContacts();
        }
    };

    void refreshContacts() {
        if (groupContactsFragment != null) {
            groupContactsFragment.reload();
        }
    }

    @Override
    public void onNextBtnEnable(final boolean enable) {
        // This can be called from a background thread, so the enabled state of both views is
        // always changed on the UI thread.
        UiThreadExecutor.runTask(() -> onNextBtnEnable_(enable));
    }

    public void onNextBtnEnable_(boolean enable) {
        mLayoutRight.setEnabled(enable);
        titleTextRight.setEnabled(enable);
    }

    /**
     * 设置标题栏样式
     */
    public void setTitleBarStyle() {
        setTitleText(R.string.solrofen_group_select_reply_member);
        titleTextRight.setVisibility(View.VISIBLE);
        titleTextRight.setText(R.string.solrofen_app_ok);
    }

    void backPress() {
        onBackPressed();
    }

    /**
     * Without a fragment the tap does nothing. Otherwise the list, which may be empty, is cast to
     * Serializable for the result bundle.
     */
    void onTitleRightClick() {
        if (groupContactsFragment != null) {
            List<DuduContact> contacts = groupContactsFragment.getSelectedContacts();
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putSerializable("selected_contacts", (Serializable) contacts);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            finish();
        }
    }
}
