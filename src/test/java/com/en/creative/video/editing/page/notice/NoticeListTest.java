package com.en.creative.video.editing.page.notice;

import static org.junit.Assert.assertEquals;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.en.creative.video.editing.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.download.LocalServerProcess;
import app.notice.list.Notice;

/**
 * Notices: the notice screen loads the notices from the CMS, each with its
 * title, in the order the server sends them.
 */
@RunWith(RobolectricTestRunner.class)
public class NoticeListTest {

    @Test
    public void noticesFromTheServerAreListed() throws Exception {
        try (LocalServerProcess server = LocalServerProcess.start()) {
            server.register();
            NoticeActivity activity = Robolectric.buildActivity(NoticeActivity.class).setup().get();
            ExpandableListView list = activity.findViewById(R.id.noticeExpandableListView);

            LocalServerProcess.await(() -> list.getExpandableListAdapter() != null
                    && list.getExpandableListAdapter().getGroupCount() == 3);
            ExpandableListAdapter notices = list.getExpandableListAdapter();
            assertEquals("New colour presets", ((Notice) notices.getGroup(1)).getFeature());
        }
    }
}
