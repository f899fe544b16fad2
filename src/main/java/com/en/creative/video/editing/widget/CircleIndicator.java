/*
 * Draws a row of dot indicators, one ImageView per page of an attached ViewPager, and animates
 * dots as pages are selected. Construction reads sizes, animator and drawable resources from
 * attributes, fills unset values with defaults, and builds the dots. attachViewPager then rebuilds
 * them, registers the page listener and selects the current page. Each selection stops running
 * animations, gives the old dot the unselected drawable and animator and the new dot the selected
 * ones, then stores currentPosition. The observer from getDataSetObserver rebuilds the dots when
 * the adapter count differs from the child count. Infinite mode hides the first and last dots.
 */
package com.en.creative.video.editing.widget;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.content.Context;
import android.content.res.TypedArray;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.viewpager.widget.ViewPager;

import com.en.creative.video.editing.R;


import java.util.Objects;

public class CircleIndicator extends LinearLayout {


    /**
     * Only page selection changes the dots; the scroll callbacks do nothing.
     */
    public final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {

            final int count = getCount();
            // With no adapter or zero pages there is no dot to change.
            if (viewPager.getAdapter() == null || count <= 0) {
                return;
            }
            // end() jumps a running animation to its final values before the animator is given a
            // new target, so the previous dot is not left partway through.
            if (unselectedAnimator.isRunning()) {
                unselectedAnimator.end();
                unselectedAnimator.cancel();
            }

            if (selectedAnimator.isRunning()) {
                selectedAnimator.end();
                selectedAnimator.cancel();
            }


            // In infinite mode the first and last pages are placeholders mapped onto the real ends.
            if (isInfinite) {
                if (position == currentPosition) {
                    return;
                } else if (position == 0 && currentPosition == 1) {
                    position = count - 2;
                } else if (position == count - 1 && currentPosition == count - 2) {
                    position = 1;
                }
            }

            // A value of -1 means no dot is selected yet, so only the new dot is animated.
            if (currentPosition >= 0) {
                final View currentIndicator = getChildAt(currentPosition);
                if (currentIndicator != null) {
                    ((ImageView) currentIndicator).setImageResource(unselectedDrawableResId);
                    unselectedAnimator.setTarget(currentIndicator);
                    unselectedAnimator.start();
                }
            }

            final View selectedIndicator = getChildAt(position);
            if (selectedIndicator != null) {
                ((ImageView) selectedIndicator).setImageResource(selectedDrawableResId);
                selectedAnimator.setTarget(selectedIndicator);
                selectedAnimator.start();

            }

            // Stores the mapped dot index, which the next selection deselects and compares
            // against.
            currentPosition = position;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }

    };
    public Animator selectedAnimator;
    public Animator unselectedAnimator;
    public Animator selectedInstantAnimator;
    public Animator unselectedInstantAnimator;
    /**
     * A value of -1 marks the width, height and margin as unset; initDefaults replaces any
     * negative value with 5dp.
     */
    public int indicatorMargin = -1;
    public int indicatorWidth = -1;
    public int indicatorHeight = -1;
    public int selectedAnimatorResId = R.animator.scale_with_alpha;
    /**
     * A value of 0 means the unselected animation is the selected animator played in reverse.
     */
    public int unselectedAnimatorResId = 0;
    public int selectedDrawableResId = R.drawable.white_radius;
    public int unselectedDrawableResId = R.drawable.white_radius;
    public ViewPager viewPager;
    public boolean isInfinite;
    public int currentPosition = -1;
    /**
     * Skips the rebuild when the adapter count equals the number of dots. Otherwise it keeps the
     * pager's current item if the old position is still in range, or resets to -1. For example, if
     * the count drops from 5 to 3 with currentPosition 4, the position becomes -1.
     */
    public DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            if (viewPager == null) {
                return;
            }

            final int newCount = getCount();
            int currentCount = getChildCount();
            if (newCount == currentCount) {
                return;
            } else if (currentPosition < newCount) {
                currentPosition = getCurrentItem();
            } else {
                currentPosition = -1;
            }

            rebuildIndicators();
        }
    };

    public CircleIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    /**
     * The layout editor shows 4 preview dots. Otherwise the count is the adapter's count, or 0
     * without a pager or adapter.
     */
    private int getCount() {
        if (isInEditMode()) {
            return 4;
        }

        return viewPager != null && viewPager.getAdapter() != null
                ? viewPager.getAdapter().getCount()
                : 0;
    }

    /**
     * Gives 1 in the layout editor and -1 without a pager, which matches no dot in
     * rebuildIndicators.
     */
    private int getCurrentItem() {
        if (isInEditMode()) {
            return 1;
        }

        return viewPager != null
                ? viewPager.getCurrentItem()
                : -1;
    }

    public DataSetObserver getDataSetObserver() {
        return dataSetObserver;
    }

    /**
     * The shared animator is stopped before it is given the new dot as its target. The margin
     * becomes padding on every side inside the dot's own bounds, so a 5px dot with a 5px margin
     * takes a 15x15 view.
     */
    public final void addIndicator(int backgroundDrawableId, Animator animator) {
        if (!isInEditMode() && animator.isRunning()) {
            animator.end();
            animator.cancel();
        }

        int animatorNeedSpace = indicatorMargin * 2;
        ImageView indicator = new ImageView(getContext());
        indicator.setImageResource(backgroundDrawableId);
        indicator.setPadding(indicatorMargin, indicatorMargin, indicatorMargin, indicatorMargin);
        addView(indicator, indicatorWidth + animatorNeedSpace, indicatorHeight + animatorNeedSpace);

        if (!isInEditMode()) {
            animator.setTarget(indicator);
            animator.start();
        }
    }

    /**
     * Any value left unset by the attributes gets a default here. At density 2.0 the 5dp default
     * is 10px. Separate instant copies of both animators are loaded so that building the dots can
     * apply each end state without animation. The unselected drawable falls back to the selected
     * one.
     */
    public final void initDefaults(Context context) {
        int defaultSize = dpToPx(5);
        indicatorWidth = indicatorWidth < 0 ? defaultSize : indicatorWidth;
        indicatorHeight = indicatorHeight < 0 ? defaultSize : indicatorHeight;
        indicatorMargin = indicatorMargin < 0 ? defaultSize : indicatorMargin;

        selectedAnimatorResId = selectedAnimatorResId == 0 ? R.animator.scale_with_alpha : selectedAnimatorResId;

        selectedAnimator = loadSelectedAnimator(context);
        selectedInstantAnimator = loadSelectedAnimator(context);
        selectedInstantAnimator.setDuration(0);
        unselectedAnimator = loadUnselectedAnimator(context);
        unselectedInstantAnimator = loadUnselectedAnimator(context);
        unselectedInstantAnimator.setDuration(0);

        selectedDrawableResId = (selectedDrawableResId == 0) ? R.drawable.white_radius : selectedDrawableResId;
        unselectedDrawableResId = (unselectedDrawableResId == 0) ? selectedDrawableResId : unselectedDrawableResId;
    }

    /**
     * With no unselected resource, the selected animator is inflated again and driven through
     * ReverseInterpolator, so it runs from its end state back to its start.
     */
    public final Animator loadUnselectedAnimator(Context context) {
        Animator unselectedAnimator;
        if (unselectedAnimatorResId == 0) {
            unselectedAnimator = AnimatorInflater.loadAnimator(context, selectedAnimatorResId);
            unselectedAnimator.setInterpolator(new ReverseInterpolator());
        } else {
            unselectedAnimator = AnimatorInflater.loadAnimator(context, unselectedAnimatorResId);
        }

        return unselectedAnimator;
    }

    public final Animator loadSelectedAnimator(final Context context) {
        return AnimatorInflater.loadAnimator(context, selectedAnimatorResId);
    }

    /**
     * Clears all dots and adds one per page, marking the pager's current item with the
     * zero-duration animators so each dot takes its state at once. A count of 0 leaves the row
     * empty. In infinite mode the placeholder dots at both ends are hidden but keep their space.
     */
    public final void rebuildIndicators() {
        removeAllViews();

        final int count = getCount();

        if (count <= 0) {
            return;
        }

        final int currentItem = getCurrentItem();

        for (int i = 0; i < count; i++) {
            if (currentItem == i) {
                addIndicator(selectedDrawableResId, selectedInstantAnimator);
            } else {
                addIndicator(unselectedDrawableResId, unselectedInstantAnimator);
            }
        }

        if (isInfinite) {
            getChildAt(0).setVisibility(View.INVISIBLE);
            getChildAt(getChildCount() - 1).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel. For example, 5dp at density
     * 2.625 gives 13.125 + 0.5 = 13.625, which becomes 13.
     */
    public int dpToPx(float dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Reads the styleable by position: 6 width, 4 height, 5 margin, 0 selected animator, 1
     * unselected animator, 2 selected drawable, 3 unselected drawable. Sizes default to -1, which
     * leaves them for initDefaults. Centered gravity is set only when attributes are present.
     */
    public final void readAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircleIndicator);

        indicatorWidth = typedArray.getDimensionPixelSize(6, -1);
        indicatorHeight = typedArray.getDimensionPixelSize(4, -1);
        indicatorMargin = typedArray.getDimensionPixelSize(5, -1);

        selectedAnimatorResId = typedArray.getResourceId(0, R.animator.scale_with_alpha);
        unselectedAnimatorResId = typedArray.getResourceId(1, 0);

        selectedDrawableResId = typedArray.getResourceId(2, R.drawable.white_radius);
        unselectedDrawableResId = typedArray.getResourceId(3, selectedDrawableResId);
        setGravity(Gravity.CENTER);
        typedArray.recycle();
    }

    /**
     * Attributes must be read before the defaults fill gaps, and both must come before the dots
     * are built, because addIndicator uses the sizes and animators.
     */
    public final void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        initDefaults(context);
        rebuildIndicators();
    }

    @Deprecated
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener onPageChangeListener) {
        // Removing before adding keeps the same listener from being registered twice. This throws
        // if no pager has been set.
        Objects.requireNonNull(viewPager, "can not find Viewpager , setViewPager first");
        viewPager.removeOnPageChangeListener(onPageChangeListener);
        viewPager.addOnPageChangeListener(onPageChangeListener);
    }

    public void setViewPager(ViewPager viewPager) {
        // Always attaches in infinite mode.
        attachViewPager(viewPager, true);
    }

    /**
     * The pager and mode are stored even when the pager or its adapter is null; in those cases the
     * method returns before the dots are built or the listener is registered.
     */
    public void attachViewPager(ViewPager viewPager, boolean isInfinite) {

        this.viewPager = viewPager;
        this.isInfinite = isInfinite;

        if (viewPager == null) {
            return;
        }

        if (viewPager.getAdapter() == null) {
            return;
        }


        // Resetting to -1 makes the onPageSelected call below skip deselecting and treat the
        // current item as newly selected.
        currentPosition = -1;
        rebuildIndicators();

        viewPager.removeOnPageChangeListener(pageChangeListener);
        viewPager.addOnPageChangeListener(pageChangeListener);
        // Selects and animates the current page's dot right away, without waiting for the next
        // page change.
        pageChangeListener.onPageSelected(getCurrentItem());

    }

    public CircleIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    /**
     * Maps progress p to |1 - p|, so 0 becomes 1, 0.25 becomes 0.75 and 1 becomes 0, which plays
     * the animator backwards.
     */
    public class ReverseInterpolator implements Interpolator {
        @Override
        public float getInterpolation(final float value) {
            return Math.abs(1.0f - value);
        }
    }
}
