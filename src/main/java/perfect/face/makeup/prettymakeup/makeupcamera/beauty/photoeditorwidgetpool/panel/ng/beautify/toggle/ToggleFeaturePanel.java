/*
 * Base for on/off beauty features: it inflates a switch layout and mirrors a boolean kept in the
 * edit session onto the switch. When the user flips the switch, it stores the new state and
 * applies a stylist task built from the subclass's task info and slot. The switch also follows
 * image state changes. A status toggle observer, registered in onActivityCreated and removed in
 * onDestroyView, makes the switch unclickable while the observed toggle is on.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.beautify.toggle;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.common.util.concurrent.ListenableFuture;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.clflurry.YMKApplyBaseEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.BeautifierTaskInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.Stylist;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.dataeditcenter.DataEditCenter;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.ImageStateChangedEvent;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.SessionState;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.status.StatusManager;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.SwitchButton;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.unit.sku.SkuPanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.EditingSessionPanel;

import ui.dialogs.BusyIndicatorDialog;

abstract class ToggleFeaturePanel extends EditingSessionPanel {

    /**
     * Created in setupColorPickerButton. The same instance is passed to both addToggleObserver and
     * removeToggleObserver.
     */
    private StatusListener statusListener;
    private SwitchButton switchUnit;

    private boolean switchOn;

    @Override
    public View onCreateView(final LayoutInflater lf, final ViewGroup container, final Bundle savedInstanceState) {
        return lf.inflate(R.layout.panel_beautify_switch, container, false);
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run first, because it creates statusListener and switchUnit, which
        // registerStatusListener and the setToggled calls in readValue and resetValue use.
        setupColorPickerButton();
        registerStatusListener();
        // A session with no stored value is reset, which in the shown subclasses writes false into
        // it, so the panel starts from a defined state.
        if (this.hasValue(this.getEditSession())) {
            this.readValue(this.getEditSession());
        } else {
            this.resetValue(this.getEditSession());
        }
    }

    @Override
    public void onImageStateChanged(final ImageStateChangedEvent event) {
        super.onImageStateChanged(event);

        final SessionState creator = event.getSessionState();

        if (!event.isStateChanged()) {
            return;
        }

        // Presence is checked on the event's session state, while the read or reset acts on the
        // panel's own edit session.
        if (!this.hasValue(creator.getDataEdit())) {
            this.resetValue(this.getEditSession());
        } else {
            this.readValue(this.getEditSession());
        }
    }

    protected void setToggled(final boolean on) {
        switchUnit.setSwitchActivated(on);
    }

    private void setupColorPickerButton() {
        statusListener = new StatusListener();

        // createTemplate returns a View visibility constant; for example, View.INVISIBLE hides the
        // manual editing button.
        findViewOf(R.id.editingManualButton).setVisibility(this.createTemplate());

        switchUnit = new SwitchButton(findViewOf(R.id.unit_switch_button_container)) {

            @Override
            public void onSwitchChanged(final boolean isOpen) {
                ToggleFeaturePanel.saveLookState();

                switchOn = isOpen;
                // The state is written before setupQuickLaunch, so the DataEditCenter built there
                // from the session is created after the new state is stored.
                writeValue(getEditSession(), switchOn);

                setupQuickLaunch();
            }
        };
    }

    private void setupQuickLaunch() {
        // Shows the processing busy text while the task runs, and targets the subclass's slot.
        applyStyle(new Stylist.StylistTask.StylistTaskBuilder(new DataEditCenter(getEditSession()), updateCompareButton())
                .setShowBusy(true)
                .setBusyText(BusyIndicatorDialog.Text.PROCESSING.stringResId)
                .setSlot(setupButtons())
                .build()
        );
    }

    @Override
    public ListenableFuture<BeautifierTaskInfo> loadTaskInfo() {
        getEditSession().setModified(false);

        return super.loadTaskInfo();
    }

    @Override
    public void onDestroyView() {
        // Removes the observer registered in onActivityCreated before the view is torn down, so
        // StatusManager no longer calls into this panel's switch.
        isColorPickerEnabled();
        super.onDestroyView();
    }

    private void registerStatusListener() {
        StatusManager.getCurrent().addToggleObserver(statusListener);
    }

    private void isColorPickerEnabled() {
        StatusManager.getCurrent().removeToggleObserver(statusListener);
    }

    private void updateSwitch(final boolean enabled) {
        switchUnit.setSwitchClickable(enabled);
    }

    //###############################################################################################
    //#################################   Defects Removal Sku Mode  #################################
    //###############################################################################################

    @Override
    public SkuPanel.SkuPanelChangeListener getSkuPanelMode() {
        // Each SKU change reported through this listener calls resetViewerBuffer.
        return skuCallback;
    }

    private final SkuPanel.SkuPanelChangeListener skuCallback = new SkuPanel.SkuPanelActions() {
        @Override
        public void onSkuChanged() {
            resetViewerBuffer();
        }
    };

    //###############################################################################################
    //#################################              Listener               #########################
    //###############################################################################################

    private class StatusListener implements StatusManager.ToggleObserver {
        @Override
        public void onToggle(final boolean bOn) {
            // The switch is made unclickable while the toggle is on and clickable again when it
            // turns off.
            updateSwitch(!bOn);
        }
    }

    //###############################################################################################
    //#################################            Customization            #########################
    //###############################################################################################

    private static void saveLookState() {
        YMKApplyBaseEvent.markApplied();
    }

    // Visibility of the manual editing button (a View visibility constant)
    abstract int createTemplate();

    /**
     * Called on each SKU change. The shown subclasses send a feature-room page view here.
     */
    abstract void resetViewerBuffer();

    abstract Stylist.StylistSlot setupButtons();

    /**
     * Task info passed to the stylist task builder on each switch change.
     */
    abstract BeautifierTaskInfo updateCompareButton();

    abstract void readValue(DataEditCenter notNullEdit);

    abstract void writeValue(DataEditCenter notNullEdit, boolean newState);

    abstract void resetValue(DataEditCenter notNullEdit);

    /**
     * Decides between readValue and resetValue, both at creation and on image state changes.
     */
    abstract boolean hasValue(DataEditCenter notNullEdit);
}
