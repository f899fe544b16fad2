/*
 * Fourth and last page of the full list, with subtitle 4, the shared main title, intro video 4 and
 * thumbnail 4. Its button text depends on the selected flag, while badge and show use the shared
 * defaults in OpeningTutorialItemKt.
 */
package app.opening.tutorial.item;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.OpeningTutorialDialog;

import app.opening.tutorial.OpeningTutorialItem;

public final class FourthTutorialItem implements OpeningTutorialItem {

    public boolean selected = true;

    @Override
    public String getSubtitle() {
        return App.getStringRes(R.string.open_tutorial_subtitle_4);
    }

    @Override
    public String getMainTitle() {
        return App.getStringRes(R.string.open_tutorial_main_title);
    }

    @Override
    public Integer getVideoRes() {
        return R.raw.open_intro_4;
    }

    @Override
    public String getButtonText() {
        // Only a selected page shows the open_tutorial_lets_go text. OpeningTutorialViewModel
        // selects it only in the four-page list, where this page comes last. With fullList false,
        // the button text is null.
        return isSelected() ? App.getStringRes(R.string.open_tutorial_lets_go) : null;
    }

    @Override
    public Integer getThumbRes() {
        return R.drawable.opening_tutorial_thumb_4;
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
