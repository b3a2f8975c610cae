/*
 * Extends LinearLayoutManager. After each layout pass it runs the optional refresher if items
 * exist but no children were laid out. Otherwise, when all items fit with height to spare, it
 * re-stacks the children from the last child down, starting at top 0; the single-argument
 * constructor leaves the refresher null.
 */
package me.torrenor.mobilecg.layoutmanager;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ChatLayoutManager extends LinearLayoutManager {

  Runnable refresher;

  public ChatLayoutManager(Context context) {
    super(context);
  }

  public ChatLayoutManager(Context context, int orientation, boolean reverseLayout,
      Runnable Refresher) {
    super(context, orientation, reverseLayout);
    this.refresher = Refresher;
  }

  @Override
  public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
    super.onLayoutChildren(recycler, state);
    if (getItemCount() != 0 && getChildCount() == 0) {
      if (refresher != null) {
        refresher.run();
      }
    } else {
      resetViews();
    }
  }

  private void resetViews() {
    int viewsHeight = 0;
    for (int i = 0; i < getChildCount(); i++) {
      viewsHeight += getChildAt(i).getHeight();
    }
    int top = 0;
    if (getHeight() > viewsHeight && getChildCount() == getItemCount()) {
      // Example: three 100 px children in a 500 px view get tops 200, 100 and 0 for children 0, 1
      // and 2.
      for (int i = getChildCount() - 1; i >= 0; i--) {
        View view = getChildAt(i);
        int bottom = top + view.getHeight();
        view.setTop(top);
        view.setBottom(bottom);
        top += view.getHeight();
      }
    }
  }
}
