/*
 * A contact row for a list, built in code: the constructor fetches the language, face and
 * animation helpers, and onFinishInflate inflates the row layout once and looks up its child
 * views. Every setter and bind reads those child fields, so build must run before any of them.
 * bind fills in the name and avatar. Each other setter changes one part of the row (background,
 * name colour, right icon, check image, nickname, sound effects), and some of them ignore a
 * sentinel input of 0 or -1.
 */
package me.torrenor.mobilecg.adapter.item;

import android.content.Context;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.listener.ItemViewListener;
import me.torrenor.mobilecg.util.AnimUtils;
import me.torrenor.mobilecg.util.FaceUtils;
import me.torrenor.mobilecg.util.LanguageUtils;
import me.torrenor.mobilecg.util.Utils;
import me.torrenor.mobilecg.util.interfaces.IAnimUtils;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;
import me.torrenor.mobilecg.util.interfaces.ILanguageUtils;
import me.torrenor.mobilecg.views.CGImageView;
import me.torrenor.mobilecg.views.IconFontTextView;

public class ContactAdapterItem extends RelativeLayout{
	
	TextView mFirstLetter;
	TextView txtNickname;
	TextView mTxtContactName;
	ImageView mImageContactAction;
	RelativeLayout rlContactItem;
	
	CGImageView mCircleImageThumbnail;
	IconFontTextView rightThumb;
	RelativeLayout layoutName;
	RelativeLayout mActionLayout;
	ILanguageUtils languageUtils;
	IFaceUtils faceUtils;
	IAnimUtils animUtils;
	
	/**
	 * Guard flag, so that a second call to onFinishInflate does not add another copy of the layout
	 * under this view.
	 */
	private boolean alreadyInflated_ = false;

	public ContactAdapterItem(Context context) {
		super(context);
		init_();
	}

	/**
	 * A view created with new gets no onFinishInflate from the layout inflater, so build calls it
	 * by hand; without that call every child field stays null.
	 */
	public static ContactAdapterItem build(Context context) {
		ContactAdapterItem instance = new ContactAdapterItem(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			// Passing this as the root attaches the inflated views as children of this
			// RelativeLayout, so findViewById on this finds them.
			inflate(getContext(), R.layout.solrofen_item_contact_universal, this);
			onViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		languageUtils = LanguageUtils.getInstance_(getContext());
		faceUtils = FaceUtils.getInstance_(getContext());
		animUtils = AnimUtils.getInstance_(getContext());
	}

	public void onViewChanged(View hasViews) {
		mImageContactAction = (ImageView) hasViews.findViewById(R.id.contact_action_thumb);
		rlContactItem = (RelativeLayout) hasViews.findViewById(R.id.relative_contact_item);
		mFirstLetter = (TextView) hasViews.findViewById(R.id.txt_firstletter);
		txtNickname = (TextView) hasViews.findViewById(R.id.txt_nickname);
		layoutName = (RelativeLayout) hasViews.findViewById(R.id.layout_name);
		mActionLayout = (RelativeLayout) hasViews.findViewById(R.id.contact_action_layout);
		mCircleImageThumbnail = (CGImageView) hasViews.findViewById(R.id.contact_thumb);
		rightThumb = (IconFontTextView) hasViews.findViewById(R.id.right_thumb);
		mTxtContactName = (TextView) hasViews.findViewById(R.id.contact_name);
	}

	
	/**
	 * The show name goes through faceUtils so that emoticon codes in it are drawn as images inside
	 * the TextView. The first-letter placeholder is hidden and emptied and the round avatar is
	 * shown, because this row always displays the avatar loaded from the contact's URL.
	 */
	public void bind(DuduContact contact, int position) {
		//no letter thumb
		mTxtContactName.setText(faceUtils.getFaceTextImage(contact.getShowName(), mTxtContactName));
		mFirstLetter.setVisibility(View.INVISIBLE);
		mCircleImageThumbnail.setVisibility(View.VISIBLE);
		mFirstLetter.setText("");
		loadAvatar(contact);
	}
	
	void loadAvatar(DuduContact contact) {
		mCircleImageThumbnail.load(contact.getAvatarUrl());
	}
	
	/**
	 * A resource id of 0 means no background is given, so the current one is kept.
	 */
	public void setContactItemBackground(int res){
		if (res != 0) {
			rlContactItem.setBackgroundResource(res);
		}
	}

	/**
	 * color is a colour resource id resolved through getResources(), not an ARGB value; 0 keeps
	 * the current colour.
	 */
	public void setContactNameTextColor(int color){
		if (color != 0) {
			mTxtContactName.setTextColor(getResources().getColor(color));
		}
	}

	public void setRightThumbVisible(boolean rightThumbVisible){
		rightThumb.setVisibility(rightThumbVisible ? VISIBLE : GONE);
	}

	public void setImageContactActionVisible(boolean imageContactActionVisible){
		mImageContactAction.setVisibility(imageContactActionVisible ? VISIBLE : GONE);
	}
	/**
	 * 设置右边的文字图像
	 * @param rightThumbText
	 */
	public void setRightThumbText(int rightThumbText){
		// -1 means no text is given and leaves the icon text as it is; any other value is used as
		// a string resource id.
		if (rightThumbText == -1) {
			return ;
		}
		rightThumb.setText(rightThumbText);
	}

	public void setActionLayoutVisible(boolean actionLayoutVisible){
		mActionLayout.setVisibility(actionLayoutVisible ? VISIBLE : GONE);
	}

	/**
	 * Status 0 shows the unchecked image, 1 the checked image, and 2 a fixed image with the view
	 * disabled so it cannot be toggled. Any other status, or a false flag, leaves the image and
	 * enabled state as they were.
	 */
	public void setImageContactActionBackground(boolean imageContactActionBackgroundEnabled, int status) {
		if (imageContactActionBackgroundEnabled) {
			switch (status) {
				case 0://未选中状态
					mImageContactAction.setEnabled(true);
					mImageContactAction.setBackgroundResource(R.drawable.solrofen_ic_check_normal);
					break;
				case 1://选中状态
					mImageContactAction.setBackgroundResource(R.drawable.solrofen_ic_contact_select);
					mImageContactAction.setEnabled(true);
					break;
				case 2://固定的
					mImageContactAction.setBackgroundResource(R.drawable.solrofen_ic_check_fixed);
					mImageContactAction.setEnabled(false);
					break;
			}
		}

	}

	/**
	 * Clicks inside the fast double-click window are dropped. The listener receives the position
	 * captured when this method was called. When the flag is false, any listener set before stays
	 * on the view.
	 */
	public void setRightThumbOnClickListener(final int position, final ItemViewListener listener, boolean rightThumbOnClickListenerEnabled) {
		if (rightThumbOnClickListenerEnabled) {
			rightThumb.setOnClickListener(v -> {
			if (Utils.isFastDoubleClick()) {
				return;
			}
			if (listener != null) {
				listener.onClick(position, v);
			}
		});
		}
	}

	public void setRightThumbOnTouchListener(boolean rightThumbOnTouchListenerEnabled){
		if (rightThumbOnTouchListenerEnabled) {
			// Gives press feedback on the action layout: a pressed shape on down, transparent
			// again on up or cancel. Returning false leaves the event unconsumed, so the click
			// listener set above still fires.
			rightThumb.setOnTouchListener((v, event) -> {
			switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					mActionLayout.setBackgroundResource(R.drawable.solrofen_shape_btn_contact_click);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					mActionLayout.setBackgroundResource(R.drawable.solrofen_shape_transparent);
					break;
			}
			return false;
		});
		}
	}

	public void setNickname(DuduContact contact, boolean nicknameEnabled) {

		// TextUtils.equals treats two nulls as equal, so the nickname is hidden when it matches
		// the show name or when the flag is off. Otherwise it is wrapped in brackets: "Tom"
		// becomes "(Tom)", and the length + 2 capacity covers the two brackets.
		if (TextUtils.equals(contact.getShowName(), contact.getDuduNickname()) || !nicknameEnabled) {
			txtNickname.setVisibility(View.GONE);
		} else {
			txtNickname.setVisibility(View.VISIBLE);
			StringBuilder stringBuilder = new StringBuilder(contact.getDuduNickname().length() + 2);
			stringBuilder.append("(").append(contact.getDuduNickname()).append(")");
			txtNickname.setText(stringBuilder.toString());
		}
	}

	public void setSoundEffectsEnable(boolean soundEffectsEnable){
		mActionLayout.setSoundEffectsEnabled(soundEffectsEnable);
	}
}
