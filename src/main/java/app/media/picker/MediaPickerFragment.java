/*
 * Hosts a ViewPager with one page per media tab, and each page is a RecyclerView that first lists
 * folders through FolderAdapter2. Clicking a folder saves the list's scroll position, swaps in a
 * MediaAdapter for that folder's media and flags the page's slot in tabLoaded. Navigating up calls
 * resetCurrentTab, which puts the folder adapter back, restores the saved scroll and clears the
 * flag, then hands the outcome to the back listener taken from the activity in onAttach. The
 * recycler, adapter and scroll entries are shared SparseArrays keyed by tab type, while tabLoaded
 * is indexed by pager position. readTabArguments must run before setupPager so that the pager
 * adapter receives the chosen tabs.
 */
package app.media.picker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.ScrollPosition;
import com.en.creative.video.editing.page.mediapicker.MediaPickerActivity;
import com.en.creative.video.editing.R;
import app.image.ViewHost;
import app.image.ViewUtils;
import d.e.a.logging.Logger2;
import d.e.a.logging.Logs;

import java.util.Date;
import java.util.List;

public class MediaPickerFragment extends Fragment
        implements Logger2,
        ViewHost {

    /**
     * Tab identifiers are taken from the MediaType folder values.
     */
    public static final int TAB_VIDEO = MediaType.VIMAG_FOLDER.value;
    public static final int TAB_IMAGE = MediaType.IMAGE_FOLDER.value;
    public static final int TAB_AUDIO = MediaType.AUDIO_FOLDER.value;


    /**
     * Created in setupPager, and read by resetCurrentTab to find the page being shown.
     */
    public ViewPager pager;
    public PickerPagerAdapter pagerAdapter;
    // Saved scroll position per tab.
    public SparseArray<ScrollPosition> scrollPositions = new SparseArray<>();
    /**
     * Filled by instantiateItem under tab.type; showTab expects both entries for a type to exist,
     * so that page must already have been instantiated.
     */
    public SparseArray<RecyclerView> recyclerViews = new SparseArray<>();
    public SparseArray<FolderAdapter2> adapters = new SparseArray<>();

    /**
     * Stays null when the activity provides neither interface, and onNavigateUp checks for that.
     */
    public BackPressListener listener;
    public final app.media.picker.MediaTab[] defaultTabs = {
            app.media.picker.MediaTab.PHOTO_TAB,
            app.media.picker.MediaTab.VIDEO_TAB,
            app.media.picker.MediaTab.AUDIO_TAB};
    public MediaTab[] tabs = defaultTabs;
    /**
     * One flag per pager position, true while that page shows a folder's media instead of the
     * folder list; readTabArguments rebuilds it with the same length as tabs.
     */
    public boolean[] tabLoaded = new boolean[defaultTabs.length];

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        readTabArguments();
        setupPager();
        setupNavigation();
        setToolbarTitle(getString(R.string.app_name));
    }

    /**
     * Resets the title, puts the folder adapter back on the tab's recycler and reapplies the
     * scroll position recorded when the folder was opened.
     */
    public final void showTab(int mediaType) {
        setToolbarTitle(getString(R.string.app_name));
        RecyclerView recycler = recyclerViews.get(mediaType);
        FolderAdapter2 folderAdapter = adapters.get(mediaType);
        recycler.setAdapter(folderAdapter);
        restoreScrollPosition(mediaType, recycler);
    }

    public final void setupNavigation(){
        Toolbar toolbar = (Toolbar) findViewById2(R.id.topToolbarId);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigateUp();
            }
        });
    }

    /**
     * Passes along whether a tab went back to its folder list and returns the listener's answer;
     * it returns false when there is no listener.
     */
    public boolean onNavigateUp(){
        boolean done = resetCurrentTab();
        if (listener != null) {
            return listener.onBackRequested(done);
        }
        return false;
    }

    /**
     * If the current tab shows the media of a folder, goes back to its folder list.
     * Returns true if it did.
     */
    public final boolean resetCurrentTab() {
        // For example, after a folder is opened on page 1, the first up press shows tabs[1]'s
        // folders, clears tabLoaded[1] and returns true, and a second press returns false.
        int position = pager.getCurrentItem();
        if (position < tabLoaded.length && tabLoaded[position]){
            int mediaType = tabs[position].type;
            showTab(mediaType);
            tabLoaded[position] = false;
            return true;
        }
        return false;
    }

    /**
     * Each int under USE_TABS_KEY becomes a tab in order, and a missing key or null array keeps
     * the defaults; two entries with the same type share one key, so the page instantiated later
     * overwrites the other's recycler and adapter entries.
     */
    public final void readTabArguments(){
        Bundle args = getArguments();
        if (args != null && args.containsKey(
                MediaPickerActivity.IntentKeys.USE_TABS_KEY)) {
            int[] tabTypes = args.getIntArray(
                    MediaPickerActivity.IntentKeys.USE_TABS_KEY);
            if (tabTypes != null) {
                int len = tabTypes.length;
                tabLoaded = new boolean[len];
                tabs = new MediaTab[len];
                for (int i=0; i<len; i++){
                    tabs[i] = MediaTab.fromType(tabTypes[i]);
                }
            }
        }
    }

    /** Record current scroll position for this tab. */
    public final void recordScrollPosition(int mediaType, RecyclerView recycler) {
        // Only LinearLayoutManager is handled, and other layout managers record nothing.
        RecyclerView.LayoutManager lm = recycler.getLayoutManager();
        if (lm instanceof LinearLayoutManager) {
            LinearLayoutManager llm = (LinearLayoutManager) lm;
            int firstPos = llm.findFirstCompletelyVisibleItemPosition();
            // The result is -1 when no item is fully visible, and then any older saved position
            // for the type is kept.
            if (firstPos >= 0) {
                // Get offset of first visible item from top of viewport.
                int offset = (int) llm.findViewByPosition(firstPos).getY();
                // For example, if item 12 is the first fully visible item, at y=40, the saved
                // value is ScrollPosition(12, 40).
                ScrollPosition sp = new ScrollPosition(firstPos, offset);
                scrollPositions.put(mediaType, sp);
            }
        }
    }

    @Override
    public void onAttach(Activity a) {
        super.onAttach(a);
        if (a instanceof BackPressListener) {
            listener = (BackPressListener) a;
        } else
        if (a instanceof BackHandlerProvider) {
            BackHandlerProvider p = (BackHandlerProvider) a;
            listener = p.getBackHandler();
        }
    }

    public final void setToolbarTitle(String title) {
        // The title view may be absent from the hosting layout, hence the null check.
        TextView t = (TextView) findViewById2(R.id.topToolbarTitle);
        if (t != null) {
            t.setText(title);
        }
    }

    @Override
    public void onAttach(Context ctx) {
        super.onAttach(ctx);
    }

    public final void setupPager() {
        // The adapter keeps the tabs array it is given, so a later change to the tabs field does
        // not reach the pager.
        pagerAdapter = new PickerPagerAdapter(tabs);
        pager = (ViewPager) findViewById2(R.id.pickerFragmentPager);
        pager.setAdapter(pagerAdapter);
    }

    /**
     * Applies the saved scroll position for the given media type
     * to the recycler view.
     */
    public final void restoreScrollPosition(
            int mediaType,
            RecyclerView recycler) {
        ScrollPosition sp = scrollPositions.get(mediaType);
        // With nothing saved for the type, the recycler keeps its current position.
        if (sp != null) {
            sp.applyTo(recycler);
        }
    }

    @Override
    public final void onCreate(
            Bundle savedInstanceState
    ) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater,
                         ViewGroup container,
                         Bundle savedInstanceState) {
        // attachToRoot is false because the fragment's view is attached to the container by the
        // fragment machinery.
        return inflater.inflate(R.layout.fragment_media_picker, container, false);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public String formatTime(String pattern, long time) {
        // This and the interface methods below forward to Logs or ViewUtils, with this fragment as
        // the first argument.
        return Logs.formatTime(this, pattern, time);
    }

    @Override
    public void logInfo(String message) {
        Logs.logInfo(this, message);
    }

    @Override
    public void showChild(ViewGroup parent, View child) {
        ViewUtils.showChild(this, parent, child);
    }

    @Override
    public void logErrorFormat(String format, Object... args) {
        Logs.logErrorFormat(this, format, args);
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
    public void logWarnException(String message, Throwable throwable) {
        Logs.logWarnException(this, message, throwable);
    }

    @Override
    public void logInfoFormat(String format, Object... args) {
        Logs.logInfoFormat(this, format, args);
    }

    @Override
    public void selectExclusive(View view, List<View> list) {
        ViewUtils.selectExclusive(this, view, list);
    }

    @Override
    public String formatMessage(String format, Object... args) {
        return Logs.formatMessage(this, format, args);
    }

    @Override
    public void logDebugFormat(String format, Object... args) {
        Logs.logDebugFormat(this, format, args);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends View> T findViewById2(int id) {
        // The cast is unchecked, so a mismatch only fails as a ClassCastException where the caller
        // assigns the result.
        return (T) ViewUtils.findHostView(this, id);
    }

    @Override
    public void logWarn(String message) {
        Logs.logWarn(this, message);
    }

    @Override
    public void logWarnFormat(String format, Object... args) {
        Logs.logWarnFormat(this, format, args);
    }

    @Override
    public void logErrorException(String message, Throwable throwable) {
        Logs.logErrorException(this, message, throwable);
    }

    @Override
    public void selectChild(ViewGroup parent, View child) {
        ViewUtils.selectChild(this, parent, child);
    }

    @Override
    public String formatDate(String pattern, Date date) {
        return Logs.formatDate(this, pattern, date);
    }

    /**
     * Builds one page per tab; each page's root view is also the key object the pager tracks,
     * which is why isViewFromObject compares identity.
     */
    public class PickerPagerAdapter extends PagerAdapter {

        public app.media.picker.MediaTab[] tabs;

        public PickerPagerAdapter(
                app.media.picker.MediaTab[] tabs
        ){
            if (tabs == null){
                // A null array gives a pager with no pages.
                tabs = new app.media.picker.MediaTab[0];
            }
            this.tabs = tabs;
        }

        @Override
        public int getCount() {
            return tabs.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object item) {
            return view == item;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Context context = container.getContext();
            LayoutInflater inf = LayoutInflater.from(context);
            View rootView = inf.inflate(
                    R.layout.viewpager_mediapickerpager_item, container,false);
            // The page is added by hand because it was inflated with attachToRoot set to false,
            // and the PagerAdapter contract requires instantiateItem to add it.
            container.addView(rootView);

            RecyclerView recycler = rootView.findViewById(R.id.mediaPickerRecycler);
            recycler.setLayoutManager(new LinearLayoutManager(context));
            app.media.picker.MediaTab tab = tabs[position];
            // Registered as the folder adapter's count listener: a positive value hides the hint,
            // and zero or less shows it with the tab's empty-state text.
            IntSelectListener listener = new IntSelectListener() {

                @Override
                public void onTypeSelected(int value) {
                    View hint = rootView.findViewById(R.id.mediaPickerHintMsgView);
                    hint.setVisibility(value > 0 ? View.GONE : View.VISIBLE);
                    TextView textView = hint.findViewById(R.id.view_hint_msg);
                    textView.setText(tab.emptyHintResId);
                    // Reapplies any scroll position saved for this tab type once the adapter
                    // reports its value.
                    restoreScrollState(MediaPickerFragment.this, tab.type, recycler);
                }
            };

            FolderAdapter2 adapter = new FolderAdapter2(context);
            adapter.setFolderType(tab.type);
            adapter.setCountListener(listener);
            // Opening a folder replaces the folder list on this same recycler with that folder's
            // media, using the tab's default sort.
            adapter.setListener(new FolderAdapter2.OnFolderClickListener() {
                @Override
                public void onFolderClick(String folderName, String folderNameReadable) {
                    updateToolbarTitle(MediaPickerFragment.this, folderNameReadable);
                    int mediaType = tab.type;
                    String mediaSort = tab.defaultSortOption();
                    MediaAdapter mediaAdapter = new MediaAdapter(
                            MediaPickerFragment.this.getActivity());
                    mediaAdapter.setFolderType(mediaType);
                    mediaAdapter.setQuery(folderName);
                    mediaAdapter.setSortSpec(mediaSort);
                    // Media selections go to the activity's back listener, which extends
                    // MediaSelectListener.
                    mediaAdapter.setListener(getListener(MediaPickerFragment.this));
                    mediaAdapter.loadItems();
                    // The scroll position is saved before the adapter is swapped, because
                    // afterwards the positions would belong to the media list.
                    saveScrollState(MediaPickerFragment.this, mediaType, recycler);
                    recycler.setAdapter(mediaAdapter);
                    // Flags this position so that resetCurrentTab knows the page can go back to
                    // its folders.
                    getTabLoaded(MediaPickerFragment.this)[position] = true;
                }
            });
            adapter.loadFolders();
            recycler.setAdapter(adapter);
            // Registered by type so that showTab can later restore this recycler and folder
            // adapter.
            getRecyclerViews(MediaPickerFragment.this).put(tab.type, recycler);
            getAdapters(MediaPickerFragment.this).put(tab.type, adapter);
            return rootView;
        }

        @Override
        public void destroyItem(
                ViewGroup container,
                int position,
                Object object) {
            // The view is dropped and the page no longer counts as showing a folder's media. The
            // recycler and adapter entries for the type remain in the arrays.
            container.removeView((View) object);
            getTabLoaded(MediaPickerFragment.this)[position] = false;
        }
    }

    /**
     * These static accessors give the anonymous listeners inside PickerPagerAdapter access to the
     * fragment's fields and methods.
     */
    public static BackPressListener getListener(
            MediaPickerFragment fragment
    ) {
        return fragment.listener;
    }

    public static void updateToolbarTitle(MediaPickerFragment fragment, String item) {
        fragment.setToolbarTitle(item);
    }

    public static void restoreScrollState(
            MediaPickerFragment fragment,
            int type,
            RecyclerView recycler) {
        fragment.restoreScrollPosition(type, recycler);
    }

    public static void saveScrollState(
            MediaPickerFragment fragment,
            int type,
            RecyclerView recycler) {
        fragment.recordScrollPosition(type, recycler);
    }

    public static SparseArray<RecyclerView> getRecyclerViews(MediaPickerFragment fragment) {
        return fragment.recyclerViews;
    }

    public static SparseArray<FolderAdapter2> getAdapters(MediaPickerFragment fragment) {
        return fragment.adapters;
    }

    public static boolean[] getTabLoaded(MediaPickerFragment fragment) {
        return fragment.tabLoaded;
    }

    // required listener for the owning fragment activity.
    public interface BackPressListener extends MediaAdapter.MediaSelectListener{
        /**
         * Receives true when the current tab was just returned to its folder list, and its result
         * becomes the return value of onNavigateUp.
         */
        boolean onBackRequested(boolean recordModified);
    }
    // lets the activity supply the BackPressListener.
    public interface BackHandlerProvider {
        BackPressListener getBackHandler();
    }
}
