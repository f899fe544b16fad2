/*
 * Reads and rewrites a view's layout params. setHeight and setWidth keep the other dimension, or
 * use WRAP_CONTENT when the view has no params, and go through setSize, which sets the params back
 * on the view so that it is laid out again.
 */
package app.image;

import android.view.View;
import android.view.ViewGroup;

public class LayoutUtils
{

    public static Size measureSize(View view)
    {
        if (view == null) return null;
        // The view must already have layout params. MATCH_PARENT and WRAP_CONTENT are negative, so
        // they fall back to the measured size, which is 0 before the first measure pass. Example:
        // width 120 with height WRAP_CONTENT measured at 48 gives 120x48.
        int w = view.getLayoutParams().width;
        int h = view.getLayoutParams().height;
        return new Size(w < 0 ? view.getMeasuredWidth() : w,
                h < 0 ? view.getMeasuredHeight() : h);
    }

    public static void setHeight(View view, int height)
    {
        if (view == null) return;
        LayoutUtils.setSize(view, view.getLayoutParams() != null ? view.getLayoutParams().width
                : ViewGroup.LayoutParams.WRAP_CONTENT, height);
    }

    public static void setMargins(View view, int left, int top,
                                  int right, int bottom)
    {
        if (view == null) return;

        // Only MarginLayoutParams carry margins; with any other params type the call does nothing.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams)
        {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            view.setLayoutParams(p);
        }
    }

    public static boolean toggleSelected(View view)
    {
        // view must be non-null; the method returns the new selected state.
        boolean selected = !view.isSelected();
        view.setSelected(selected);
        return selected;
    }

    public static void setSize(View view, int width, int height)
    {
        if (view == null) return;

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp == null)
        {
            lp = new ViewGroup.LayoutParams(width, height);
        }
        else
        {
            lp.width = width;
            lp.height = height;
        }
        view.setLayoutParams(lp);
    }

    public static void setWidth(View contentView, int width)
    {
        if (contentView == null) return;
        setSize(contentView, width, contentView.getLayoutParams() != null
                ? contentView.getLayoutParams().height : ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
