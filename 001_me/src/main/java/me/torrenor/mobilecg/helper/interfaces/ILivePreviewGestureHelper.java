/*
 * Declares what a live-preview gesture helper accepts: a target GLBaseFrame, raw MotionEvents,
 * width and height values, a container Rect, and a LivePreviewGestureHelper.CallBack to report
 * through.
 */
package me.torrenor.mobilecg.helper.interfaces;

import android.graphics.Rect;
import android.support.annotation.NonNull;
import android.view.MotionEvent;

import me.torrenor.mobilecg.gameengine.opengl.GLBaseFrame;
import me.torrenor.mobilecg.helper.LivePreviewGestureHelper;

public interface ILivePreviewGestureHelper {

  void setTargetFrame(@NonNull GLBaseFrame frame);

  void onTouchEvent(MotionEvent event);

  void setCorrectWidth(int correctWidth);

  void setCorrectHeight(int correctHeight);

  void setContainerRect(Rect rect);

  void setCallBack(LivePreviewGestureHelper.CallBack callBack);
}
