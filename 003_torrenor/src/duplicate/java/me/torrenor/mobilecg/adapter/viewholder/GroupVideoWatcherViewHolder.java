/*
 * Renders one participant in a group video watcher list and reports taps by adapter position. The
 * constructor resolves the views and fetches the group video manager singleton. bind styles the
 * row from a DuduGroupContact and checks the contact against the session info from
 * getGroupVideoInformation. Taps on the root layout reach the ItemListener passed to
 * setItemClickListener.
 */
package me.torrenor.mobilecg.adapter.viewholder;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.database.entity.DuduGroupContact;
import me.torrenor.mobilecg.handler.GroupVideoManager;
import me.torrenor.mobilecg.handler.interfaces.IGroupVideoManager;
import me.torrenor.mobilecg.listener.ItemListener;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.views.CGImageView;

public class GroupVideoWatcherViewHolder extends RecyclerView.ViewHolder {
    IGroupVideoManager groupVideoManager;

    public GroupVideoWatcherViewHolder(View view) {
        super(view);
        init_(view);
    }

    CGImageView imgAvatar;
    TextView txtName;
    RelativeLayout rlRootWatcher;
    View viewBorder;

    private void init_(View view) {
        viewBorder = view.findViewById(R.id.view_border);
        txtName = (TextView) view.findViewById(R.id.txt_name);
        imgAvatar = (CGImageView) view.findViewById(R.id.img_avatar);
        rlRootWatcher = (RelativeLayout) view.findViewById(R.id.rl_root_watcher);
        // The click is wired only when the layout contains rl_root_watcher; without it the row
        // cannot be tapped.
        if (rlRootWatcher != null) {
            rlRootWatcher.setOnClickListener(view1 -> watcherClick());
        }
        groupVideoManager = GroupVideoManager.getInstance_();
    }

    ItemListener listener;

    public void setItemClickListener(ItemListener listener) {
        this.listener = listener;
    }

    public void bind(DuduGroupContact groupContact) {
        //show avatar image
        imgAvatar.load(groupContact.getContact().getAvatarUrl());
        txtName.setText(groupContact.getContact().getShowName());
        // The name label shows only for contacts marked as selected watchers; the others collapse
        // to GONE and take no space.
        txtName.setVisibility(groupContact.isSelectedAsWatcher() ? View.VISIBLE : View.GONE);

        // The contact whose id equals the session's fromUserId gets the creator styles. Both
        // branches set all three backgrounds, so a recycled row never keeps the look of the
        // previous contact.
        if (groupVideoManager.getGroupVideoInformation(groupContact.getGroupId()).getFromUserId().equals(groupContact.getContactId())) {
            imgAvatar.setBackgroundResource(R.drawable.solrofen_shape_stroke_group_video_watch_creator);
            txtName.setBackgroundResource(R.drawable.solrofen_shape_group_video_watcher_create);
            viewBorder.setBackgroundResource(R.drawable.solrofen_shape_stroke_group_video_watch_creator);
        } else {
            imgAvatar.setBackgroundResource(R.drawable.solrofen_shape_circle_white_30);
            txtName.setBackgroundResource(R.drawable.solrofen_shape_rect_corner_max_white_30);
            viewBorder.setBackgroundResource(R.drawable.solrofen_shape_circle_white_border);
        }
    }

    void watcherClick() {
        int position = getAdapterPosition();
        Utils.debug("GroupVideo >> watcherClick listener==null? " + (listener == null) + " AdapterPos: " + position);
        // getAdapterPosition returns NO_POSITION (-1) while the item is being removed or before
        // layout, so such taps are dropped instead of passing -1 on.
        if (listener != null && position >= 0) {
            listener.onClick(getAdapterPosition());
        }
    }
}
