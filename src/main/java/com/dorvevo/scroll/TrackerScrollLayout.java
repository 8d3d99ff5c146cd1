/*
 * Keeps a horizontal pager: every child is measured and laid out at the layout's full size, one
 * after another along x, and the view's scroll x selects the page shown. Touch is split in two
 * steps: onInterceptTouchEvent decides when a gesture becomes a sideways drag, and onTouchEvent
 * then scrolls with the finger and, on release, picks a page from fling velocity or from the
 * nearer page edge. snapToScreen starts a Scroller animation that the mScrollStep runnable
 * advances frame by frame, and mCurScreen is the shared page index that layout, flings and snaps
 * all read.
 */
package com.dorvevo.scroll;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Lays its children out side by side, each one page as wide as the layout. A swipe or fling, or
 * snapToScreen, scrolls to a page, and the listener is told the new page index.
 */
public class TrackerScrollLayout extends ViewGroup {
    /**
     * Pixels per second, since onTouchEvent computes velocity over 1000 ms; a release at 800 px/s
     * counts as a fling, one at 400 px/s does not.
     */
    private static final int SNAP_VELOCITY = 600;

    private Scroller mScroller;
    private VelocityTracker mVelocityTracker;
    /**
     * Index of the page last snapped to; onLayout and the fling checks read it, and only
     * snapToScreen sets it.
     */
    private int mCurScreen = 0;
    private int mTouchSlop;
    private float mLastMotionX;
    private boolean mIsBeingDragged = false;
    private OnViewChangeListener mOnViewChangeListener;

    public TrackerScrollLayout(Context context) {
        super(context);
        init(context);
    }

    public TrackerScrollLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void SetOnViewChangeListener(OnViewChangeListener listener) {
        mOnViewChangeListener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Each child gets EXACTLY the layout's own measured size, so every page fills one screen.
        int childWidth = MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY);
        int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(childWidth, childHeight);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        // Children that are GONE get no slot, so the pages after them move one width to the left.
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                child.layout(left, 0, left + width, b - t);
                left += width;
            }
        }
        // After a resize (rotation) the current page is shown whole at its new width.
        if (changed) {
            mScroller.abortAnimation();
            scrollTo(mCurScreen * width, 0);
        }
    }

    public void snapToScreen(int whichScreen) {
        // The index is clamped to the children present, e.g. 7 with 5 children becomes 4 and -2
        // becomes 0.
        whichScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));
        int delta = whichScreen * getWidth() - getScrollX();
        // The duration is 2 ms per pixel to travel, so a 300 px snap takes 600 ms and a snap
        // already in place takes 0.
        mScroller.startScroll(getScrollX(), 0, delta, 0, Math.abs(delta) * 2);
        mCurScreen = whichScreen;
        // Removing a step that may still be queued keeps a single runnable driving mScroller.
        removeCallbacks(mScrollStep);
        postOnAnimation(mScrollStep);
        // The listener is called on every snap, including one that lands back on the same page.
        if (mOnViewChangeListener != null) {
            mOnViewChangeListener.OnViewChange(mCurScreen);
        }
    }

    private void snapToDestination() {
        int width = getWidth();
        // Rounds to the nearest page: with width 1000, scroll x 1499 gives (1499 + 500) / 1000 = 1
        // and 1500 gives 2.
        snapToScreen((getScrollX() + width / 2) / width);
    }

    /**
     * Moves the snap animation on one frame at a time.
     */
    private final Runnable mScrollStep = new Runnable() {
        public void run() {
            // computeScrollOffset returns false once the animation has finished or been aborted,
            // which ends the chain of posts.
            if (mScroller.computeScrollOffset()) {
                scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
                postOnAnimation(this);
            }
        }
    };

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Taps go to the pages; a sideways move past the touch slop becomes a swipe.
        switch (ev.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            mLastMotionX = ev.getX();
            // A touch that lands while a snap is still running is taken at once, so the user can
            // catch the moving page.
            mIsBeingDragged = !mScroller.isFinished();
            break;
        case MotionEvent.ACTION_MOVE:
            if (Math.abs(ev.getX() - mLastMotionX) > mTouchSlop) {
                mIsBeingDragged = true;
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            mIsBeingDragged = false;
            break;
        }
        // Returning true sends this and the rest of the gesture to onTouchEvent, and the children
        // get a cancel.
        return mIsBeingDragged;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The tracker is made lazily per gesture and recycled on up or cancel, so it only ever
        // holds one gesture's movements.
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        float x = event.getX();
        switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            mLastMotionX = x;
            break;
        case MotionEvent.ACTION_MOVE:
            // A finger moving left gives a positive delta, which scrolls toward the next page; the
            // drag is not bounded, so a page edge can be pulled past.
            int deltaX = (int) (mLastMotionX - x);
            mLastMotionX = x;
            scrollBy(deltaX, 0);
            break;
        case MotionEvent.ACTION_UP:
            mVelocityTracker.computeCurrentVelocity(1000);
            int velocityX = (int) mVelocityTracker.getXVelocity();
            // Positive x velocity means the finger moved right, which goes back a page; a fling
            // past the first or last page falls through to snapToDestination.
            if (velocityX > SNAP_VELOCITY && mCurScreen > 0) {
                snapToScreen(mCurScreen - 1);
            } else if (velocityX < -SNAP_VELOCITY && mCurScreen < getChildCount() - 1) {
                snapToScreen(mCurScreen + 1);
            } else {
                snapToDestination();
            }
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mIsBeingDragged = false;
            break;
        case MotionEvent.ACTION_CANCEL:
            snapToDestination();
            mVelocityTracker.recycle();
            mVelocityTracker = null;
            mIsBeingDragged = false;
            break;
        }
        // Every event is consumed, including ACTION_DOWN, so this view keeps getting the moves and
        // the up of the gesture.
        return true;
    }
}
