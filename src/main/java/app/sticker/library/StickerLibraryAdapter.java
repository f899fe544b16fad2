/*
 * Horizontal list adapter that shows a download tile at position 0, followed by one tile per
 * sticker. The constructor first calls reload, which reads the database sticker records and
 * appends the bundled defaults into stickerItems on the calling thread. It then calls
 * startLoading, which on a background executor extracts each sticker, builds a unit scaled to the
 * canvas and posts its insertion to the main thread. Built units live in entries, where index i is
 * shown at adapter position i + 1. selectedPosition tracks the highlighted tile. selectByName
 * stores a requested name in selectedName until that tile has been inserted.
 */
package app.sticker.library;

import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;

import com.bumptech.glide.Glide;
import app.res.drawable.StorageDirs;
import app.database.DatabaseProvider;
import app.database.record.ProjectRecord;
import app.cache.BundledTitleUnit;
import app.store.web.WebStoreHelper;
import app.movie.controller.AspectRatio;
import app.recycler.RecyclerProvider;
import app.image.FileUtils;
import app.image.ThreadUtils;
import app.sticker.StickerTemplate;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StickerLibraryAdapter extends RecyclerView.Adapter<StickerLibraryAdapter.StickerViewHolder> implements Logger2 {

    /**
     * Callbacks for a tap on the download tile, the play and add buttons of a loaded tile, and a
     * tile selection.
     */
    public interface StickerActionListener {
        void onDownloadTapped();
        void onPlayTapped(BundledTitleUnit unit);

        void onAddTapped(BundledTitleUnit item);

        void onItemSelected();
    }

    /**
     * Database stickers come first, then bundled defaults; reload fills this list and buildEntries
     * later reads it on a background thread.
     */
    public final List<StickerEntry> stickerItems = new ArrayList<>();
    /**
     * Titles of stickers that have no 1x1 reference folder on a 1:1 canvas; createEntry scales
     * these as 16:9 content.
     */
    public final Set<String> undownloadedStickers = new HashSet<>();

    public RecyclerView recyclerView;

    public String selectedName;
    /**
     * An adapter position, so it already includes the download-tile offset; -1 means nothing is
     * selected.
     */
    public int selectedPosition = -1;
    public StickerActionListener listener;

    /**
     * Changed only by insertEntryOnUi, which runs on the main thread.
     */
    public List<BundledTitleUnit> entries = new ArrayList<>();
    /** Current aspect ratio */
    public AspectRatio canvas;
    /**
     * Scrolls the recycler captured in onCreateViewHolder; until the first holder is created, that
     * field is still null.
     */
    public RecyclerProvider scrollTarget = new RecyclerProvider() {
        @Override
        public RecyclerView getRecyclerView() {
            return recyclerView;
        }
    };

    public StickerLibraryAdapter(AspectRatio canvas) {
        this.canvas = canvas;

        // reload must run before startLoading, because buildEntries iterates the stickerItems that
        // reload fills.
        reload();
        startLoading();
    }

    public class StickerViewHolder extends RecyclerView.ViewHolder {

        public TextView captionView;
        public ImageView thumbnailView;
        public View frameView;
        public View loadingView;
        public View playView;
        public View addView;
        public View newBadge;

        public final boolean isLoadingVisible() {
            return loadingView.getVisibility() == View.VISIBLE;
        }

        public final void setLoadingVisible(boolean visible) {
            loadingView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        public BundledTitleUnit entry;

        /**
         * Notifies both the old and the new position, so each rebinds and onBindViewHolder redraws
         * its frame; passing -1 leaves no tile selected.
         */
        public final void applySelection(int position) {
            StickerLibraryAdapter.this.notifyItemChanged(selectedPosition);
            selectedPosition = position;
            StickerLibraryAdapter.this.notifyItemChanged(selectedPosition);
        }

        public void bind(BundledTitleUnit entry) {
            // A missing unit or template file name shows the spinner and keeps the previous entry;
            // click handlers then return early because the spinner is visible.
            boolean hide = entry == null || entry.getProject().getFileName() == null;
            setLoadingVisible(hide);
            if (hide) return;

            this.entry = entry;

            // Uses the same new flag that the tile click clears.
            newBadge.setVisibility(entry.isNew() ? View.VISIBLE : View.GONE);

            captionView.setText(entry.getProject().getAlias());

            Glide.with(itemView.getContext())
                .load(entry.getThumbUri())
                .placeholder(R.drawable.icon_editor_main_sticker)
                .fitCenter()
                .into(thumbnailView);
        }

        /**
         * Sets the item's selected state together with the frame's visibility.
         */
        public void setFrameVisible(boolean visible) {
            itemView.setSelected(visible);
            frameView.setVisibility(visible ? View.VISIBLE : View.GONE);
        }

        /**
         * Creates a holder. View type 0 is the download item, any other type a sticker item.
         */
        public StickerViewHolder(View itemView, StickerActionListener listener, int viewType) {
            super(itemView);
            // Looked up for both view types, because onViewAttachedToWindow and
            // onViewDetachedFromWindow set its selected state on every holder.
            captionView = itemView.findViewById(R.id.library_unit_caption);
            if (viewType != 0) {
                loadingView = itemView.findViewById(R.id.library_unit_loading);
                thumbnailView = itemView.findViewById(R.id.library_unit_thumbnail);
                frameView = itemView.findViewById(R.id.library_unit_frame);
                playView = itemView.findViewById(R.id.library_unit_play);
                addView = itemView.findViewById(R.id.library_unit_add);
                newBadge = itemView.findViewById(R.id.library_new);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Scrolling and selection happen even while the tile is loading; only the
                        // listener call and badge clearing are skipped.
                        scrollTarget.scrollToPosition(getAdapterPosition());
                        applySelection(getAdapterPosition());

                        if (isLoadingVisible()) return;

                        // Clear new flag
                        entry.setNew(false);
                        // Hides the badge at once instead of waiting for a rebind.
                        newBadge.setVisibility(View.GONE);

                        listener.onItemSelected();
                    }
                });

                addView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isLoadingVisible()) return;

                        // Adding a sticker clears the highlight before the listener runs.
                        applySelection(-1);
                        // Notify listener
                        listener.onAddTapped(entry);
                    }
                });

                playView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (isLoadingVisible()) return;

                        // Notify listener
                        listener.onPlayTapped(entry);
                    }
                });
            } else {
                ImageView image = itemView.findViewById(R.id.library_unit_thumbnail);
                // Stopping first makes start run the frame animation again even if it was already
                // running.
                if (image.getBackground() instanceof AnimationDrawable) {
                    AnimationDrawable anim = (AnimationDrawable) image.getBackground();
                    anim.stop();
                    anim.start();
                }

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The tile stays disabled until onBindViewHolder re-enables it, which
                        // blocks repeated download taps.
                        view.setEnabled(false);
                        listener.onDownloadTapped();
                    }
                });
            }
        }
    }

    @Override
    public void onViewDetachedFromWindow(StickerViewHolder holder) {
        super.onViewDetachedFromWindow(holder);

        // Captions are selected only while their holder is attached to the window.
        holder.captionView.setSelected(false);
    }

    @Override
    public void onViewAttachedToWindow(StickerViewHolder holder) {
        super.onViewAttachedToWindow(holder);

        holder.captionView.setSelected(true);
    }

    @Override
    public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Captures the recycler for scrollTarget.
        if (parent instanceof RecyclerView) this.recyclerView = (RecyclerView) parent;

        int layout = viewType == 0 ? R.layout.view_library_download_item : R.layout.view_library_item;
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new StickerViewHolder(view, listener, viewType);
    }

    /**
     * Scales the template height by the canvas ratio divided by the ratio the content is taken to
     * be made for. If getRatio returns 1.0, a 16:9 case scales by 1.0 / 1.778 ≈ 0.5625. Bundled:
     * on 1:1, ten listed ids scale as 16:9 and photoframe is left as is. Portrait non-9:16
     * canvases divide by 9/16, except the photoframe, which divides by 4/5. Downloaded: 1:1 scales
     * only titles in undownloadedStickers, and portrait scales only 9:16 or 4:5.
     */
    public final BundledTitleUnit createEntry(StickerEntry entry, boolean bundled) {
        // 1 = portrait, 0 = landscape
        int orientation = canvas.width < canvas.height ? 1 : 0;
        boolean is1x1 = canvas.matchesSize(1, 1);
        boolean is9x16 = canvas.matchesSize(9, 16);
        boolean is4x5 = canvas.matchesSize(4, 5);
        float aspectRatio = (float) canvas.getRatio();

        BundledTitleUnit unit;
        if (bundled) {
            // Bundled units point at the current canvas's ratio folder that extractRawResource
            // filled.
            String ratioDir = StorageDirs.getStickerDir(canvas);
            unit = new BundledTitleUnit(entry.name, entry.rawResId, ratioDir);
        } else {
            // Downloaded units use the folder that loadStickerList chose for this canvas.
            unit = new BundledTitleUnit(entry.name, entry.updatedAt, entry.filePath, entry.ready);
        }
        StickerTemplate template = unit.getProject();

        if (bundled) {
            if (is1x1) {
                switch (entry.rawResId) {
                    case R.raw.adventure_08:
                    case R.raw.adventure_12:
                    case R.raw.bam:
                    case R.raw.party:
                    case R.raw.idea:
                    case R.raw.amazed:
                    case R.raw.summer_03:
                    case R.raw.summer_05:
                    case R.raw.champagne:
                    case R.raw.love_09:
                        template.scaleHeight(aspectRatio / (16.f/9));
                        break;
                }
            } else if (orientation == 1) {
                if (is9x16) {
                    // For example, if getRatio returns 0.5625 for 9:16, the factor is 0.5625 /
                    // 0.5625 = 1, so the height is unchanged.
                    template.scaleHeight(aspectRatio / (9.f/16));
                } else {
                    float r;
                    switch (entry.rawResId) {
                        default:
                            r = 9.f/16;
                            break;
                        case R.raw.photoframe_05_9_16_v2:
                            r = 4.f/5;
                            break;
                    }
                    template.scaleHeight(aspectRatio / r);
                }
            } else {
                template.scaleHeight(aspectRatio / (16.f/9));
            }
        } else {
            if (is1x1) {
                if (undownloadedStickers.contains(entry.name)) {
                    template.scaleHeight(aspectRatio / (16.f/9));
                }
            } else if (orientation == 1) {
                if (is9x16 || is4x5) {
                    template.scaleHeight(aspectRatio / (9.f/16));
                }
            } else {
                template.scaleHeight(aspectRatio / (16.f/9));
            }
        }

        return unit;
    }

    private void buildEntries() {
        for (int i = 0; i < stickerItems.size(); i++) {
            StickerEntry se = stickerItems.get(i);
            // Extraction runs before the unit is built, so bundled files are on disk before the
            // tile appears.
            StickerEntry.extractForAllRatios(se.name);
            BundledTitleUnit unit = createEntry(se, se.bundled);

            final int index = i;
            // The runnables are posted in list order, so each insert lands at the end of entries
            // and the positions stay contiguous.
            ThreadUtils.runOnMainThread(() -> insertEntryOnUi(index, unit));
        }
    }

    /**
     * Load sticker items from database.
     */
    public final void loadStickerList() {
        List<ProjectRecord> records = DatabaseProvider.getSubItemDao().getItemsByType("Stickers");
        if (records != null) for (ProjectRecord record : records) {
            String refPath = record.getFolderPath();
            // Folder variants come from text replacement; for example ".../Stickers/abc" gives
            // ".../Stickers_ref/abc" and ".../Stickers_1x1_ref/abc".
            String sourcePath = refPath.replace("Stickers", "Stickers_ref");
            String ref1x1Path = refPath.replace("Stickers", "Stickers_1x1_ref");

            File refFolder, sourceFolder, ref1x1Folder;

            // On 1:1 the 1x1 reference folder is preferred, portrait uses the _ref folder as its
            // reference, and landscape uses the record path itself.
            if (canvas.matchesSize(1, 1)) {
                refFolder = new File(ref1x1Path);
                sourceFolder = new File(refPath);
                ref1x1Folder = new File(sourcePath);
                if (!refFolder.exists()) {
                    // Fall back to the default folders if no 1:1 folder exists
                    refFolder = new File(refPath);
                    sourceFolder = new File(sourcePath);
                    ref1x1Folder = new File(ref1x1Path);
                    // Remember it for scaling in createEntry
                    undownloadedStickers.add(record.getTitle());
                }
            } else {
                if (canvas.width < canvas.height) {
                    // Portrait canvas
                    refFolder = new File(sourcePath);
                    sourceFolder = new File(refPath);
                    ref1x1Folder = new File(ref1x1Path);
                } else {
                    // Landscape canvas
                    refFolder = new File(refPath);
                    sourceFolder = new File(sourcePath);
                    ref1x1Folder = new File(ref1x1Path);
                }
            }

            // A missing reference or source folder deletes the database record and all three
            // folders, and the record is skipped.
            if (!refFolder.exists() || !sourceFolder.exists()) {
                // Remove records whose folders are missing
                DatabaseProvider.getSubItemDao().deleteItem(record.getTemplateId());
                FileUtils.deleteSafely(refFolder);
                FileUtils.deleteSafely(sourceFolder);
                FileUtils.deleteSafely(ref1x1Folder);
                continue;
            }

            // A missing reference file only skips the record for this load; nothing is deleted.
            if (WebStoreHelper.isMissingRefFile(refPath)) {
                logInfoFormatted("Omit add %s", refPath);
                continue;
            }

            String name = record.getTitle();
            // getTemplateId must be numeric, because parseLong throws NumberFormatException
            // otherwise and ends the load.
            StickerEntry entry = new StickerEntry(name, -1, Long.parseLong(record.getTemplateId()), refFolder.getAbsolutePath(), record.isNew(), false);
            stickerItems.add(entry);
        }
    }

    public void selectByName(String name) {
        int position = indexOfName(name);
        // A name not yet inserted is remembered, so insertEntryOnUi can scroll to it once it
        // arrives; a name already found scrolls at once and selectedName is not changed.
        if (position == -1) {
            selectedName = name;
        } else {
            scrollTarget.scrollToPosition(position);
        }
    }

    /**
     * Returns item count. The first item is 'download' item in front.
     * @return total number of items
     */
    @Override
    public int getItemCount() {
        // With no stickers loaded, the count is 1, for the download tile alone.
        return entries.size() + 1/*download item*/;
    }

    public void setListener(StickerActionListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? 0/*download*/ : 1;
    }

    @Override
    public void onBindViewHolder(StickerViewHolder holder, int position) {
        if (holder.getItemViewType() == 1) {
            // Subtracts the download tile to get the list index.
            BundledTitleUnit entry = entries.get(position - 1);
            holder.bind(entry);
            holder.setFrameVisible(position == selectedPosition);
        } else if (holder.getItemViewType() == 0) {
            // Re-enables the download tile that its click handler disabled.
            holder.itemView.setEnabled(true);
        }
    }

    public final void insertEntryOnUi(int position, BundledTitleUnit entry) {
        entries.add(position, entry);
        // Offsets by one because the download tile comes first.
        notifyItemInserted(position + 1);

        File path = new File(entry.getProject().getDirPath());
        // Get folder name
        String folderName = path.getName();
        // The template folder's name is compared with the name requested earlier through
        // selectByName.
        if (folderName.equals(selectedName)) scrollTarget.scrollToPosition(position + 1);
    }

    public final int indexOfName(String selected) {
        for (int i = 0; i < entries.size(); i++) {
            BundledTitleUnit entry = entries.get(i);
            File path = new File(entry.getProject().getDirPath());
            // Get folder name
            String folderName = path.getName();

            // Returns an adapter position, not a list index; the result is -1 when no folder name
            // matches.
            if (folderName.equals(selected)) return i + 1;
        }
        return -1;
    }

    public final void reload() {
        // Clears both lists first, so the database records and defaults are added to empty lists.
        stickerItems.clear();
        undownloadedStickers.clear();
        loadStickerList();

        // Merge default stickers
        List<StickerEntry> defaults = StickerEntry.defaultsFor(canvas);
        stickerItems.addAll(defaults);
    }

    public final void startLoading() {
        // Runs buildEntries on the shared cached executor; the UI updates come back through
        // runOnMainThread.
        ThreadUtils.cachedExecutor.submit(this::buildEntries);
    }

    /**
     * Each Logger2 method delegates to Logs and passes this adapter as the source of the message.
     */
    @Override
    public String formatWithTime(String message, long time) {
        return Logs.formatWithTime(this, message, time);
    }

    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void logErrorFormatted(String message, Object... args) {
        Logs.logErrorFormatted(this, message, args);
    }

    @Override
    public void logError(String message) {
        Logs.logError(this, message);
    }

    @Override
    public String getLogTag() {
        return Logs.getLogTag(this);
    }

    @Override
    public void logDebug(String message) {
        Logs.logDebug(this, message);
    }

    @Override
    public void logWarnWithCause(String message, Throwable cause) {
        Logs.logWarnWithCause(this, message, cause);
    }

    @Override
    public void logInfoFormatted(String message, Object... args) {
        Logs.logInfoFormatted(this, message, args);
    }

    @Override
    public String formatMessage(String message, Object... args) {
        return Logs.formatMessage(this, message, args);
    }

    @Override
    public void logDebugFormatted(String message, Object... args) {
        Logs.logDebugFormatted(this, message, args);
    }

    @Override
    public void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarnFormatted(String message, Object... args) {
        Logs.logWarnFormatted(this, message, args);
    }

    @Override
    public void logErrorWithCause(String message, Throwable cause) {
        Logs.logErrorWithCause(this, message, cause);
    }

    @Override
    public String formatWithDate(String message, Date date) {
        return Logs.formatWithDate(this, message, date);
    }
}
