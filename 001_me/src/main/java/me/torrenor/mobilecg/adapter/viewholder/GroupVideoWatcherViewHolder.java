/*
 * Row of a group-video participant strip. `init_` looks up the views once and sends clicks on the
 * root layout through `watcherClick` to an `ItemListener` set by `setItemClickListener`. `bind`
 * loads the contact's avatar and name and shows the name only for a contact selected as watcher.
 * It gives creator-styled backgrounds to the contact whose id matches the `fromUserId` of the
 * group's video information in `GroupVideoManager`. Plain backgrounds go to everyone else.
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

	View viewBorder;

	TextView txtName;

	CGImageView imgAvatar;

	RelativeLayout rlRootWatcher;

	ItemListener listener;

	IGroupVideoManager groupVideoManager;

	public GroupVideoWatcherViewHolder(View viewItem) {
		super(viewItem);
		init_(viewItem);
	}

	private void init_(View view) {
		viewBorder = view.findViewById(R.id.view_border);
		txtName = (TextView) view.findViewById(R.id.txt_name);
		imgAvatar = (CGImageView) view.findViewById(R.id.img_avatar);
		rlRootWatcher = (RelativeLayout) view.findViewById(R.id.rl_root_watcher);
		// The click handler is only wired when the layout has this root view; without it, clicks
		// never reach the listener.
		if (rlRootWatcher != null) {
			rlRootWatcher.setOnClickListener(v -> watcherClick());
		}
		groupVideoManager = GroupVideoManager.getInstance_();

	}

	public void setItemClickListener(ItemListener listener) {
		this.listener = listener;
	}

	public void bind(DuduGroupContact groupContact) {
		imgAvatar.load(groupContact.getContact().getAvatarUrl());
		txtName.setText(groupContact.getContact().getShowName());

		// The name label is shown only for a contact selected as watcher and is gone otherwise,
		// while avatar styling still applies.
		txtName.setVisibility(groupContact.isSelectedAsWatcher() ? View.VISIBLE
				: View.GONE);

		// This needs `GroupVideoManager` to return information with a non-null `fromUserId` for
		// this group id, because `equals` is called on that value.
		if (groupVideoManager.getGroupVideoInformation(groupContact.getGroupId())
				.getFromUserId().equals(groupContact.getContactId())) {
			imgAvatar
					.setBackgroundResource(R.drawable.solrofen_shape_stroke_group_video_watch_creator);
			txtName.setBackgroundResource(R.drawable.solrofen_shape_group_video_watcher_create);
			viewBorder.setBackgroundResource(R.drawable.solrofen_shape_stroke_group_video_watch_creator);
		} else {
			imgAvatar.setBackgroundResource(R.drawable.solrofen_shape_circle_white_30);
			txtName.setBackgroundResource(R.drawable.solrofen_shape_rect_corner_max_white_30);
			viewBorder.setBackgroundResource(R.drawable.solrofen_shape_circle_white_border);
		}
	}

	void watcherClick() {
		// `getAdapterPosition` returns `RecyclerView.NO_POSITION` (-1) while the holder has no
		// bound position, for example during a removal, so the check below drops such clicks.
		int position = getAdapterPosition();
		Utils.debug("GroupVideo >> watcherClick listener==null? " + (listener==null)
				+ " AdapterPos: " + position);
		
		if (listener != null && position >= 0) {
			listener.onClick(getAdapterPosition());
		}
	}
}
