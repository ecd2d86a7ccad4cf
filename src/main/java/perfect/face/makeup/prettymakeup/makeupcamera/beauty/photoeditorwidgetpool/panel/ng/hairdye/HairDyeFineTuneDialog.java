/*
 * Hosts a manual fine-tune dialog for hair dye that sits over the photo editor. On creation it
 * points the editor's touch controller at the brush session and activates the shared
 * HairDyeBrushHandler. It also wires the brush-size buttons and a two-entry brush/eraser bar to
 * that handler. Touches between the top bar and the action bar are passed on to the activity,
 * while the two action-bar buttons either commit the fine-tune through VenusHelper or cancel it
 * and then run an ApplyTask that restores the saved hair dye item into Stylist. Dismissal restores
 * the default pan-zoom session and deactivates the brush handler.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.hairdye;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyberlink.beautycircle.Intents;
import com.pf.common.lang.StringNormalizer;
import com.pf.common.rx.RxUtils;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.LocaleUtils;
import com.pf.common.utility.PermissionChecker;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.Arrays;
import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKSavingPageEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.HairDyeBrushHandler;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.TouchDispatcher;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.VenusHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.panzoomviewer.PanZoomViewer;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.FeatureCategoryBar;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditoractivity.EditViewActivity;
import ui.dialogs.BaseDialog;

class HairDyeFineTuneDialog extends BaseDialog {
    /**
     * Process-wide instance taken from HairDyeBrushHandler.getInstance() and initialised only when
     * this field is still null; later setups on the same dialog just reactivate it.
     */
    private HairDyeBrushHandler brushHandler;

    private LinearLayout brushSizeGroup;
    /**
     * Y bounds of the band whose touches are forwarded, filled in once by the layout listener;
     * both stay 0 until the first layout, so before then only touches at y 0 are forwarded.
     */
    private float topBarBottom;
    private float actionBarTop;
    private ClickThrottle clickThrottle = new ClickThrottle();
    /**
     * Built once per dialog from the constructor's dye item and callback; the brush handler keeps
     * it, and the close button also runs it after a cancel.
     */
    private final Runnable applyRunnable;

    HairDyeFineTuneDialog(final Activity activity, int themeResId, final DataEditCenter.HairDyeItem dyeItem, final ApplyCallback applyCallback) {
        super(activity, themeResId);
        applyRunnable = new ApplyTask(dyeItem, applyCallback);
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        init();
    }

    private void init() {
        StringNormalizer.checkNotNull(getWindow()).setWindowAnimations(R.style.WindowNoAnimation);
        clickThrottle = new ClickThrottle();
        bindSession();
        setupViews();
        // Order matters: brushHandler must be set here before setupBrushModes, because the
        // category bar's selection callback dereferences it.
        setupBrushHandler();
        setupBrushModes();
        setupHelpButton();
        setupLayoutListener();
    }

    private void bindSession() {
        if (getActivity() instanceof EditViewActivity) {
            ((EditViewActivity) getActivity()).getTouchController().setTouchSession(TouchDispatcher.sessionId);
        }
    }

    private void unbindSession() {
        if (getActivity() instanceof EditViewActivity) {
            ((EditViewActivity) getActivity()).getTouchController().setTouchSession(PanZoomViewer.DEFAULT_SESSION_ID);
        }
    }

    private void setupViews() {
        View contentView = findViewById(R.id.hairDyeFineTuneView);

        TextView titleView = contentView.findViewById(R.id.feature_room_title);
        titleView.setText(R.string.edit_manual_btn_text);

        // The close button cancels the fine-tune and then applies the saved item, while the apply
        // button commits the fine-tune; both listeners go through the shared ClickThrottle.
        contentView.findViewById(R.id.editingActionBarCloseButton).setOnClickListener(clickThrottle.wrap(applyClickListener));
        contentView.findViewById(R.id.editingActionBarApplyButton).setOnClickListener(clickThrottle.wrap(revertClickListener));

        brushSizeGroup = (LinearLayout) findViewById(R.id.panelHairDyeBrushSizeGroup);
        // Every child of the group gets the same size listener, which maps the child's id to a
        // size.
        for (int i = 0; i < brushSizeGroup.getChildCount(); i++) {
            brushSizeGroup.getChildAt(i).setOnClickListener(brushSizeListener);
        }
        // Preselects the third button to match the BRUSH_SIZES[2] default that setupBrushHandler
        // gives the handler.
        selectButton(R.id.panelHairDyeBrushSizeBtn3);
    }

    private void setupBrushModes() {
        new HairDyeCategoryBar(getContentView()) {
            @Override
            public void onCategorySelected(CategoryItem item, boolean userAction) {
                // The item's position in the shared list decides the mode: index 0 (brush) adds,
                // and any other index, including -1 for an unknown item, removes.
                int index = createCategories().indexOf(item);
                HairDyeBrushHandler.BrushMode brushMode =
                        (index == 0) ? HairDyeBrushHandler.BrushMode.ADD_BRUSH_STATE : HairDyeBrushHandler.BrushMode.DEL_BRUSH_STATE;
                brushHandler.setBrushMode(brushMode);
            }
        }.setup();
    }

    private void setupBrushHandler() {
        if (brushHandler == null) {
            brushHandler = HairDyeBrushHandler.getInstance();
            brushHandler.init();
        }
        brushHandler.activate();
        // Starts in remove mode with the third entry of BRUSH_SIZES, matching the preselected size
        // button.
        brushHandler.setBrushMode(HairDyeBrushHandler.BrushMode.DEL_BRUSH_STATE);
        brushHandler.setBrushSize(HairDyeBrushHandler.BRUSH_SIZES[2], true);

        brushHandler.setApplyTask(applyRunnable);
    }

    private void setupHelpButton() {
        View btn = findViewById(R.id.helpToBc);
        // The help button stays in its layout state unless the view exists and the tutorial helper
        // has a post id for this feature.
        if (btn != null && TutorialHelper.hasPostId(getTutorialPostId())) {
            btn.setVisibility(View.VISIBLE);
            btn.setOnClickListener(clickThrottle.wrap(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Marks on EditViewActivity that the help page was opened, logs a HELP
                    // saving-page event, then opens the tutorial post URI.
                    EditViewActivity.helpPageOpened = true;
                    new YMKSavingPageEvent(YMKSavingPageEvent.Operation.HELP).send();
                    Uri postUri = TutorialHelper.getPostUri(getPostId());
                    Intents.openUri(getActivity(), postUri, null, null);
                }
            }));
        }
    }

    static String getPostId() {
        return getTutorialPostId();
    }

    private void setupLayoutListener() {
        findViewById(R.id.hairDyeFineTuneView).addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right,
                                       int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Removes itself first so the bounds are captured only on the first layout pass.
                findViewById(R.id.hairDyeFineTuneView).removeOnLayoutChangeListener(this);

                View topBar = findViewById(R.id.brushFineTuneTopBarArea);
                // Bottom edge is the bar's Y plus its measured height; for example, Y 0 and height
                // 120 give 120.
                topBarBottom = topBar.getY() + topBar.getMeasuredHeight();

                View actionBar = findViewById(R.id.hairDyeFineTuneActionBar);
                actionBarTop = actionBar.getY();
            }
        });
    }

    //Util ----------------------------------
    private static String getTutorialPostId() {
        return TutorialHelper.HAIR_DYE_FINE_TUNE.getButtonId();
    }

    private void selectButton(int id) {
        for (int i = 0; i < brushSizeGroup.getChildCount(); i++) {
            View view = brushSizeGroup.getChildAt(i);
            view.setActivated(id == view.getId());
        }
    }

    @Override
    public void dismiss() {
        // Dismissal is skipped entirely while the activity's permission check fails, which leaves
        // the touch session bound and the brush active.
        if (!PermissionChecker.forActivity(getActivity()).pass()) {
            return;
        }
        // The touch session goes back to the default before super.dismiss, so the editor stops
        // routing touches to the brush session once the dialog closes.
        unbindSession();
        brushHandler.deactivate();
        super.dismiss();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (isInFineTuneArea(e)) {
            // Touches in the band are replayed on the activity and reported as consumed, so the
            // dialog itself does nothing with them.
            getActivity().dispatchTouchEvent(e);
            return true;
        } else {
            return super.onTouchEvent(e);
        }
    }

    // Touches between the top bar and the action bar are handed to the editing view behind the dialog.
    private boolean isInFineTuneArea(MotionEvent e) {
        // Both bounds are inclusive: with topBarBottom 120 and actionBarTop 1700, y values of 120
        // and 1700 qualify but 119 does not.
        return ((EditViewActivity) getActivity()).getTouchController() != null && e.getY() >= topBarBottom && e.getY() <= actionBarTop;
    }

    //Listener -------------------------------
    private final View.OnClickListener revertClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The commit result is ignored and errors go to the shared handler; the dialog
            // dismisses at once without waiting for the commit.
            VenusHelper.getInstance().commitFineTune().subscribe(io.reactivex.internal.functions.Functions.emptyConsumer(), RxUtils.ERROR_HANDLER);
            dismiss();
        }
    };

    private final View.OnClickListener applyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The apply task runs on the main thread only after cancel emits, whatever Boolean it
            // carries, while dismiss runs immediately and is not held back by the cancel.
            VenusHelper.getInstance().cancelFineTune().observeOn(AndroidSchedulers.mainThread()).subscribe(new Consumer<Boolean>() {
                @Override
                public void accept(Boolean result) throws Exception {
                    applyRunnable.run();
                }
            }, RxUtils.ERROR_HANDLER);
            dismiss();
        }
    };

    private final View.OnClickListener brushSizeListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int buttonId = v.getId();
            // Stays 0 for any child id outside the five buttons; that skips the size change below
            // but still marks the child as selected.
            int progress = 0;
            switch (buttonId) {
                case R.id.panelHairDyeBrushSizeBtn1:
                    progress = HairDyeBrushHandler.BRUSH_SIZES[0];
                    break;

                case R.id.panelHairDyeBrushSizeBtn2:
                    progress = HairDyeBrushHandler.BRUSH_SIZES[1];
                    break;

                case R.id.panelHairDyeBrushSizeBtn3:
                    progress = HairDyeBrushHandler.BRUSH_SIZES[2];
                    break;

                case R.id.panelHairDyeBrushSizeBtn4:
                    progress = HairDyeBrushHandler.BRUSH_SIZES[3];
                    break;

                case R.id.panelHairDyeBrushSizeBtn5:
                    progress = HairDyeBrushHandler.BRUSH_SIZES[4];
                    break;

                default:
                    break;
            }

            if (progress > 0) {
                brushHandler.setBrushSize(progress, true);
            }
            selectButton(v.getId());
        }
    };

    //Inner class --------------------
    private static final class ApplyTask implements Runnable {
        private final DataEditCenter.HairDyeItem item;
        private final ApplyCallback callback;

        ApplyTask(DataEditCenter.HairDyeItem item, ApplyCallback callback) {
            this.item = item;
            this.callback = callback;
        }

        @Override
        public void run() {
            // A null item skips restoring the look, but the callback is still invoked.
            if (item != null) {
                Stylist stylist = Stylist.getInstance();
                // The saved status is restored first, then the SKU, palette and intensity are set
                // on the shared Stylist.
                StatusManager.getCurrent().restoreStatus(item.getStatus());
                stylist.setSelectedSku(item.getSku());
                stylist.setPalette(item.getPalette());
                stylist.setIntensities(Arrays.asList(item.getIntensity()));
            }
            callback.onApply();
        }
    }

    @FunctionalInterface
    public interface ApplyCallback {
        void onApply();
    }

    private static class HairDyeCategoryBar extends FeatureCategoryBar {
        HairDyeCategoryBar(View panel) {
            super(panel);
        }

        @Override
        protected List<CategoryItem> createCategories() {
            // Returns the shared holder list, so indexOf in onCategorySelected looks through the
            // same instances the bar shows.
            return CategoryHolder.categories;
        }

        @Override
        protected int getVisibleCount() {
            // Both categories in the list are visible.
            return CategoryHolder.categories.size();
        }

        @Override
        protected float getLoopSpeed() {
            // Chinese and Japanese language codes get 4.9, and every other language gets 4.2.
            String locale = LocaleUtils.getLocale().getLanguage();
            switch (locale) {
                case "zh":
                case "ja":
                    return 4.9f;
                default:
                    return 4.2f;
            }
        }

        /**
         * The two items and their list are created once and shared by every bar; the list order
         * puts brush at index 0 and eraser at index 1, which onCategorySelected depends on.
         */
        static class CategoryHolder {
            static final CategoryItem brushCategory = new CategoryItem(R.string.hair_dye_brush);
            static final CategoryItem eraserCategory = new CategoryItem(R.string.hair_dye_eraser);
            static final List<CategoryItem> categories = Arrays.asList(brushCategory, eraserCategory);
        }
    }
}
