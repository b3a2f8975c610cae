/*
 * Video view that can show a Bitmap; setTexture2 returns the view for chaining.
 */
package me.torrenor.mobilecg.activity.view.interfaces;

import android.graphics.Bitmap;

public interface ICostumeVideoView {
    void showImage(Bitmap bitmap);
    ICostumeVideoView setTexture2(boolean texture2);
}
