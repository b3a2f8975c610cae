/*
 * Builds a FrameLayout that stacks three SDK call views, all hidden at first, and keeps them in a
 * map by page name. show makes one visible, hides the others and sends LIVE_READY as a local
 * broadcast. The activity is registered with EventBus for its whole life. Its two main-thread
 * subscribers close it: one also calls liveClosed on the SDK, the other only finishes.
 */
package me.torrenor.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import me.torrenor.mobilecg.activity.view.ChatCallingView;
import me.torrenor.mobilecg.activity.view.ChatLivingView;
import me.torrenor.mobilecg.activity.view.ChatResponseView;
import me.torrenor.mobilecg.activity.view.interfaces.IView;
import me.torrenor.mobilecg.constant.BroadcastActions;
import me.torrenor.mobilecg.events.CallEndEvent;
import me.torrenor.mobilecg.events.CloseLiveViewEvent;
import me.torrenor.mobilecg.sdk.CGSDKClientImpl;

/**
 * The host's call page: it holds the SDK's own call views and shows the one that the host's
 * UILogicHandler asks for (calling out, an incoming call to answer, a call in progress), tells the
 * SDK when it is shown (live_is_ready), and closes when the SDK asks (CloseLiveViewEvent), telling
 * the SDK once it has (liveClosed), or when the call has ended (CallEndEvent).
 */
public class CallActivity extends Activity {

    static final String CALLING = "calling";
    static final String INCOMING = "incoming";
    static final String LIVING = "living";

    /**
     * Insertion order is also the stacking order in the FrameLayout: the view added last, LIVING,
     * is on top.
     */
    private final Map<String, IView> pages = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        pages.put(CALLING, ChatCallingView.build(this));
        pages.put(INCOMING, ChatResponseView.build(this));
        pages.put(LIVING, ChatLivingView.build(this));
        // All start GONE, so nothing is visible until show is called. The cast assumes each IView
        // built here is also an Android View.
        for (IView page : pages.values()) {
            ((View) page).setVisibility(View.GONE);
            root.addView((View) page);
        }
        setContentView(root);
        // Registered in onCreate and unregistered in onDestroy, so events stop reaching a
        // destroyed page.
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    void show(String name) {
        for (Map.Entry<String, IView> page : pages.entrySet()) {
            if (page.getKey().equals(name)) {
                page.getValue().show();
            } else {
                page.getValue().hide();
            }
        }
        // Broadcast on every show, including a switch from one page to another.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(BroadcastActions.LIVE_READY));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCloseLiveView(CloseLiveViewEvent event) {
        // liveClosed is called right after finish is requested, before the activity has actually
        // been destroyed.
        finish();
        CGSDKClientImpl.getInstance().liveClosed();
    }

    /** The call has ended (rejected, cancelled, busy): nothing is left to show. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEnd(CallEndEvent event) {
        finish();
    }
}
