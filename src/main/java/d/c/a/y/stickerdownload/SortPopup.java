/*
 * Shows a drop-down popup with a radio group for choosing the sticker sort order, "NEW" or "TOP",
 * and reports each change to a SortListener. sortOrder holds the current name. show displays the
 * popup and then checks the matching radio button. The checked-change listener bound in the
 * constructor writes the chosen name back and calls the listener. A null listener is replaced by
 * one that only logs.
 */
package d.c.a.y.stickerdownload;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;

import com.en.creative.video.editing.R;

import mediapicker.sort.SortOptionPopupWindow;

public class SortPopup {

    /**
     * The tag uses SortOptionPopupWindow's class name, so log lines appear under that name.
     */
    public static final String TAG = SortOptionPopupWindow.class.getSimpleName();

    public final View view;
    public final PopupWindow popupWindow;
    public final SortListener listener;
    public String sortOrder; //local para ordenar bien al validar el visual: NEW, y TOP.


    public SortPopup(LayoutInflater inflater, String sortOrder, SortListener listener) {

        if(listener==null){
            this.listener = new DefaultSortListener();
        }else{
            this.listener = listener;
        }

        this.sortOrder = sortOrder;
        this.view = inflater.inflate(R.layout.view_sort_sticker_download, null);
        // The last argument makes the window focusable, so it receives key events such as back
        // while it is shown.
        popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT,true);
        popupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
        // Older Android versions only dismiss a PopupWindow on an outside touch when it has a
        // background drawable.
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // close option window if tap outside
        popupWindow.setOutsideTouchable(true);

        bindListener();
    }

    public interface SortListener {
        void onSortChanged(String sortName);
    }

    /**
     * sortName must not be null, since a switch on a null String throws NullPointerException.
     * Unknown names such as "OLD" fall back to by_date.
     */
    public static int toCheckedId(String sortName) {
        switch (sortName) {
            case "NEW":     return R.id.by_date;
            case "TOP": return R.id.by_download;
            default:                return R.id.by_date;
        }
    }
    //cuando clickeo deacuerdo con el visual:
    public static String toSortName(int checkedId) {
        switch (checkedId) {
            case R.id.by_date:     return "NEW";
            case R.id.by_download: return "TOP";
            // An unknown id recurses once with by_date and so returns "NEW".
            default:                return toSortName(R.id.by_date);
        }
    }

    public class DefaultSortListener implements SortListener{
        @Override
        public void onSortChanged(String sortName) {
            Log.d(TAG,"test listener: "+sortName);
        }
    }


    public final void bindListener(){

        final RadioGroup group = (RadioGroup) view.findViewById(R.id.group_sort_option);
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // This runs for both user taps and programmatic checks from syncChecked.
                sortOrder = toSortName(checkedId);//en global
               listener.onSortChanged(sortOrder);
            }
        });

    }


    public void show(View anchor){

        popupWindow.showAsDropDown(anchor);
        // The radio is checked after showing. RadioGroup.check fires the change listener only when
        // the id differs from the current one. For example, with sortOrder "TOP" and by_date
        // checked, the listener gets "TOP" again.
        syncChecked();

    }

    public void syncChecked(){

        //sortOrder --> RadioGroup.check(R.id.x)
        int checkedId = toCheckedId(sortOrder);

        // The group is looked up again on each call instead of being kept in a field.
        RadioGroup group = (RadioGroup) view.findViewById(R.id.group_sort_option);
        group.check(checkedId);

    }


}
