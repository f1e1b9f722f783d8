/*
 * Sends a tap or a long press anywhere in the pager to the pager's own click listeners, and can
 * stop swiping. Every event reaches a GestureDetector before the pager's normal dispatch. A
 * confirmed single tap calls performClick, unless inSizeLLRotateCanClick is off and the tap landed
 * on a shown ll_rotate view. A long press calls performLongClick.
 */
package com.zalrevio.libmediapreviewer.component;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.zalrevio.libmediapreviewer.R;

/**
 * The previewer's pager: a tap reaches its click listener and a long press its long-click
 * listener, wherever on the page they land; swiping can be turned off.
 */
public class PreviewViewPager extends ViewPager {
    private final GestureDetector gestureDetector;
    private final Rect rotateRect = new Rect();
    private boolean canScroll = true;
    private boolean inSizeLLRotateCanClick = true;

    public PreviewViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true on down makes dispatchTouchEvent claim the gesture, so the parent
                // keeps sending the later events the detector needs.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // Runs only after the double-tap timeout passes with no second tap.
                if (inSizeLLRotateCanClick || !inRotateArea(e)) {
                    performClick();
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }
        });
    }

    public void setCanScroll(boolean canScroll) {
        this.canScroll = canScroll;
    }

    /**
     * Whether a tap inside a page's rotate buttons area also counts as a tap on the pager.
     */
    public void setInSizeLLRotateCanClick(boolean inSizeLLRotateCanClick) {
        this.inSizeLLRotateCanClick = inSizeLLRotateCanClick;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // The detector sees each event first, so a child that consumes the event cannot hide taps
        // from it.
        boolean gesture = gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev) || gesture;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With canScroll false the pager neither steals nor handles drags, so pages stay put while
        // children still get touches.
        return canScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return canScroll && super.onTouchEvent(ev);
    }

    private boolean inRotateArea(MotionEvent e) {
        for (int i = 0; i < getChildCount(); i++) {
            View rotate = getChildAt(i).findViewById(R.id.ll_rotate);
            // Checks every attached page, not only the current one, against the raw screen
            // position; rotateRect is overwritten on each check.
            if (rotate != null && rotate.isShown() && rotate.getGlobalVisibleRect(rotateRect)
                    && rotateRect.contains((int) e.getRawX(), (int) e.getRawY())) {
                return true;
            }
        }
        return false;
    }
}
