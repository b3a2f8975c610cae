/*
 * The constructor fetches faceUtils before build() inflates the row layout, so bind has all it
 * needs. bind sets the group's display name through faceUtils, loads the avatar, and hides the
 * split line on the last row.
 */
package me.torrenor.mobilecg.adapter.item;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.database.entity.DuduGroup;
import me.torrenor.mobilecg.util.FaceUtils;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;
import me.torrenor.mobilecg.views.CGImageView;

/**
 * A group row of the contact list: the group's avatar and name, with a split line below it unless
 * it is the list's last row.
 */
public class MyGroupsViewItem extends RelativeLayout {

    CGImageView imgGroupAvatar;
    TextView txtGroupName;
    View viewSplit;
    IFaceUtils faceUtils;

    private boolean alreadyInflated_ = false;

    public MyGroupsViewItem(Context context) {
        super(context);
        // Assigned in the constructor, so it is ready before onFinishInflate and before any bind.
        faceUtils = FaceUtils.getInstance_(context);
    }

    public static MyGroupsViewItem build(Context context) {
        MyGroupsViewItem instance = new MyGroupsViewItem(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            inflate(getContext(), R.layout.solrofen_item_my_groups, this);
            imgGroupAvatar = (CGImageView) findViewById(R.id.img_group_avatar);
            txtGroupName = (TextView) findViewById(R.id.txt_group_name);
            viewSplit = findViewById(R.id.view_split);
        }
        super.onFinishInflate();
    }

    public void bind(DuduGroup group, boolean isLast) {
        // The name goes through getFaceTextImage together with the TextView it will be shown in,
        // and the returned value is set as the text.
        txtGroupName.setText(faceUtils.getFaceTextImage(group.getShowName(), txtGroupName));
        imgGroupAvatar.load(group.getAvatarUrl());
        // The split view may be absent from the layout; then isLast has no effect.
        if (viewSplit != null) {
            viewSplit.setVisibility(isLast ? View.GONE : View.VISIBLE);
        }
    }
}
