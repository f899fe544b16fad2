/*
 * A project row built only from its clickable view.
 */
package app.project.holder;

import android.view.View;

public class PlainProjectHolder extends ProjectViewHolder2 {
    public PlainProjectHolder(View clickableSelf) {
        super(clickableSelf);
    }

}
