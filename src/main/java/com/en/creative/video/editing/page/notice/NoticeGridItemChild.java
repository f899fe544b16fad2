package com.en.creative.video.editing.page.notice;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.creative.video.editing.R;

/**
 * The expanded part of a notice row: the notice's description and, when the notice links
 * somewhere, an action button named by the notice.
 */
public class NoticeGridItemChild extends RelativeLayout {

    public TextView descriptionView;
    public Button actionButton;

    public NoticeGridItemChild(Context context) {
        this(context, null);
    }

    public NoticeGridItemChild(Context context, AttributeSet attr) {
        super(context, attr);
        View view = LayoutInflater.from(context).inflate(R.layout.view_notice_grid_item_child, this);
        descriptionView = (TextView) view.findViewById(R.id.NoticeItemFeatureDescription);
        actionButton = (Button) view.findViewById(R.id.NoticeItemAction);
    }

    public void setFeatureDescription(String description) {
        descriptionView.setText(description);
    }

    public void setActionName(String name) {
        actionButton.setText(name);
    }

    public void setActionVisible(boolean visible) {
        actionButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /** The listener finds the notice through this row's tag (its group position). */
    public void setActionOnclickListener(final OnClickListener listener) {
        actionButton.setOnClickListener(v -> listener.onClick(NoticeGridItemChild.this));
    }
}
