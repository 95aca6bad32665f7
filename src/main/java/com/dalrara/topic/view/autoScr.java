/*
 * Stacks two children, a head above a tail, and uses ViewDragHelper to let the user drag them
 * together vertically until the head slides fully off the top. head and tail are taken from the
 * first two children when the view is attached, and their sizes are cached on each measure.
 * Dragging either child moves the other by the same offset. On release the pair settles open or
 * collapsed, and computeScroll drives the slide. headIsTop records the settled state for onLayout,
 * and touches are handled only while canDrag() allows.
 */
package com.dalrara.topic.view;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class autoScr extends FrameLayout{

    private View head;
    private View tail;
    private int headHeight;
    private int tailWidth;
    private int tailHeight;
    float lastTouchX, lastTouchY;
    private ViewDragHelper.Callback callBack = new ViewDragHelper.Callback() {
        @Override
        public boolean tryCaptureView(View child, int pointerId) {

            return child==head || child==tail;
        }

        // The head's top is kept in [-headHeight, 0] and the tail's top in [0, headHeight]. With a
        // 200 px head, the head moves from 0 to -200 while the tail moves from 200 to 0.
        public int clampViewPositionVertical(View child, int top, int dy) {
            if (child == head) {
                if (top > 0)
                    top = 0;
                else if (top < -headHeight)
                    top = -headHeight;
            } else {
                if (top > headHeight)
                    top = headHeight;
                else if (top < 0)
                    top = 0;
            }

            return top;
        }

        public void onViewPositionChanged(View changedView, int left,
                                          int top, int dx, int dy) {
            if(changedView == head) {
                // The other child moves by the same dy so the two stay stacked. dx is always 0
                // here, because the horizontal clamp keeps the Callback default, which returns 0.
                tail.layout(0, tail.getTop()+dy, tail.getRight()+dx, tail.getBottom()+dy);
            } else {
                head.layout(0, head.getTop()+dy, head.getRight(), head.getBottom()+dy);
            }
        }

        // With headHeight 600, a release with the head's top above -100 opens the pair and one
        // below -500 collapses it. Anywhere in between, the state flips from what headIsTop says,
        // so a half drag toggles it.
        @Override
        public void onViewReleased(View releasedChild, float xvel, float yvel) {
            //为了使被拖拽的view在释放后有缓冲的效果,我们使用smoothSlideViewTo方法
            if (head.getTop() > -headHeight/6) {
                down();
            } else if (head.getTop() < -headHeight*5/6) {
                up();
            } else if (headIsTop) {
                up();
            } else {
                down();
            }
        }

        // A positive range lets ViewDragHelper start vertical drags over clickable children. The
        // range is 0 before the first measure.
        public int getViewVerticalDragRange(View child) {

            return headHeight;
        }
    };
    private ViewDragHelper dragHelper;
    public boolean headIsTop = true;
    public boolean tailIsTop = true;
    private CanScroll canScroll;

    /**
     * Asked on each touch whether the pair may be dragged now (in place of tailIsTop).
     */
    public interface CanScroll {
        boolean canScroll();
    }

    public void setCanScroll(CanScroll canScroll) {
        this.canScroll = canScroll;
    }

    private boolean canDrag() {
        // Without a CanScroll, tailIsTop decides. It is public, starts true, and nothing in this
        // class changes it.
        return canScroll != null ? canScroll.canScroll() : tailIsTop;
    }

    public autoScr(Context context, AttributeSet attrs) {
        super(context, attrs);
        dragHelper = ViewDragHelper.create(this, callBack);
    }
    private void up() {
        dragHelper.smoothSlideViewTo(head, 0, -headHeight);
        ViewCompat.postInvalidateOnAnimation(this);
        // The flag changes as soon as the slide starts, not when it ends, so a layout pass during
        // the animation already uses the new state.
        headIsTop = false;

    }
    private void down() {
        dragHelper.smoothSlideViewTo(head,0,0);
        ViewCompat.postInvalidateOnAnimation(this);
        headIsTop = true;
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // Each frame moves the settle started by smoothSlideViewTo one step and asks for another
        // frame until continueSettling returns false.
        if (dragHelper.continueSettling(true)) {
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The first child is the head and the second is the tail. With fewer than two children,
        // getChildAt returns null and onMeasure fails.
        head = getChildAt(0);
        tail = getChildAt(1);
    }

    /*
     * 测量autoScr的宽高，
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Log.e("TAG", "onMeasure()");
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        headHeight = head.getMeasuredHeight();
        tailWidth = tail.getMeasuredWidth();
        tailHeight = tail.getMeasuredHeight();

    }

    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {

        super.onLayout(changed, left, top, right, bottom);
        Log.e("TAG", "onLayout()");
        // super places the children as a FrameLayout would, and then they are moved. When open,
        // the tail sits right below the head. When collapsed, the head is lifted above the top by
        // its own height and the tail starts at 0. Both cases use the tail's width.
        if (headIsTop) {
            tail.layout(0, headHeight, tailWidth, tailHeight+headHeight);
        } else {
            head.layout(0, -headHeight, tailWidth, 0);
            tail.layout(0, 0, tailWidth, tailHeight+headHeight);
        }
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Dragging is only possible while canDrag() is true. Otherwise touches go to the children
        // as usual.
        if (canDrag())
            return dragHelper.shouldInterceptTouchEvent(ev);
        else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public boolean onTouchEvent(MotionEvent event) {
        lastTouchX = event.getX();
        lastTouchY = event.getY();
        if (canDrag())
            dragHelper.processTouchEvent(event);
        // It returns true even while dragging is off, so the rest of the gesture keeps arriving
        // here.
        return true;
    }
}
