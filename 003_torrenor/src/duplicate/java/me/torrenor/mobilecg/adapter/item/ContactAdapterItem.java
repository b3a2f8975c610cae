/*
 * Builds one contact row as a RelativeLayout that inflates its own layout. build() constructs the
 * view and then calls onFinishInflate itself. That call inflates the layout into this view and
 * looks up the child views. Until it runs, the view fields are null, so bind and every setter
 * depend on it. The constructor only fetches the helper objects. Callers then set the name and
 * avatar and configure the optional right-hand button, check image and nickname.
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

public class ContactAdapterItem extends RelativeLayout {

    ImageView mImageContactAction;

    RelativeLayout rlContactItem;

    TextView mFirstLetter;

    TextView txtNickname;

    RelativeLayout layoutName;

    RelativeLayout mActionLayout;

    CGImageView mCircleImageThumbnail;

    IconFontTextView rightThumb;

    TextView mTxtContactName;


    IFaceUtils faceUtils;

    IAnimUtils animUtils;

    ILanguageUtils languageUtils;

    public ContactAdapterItem(Context context) {
        super(context);
        init_();
    }

    /**
     * Stops a second onFinishInflate call, from build() and again from the framework, from
     * inflating the layout twice.
     */
    private boolean alreadyInflated_ = false;

    public static ContactAdapterItem build(Context context) {
        ContactAdapterItem instance = new ContactAdapterItem(context);
        instance.onFinishInflate();
        return instance;
    }

    @Override
    public void onFinishInflate() {
        if (!alreadyInflated_) {
            alreadyInflated_ = true;
            // Inflates with this as the root, so the layout's children become children of this
            // view.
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
     * position is not used here. The first-letter view is made INVISIBLE rather than GONE, so it
     * keeps its space in the layout while the thumbnail shows.
     */
    public void bind(DuduContact contact, int position) {
        mTxtContactName.setText(faceUtils.getFaceTextImage(contact.getShowName(), mTxtContactName));
        mFirstLetter.setVisibility(View.INVISIBLE);
        mCircleImageThumbnail.setVisibility(VISIBLE);
        mFirstLetter.setText("");
        loadAvatar(contact);
    }


    void loadAvatar(DuduContact contact) {
        mCircleImageThumbnail.load(contact.getAvatarUrl());
    }

    /**
     * 0 means keep the current background.
     */
    public void setContactItemBackground(int res) {
        if (res != 0) {
            rlContactItem.setBackgroundResource(res);
        }
    }

    /**
     * color is a color resource id, resolved through getResources(); 0 leaves the text color
     * unchanged.
     */
    public void setContactNameTextColor(int color) {
        if (color != 0) {
            mTxtContactName.setTextColor(getResources().getColor(color));
        }
    }

    public void setRightThumbVisible(boolean b) {
        rightThumb.setVisibility(b ? VISIBLE : GONE);
    }

    public void setImageContactActionVisible(boolean b) {
        mImageContactAction.setVisibility(b ? VISIBLE : GONE);
    }

    /**
     * The value is passed to TextView.setText(int), which treats it as a string resource; -1
     * leaves the text unchanged.
     */
    public void setRightThumbText(int drawableId) {
        if (drawableId == -1)
            return;
        rightThumb.setText(drawableId);
    }

    public void setActionLayoutVisible(boolean b) {
        mActionLayout.setVisibility(b ? VISIBLE : GONE);
    }

    /**
     * Status 0 shows the normal check, 1 the selected check and 2 a fixed check that cannot be
     * clicked. Any other status, or a false flag, leaves the view as it is.
     */
    public void setImageContactActionBackground(boolean imageContactActionBackgroundEnabled, int status) {
        if (imageContactActionBackgroundEnabled) {
            switch (status) {
                case 0:
                    mImageContactAction.setEnabled(true);
                    mImageContactAction.setBackgroundResource(R.drawable.solrofen_ic_check_normal);
                    break;
                case 1:
                    mImageContactAction.setBackgroundResource(R.drawable.solrofen_ic_contact_select);
                    mImageContactAction.setEnabled(true);
                    break;
                case 2:
                    mImageContactAction.setBackgroundResource(R.drawable.solrofen_ic_check_fixed);
                    mImageContactAction.setEnabled(false);
                    break;
            }
        }
    }

    /**
     * When the flag is false, any listener set earlier stays attached. Clicks that
     * Utils.isFastDoubleClick reports as repeats are dropped.
     */
    public void setRightThumbOnClickListener(int position, ItemViewListener listener, boolean rightThumbOnClickListenerEnabled) {
        if (rightThumbOnClickListenerEnabled) {
            rightThumb.setOnClickListener(view -> {
                if (Utils.isFastDoubleClick()) {
                    return;
                }
                if (listener != null) {
                    listener.onClick(position, view);
                }
            });
        }
    }

    public void setRightThumbOnTouchListener(boolean rightThumbOnTouchListenerEnabled) {
        if (rightThumbOnTouchListenerEnabled) {
            // Highlights the action layout while the finger is down and clears it on up or cancel.
            // It returns false, so the click listener still receives the tap.
            rightThumb.setOnTouchListener((view, event) -> {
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

    public void setNickname(DuduContact contact, boolean showNickname) {
        // TextUtils.equals treats two nulls as equal. A nickname that matches the shown name, or a
        // false flag, hides the view.
        if (TextUtils.equals(contact.getShowName(), contact.getDuduNickname()) || !showNickname) {
            txtNickname.setVisibility(GONE);
        } else {
            txtNickname.setVisibility(VISIBLE);
            // The capacity adds 2 for the parentheses, e.g. nickname "Amy" gives "(Amy)".
            StringBuilder builder = new StringBuilder(contact.getDuduNickname().length()+2);
            builder.append("(");
            builder.append(contact.getDuduNickname());
            builder.append(")");
            txtNickname.setText(builder.toString());
        }
    }

    /**
     * Applies only to the action layout, not to the whole row.
     */
    public void setSoundEffectsEnable(boolean soundEffectsEnabled) {
        mActionLayout.setSoundEffectsEnabled(soundEffectsEnabled);
    }

}
