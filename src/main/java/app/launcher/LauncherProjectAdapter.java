/*
 * Feeds the launcher's horizontal project row from the inherited sortedProjects: up to five
 * project cells, an optional native ad cell at position 1, then a drive cell and, when more than
 * five projects exist, a more cell. getItemCount sets hasDriveItem and hasMoreItem, which
 * getItemViewType then reads, so the type mapping relies on the count having been taken first. The
 * ad slot is toggled through setAdLayout and refreshAdLayout, and item ids shift past it.
 */
package app.launcher;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.launcher.LauncherActivity;
import com.en.creative.video.editing.widget.LauncherNativeAdLayout;

import app.audio.recorder.Callback;
import app.capability.CapabilityDetector;
import app.drive.ProjectItem;
import app.project.ProjectError;
import app.project.ProjectSummary;
import app.project.holder.CloudProjectHolder;
import app.project.holder.EditorProjectHolder;
import app.project.holder.LauncherProjectHolder;
import app.project.holder.PlainProjectHolder;
import app.project.holder.ProjectListAdapter;
import app.project.holder.ProjectViewHolder2;

public class LauncherProjectAdapter extends ProjectListAdapter {

    public LauncherNativeAdLayout adLayout;
    public LauncherActivity.ProjectPickListener moreListener;
    public LinearLayoutManager layoutManager;
    public boolean hasDriveItem;
    public final int maxVisibleProjects = 5;
    public boolean hasMoreItem;

    public LauncherProjectAdapter(Activity activity, LauncherActivity.ProjectPickListener listener) {
        super(activity);
        this.moreListener = listener;
        setHasStableIds(true);
    }
    @Override public int getItemCount() {
        // The ad cell sits inside the inherited count, so it is subtracted to get the project
        // count; e.g. an ad plus 7 projects gives 7, displayedCount 5, offset 2 for drive and
        // more, and a total of 8 with the ad added back.
        int effectiveCount = hasAdHeader && adLayout != null
                ? super.getItemCount() - 1
                : super.getItemCount();

        int displayedCount = Math.min(maxVisibleProjects, effectiveCount);
        int offset = 0;

        if (effectiveCount > maxVisibleProjects) {
            offset = 2;
            hasMoreItem = true;
        } else {
            hasMoreItem = false;
            offset = 1;
        }

        // With no projects nothing is shown, not even the drive cell; e.g. 3 projects and no ad
        // give 3 plus the drive cell, 4 in all.
        if (displayedCount > 0) {
            hasDriveItem = true;
            int count = displayedCount + offset;
            if (hasAdHeader && adLayout != null) {
                count++;
            }
            return count;
        }

        hasDriveItem = false;
        return 0;
    }

    @Override public long getItemId(int position) {
        int index = position;

        // Position 1 is the ad slot and gets its own position as id; later positions step back one
        // to reach their project. The id sums the modified time and the file's hash, and cells
        // past the list, such as drive and more, use their position.
        if (hasAdHeader) {
            if (position == 1) {
                return position;
            } else if (position > 1) {
                index = position - 1;
            }
        }

        if (index >= 0 && index < sortedProjects.size()) {
            ProjectSummary project = sortedProjects.get(index);
            return project.getModified() + project.getFile().hashCode();
        }
        return position;
    }

    @Override public void onBindViewHolder(ProjectViewHolder2 holder, int position) {
        if (hasAdHeader && adLayout != null && position == 1) {
            adLayout.showInstallAlignBelowContainer();
        }
        super.onBindViewHolder(holder, position);
    }

    @Override public int getItemViewType(int position) {
        boolean hasAd = hasAdHeader && adLayout != null;
        int rawCount = super.getItemCount();
        int actualCount = hasAd ? rawCount - 1 : rawCount;

        // Type 4 is the ad, 2 drive, 3 more and 0 a project. With an ad and 3 projects, positions
        // 0, 2 and 3 are projects, 1 the ad and 4 the drive cell; with 7 projects and no ad, 5 is
        // drive and 6 more.
        if (hasAd && actualCount > 0 && position == 1) {
            return 4;
        }

        int base = hasAd ? 6 : 5;
        int nextIndex = base + 1;

        if (actualCount > maxVisibleProjects) {
            if (position == base && hasDriveItem) {
                return 2;
            } else if (position == nextIndex && hasMoreItem) {
                return 3;
            }
            return 0;
        }

        int driveCheck = hasAd ? actualCount + 1 : actualCount;
        if (actualCount <= maxVisibleProjects) {
            if (position == driveCheck && hasDriveItem) {
                return 2;
            }
            return 0;
        }

        return 0;
    }

    @Override
    public ProjectViewHolder2 onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        int screenWidth = App.getContextSource().getScreenWidth();
        if (CapabilityDetector.isArcDevice()) {
            Configuration configuration = App.getAppResources().getConfiguration();
            screenWidth = (int) App.getContextSource().dpToPx(configuration.screenWidthDp);
        }

        // Cells are sized so about 2.2 fit across after a t20dp margin, projects at 1.1734 times
        // as tall as wide; e.g. 1080px less 60px gives w 463 and h 543.
        int w = (int) ((screenWidth - App.getAppResources().getDimension(R.dimen.t20dp)) / 2.2);
        int h = (int) (w * 1.1734);
        if (viewType == 2) {
            // bind drive item
            View view = LayoutInflater.from(activity).inflate(R.layout.viewpager_launcher_drive_grid, viewGroup, false);
            // Drive and more cells are square, w by w.
            view.setLayoutParams(new ViewGroup.LayoutParams(w, w));
            return new CloudProjectHolder(activity, view, this);
        }

        if (viewType == 3) {
            // bind more item
            View view = LayoutInflater.from(activity).inflate(R.layout.viewpager_launcher_more_grid, viewGroup, false);

            view.setLayoutParams(new ViewGroup.LayoutParams(w, w));
            return new LauncherProjectHolder(activity, view, this, moreListener);
        }

        if (viewType == 4) {
            // The ad cell reuses the single adLayout view rather than inflating one, sized like a
            // project cell.
            adLayout.setLayoutParams(new ViewGroup.LayoutParams(w, h));
            adLayout.updatePromoteViews(w);
            return new PlainProjectHolder(adLayout);
        }

        // bind project view items
        View view = LayoutInflater.from(activity).inflate(R.layout.viewpager_launcher_project_grid, viewGroup, false);
        view.setLayoutParams(new ViewGroup.LayoutParams(w, h));
        return new EditorProjectHolder(activity, view, this);
    }

    // set native ad layout
    public void setAdLayout(boolean hasAd, LauncherNativeAdLayout adLayout) {
        // hasAdHeader is inherited state that getItemId checks without adLayout, while the other
        // methods need both set.
        this.hasAdHeader = hasAd;
        this.adLayout = adLayout;
    }

    // update native ad layout
    public void refreshAdLayout() {
        if (adLayout == null) {
            return;
        }

        adLayout.showCrossPromote(adLayout.isCrossPromoteReady(), activity);
        // The slot is removed when no ad is ready and restored once one is. getItemViewType(1) reports the slot
        // only while at least one project exists.
        if (getItemViewType(1) == 4 && !adLayout.hasAnyReady()) {
            adLayout.setLayoutShowing(false);
            setAdLayout(false, adLayout);
            notifyDataSetChanged();
        }
        if (getItemViewType(1) != 4 && adLayout.hasAnyReady()) {
            adLayout.setLayoutShowing(true);
            setAdLayout(true, adLayout);
            notifyDataSetChanged();
        }
    }

    @Override public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // The recycler must use a LinearLayoutManager, or this cast throws.
        layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    }

    @Override public void onItemUpdate(int position, ProjectItem projectItem) {
        // Only an update at position 1 reloads. scrollToPosition(0) runs only if
        // onAttachedToRecyclerView has already stored a layout manager.
        if (position == 1) {
            reloadProjects(new Callback<Void, ProjectError>() {
                @Override public void onSuccess(Void aVoid) {
                    if (layoutManager == null) {
                        return;
                    }
                    layoutManager.scrollToPosition(0);
                }

                @Override public void onError(ProjectError error) {
                }
            });
        }
    }

    @Override public void updateSelectedState(ProjectSummary project, ProjectViewHolder2 holder, int position) { }

    /**
     * Starts at 0, so the first call reports true whenever the first project's modified time is
     * above zero.
     */
    private long newestSeen = 0L;

    /** Whether the newest project changed since the last call, so the row scrolls back to it. */
    public boolean hasNewProject() {
        if (sortedProjects.size() == 0) {
            return false;
        }
        // The first entry of sortedProjects is taken as the newest; e.g. times 500 then 500 give
        // true then false, and a later 800 gives true again.
        long newest = sortedProjects.get(0).getModified();
        boolean isNew = newest > newestSeen;
        newestSeen = newest;
        return isNew;
    }
}
