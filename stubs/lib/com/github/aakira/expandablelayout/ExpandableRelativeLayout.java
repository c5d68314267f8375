/*
 * Stand-in for ExpandableRelativeLayout (com.github.aakira:expandable-layout), which can't be had here: a
 * RelativeLayout whose height is animated between 0 (closed) and the height of its content (open).
 */
package com.github.aakira.expandablelayout;

import android.animation.TimeInterpolator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class ExpandableRelativeLayout extends RelativeLayout {
    private int duration = 300;
    private int currentPosition;

    public ExpandableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getCurrentPosition() {
        return currentPosition;
    }

    /**
     * Always 0 in this stub; in the library the close position can be set and is 0 by default.
     */
    public int getClosePosition() {
        return 0;
    }

    public void expand() {
        int width = getWidth() > 0 ? MeasureSpec.makeMeasureSpec(getWidth(), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        measure(width, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        move(getMeasuredHeight(), duration, null);
    }

    public void collapse() {
        move(0, duration, null);
    }

    public void collapse(long duration, TimeInterpolator interpolator) {
        move(0, duration, interpolator);
    }

    /**
     * Only the height moves here; the library can also expand and collapse horizontally.
     */
    private void move(final int to, long duration, TimeInterpolator interpolator) {
        currentPosition = to;
        ValueAnimator animator = ValueAnimator.ofInt(getLayoutParams().height < 0 ? getHeight() : getLayoutParams().height, to);
        animator.setDuration(duration);
        if (interpolator != null) animator.setInterpolator(interpolator);
        animator.addUpdateListener(animation -> {
            int height = (int) animation.getAnimatedValue();
            getLayoutParams().height = height == to && to > 0 ? ViewGroup.LayoutParams.WRAP_CONTENT : height;
            requestLayout();
        });
        animator.start();
    }
}
