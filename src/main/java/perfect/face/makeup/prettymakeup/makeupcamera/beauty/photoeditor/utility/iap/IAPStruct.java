/*
 * Holds the data classes used in in-app purchase flows. They cover app and init info, item
 * responses, and payloads for purchases, restores, IAP state, item info and preview info. Most are
 * plain public mutable fields with no logic. Several constructors turn null or empty strings into
 * "", so objects built that way never carry null in those fields. The request classes pair an
 * event id with a payload.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import android.text.TextUtils;

import com.perfectcorp.model.Model;

import java.util.ArrayList;
import java.util.List;

public class IAPStruct {

    public static final class TrialDay extends Model {

        /**
         * Boxed, so a missing value stays null instead of falling back to 0 on the field itself.
         */
        public Integer trialDay;

        public Integer getTrialDay() {
            // Maps a null trialDay to 0, so callers always get a number.
            return trialDay == null ? 0 : trialDay;
        }
    }

    /**
     * Pairs a template type name with a float version number.
     */
    public static final class TemplateVerList extends Model {
        public String type;
        public float ver;

        public TemplateVerList(String type, float ver) {
            this.type = type;
            this.ver = ver;
        }
    }

    /**
     * Describes the app and device. Strings default to null, booleans to false and osversion to 0
     * until assigned.
     */
    public static final class AppInfo extends Model {
        public String appversion;
        public boolean iap;
        public boolean hd;
        public String hwid;
        public boolean videoRecord;
        public String phoneid;
        public String model;
        public String timezone;
        public String resolution;
        public String sr;
        public String lang;
        public String country;
        public String product;
        public String version;
        public int osversion;
        public String vendor;
        public String platform;
        public String templateVer;
        public String subscribeVer;
        public String umaId;
        public String versiontype;
        public String buildType;
        public String adUnitContetVer;
    }

    /**
     * Collects several domain strings, a notify start and end hour pair, adHours and pollMins; the
     * int fields read 0 until set.
     */
    public static final class InitObject extends Model {
        public String status;
        public String testbeddomain;
        public String productiondomain;
        public String adTestbedDomain;
        public String adDomain;
        public String perfectcorptestbeddomain;
        public String perfectcorpdomain;
        public String sendFeedback;
        public String appVersion;
        public int allowNotifyStartHour;
        public int allowNotifyEndHour;
        public String countryCode;
        public int adHours;
        public String feedbacktestbeddomain;
        public String feedbackdomain;
        public String amazonCDNDomain;
        public String heServerDomain;
        public int pollMins;
    }

    /**
     * Links an event id to the GUID of a free-trial item and that item's metadata.
     */
    public static final class FreeTryResponse extends Model {
        public String eid;
        public String itemGUID;
        public IAPWebStoreHelper.ItemMetaData item;
    }

    /**
     * Carries an event id, a type and GUID, and the sub item used, reusing the type that Payload
     * lists in subItems.
     */
    public static final class UseItemResponse extends Model {
        public String eid;
        public String type;
        public String guid;
        public IAPWebStoreHelper.SubItemInfo subItem;
    }

    /**
     * Carries an event id, a type and the metadata of the item to download.
     */
    public static final class DownloadItemResponse extends Model {
        public String eid;
        public String type;
        public IAPWebStoreHelper.ItemMetaData item;
    }

    /**
     * Bundles the init object and the app info into one payload.
     */
    public static final class PayloadAppInfo extends Model {
        public InitObject initObj;
        public AppInfo appInfo;
    }

    public static final class PayloadDownload extends Model {
        public String guid;
        public String status;
        public PayloadDownload(String guid, String status) {
            // Null or empty guid and status both become "", so the serialized fields are never
            // null.
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.status = TextUtils.isEmpty(status) ? "" : status;
        }
    }

    public static final class IapPurchase extends Model {

        public String pid;
        public String status;

        /**
         * The no-argument constructor leaves pid and status null.
         */
        public IapPurchase() {}
        public IapPurchase(String pid, String status) {
            this.pid = pid;
            this.status = status;
        }
    }

    public static final class PidList extends Model {

        public ArrayList<IapItem> pids;
        /**
         * The no-argument constructor starts with an empty list that can be added to. The
         * one-argument constructor stores the given list reference as it is, null included.
         */
        public PidList() {
            this.pids = new ArrayList<IapItem>();
        }
        public PidList(ArrayList<IapItem> list) {
            this.pids = list;
        }
    }

    /**
     * Holds only the selected index, with no range check.
     */
    public static final class PayloadPreviewInfo extends Model {
        public int selectedIndex;

        public PayloadPreviewInfo(int selectedIndex) {
            this.selectedIndex = selectedIndex;
        }
    }

    /**
     * Pairs an event id with a deep-link preview payload.
     */
    public static final class PayloadPreviewInfoRequest extends Model {
        public String eid;
        public PayloadDeeplinkPreviewInfo payload;
    }

    /**
     * Keeps subscribed and pro as separate values; neither is derived from the other.
     */
    public static final class PayloadIapState extends Model {
        public boolean subscribed;
        public boolean pro;

        public PayloadIapState(boolean subscribed, boolean pro) {
            this.subscribed = subscribed;
            this.pro = pro;
        }
    }

    /**
     * Wraps a list of product items under the field name pro.
     */
    public static final class ProList extends Model {
        public ArrayList<IapItem> pro;
    }

    public static final class IapItem extends Model {
        public String pid;

        public IapItem() {}

        public IapItem(String pid) {
            this.pid = pid;
        }
    }

    /**
     * Wraps a list of product items under the field name subscribe.
     */
    public static final class SubscribedList extends Model {
        public ArrayList<IapItem> subscribe;
    }

    /**
     * Pairs an event id with a list of per-product info entries.
     */
    public static final class IapInfoRequest extends Model {
        public String eid;
        public List<PayloadIapInfo> payload;
    }

    /**
     * The no-argument constructor leaves the product list and the state null; the other
     * constructor stores both references as given.
     */
    public static final class PayloadIapRestore extends Model {
        public ArrayList<IapItem> pids;
        public PayloadIapState iapState;

        public PayloadIapRestore() {}

        public PayloadIapRestore(ArrayList<IapItem> pids, PayloadIapState iapState) {
            this.pids = pids;
            this.iapState = iapState;
        }
    }

    public static final class PayloadIapPurchase extends Model {
        public PidList restore;
        public IapPurchase purchase;
        public PayloadIapState iapState;

        public PayloadIapPurchase() {}

        /**
         * Parameters come in the order purchase, restore, state, which differs from the field
         * order; the no-argument constructor leaves all three null.
         */
        public PayloadIapPurchase(IapPurchase purchase, PidList restore, PayloadIapState iapState) {
            this.iapState = iapState;
            this.restore = restore;
            this.purchase = purchase;
        }
    }

    public static final class PayloadIapInfo extends Model {
        public String pid;
        public String price;
        public String amount;
        public boolean purchase;

        /**
         * Price and amount are kept as strings exactly as passed, with no parsing or null
         * replacement.
         */
        public PayloadIapInfo(String pid, String price, String amount, boolean purchase) {
            this.pid = pid;
            this.price = price;
            this.amount = amount;
            this.purchase = purchase;
        }
    }

    public static final class PayloadDeeplinkPreviewInfo extends Model {
        public String contentTitle;
        public int itemSize;
        public int selectedIndex;

        /**
         * Package-private, so only code in this package builds it. A null or empty title becomes
         * "", and selectedIndex is not checked against itemSize.
         */
        PayloadDeeplinkPreviewInfo(String contentTitle, int itemSize, int selectedIndex) {
            this.contentTitle = TextUtils.isEmpty(contentTitle) ? "" : contentTitle;
            this.itemSize = itemSize;
            this.selectedIndex = selectedIndex;
        }
    }

    public static final class PayloadItemInfo extends Model {
        public String guid;
        public String download;
        public boolean purchase;

        /**
         * Null or empty guid and download become "", so item-info payloads never carry null
         * strings.
         */
        public PayloadItemInfo(String guid, String download, boolean purchase) {
            this.guid = TextUtils.isEmpty(guid) ? "" : guid;
            this.download = TextUtils.isEmpty(download) ? "" : download;
            this.purchase = purchase;
        }
    }

    /**
     * Pairs an event id with a list of item-info payloads.
     */
    public static final class BCEventItemInfoRequest extends Model {
        public String eid;
        public List<PayloadItemInfo> payload;
    }

    public static final class BCEventAppRequest extends Model {
        public String eid;
        /**
         * Typed as the Model base class, so any of the payload classes above can be attached.
         */
        public Model payload;
    }
}
