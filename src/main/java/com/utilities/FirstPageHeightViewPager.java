/*
 * Sizes the pager to its first child when the parent leaves the height open, then lets the base
 * class measure with that exact height. Swiping is blocked separately, by a flag checked in both
 * touch hooks.
 */
package com.utilities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that, when its height is not fixed, takes the height of its first page (a plain
 * ViewPager would not wrap its content). setPagingDisabled(true) stops swiping between pages.
 */
public class FirstPageHeightViewPager extends ViewPager {

    private boolean pagingDisabled = false;

    public FirstPageHeightViewPager(Context context) {
        super(context);
    }

    public FirstPageHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPagingDisabled(boolean pagingDisabled) {
        this.pagingDisabled = pagingDisabled;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A height given as EXACTLY is kept as it is. With no children there is nothing to size
        // from, so the original spec is used.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY && getChildCount() > 0) {
            View firstPage = getChildAt(0);
            // UNSPECIFIED lets the page report its full natural height; for example, a 400px page
            // with 16px top and bottom padding gives 432.
            firstPage.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int height = firstPage.getMeasuredHeight() + getPaddingTop() + getPaddingBottom();
            // A zero result, such as an empty page, keeps the original spec instead of collapsing
            // the pager to nothing.
            if (height > 0) {
                heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            }
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The field is negated here: true means swipes are refused.
        return !pagingDisabled && super.onInterceptTouchEvent(event);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return !pagingDisabled && super.onTouchEvent(event);
    }
}
