/*
 * Compound view for one notice row. It inflates view_notice_grid_item into itself and caches the
 * new icon, the up and down arrows, and the date and feature text views behind simple setters.
 * Every constructor ends in the three-argument one, so the child views exist before any setter can
 * be called.
 */
package com.en.creative.video.editing.page.notice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.creative.video.editing.R;

public class NoticeGridItem extends RelativeLayout {

    /**
     * Context passed to the constructor, used to get the layout inflater.
     */
    public final Context context;

    public ImageView newIcon;
    public ImageView arrowUp;
    public ImageView arrowDown;

    public TextView dateView;
    public TextView featureView;

    public NoticeGridItem(Context context) {
        this(context, null);
    }

    public NoticeGridItem(Context context, AttributeSet attr) {
        // With no style given, 0 is passed as the default style.
        this(context, attr, 0);
    }

    public NoticeGridItem(Context context, AttributeSet attr, int defStyle) {
        super(context, attr, defStyle);

        this.context = context;

        initViews();
    }

    public final void initViews() {
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this view as root attaches the layout to it and returns it, so the
        // lookups below search the row's own children.
        final View gridItemView = inflater.inflate(R.layout.view_notice_grid_item, this);

        newIcon = (ImageView) gridItemView.findViewById(R.id.NoticeItemNewIcon);
        arrowUp = (ImageView) gridItemView.findViewById(R.id.NoticeItemArrowUp);
        arrowDown = (ImageView) gridItemView.findViewById(R.id.NoticeItemArrowDown);
        dateView = (TextView) gridItemView.findViewById(R.id.NoticeItemDate);
        featureView = (TextView) gridItemView.findViewById(R.id.NoticeItemFeature);
    }

    public void showDownArrow() {
        // The arrows are toggled as a pair so exactly one is visible; GONE also removes the hidden
        // one from the layout.
        arrowUp.setVisibility(GONE);
        arrowDown.setVisibility(VISIBLE);
    }

    public void showUpArrow() {
        arrowUp.setVisibility(VISIBLE);
        arrowDown.setVisibility(GONE);
    }

    public void setDate(String date) {
        dateView.setText(date);
    }

    public void setFeature(String feature) {
        featureView.setText(feature);
    }

    /**
     * Takes a View visibility constant such as VISIBLE, INVISIBLE or GONE.
     */
    public void setNewIconVisibility(int visibility) {
        newIcon.setVisibility(visibility);
    }
}
