/*
 * Handles the response for one pattern page and drives the page chain of PatternListTask. For a
 * valid page, the entries are converted and appended to the task's shared list, the counters are
 * updated, and the page's thumbnails are downloaded. Once those finish, the next page is
 * requested, or, once past totalCount, the filtered list is delivered on the main thread. Invalid
 * data, a non-OK status or a request error posts an error and stops the chain.
 */
package app.cms.client;

import android.util.Log;

import app.cache.VideoUnit;
import app.download.ApiManager.ResultCode;
import app.image.ThreadUtils;
import app.network.request.ResponseCallback;

import java.util.List;

public class PatternPageCallback implements ResponseCallback<TemplateListResponse> {
    private final PatternListTask task;
    private final int startIndex;
    private final boolean refresh;

    public PatternPageCallback(PatternListTask task, int startIndex, boolean refresh) {
        this.task = task;
        this.startIndex = startIndex;
        this.refresh = refresh;
    }

    @Override
    public void onSuccess(TemplateListResponse data, boolean isLocal) {
        if (data==null || !(data instanceof TemplateListResponse)) {
            Log.e(task.tag, "deserialize instaFill pattern error at start index: " + startIndex);
            task.postError(new TaskResult(ResultCode.ERROR, null));
        } else if (!data.status.equals("OK")) {
            Log.e(task.tag, "request instaFill pattern, response code not OK at start index: " + startIndex);
            task.postError(new TaskResult(ResultCode.ERROR, null));
        } else {
            TemplateListResponse response = data;
            List<TemplateListResponse.TemplateEntry> entries = response.templates;
            if (entries!=null) {
                List<VideoUnit> itemList = task.toItems(entries, startIndex);
                task.patterns.addAll(itemList);
                // hasNext becomes true as soon as any page comes from the local copy, and it stays
                // true.
                task.hasNext |= isLocal;
                task.completedCount++;
                if (isLocal) {
                    task.expectedCount++;
                }
            }
            // Runs even when entries is null; downloadThumbs then completes at once and the chain
            // moves on.
            task.downloadThumbs(entries, startIndex, 0, new PatternListTask.CompleteListener() {
                @Override
                public void onComplete() {
                    // Example with totalCount 65: pages start at 1, 31 and 61. After page 61, 61 +
                    // 30 = 91 exceeds 65, so the result is delivered.
                    if (startIndex + task.pageSize <=response.totalCount) {
                        task.requestPatterns(startIndex + task.pageSize, refresh);
                    } else {
                        ThreadUtils.runOnMainThread(()-> deliverResult());
                    }
                }

                private void deliverResult() {
                    // complete is true when every counted page was served locally, or when no page
                    // was counted at all.
                    task.callback.onPatternsLoaded(task.filterOwned(task.patterns), task.hasNext, task.completedCount == task.expectedCount);
                }
            });
        }
    }

    @Override
    public void onError(TaskResult error) {
        // An error ends the chain; the items gathered from earlier pages are not delivered.
        Log.e(task.tag, "request instaFill pattern error at start index: " + startIndex);
        task.postError(error);
    }
}
