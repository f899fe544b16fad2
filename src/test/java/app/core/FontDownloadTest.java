/*
 * Takes one CMS font from the list to installation, then checks the licence screen. FontCache
 * first loads the cached font list from the local server, and the test finds NotoSansOgham there
 * with no typeface. A RecyclerView with FontListAdapter is measured and laid out by hand so its
 * rows exist. A touch on the font's row then starts the download, which ends when the listener's
 * onFontReady gets that font. A reload must still find the font with a typeface and a file on
 * disk, and the licence activity must come to show the font licence.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.about.OpenSourceDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import app.dialog.FontListAdapter;
import app.download.LocalServerProcess;

/**
 * Fonts, against the local server: the CMS font list brings a font that is not on the
 * phone yet; touched in the font list it downloads and is listed as installed; the font licence
 * from the server shows under the open-source licences.
 */
@RunWith(RobolectricTestRunner.class)
public class FontDownloadTest {

    @Test
    public void cmsFontDownloadsFromTheListAndItsLicenceShows() throws Exception {
        try (LocalServerProcess server = LocalServerProcess.start()) {
            server.register();
            // This is a one-element array, so the anonymous callback can set a flag that the await
            // lambda reads. Only onComplete sets it, so an error leaves await to time out.
            boolean[] listed = new boolean[1];
            FontCache.loadCachedFonts(new TaskCallback() {
                @Override
                public void onStart() {
                }

                @Override
                public void onComplete() {
                    listed[0] = true;
                }

                @Override
                public void onError(Exception e) {
                }

                @Override
                public void onProgress(int progress) {
                }
            });
            LocalServerProcess.await(() -> listed[0]);
            // Runs once the cached CMS list has arrived; find below throws if the font is not then
            // in FontCache.getFontList.
            FontCache.loadFonts();
            FontCache.FontItem font = find("NotoSansOgham");
            // No typeface yet means the font is not installed before the touch.
            assertNull(font.typeface);

            // The font list as the title's text-style dialog shows it.
            Activity activity = Robolectric.setupActivity(Activity.class);
            RecyclerView list = new RecyclerView(activity);
            list.setLayoutManager(new LinearLayoutManager(activity));
            FontListAdapter adapter = new FontListAdapter(activity);
            // Holds the font the adapter reports ready; the await below compares it by identity
            // with font.
            FontCache.FontItem[] ready = new FontCache.FontItem[1];
            adapter.setListener(new FontListAdapter.FontListener() {
                // The adapter's setDownloading stores the font here and getCurrentFont reads it
                // back, so this field links the two calls.
                FontCache.FontItem current;

                @Override
                public FontCache.FontItem getCurrentFont() {
                    return current;
                }

                @Override
                public void onFontReady(FontCache.FontItem fontItem) {
                    ready[0] = fontItem;
                }

                @Override
                public void setDownloading(FontCache.FontItem fontItem) {
                    current = fontItem;
                }

                @Override
                public void showMessage(int resid) {
                }

                @Override
                public void onDownloadError(String message) {
                }
            });
            adapter.setFonts(FontCache.getFontList());
            list.setAdapter(adapter);
            activity.setContentView(list);
            // The explicit measure and layout at 1080 by 1920 give the list its view holders, so
            // findViewHolderForAdapterPosition below has one for the font's position.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);

            View row = list.findViewHolderForAdapterPosition(FontCache.getFontList().indexOf(font)).itemView;
            long now = SystemClock.uptimeMillis();
            // Only an ACTION_UP at (1,1) is dispatched, with equal down and event times. The wait
            // below shows this is enough to start the download.
            row.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
            LocalServerProcess.await(() -> ready[0] == font);

            assertNotNull(font.typeface);
            // The row's download icon is hidden once the font is ready.
            assertEquals(View.INVISIBLE, row.findViewById(R.id.font_download_image).getVisibility());
            // Rebuilding the list and looking up the font by name again checks the installed state
            // as a fresh list sees it, including a real file at the item's path.
            FontCache.loadFonts();
            FontCache.FontItem installed = find("NotoSansOgham");
            assertNotNull(installed.typeface);
            assertTrue(new File(installed.path).isFile());

            OpenSourceDetailActivity licences = Robolectric.setupActivity(OpenSourceDetailActivity.class);
            TextView text = licences.findViewById(R.id.openSourceDetail);
            // The licence text can arrive after the activity is set up, so the looper runs until
            // the font licence appears. The fixed heading must still come first.
            LocalServerProcess.await(() -> text.getText().toString().contains("SIL Open Font License"));
            assertTrue(text.getText().toString().startsWith("Open-source software used in this app"));
        }
    }

    private static FontCache.FontItem find(String name) {
        for (FontCache.FontItem item : FontCache.getFontList()) {
            if (item.name.equals(name)) {
                return item;
            }
        }
        throw new AssertionError(name + " is not in the font list");
    }
}
