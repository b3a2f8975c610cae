/*
 * A contact list divider row that shows a title. build constructs it in code and calls
 * onFinishInflate itself to inflate the layout and find the text view; bind sets the title.
 */
package me.torrenor.mobilecg.views;

import android.content.Context;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.R;

/**
 * A titled split row of the contact list, between its parts (e.g. groups and contacts).
 */
public class ContactSpliter extends RelativeLayout {

    TextView txtSpliter;

    private boolean alreadyInflated_ = false;

    public ContactSpliter(Context context) {
        super(context);
    }

    public static ContactSpliter build(Context context) {
        ContactSpliter instance = new ContactSpliter(context);
        // A view made with new is never inflated from XML, so without this call txtSpliter stays
        // null when bind runs.
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_item_contact_spliter, this);
            txtSpliter = (TextView) findViewById(R.id.txt_spliter);
        }
        super.onFinishInflate();
    }

    public void bind(String title) {
        txtSpliter.setText(title);
    }
}
