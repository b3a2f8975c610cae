/*
 * One text row of a dialog list. build inflates the row layout once and looks up its text view;
 * bind then sets the text and picks a background by the row's position, so that the rows join into
 * one rounded group.
 */
package me.torrenor.mobilecg.adapter.item;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.R;

public class DialogListItem extends RelativeLayout {

	TextView txtItem;
	
	private boolean alreadyInflated_ = false;

	public DialogListItem(Context context) {
		super(context);
	}

	public static DialogListItem build(Context context) {
		DialogListItem instance = new DialogListItem(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.solrofen_item_dialog_list, this);
			onViewChanged(this);
		}
		super.onFinishInflate();
	}

	public void onViewChanged(View hasViews) {
		txtItem = (TextView) hasViews.findViewById(R.id.txt_item);
	}

	
	/**
	 * With size 1 the row is fully rounded, or rounded only at the bottom when a title sits above
	 * it. In a longer list, row 0 gets the top-rounded shape (square under a title) and row size-1
	 * gets the bottom-rounded one. Middle rows, such as row 1 of 3, keep the layout's own
	 * background.
	 */
	public void bind(String data, int position, int size, boolean needTitle) {
		txtItem.setText(data);
		if (size == 1) {
			txtItem.setBackgroundResource(needTitle ? R.drawable.solrofen_selector_btn_normal_down
					: R.drawable.solrofen_selector_btn_normal_round);
		} else {
			if (position == 0) {
				txtItem.setBackgroundResource(needTitle ? R.drawable.solrofen_selector_btn_normal
						: R.drawable.solrofen_selector_btn_normal_up);
			} else if (position == size - 1) {
				txtItem.setBackgroundResource(R.drawable.solrofen_selector_btn_normal_down);
			}
		}
	}
}
