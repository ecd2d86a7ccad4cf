/*
 * Shared base for the eyelash sub-panels. The constructor finds the panel's container and its
 * grid, builds a SkuController for one item subtype capped at the host's maximum SKU count, and
 * wraps it in a SkuUnit. Each SKU update goes to onSkuUpdated, which tells the host first and then
 * calls the subclass's onSkuApplied. The three loaders run their queries in a PrioritizedTask and
 * return a SettableFuture that the task's callback fills with the result or the exception. Most
 * remaining methods delegate to the SkuController or to the host.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyelashes;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.callback.CallbackAdapter;
import com.pf.common.utility.PrioritizedTask;
import com.pf.ymk.model.BeautyMode;
import com.pf.ymk.model.ItemSubType;
import com.pf.ymk.model.YMKPrimitiveData;

import java.util.List;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.template.PanelDataCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuUnit;

/**
 * Contains cross panel helper methods.
 */
abstract class EyelashesPanel {
    private final EyelashesPanelHost panel;
    protected final RecyclerView gridView;
    /**
     * The same list as gridView, under the name the host panel uses.
     */
    final RecyclerView recyclerView;

    private final SkuController skuPanel;
    private final SkuUnit skuState;

    private final View container;

    /**
     * panelId names the container inside convertView, and that container must hold
     * R.id.itemGridView, or the cast and the calls after it fail.
     */
    protected EyelashesPanel(final EyelashesPanelHost panel, View convertView, int panelId, final ItemSubType group, boolean isSingleSku) {
        this.panel = panel;
        container = convertView.findViewById(panelId);
        gridView = (RecyclerView) container.findViewById(R.id.itemGridView);
        // A null item animator turns off the RecyclerView's item change animations.
        gridView.setItemAnimator(null);
        recyclerView = gridView;

        // The update listener is a method reference to onSkuUpdated, so every SKU update reaches
        // the host and the subclass. The range runs from 0 to the host's getMaxSkus().
        SkuController.SkuBuilder builder = new SkuController.SkuBuilder(panel.asEditingPanel(), container)
                .setSubTypes(group)
                .setUpdateListener(this::onSkuUpdated)
                .setRange(0, panel.getMaxSkus());

        // With a single SKU the builder is told to skip its initial load before build() is called.
        if (isSingleSku) {
            builder.skipInitialLoad();
        }

        skuPanel = builder.build();
        // Built only after build(), because it wraps the controller's own SKU panel.
        skuState = new SkuUnit(skuPanel.getSkuPanel());
    }

    private void onSkuUpdated(SkuController skuController, SkuMetadata skuMetadata, boolean effectiveUIChange, SkuController.SkuUpdate skuUpdate) {
        // The host's onApplyDone runs before the subclass hook, so onSkuApplied sees the host
        // already updated.
        this.panel.onApplyDone();
        onSkuApplied(effectiveUIChange, skuUpdate);
    }

    /**
     * Whether this controller's detail view (its own selection, followed by the other controller)
     * is open.
     */
    private boolean detailShown;

    final boolean isDetailShown() {
        return detailShown;
    }

    /**
     * Only records the flag; it shows or hides no view.
     */
    final void showDetail(boolean show) {
        detailShown = show;
    }

    /**
     * Shows the host's intensity slider for this controller's selection.
     */
    final void showIntensitySlider() {
        // Always passes true; this class has no call that hides the slider.
        panel.setIntensitySliderVisible(true);
    }

    protected final EyelashesPanelHost getPanel() {
        return panel;
    }

    protected final SkuUnit getSkuState() {
        return skuState;
    }

    protected abstract boolean isEnabled();

    protected final boolean isSkuLoaded() {
        return skuPanel.isLoaded();
    }

    protected abstract void onSkuApplied(boolean effectiveUIChange, SkuController.SkuUpdate skuUpdate);

    final ListenableFuture<List<SkuController.PatternData>> loadPatterns() {
        // skuPanel.getPatterns() runs inside the task's run(). The returned future completes with
        // its list, or with the exception if the task fails.
        final SettableFuture<List<SkuController.PatternData>> ret = SettableFuture.create();
        new PrioritizedTask<Void, Void, List<SkuController.PatternData>>() {
            @Override
            protected List<SkuController.PatternData> run(Void... args) {
                return skuPanel.getPatterns();
            }
        }.execute(new PrioritizedTask.Callback<List<SkuController.PatternData>>() {
            @Override
            public void onSuccess(PrioritizedTask<?, ?, List<SkuController.PatternData>> task, List<SkuController.PatternData> result) {
                ret.set(result);
            }

            @Override
            public void onFailure(PrioritizedTask<?, ?, List<SkuController.PatternData>> task, Throwable e) {
                ret.setException(e);
            }
        });
        return ret;
    }

    final ListenableFuture<List<SkuController.ColorSku>> loadColors() {
        // Same pattern as loadPatterns, but for skuPanel.getColors().
        final SettableFuture<List<SkuController.ColorSku>> ret = SettableFuture.create();
        new PrioritizedTask<Void, Void, List<SkuController.ColorSku>>() {
            @Override
            protected List<SkuController.ColorSku> run(Void... args) {
                return skuPanel.getColors();
            }
        }.execute(new PrioritizedTask.Callback<List<SkuController.ColorSku>>() {
            @Override
            public void onSuccess(PrioritizedTask<?, ?, List<SkuController.ColorSku>> task, List<SkuController.ColorSku> result) {
                ret.set(result);
            }

            @Override
            public void onFailure(PrioritizedTask<?, ?, List<SkuController.ColorSku>> task, Throwable e) {
                ret.setException(e);
            }
        });
        return ret;
    }

    /**
     * Static because it depends only on the palette passed in, not on any panel state.
     */
    static ListenableFuture<List<YMKPrimitiveData.Color>> loadPanelData(final YMKPrimitiveData.Palette category) {
        final SettableFuture<List<YMKPrimitiveData.Color>> ret = SettableFuture.create();
        new PrioritizedTask<Void, Void, List<YMKPrimitiveData.Color>>() {
            @Override
            protected List<YMKPrimitiveData.Color> run(Void... args) {
                return PanelDataCenter.getColors(category);
            }
        }.execute(new PrioritizedTask.Callback<List<YMKPrimitiveData.Color>>() {
            @Override
            public void onSuccess(PrioritizedTask<?, ?, List<YMKPrimitiveData.Color>> task, List<YMKPrimitiveData.Color> result) {
                ret.set(result);
            }

            @Override
            public void onFailure(PrioritizedTask<?, ?, List<YMKPrimitiveData.Color>> task, Throwable e) {
                ret.setException(e);
            }
        });
        return ret;
    }

    public final SkuController getSkuPanel() {
        return skuPanel;
    }

    /**
     * Same as {@link #getSkuPanel()}.
     */
    public final SkuController getSkuController() {
        return skuPanel;
    }

    public final void applyPattern(SkuController.PatternData pattern) {
        skuPanel.setPatternHolder(pattern);
    }

    public final void applyColor(SkuController.ColorSku colorSku) {
        skuPanel.setColor(colorSku);
    }

    public final SkuController.PatternData getSelectedPattern() {
        return skuPanel.findPattern(true);
    }

    public final SkuController.PatternData getPattern() {
        return skuPanel.getPattern();
    }

    public final SkuController.ColorSku getColor() {
        return skuPanel.getColor();
    }

    public final BeautyMode getBeautyMode() {
        return panel.getBeautyMode();
    }

    final void resetSku() {
        skuPanel.reset();
    }

    final boolean isSessionUsable(SessionState sessionState) {
        // Usable only when the session has edit data and that data holds a non-null image.
        return sessionState.getDataEdit() != null &&
               sessionState.getDataEdit().getImage() != null;
    }

    public final boolean isModified() {
        return skuPanel.isModified();
    }

    /**
     * Same as {@link #isModified()}: the SKU selection changed since it was applied.
     */
    final boolean isSkuChanged() {
        return isModified();
    }

    /**
     * Same as {@link #loadPanelData}.
     */
    static ListenableFuture<List<YMKPrimitiveData.Color>> loadPaletteColors(final YMKPrimitiveData.Palette palette) {
        return loadPanelData(palette);
    }

    /**
     * The session is closed in onComplete, so a subclass that overrides onComplete must call super
     * or the session stays open.
     */
    protected abstract static class ClosingTask<Result> extends CallbackAdapter<Result> {
        final Session resource;

        ClosingTask(Session resource) {
            this.resource = resource;
        }

        @Override
        public void onComplete() {
            resource.close();
        }
    }

    interface OnFinishedCallback {
        /**
         * EMPTY is a no-op that callers can pass instead of null.
         */
        OnFinishedCallback EMPTY = () -> {};
        void onFinished();
    }

    interface OnFinishedListener {
        /**
         * Same no-op default as OnFinishedCallback.EMPTY, for listener call sites.
         */
        OnFinishedListener EMPTY = () -> {};
        void onFinished();
    }
}
