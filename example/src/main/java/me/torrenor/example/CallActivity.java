package me.torrenor.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import me.torrenor.mobilecg.activity.view.ChatCallingView;
import me.torrenor.mobilecg.activity.view.ChatLivingView;
import me.torrenor.mobilecg.activity.view.ChatResponseView;
import me.torrenor.mobilecg.activity.view.interfaces.IView;

/**
 * The host's call page: it holds the SDK's own call views and shows the one that the host's
 * UILogicHandler asks for (calling out, an incoming call to answer, a call in progress).
 */
public class CallActivity extends Activity {

    static final String CALLING = "calling";
    static final String INCOMING = "incoming";
    static final String LIVING = "living";

    private final Map<String, IView> pages = new LinkedHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        pages.put(CALLING, ChatCallingView.build(this));
        pages.put(INCOMING, ChatResponseView.build(this));
        pages.put(LIVING, ChatLivingView.build(this));
        for (IView page : pages.values()) {
            ((View) page).setVisibility(View.GONE);
            root.addView((View) page);
        }
        setContentView(root);
    }

    void show(String name) {
        for (Map.Entry<String, IView> page : pages.entrySet()) {
            if (page.getKey().equals(name)) {
                page.getValue().show();
            } else {
                page.getValue().hide();
            }
        }
    }
}
