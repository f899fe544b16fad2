/*
 * Third tutorial page, with subtitle 3, the shared main title, intro video 3 and thumbnail 3.
 * Button text, badge and show come from the shared defaults in OpeningTutorialItemKt, so this page
 * has no button and no badge.
 */
package app.opening.tutorial.item;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.widget.OpeningTutorialDialog;

import app.opening.tutorial.OpeningTutorialItem;

public final class ThirdTutorialItem implements OpeningTutorialItem {

    /**
     * Starts true, but OpeningTutorialViewModel overwrites it with fullList; nothing in this class
     * reads it.
     */
    public boolean selected = true;

    @Override
    public String getSubtitle() {
        return App.getStringRes(R.string.open_tutorial_subtitle_3);
    }

    @Override
    public String getMainTitle() {
        return App.getStringRes(R.string.open_tutorial_main_title);
    }

    @Override
    public Integer getVideoRes() {
        return R.raw.open_intro_3;
    }

    @Override
    public String getButtonText() {
        return OpeningTutorialItemKt.getButtonText(this);
    }

    @Override
    public Integer getThumbRes() {
        return R.drawable.opening_tutorial_thumb_3;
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
}
