package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.eyelashes;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.pf.ymk.model.BeautyMode;

import io.reactivex.disposables.Disposable;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.Session;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuController;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.colorpicker.ColorPickerUnit;
import ui.BarrierView;

/**
 * What the eyelash and mascara controllers need from the panel that holds them
 * ({@link EyelashesPanel2}): its views, busy sessions, the other controller's state and the
 * shared apply path.
 */
interface EyelashesPanelHost {

    // The panel as a fragment / editing panel.

    Activity getActivity();

    /**
     * These three match the support Fragment's own getActivity(), getView() and getString(int), so
     * a Fragment subclass that implements this interface already has them.
     */
    View getView();

    String getString(int resId);

    Fragment asFragment();

    EditingSessionPanel asEditingPanel();

    BeautyMode getBeautyMode();

    void addDisposable(Disposable disposable);

    /**
     * Upper end of the SKU range each controller loads.
     */
    int getMaxSkus();

    /**
     * Called by a controller when its SKU update has been applied.
     */
    void onApplyDone();

    // Busy sessions.

    Session getResource();

    Session loadSkuList(long showDelayMs, int minVisibleMs);

    // Panel state.

    void setModified(boolean modified);

    void setFromOriginal(boolean fromOriginal);

    void prepareApply();

    boolean checkGeneralSetting();

    boolean setupQuickLaunch();

    boolean releaseFeatureRoom();

    boolean isCompareEnabled();

    void setOpeningMore(boolean openingMore);

    void hideCategories();

    void bindBarrier(View target, BarrierView.OnBarrierTouchListener listener);

    void updateCompareButton();

    void setupButtons();

    void setupColorPickerButton();

    ColorPickerUnit getColorPickerUnit();

    /**
     * GUID of the SKU the current eyelash edit item was made with; "" with no edit item.
     */
    String isColorPickerEnabled();

    /**
     * Pattern GUID of the current eyelash edit item; "" with no edit item.
     */
    String getSavedLookState();

    void resetViewerBuffer();

    // Session restores still running.

    boolean resetStatusManager();

    /**
     * Overloaded on the argument type: a running restore or a mascara finish listener. A bare null
     * argument is ambiguous and needs a cast.
     */
    void createSessionObservable(Disposable restore);

    void createSessionObservable(MascaraController.FinishListener listener);

    // The mascara controller, seen from the eyelash controller.

    boolean hasMascara();

    boolean isMascaraActive();

    SkuController.ColorSku getMascaraColor();

    void setMascaraCallback(SkuController.SkuUpdate callback);

    boolean releaseSkuPanel();

    void hideMascara();

    void clearMascara();

    void resetMascara();

    void pauseMascara();

    void selectMascaraPattern(SkuController.PatternData patternData);

    // The eyelash controller, seen from the mascara controller.

    boolean isEyelashActive();

    SkuController.PatternData getEyelashPattern();

    SkuController.PatternData getDefaultEyelashPattern();

    void addSkuListener(SkuController.SkuUpdate callback);

    boolean clearSessionState();

    void hideEyelashes();

    void clearEyelashes();

    void resetEyelashUnit();

    void stopEyelashes();

    void finishEyelashes();

    void selectEyelashColor(SkuController.ColorSku colorSku);

    void notifyPaletteSelected();

    // Shared apply path.

    void refreshSkuIntensity(SkuController controller, boolean isMenuApply);

    void applySku(SkuController controller, boolean showBusy, boolean updateDefaults, EyelashesPanel.OnFinishedCallback callback);

    void applySkuUnitWithCallback(SkuController controller, boolean showBusy, boolean updateDefaults, EyelashesPanel.OnFinishedCallback callback);

    /**
     * Shows or hides the panel's intensity slider.
     */
    void setIntensitySliderVisible(boolean visible);
}
