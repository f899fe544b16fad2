/*
 * Makes a ViewPager loop by treating its first and last pages as padding. When scrolling settles
 * on either one, the pager jumps without animation to the matching real page at the other end.
 * Page events go to an optional delegate with positions shifted down by one, so the delegate sees
 * real-page indices. The pager is held through a weak reference, and the delayed wrap checks it
 * again before acting.
 */
package app.dialog;

import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

public class LoopingPageListener implements ViewPager.OnPageChangeListener {

    public ViewPager.OnPageChangeListener delegate;

    public WeakReference<ViewPager> pagerRef;

    // Last scroll state, 0 being idle
    public int position = 0;

    public static boolean isAlive(LoopingPageListener listener) {
        return listener.isPagerAlive();
    }

    public static void applyWrap(LoopingPageListener listener, int page) {
        listener.wrapPage(page);
    }

    // Positions are shifted by one to skip the leading padding page
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (delegate != null) {
            delegate.onPageScrolled(position - 1, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        position = state;

        // On idle the pager's current item is read directly, rather than the last position passed
        // to onPageSelected. The wrap then targets the page the scroll actually settled on.
        if (state == 0) {
            scheduleWrap(getPager().getCurrentItem());
        }

        if (delegate != null) {
            delegate.onPageScrollStateChanged(state);
        }
    }

    @Override
    public void onPageSelected(int position) {
        if (delegate != null) {
            delegate.onPageSelected(position - 1);
        }
    }

    public final boolean isPagerAlive() {
        return pagerRef != null && pagerRef.get() != null;
    }

    public final ViewPager getPager() {
        return pagerRef.get();
    }

    // Jumps from a padding page at either end to the matching real page
    public final void wrapPage(int page) {
        if (!isPagerAlive()) {
            return;
        }

        // With adapter count 5, lastItem is 4. Page 0 jumps to 3 and page 4 jumps to 1, so the
        // real pages are 1 to 3. Any other page leaves the pager where it is.
        final int lastItem = getPager().getAdapter().getCount() - 1;

        if (page == 0) {
            final int pageIndex = lastItem - 1;
            getPager().setCurrentItem(pageIndex, false);
        } else if (page == lastItem) {
            final int pageIndex = 1;
            getPager().setCurrentItem(pageIndex, false);
        }
    }

    public final void scheduleWrap(final int page) {
        if (!isPagerAlive()) {
            return;
        }

        // The 20 ms delay moves the jump out of the scroll-state callback. The runnable checks the
        // weak reference again because the pager may have been collected in the meantime.
        getPager().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isAlive(LoopingPageListener.this)) {
                    return;
                }

                applyWrap(LoopingPageListener.this, page);
            }
        }, 20);
    }

    public LoopingPageListener(ViewPager pager) {
        pagerRef = new WeakReference<>(pager);
    }
}
