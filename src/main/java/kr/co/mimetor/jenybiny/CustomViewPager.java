/*
 * Wraps ViewPager so that both touch handlers check one flag. While swipeEnabled is false, the
 * pager neither intercepts nor consumes touches, so its children still get them and the current
 * page stays put.
 */
package kr.co.mimetor.jenybiny;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A pager whose swiping can be switched off.
 */
public class CustomViewPager extends ViewPager {
    private boolean swipeEnabled = true;

    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null Boolean throws NullPointerException when it is unboxed here.
     */
    public void setSwipeEnabled(Boolean enabled) {
        swipeEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return swipeEnabled && super.onTouchEvent(event);
    }
}
