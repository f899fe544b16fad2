/*
 * Backs a selectable grid of stock video or image search results: it runs paged keyword searches,
 * fills the item list from each result page, and downloads a chosen clip's file to local content
 * storage, showing progress in its cell. startSearch clears the list and fetches page 1 of a
 * primary series, whose callback queues pages 2 to 6; search starts a secondary series whose cache
 * keys carry a version suffix; loadMoreIfNeeded then fetches three more pages at a time as binding
 * nears the end of the list. Every page goes through loadOrExecute, which answers from a file
 * cache when the key is present and otherwise runs the request on searchExecutor. A download first
 * runs a request that resolves the file URL, then a DownloadTask on downloadExecutor.
 * activeSearches and activeDownloads, keyed by clip id, are what cancelDownload and cell binding
 * consult, and the TargetHolder's enabled flag marks a download in flight.
 */
package app.content.files;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import app.cache.file.FileCache;
import app.api.model.MediaDetails;
import app.api.model.SearchResult;
import app.api.model.VideoClip;
import app.api.request.ClientCredentialsTask;
import app.api.request.PostRequest;
import app.api.request.SearchRequest;
import app.api.request.image.ImageDownload;
import app.api.request.image.ImageSearch;
import app.api.request.video.VideoDownload;
import app.api.request.video.VideoSearch;
import app.core.TimeFormat;
import app.download2.DownloadTask;
import app.remoteconfig.RemoteConfig;
import app.remoteconfig.RemoteConfigKey;
import app.audio.recorder.FileUtils;
import app.audio.recorder.StringUtils;
import app.audio.recorder.TargetHolder;
import app.audio.recorder.Toaster;
import d.e.a.function.Callback;
import d.e.a.logging.Logger2;
import app.recycler.SelectableListAdapter;
import app.image.ThreadUtils;
import app.image.ViewHost;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Items are TargetHolder wrappers whose target is a VideoClip; the holder's enabled flag and
 * priority are reused here as the download-in-flight marker and the download percent.
 */
public class ShutterVideoAdapter extends SelectableListAdapter<TargetHolder, ShutterVideoAdapter.ShutterViewHolder, ShutterVideoAdapter.ShutterItemListener> implements Logger2, ViewHost {

    /**
     * Receives the load-begin, load-aborted and result-count notices; every call site checks it
     * for null, so leaving it unset is allowed.
     */
    public ShutterListener loadListener;

    /**
     * Most recent first-page result of either series; loadMoreIfNeeded does nothing while it is
     * null, and reportCount reads its count.
     */
    public SearchResult result;

    public Activity activity;
    public ViewGroup rootView;
    /**
     * Every search page runs here; once it is shut down, search and the page loops report
     * onLoadAborted instead of requesting, and only startSearch replaces it.
     */
    public ExecutorService searchExecutor = ThreadUtils.newBoundedPool(1);
    /**
     * Runs both the URL-resolving requests and the DownloadTasks; downloadVideo recreates it if it
     * has been shut down.
     */
    public ExecutorService downloadExecutor = Executors.newCachedThreadPool();
    /**
     * Created by initCache for the current media type; it is read for every page key, but within
     * this class it is written only when the query is empty.
     */
    public FileCache<SearchResult> cache;
    /**
     * Page caps for the two series: the result count divided by 100 results a page, rounded up and
     * capped at 50.
     */
    public int primaryMaxPage = 0;
    public int secondaryMaxPage = 0;
    /**
     * Highest page already requested in the primary series; loadPrimaryRange sets it to the range
     * end before issuing the requests.
     */
    public int primaryPage = 0;
    public String query = "";
    public int mediaType;
    /**
     * Clip id to the running DownloadTask's state; an entry means a download is pending, which
     * hides the corner button and makes applyState leave the cell alone.
     */
    public final Map<String, DownloadState> activeDownloads = Collections.synchronizedMap(new HashMap<>());
    /**
     * Clip id to the request that is still resolving the file URL, so cancelDownload can cancel it
     * before the file transfer starts.
     */
    public final Map<String, PostRequest> activeSearches = Collections.synchronizedMap(new HashMap<>());

    public boolean reloadPending = false;
    public boolean detached = false;

    public int secondaryPage = 0;
    /**
     * Added to every count that reportOffsetCount passes on; nothing in this class changes it from
     * 0.
     */
    public int indexOffset = 0;

    public final boolean allowTryBeforeBuy = RemoteConfig.getBoolean(RemoteConfigKey.ALLOW_TRY_BEFORE_BUY);

    public boolean cropThumbnails = false;
    public String filterText = "";

    /**
     * Gate for loadMoreIfNeeded: cleared when a range of pages is requested, and set again by the
     * callback of that range's last page, whether or not that page brought data.
     */
    public boolean loadMoreAllowed = true;

    public int lastPosition = RecyclerView.NO_POSITION;

    public int selectedPosition = -1;

    public long durationLimit = 250 * 2000L;

    public boolean locked = false;

    /**
     * initAdapterState runs while mediaType is still 0, so the first cache is the video one until
     * setMediaType rebuilds it.
     */
    public ShutterVideoAdapter(Activity activity) {
        this.activity = activity;
        initAdapterState();
        setSelectable(true);
    }

    /**
     * A tap on a downloaded item reports it as opened through the listener, and the item is
     * selected either way.
     */
    @Override
    public void onItemClicked(TargetHolder targetHolder, ShutterViewHolder holder) {
        // A locked list (no stock access) only asks for the purchase.
        if (locked) {
            if (listener != null) {
                listener.onLockedItemClick();
            }
            return;
        }
        int pos = holder.getAdapterPosition();
        if (ContentFiles.INSTANCE.getContentFile(targetHolder.getTarget()).exists()) {
            if (listener != null) {
                listener.onItemOpened(targetHolder, holder, pos);
            }
        }
        // Re-tapping an already selected item keeps the other selections; otherwise only this item
        // ends up selected.
        if (!isSelected(pos)) {
            clearSelections();
        }
        setItemSelected(pos, true);
    }

    @Override
    public void onItemLongClicked(TargetHolder targetHolder, ShutterViewHolder holder) {
        if (listener != null) {
            int position = holder.getAdapterPosition();
            listener.onItemLongPressed(targetHolder, holder, position);
        }
    }

    private void onItemSelectClick(TargetHolder targetHolder, ShutterViewHolder holder, View view) {
        if (listener != null) {
            listener.onItemSelected(targetHolder, holder);
        }
    }

    private void cancelItemClick(TargetHolder targetHolder, VideoClip clip, int position, View view) {
        cancelDownload(targetHolder, clip, position);
    }

    private void downloadItemClick(ShutterViewHolder holder, TargetHolder targetHolder, VideoClip clip, int position, View view) {
        downloadItem(holder, targetHolder, clip, position);
    }

    /**
     * The corner button retries a download: it hides itself first, then takes the same path as the
     * download icon.
     */
    private void retryDownloadClick(final ShutterViewHolder holder, final TargetHolder targetHolder, final VideoClip clip, final int position, View view) {
        holder.leftTopView.setVisibility(View.GONE);
        downloadItem(holder, targetHolder, clip, position);
    }

    /**
     * mediaType 0 is video and 1 is image; any other value counts as neither here, and
     * createSearchRequest and the clip lists then take the image side.
     */
    public final boolean isVideoMode() {
        return mediaType == 0;
    }

    /**
     * Starts the secondary page series for q: page 1 under a versioned cache key, then its
     * callback queues pages 2 up to min(page count, 6). Unlike startSearch, it neither clears the
     * list nor recreates the executor. Its callback appends every clip of the page without the HD
     * filter and without a refresh of its own.
     */
    public void search(String q) {
        final String safeQuery = q.trim();
        query = safeQuery;

        final String cacheKey = buildVersionedKey(safeQuery, 1);
        Callback<SearchResult> cb = new Callback<SearchResult>() {
            @Override
            public void onResult(SearchResult data) {
                result = data;
                // A shut-down executor means loading was stopped meanwhile, so the page is dropped
                // after being stored in result.
                if (searchExecutor.isShutdown()) {
                    abortLoad();
                    return;
                }
                if (result == null) {
                    return;
                }
                List<? extends VideoClip> clips = isVideoMode()
                        ? data.getVideos()
                        : data.getImages();
                for (VideoClip c : clips) {
                    TargetHolder holder = new TargetHolder();
                    holder.setTarget(c);
                    items.add(holder);
                }
                reportOffsetCount();
                final int resultCount = result.getResultCount();
                // Worked example: 730 results give ceil(7.3) = 8 pages, so secondaryMaxPage is 8
                // and pages 2 to 6 are queued; 130 results give 2 pages, and only page 2 follows.
                final int maxPage = (int) Math.ceil(resultCount * 1f / 100);
                secondaryMaxPage = Math.min(maxPage, 50);
                int nextMaxPage = Math.min(maxPage, 6);
                loadSecondaryRange(safeQuery, 2, nextMaxPage);
            }
        };
        notifyLoadBegin();
        SearchRequest request = createSearchRequest()
                .withPhrase(safeQuery)
                .withPage(1)
                .withCallback(cb);
        if (searchExecutor.isShutdown()) {
            abortLoad();
        } else {
            // Pages up to 6 count as requested in loadMoreIfNeeded until the callback's
            // loadSecondaryRange sets the real range end.
            secondaryPage = 6;
            loadOrExecute(request, cacheKey);
        }
    }

    /**
     * Starts a new search: recreates a shut-down executor, clears the list and loads page 1 of the
     * primary series. On a cache hit, the callback runs at once inside loadOrExecute, on the
     * calling thread.
     */
    public void startSearch(String q) {
        if (searchExecutor.isShutdown()) {
            searchExecutor = ThreadUtils.newBoundedPool(1);
        }
        final String safeQuery = q.trim();
        query = safeQuery;

        final String cacheKey = buildQueryKey(safeQuery, 1);
        // Submitted before the page-1 request on the same executor, so it is queued ahead of it.
        new ClientCredentialsTask().executeOnExecutor(searchExecutor);
        SearchRequest request = createSearchRequest()
                .withPhrase(safeQuery)
                .withPage(1)
                .withCallback(new Callback<SearchResult>() {
                    @Override
                    public void onResult(SearchResult data) {
                        result = data;
                        // Cleared again on arrival, so the list holds only this page's clips
                        // before later pages append to it.
                        items.clear();
                        if (searchExecutor.isShutdown()) {
                            abortLoad();
                        } else {
                            reportCount();
                        }
                        if (result == null) {
                            return;
                        }
                        String message = formatLog("%s for q = /%s/", result.getResultCount(), query);
                        logInfo(message);
                        // Only results for an empty query are written to the cache, so page 1 of a
                        // non-empty query is requested from the network unless its key already
                        // holds an entry.
                        if (isBlank(safeQuery)) {
                            cache.put(cacheKey, result);
                        }
                        List<? extends VideoClip> clips = isVideoMode()
                                ? data.getVideos()
                                : data.getImages();
                        for (VideoClip c : clips) {
                            // clips without a full HD H.264 variant are skipped
                            if (c.hasClipLength() && !hasHd1080Variant(c)) {
                                continue;
                            }
                            TargetHolder holder = new TargetHolder();
                            holder.setTarget(c);
                            items.add(holder);
                        }
                        // While detached is set, the callback stops here: no refresh, no
                        // onItemsLoaded and no further pages. onDetachedFromRecyclerView sets
                        // it, and onAttachedToRecyclerView clears it.
                        if (detached) {
                            return;
                        }
                        // Until a RecyclerView parent has been seen, the refresh runs directly;
                        // after that it is posted through rootView so it runs after this callback
                        // returns.
                        if (rootView == null) {
                            notifyDataSetChanged();
                        } else {
                            rootView.post(this::onRefresh);
                        }
                        if (listener != null) {
                            listener.onItemsLoaded(items);
                        }
                        if (detached) {
                            return;
                        }
                        // Worked example: 450 results give ceil(4.5) = 5 pages, so primaryMaxPage
                        // is 5 and pages 2 to 5 are queued; because 5 is at most 6, the secondary
                        // series also starts through search. With one page or none, nothing more
                        // is loaded.
                        final int maxPage = (int) Math.ceil(result.getResultCount() * 1f / 100);
                        primaryMaxPage = Math.min(maxPage, 50);
                        if (primaryMaxPage > 1) {
                            int nextMaxPage = Math.min(maxPage, 6);
                            loadPrimaryRange(safeQuery, 2, nextMaxPage);
                            if (primaryMaxPage <= 6) {
                                search(safeQuery);
                            }
                        }
                    }

                    private void onRefresh() {
                        notifyDataSetChanged();
                    }
                });
        // Cleared before the request as well, so the list is empty while page 1 is in flight.
        items.clear();
        notifyLoadBegin();
        if (searchExecutor.isShutdown()) {
            abortLoad();
        } else {
            // Pages up to 6 count as requested until the callback's loadPrimaryRange sets the real
            // range end.
            primaryPage = 6;
            loadOrExecute(request, cacheKey);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // Stops the search callbacks from refreshing the grid or loading further pages while no
        // RecyclerView holds this adapter.
        detached = true;
        clearSelections();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        detached = false;
    }

    @Override
    public void onBindViewHolder(ShutterViewHolder holder, int position) {
        super.onBindViewHolder(holder, position);
        // Runs before the cell is filled, so binding near the end of the list starts the next
        // pages.
        loadMoreIfNeeded(position);
        TargetHolder targetHolder = getItem(position);
        holder.setAsset(targetHolder);
        bindItem(holder, position);
    }

    /**
     * Fetches up to three more pages once binding reaches seven eighths of the list: the primary
     * series first, and the secondary one only after the primary has reached its cap. Worked
     * example: with 200 items the trigger is position 175, and with primaryPage 6 and
     * primaryMaxPage 20, pages 7 to 9 are requested.
     */
    public final void loadMoreIfNeeded(int position) {
        if (result != null) {
            final int primaryMax = primaryMaxPage;
            final int secondaryMax = secondaryMaxPage;
            final int triggerPosition = Math.round(getItemCount() * 1f * 7f / 8f);
            if (primaryPage < primaryMax && position >= triggerPosition && loadMoreAllowed) {
                loadMoreAllowed = false;
                final int page = primaryPage + 1;
                final int toPage = primaryPage + 3;
                final int lastPage = Math.min(toPage, primaryMax);
                loadPrimaryRange(query, page, lastPage);
            } else if (secondaryPage < secondaryMax && position >= triggerPosition && loadMoreAllowed) {
                loadMoreAllowed = false;
                final int page = secondaryPage + 1;
                final int toPage = secondaryPage + 3;
                final int lastPage = Math.min(toPage, secondaryMax);
                loadSecondaryRange(query, page, lastPage);
            }
        }
    }

    public void setReloadPending(boolean reloadPending) {
        this.reloadPending = reloadPending;
    }

    /**
     * Requests pages page through toPage of the primary series, each under its own cache key. Only
     * the last page is flagged, so that its callback reopens loadMoreIfNeeded. While the executor
     * is shut down, each page reports onLoadAborted instead.
     */
    public final void loadPrimaryRange(String q, int page, int toPage) {
        primaryPage = toPage;
        int p = page;
        while (p <= toPage) {
            if (searchExecutor.isShutdown()) {
                abortLoad();
            } else {
                boolean lastItem = p == toPage;
                SearchRequest req = createRequest(q, p, lastItem, false);
                notifyLoadBegin();
                final String cacheKey = buildQueryKey(q, p);
                loadOrExecute(req, cacheKey);
            }
            p++;
        }
    }

    /**
     * Same loop for the secondary series: its requests use the versioned cache key and are marked
     * as secondary, so their callbacks cache under that key.
     */
    public final void loadSecondaryRange(String q, int page, int toPage) {
        secondaryPage = toPage;
        int p = page;
        while (p <= toPage) {
            if (searchExecutor.isShutdown()) {
                abortLoad();
            } else {
                boolean lastItem = p == toPage;
                SearchRequest req = createRequest(q, p, lastItem, true);
                notifyLoadBegin();
                final String cacheKey = buildVersionedKey(q, p);
                loadOrExecute(req, cacheKey);
            }
            p++;
        }
    }

    /**
     * Passes -1 when there is no result, 0 when the result holds neither an image nor a video
     * list, and the total result count otherwise.
     */
    public final void reportCount() {
        int res;
        if (result == null) {
            res = -1;
        } else {
            boolean canShowCount = result.getImages() != null || result.getVideos() != null;
            res = canShowCount ? result.getResultCount() : 0;
        }
        if (loadListener != null) {
            loadListener.onCountChanged(res);
        }
    }

    /**
     * Like reportCount, but a result with neither list gives -1 instead of 0, and indexOffset is
     * added to every value, including the -1 for no result.
     */
    public final void reportOffsetCount() {
        int res;
        if (result == null) {
            res = -1;
        } else {
            boolean canShowCount = result.getImages() != null || result.getVideos() != null;
            res = canShowCount ? result.getResultCount() : -1;
        }
        if (loadListener != null) {
            loadListener.onCountChanged(res + indexOffset);
        }
    }

    public final void notifyLoadBegin() {
        if (loadListener != null) {
            loadListener.onLoadBegin();
        }
    }

    public final void abortLoad() {
        if (loadListener != null) {
            loadListener.onLoadAborted();
        }
    }

    /**
     * When the key has a cache entry, the request's callback runs at once on the calling thread
     * with the cached page; otherwise the request runs on searchExecutor and its callback receives
     * the fetched page.
     */
    public final void loadOrExecute(SearchRequest request, final String cacheKey) {
        SearchResult cached = cache.get(cacheKey);
        if (cached != null) {
            Callback<SearchResult> callback = request.getCallback();
            if (callback != null) {
                callback.onResult(cached);
            }
        } else {
            request.executeOnExecutor(searchExecutor);
        }
    }

    @Override
    public ShutterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The first parent seen is kept as rootView, which later posts refreshes and anchors the
        // snackbars.
        if (rootView == null) {
            rootView = parent;
        }
        int layout = R.layout.grid_shutter_video_item;
        View view = inflateView(parent, layout);
        return new ShutterViewHolder(view);
    }

    /**
     * Fills one cell from its clip: thumbnail, duration, ratio icon, download state, and click
     * handlers that capture this clip and position.
     */
    public final void bindItem(ShutterViewHolder holder, int position) {
        final TargetHolder targetHolder = getItem(position);
        final VideoClip clip = targetHolder.getTarget();
        final boolean selected = isSelected(position);
        final File file = ContentFiles.INSTANCE.getContentFile(clip);

        loadThumbnail(clip, holder.thumbView);
        if (listener != null) {
            listener.onItemBound(targetHolder);
        }

        holder.durationText.setVisibility(isImageMode() ? View.GONE : View.VISIBLE);
        // The duration is passed in whole seconds; for example, 65400 ms becomes 65.
        holder.durationText.setText(StringUtils.formatDuration(clip.getDurationMillis() / 1000));
        // An aspect ratio above 1 gets the wide icon, below 1 the tall one, and exactly 1 the
        // square one.
        holder.ratioIcon.setImageResource(getRatioIcon(clip));
        holder.borderView.setVisibility(file.exists() ? View.VISIBLE : View.INVISIBLE);

        // The corner download button shows only for a clip that is neither on disk nor in
        // activeDownloads.
        holder.leftTopView.setVisibility((file.exists() || hasPendingDownload(clip)) ? View.INVISIBLE : View.VISIBLE);

        // getEnabled is a nullable Boolean here; null is treated like false, hiding the check and
        // mask and unselecting the border.
        if (clip.getEnabled() != null) {
            holder.checkView.setVisibility(clip.getEnabled() ? View.VISIBLE : View.GONE);
            holder.maskView.setVisibility(clip.getEnabled() ? View.VISIBLE : View.GONE);
            holder.borderView.setSelected(clip.getEnabled());
        } else {
            holder.checkView.setVisibility(View.GONE);
            holder.maskView.setVisibility(View.GONE);
            holder.borderView.setSelected(false);
        }

        holder.checkView.setOnClickListener(v -> onItemSelectClick(targetHolder, holder, v));

        holder.applyState(selected, file.exists());
        holder.cancelView.setOnClickListener(v -> cancelItemClick(targetHolder, clip, position, v));
        holder.downloadView.setOnClickListener(v -> downloadItemClick(holder, targetHolder, clip, position, v));
        holder.leftTopView.setOnClickListener(v -> retryDownloadClick(holder, targetHolder, clip, position, v));
    }

    /**
     * Replaces the item list with an empty synchronized list, so each single add, clear or read
     * from request callbacks and binding is serialized. It then calls createNoMediaFiles and
     * builds a cache for the current mediaType.
     */
    public final void initAdapterState() {
        List<TargetHolder> clips = Collections.synchronizedList(new ArrayList<>());
        setItems(clips);

        ContentFiles.INSTANCE.createNoMediaFiles();
        initCache();
    }

    /**
     * Loads the thumbnail with Glide, using the clip's file name as the URL. A plain load is used
     * unless the clip length is empty and cropThumbnails is set; only then does the listener place
     * the image with its own matrix.
     */
    public final void loadThumbnail(VideoClip clip, final ImageView imageView) {
        final String url = clip.getFileName();
        boolean crop = !clip.isClipLengthEmpty() || !cropThumbnails;
        if (crop) {
            ((RequestBuilder) Glide.with(imageView.getContext()).load(url).placeholder(getPlaceholderId()))
                    .into(imageView);
        } else {
            // Center-crop applies while the placeholder shows; onResourceReady switches to a
            // matrix once the drawable is ready.
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            ((RequestBuilder<Drawable>) Glide.with(imageView.getContext()).load(url).placeholder(getPlaceholderId()))
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            if (e != null) {
                                e.printStackTrace();
                            }
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(final Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Content size of the view; it is 0 before layout, and returning false
                            // then lets Glide set the drawable its usual way.
                            int w = imageView.getWidth() - imageView.getPaddingLeft() - imageView.getPaddingRight();
                            int h = imageView.getHeight() - imageView.getPaddingTop() - imageView.getPaddingBottom();
                            if (w <= 0 || h <= 0) {
                                return false;
                            }
                            float viewRatio = ratio(w, h);
                            int iw = resource.getIntrinsicWidth();
                            int ih = resource.getIntrinsicHeight();
                            float bitmapRatio = ratio(iw, ih);
                            // Worked example: a 200 by 100 view and a 400 by 300 drawable give
                            // scale 0.5 and dy = (100 - 150) / 2 = -25, then the extra factor 300
                            // / 260, about 1.15.
                            Matrix matrix = centerCropMatrix(w, h, iw, ih);
                            // zoom in so that 40 px of the drawable's height fall outside the view
                            float scaledHeight = ih * 1.0f;
                            float scale = scaledHeight / (ih - 40);
                            // postScale has no pivot, so the extra zoom is about the view's
                            // top-left corner and also scales the centering offset.
                            matrix.postScale(scale, scale);
                            imageView.setScaleType(ImageView.ScaleType.MATRIX);
                            imageView.setImageMatrix(matrix);
                            imageView.setImageDrawable(resource);
                            return true;
                        }

                        private float ratio(int width, int height) {
                            return width * 1.0f / height;
                        }

                        // Fits the drawable so it covers the view: a drawable relatively wider
                        // than the view is scaled to the view height and shifted left by half the
                        // excess width; otherwise it is scaled to the width and shifted up.
                        private Matrix centerCropMatrix(int viewW, int viewH, int drawableW, int drawableH) {
                            float scale, dx = 0, dy = 0;

                            // Compares the two aspect ratios by cross-multiplying, so no division
                            // is needed.
                            if (drawableW * viewH > viewW * drawableH) {
                                scale = (float) viewH / (float) drawableH;
                                float scaledImageWidth = drawableW * scale;
                                dx = (viewW - scaledImageWidth) * 0.5f;
                            } else {
                                scale = (float) viewW / (float) drawableW;
                                float scaledImageHeight = drawableH * scale;
                                dy = (viewH - scaledImageHeight) * 0.5f;
                            }
                            Matrix matrix = new Matrix();
                            matrix.setScale(scale, scale);
                            // Offsets are rounded to whole pixels.
                            matrix.postTranslate(Math.round(dx), Math.round(dy));
                            return matrix;
                        }
                    }).into(imageView);
        }
    }

    /**
     * Starts a download for one cell in two steps: a request that resolves the file URL, then
     * downloadVideo with that URL. It does nothing without network capability, while the holder's
     * enabled flag shows a download in flight, or for a clip without an id.
     */
    public final void downloadItem(final ShutterViewHolder holder, final TargetHolder targetHolder, final VideoClip clip, final int position) {
        // A locked list (no stock access) downloads nothing: its download icons ask for the
        // purchase, as a tap on the item does.
        if (locked) {
            if (listener != null) {
                listener.onLockedItemClick();
            }
            return;
        }
        if (!App.hasInternetCapability()) {
            Toaster.showSnackbar(rootView, R.string.network_not_available);
            return;
        }
        // enabled is set once the request starts and cleared on failure, cancel or completion, so
        // a second tap during a download is ignored.
        if (targetHolder.isEnabled()) {
            return;
        }
        final String id = clip.getId();
        if (id == null) {
            return;
        }

        PostRequest request;
        // Clips with a length are fetched as videos in HD quality; the others are fetched as
        // images at the height listed for the medium size.
        if (clip.hasClipLength()) {
            VideoClip.Quality quality = VideoClip.Quality.HD;
            request = new VideoDownload().withSize(quality).withVideoId(id);
        } else {
            VideoClip.Size size = VideoClip.Size.MEDIUM;
            int h = clip.findDownloadSize(size);
            request = new ImageDownload().withHeight(h).withImageId(id);
        }
        // The cell shows an indeterminate bar with no cancel button until the transfer's onStart.
        holder.progressBar.setIndeterminate(true);
        holder.cancelView.setVisibility(View.INVISIBLE);
        holder.downloadContainer.setVisibility(View.VISIBLE);
        holder.downloadingLayout.setVisibility(View.VISIBLE);
        holder.downloadView.setVisibility(View.GONE);
        holder.downloadText.setVisibility(View.GONE);
        if (request != null) {
            request.withCallback(new Callback<String>() {
                @Override
                public void onResult(String data) {
                    // A null URL and an empty URL both end the attempt: the holder is reset, the
                    // cell redrawn, and a server-unavailable snackbar shown.
                    if (data == null) {
                        activeDownloads.remove(clip.getId());
                        targetHolder.setEnabled(false);
                        notifyItemRangeChanged(position, 1);
                        Toaster.showSnackbar(rootView, R.string.network_server_not_available);
                    } else if (data.isEmpty()) {
                        activeDownloads.remove(clip.getId());
                        targetHolder.setEnabled(false);
                        notifyItemRangeChanged(position, 1);
                        Toaster.showSnackbar(rootView, R.string.network_server_not_available);
                    }
                    // The resolving request is done either way, so it leaves activeSearches before
                    // any transfer starts.
                    activeSearches.remove(clip.getId());
                    if (data == null || data.isEmpty()) {
                        return;
                    }
                    downloadVideo(holder, targetHolder, clip, position, data);
                }
            });
            request.executeOnExecutor(downloadExecutor);
            // Registered after execution starts; the holder is then flagged as busy with progress
            // 0.
            activeSearches.put(clip.getId(), request);
            targetHolder.setEnabled(true);
            targetHolder.setPriority(0);
        }
    }

    /**
     * Transfers the resolved URL to the clip's content file with a DownloadTask. The listener
     * keeps the cell and the maps in step: onStart shows a determinate bar and the cancel button,
     * and onProgress and onComplete go through updateProgress and completeDownload. onError and
     * cancel delete the destination file.
     */
    public final void downloadVideo(final ShutterViewHolder holder, final TargetHolder targetHolder,
                                    final VideoClip clip, final int position, String url) {
        final File destination = ContentFiles.INSTANCE.getContentFile(clip);

        // A malformed URL string makes URI.create throw before any state is registered.
        final URI source = URI.create(url);

        // Shared by the listener and activeDownloads: it holds the task for cancelling and the
        // last percent.
        final DownloadState state = new DownloadState();
        DownloadTask.DownloadListener listener = new DownloadTask.DownloadListener() {

            @Override
            public void onStart() {
                // View changes go through App.runOnUiThread, as in every listener callback here
                // that touches views.
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.progressBar.setIndeterminate(false);
                        holder.cancelView.setVisibility(View.VISIBLE);
                        holder.progressBar.setProgress(0);
                        holder.downloadingProgressLayout.setVisibility(View.GONE);
                        holder.downloadingLayout.setVisibility(View.VISIBLE);
                        holder.downloadView.setVisibility(View.GONE);
                        holder.downloadText.setVisibility(View.GONE);
                    }
                });
            }

            @Override
            public void onError(Exception e) {
                // On error, the destination file is removed and both maps and the holder are
                // reset, so the cell offers a fresh download.
                FileUtils.deleteRecursively(destination);
                activeDownloads.remove(clip.getId());
                activeSearches.remove(clip.getId());
                targetHolder.setEnabled(false);
                targetHolder.setPriority(0);
                App.runOnUiThread(() -> {
                    holder.progressBar.setProgress(0);
                    holder.downloadingLayout.setVisibility(View.GONE);
                    holder.downloadView.setVisibility(View.VISIBLE);
                    holder.downloadText.setVisibility(View.VISIBLE);
                    notifyItemChanged(position, 1);
                });
            }

            @Override
            public void cancel() {
                FileUtils.deleteRecursively(destination);
            }

            @Override
            public void onFinish() {
                // Existence is read before the UI step, and it decides whether the download icons
                // come back.
                boolean contentExists = ContentFiles.INSTANCE.getContentFile(clip).exists();
                activeDownloads.remove(clip.getId());
                App.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        holder.downloadView.setEnabled(true);
                        int pos = holder.getAdapterPosition();
                        // A selected cell is deselected once its download finishes, using the
                        // holder's current position rather than the bound one.
                        if (isSelected(pos)) {
                            holder.applyState(false, contentExists);
                            setItemSelected(pos, false);
                        }
                        holder.downloadingLayout.setVisibility(View.GONE);
                        holder.downloadView.setVisibility(contentExists ? View.GONE : View.VISIBLE);
                        holder.downloadText.setVisibility(contentExists ? View.GONE : View.VISIBLE);
                        notifyItemChanged(pos);
                    }
                });

            }

            @Override
            public void onProgress(final long current, final long total) {
                App.runOnUiThread(() -> updateProgress(targetHolder, clip, current, total, state, holder, position));
            }

            @Override
            public void onComplete(final File file) {
                App.runOnUiThread(() -> completeDownload(state, targetHolder, file, position));
            }
        };
        DownloadTask task = new DownloadTask(source, destination, listener);
        state.task = task;
        // Registered before submission, so a rebind during the transfer sees the clip as pending.
        activeDownloads.put(clip.getId(), state);
        state.progress = 0;
        if (downloadExecutor.isShutdown()) {
            downloadExecutor = Executors.newCachedThreadPool();
        }
        downloadExecutor.submit(task);
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so ids name slots rather than particular clips.
        return position;
    }

    @Override
    public Activity getActivity() {
        return null;
    }

    public void setLoadListener(ShutterListener loadListener) {
        this.loadListener = loadListener;
    }

    /**
     * Rebuilds the list and the cache, because the cache folder depends on mediaType.
     */
    public void setMediaType(int mediaType) {
        this.mediaType = mediaType;
        initAdapterState();
    }

    public final SearchRequest createSearchRequest() {
        return isVideoMode() ? new VideoSearch() : new ImageSearch();
    }

    /**
     * Builds one page request for either series. Its callback appends the page only while q is
     * still the current query, caches empty-query pages under the series' key, and refreshes the
     * grid unless detached. On the last page of a range, it reports the count and reopens
     * loadMoreAllowed; every early return on that page reopens it too.
     */
    public final SearchRequest createRequest(String query, final int pageNumber, final boolean isLastPage, final boolean isSecond) {
        final String q = query;
        final int p = pageNumber;
        return createSearchRequest().withPhrase(query).withPage(pageNumber)
                .withCallback(new Callback<SearchResult>() {
                    @Override
                    public void onResult(SearchResult data) {
                        if (data == null) {
                            if (isLastPage) {
                                loadMoreAllowed = true;
                            }
                            return;
                        }
                        final int resultCount = data.getResultCount();
                        if (resultCount == 0) {
                            if (isLastPage) {
                                loadMoreAllowed = true;
                            }
                            return;
                        }
                        // query here is the parameter, so the test is on the page's own phrase.
                        if (isBlank(query)) {
                            if (isSecond) {
                                cache.put(buildVersionedKey(q, p), data);
                            } else {
                                cache.put(buildQueryKey(q, p), data);
                            }
                        }
                        // Pages for an older query are dropped after caching, so a finished search
                        // cannot mix into a newer one.
                        if (!q.equals(ShutterVideoAdapter.this.query)) {
                            if (isLastPage) {
                                loadMoreAllowed = true;
                            }
                            return;
                        }
                        List<? extends VideoClip> clips = isVideoMode()
                                ? data.getVideos()
                                : data.getImages();
                        for (VideoClip c : clips) {
                            TargetHolder holder = new TargetHolder();
                            holder.setTarget(c);
                            items.add(holder);
                        }
                        // While detached, items are still appended; only the refresh and the
                        // listener call are skipped.
                        if (detached) {
                            if (isLastPage) {
                                loadMoreAllowed = true;
                            }
                            return;
                        }
                        if (rootView == null) {
                            notifyDataSetChanged();
                        } else {
                            rootView.post(this::onRefresh);
                        }
                        if (listener != null) {
                            listener.onItemsLoaded(items);
                        }
                        if (isLastPage) {
                            reportCount();
                            loadMoreAllowed = true;
                        }
                    }

                    private void onRefresh() {
                        notifyDataSetChanged();
                    }
                });
    }

    /**
     * Only null or a zero-length string counts as blank; a string of spaces does not.
     */
    public final boolean isBlank(String query) {
        int len = query != null ? query.length() : 0;
        return len <= 0;
    }

    /**
     * mediaType indexes the folder names, so it must be 0, 1 or 2 when this runs.
     */
    public final void initCache() {
        final String[] modes = new String[]{"video", "image", "audio"};
        String dir = "getty/query/" + modes[mediaType];
        cache = new FileCache<SearchResult>(App.getAppContext(), dir, false) {
            @Override
            public Class getValueClass() {
                return SearchResult.class;
            }
        };
    }

    /**
     * Key for primary-series pages: query, stripped filter text and page. Worked example: query
     * cats, filter "a b?" and page 3 give cats_ab_3; with no filter, cats_3.
     */
    public final String buildQueryKey(String q, int page) {
        if (isFilterEmpty()) {
            return q + '_' + page;
        }
        // Removes whitespace, quotes, backslash and the characters ? * / : < > | % ^ from the
        // filter.
        String filter = filterText.replaceAll("[\\s\'\"\\\\?*/:<>|%^]+", "");
        return q + '_' + filter + '_' + page;
    }

    /**
     * Same key with a _v1 suffix, which keeps secondary-series pages apart from primary ones for
     * the same query and page, e.g. cats_3_v1.
     */
    public final String buildVersionedKey(String q, int page) {
        if (isFilterEmpty()) {
            return q + '_' + page + '_' + "v1";
        }
        String filter = filterText.replaceAll("[\\s\'\"\\\\?*/:<>|%^]+", "");
        return q + '_' + filter + '_' + page + '_' + "v1";
    }

    public final boolean isFilterEmpty() {
        return TextUtils.isEmpty(filterText);
    }

    public final boolean isImageMode() {
        return mediaType == 1;
    }

    public final int getRatioIcon(VideoClip clip) {
        return clip.getAspectRatio() > 1 ? R.drawable.icon_ratio_16_9
                : clip.getAspectRatio() < 1 ? R.drawable.icon_ratio_9_16 : R.drawable.icon_ratio_1_1;
    }

    public final int getPlaceholderId() {
        return isImageMode() ? R.drawable.thumbnail_photo_default_n :
                R.drawable.thumbnail_video_default_n;
    }

    /**
     * Cancels whichever stage the download is in: the URL request with interruption, and the
     * running task through requestCancel. The holder is reset and the cell rebound even if neither
     * was found.
     */
    public final void cancelDownload(TargetHolder target, VideoClip clip, int position) {
        PostRequest searchReq = activeSearches.get(clip.getId());
        if (searchReq != null) {
            searchReq.cancel(true);
            activeSearches.remove(clip.getId());
        }
        DownloadState downloadReq = activeDownloads.get(clip.getId());
        if (downloadReq != null) {
            DownloadTask task = downloadReq.task;
            if (task != null) {
                task.requestCancel();
                activeDownloads.remove(clip.getId());
            }
        }
        target.setEnabled(false);
        target.setPriority(0);
        notifyItemChanged(position);
    }

    /**
     * Runs through App.runOnUiThread from onComplete; the holder's label becomes the local file
     * path, and its busy flag is cleared.
     */
    private void completeDownload(DownloadState state, TargetHolder target,
                                  File file, int position) {
        state.progress = 100;
        target.setLabel(file.getAbsolutePath());
        target.setEnabled(false);
        notifyItemChanged(position, 1);
    }

    /**
     * Applies one progress tick, or turns it into a cancel request when the holder is no longer
     * flagged busy.
     */
    private void updateProgress(TargetHolder target, VideoClip clip, long current,
                                long total, DownloadState state, ShutterViewHolder holder, int position) {
        // A cleared flag means the download was cancelled or ended, so the task is asked to stop
        // if it is still registered.
        if (!target.isEnabled()) {
            if (activeDownloads.get(clip.getId()) == null || activeDownloads.get(clip.getId()).task == null)
                return;
            activeDownloads.get(clip.getId()).task.requestCancel();
            return;
        }
        // Worked example: 3,000,000 of 12,000,000 bytes gives 25; the product is computed in long,
        // so large sizes do not overflow.
        int percent = (int) (current * 100 / total);
        target.setPriority(percent);
        state.progress = percent;
        holder.progressBar.setProgress(percent);
        notifyItemChanged(position, 1);
    }

    public final boolean hasPendingDownload(VideoClip clip) {
        return activeDownloads.get(clip.getId()) != null;
    }

    /**
     * True when any listed download size is named hd16, 8-bit, H.264, in an MP4 or QuickTime
     * container, and at least 1080 high. A null clip or a null size list gives false, and null
     * entries are skipped.
     */
    public final boolean hasHd1080Variant(VideoClip clip) {
        if (clip == null) {
            return false;
        }
        if (clip.getDownloadSizes() == null) {
            return false;
        }
        for (MediaDetails d : clip.getDownloadSizes()) {
            if (d == null) {
                continue;
            }
            boolean nameIsHd16 = "hd16".equals(d.getName());
            boolean is8Bit = "8-bit".equals(d.getBitDepth());
            boolean isH264 = "H.264".equals(d.getCompression());
            boolean isMp4 = "video/mp4".equals(d.getContentType());
            boolean isMov = "video/quicktime".equals(d.getContentType());
            boolean hasFullHdHeight = d.getHeight() >= 1080f;
            if (nameIsHd16 && is8Bit && isH264 && (isMp4 || isMov) && hasFullHdHeight) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set by the media picker while the user has no stock access.
     */
    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    /**
     * onLoadBegin fires before page requests, onLoadAborted where a page is skipped because
     * searchExecutor is shut down, and onCountChanged carries the values from reportCount or
     * reportOffsetCount.
     */
    public interface ShutterListener {

        void onLoadBegin();

        void onLoadAborted();

        void onCountChanged(int count);
    }

    /**
     * onLockedItemClick does nothing by default, so implementers need it only when the list can be
     * locked.
     */
    public interface ShutterItemListener extends SelectListener<TargetHolder, ShutterViewHolder> {

        void onItemsLoaded(List<TargetHolder> items);

        void onItemBound(TargetHolder item);

        void onItemOpened(TargetHolder item, ShutterViewHolder holder, int pos);

        void onItemSelected(TargetHolder item, ShutterViewHolder holder);

        void onItemLongPressed(TargetHolder item, ShutterViewHolder holder, int pos);

        default void onLockedItemClick() {
        }
    }

    /**
     * Holds the cell's views and its clip; as an inner class, it lets applyState ask the adapter
     * about pending downloads.
     */
    public class ShutterViewHolder extends RecyclerView.ViewHolder implements
            TimeFormat, Logger2 {
        public View checkView;
        public View maskView;
        public View borderView;
        public ImageView thumbView;
        public ImageView ratioIcon;
        public View cancelView;
        public View downloadView;
        public View downloadContainer; // progress view and cancel
        public TextView durationText;
        public TextView indexText;
        public TextView downloadText;
        public ProgressBar progressBar;

        public LinearLayout downloadingLayout;
        public LinearLayout downloadingProgressLayout;

        public ImageView leftTopView;
        public VideoClip asset;

        public ShutterViewHolder(View itemView) {
            super(itemView);
            bindViews(itemView);
        }

        public final void bindViews(View itemView) {

            checkView = itemView.findViewById(R.id.shutterCheck);
            maskView = itemView.findViewById(R.id.shutterMask);
            borderView = itemView.findViewById(R.id.shutterBorder);
            thumbView = itemView.findViewById(R.id.shutterThumb);
            ratioIcon = itemView.findViewById(R.id.shutterRatio);
            cancelView = itemView.findViewById(R.id.shutterCancel);
            downloadContainer = itemView.findViewById(R.id.shutterDownloadContainer);
            durationText = itemView.findViewById(R.id.shutterDuration);
            indexText = itemView.findViewById(R.id.shutterIndex);
            downloadView = itemView.findViewById(R.id.shutterDownload);
            downloadText = itemView.findViewById(R.id.shutterDownloadText);

            progressBar = itemView.findViewById(R.id.shutterProgress);
            downloadingLayout = itemView.findViewById(R.id.downloadingContainer);
            downloadingProgressLayout = itemView.findViewById(R.id.btn_download_container);

            leftTopView = itemView.findViewById(R.id.shutterDownloadLeftTop);

        }

        /**
         * The tag includes the adapter position, which is -1 (NO_POSITION) while the holder is not
         * bound to an item.
         */
        @Override
        public String getTag() {
            return ShutterViewHolder.class.getSimpleName() + " #" + getAdapterPosition();
        }

        @Override
        public void logDebug(String message) {
            logVerbose(message);
        }

        public final void setAsset(TargetHolder holder) {
            asset = holder.getTarget();
        }

        /**
         * Sets the download controls from the selection and download state. While a download is
         * pending for its clip it leaves the cell alone, so a rebind does not reset the progress
         * views set by the download listener.
         */
        public final void applyState(boolean selected, boolean contentExists) {
            if (asset == null) {
                return;
            }
            if (hasPendingDownload(asset)) {
                return;
            }
            boolean downloadContainerVisible = selected && !contentExists;
            // Showing works as a toggle: if the container is already visible, a further selected
            // call hides it. Worked example: selected, not downloaded and container gone gives
            // visible; the same call again gives gone.
            if (downloadContainerVisible && downloadContainer.getVisibility() == View.VISIBLE) {
                downloadContainerVisible = false;
            }
            downloadContainer.setVisibility(downloadContainerVisible ? View.VISIBLE : View.GONE);

            // For a downloaded clip, the corner button keeps what bindItem set.
            if (!contentExists) {
                leftTopView.setVisibility(downloadContainerVisible ? View.GONE : View.VISIBLE);
            }
            downloadView.setVisibility(contentExists ? View.GONE : View.VISIBLE);
            downloadText.setVisibility(contentExists ? View.GONE : View.VISIBLE);
            downloadingProgressLayout.setVisibility(contentExists ? View.GONE : View.VISIBLE);
            downloadingLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Per-download state kept in activeDownloads: task is set right after construction, and
     * progress goes from 0 to 100 as updateProgress and completeDownload run.
     */
    public class DownloadState {
        public DownloadTask task = null;
        public int progress = 0;
    }
}
