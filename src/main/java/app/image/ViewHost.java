package app.image;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;

import java.util.List;

/**
 * Either the activity or the view may be null, so callers check both.
 */
public interface ViewHost
{

    void showChild(@Nullable ViewGroup group, @Nullable View child);

    void selectChild(@Nullable ViewGroup group, @Nullable View child);

    void selectExclusive(@Nullable View view, @Nullable List<View> siblings);

    @Nullable
    Activity getActivity();

    /**
     * The result is cast to whatever T the caller asks for.
     */
    @Nullable
    <T extends View> T findViewById2(@IdRes int tagId);

    @Nullable
    View getView();
}
