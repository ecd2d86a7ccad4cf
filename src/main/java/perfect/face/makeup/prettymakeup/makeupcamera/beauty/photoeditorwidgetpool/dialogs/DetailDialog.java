/*
 * Builds and runs a dialog that details one makeup look: its title, a list of the applied items
 * and products taken from a DataEditCenter, optional before and after images, and a row of action
 * buttons. The Builder gathers flags and the constructor copies them into final fields. onCreate
 * finds the views and calls setupViews, which fills the title, tutorial button, list and bottom
 * buttons. The before and after images are rendered on a background pool only once the window is
 * shown, then bound to two touch-linked views and recycled again in onStop. Taps on list rows
 * either apply the chosen beauty mode or open a product's shop page.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.dialogs;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.google.common.util.concurrent.ListenableFutureTask;
import com.pf.common.concurrent.CallbackAdapter;
import com.pf.common.concurrent.CallbackBinder;
import com.pf.common.lang.StringNormalizer;
import com.pf.common.utility.Bitmaps;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.Log;
import com.pf.common.utility.PermissionChecker;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.MakeupMode;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.ActivityHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKDetailPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.facade.KernelFacade;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.YMKNetworkAPI;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.networktaskmanager.response.ItemsResponse.ResponseItem;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionStatus;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.viewengine.EditDocument;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.pages.editview.savemylook.DetailAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuActionListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.ShopActionHandler;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.MakeupImageLoader;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.SoftInputUtils;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.CameraActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LauncherActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.LookSharingActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.WebViewerExActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.common.BaseRecyclerAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel.LooksImageAdapter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.lookspanel.MakeupStoreShoppingHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.touchview.TouchImageView;

import ui.dialogs.AlertDialog;
import ui.dialogs.BaseDialog;

// view for detailing looks
public final class DetailDialog extends BaseDialog {

    /**
     * Told which beauty mode was picked when a list row is triggered; may be null, in which case
     * nothing is notified.
     */
    private final ModeCallback callback;

    /**
     * Look state the dialog describes; onCreate dismisses at once when it is null, so every later
     * method reads it without a null check.
     */
    private final DataEditCenter makeupState;

    private final boolean showHowToButton;
    private final boolean userMadeEnabled;
    private final boolean showCamButton;
    private final boolean showHomeButton;
    private final boolean showOverlay;
    private final boolean fromEditor;
    private final boolean showBeforeAfter;
    private final boolean adapterFlag;
    /**
     * Set in setupBottomButtons and read by updateShareButtons, which can run later from the
     * look-type observer, so it must be assigned before that observer is registered.
     */
    private boolean purchaseAllShown;
    private boolean howToShown;

    private View contentView;
    private View backButton;

    /**
     * Both bitmaps are written by the background render task, handed to the image views in
     * showImages, and recycled and cleared in onStop.
     */
    private Bitmap beforeBitmap;
    private Bitmap afterBitmap;
    private TouchImageView beforeImage;
    private TouchImageView afterImage;
    private DetailAdapter adapter;

    /**
     * Checks each makeup category in turn and returns true at the first one with a style, so cost
     * depends on how early a match is found; a null state gives false. The five accessory states
     * are tested in one branch, so any one of them counts.
     */
    public static boolean hasSkuContent(@Nullable final DataEditCenter makeupState) {
        if (makeupState == null) {
            return false;
        }

        if (DataEditCenter.hasStyle(makeupState.getEyeShadow())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getLipstick())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getBlush())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getEyeLiner())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getEyeLashes())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getEyebrow())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getColorInfo())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getFoundationData())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getContour())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getHighlight())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getHairDye())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getDoubleEyelid())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getEyeWearState()) ||
                DataEditCenter.hasStyle(makeupState.getHairBandState()) ||
                DataEditCenter.hasStyle(makeupState.getNecklaceState()) ||
                DataEditCenter.hasStyle(makeupState.getEarringsState()) ||
                DataEditCenter.hasStyle(makeupState.getHatState())) {
            return true;
        } else if (DataEditCenter.hasStyle(makeupState.getWig())) {
            return true;
        } else //noinspection RedundantIfStatement
            if (DataEditCenter.hasStyle(makeupState.getFaceArt())) {
                return true;
            }

        return false;
    }

    /**
     * Both session helpers ask the same question of the DataEditCenter that KernelFacade reports
     * as current.
     */
    public static boolean hasSkuInSession() {
        return hasSkuContent(KernelFacade.getCurrentDataEditCenter());
    }

    public static boolean hasSkuInCurrentSession() {
        return hasSkuContent(KernelFacade.getCurrentDataEditCenter());
    }

    /**
     * The sharing screen receives every extra of the host activity's intent plus the look GUID
     * under "Guid". When the network is down, only an alert with a single OK button is shown and
     * nothing is started.
     */
    private final View.OnClickListener shareListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new YMKDetailPageEvent.PageEventBuilder(YMKDetailPageEvent.Operation.SHARE_LOOK).send();

            if (YMKNetworkAPI.isNetworkAvailable()) {
                Intent share = new Intent(DetailDialog.this.getActivity(), LookSharingActivity.class);
                share.putExtras(getActivity().getIntent());
                share.putExtra("Guid", makeupState.getLookGuid());
                getActivity().startActivity(share);
            } else {
                new AlertDialog.AlertDialogBuilder(getActivity())
                        .withoutTitle()
                        .setMessage(R.string.network_not_available)
                        .setPositiveButton(R.string.dialog_Ok, null)
                        .show();
            }
        }
    };
    /**
     * Opens a web view at the purchase URL built from the look GUID; the button this is bound to
     * is shown only when purchaseAllShown is true.
     */
    private final View.OnClickListener purchaseAllListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            new YMKDetailPageEvent.PageEventBuilder(YMKDetailPageEvent.Operation.PURCHASE_ALL).send();

            Intent intent = new Intent(DetailDialog.this.getActivity(), WebViewerExActivity.class);
            intent.putExtra(
                    "RedirectUrl", MakeupStoreShoppingHelper.buildPurchaseUrl(makeupState.getLookGuid()));
            getActivity().startActivity(intent);
        }
    };
    /**
     * Dismisses first, then, only in LOOKS mode and only inside EditViewActivity, applies a null
     * image state to the editor.
     */
    private final View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            dismiss();
            if (StatusManager.getCurrent().getMakeupMode() == MakeupMode.LOOKS) {
                if (getActivity() instanceof EditViewActivity) {
                    ((EditViewActivity) getActivity()).applyImageState((ImageStateInfo) null);
                }
            }
        }
    };
    /**
     * Opens the launcher and finishes the host activity, so the user does not come back to it with
     * the back key.
     */
    private final View.OnClickListener makeupCamListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            ActivityHelper.openLauncher((Context) getActivity());
            getActivity().finish();
        }
    };
    private final View.OnClickListener homeListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            final Activity activity = getActivity();
            // FLAG_ACTIVITY_CLEAR_TOP makes Android reuse a LauncherActivity already in the task
            // and drop the activities above it; the host is then finished too.
            activity.startActivity(new Intent(activity, LauncherActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            activity.finish();
        }
    };
    private final OnKeyListener keyListener = new OnKeyListener() {
        @Override
        public boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event) {
            // While the back button is disabled every key is consumed, so no key event reaches the
            // dialog.
            if (!backButton.isEnabled()) {
                return true;
            }
            // Only the release of the back key is routed through the back button's click, so the
            // back behaviour runs once per press instead of on both key down and key up.
            if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                backButton.performClick();
                return true;
            }
            return false;
        }
    };

    private final BaseRecyclerAdapter.TriggerListener itemTriggerListener = new BaseRecyclerAdapter.TriggerListener() {

        @Override
        public boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {
            // After one row has been handled the back button is made unclickable, so later taps
            // land here and are swallowed; face-art rows are also swallowed when the dialog came
            // from the editor.
            if (!isBackClickable() || isFaceArt(holder)) {
                return true;
            }

            final DetailAdapter.DetailItem item = adapter.getItem(holder.getItemPosition()).item;

            if (callback != null) {
                callback.onModeSelected(item.getBeautyMode());
            }

            // The order matters: the dialog is dismissed and further triggers are blocked before
            // the camera is started or the look is applied, so a fast second tap cannot act again.
            dismiss();
            setBackClickable(false);

            // From the editor, the camera is opened with the row's SKU type and GUID and
            // KEEP_CURRENT_SETTING set to true. Otherwise, when hosted by EditViewActivity, the
            // panel is hidden and the row's look is applied in place.
            if (fromEditor) {
                Intent intent = new Intent(DetailDialog.this.getActivity(), CameraActivity.class);
                intent.putExtra("SkuType", item.getSku().getType());
                intent.putExtra("SkuGuid", item.getSku().getGuid());
                intent.putExtra("KEEP_CURRENT_SETTING", true);
                getActivity().startActivity(intent);
            } else if (getActivity() instanceof EditViewActivity) {
                EditViewActivity activity = ((EditViewActivity) getActivity());
                activity.getCallbacks().runAfter(1, TimeUnit.SECONDS, null);
                activity.setPanelVisible(false);
                activity.applyLook(item.getBeautyMode().getMakeupMode(), item.getBeautyMode(), item.getLookId());
            }
            return true;
        }

        // Read for every trigger before the row is processed; it is only true when both fromEditor
        // is set and the row's mode is FACE_ART.
        private boolean isFaceArt(final BaseRecyclerAdapter.BaseViewHolder holder) {
            final DetailAdapter.DetailItem item = adapter.getItem(holder.getItemPosition()).item;
            return DetailDialog.this.fromEditor && item.getBeautyMode() == BeautyMode.FACE_ART;
        }
    };
    private final BaseRecyclerAdapter.TriggerListener productTriggerListener = new BaseRecyclerAdapter.TriggerListener() {

        @Override
        public boolean onTrigger(final BaseRecyclerAdapter.BaseViewHolder holder) {

            // The analytics operation depends on which button the row currently shows: purchase is
            // checked before more info. If neither is visible, false is returned and no event is
            // sent.
            final YMKDetailPageEvent.PageEventBuilder builder;
            if (isViewVisible(holder, R.id.details_purchase)) {
                builder = new YMKDetailPageEvent.PageEventBuilder(YMKDetailPageEvent.Operation.PURCHASE);
            } else if (isViewVisible(holder, R.id.details_more_info)) {
                builder = new YMKDetailPageEvent.PageEventBuilder(YMKDetailPageEvent.Operation.MORE_INFO);
            } else {
                return false;
            }

            final SkuController.SkuProduct product = adapter.getItem(holder.getItemPosition()).item.getProduct();

            builder.setSkuGuid(product.getGuid()).send();

            // Only the first available action runs, in this order: shop, shopping cart, more info,
            // free sample. A product with none of them still consumes the trigger.
            final SkuActionListener actionListener = new ShopActionHandler();
            if (product.isShopAvailable()) {
                actionListener.openShop(getActivity(), product);
            } else if (product.hasShoppingCart()) {
                actionListener.openShoppingCart(getActivity(), product);
            } else if (product.hasMoreInfo()) {
                actionListener.openMoreInfo(getActivity(), product);
            } else if (product.hasFreeSample()) {
                actionListener.openFreeSample(getActivity(), product);
            }

            return true;
        }

        // A view missing from the row's layout counts as not visible, so rows without these
        // buttons fall through to the false result.
        boolean isViewVisible(final BaseRecyclerAdapter.BaseViewHolder holder, int viewId) {
            View view = holder.itemView.findViewById(viewId);
            return view != null && view.getVisibility() == View.VISIBLE;
        }
    };

    /**
     * The dismiss listener is attached here, so it also runs when onCreate dismisses a dialog that
     * has no makeup state.
     */
    private DetailDialog(final Builder builder) {
        super(builder.activity, R.layout.detail_dialog);
        setOnDismissListener(builder.dismissListener);

        callback = builder.callback;
        makeupState = builder.makeupState;
        showHowToButton = builder.showHowTo;
        userMadeEnabled = builder.userMadeEnabled;
        showCamButton = builder.showCamButton;
        showHomeButton = builder.showHomeButton;
        showOverlay = builder.showOverlay;
        fromEditor = builder.fromEditor;
        showBeforeAfter = builder.showBeforeAfter;
        adapterFlag = builder.adapterFlag;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The missing state is reported as a NullPointerException and the dialog closes before any
        // view is looked up or any listener is set.
        if (makeupState == null) {
            Log.report("DetailDialog", new NullPointerException("mMakeupState == null"));
            dismiss();
            return;
        }

        contentView = createContentView();
        backButton = contentView.findViewById(R.id.details_back_button);
        beforeImage = (TouchImageView) contentView.findViewById(R.id.details_before_image);
        afterImage = (TouchImageView) contentView.findViewById(R.id.details_after_image);

        backButton.setOnClickListener(backListener);

        setOnKeyListener(keyListener);
        // SOFT_INPUT_ADJUST_NOTHING keeps the layout from resizing when the keyboard opens for
        // renaming a look.
        StringNormalizer.requireNonNull(getWindow()).setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        setupViews();
        logShowEvent();
    }

    private static void logShowEvent() {
        new YMKDetailPageEvent.PageEventBuilder(YMKDetailPageEvent.Operation.SHOW).send();
    }

    /**
     * Every dismissal sends the BACK event, including those caused by a row selection, a failed
     * image load or a missing state, not only taps on the back button.
     */
    @Override
    public void dismiss() {
        super.dismiss();
        new YMKDetailPageEvent.PageEventBuilder(YMKDetailPageEvent.Operation.BACK).send();
    }

    /**
     * The views drop their bitmaps before recycling, so neither view keeps drawing a recycled
     * bitmap.
     */
    @Override
    protected void onStop() {
        beforeImage.setImageBitmap(null);
        afterImage.setImageBitmap(null);
        if (beforeBitmap != null) {
            beforeBitmap.recycle();
            beforeBitmap = null;
        }
        if (afterBitmap != null) {
            afterBitmap.recycle();
            afterBitmap = null;
        }
        super.onStop();
    }

    /**
     * All four setup steps need contentView, so this must run after onCreate has assigned it.
     * Image loading is deferred to the show listener.
     */
    private void setupViews() {

        setupHowTo();
        bindTitle();
        setupList();
        setupBottomButtons();

        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {
                if (!showBeforeAfter) {
                    hideBeforeAfter();
                } else {
                    loadImages();
                }
            }
        });
    }

    @SuppressLint("CheckResult")
    private void bindTitle() {
        // Looks unknown to PanelDataCenter keep the title layout as inflated and get no rename
        // handler.
        if (!PanelDataCenter.hasLook(makeupState.getLookGuid())) {
            return;
        }
        final View container = contentView.findViewById(R.id.details_title_container);
        final TextView title = (TextView) contentView.findViewById(R.id.details_title);
        final View editPen = contentView.findViewById(R.id.details_title_edit_pen);
        final View editBaseline = contentView.findViewById(R.id.details_title_edit_baseline);
        PanelDataCenter.getLookAsync(makeupState.getLookGuid())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(lookInfo -> {
                    // The title is only filled when the state holds edit data. The pen, baseline
                    // and rename tap are enabled only for USERMADE looks.
                    if (makeupState.hasEditData()) {
                        title.setText(PanelDataCenter.getLookName(lookInfo.getGuid()));

                        PanelDataCenter.observeLookType(makeupState.getLookGuid(), type -> {
                            if (isUserMade(type)) {
                                editPen.setVisibility(View.VISIBLE);
                                editBaseline.setVisibility(View.VISIBLE);
                                // After a rename, the title shows the new name, and when hosted by
                                // EditViewActivity the same look is selected again so the editor
                                // picks up the change.
                                SoftInputUtils.TextInputCallback textInputCallback = new LooksImageAdapter.LookNameInput(lookInfo) {
                                    @Override
                                    public void onTextChanged(String name) {
                                        super.onTextChanged(name);
                                        title.setText(name);
                                        if (getActivity() instanceof EditViewActivity) {
                                            EditViewActivity activity = ((EditViewActivity) getActivity());
                                            activity.selectLook(makeupState.getLookGuid());
                                        }
                                    }
                                };
                                // The host activity must implement ClickThrottle.Host, or this
                                // cast fails. The throttle wraps the click that opens the keyboard
                                // with the look's current name.
                                container.setOnClickListener(((ClickThrottle.Host) getActivity()).getCallbacks().throttle(new View.OnClickListener() {
                                    @Override
                                    public void onClick(final View v) {
                                        SoftInputUtils.show(getActivity(), PanelDataCenter.getLookName(lookInfo.getGuid()), textInputCallback);
                                    }
                                }));
                            }
                        });
                    }
                });
    }

    private boolean isUserMade(final PanelDataCenter.LookType type) {
        return type == PanelDataCenter.LookType.USERMADE;
    }

    @SuppressLint("StaticFieldLeak")
    private void loadImages() {
        // init images after the window is shown
        ListenableFutureTask<Void> task = ListenableFutureTask.create(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                // Both images come from the status of the current image ID: the compare state
                // becomes the before image and the session state becomes the after image.
                SessionStatus status = StatusManager.getCurrent().getStatus(StatusManager.getCurrent().getImageId());

                beforeBitmap = renderDocument(status.getCompareState().getImage());
                afterBitmap = renderDocument(status.getSessionState().getImage());

                return null;
            }

            Bitmap renderDocument(final EditDocument document) {
                // The document's width and height are truncated to int for an ARGB_8888 bitmap.
                // The content is copied in and stylized, and the intermediate bitmap is recycled,
                // so only the stylized result is kept.
                Bitmap bitmap = Bitmaps.createBitmap((int) document.getWidth(), (int) document.getHeight(), Bitmap.Config.ARGB_8888);
                document.copyTo(bitmap);
                Bitmap result = Stylist.stylize(bitmap, true);
                bitmap.recycle();
                return result;
            }
        });

        // A one-element array lets the anonymous callback reach the session opened here and close
        // it in onComplete.
        Session[] session = {((BaseFragmentActivity) getActivity()).openSession(0L, 0)};

        CallbackBinder.bind(task,
                PermissionChecker.withCallback(PermissionChecker.forActivity(getActivity()),
                        new CallbackAdapter<Void>() {
                            @Override
                            public void onSuccess(final Void result) {
                                // Both renders are needed for the comparison; if either is null
                                // the dialog is dismissed instead of showing half of it.
                                if (beforeBitmap != null && afterBitmap != null) {
                                    showImages();
                                } else {
                                    dismiss();
                                }
                            }

                            @Override
                            public void onFailure(final Throwable throwable) {
                                Log.e("DetailDialog", "initImage()", throwable);
                                dismiss();
                            }

                            @Override
                            public void onComplete() {
                                session[0].close();
                            }
                        }));

        // The render runs on AsyncTask's shared pool. The callbacks bound above handle showing the
        // images, dismissing, and closing the session.
        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
    }

    /**
     * Hides the comparison area and the event barrier over it; showImages hides the same barrier
     * once images are ready.
     */
    private void hideBeforeAfter() {
        contentView.findViewById(R.id.before_after_image).setVisibility(View.GONE);
        contentView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
    }

    @SuppressLint("CheckResult")
    private void setupHowTo() {
        // A look without a GUID returns before the response map is fetched, so the tutorial button
        // keeps the visibility set in the layout.
        if (TextUtils.isEmpty(makeupState.getLookGuid())) {
            return;
        }
        final View howTo = contentView.findViewById(R.id.details_how_to_btn);

        CallbackBinder.bind(MakeupImageLoader.fetchResponseMap(), new CallbackAdapter<Map<String, ResponseItem>>() {
            @Override
            public void onSuccess(final Map<String, ResponseItem> map) {
                // The map is keyed by lowercase GUIDs, so a GUID like "ABC" is looked up as "abc".
                // The button shows only when the builder allows it and the map has an entry.
                howToShown = showHowToButton && map.containsKey(makeupState.getLookGuid().toLowerCase());
                howTo.setVisibility(howToShown ? View.VISIBLE : View.GONE);
                howTo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        new YMKDetailPageEvent.PageEventBuilder(YMKDetailPageEvent.Operation.TUTORIAL).send();
                        // The entry is looked up again on click, and a missing entry makes the
                        // click do nothing after the event has been sent.
                        ResponseItem item = map.get(makeupState.getLookGuid().toLowerCase());
                        if (item != null) {
                            ActivityHelper.openUrl(getActivity(), item.url);
                        }
                    }
                });
            }
        });
    }

    private void setupList() {
        final RecyclerView list = (RecyclerView) contentView.findViewById(R.id.look_details);

        // The adapter reads the same state and the builder's adapter flag; the overlay setting is
        // applied before the adapter is attached to the list.
        adapter = new DetailAdapter(getActivity(), makeupState, adapterFlag);
        adapter.setShowOverlay(showOverlay);

        list.setAdapter(adapter);

        // Product rows get the shopping handler; every type in VIEW_TYPE_ORDER then gets the item
        // handler under its ordinal.
        adapter.registerTrigger(DetailAdapter.ViewType.PRODUCT.ordinal(), productTriggerListener);

        for (DetailAdapter.ViewType type : DetailAdapter.VIEW_TYPE_ORDER) {
            adapter.registerTrigger(type.ordinal(), itemTriggerListener);
        }
    }

    @SuppressLint("CheckResult")
    private void setupBottomButtons() {
        final View bottomButtons = contentView.findViewById(R.id.details_bottom_button);
        final View shareButton = contentView.findViewById(R.id.details_share_btn);
        final View purchaseAllButton = contentView.findViewById(R.id.details_purchase_all_btn);
        final View makeupCamButton = contentView.findViewById(R.id.details_makeup_cam_btn);
        final View homeButton = contentView.findViewById(R.id.details_home_btn);

        // Purchase-all is hidden whenever the camera or home button is shown. For example, no
        // camera button, no home button, edit data present and the store available for the GUID
        // give true.
        purchaseAllShown = !showCamButton &&
                !showHomeButton &&
                makeupState.hasEditData() &&
                MakeupStoreShoppingHelper.isAvailable(makeupState.getLookGuid());

        // The share button and the bar holding the buttons depend on the look type, which arrives
        // through this observer, possibly after the remaining buttons are set.
        PanelDataCenter.observeLookType(makeupState.getLookGuid(), type -> {
            updateShareButtons(bottomButtons, shareButton, type);
        });

        purchaseAllButton.setVisibility(purchaseAllShown ? View.VISIBLE : View.GONE);
        purchaseAllButton.setOnClickListener(purchaseAllListener);

        makeupCamButton.setVisibility(showCamButton ? View.VISIBLE : View.GONE);
        makeupCamButton.setOnClickListener(makeupCamListener);

        homeButton.setVisibility(showHomeButton ? View.VISIBLE : View.GONE);
        homeButton.setOnClickListener(homeListener);
    }

    /**
     * The bar stays visible if any button in it can show. For example, user-made looks enabled and
     * type USERMADE show share and the bar; with every flag false the bar is hidden.
     */
    private void updateShareButtons(final View bottomButtons, final View shareButton, final PanelDataCenter.LookType type) throws Exception {
        final boolean isUserMade = userMadeEnabled && isUserMade(type);

        bottomButtons.setVisibility(purchaseAllShown || isUserMade || showCamButton || showHomeButton ? View.VISIBLE : View.GONE);
        shareButton.setVisibility(isUserMade ? View.VISIBLE : View.GONE);
        shareButton.setOnClickListener(shareListener);
    }

    /**
     * Clickability, not the enabled state, is the flag row triggers check; the key listener checks
     * the enabled state.
     */
    private void setBackClickable(final boolean shouldBeClickable) {
        backButton.setClickable(shouldBeClickable);
    }

    private boolean isBackClickable() {
        return backButton.isClickable();
    }

    // handle the touch synchronization between two images
    private void showImages() {
        // When one image is zoomed, its touches are also passed to the other, so panning or
        // zooming moves both together; unzoomed touches are swallowed without being passed on.
        beforeImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (beforeImage.isZoomed()) {
                    afterImage.forwardTouch(event, false);
                }
                return true; // always block the event
            }
        });
        afterImage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (afterImage.isZoomed()) {
                    beforeImage.forwardTouch(event, false);
                }
                return true; // always block the event
            }
        });
        // The barrier is only removed once both bitmaps exist, and the bitmaps are handed over
        // last.
        contentView.findViewById(R.id.event_barrier).setVisibility(View.GONE);
        beforeImage.setImageBitmap(beforeBitmap);
        afterImage.setImageBitmap(afterBitmap);
    }

    /**
     * Receives the beauty mode of the triggered list row.
     */
    @FunctionalInterface
    public interface ModeCallback {
        void onModeSelected(final BeautyMode type);
    }

    /**
     * Only the activity and makeup state are required. showBeforeAfter defaults to true; every
     * other flag defaults to false and the callback and dismiss listener to null.
     */
    public static final class Builder {
        private final Activity activity;
        private final DataEditCenter makeupState;
        private ModeCallback callback;

        private boolean showHowTo;
        private boolean userMadeEnabled;
        private boolean showCamButton;
        private boolean showHomeButton;
        private boolean showOverlay;
        private boolean fromEditor;
        private boolean adapterFlag;

        private boolean showBeforeAfter = true;

        private DialogInterface.OnDismissListener dismissListener;

        public Builder(final Activity activity,
                       final DataEditCenter makeupState) {
            this.activity = activity;
            this.makeupState = makeupState;
        }

        public Builder setOnDismissListener(final DialogInterface.OnDismissListener dismissListener) {
            this.dismissListener = dismissListener;
            return this;
        }

        public Builder setCallback(final ModeCallback callback) {
            this.callback = callback;
            return this;
        }

        public Builder setShowHowTo(final boolean showHowTo) {
            this.showHowTo = showHowTo;
            return this;
        }

        public Builder setUserMadeEnabled(final boolean userMadeEnabled) {
            this.userMadeEnabled = userMadeEnabled;
            return this;
        }

        public Builder setShowCamButton(final boolean showCamButton) {
            this.showCamButton = showCamButton;
            return this;
        }

        public Builder setShowHomeButton(boolean showHomeButton) {
            this.showHomeButton = showHomeButton;
            return this;
        }

        public Builder setShowOverlay(final boolean showOverlay) {
            this.showOverlay = showOverlay;
            return this;
        }

        public Builder setShowBeforeAfter(final boolean showBeforeAfter) {
            this.showBeforeAfter = showBeforeAfter;
            return this;
        }

        public Builder setAdapterFlag(boolean adapterFlag) {
            this.adapterFlag = adapterFlag;
            return this;
        }

        public Builder setFromEditor(boolean fromEditor) {
            this.fromEditor = fromEditor;
            return this;
        }

        /**
         * Each call creates a new dialog from the current settings; the makeup state passed in is
         * checked only later, in onCreate.
         */
        public DetailDialog build() {
            return new DetailDialog(this);
        }
    }

}
