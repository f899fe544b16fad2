/*
 * Plain data holders for the store API, each extending BaseModel. The only behaviour is in
 * constructors, several of which pass strings through safeString so that null becomes "".
 * InitRequest groups an AppInfo with a ServerConfig. EventPayload and ItemListPayload pair an
 * event id with a payload, and ItemWrapper pairs one with a StoreItem.
 */
package app.subscription.model;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class StoreApiModels {

    /**
     * Client description: app version and build, device model, OS version, locale, time zone,
     * device ids, and purchase and subscription flags.
     */
    public static final class AppInfo extends BaseModel {
        public String appversion;
        public String vendor;
        public String buildType;
        public String versiontype;
        public String model;
        public String version;
        public String country;
        public String enterStoreDate;
        public String lang;
        public String timezone;
        public String phoneid;
        public String umaId;
        public String product;
        public String hwid;
        public int osversion;
        public String resolution;
        public String sr;
        public String templateVer;
        public String adUnitContetVer;
        public boolean iap;
        public boolean subscribed;
        public String platform;
    }

    /**
     * Pairs the client's AppInfo with a ServerConfig in one request object.
     */
    public static final class InitRequest extends BaseModel {
        public AppInfo appInfo;
        public ServerConfig initObj;

    }

    public static final class VersionInfo extends BaseModel {
        public String type;
        public float ver;

        public VersionInfo(String type, float ver) {
            this.type = type;
            this.ver = ver;
        }
    }

    /**
     * payload is typed as BaseModel, so any model in this file can be carried under one event id.
     */
    public static final class EventPayload extends BaseModel {
        public String eid;
        public BaseModel payload;
    }

    public static final class EventStatus extends BaseModel {
        public String eid;
        public String status;

        /**
         * Unlike ProductStatus, values are stored as given, so null stays null.
         */
        public EventStatus(String eid, String status) {
            this.eid = eid;
            this.status = status;
        }
    }

    public static final class ProductStatus extends BaseModel {
        public String tid;
        public String pid;
        public String status;

        public ProductStatus(String tid, String pid, String status) {
            // safeString maps null and "" to "", so right after construction none of these three
            // fields is null.
            this.tid = safeString(tid);
            this.pid = safeString(pid);
            this.status = safeString(status);
        }
    }

    public static final class TemplateItem extends BaseModel {
        public String tid;
        public String mkId;
        public String folderId;
        public String pid;
        public String price;
        public String download;
        public boolean subscribed;
        public boolean purchase;

        /**
         * tid, mkId and folderId are stored as given and may be null; only pid, price and download
         * are normalized. The isPurchase argument fills purchase.
         */
        public TemplateItem(String tid, String mkId, String folderId, String pid, String price, String download, boolean isPurchase, boolean subscribed) {
            this.tid = tid;
            this.mkId = mkId;
            this.folderId = folderId;
            this.pid = safeString(pid);
            this.price = safeString(price);
            this.download = safeString(download);
            this.purchase = isPurchase;
            this.subscribed = subscribed;
        }
    }

    /**
     * List form of EventPayload: one event id with many TemplateItem entries.
     */
    public static final class ItemListPayload extends BaseModel {
        public String eid;
        public List<TemplateItem> payload;
    }

    /**
     * Same fields and constructor behaviour as TemplateStatus; every value goes through
     * safeString.
     */
    public static final class GuidStatus extends BaseModel {
        public String tid;
        public String guid;
        public String status;

        public GuidStatus(String tid, String guid, String status) {
            this.tid = safeString(tid);
            this.guid = safeString(guid);
            this.status = safeString(status);
        }
    }

    public static final class TemplateStatus extends BaseModel {
        public String tid;
        public String guid;
        public String status;

        public TemplateStatus(String tid, String guid, String status) {
            this.tid = safeString(tid);
            this.guid = safeString(guid);
            this.status = safeString(status);
        }
    }

    /**
     * Server-supplied settings. Timing values such as pollMins, adHours and the notify hours are
     * kept as strings, and most domains come as production and testbed pairs.
     */
    public static final class ServerConfig extends BaseModel {
        public String appVersion;
        public String countryCode;
        public String status;
        public String pollMins;
        public String feedbackdomain;
        public String feedbacktestbeddomain;
        public String perfectcorpdomain;
        public String perfectcorptestbeddomain;
        public String productiondomain;
        public String testbeddomain;
        public String amazonCDNDomain;
        public String adDomain;
        public String adTestbedDomain;
        public String adHours;
        public boolean sendFeedback;
        public String heServerDomain;
        public String allowNotifyStartHour;
        public String allowNotifyEndHour;
    }

    /**
     * Carries one StoreItem together with a type and an event id.
     */
    public static final class ItemWrapper extends BaseModel {
        public String type;
        public String eid;
        public StoreItem item;
    }

    public static final class ItemSummary extends BaseModel {
        public String itemGUID;
        public String title;
        public String description;
        public String none;
        public String thumbnailURL;
    }


    /**
     * Not final, unlike the other models here. Object fields such as guids, items and support_type
     * have no initializer, so they stay null until set.
     */
    public static class StoreItem extends BaseModel {
        public String folderId;
        public String mkId;
        public String item_guid;
        public String pid;
        public String eid;
        public boolean purchase;
        public boolean subscribed;
        public int lastModified;
        public String publishdate; // publish date
        public String expiredate; // expire date
        public String type;
        public String guid;
        public String name;
        public String description;
        public String amount;
        public String videoURL;
        public String thumbnail;
        public String downloadurl;
        public String actiontype;
        public String status;
        public String download;
        public String url;
        public String refurl;
        /**
         * The ref and ref1_1 groups each hold a url, checksum and size, all as strings.
         */
        public String refchecksum;
        public String refsize;
        public String ref1_1checksum;
        public String ref1_1size;
        public String ref1_1url;


        public String collagetype;
        public String collagelayout;
        public ArrayList<String> guids;
        public ArrayList<ItemSummary> items;
        public ArrayList<String> support_type;
        public int months;
        public long categoryId;

        public int downloadFileSize;
        public String tid;
        public String price;
        public String promotionEndDate;
        public boolean isPromote;

    }

    /**
     * Alias of nullToEmpty, used by the constructors above.
     */
    public static String safeString(String str) {
        return nullToEmpty(str);
    }

    public static String nullToEmpty(String str) {
        // TextUtils.isEmpty is true for null or length 0, and both give ""; any other string,
        // including whitespace such as "  ", comes back unchanged.
        return TextUtils.isEmpty(str) ? "" : str;
    }

}
