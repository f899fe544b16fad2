/*
 * Hands out a ResizerView for an integer orientation through one method.
 */
package app.editor.actioneffect;

import com.en.creative.video.editing.widget.ResizerView;

/**
 * Fournit une {@link ResizerView}.
 */
public interface ResizerProvider {
    ResizerView getResizer(final int orientation);
}
