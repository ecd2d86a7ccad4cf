/*
 * Wraps a billing client for purchases, inventory queries and consuming the pro product, and
 * decides whether an edited look counts as promoted. A static initializer sets billing debug mode
 * once, on class load, from the app's debuggable flag or an IAP test setting. initializeAsync
 * schedules a background setup that gathers SKUs and queries inventory for them.
 * checkEffectPromotion first matches the look's GUID against sub-items of collections from
 * IapCollectionHelper. Only when nothing matches does it check the pattern GUIDs of the look's
 * effects against paid patterns in the local database.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.common.base.Function;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.FluentFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.perfectcorp.billing.BillingCallbacks;
import com.perfectcorp.billing.IabConfig;
import com.pf.common.AppContext;
import com.pf.common.android.PackageUtils;
import com.pf.common.concurrent.CallingThread;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.ymk.model.YMKPrimitiveData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.pattern.PatternInfoDao;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.pattern.PatternInfoDao.PatternInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.AppContextHolder;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.ColorPatternRepository;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.NetworkTaskUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.TemplateStorage;

public class IAPUtils {

    /**
     * Set before initialize is scheduled, so later calls return early even if that run fails,
     * since its errors are swallowed.
     */
    private static final AtomicBoolean initialized;

    static {
        IabConfig.debugMode = PackageUtils.isDebuggable(Globals.getContext()) || TestConfigHelper.getInstance().isEnableIapTestMode();
        initialized = new AtomicBoolean(false);
    }

    public static final class PromotionResult {
        public final boolean promoted;
        public final String collectionGuid;

        public PromotionResult(boolean promoted, String collectionGuid) {
            this.promoted = promoted;
            this.collectionGuid = collectionGuid;
        }
    }

    /**
     * Shared "not promoted" answer, with an empty collection GUID.
     */
    public static final PromotionResult DEFAULT_RESULT = new PromotionResult(false, "");

    private final com.perfectcorp.billing.BillingClient billingClient;

    public IAPUtils() {
        // Each instance owns its own client; dispose() releases it.
        billingClient = new com.perfectcorp.billing.BillingClient(Globals.getContext(), IAPHelper.getBillingKey());
    }


    // Runs only once unless a re-initialization is requested.
    public static void initializeAsync(boolean needsReinit) {
        // Passing true forces another setup run even after a previous one.
        if (initialized.get() && !needsReinit) {
            return;
        }
        initialized.set(true);
        // Runs on the computation scheduler; onErrorComplete hides any failure from initialize.
        io.reactivex.Completable.fromAction(IAPUtils::initialize)
                .onErrorComplete()
                .subscribeOn(io.reactivex.schedulers.Schedulers.computation())
                .subscribe();
    }

    /**
     * The SKU list is the pro product plus either the promotion SKU or, failing that, the event
     * bonus SKU when one exists; never both.
     */
    private static void initialize() throws Exception {
        Log.i("IAPUtils", "iapUtilsInitialize start");
        IAPUtils utils = new IAPUtils();
        final ArrayList<String> addProductIdList = new ArrayList<>();
        addProductIdList.add(IAPHelper.getProductId());

        if (IapPurchaseHelper.hasPromotionSku()) {
            addProductIdList.add(IapPurchaseHelper.getPromotionSku());
        } else {
            final MakeupEventBonus makeupEventBonus = IapPurchaseHelper.getMakeupEventBonus();
            if (makeupEventBonus != null) {
                addProductIdList.add(makeupEventBonus.getSku());
            }
        }

        // The posted runnable queries inventory and calls NetworkTaskUtility.execute; the lines
        // after post run without waiting for it.
        AppContext.post(new Runnable() {
            @Override
            public void run() {
                utils.setupBilling(false, addProductIdList, new BillingCallbacks.InventoryListener() {
                });
                NetworkTaskUtility.INSTANCE.execute();
                Log.i("IAPUtils", "iapUtilsInitialize end");
            }
        });
        NetworkTaskUtility.INSTANCE.execute();
        Log.i("IAPUtils", "iapUtilsInitialize end");
    }


    /**
     * Queries inventory for extraSKUs through the client with a listener defined here.
     */
    public void setupBilling(final boolean queryInventories, final ArrayList<String> extraSKUs, final BillingCallbacks.InventoryListener setupFinishedListener) {
        billingClient.queryInventory(extraSKUs, new BillingCallbacks.InventoryListener() {
            private final int errorCode = -1;
        });
    }

    public void purchase(final Activity act, final String sku, final boolean subscription, final BillingCallbacks.PurchaseListener purchaseFinishedListener) {
        billingClient.launchPurchaseFlow(act, sku, subscription, new BillingCallbacks.PurchaseListener() {
        });
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return billingClient.handleActivityResult(requestCode, resultCode, data);
    }

    public void queryInventory(final ArrayList<String> skuList, final BillingCallbacks.InventoryListener queryInventoryFinishedListener) {
        billingClient.queryInventory(skuList, new BillingCallbacks.InventoryListener() {
        });
    }

    public void dispose() {
        billingClient.dispose();
    }

    /** Consumes the owned pro product (a test setting), so it can be bought again; false when none is owned. */
    public boolean consumeProPurchase() {
        return billingClient.consume(IAPHelper.getProductId());
    }


    public void queryPromotionItems() {
        // Only the pro product SKU is queried.
        final ArrayList<String> skuList = Lists.newArrayList(IAPHelper.getProductId());
        billingClient.queryInventory(skuList, new BillingCallbacks.InventoryListener() {
        });
    }


    /**
     * A null editor resolves at once to DEFAULT_RESULT; otherwise the collection lookup runs
     * first, and a failure there leaves the returned future failed without reaching the effect
     * check.
     */
    public static ListenableFuture<PromotionResult> checkEffectPromotion(DataEditCenter dataEditCenter) {
        if (dataEditCenter == null) {
            return Futures.immediateFuture(DEFAULT_RESULT);
        }
        return FluentFuture.from(findPromotionForGuid(dataEditCenter.getLookGuid()))
                .transform(new Function<PromotionResult, PromotionResult>() {
                    @Override
                    public PromotionResult apply(PromotionResult input) {
                        return resolve(input);
                    }

                    public PromotionResult resolve(PromotionResult input) {
                        // A collection match is returned as is, carrying its collection GUID.
                        if (input.promoted) {
                            return input;
                        }
                        return findPromotedEffect(dataEditCenter.getCopy());
                    }

                    // Gathers non-empty pattern GUIDs of the copy's effects. For example, patterns
                    // A (free) and B (paid) give a promoted result with an empty collection GUID,
                    // while no patterns at all give DEFAULT_RESULT.
                    private PromotionResult findPromotedEffect(DataEditCenter dataEditCenter) {
                        final List<YMKPrimitiveData.Effect> effects = TemplateStorage.getEffects(dataEditCenter);
                        final Collection<String> guids = new ArrayList<>();
                        for (YMKPrimitiveData.Effect effect : effects) {
                            if (effect != null && !TextUtils.isEmpty(effect.patternGuid)) {
                                guids.add(effect.patternGuid);
                            }
                        }
                        if (CollectionUtils.isEmpty(guids)) {
                            return DEFAULT_RESULT;
                        }
                        for (String guid : guids) {
                            // One database query per GUID, stopping at the first paid pattern.
                            final PatternInfo patternInfo = PatternInfoDao.query(AppContextHolder.getReadableDatabase(), guid);
                            if (patternInfo != null && patternInfo.isPaid()) {
                                return new PromotionResult(true, "");
                            }
                        }
                        return DEFAULT_RESULT;
                    }
                }, CallingThread.ANY);
    }

    /**
     * Bridges the Rx collection lookup to a ListenableFuture: the first sub-item whose GUID
     * matches sets a promoted result with that collection's GUID, no match sets DEFAULT_RESULT,
     * and an error fails the future.
     */
    private static ListenableFuture<PromotionResult> findPromotionForGuid(final CharSequence itemGuid) {
        final SettableFuture<PromotionResult> future = SettableFuture.create();
        IapCollectionHelper.getCollections()
                .doOnSuccess(collectionPayloads -> {
                    for (IapCollectionHelper.CollectionPayload collectionPayload : collectionPayloads) {
                        for (IAPWebStoreHelper.SubItemInfo subItemInfo : collectionPayload.getPayload().subItems) {
                            // TextUtils.equals compares content and treats two nulls as equal.
                            if (TextUtils.equals(subItemInfo.guid, itemGuid)) {
                                future.set(new PromotionResult(true, collectionPayload.getPayload().collectionGUID));
                                return;
                            }
                        }
                    }
                    future.set(DEFAULT_RESULT);
                })
                .doOnError(future::setException)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(com.pf.common.rx.RxUtils.noOp());
        return future;
    }

}
