/*
 * Drives a skin diary screen with two line charts over the same period, one for skin scores and
 * one for acne grade. The screen also has a six-cell score panel, a horizontal product strip and a
 * shopping-cart badge. loadRecords builds the first data off the main thread and hands it to
 * applySkinRecords and applyAcneRecords. Those go through loadPeriodRecords, which fills the chart
 * maps that drawSkinChart and drawAcneChart plot. Picking a point on either chart calls
 * showSkinRecord or selectAcneRecord and mirrors the selection on the other chart. The
 * SkinCareDaily and AcneDaily stores are listened to only after the first load, and useLatestDay
 * decides which of their sync results replace the displayed data.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.cyberlink.beautycircle.Intents;
import com.cyberlink.beautycircle.UrlUtils;
import com.cyberlink.beautycircle.controller.activity.PfWebShopActivity;
import com.cyberlink.beautycircle.controller.clflurry.PromoteRegisterEvent;
import com.cyberlink.beautycircle.model.network.NetworkManager;
import com.cyberlink.beautycircle.model.network.NetworkStore;
import com.cyberlink.beautycircle.model.network.NetworkUser;
import com.cyberlink.beautycircle.utility.AccountManager;
import com.cyberlink.beautycircle.utility.RecyclerViewUtils;
import com.cyberlink.beautycircle.utility.ShoppingCart;
import com.cyberlink.beautycircle.utility.ShoppingCartWidget;
import com.cyberlink.beautycircle.view.widgetpool.common.PromoteRegisterView;
import com.google.common.base.Optional;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.perfectcorp.model.Model;
import com.perfectcorp.model.network.account.UserInfo;
import com.perfectcorp.model.network.store.AddProductResponse;
import com.perfectcorp.model.network.store.QueryShoppingCartResponse;
import com.pf.common.guava.CallbackBinder;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DateUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.NetworkStateChecker;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTask;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.Single;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SkinCareFeatureName;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.SkinCareProductDetailView;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAcneCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKAcneDiagnosticEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSkinCarePreviewEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSkinDiary;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TestConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.Value;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.utilities.DownloadFolderHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog.AcneDetailDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog.AcneGeaTipBubbleDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog.SkinCareBrandListingDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.acnedialog.SkinCareDetailDialog;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.AcneDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.BrandCounter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.Product;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.ProductMenuAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareBrand;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareBrandCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.skincare.unit.SkinCareDaily;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.VisibleItemTracker;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.CommonParams;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CountryPickerActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.WebViewerExActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.listener.LineChartOnValueSelectListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.Axis;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.AxisValue;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.Line;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.LineChartData;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.PointValue;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.SelectedValue;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.ValueShape;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.model.Viewport;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.lineChart.view.LineChartView;

import ui.ScrollView;
import ui.dialogs.AlertDialog;
import ui.utility.RecyclerSnapHelper;

/**
 * Listens for record updates from both diary stores and for scroll changes of the main scroll
 * view, which drive the bouncing scroll hint.
 */
public final class SkinCareDailyActivity extends BaseFragmentActivity implements AcneDaily.OnAcneRecordsUpdatedListener,
        SkinCareDaily.OnSkinRecordsUpdatedListener, ScrollView.OnScrollViewListener {
    private static final String TAG = "SkinCareDailyActivity";

    /**
     * Delay in milliseconds before the scroll hint starts bouncing, applied as the animator's
     * start delay.
     */
    private static final long SCROLL_HINT_DELAY = 800L;

    /**
     * Chart-aligned acne map rebuilt by loadPeriodRecords on every redraw. It may hold a
     * null-valued padding key, so callers skip null values; the unaligned records live in
     * acneRecordsFull.
     */
    private TreeMap<Date, AcneDaily.AcneRecord> acneRecords;
    /**
     * One entry keyed at the epoch with a null value, drawn when there is no acne data so the
     * chart still has one blank axis slot and no point.
     */
    private TreeMap<Date, AcneDaily.AcneRecord> acneEmptyRecords;
    /**
     * Last map passed to applySkinRecords, normalized in place; loadPeriodRecords builds the chart
     * map from it.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords;
    /**
     * Per-period skin map built by loadPeriodRecords; values are null for padding days, and chart
     * x positions follow its entry order.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> skinChartRecords;
    /**
     * Same epoch-keyed single null entry as acneEmptyRecords, drawn on the skin chart when the
     * period has no data.
     */
    private TreeMap<Date, SkinCareDaily.SkinRecord> skinEmptyRecords;
    /**
     * Null until a score is first chosen; its ordinal indexes scoreViews, scoreColors and
     * lightScoreColors, with ACNE at index 5.
     */
    private SkinCareDaily.Score selectedScore;
    /**
     * Score last drawn on the skin chart. updatePeriodSelection uses it when ACNE is selected,
     * because the skin chart has no acne line and keeps showing the previous score.
     */
    private SkinCareDaily.Score chartScore;
    /**
     * Record whose scores, date, avatar and products are on screen; set only by showSkinRecord.
     */
    private SkinCareDaily.SkinRecord currentSkinRecord;
    private AcneDaily.AcneRecord currentAcneRecord;
    /**
     * Date to reselect on the skin chart after a re-query. applySkinRecords consumes it once and
     * clears it.
     */
    private Date pendingSelectDate;
    /**
     * Set once any 1D skin update arrives, so later 1D tab clicks skip an extra 1D sync.
     */
    private boolean oneDayLoaded;
    private ScrollView scrollView;
    private Long cartId;
    /**
     * True while the 1D view is shown. onSkinRecordsUpdated and onAcneRecordsUpdated apply 1D
     * updates only when it is true and longer-period updates only when it is false.
     */
    private boolean useLatestDay;
    private boolean noProducts;
    private NetworkReceiver networkReceiver;
    private SkinCareDetailDialog previewDialog;
    /**
     * Set by checkRecordUpdated when a newer record than the shown one exists, and reported as
     * hasNewRecord when the diary is left.
     */
    private boolean needsUpload;
    /**
     * Cart page opened at checkout; its cookie is sent with the next loadCart, then the field is
     * cleared.
     */
    private String pendingCartUrl;
    private SkinCareBrandCenter brandCenter;
    /**
     * Set by skin period tab clicks so the scroll view's layout listener skips exactly one
     * automatic scroll.
     */
    private boolean userClickedTab;
    private View detectAcneButton;
    private View analyzeSkinButton;
    private View acneRedDot;
    private View skinRedDot;
    private View gradeTip;
    private View scrollButton;
    private ObjectAnimator scrollAnimator;
    /**
     * Acne support as seen by the last setupContent. handleAccountStatus compares it with the
     * current value to spot an account change that lost support.
     */
    private boolean acneSupported;
    private SkinCareBrandListingDialog brandDialog;
    private TextView detectAcneText;
    private TextView analyzeSkinText;
    private TextView bottomBarText;
    private ShoppingCartWidget cartWidget;
    private ShoppingCart.CartInfo cartInfo;
    private View productPanel;
    private ImageView brandIcon;
    private View brandIndicator;
    private View backMenu;
    private View brandBorder;
    private View bottomLeftContainer;
    private ProductMenuAdapter productAdapter;
    private RecyclerView productGridView;
    private VisibleItemTracker productTracker;
    private View acnePanel;
    private View leftFaceButton;
    private View frontFaceButton;
    private View rightFaceButton;
    private AcneDetailDialog acneDetailDialog;
    /**
     * Read from the DIARY_INIT_ACNE extra. When true the diary opens on the acne score,
     * applyAcneRecords forces the period and score, and the acne chart drives point selection.
     */
    private boolean acneFeatureEnabled;
    /**
     * One-shot request consumed by the scroll view's layout listener to scroll toward the acne
     * panel or the page bottom.
     */
    private boolean needScrollToAcne;
    /**
     * Captured once in bindViews; loadPeriodRecords builds both period maps relative to it rather
     * than to the current time.
     */
    private Date today;
    private TextView recordDate;
    private TextView recordSkinAge;
    private LineChartView skinChart;
    private LineChartData skinChartData;
    private LineChartView acneChart;
    private LineChartData acneChartData;
    private TextView noDataText;
    private TextView noDataTextAcne;
    private ImageView avatarView;
    private View skinChartPanel;
    private View scorePanel;
    private View cartContainer;
    private TextView cartCount;
    /**
     * Unaligned acne records last passed to applyAcneRecords; loadPeriodRecords derives
     * acneRecords from it, and loadAcneChart selects its last entry by default.
     */
    private TreeMap<Date, AcneDaily.AcneRecord> acneRecordsFull;

    /**
     * Tab i in either row stands for Period.values()[i], so both rows select the same period for
     * the same index.
     */
    private final int[] dailyPeriodIds = {R.id.daily_1D, R.id.daily_1W, R.id.daily_1M, R.id.daily_3M};
    private final int[] acnePeriodIds = {R.id.daily_1D_acne, R.id.daily_1W_acne, R.id.daily_1M_acne, R.id.daily_3M_acne};
    private final TextView[] periodTextViews = new TextView[4];
    private final TextView[] acnePeriodTextViews = new TextView[4];
    /**
     * Indexed by Score ordinal in drawSkinChart, updateSkinChartScore and onScoreClicked; the last
     * entry is the acne color.
     */
    private final int[] scoreColors = {
            R.color.skin_care_main_style_color,
            R.color.skin_care_color_generic_red,
            R.color.skin_care_color_generic_green,
            R.color.skin_care_color_generic_purple,
            R.color.skin_care_color_generic_yellow,
            R.color.skin_care_acne_main_color
    };
    /**
     * Lighter point colors, indexed the same way as scoreColors.
     */
    private final int[] lightScoreColors = {
            R.color.skin_care_light_blue,
            R.color.skin_care_color_light_red,
            R.color.skin_care_color_light_green,
            R.color.skin_care_color_light_purple,
            R.color.skin_care_color_light_yellow,
            R.color.skin_care_acne_light_color
    };
    /**
     * Indexed by the selected Period ordinal in updatePeriodSelection to set both no-data labels.
     */
    private final int[] noDataStrings = {
            R.string.skin_care_no_data_for_this_period_D1,
            R.string.skin_care_no_data_for_this_period_D7,
            R.string.skin_care_no_data_for_this_period_D30,
            R.string.skin_care_no_data_for_this_period_D90,
            R.string.skin_care_no_data_for_this_period_D180
    };
    /**
     * One holder per Score ordinal, filled in bindViews from SkinCareDaily.SCORE_VIEW_IDS.
     */
    private final ScoreViewHolder[] scoreViews = new ScoreViewHolder[6];

    /**
     * Each message moves every skin point to a random height, animates the chart and posts another
     * message 300 ms later, so once started it repeats until its messages are removed.
     */
    private final Handler chartAnimationHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            animateChartRandomly();
            skinChart.startDataAnimation();
            chartAnimationHandler.sendMessageDelayed(chartAnimationHandler.obtainMessage(), 300L);
        }
    };

    /**
     * Period of the charts; updatePeriodSelection is the only place that changes it.
     */
    private SkinCareDaily.Period selectedPeriod = SkinCareDaily.Period.TITLE_1D;
    private ClickThrottle throttler = new ClickThrottle();
    /**
     * Set when the user leaves for the cart page or a buyable product page; onResume clears it and
     * reloads the cart once.
     */
    private AtomicBoolean cartUpdatePending = new AtomicBoolean(false);
    /**
     * Cleared in resetTrackedEvents together with the shown-id lists.
     */
    private final Map<String, String> pendingEventsMap = new TreeMap<>();
    private SkinCareBrand selectedBrand = SkinCareBrand.NULL_BRAND;
    private final Random random = new Random();
    private List<SkinCareBrand> brands = Collections.emptyList();
    private final RecyclerSnapHelper recyclerHelper = new RecyclerSnapHelper();
    /**
     * Ids already reported in a show event, so each routine, product or brand icon is sent once.
     * Routine ids are cleared in onPause, the other two in resetTrackedEvents.
     */
    private final List<String> routineShownIds = new ArrayList<>();
    private final List<String> productShownIds = new ArrayList<>();
    private final List<String> brandShownIds = new ArrayList<>();
    /**
     * Per-brand counters taken from the brand listing dialog on its dismissal; trackBrandListShow
     * and trackBrandListClick send and clear them in onPause.
     */
    private Map<String, BrandCounter> brandListShown = new HashMap<>();
    private Map<String, BrandCounter> brandListClicked = new HashMap<>();
    /**
     * Products for the current acne record, replaced asynchronously by loadAcneProducts and used
     * by getProducts while ACNE is selected.
     */
    private List<Product> acneProducts = Collections.emptyList();
    /**
     * Written from the computation thread in loadRecords and read on the main thread after the
     * result arrives; false hides the skin chart panel.
     */
    private boolean hasSkinData = true;
    /**
     * Subtracted from the skin chart's bottom when scrolling to the acne panel, leaving a band of
     * the chart above it on screen.
     */
    private final int chartTopOffset = ResourceUtils.getDimensionPixelSize(R.dimen.t25dp);

    /**
     * Maps the three face buttons to the face index the acne detail dialog opens on: 0 left, 1
     * front, 2 right.
     */
    private final View.OnClickListener faceClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == leftFaceButton) {
                showAcneDetail(0);
            } else if (v == frontFaceButton) {
                showAcneDetail(1);
            } else if (v == rightFaceButton) {
                showAcneDetail(2);
            }
        }
    };

    /**
     * Clicks on the already selected tab are ignored; others also set userClickedTab so the next
     * layout pass does not auto-scroll.
     */
    private final View.OnClickListener skinPeriodClickListener = new View.OnClickListener() {
        @SuppressLint("CheckResult")
        @Override
        public void onClick(View v) {
            if (v.isSelected())
                return;

            userClickedTab = true;
            onPeriodSelected(v);
        }
    };

    /**
     * Acne tabs go through the same onPeriodSelected path but do not suppress the next automatic
     * scroll.
     */
    private final View.OnClickListener acnePeriodClickListener = new View.OnClickListener() {
        @SuppressLint("CheckResult")
        @Override
        public void onClick(View v) {
            if (v.isSelected())
                return;

            onPeriodSelected(v);
        }
    };

    /**
     * Reacts to a login only; a null user is ignored. Once NetworkManager has initialized,
     * handleAccountStatus either leaves for the skin care screen or rebuilds the content.
     */
    private final AccountManager.AccountListener accountListener = new AccountManager.AccountListener() {
        @Override
        public void onAccountChanged(UserInfo userInfo) {
            if (userInfo != null) {
                NetworkManager
                        .initAsync()
                        .done(new PromisedTask.DoneCallback<NetworkManager>() {
                            @Override
                            protected void onDone(NetworkManager manager) {
                                handleAccountStatus();
                            }
                        });
            }
        }
    };

    /**
     * Clicking the selected cell does nothing. Otherwise the next layout pass scrolls toward the
     * relevant panel, and the score name is reported after onScoreClicked has updated
     * selectedScore.
     */
    private final View.OnClickListener scoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.isSelected()) return;
            needScrollToAcne = true;
            onScoreClicked(v);

            String value;
            switch (selectedScore) {
                case ACNE:
                    value = "acne";
                    break;
                case SPOT:
                    value = "spot";
                    break;
                case WRINKLE:
                    value = "wrinkle";
                    break;
                case TEXTURE:
                    value = "texture";
                    break;
                case DARK_CIRCLE:
                    value = "dark_circle";
                    break;
                default:
                    value = "all";
                    break;
            }
            YMKSkinDiary.newBuilder(value).send();
        }
    };

    /**
     * Ignored with fewer than two brands or while ACNE is selected, since acne products are not
     * filtered by brand. An open detail strip is collapsed before the brand list opens.
     */
    private final View.OnClickListener brandClickListener = throttler.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (brands.size() <= 1 || selectedScore == SkinCareDaily.Score.ACNE) {
                return;
            }

            if (productAdapter != null && productAdapter.isDetailMode()) {
                hideProductMenu();
            }

            YMKSkinDiary.newBuilder("product_filter").send();

            getIntent().getStringExtra("BRAND_CENTER_KEY");
            // The dialog opens at the brand icon's window y. A selected brand goes through
            // selectBrand, which also switches to the ALL score; otherwise only the brand is
            // applied and the strip refreshed.
            brandDialog = new SkinCareBrandListingDialog(
                    SkinCareDailyActivity.this, brands, selectedBrand, brandCenter, selectedScore, currentSkinRecord,
                    getLocationY(v), brandListShown, brandListClicked,
                    new SkinCareBrandListingDialog.OnBrandSelectedListener() {
                        @Override
                        public void onBrandSelected(SkinCareBrand brand, boolean selected) {
                            if (selected) {
                                selectBrand(brand);
                            } else {
                                applyBrand(brand);
                                updateProductPanel(getProducts());
                            }
                        }
                    });
            brandDialog.show();
            // trackProductShow returns early while this dialog is showing, so the product show
            // events wait until this dismissal. The dialog's counters replace the maps that
            // onPause will send.
            brandDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    updateProductPanel(getProducts());
                    brandListShown = brandDialog.getBrandProducts();
                    brandListClicked = brandDialog.getCurrentProducts();
                    trackProductShow();
                }
            });
        }

        // Returns the view's top in window coordinates, used to place the brand list dialog under
        // the icon.
        private int getLocationY(View v) {
            int[] location = new int[2];
            v.getLocationInWindow(location);
            return location[1];
        }
    });

    private final View.OnClickListener backClickListener = throttler.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPress();
        }
    });

    /**
     * Opens the launcher and finishes, so this diary is not returned to with back.
     */
    private final View.OnClickListener homeClickListener = throttler.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ActivityHelper.openLauncher((Context) SkinCareDailyActivity.this);
            finish();

            YMKSkinDiary.newBuilder("home").send();
        }
    });

    /**
     * Needs a current record with an original photo url. An empty url means the photo was deleted,
     * so only a toast is shown. The leave event is sent here because onPause skips it while the
     * preview is showing.
     */
    private View.OnClickListener avatarClickListener = throttler.wrap(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if ((currentSkinRecord == null) || (currentSkinRecord.originalUrl == null)) {
                return;
            }

            if (currentSkinRecord.originalUrl.toString().isEmpty()) {
                ToastUtils.showText(Globals.getInstance().getString(R.string.skin_care_photo_deleted));
                return;
            }

            YMKSkinDiary.newBuilder("click_photo").send();
            trackDiaryLeave();

            previewDialog = new SkinCareDetailDialog(SkinCareDailyActivity.this, currentSkinRecord,
                    SkinCareDailyActivity.this, selectedScore);

            previewDialog.show();
            // After a delete in the preview, the date is remembered and the period re-queried. A
            // record at that date still present and marked deleted is applied locally. Otherwise
            // the other short period (1W from 1D, else 1D) is synced with flag true and the
            // current period with false, and results come back through the listener callbacks.
            previewDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    if (previewDialog.isDeleted()) {
                        pendingSelectDate = currentSkinRecord.date;

                        SkinCareDaily.queryRecords(selectedPeriod)
                                .subscribe(new Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>() {
                                    @Override
                                    public void accept(TreeMap<Date, SkinCareDaily.SkinRecord> records) throws Exception {
                                        SkinCareDaily.SkinRecord record = records.get(pendingSelectDate);
                                        if (record != null && record.isDeleted) {
                                            applySkinRecords(selectedPeriod, records);
                                        } else {
                                            switch (selectedPeriod) {
                                                case TITLE_1D:
                                                    SkinCareDaily.syncRecords(SkinCareDaily.Period.TITLE_1W, true);
                                                    break;
                                                default:
                                                    SkinCareDaily.syncRecords(SkinCareDaily.Period.TITLE_1D, true);
                                                    break;
                                            }

                                            SkinCareDaily.syncRecords(selectedPeriod, false);
                                        }

                                        // Clears the shown-id lists so product and brand icon show
                                        // events are reported again for the refreshed screen.
                                        resetTrackedEvents();
                                    }
                                });
                    }
                    // Cleared so onResume and onPause no longer treat the preview as open, and the
                    // diary show event is sent again.
                    previewDialog = null;
                    YMKSkinDiary.newBuilder("show")
                            .acneVisible(scoreViews[SkinCareDaily.Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE)
                            .fromAcneDiary(acneFeatureEnabled)
                            .send();
                }
            });
        }
    });

    /**
     * Attached only when the test config enables retrieval (see loadAvatar); asks the store to
     * retrieve the current record.
     */
    private View.OnLongClickListener avatarLongClickListener = throttler.wrap(new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            ToastUtils.showText("Processing...");
            SkinCareDaily.retrieveRecord(currentSkinRecord);
            return true;
        }
    });

    private final ProductMenuAdapter.OnItemClickListener productItemClickListener = new ProductMenuAdapter.OnItemClickListener() {
        @Override
        public void onItemClick(int position) {
            onProductClicked(position);
        }
    };

    /**
     * Selects the item before reading it back, so openProductDetail gets the product at the tapped
     * position.
     */
    private final ProductMenuAdapter.OnMoreInfoClickListener productMenuListener = new ProductMenuAdapter.OnMoreInfoClickListener() {
        @Override
        public void onMoreInfoClick(int position) {
            productAdapter.setSelectedPosition(position);
            openProductDetail(productAdapter.getSelectedItem().getProduct());
        }
    };

    /**
     * Passes null to the superclass so no saved instance state is restored; the screen is always
     * rebuilt by setupContent. The account listener added here is removed in onDestroy.
     */
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(null);
        Log.d(TAG, "Create");
        acneFeatureEnabled = getIntent().getBooleanExtra("DIARY_INIT_ACNE", false);
        AccountManager.addAccountListener(accountListener);
        setupContent();
    }

    /**
     * Only DIARY_INIT_ACNE is read from the new intent; setupContent and loadRecords read their
     * other extras through getIntent().
     */
    @Override
    protected void onNewIntent(Intent intent) {
        acneFeatureEnabled = intent.getBooleanExtra("DIARY_INIT_ACNE", false);
        setupContent();
    }

    /**
     * Builds the whole screen and can run more than once, from onCreate, onNewIntent and
     * handleAccountStatus. The brand center is looked up by the BRAND_CENTER_KEY extra. When no
     * center is held after that, a new one is created and its observable subscribed, with the
     * disposable tracked by the base activity.
     */
    private void setupContent() {
        String brandCenterKey = getIntent().getStringExtra("BRAND_CENTER_KEY");
        if (!TextUtils.isEmpty(brandCenterKey)) {
            Optional<SkinCareBrandCenter> optional = SkinCareBrandCenter.find(brandCenterKey);
            brandCenter = optional.isPresent() ? optional.get() : null;
        }

        if (brandCenter == null) {
            brandCenter = new SkinCareBrandCenter();
            addDisposable(brandCenter.observe().subscribe(Functions.emptyConsumer(), RxUtils.ERROR_HANDLER));
        }

        // Starts the acne animation download only when acne is supported and its folder does not
        // exist yet.
        File file = new File(DownloadFolderHelper.getAcneAnimationFolder());
        if (AcneDaily.isSupported() && !file.exists()) {
            addDisposable(LauncherFragment.startAcneDownload());
        }

        acneSupported = AcneDaily.isSupported();
        // setContentView replaces the whole view tree, so bindViews must run after it every time.
        // loadRecords and refreshCart then use the newly bound views.
        setContentView(R.layout.activity_skin_care_acne_daily);

        bindViews();
        loadRecords();
        refreshCart();

        SkinCareDaily.syncPendingRecords();
        AcneDaily.syncPendingRecords();

        // A toast warns when records still need syncing and there is no network; NetworkReceiver
        // pushes them once the connection returns.
        if (!NetworkStateChecker.isConnected(Globals.getInstance()) && SkinCareDaily.needsSync()) {
            ToastUtils.showString(R.string.skin_care_no_network_connection);
        }

        // setupContent may run again (new intent, login), so drop the earlier receiver first
        if (networkReceiver != null) {
            Globals.getInstance().unregisterReceiver(networkReceiver);
        }
        networkReceiver = new NetworkReceiver(getApplicationContext());
        Globals.getInstance().registerReceiver(networkReceiver,
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * The first condition groups as (hint visible and scrolling up) or (at the very top), so
     * reaching top 0 always stops the hint. Scrolling down while it is hidden starts it, subject
     * to the checks in startScrollHint.
     */
    @Override
    public void onScrollChanged(ScrollView view, int left, int top, int oldLeft, int oldTop) {
        if (scrollButton.getVisibility() == View.VISIBLE && top - oldTop < 0 || top == 0) {
            stopScrollHint();
        } else if (scrollButton.getVisibility() != View.VISIBLE && top - oldTop > 0) {
            startScrollHint();
        }
    }

    /**
     * Chooses the score from the SELECTED_SCORE extra, an ordinal into Score.values(), or ACNE
     * when the acne feature is on; otherwise the previous selection stays. The records are then
     * read on a computation thread and applied on the main thread.
     */
    @SuppressLint("CheckResult")
    private void loadRecords() {
        int scoreValue = getIntent().getIntExtra("SELECTED_SCORE", -1);
        if (scoreValue != -1) {
            selectedScore = SkinCareDaily.Score.values()[scoreValue];
        } else if (acneFeatureEnabled) {
            selectedScore = SkinCareDaily.Score.ACNE;
        }

        SkinCareDaily.prepare();
        AcneDaily.prepare();

        Single.just(getIntent())
                .map(new Function<Intent, LoadResult>() {
                    @Override
                    public LoadResult apply(Intent data) throws Exception {
                        // Starts from 1W records and a 3M period map built from them. If the
                        // earliest entry of that map in the driving store falls today, the 1D
                        // records and period are used, useLatestDay is set and the whole log is
                        // synced later. Otherwise the store's periodFor picks the period. The acne
                        // store drives this when the acne feature is on, else the skin store.
                        boolean loadWholeLog = data.getBooleanExtra("QUERY_WHOLE_LOG", false);
                        SkinCareDaily.Period currentPeriod = SkinCareDaily.Period.TITLE_1W;

                        TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords = SkinCareDaily.getRecords(SkinCareDaily.Period.TITLE_1W);
                        TreeMap<Date, SkinCareDaily.SkinRecord> skinPeriodRecords = SkinCareDaily.buildPeriodRecords(new Date(),
                                skinRecords, SkinCareDaily.Period.TITLE_3M, false);

                        TreeMap<Date, AcneDaily.AcneRecord> acneRecords = AcneDaily.getRecords(SkinCareDaily.Period.TITLE_1W);
                        TreeMap<Date, AcneDaily.AcneRecord> acnePeriodRecords = AcneDaily.buildPeriodRecords(new Date(),
                                acneRecords, SkinCareDaily.Period.TITLE_3M, false);

                        // hasSkinData is only ever cleared here, so a diary with no skin entries
                        // in the 3M map keeps its chart panel hidden.
                        if (skinPeriodRecords == null || skinPeriodRecords.isEmpty()) {
                            hasSkinData = false;
                        }

                        if (acneFeatureEnabled) {
                            if (acnePeriodRecords != null && !acnePeriodRecords.isEmpty()) {
                                AcneDaily.AcneRecord r = acnePeriodRecords.firstEntry().getValue();
                                if (r != null && DateUtils.isSameDay(r.date, new Date())) {
                                    acneRecords = AcneDaily.getRecords(SkinCareDaily.Period.TITLE_1D);
                                    currentPeriod = SkinCareDaily.Period.TITLE_1D;
                                    useLatestDay = true;
                                    loadWholeLog = true;
                                } else {
                                    currentPeriod = AcneDaily.periodFor(r);
                                }
                            }
                        } else if (skinPeriodRecords != null && !skinPeriodRecords.isEmpty()) {
                            SkinCareDaily.SkinRecord r = skinPeriodRecords.firstEntry().getValue();
                            if (r != null && DateUtils.isSameDay(r.date, new Date())) {
                                skinRecords = SkinCareDaily.getRecords(SkinCareDaily.Period.TITLE_1D);
                                currentPeriod = SkinCareDaily.Period.TITLE_1D;
                                useLatestDay = true;
                                loadWholeLog = true;
                            } else {
                                currentPeriod = SkinCareDaily.periodFor(r);
                            }
                        }

                        return new LoadResult(skinRecords, acneRecords, currentPeriod, loadWholeLog);
                    }
                })
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<LoadResult>() {
                    @Override
                    public void accept(LoadResult result) throws Exception {
                        // Skin records are applied first, then acne records, which in acne mode
                        // reselect the ACNE score and period. The acne chart is drawn last so it
                        // sees both maps.
                        if (!hasSkinData) {
                            skinChartPanel.setVisibility(View.GONE);
                        }

                        applySkinRecords(result.period, result.skinRecords);
                        applyAcneRecords(result.acneRecords, result.period);
                        loadAcneChart(result.period, true);

                        // The store listeners are registered only after the first apply and
                        // removed in onDestroy.
                        SkinCareDaily.addListener(SkinCareDailyActivity.this);
                        AcneDaily.addListener(SkinCareDailyActivity.this);

                        // Logged-in users sync 1D in both stores, plus 1W when the whole log is
                        // wanted. Logged-out users only get the latest avatar url stored as the
                        // AvatarThumbnail extra. skinRecords here is the field set by
                        // applySkinRecords, not the local from the loader.
                        if (AccountManager.getAccountInfo() != null) {
                            if (result.loadWholeLog) {
                                SkinCareDaily.syncRecords(SkinCareDaily.Period.TITLE_1W, false);
                                AcneDaily.syncRecords(SkinCareDaily.Period.TITLE_1W, false);
                            }
                            SkinCareDaily.syncRecords(SkinCareDaily.Period.TITLE_1D, false);
                            AcneDaily.syncRecords(SkinCareDaily.Period.TITLE_1D, false);
                        } else if (hasSkinRecords()) {
                            SkinCareDaily.SkinRecord latestRecord = skinRecords.lastEntry().getValue();
                            getIntent().putExtra("AvatarThumbnail", latestRecord.avatarUrl.toString());
                        }
                    }
                });
    }

    private void bindViews() {
        scrollView = (ScrollView) findViewById(R.id.skinDetailListView);
        scrollView.setOnScrollViewListener(this);
        // Runs the one-shot scroll that needScrollToAcne requests, once the product panel is not
        // gone. A pending tab click cancels that single scroll. ACNE scrolls so the acne panel
        // sits just below the offset band and starts the hint; any other score scrolls to the
        // scroll view's bottom.
        scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                if (needScrollToAcne && productPanel.getVisibility() != View.GONE) {
                    needScrollToAcne = false;
                    if (userClickedTab) {
                        userClickedTab = false;
                        return;
                    }

                    switch (selectedScore) {
                        case ACNE:
                            scrollView.smoothScrollTo(0, skinChartPanel.getBottom() - chartTopOffset);
                            startScrollHint();
                            break;
                        default:
                            scrollView.smoothScrollTo(0, scrollView.getBottom());
                            break;
                    }
                }
            }
        });

        View ageHeader = findViewById(R.id.ageHeader);

        skinChartPanel = findViewById(R.id.skinLineChart);
        scorePanel = findViewById(R.id.scorePanel);
        productPanel = findViewById(R.id.productPanel);
        productGridView = (RecyclerView) findViewById(R.id.productGridView);
        productTracker = new VisibleItemTracker(productGridView);

        acnePanel = findViewById(R.id.acnePanel);
        acnePanel.setVisibility(AcneDaily.isSupported() ? View.VISIBLE : View.GONE);
        leftFaceButton = findViewById(R.id.leftFace);
        frontFaceButton = findViewById(R.id.frontFace);
        rightFaceButton = findViewById(R.id.rightFace);
        leftFaceButton.setOnClickListener(faceClickListener);
        frontFaceButton.setOnClickListener(faceClickListener);
        rightFaceButton.setOnClickListener(faceClickListener);

        View backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(backClickListener);
        }

        View backHome = findViewById(R.id.back_home);
        if (backHome != null) {
            backHome.setOnClickListener(homeClickListener);
        }
        cartContainer = findViewById(R.id.cartContainer);
        cartCount = (TextView) findViewById(R.id.cartCount);

        recordDate = (TextView) ageHeader.findViewById(R.id.record_date);
        recordSkinAge = (TextView) ageHeader.findViewById(R.id.record_skin_age);
        avatarView = (ImageView) ageHeader.findViewById(R.id.post_avatar);

        // Each holder wraps the cell whose id sits at the same Score ordinal, and every click goes
        // through the throttled score listener. The last cell, the acne one, is hidden when acne
        // is unsupported.
        for (int i = 0; i < scoreViews.length; i++) {
            scoreViews[i] = new ScoreViewHolder(scorePanel.findViewById(SkinCareDaily.SCORE_VIEW_IDS[i]), i);
            scoreViews[i].getView().setOnClickListener(throttler.wrap(scoreClickListener));

            if (!AcneDaily.isSupported() && i == scoreViews.length - 1) {
                scoreViews[i].getView().setVisibility(View.GONE);
            }
        }

        // Both tab rows get the same index-to-period mapping and throttled listeners.
        for (int i = 0; i < periodTextViews.length; i++) {
            periodTextViews[i] = (TextView) skinChartPanel.findViewById(dailyPeriodIds[i]);
            periodTextViews[i].setOnClickListener(throttler.wrap(skinPeriodClickListener));
            periodTextViews[i].setEnabled(true);

            acnePeriodTextViews[i] = (TextView) acnePanel.findViewById(acnePeriodIds[i]);
            acnePeriodTextViews[i].setOnClickListener(throttler.wrap(acnePeriodClickListener));
            acnePeriodTextViews[i].setEnabled(true);
        }

        noDataText = (TextView) skinChartPanel.findViewById(R.id.no_data_text);
        noDataTextAcne = (TextView) acnePanel.findViewById(R.id.no_data_text_acne);
        skinChart = (LineChartView) skinChartPanel.findViewById(R.id.line_chart_view);
        skinChart.setOnValueTouchListener(new SkinChartListener());
        // Automatic viewport calculation is off because setChartViewport sets the visible range
        // for each draw.
        skinChart.setViewportCalculationEnabled(false);

        acneChart = (LineChartView) acnePanel.findViewById(R.id.acne_line_chart_view);
        acneChart.setOnValueTouchListener(new AcneChartListener());
        acneChart.setViewportCalculationEnabled(false);

        today = new Date(System.currentTimeMillis());

        // The epoch key is formatted as a blank label by formatDateLabel, and its null value
        // yields no point.
        skinEmptyRecords = new TreeMap<>();
        skinEmptyRecords.put(new Date(0L), null);

        acneEmptyRecords = new TreeMap<>();
        acneEmptyRecords.put(new Date(0L), null);

        brandIcon = (ImageView) productPanel.findViewById(R.id.brandIcon);
        brandIcon.setOnClickListener(brandClickListener);

        brandIndicator = productPanel.findViewById(R.id.brandIndicator);
        brandBorder = productPanel.findViewById(R.id.brandBorder);

        backMenu = productPanel.findViewById(R.id.backMenu);
        backMenu.setOnClickListener(throttler.wrap(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideProductMenu();
            }
        }));

        bottomLeftContainer = productPanel.findViewById(R.id.bottomLeftContainer);

        acneRedDot = findViewById(R.id.acneRedDot);
        skinRedDot = findViewById(R.id.skinRedDot);
        detectAcneButton = findViewById(R.id.detectAcneBtn);
        // Records the button as the acne camera and diagnostic source before opening the acne
        // camera, which is told to finish when going back.
        detectAcneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YMKSkinDiary.newBuilder("detect_acne").send();

                YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKIN_DIARY_BUTTON, null);
                YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_BUTTON, null);

                Intent intent = new Intent(SkinCareDailyActivity.this, AcneCamActivity.class);
                intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                startActivity(intent);
            }
        });

        if (AcneDaily.isSupported()) {
            detectAcneButton.setVisibility(View.VISIBLE);
        }

        analyzeSkinButton = findViewById(R.id.analyzeSkinBtn);
        analyzeSkinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                YMKSkinDiary.newBuilder("analyze_skin").send();

                Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);
                intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);
                startActivity(intent);
            }
        });

        detectAcneText = (TextView) findViewById(R.id.detectAcneText);
        analyzeSkinText = (TextView) findViewById(R.id.analyzeSkinText);

        bottomBarText = (TextView) findViewById(R.id.bottomBarTextSample);

        // The sample label gets its text from SkinCareCtrl.setDetectLabels. Once the detect button
        // is visible after a layout, both bar labels take its pixel text size and the listener
        // removes itself; while the button stays hidden it keeps firing on each layout.
        SkinCareCtrl.setDetectLabels(bottomBarText);
        // Once laid out, copy the sample label's size to both bottom bar labels
        bottomBarText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
                    int oldRight, int oldBottom) {
                if (detectAcneButton.getVisibility() == View.VISIBLE) {
                    bottomBarText.removeOnLayoutChangeListener(this);
                    float textSize = bottomBarText.getTextSize();
                    detectAcneText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                    analyzeSkinText.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
                }
            }
        });

        gradeTip = findViewById(R.id.gradeTip);
        // The tip bubble is anchored at the horizontal middle and top of the tip icon, in window
        // coordinates.
        gradeTip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int[] location = new int[2];
                gradeTip.getLocationInWindow(location);

                new AcneGeaTipBubbleDialog(SkinCareDailyActivity.this, location[0] + gradeTip.getWidth() / 2,
                        location[1]).show();
            }
        });

        gradeTip.setVisibility(AcneDaily.isSupported() ? View.VISIBLE : View.GONE);

        scrollButton = findViewById(R.id.scrollBtn);
    }

    /**
     * Starts only when no hint animation is running, an account is logged in and acne is
     * supported. The arrow then bounces between 0 and 5dp down, reversing forever after the 800 ms
     * delay.
     */
    private void startScrollHint() {
        if ((scrollAnimator != null && scrollAnimator.isStarted()) || AccountManager.getAccountInfo() == null
                || !AcneDaily.isSupported()) {
            return;
        }

        scrollAnimator = ObjectAnimator.ofFloat(scrollButton, "translationY", 0.0F,
                ResourceUtils.getDimensionPixelSize(R.dimen.t5dp));
        scrollAnimator.setInterpolator(new AccelerateInterpolator());
        scrollAnimator.setRepeatCount(ObjectAnimator.INFINITE);
        scrollAnimator.setRepeatMode(ObjectAnimator.REVERSE);
        scrollAnimator.setStartDelay(SCROLL_HINT_DELAY);

        scrollButton.setVisibility(View.VISIBLE);

        scrollAnimator.start();
    }

    /**
     * INVISIBLE keeps the button's space in the layout; the animator is cancelled only if it
     * started.
     */
    private void stopScrollHint() {
        scrollButton.setVisibility(View.INVISIBLE);
        if (scrollAnimator != null && scrollAnimator.isStarted()) {
            scrollAnimator.cancel();
        }
    }

    /**
     * Opens the detail dialog only when all three face result images of the current acne record
     * are present; otherwise the photo is treated as deleted and a toast is shown.
     */
    @SuppressLint("CheckResult")
    private void showAcneDetail(int face) {
        AcneDaily.AcneRecord record = currentAcneRecord;
        if (record == null) {
            return;
        }

        if (!TextUtils.isEmpty(record.leftFaceResultImg)
                && !TextUtils.isEmpty(currentAcneRecord.frontFaceResultImg)
                && !TextUtils.isEmpty(currentAcneRecord.rightFaceResultImg)) {
            acneDetailDialog = new AcneDetailDialog(this, support, currentAcneRecord, face);
            acneDetailDialog.show();
            acneDetailDialog.setOnDismissListener(this::onAcneDetailDismissed);
            return;
        }

        ToastUtils.showText(Globals.getInstance().getString(R.string.skin_care_photo_deleted));
    }

    /**
     * Only a dialog that changed data triggers work: its record becomes current and the acne store
     * is re-queried for the selected period. The dialog reference is always cleared.
     */
    private void onAcneDetailDismissed(DialogInterface dialogInterface) {
        if (acneDetailDialog.isDataChanged()) {
            Date lastSelectDate = currentAcneRecord.date;

            currentAcneRecord = acneDetailDialog.getRecord();

            AcneDaily.queryRecords(selectedPeriod)
                    .subscribe(this::onAcneRecordsReloaded);
        }

        acneDetailDialog = null;
    }

    /**
     * The queried map is not read. A record marked deleted is shown again through
     * selectAcneRecord; otherwise the other short period and then the current one are synced, as
     * in the skin preview path.
     */
    private void onAcneRecordsReloaded(TreeMap<Date, AcneDaily.AcneRecord> records) throws Exception {
        if (currentAcneRecord.isDeleted) {
            selectAcneRecord(currentAcneRecord, true);
        } else {
            switch (selectedPeriod) {
                case TITLE_1D:
                    AcneDaily.syncRecords(SkinCareDaily.Period.TITLE_1W, true);
                    break;
                default:
                    AcneDaily.syncRecords(SkinCareDaily.Period.TITLE_1D, true);
                    break;
            }

            AcneDaily.syncRecords(selectedPeriod, false);
        }
    }

    /**
     * The first tab of either row (1D) and the other tabs take different paths. Leaving 1D
     * re-queries both stores for the new period on an io thread and redraws after both answers
     * arrive. Between longer periods, only the tab selection and the charts are redrawn from the
     * records already held.
     */
    private void onPeriodSelected(View v) {
        if ((periodTextViews[0] != v) && (acnePeriodTextViews[0] != v)) {
            useLatestDay = false;

            if (selectedPeriod == SkinCareDaily.Period.TITLE_1D) {
                SkinCareDaily.Period selectPeriod = SkinCareDaily.Period.TITLE_1D;

                // Tab i of either row maps to Period.values()[i]; if no tab matches, the period
                // stays 1D.
                for (int i = 0; i < periodTextViews.length; i++) {
                    if ((v == periodTextViews[i]) || (v == acnePeriodTextViews[i])) {
                        selectPeriod = SkinCareDaily.Period.values()[i];
                    }
                }

                TreeMap<Date, SkinCareDaily.SkinRecord> selectSkinRecords = new TreeMap<>();
                TreeMap<Date, AcneDaily.AcneRecord> selectAcneRecords = new TreeMap<>();
                SkinCareDaily.Period finalSelectPeriod = selectPeriod;

                // zip waits for both queries; the lambda copies each result into maps that the
                // main-thread consumer then applies, acne first.
                Single.zip(
                        SkinCareDaily.queryRecords(selectPeriod),
                        AcneDaily.queryRecords(selectPeriod),
                        (skinMap, acneMap) -> {
                            selectSkinRecords.putAll(skinMap);
                            selectAcneRecords.putAll(acneMap);

                            return true;
                        })
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean done) throws Exception {
                                applyAcneRecords(selectAcneRecords, finalSelectPeriod);
                                applySkinRecords(finalSelectPeriod, selectSkinRecords);
                                loadAcneChart(finalSelectPeriod, true);
                            }
                        }, RxUtils.ERROR_HANDLER);
            } else {
                updatePeriodSelection(v);
            }
        } else {
            // The 1D tab queries each store separately, switches to latest-day mode and syncs 1D
            // once if no 1D update has arrived yet.
            SkinCareDaily.queryRecords(SkinCareDaily.Period.TITLE_1D)
                    .subscribe(new Consumer<TreeMap<Date, SkinCareDaily.SkinRecord>>() {
                        @Override
                        public void accept(TreeMap<Date, SkinCareDaily.SkinRecord> records) throws Exception {
                            applySkinRecords(SkinCareDaily.Period.TITLE_1D, records);
                            useLatestDay = true;

                            if (!oneDayLoaded) {
                                SkinCareDaily.syncRecords(SkinCareDaily.Period.TITLE_1D, false);
                            }
                        }
                    }, RxUtils.ERROR_HANDLER);

            AcneDaily.queryRecords(SkinCareDaily.Period.TITLE_1D)
                    .subscribe(new Consumer<TreeMap<Date, AcneDaily.AcneRecord>>() {
                        @Override
                        public void accept(TreeMap<Date, AcneDaily.AcneRecord> records) throws Exception {
                            applyAcneRecords(records, SkinCareDaily.Period.TITLE_1D);
                            loadAcneChart(SkinCareDaily.Period.TITLE_1D, true);
                            useLatestDay = true;
                            if (!oneDayLoaded) {
                                AcneDaily.syncRecords(SkinCareDaily.Period.TITLE_1D, false);
                            }
                        }
                    }, RxUtils.ERROR_HANDLER);
        }

        trackPeriodClick(v);
    }

    /**
     * Matches only the skin tab row, so acne tab clicks leave the index at -1 and no event is
     * sent.
     */
    private void trackPeriodClick(View selected) {
        int selectedIndex = -1;
        for (int i = 0; i < periodTextViews.length; i++) {
            if (periodTextViews[i] == selected) {
                selectedIndex = i;
                break;
            }
        }

        String periodName = null;
        if (selectedIndex == 0) {
            periodName = "one_day";
        } else if (selectedIndex == 1) {
            periodName = "one_week";
        } else if (selectedIndex == 2) {
            periodName = "one_month";
        } else if (selectedIndex == 3) {
            periodName = "three_month";
        } else if (selectedIndex == 4) {
            periodName = "six_month";
        }

        if (periodName != null) {
            YMKSkinDiary.newBuilder(periodName).send();
        }
    }

    /**
     * Stores and normalizes the map. Outside acne mode it re-selects the current score (ALL when
     * none) and the period tab, which redraws both charts. It then redraws the skin chart with a
     * real skin score, falling back to ALL for ACNE or none, and shows the latest record, or none
     * when no skin data exists.
     */
    private void applySkinRecords(SkinCareDaily.Period period, TreeMap<Date, SkinCareDaily.SkinRecord> records) {
        skinRecords = records;
        SkinCareDaily.normalize(skinRecords);

        if (!acneFeatureEnabled) {
            SkinCareDaily.Score score = selectedScore;
            onScoreClicked(scoreViews[(score == null ? SkinCareDaily.Score.ALL : score).ordinal()].getView());
            updatePeriodSelection(periodTextViews[period.ordinal()]);
        }

        SkinCareDaily.Score score = selectedScore;
        refreshSkinChart(period, score != null && score != SkinCareDaily.Score.ACNE ? selectedScore : SkinCareDaily.Score.ALL);
        showSkinRecord(hasSkinRecords() ? skinRecords.lastEntry().getValue() : null, null);

        if (pendingSelectDate != null) {
            // A pending date is looked up in a freshly built period map, so its index matches the
            // points just drawn.
            selectSkinRecordOnChart(SkinCareDaily.buildPeriodRecords(new Date(), records, period, false), pendingSelectDate);
            pendingSelectDate = null;
        }
    }

    /**
     * Walks the map in key order and selects the point at the matching position on the last line;
     * a date that is not found selects nothing.
     */
    private void selectSkinRecordOnChart(Map<Date, SkinCareDaily.SkinRecord> records, Date date) {
        Log.d(TAG, "selectCurSkinRecord start");
        int index = 0;
        for (SkinCareDaily.SkinRecord record : records.values()) {
            Log.d(TAG, "selectCurSkinRecord");
            if (record.date.equals(date)) {
                Log.d(TAG, "selectCurSkinRecord mLineChart selectValue");
                skinChart.selectValue(new SelectedValue(skinChartData.getLines().size() - 1, index,
                        SelectedValue.SelectedValueType.LINE));
                break;
            }
            index++;
        }
    }

    /**
     * Both the chart map and the raw map must be non-empty; showSkinRecord uses this to choose 0
     * or -1 for missing scores.
     */
    private boolean hasSkinRecords() {
        return skinChartRecords != null && !skinChartRecords.isEmpty()
                && skinRecords != null && !skinRecords.isEmpty();
    }

    /**
     * Both the chart-aligned acne map and the unaligned one must be non-empty.
     */
    private boolean hasAcneRecords() {
        return acneRecords != null && !acneRecords.isEmpty()
                && acneRecordsFull != null && !acneRecordsFull.isEmpty();
    }

    /**
     * Null or empty hides the panel. Otherwise the strip is rebuilt in the mode it had: popup
     * detail mode stays expanded, anything else becomes the plain list.
     */
    private void updateProductPanel(List<Product> products) {
        noProducts = CollectionUtils.isEmpty(products);
        productPanel.setVisibility(noProducts ? View.GONE : View.VISIBLE);
        if (!noProducts) {
            if (productAdapter != null && productAdapter.isDetailMode()) {
                expandProductMenu();
            } else {
                hideProductMenu();
            }
        }
    }

    /**
     * A null record clears the list at once. Otherwise the server is asked for products matching
     * the record's grade, acne types, areas and flags for the country and app version. An empty
     * JSON string parses to an empty list.
     */
    private void loadAcneProducts(AcneDaily.AcneRecord record) {
        if (record == null) {
            acneProducts = Collections.emptyList();
            return;
        }

        NetworkUser.querySkinCareProducts(
                AccountManager.getAccountToken(),
                record.geaGrade,
                AcneDaily.getAcneTypes(record),
                AcneDaily.getAcneAreas(record),
                false,
                record.doctor,
                record.tight,
                Value.getCountryCode(),
                null,
                null,
                Value.getAppVersion())
                .then(new PromisedTask<String, Object, List<SkinCareDaily.Product>>() {
                    @Override
                    protected List<SkinCareDaily.Product> run(String json) throws PromisedTask.TaskError {
                        List<SkinCareDaily.Product> products = Collections.emptyList();
                        return !TextUtils.isEmpty(json) ? Model.parseList(SkinCareDaily.Product.class, json) : products;
                    }
                })
                .done(new PromisedTask.DoneCallback<List<SkinCareDaily.Product>>() {
                    // Only a non-empty answer replaces acneProducts, so an empty one keeps the
                    // previous list. The panel is refreshed only if ACNE is still selected when
                    // the answer arrives.
                    @Override
                    protected void onDone(List<SkinCareDaily.Product> products) {
                        if (!CollectionUtils.isEmpty(products)) {
                            ImmutableList.Builder<Product> builder = ImmutableList.builder();

                            for (SkinCareDaily.Product p : products) {
                                builder.add(new Product(p));
                            }

                            acneProducts = builder.build();

                            if (selectedScore == SkinCareDaily.Score.ACNE) {
                                updateProductPanel(acneProducts);
                            }
                        }
                    }
                });
    }

    /**
     * For skin scores it needs a chosen brand and a current record, else returns null. ALL_BRAND
     * concatenates every brand's products; a single brand with none falls back to a random brand
     * that has some. For ACNE it returns null when empty, otherwise uses the acne border, hides
     * the brand indicator and shows the first product's brand icon when the permission check
     * passes.
     */
    private List<Product> getProducts() {
        if (selectedScore != SkinCareDaily.Score.ACNE) {
            if (selectedBrand != SkinCareBrand.NULL_BRAND && currentSkinRecord != null) {
                List<Product> products = new ArrayList<>();

                if (selectedBrand.getBrandId().equals(SkinCareBrand.ALL_BRAND.getBrandId())) {
                    for (SkinCareBrand brand : brands) {
                        products.addAll(getBrandProducts(brand));
                    }
                } else {
                    products = getBrandProducts(selectedBrand);

                    if (products.isEmpty()) {
                        products = fallbackProducts(products);
                    }
                }

                applyBrand(selectedBrand);
                return products;
            }
            return null;
        }

        if (CollectionUtils.isEmpty(acneProducts)) {
            return null;
        }

        brandIndicator.setVisibility(View.GONE);
        brandBorder.setBackgroundResource(R.drawable.unit_skincare_acne_border);

        if (PermissionChecker.of(this).pass()) {
            Glide.with(this).load(Uri.parse(acneProducts.get(0).getBrandIconUrl())).into(brandIcon);
            trackBrandIconShow(acneProducts.get(0).getBrandId());
        }

        return acneProducts;
    }

    /**
     * Picks a random brand that has products and applies it as the selected brand; if none has
     * any, the given list is returned unchanged.
     */
    private List<Product> fallbackProducts(List<Product> products) {
        final List<Product> result;

        final Optional<SkinCareBrand> brand = pickRandomBrand(new ArrayList<>(brands));
        if (brand.isPresent()) {
            result = getBrandProducts(brand.get());
            applyBrand(brand.get());
        } else {
            result = products;
        }
        return result;
    }

    /**
     * Removes each brand it draws that has no products, so it tries every brand at most once and
     * mutates the list it is given; callers pass copies of brands.
     */
    private Optional<SkinCareBrand> pickRandomBrand(List<SkinCareBrand> myBrands) {
        while (!myBrands.isEmpty()) {
            final SkinCareBrand randomBrand = myBrands.get(random.nextInt(myBrands.size()));
            if (!getBrandProducts(randomBrand).isEmpty()) {
                return Optional.of(randomBrand);
            }
            myBrands.remove(randomBrand);
        }
        return Optional.absent();
    }

    /**
     * Each skin score asks the brand center for products matching that score and the record's skin
     * age; ALL asks with all four scores. ACNE and any other value give an empty list.
     * currentSkinRecord must be non-null here.
     */
    private List<Product> getBrandProducts(SkinCareBrand brand) {
        List<Product> result = Collections.emptyList();

        switch (selectedScore) {
            case SPOT:
                result = brandCenter.getProductsByScore(
                        brand.getBrandId(),
                        Product.Type.SPOT,
                        currentSkinRecord.skinAge,
                        currentSkinRecord.spot);
                break;
            case WRINKLE:
                result = brandCenter.getProductsByScore(
                        brand.getBrandId(),
                        Product.Type.WRINKLE,
                        currentSkinRecord.skinAge,
                        currentSkinRecord.wrinkle);
                break;
            case TEXTURE:
                result = brandCenter.getProductsByScore(
                        brand.getBrandId(),
                        Product.Type.TEXTURE,
                        currentSkinRecord.skinAge,
                        currentSkinRecord.texture);
                break;
            case DARK_CIRCLE:
                result = brandCenter.getProductsByScore(
                        brand.getBrandId(),
                        Product.Type.DARK_CIRCLE,
                        currentSkinRecord.skinAge,
                        currentSkinRecord.darkCircle);
                break;
            case ALL:
                result = brandCenter.getRecommendedProducts(
                        brand.getBrandId(),
                        currentSkinRecord.skinAge,
                        currentSkinRecord.spot,
                        currentSkinRecord.wrinkle,
                        currentSkinRecord.texture,
                        currentSkinRecord.darkCircle);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * On checkout the cart url is opened. When that succeeds, its url is kept for the cookie, a
     * cart reload is flagged for onResume and the item count is reported. Failures show a server
     * or no-network toast depending on network availability.
     */
    private void setupCart() {
        cartWidget = new ShoppingCartWidget.Builder(this, cartContainer)
                .setCountView(cartCount)
                .setCheckoutCallback(new FutureCallback<String>() {
                    @Override
                    public void onSuccess(String cartUrl) {
                        if (openCartUrl(cartUrl)) {
                            pendingCartUrl = cartUrl;

                            cartUpdatePending.set(true);
                            cartInfo = cartWidget.getCart().getInfo();
                            YMKSkinDiary.newBuilder("shop_cart")
                                    .itemCount(cartInfo != null ? cartInfo.getItemCount() : 0)
                                    .send();
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.e(TAG, "shoppingCartWidget checkout cart server response error.", t);
                        if (YMKNetworkAPI.isNetworkAvailable()) {
                            ToastUtils.showString(R.string.network_server_not_available);
                        } else {
                            ToastUtils.showString(R.string.network_not_available);
                        }
                    }
                })
                .setSourceType(ShoppingCartWidget.SourceType.UNDEFINE)
                .build();
    }

    /**
     * Skipped when the cart views are missing from the layout; otherwise a new widget is built and
     * its count loaded.
     */
    private void refreshCart() {
        if (cartContainer != null && cartCount != null) {
            setupCart();
            loadCart();
        }
    }

    /**
     * Runs from onResume whenever an account is present. It applies the stored country, syncs 1W
     * and 1D in both stores, rebuilds the cart and pushes pending local records.
     */
    private void resetAfterLogin() {
        CountryPickerActivity.applyStoredCountry(this, support);

        SkinCareDaily.syncRecords(SkinCareDaily.Period.TITLE_1W, false);
        SkinCareDaily.syncRecords(SkinCareDaily.Period.TITLE_1D, false);

        AcneDaily.syncRecords(SkinCareDaily.Period.TITLE_1W, false);
        AcneDaily.syncRecords(SkinCareDaily.Period.TITLE_1D, false);

        refreshCart();

        SkinCareDaily.syncPendingRecords();
        AcneDaily.syncPendingRecords();
    }

    /**
     * Returns false without the permission check passing or when opening throws. Non-http schemes
     * are passed to Intents.openUri; http and https urls open in the in-app web viewer with
     * parameters appended and pull-to-refresh off.
     */
    private boolean openCartUrl(String cartUrl) {
        if (!PermissionChecker.of(this).pass()) {
            return false;
        }

        try {
            final Uri uri = Uri.parse(cartUrl);
            final String scheme = uri.getScheme();

            if (!"http".equals(scheme) && !"https".equals(scheme)) {
                Intents.openUri(this, uri, "ymk", "", true, true);
            } else {
                final String fixedUrl = UrlUtils.appendParams(cartUrl, uri, null, null);
                final Intent intent = new Intent(getApplicationContext(), WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", fixedUrl);
                intent.putExtra("Title", Globals.getInstance().getString(R.string.ycs_shopping_cart_title));
                intent.putExtra("PULL_TO_REFRESH", false);
                startActivity(intent);
            }
            return true;
        } catch (Exception e) {
            Log.d(TAG, "", e);
            return false;
        }
    }

    /**
     * Every holder's selection is updated, and the index of the one matching v is kept. A click on
     * the current score only recolors the no-data text.
     */
    private void onScoreClicked(View v) {
        int selectIndex = -1;

        // update score panel
        for (int i = 0; i < scoreViews.length; i++) {
            if (scoreViews[i].select(v)) {
                selectIndex = i;
            }
        }

        if (selectIndex != -1) {
            if (selectIndex == 5) {
                // Index 5 is the acne cell, so its no-data text is recolored; any other index
                // colors the skin chart's no-data text.
                noDataTextAcne.setTextColor(getResources().getColor(scoreColors[selectIndex]));
            } else {
                noDataText.setTextColor(getResources().getColor(scoreColors[selectIndex]));
            }
            // Re-clicking the current score only refreshes colours. The chart, panels and products
            // change only when the score actually changes, or when no score was selected yet.
            if (selectedScore == null || selectIndex != selectedScore.ordinal()) {
                // A skin score animates the existing skin chart, hides the acne panel and shows
                // the cart when the badge text is 99+ or a positive number; for example 3 shows
                // it, while 0 leaves it as it was. ACNE shows the acne panel and always hides the
                // cart.
                selectedScore = SkinCareDaily.Score.values()[selectIndex];
                if (selectIndex != 5) {
                    updateSkinChartScore(selectedScore);
                    acnePanel.setVisibility(View.GONE);
                    String countText = cartCount.getText().toString();
                    if ("99+".equals(countText) || (!countText.isEmpty() && Integer.parseInt(countText) > 0)) {
                        cartContainer.setVisibility(View.VISIBLE);
                    }
                } else {
                    acnePanel.setVisibility(View.VISIBLE);
                    cartContainer.setVisibility(View.GONE);
                }

                updateProductPanel(getProducts());
            }
        }
    }

    /**
     * Marks the matching tab in both rows and bolds it. If v matches no tab nothing else changes;
     * otherwise the no-data texts and the period are updated and both charts redrawn. The acne
     * chart auto-selects a record only in acne mode.
     */
    private void updatePeriodSelection(View v) {
        SkinCareDaily.Period selectedPeriodCandidate = null;
        for (int i = 0; i < periodTextViews.length; i++) {
            boolean selected = ((v == periodTextViews[i]) || (v == acnePeriodTextViews[i]));
            periodTextViews[i].setSelected(selected);
            periodTextViews[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);

            acnePeriodTextViews[i].setSelected(selected);
            acnePeriodTextViews[i].setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);

            if (selected) {
                selectedPeriodCandidate = SkinCareDaily.Period.values()[i];
            }
        }

        if (selectedPeriodCandidate != null) {
            noDataText.setText(Globals.getInstance().getString(noDataStrings[selectedPeriodCandidate.ordinal()]));
            noDataTextAcne.setText(Globals.getInstance().getString(noDataStrings[selectedPeriodCandidate.ordinal()]));
            selectedPeriod = selectedPeriodCandidate;
            // ACNE has no skin line, so the chart keeps the score it last drew.
            refreshSkinChart(selectedPeriod, selectedScore == SkinCareDaily.Score.ACNE ? chartScore : selectedScore);

            loadAcneChart(selectedPeriod, acneFeatureEnabled);
        }
    }

    /**
     * Makes record current and fills the score cells. A missing score shows 0 when data exists, or
     * -1 when there is none or the selected date is today; -1 switches the cells to camera mode.
     * Example: null record for yesterday with data present shows disabled zeros; the same for
     * today shows camera buttons.
     */
    private void showSkinRecord(SkinCareDaily.SkinRecord record, Date selectedDate) {
        currentSkinRecord = record;

        boolean badData = (record == null)
                && (selectedDate != null) && DateUtils.isToday(selectedDate);

        int badDataValue = hasSkinRecords() && !badData ? 0 : -1;

        scoreViews[SkinCareDaily.Score.ALL.ordinal()].setScore((record != null) ? record.totalScore : badDataValue, record != null);

        scoreViews[SkinCareDaily.Score.SPOT.ordinal()].setScore((record != null) ? record.spot : badDataValue, record != null);

        scoreViews[SkinCareDaily.Score.WRINKLE.ordinal()].setScore((record != null) ? record.wrinkle : badDataValue, record != null);

        scoreViews[SkinCareDaily.Score.TEXTURE.ordinal()].setScore((record != null) ? record.texture : badDataValue, record != null);

        scoreViews[SkinCareDaily.Score.DARK_CIRCLE.ordinal()].setScore((record != null) ? record.darkCircle : badDataValue, record != null);

        // An empty date and a skin age of 0 are shown when there is no record.
        recordDate.setText(record != null ? DateUtils.formatDate(record.date) + " " + DateUtils.formatTime(record.date) : "");
        recordSkinAge.setText((record != null) ? String.valueOf(record.skinAge) : "0");

        // Brands are recomputed from this record before getProducts runs, since product lists
        // depend on both.
        updateBrands(record);
        updateDayCount(record);

        loadAvatar(record);

        updateProductPanel(getProducts());
    }

    /**
     * The product panel follows the acne info only while ACNE is selected, and stays gone whenever
     * there are no acne products.
     */
    private void setAcneInfoVisibility(int visibility) {
        acnePanel.findViewById(R.id.acneInfoPanel).setVisibility(visibility);

        if (selectedScore == SkinCareDaily.Score.ACNE) {
            productPanel.setVisibility(CollectionUtils.isEmpty(acneProducts) ? View.GONE : visibility);
        }
    }

    /**
     * Starts the asynchronous product query first. No record today shows -1, which puts the cell
     * in camera mode. A record shows its grade and re-selects the acne cell when ACNE is selected.
     * Otherwise the cell shows a disabled 0, and the info panel is hidden in every case without a
     * record.
     */
    private void showAcneRecord(AcneDaily.AcneRecord r, Date selectedDate) {
        loadAcneProducts(r);

        if (DateUtils.isToday(selectedDate) && r == null) {
            scoreViews[SkinCareDaily.Score.ACNE.ordinal()].setScore(-1, false);
            setAcneInfoVisibility(View.GONE);
        } else if (hasAcneRecords()) {
            if (r == null) {
                scoreViews[SkinCareDaily.Score.ACNE.ordinal()].setScore(0, false);
                setAcneInfoVisibility(View.GONE);
            } else {
                scoreViews[SkinCareDaily.Score.ACNE.ordinal()].setScore(r.geaGrade, true);

                if (selectedScore == SkinCareDaily.Score.ACNE) {
                    View acneView = scoreViews[SkinCareDaily.Score.ACNE.ordinal()].getView();
                    scoreViews[SkinCareDaily.Score.ACNE.ordinal()].select(acneView);
                }

                setAcneInfoVisibility(View.VISIBLE);
            }
        } else {
            scoreViews[SkinCareDaily.Score.ACNE.ordinal()].setScore(0, false);
            setAcneInfoVisibility(View.GONE);
        }
    }

    /**
     * Brands are filtered by the record's scores, or emptied without a record or brand center. A
     * brand is picked automatically only while none has been chosen yet.
     */
    private void updateBrands(SkinCareDaily.SkinRecord r) {
        SkinCareBrandCenter center = brandCenter;
        if (center != null && r != null) {
            brands = center.filterBrands(r.skinAge, r.spot, r.wrinkle, r.texture, r.darkCircle);
        } else {
            brands = Collections.emptyList();
        }

        if (selectedBrand == SkinCareBrand.NULL_BRAND && !brands.isEmpty()) {
            selectBrandForAcne();
        }
    }

    /**
     * Applies the chosen brand through selectBrand, which also switches the score panel to ALL.
     */
    private void selectBrandForAcne() {
        int selectedIndex = chooseBrandIndex();
        if (selectedIndex >= 0) {
            selectBrand(brands.get(selectedIndex));
        }
    }

    /**
     * Premium brands are checked in list order and the first with products wins; premium brands
     * without products are dropped. A random pick among the rest follows, and -1 means nothing has
     * products. Example: [premium without products, regular, premium with products] returns index
     * 2.
     */
    private int chooseBrandIndex() {
        List<SkinCareBrand> myBrands = new ArrayList<>(brands);

        Iterator<SkinCareBrand> iter = myBrands.iterator();
        while (iter.hasNext()) {
            final SkinCareBrand brand = iter.next();
            if (brand.isPremium()) {
                if (!getBrandProducts(brand).isEmpty()) {
                    return brands.indexOf(brand);
                }
                iter.remove();
            }
        }

        if (myBrands.isEmpty()) return -1;

        final Optional<SkinCareBrand> brand = pickRandomBrand(myBrands);
        return brand.isPresent() ? brands.indexOf(brand.get()) : -1;
    }

    private void updateDayCount(SkinCareDaily.SkinRecord r) {
        int count = AccountManager.getDiaryDayCount(r != null ? r.date : new Date());
        String.valueOf(count <= 0 ? 0 : count);
    }

    /**
     * r is the record showSkinRecord has just made current. A non-empty original url loads its
     * avatar circle-cropped, keeping the current image as placeholder and the default mugshot on
     * error; otherwise the default mugshot is loaded. The long-press retrieval is attached only
     * when the test config enables it.
     */
    private void loadAvatar(SkinCareDaily.SkinRecord r) {
        if (currentSkinRecord != null && currentSkinRecord.originalUrl != null
                && !currentSkinRecord.originalUrl.toString().isEmpty()) {
            avatarView.setVisibility(View.VISIBLE);

            Glide
                .with(this)
                .load(r.avatarUrl)
                .apply(new RequestOptions()
                    .placeholder(avatarView.getDrawable())
                    .error(R.drawable.bc_avatar_mugshot)
                    .circleCrop())
                .into(avatarView);
        } else {
            Glide
                .with(this)
                .load(Integer.valueOf(R.drawable.bc_avatar_mugshot))
                .into(avatarView);
        }

        avatarView.setOnClickListener(avatarClickListener);
        if (TestConfigHelper.getInstance().isEnableRetrieveSkincare()) {
            avatarView.setOnLongClickListener(avatarLongClickListener);
        }
    }

    /**
     * Rebuilds both chart maps for the period relative to today, from skinRecords and
     * acneRecordsFull. Outside 1D, when both maps have entries whose first days differ, one map's
     * first key is inserted with a null value into the other, chosen by the sign of
     * DateUtils.compareDays. The real entries are added on top, so a shared key keeps its real
     * value.
     */
    private void loadPeriodRecords(SkinCareDaily.Period period) {
        TreeMap<Date, SkinCareDaily.SkinRecord> skinPeriodRecords = SkinCareDaily.buildPeriodRecords(today, skinRecords, period, true);
        TreeMap<Date, AcneDaily.AcneRecord> acnePeriodRecords = AcneDaily.buildPeriodRecords(today, acneRecordsFull, period, true);

        this.skinChartRecords = new TreeMap<>();
        this.acneRecords = new TreeMap<>();

        // Align both charts to the earlier of the two first dates
        if (period != SkinCareDaily.Period.TITLE_1D && skinPeriodRecords != null && !skinPeriodRecords.isEmpty()
                && acnePeriodRecords != null && !acnePeriodRecords.isEmpty()
                && !DateUtils.isSameDay(skinPeriodRecords.firstKey(), acnePeriodRecords.firstKey())) {
            if (DateUtils.compareDays(skinPeriodRecords.firstKey(), acnePeriodRecords.firstKey()) > 0L) {
                this.acneRecords.put(skinPeriodRecords.firstKey(), null);
            } else {
                this.skinChartRecords.put(acnePeriodRecords.firstKey(), null);
            }
        }

        if (skinPeriodRecords != null) {
            this.skinChartRecords.putAll(skinPeriodRecords);
        }

        if (acnePeriodRecords != null) {
            this.acneRecords.putAll(acnePeriodRecords);
        }
    }

    /**
     * Either argument null skips the redraw. The period maps are rebuilt, which also refreshes
     * acneRecords, and normalized. With no entries, the record display is cleared, the placeholder
     * map is drawn and the no-data text shown.
     */
    private void refreshSkinChart(SkinCareDaily.Period currentPeriod, SkinCareDaily.Score score) {
        if (currentPeriod == null || score == null)
            return;

        loadPeriodRecords(currentPeriod);

        SkinCareDaily.normalize(skinChartRecords);

        if (skinChartRecords != null && !skinChartRecords.isEmpty()) {
            drawSkinChart(skinChartRecords, currentPeriod, score);
            skinChartPanel.setVisibility(View.VISIBLE);
            setNoDataSkinVisible(false);
        } else {
            showSkinRecord((SkinCareDaily.SkinRecord) null, (Date) null);
            drawSkinChart(skinEmptyRecords, currentPeriod, score);
            setNoDataSkinVisible(true);
        }
    }

    /**
     * Deletes the server copy when the record has a uid, then marks the local copy deleted and
     * blanks its thumbnails.
     */
    private void updateReport(AcneDaily.AcneRecord r) {
        if (!TextUtils.isEmpty(r.uid)) {
            AcneDaily.deleteRecord(r.uid);
        }
        r.isDeleted = true;
        r.frontFaceThumbnail = "";
        r.leftFaceThumbnail = "";
        r.rightFaceThumbnail = "";
    }

    /**
     * Does nothing unless auto is true. A null record shows the empty acne state for the current
     * skin record's day, or now, which counts as today and shows the camera button.
     */
    private void selectAcneRecord(AcneDaily.AcneRecord r, boolean auto) {
        if (!auto) return;

        if (r == null) {
            SkinCareDaily.SkinRecord skinRecord = currentSkinRecord;
            showAcneRecord(null, skinRecord != null ? skinRecord.date : new Date());
            return;
        }

        currentAcneRecord = r;
        showAcneRecord(currentAcneRecord, currentAcneRecord.date);

        // Runs before the images load, so a record found in the deleted set loads blank
        // thumbnails.
        if (AcneDaily.getDeletedRecords().keySet().contains(r.date)) {
            updateReport(r);
        }

        ImageView frontImage = (ImageView) acnePanel.findViewById(R.id.frontFaceImage);
        if (r.frontFaceThumbnail != null) {
            Glide.with(this).load(r.frontFaceThumbnail).into(frontImage);
        }

        ImageView leftImage = (ImageView) acnePanel.findViewById(R.id.leftFaceImage);
        if (r.leftFaceThumbnail != null) {
            Glide.with(this).load(r.leftFaceThumbnail).into(leftImage);
        }

        ImageView rightImage = (ImageView) acnePanel.findViewById(R.id.rightFaceImage);
        if (r.rightFaceThumbnail != null) {
            Glide.with(this).load(r.rightFaceThumbnail).into(rightImage);
        }

        TextView info = (TextView) acnePanel.findViewById(R.id.frontFaceInfo);
        TextView leftInfo = (TextView) acnePanel.findViewById(R.id.leftFaceInfo);
        TextView rightInfo = (TextView) acnePanel.findViewById(R.id.rightFaceInfo);

        // Each face's pimple, blackhead and pigmented mark counts fill the same HTML format
        // string.
        info.setText(Html.fromHtml(String.format(
                getString(R.string.acne_detail_info),
                r.frontFacePimple,
                r.frontFaceBlackhead,
                r.frontFacePigmentedMark)));

        leftInfo.setText(Html.fromHtml(String.format(
                getString(R.string.acne_detail_info),
                r.leftFacePimple,
                r.leftFaceBlackhead,
                r.leftFacePigmentedMark)));

        rightInfo.setText(Html.fromHtml(String.format(
                getString(R.string.acne_detail_info),
                r.rightFacePimple,
                r.rightFaceBlackhead,
                r.rightFacePigmentedMark)));
    }

    /**
     * Always stores the full acne map. In acne mode it also forces the period tab and the ACNE
     * score, which redraws both charts, and requests the scroll to the acne panel.
     */
    private void applyAcneRecords(TreeMap<Date, AcneDaily.AcneRecord> records, SkinCareDaily.Period period) {
        acneRecordsFull = records;

        if (acneFeatureEnabled) {
            needScrollToAcne = true;
            updatePeriodSelection(periodTextViews[period.ordinal()]);
            onScoreClicked(scoreViews[SkinCareDaily.Score.ACNE.ordinal()].getView());
        }
    }

    /**
     * Rebuilds the period maps and draws the acne chart. Outside acne mode and 1D, the acne record
     * for the current skin record's day is selected; otherwise the latest full record is. With no
     * entries, the placeholder map is drawn and the empty state shown.
     */
    private void loadAcneChart(SkinCareDaily.Period currentPeriod, boolean autoSelectRecord) {
        loadPeriodRecords(currentPeriod);

        if (acneRecords != null && !acneRecords.isEmpty()) {
            drawAcneChart(acneRecords, currentPeriod);
            setNoDataAcneVisible(false);
            if (!acneFeatureEnabled && currentSkinRecord != null && selectedPeriod != SkinCareDaily.Period.TITLE_1D)
                selectAcneRecord(findAcneRecordForDate(currentSkinRecord.date), autoSelectRecord);
            else
                selectAcneRecord(acneRecordsFull.lastEntry().getValue(), autoSelectRecord);
        } else {
            drawAcneChart(acneEmptyRecords, currentPeriod);
            setNoDataAcneVisible(true);
            selectAcneRecord((AcneDaily.AcneRecord) null, true);
        }
    }

    private void setNoDataSkinVisible(boolean visible) {
        if (noDataText == null) return;
        noDataText.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    private void setNoDataAcneVisible(boolean visible) {
        if (noDataTextAcne == null) return;
        noDataTextAcne.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * If acne was supported at the last setup, is not any more and the diary opened in acne mode,
     * a dialog sends the user to the skin care screen and finishes. Otherwise the brand and brand
     * center key are reset and the screen rebuilt.
     */
    private void handleAccountStatus() {
        if (acneSupported && !AcneDaily.isSupported() && acneFeatureEnabled) {
            new AlertDialog.Builder(this)
                    .withoutTitle()
                    .setPositiveButton(R.string.dialog_Ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            Intent intent = new Intent(SkinCareDailyActivity.this, SkinCareActivity.class);

                            startActivity(intent);
                            finish();
                        }
                    })
                    .setMessage(R.string.account_not_support_acne)
                    .show();
        } else {
            selectedBrand = SkinCareBrand.NULL_BRAND;
            getIntent().putExtra("BRAND_CENTER_KEY", "");

            setupContent();
        }
    }

    /**
     * The register panel shows only when logged out and consumes every touch, so the diary
     * underneath cannot be used; its back button uses the normal back handling. Returns whether
     * someone is logged in.
     */
    private boolean showRegisterPanel() {
        final UserInfo userInfo = AccountManager.getAccountInfo();

        boolean loggedIn = userInfo != null;

        if (!loggedIn) {
            PromoteRegisterEvent.source = "my_skin_diary";
        }

        View registerPanel = findViewById(R.id.register_panel);
        registerPanel.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        registerPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent e) {
                return true;
            }
        });

        registerPanel.findViewById(R.id.promote_back_button).setOnClickListener(backClickListener);

        ((PromoteRegisterView) registerPanel.findViewById(R.id.bc_promote_register_view)).init(this, null, null);

        return loggedIn;
    }

    /**
     * Reloads the cart once if a cart or product page was visited. It sends the preview's show
     * event while the preview is open, else the diary's, then resets show tracking and checks the
     * account in the background.
     */
    @Override
    protected void onResume() {
        super.onResume();
        showRegisterPanel();

        StatusManager.getCurrent().setImagePath("skinCareDailyActivity");

        if (cartUpdatePending.get()) {
            cartUpdatePending.set(false);
            loadCart();
        }

        Globals.getInstance().setPausedPage((String) null);
        SkinCareDetailDialog dialog = previewDialog;
        if (dialog != null && dialog.isShowing()) {
            YMKSkinCarePreviewEvent.newBuilder("show").page("diary_preview").send();
        } else {
            YMKSkinDiary.newBuilder("show")
                    .acneVisible(scoreViews[SkinCareDaily.Score.ACNE.ordinal()].getView().getVisibility() == View.VISIBLE)
                    .fromAcneDiary(acneFeatureEnabled)
                    .send();
        }

        resetTrackedEvents();
        checkAccount();
    }

    /**
     * Reads the account on an io thread and handles the result or error on the main thread.
     */
    private void checkAccount() {
        Single.fromCallable((Callable<UserInfo>) AccountManager::getAccountInfo)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe((Consumer<UserInfo>) this::checkAccountUserInfo,
                        (Consumer<Throwable>) SkinCareDailyActivity::logCheckAccountError);
    }

    /**
     * A logged-in account triggers resetAfterLogin; a null one does nothing.
     */
    private void checkAccountUserInfo(UserInfo userInfo) throws Exception {
        Log.d(TAG, "check account userInfo: " + userInfo);
        if (userInfo != null) {
            resetAfterLogin();
        }
    }

    private static void logCheckAccountError(Throwable throwable) throws Exception {
        Log.e(TAG, "check account error: ", throwable);
    }

    /**
     * The leave event is skipped while the preview is open, because the avatar click already sent
     * it. Brand list counters are flushed, and routine ids are cleared so routines are reported
     * again after resuming.
     */
    @Override
    protected void onPause() {
        Globals.getInstance().setPausedPage("skinCareDailyActivity");
        SkinCareDetailDialog dialog = this.previewDialog;
        if (dialog == null || !dialog.isShowing()) {
            trackDiaryLeave();
        }
        super.onPause();

        trackBrandListShow();
        trackBrandListClick();

        routineShownIds.clear();
    }

    /**
     * A diary event with no name, carrying whether the cart badge is visible and whether a newer
     * record was detected.
     */
    private void trackDiaryLeave() {
        YMKSkinDiary.newBuilder(null)
                .cartVisible(cartContainer.getVisibility() == View.VISIBLE)
                .hasNewRecord(needsUpload)
                .send();
    }

    /**
     * Unregisters the store and account listeners and the network receiver registered in
     * setupContent, and releases AcneDaily.
     */
    @Override
    protected void onDestroy() {
        AcneDaily.release();
        SkinCareDaily.removeListener(this);
        AcneDaily.removeListener(this);
        Globals.getInstance().unregisterReceiver(networkReceiver);

        AccountManager.removeAccountListener(accountListener);

        super.onDestroy();
    }

    /**
     * Back is handled here only with no fragments on the back stack and a tracked, uncancelled key
     * press; other keys go to the superclass.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            if (event.isTracking() && !event.isCanceled()) {
                onBackPress();
                return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    /**
     * The extra named by the BACK_TARGET_CLASS string holds the activity to return to. When
     * SKINCAM_BACK_TO_MAKEUPCAM is set, that activity gets CameraActivity as its own back target.
     * The camera-facing flag is forwarded, and without a target class the superclass decides.
     */
    @Override
    public boolean navigateBackTarget() {
        String targetClass = getResources().getString(R.string.BACK_TARGET_CLASS);
        Class nextTargetClass = (Class) getIntent().getSerializableExtra(targetClass);

        boolean toMakeupCam = getIntent().getBooleanExtra("SKINCAM_BACK_TO_MAKEUPCAM", false);

        if (nextTargetClass != null) {
            final Intent intent = new Intent(getApplicationContext(), nextTargetClass);
            if (toMakeupCam) {
                intent.putExtra(targetClass, CameraActivity.class);
            }
            intent.putExtra("CAMERA_FACING_BACK", getIntent().getBooleanExtra("CAMERA_FACING_BACK", false));
            startActivity(intent);
            finish();

            return true;
        }

        return super.navigateBackTarget();
    }

    @Override
    public boolean onBackPress() {
        YMKSkinDiary.newBuilder("back").send();
        return super.onBackPress();
    }

    /**
     * A null record, or ACNE, which has no skin value, yields 0.
     */
    private static int getScoreValue(SkinCareDaily.SkinRecord record, SkinCareDaily.Score score) {
        if (record != null) {
            switch (score) {
                case SPOT: return record.spot;
                case WRINKLE: return record.wrinkle;
                case TEXTURE: return record.texture;
                case DARK_CIRCLE: return record.darkCircle;
                case ALL: return record.totalScore;
                default: break;
            }
        }

        return 0;
    }

    /**
     * -1 means no grade; drawAcneChart adds no point for it.
     */
    private static int getGradeValue(AcneDaily.AcneRecord record) {
        if (record != null) {
            return record.geaGrade;
        }
        return -1;
    }

    /**
     * The epoch and Long.MAX_VALUE keys are placeholders and get a single-space label. 1D shows
     * the time of day; longer periods show month and day in US format.
     */
    private String formatDateLabel(Date d, SkinCareDaily.Period period) {
        if (d.getTime() == 0L || d.getTime() == Long.MAX_VALUE) {
            return " ";
        }

        if (SkinCareDaily.Period.TITLE_1D == period) {
            return DateUtils.formatTime(d);
        }
        return new SimpleDateFormat("MM/dd", Locale.US).format(d);
    }

    /**
     * 1W labels every slot. 1D labels all slots up to 7, else only the second and second-to-last.
     * Longer periods label the first slot, the last day index and every getDayCount()/6 step; a
     * period of 30 days labels slots 0, 5, 10, 15, 20, 25 and 29.
     */
    private boolean shouldShowLabel(SkinCareDaily.Period period, int i, int size) {
        if (period == SkinCareDaily.Period.TITLE_1W) {
            return true;
        } else if (period == SkinCareDaily.Period.TITLE_1D) {
            if (size <= 7) {
                return true;
            } else if (i == 1 || i == size - 2) {
                return true;
            }
        } else {
            if (i == 0 || i == period.getDayCount() - 1) {
                return true;
            } else if (i % (period.getDayCount() / 6) == 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Each map entry takes one x slot, null entries included, but only non-null records add a
     * point, so point indices count non-null records. chartScore records what was drawn for
     * updatePeriodSelection and updateSkinChartScore.
     */
    private void drawSkinChart(Map<Date, SkinCareDaily.SkinRecord> records, SkinCareDaily.Period period, SkinCareDaily.Score score) {
        if (records == null || score == null) {
            return;
        }

        chartScore = score;

        List<AxisValue> chartAxisValues = new ArrayList<>();
        List<AxisValue> chartYAxisValues = new ArrayList<>();
        List<PointValue> chartPoints = new ArrayList<>();

        int size = records.size();
        int maxValue = 0;
        int i = 0;
        int minValue = 100;

        for (Map.Entry<Date, SkinCareDaily.SkinRecord> record : records.entrySet()) {
            if (shouldShowLabel(period, i, size)) {
                chartAxisValues.add(new AxisValue(i).setLabel(formatDateLabel(record.getKey(), period)));
            } else {
                chartAxisValues.add(new AxisValue(i).setLabel(""));
            }

            if (record.getValue() != null) {
                int value = getScoreValue(record.getValue(), score);
                chartPoints.add(new PointValue(i, value));

                if (value < minValue) {
                    minValue = value;
                }
                if (value > maxValue) {
                    maxValue = value;
                }
            }
            i++;
        }

        // 1D spans as many slots as entries; longer periods always span getDayCount()-1, so the
        // axis covers the whole period even when fewer entries exist. Example: five 1D records
        // give a maximum x of 4.
        int maxX = period == SkinCareDaily.Period.TITLE_1D ? chartAxisValues.size() - 1 : period.getDayCount() - 1;

        // Y labels at 20, 40, 60 and 80.
        for (int y = 20; y < 100; y += 20) {
            chartYAxisValues.add(new AxisValue(y).setLabel("" + y));
        }

        Line line = new Line(chartPoints);
        line.setColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        line.setPointColor(ContextCompat.getColor(this, lightScoreColors[score.ordinal()]));
        line.setDarkenColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasPoints(true);
        line.setStrokeWidth(30);
        // Lines are drawn only when the x span is under 30 slots, so long periods show points
        // only; a 6-slot week draws lines, an 89-slot span does not.
        line.setHasLines(maxX + 0 < 30);
        line.setPointRadius(4);
        line.setAreaTransparency(2);

        skinChartData = new LineChartData(Collections.singletonList(line));

        skinChartData.setAxisXBottom(
                new Axis(chartAxisValues)
                        .setTextSize(9)
                        .setMaxLabelChars(0)
                        .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                        .setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color)));

        skinChartData.setAxisYLeft(
                new Axis(chartYAxisValues)
                        .setTextSize(9)
                        .setMaxLabelChars(0)
                        .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                        .setLineColor(ContextCompat.getColor(this, R.color.transparent)));

        skinChart.setChartRenderer(skinChart.getChartRenderer());
        skinChart.setChartMargins(20, 0, 20, 0);
        skinChart.setLineChartData(skinChartData);

        // Outside acne mode, or in 1D, the last label is highlighted and the last point selected.
        // The label index counts every entry while the point index counts only non-null ones.
        if (!acneFeatureEnabled || selectedPeriod == SkinCareDaily.Period.TITLE_1D) {
            skinChart.setValueSelectionEnabled(true);
            skinChart.getAxesRenderer().highlightLabel(records.size() - 1);

            skinChart.selectValue(new SelectedValue(skinChartData.getLines().size() - 1, chartPoints.size() - 1,
                    SelectedValue.SelectedValueType.LINE));
        }

        skinChart.setZoomEnabled(false);
        skinChart.setScrollEnabled(false);

        // Both limits are -1, so setChartViewport shows the full 0 to 100 range.
        setChartViewport(0, maxX, -1.0F, -1.0F, skinChart);
    }

    /**
     * Same slot layout as drawSkinChart, but grades become y values through gradeToChartValue and
     * records without a grade give no point.
     */
    private void drawAcneChart(Map<Date, AcneDaily.AcneRecord> records, SkinCareDaily.Period period) {
        if (records == null)
            return;

        List<AxisValue> chartAxisValues = new ArrayList<>();
        List<AxisValue> chartYAxisValues = new ArrayList<>();
        List<PointValue> chartPoints = new ArrayList<>();

        int size = records.size();
        int i = 0;
        for (Map.Entry<Date, AcneDaily.AcneRecord> record : records.entrySet()) {
            if (shouldShowLabel(period, i, size)) {
                chartAxisValues.add(new AxisValue(i).setLabel(formatDateLabel(record.getKey(), period)));
            } else {
                chartAxisValues.add(new AxisValue(i).setLabel(""));
            }

            if (record.getValue() != null) {
                int grade = getGradeValue(record.getValue());
                if (grade > -1) {
                    chartPoints.add(new PointValue(i, gradeToChartValue(grade)));
                }
            }
            i++;
        }

        int maxX = period == SkinCareDaily.Period.TITLE_1D ? chartAxisValues.size() - 1 : period.getDayCount() - 1;

        // Labels 0 to 4 sit at the y values of their grades, with 4 shown as 4+.
        for (int grade = 0; grade <= 4; grade++) {
            chartYAxisValues.add(new AxisValue(gradeToChartValue(grade)).setLabel(grade + (grade == 4 ? "+" : "")));
        }

        Line line = new Line(chartPoints);
        line.setColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setPointColor(ContextCompat.getColor(this, R.color.skin_care_acne_light_color));
        line.setDarkenColor(ContextCompat.getColor(this, R.color.skin_care_acne_main_color));
        line.setShape(ValueShape.CIRCLE);
        line.setCubic(false);
        line.setFilled(true);
        line.setHasPoints(true);
        line.setStrokeWidth(30);
        line.setHasLines(maxX + 0 < 30);
        line.setPointRadius(4);
        line.setAreaTransparency(2);

        acneChartData = new LineChartData(Collections.singletonList(line));

        acneChartData.setAxisXBottom(
                new Axis(chartAxisValues)
                        .setTextSize(9)
                        .setMaxLabelChars(0)
                        .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                        .setLineColor(ContextCompat.getColor(this, R.color.skin_care_line_chart_color)));

        acneChartData.setAxisYLeft(
                new Axis(chartYAxisValues)
                        .setTextSize(9)
                        .setMaxLabelChars(0)
                        .setTextColor(ContextCompat.getColor(this, R.color.skin_care_dark_text_color))
                        .setLineColor(ContextCompat.getColor(this, R.color.transparent)));

        acneChart.setChartRenderer(acneChart.getChartRenderer());
        acneChart.setChartMargins(20, 0, 20, 0);
        acneChart.setLineChartData(acneChartData);

        // Outside acne mode and 1D, the selected point follows the current skin record's day.
        // indexOfAcneRecord counts non-null entries, matching the point order built above. A day
        // without an acne record selects nothing.
        if (!acneFeatureEnabled && selectedPeriod != SkinCareDaily.Period.TITLE_1D) {
            SkinCareDaily.SkinRecord record = currentSkinRecord;
            if (record != null) {
                int dateIndex = indexOfAcneRecord(findAcneRecordForDate(record.date));
                if (dateIndex > -1) {
                    acneChart.selectValue(new SelectedValue(acneChartData.getLines().size() - 1, dateIndex,
                            SelectedValue.SelectedValueType.LINE));
                }
            }
        } else {
            acneChart.setValueSelectionEnabled(true);
            acneChart.getAxesRenderer().highlightLabel(records.size() - 1);

            acneChart.selectValue(new SelectedValue(acneChartData.getLines().size() - 1, chartPoints.size() - 1,
                    SelectedValue.SelectedValueType.LINE));
        }

        acneChart.setZoomEnabled(false);
        acneChart.setScrollEnabled(false);

        setChartViewport(0, maxX, -1.0F, -1.0F, acneChart);
    }

    /**
     * The maximum viewport always spans 0 to 100 vertically and 0 to xRight. Given both limits
     * above -1, the visible top is the midpoint of maxValue and 100 and the bottom is 90% of
     * minValue; limits 60 and 40 give 80 and 36. Otherwise the full 0 to 100 range is shown.
     */
    private void setChartViewport(float xLeft, float xRight, float maxValue, float minValue, LineChartView chartView) {
        Viewport maximumViewport = new Viewport(0.0F, 100.0F, xRight, 0.0F);
        Viewport currentViewport;
        if (maxValue > -1.0F && minValue > -1.0F) {
            currentViewport = new Viewport(xLeft, (maxValue + 100.0F) / 2.0F, xRight, minValue * 0.9F);
        } else {
            currentViewport = new Viewport(xLeft, 100.0F, xRight, 0.0F);
        }

        chartView.setMaximumViewport(maximumViewport);
        chartView.setCurrentViewport(currentViewport);
    }

    /**
     * Moves the existing points to the new score instead of rebuilding the chart. The counter
     * advances only on non-null entries, matching the point order from drawSkinChart, so the chart
     * must have been drawn from the current skinChartRecords. The line is then recolored and the
     * change animated.
     */
    private void updateSkinChartScore(SkinCareDaily.Score score) {
        if (skinChartRecords != null && !skinChartRecords.isEmpty()) {
            int maxValue = 0;
            int minValue = 100;
            int i = 0;
            for (Map.Entry<Date, SkinCareDaily.SkinRecord> record : skinChartRecords.entrySet()) {
                if (record.getValue() == null)
                    continue;

                PointValue point = skinChartData.getLines().get(0).getValues().get(i);

                int value = getScoreValue(record.getValue(), score);
                point.setTarget(point.getX(), value);

                if (value < minValue) {
                    minValue = value;
                }

                if (value > maxValue) {
                    maxValue = value;
                }

                i++;
            }

            // Keeps the current horizontal bounds and restores the full vertical range.
            setChartViewport(skinChart.getCurrentViewport().left, skinChart.getCurrentViewport().right, -1.0F, -1.0F, skinChart);
        }

        LineChartData chartData = skinChartData;
        if (chartData != null && chartData.getLines().get(0) != null) {
            skinChartData.getLines().get(0)
                    .setColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]))
                    .setPointColor(ContextCompat.getColor(this, lightScoreColors[score.ordinal()]))
                    .setDarkenColor(ContextCompat.getColor(this, scoreColors[score.ordinal()]));
        }

        if (skinChart != null) {
            skinChart.startDataAnimation();
        }
    }

    /**
     * Moves every point to a random height from 0 up to 80 for the placeholder animation.
     */
    private void animateChartRandomly() {
        for (Line line : skinChartData.getLines()) {
            for (PointValue point : line.getValues()) {
                point.setTarget(point.getX(), (float) Math.random() * 80.0F);
            }
        }
    }

    /**
     * A 1D update is applied only while the 1D view is shown, and a longer-period update only
     * while it is not. Applied data uses the screen's selected period, not the update's. The red
     * dot uses the update's dates either way.
     */
    @Override
    public void onSkinRecordsUpdated(SkinCareDaily.Period period, TreeMap<Date, SkinCareDaily.SkinRecord> records) {
        if (SkinCareDaily.Period.TITLE_1D == period) {
            oneDayLoaded = true;
        }

        if (SkinCareDaily.Period.TITLE_1D == period && useLatestDay
                || SkinCareDaily.Period.TITLE_1D != period && !useLatestDay) {
            SkinCareDaily.SkinRecord record = currentSkinRecord;
            applySkinRecords(selectedPeriod, records);
        }

        updateRedDot(skinRedDot, records.keySet());
    }

    /**
     * Same gating as the skin callback, but applyAcneRecords receives the update's own period
     * while the chart redraws for the selected one.
     */
    @Override
    public void onAcneRecordsUpdated(SkinCareDaily.Period period, TreeMap<Date, AcneDaily.AcneRecord> records) {
        if (SkinCareDaily.Period.TITLE_1D == period && useLatestDay
                || SkinCareDaily.Period.TITLE_1D != period && !useLatestDay) {
            applyAcneRecords(records, period);
            loadAcneChart(selectedPeriod, true);
        }

        updateRedDot(acneRedDot, records.keySet());
    }

    // The red dot stays visible until a record exists for today
    private void updateRedDot(View dot, Set<Date> dates) {
        Date now = new Date();
        boolean recordedToday = false;
        for (Date date : dates) {
            if (DateUtils.isSameDay(now, date)) {
                recordedToday = true;
                break;
            }
        }
        dot.setVisibility(recordedToday ? View.INVISIBLE : View.VISIBLE);
    }

    /**
     * Returns the first non-null chart record on the same calendar day as d, or null.
     */
    private SkinCareDaily.SkinRecord findSkinRecordForDate(Date d) {
        if (skinChartRecords == null) {
            return null;
        }

        SkinCareDaily.SkinRecord selected = null;
        for (SkinCareDaily.SkinRecord r : skinChartRecords.values()) {
            if (r != null && DateUtils.isSameDay(d, r.date)) {
                selected = r;
                break;
            }
        }

        return selected;
    }

    /**
     * Counts only non-null entries, so the result is the point index on the skin line; matching
     * needs an exact date. Returns -1 for null or no match.
     */
    private int indexOfSkinRecord(SkinCareDaily.SkinRecord r) {
        if (r == null) return -1;

        int index = 0;
        for (SkinCareDaily.SkinRecord record : skinChartRecords.values()) {
            if (record == null) continue;

            if (record.date.equals(r.date)) {
                return index;
            }

            index++;
        }

        return -1;
    }

    /**
     * Returns the first non-null acne chart record on the same calendar day as d, or null.
     */
    private AcneDaily.AcneRecord findAcneRecordForDate(Date d) {
        if (acneRecords == null) {
            return null;
        }

        AcneDaily.AcneRecord selected = null;
        for (AcneDaily.AcneRecord r : acneRecords.values()) {
            if (r != null && DateUtils.isSameDay(d, r.date)) {
                selected = r;
                break;
            }
        }

        return selected;
    }

    /**
     * Counts only non-null entries, so the result is the point index on the acne line; matching
     * needs an exact date. Returns -1 for null or no match.
     */
    private int indexOfAcneRecord(AcneDaily.AcneRecord r) {
        if (r == null) return -1;

        int index = 0;
        for (AcneDaily.AcneRecord record : acneRecords.values()) {
            if (record == null) continue;

            if (record.date.equals(r.date)) {
                return index;
            }

            index++;
        }

        return -1;
    }

    /**
     * In the background, compares the time of the latest entry in a 3M map built from 1W records
     * with the given record's. A difference sets needsUpload, which nothing in this activity
     * resets. Any exception, such as an empty map, counts as not updated.
     */
    private void checkRecordUpdated(SkinCareDaily.SkinRecord record) {
        new PromisedTask<Void, Void, Boolean>() {
            @Override
            protected Boolean run(Void unused) throws PromisedTask.TaskError {
                TreeMap<Date, SkinCareDaily.SkinRecord> weekRecords = SkinCareDaily.getRecords(SkinCareDaily.Period.TITLE_1W);
                TreeMap<Date, SkinCareDaily.SkinRecord> periodRecords = SkinCareDaily.buildPeriodRecords(new Date(),
                        weekRecords, SkinCareDaily.Period.TITLE_3M, false);
                try {
                    return periodRecords.lastEntry().getValue().time.getTime() != record.time.getTime();
                } catch (Exception e) {
                    return false;
                }
            }
        }.execute(null).done(new PromisedTask.DoneCallback<Boolean>() {
            @Override
            protected void onDone(Boolean updated) {
                if (updated) {
                    needsUpload = true;
                }
            }
        });
    }

    /**
     * Without a cart id the badge is zeroed and hidden. A cart url remembered from checkout
     * supplies the cookie for this one query, then is cleared. A response with a cart id updates
     * the id, badge and widget; any other response hides the badge, and failures are only logged.
     */
    private void loadCart() {
        cartId = cartWidget.getCartId();
        if (cartId == null) {
            updateCartCount(0);
            return;
        }

        final PromisedTaskUtils.TokenTask tokenTask = PermissionChecker.of(this);
        String cookie;
        if (!TextUtils.isEmpty(pendingCartUrl)) {
            cookie = CookieManager.getInstance().getCookie(pendingCartUrl);
            pendingCartUrl = null;
        } else {
            cookie = null;
        }

        CallbackBinder.addCallback(NetworkStore.INSTANCE.queryShoppingCart(cartId, cookie),
                PermissionChecker.wrap(tokenTask, new FutureCallback<QueryShoppingCartResponse>() {
                    @Override
                    public void onSuccess(QueryShoppingCartResponse response) {
                        if (response != null && response.cartId != null) {
                            cartId = Long.valueOf(response.cartId);
                            updateCartCount(response.totalQuantity);
                            cartWidget.updateCart(response.cartId, response.totalQuantity);
                        } else {
                            cartContainer.setVisibility(View.GONE);
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        Log.d(TAG, "", t);
                    }
                }));
    }

    /**
     * Hidden at 0; 150 shows 99+.
     */
    private void updateCartCount(int value) {
        cartContainer.setVisibility(value > 0 ? View.VISIBLE : View.GONE);
        cartCount.setText(value < 100 ? String.valueOf(value) : "99+");
    }

    /**
     * Forgets which products and brand icons were reported, so their show events are sent again.
     */
    private void resetTrackedEvents() {
        if (!CollectionUtils.isEmpty(pendingEventsMap)) {
            pendingEventsMap.clear();
        }

        brandShownIds.clear();
        productShownIds.clear();
    }

    /**
     * Applies the brand and, for any real brand, simulates a click on the ALL score cell. That
     * click does nothing if ALL is already selected.
     */
    public void selectBrand(SkinCareBrand brand) {
        applyBrand(brand);
        if (selectedBrand != SkinCareBrand.NULL_BRAND) {
            scoreClickListener.onClick(scoreViews[SkinCareDaily.Score.ALL.ordinal()].getView());
        }
    }

    /**
     * The brand icon is loaded from the brand's description parsed as a uri, and its show event
     * reported. The indicator shows only with more than one brand. The border color follows the
     * selected skin score; ACNE and any other value leave it unchanged.
     */
    public void applyBrand(SkinCareBrand brand) {
        selectedBrand = brand;

        Glide.with(this).load(Uri.parse(selectedBrand.getDescription())).into(brandIcon);
        trackBrandIconShow(selectedBrand.getBrandId());
        brandIndicator.setVisibility(brands.size() > 1 ? View.VISIBLE : View.GONE);
        switch (selectedScore) {
            case SPOT:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_brand_border);
                break;
            case WRINKLE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_wrinkles_border);
                break;
            case TEXTURE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_texture_border);
                break;
            case DARK_CIRCLE:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_darkcircle_border);
                break;
            case ALL:
                brandBorder.setBackgroundResource(R.drawable.unit_skincare_light_green_border);
                break;
            default:
                break;
        }
    }

    /**
     * Empty input for a skin score falls back to a random brand's products. If still empty the
     * panel is hidden, but the adapter is built anyway. Scrolling reports newly visible products
     * and, for acne, the routine. The snap helper is attached only in popup mode.
     */
    private void showProductMenu(List<Product> products, boolean isPopup) {
        List<Product> menuProducts;
        if (CollectionUtils.isEmpty(products) && selectedScore != SkinCareDaily.Score.ACNE) {
            menuProducts = fallbackProducts(products);
        } else {
            menuProducts = products;
        }

        if (CollectionUtils.isEmpty(menuProducts)) {
            productPanel.setVisibility(View.GONE);
        }

        productAdapter = new ProductMenuAdapter(this, menuProducts, isPopup, selectedScore, productItemClickListener,
                productMenuListener);

        productGridView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        productGridView.setAdapter(productAdapter);
        productGridView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                trackProductShow();
                trackRoutineShow();
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) { }
        });

        if (isPopup) {
            recyclerHelper.attachToRecyclerView(productGridView);
        } else {
            recyclerHelper.attachToRecyclerView((RecyclerView) null);
        }
    }

    /**
     * Needs a detail url. Skin scores open the product page in the web shop, hiding its top bar
     * and flagging a cart reload for buyable products, or titling it with the app name otherwise.
     * ACNE opens the product's store url in the web viewer.
     */
    private void openProductDetail(Product product) {
        if (!TextUtils.isEmpty(product.getDetailUrl())) {
            if (selectedScore != SkinCareDaily.Score.ACNE) {
                YMKSkinDiary.newBuilder("more_info").productId(product.getProductId())
                        .page(YMKSkinDiary.Page.fromScore(selectedScore)).send();
                final Intent intent = new Intent(this, PfWebShopActivity.class);
                intent.putExtra("RedirectUrl", product.getDetailUrl());
                if (!product.isBuyable()) {
                    intent.putExtra("Title", Globals.getInstance().getString(R.string.app_name));
                } else {
                    cartUpdatePending.set(true);
                    intent.putExtra("HideTopBar", true);
                }

                startActivity(intent);
            } else {
                YMKSkinDiary.newBuilder("find_store").productId(product.getProductId())
                        .page(YMKSkinDiary.Page.fromScore(selectedScore)).send();
                final Intent intent = new Intent(this, WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", product.getStoreUrl());
                startActivity(intent);
            }
        }
    }

    /**
     * Returns the strip to plain list mode: undoes the shift, hides the back arrow and rebuilds
     * the adapter without popup.
     */
    private void hideProductMenu() {
        bottomLeftContainer.setTranslationX(0.0F);
        backMenu.setVisibility(View.INVISIBLE);

        showProductMenu(getProducts(), false);
    }

    /**
     * Switches to detail mode: shows the back arrow, shifts the bottom-left container by the
     * f_40dp dimension and rebuilds the adapter as a popup.
     */
    private void expandProductMenu() {
        float offset = ResourceUtils.getDimensionPixelSize(R.dimen.f_40dp);

        backMenu.setVisibility(View.VISIBLE);
        bottomLeftContainer.setTranslationX(offset);

        showProductMenu(getProducts(), true);
    }

    /**
     * In list mode a tap expands to detail mode, selects and scrolls to the item and reports the
     * detail view. In detail mode a buyable skin product is added to the cart unless sold out;
     * anything else opens its detail url.
     */
    private void onProductClicked(int position) {
        if (!productAdapter.isDetailMode()) {
            YMKSkinDiary.newBuilder("product_detail_show").send();

            expandProductMenu();
            productAdapter.setSelectedPosition(position);
            RecyclerViewUtils.scrollToPosition(productGridView, position);

            final Product product = productAdapter.getSelectedItem().getProduct();
            new SkinCareProductDetailView(SkinCareFeatureName.fromScore(selectedScore), product.getProductId()).send();
        } else {
            productAdapter.setSelectedPosition(position);

            final Product product = productAdapter.getSelectedItem().getProduct();
            if (product.isBuyable() && selectedScore != SkinCareDaily.Score.ACNE) {
                if (product.isSoldOut()) {
                    ToastUtils.showString(R.string.ycs_sold_out);
                } else {
                    final Long currentCartId = cartWidget.getCartId();
                    // Uses the widget's current cart id; a successful answer with a cart id
                    // updates the badge and widget before the toast and event.
                    CallbackBinder.addCallback(NetworkStore.INSTANCE.addProduct(product.getProductId(), currentCartId),
                            new FutureCallback<AddProductResponse>() {
                                @Override
                                public void onSuccess(AddProductResponse response) {
                                    if (response != null && response.cartId != null) {
                                        cartId = Long.valueOf(response.cartId);
                                        updateCartCount(response.totalQuantity);
                                        cartWidget.updateCart(response.cartId, response.totalQuantity);

                                        ToastUtils.showString(R.string.skin_add_to_cart);
                                        YMKSkinDiary.newBuilder("add_cart").productId(product.getProductId())
                                                .page(YMKSkinDiary.Page.fromScore(selectedScore)).send();
                                    }
                                }

                                @Override
                                public void onFailure(Throwable t) {
                                    if (YMKNetworkAPI.isNetworkAvailable()) {
                                        ToastUtils.showString(R.string.skin_add_to_cart_failed);
                                    } else {
                                        ToastUtils.showString(R.string.network_not_available);
                                    }
                                }
                            });
                }
            } else {
                YMKSkinDiary.newBuilder("more_info").productId(product.getProductId())
                        .page(YMKSkinDiary.Page.fromScore(selectedScore)).send();

                final Intent intent = new Intent(this, WebViewerExActivity.class);
                intent.putExtra("RedirectUrl", product.getDetailUrl());
                startActivity(intent);
            }
        }
    }

    /**
     * Only for ACNE; the first item's routine id is reported once until onPause clears the list.
     */
    private void trackRoutineShow() {
        if (selectedScore == SkinCareDaily.Score.ACNE && productAdapter.getItem(0) != null) {
            final String routineId = productAdapter.getItem(0).getProduct().getRoutineId();
            if (!routineShownIds.contains(routineId)) {
                YMKSkinDiary.newBuilder("product_routine_show").routineId(routineId)
                        .page(YMKSkinDiary.Page.fromScore(selectedScore)).send();
                routineShownIds.add(routineId);
            }
        }
    }

    /**
     * Skipped while the brand dialog is open so its own listing does not count. Each newly visible
     * product id is reported once, with the brand attached for skin scores, and the tracker is
     * reset so the next call sees only new positions.
     */
    private void trackProductShow() {
        if (productTracker == null) {
            return;
        }

        if (brandDialog != null && brandDialog.isShowing()) {
            return;
        }

        for (Integer position : productTracker.collectNewlyVisible()) {
            final ProductMenuAdapter.ProductItem item = productAdapter.getItem(position.intValue());
            if (item != null) {
                final Product product = item.getProduct();
                if (!productShownIds.contains(product.getProductId())) {
                    productShownIds.add(product.getProductId());
                    final YMKSkinDiary.Builder builder = YMKSkinDiary.newBuilder("product_show").productId(product.getProductId())
                            .page(YMKSkinDiary.Page.fromScore(selectedScore));
                    if (selectedScore != SkinCareDaily.Score.ACNE) {
                        builder.brandId(selectedBrand.getBrandId());
                    }
                    builder.send();
                }
            }
        }
        productTracker.reset();
    }

    /**
     * Skipped while the brand dialog is open; otherwise each brand id is reported once per reset.
     */
    private void trackBrandIconShow(String brandId) {
        if (brandDialog != null && brandDialog.isShowing()) {
            return;
        }

        if (!brandShownIds.contains(brandId)) {
            brandShownIds.add(brandId);

            YMKSkinDiary.newBuilder("brand_icon_show").brandId(brandId)
                    .page(YMKSkinDiary.Page.fromScore(selectedScore)).send();
        }
    }

    /**
     * Sends the counters gathered from the brand dialog, if any, then empties them.
     */
    private void trackBrandListShow() {
        if (!brandListShown.isEmpty()) {
            YMKSkinDiary.newBuilder("brand_list_show").brandCounts(brandListShown).send();
        }

        brandListShown.clear();
    }

    /**
     * Same flush for the brand click counters.
     */
    private void trackBrandListClick() {
        if (!brandListClicked.isEmpty()) {
            YMKSkinDiary.newBuilder("brand_list_click").brandCounts(brandListClicked).send();
        }

        brandListClicked.clear();
    }

    // Grade 0 sits at the top of the acne chart, grade 4 and above at the bottom
    private int gradeToChartValue(int grade) {
        return (4 - (grade > 4 ? 4 : grade)) * 20 + 10;
    }

    /**
     * Registered in setupContent for connectivity broadcasts. It records the connection state at
     * creation, and when it has recorded no connection and the network is now up, pushes pending
     * records of both stores.
     */
    private class NetworkReceiver extends BroadcastReceiver {
        private boolean connected;

        public NetworkReceiver(Context context) {
            connected = NetworkStateChecker.isConnected(context);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean connectedNow = NetworkStateChecker.isConnected(context);

            if (!connected && connectedNow) {
                connected = true;

                SkinCareDaily.syncPendingRecords();
                AcneDaily.syncPendingRecords();
            }
        }
    }

    /**
     * Wraps one score cell. A null root leaves every child view null, and each method checks
     * before use.
     */
    private class ScoreViewHolder {
        private final View scoreRoot;
        private final boolean isAcne;
        private TextView scoreValue;
        private TextView scoreLabel;
        private View scoreContainer;
        private View cameraButton;

        ScoreViewHolder(View view, int index) {
            scoreRoot = view;
            isAcne = (index == SkinCareDaily.Score.ACNE.ordinal());

            if (scoreRoot != null) {
                scoreValue = (TextView) scoreRoot.findViewById(R.id.score_value);
                scoreLabel = (TextView) scoreRoot.findViewById(R.id.score_text);
                scoreContainer = scoreRoot.findViewById(R.id.score_container);
                cameraButton = scoreRoot.findViewById(R.id.camera_button);
            }

            // The camera button opens the acne camera for the acne cell and the skin care screen
            // for the others, recording the source first. trackScoreClick names follow the Score
            // ordinal order used by the color arrays.
            if (cameraButton != null) {
                cameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        trackScoreClick();

                        YMKAcneCamEvent.setSource(YMKAcneCamEvent.Source.SKIN_DIARY_RING, null);
                        YMKAcneDiagnosticEvent.setSource(YMKAcneDiagnosticEvent.Source.SKIN_DIARY_RING, null);

                        Intent intent = new Intent(
                                SkinCareDailyActivity.this,
                                isAcne ? AcneCamActivity.class : SkinCareActivity.class);
                        intent.putExtra(ResourceUtils.getString(R.string.BACK_TARGET_FINISH), true);

                        startActivity(intent);
                    }

                    private void trackScoreClick() {
                        String[] scoreNames = new String[] {
                                "all", "spot", "wrinkle", "texture", "dark_circle", "acne"
                        };

                        YMKSkinDiary.newBuilder(scoreNames[index]).send();
                    }
                });
            }
        }

        /**
         * Acne values of 4 or more show as 4+, and negatives show blank and switch to camera mode.
         * The cell is enabled when the value is positive or the caller says so; 0 with enabled
         * false shows a disabled 0.
         */
        public void setScore(int value, boolean enabled) {
            if (scoreValue != null)
                scoreValue.setText(value >= 0 ? ((isAcne && value >= 4) ? "4+" : String.valueOf(value)) : "");
            setCameraMode(value < 0); // a negative value means there is no data
            updateEnabled(value, (value > 0) || enabled);
        }

        /**
         * Returns whether v is this cell's root; selection state and bold label change only when
         * they differ.
         */
        boolean select(View v) {
            boolean selected = false;
            if (scoreRoot != null) {
                selected = scoreRoot == v;
                if (selected != scoreRoot.isSelected()) {
                    scoreRoot.setSelected(selected);
                    scoreLabel.setTypeface(null, selected ? Typeface.BOLD : Typeface.NORMAL);
                }
            }
            return selected;
        }

        /**
         * A disabled cell loses its selection. The label stays enabled at -1, so the camera-mode
         * label does not look disabled.
         */
        public void updateEnabled(int value, boolean enabled) {
            if (scoreRoot != null) {
                if (scoreRoot.isSelected() && !enabled) scoreRoot.setSelected(false);
                scoreRoot.setEnabled(enabled);

                if (scoreContainer != null) {
                    scoreContainer.setEnabled(enabled);
                }

                if (scoreValue != null) {
                    scoreValue.setEnabled(enabled);
                }

                if (scoreLabel != null) {
                    scoreLabel.setEnabled(value == -1 || enabled);
                }
            }
        }

        /**
         * Camera mode shows the camera button instead of the value and deselects a selected cell.
         * The label becomes normal weight in camera mode; otherwise its current style is
         * reapplied.
         */
        private void setCameraMode(boolean mode) {
            if (cameraButton != null) {
                cameraButton.setVisibility(mode ? View.VISIBLE : View.GONE);
            }
            if (scoreContainer != null) {
                scoreContainer.setVisibility(mode ? View.GONE : View.VISIBLE);
            }
            if (scoreRoot != null && scoreRoot.isSelected()) {
                scoreRoot.setSelected(!mode);
            }
            if (scoreLabel != null) {
                Typeface typeface = scoreLabel.getTypeface();
                scoreLabel.setTypeface(null, mode || typeface == null ? 0 : typeface.getStyle());
            }
        }

        public View getView() {
            return scoreRoot;
        }
    }

    /**
     * A point's x is its slot in acneRecords, null entries included, so it indexes the map's
     * values directly. Outside 1D, the skin record for the same day is shown and its point
     * selected, with index -1 when there is none.
     */
    private class AcneChartListener implements LineChartOnValueSelectListener {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue point) {
            int value = (int) point.getX();
            if (value >= 0 && acneRecords != null && value < acneRecords.size()) {
                AcneDaily.AcneRecord acneRecord = (AcneDaily.AcneRecord) acneRecords.values().toArray()[value];
                selectAcneRecord(acneRecord, true);

                if (selectedPeriod != SkinCareDaily.Period.TITLE_1D && acneRecord != null) {
                    SkinCareDaily.SkinRecord skinRecord = findSkinRecordForDate(acneRecord.date);
                    showSkinRecord(skinRecord, acneRecord.date);

                    int skinIndex = indexOfSkinRecord(skinRecord);
                    if (skinChart != null && skinChartData != null) {
                        skinChart.selectValue(new SelectedValue(skinChartData.getLines().size() - 1, skinIndex,
                                SelectedValue.SelectedValueType.LINE));
                    }
                }
            }
        }

        @Override
        public void onValueDeselected() {
        }
    }

    /**
     * Same slot lookup on skinChartRecords. The record is shown and checked for a newer version
     * unless one was already detected. Outside 1D the acne record for the same day is selected on
     * the acne chart.
     */
    private class SkinChartListener implements LineChartOnValueSelectListener {
        @Override
        public void onValueSelected(int lineIndex, int pointIndex, PointValue point) {
            int value = (int) point.getX();
            if (value >= 0 && skinChartRecords != null && value < skinChartRecords.size()) {
                SkinCareDaily.SkinRecord record = (SkinCareDaily.SkinRecord) skinChartRecords.values().toArray()[value];
                showSkinRecord(record, (Date) null);
                if (currentSkinRecord != null && !needsUpload) {
                    checkRecordUpdated(currentSkinRecord);
                }

                if (selectedPeriod != SkinCareDaily.Period.TITLE_1D && record != null) {
                    AcneDaily.AcneRecord acneRecord = findAcneRecordForDate(record.date);
                    selectAcneRecord(acneRecord, true);

                    int index = indexOfAcneRecord(acneRecord);
                    if (acneChart != null && acneChartData != null) {
                        acneChart.selectValue(new SelectedValue(acneChartData.getLines().size() - 1, index,
                                SelectedValue.SelectedValueType.LINE));
                    }
                }
            }
        }

        @Override
        public void onValueDeselected() {
        }
    }

    /**
     * Carries the loader's maps, the period to show and whether the whole log should be synced,
     * from the computation thread to the main-thread consumer.
     */
    private class LoadResult {
        TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords;
        TreeMap<Date, AcneDaily.AcneRecord> acneRecords;
        SkinCareDaily.Period period;
        boolean loadWholeLog;

        LoadResult(TreeMap<Date, SkinCareDaily.SkinRecord> skinRecords,
                TreeMap<Date, AcneDaily.AcneRecord> acneRecords,
                SkinCareDaily.Period period,
                boolean loadWholeLog) {
            this.skinRecords = skinRecords;
            this.acneRecords = acneRecords;
            this.period = period;
            this.loadWholeLog = loadWholeLog;
        }
    }
}
