/*
 * Ignores touches while the pager is disabled. Both touch hooks answer false then, so a disabled
 * pager neither intercepts nor handles a swipe.
 */
package net.valtavel.motchie;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager that takes no swipe while it is disabled.
 */
public class DefunctViewPager extends ViewPager {

    public DefunctViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The && stops early, so a disabled pager never hands the event on to ViewPager.
        return isEnabled() && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return isEnabled() && super.onTouchEvent(ev);
    }
}
