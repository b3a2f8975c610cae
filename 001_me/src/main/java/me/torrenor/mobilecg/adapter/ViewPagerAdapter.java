/*
 * Pages through a list of prebuilt views, using each view itself as the key for its page. init
 * must run before addAll or removeAll, because it creates the list.
 */
package me.torrenor.mobilecg.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class ViewPagerAdapter extends PagerAdapter {

    private List<View> views;

    private ViewPagerAdapter() {
    }

    public static ViewPagerAdapter getInstance_ () {
        return new ViewPagerAdapter();
    }

    public void init () {
        views = new ArrayList<>();
    }

    public void addAll(List<View> datas) {
        // Null or empty input is ignored and sends no notification.
        if (null == datas || datas.size() == 0) {
            return;
        }
        this.views.addAll(datas);
        notifyDataSetChanged();
    }

    public void removeAll() {
        this.views.clear();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // Before init has run, the pager sees no pages.
        if (null == views) {
            return 0;
        }
        return views.size();
    }

    public View getView (int position) {
        if (position>=0 && position<views.size()) {
            return views.get(position);
        }
        return null;
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The view is both added and returned, so isViewFromObject can match a page by identity.
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Positions beyond the current list, for example after removeAll, are skipped rather than
        // looked up.
        if (views.size() <= position) return;
        container.removeView(views.get(position));
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
