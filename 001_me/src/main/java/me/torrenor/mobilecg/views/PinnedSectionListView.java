/*
 * Draws a copy of the current section header over the top of a ListView. It installs its own
 * scroll listener, passes scroll events on to any listener the caller set, and after each scroll
 * works out which header to pin and how far the next header pushes it up. The pinned view comes
 * from the adapter, is measured to the list's inner width, and is drawn in dispatchDraw after the
 * children. The adapter must implement PinnedSectionListAdapter; otherwise nothing is pinned.
 */
package me.torrenor.mobilecg.views;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * A ListView whose section rows (those of a pinned view type) stay at the top while their section
 * scrolls under them; the next section row pushes the pinned one up and out.
 */
public class PinnedSectionListView extends ListView {

    /**
     * The adapter tells which of its view types are section rows.
     */
    public interface PinnedSectionListAdapter extends ListAdapter {
        boolean isItemViewTypePinned(int viewType);
    }

    private View pinnedView;
    private int pinnedOffset;
    /**
     * The listener set by callers. The listener actually installed on the ListView is always
     * scrollListener.
     */
    private OnScrollListener userScrollListener;

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            updatePinned(firstVisibleItem, visibleItemCount);
        }
    };

    public PinnedSectionListView(Context context) {
        super(context);
        // super is called directly because the overridden setOnScrollListener only stores the
        // listener instead of installing it.
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(scrollListener);
    }

    public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(scrollListener);
    }

    @Override
    public void setOnScrollListener(OnScrollListener l) {
        // Stores the caller's listener for forwarding. Replacing the internal listener would stop
        // the pinning.
        userScrollListener = l;
    }

    private boolean isPinned(ListAdapter adapter, int position) {
        return position >= 0 && position < adapter.getCount()
                && ((PinnedSectionListAdapter) adapter).isItemViewTypePinned(adapter.getItemViewType(position));
    }

    private void updatePinned(int first, int visible) {
        ListAdapter adapter = getAdapter();
        View firstChild = getChildAt(0);
        if (!(adapter instanceof PinnedSectionListAdapter) || visible == 0 || firstChild == null) {
            setPinned(null);
            return;
        }
        int section = first;
        // Walks back from the first visible row to the nearest section row; for example, first 7
        // with headers at 0 and 5 pins row 5.
        while (section >= 0 && !isPinned(adapter, section)) {
            section--;
        }
        // Nothing to pin above the first section, nor while a section row sits whole at the top.
        if (section < 0 || (section == first && firstChild.getTop() >= getPaddingTop())) {
            setPinned(null);
            return;
        }
        // Rebound on each update, so the pinned row follows the data; a recycled one is reused.
        View view = adapter.getView(section, pinnedView, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        pinnedOffset = 0;
        int height = view.getMeasuredHeight();
        for (int i = 1; i < visible; i++) {
            View child = getChildAt(i);
            // Stops once a row starts at or below the header's bottom, since no later header can
            // reach it.
            if (child == null || child.getTop() - getPaddingTop() >= height) {
                break;
            }
            if (isPinned(adapter, first + i)) {
                // A negative offset shifts the pinned header up: with header height 40 and the
                // next header's top 25 below the padding, the offset is -15, so the pinned header
                // is drawn 15 px higher.
                pinnedOffset = child.getTop() - getPaddingTop() - height;
                break;
            }
        }
        setPinned(view);
    }

    private void setPinned(View view) {
        pinnedView = view;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (pinnedView != null) {
            canvas.save();
            // Clipping to the padded area keeps a pushed-up header from drawing over the top
            // padding.
            canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight());
            canvas.translate(getPaddingLeft(), getPaddingTop() + pinnedOffset);
            pinnedView.draw(canvas);
            canvas.restore();
        }
    }
}
