/*
 * Builds the camera's horizontal category strip and maps each chosen category to the panel that
 * edits it. The constructor builds a LiveCategory list from the launch intent and the consultation
 * settings. It then sets up one of three strips: a per-feature LiveCategory strip for consultation
 * mode, the same kind of strip for video consultation, or a coarser TabCategory strip for the
 * plain camera. Taps on the strip reach selectPosition, which applies the video-consultation
 * checks, marks the item, logs it and reports it to the CategoryListener. The host then calls
 * getPanel, which picks a panel class from SKU availability and consultation flags, and caches a
 * few of them. The static flags isPanelShown and isVideoConsultation are shared by every instance
 * and also steer how the list items are laid out.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.pf.common.ContextHolder;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.DimenUtils;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewAnimationUtils;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.SkuBeautyMode;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.Single;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DisposableRegistry;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKLiveCamEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.LiveDemoConfigHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuFilterSetting;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SupportedMode;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.setting.StoreProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.RecyclerViewHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.IntentExtras;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ShadeFinderUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IAPWebStoreHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.iap.IapCollectionHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageService;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraFaceContourPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraHairPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraLipstickPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraHairCategoryPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraEyeColorPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraEyeShadowPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraEyelashesPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.ColorEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.ConsultationLooksPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.EyeLinesPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.FavoriteLookEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.HighlightPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.LookEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.PanelCallbacks;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.SkinTonerPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.SkincareBeautyAdvisorPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.SkincarePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging.LookPanelState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.paging.PremiumLookEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.AiProductPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.BlushConsultationPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.BlushPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.ContourConsultationPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.ContourPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.EyeColorConsultationPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.EyeColorPanel2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.EyeShadowPanel2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.EyeShadowPanel3;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.EyeShadowPanel4;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.EyebrowPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.MultiBrandEyebrowPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.EyelashesPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.EyelashesPanel2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.EyelinerPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.EyelinerPanel2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.HairDyeConsultationPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.HairDyeConsultationPanel2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.HighlightConsultationPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.HighlightConsultationPanel2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.LipstickPanel2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.LipstickPanel3;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.LipstickPanel4;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.MascaraPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.MascaraPanel2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.MultiBrandBlushPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.OneBrandShadeFinderPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.SkinTonerConsultationPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.consultationmode.SkinTonerConsultationPanel2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.ContourEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.EyeContactEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.EyeShadowEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.HairDyeEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.HighlightEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LipColorEffectPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveBlushPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveEyebrowPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveEyelashesPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveEyelinerPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveFoundationPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.ListAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;

import ui.TintableImageView;
import ui.dialogs.AlertDialog;

/**
 * Holds the strip, the bottom tab bar and the cached panels for one camera screen. The host
 * controller is held weakly, and every panel this class creates is attached to whatever that
 * reference returns at the time of the call.
 */
public class LiveCategoryCtrl {
    private static final String TAG = "LiveCategoryCtrl";
    /**
     * An immutable, fixed list of nine categories in a set order. It is separate from the
     * per-instance liveCategories list that the constructor builds and updateLiveCategories
     * replaces.
     */
    public static final List<LiveCategoryCtrl.LiveCategory> CATEGORIES = ImmutableList.of(LiveCategoryCtrl.LiveCategory.SKINCARE, LiveCategoryCtrl.LiveCategory.LOOKS, LiveCategoryCtrl.LiveCategory.LIP_COLOR, LiveCategoryCtrl.LiveCategory.BLUSH, LiveCategoryCtrl.LiveCategory.FOUNDATION, LiveCategoryCtrl.LiveCategory.EYE_LINER, LiveCategoryCtrl.LiveCategory.EYELASHES, LiveCategoryCtrl.LiveCategory.EYE_SHADOW, LiveCategoryCtrl.LiveCategory.EYE_BROW);
    /**
     * The AI recommendation mode (a saved recommendation in consultation mode): it narrows the list
     * to the recommended categories and picks the AI product panels. Read once, at class load.
     */
    private static final boolean isConsultationMode = ConsultationModeUnit.AiRecommendHelper.isAiRecommendEnabled();
    /**
     * Set true by onResumeCategories and false by onPauseCategories. It is read by
     * initTabsAndAdapter (the premium tab rule), getDefaultPanel and TabItem.getViewType. Because
     * it is static, every instance sees the value set by whichever instance changed it last.
     */
    private static boolean isPanelShown;
    /**
     * Set in the constructor from the MessageService teach mode, only when video consultation is
     * enabled. It is static, so the most recently built controller decides it for all holders and
     * items. While true, selectPosition refuses categories that are not downloaded yet, and items
     * are laid out and coloured for the advisor side.
     */
    private static boolean isVideoConsultation;
    /**
     * Weak so that this controller does not keep the camera host reachable. After the host is
     * collected, get() returns null, and the attach calls and the event logging below would
     * receive null.
     */
    private final WeakReference<CameraController> panelHost;
    /**
     * Comes from the activity when the activity implements ThrottleAware, so bottom-tab clicks are
     * throttled together with the activity's other clicks. Otherwise a private throttle is used.
     */
    private final ClickThrottle uiHelper;
    private final LiveCategoryCtrl.BottomTabsHolder tabBar;
    /**
     * Null until bindRecyclerView runs, and still null if the menu layout has no
     * categoryRecyclerView. Every public method checks it before use.
     */
    private RecyclerView categoryRecyclerView;
    /**
     * Built by exactly one of setupLiveCategoryAdapter or setupTabCategoryAdapter. Its items carry
     * either a LiveCategory or a TabCategory, and the other field stays NONE.
     */
    private LiveCategoryCtrl.CategoryAdapter categoryAdapter;
    /**
     * Display order of the live categories. updateLiveCategories swaps in a new list, and
     * getLiveCategories hands out the current list itself rather than a copy.
     */
    private List<LiveCategory> liveCategories;
    /**
     * Final and refilled only by initTabsAndAdapter, so it stays empty in the consultation and
     * video-consultation setups.
     */
    private final List<TabCategory> tabCategories;
    /**
     * This field and the ones up to defaultPanel are filled lazily by getPanel or getDefaultPanel.
     * Each is attached to the host once and then reused. Categories without a field here get a
     * fresh panel on every getPanel call.
     */
    private ConsultationLooksPanel looksPanel;
    private LookEffectPanel standardLooksPanel;
    private LookPanelState pagingLooksPanel;
    private FavoriteLookEffectPanel favoritesPanel;
    private PremiumLookEffectPanel premiumLooksPanel;
    private ColorEffectPanel effectsPanel;
    private LiveMakeupPanel eyeShadowPanel;
    private CameraHairCategoryPanel hairPanel;
    private SkincarePanel skincarePanel;
    private SkincareBeautyAdvisorPanel skincareBeautyAdvisorPanel;
    private LiveMakeupMenuPanel defaultPanel;
    /** The video consultation mode last given by the camera; 0 until set. */
    private int consultationMode;
    private LiveCategoryCtrl.CategoryListener categoryListener;
    private View panelContainer;
    /**
     * -1 until the first selectPosition that gets past all its checks. selectPosition compares
     * against it to tell a repeated tap from a new choice.
     */
    private int selectedPosition;
    /**
     * Stays MessageService.NOP unless video consultation is enabled and the host itself implements
     * MessageService.
     */
    private MessageService consultationSession;

    /**
     * Steps run in a fixed order. First the category list is built and filtered. Then the tab bar
     * and panelContainer are set up, then one adapter setup is chosen, and last the category named
     * by the intent is preselected. The preselection needs the adapter, so it must stay at the
     * end.
     */
    public LiveCategoryCtrl(final View categoryMenu, final CameraController panelHost, final Activity activity) {
        this.liveCategories = new LinkedList<>();
        this.tabCategories = new LinkedList<>();
        this.selectedPosition = -1;
        // NOP is assigned first so that the trigger listener's isSending check has an object to
        // call in every setup, not only in video consultation.
        this.consultationSession = MessageService.NOP;;

        this.panelHost = new WeakReference<>(panelHost);
        if (activity instanceof ClickThrottle.ThrottleAware) {
            uiHelper = ((ClickThrottle.ThrottleAware) activity).getThrottle();
        } else {
            uiHelper = new ClickThrottle();
        }

        // Demo mode hides the menu with INVISIBLE rather than GONE, so it still takes its place in
        // the layout.
        if (LiveDemoConfigHelper.getInstance().isEnabled()) {
            categoryMenu.setVisibility(View.INVISIBLE);
        }
        // A shop intent gets a strip with hair colour only. All other launches get the makeup list
        // below, whose insertion order is the display order.
        if (CameraCtrl.isShopIntent(activity.getIntent())) {
            liveCategories.add(LiveCategory.HAIR_COLOR);
        } else {
            // shouldShowEyelashes is false only when mascara SKUs are ready and eyelash SKUs are
            // not. Outside consultation mode isSkuReadyForMode is always false, so EYELASHES is
            // always added there. In consultation mode it is added when eyelash SKUs are ready, or
            // when EYELASHES is not among the downloaded categories.
            if (shouldShowEyelashes()) {
                if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                    liveCategories.add(LiveCategory.EYELASHES);
                } else if (isSkuReadyForMode(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES) ||
                        !ConsultationModeUnit.getInstance().getDownloadedCategories().contains(LiveCategory.EYELASHES)) {
                    liveCategories.add(LiveCategory.EYELASHES);
                }
            }
            // isSkuReadyForMode is false outside consultation mode, so MASCARA shows only in
            // consultation mode with at least one mascara SKU.
            if (isSkuReadyForMode(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                liveCategories.add(LiveCategory.MASCARA);
            }
            liveCategories.add(LiveCategory.EYE_SHADOW);
            liveCategories.add(LiveCategory.EYE_BROW);
            // Skincare joins the list only when video consultation is enabled.
            if (VideoConsultationUtility.isEnabled()) {
                liveCategories.add(LiveCategory.SKINCARE);
            }
            liveCategories.add(LiveCategory.EYE_LINER);
            liveCategories.add(LiveCategory.LOOKS);
            liveCategories.add(LiveCategory.LIP_COLOR);
            liveCategories.add(LiveCategory.FOUNDATION);
            liveCategories.add(LiveCategory.BLUSH);

            liveCategories.add(LiveCategory.EYE_CONTACT);
            liveCategories.add(LiveCategory.CONTOUR);

            liveCategories.add(LiveCategory.HIGHLIGHT);
            // Outside a shop intent, hair colour is listed only in consultation mode.
            if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                liveCategories.add(LiveCategory.HAIR_COLOR);
            }
        }

        // The consultation settings can hide categories. removeAll drops every occurrence, and
        // hidden categories that are not in the list are ignored.
        if (shouldFilterConsultationCategories()) {
            liveCategories.removeAll(ConsultationModeUnit.getInstance().getHiddenCategories());
        }

        // Deep-link values default to UNDEFINED and an empty guid when the intent carries no
        // extras. An unknown SkuType string is left for valueOfDeepLinkType to map.
        BeautyMode mode = BeautyMode.UNDEFINED;
        String skuGuid = "";
        final Bundle extras = activity.getIntent().getExtras();
        if (extras != null) {
            final String typeValue = extras.getString("SkuType", "");
            skuGuid = extras.getString("SkuGuid", "");
            mode = BeautyMode.valueOfDeepLinkType(typeValue);
        }
        // A cached SKU guid from quick launch narrows the list before the AI filter below runs.
        final String cachedSkuGuid = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSkuGuid();
        if (!TextUtils.isEmpty(cachedSkuGuid)) {
            ConsultationModeUnit.AiRecommendHelper.filterCategories(liveCategories, cachedSkuGuid);
        }

        // In AI recommendation mode, only the recommended categories are kept. This runs after
        // every other filter, so it has the last word.
        if (isConsultationMode) {
            ConsultationModeUnit.AiRecommendHelper.retainRecommendedCategories(liveCategories);
        }
        // The bottom tab bar is always built, which also binds its clicks and starts the favourite
        // red-dot check. Each of the three setups below then hides it with GONE.
        tabBar = new LiveCategoryCtrl.BottomTabsHolder(uiHelper,
                categoryMenu.findViewById(R.id.liveCameraMenuBottomTabs),
                new LiveCategoryCtrl.BottomTabsHolder.TabSelectionListener() {
                    @Override
                    public void onTabSelectedWithAnimation(final TabCategory category, final boolean animate) {
                        if (categoryListener != null) {
                            categoryListener.onTabCategorySelected(category);
                        }
                    }

                    @Override
                    public void onTabSelected(final TabCategory category) {
                        switch (category) {
                            case FAVORITE_LOOKS:
                                showNoFavoritesDialog();
                                break;
                            default:
                        }
                    }

                    private void showNoFavoritesDialog() {
                        // The dialog is shown only when the activity's permission check passes.
                        // Otherwise the tap has no visible effect.
                        if (PermissionChecker.forActivity(activity).pass()) {
                            new AlertDialog.AlertDialogBuilder(activity)
                                    .setCancelable()
                                    .setPositiveButton(R.string.dialog_Ok, null)
                                    .setMessage(R.string.preset_no_favorite_looks_message).show();
                        }
                    }
                }, new LiveCategoryCtrl.BottomTabsHolder.FavoriteChecker() {
            @Override
            public void hasFavorite(Consumer<? super Boolean> onResult, Consumer<? super Throwable> onError) {
                LiveCategoryCtrl.subscribePanelData(onResult, onError);
            }
        });
        // Looked up on the activity rather than the menu. It may be null, and selectPosition
        // checks before fading it.
        panelContainer = activity.findViewById(R.id.cameraPanelContainer);

        // Consultation mode takes precedence over video consultation. When neither is on, the
        // plain TabCategory strip is used.
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            setupLiveCategoryAdapter(activity, liveCategories);
            bindRecyclerView(categoryMenu);
            if (CameraCtrl.isShopIntent(activity.getIntent())) {
                setCategoryVisibility(View.INVISIBLE);
                tabBar.setMenuVisibility(View.GONE);
                // A shop intent with a single category selects it directly through the adapter,
                // without going through selectPosition or notifying the listener.
                if (liveCategories.size() == 1) {
                    categoryAdapter.selectItem(0);
                }
            } else {
                setCategoryVisibility(View.VISIBLE);
                tabBar.setMenuVisibility(View.GONE);
            }
        } else if (VideoConsultationUtility.isEnabled()) {
            // The session is taken from the host only if the host is a MessageService. Teach mode
            // on that session marks this side as the advisor.
            consultationSession = (panelHost instanceof MessageService) ? (MessageService) panelHost : MessageService.NOP;
            isVideoConsultation = consultationSession.isInTeachMode();
            setupLiveCategoryAdapter(activity, liveCategories);
            bindRecyclerView(categoryMenu);
            setCategoryVisibility(View.VISIBLE);
            tabBar.setMenuVisibility(View.GONE);
            // Called after the adapter and the RecyclerView exist, because each downloaded
            // category scrolls the adapter.
            subscribeDownloadedCategories();
        } else {
            initTabsAndAdapter(activity, categoryMenu);
        }

        // Maps the intent's mode, subType and SKU guid to a category. For example, SkuType for
        // lipstick gives LIP_COLOR, whose tab is MAKEUP.
        LiveCategory firstLiveCategory =
                LiveCategoryCtrl.LiveCategory.fromIntent(mode, activity.getIntent(), IntentExtras.getIntentStringOrDefault(activity, "subType", ""), skuGuid);
        if (categoryAdapter != null) {
            // Only tab-strip items carry a tabCategory other than NONE. So this preselects only in
            // the plain camera setup. With a live-category list the index is -1, and
            // selectPosition returns at once.
            int indexTabCategory = categoryAdapter.indexOfTabCategory(firstLiveCategory.getTabCategory());
            selectPosition(indexTabCategory, false);
        }
    }

    /**
     * checkBox is true for user taps (logged as FEATURE_CLICK) and false for programmatic
     * selection (FEATURE_SLIP). The listener callbacks fire only for a position that differs from
     * selectedPosition.
     */
    private void selectPosition(final int newPosition, final boolean checkBox) {
        // Negative indexes come from failed indexOf lookups and are ignored. So are calls made
        // before the adapter and the RecyclerView exist.
        if (newPosition < 0 || categoryRecyclerView == null || categoryAdapter == null) {
            return;
        }
        // An item with both categories NONE has nothing to select.
        if (categoryAdapter.getItem(newPosition).liveCategory == LiveCategory.NONE
                && categoryAdapter.getItem(newPosition).tabCategory == TabCategory.NONE) {
            return;
        }
        // On the advisor side, a category whose assets have not reached the downloaded set cannot
        // be opened yet. A wait message is shown through the session.
        if (VideoConsultationUtility.isEnabled() && isVideoConsultation
            && !VideoConsultationUtility.getInstance().getDownloadedCategories().contains(categoryAdapter.getItem(newPosition).liveCategory)) {
            consultationSession.getConsultationSession().showMessage(R.string.more_downloading_wait);
            return;
        }
        // When the customer's device does not support every feature, the advisor is blocked from
        // categories whose feature type that device lacks.
        if (VideoConsultationUtility.isEnabled() && !VideoConsultationUtility.getInstance().isAllFeaturesSupported()
                && isVideoConsultation && !VideoConsultationUtility.getInstance().isFeatureSupported(categoryAdapter.getItem(newPosition).liveCategory.getFeatureType())) {
            new AlertDialog.AlertDialogBuilder(categoryAdapter.getActivity())
                    .setCancelable()
                    .setMessage(R.string.the_feature_not_support_in_user_side)
                    .setPositiveButton(R.string.dialog_Ok, null)
                    .show();
            return;
        }
        // A repeated tap does not fire the listener again. With video consultation on, the advisor
        // side fades the panel back in if it is fully transparent, and the customer side
        // re-scrolls to the item. The adapter mark is restored if it was cleared.
        if (newPosition == selectedPosition) {
            if (VideoConsultationUtility.isEnabled()) {
                if (isVideoConsultation) {
                    if (panelContainer != null && panelContainer.getAlpha() <= 0) {
                        panelContainer.clearAnimation();
                        ViewAnimationUtils.fadeIn(panelContainer);
                    }
                } else {
                    RecyclerViewHelper.scrollToPositionWithRetry(categoryRecyclerView, newPosition);
                }
            }
            if (categoryAdapter.getSelectedPosition() < 0) {
                categoryAdapter.selectItem(newPosition);
            }
            return;
        }
        categoryAdapter.selectItem(newPosition);
        // The panel is made transparent before the listener swaps it and faded in afterwards, so
        // the new panel appears only through the fade.
        if (VideoConsultationUtility.isEnabled()) {
            if (panelContainer != null) {
                panelContainer.clearAnimation();
                panelContainer.setAlpha(0);
            }
        }
        RecyclerViewHelper.scrollToPositionWithRetry(categoryRecyclerView, newPosition);
        final LiveCategoryCtrl.LiveCategory liveCategory = categoryAdapter.getItem(newPosition).liveCategory;
        // Events are logged only in consultation mode. This step calls panelHost.get() twice and
        // expects the host to still exist.
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            YMKLiveCamEvent.logCategoryEvent(liveCategory.eventName);
            new YMKLiveCamEvent(checkBox ? YMKLiveCamEvent.Operation.FEATURE_CLICK : YMKLiveCamEvent.Operation.FEATURE_SLIP, panelHost.get().getMode(), panelHost.get().getTabCategory()).send();
            YMKLiveCamEvent.markLogged(true);
        }
        final TabCategory tabCategory = categoryAdapter.getItem(newPosition).tabCategory;
        if (categoryListener != null) {
            // Live items have tabCategory NONE and tab items have liveCategory NONE. An item with
            // both NONE returned earlier, so exactly one of these two callbacks fires.
            if (liveCategory != LiveCategory.NONE) {
                categoryListener.onLiveCategorySelected(liveCategory);
            }
            if (tabCategory != TabCategory.NONE) {
                categoryListener.onTabCategorySelected(tabCategory);
            }
        }
        // Updated only after the listener runs, so during the callbacks selectedPosition still
        // holds the previous index.
        selectedPosition = newPosition;

        if (VideoConsultationUtility.isEnabled()) {
            if (panelContainer != null) {
                Animation animation = ViewAnimationUtils.createFadeInAnimation();
                // A view Animation does not change the view's alpha property, which is still 0
                // from above. Without this listener the panel would go transparent again once the
                // fade ends.
                animation.setAnimationListener(new ViewAnimationUtils.AnimationEndListener() {
                    @Override
                    public void onAnimationEnd(final Animation animation) {
                        panelContainer.setAlpha(1);
                    }
                });
                panelContainer.startAnimation(animation);
            }
        }
    }

    /**
     * The accessibility adapter is used when ConsultationModeUnit reports accessibility mode. Both
     * adapters accept the same CategoryItem list shape.
     */
    private void setupLiveCategoryAdapter(Activity activity, List<LiveCategory> liveCategories) {
        categoryAdapter = AdapterFactory.createCategoryAdapter(activity, liveCategories, ConsultationModeUnit.isAccessibilityEnabled());
        categoryAdapter.setTriggerListener(new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {
                // While the customer side is sending in a session, taps are refused with a hint to
                // ask the advisor. The advisor side is never blocked here.
                if (consultationSession.isSending() && !isVideoConsultation) {
                    if (consultationSession.getConsultationSession() != null) {
                        consultationSession.getConsultationSession().showMessage(R.string.ask_your_beauty_advisor_for_help);
                    }
                } else {
                    selectPosition(holder.getPosition(), true);
                }
                // Returning true in every branch, including the refused one, tells the adapter
                // that the trigger was handled.
                return true;
            }
        });
    }

    /**
     * The activity must be a BaseFragmentActivity, because a tap casts it to register
     * subscriptions. Any other activity throws ClassCastException on the first tap.
     */
    private void setupTabCategoryAdapter(Activity activity, final List<TabCategory> tabCategories) {
        categoryAdapter = AdapterFactory.createTabCategoryAdapter(activity, tabCategories);
        categoryAdapter.setTriggerListener(new BaseRecyclerAdapter.TriggerListener() {
            @Override
            public boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {
                // Marked on every tab tap, including taps that end in a dialog rather than a
                // selection.
                YMKLiveCamEvent.markTabLogged(true);
                final TabCategory tabCategory = categoryAdapter.getItem(holder.getPosition()).tabCategory;
                final DisposableRegistry activityForInteractions = (BaseFragmentActivity) activity;
                switch (tabCategory) {
                    // The favourites tab is selected only after an asynchronous check finds at
                    // least one favourite look. The subscription is registered with the activity's
                    // DisposableRegistry.
                    case FAVORITE_LOOKS:
                        activityForInteractions.addDisposable(
                                PanelDataCenter.hasFavoriteLooks()
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(
                                                (Consumer<Boolean>) hasFavorite -> handleFavoriteResult(holder, hasFavorite),
                                                (Consumer<Throwable>) error -> handleFavoriteError(error)));
                        break;
                    case PREMIUM:
                        // Without a purchase the premium tab opens at once. With a purchase it
                        // opens only when at least one premium collection exists.
                        if (!IAPInfo.getInstance().isPurchased()) {
                            selectPosition(holder.getPosition(), true);
                            PreferenceHelper.setPremiumTipShown(true);
                        } else {
                            // The two collection queries run together, and their results are
                            // concatenated into one list before the check.
                            activityForInteractions.addDisposable(
                                    Single.zip(
                                            IapCollectionHelper.getCollections(),
                                            IapCollectionHelper.getCollectionGuids(Arrays.asList(PanelDataCenter.SupportMode.ALL, PanelDataCenter.SupportMode.LIVE)),
                                            (collection, collection2) -> mergeCollections(collection, collection2))
                                            .observeOn(AndroidSchedulers.mainThread())
                                            .subscribe(
                                                    (Consumer<List>) collections -> handlePremiumResult(holder, collections),
                                                    (Consumer<Throwable>) error -> handlePremiumError(error)));
                        }
                        break;
                    default:
                        selectPosition(holder.getPosition(), true);
                        break;
                }
                return true;
            }

            // Called on the main thread. A true result selects the tapped position, and false
            // shows the no-favourites dialog.
            private void handleFavoriteResult(final BaseRecyclerAdapter.BaseViewHolder holder, final Boolean hasFavorite) throws Exception {
                if (hasFavorite) {
                    selectPosition(holder.getPosition(), true);
                } else {
                    showNoFavoritesDialog();
                }
            }

            private void handleFavoriteError(final Throwable error) throws Exception {
                Log.e(TAG, "mTabFavoriteLooks onClick error: ", error);
                showNoFavoritesDialog();
            }

            // Guava's ImmutableList builder keeps list1's items first and throws
            // NullPointerException on null elements, which would reach handlePremiumError.
            private List mergeCollections(final Collection list1, final Collection list2) throws Exception {
                return ImmutableList.builder().addAll(list1).addAll(list2).build();
            }

            private void handlePremiumResult(final BaseRecyclerAdapter.BaseViewHolder holder, final List iapCollections) throws Exception {
                // Nothing happens if PREMIUM is already the selected tab when the result arrives.
                // Otherwise, no collections leads to the download dialog, and any collections
                // selects the tab and records the premium tip as shown.
                if (categoryAdapter.getSelectedItem().tabCategory != TabCategory.PREMIUM) {
                    if (CollectionUtils.isEmpty(iapCollections)) {
                        showPremiumDownloadDialog();
                    } else {
                        selectPosition(holder.getPosition(), true);
                        PreferenceHelper.setPremiumTipShown(true);
                    }
                }
            }

            // A failed lookup is logged and handled like an empty result, with the download
            // dialog.
            private void handlePremiumError(final Throwable error) throws Exception {
                Log.e(TAG, "premium tab onClick error: ", error);
                showPremiumDownloadDialog();
            }

            private void showNoFavoritesDialog() {
                if (PermissionChecker.forActivity(activity).pass()) {
                    new AlertDialog.AlertDialogBuilder(activity)
                            .setCancelable()
                            .setPositiveButton(R.string.dialog_Ok, null)
                            .setMessage(R.string.preset_no_favorite_looks_message).show();
                }
            }

            // The positive button opens the web store, and the negative button only dismisses.
            // Like the favourites dialog, it is shown only when the permission check passes.
            private void showPremiumDownloadDialog() {
                if (PermissionChecker.forActivity(activity).pass()) {
                    new AlertDialog.AlertDialogBuilder(activity)
                            .setCancelable()
                            .setPositiveButton(R.string.common_download, (dialog, which) -> openDownloadPage(activity, dialog, which))
                            .setNegativeButton(R.string.location_promotion_setting_negative_text, null)
                            .setMessage(R.string.no_makeup_collections_in_premium_message).show();
                }
            }

            // dialog and which are ignored. The store URL is built without a collection argument,
            // and the source is tagged "Live".
            private void openDownloadPage(final Activity activity, final DialogInterface dialog, final int which) {
                ActivityHelper.openWebStore(activity, IAPWebStoreHelper.buildStoreUrl((String) null), "Live");
            }
        });
    }


    /**
     * Moves accessibility focus to the selected row. The holder is null when that row is not
     * currently laid out, and then nothing is sent.
     */
    public void sendAccessibilityFocus() {
        if (categoryRecyclerView != null && categoryAdapter != null) {
            final int selectedPosition = categoryAdapter.getSelectedPosition();
            final RecyclerView.ViewHolder holder = categoryRecyclerView.findViewHolderForAdapterPosition(selectedPosition);
            if (holder != null && holder.itemView != null) {
                holder.itemView.sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_FOCUSED);
            }
        }
    }

    /**
     * Must run after an adapter setup method, because it attaches whatever categoryAdapter holds
     * at that moment.
     */
    private void bindRecyclerView(final View categoryMenu) {
        categoryRecyclerView = (RecyclerView) categoryMenu.findViewById(R.id.categoryRecyclerView);
        if (categoryRecyclerView != null) {
            categoryRecyclerView.setAdapter(categoryAdapter);
        }
    }

    /**
     * Does nothing until both the adapter and the RecyclerView exist, so calls made early in
     * construction are dropped.
     */
    public void setCategoryVisibility(int visibility) {
        if (categoryRecyclerView == null || categoryAdapter == null) {
            return;
        }
        categoryRecyclerView.setVisibility(visibility);
    }

    /**
     * The result is delivered on the main thread. The returned subscription is not kept, so it
     * runs until the query finishes.
     */
    private static void subscribePanelData(final Consumer<? super Boolean> dataConsumer, final Consumer<? super Throwable> errorConsumer) {
        PanelDataCenter.hasFavoriteLooks()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(dataConsumer, errorConsumer);
    }


    /**
     * Rebuilds the tab list from scratch, so it can be called again. PREMIUM is added when the
     * panel is not shown or the user has purchased, and only outside the China store. For example,
     * with isPanelShown true and no purchase there are five tabs.
     */
    public void initTabsAndAdapter(final Activity activity, final View categoryMenu) {
        tabCategories.clear();
        tabCategories.add(TabCategory.EFFECTS);
        tabCategories.add(TabCategory.HAIR);
        tabCategories.add(TabCategory.FAVORITE_LOOKS);
        tabCategories.add(TabCategory.LOOKS);
        tabCategories.add(TabCategory.MAKEUP);
        if (!isPanelShown || IAPInfo.getInstance().isPurchased()) {
            if (!StoreProvider.CURRENT.isChina()) {
                tabCategories.add(TabCategory.PREMIUM);
            }
        }
        // The adapter is replaced and rebound, and the tab bar is hidden, matching the
        // constructor's other setups.
        setupTabCategoryAdapter(activity, tabCategories);
        bindRecyclerView(categoryMenu);
        setCategoryVisibility(View.VISIBLE);
        tabBar.setMenuVisibility(View.GONE);
    }

    /**
     * True unless mascara SKUs are ready while eyelash SKUs are not. Outside consultation mode
     * both checks are false, so it returns true.
     */
    private static boolean shouldShowEyelashes() {
        return !isSkuReadyForMode(BeautyMode.EYE_LASHES, ItemSubType.MASCARA) ||
                isSkuReadyForMode(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES);
    }

    /**
     * On the plain tab strip, only the target's tab is selected, and only when it differs from the
     * current tab. With either consultation strip, the exact item is selected. The target is saved
     * as the last category either way.
     */
    public void selectLiveCategory(final LiveCategoryCtrl.LiveCategory targetCategory) {
        if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() && !VideoConsultationUtility.isEnabled()) {
            final int position = categoryAdapter.getSelectedPosition();
            final TabCategory currentCategory = position > 0 ? categoryAdapter.getItem(position).tabCategory : TabCategory.NONE;
            if (targetCategory.getTabCategory() != currentCategory) {
                final int indexTabCategory = categoryAdapter.indexOfTabCategory(targetCategory.getTabCategory());
                selectPosition(indexTabCategory, false);
            }
        } else {
            selectPosition(categoryAdapter.indexOfLiveCategory(targetCategory), false);
        }
        PreferenceHelper.saveLastCategory(targetCategory);
    }

    /**
     * Only the advisor side listens. The EnumSet lives only in this closure and records which
     * categories have already been handled. The subscription is not stored.
     */
    private void subscribeDownloadedCategories() {
        final Collection<LiveCategory> downloadedLiveCategories = EnumSet.noneOf(LiveCategory.class);
        if (isVideoConsultation) {
            final LiveCategoryCtrl self = this;
            VideoConsultationUtility.getInstance().categoryObservable.observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .subscribe((Consumer<LiveCategory>) category -> self.addDownloadedCategory(downloadedLiveCategories, category),
                            RxUtils.ON_ERROR);
        }
    }

    /**
     * For each category, the first arrival scrolls the strip to its item. Later arrivals,
     * categories missing from the list, and arrivals before the views exist only log.
     */
    private void addDownloadedCategory(final Collection<LiveCategory> downloadedLiveCategories, final LiveCategory category) throws Exception {
        if (categoryAdapter == null || categoryRecyclerView == null) {
            Log.d(TAG, "categoryAdapter == null || categoryRecyclerView == null");
            return;
        }

        int position = categoryAdapter.indexOfLiveCategory(category);
        if (position < 0 || categoryAdapter.getItem(position).liveCategory == LiveCategory.NONE) {
            Log.d(TAG, "position < 0 || (categoryAdapter.getItem(position).category == LiveCategory.NONE)");
            return;
        } else if (downloadedLiveCategories.contains(category)) {
            Log.d(TAG, "This category is already added");
            return;
        }

        downloadedLiveCategories.add(category);
        Log.d(TAG, "This category " + category + " add into downloadedLiveCategories");
        categoryAdapter.scrollToItem(position);
    }

    /**
     * Ignored when the tab is not in the adapter, because selectPosition rejects -1.
     */
    public void selectTabCategory(final LiveCategoryCtrl.TabCategory targetCategory) {
        if (categoryAdapter != null) {
            int position = categoryAdapter.indexOfTabCategory(targetCategory);
            selectPosition(position, false);
        }
    }

    /**
     * Tries the tab index and then the live index. Because items carry only one of the two, at
     * most one lookup finds a row, and the -1 from the other is ignored. The category is saved
     * even when no adapter exists.
     */
    public void onCategoryChanged(final LiveCategoryCtrl.LiveCategory currentCategory) {
        if (categoryAdapter != null) {
            int position = categoryAdapter.indexOfTabCategory(currentCategory.getTabCategory());
            selectPosition(position, false);
            position = categoryAdapter.indexOfLiveCategory(currentCategory);
            selectPosition(position, false);
        }
        PreferenceHelper.saveLastCategory(currentCategory);
    }

    public List<LiveCategoryCtrl.LiveCategory> getLiveCategories() {
        return liveCategories;
    }

    public List<LiveCategoryCtrl.TabCategory> getTabCategories() {
        return tabCategories;
    }

    /**
     * A null or empty list is ignored. Otherwise the list is copied into a new LinkedList and the
     * adapter items are rebuilt as live-category items. selectedPosition is left as it was, so the
     * index chosen before still counts as selected.
     */
    public void updateLiveCategories(List<LiveCategoryCtrl.LiveCategory> categories) {
        if (CollectionUtils.isEmpty((Collection)categories)) {
            return;
        }
        this.liveCategories = new LinkedList<>();
        this.liveCategories.addAll(categories);
        if (this.categoryAdapter != null) {
            this.categoryAdapter.replaceItems(LiveCategoryCtrl.CategoryAdapter.toLiveCategoryItems(categories));
            this.categoryAdapter.notifyDataChanged();
        }
    }

    public void updateCategoryVisibility(int state) {
        // States 1 and 3 hide the category list
        setCategoryVisibility(state == 1 || state == 3 ? View.GONE : View.VISIBLE);
    }

    /**
     * Filtering applies only in consultation mode, when hiding is switched on or the hidden set is
     * non-empty.
     */
    private boolean shouldFilterConsultationCategories() {
        return QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()
                && (ConsultationModeUnit.getInstance().isHideCategoriesEnabled()
                || !CollectionUtils.isEmpty((Collection) ConsultationModeUnit.getInstance().getHiddenCategories()));
    }

    /**
     * True only in consultation mode with at least one SKU for the feature and the given sub
     * types. Called with no sub types, the varargs array is empty. Outside consultation mode it is
     * false whatever SKUs exist.
     */
    private static boolean isSkuReadyForMode(BeautyMode mode, ItemSubType... itemSubTypes) {
        final boolean consultationEnabled = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode();
        boolean hasReadySku = !SkuManager2.getInstance().findSkus(mode.getFeatureType().toString(), itemSubTypes).isEmpty();
        ConsultationModeUnit.log("LiveCategoryCtrl", "Consultation enabled " + consultationEnabled + " hasReadySku " + hasReadySku + " for BeautyMode " + mode + " and for ItemSubType " + Lists.newArrayList(itemSubTypes));
        return consultationEnabled && hasReadySku;
    }

    /**
     * True only in consultation mode when no SKU matches. Outside consultation mode both this and
     * isSkuReadyForMode are false, so getPanel falls through to its last branch for each category.
     */
    private static boolean isNoSkuForMode(BeautyMode mode, ItemSubType... itemSubTypes) {
        final boolean consultationEnabled = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode();
        boolean hasNoSkuVendor = SkuManager2.getInstance().findSkus(mode.getFeatureType().toString(), itemSubTypes).isEmpty();
        return consultationEnabled && hasNoSkuVendor;
    }

    /**
     * Like isNoSkuForMode, but counts only SKUs that pass the supported modes, the whitelist and
     * the non-deleted setting.
     */
    private static boolean isOldSchoolPanel(BeautyMode mode, Set<SupportedMode> supportedModes, ItemSubType... itemSubTypes) {
        final boolean consultationEnabled = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode();
        boolean hasNoSkuVendor = SkuManager2.getInstance().filterSkus(new SkuFilterSetting.SkuFilterSettingBuilder()
                .setType(mode.getFeatureType().toString())
                .setSubTypes(Arrays.asList(itemSubTypes))
                .setSkuSupportedMode(supportedModes)
                .setWhiteList(SkuController.skuWhiteListIds())
                .setIncludeNonDeletedSkus(SkuController.shouldShowNonDeleted())
                .setUseOnlyWhiteListSkus(SkuController.isSkuWhiteListEnabled())
                .build()).isEmpty();
        ConsultationModeUnit.log("LiveCategoryCtrl", "[isShowOldSchoolPanel] SkuUnit.getSkuWhiteList() " + SkuController.skuWhiteListIds() + " SkuUnit.isNeedShowNonDeletedSku() " + SkuController.shouldShowNonDeleted());
        ConsultationModeUnit.log("LiveCategoryCtrl", "[isShowOldSchoolPanel] Consultation enabled " + consultationEnabled + " hasNoSkuVendor " + hasNoSkuVendor + " for BeautyMode " + mode + " and for ItemSubType " + Lists.newArrayList(itemSubTypes) + " and for supportedModes " + supportedModes);
        return consultationEnabled && hasNoSkuVendor;
    }

    /**
     * The one-brand check with the default supported modes.
     */
    private static boolean isOneBrandConsultation(BeautyMode mode, ItemSubType... itemSubTypes) {
        return isOneBrandConsultationUI(mode, SupportedMode.DEFAULT_MODES, itemSubTypes);
    }

    /**
     * True in consultation mode when exactly one vendor remains after filtering and the brand wall
     * is not forced. For example, two vendors, or one vendor with the brand wall forced on, gives
     * false.
     */
    private static boolean isOneBrandConsultationUI(BeautyMode mode, Set<SupportedMode> supportedModes, ItemSubType... itemSubTypes) {
        final boolean consultationEnabled = QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode();
        boolean hasOnlyOneSkuVendor = SkuManager2.getInstance().filterVendors(new SkuFilterSetting.SkuFilterSettingBuilder()
                .setType(mode.getFeatureType().toString())
                .setSubTypes(Arrays.asList(itemSubTypes))
                .setSkuSupportedMode(supportedModes)
                .setWhiteList(SkuController.skuWhiteListIds())
                .setIncludeNonDeletedSkus(SkuController.shouldShowNonDeleted())
                .setUseOnlyWhiteListSkus(SkuController.isSkuWhiteListEnabled())
                .build()).size() == 1;
        boolean isAlwaysShowBrandWall = ConsultationModeUnit.isAlwaysShowBrandWall();

        ConsultationModeUnit.log("LiveCategoryCtrl", "[isShowOneBrandConsultationUI] SkuUnit.getSkuWhiteList() " + SkuController.skuWhiteListIds() + " SkuUnit.isNeedShowNonDeletedSku() " + SkuController.shouldShowNonDeleted());
        ConsultationModeUnit.log("LiveCategoryCtrl", "[isShowOneBrandConsultationUI] Consultation enabled " + consultationEnabled + " hasOnlyOneSkuVendor " + hasOnlyOneSkuVendor + " isAlwaysShowBrandWall " + isAlwaysShowBrandWall + " for BeautyMode " + mode + " and for ItemSubType " + Lists.newArrayList(itemSubTypes) + " and for supportedModes " + supportedModes);
        return consultationEnabled && hasOnlyOneSkuVendor && !isAlwaysShowBrandWall;
    }

    /**
     * Created and attached once. Its video mode follows isPanelShown at creation time, and
     * onResumeCategories, onPauseCategories and setPanelEnabled update it later.
     */
    public LiveMakeupMenuPanel getDefaultPanel() {
        if (defaultPanel == null) {
            defaultPanel = new LiveMakeupMenuPanel();
            defaultPanel.attach(panelHost.get());
            defaultPanel.setVideoMode(isPanelShown);
        }
        return defaultPanel;
    }

    /** Same as getDefaultPanel: the menu panel that lists the makeup categories. */
    public LiveMakeupMenuPanel getMenuPanel() {
        return getDefaultPanel();
    }

    /** Same as getCameraPanels. */
    public Set<? extends PanelCallbacks> getPanels() {
        return getCameraPanels();
    }

    /** Same as getPanel: the panel for the category, created or taken from the cache. */
    public LiveMakeupPanel createPanel(final LiveCategoryCtrl.LiveCategory category, boolean isLookPanel) {
        return getPanel(category, isLookPanel);
    }

    /** Same as updateLiveCategories. */
    public void setLiveCategories(List<LiveCategoryCtrl.LiveCategory> categories) {
        updateLiveCategories(categories);
    }

    /**
     * Keeps the video consultation mode (from ConsultationModeUnit) and redraws the categories,
     * whose items depend on the consultation state.
     */
    public void setConsultationMode(int consultationMode) {
        this.consultationMode = consultationMode;
        if (categoryAdapter != null) {
            categoryAdapter.notifyItemsChanged();
        }
    }

    public int getConsultationMode() {
        return consultationMode;
    }

    public void setCategorySelectionListener(final LiveCategoryCtrl.CategoryListener categorySelectionListener) {
        categoryListener = categorySelectionListener;
    }

    /**
     * Only the consultation looks panel, the standard looks panel and the effects panel are
     * reported, and only those already created. The other cached panels are not included.
     */
    public Set<? extends PanelCallbacks> getCameraPanels() {
        return FluentIterable.of(looksPanel, standardLooksPanel, effectsPanel).filter(Predicates.notNull()).toSet();
    }

    /**
     * Cached categories return their stored panel from inside the switch. All others build a new
     * panel and fall to the shared attach at the end. For example, LIP_COLOR outside consultation
     * and AI modes gives a new CameraLipstickPanel on every call.
     */
    public LiveMakeupPanel getPanel(final LiveCategoryCtrl.LiveCategory category, boolean isLookPanel) {
        LiveMakeupPanel liveMakeupPanel = null;
        switch (category) {
            // With foundation SKUs in consultation mode, a non-compare session gets one of the two
            // consultation panels. Compare mode with shade data and a single brand gets the shade
            // finder. Any other case falls through to the no-SKU or default foundation panel.
            case FOUNDATION:
                if (isSkuReadyForMode(BeautyMode.SKIN_TONER)) {
                    final boolean isOneBrandConsultation = isOneBrandConsultation(BeautyMode.SKIN_TONER);
                    if (!ConsultationModeUnit.isCompareMode()) {
                        liveMakeupPanel = isOneBrandConsultation ? new SkinTonerConsultationPanel() : new SkinTonerConsultationPanel2();
                        break;
                    } else if (isFoundationConsultation() && isOneBrandConsultation) {
                        liveMakeupPanel = new OneBrandShadeFinderPanel();
                        break;
                    }
                }
                if (isNoSkuForMode(BeautyMode.SKIN_TONER)) {
                    liveMakeupPanel = new LiveFoundationPanel();
                } else {
                    liveMakeupPanel = new SkinTonerPanel();
                }
                break;
            // The contour consultation UI is used when SKUs are ready and some pass the
            // feature-mode filter. It is the one-brand or multi-brand variant depending on the
            // contour and highlight-contour vendors.
            case CONTOUR:
                if (isSkuReadyForMode(BeautyMode.FACE_CONTOUR) && !isOldSchoolPanel(BeautyMode.FACE_CONTOUR, SupportedMode.FEATURE_MODES)) {
                    liveMakeupPanel = (isOneBrandConsultationUI(
                            BeautyMode.FACE_CONTOUR,
                            SupportedMode.FEATURE_MODES,
                            ItemSubType.CONTOUR,
                            ItemSubType.HIGHLIGHT_CONTOUR)) ? new ContourConsultationPanel() : new ContourPanel();
                } else if (isOldSchoolPanel(BeautyMode.FACE_CONTOUR, SupportedMode.FEATURE_MODES)) {
                    liveMakeupPanel = new ContourEffectPanel();
                } else {
                    liveMakeupPanel = new CameraFaceContourPanel();
                }
                break;
            // Follows the same rules as CONTOUR, but checks highlight sub types for the one-brand
            // choice.
            case HIGHLIGHT:
                if (isSkuReadyForMode(BeautyMode.FACE_CONTOUR) && !isOldSchoolPanel(BeautyMode.FACE_CONTOUR, SupportedMode.FEATURE_MODES)) {
                    liveMakeupPanel = (isOneBrandConsultationUI(
                            BeautyMode.FACE_CONTOUR,
                            SupportedMode.FEATURE_MODES,
                            ItemSubType.HIGHLIGHT,
                            ItemSubType.HIGHLIGHT_CONTOUR)) ? new HighlightConsultationPanel() : new HighlightConsultationPanel2();
                } else if (isOldSchoolPanel(BeautyMode.FACE_CONTOUR, SupportedMode.FEATURE_MODES)) {
                    liveMakeupPanel = new HighlightEffectPanel();
                } else {
                    liveMakeupPanel = new HighlightPanel();
                }
                break;
            // A panel exists only in AI recommendation mode. Otherwise the variable stays null and
            // the requireNonNull below throws, so callers must not request ALL outside that mode.
            case ALL:
                if (isConsultationMode) {
                    liveMakeupPanel = new AiProductPanel();
                }
                break;
            // AI mode takes precedence over the SKU checks, as it does for lip colour and eye
            // shadow.
            case BLUSH:
                if (isConsultationMode) {
                    liveMakeupPanel = new BlushPanel();
                } else if (isSkuReadyForMode(BeautyMode.BLUSH)) {
                    liveMakeupPanel = isOneBrandConsultation(BeautyMode.BLUSH)
                            ? new BlushConsultationPanel()
                            : new MultiBrandBlushPanel();
                } else if (isNoSkuForMode(BeautyMode.BLUSH)) {
                    liveMakeupPanel = new LiveBlushPanel();
                } else {
                    liveMakeupPanel = new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.BlushPanel();
                }
                break;
            // Eyelash SKUs are checked before mascara SKUs. Either one leads to the same pair of
            // panels, chosen by the vendor count of the matching sub type.
            case EYELASHES:
                if (isSkuReadyForMode(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES)) {
                    liveMakeupPanel = isOneBrandConsultation(BeautyMode.EYE_LASHES, ItemSubType.EYELASHES)
                            ? new EyelashesPanel()
                            : new EyelashesPanel2();
                } else if (isSkuReadyForMode(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)) {
                    liveMakeupPanel = isOneBrandConsultation(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)
                            ? new EyelashesPanel()
                            : new EyelashesPanel2();
                } else if (isNoSkuForMode(BeautyMode.EYE_LASHES)) {
                    liveMakeupPanel = new LiveEyelashesPanel();
                } else {
                    liveMakeupPanel = new CameraEyelashesPanel();
                }
                break;
            // No readiness check applies here. The constructor adds MASCARA only when mascara SKUs
            // are ready.
            case MASCARA:
                liveMakeupPanel = isOneBrandConsultation(BeautyMode.EYE_LASHES, ItemSubType.MASCARA)
                        ? new MascaraPanel()
                        : new MascaraPanel2();
                break;
            case EYE_LINER:
                if (isSkuReadyForMode(BeautyMode.EYE_LINES)) {
                    liveMakeupPanel = isOneBrandConsultation(BeautyMode.EYE_LINES)
                            ? new EyelinerPanel()
                            : new EyelinerPanel2();
                } else if (isNoSkuForMode(BeautyMode.EYE_LINES)) {
                    liveMakeupPanel = new LiveEyelinerPanel();
                } else {
                    liveMakeupPanel = new EyeLinesPanel();
                }
                break;
            // Without ready SKUs, or when none pass the feature-mode filter, the no-SKU check
            // decides between the live panel and the default eyebrow panel. Otherwise the vendor
            // count decides.
            case EYE_BROW:
                if (!isSkuReadyForMode(BeautyMode.EYE_BROW) || isOldSchoolPanel(BeautyMode.EYE_BROW, SupportedMode.FEATURE_MODES)) {
                    if (isOldSchoolPanel(BeautyMode.EYE_BROW, SupportedMode.FEATURE_MODES)) {
                        liveMakeupPanel = new LiveEyebrowPanel();
                    } else {
                        liveMakeupPanel = new perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.EyebrowPanel();
                    }
                } else if (isOneBrandConsultationUI(BeautyMode.EYE_BROW, SupportedMode.FEATURE_MODES)) {
                    liveMakeupPanel = new EyebrowPanel();
                } else {
                    liveMakeupPanel = new MultiBrandEyebrowPanel();
                }
                break;
            // Built once by createEyeShadowPanel and then reused, so its type reflects the SKU
            // state at the first request.
            case EYE_SHADOW:
                if (eyeShadowPanel == null) {
                    eyeShadowPanel = createEyeShadowPanel();
                    eyeShadowPanel.attach(panelHost.get());
                }
                return eyeShadowPanel;
            case EYE_CONTACT:
                if (isSkuReadyForMode(BeautyMode.EYE_CONTACT)) {
                    liveMakeupPanel = (isOneBrandConsultation(BeautyMode.EYE_CONTACT))
                            ? new EyeColorConsultationPanel()
                            : new EyeColorPanel2();
                } else if (isNoSkuForMode(BeautyMode.EYE_CONTACT)) {
                    liveMakeupPanel = new EyeContactEffectPanel();
                } else {
                    liveMakeupPanel = new CameraEyeColorPanel();
                }
                break;
            case LIP_COLOR:
                if (isConsultationMode) {
                    liveMakeupPanel = new LipstickPanel3();
                } else if (isSkuReadyForMode(BeautyMode.LIP_STICK)) {
                    liveMakeupPanel = isOneBrandConsultation(BeautyMode.LIP_STICK)
                            ? new LipstickPanel2()
                            : new LipstickPanel4();
                } else if (isNoSkuForMode(BeautyMode.LIP_STICK)) {
                    liveMakeupPanel = new LipColorEffectPanel();
                } else {
                    liveMakeupPanel = new CameraLipstickPanel();
                }
                break;
            // Follows the same decision shape as EYE_BROW, but with the hair dye mode.
            case HAIR_COLOR:
                if (!isSkuReadyForMode(BeautyMode.HAIR_DYE) || isOldSchoolPanel(BeautyMode.HAIR_DYE, SupportedMode.FEATURE_MODES)) {
                    if (isOldSchoolPanel(BeautyMode.HAIR_DYE, SupportedMode.FEATURE_MODES)) {
                        liveMakeupPanel = new HairDyeEffectPanel();
                    } else {
                        liveMakeupPanel = new CameraHairPanel();
                    }
                } else if (isOneBrandConsultationUI(BeautyMode.HAIR_DYE, SupportedMode.FEATURE_MODES)) {
                    liveMakeupPanel = new HairDyeConsultationPanel();
                } else {
                    liveMakeupPanel = new HairDyeConsultationPanel2();
                }
                break;
            case FAVORITE_LOOKS:
                if (favoritesPanel == null) {
                    favoritesPanel = new FavoriteLookEffectPanel();
                    favoritesPanel.attach(panelHost.get());
                }
                return favoritesPanel;
            case PREMIUM_LOOKS:
                if (premiumLooksPanel == null) {
                    premiumLooksPanel = new PremiumLookEffectPanel();
                    premiumLooksPanel.attach(panelHost.get());
                }
                return premiumLooksPanel;
            // Consultation mode always uses the consultation looks panel. Otherwise isLookPanel
            // picks the paging panel or the standard one, and each is cached separately.
            case LOOKS:
                if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                    if (looksPanel == null) {
                        looksPanel = new ConsultationLooksPanel();
                        looksPanel.attach(panelHost.get());
                    }
                    return looksPanel;
                }
                if (isLookPanel) {
                    if (pagingLooksPanel == null) {
                        pagingLooksPanel = new LookPanelState();
                        pagingLooksPanel.attach(panelHost.get());
                    }
                    return pagingLooksPanel;
                } else {
                    if (standardLooksPanel == null) {
                        standardLooksPanel = new LookEffectPanel();
                        standardLooksPanel.attach(panelHost.get());
                    }
                    return standardLooksPanel;
                }
            // A panel exists only with video consultation enabled, and the advisor side gets its
            // own. Otherwise the case breaks with null, and the requireNonNull below throws.
            case SKINCARE:
                if (VideoConsultationUtility.isEnabled()) {
                    if (isVideoConsultation) {
                        if (skincareBeautyAdvisorPanel == null) {
                            skincareBeautyAdvisorPanel = new SkincareBeautyAdvisorPanel();
                            skincareBeautyAdvisorPanel.attach(panelHost.get());
                        }
                        return skincareBeautyAdvisorPanel;
                    } else {
                        if (skincarePanel == null) {
                            skincarePanel = new SkincarePanel();
                            skincarePanel.attach(panelHost.get());
                        }
                        return skincarePanel;
                    }
                }
                break;
            case EFFECTS:
                if (effectsPanel == null) {
                    effectsPanel = new ColorEffectPanel();
                    effectsPanel.attach(panelHost.get());
                }
                return effectsPanel;
            case HAIR:
                if (hairPanel == null) {
                    Log.d("LiveCategoryCtrl", "create new cameraHairCategoryPanel");
                    hairPanel = new CameraHairCategoryPanel();
                    hairPanel.attach(panelHost.get());
                }
                Log.d("LiveCategoryCtrl", "return cameraHairCategoryPanel");
                return hairPanel;
            // NONE yields the shared menu panel instead of a category panel.
            case NONE:
                return getDefaultPanel();
            default:
                break;
        }
        // Reached only by categories that build a fresh panel. A null here means no branch
        // produced one.
        Objects.requireNonNull(liveMakeupPanel).attach(panelHost.get());
        ConsultationModeUnit.log("LiveCategoryCtrl", "camera panel fragment is " + liveMakeupPanel);
        return liveMakeupPanel;
    }

    /**
     * Runs only once per controller, because getPanel caches the result. The AI mode flag wins,
     * then ready SKUs with the vendor count, then the no-SKU check.
     */
    private static LiveMakeupPanel createEyeShadowPanel() {
        if (isConsultationMode) {
            return new EyeShadowPanel3();
        } else if (isSkuReadyForMode(BeautyMode.EYE_SHADOW)) {
            return isOneBrandConsultation(BeautyMode.EYE_SHADOW)
                    ? new EyeShadowPanel2()
                    : new EyeShadowPanel4();
        } else {
            return isNoSkuForMode(BeautyMode.EYE_SHADOW)
                    ? new EyeShadowEffectPanel()
                    : new CameraEyeShadowPanel();
        }
    }

    /**
     * Null until getPanel has been asked for EYE_SHADOW once.
     */
    public LiveMakeupPanel getEyeShadowPanel() {
        return eyeShadowPanel;
    }


    /**
     * True only in compare mode with shade data available.
     */
    private static boolean isFoundationConsultation() {
        return ConsultationModeUnit.isCompareMode() && ShadeFinderUtils.hasShadeData();
    }

    void showFavoriteRedDot() {
        tabBar.showFavoriteRedDot();
    }

    void hideFavoriteRedDot() {
        tabBar.hideFavoriteRedDot();
    }

    /**
     * Switches to the video look. The static flag changes the view type of items bound later, so
     * requestLayout is called to redraw the rows.
     */
    void onResumeCategories() {
        isPanelShown = true;
        if (defaultPanel != null) {
            defaultPanel.setVideoMode(true);
        }
        tabBar.showVideoMenu();
        if (categoryRecyclerView != null) {
            categoryRecyclerView.requestLayout();
        }
    }

    /**
     * The reverse of onResumeCategories, which restores the photo look.
     */
    void onPauseCategories() {
        isPanelShown = false;
        if (defaultPanel != null) {
            defaultPanel.setVideoMode(false);
        }
        tabBar.showPhotoMenu();
        if (categoryRecyclerView != null) {
            categoryRecyclerView.requestLayout();
        }
    }

    /**
     * Changes only the menu panel's video mode. isPanelShown and the tab bar are left as they are.
     */
    public void setPanelEnabled(final boolean enabled) {
        if (defaultPanel != null) {
            defaultPanel.setVideoMode(enabled);
        }
    }


    /**
     * The accessibility flag is given only for live-category lists. Tab lists always use the plain
     * adapter.
     */
    private static class AdapterFactory {
        static LiveCategoryCtrl.CategoryAdapter createCategoryAdapter(final Activity activity, final List<LiveCategoryCtrl.LiveCategory> liveCategories, boolean isAccessibilityMode) {
            return (isAccessibilityMode) ? new LiveCategoryCtrl.AccessibilityCategoryAdapter(activity, LiveCategoryCtrl.AccessibilityCategoryAdapter.toAccessibilityItems(liveCategories)) : new LiveCategoryCtrl.CategoryAdapter(activity, LiveCategoryCtrl.CategoryAdapter.toLiveCategoryItems(liveCategories));
        }

        static LiveCategoryCtrl.CategoryAdapter createTabCategoryAdapter(final Activity activity, final List<LiveCategoryCtrl.TabCategory> liveCategories) {
            return new LiveCategoryCtrl.CategoryAdapter(activity, LiveCategoryCtrl.CategoryAdapter.toTabCategoryItems(liveCategories));
        }
    }

    /**
     * Wraps the bottom tab bar. Each tab has a photo-style view and a video-style view, and
     * showPhotoMenu or showVideoMenu shows one set and hides the other. Clicks select a tab and
     * report it through TabSelectionListener.
     */
    private static class BottomTabsHolder {
        private final ClickThrottle uiHelper;
        private final View menuView;
        private final View effectsTab;
        private final View hairTab;
        private final View favoritesTab;
        private final View looksTab;
        private final View makeupTab;
        private final TextView effectsText;
        private final TextView hairText;
        private final TintableImageView favoritesImage;
        private final TextView looksText;
        private final TextView makeupText;
        private final View effectsVideoText;
        private final View hairVideoText;
        private final View favoritesVideoImage;
        private final View favoritesRedDot;
        private final View looksVideoText;
        private final View makeupVideoText;
        private final TabSelectionListener listener;
        private final FavoriteChecker favoriteChecker;

        BottomTabsHolder(final ClickThrottle uiHelper, final View menuView, final TabSelectionListener listener, final FavoriteChecker favoriteChecker) {
            this.uiHelper = uiHelper;
            this.menuView = menuView;
            this.effectsTab = menuView.findViewById(R.id.liveCameraMenuBottomTabEffects);
            this.hairTab = menuView.findViewById(R.id.liveCameraMenuBottomTabHair);
            this.favoritesTab = menuView.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooks);
            this.looksTab = menuView.findViewById(R.id.liveCameraMenuBottomTabLooks);
            this.makeupTab = menuView.findViewById(R.id.liveCameraMenuBottomTabMakeup);
            this.effectsText = (TextView) menuView.findViewById(R.id.liveCameraMenuBottomTabEffectsText);
            this.hairText = (TextView) menuView.findViewById(R.id.liveCameraMenuBottomTabHairText);
            this.favoritesImage = (TintableImageView) menuView.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksImage);
            this.looksText = (TextView) menuView.findViewById(R.id.liveCameraMenuBottomTabLooksText);
            this.makeupText = (TextView) menuView.findViewById(R.id.liveCameraMenuBottomTabMakeupText);
            this.effectsVideoText = menuView.findViewById(R.id.liveCameraMenuBottomTabEffectsText_video);
            this.hairVideoText = menuView.findViewById(R.id.liveCameraMenuBottomTabHairText_video);
            this.favoritesVideoImage = menuView.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksImage_video);
            this.favoritesRedDot = menuView.findViewById(R.id.liveCameraMenuBottomTabFavoriteLooksRedDot);
            this.looksVideoText = menuView.findViewById(R.id.liveCameraMenuBottomTabLooksText_video);
            this.makeupVideoText = menuView.findViewById(R.id.liveCameraMenuBottomTabMakeupText_video);
            this.listener = listener;
            this.favoriteChecker = favoriteChecker;

            // The effects tab is hidden in consultation mode. The hair tab shows only above API
            // level 19.
            this.effectsTab.setVisibility(QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? View.GONE : View.VISIBLE);
            this.hairTab.setVisibility(Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT ? View.VISIBLE : View.GONE);
            bindFavoriteRedDot();
            bindTabClicks();
        }

        /**
         * Asks asynchronously. The dot appears only when a favourite exists and the preferences
         * still allow it. Errors are only logged.
         */
        void bindFavoriteRedDot() {
            final BottomTabsHolder self = this;
            favoriteChecker.hasFavorite(hasFavorite -> self.onFavoriteCheckedForRedDot(hasFavorite), error -> onRedDotError(error));
        }

        private void onFavoriteCheckedForRedDot(final Boolean hasFavorite) throws Exception {
            Log.d(TAG, "initFavoriteLooksRedDot hasFavorite: " + hasFavorite);
            if (hasFavorite && PreferenceHelper.shouldShowFavoriteRedDot()) {
                showFavoriteRedDot();
            }
        }

        private static void onRedDotError(final Throwable error) throws Exception {
            Log.e(TAG, "initFavoriteLooksRedDot error: ", error);
        }

        void setMenuVisibility(int visibility) {
            menuView.setVisibility(visibility);
        }

        void showVideoMenu() {
            effectsText.setVisibility(View.GONE);
            hairText.setVisibility(View.GONE);
            favoritesImage.setVisibility(View.GONE);
            looksText.setVisibility(View.GONE);
            makeupText.setVisibility(View.GONE);
            effectsVideoText.setVisibility(View.VISIBLE);
            hairVideoText.setVisibility(View.VISIBLE);
            favoritesVideoImage.setVisibility(View.VISIBLE);
            looksVideoText.setVisibility(View.VISIBLE);
            makeupVideoText.setVisibility(View.VISIBLE);
        }

        void showPhotoMenu() {
            effectsText.setVisibility(View.VISIBLE);
            hairText.setVisibility(View.VISIBLE);
            favoritesImage.setVisibility(View.VISIBLE);
            looksText.setVisibility(View.VISIBLE);
            makeupText.setVisibility(View.VISIBLE);
            effectsVideoText.setVisibility(View.GONE);
            hairVideoText.setVisibility(View.GONE);
            favoritesVideoImage.setVisibility(View.GONE);
            looksVideoText.setVisibility(View.GONE);
            makeupVideoText.setVisibility(View.GONE);
        }

        void showFavoriteRedDot() {
            favoritesRedDot.setVisibility(View.VISIBLE);
        }

        void hideFavoriteRedDot() {
            favoritesRedDot.setVisibility(View.INVISIBLE);
        }

        /**
         * Reads the selected state from whichever variant is visible. If the tab is already
         * selected, it returns without updating anything or notifying the listener. Otherwise it
         * marks the chosen tab in both variants, bolds the text, and clears the favourites red dot
         * and its preferences.
         */
        private void selectTab(final TabCategory category, final boolean animate) {
            boolean isSelected;
            switch (category) {
                case EFFECTS:
                    isSelected = effectsText.getVisibility() == View.VISIBLE ? effectsText.isSelected() : effectsVideoText.isSelected();
                    break;
                case HAIR:
                    isSelected = hairText.getVisibility() == View.VISIBLE ? hairText.isSelected() : hairVideoText.isSelected();
                    break;
                case FAVORITE_LOOKS:
                    isSelected = favoritesImage.getVisibility() == View.VISIBLE ? favoritesImage.isSelected() : favoritesVideoImage.isSelected();
                    break;
                case LOOKS:
                    looksText.getVisibility();
                    isSelected = looksText.isSelected();
                    break;
                case MAKEUP:
                    isSelected = makeupText.getVisibility() == View.VISIBLE ? makeupText.isSelected() : makeupVideoText.isSelected();
                    break;
                default:
                    isSelected = false;
                    break;
            }
            if (isSelected) {
                return;
            }

            effectsText.setSelected(category == TabCategory.EFFECTS);
            effectsText.setTypeface(null, category == TabCategory.EFFECTS ? Typeface.BOLD : Typeface.NORMAL);

            hairText.setSelected(category == TabCategory.HAIR);
            hairText.setTypeface(null, category == TabCategory.HAIR ? Typeface.BOLD : Typeface.NORMAL);

            favoritesImage.setSelected(category == TabCategory.FAVORITE_LOOKS);
            // The favourites image is tinted with the highlight colour while selected. Passing
            // null removes the tint.
            favoritesImage.setColorFilter(category == TabCategory.FAVORITE_LOOKS ? ContextCompat.getColorStateList(ContextHolder.get(), R.color.live_cam_menu_tab_text_highlight) : null);
            if (category == TabCategory.FAVORITE_LOOKS && favoritesRedDot.getVisibility() == View.VISIBLE) {
                hideFavoriteRedDot();
                PreferenceHelper.setFavoriteRedDotVisible(false);
                PreferenceHelper.setFavoriteRedDotPending(false);
            }

            looksText.setSelected(category == TabCategory.LOOKS);
            looksText.setTypeface(null, category == TabCategory.LOOKS ? Typeface.BOLD : Typeface.NORMAL);

            makeupText.setSelected(category == TabCategory.MAKEUP);
            makeupText.setTypeface(null, category == TabCategory.MAKEUP ? Typeface.BOLD : Typeface.NORMAL);

            effectsVideoText.setSelected(category == TabCategory.EFFECTS);
            hairVideoText.setSelected(category == TabCategory.HAIR);
            favoritesVideoImage.setSelected(category == TabCategory.FAVORITE_LOOKS);
            looksVideoText.setSelected(category == TabCategory.LOOKS);
            makeupVideoText.setSelected(category == TabCategory.MAKEUP);

            listener.onTabSelectedWithAnimation(category, animate);
        }

        /**
         * Every tab goes through the shared throttle. The favourites tab first checks
         * asynchronously whether any favourites exist.
         */
        private void bindTabClicks() {
            effectsTab.setOnClickListener(uiHelper.throttle(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    BottomTabsHolder.this.selectTab(TabCategory.EFFECTS, true);
                }
            }));
            hairTab.setOnClickListener(uiHelper.throttle(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    BottomTabsHolder.this.selectTab(TabCategory.HAIR, true);
                }
            }));
            final BottomTabsHolder self = this;
            favoritesTab.setOnClickListener(uiHelper.throttle(v -> self.onFavoriteTabClicked(v)));
            looksTab.setOnClickListener(uiHelper.throttle(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    BottomTabsHolder.this.selectTab(TabCategory.LOOKS, true);
                }
            }));
            makeupTab.setOnClickListener(uiHelper.throttle(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    BottomTabsHolder.this.selectTab(TabCategory.MAKEUP, true);
                }
            }));
        }

        private void onFavoriteTabClicked(final View button) {
            final BottomTabsHolder self = this;
            favoriteChecker.hasFavorite(hasFavorite -> self.onFavoriteChecked(hasFavorite), error -> self.onFavoriteError(error));
        }

        /**
         * With favourites, the tab is selected. Without them, onTabSelected is called so that the
         * owner can show the no-favourites dialog.
         */
        private void onFavoriteChecked(final Boolean hasFavorite) throws Exception {
            Log.d(TAG, "mTabFavoriteLooks onClick hasFavorite: " + hasFavorite);
            if (hasFavorite) {
                selectTab(TabCategory.FAVORITE_LOOKS, true);
            } else {
                listener.onTabSelected(TabCategory.FAVORITE_LOOKS);
            }
        }

        /**
         * Errors are treated like having no favourites.
         */
        private void onFavoriteError(final Throwable error) throws Exception {
            Log.e(TAG, "mTabFavoriteLooks onClick error: ", error);
            listener.onTabSelected(TabCategory.FAVORITE_LOOKS);
        }

        interface TabSelectionListener {
            void onTabSelectedWithAnimation(final TabCategory category, final boolean animate);

            void onTabSelected(final TabCategory category);
        }

        /**
         * Delivers the answer through callbacks, because the lookup is asynchronous.
         */
        interface FavoriteChecker {
            void hasFavorite(final Consumer<? super Boolean> onResult, final Consumer<? super Throwable> onError);
        }
    }

    /**
     * Each item reports a view type that is the ordinal of a ViewType constant. The factory list
     * passed to the constructor is built from values() in declaration order, so ordinal and list
     * position agree.
     */
    private static class CategoryAdapter
            extends ListAdapter<LiveCategoryCtrl.BaseCategoryHolder.CategoryItem, LiveCategoryCtrl.BaseCategoryHolder> {
        /**
         * Builds live-category rows. premiumPresent stays false for these.
         */
        static List<LiveCategoryCtrl.BaseCategoryHolder.CategoryItem> toLiveCategoryItems(final List<LiveCategoryCtrl.LiveCategory> liveCategories) {
            List<LiveCategoryCtrl.BaseCategoryHolder.CategoryItem> liveCategoryItems = new ArrayList();
            for (LiveCategoryCtrl.LiveCategory liveCategory : liveCategories) {
                liveCategoryItems.add(new LiveCategoryCtrl.BaseCategoryHolder.TabItem(liveCategory));
            }
            return liveCategoryItems;
        }

        /**
         * Every row gets the same premiumPresent flag. When PREMIUM is in the list, all rows use
         * the smaller-padding layouts so that the extra tab fits.
         */
        static List<LiveCategoryCtrl.BaseCategoryHolder.CategoryItem> toTabCategoryItems(final List<LiveCategoryCtrl.TabCategory> tabCategories) {
            List<LiveCategoryCtrl.BaseCategoryHolder.CategoryItem> tabCategoryItems = new ArrayList();
            final boolean premiumPresent = tabCategories.contains(LiveCategoryCtrl.TabCategory.PREMIUM);
            for (LiveCategoryCtrl.TabCategory tabCategory : tabCategories) {
                tabCategoryItems.add(new LiveCategoryCtrl.BaseCategoryHolder.TabItem(tabCategory, premiumPresent));
            }
            return tabCategoryItems;
        }

        CategoryAdapter(final Activity activity, final List<LiveCategoryCtrl.BaseCategoryHolder.CategoryItem> liveCategoryItems) {
            this(activity, liveCategoryItems, Arrays.asList(LiveCategoryCtrl.CategoryAdapter.ViewType.values()));
        }

        CategoryAdapter(final Activity activity, final List<LiveCategoryCtrl.BaseCategoryHolder.CategoryItem> liveCategoryItems, final List<? extends BaseRecyclerAdapter.ViewTypeFactory<LiveCategoryCtrl.BaseCategoryHolder>> viewTypeFactoryList) {
            super(activity, viewTypeFactoryList);
            replaceItems(liveCategoryItems);
        }

        @Override
        public int getItemViewType(final int position) {
            return getItem(position).getViewType();
        }

        @Override
        public void onBindViewHolder(final LiveCategoryCtrl.BaseCategoryHolder holder, final int position) {
            super.onBindViewHolder(holder, position);
            holder.bind(getItem(position));
        }

        /**
         * Linear search for the first matching row, returning -1 when none matches. Tab rows have
         * liveCategory NONE, so a live category is never found in the tab strip.
         */
        int indexOfLiveCategory(final LiveCategoryCtrl.LiveCategory category) {
            if (getItemCount() <= 0) {
                return -1;
            }
            for (int i = 0; i < getItemCount(); i++) {
                if (getItem(i).liveCategory == category) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * The same search on tabCategory. In live-category strips every row has tabCategory NONE,
         * so real tabs are never found there.
         */
        int indexOfTabCategory(final LiveCategoryCtrl.TabCategory category) {
            if (getItemCount() <= 0) {
                return -1;
            }
            for (int i = 0; i < getItemCount(); i++) {
                if (getItem(i).tabCategory == category) {
                    return i;
                }
            }
            return -1;
        }

        /**
         * Each constant inflates its own layout with the parent's context, not the inflater passed
         * in, and wraps the view in a CategoryHolder.
         */
        enum ViewType
                implements BaseRecyclerAdapter.ViewTypeFactory<LiveCategoryCtrl.BaseCategoryHolder> {
            DEFAULT(R.layout.item_makeup_category) {
                @Override
                public LiveCategoryCtrl.BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public LiveCategoryCtrl.BaseCategoryHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View trigger = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

                    return new LiveCategoryCtrl.CategoryHolder(trigger);
                }
            },
            PHOTO_MODE(R.layout.item_makeup_category_photo) {
                @Override
                public LiveCategoryCtrl.BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public LiveCategoryCtrl.BaseCategoryHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View trigger = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

                    return new LiveCategoryCtrl.CategoryHolder(trigger);
                }
            },
            VIDEO_MODE(R.layout.item_makeup_category_video) {
                @Override
                public LiveCategoryCtrl.BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public LiveCategoryCtrl.BaseCategoryHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View trigger = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

                    return new LiveCategoryCtrl.CategoryHolder(trigger);
                }
            },
            SMALLER_PADDING_PHOTO_MODE(R.layout.item_makeup_category_photo_smaller_padding) {
                @Override
                public LiveCategoryCtrl.BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public LiveCategoryCtrl.BaseCategoryHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View trigger = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

                    return new LiveCategoryCtrl.CategoryHolder(trigger);
                }
            },
            SMALLER_PADDING_VIDEO_MODE(R.layout.item_makeup_category_video_smaller_padding) {
                @Override
                public LiveCategoryCtrl.BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public LiveCategoryCtrl.BaseCategoryHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View trigger = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

                    return new LiveCategoryCtrl.CategoryHolder(trigger);
                }
            },
            BA_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item_ba) {
                @Override
                public LiveCategoryCtrl.BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public LiveCategoryCtrl.BaseCategoryHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View trigger = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

                    return new LiveCategoryCtrl.CategoryHolder(trigger);
                }
            },
            USER_FLATTEN(R.layout.unit_live_makeup_menu_flatten_item) {
                @Override
                public LiveCategoryCtrl.BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public LiveCategoryCtrl.BaseCategoryHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View trigger = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);

                    return new LiveCategoryCtrl.CategoryHolder(trigger);
                }
            },
            /**
             * Has no layout id. It builds a bare spacer View whose width is set in code.
             */
            PADDING(-1) {
                @Override
                public LiveCategoryCtrl.BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public LiveCategoryCtrl.BaseCategoryHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = new View(parent.getContext());
                    // The height is WRAP_CONTENT. The width comes
                    // from getPaddingWidth(), which is worked out again each time a spacer holder
                    // is created.
                    view.setLayoutParams(new ViewGroup.LayoutParams(getPaddingWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));

                    return new LiveCategoryCtrl.PaddingHolder(view);
                }
            };

            final int layoutId;

            /**
             * Half of the screen width left after subtracting the t100dp dimension. For example, a
             * 1080 px screen with that dimension at 300 px gives round(0.5 × 780) = 390 px.
             */
            private static int getPaddingWidth() {
                DisplayMetrics metrics = Globals.getInstance().getResources().getDisplayMetrics();
                return Math.round(0.5f * (metrics.widthPixels - DimenUtils.getPixelSize(R.dimen.t100dp)));
            }

            ViewType(final int layoutId) {
                this.layoutId = layoutId;
            }
        }
    }

    /**
     * Uses a single accessibility layout for every live category. Its holder bolds the active row
     * and adds a button suffix to the spoken label.
     */
    private static class AccessibilityCategoryAdapter extends LiveCategoryCtrl.CategoryAdapter {
        static List<LiveCategoryCtrl.BaseCategoryHolder.CategoryItem> toAccessibilityItems(final List<LiveCategoryCtrl.LiveCategory> liveCategories) {
            List<LiveCategoryCtrl.BaseCategoryHolder.CategoryItem> accessibilityItems = new ArrayList();
            for (LiveCategoryCtrl.LiveCategory liveCategory : liveCategories) {
                accessibilityItems.add(new LiveCategoryCtrl.BaseCategoryHolder.AccessibilityItem(liveCategory));
            }
            return accessibilityItems;
        }

        AccessibilityCategoryAdapter(final Activity activity, final List<LiveCategoryCtrl.BaseCategoryHolder.CategoryItem> accessibilityItems) {
            super(activity, accessibilityItems, Arrays.asList(LiveCategoryCtrl.AccessibilityCategoryAdapter.ViewType.values()));
        }

        enum ViewType
                implements BaseRecyclerAdapter.ViewTypeFactory<LiveCategoryCtrl.BaseCategoryHolder> {
            DEFAULT {
                @Override
                public LiveCategoryCtrl.BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public LiveCategoryCtrl.BaseCategoryHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View trigger = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_makeup_category_accessibility, parent, false);
                    return new LiveCategoryCtrl.AccessibilityCategoryHolder(trigger);
                }
            },
            PADDING {
                @Override
                public LiveCategoryCtrl.BaseCategoryHolder createViewHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    return inflateHolder(inflater, parent);
                }

                public LiveCategoryCtrl.BaseCategoryHolder inflateHolder(final LayoutInflater inflater, final ViewGroup parent) {
                    final View view = new View(parent.getContext());
                    // The height is WRAP_CONTENT. The spacer has no
                    // content, so only its width matters.
                    view.setLayoutParams(new ViewGroup.LayoutParams(getPaddingWidth(), ViewGroup.LayoutParams.WRAP_CONTENT));
                    // The spacer is kept out of the accessibility tree, so screen readers skip it.
                    view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

                    return new LiveCategoryCtrl.PaddingHolder(view);
                }
            };

            /**
             * Uses the same formula as CategoryAdapter.ViewType.getPaddingWidth.
             */
            private static int getPaddingWidth() {
                DisplayMetrics metrics = Globals.getInstance().getResources().getDisplayMetrics();
                return Math.round(0.5f * (metrics.widthPixels - DimenUtils.getPixelSize(R.dimen.t100dp)));
            }
        }
    }

    /**
     * Each category carries its label resource, an analytics event name, its toString name, the
     * tab it belongs to, and the SKU feature type used for consultation support checks. HAIR and
     * HAIR_COLOR share label, event name and toString, and differ only in their tab.
     */
    public enum LiveCategory {
        EFFECTS(R.string.bottomToolBarTab_EFFECTS, "filters", "EFFECTS", TabCategory.EFFECTS, SkuBeautyMode.FeatureType.UNDEFINED),
        FAVORITE_LOOKS(0, "", "FAVORITE_LOOKS", TabCategory.FAVORITE_LOOKS, SkuBeautyMode.FeatureType.UNDEFINED),
        PREMIUM_LOOKS(R.string.bottomToolBarTab_PREMIUM, "", "PREMIUM_LOOKS", TabCategory.PREMIUM, SkuBeautyMode.FeatureType.UNDEFINED),
        LOOKS(R.string.makeup_mode_looks, "looks", "LOOKS", TabCategory.LOOKS, SkuBeautyMode.FeatureType.UNDEFINED),
        HAIR(R.string.makeup_mode_hair, "haircolor", "HAIR_COLOR", TabCategory.HAIR, SkuBeautyMode.FeatureType.HAIR_DYE),
        EYE_LINER(R.string.beautifier_eye_lines, "eyeliner", "EYE_LINER", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LINE),
        EYELASHES(R.string.beautifier_eye_lashes, "eyelashes", "EYELASHES", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LASH),
        MASCARA(R.string.eyelashes_category_mascara, "mascara", "MASCARA", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_LASH),
        EYE_SHADOW(R.string.beautifier_eye_shadow, "eyeshadow", "EYE_SHADOW", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_SHADOW),
        LIP_COLOR(R.string.beautifier_lip_stick, "lipcolor", "LIP_COLOR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.LIPSTICK),
        BLUSH(R.string.beautifier_complexion, "blush", "BLUSH", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.BLUSH),
        EYE_BROW(R.string.beautifier_eye_brow, "eyebrows", "EYE_BROW", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_BROW),
        EYE_CONTACT(R.string.beautifier_eye_contact, "eyecolor", "EYE_CONTACT", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.EYE_CONTACT),
        FOUNDATION(R.string.beautifier_skin_whiten, "foundation", "FOUNDATION", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.SKIN_TONE),
        HAIR_COLOR(R.string.makeup_mode_hair, "haircolor", "HAIR_COLOR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.HAIR_DYE),
        HIGHLIGHT(R.string.beautifier_face_highlight, "highlight", "HIGHLIGHT", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
        CONTOUR(R.string.beautifier_face_contour, "contour", "CONTOUR", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.FACE_CONTOUR_PATTERN),
        SKINCARE(R.string.beautifier_skincare, "skincare", "SKINCARE", TabCategory.SKINCARE, SkuBeautyMode.FeatureType.SKIN_CARE),
        ALL(R.string.beautifier_all, "all", "ALL", TabCategory.ALL, SkuBeautyMode.FeatureType.UNDEFINED),
        NONE(0, "", "", TabCategory.MAKEUP, SkuBeautyMode.FeatureType.UNDEFINED);

        /**
         * Chosen when the intent's mode is not matched, including UNDEFINED.
         */
        private static final LiveCategory defaultCategory = LiveCategory.LOOKS;
        private final int textId;
        private final String eventName;
        private final String enumName;
        private final TabCategory tabCategory;
        private final SkuBeautyMode.FeatureType featureType;

        LiveCategory(final int textId, final String eventName, final String enumName, final TabCategory tabCategory, final SkuBeautyMode.FeatureType featureType) {
            this.textId = textId;
            this.eventName = eventName;
            this.enumName = enumName;
            this.tabCategory = tabCategory;
            this.featureType = featureType;
        }

        /**
         * Returns enumName instead of the constant name. So HAIR prints as "HAIR_COLOR", and NONE
         * prints its empty enumName.
         */
        @Override
        public String toString() {
            return enumName;
        }

        public LiveCategoryCtrl.TabCategory getTabCategory() {
            return tabCategory;
        }

        public int getTextId() {
            return textId;
        }

        public SkuBeautyMode.FeatureType getFeatureType() {
            return featureType;
        }

        /**
         * A hair camera intent goes to HAIR at once. Otherwise a hair dye mode is dropped to
         * UNDEFINED unless the intent is in shop mode or the photo shop mode is on. For example,
         * HAIR_DYE without either gives LOOKS.
         */
        public static LiveCategoryCtrl.LiveCategory fromIntent(final BeautyMode mode, final Intent intent, final String subType, final String skuGuid) {
            if (CameraCtrl.isHairCamIntent(intent)) {
                return HAIR;
            }
            BeautyMode result = isModeAllowed(mode, intent) ? mode : BeautyMode.UNDEFINED;
            return resolveCategory(result, subType, skuGuid);
        }

        /**
         * Returns the first constant in declaration order with that feature type. For example, the
         * hair dye type gives HAIR, not HAIR_COLOR, and UNDEFINED gives EFFECTS. Unmatched strings
         * give NONE.
         */
        public static LiveCategoryCtrl.LiveCategory fromFeatureType(final String featureType) {
            for (LiveCategoryCtrl.LiveCategory liveCategory : values()) {
                if (liveCategory.getFeatureType().toString().equals(featureType)) {
                    return liveCategory;
                }
            }
            return NONE;
        }

        /**
         * An explicit subType string takes priority. Otherwise the sub type is read from the first
         * sub type of the SKU named by skuGuid, and without either it stays NONE.
         */
        private static LiveCategoryCtrl.LiveCategory resolveCategory(final BeautyMode mode, String subTypeStr, String skuGuid) {
            com.pf.ymk.model.ItemSubType subType = ItemSubType.NONE;
            if (!TextUtils.isEmpty(subTypeStr)) {
                subType = ItemSubType.fromString(mode, subTypeStr);
            } else if (!TextUtils.isEmpty(skuGuid)) {
                final String skuSubTypeStr = SkuManager2.getInstance().getSku(skuGuid, SkuController.getSkuTypes(skuGuid)).getFirstSubType();
                subType = ItemSubType.fromString(mode, skuSubTypeStr);
            }
            return categoryForSubType(mode, subType);
        }

        /**
         * Only eye lashes and face contour look at the sub type. Outside consultation mode eye
         * lashes always give EYELASHES, and a contour mode without HIGHLIGHT gives CONTOUR.
         */
        private static LiveCategoryCtrl.LiveCategory categoryForSubType(final BeautyMode mode, final com.pf.ymk.model.ItemSubType subType) {
            switch (mode) {
                case EYE_LINES:
                    return EYE_LINER;
                case EYE_LASHES:
                    if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                        return EYELASHES;
                    }
                    switch (subType) {
                        case EYELASHES:
                            return EYELASHES;
                        case MASCARA:
                            return MASCARA;
                        default:
                            return EYELASHES;
                    }
                case EYE_SHADOW:
                    return EYE_SHADOW;
                case EYE_BROW:
                    return EYE_BROW;
                case EYE_CONTACT:
                    return EYE_CONTACT;
                case BLUSH:
                    return BLUSH;
                case LIP_STICK:
                    return LIP_COLOR;
                case SKIN_TONER:
                    return FOUNDATION;
                case HAIR_DYE:
                    return HAIR_COLOR;
                case FACE_CONTOUR:
                    switch (subType) {
                        case HIGHLIGHT:
                            return HIGHLIGHT;
                        case CONTOUR:
                            return CONTOUR;
                        default:
                            return CONTOUR;
                    }
                default:
                    return defaultCategory;
            }
        }

        /**
         * A null intent counts as no shop mode. Every mode except HAIR_DYE is always allowed.
         */
        private static boolean isModeAllowed(final BeautyMode mode, final Intent intent) {
            return ((intent != null && intent.getBooleanExtra("ShopCameraMode", false))
                    || ConsultationModeUnit.isPhotoShopMode()
                    || mode != BeautyMode.HAIR_DYE);
        }
    }

    /**
     * A spacer row with nothing to bind.
     */
    private static class PaddingHolder
            extends LiveCategoryCtrl.BaseCategoryHolder {
        PaddingHolder(final View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final LiveCategoryCtrl.BaseCategoryHolder.CategoryItem categoryItem) {
        }
    }

    /**
     * Uses bold text when the row is activated and sans-serif otherwise. The label is uppercased
     * in the app locale, and the content description appends the accessibility button suffix.
     */
    private static class AccessibilityCategoryHolder
            extends LiveCategoryCtrl.CategoryHolder {
        AccessibilityCategoryHolder(final View itemView) {
            super(itemView);
        }

        @Override
        public void bind(final LiveCategoryCtrl.BaseCategoryHolder.CategoryItem categoryItem) {
            if (categoryText != null) {
                categoryText.setTypeface(categoryText.isActivated() ? Typeface.DEFAULT_BOLD : Typeface.SANS_SERIF);
                categoryText.setText(Globals.getInstance().getString(categoryItem.liveCategory.textId).toUpperCase(LocaleUtils.getLocale()));
                categoryText.setContentDescription(Globals.getInstance().getString(categoryItem.liveCategory.textId) +
                        Globals.getInstance().getString(R.string.accessibility_button));
            }
        }
    }

    /**
     * Layout views may be missing. categoryText and redDot are null-checked, but categoryImage is
     * used unchecked in the favourites tab branch.
     */
    private static class CategoryHolder
            extends LiveCategoryCtrl.BaseCategoryHolder {
        protected final TextView categoryText;
        protected final ImageView categoryImage;
        protected final View redDot;

        CategoryHolder(final View itemView) {
            super(itemView);
            categoryText = (TextView) itemView.findViewById(R.id.category);
            if (categoryText != null) {
                categoryText.setTypeface(Typeface.SANS_SERIF);
            }
            categoryImage = (ImageView) itemView.findViewById(R.id.categoryImage);
            redDot = itemView.findViewById(R.id.redDot);
        }

        @Override
        public void bind(final LiveCategoryCtrl.BaseCategoryHolder.CategoryItem categoryItem) {
            if (categoryText != null) {
                if (categoryItem.liveCategory != LiveCategory.NONE) {
                    categoryText.setText(Globals.getInstance().getString(categoryItem.liveCategory.textId).toUpperCase(LocaleUtils.getLocale()));
                    // Only rows in the advisor's flattened layout are recoloured. Downloaded
                    // categories get the selector colours, and others get the dim highlight
                    // colour. A failure to load the selector falls back to white.
                    if (VideoConsultationUtility.isEnabled() && isVideoConsultation) {
                        if (categoryItem.getViewType() == CategoryAdapter.ViewType.BA_FLATTEN.ordinal()) { // for ba
                            if (VideoConsultationUtility.getInstance().getDownloadedCategories().contains(categoryItem.liveCategory)) {
                                try {
                                    categoryText.setTextColor(ContextCompat.getColorStateList(ContextHolder.get(), R.color.color_selector_live_cam_menu_tab_text_video_consultation_ba));
                                } catch (Throwable e) {
                                    Log.e(TAG, "getColorStateList fail", e);
                                    categoryText.setTextColor(ResourceUtils.getColor(R.color.white));
                                }
                            } else {
                                categoryText.setTextColor(ResourceUtils.getColor(R.color.text_highlight_alpha));
                            }
                        }
                    }
                } else if (categoryItem.tabCategory != TabCategory.NONE) {
                    // The favourites tab shows an icon instead of text. Every other tab shows its
                    // uppercased label.
                    switch (categoryItem.tabCategory) {
                        case FAVORITE_LOOKS:
                            categoryText.setVisibility(View.GONE);
                            categoryImage.setVisibility(View.VISIBLE);
                            break;
                        default:
                            categoryText.setText(Globals.getInstance().getString(categoryItem.tabCategory.getTextId()).toUpperCase(LocaleUtils.getLocale()));
                            categoryText.setVisibility(View.VISIBLE);
                            categoryImage.setVisibility(View.GONE);
                            break;
                    }
                }
            }
            // Only a tab row can show the dot, and only PREMIUM while its red dot has not been
            // dismissed. Every other tab row keeps the dot INVISIBLE.
            if (redDot != null && categoryItem.tabCategory != TabCategory.NONE) {
                redDot.setVisibility(categoryItem.tabCategory != TabCategory.PREMIUM ||
                        PreferenceHelper.isPremiumRedDotDismissed() ? View.INVISIBLE : View.VISIBLE);
            }
        }
    }

    /**
     * Each tab carries an event name and a label resource. FAVORITE_LOOKS has no label, because
     * its row shows an icon.
     */
    public enum TabCategory {
        EFFECTS("effects", R.string.bottomToolBarTab_EFFECTS),
        HAIR("hair", R.string.bottomToolBarTab_HAIR),
        FAVORITE_LOOKS("my_favorite", 0),
        LOOKS("looks", R.string.bottomToolBarTab_LOOKS),
        MAKEUP("makeup", R.string.bottomToolBarTab_MAKEUP),
        SKINCARE("skincare", R.string.beautifier_skincare),
        PREMIUM("premium", R.string.bottomToolBarTab_PREMIUM),
        ALL("all", R.string.beautifier_all),
        NONE("", 0);

        private final String eventName;
        private final int textId;

        TabCategory(final String eventName, final int textId) {
            this.eventName = eventName;
            this.textId = textId;
        }

        public final String getEventName() {
            return eventName;
        }

        public final int getTextId() {
            return textId;
        }

        /**
         * Returns the first tab whose event name matches exactly, or NONE when nothing matches.
         */
        public static LiveCategoryCtrl.TabCategory fromEventName(final String eventName) {
            for (LiveCategoryCtrl.TabCategory tabCategory : values()) {
                if (tabCategory.getEventName().equals(eventName)) {
                    return tabCategory;
                }
            }
            return NONE;
        }
    }

    /**
     * Common base for rows that bind a CategoryItem. Padding rows bind nothing.
     */
    private abstract static class BaseCategoryHolder
            extends BaseRecyclerAdapter.BaseViewHolder {
        protected BaseCategoryHolder(final View itemView) {
            super(itemView);
        }

        public abstract void bind(final LiveCategoryCtrl.BaseCategoryHolder.CategoryItem categoryItem);

        /**
         * Always reports the accessibility DEFAULT view type, so it must be used with
         * AccessibilityCategoryAdapter, whose factory list that ordinal indexes.
         */
        private static class AccessibilityItem extends LiveCategoryCtrl.BaseCategoryHolder.CategoryItem {
            AccessibilityItem(final LiveCategoryCtrl.LiveCategory liveCategory) {
                super(liveCategory);
            }

            @Override
            public int getViewType() {
                return LiveCategoryCtrl.AccessibilityCategoryAdapter.ViewType.DEFAULT.ordinal();
            }
        }

        private static class TabItem extends LiveCategoryCtrl.BaseCategoryHolder.CategoryItem {
            private boolean premiumPresent;

            TabItem(final LiveCategoryCtrl.LiveCategory liveCategory) {
                super(liveCategory);
            }

            TabItem(final LiveCategoryCtrl.TabCategory tabCategory, boolean premiumPresent) {
                super(tabCategory);
                this.premiumPresent = premiumPresent;
            }

            /**
             * Picks the layout by priority: video consultation (advisor or user flattened), then
             * consultation mode, then the premium-present padding, then photo or video mode. For
             * example, the plain camera with PREMIUM listed and the panel shown gives
             * SMALLER_PADDING_VIDEO_MODE.
             */
            @Override
            public int getViewType() {
                if (VideoConsultationUtility.isEnabled()) {
                    return (isVideoConsultation ? LiveCategoryCtrl.CategoryAdapter.ViewType.BA_FLATTEN : LiveCategoryCtrl.CategoryAdapter.ViewType.USER_FLATTEN).ordinal();
                } else if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                    return LiveCategoryCtrl.CategoryAdapter.ViewType.DEFAULT.ordinal();
                } else if (premiumPresent) {
                    return (isPanelShown ? LiveCategoryCtrl.CategoryAdapter.ViewType.SMALLER_PADDING_VIDEO_MODE : LiveCategoryCtrl.CategoryAdapter.ViewType.SMALLER_PADDING_PHOTO_MODE).ordinal();
                } else {
                    return (isPanelShown ? LiveCategoryCtrl.CategoryAdapter.ViewType.VIDEO_MODE : LiveCategoryCtrl.CategoryAdapter.ViewType.PHOTO_MODE).ordinal();
                }
            }
        }

        /**
         * Exactly one of the two fields is set by each constructor. The other stays NONE, which is
         * what the adapter lookups and selectPosition rely on.
         */
        private abstract static class CategoryItem
                implements ListAdapter.ListItem {
            private LiveCategoryCtrl.LiveCategory liveCategory;
            private LiveCategoryCtrl.TabCategory tabCategory;

            CategoryItem(final LiveCategoryCtrl.LiveCategory liveCategory) {
                this.liveCategory = LiveCategoryCtrl.LiveCategory.NONE;
                this.tabCategory = LiveCategoryCtrl.TabCategory.NONE;
                this.liveCategory = liveCategory;
            }

            CategoryItem(final LiveCategoryCtrl.TabCategory tabCategory) {
                this.liveCategory = LiveCategoryCtrl.LiveCategory.NONE;
                this.tabCategory = LiveCategoryCtrl.TabCategory.NONE;
                this.tabCategory = tabCategory;
            }

            public abstract int getViewType();
        }
    }

    /**
     * Receives selections from selectPosition and from the bottom tab bar. For any single row
     * selection, only one of the two methods is called.
     */
    public interface CategoryListener {
        void onLiveCategorySelected(final LiveCategory category);

        void onTabCategorySelected(final TabCategory category);
    }
}
