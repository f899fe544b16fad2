/*
 * Shows cloud stickers in a RecyclerView grid and drives their downloads. A tap on an unselected
 * row only moves the selection. A tap on the selected row does one of three things: it cancels a
 * running download, starts a download if the sticker isn't on disk, or asks the listener for a
 * preview. A download enqueues the sticker archive on the alternate ApiManager, then fetches the
 * sticker's child items by reference GUID and downloads each of them silently on the default
 * ApiManager. Progress reaches the screen through the holder that onBindViewHolder stores on each
 * StickerTitleUnit, and DownloadCallback and its runnables clear the shared maps when a task ends.
 */
package d.c.a.y.stickerdownload;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import app.core.CmsItem;
import app.cache.StickerTitleUnit;
import app.download.ApiManager;
import app.download2.DownloadTask;
import app.cms.client.GuidContentTask;
import app.cms.client.ItemListResponse;
import app.cms.client.TaskResult;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CloudStickerAdapter extends RecyclerView.Adapter<CloudStickerViewHolder>
        implements CloudStickerViewHolder.AdapterCallback {

    /**
     * Only DOWNLOADING is ever put into downloadStates; a GUID with no entry is treated as not
     * downloading.
     */
    public enum DownloadState { NONE, DOWNLOADING }
    /**
     * These static maps are shared by every adapter instance and outlive it. downloadingTasks is
     * keyed by the sticker URL, the other two by GUID. The first two are also changed from the
     * download threads, so they are synchronized.
     */
    public static Map<String, DownloadTask> downloadingTasks = Collections.synchronizedMap(new HashMap<String, DownloadTask>());
    public static Map<String, DownloadState> downloadStates = Collections.synchronizedMap(new HashMap<String, DownloadState>());
    /**
     * Holds the row position where the user started each download, keyed by GUID. isDownloading
     * reads it to draw the cancel icon, and FinishRunnable compares it with selectedIndex.
     */
    public static HashMap<String, Integer> pendingPositions = new HashMap<>(); //para el progreso y para el clic
    public List<StickerTitleUnit> stickers;
    public StickerActionListener listener;
    /**
     * Starts at NO_POSITION (-1), so the first tap on any row counts as unselected and only moves
     * the selection.
     */
    public int selectedIndex = RecyclerView.NO_POSITION;

    public CloudStickerAdapter(List<StickerTitleUnit> stickers, StickerActionListener listener) {
        // A null list becomes an empty one, so getItemCount returns 0 instead of throwing.
        this.stickers = stickers != null ? stickers : new ArrayList<StickerTitleUnit>(0);
        this.listener = listener;
        setHasStableIds(true);
    }

    public static StickerActionListener listenerOf(CloudStickerAdapter adapter) {
        return adapter.listener;
    }

    public static Map<String, DownloadTask> getDownloadingTasks() {
        return downloadingTasks;
    }

    public static Map<String, DownloadState> getDownloadStates() {
        return downloadStates;
    }

    public static HashMap<String, Integer> getPendingPositions() {
        return pendingPositions;
    }

    public static int selectedIndexOf(CloudStickerAdapter adapter) {
        return adapter.selectedIndex;
    }

    public static void removeDownloadOf(CloudStickerAdapter adapter, StickerTitleUnit unit) {
        adapter.removeDownload(unit);
    }

    /**
     * The id is the position itself, so the item at position 3 has id 3.
     */
    @Override public long getItemId(int position) { return position; }

    @NonNull
    @Override
    public CloudStickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.grid_cloud_sticker_item, parent, false);
        return new CloudStickerViewHolder(view, this);
    }

    @Override
    public void onBindViewHolder(@NonNull final CloudStickerViewHolder holder, final int position) {

        final StickerTitleUnit unit = stickers.get(position);
        // Holders are recycled, so this holder may still be attached to a unit it showed earlier.
        // It is detached from every other unit first, so that unit's download progress can't draw
        // over this row.
        for (StickerTitleUnit other : stickers) {
            if (other != unit && other.getEffect() == holder) other.setEffect(null);
        }
        unit.setEffect(holder); //poniendo el holder para que el descargar pueda imprimir progreso.
        holder.bind(unit);
    }


    @Override
    public int getItemCount() {
        return stickers.size();
    }

    public interface StickerActionListener {
        void onStickerDownloaded(StickerTitleUnit stickerTitleUnit);
        void onPreviewRequested(String key); // “efecto seleccionado”
        boolean isPortrait();
    }


    @Override
    public int getSelectedIndex() {
        return selectedIndex;
    }

    @Override
    public boolean isDownloading(String key) {
        // A GUID is pending from the tap that starts its download until FinishRunnable or
        // removeDownload removes it.
        return pendingPositions.containsKey(key);
    }


    @Override
    public void onItemClick(int index, boolean isSelected) {

        if(isSelected){

            final StickerTitleUnit unit = stickers.get(index);
            DownloadState state = downloadStates.get(unit.getGuid());
            // Checked before isDownloaded, so a second tap on a row that is downloading cancels
            // the download instead of restarting it.
            if (state == DownloadState.DOWNLOADING) {
                removeDownload(unit);// Click durante descarga -> cancelar
                return;
            }

            if (!unit.isDownloaded()) {
                // The position is recorded before startDownload, so a rebind during the download
                // already draws the cancel icon.
                pendingPositions.put(unit.getGuid(), index);//para el progreso.
                startDownload(unit);
                return;
            }


            //solo si ya está descargado:
            if (listener != null){
                listener.onPreviewRequested(unit.getGuid());
            }
        }else{
            // Both rows are rebound so the mask moves. For example, with row 2 selected, a tap on
            // row 5 sets selectedIndex to 5 and rebinds rows 5 and 2, and setActionIcon then shows
            // the mask only on row 5.
            int previousIndex = selectedIndex;
            selectedIndex = index;
            notifyItemChanged(index);
            notifyItemChanged(previousIndex);
        }
    }


    public final void startDownload(StickerTitleUnit unit) {

        // Needs a bound holder on the unit. onBindViewHolder sets it, and this call comes from a
        // tap on a bound row.
        unit.getEffect().showProgress(0);
        downloadStates.put(unit.getGuid(), DownloadState.DOWNLOADING);

        // The main sticker uses the alternate ApiManager instance, while fetchStickers runs its
        // child downloads on the default instance.
        ApiManager altApiManager = ApiManager.getAltInstance();

        // The archive sits next to the sticker folder with a ".dzp" suffix. Any archive left from
        // an earlier attempt is removed before downloading.
        File file = new File(unit.getStickerFolderPath() + ".dzp");
        if(file.exists()) file.delete();
        // URI.create throws IllegalArgumentException on a raw space, so "a b.zip" is sent as
        // "a%20b.zip".
        String downloadUrl = unit.getStickerUrl().replace(" ", "%20");
        DownloadTask task = new DownloadTask(URI.create(downloadUrl),file, createCallback(file,unit,altApiManager,false));
        // The task is kept on the unit so removeDownload can cancel it. The map key is the
        // unencoded URL, the same key that removal uses.
        unit.setTransition(task);
        downloadingTasks.put(unit.getStickerUrl(),task);
        altApiManager.enqueueTask(task);

        //Buscando en todos los hijos
        fetchStickers(unit.getRefGuid());

    }


    /**
     * Does nothing for a null reference GUID. Otherwise it lists the child items, deletes each
     * child's leftover archive and enqueues its download with a silent callback.
     */
    public final void fetchStickers(String guidRef){

        if (guidRef == null) return;
        final ApiManager apiManager = ApiManager.getInstance();
        final GuidContentTask task = new GuidContentTask(guidRef, new GuidContentTask.GuidContentCallback() {
            @Override
            public void onResult(ItemListResponse itemListResponse) {

                final ArrayList<CmsItem> items = itemListResponse.getItems();
                for(int i=0; i<items.size(); i++){
                    CmsItem item = items.get(i);
                    boolean locked = !listener.isPortrait();
                    StickerTitleUnit stu = new StickerTitleUnit(item);
                    // Child visibility is the negation of listener.isPortrait(), so listener must be
                    // non-null here, unlike in onItemClick.
                    stu.setVisible(locked);

                    File file = new File(stu.getStickerFolderPath() + ".dzp");
                    if(file.exists()) file.delete();
                    String downloadUrl = stu.getStickerUrl().replace(" ", "%20");
                    // isSubItem is true here, so the callback is silent: it skips the listener,
                    // ItemIdsTask and FinishRunnable.
                    DownloadTask task = new DownloadTask(URI.create(downloadUrl), file,createCallback(file,stu,apiManager,true));
                    stu.setTransition(task);
                    // Children are tracked only in downloadingTasks, never in downloadStates or
                    // pendingPositions.
                    downloadingTasks.put(stu.getStickerUrl(),task);
                    apiManager.enqueueTask(task);

                }

            }
            @Override
            public void onError(TaskResult taskResult) {
                // A toast appears only when the device is offline; any other fetch error shows
                // nothing.
                if(!App.isNetworkAvailable()){
                    App.showShortToastRes(R.string.network_not_available);
                }
            }
            @Override
            public void onCancel(Void aVoid) { }
        });
        apiManager.enqueueTask(task);

    }

    /**
     * isSubItem becomes the callback's silent flag.
     */
    public final DownloadTask.DownloadCallback createCallback(final File file, final StickerTitleUnit sticker, final ApiManager apiManager, final boolean isSubItem) {
        return new DownloadCallback(this,sticker,file,isSubItem,apiManager);
    }

    /**
     * Every step tolerates a missing holder, a missing task or absent keys, so a second call for
     * the same unit does nothing more; cancel relies on this.
     */
    public final void removeDownload(StickerTitleUnit unit) {

        CloudStickerViewHolder effect = unit.getEffect();
        if(effect!=null) effect.showIdle();

        final DownloadTask downloadTask = unit.getTransition();
        if(downloadTask!=null){
            // This only requests cancellation. The task's onCancel later posts removeDownload
            // again, and that second call finds nothing left to clear.
            downloadTask.requestCancel();
        }
        unit.setTransition(null);
        downloadingTasks.remove(unit.getStickerUrl());
        downloadStates.remove(unit.getGuid());
        pendingPositions.remove(unit.getGuid());
    }
}
