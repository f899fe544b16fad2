/*
 * Supplies a fixed two-cell launcher row: position 0 is an add-project cell and position 1 a cloud
 * drive cell. Both cells are sized from the screen width when their holders are created, and
 * onBindViewHolder does nothing, so all setup happens at creation. Only the add cell reacts to
 * clicks, forwarding them to the OnAddClickListener given to the constructor.
 */
package app.launcher;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.capability.CapabilityDetector;
import app.project.holder.CloudProjectHolder;
import app.project.holder.EditorProjectHolder;
import app.project.holder.ProjectViewHolder2;

public class LauncherGridAdapter extends RecyclerView.Adapter<EditorProjectHolder> {

    public final Activity activity;
    public final OnAddClickListener listener;

    public LauncherGridAdapter(Activity activity, OnAddClickListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    @Override public int getItemCount() {
        // Always two cells, whatever projects exist; getItemViewType maps position 0 to type 0 and
        // every other position to type 1.
        return 2;
    }

    @Override public int getItemViewType(int position) {
        return position == 0 ? 0 : 1;
    }

    @Override public EditorProjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        int screenWidth = App.getContextSource().getScreenWidth();
        // On ARC devices the width is taken from the configuration's screenWidthDp converted to
        // pixels instead of the context source's screen width.
        if (CapabilityDetector.isArcDevice()) {
            Configuration configuration = App.getAppResources().getConfiguration();
            screenWidth = (int) App.getContextSource().dpToPx(configuration.screenWidthDp);
        }
        float width = screenWidth - App.getAppResources().getDimension(R.dimen.t16dp);
        // Width is two thirds of the space left after a t16dp margin and height a third of that;
        // if the margin resolves to 48px on a 1080px screen, 1032 gives itemWidth 688 and
        // itemHeight 229.
        int itemWidth = (int) (width * 0.6666667f);
        int itemHeight = (int) (itemWidth * 0.33333334f);
        if (viewType == 0) {
            View view = LayoutInflater.from(activity).inflate(R.layout.grid_launcher_add_project, parent, false);

            int h = itemWidth + (int) App.getAppResources().getDimension(R.dimen.t10dp);

            view.setLayoutParams(new ViewGroup.LayoutParams(h, itemHeight));

            return new AddProjectHolder(activity, view, null);
        } else {
            View view = LayoutInflater.from(activity).inflate(R.layout.grid_launcher_drive, parent, false);

            // The drive cell is an itemHeight square with a t8dp left margin.
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(itemHeight, itemHeight);
            lp.setMargins((int) App.getAppResources().getDimension(R.dimen.t8dp), 0, 0, 0);
            view.setLayoutParams(lp);
            return new CloudProjectHolder(activity, view, null);
        }
    }

    @Override public void onBindViewHolder(EditorProjectHolder holder, int position) {
    }

    public interface OnAddClickListener {
        void onAddClick();
    }

    public class AddProjectHolder extends EditorProjectHolder {
        public AddProjectHolder(Activity activity, View itemView, ProjectViewHolder2.ProjectHost host) {
            super(activity, itemView, host);
        }

        @Override public void bindStorageClick() {
            if (views.anchorView == null) {
                return;
            }

            if (listener == null) {
                return;
            }

            views.anchorView.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View v) {
                    listener.onAddClick();
                }
            });
        }
    }
}
