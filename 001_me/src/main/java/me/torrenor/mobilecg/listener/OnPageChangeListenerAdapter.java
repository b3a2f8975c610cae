/*
 * Implements all three ViewPager.OnPageChangeListener methods as no-ops. Being abstract, it must
 * be subclassed, and any method a subclass leaves alone ignores its event.
 */
package me.torrenor.mobilecg.listener;

import android.support.v4.view.ViewPager;

/**
 * ViewPager page listener with empty methods, so a user overrides only what it needs.
 */
public abstract class OnPageChangeListenerAdapter implements ViewPager.OnPageChangeListener {
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
