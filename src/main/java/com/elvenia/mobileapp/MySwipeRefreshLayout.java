/*
 * Makes a SwipeRefreshLayout wait for a longer downward drag before it takes a gesture away from
 * its child. It records the touch-down Y, declines moves that have not yet gone at least touchSlop
 * pixels down, and leaves all other events to the base class.
 */
package com.elvenia.mobileapp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * SwipeRefreshLayout whose pull must travel at least the touch slop set here before it starts.
 */
public class MySwipeRefreshLayout extends SwipeRefreshLayout {
    private int touchSlop;
    private float downY;

    public MySwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Replaces the system touch slop; larger values make the pull start later.
     */
    public void setTouchSlop(int touchSlop) {
        this.touchSlop = touchSlop;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - downY < touchSlop) {
            return false;
        }
        return super.onInterceptTouchEvent(ev);
    }
}
