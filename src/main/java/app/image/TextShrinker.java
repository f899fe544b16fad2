/*
 * Shrinks a TextView's font until its text fits in a given number of lines. The work happens in a
 * pre-draw listener that runs on every frame until the text fits or there is nothing to measure;
 * then the view is shown and the listener removed.
 */
package app.image;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

public class TextShrinker
{
    public static void shrinkTextToLines(TextView textView, int lines)
    {
        if (textView == null) return;
        ViewTreeObserver.OnPreDrawListener listener = new ViewTreeObserver.OnPreDrawListener()
        {
            @Override
            public boolean onPreDraw()
            {

                if (textView.getWidth() > 0
                        && textView.getTextSize() > 0.01
                        && textView.getLineCount() > lines)
                {
                    // Each pass cuts the size by 10%, for example 20 px, then 18, then 16.2.
                    // setTextSize triggers a new layout, so the next pre-draw sees the new line
                    // count.
                    float ratio = (float) (textView.getTextSize() * 0.9);
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, ratio);
                }
                else if (textView.getWidth() == 0
                        && textView.getTextSize() > 0.9f
                        && textView.getText().length() > 0)
                {
                    // not laid out yet, wait for the next pass
                }
                else
                {
                    // Also reached for empty text or a near-zero text size, so the listener is
                    // removed in those cases too and does not stay registered.
                    textView.setVisibility(View.VISIBLE);
                    textView.getViewTreeObserver().removeOnPreDrawListener(this);
                }
                return true;
            }

        };
        // lines + 1 caps getLineCount at one more than the target, which is enough to tell when
        // the text overflows.
        textView.setMaxLines(lines + 1);
        textView.getViewTreeObserver().addOnPreDrawListener(listener);

        textView.requestLayout();

    }


}
