/*
 * Second page, with subtitle 2, the shared main title, intro video 2 and thumbnail 2. Its button
 * text depends on the selected flag; badge and show use the shared defaults in
 * OpeningTutorialItemKt.
 */
package app.opening.tutorial.item;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.OpeningTutorialDialog;

import app.opening.tutorial.OpeningTutorialItem;

public final class SecondTutorialItem implements OpeningTutorialItem {

    public boolean selected = true;

    @Override
    public String getSubtitle() {
        return App.getStringRes(R.string.open_tutorial_subtitle_2);
    }

    @Override
    public String getMainTitle() {
        return App.getStringRes(R.string.open_tutorial_main_title);
    }

    @Override
    public Integer getVideoRes() {
        return R.raw.open_intro_2;
    }

    @Override
    public String getButtonText() {
        // The inverse of FourthTutorialItem: the button appears only when not selected. That
        // happens in the two-page list, where this page is last: fullList false gives selected
        // false, which gives the open_tutorial_lets_go text.
        return isSelected() ? null : App.getStringRes(R.string.open_tutorial_lets_go);
    }

    @Override
    public Integer getThumbRes() {
        return R.drawable.opening_tutorial_thumb_2;
    }

    @Override
    public Integer getBadgeRes() {
        return OpeningTutorialItemKt.getBadgeRes(this);
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public void show(OpeningTutorialDialog dialog) {
        OpeningTutorialItemKt.show(this, dialog);
    }

    public boolean isSelected() {
        return selected;
    }
}
