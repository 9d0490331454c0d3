/*
 * Makes a SlidingDrawer wrap its handle and content instead of filling its parent, and reports
 * drag progress to a listener. onMeasure stores the wrapped height, which getHeightSpecSize hands
 * to callers. onTouchEvent lets SlidingDrawer move the handle first, then turns the handle's new
 * top into how far the content is open.
 */
package com.cyvalia.race;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * A vertical SlidingDrawer as tall as its handle plus its content, instead of its whole parent.
 * While the user drags it, the listener hears how far the content is pulled open.
 */
public class WrappedSlidingDrawer extends SlidingDrawer {

    public interface OnDragListener {
        void onDrag(int offset);
    }

    private OnDragListener mOnDragListener;
    /**
     * Handle height plus content height from the last measure pass; 0 before the first one.
     */
    private int mHeightSpecSize;

    public WrappedSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDragListener(OnDragListener listener) {
        mOnDragListener = listener;
    }

    public int getHeightSpecSize() {
        return mHeightSpecSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
        View handle = getHandle();
        View content = getContent();
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        // The content gets the full width but no height limit, so it reports its natural height
        // instead of being squeezed to what the parent offers.
        content.measure(MeasureSpec.makeMeasureSpec(widthSpecSize, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        mHeightSpecSize = handle.getMeasuredHeight() + content.getMeasuredHeight();
        setMeasuredDimension(widthSpecSize, mHeightSpecSize);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        // Closed, the handle's top sits at the content's height; open, at 0.
        if (mOnDragListener != null && event.getAction() == MotionEvent.ACTION_MOVE && isMoving()) {
            // For example, with content 200 px tall and the handle's top at 170, the listener
            // hears 30.
            mOnDragListener.onDrag(getContent().getMeasuredHeight() - getHandle().getTop());
        }
        return handled;
    }
}
