/*
 * Builds one subscription-option tile: it inflates its layout into itself at construction and
 * caches the child views for later updates. setOptionSize chooses one of three sets of sp text
 * sizes and applies them through setTextSizes. setChosen maps to the view's selected state, which
 * selector-based backgrounds and colors in the layout can react to.
 */
package com.en.creative.video.editing.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.en.creative.video.editing.R;

public class OptionLayout extends RelativeLayout {

    public View rootView;

    public RelativeLayout monthContainer;
    public RelativeLayout priceContainer;

    public TextView monthText, monthUnitText;
    public TextView priceText, priceUnitText;

    public TextView freeTrialText;
    public TextView freeTrialDaysText;
    public TextView trialDetailText;
    public View freeDaysIcon;

    public OptionLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    public final void initViews() {
        // With attachToRoot true, the inflated views become children of this layout and inflate
        // returns this layout, so rootView is the layout itself.
        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_iap_dialog_subscription_option, this, true);

        monthContainer = rootView.findViewById(R.id.option_month_container);
        priceContainer = rootView.findViewById(R.id.option_price_container);

        monthText = rootView.findViewById(R.id.option_month);
        monthUnitText = rootView.findViewById(R.id.option_month_unit);
        priceText = rootView.findViewById(R.id.option_price);
        priceUnitText = rootView.findViewById(R.id.option_price_unit);

        freeTrialText = rootView.findViewById(R.id.option_free_trial);
        freeTrialDaysText = rootView.findViewById(R.id.free_trial_days);
        trialDetailText = rootView.findViewById(R.id.option_trial_detail);
        freeDaysIcon = rootView.findViewById(R.id.free_days_icon);
    }

    /**
     * Sizes are in sp, in this order: month number, month unit, price, price unit.
     */
    public final void setTextSizes(int month, int month2, int price, int price2) {
        monthText.setTextSize(TypedValue.COMPLEX_UNIT_SP, month);
        monthUnitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, month2);
        priceText.setTextSize(TypedValue.COMPLEX_UNIT_SP, price);
        priceUnitText.setTextSize(TypedValue.COMPLEX_UNIT_SP, price2);
    }

    public void setChosen(boolean chosen) {
        setSelected(chosen);
    }

    /**
     * Matching is exact and case-sensitive; for example, "MEDIUM" gives 22/12/16/12 sp, while null
     * or any other string leaves the current sizes.
     */
    public void setOptionSize(String optionSize) {
        if ("LARGE".equals(optionSize)) {
            setTextSizes(32, 12, 20, 12);
        } else if ("MEDIUM".equals(optionSize)) {
            setTextSizes(22, 12, 16, 12);
        } else if ("SMALL".equals(optionSize)) {
            setTextSizes(12, 8, 9, 8);
        }
    }

}
