/*
 * Backs a RecyclerView of title effects that works in two modes: an overview of section folders,
 * and a flat list of the titles inside one chosen section. Built-in titles are rebuilt in memory.
 * Local motion-graphics packs are read from copied asset folders and grouped by fixed name lists.
 * CMS categories arrive later, first from a cache task and then from a remote task. Each load
 * stage rebuilds sectionPairs and viewTypes, whose integer keys are the overview adapter
 * positions, so counting, binding and click handling all read the same maps. After CMS data
 * arrives, a pending pack is scrolled to and clicked open, and CMS packs that need a download are
 * fetched on an executor before the listener receives them.
 */
package app.sticker.library;

import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;

import com.bumptech.glide.Glide;

import app.analytics2.Analytics;
import app.cache.MotionGraphicTitleUnit;
import app.cache.MotionGraphicTitleUnit2;
import app.cms.client.CategoryListResponse.CategoryEntry;
import app.cms.client.GetCmsMotionGraphicTitleTask;
import app.cms.client.TaskResult;
import app.core.PremiumFeatures;
import app.core.PurchaseManager;
import app.download.ApiManager;
import app.download2.DownloadTask;
import app.editor.actioneffect.NewFeatureTracker;
import app.effect.model.EffectBase;
import app.effect.model.EffectCatalog;
import app.effect.model.VideoEffect;
import app.effect2.Effect;
import app.image.Stopwatch;
import app.image.ThreadUtils;
import app.image.ZipExtractor;
import app.movie.controller.AspectRatio;
import app.sticker.StickerTemplate;
import app.timeline.Clip;
import app.timeline.EditorProject;
import app.timeline.TextStyle;
import app.timeline.TimelineUnit;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.io.File;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The class also serves as a Logger2; every logging method near the end forwards to the matching
 * Logs helper with this adapter as the logger.
 */
public class TitleLibraryAdapter extends RecyclerView.Adapter<TitleLibraryAdapter.ViewHolder>
    implements Logger2 {
  private static final String TAG;
  /**
   * A static Logger2 built in the initializer below, whose methods each forward to Logs with
   * itself as the logger, so static code can log without an adapter instance.
   */
  public static Logger2 LOGGER;
  public static ArrayList<String> downloadedNames;
  
  /**
   * After rebuildLists this holds only the single "Default" title; filtered mode shows it, and
   * getFirstNewPosition and initTitleUnlocks scan it.
   */
  public List<VideoEffect> allTitles;
  /**
   * These lists back the section folders: introTitles for intro, outroTitles for outro,
   * classicTitles for classic, vintageTitles for the colorful section and effectTitles for the
   * cool section.
   */
  public List<VideoEffect> introTitles;
  public List<VideoEffect> outroTitles;
  public List<VideoEffect> classicTitles;
  public List<VideoEffect> vintageTitles;
  public List<VideoEffect> effectTitles;
  private PanelListener panelListener;
  private RecyclerView recyclerView;
  private LinearLayoutManager layoutManager;
  private ItemListener itemListener;
  /**
   * Adapter position of the highlighted title, or -1 for none; every mode change, category change
   * and reload sets it back to -1.
   */
  private int selectedIndex;
  /**
   * Set by initTitleUnlocks to 0, or to the result of findTitleIndex over allTitles, which can be
   * -1.
   */
  public int titleIndex;
  /**
   * Captions that show a new badge while the TITLE feature is pinned; a caption is removed the
   * first time its item is clicked.
   */
  private final Set<String> unlockedNames;
  /**
   * Targets to open once CMS data has loaded; unfoldPendingPack uses pendingPack when it is set
   * and falls back to pendingPackId otherwise.
   */
  public Clip pendingPack;
  public String pendingPackId;
  public AspectRatio pageType;
  /**
   * 0 shows the overview of folders, 1 shows the titles of selectedCategory; isCategoryNone tests
   * for 0.
   */
  public int mode;
  /**
   * Display name (the pair's first value) of the open section, or null in the overview.
   */
  public String selectedCategory;
  public List<CategoryEntry> cmsCategories;
  /**
   * Packs per CMS key; lookups by category use CategoryEntry.name, so a CMS category lists items
   * only when its name is also a key here.
   */
  public HashMap<String, List<MotionGraphicTitleUnit>> cmsPacks;
  /**
   * Filled by fillPackLists under the display names of the vintage, minimalist, interactive and
   * expressive pairs.
   */
  public HashMap<String, List<MotionGraphicTitleUnit2>> localPacks;
  /**
   * Maps an overview position to a (display name, second key) pair; keys start at 2 and run
   * without gaps, and the second key is the English name or, for CMS categories, the guid.
   */
  private HashMap<Integer, Pair<String, String>> sectionPairs;
  /**
   * Position 1 maps to the default title; buildSectionMap overwrites that key but never clears the
   * map.
   */
  public HashMap<Integer, VideoEffect> headerItems;
  /**
   * Overview position to view type; its size is the overview item count.
   */
  public HashMap<Integer, Integer> viewTypes;
  /**
   * When true the adapter lists allTitles as plain type 1 items and ignores mode.
   */
  public boolean filtered;
  /**
   * While true, scrolling updates scrollPosition and scrollOffset; setCategory turns it off, so
   * scrolling a category list cannot overwrite the overview's saved scroll state.
   */
  private boolean showAll;
  /**
   * Running downloads keyed by download URI; a key being present is what isDownloading tests.
   */
  private HashMap<String, DownloadTask> downloadTasks;
  /**
   * Runs download tasks; release shuts it down, and downloadCmsPack replaces it when it is shut
   * down.
   */
  public ExecutorService executor;
  /**
   * First visible overview position, tracked by the scroll listener; setCategory copies it into
   * lastScrollPosition.
   */
  public int scrollPosition;
  public int lastScrollPosition;
  public int scrollOffset;
  /**
   * Read by isCreditsVisible to decide which items get the gray overlay.
   */
  public boolean introEnabled;
  public boolean outroEnabled;
  public boolean creditsEnabled;
  /**
   * Becomes true once a pending pack was found and scrolled to; after that, unfoldPendingPack does
   * nothing on later load callbacks.
   */
  public boolean cmsLoaded;
  /**
   * Set before the first CMS request, so loadCmsData enqueues its tasks at most once per adapter.
   */
  public boolean cmsRequested;
  /**
   * Whether every motion-graphics asset folder has been copied; chooses between loading packs at
   * once and starting the asynchronous copy.
   */
  public boolean hasLocalMgt;
  public Pair<String, String> introPair;
  public Pair<String, String> outroPair;
  public Pair<String, String> classicPair;
  public Pair<String, String> vintagePair;
  public Pair<String, String> minimalistPair;
  public Pair<String, String> interactivePair;
  public Pair<String, String> expressivePair;
  public Pair<String, String> coolPair;
  public Pair<String, String> colorfulPair;

  static {
    TAG = "d.c.a.y.s.n0";
    LOGGER = new Logger2() {
      @Override
      public String formatTime(String pattern, long time) {
        return Logs.formatTime(this, pattern, time);
      }

      @Override
      public void logInfo(String text) {
        Logs.logInfo(this, text);
      }

      @Override
      public void logErrorFormatted(String text, Object... args) {
        Logs.logErrorFormatted(this, text, args);
      }

      @Override
      public void logError(String text) {
        Logs.logError(this, text);
      }

      @Override
      public String getTag() {
        return Logs.getTag(this);
      }

      @Override
      public void logVerbose(String text) {
        Logs.logVerbose(this, text);
      }

      @Override
      public void logWarnThrowable(String text, Throwable t) {
        Logs.logWarnThrowable(this, text, t);
      }

      @Override
      public void logInfoFormatted(String text, Object... args) {
        Logs.logInfoFormatted(this, text, args);
      }

      @Override
      public String format2(String text, Object... args) {
        return Logs.format3(this, text, args);
      }

      @Override
      public void logVerboseFormatted(String text, Object... args) {
        Logs.logVerboseFormatted(this, text, args);
      }

      @Override
      public void logWarn(String text) {
        Logs.logWarn(this, text);
      }

      @Override
      public void logWarnFormatted(String text, Object... args) {
        Logs.logWarnFormatted(this, text, args);
      }

      @Override
      public void logErrorThrowable(String text, Throwable t) {
        Logs.logErrorThrowable(this, text, t);
      }

      @Override
      public String formatDate(String text, Date date) {
        return Logs.formatDate(this, text, date);
      }
    };
    downloadedNames = new ArrayList<>();
  }
  
  /**
   * The order of steps matters: pairs must exist before buildSectionMap stores them, and allTitles
   * must be rebuilt before initTitleUnlocks scans it.
   */
  public TitleLibraryAdapter(PanelListener listener, ItemListener itemListener, AspectRatio pageType) {
    allTitles = new ArrayList<>();
    selectedIndex = -1;
    titleIndex = 0;
    unlockedNames = new HashSet<>();
    this.pageType = AspectRatio.SIXTEEN_NINE;
    mode = 0;
    selectedCategory = null;
    introTitles = new ArrayList<>();
    outroTitles = new ArrayList<>();
    classicTitles = new ArrayList<>();
    vintageTitles = new ArrayList<>();
    effectTitles = new ArrayList<>();
    cmsCategories = new ArrayList<>();
    cmsPacks = new HashMap<>();
    localPacks = new HashMap<>();
    sectionPairs = new HashMap<>();
    headerItems = new HashMap<>();
    viewTypes = new HashMap<>();
    showAll = true;
    downloadTasks = new HashMap<>();
    executor = Executors.newCachedThreadPool();
    scrollPosition = 0;
    lastScrollPosition = 0;
    scrollOffset = 0;
    cmsLoaded = false;
    cmsRequested = false;

    // Each pair is resolved once here; the binding, lookup and filter code compares section names
    // against these same objects.
    introPair = makePair(R.string.panel_ti_title_effect_intro);
    outroPair = makePair(R.string.panel_ti_title_effect_outro);
    classicPair = makePair(R.string.panel_ti_title_effect_classic);
    vintagePair = makePair(R.string.panel_ti_title_effect_vintage);
    minimalistPair = makePair(R.string.panel_ti_title_effect_minimalist);
    interactivePair = makePair(R.string.panel_ti_title_effect_interactivelist);
    expressivePair = makePair(R.string.panel_ti_title_effect_expressivelist);
    coolPair = makePair(R.string.panel_ti_title_effect_cool_title);
    colorfulPair = makePair(R.string.panel_ti_title_effect_colorful);

    // The argument replaces the default above before any list is built, because rebuildLists
    // reaches getMovieTitles, which reads pageType.
    this.pageType = pageType;
    hasLocalMgt = hasLocalMgt();
    loadLocalPacksIfNeeded();
    // With copied assets the local layout of nine built-in sections is used; without them, the
    // five-section None layout is used until the copy finishes.
    setLoadStateAndRebuild(hasLocalMgt ? LoadState.LocalMgtLoaded : LoadState.None);
    // Besides rebuilding the lists, this ends in initPanels, which either starts the CMS load or
    // first starts the asset copy.
    rebuildLists();
    setPanelListener(listener);
    setItemListener(itemListener);
    initTitleUnlocks();
  }
  
  /**
   * The gray overlay depends on these flags, so the selection is dropped and every row is rebound.
   */
  public void setVisibilityFlags(boolean introEnabled, boolean outroEnabled, boolean creditsEnabled) {
    this.introEnabled = introEnabled;
    this.outroEnabled = outroEnabled;
    this.creditsEnabled = creditsEnabled;
    selectedIndex = -1;
    notifyDataSetChanged();
  }
  
  /**
   * initPanels runs again inside rebuildLists, but loadCmsData returns at once because
   * cmsRequested is already set.
   */
  public void reload() {
    rebuildLists();
    notifyDataSetChanged();
    selectedIndex = -1;
  }
  
  public void setPanelListener(PanelListener listener) {
    panelListener = listener;
  }
  
  public void setItemListener(ItemListener listener) {
    itemListener = listener;
  }

  /**
   * Cancels every running download and stops the executor; downloadCmsPack makes a new pool if
   * another download is started later.
   */
  public void release() {
    for (Map.Entry<String, DownloadTask> entry : downloadTasks.entrySet()) {
      entry.getValue().requestCancel();
    }
    executor.shutdownNow();
  }
  
  @Override
  public void onAttachedToRecyclerView(RecyclerView recyclerView) {
    super.onAttachedToRecyclerView(recyclerView);
    this.recyclerView = recyclerView;
    this.layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
    // Only onScrolled does work; the state-change override just calls the superclass.
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        super.onScrollStateChanged(recyclerView, newState);
      }

      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        // Skipped while a category is open, so the overview position saved by setCategory stays
        // intact.
        if (showAll) {
          scrollPosition = layoutManager.findFirstVisibleItemPosition();
          View child = layoutManager.findViewByPosition(scrollPosition);
          if (child != null) {
            // With first visible position 3, child width 200 px and child left -50 px, the offset
            // is -50 - 600 = -650.
            scrollOffset = child.getLeft() - (scrollPosition * child.getWidth());
          }
        }
      }
    });
  }
  
  /**
   * Called after each CMS load callback; it keeps retrying on later callbacks until a scroll
   * succeeds and sets cmsLoaded.
   */
  private void unfoldPendingPack() {
    if (this.cmsLoaded) {
      return;
    }
    if (pendingPack != null) {
      this.cmsLoaded = unfoldPack(pendingPack);
    } else if (pendingPackId != null) {
      this.cmsLoaded = scrollToPack(pendingPackId);
    }
  }
  
  /**
   * Does nothing until the assets are copied; otherwise reads every pack folder and sorts the
   * packs into the four local sections.
   */
  public final void loadLocalPacksIfNeeded() {
    if (!hasLocalMgt) {
      return;
    }

    List<MotionGraphicTitleUnit2> packs = loadLocalPacksFromDisk();
    fillPackLists(packs);
  }
  
  /**
   * Delegates to MotionGraphicsAssets; the constructor stores the result in hasLocalMgt.
   */
  public final boolean hasLocalMgt() {
    return MotionGraphicsAssets.allMotionGraphicsCopied();
  }
  
  /**
   * The first call after a TITLE version bump marks it seen and looks up titleIndex; on any other
   * call titleIndex is 0 and the method returns. allTitles holds one entry here, so findTitleIndex
   * gives 0 or -1.
   */
  public final void initTitleUnlocks() {
    NewFeatureTracker tracker = new NewFeatureTracker();
    boolean firstInitTitle = tracker.isUnseenOnVersionBump(NewFeatureTracker.NewFeatureId.TITLE);
    if (firstInitTitle) {
      tracker.markVersionSeen(NewFeatureTracker.NewFeatureId.TITLE);
      this.titleIndex = findTitleIndex(allTitles);
    } else {
      this.titleIndex = 0;
    }
    if (titleIndex == 0) {
      return;
    }
    // Adds the caption of each title whose order equals the TITLE version, which later shows a new
    // badge on that title.
    for (VideoEffect unit : allTitles) {
      if (unit.getOrder() == NewFeatureTracker.NewFeatureId.TITLE.getVersion()) {
        unlockedNames.add(unit.getCaption());
      }
    }
  }
  
  /**
   * Returns the first index whose order equals the TITLE version, or -1 when no entry matches or
   * the list is empty.
   */
  public final int findTitleIndex(List<VideoEffect> list) {
    for (int i = 0; i < list.size(); i++) {
      if (list.get(i).getOrder() == NewFeatureTracker.NewFeatureId.TITLE.getVersion()) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Returns the matching index plus one, so a new title at index 0 gives 1, the header position in
   * the overview; -1 means none is new.
   */
  public int getFirstNewPosition() {
    for (int i = 0; i < allTitles.size(); i++) {
      VideoEffect title = allTitles.get(i);
      if (title != null && title.isNew()) {
        return i + 1;
      }
    }
    return -1;
  }
  
  /**
   * Each list is cleared and refilled with new instances, so any object held from an earlier build
   * is no longer in the lists.
   */
  public final void rebuildLists() {
    allTitles.clear();
    allTitles.addAll(defaultTitles());

    introTitles.clear();
    // introTitles ends with 1 + 10 = 11 entries, Default_with_Fade at index 0 and the first light
    // title at index 1.
    introTitles.addAll(getIntroTitles());
    introTitles.addAll(getLightTitles());

    outroTitles.clear();
    // outroTitles ends with 2 + 10 = 12 entries, the credits title sitting at index 1.
    outroTitles.addAll(getOutroTitles());
    outroTitles.addAll(getLightTitles());

    classicTitles.clear();
    classicTitles.addAll(listAllTitles());

    effectTitles.clear();
    effectTitles.addAll(getEffectTitles());

    vintageTitles.clear();
    vintageTitles.addAll(getStandardTitles());

    // Only these three lists are checked for missing assets; the others are not.
    checkTitles(allTitles);
    checkTitles(introTitles);
    checkTitles(outroTitles);

    initPanels();
  }
  
  /**
   * With assets present the CMS load starts at once; otherwise it starts only after the copy
   * finishes and the local layout is in place.
   */
  public final void initPanels() {
    if (hasLocalMgt) {
      loadCmsData(() -> unfoldPendingPack());
      return;
    }

    MotionGraphicsAssets.copyAllAsync(new MotionGraphicsAssets.OnDoneCallback() {
      @Override
      public void onFinished() {
        // The flag is set before loading, so a later rebuildLists goes straight to the CMS branch.
        hasLocalMgt = true;
        List<MotionGraphicTitleUnit2> packs = loadLocalPacksFromDisk();
        fillPackLists(packs);
        setLoadStateAndRebuild(LoadState.LocalMgtLoaded);
        TitleLibraryAdapter.this.notifyDataSetChanged();
        loadCmsData(() -> unfoldPendingPack());
      }
    });
  }
  
  /**
   * The section map is built first because rebuildViewTypes sizes viewTypes from sectionPairs.
   */
  private void setLoadStateAndRebuild(LoadState state) {
    buildSectionMap(state);
    rebuildViewTypes();
  }
  
  /**
   * The cache task is enqueued first; the remote task runs only when the cache task's result came
   * from cache. The callback can run once per task, so callers must handle repeated calls.
   */
  public void loadCmsData(LoadedCallback callback) {
    if (cmsRequested) {
      return;
    }
    cmsRequested = true;
    GetCmsMotionGraphicTitleTask remoteTask = new GetCmsMotionGraphicTitleTask(false, new GetCmsMotionGraphicTitleTask.CmsTaskCallback() {
      @Override
      public void onError(TaskResult result) {
        callback.onLoaded();
      }
      
      @Override
      public void onSuccess(Map<String, ? extends List<MotionGraphicTitleUnit>> units, List<CategoryEntry> categories, boolean fromCache, boolean isLast) {
        // An empty or missing map or category list only signals completion; a non-empty result is
        // applied only when isLast is false.
        if ((units == null) || (units.size() == 0) || (categories == null) || (categories.size() == 0)) {
          callback.onLoaded();
          return;
        }
        if (!isLast) {
          applyCmsData(units, categories, callback);
        }
      }
    });
    GetCmsMotionGraphicTitleTask cacheTask = new GetCmsMotionGraphicTitleTask(true, new GetCmsMotionGraphicTitleTask.CmsTaskCallback() {
      @Override
      public void onError(TaskResult result) {
        callback.onLoaded();
      }
      
      @Override
      public void onSuccess(Map<String, ? extends List<MotionGraphicTitleUnit>> units, List<CategoryEntry> categories, boolean fromCache, boolean isLast) {
        if ((units == null) || (units.size() <= 0) || (categories == null) || (categories.size() <= 0)) {
          callback.onLoaded();
        } else {
          applyCmsData(units, categories, callback);
        }
        // This runs after either branch, so a cached but empty result still starts the remote
        // request; onError does not.
        if (fromCache) {
          ApiManager.getInstance().enqueueTask(remoteTask);
        }
      }
    });
    ApiManager.getInstance().enqueueTask(cacheTask);
  }
  
  /**
   * Copies the packs and categories on the calling thread, then applies them on the main thread,
   * where the adapter is redrawn.
   */
  private void applyCmsData(Map<String, ? extends List<MotionGraphicTitleUnit>> packs, List<CategoryEntry> categories, LoadedCallback callback) {
    cmsPacks.clear();
    for (Map.Entry<String, ? extends List<MotionGraphicTitleUnit>> entry : packs.entrySet()) {
      cmsPacks.put(entry.getKey(), entry.getValue());
    }
    cmsCategories = new ArrayList<>(categories);
    ThreadUtils.runOnMainThread(() -> applyCmsLoad(callback));
  }
  
  /**
   * Locked CMS packs are registered with EffectCatalog before PremiumFeatures reloads, and only
   * then is the layout rebuilt and the callback run.
   */
  private void applyCmsLoad(LoadedCallback callback) {
    Iterator<Map.Entry<String, List<MotionGraphicTitleUnit>>> iterator = cmsPacks.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, List<MotionGraphicTitleUnit>> packs4Category = iterator.next();
      List<MotionGraphicTitleUnit> packs = packs4Category.getValue();
      for (MotionGraphicTitleUnit pack : packs) {
        if (pack.isLocked()) {
          EffectCatalog.addSelected(pack.getGuid());
        }
      }
    }
    PremiumFeatures.reloadMgtTitles();
    setLoadStateAndRebuild(LoadState.CmsMgtLoaded);
    notifyDataSetChanged();
    callback.onLoaded();
  }
  
  /**
   * Keys are the overview positions: LocalMgtLoaded fills 2..10 and None fills 2..6. CmsMgtLoaded
   * with three categories puts them at 2..4 and the nine built-in sections at 5..13.
   */
  public final void buildSectionMap(LoadState state) {
    sectionPairs.clear();
    int idx = 1;
    switch (state) {
      case LocalMgtLoaded:
          idx = 1;
          headerItems.put(idx++, defaultTitles().get(0));
          sectionPairs.put(idx++, colorfulPair);
          sectionPairs.put(idx++, coolPair);
          sectionPairs.put(idx++, minimalistPair);
          sectionPairs.put(idx++, interactivePair);
          sectionPairs.put(idx++, vintagePair);
          sectionPairs.put(idx++, expressivePair);
          sectionPairs.put(idx++, classicPair);
          sectionPairs.put(idx++, introPair);
          sectionPairs.put(idx++, outroPair);
          break;
      case CmsMgtLoaded:
          idx = 1;
          headerItems.put(idx++, defaultTitles().get(0));
          // CMS categories come first, in the order the server listed them, ahead of every
          // built-in section.
          for (int cat4ry = 0; cat4ry < cmsCategories.size(); cat4ry++) {
            CategoryEntry category = cmsCategories.get(cat4ry);
            String catName = category.name;
            String catId = category.guid;
            sectionPairs.put(idx++, new Pair<String, String>(catName, catId));
          }
          sectionPairs.put(idx++, colorfulPair);
          sectionPairs.put(idx++, coolPair);
          sectionPairs.put(idx++, minimalistPair);
          sectionPairs.put(idx++, interactivePair);
          sectionPairs.put(idx++, vintagePair);
          sectionPairs.put(idx++, expressivePair);
          sectionPairs.put(idx++, classicPair);
          sectionPairs.put(idx++, introPair);
          sectionPairs.put(idx++, outroPair);
          break;
      case None:
          idx = 1;
          headerItems.put(idx++, defaultTitles().get(0));
          sectionPairs.put(idx++, colorfulPair);
          sectionPairs.put(idx++, coolPair);
          sectionPairs.put(idx++, classicPair);
          sectionPairs.put(idx++, introPair);
          sectionPairs.put(idx++, outroPair);
      default: break;
    }
  }
  
  /**
   * Overview positions: 0 is the single type-4 item, 1 is the header (type 1), and 2 to n+1 are
   * folders (type 5). The folder positions are the same integers as the keys in sectionPairs,
   * which start at 2. With LocalMgtLoaded's nine pairs this gives keys 0..10 and getItemCount() returns 11.
   * F() unboxes viewTypes.get(position), so the keys must stay contiguous from 0.
   */
  public final void rebuildViewTypes() {
    viewTypes.clear();
    viewTypes.put(0, 4);
    viewTypes.put(1, 1);
    int idx = 2;
    for (int j = 0; j < sectionPairs.size(); j++) {
      viewTypes.put(idx, 5);
      idx++;
    }
  }
  
  /**
   * Resolves the clip to a section key and opens that folder; returns false when no section
   * matches or the list is not attached.
   */
  public boolean unfoldPack(Clip item) {
    String packName = findPackName(item);
    Log.e(TAG, "unfoldTitlePack: " + packName);
    return scrollToPack(packName);
  }
  
  /**
   * Both the display name and the second key are accepted, through findPackPosition. The click is
   * posted so that it runs after the scroll has laid out the target row.
   */
  public boolean scrollToPack(String packName) {
    int pos = findPackPosition(packName);
    if ((this.recyclerView == null) || (this.layoutManager == null) || (pos < 0)) {
      return false;
    }
    float width = App.getContextSource().getScreenWidth();
    float libWidth = App.getAppContext().getResources().getDimension(R.dimen.t125dp);
    // The cast applies before the division: a 1080 px screen and a 375 px dimension give
    // (int)705.0 / 2 = 352.
    int centeringOffset = (int) (width - libWidth) / 2;
    layoutManager.scrollToPositionWithOffset(pos, centeringOffset);
    this.recyclerView.post(() -> clickPosition(pos));
    return true;
  }
  
  /**
   * If the row is still not laid out, nothing is clicked, although scrollToPack has already
   * returned true.
   */
  private void clickPosition(int position) {
    RecyclerView.ViewHolder vh = this.recyclerView.findViewHolderForAdapterPosition(position);
    if (vh != null) {
      vh.itemView.performClick();
    }
  }
  
  public void setPendingPack(Clip appliedPack) {
    this.pendingPack = appliedPack;
  }
  
  public void setPendingPackId(String pendingPackId) {
    this.pendingPackId = pendingPackId;
  }
  
  /**
   * Local and CMS matches return the map key, which is the display name. Built-in text styles
   * return the English second key instead. Any other clip type, or no match, gives null.
   */
  public String findPackName(Clip extra) {
     if (extra == null) {
      return null;
     }
     if ((extra instanceof EditorProject)) {
      // Local packs are searched before CMS packs, so a script path matching both returns the
      // local key.
      for (Map.Entry<String, List<MotionGraphicTitleUnit2>> packs4Category : localPacks.entrySet()) {
        List<MotionGraphicTitleUnit2> packs = packs4Category.getValue();
        for (MotionGraphicTitleUnit2 pack : packs) {
          String packProjectPath = pack.getProject().getDirPath();
          if ((packProjectPath != null) && (packProjectPath.equals(((EditorProject)extra).getScriptPath()))) {
            return packs4Category.getKey();
          }
        }
      }
      if ((cmsCategories != null) && (cmsPacks != null)) {
        for (Map.Entry<String, List<MotionGraphicTitleUnit>> packs4Category : cmsPacks.entrySet()) {
          List<MotionGraphicTitleUnit> packs = packs4Category.getValue();
          for (MotionGraphicTitleUnit pack : packs) {
            File packDir = pack.getUnitDirectory();
            String xmlPath = ((EditorProject)extra).getScriptPath();
            // A CMS pack matches when the clip's script path equals either the xml path or the clt
            // path derived from the pack directory.
            if (packDir != null && xmlPath != null
                && (StickerTemplate.xmlPathFor(packDir).equals(xmlPath) || StickerTemplate.cltPathFor(packDir).equals(xmlPath))) {
              return packs4Category.getKey();
            }
          }
        }
      }
    } else if ((extra instanceof TextStyle)) {
      Effect effect = ((TextStyle)extra).getEffect();
      if (effect != null && effect.getName() != null) {
        boolean found = false;
        // Effect names in vintageTitles map to the colorful section and names in effectTitles map
        // to the cool section, the same pairing used when binding folders.
        for (EffectBase title : vintageTitles) {
          if ((title.getAsset() != null) && (title.getAsset().getName() != null)) {
            found = effect.getName().equals(title.getAsset().getName());
            if (found) {
              return colorfulPair.second;
            }
          }
        }
        for (EffectBase title : effectTitles) {
          if ((title.getAsset() != null) && (title.getAsset().getName() != null)) {
            found = effect.getName().equals(title.getAsset().getName());
            if (found) {
              return coolPair.second;
            }
          }
        }
      }
    }
    return null;
  }
  
  /**
   * Matches the English name, the CMS guid or the display name. Since the keys are overview
   * positions, anything at or past getItemCount() returns -1, as in a category view with fewer items.
   */
  public int findPackPosition(String packName) {
    if (TextUtils.isEmpty(packName)) {
      return -1;
    }
    int displayOrder = -1;
    for (Map.Entry<Integer, Pair<String, String>> state : sectionPairs.entrySet()) {
      if ((state.getValue().second.equals(packName)) || (state.getValue().first.equals(packName))) {
        displayOrder = state.getKey();
        break;
      }
    }
    if ((displayOrder < 0) || (displayOrder >= getItemCount())) {
      return -1;
    }
    return displayOrder;
  }
  
  @Override
  public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    int resId = R.layout.view_library_item;
    if (viewType == 4) {
      resId = R.layout.view_library_download_item;
    } else if (viewType == 5) {
      resId = R.layout.view_library_folder;
    }
    View view = LayoutInflater.from(parent.getContext()).inflate(resId, parent, false);
    ViewHolder holder = new ViewHolder(view, panelListener, viewType);
    return holder;
  }
  
  @Override
  public void onBindViewHolder(ViewHolder holder, int position) {
    // In filtered mode every position is an allTitles entry bound as type 1, which matches F() and
    // getItemCount().
    if (filtered) {
      holder.bindItem(allTitles.get(position));
      return;
    }
    // In the overview, binding goes by the holder's view type, which came from viewTypes for this
    // position.
    if (isCategoryNone()) {
      int holderViewType = holder.getItemViewType();
      if (holderViewType == 1) {
        // Only position 1 has type 1 in the overview, and headerItems holds the default title
        // there.
        holder.bindItem(headerItems.get(position));
      } else if (holderViewType == 4) {
        holder.itemView.setEnabled(true);
      } else if (holderViewType == 5) {
        Pair<String, String> pack = sectionPairs.get(position);
        if (pack.first.equals(introPair.first)) {
          // Index 1 is used because index 0 is the Default_with_Fade entry; the intro thumbnail is
          // Amplify_Vertical and the outro thumbnail is the credits title.
          LibraryItem thumbnailItem = (introTitles.size() != 0) ? introTitles.get(1) : null;
          holder.bindPackContent(introPair.first, introPair.second, thumbnailItem);
        } else if (pack.first.equals(outroPair.first)) {
          LibraryItem thumbnailItem = (outroTitles.size() != 0) ? outroTitles.get(1) : null;
          holder.bindPackContent(outroPair.first, outroPair.second, thumbnailItem);
        } else if (pack.first.equals(classicPair.first)) {
          LibraryItem thumbnailItem = (classicTitles.size() != 0) ? classicTitles.get(0) : null;
          holder.bindPackContent(classicPair.first, classicPair.second, thumbnailItem);
        } else if (pack.first.equals(coolPair.first)) {
          LibraryItem thumbnailItem = (effectTitles.size() != 0) ? effectTitles.get(0) : null;
          holder.bindPackContent(coolPair.first, coolPair.second, thumbnailItem);
        } else if (pack.first.equals(colorfulPair.first)) {
          LibraryItem thumbnailItem = (vintageTitles.size() != 0) ? vintageTitles.get(0) : null;
          holder.bindPackContent(colorfulPair.first, colorfulPair.second, thumbnailItem);
        } else {
          // Both lookups use the display name and bind the same holder, so when a name is in both
          // maps the CMS item's thumbnail is the one that stays.
          List<MotionGraphicTitleUnit2> localSection = localPacks.get(pack.first);
          if ((localSection != null) && (localSection.size() > 0)) {
            MotionGraphicTitleUnit2 item = localPacks.get(pack.first).get(0);
            holder.bindPackContent(pack.first, pack.second, item);
          }
          List<MotionGraphicTitleUnit> section = cmsPacks.get(pack.first);
          if ((section != null) && (section.size() > 0)) {
            MotionGraphicTitleUnit item = section.get(0);
            holder.bindPackContent(pack.first, pack.second, item);
          }
        }
      }
    } else {
      // Category mode: the item comes from the open section's list and its type from
      // getViewTypeFor.
      LibraryItem item = getItemAt(position);
      holder.bindItem(item);
    }
  }
  
  public void setShowAll(boolean showAll) {
    this.showAll = showAll;
  }
  
  @Override
  public int getItemViewType(int position) {
    // The three methods below check filtered, then mode, in the same order, so the count, types
    // and binding always agree.
    if (filtered) {
      return 1;
    }
    if (isCategoryNone()) {
      return viewTypes.get(position);
    }
    LibraryItem item = getItemAt(position);
    return getViewTypeFor(item);
  }
  
  @Override
  public int getItemCount() {
    if (filtered) {
      return allTitles.size();
    }
    if (isCategoryNone()) {
      return viewTypes.size();
    }
    return getSelectionCount();
  }
  
  @Override
  public void onViewAttachedToWindow(ViewHolder holder) {
    // Selecting the caption is what lets a TextView with marquee ellipsizing scroll; it is cleared
    // on detach.
    super.onViewAttachedToWindow(holder);
    holder.captionView.setSelected(true);
  }
  
  @Override
  public void onViewDetachedFromWindow(ViewHolder holder) {
    super.onViewDetachedFromWindow(holder);
    holder.captionView.setSelected(false);
  }
  
  /**
   * Returns true only if a category was open; showAll is not turned back on here.
   */
  public boolean clearCategory() {
    boolean resetRequired = !isCategoryNone();
    if (resetRequired) {
      selectedIndex = -1;
      selectedCategory = null;
      mode = 0;
      notifyDataSetChanged();
    }
    return resetRequired;
  }
  
  /**
   * Saves the overview position before showAll is turned off, so the scroll listener no longer
   * changes it.
   */
  private void setCategory(String category) {
    selectedIndex = -1;
    selectedCategory = category;
    mode = 1;
    showAll = false;
    lastScrollPosition = scrollPosition;
    notifyDataSetChanged();
  }
  
  /**
   * Maps the open section to a row type: intro 0, outro 2, classic 6, local packs 7, cool 8,
   * colorful 9 and CMS 10. A credits caption is 3 in any section, and anything else is 1. The add
   * and play buttons branch on these values.
   */
  public final int getViewTypeFor(LibraryItem caption) {
    int type = 1;
    if (caption == null) {
      return type;
    }
    String cpt = caption.getCaption();
    if (App.getStringRes(R.string.panel_ti_title_effect_credits).equals(cpt)) {
      type = 3;
    } else if ((selectedCategory != null) && (selectedCategory.equals(introPair.first))) {
      type = 0;
    } else if ((selectedCategory != null) && (selectedCategory.equals(outroPair.first))) {
      type = 2;
    } else if ((selectedCategory != null) && (selectedCategory.equals(classicPair.first))) {
      type = 6;
    } else if ((selectedCategory != null) && (selectedCategory.equals(coolPair.first))) {
      type = 8;
    } else if ((selectedCategory != null) && (selectedCategory.equals(colorfulPair.first))) {
      type = 9;
    } else if ((selectedCategory != null) && (localPacks.containsKey(selectedCategory))) {
      type = 7;
    } else if (selectedCategory != null) {
      // The loop does not stop at a match, but the result stays 10 either way.
      for (CategoryEntry entry : cmsCategories) {
        if (entry.name.equals(selectedCategory) && (cmsPacks.containsKey(selectedCategory))) {
          type = 10;
        }
      }
    }
    return type;
  }
  
  public final boolean isCategoryNone() {
    return mode == 0;
  }
  
  /**
   * Each check puts the constant first, so a null selectedCategory matches nothing and gives 0.
   * The order of the checks matches getViewTypeFor and getItemAt.
   */
  public final int getSelectionCount() {
    if (introPair.first.equals(selectedCategory)) {
      return introTitles.size();
    }
    if (outroPair.first.equals(selectedCategory)) {
      return outroTitles.size();
    }
    if (classicPair.first.equals(selectedCategory)) {
      return classicTitles.size();
    }
    if (coolPair.first.equals(selectedCategory)) {
      return effectTitles.size();
    }
    if (colorfulPair.first.equals(selectedCategory)) {
      return vintageTitles.size();
    }
    if (localPacks.containsKey(selectedCategory)) {
      return localPacks.get(selectedCategory).size();
    }
    for (CategoryEntry entry : cmsCategories) {
      if (entry.name.equals(selectedCategory) && (cmsPacks.containsKey(selectedCategory))) {
        return cmsPacks.get(selectedCategory).size();
      }
    }
    return 0;
  }
  
  /**
   * Returns null when the open category matches no list; an out-of-range position throws from the
   * list lookup.
   */
  public LibraryItem getItemAt(int position) {
    if (isCategoryNone()) {
      return allTitles.get(position);
    }
    if ((selectedCategory != null) && (selectedCategory.equals(introPair.first))) {
      return introTitles.get(position);
    }
    if ((selectedCategory != null) && (selectedCategory.equals(outroPair.first))) {
      return outroTitles.get(position);
    }
    if ((selectedCategory != null) && (selectedCategory.equals(classicPair.first))) {
      return classicTitles.get(position);
    }
    if ((selectedCategory != null) && (selectedCategory.equals(coolPair.first))) {
      return effectTitles.get(position);
    }
    if ((selectedCategory != null) && (selectedCategory.equals(colorfulPair.first))) {
      return vintageTitles.get(position);
    }
    if ((selectedCategory != null) && (localPacks.containsKey(selectedCategory))) {
      return localPacks.get(selectedCategory).get(position);
    }
    if (selectedCategory != null) {
      for (CategoryEntry entry : cmsCategories) {
        if (entry.name.equals(selectedCategory) && (cmsPacks.containsKey(selectedCategory))) {
          return cmsPacks.get(selectedCategory).get(position);
        }
      }
    }
    return null;
  }
  
  private boolean isUnlocked(LibraryItem caption) {
    return unlockedNames.contains(caption.getCaption());
  }
  
  /**
   * Example: the credits caption with creditsEnabled false in the outro section returns false even
   * when outroEnabled is true, because the credits check comes first. In the intro section with
   * introEnabled, every row returns true.
   */
  private boolean isCreditsVisible(LibraryItem caption) {
    if (selectedCategory == null) {
      return false;
    }
    if (selectedCategory.equals(introPair.first) && introEnabled) {
      return true;
    }
    if (App.getStringRes(R.string.panel_ti_title_effect_credits).equals(caption.getCaption())) {
      return creditsEnabled;
    }
    if (selectedCategory.equals(outroPair.first)) {
      return outroEnabled;
    }
    return false;
  }
  
  /**
   * first is the text from App.getStringRes, and second is the same resource resolved under
   * Locale.ENGLISH. So second stays the same whatever the UI language, and findPackName returns it
   * for built-in sections. findPackPosition accepts either form.
   */
  public final Pair<String, String> makePair(int stringId) {
    return new Pair<String, String>(App.getStringRes(stringId), getLocalizedString(stringId));
  }
  
  /**
   * Returns an empty string when the app resources or context are not yet available; otherwise it
   * resolves the resource in an English configuration context.
   */
  public final String getLocalizedString(int stringId) {
    if ((App.getAppResources() == null) || (App.getAppContext() == null)) {
      return "";
    }
    Configuration config = new Configuration(App.getAppResources().getConfiguration());
    config.setLocale(Locale.ENGLISH);
    return App.getAppContext().createConfigurationContext(config).getString(stringId);
  }
  
  /**
   * Keyed by download URI, matching the key downloadCmsPack stores.
   */
  private boolean isDownloading(MotionGraphicTitleUnit item) {
    return downloadTasks.get(item.getDownloadUri()) != null;
  }
  
  /**
   * Does nothing when the target directory is null or missing. Progress, errors and completion are
   * passed to the unit on the UI thread.
   */
  private void downloadCmsPack(File packDirectory, String packUri, MotionGraphicTitleUnit item, DoneCallback doneCallback) {
    if ((packDirectory == null) || (!packDirectory.exists())) {
      return;
    }
    DownloadTask.DownloadListener unitListener = new DownloadTask.DownloadListener() {
      @Override
      public void onProgress(long current, long total) {
        // Float math rounded up: 1 of 3 bytes gives ceil(33.33) = 34.
        int percent = (int) Math.ceil((current * 100.0F) / total);
        Log.e(TAG, "downloading cms mgt progress..." + percent);
        App.runOnUiThread(() -> item.updateProgress(percent, true));
      }
      
      @Override
      public void onError(Exception e) {
        Log.e(TAG, "error while downloading cms mgt..." + e.getLocalizedMessage());
        App.runOnUiThread(() -> resetUnit(packUri, item));
      }
      
      @Override
      public void onStart() {
        App.runOnUiThread(() -> item.updateProgress(0, true));
      }
      
      @Override
      public void onFinish() {
        App.runOnUiThread(() -> finishUnit(packUri, item, doneCallback));
      }

      @Override
      public void onComplete(File packFile) {
        ((ZipExtractor) null).extractZipFile(packDirectory.getParentFile(), packFile);
      }

      @Override
      public void cancel() {

      }
    };
    DownloadTask task = new DownloadTask(URI.create(packUri), packDirectory, unitListener);
    // The task is registered before it is submitted, so isDownloading is already true and a second
    // tap does not start a duplicate.
    downloadTasks.put(packUri, task);
    if (executor.isShutdown()) {
      executor = Executors.newCachedThreadPool();
    }
    executor.submit(task);
  }

  /**
   * Clearing the entry lets a later tap retry the download.
   */
  private void resetUnit(String packUri, MotionGraphicTitleUnit item) {
    downloadTasks.remove(packUri);
    item.updateProgress(0, false);
  }
  
  /**
   * The done callback runs only when no other download is still registered and itemListener is
   * set. With two downloads running, the one that finishes first does not call its callback.
   */
  private void finishUnit(String packUri, MotionGraphicTitleUnit item, DoneCallback doneCallback) {
    downloadTasks.remove(packUri);
    item.updateProgress(0, false);
    if (downloadTasks.isEmpty()) {
      if (itemListener != null) {
        doneCallback.onDone();
      }
    }
  }
  
  /**
   * Each non-null title without an asset is logged and reported to Analytics as an exception, but
   * nothing is thrown and the title stays in the list.
   */
  public static void checkTitles(List<VideoEffect> effects) {
    Stopwatch stopwatch = new Stopwatch();
    stopwatch.start();
    for (int i = 0; i < effects.size(); i++) {
      EffectBase effect = effects.get(i);
      if ((effect != null) && (effect.getAsset() == null)) {
        String message = App.getStringRes(R.string.panel_ti_load_effect_failed);
        Log.e(TAG, message);
        String exception = "Title effect is unavailable: " + effect;
        Analytics.logException(new IllegalArgumentException(exception));
      }
    }
    stopwatch.logElapsed("Check %s units", effects.size());
  }
  
  /**
   * The third argument of createTitle is the title's order; intro and outro defaults use 0.
   */
  public final List<VideoEffect> getIntroTitles() {
    List<VideoEffect> intro = new ArrayList<>();
    intro.add(createTitle("Default_with_Fade", R.string.panel_ti_title_effect_intro, 0));
    return intro;
  }
  
  public final List<VideoEffect> getOutroTitles() {
    List<VideoEffect> outro = new ArrayList<>();
    outro.add(createTitle("Default_with_Fade", R.string.panel_ti_title_effect_outro, 0));
    outro.add(createTitle("Ending_Credits_001", R.string.panel_ti_title_effect_credits, 0));
    return outro;
  }
  
  /**
   * Ten entries, the first five with order 1 and the rest with order 2; both intro and outro lists
   * append them.
   */
  public final List<VideoEffect> getLightTitles() {
    List<VideoEffect> intro = new ArrayList<>();
    intro.add(createTitle("Amplify_Vertical", R.string.Amplify_Vertical, 1));
    intro.add(createTitle("Assembly_Line", R.string.Assembly_Line, 1));
    intro.add(createTitle("Balloon", R.string.Balloon, 1));
    intro.add(createTitle("Flip", R.string.Flip, 1));
    intro.add(createTitle("Flocking", R.string.Flocking, 1));
    intro.add(createTitle("PopUp_01", R.string.PopUp_01, 2));
    intro.add(createTitle("Roller_Coaster_Left", R.string.Roller_Coaster_Left, 2));
    intro.add(createTitle("Spiral", R.string.Spiral, 2));
    intro.add(createTitle("TranceLeft", R.string.TranceLeft, 2));
    intro.add(createTitle("Unite", R.string.Unite, 2));
    return intro;
  }
  
  /**
   * Each of the four ratio-dependent titles gets its 9:16 variant, its plain form, or nothing for
   * square. That gives 14 entries for 9:16 and other ratios, and 10 for square.
   */
  public final List<VideoEffect> getMovieTitles() {
    boolean isFullVideo = pageType.matches(AspectRatio.NINE_SIXTEEN);
    pageType.matches(AspectRatio.SIXTEEN_NINE);
    boolean isSquare = pageType.matches(AspectRatio.SQUARE);
    List<VideoEffect> movie = new ArrayList<>();
    movie.add(createTitle("Amplify_Vertical", R.string.Amplify_Vertical, 1));
    movie.add(createTitle("Assembly_Line", R.string.Assembly_Line, 1));
    movie.add(createTitle("Balloon", R.string.Balloon, 1));
    if (isFullVideo) {
      movie.add(createTitle("Fashion_Glitter_9_16", R.string.Fashion_Glitter_9_16, 1));
    } else if (!isSquare) {
      movie.add(createTitle("Fashion_Glitter", R.string.Fashion_Glitter, 1));
    }

    movie.add(createTitle("Flip", R.string.Flip, 1));
    movie.add(createTitle("Flocking", R.string.Flocking, 1));
    if (isFullVideo) {
      movie.add(createTitle("Movie_Opening_03_9_16", R.string.Movie_Opening_03_9_16, 2));
    } else if (!isSquare) {
      movie.add(createTitle("Movie_Opening_03", R.string.Movie_Opening_03, 2));
    }

    movie.add(createTitle("PopUp_01", R.string.PopUp_01, 2));
    movie.add(createTitle("Roller_Coaster_Left", R.string.Roller_Coaster_Left, 2));
    movie.add(createTitle("Spiral", R.string.Spiral, 2));
    movie.add(createTitle("TranceLeft", R.string.TranceLeft, 2));
    movie.add(createTitle("Unite", R.string.Unite, 2));
    if (isFullVideo) {
      movie.add(createTitle("Unite2_9_16", R.string.Unite2_9_16, 2));
    } else if (!isSquare) {
      movie.add(createTitle("Unite2", R.string.Unite2, 2));
    }

    if (isFullVideo) {
      movie.add(createTitle("Wedding_Secrets_9_16", R.string.Wedding_Secrets_9_16, 2));
    } else if (!isSquare) {
      movie.add(createTitle("Wedding_Secrets", R.string.Wedding_Secrets, 2));
    }
    return movie;
  }
  
  /**
   * A null directory listing gives an empty list. Every pack is unhidden, and it is starred when
   * its getName is in EffectCatalog's title names. The list is sorted by caption, and the filters
   * keep that order.
   */
  private List<MotionGraphicTitleUnit2> loadLocalPacksFromDisk() {
    File[] dirs = MotionGraphicsAssets.listDirectories();
    List<MotionGraphicTitleUnit2> packs = new ArrayList<>();
    List<String> starred = EffectCatalog.getTitleNames();
    if (dirs != null) {
      for (int i = 0; i < dirs.length; i++) {
        File packDir = dirs[i];
        MotionGraphicTitleUnit2 pack = MotionGraphicTitleUnit2.fromFolder(packDir);
        pack.setHidden(false);
        if (starred.contains(pack.getName())) {
          pack.setFavorite(true);
        }
        packs.add(pack);
      }
      sortByName(packs);
    }
    return packs;
  }
  
  /**
   * Case-insensitive by caption, so "alpha" sorts before "Beta".
   */
  public final void sortByName(List<MotionGraphicTitleUnit2> packs) {
    Collections.sort(packs, new Comparator<MotionGraphicTitleUnit2>() {
      @Override
      public int compare(MotionGraphicTitleUnit2 item0, MotionGraphicTitleUnit2 item1) {
        return item0.getCaption().compareToIgnoreCase(item1.getCaption());
      }
    });
  }
  
  /**
   * Each call replaces the four lists; a pack whose name is on none of the lists appears in no
   * local section.
   */
  private void fillPackLists(List<MotionGraphicTitleUnit2> packs) {
    localPacks.put(vintagePair.first, filterRetro(packs));
    localPacks.put(minimalistPair.first, filterMinimalist(packs));
    localPacks.put(interactivePair.first, filterInteractive(packs));
    localPacks.put(expressivePair.first, filterMotionGraphics(packs));
  }
  
  /**
   * Matching is exact on getName, including case and spacing.
   */
  public final List<MotionGraphicTitleUnit2> filterRetro(List<MotionGraphicTitleUnit2> packs) {
    List<MotionGraphicTitleUnit2> filtered = new ArrayList<>();
    List<String> names = new ArrayList<>();
    names.add("Retro Title 01");
    names.add("Retro Title 02");
    names.add("Retro Title 03");
    names.add("Retro Title 04");
    names.add("Retro Title 05");
    names.add("Retro Title 06");
    names.add("Retro Title 07");
    names.add("Retro Title 08");
    names.add("Retro Title 09");
    names.add("Retro Title 10");
    names.add("Social Media Title 10");
    names.add("TV Titles 10");
    for (MotionGraphicTitleUnit2 pack : packs) {
      if (names.contains(pack.getName())) {
        filtered.add(pack);
      }
    }
    return filtered;
  }
  
  /**
   * Thirty exact names, from 01 to 30.
   */
  public final List<MotionGraphicTitleUnit2> filterMinimalist(List<MotionGraphicTitleUnit2> packs) {
    List<MotionGraphicTitleUnit2> filtered = new ArrayList<>();
    List<String> names = new ArrayList<>();
    names.add("Minimalist Title 01");
    names.add("Minimalist Title 02");
    names.add("Minimalist Title 03");
    names.add("Minimalist Title 04");
    names.add("Minimalist Title 05");
    names.add("Minimalist Title 06");
    names.add("Minimalist Title 07");
    names.add("Minimalist Title 08");
    names.add("Minimalist Title 09");
    names.add("Minimalist Title 10");
    names.add("Minimalist Title 11");
    names.add("Minimalist Title 12");
    names.add("Minimalist Title 13");
    names.add("Minimalist Title 14");
    names.add("Minimalist Title 15");
    names.add("Minimalist Title 16");
    names.add("Minimalist Title 17");
    names.add("Minimalist Title 18");
    names.add("Minimalist Title 19");
    names.add("Minimalist Title 20");
    names.add("Minimalist Title 21");
    names.add("Minimalist Title 22");
    names.add("Minimalist Title 23");
    names.add("Minimalist Title 24");
    names.add("Minimalist Title 25");
    names.add("Minimalist Title 26");
    names.add("Minimalist Title 27");
    names.add("Minimalist Title 28");
    names.add("Minimalist Title 29");
    names.add("Minimalist Title 30");
    for (MotionGraphicTitleUnit2 pack : packs) {
      if (names.contains(pack.getName())) {
        filtered.add(pack);
      }
    }
    return filtered;
  }
  
  /**
   * Eleven exact names, from 01 to 11.
   */
  public final List<MotionGraphicTitleUnit2> filterInteractive(List<MotionGraphicTitleUnit2> packs) {
    List<MotionGraphicTitleUnit2> filtered = new ArrayList<>();
    List<String> names = new ArrayList<>();
    names.add("Interactive Title 01");
    names.add("Interactive Title 02");
    names.add("Interactive Title 03");
    names.add("Interactive Title 04");
    names.add("Interactive Title 05");
    names.add("Interactive Title 06");
    names.add("Interactive Title 07");
    names.add("Interactive Title 08");
    names.add("Interactive Title 09");
    names.add("Interactive Title 10");
    names.add("Interactive Title 11");
    for (MotionGraphicTitleUnit2 pack : packs) {
      if (names.contains(pack.getName())) {
        filtered.add(pack);
      }
    }
    return filtered;
  }
  
  /**
   * Sixteen exact names; only the numbers listed here are included.
   */
  public final List<MotionGraphicTitleUnit2> filterMotionGraphics(List<MotionGraphicTitleUnit2> packs) {
    List<MotionGraphicTitleUnit2> filtered = new ArrayList<>();
    List<String> names = new ArrayList<>();
    names.add("Motion Graphics 01");
    names.add("Motion Graphics 02");
    names.add("Motion Graphics 03");
    names.add("Motion Graphics 04");
    names.add("Motion Graphics 05");
    names.add("Motion Graphics 06");
    names.add("Motion Graphics 07");
    names.add("Motion Graphics 09");
    names.add("Motion Graphics 10");
    names.add("Motion Graphics 13");
    names.add("Motion Graphics 14");
    names.add("Motion Graphics 15");
    names.add("Motion Graphics 16");
    names.add("Motion Graphics 17");
    names.add("Motion Graphics 18");
    names.add("Motion Graphics 19");
    for (MotionGraphicTitleUnit2 pack : packs) {
      if (names.contains(pack.getName())) {
        filtered.add(pack);
      }
    }
    return filtered;
  }
  
  /**
   * Builds 39 titles, marking as selected each one whose asset name is in EffectCatalog's built-in
   * names; titles without an asset stay unmarked.
   */
  public List<VideoEffect> getStandardTitles() {
    List<VideoEffect> standard = new ArrayList<>();
    standard.add(createTitle("Bistro", R.string.Bistro, 1));
    standard.add(createTitle("Cream", R.string.Cream, 1));
    standard.add(createTitle("Fine", R.string.Fine, 1));
    standard.add(createTitle("Frog", R.string.Frog, 1));
    standard.add(createTitle("Happy", R.string.Happy, 1));
    standard.add(createTitle("Hollow", R.string.Hollow, 1));
    standard.add(createTitle("Jazz", R.string.Jazz, 1));
    standard.add(createTitle("Miss", R.string.Miss, 1));
    standard.add(createTitle("Night", R.string.Night, 1));
    standard.add(createTitle("Racer", R.string.Racer, 1));
    standard.add(createTitle("Steel", R.string.Steel, 1));
    standard.add(createTitle("Super", R.string.Super, 1));
    standard.add(createTitle("Title", R.string.Title, 1));
    standard.add(createTitle("Topic", R.string.Topic, 1));
    standard.add(createTitle("Writer", R.string.Writer, 1));
    standard.add(createTitle("Glow", R.string.Colorful_Glow, 1));
    standard.add(createTitle("Text", R.string.Text, 1));
    standard.add(createTitle("Notes", R.string.Notes, 1));
    standard.add(createTitle("Sky", R.string.Sky, 1));
    standard.add(createTitle("Light", R.string.Light, 1));
    standard.add(createTitle("Cutie", R.string.Cutie, 1));
    standard.add(createTitle("Phase", R.string.Phase, 1));
    standard.add(createTitle("Border", R.string.Border, 1));
    standard.add(createTitle("Club", R.string.Club, 1));
    standard.add(createTitle("Cool", R.string.Cool, 1));
    standard.add(createTitle("Flush", R.string.Flush, 1));
    standard.add(createTitle("Fresh", R.string.Fresh, 1));
    standard.add(createTitle("Gold", R.string.Gold, 1));
    standard.add(createTitle("Graffiti", R.string.Graffiti, 1));
    standard.add(createTitle("Heat", R.string.Heat, 1));
    standard.add(createTitle("Jungle", R.string.Jungle, 1));
    standard.add(createTitle("Pop", R.string.Pop, 1));
    standard.add(createTitle("Splash", R.string.Splash, 1));
    standard.add(createTitle("Stand", R.string.Stand, 1));
    standard.add(createTitle("Stellar", R.string.Stellar, 1));
    standard.add(createTitle("Story", R.string.Story, 1));
    standard.add(createTitle("Swing", R.string.Colorful_Glow, 1));
    standard.add(createTitle("Unique", R.string.Unique, 1));
    standard.add(createTitle("Youth", R.string.Youth, 1));
    List<String> ext = EffectCatalog.getBuiltinNames();
    for (VideoEffect title : standard) {
      if ((title.getAsset() != null) && (ext.contains(title.getAsset().getName()))) {
        title.setSelected(true);
      }
    }
    return standard;
  }
  
  /**
   * Builds 14 overlay titles and marks those whose asset name is in EffectCatalog's effect names.
   */
  public List<VideoEffect> getEffectTitles() {
    List<VideoEffect> overlays = new ArrayList<>();
    overlays.add(createTitle("BlinkingLightEffect", R.string.BlinkingLight, 1));
    overlays.add(createTitle("FireEffect", R.string.Fire, 1));
    overlays.add(createTitle("LightningEffect", R.string.Lightning, 1));
    overlays.add(createTitle("RunningDotEffect", R.string.RunningDot, 1));
    overlays.add(createTitle("RollTriangleEffect", R.string.RollTriangle, 1));
    overlays.add(createTitle("ColorfulNeonEffect", R.string.ColorfulNeon, 1));
    overlays.add(createTitle("NeonEffect", R.string.Neon, 1));
    overlays.add(createTitle("NeonEffect2", R.string.Neon2, 1));
    overlays.add(createTitle("SparkEffect", R.string.Spark, 1));
    overlays.add(createTitle("HandDrawnEffect", R.string.HandDrawn, 1));
    overlays.add(createTitle("HandDrawnEffect2", R.string.HandDrawn2, 1));
    overlays.add(createTitle("RainbowEffect", R.string.Rainbow, 1));
    overlays.add(createTitle("RibbonEffect", R.string.Ribbon, 1));
    overlays.add(createTitle("RibbonEffect2", R.string.Ribbon2, 1));
    List<String> ext = EffectCatalog.getEffectNames();
    for (VideoEffect effect : overlays) {
      if ((effect.getAsset() != null) && (ext.contains(effect.getAsset().getName()))) {
        effect.setSelected(true);
      }
    }
    return overlays;
  }
  
  /**
   * emptyTitles adds nothing, so classicTitles starts with Default_with_Fade, which the classic
   * folder uses as its thumbnail.
   */
  public List<VideoEffect> listAllTitles() {
    List<VideoEffect> all = new ArrayList<>();
    all.addAll(emptyTitles());
    all.addAll(defaultWithFadeTitles());
    all.addAll(EffectCatalog.loadTitles());
    all.addAll(getMovieTitles());
    return all;
  }
  
  public static List<VideoEffect> emptyTitles() {
    return new ArrayList<>();
  }
  
  /**
   * Each call builds a new instance, so the header item and allTitles hold different objects.
   */
  public static List<VideoEffect> defaultTitles() {
    List<VideoEffect> list = new ArrayList<>();
    list.add(createTitle("Default", R.string.Default, 1));
    return list;
  }
  
  public static List<VideoEffect> defaultWithFadeTitles() {
    List<VideoEffect> list = new ArrayList<>();
    list.add(createTitle("Default_with_Fade", R.string.Default_with_Fade, 0));
    return list;
  }
  
  /**
   * Every title is created in the "Title" group with the given name, string resource and order.
   */
  public static VideoEffect createTitle(String titleName, int resId, int unitOrder) {
    return VideoEffect.createDefault("Title", titleName, resId, unitOrder);
  }

  /**
   * The Logger2 methods below each forward to the matching Logs helper with this adapter.
   */
  @Override
  public String formatTime(String pattern, long time) {
    return Logs.formatTime(this, pattern, time);
  }

  @Override
  public void logInfo(String text) {
    Logs.logInfo(this, text);
  }

  @Override
  public void logErrorFormatted(String text, Object... args) {
    Logs.logErrorFormatted(this, text, args);
  }

  @Override
  public void logError(String text) {
    Logs.logError(this, text);
  }

  @Override
  public String getTag() {
    return Logs.getTag(this);
  }

  @Override
  public void logVerbose(String text) {
    Logs.logVerbose(this, text);
  }

  @Override
  public void logWarnThrowable(String text, Throwable t) {
    Logs.logWarnThrowable(this, text, t);
  }

  @Override
  public void logInfoFormatted(String text, Object... args) {
    Logs.logInfoFormatted(this, text, args);
  }

  @Override
  public String format2(String text, Object... args) {
    return Logs.format3(this, text, args);
  }

  @Override
  public void logVerboseFormatted(String text, Object... args) {
    Logs.logVerboseFormatted(this, text, args);
  }

  @Override
  public void logWarn(String text) {
    Logs.logWarn(this, text);
  }

  @Override
  public void logWarnFormatted(String text, Object... args) {
    Logs.logWarnFormatted(this, text, args);
  }

  @Override
  public void logErrorThrowable(String text, Throwable t) {
    Logs.logErrorThrowable(this, text, t);
  }

  @Override
  public String formatDate(String text, Date date) {
    return Logs.formatDate(this, text, date);
  }
  
  /**
   * Chooses which sections buildSectionMap lays out: built-ins with local packs, CMS categories
   * before them, or the reduced set with no local assets.
   */
  public enum LoadState {
    LocalMgtLoaded,
    CmsMgtLoaded,
    None
  }
  
  /**
   * Receives actions on built-in titles; onItemSelected follows opening a folder, and onItemClick
   * comes from the type 4 row.
   */
  public interface PanelListener {
    void onAddTitle(VideoEffect title, int type, int index);
    void onPlayTitle(VideoEffect title);
    void onItemSelected();
    void onItemClick();
    void onPackSelected(TimelineUnit pack);
  }
  
  /**
   * Receives actions on local packs and on CMS units, after the unit is turned into a source by
   * buildSource.
   */
  public interface ItemListener {
    void onItemAdd(MotionGraphicTitleUnit2 singleTitle, int index);
    void onItemPlay(MotionGraphicTitleUnit2 singleTitle);
    void onPackChosen(TimelineUnit title);
  }
  
  /**
   * May run more than once per load, once for each CMS task that reports back.
   */
  public interface LoadedCallback {
    void onLoaded();
  }
  
  /**
   * Runs on the UI thread after the last registered download finishes.
   */
  public interface DoneCallback {
    void onDone();
  }
  
  public interface LibraryItem {
    String getCaption();
    File getFile();
    Uri getThumbnailUri();
    boolean isNew();
    boolean isLocked();
    void setNew(boolean value);
  }
  
  /**
   * Inner class, so its listeners read and change the adapter's selection, maps and download state
   * directly.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {
    private TextView captionView;
    public ImageView thumbnailView;
    public View frameView;
    public View addButton;
    public View playButton;
    public View newBadge;
    public ImageView lockIcon;
    public View grayOutView;
    /**
     * Fixed when the holder is created; the add and play buttons branch on it.
     */
    private int viewType;
    public ProgressBar loadingBar;
    /**
     * Set by bindItem; folder and type 4 holders never set it.
     */
    public LibraryItem item;
    /**
     * The second key of the bound section: the English name or CMS guid.
     */
    public String packKey;
    
    /**
     * Only title holders look up the frame, badge, lock and button views; folder and type 4
     * holders leave them null.
     */
    public ViewHolder(View origin, PanelListener listener, int type) {
      super(origin);
      captionView = origin.findViewById(R.id.library_unit_caption);
      thumbnailView = origin.findViewById(R.id.library_unit_thumbnail);
      viewType = type;
      switch (type) {
      case 4:
            bindAnimatedView(origin, listener);
            break;
      case 5:
            bindDownloadView(origin, listener);
            break;
      default:
            bindTitleView(origin, listener);
      }
    }
    
    /**
     * Stopping before starting restarts an AnimationDrawable background from its first frame.
     */
    public final void bindAnimatedView(View source, PanelListener listener) {
      Drawable drawable = this.thumbnailView.getBackground();
      if (drawable instanceof AnimationDrawable) {
        AnimationDrawable animatedDrawable = (AnimationDrawable) drawable;
        animatedDrawable.stop();
        animatedDrawable.start();
      }
      source.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (listener != null) {
            listener.onItemClick();
          }
        }
      });
    }
    
    /**
     * Opens the section stored at this holder's position, then notifies the listener.
     */
    public final void bindDownloadView(View source, PanelListener listener) {
      source.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          int position = TitleLibraryAdapter.ViewHolder.this.getAdapterPosition();
          // A holder with no adapter position gives -1, which is never a key, so the click is
          // ignored.
          if (sectionPairs.get(position) == null) {
            return;
          }
          setCategory(sectionPairs.get(position).first);
          listener.onItemSelected();
        }
      });
    }
    
    public final void bindTitleView(View source, PanelListener listener) {
      frameView = source.findViewById(R.id.library_unit_frame);
      addButton = source.findViewById(R.id.library_unit_add);
      newBadge = source.findViewById(R.id.library_new);
      playButton = source.findViewById(R.id.library_unit_play);
      grayOutView = source.findViewById(R.id.library_gray_out_view);
      lockIcon = source.findViewById(R.id.library_unit_lock);
      loadingBar = source.findViewById(R.id.library_unit_loading);
      // Redraws the old and new selected rows and centers the new one; the click also clears the
      // item's new flag and its unlock badge.
      source.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          int position = getAdapterPosition();
          if (item != null) {
            item.setNew(false);
          }
          TitleLibraryAdapter.this.notifyItemChanged(selectedIndex);
          selectedIndex = position;
          TitleLibraryAdapter.this.notifyItemChanged(selectedIndex);
          scrollToCenter(selectedIndex);
          if (isUnlocked(item)) {
            unlockedNames.remove(item.getCaption());
          }
        }
      });
      addButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // Built-in titles go to panelListener; local packs (type 7) and CMS units go to
          // itemListener. Add reads the adapter's current panelListener, while play uses the
          // listener passed in at creation.
          if ((viewType != 7) && (viewType != 10) && (panelListener != null)) {
            panelListener.onAddTitle((VideoEffect)item, viewType, getAdapterPosition());
          }
          if ((viewType == 7) && (itemListener != null)) {
            itemListener.onItemAdd((MotionGraphicTitleUnit2)item, getAdapterPosition());
          }
          // A CMS unit that needs a download is added only after the download finishes, using the
          // row position at that moment. A unit already downloading is ignored until its download
          // ends.
          if ((item instanceof MotionGraphicTitleUnit) && (itemListener != null)) {
            MotionGraphicTitleUnit cmsUnit = (MotionGraphicTitleUnit)item;
            if (cmsUnit.needsDownload()) {
              if (!isDownloading(cmsUnit)) {
                downloadCmsPack(cmsUnit.getZipFile(), cmsUnit.getDownloadUri(), cmsUnit, new DoneCallback() {
                  @Override
                  public void onDone() {
                    addUnit(cmsUnit);
                  }
                });
              }
            } else if (!isDownloading(cmsUnit)) {
              itemListener.onItemAdd(cmsUnit.buildSource(), getAdapterPosition());
            }
          }
        }
        
        private void addUnit(MotionGraphicTitleUnit item) {
          itemListener.onItemAdd(item.buildSource(), getAdapterPosition());
        }
      });
      playButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if ((viewType != 7) && (viewType != 10) && (listener != null)) {
            listener.onPlayTitle((VideoEffect)item);
          }
          if ((viewType == 7) && (itemListener != null)) {
            itemListener.onItemPlay((MotionGraphicTitleUnit2)item);
          }
          // Same flow as the add button, except that the finished unit is played rather than
          // added.
          if ((item instanceof MotionGraphicTitleUnit) && (itemListener != null)) {
            MotionGraphicTitleUnit cmsUnit = (MotionGraphicTitleUnit)item;
            if (cmsUnit.needsDownload()) {
              if (!isDownloading(cmsUnit)) {
                downloadCmsPack(cmsUnit.getZipFile(), cmsUnit.getDownloadUri(), cmsUnit, new DoneCallback() {
                  @Override
                  public void onDone() {
                    playUnit(cmsUnit);
                  }
                });
              }
            } else if (!isDownloading(cmsUnit)) {
              itemListener.onItemPlay(cmsUnit.buildSource());
            }
          }
        }
        
        private void playUnit(MotionGraphicTitleUnit item) {
          itemListener.onItemPlay(item.buildSource());
        }
      });
    }
    
    /**
     * Shows the display name and keeps the second key; the thumbnail prefers the URI, falls back
     * to an existing file, and is otherwise left as it was.
     */
    private void bindPackContent(String pack, String packName, LibraryItem thumbnailItem) {
      captionView.setText(pack);
      this.packKey = packName;
      if ((thumbnailItem != null) && (thumbnailItem.getThumbnailUri() != null)) {
        Glide.with(this.itemView.getContext())
                .load(thumbnailItem.getThumbnailUri())
                .centerInside().into(thumbnailView);
      } else if ((thumbnailItem != null) && (thumbnailItem.getFile() != null) && (thumbnailItem.getFile().exists())) {
        Glide.with(this.itemView.getContext())
                .load(thumbnailItem.getFile())
                .centerInside().into(thumbnailView);
      }
    }
    
    /**
     * Only rows bound to a CMS unit that have a loading bar show progress.
     */
    public void updateProgress(int progress, boolean visible) {
      if ((!(item instanceof MotionGraphicTitleUnit)) || (loadingBar == null)) {
        return;
      }
      loadingBar.setVisibility(visible ? View.VISIBLE : View.GONE);
      loadingBar.setProgress(progress);
    }
    
    private void bindItem(LibraryItem caption) {
      item = caption;
      // The overlay is made clickable while visible, so it takes taps that would otherwise reach
      // the row.
      boolean showLock = isCreditsVisible(caption);
      if (showLock) {
        grayOutView.setVisibility(View.VISIBLE);
        grayOutView.setClickable(true);
      } else {
        grayOutView.setVisibility(View.GONE);
        grayOutView.setClickable(false);
      }
      // The bar is shown only while this unit's download is registered, and starts at the unit's
      // last reported progress.
      if ((caption instanceof MotionGraphicTitleUnit) && (loadingBar != null)) {
        MotionGraphicTitleUnit cmsUnit = (MotionGraphicTitleUnit)caption;
        boolean downloadInProgress = isDownloading(cmsUnit);
        loadingBar.setVisibility(downloadInProgress ? View.VISIBLE : View.GONE);
        if (downloadInProgress) {
          loadingBar.setProgress(cmsUnit.getProgress());
        }
      } else {
        loadingBar.setVisibility(View.GONE);
      }
      // The selection is compared with the holder's current adapter position.
      boolean selected = (selectedIndex == getAdapterPosition());
      itemView.setSelected(selected);
      captionView.setText(caption.getCaption());
      if (selected) {
        frameView.setVisibility(View.VISIBLE);
      } else {
        frameView.setVisibility(View.GONE);
      }
      // A title shows the badge when it is new, or when the TITLE feature is pinned and its
      // caption is still in unlockedNames.
      if (caption.isNew()) {
        newBadge.setVisibility(View.VISIBLE);
      } else if ((NewFeatureTracker.NewFeatureId.TITLE.isPinned())
              && (isUnlocked(caption))) {
        newBadge.setVisibility(View.VISIBLE);
      } else {
        newBadge.setVisibility(View.GONE);
      }
      // The lock is hidden for unlocked items and for every item while a subscription is active.
      if ((!caption.isLocked()) || (PurchaseManager.hasSubscription())) {
        lockIcon.setVisibility(View.GONE);
      } else {
        lockIcon.setVisibility(View.VISIBLE);
      }
      if (caption.getThumbnailUri() != null) {
        Glide.with(this.itemView.getContext())
                .load(caption.getThumbnailUri())
                .centerInside().into(thumbnailView);
      } else if ((caption.getFile() != null) && (caption.getFile().exists())) {
        Glide.with(this.itemView.getContext())
                .load(caption.getFile())
                .centerInside().into(thumbnailView);
      }
    }
    
    /**
     * Uses a wider dimension than scrollToPack: a 1080 px screen and a 600 px dimension give
     * (int)480.0 / 2 = 240.
     */
    private void scrollToCenter(int targetPosition) {
      float width = App.getContextSource().getScreenWidth();
      float libWidth = App.getAppResources().getDimension(R.dimen.t200dp);
      int centeringOffset = (int) (width - libWidth) / 2;
      layoutManager.scrollToPositionWithOffset(targetPosition, centeringOffset);
    }
  }
}
