/*
 * One cell of the emoticon grid. The constructor gets the face helper, build inflates the cell and
 * finds its text view, and bind shows either an emoticon, the delete button or an empty slot. Each
 * case stores a matching tag on the view.
 */
package me.torrenor.mobilecg.adapter.item;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import me.torrenor.mobilecg.R;
import me.torrenor.mobilecg.sdk.EmoticonHandler;
import me.torrenor.mobilecg.util.FaceUtils;
import me.torrenor.mobilecg.util.interfaces.IFaceUtils;

public class FaceGridItem extends RelativeLayout {
	
	TextView txtGifFace;
	IFaceUtils faceUtils;
	
	private boolean alreadyInflated_ = false;

	public FaceGridItem(Context context) {
		super(context);
		init_();
	}

	public static FaceGridItem build(Context context) {
		FaceGridItem instance = new FaceGridItem(context);
		instance.onFinishInflate();
		return instance;
	}

	@Override
	public void onFinishInflate() {
		if (!alreadyInflated_) {
			alreadyInflated_ = true;
			inflate(getContext(), R.layout.solrofen_item_face, this);
			onViewChanged(this);
		}
		super.onFinishInflate();
	}

	private void init_() {
		faceUtils = FaceUtils.getInstance_(getContext());
	}

	public void onViewChanged(View hasViews) {
		txtGifFace = (TextView) hasViews.findViewById(R.id.txt_gif_face);
	}

	
	/**
	 * Visibility is reset first because a reused cell may have been hidden by an earlier
	 * empty-slot bind. An emoticon's name is turned into its image text and the data itself
	 * becomes the tag. The Integer 20 shows the delete icon with tag "Del". Any other Integer
	 * leaves an invisible cell with a null tag. Other types change only the visibility.
	 */
	public void bind(Object data) {
		txtGifFace.setVisibility(View.VISIBLE);

        if (data instanceof EmoticonHandler.SmallEmotionData) {
            String resName = ((EmoticonHandler.SmallEmotionData) data).getName();
            txtGifFace.setText(faceUtils.getFaceTextImage2(resName, txtGifFace, true, true,false));
            setTag(data);
        } else if (data instanceof Integer) {
            // 20 marks the delete button cell
            if ((Integer) data == 20) {
				txtGifFace.setText("");
                txtGifFace.setBackgroundResource(R.drawable.solrofen_ic_delete);
                setTag("Del");
            } else {
                txtGifFace.setVisibility(View.INVISIBLE);
				setTag(null);
            }
		}
	}
}
