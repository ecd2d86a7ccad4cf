/*
 * Shows collage templates for the current look in a swipeable pager and lets the user save, share,
 * print or get a QR code for the rendered page. loadState reads the arguments and the quick-launch
 * SKU GUID, then uses the session's edit data to choose a default SKU id and build the first
 * template list. More templates arrive later, either through CollageTemplateRequest callbacks or a
 * CollageLoader stream, and are pushed to the front of the adapter. Shared fields collageItems,
 * hasCollage, localLoaded and defaultSkuId are read and written by the loading methods. Because
 * onCreateDialog and onCreateView read mode, loadState must run before the dialog is shown for
 * brand or contest settings to apply.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.print.PrintHelper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cyberlink.youcammakeup.jniproxy.UIImageOrientation;
import com.google.common.collect.ImmutableList;
import com.google.common.util.concurrent.FutureCallback;
import com.pf.common.AppContext;
import com.pf.common.check.StringNormalizer;
import com.pf.common.concurrent.CallbackBinder;
import com.pf.common.utility.BitmapUtils;
import com.pf.common.utility.CollectionUtils;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ToastUtils;
import com.pf.ymk.model.BeautyMode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;
import io.reactivex.schedulers.Schedulers;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseDialogFragment;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.DatabaseManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.Globals;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.ClflurryEvents;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKBeforeAfterEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKPhoto_QrcodeEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKResultPagePopupEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKShareToEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.SavedLook;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.ShareActionProvider;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.requests.CollageTemplateRequest;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.BrandCampaignPreference;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.QuickLaunchPreferenceHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.sku.SkuManager2;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.ViewEngine;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.masteraccess.Exporter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.editview.savemylook.collage.CollagePagerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.ContestShare;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.event.EventUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuInfo3;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.ViewAnimationUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.brandcampaign.ShareUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LandscapePhotoQRCodeActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.Marker;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.PhotoQRCodeActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.CollageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorconsultation.ConsultationModeUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.collageBasicView.CollageTemplateSource;

import ui.IndicatorView;
import ui.LoadingCircleView;

public class SaveMyLookCollageShareDialog extends BaseDialogFragment {
    /**
     * Each constant carries the bundle key whose boolean argument selects it; modeFrom tests the
     * keys.
     */
    public enum Mode {
        NORMAL("Normal"), BRAND_CAMPAIGN("Brand_Campaign"), BC_CONTEST("BC_Contest");

        @NonNull
        private final String key;

        Mode(@NonNull String key) {
            this.key = key;
        }

        @NonNull
        public String getKey() {
            return key;
        }

        /**
         * Brand campaign and contest share the popup analytics, the slide-in animation, the close
         * button and the offline fallback in onStart; NORMAL uses none of them.
         */
        public static boolean isBrandOrContest(@NonNull Mode mode) {
            return (mode == BRAND_CAMPAIGN || mode == BC_CONTEST);
        }
    }

    /**
     * Static and random, so every instance registers its image ids under the same owner, and
     * release clears them under that owner.
     */
    public static final UUID ownerId = UUID.randomUUID();

    private ViewPager viewPager;

    /**
     * Name of the template last logged as selected; onPageSelected compares against it so the same
     * card is not logged twice.
     */
    @NonNull
    private String currentKey = "";

    private CollagePagerAdapter pagerAdapter;
    private DataSetObserver observer;
    @NonNull
    private final List<CollageTemplateSource.CollageTemplate> collageItems = new LinkedList<>();
    /**
     * Maps pager page index to the exported image id, so saving the same page again reuses the
     * earlier export. release sets it to null, which is why readers check for null.
     */
    private SparseArray<Long> savedPhotoIds = new SparseArray<>();

    /**
     * Starts at the default order. loadCollage may replace it with the one SKU shared by the edit,
     * or with -2L when a quick-launch SKU GUID is present.
     */
    private long defaultSkuId = SkuInfo3.DEFAULT.getOrder();
    @NonNull
    private String editName = "";
    /**
     * Stays true until the first template added to the adapter has been logged as the selected
     * card.
     */
    private boolean firstPage = true;
    @NonNull
    private Mode mode = Mode.NORMAL;
    @NonNull
    private String eventId = "";
    @NonNull
    private String skuGuid = "";

    /**
     * These flags are read once, at construction. simpleLayout is true whenever any of the three
     * actions is off. For example, share and print enabled with get-photo disabled makes
     * allActions false, so setupButtons goes to setupDoneButtons.
     */
    private final boolean canShare = ConsultationModeUnit.getSettings().isShareEnabled();
    private final boolean canGetPhoto = ConsultationModeUnit.getSettings().isGetPhotoEnabled();
    private final boolean canPrint = ConsultationModeUnit.getSettings().isPrintEnabled() && PrintHelper.systemSupportsPrint();
    private final boolean allActions = canShare && canGetPhoto && canPrint;
    private final boolean simpleLayout = !allActions;

    @NonNull
    private PanelDataCenter.LookType lookType = PanelDataCenter.LookType.NONE;

    /**
     * hasCollage marks that some template set (classic, edit or brand) is present. localLoaded
     * marks that templates from the collage edit were found. Each new request callback copies
     * both, to decide whether it still has to collect more.
     */
    private boolean hasCollage;
    private boolean localLoaded;
    /**
     * Makes the body of onStart run only once per instance, even if the fragment is started again.
     */
    private boolean started;

    private View leftButton;
    private View middleButton;
    private View rightButton;
    @NonNull
    private final View.OnClickListener backListener;
    @NonNull
    private final View.OnClickListener doneListener;
    @NonNull
    private final View.OnClickListener homeListener;
    @NonNull
    private final View.OnClickListener printListener;
    @NonNull
    private final View.OnClickListener getPhotoListener;
    @NonNull
    private final View.OnClickListener shareListener;
    /**
     * Set from the COLLAGE_DONE_TARGET argument; decides where doneListener navigates.
     */
    private boolean returnToCamera;
    private boolean showSaveButton;

    /**
     * The listeners are built here because the fields are final. They read pagerAdapter and
     * viewPager only when clicked, and those are assigned in onActivityCreated.
     */
    public SaveMyLookCollageShareDialog() {
        backListener = buttonView -> {
            // Uses an empty card name when the adapter has no pages; otherwise it uses the current
            // template's name for the analytics event.
            String cardUsed = pagerAdapter.getCount() > 0 ? pagerAdapter.getTemplate(viewPager.getCurrentItem()).name : "";
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.BACK, cardUsed).send();
            dismiss();
        };
        // Dismisses before navigating. With returnToCamera it launches the camera only when the
        // host is not already CameraActivity, passing IGNORE_ON_NEW_INTENT; otherwise it goes to
        // the consultation home.
        doneListener = buttonView -> {
            dismiss();
            String cardUsed = pagerAdapter.getCount() > 0 ? pagerAdapter.getTemplate(viewPager.getCurrentItem()).name : "";
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.BACK, cardUsed).send();
            if (returnToCamera) {
                if (!(getActivity() instanceof CameraActivity)) {
                    ActivityHelper.launchCamera(getActivity(), new Intent().putExtra("IGNORE_ON_NEW_INTENT", true));
                }
            } else {
                ConsultationModeUnit.goHome(getActivity());
            }
        };
        homeListener = buttonView -> {
            String cardUsed = pagerAdapter.getCount() > 0 ? pagerAdapter.getTemplate(viewPager.getCurrentItem()).name : "";
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.HOME, cardUsed).send();
            ConsultationModeUnit.goHome(getActivity());
        };
        shareListener = new View.OnClickListener() {
            @Override
            public void onClick(@NonNull View view) {
                String cardUsed = pagerAdapter.getCount() > 0 ? pagerAdapter.getTemplate(viewPager.getCurrentItem()).name : "";
                new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SHARE, cardUsed).send();

                // Disables the button while the photo is saved. It is enabled again on the failure
                // path, after a direct share, and when the chooser is dismissed.
                view.setEnabled(false);
                showWaiting();
                savePhoto(uri -> {
                    PromisedTaskUtils.TokenTask token = PermissionChecker.tokenFor(SaveMyLookCollageShareDialog.this);
                    // Stops when savedUri found no file (null) or when the permission check does
                    // not pass. Both end the wait and re-enable the button.
                    if (uri == null || !PermissionChecker.check(PermissionChecker.forActivity(SaveMyLookCollageShareDialog.this.getActivity()), token).pass()) {
                        hideWaiting();
                        view.setEnabled(true);
                        return;
                    }

                    hideWaiting();

                    // In consultation mode the email subject and content are added to the URI as
                    // query parameters, but only when a subject is set. With exactly one
                    // configured share action, the chooser is skipped and that target is shared to
                    // directly.
                    if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
                        if (!TextUtils.isEmpty(ConsultationModeUnit.getSettings().getEmailSubject())) {
                            uri = uri.buildUpon().appendQueryParameter("EMAIL_SUBJECT", ConsultationModeUnit.getSettings().getEmailSubject())
                                    .appendQueryParameter("EMAIL_CONTENT", ConsultationModeUnit.getSettings().getEmailContent()).build();
                        }

                        if (ConsultationModeUnit.getSettings().getShareActions().size() == 1) {
                            ShareActionProvider.ShareActionType action = ConsultationModeUnit.getSettings().getShareActions().get(0);
                            ShareUtils.ShareData data = new ShareUtils.ShareData.ShareDataBuilder().setSubject(ConsultationModeUnit.getSettings().getEmailSubject())
                                    .setContent(ConsultationModeUnit.getSettings().getEmailContent()).setUri(uri).setTarget(ShareUtils.getTarget(action)).build();
                            ShareUtils.share(getActivity(), data);

                            view.setEnabled(true);
                            return;
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("BUNDLE_KEY_TITLE", ShareChooserDialog.Titles.Share.TEXT);
                    bundle.putParcelable("BUNDLE_KEY_URI", uri);

                    ShareChooserDialog dialog = new ShareChooserDialog();
                    dialog.setArguments(bundle);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface) {
                            view.setEnabled(true);
                        }
                    });

                    // Any earlier fragment tagged ShareDialog is removed in the same transaction.
                    // Showing is skipped once the manager's state is saved, because committing a
                    // transaction after that point throws IllegalStateException.
                    FragmentManager manager = getFragmentManager();
                    if (manager != null && !manager.isDestroyed()) {
                        FragmentTransaction transaction = manager.beginTransaction();

                        Fragment previousFragment = manager.findFragmentByTag("ShareDialog");
                        if (previousFragment != null) {
                            transaction.remove(previousFragment);
                        }

                        if (!manager.isStateSaved()) {
                            transaction.addToBackStack(null);
                            dialog.show(transaction, "ShareDialog");
                        }
                    }
                });
            }
        };
        // Print and get-photo are delegated to onPrintClick and onQrClick, which also log the
        // current card.
        printListener = buttonView -> onPrintClick(buttonView);
        getPhotoListener = buttonView -> onQrClick(buttonView);
    }

    /**
     * Shows the message as a toast, posted to the UI thread through runToast.
     */
    static void reportError(@NonNull String errorMessage) {
        runToast(errorMessage);
    }

    /**
     * The order matters. readArguments sets mode and eventId, and loadQuickLaunch sets skuGuid;
     * loadCollage reads all three.
     */
    public final void loadState() {
        readArguments();
        loadQuickLaunch();
        loadCollage();
    }

    private void readArguments() {
        if (getArguments() == null) {
            return;
        }
        mode = modeFrom(getArguments());
        eventId = getArguments().getString("eventId", "");
        // Compares the target class name string with CameraActivity's name; a missing argument
        // gives false.
        returnToCamera = CameraActivity.class.getName().equals(getArguments().getString("COLLAGE_DONE_TARGET"));
        showSaveButton = getArguments().getBoolean("SHOW_SAVE_BUTTON");
    }

    @NonNull
    private static Mode modeFrom(@NonNull Bundle arguments) {
        // The first key found true wins, and brand is checked before contest. A bundle with both
        // keys true gives BRAND_CAMPAIGN; with neither, the result is NORMAL.
        Mode[] modes = {Mode.BRAND_CAMPAIGN, Mode.BC_CONTEST};
        Mode mode = Mode.NORMAL;
        for (Mode key : modes) {
            if (arguments.getBoolean(key.getKey(), false)) {
                mode = key;
                break;
            }
        }
        return mode;
    }

    private void loadQuickLaunch() {
        skuGuid = QuickLaunchPreferenceHelper.QuickLaunchDefaults.getSkuGuid();
    }

    /**
     * Picks defaultSkuId and editName from the session's edit data, collects the first templates
     * into collageItems, and starts the remote load.
     */
    private void loadCollage() {

        SessionState sessionState = StatusManager.getCurrent().getCurrentStatus().getSessionState();
        DataEditCenter dataCenter = sessionState != null ? sessionState.getDataEdit() : null;
        if (dataCenter != null) {
            // In brand and contest modes skuIdsForMode yields only the default order, so
            // defaultSkuId stays the default. editNameOf reads defaultSkuId, so this line must
            // come first.
            defaultSkuId = commonSkuId(skuIdsForMode(dataCenter, mode));
            editName = editNameOf(dataCenter);
        }

        // When EventUnit is not ready, only the SKU id and name are set: no image ids are
        // registered, no templates are collected and no request is sent.
        if (!EventUnit.isReady()) {
            return;
        }

        List<Long> ids = new ArrayList<>();
        ids.add(-10L);
        ids.add(-11L);
        // Registers the fixed image id list under ownerId; release later clears it by passing
        // null.
        StatusManager.getCurrent().setImageIds(ids, ownerId);

        // A non-empty quick-launch SKU GUID overrides the SKU chosen from the edit with -2L.
        defaultSkuId = !TextUtils.isEmpty(skuGuid) ? -2L : defaultSkuId;

        // collectTemplates puts edit templates first, then classic, then magazine. The helpers it
        // calls may set hasCollage and localLoaded as they go.
        collageItems.addAll(ImmutableList.copyOf(collectTemplates(mode, defaultSkuId)));

        // Brand and contest modes count as having a collage even when no template was collected,
        // so request callbacks only look for the local set.
        if (Mode.isBrandOrContest(mode)) {
            hasCollage = true;
        }

        // When local templates are already loaded, the request is sent with no callback, so its
        // result is not merged here.
        CollageTemplateRequest.Callback requestCallback = localLoaded ? null : newRequestCallback();

        // Consultation mode loads through CollageLoader; the other modes use
        // CollageTemplateRequest, and only when the network is available.
        if (QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            loadFromNetwork();
        } else {
            // The request is sent only when YMKNetworkAPI.isNetworkAvailable() returns true; brand and contest
            // modes fall back in onStart when it does not.
            if (YMKNetworkAPI.isNetworkAvailable()) {
                CollageTemplateRequest.request(defaultSkuId, eventId, skuGuid, requestCallback, ConsultationModeUnit.SimpleListener.NONE);
            }
        }
    }

    /**
     * Loads on the io scheduler and delivers on the main thread. Errors go to an empty consumer
     * and are dropped. The subscription is handed to addDisposable.
     */
    private void loadFromNetwork() {
        addDisposable(new CollageLoader.Request().load()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(collageTemplates -> onTemplatesLoaded(collageTemplates), Functions.emptyConsumer()));
    }

    /**
     * Templates that arrive before the adapter exists, or after release, are dropped.
     */
    private void onTemplatesLoaded(List<CollageTemplateSource.CollageTemplate> templates) throws Exception {
        if (pagerAdapter != null) {
            pagerAdapter.addTemplates(CollagePagerAdapter.AddDirection.Front, templates);
        }
    }

    /**
     * Builds a callback that snapshots hasCollage and localLoaded into its own flags. It gathers
     * items over up to two responses (the SKU's own, then the default) and pushes them to the
     * adapter front once both flags are true.
     */
    @NonNull
    private CollageTemplateRequest.Callback newRequestCallback() {
        return new CollageTemplateRequest.Callback() {
            @NonNull
            private final List<CollageTemplateSource.CollageTemplate> items = new ArrayList<>();
            private boolean collageFlag = hasCollage;
            private boolean localFlag = localLoaded;

            @Override
            public void onResult(long skuId, @NonNull String name, @NonNull CollageTemplateRequest.Response payload) {
                collectItems(skuId);

                boolean more;
                if (collageFlag && localFlag) {//load remote done.
                    more = false;
                    if (pagerAdapter != null) {
                        pagerAdapter.addTemplates(CollagePagerAdapter.AddDirection.Front, items);
                    }
                    // Passing true lets onNewTemplates refresh the pages when it falls back. It
                    // acts only when the collected list is empty and the mode is brand or contest,
                    // or the SKU is -2L.
                    onNewTemplates(items, true);
                } else {
                    more = true;
                }
                // For a real SKU (neither default nor -2L), the default templates are requested
                // too. The callback passes itself only while it still needs more. With
                // defaultSkuId 5, the response for 5 adds edit templates. The default request then
                // adds classic ones, both flags become true, and the items are pushed.
                if (skuId != SkuInfo3.DEFAULT.getOrder() && skuId != -2L) {
                    CollageTemplateRequest.request(SkuInfo3.DEFAULT.getOrder(), "", "", more ? this : null, ConsultationModeUnit.SimpleListener.NONE);
                }
            }

            private void collectItems(long skuId) {
                // The classic list counts only when it is non-empty. When the default SKU is also
                // defaultSkuId, one response sets both flags.
                if (!collageFlag && skuId == SkuInfo3.DEFAULT.getOrder()) {//collect classical template list.
                    List<CollageTemplateSource.CollageTemplate> items = classicTemplates();
                    if (!CollectionUtils.isEmpty(items)) {
                        this.items.addAll(items);
                        collageFlag = true;
                        if (skuId == defaultSkuId) {
                            localFlag = true;
                        }
                    }
                } else if (!localFlag && skuId == defaultSkuId) {
                    // Edit templates are inserted at index 0 so they come before classic ones. For
                    // the quick-launch -2L case, this response alone counts as the collage set
                    // too.
                    this.items.addAll(0, editTemplates());
                    localFlag = true;
                    if (skuId == -2) {
                        collageFlag = true;
                    }
                }
            }
        };
    }

    /**
     * The result is appended by callers to collageItems or used as a fallback list; each helper
     * may return an empty collection.
     */
    @NonNull
    private Collection<CollageTemplateSource.CollageTemplate> collectTemplates(@NonNull Mode mode, long defaultSkuId) {
        Collection<CollageTemplateSource.CollageTemplate> templates = new ArrayList<>();
        templates.addAll(localTemplates());
        templates.addAll(templatesForMode(mode));
        templates.addAll(magazineTemplates(mode, defaultSkuId));
        return templates;
    }

    @NonNull
    private Collection<? extends CollageTemplateSource.CollageTemplate> templatesForMode(@NonNull Mode mode) {
        Collection<? extends CollageTemplateSource.CollageTemplate> result;
        // Classic templates are added only in NORMAL mode, outside the quick-launch -2L case, and
        // when the default request is not cached. A non-empty list sets hasCollage, and also
        // localLoaded when the default is itself the chosen SKU.
        if (mode == Mode.NORMAL && defaultSkuId != -2L &&
                !CollageTemplateRequest.isCached(SkuInfo3.DEFAULT.getOrder(), eventId, skuGuid)) {//classical collage
            List<CollageTemplateSource.CollageTemplate> templates = classicTemplates();
            result = templates;
            if (!CollectionUtils.isEmpty(templates)) {
                hasCollage = true;
                if (defaultSkuId == SkuInfo3.DEFAULT.getOrder()) {
                    localLoaded = true;
                }
            }
        } else {
            result = Collections.emptyList();
        }
        return result;
    }

    /**
     * Fallback for a brand, contest or -2L load that produced no templates. It resets to the
     * default SKU and normal templates, refreshes the pages when empty is true, and requests
     * defaults if anything is still missing. A normal-mode SKU such as 5, or a non-empty list,
     * returns at once.
     */
    private void onNewTemplates(@NonNull Collection<CollageTemplateSource.CollageTemplate> templates, boolean empty) {
        if ((!Mode.isBrandOrContest(mode) && defaultSkuId != -2L) || !templates.isEmpty()) {
            return;
        }
        //brand collage disappear.
        hasCollage = false;
        localLoaded = false;
        defaultSkuId = SkuInfo3.DEFAULT.getOrder();
        // Appends to collageItems rather than replacing it, so any earlier items stay in the list.
        collageItems.addAll(ImmutableList.copyOf(collectTemplates(Mode.NORMAL, defaultSkuId)));
        // Refreshing adds the whole list to the pager, so callers pass true only when nothing was
        // collected before; otherwise earlier items would be added again.
        if (empty) {
            refreshPages();
        }
        if (!hasCollage || !localLoaded) {
            // The fresh callback snapshots the flags just reset by collectTemplates, so it
            // collects whichever set is still missing.
            CollageTemplateRequest.request(defaultSkuId, "", "", newRequestCallback(), ConsultationModeUnit.SimpleListener.NONE);
        }
    }

    /**
     * Loads the default templates, then takes the CLASSIC entry stored under key 2. An empty list
     * is returned when the CLASSIC map is absent.
     */
    @NonNull
    private static List<CollageTemplateSource.CollageTemplate> classicTemplates() {
        List<CollageTemplateSource.CollageTemplate> items = Collections.emptyList();
        CollageTemplateSource source = CollageTemplateSource.getInstance();
        source.loadDefaultTemplates();
        HashMap<Integer, List<CollageTemplateSource.CollageTemplate>> map = CollageTemplateSource.getInstance().defaultTemplateMap.get(CollageTemplateSource.ItemType.CLASSIC);
        if (map != null) {
            items = map.get(2);
        }
        return items;
    }

    /**
     * Only NORMAL mode outside the quick-launch -2L case gets magazine templates. These are read
     * from templateMap under key 2, without loading first.
     */
    @NonNull
    private static Collection<? extends CollageTemplateSource.CollageTemplate> magazineTemplates(@NonNull Mode mode, long defaultSkuId) {
        List<CollageTemplateSource.CollageTemplate> items = Collections.emptyList();
        if (mode == Mode.NORMAL && defaultSkuId != -2L) {
            HashMap<Integer, List<CollageTemplateSource.CollageTemplate>> map = CollageTemplateSource.getInstance().templateMap.get(CollageTemplateSource.ItemType.MAGAZINE);
            if (map != null) {
                items = map.get(2);
            }
        }
        return items;
    }

    /**
     * Edit templates are used only for a non-default SKU whose request is not cached. A non-empty
     * result sets both localLoaded and hasCollage.
     */
    @NonNull
    private Collection<? extends CollageTemplateSource.CollageTemplate> localTemplates() {
        Collection<CollageTemplateSource.CollageTemplate> templates = Collections.emptyList();
        if (defaultSkuId != SkuInfo3.DEFAULT.getOrder() && !CollageTemplateRequest.isCached(defaultSkuId, eventId, skuGuid)) {//template from collage edit
            templates = editTemplates();
            if (!templates.isEmpty()) {
                localLoaded = true;
                hasCollage = true;
            }
        }
        return templates;
    }

    /**
     * Brand and contest ignore the edit's SKUs, so commonSkuId then returns the default order.
     */
    private static List<Long> skuIdsForMode(@NonNull DataEditCenter dataCenter, @NonNull Mode mode) {
        final List<Long> skuIds;
        switch (mode) {
            case BRAND_CAMPAIGN:
            case BC_CONTEST:
                skuIds = Collections.singletonList(SkuInfo3.DEFAULT.getOrder());
                break;
            default:
                skuIds = dataCenter.getSkuIds();
                break;
        }
        return skuIds;
    }

    /**
     * Returns the single non-default SKU id shared by all entries; otherwise it returns the
     * default. Nulls and defaults are skipped. Examples: [default, 7, null, 7] gives 7, [7, 9]
     * gives the default (stopping at 9), and an empty list gives the default.
     */
    private static long commonSkuId(@NonNull Iterable<Long> skuIds) {
        long defaultSkuId = SkuInfo3.DEFAULT.getOrder();
        for (Long skuId : skuIds) {
            if (skuId == null || skuId.equals(SkuInfo3.DEFAULT.getOrder())) {
                continue;
            }
            if (defaultSkuId == SkuInfo3.DEFAULT.getOrder()) {
                defaultSkuId = skuId;
            } else {
                if (defaultSkuId != skuId) {
                    defaultSkuId = SkuInfo3.DEFAULT.getOrder();
                    break;
                }
            }
        }
        return defaultSkuId;
    }

    /**
     * An event id takes precedence and returns that event's templates. Otherwise the SKU's
     * templates are used, narrowed to the one matching editName when a name is known.
     */
    @NonNull
    private Collection<CollageTemplateSource.CollageTemplate> editTemplates() {
        if (!TextUtils.isEmpty(eventId)) {
            return PanelDataCenter.getEventTemplates(eventId);
        }
        final List<CollageTemplateSource.CollageTemplate> items = CollageTemplateSource.getInstance().getSkuTemplates(defaultSkuId, skuGuid);
        if (items.isEmpty()) {
            return items;
        }
        return TextUtils.isEmpty(editName) ? items : Collections.singletonList(findByName(items));
    }

    /**
     * Falls back to the first item when no name matches; the caller has already checked that the
     * list is not empty.
     */
    @NonNull
    private CollageTemplateSource.CollageTemplate findByName(@NonNull List<CollageTemplateSource.CollageTemplate> items) {
        CollageTemplateSource.CollageTemplate item = items.get(0);
        for (CollageTemplateSource.CollageTemplate i : items) {
            if (i.name.equals(editName)) {
                item = i;
                break;
            }
        }
        return item;
    }

    /**
     * Walks the SKU features in order and returns the name for the first edited item whose SKU id
     * equals defaultSkuId. If none matches, it returns an empty string, which keeps the full
     * template list in editTemplates.
     */
    @NonNull
    private String editNameOf(@NonNull DataEditCenter dataCenter) {
        SkuManager skuManager = SkuManager2.getManager();
        String name = "";
        for (BeautyMode mode : BeautyMode.getSkuFeatures()) {
            DataEditCenter.DataEditItem item = dataCenter.getItem(mode);
            if (item == null) {
                continue;
            }
            if (item.getSku() != null) {
                SkuMetadata metadata = item.getSku();
                if (metadata.getSkuId() == this.defaultSkuId) {
                    name = skuManager.getName(metadata.getGuid(), item.getPaletteGuid());
                    break;
                }
            }
        }
        return name;
    }

    /**
     * Brand and contest modes get their own window animation; the window must exist, or
     * checkNotNull fails.
     */
    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (Mode.isBrandOrContest(mode)) {
            StringNormalizer.checkNotNull(dialog.getWindow()).getAttributes().windowAnimations = R.style.SaveMyLookCollageDialogAnimation;
        }
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        // Resets the swipe flag for this showing; onPageSelected sets it again.
        YMKBeforeAfterEvent.setPageSwiped(false);
        return inflater.inflate(layoutResId(), container);
    }

    private int layoutResId() {
        // Only the contest mode uses the layout with the editable title.
        return mode == Mode.BC_CONTEST ? R.layout.save_my_look_collage_share_dialog_with_edit : R.layout.save_my_look_collage_share_dialog;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        final BaseFragmentActivity baseFragmentActivity = StringNormalizer.checkNotNull((BaseFragmentActivity) getActivity());

        YMKShareToEvent.setSource(YMKShareToEvent.Source.BEFORE_AFTER);

        if (getView() == null) {
            return;
        }

        viewPager = (ViewPager) getView().findViewById(R.id.collageViewPager);
        viewPager.setPageMargin(ResourceUtils.getDimensionPixelSize(R.dimen.f20dp));
        viewPager.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        leftButton = getView().findViewById(R.id.collageLeftButtonText);
        middleButton = getView().findViewById(R.id.collageMiddleButtonText);
        rightButton = getView().findViewById(R.id.collageRightButtonText);

        View back = getView().findViewById(R.id.collageBackBtn);
        TextView done = (TextView) getView().findViewById(R.id.collageDoneBtn);
        View home = getView().findViewById(R.id.collageHomeButton);

        final IndicatorView indicator = (IndicatorView) getView().findViewById(R.id.saveMyLookCollageViewPagerIndicator);
        final LoadingCircleView circleProgressCursor = (LoadingCircleView) getView().findViewById(R.id.collageBusyIndicator);

        // In consultation mode the back button stays in the layout but is hidden.
        back.setVisibility(ConsultationModeUnit.isEnabled() ? View.INVISIBLE : View.VISIBLE);

        if (showSaveButton) {
            setupSave(done);
        } else {
            done.setVisibility(View.GONE);
        }

        home.setVisibility(View.GONE);

        setupCloseButton();
        setupBrandCampaign();
        setupContest();
        circleProgressCursor.start();

        indicator.setVisibility(View.INVISIBLE);

        // The adapter is created once and reused across view recreation. Its listener logs the
        // first card. After a front insertion it advances the pager and indicator by one and adds
        // one to the indicator count, then matches the count to the adapter's.
        if (pagerAdapter == null) {
            pagerAdapter = new CollagePagerAdapter(getActivity());
            pagerAdapter.setOnTemplatesAddedListener(direction -> {
                //init indicator and position.

                if (firstPage) {
                    CollageTemplateSource.CollageTemplate template = pagerAdapter.getTemplate(viewPager.getCurrentItem());
                    if (template != null) {
                        String cardUsed = template.name;
                        logPageSelected(cardUsed);
                        firstPage = false;
                        currentKey = cardUsed;
                    }
                }
                // The view may already be gone when templates arrive asynchronously; the indicator
                // and pager updates are then skipped.
                if (getView() == null) {
                    return;
                }
                final int count = pagerAdapter.getCount();
                int indicatorCount = indicator.getCount();
                if (direction == CollagePagerAdapter.AddDirection.Front) {
                    final int newIndex = viewPager.getCurrentItem() + 1;
                    indicator.setCount(++indicatorCount);
                    indicator.setIndex(newIndex);

                    viewPager.setCurrentItem(newIndex, false);
                }
                if (count != indicatorCount) {
                    indicator.setCount(count);
                }

                // The indicator shows only with two or more pages. The loading circle hides once
                // any page exists.
                indicator.setVisibility(count > 1 ? View.VISIBLE : View.INVISIBLE);
                circleProgressCursor.setVisibility(count > 0 ? View.INVISIBLE : View.VISIBLE);
            });
        }
        // The adapter is attached only if the pager has none, so a recreated view gets the
        // existing adapter.
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(pagerAdapter);
        }

        // pageCount never returns less than 1, so the indicator starts with one dot even before
        // templates arrive.
        IndicatorView.setup(indicator, pageCount(), R.drawable.shape_indicator_dot_n, R.drawable.shape_indicator_dot_share_page_p);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {

                // Logs only when the card name differs from currentKey, which is updated so the
                // same card is not logged twice.
                YMKBeforeAfterEvent.setPageSwiped(true);
                String cardUsed = pagerAdapter.getTemplate(position).name;
                if (!currentKey.equals(cardUsed)) {
                    logPageSelected(cardUsed);
                    currentKey = cardUsed;
                }
                indicator.setIndex(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        back.setOnClickListener(baseFragmentActivity.getCallbacks().wrap(backListener));
        // Brand and contest set their own right button in setupBrandCampaign and setupContest.
        // setupButtons runs last, so in consultation mode its buttons replace these.
        if (mode == Mode.NORMAL) {
            setRightButton(R.string.common_Share, shareListener);
        }

        if (Mode.isBrandOrContest(mode)) {
            ViewAnimationUtils.playAnimation(getView(), R.anim.slide_in_bottom);
        }

        setupButtons();
    }

    private void showWaiting() {
        if (getView() != null) {
            getView().findViewById(R.id.dialogWaitingCursor).setVisibility(View.VISIBLE);
        }
    }

    private void hideWaiting() {
        if (getView() != null) {
            getView().findViewById(R.id.dialogWaitingCursor).setVisibility(View.GONE);
        }
    }

    /**
     * Falls back to 1 when no templates were collected, so the indicator is set up with at least
     * one page.
     */
    private int pageCount() {
        return collageItems.isEmpty() ? 1 : collageItems.size();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (started) {
            return;
        }
        started = true;

        registerObserver();

        // Brand and contest offline: loadCollage sent no request, so the fallback runs now.
        // Passing isEmpty lets it refresh the pages only if nothing was shown yet.
        if (Mode.isBrandOrContest(mode) && !YMKNetworkAPI.isNetworkAvailable()) {
            onNewTemplates(Collections.emptyList(), collageItems.isEmpty());
        }
    }

    @Override
    public void onResume() {
        Log.debug("SaveMyLookCollageShareDialog", "onResume");
        super.onResume();
        // Runs on every resume. It logs a show event and the current card, then sets currentKey so
        // the next page change compares against it.
        String source = "";
        if (pagerAdapter != null) {
            Log.debug("SaveMyLookCollageShareDialog", "collageViewAdapter.getCount() : " + pagerAdapter.getCount());
            int currentItemIndex = viewPager.getCurrentItem();
            source = pagerAdapter.getCount() > 0 ? pagerAdapter.getTemplate(currentItemIndex).name : "";
        }
        logShow(source);
        logPageSelected(source);

        currentKey = source;
    }

    private void logShow(@NonNull String source) {
        if (Mode.isBrandOrContest(mode)) {
            new YMKResultPagePopupEvent.PopupEventBuilder(YMKResultPagePopupEvent.Operation.SHOW).setEventId(eventId).submit();
        } else {
            new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SHOW, source).send();
        }
    }

    /**
     * Empty names are not logged, and neither are brand or contest pages, which use popup events
     * instead.
     */
    private void logPageSelected(@NonNull String source) {
        if (!source.isEmpty() && !Mode.isBrandOrContest(mode)) {
            new YMKBeforeAfterEvent(source).send();
        }
    }

    @Override
    public void onDestroyView() {
        Log.debug("SaveMyLookCollageShareDialog", "onDestroyView");
        // Releases the pager, adapter and cached ids before the view hierarchy is torn down.
        release();
        super.onDestroyView();
    }

    /**
     * Reuses the earlier export for the current page when there is one. With no callback it shows
     * the saved toast; otherwise the callback gets the file URI. An invalid page bitmap dismisses
     * the dialog instead of saving.
     */
    public void savePhoto(@Nullable final PhotoSavedCallback photoSavedCallback) {
        int currentItemIndex = viewPager.getCurrentItem();
        if (savedPhotoIds != null && savedPhotoIds.get(currentItemIndex) != null) {
            long savedPhotoId = savedPhotoIds.get(currentItemIndex);
            Globals.getInstance().setSavedImageId(savedPhotoId);
            if (photoSavedCallback == null) {
                runToast(AppContext.get().getString(R.string.common_saved_successfully));
            } else {
                photoSavedCallback.onPhotoSaved(savedUri(savedPhotoId));
            }
            return;
        }

        Bitmap bitmap = pagerAdapter.getBitmap(currentItemIndex);
        if (BitmapUtils.isValid(bitmap)) {
            exportAndSave(bitmap, photoSavedCallback);
        } else {
            dismiss();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Clears the QR code page's cache whenever this dialog is dismissed.
        PhotoQRCodeActivity.clearCache();
    }

    interface PhotoSavedCallback {
        void onPhotoSaved(Uri uri);
    }

    /**
     * Looks up the id through the project table, then the image table. When there is no saved
     * look, it shows a not-found toast and returns null, so callers must handle a null URI.
     */
    @Nullable
    public static Uri savedUri(long imageId) {
        long projectId = DatabaseManager.getProjectTable().getImageId(imageId);
        SavedLook savedLook = DatabaseManager.getImageTable().getImage(projectId);
        if (savedLook == null) {
            final String errorMessage = AppContext.get().getString(R.string.Message_Dialog_File_Not_Found);
            runToast(errorMessage);
            return null;
        } else {
            return Uri.parse("file://" + savedLook.getPath());
        }
    }

    /**
     * Posts to the UI thread, so it can be called from export callbacks and static helpers.
     */
    private static void runToast(@NonNull final String msg) {
        Globals.runOnUiThread(() -> showToast(msg));
    }

    private static void showToast(@NonNull String msg) {
        ToastUtils.show(msg);
    }

    /**
     * The dialog stays non-cancelable until the adapter first reports a data change. Any earlier
     * observer is removed first, so only one is registered. The observer is registered before
     * pages are added so that first change reaches it.
     */
    private void registerObserver() {
        setCancelable(false);

        if (observer != null) {
            pagerAdapter.unregisterDataSetObserver(observer);
        }

        observer = new DataSetObserver() {
            @Override
            public void onChanged() {
                setCancelable(true);
            }
        };
        pagerAdapter.registerDataSetObserver(observer);
        refreshPages();
    }

    /**
     * Appends the whole collageItems list to the back each time; callers avoid calling it twice
     * for the same items.
     */
    private void refreshPages() {
        pagerAdapter.addCollages(CollagePagerAdapter.AddDirection.Back, collageItems);
    }

    /**
     * The edit document is released on both success and failure; the export result is stored under
     * the page current when the export started.
     */
    private void exportAndSave(Bitmap bitmap, PhotoSavedCallback photoSavedCallback) {
        // The page index is captured before the asynchronous export, so the result is stored under
        // the page that was current at the start, even if the user swipes meanwhile.
        final int pageIndex = viewPager.getCurrentItem();
        final EditDocument document = new EditDocument();
        document.loadBitmap(bitmap);
        // Export parameters come from the current makeup image, while the pixels come from the
        // collage bitmap loaded into the document.
        final Exporter.ExportParams params = ViewEngine.getInstance().getExportParams(KernelFacade.MakeupStateHolder.getImageId());

        CallbackBinder.addCallback(Globals.getInstance().getExporter().export(UIImageOrientation.ImageRotate0, document, false, params), new FutureCallback<Exporter.Result>() {
            @Override
            public void onSuccess(@NonNull Exporter.Result result) {
                onExported(result);
            }

            private void onExported(@NonNull final Exporter.Result result) {
                releaseDocument();

                // After release the cache and pager are null, so the result is logged and not
                // stored or delivered.
                if (savedPhotoIds == null || viewPager == null) {
                    Log.error("SaveMyLookCollageShareDialog", "", new Throwable("call release() before image exported!!!"));
                    return;
                }

                // Records the exported id globally and caches it under the starting page, then
                // delivers the URI on the UI thread.
                Globals.getInstance().setSavedImageId(result.getImageId());
                savedPhotoIds.put(pageIndex, result.getImageId());
                Globals.runOnUiThread(() -> notifyPhotoSaved(photoSavedCallback, result));
            }

            private void notifyPhotoSaved(final PhotoSavedCallback callback, @NonNull final Exporter.Result result) {
                if (callback != null) {
                    callback.onPhotoSaved(savedUri(result.getImageId()));
                }
            }

            @Override
            public void onFailure(Throwable t) {
                releaseDocument();
                reportError("error code: " + t.getMessage());
            }

            private void releaseDocument() {
                document.release();
            }

        });
    }

    /**
     * The adapter is detached from the pager before it is released. Each field is null-checked and
     * nulled, so a second call only clears the image ids again.
     */
    public void release() {

        if (viewPager != null) {
            viewPager.setAdapter(null);
            viewPager = null;
        }

        if (pagerAdapter != null) {
            if (observer != null) {
                pagerAdapter.unregisterDataSetObserver(observer);
                observer = null;
            }
            pagerAdapter.release();
            pagerAdapter = null;
        } else {
            observer = null;
        }
        if (savedPhotoIds != null) {
            savedPhotoIds.clear();
            savedPhotoIds = null;
        }

        // Clears the image id list that loadCollage registered under ownerId.
        StatusManager.getCurrent().setImageIds(null, ownerId);
    }

    /**
     * The look type is passed to ContestShare.submit when a contest entry is sent.
     */
    public void setLookType(@NonNull PanelDataCenter.LookType lookType) {
        this.lookType = lookType;
    }

    //region brand campaign

    private void setupCloseButton() {
        // Only brand and contest show the close button, and it is hidden in consultation mode.
        // Back and done are hidden so close is the only way out.
        if (!Mode.isBrandOrContest(mode) || !PromisedTaskUtils.isActivityAlive(getActivity()) || getView() == null) {
            return;
        }
        final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) getActivity();
        getView().findViewById(R.id.collageBackBtn).setVisibility(View.INVISIBLE);
        getView().findViewById(R.id.collageDoneBtn).setVisibility(View.GONE);

        final View close = getView().findViewById(R.id.collageCloseButton);
        close.setVisibility(QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode() ? View.GONE : View.VISIBLE);

        close.setOnClickListener(baseFragmentActivity.getCallbacks().wrap(buttonView ->
        {
            onCloseClick(buttonView);
        }));
    }

    private void onCloseClick(@NonNull View button) {
        // Logs a cancel popup event with the current card before dismissing.
        new YMKResultPagePopupEvent.PopupEventBuilder(YMKResultPagePopupEvent.Operation.CANCEL).setEventId(eventId).setCardUsed(currentKey).submit();
        dismiss();
    }

    /**
     * Title and share text come from BrandCampaignPreference; an empty title hides the title view.
     */
    private void setupBrandCampaign() {
        if (mode != Mode.BRAND_CAMPAIGN) {
            return;
        }
        if (getView() == null) {
            return;
        }
        if (!TextUtils.isEmpty(BrandCampaignPreference.getInstance().getTitle())) {
            ((TextView) getView().findViewById(R.id.collageTitle)).setText(BrandCampaignPreference.getInstance().getTitle());
            getView().findViewById(R.id.collageTitle).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.collageTitle).setVisibility(View.GONE);
        }

        setRightButton(R.string.common_Share, view -> onShareClick(view));

        if (!TextUtils.isEmpty(BrandCampaignPreference.getInstance().getShareButtonText())) {
            ((TextView) getView().findViewById(R.id.collageRightButtonText)).setText(BrandCampaignPreference.getInstance().getShareButtonText());
        }
    }

    /**
     * Logs both brand-share events, then saves the current page and shares the resulting URI.
     */
    private void onShareClick(@NonNull View button) {
        ClflurryEvents.logBrandShare(String.valueOf(eventId));
        new YMKResultPagePopupEvent.PopupEventBuilder(YMKResultPagePopupEvent.Operation.SHARE).setEventId(eventId).setCardUsed(currentKey).submit();
        showWaiting();
        savePhoto(uri -> shareUri(uri));
    }

    private void shareUri(@NonNull Uri uri) {
        hideWaiting();
        // The share target is built from the stored target and page-id type preferences.
        EventUnit.ShareTo.Type type = EventUnit.ShareTo.Type.of(BrandCampaignPreference.getInstance().getShareTarget(), EventUnit.ShareTo.PageIdType.of(BrandCampaignPreference.getInstance().getPageIdType()));
        ShareUtils.ShareData data = new ShareUtils.ShareData.ShareDataBuilder().setContent(BrandCampaignPreference.getInstance().getShareContent()).setUri(uri).setTarget(type.getShareTarget()).build();
        ShareUtils.share(getActivity(), data);
    }

    //endregion

    //region contest

    private void setupContest() {
        // Contest setup runs only in BC_CONTEST mode with a live activity and a view. An EMPTY
        // event leaves the layout as inflated.
        if (mode != Mode.BC_CONTEST || !PromisedTaskUtils.isActivityAlive(getActivity()) || getView() == null) {
            return;
        }
        final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) getActivity();
        EventUnit.Event event = EventUnit.getEvent(baseFragmentActivity.getIntent());
        if (event == EventUnit.Event.EMPTY) {
            return;
        }
        if (!TextUtils.isEmpty(event.getTitle())) {
            ((TextView) getView().findViewById(R.id.collageTitle)).setText(event.getTitle());
            getView().findViewById(R.id.collageTitle).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.collageTitle).setVisibility(View.GONE);
        }

        final EditText editText = (EditText) getView().findViewById(R.id.collageTitleEditText);
        // Focus clears the field; tapping the pencil asks for the soft keyboard.
        editText.setOnFocusChangeListener((view, hasFocus) -> clearText(editText, view, hasFocus));
        editText.setText(event.getContestTitle());
        getView().findViewById(R.id.collagePencil).setOnClickListener(baseFragmentActivity.getCallbacks().wrap(view -> {
            showKeyboard(editText, view);
        }));

        setRightButton(R.string.common_Share, view -> onContestShare(editText, event, baseFragmentActivity, view));

        if (!TextUtils.isEmpty(event.getShareButtonText())) {
            ((TextView) getView().findViewById(R.id.collageRightButtonText)).setText(event.getShareButtonText());
        }
    }

    /**
     * Gaining focus clears the text, so focusing the field starts a new title.
     */
    private static void clearText(EditText editText, View view, boolean hasFocus) {
        if (hasFocus) {
            editText.getText().clear();
        }
    }

    private static void showKeyboard(@NonNull EditText editText, @NonNull View view) {
        InputMethodManager imm = StringNormalizer.checkNotNull((InputMethodManager) Globals.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE));
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * An empty title is restored to the event's contest title before saving, so the submission
     * carries that title rather than an empty one.
     */
    private void onContestShare(@NonNull final EditText editText, @NonNull final EventUnit.Event event, @NonNull BaseFragmentActivity baseFragmentActivity, @NonNull View button) {
        new YMKResultPagePopupEvent.PopupEventBuilder(YMKResultPagePopupEvent.Operation.SHARE).setEventId(eventId).setCardUsed(currentKey).submit();
        showWaiting();
        if (TextUtils.isEmpty(editText.getText().toString())) {
            editText.setText(event.getContestTitle());
        }
        savePhoto(uri -> submitContest(baseFragmentActivity, editText, uri));
    }

    private void submitContest(@NonNull BaseFragmentActivity baseFragmentActivity, @NonNull EditText editText, @Nullable Uri uri) {
        hideWaiting();
        if (uri == null) {
            return;
        }

        // Copies the activity's existing extras and adds the image URI and title. The new intent
        // is set on the activity before ContestShare.submit is called with it.
        final Intent intent = new Intent().putExtras(baseFragmentActivity.getIntent())
                .putExtra("ImageURI", uri.toString()).putExtra("ContestTitle", editText.getText().toString());
        baseFragmentActivity.setIntent(intent);

        ContestShare.submit(baseFragmentActivity, KernelFacade.getInstance().getCurrentLook(), lookType);
    }

    //endregion

    private void setLeftButton(int resId, @NonNull View.OnClickListener listener) {
        if (!PromisedTaskUtils.isActivityAlive(getActivity())) {
            return;
        }
        final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) getActivity();
        ((TextView) leftButton.findViewById(R.id.collageLeftButtonText)).setText(resId);
        leftButton.setOnClickListener(baseFragmentActivity.getCallbacks().wrap(listener));
        leftButton.setVisibility(View.VISIBLE);
    }

    private void setMiddleButton(int resId, @NonNull View.OnClickListener listener) {
        if (!PromisedTaskUtils.isActivityAlive(getActivity())) {
            return;
        }
        final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) getActivity();
        ((TextView) middleButton.findViewById(R.id.collageMiddleButtonText)).setText(resId);
        middleButton.setOnClickListener(baseFragmentActivity.getCallbacks().wrap(listener));
        middleButton.setVisibility(View.VISIBLE);
    }

    private void setRightButton(int resId, @NonNull View.OnClickListener listener) {
        if (!PromisedTaskUtils.isActivityAlive(getActivity())) {
            return;
        }
        final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) getActivity();
        ((TextView) rightButton.findViewById(R.id.collageRightButtonText)).setText(resId);
        rightButton.setOnClickListener(baseFragmentActivity.getCallbacks().wrap(listener));
        rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * The permission token is created when the button is set up and checked on each click.
     */
    private void setupSave(@NonNull TextView textView) {
        if (!PromisedTaskUtils.isActivityAlive(getActivity())) {
            return;
        }
        final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) getActivity();
        final PromisedTaskUtils.TokenTask token = PermissionChecker.tokenFor(this);

        textView.setOnClickListener(baseFragmentActivity.getCallbacks().wrap(button -> {
            onSaveClick(token, button);
        }));
        textView.setText(R.string.action_SAVE);
        textView.setVisibility(View.VISIBLE);
    }

    private void onSaveClick(@NonNull PromisedTaskUtils.TokenTask token, @NonNull View v) {
        if (!token.pass()) {
            return;
        }
        // Saves with a callback, so a reused export goes through savedUri instead of the direct
        // toast in savePhoto.
        final String cardUsed = pagerAdapter.getCount() > 0 ? pagerAdapter.getTemplate(viewPager.getCurrentItem()).name : "";
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.SAVE, cardUsed).send();
        savePhoto(uri -> onSaveDone(uri));
    }

    private static void onSaveDone(@Nullable Uri uri) {
        runToast(AppContext.get().getString(R.string.common_saved_successfully));
    }

    /**
     * Maps the consultation settings to the bottom buttons. Share with get-photo gives Share and
     * Get photo; share with print gives Share and Print; get-photo with print gives Get photo and
     * Print. The last branch uses Print alone.
     */
    private void setupDoneButtons() {
        if (!PromisedTaskUtils.isActivityAlive(getActivity()) || getView() == null) {
            return;
        }
        final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) getActivity();

        final View done = getView().findViewById(R.id.collageDoneBtn);
        done.setOnClickListener(baseFragmentActivity.getCallbacks().wrap(doneListener));

        //setup bottom
        done.setVisibility(View.VISIBLE);
        if (canShare) {
            if (canGetPhoto) {
                setMiddleButton(R.string.common_Share, shareListener);
                setRightButton(R.string.get_photo, getPhotoListener);
            } else if (canPrint) {
                setMiddleButton(R.string.common_Share, shareListener);
                setRightButton(R.string.common_Print, printListener);
            } else {
                setRightButton(R.string.common_Share, shareListener);
            }
        } else {
            if (canGetPhoto) {
                if (canPrint) {
                    setMiddleButton(R.string.get_photo, getPhotoListener);
                    setRightButton(R.string.common_Print, printListener);
                } else {
                    setRightButton(R.string.get_photo, getPhotoListener);
                }
            } else {
                //can't share and can't qrcode
                setRightButton(R.string.common_Print, printListener);
            }
        }
    }

    /**
     * Used only in the full layout, where home replaces done.
     */
    private void setupHomeButton() {
        if (!PromisedTaskUtils.isActivityAlive(getActivity()) || getView() == null) {
            return;
        }
        final BaseFragmentActivity baseFragmentActivity = (BaseFragmentActivity) getActivity();

        final View home = getView().findViewById(R.id.collageHomeButton);
        home.setOnClickListener(baseFragmentActivity.getCallbacks().wrap(homeListener));

        //setup bottom
        home.setVisibility(View.VISIBLE);
    }

    /**
     * Runs only in consultation mode. With all three actions enabled it shows home plus three
     * buttons; otherwise setupDoneButtons fills fewer slots.
     */
    private void setupButtons() {
        if (!QuickLaunchPreferenceHelper.QuickLaunchDefaults.isConsultationMode()) {
            return;
        }
        if (simpleLayout) {
            setupDoneButtons();
        } else {
            setupHomeButton();
            setLeftButton(R.string.common_Share, shareListener);
            setMiddleButton(R.string.get_photo, getPhotoListener);
            setRightButton(R.string.common_Print, printListener);
        }
    }

    /**
     * Prints the current page bitmap in monochrome. An invalid bitmap shows an error toast
     * instead.
     */
    private void onPrintClick(@NonNull View view) {
        final String cardUsed = pagerAdapter.getCount() > 0 ? pagerAdapter.getTemplate(viewPager.getCurrentItem()).name : "";
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.PRINT, cardUsed).send();
        final PrintHelper printHelper = new PrintHelper(getActivity());
        final int colorMode = PrintHelper.COLOR_MODE_MONOCHROME;
        printHelper.setColorMode(colorMode);
        final Bitmap bitmap = pagerAdapter.getBitmap(viewPager.getCurrentItem());
        if (BitmapUtils.isValid(bitmap)) {
            printHelper.printBitmap("Face Makeup  Collage", bitmap);
        } else {
            runToast(AppContext.get().getString(R.string.more_error));
        }
    }

    /**
     * Saves, or reuses, the current page's export and opens the QR code page with its URI.
     */
    private void onQrClick(@NonNull View button) {
        final String cardUsed = pagerAdapter.getCount() > 0 ? pagerAdapter.getTemplate(viewPager.getCurrentItem()).name : "";
        new YMKBeforeAfterEvent(YMKBeforeAfterEvent.Operation.GET_QR_CODE, cardUsed).send();
        savePhoto(uri -> openQr(uri));
    }

    private void openQr(@NonNull Uri uri) {
        if (!PromisedTaskUtils.isActivityAlive(getActivity())) {
            return;
        }
        // Hosts that implement Marker get the landscape QR activity. The source is written into
        // the intent for analytics.
        Intent intent = new Intent(getActivity(), getActivity() instanceof Marker ? LandscapePhotoQRCodeActivity.class : PhotoQRCodeActivity.class).putExtra("KEY_IMAGE_URI", uri);
        YMKPhoto_QrcodeEvent.Source.B_A_CARD.writeToIntent(intent);
        getActivity().startActivity(intent);
    }
}
