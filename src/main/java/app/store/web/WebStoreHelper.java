/*
 * Connects a WebView store page to the app. handleDeepLink turns each deep-link action into a
 * parse, download, delete, purchase, playback or info request. Replies go back to the page as
 * StoreJsonModel payloads through notifyMessage, and download or delete outcomes go to
 * DownloadStateListeners. Static state is shared across calls: downloadingItems maps a tid to its
 * in-flight wrapper, and pendingStickerIds and pendingRefIds count down the two or three archives
 * of a sticker download. Item lists pass through a chained store price query before item_info is
 * sent. Items are normalized first so that tid, folderId and mkId agree before any database lookup
 * by tid.
 */
package app.store.web;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import app.audio.recorder.AppPreferences;
import app.audio.recorder.Toaster;
import app.core.NetworkUtils;
import app.core.PurchaseEvents;
import app.core.PurchaseManager;
import app.database.DatabaseProvider;
import app.database.record.FolderRecord;
import app.database.record.ProjectRecord;
import app.download2.DownloadNotifier;
import app.download2.DownloadTask;
import app.effect.model.EffectCatalog;
import app.effect.model.TransitionRegistry;
import app.image.FileUtils;
import app.image.ThreadUtils;
import app.image.ZipExtractor;
import d.e.a.logging.Logger2;
import app.prefs.PrefStore.StringPref;
import app.res.drawable.StorageDirs;
import app.sound.db.WebStoreSubItemDao;
import app.subscription.model.StoreApiModels.AppInfo;
import app.subscription.model.StoreApiModels.EventPayload;
import app.subscription.model.StoreApiModels.EventStatus;
import app.subscription.model.StoreApiModels.GuidStatus;
import app.subscription.model.StoreApiModels.InitRequest;
import app.subscription.model.StoreApiModels.ItemListPayload;
import app.subscription.model.StoreApiModels.ItemSummary;
import app.subscription.model.StoreApiModels.ItemWrapper;
import app.subscription.model.StoreApiModels.ProductStatus;
import app.subscription.model.StoreApiModels.ServerConfig;
import app.subscription.model.StoreApiModels.StoreItem;
import app.subscription.model.StoreApiModels.TemplateItem;
import app.subscription.model.StoreApiModels.TemplateStatus;
import app.subscription.model.StoreApiModels.VersionInfo;
import app.subscription.model.StoreJsonModel;

import com.en.creative.video.editing.App;
import com.en.creative.video.editing.R;
import com.en.creative.video.editing.page.tutorial.YouTubeActivity;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

/**
 * 网页商店API的门面类。
 *
 * <ul>
 *   <li>接收来自WebView的消息并转换为具体行为（初始化、下载、购买、删除、播放等）。</li>
 *   <li>向WebStore页面发送事件（例如商品列表、下载状态、购买状态等）。</li>
 *   <li>维护商品下载目录结构，处理贴纸、标题、转场等特殊资源的下载流程。</li>
 *   <li>维护订阅/购买状态，查询SKU价格。</li>
 * </ul>
 */
public class WebStoreHelper {

    /**
     * 监听WebView消息的接口。
     */
    public interface WebMessageListener {
        /**
         * 当收到包含action的消息时回调。
         *
         * @param extra  附加参数（通常为空字符串）
         * @param action 动作名称（例如 item_info, subscribe 等）
         * @param raw    原始的响应对象
         */
        void onMessage(String extra, String action, StoreJsonModel raw);
    }

    /**
     * 监听下载/删除状态变更的接口。
     */
    public interface DownloadStateListener {
        /** 下载完成时回调。 */
        void onDownloadCompleted(String itemId);
        /** 下载失败时回调。 */
        void onDownloadFailed(String itemId);
        /** 删除成功时回调。 */
        void onDeleteSucceeded(String itemId);
        /** 删除失败时回调。 */
        void onDeleteFailed(String itemId);
    }

    /**
     * WebStoreActivity的抽象。该接口由展示WebStore页面的Activity实现，用于与Web端互动。
     */
    public interface StoreActivity {
        /**
         * 处理转交的网页请求（例如订阅）。
         *
         * @param item 商品Payload
         */
        void showItemDetail(StoreItem item);

        /**
         * 播放预览视频。
         *
         * @param project 项目记录
         */
        void playPreview(ProjectRecord project);
    }

    /**
     * Every outgoing page message reaches each listener here; notifyMessage iterates a copy, so a
     * listener may add or remove itself while a message is being dispatched.
     */
    public static final Set<WebMessageListener> messageListeners =
            Collections.synchronizedSet(new HashSet<WebMessageListener>());
    /**
     * notifyDownloadState and notifyDeleteState iterate this synchronized set directly, without
     * copying it and without holding its lock.
     */
    public static final Set<DownloadStateListener> stateListeners =
            Collections.synchronizedSet(new HashSet<DownloadStateListener>());
    /**
     * Maps a tid to the wrapper whose download is in flight. onDownloadFinished compares this
     * entry by identity, so only the wrapper registered last for a tid can finish it, and
     * callbacks that arrive after the entry is removed are ignored.
     */
    public static final Map<String, ItemWrapper> downloadingItems =
            Collections.synchronizedMap(new HashMap<String, ItemWrapper>());
    /**
     * Filled by initFreeIds; PriceQueryCallback.advance calls contains on it, so initFreeIds must
     * have run before any price result is applied to an item.
     */
    public static List<String> freeIds;
    /**
     * Holds sticker tids that still have an outstanding archive before the item is saved. With two
     * tasks, the first success removes the tid from here and the second success saves the item.
     */
    public static final Set<String> pendingStickerIds =
            Collections.synchronizedSet(new HashSet<String>());
    /**
     * Holds the tid while the optional 1x1 archive is also outstanding. With three tasks, the
     * first success removes it here, the second removes it from pendingStickerIds, and the third
     * saves the item.
     */
    public static final Set<String> pendingRefIds =
            Collections.synchronizedSet(new HashSet<String>());
    /**
     * Receives the type of an item_info request only after isDetail has enabled it; offer clears
     * the flag, so only the first item_info after each isDetail stores its type.
     */
    public static final ValueHolder<String> pendingReply = new ValueHolder<String>();

    /**
     * Empty anonymous subclass, used only for the verbose logging of download JSON and sticker
     * URLs.
     */
    public static Logger2 logger = new Logger2() {
    };

    /**
     * 判断商品是否已下载。
     *
     * @param item 商品Payload
     * @return 若本地存在，则返回true；否则false
     */
    public static boolean isDownloaded(StoreItem item) {
        // The record is looked up by tid, which is why callers normalize ids first so that tid
        // matches whichever id the page sent.
        ProjectRecord sub = DatabaseProvider.getSubItemDao()
                .getItem(item.tid);
        if (sub == null) {
            return false;
        } else if ("".equals(sub.getFolderPath())) {
            return true;
        }
        // For sticker items whose id is in getProductIds, the 1x1 reference folder must also
        // exist, otherwise the item is reported as not downloaded.
        if (isMissingRefFile(sub.getFolderPath())) {
            return false;
        }
        File folder = new File(sub.getFolderPath());
        return folder.exists();
    }

    /**
     * 验证GUID列表是否在本地有效（用于标题、转场）。
     *
     * @param type   资源类型（"Titles" 或 "Transitions"）
     * @param guids  GUID列表
     * @return true表示所有GUID都是有效的
     */
    public static boolean isValidGuidList(String type, ArrayList<String> guids) {
        // Null or empty lists always fail, for every type.
        if (guids == null || guids.size() <= 0) {
            return false;
        }
        // Every GUID must be in the catalog; ["a","b"] with only "a" known returns false. Types
        // other than Titles and Transitions skip both checks, so any non-empty list passes.
        if ("Titles".equals(type)) {
            Set<String> titleGUIDs = EffectCatalog.getTitleKeys();
            for (String guid : guids) {
                if (!titleGUIDs.contains(guid)) {
                    return false;
                }
            }
        } else if ("Transitions".equals(type)) {
            Set<String> guidSet = TransitionRegistry.getAllIds();
            for (String guid : guids) {
                if (!guidSet.contains(guid)) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 检查文件是否属于贴纸资源。
     */
    public static boolean isStickerFile(File file) {
        // The file must sit under the storage base directory before the three sticker directories
        // are tested.
        if (!file.getAbsolutePath().startsWith(StorageDirs.getBaseDir()
                .getAbsolutePath())) {
            return false;
        }
        File baseDir = StorageDirs.getWebStoreDir("Stickers");
        File baseRefDir = StorageDirs.getWebStoreDir("Stickers_ref");
        File base1x1Dir = StorageDirs.getWebStoreDir("Stickers_1x1_ref");
        String absolutePath = file.getAbsolutePath();
        // This is a plain text prefix test, so any path whose text begins with one of the three
        // sticker directory paths matches.
        if (absolutePath.startsWith(baseDir.getAbsolutePath())
                || absolutePath.startsWith(baseRefDir.getAbsolutePath())
                || absolutePath.startsWith(base1x1Dir.getAbsolutePath())) {
            return true;
        }
        return false;
    }

    /**
     * 向Web端发送 item_info 回复，携带价格等信息。
     */
    public static void sendItemInfo(String eid, List<StoreItem> items) {
        ItemListPayload sii = new ItemListPayload();
        sii.eid = eid;
        List<TemplateItem> lis = new ArrayList<TemplateItem>();
        for (StoreItem ii : items) {
            // Each item is flattened to its ids, price, download state and purchase and subscribed
            // flags; the reply goes out as item_info with an empty extra string.
            lis.add(new TemplateItem(ii.tid, ii.mkId, ii.folderId, ii.pid,
                    ii.price, ii.download, ii.purchase, ii.subscribed));
        }
        sii.payload = lis;
        notifyMessage("", "item_info", sii);
    }

    /**
     * 将原始JSON解析为商品实体并附加类型和元素ID。
     */
    public static StoreItem parseItemData(String json, String type, String eid) {
        StoreItem item = StoreJsonModel.parseFromJSON(
                StoreItem.class, json);
        // When the JSON does not parse, an empty item is still built so that type and eid are set
        // and a response can be addressed to the page element.
        if (item == null) {
            item = new StoreItem();
        }
        item.type = type;
        item.eid = eid;
        return item;
    }

    /**
     * 处理来自网页的深链命令。
     */
    public static void handleDeepLink(Activity act, String action, Uri uri, int reqCode,
                                      String eid) {
        Log.d("WebStoreHelper", "Parse deep link, host: " + action + " Uri: " + uri);
        // action is the host of the deep link; an action not listed here is silently ignored.
        switch (action) {
            case "item_info": {
                // For item_info, the ids parameter holds a JSON array of items that parseItemList
                // reads.
                DeepLinkParams dl = new DeepLinkParams()
                        .setUri(uri)
                        .parseEid()
                        .parseParam("ids")
                        .parseType();
                // The type is stored only if an earlier isDetail action enabled pendingReply.
                ValueHolder.offer(pendingReply, dl.typeValue());
                parseItemList(dl.itemIdValue(), dl.eidValue());
                break;
            }
            case "play_item": {
                DeepLinkParams dl = new DeepLinkParams()
                        .setUri(uri)
                        .parseEid()
                        .parseParam("item")
                        .parseType();
                // Preview needs the host Activity to implement StoreActivity; any other Activity
                // only logs an error.
                if (act instanceof StoreActivity) {
                    playItem((StoreActivity) act,
                            dl.itemIdValue(),
                            dl.typeValue(),
                            dl.eidValue());
                } else {
                    Log.e("WebStoreHelper", "Fail to show preview by " + act);
                }
                break;
            }
            case "pick_photo": {
                // pick_photo parses no eid, and its request code is passed through to openPage.
                DeepLinkParams dl = new DeepLinkParams()
                        .setUri(uri)
                        .parseParam("item")
                        .parseType();
                openPage(act, dl.itemIdValue(), dl.typeValue(), reqCode);
                break;
            }
            case "delete_item": {
                DeepLinkParams dl = new DeepLinkParams()
                        .setUri(uri)
                        .parseEid()
                        .parseParam("item")
                        .parseType();
                deleteItem(dl.itemIdValue(), dl.typeValue(), dl.eidValue());
                break;
            }
            case "download_item": {
                DeepLinkParams dl = new DeepLinkParams()
                        .setUri(uri)
                        .parseEid()
                        .parseParam("item")
                        .parseType();
                // The item JSON is parsed, wrapped with its type and eid, then serialized again
                // because downloadItem takes a JSON string.
                ItemWrapper wrapper = new ItemWrapper();
                wrapper.type = dl.typeValue();
                wrapper.eid = dl.eidValue();
                wrapper.item = parseItemData(dl.itemIdValue(), dl.typeValue(), dl.eidValue());
                downloadItem(wrapper.toJSON());
                break;
            }
            case "action_back": {
                notifyMessage("", "action_back", null);
                break;
            }
            case "isDetail": {
                // Enabling the holder and clearing its value arms it, so the next item_info
                // records its type.
                ValueHolder<String> ph = pendingReply;
                ValueHolder.setEnabled(ph, true);
                ValueHolder.setValue(ph, "");
                break;
            }
            case "subscribe": {
                DeepLinkParams dl = new DeepLinkParams()
                        .setUri(uri)
                        .parseEid();
                if (act instanceof StoreActivity) {
                    // Both subscribe actions pass the action name as actiontype, so the activity
                    // and the later response can tell them apart.
                    sendActionToActivity((StoreActivity) act, dl.eidValue(), action);
                } else {
                    Log.e("WebStoreHelper", "Fail to subscribe by " + act);
                }
                break;
            }
            case "subscribeOnIndex": {
                DeepLinkParams dl = new DeepLinkParams()
                        .setUri(uri)
                        .parseEid();
                if (act instanceof StoreActivity) {
                    sendActionToActivity((StoreActivity) act, dl.eidValue(), action);
                } else {
                    Log.e("WebStoreHelper", "Fail to subscribe by " + act);
                }
                break;
            }

            case "purchase": {
                DeepLinkParams dl = new DeepLinkParams()
                        .setUri(uri)
                        .parseEid()
                        .parseParam("item")
                        .parseType();
                purchaseItem(act, dl.itemIdValue(), dl.typeValue(), dl.eidValue());
                break;
            }
            case "layout": {
                // The topbar flag travels as "true" or "false" in the extra slot; a missing
                // parameter defaults to true.
                notifyMessage(
                        String.valueOf(uri.getBooleanQueryParameter("topbar", true)),
                        "layout", null);
                break;
            }
            case "web_ready": {
                notifyMessage("", "web_ready", null);
                break;
            }
            case "app_info": {
                DeepLinkParams dl = new DeepLinkParams()
                        .setUri(uri)
                        .parseEid();
                sendAppInfo(dl.eidValue());
                break;
            }
            case "play_youtube": {
                DeepLinkParams dl = new DeepLinkParams()
                        .setUri(uri)
                        .parseEid()
                        .parseVideoUrl();
                // The video URL comes from the videoURL query parameter.
                playYoutube(act, dl.eidValue(), dl.videoUrlValue());
                break;
            }
        }
    }

    /**
     * 根据JSON字符串解析商品并播放其预览。
     *
     * @param json 商品JSON
     * @param type 商品类型
     * @param eid 元素ID
     */
    public static void playItem(StoreActivity act, String json,
                                String type, String eid) {
        StoreItem item = parseItemData(json, type,
                eid);
        // Normalizing lets the lookup by tid work whichever of folderId, mkId or tid the page
        // supplied.
        normalizeItemFieldsOf(item);
        item.actiontype = "play_item";
        ProjectRecord sub = DatabaseProvider.getSubItemDao()
                .getItem(item.tid);
        // sub is null when no record exists for the tid, and is passed on unchanged.
        act.playPreview(sub);
    }

    /**
     * 播放 Youtube
     *
     * @param eid 元素ID
     * @param videoUrl 视频URL
     */
    public static void playYoutube(Activity act, String eid, String videoUrl) {
        Log.d("WebStoreHelper", "Start play youtube: " + videoUrl);

        StoreItem item = new StoreItem();
        item.eid = eid;
        item.actiontype = "play_youtube";

        // An empty URL gets a failure response and no activity is started.
        if (TextUtils.isEmpty(videoUrl)) {
            sendResponse(item, false);
            return;
        }

        // 跳转至YouTubeActivity并传递视频ID
        Intent intent = new Intent(act, YouTubeActivity.class);
        String[] delimited = videoUrl.split("/");
        // 视频ID为URL最后的一段
        String youtubeVideoId = delimited[delimited.length - 1];
        intent.putExtra("YouTube_Video_ID", youtubeVideoId);
        act.startActivity(intent);

        // Success is reported once the activity is started, not after playback ends.
        sendResponse(item, true);
    }

    /**
     * 购买商品（根据pid发起购买流程）。
     */
    public static void purchaseItem(Activity act, String json,
                                    String type, String eid) {
        StoreItem item = parseItemData(json, type, eid);
        item.actiontype = "purchase";
        // Without a pid, no purchase flow starts and the page receives a failure response.
        if (item.pid == null) {
            sendResponse(item, false);
            Log.e("WebStoreHelper", "The item info is null or pid is null, cannot purchaseItem it.");
            return;
        }
        Log.d("WebStoreHelper", "Start purchase, pid: " + item.pid);
        PurchaseManager mgr = PurchaseManager.getInstance();
        mgr.startPurchase(act, new PurchaseManager.PurchaseListener() {
            @Override
            public void onCancelled() {
                // This callback reports success to the page, then normalizes ids and, if the item
                // is downloaded, marks both its record and its sub-records is_active.
                Log.d("WebStoreHelper", "Purchase complete info: " + item.pid);
                notifyResult(true);
                normalizeItemIds(item);
                if (checkDownloaded(item)) {
                    if (item.tid != null || item.folderId != null) {
                        WebStoreSubItemDao dao = DatabaseProvider.getClipDao();
                        dao.updateSubItemFlagByParent(item.tid, "is_active", true);
                        DatabaseProvider.getSubItemDao()
                                .updateItemFlag(item.tid, "is_active", true);
                    }
                }
            }

            @Override
            public void onError(int code) {
                // Code 6 reports success and code 5 reports failure without a toast; any other
                // code shows a toast, then reports failure.
                if (code == 6) {
                    notifyResult(true);
                    return;
                } else if (code == 5) {
                    notifyResult(false);
                    return;
                }
                Toaster.show(act, R.string.common_google_play_services_unknown_issue,
                        App.getStringRes(R.string.app_name));
                notifyResult(false);
            }

            @Override
            public void onPurchased(String sku) {
                // Only logs the purchase event; the page response comes from the other callbacks.
                PurchaseEvents.logPurchaseEvent(this, sku);
            }

            // All outcomes reach the page through here as a purchase response carrying the item's
            // tid and pid.
            public final void notifyResult(boolean purchased) {
                sendResponse(item, purchased);
            }
        }, item.pid, false, 10002);
    }

    /**
     * 查询SKU价格并在完成后通知Web。
     */
    public static void queryPricesThenSend(String eid, ArrayList<String> pids,
                                           List<StoreItem> items) {
        // When no item has a pid, item_info is sent at once without querying the store.
        if (pids.size() == 0) {
            sendItemInfo(eid, items);
            return;
        }
        // The queue starts with one task, and that task is polled off and run immediately. The
        // queue is therefore empty when the callback fires, and advance goes straight to applying
        // prices.
        Queue<Runnable> priceQueryQueue = new LinkedList<Runnable>();
        HashMap<String, PurchaseManager.OfferInfo> idPrice = new HashMap<String, PurchaseManager.OfferInfo>();
        priceQueryQueue.add(new PriceQueryTask(pids, idPrice, priceQueryQueue, items, eid));
        Runnable r = priceQueryQueue.poll();
        r.run();
    }

    /**
     * 初始化订阅免费 SKU 列表。
     */
    public static void initFreeIds() {
        freeIds = SubscriptionManager.getFreeSkuList();
    }

    /**
     * 移除消息监听器。
     */
    public static void removeMessageListener(WebMessageListener listener) {
        if (listener != null) {
            messageListeners.remove(listener);
        }
    }

    /**
     * 通知所有消息监听器有新的消息。
     */
    public static void notifyMessage(String type, String method, StoreJsonModel raw) {
        // Iterating a copy keeps dispatch safe from listeners that add or remove listeners while a
        // message is being handled.
        for (WebMessageListener l : new ArrayList<WebMessageListener>(messageListeners)) {
            l.onMessage(type, method, raw);
        }
    }

    /**
     * 响应Web端的操作结果（删除/下载/购买/订阅）。
     */
    public static void sendResponse(StoreItem item, boolean result) {
        Log.d("WebStoreHelper", "Send response: " + item.actiontype + " success: " + result);
        EventPayload response = new EventPayload();
        response.eid = item.eid;
        String tid = item.tid;
        // The payload shape depends on the action; other actions such as play_item or play_youtube
        // leave the payload null but are still sent under their action name.
        switch (item.actiontype) {
            case "download_item":
                response.payload =
                        new GuidStatus(String.valueOf(tid), item.guid, result
                                ? "success" : "fail");
                break;
            case "delete_item":
                response.payload =
                        new TemplateStatus(String.valueOf(tid), item.guid, result
                                ? "success" : "fail");
                break;
            case "purchase":
                response.payload =
                        new ProductStatus(String.valueOf(tid), item.pid, result
                                ? "success" : "fail");
                break;
            case "subscribe":
                response.payload =
                        new EventStatus(item.eid, result ? "success" : "fail");
                break;
            case "subscribeOnIndex":
                response.payload =
                        new EventStatus(item.eid, result ? "success" : "fail");
                break;
        }
        notifyMessage("", item.actiontype, response);
    }

    /**
     * 将订阅命令转交给宿主Activity处理。
     */
    public static void sendActionToActivity(StoreActivity act, String eid, String type) {
        // The item carries only the eid and the action name; the activity decides what to show.
        StoreItem item = new StoreItem();
        item.eid = eid;
        item.actiontype = type;
        act.showItemDetail(item);
    }

    /**
     * 更新商品的下载状态列表。
     */
    public static void updateDownloadStates(List<StoreItem> list) {
        for (StoreItem item : list) {
            // A record on disk takes precedence over an in-flight download, so an item that is
            // both saved and still in downloadingItems is reported as downloaded.
            if (isDownloaded(item)) {
                item.download = "downloaded";
            } else if (downloadingItems.containsKey(item.tid)) {
                item.download = "downloading";
            } else {
                item.download = "not";
            }
        }
    }

    /**
     * 标准化商品ID（tid, folderId, mkId）的值。
     */
    public static void normalizeItemFieldsOf(StoreItem item) {
        // The first non-empty field wins, in the order folderId, mkId, tid, and is copied to the
        // other two. folderId "" with mkId "m7" and tid "t1" sets all three to "m7". If all three
        // are empty, nothing changes.
        if (!TextUtils.isEmpty(item.folderId)) {
            item.tid = item.folderId;
            item.mkId = item.folderId;
        } else if (!TextUtils.isEmpty(item.mkId)) {
            item.folderId = item.mkId;
            item.tid = item.mkId;
        } else if (!TextUtils.isEmpty(item.tid)) {
            item.folderId = item.tid;
            item.mkId = item.tid;
        }
    }

    /**
     * 处理标题和转场的下载验证，无需文件下载。
     */
    public static void downloadTitleOrTransition(final ItemWrapper wrapper) {
        // No file is fetched. A valid GUID list is saved with a null folder, giving the empty path
        // that isDownloaded accepts; the item is never added to downloadingItems.
        if (isValidGuidList(wrapper.type, wrapper.item.guids)) {
            ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    saveItem(wrapper.item, null);
                    sendDownloadState(wrapper.item.tid, true);
                    sendResponse(wrapper.item, true);
                }
            });
        } else {
            // An invalid list fails on the calling thread, notifying both the listeners and the
            // page.
            notifyDownloadState(wrapper.item.tid, false);
            sendResponse(wrapper.item, false);
        }
    }

    /**
     * 递归解压缩bundle中的嵌套ZIP文件。
     */
    public static void unzipFile(File targetFolder, File zipFile, boolean autoDelete) {
        extractNested(targetFolder, zipFile, autoDelete);
    }

    /**
     * Returns false when an archive cannot be extracted; the zip is deleted only after it has been
     * extracted successfully.
     */
    private static boolean extractNested(File targetFolder, File zipFile, boolean autoDelete) {
        File finalUnzipFolder = ZipExtractor.extractZipFile(targetFolder, zipFile);
        if (finalUnzipFolder == null) {
            return false;
        }
        if (autoDelete) {
            FileUtils.deleteSafely(zipFile);
        }
        // Only the top level of the extracted folder is scanned; deeper archives are reached by
        // the recursion.
        File[] files = finalUnzipFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String path = file.getAbsolutePath().toLowerCase();
                return path.endsWith(".zip");
            }
        });
        boolean extracted = true;
        if (files != null && files.length > 0) {
            for (File ff : files) {
                String dirname = ff.getName();
                // The folder name is the text before the first ".zip", ignoring case: "Pack.ZIP"
                // extracts into "Pack", and "a.zip.zip" into "a".
                int ix = dirname.toLowerCase().indexOf(".zip");
                dirname = dirname.substring(0, ix);
                File finalContentFolder = new File(finalUnzipFolder, dirname);
                // The &= operator still evaluates every nested archive after one fails, and the
                // result is false if any of them failed.
                extracted &= extractNested(finalContentFolder, ff, autoDelete);
            }
        }
        return extracted;
    }

    /**
     * 将商品及其子项保存到数据库。
     */
    public static void saveItemData(StoreItem item, File folder) {
        // The same millisecond timestamp is stamped on the parent record and all of its
        // sub-records.
        long current = Calendar.getInstance().getTimeInMillis();
        // A null folder is stored as an empty path, the value isDownloaded treats as present
        // without files.
        String folderPath = folder == null ? "" : folder.getAbsolutePath();
        boolean isTemplate = true;
        ProjectRecord subItem = new ProjectRecord(item.tid, item.guid, item.pid,
                item.type, item.name, item.description, folderPath, current, true,
                false, isTemplate);
        DatabaseProvider.getSubItemDao().saveItem(subItem);
        WebStoreSubItemDao dao = DatabaseProvider.getClipDao();
        // items takes precedence over guids. Sub-records from items get paths under the item
        // folder named by their GUID, while GUID-only entries get empty title, description and
        // path. If both are null, only the parent record is saved.
        if (item.items != null) {
            for (ItemSummary ei : item.items) {
                FolderRecord subsubItem = new FolderRecord(ei.itemGUID,
                        item.tid, item.type, ei.title, ei.description,
                        folderPath + File.separator + ei.itemGUID,
                        current, true, false, isTemplate);
                dao.saveSubItem(subsubItem);
            }
        } else if (item.guids != null) {
            // 标题与转场特例
            for (String id : item.guids) {
                FolderRecord subsubItem = new FolderRecord(id, item.tid,
                        item.type, "", "", "", current, true, false,
                        isTemplate);
                dao.saveSubItem(subsubItem);
            }
        }
    }

    /**
     * 获取免费SKU列表。
     */
    public static List getFreeIds() {
        // Returns null until initFreeIds has run.
        return freeIds;
    }

    /**
     * 将商品信息转发到Web端。
     */
    public static void forwardItemInfo(String eid, List<StoreItem> items) {
        sendItemInfo(eid, items);
    }

    /**
     * 解压归档文件。
     */
    public static void unzipRecursive(File targetFolder, File zipFile, boolean autoDelete) {
        unzipFile(targetFolder, zipFile, autoDelete);
    }

    /**
     * 保存商品。
     */
    public static void saveItem(StoreItem item, File folder) {
        saveItemData(item, folder);
    }

    /**
     * 发送下载状态通知。
     */
    public static void sendDownloadState(String eid, boolean result) {
        // Callers pass the item's tid; this only forwards to the state listeners.
        notifyDownloadState(eid, result);
    }

    /**
     * 返回当前下载中的商品列表。
     */
    public static Map getDownloadingItems() {
        // Returns the live synchronized map, not a copy, so callers share it with the download
        // code.
        return downloadingItems;
    }

    /**
     * 完成下载流程的收尾工作。
     */
    public static void finishDownload(ItemWrapper wrapper, File folder, boolean result) {
        // Routes through the synchronized onDownloadFinished, so parallel sticker tasks do their
        // countdown one at a time.
        onDownloadFinished(wrapper, folder, result);
    }

    /**
     * 规范商品标识符。
     */
    public static void normalizeItemIds(StoreItem item) {
        normalizeItemFieldsOf(item);
    }

    /**
     * 检查商品是否已经下载。
     */
    public static boolean checkDownloaded(StoreItem item) {
        return isDownloaded(item);
    }

    /**
     * 添加消息监听器。
     */
    public static void addMessageListener(WebMessageListener listener) {
        if (listener != null) {
            messageListeners.add(listener);
        }
    }

    /**
     * 创建下载任务并注册下载监听器。
     */
    public static DownloadTask createDownloadTask(final ItemWrapper wrapper, String url,
                                                  String kind, final File folder, String id,
                                                  String suffix) {
        // Each task extracts into its own kind directory, but all tasks report the shared folder,
        // which is the path saveItem records.
        final File targetFolder = new File(StorageDirs.getWebStoreDir(kind), id);
        // The suffix keeps one sticker's cache zips apart: tid "42" uses "42.zip", "42_ref.zip"
        // and "42_ref1x1.zip".
        final File zipFile = new File(StorageDirs.getWebStoreDir("cache"), id + suffix + ".zip");
        return new DownloadTask(
                URI.create(url),
                zipFile,
                new DownloadTask.DownloadListener() {
                    @Override
                    public void onFinish() {
                        DownloadNotifier.notifyFinish(this);
                    }

                    @Override
                    public void onProgress(long downloaded, long total) {
                        DownloadNotifier.notifyProgress(this, downloaded, total);
                    }

                    @Override
                    public void onStart() {
                        DownloadNotifier.notifyCancel(this);
                    }

                    @Override
                    public void onError(Exception error) {
                        // Failure of one task removes the tid from downloadingItems, so
                        // completions of its sibling tasks fail the identity check in
                        // onDownloadFinished and are ignored.
                        finishDownload(wrapper, folder, false);
                    }

                    @Override
                    public void cancel() {
                        // 取消时仅更新状态
                        finishDownload(wrapper, folder, false);
                    }

                    @Override
                    public void onComplete(File file) {
                        // 解压缩
                        if (!extractNested(targetFolder, file, true/* 删除zip文件 */)) {
                            finishDownload(wrapper, folder, false);
                            return;
                        }
                        // 创建 .nomedia 文件
                        app.audio.recorder.FileUtils.createNoMediaFile(targetFolder);
                        // 完成下载
                        finishDownload(wrapper, folder, true);
                    }
                });
    }

    /**
     * 删除商品并通知Web。
     */
    public static void deleteItem(String json, String type, String eid) {
        StoreItem item = parseItemData(json, type, eid);
        // Normalizing first makes the lookup by tid match the id the page used.
        normalizeItemFieldsOf(item);
        item.actiontype = "delete_item";
        ProjectRecord sub = DatabaseProvider.getSubItemDao()
                .getItem(item.tid);
        // With no record there is nothing to delete, so both the page and the listeners hear
        // failure.
        if (sub == null) {
            sendResponse(item, false);
            notifyDeleteState(item.tid, false);
            return;
        }
        // The && chain short-circuits: if deleting the folder fails, the database rows are kept,
        // and sub-records are removed only after the parent record is removed.
        boolean deleted = FileUtils.deleteSafely(new File(sub.getFolderPath()))
                && DatabaseProvider.getSubItemDao().deleteItem(
                sub.getTemplateId())
                && DatabaseProvider.getClipDao().deleteSubItemsByParent(
                sub.getTemplateId());
        sendResponse(item, deleted);
        notifyDeleteState(item.tid, deleted);
    }

    /**
     * 处理下载商品请求。
     */
    public static void downloadItem(String json) {
        Log.d("WebStoreHelper", "Download item: " + json);
        logger.logVerboseFormatted("download json = \n%s", json);
        // If the JSON does not parse, nothing is downloaded and no response is sent at all.
        ItemWrapper wrapper = StoreJsonModel.parseFromJSON(
                ItemWrapper.class, json);
        if (wrapper != null) {
            wrapper.item.actiontype = "download_item";
            // The eid is copied from the wrapper so every later response is addressed to the
            // requesting element.
            wrapper.item.eid = wrapper.eid;
            if (TextUtils.isEmpty(wrapper.item.type)) {
                wrapper.item.type = wrapper.type;
            }
            normalizeItemFieldsOf(wrapper.item);
            // Dispatch goes by the wrapper's type, while the item's own type, defaulted from the
            // wrapper above, chooses the storage directory for zip items.
            if ("Stickers".equals(wrapper.type)) {
                downloadStickers(wrapper);
            } else if ("Titles".equals(wrapper.type)
                    || "Transitions".equals(wrapper.type)) {
                downloadTitleOrTransition(wrapper);
            } else {
                downloadZipItem(wrapper);
            }
        }
    }

    /**
     * 所有下载（ZIP/贴纸）完成后复用的处理逻辑。
     */
    public static synchronized void onDownloadFinished(ItemWrapper wrapper, File folder,
                                                       boolean result) {
        String tid = wrapper.item.tid;
        // Callbacks from a download that was replaced, or that already failed and was removed, are
        // dropped here.
        if (getDownloadingItems().get(tid) != wrapper) {
            return;
        }
        // Any failure clears all pending state for the tid at once and reports failure exactly
        // once.
        if (!result) {
            pendingRefIds.remove(tid);
            pendingStickerIds.remove(tid);
            getDownloadingItems().remove(tid);
            sendDownloadState(tid, false);
            sendResponse(wrapper.item, false);
            return;
        }
        // Each success consumes one pending marker. The item is saved and reported only when
        // neither set still holds the tid.
        if (pendingRefIds.contains(tid)) {
            pendingRefIds.remove(tid);
        } else if (pendingStickerIds.contains(tid)) {
            pendingStickerIds.remove(tid);
        } else {
            saveItem(wrapper.item, folder);
            sendDownloadState(tid, true);
            getDownloadingItems().remove(tid);
            sendResponse(wrapper.item, true);
        }
    }

    public static void downloadStickers(final ItemWrapper wrapper) {
        // The 1x1 archive is optional, but url and refurl must be present, because replaceAll is
        // called on both of them.
        boolean has1x1 = !TextUtils.isEmpty(wrapper.item.ref1_1url);
        // Whitespace becomes %20 so that URI.create accepts the URL: "a b.zip" becomes
        // "a%20b.zip".
        wrapper.item.url = wrapper.item.url.replaceAll("\\s", "%20");
        wrapper.item.refurl = wrapper.item.refurl.replaceAll("\\s", "%20");
        if (has1x1) {
            wrapper.item.ref1_1url = wrapper.item.ref1_1url.replaceAll("\\s", "%20");
        }
        logger.logVerboseFormatted("DL.___ = %s", wrapper.item.url);
        logger.logVerboseFormatted("DL.ref = %s", wrapper.item.refurl);
        logger.logVerboseFormatted("DL.1x1 = %s", wrapper.item.ref1_1url);
        try {
            File folder;
            String tid = wrapper.item.tid;
            // 所有任务都以Stickers下的目录作为商品文件夹
            folder = new File(StorageDirs.getWebStoreDir("Stickers"), tid);
            // The folder must be a direct child of the Stickers directory under the base
            // directory, so a tid containing path separators or ".." is rejected.
            if (!isItemFolder(StorageDirs.getWebStoreDir("Stickers"), folder)) {
                Log.e("WebStoreHelper", "Invalid item folder: " + tid);
                notifyDownloadState(tid, false);
                sendResponse(wrapper.item, false);
                return;
            }
            DownloadTask task1 = createDownloadTask(wrapper, wrapper.item.url, "Stickers", folder, tid, "");
            DownloadTask task3 = createDownloadTask(wrapper, wrapper.item.refurl, "Stickers_ref", folder, tid, "_ref");
            DownloadTask task4 = null;
            if (has1x1) {
                task4 = createDownloadTask(wrapper, wrapper.item.ref1_1url, "Stickers_1x1_ref", folder, tid, "_ref1x1");
            }
            // The wrapper and its pending markers are registered before any task starts, so no
            // completion can arrive before its entry exists.
            downloadingItems.put(wrapper.item.tid, wrapper);
            pendingStickerIds.add(wrapper.item.tid);
            if (has1x1) {
                pendingRefIds.add(wrapper.item.tid);
            }
            NetworkUtils.executeCached(task1);
            NetworkUtils.executeCached(task3);
            if (has1x1 && task4 != null) {
                NetworkUtils.executeCached(task4);
            }
        } catch (Exception e) {
            e.printStackTrace();
            notifyDownloadState(wrapper.item.tid, false);
            sendResponse(wrapper.item, false);
        }
    }

    public static void downloadZipItem(final ItemWrapper wrapper) {
        try {
            // Spaces are encoded as for stickers; a null download URL throws and ends in the catch
            // block.
            wrapper.item.downloadurl = wrapper.item.downloadurl.replaceAll("\\s", "%20");
            Log.d("WebStoreHelper", "ItemMetaData download url: " + wrapper.item.downloadurl);
            File folder = new File(StorageDirs.getWebStoreDir(wrapper.item.type), wrapper.item.tid);
            // The same containment rule as for stickers applies, but within the directory named by
            // the item's type.
            if (!isItemFolder(StorageDirs.getWebStoreDir(wrapper.item.type), folder)) {
                Log.e("WebStoreHelper", "Invalid item folder: " + wrapper.item.type
                        + "/" + wrapper.item.tid);
                sendDownloadState(wrapper.item.tid, false);
                sendResponse(wrapper.item, false);
                return;
            }
            // The "temp_" prefix keeps this cache name apart from the sticker archive names.
            File zipFile = new File(StorageDirs.getWebStoreDir("cache"), "temp_" + wrapper.item.tid + ".zip");
            DownloadTask task = new DownloadTask(
                    URI.create(wrapper.item.downloadurl),
                    zipFile,
                    new DownloadTask.DownloadListener() {
                        @Override
                        public void onFinish() {
                            DownloadNotifier.notifyFinish(this);
                        }

                        @Override
                        public void onProgress(long downloaded, long total) {
                            DownloadNotifier.notifyProgress(this, downloaded, total);
                        }

                        @Override
                        public void onStart() {
                            DownloadNotifier.notifyCancel(this);
                        }

                        @Override
                        public void cancel() {
                            complete(false);
                        }

                        @Override
                        public void onError(Exception error) {
                            complete(false);
                        }

                        // Unlike the sticker path, this removes the entry without an identity
                        // check and reports the outcome to both the listeners and the page.
                        public final void complete(boolean result) {
                            sendDownloadState(wrapper.item.tid, result);
                            getDownloadingItems().remove(wrapper.item.tid);
                            sendResponse(wrapper.item, result);
                        }

                        @Override
                        public void onComplete(File file) {
                            // 解压缩
                            if (!extractNested(folder, file, true/* 删除zip文件 */)) {
                                complete(false);
                                return;
                            }
                            // 创建 .nomedia 文件
                            app.audio.recorder.FileUtils.createNoMediaFile(folder);
                            // 保存商品数据
                            saveItem(wrapper.item, folder);
                            // 完成
                            complete(true);
                        }
                    });
            // The item is registered as downloading before the task runs, so updateDownloadStates
            // reports it as downloading in the meantime.
            downloadingItems.put(wrapper.item.tid, wrapper);
            NetworkUtils.executeCached(task);
        } catch (Exception e) {
            e.printStackTrace();
            sendDownloadState(wrapper.item.tid, false);
            sendResponse(wrapper.item, false);
        }
    }

    private static boolean isItemFolder(File kindDir, File folder) {
        try {
            // Canonical paths resolve "." and "..": "Stickers/abc" passes, while "Stickers/../x"
            // fails because its parent is no longer the kind directory. An IOException counts as
            // not valid.
            File canonical = folder.getCanonicalFile();
            File parent = canonical.getParentFile();
            return parent != null
                    && parent.equals(kindDir.getCanonicalFile())
                    && canonical.getPath().startsWith(
                    StorageDirs.getBaseDir().getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static Set<String> getProductIds() {
        // A new set is built on every call; isMissingRefFile uses it to choose which sticker items
        // also need a 1x1 folder.
        Set<String> act = new HashSet<String>();
        act.add("3982374");
        act.add("3982375");
        act.add("3982376");
        act.add("3982377");
        act.add("3982378");
        act.add("3982379");
        act.add("3982380");
        act.add("3982381");
        act.add("4009842");
        act.add("4009843");
        act.add("4009844");
        act.add("4009845");
        act.add("4009846");
        act.add("4009847");
        act.add("4009848");
        return act;
    }

    public static AppInfo buildAppInfo() {
        AppInfo appInfo = new AppInfo();
        App application = App.getApplicationInstance();
        appInfo.appversion = app.download.AppInfo.getVersionName();
        appInfo.hwid = app.download.AppInfo.getDeviceIdValue();
        appInfo.lang = app.download.AppInfo.getDeviceInfo();
        appInfo.country = app.download.AppInfo.getCountry(application);
        appInfo.model = app.download.AppInfo.getModel();
        appInfo.phoneid = app.download.AppInfo.getFcmTokenValue();
        appInfo.platform = app.download.AppInfo.getOsName();
        appInfo.product = app.download.AppInfo.getProductName();
        appInfo.resolution = app.download.AppInfo.getAppId();
        appInfo.sr = app.download.AppInfo.getBuildId();
        appInfo.timezone = app.download.AppInfo.getTimeZone();
        appInfo.vendor = app.download.AppInfo.getManufacturer();
        appInfo.version = "1.0";
        appInfo.versiontype = "Deluxe";
        appInfo.umaId = "dawwR~";
        appInfo.osversion = Build.VERSION.SDK_INT;
        appInfo.subscribed = PurchaseManager.hasSubscription();
        appInfo.iap = true;
        appInfo.adUnitContetVer = "";
        // Reading the enter date also overwrites the stored value with today's date.
        appInfo.enterStoreDate = getEnterStoreDate();
        List<VersionInfo> versionInfoList = new ArrayList<>();
        versionInfoList.add(new VersionInfo("EffectsPack", 7.0f));
        versionInfoList.add(new VersionInfo("Title_Animation", 1.0f));
        versionInfoList.add(new VersionInfo("transition", 1.0f));
        versionInfoList.add(new VersionInfo("pip_9_16", 7.0f));
        versionInfoList.add(new VersionInfo("Animate_Sticker", 7.0f));
        // templateVer is the list's toString text, so its format follows VersionInfo.toString.
        appInfo.templateVer = versionInfoList.toString();
        return appInfo;
    }

    public static void sendAppInfo(String eid) {
        InitRequest initRequest = new InitRequest();
        initRequest.appInfo = buildAppInfo();
        // The app information and the server settings travel together as one app_info reply.
        initRequest.initObj = buildInitObj();
        EventPayload eventPayload = new EventPayload();
        eventPayload.eid = eid;
        eventPayload.payload = initRequest;
        notifyMessage("", "app_info", eventPayload);
    }

    public static ServerConfig buildInitObj() {
        ServerConfig serverConfig = new ServerConfig();
        serverConfig.status = "OK";
        serverConfig.adDomain = app.download.AppInfo.getConfigValue("adDomain");
        serverConfig.adTestbedDomain = app.download.AppInfo.getConfigValue("adTestbedDomain");
        serverConfig.feedbackdomain = app.download.AppInfo.getConfigValue("feedbackdomain");
        serverConfig.feedbacktestbeddomain = app.download.AppInfo.getConfigValue("feedbacktestbeddomain");
        serverConfig.productiondomain = app.download.AppInfo.getConfigValue("productiondomain");
        serverConfig.testbeddomain = app.download.AppInfo.getConfigValue("testbeddomain");
        serverConfig.appVersion = app.download.AppInfo.getVersionName();

        // The flag is true only when the configured text is exactly "true"; equals is called on
        // the returned value.
        serverConfig.sendFeedback = app.download.AppInfo.getConfigValue("sendFeedback").equals("true");

        serverConfig.countryCode = app.download.AppInfo.getCountry(App.getApplicationInstance());
        serverConfig.adHours = app.download.AppInfo.getConfigValue("adHours");
        serverConfig.heServerDomain = "";
        serverConfig.amazonCDNDomain = WebStoreUrlHolder.getAmazonDomain();
        serverConfig.allowNotifyEndHour = app.download.AppInfo.getConfigValue("allowNotifyEndHour");
        serverConfig.allowNotifyStartHour = app.download.AppInfo.getConfigValue("allowNotifyStartHour");
        serverConfig.pollMins = app.download.AppInfo.getConfigValue("pollMins");
        return serverConfig;
    }

    /**
     * 解析 JSON 数组中的商品列表，并在 SKU 查询完成后发送结果。
     */
    public static void parseItemList(String payload, String eid) {
        List<StoreItem> items = StoreJsonModel.parseFromJSONArray(
                StoreItem.class, payload);
        ArrayList<String> pids = new ArrayList<String>();
        // Subscription status is read once and applied to every item in the list.
        boolean isSubscriber = PurchaseManager.hasSubscription();
        for (StoreItem item : items) {
            normalizeItemFieldsOf(item);
            item.subscribed = isSubscriber;
            // Items without a pid are not priced and keep whatever price their JSON carried.
            if (!TextUtils.isEmpty(item.pid)) {
                pids.add(item.pid);
            }
        }
        // Download states are set before the price query, so the later item_info reply carries
        // both.
        updateDownloadStates(items);
        queryPricesThenSend(eid, pids, items);
    }

    /**
     * Get enterStoreDate then update it.
     *
     * @return String
     */
    public static String getEnterStoreDate() {
        // Update Data
        EnterDateInfo enterDateInfo = new EnterDateInfo();
        // Returns the previously stored date, then stores today's date in yyyy/MM/dd form. The
        // first call ever returns null, and a second call on the same day returns today's date.
        String result = enterDateInfo.enterStoreDate.getValue();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
        enterDateInfo.enterStoreDate.setValue(simpleDateFormat.format(new Date()));

        // Return Date
        return TextUtils.isEmpty(result) ? null : result;
    }

    public static ValueHolder<String> getPendingReplyValue() {
        return pendingReply;
    }

    public static void notifyDeleteState(String tid, boolean deleteResult) {
        if (deleteResult) {
            // Each listener is told the delete outcome for the same tid.
            for (DownloadStateListener cb : stateListeners) {
                cb.onDeleteSucceeded(tid);
            }
        } else {
            for (DownloadStateListener cb : stateListeners) {
                cb.onDeleteFailed(tid);
            }
        }
    }

    public static void notifyDownloadState(String tid, boolean result) {
        if (result) {
            // Each listener is told the download outcome; titles and transitions call this from a
            // background thread.
            for (DownloadStateListener cb : stateListeners) {
                cb.onDownloadCompleted(tid);
            }
        } else {
            for (DownloadStateListener cb : stateListeners) {
                cb.onDownloadFailed(tid);
            }
        }
    }

    public static boolean isMissingRefFile(String folderPath) {
        if (TextUtils.isEmpty(folderPath)) {
            return false;
        }
        // The tid is the last path segment after "/"; folders whose tid is not in getProductIds
        // are never reported as missing.
        String tid = folderPath.substring(folderPath.lastIndexOf("/") + 1);
        if (!getProductIds().contains(tid)) {
            return false;
        }
        // replace rewrites every occurrence of "Stickers" in the path text. Only the 1x1 folder
        // decides the result: ".../Stickers/3982374" is missing when
        // ".../Stickers_1x1_ref/3982374" does not exist.
        String refFolderPath = folderPath.replace("Stickers", "Stickers_ref");
        String oneOneFolderPath = folderPath.replace("Stickers", "Stickers_1x1_ref");
        File oneOneFolder = new File(oneOneFolderPath);
        File folder = new File(folderPath);
        File refFolder = new File(refFolderPath);
        if (!oneOneFolder.exists()) {
            return true;
        }
        return false;
    }

    public static void openPage(Activity act, String packetId, String type, int requestCode) {
    }

    /**
     * A one-shot slot: when armed with setEnabled, it accepts one offered value, then disarms
     * itself.
     */
    public static class ValueHolder<T> {
        public boolean enabled;
        public T value;

        /**
         * Sets the current value.
         *
         * @param value Current value.
         * @return {@code value}.
         */
        public static <T> T setValue(ValueHolder<T> holder, T value) {
            holder.value = value;
            return value;
        }

        /**
         * Example: after setEnabled(true), offer("Stickers") stores the value and disarms the
         * holder, and a following offer("Titles") is ignored.
         */
        public static <T> void offer(ValueHolder<T> holder, T value) {
            holder.setIfEnabled(value);
        }

        public static <T> boolean setEnabled(ValueHolder<T> holder, boolean enabled) {
            holder.enabled = enabled;
            return enabled;
        }

        public T getValue() {
            return value;
        }

        public final void setIfEnabled(T value) {
            if (enabled) {
                enabled = false;
                this.value = value;
            }
        }

        @Override
        public String toString() {
            return String.valueOf(value);
        }
    }

    /**
     * A fluent query-string reader. setUri must be called first, since every parse method reads
     * uri.
     */
    public static class DeepLinkParams {
        public String eid;
        public String itemId;
        public String type;
        public String videoUrl;
        public Uri uri;

        public static DeepLinkParams readEid(DeepLinkParams params) {
            return params.parseEid();
        }

        public static String getEid(DeepLinkParams params) {
            return params.eidValue();
        }

        public static DeepLinkParams readParam(DeepLinkParams params, String name) {
            return params.parseParam(name);
        }

        public static DeepLinkParams readType(DeepLinkParams params) {
            return params.parseType();
        }

        public static String getItemId(DeepLinkParams params) {
            return params.itemIdValue();
        }

        public static String getType(DeepLinkParams params) {
            return params.typeValue();
        }

        public static DeepLinkParams readVideoUrl(DeepLinkParams params) {
            return params.parseVideoUrl();
        }

        /**
         * Failures return an empty string; a missing parameter reaches URLDecoder as null, which
         * throws, so it ends up as "" with a printed stack trace.
         */
        public final String decode(String value, String encoding) {
            String result = "";
            try {
                result = URLDecoder.decode(value, encoding);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        public final String eidValue() {
            return eid;
        }

        public final String itemIdValue() {
            return itemId;
        }

        public final String typeValue() {
            return type;
        }

        public String videoUrlValue() {
            return videoUrl;
        }

        /**
         * Each parse method overwrites one field and returns this so calls can be chained;
         * parseParam always fills itemId, whatever the parameter name.
         */
        public final DeepLinkParams parseEid() {
            eid = decode(uri.getQueryParameter("eid"), "UTF-8");
            return this;
        }

        public final DeepLinkParams parseParam(String name) {
            itemId = decode(uri.getQueryParameter(name), "UTF-8");
            return this;
        }

        public final DeepLinkParams parseType() {
            type = decode(uri.getQueryParameter("type"), "UTF-8");
            return this;
        }

        public final DeepLinkParams parseVideoUrl() {
            videoUrl = decode(uri.getQueryParameter("videoURL"), "UTF-8");
            return this;
        }

        public DeepLinkParams setUri(Uri uri) {
            this.uri = uri;
            return this;
        }
    }

    public static class EnterDateInfo extends AppPreferences {
        /**
         * Preference-backed string whose default is empty, which getEnterStoreDate turns into
         * null.
         */
        public StringPref enterStoreDate = new StringPref("enterStoreDate", "");
    }

    public static class PriceQueryCallback implements PurchaseManager.SkuDetailsCallback {
        public final PriceQueryTask task;

        public PriceQueryCallback(PriceQueryTask task) {
            this.task = task;
        }

        public final void advance() {
            // Once the queue is empty, prices are applied. Items whose pid has an entry in the map
            // get a price; free pids get "0" and purchase true, while all others take the offer's
            // label and active flag.
            if (task.queue.isEmpty()) {
                // 遍历商品，为其设置价格
                for (StoreItem item : task.items) {
                    if (task.prices.containsKey(item.pid)) {
                        if (getFreeIds().contains(item.pid)) {
                            item.price = "0";
                            item.purchase = true; // because of free product id
                        } else {
                            item.price = task.prices.get(item.pid).label;
                            item.purchase = task.prices.get(item.pid).active;
                        }
                    }
                }
                // The reply goes out through sendItemInfo, even when the store query failed.
                forwardItemInfo(task.eid, task.items);
            } else {
                // While more tasks are queued, the next one runs and its callback calls advance
                // again.
                Runnable r = task.queue.poll();
                r.run();
            }
        }

        @Override
        public void onSuccess(Map<String, PurchaseManager.OfferInfo> skuDetailsList) {
            // Results are merged into the shared map that advance reads.
            task.prices.putAll(skuDetailsList);
            advance();
        }

        @Override
        public void onError(int error) {
            // On error, every requested id gets a placeholder with active false and an empty
            // label, so those items end up with price "" and purchase false unless they are free.
            for (String id : task.skuIds) {
                Log.e("WebStoreHelper", "Query price fail: " + id + ", Error code: " + error);
                task.prices.put(id, new PurchaseManager.OfferInfo(id, false, ""));
            }
            advance();
        }
    }

    /**
     * Sends one store query for all its SKU ids; the map, the queue and the items are shared with
     * the callback, which chains on to the next task.
     */
    public static class PriceQueryTask implements Runnable {
        public final ArrayList<String> skuIds;
        public final HashMap<String, PurchaseManager.OfferInfo> prices;
        public final Queue<Runnable> queue;
        public final List<StoreItem> items;
        public final String eid;

        public PriceQueryTask(ArrayList<String> skuIds, HashMap<String, PurchaseManager.OfferInfo> prices,
                              Queue<Runnable> queue, List<StoreItem> items, String eid) {
            this.skuIds = skuIds;
            this.prices = prices;
            this.queue = queue;
            this.items = items;
            this.eid = eid;
        }

        @Override
        public void run() {
            PurchaseManager.getInstance().querySkuDetails(skuIds, new PriceQueryCallback(this));
        }
    }
}
