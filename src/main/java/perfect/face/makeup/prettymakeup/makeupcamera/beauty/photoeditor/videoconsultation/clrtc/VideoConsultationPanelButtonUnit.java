/*
 * Drives the action buttons and the teaching-mode switch that sit on a live makeup panel during a
 * video consultation. The create factory returns the do-nothing NO_OP unit unless a button type is
 * wanted and the caller is the host; otherwise it returns an ActiveButtonUnit, which finds its
 * views in the panel's layout and registers for StateMessage traffic on the message service.
 * Teaching mode is kept as a boolean extra on the activity's intent. A switch click asks for
 * confirmation in a dialog and then sends a request, and the extra changes only when the server
 * acknowledges that request. Callers must call release to unregister the message listener.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.pf.common.async.CallbackAdapter;
import com.pf.common.async.CallbackBinder;
import com.pf.common.base.StringNormalizer;
import com.pf.common.utility.ClickThrottle;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.PromisedTaskUtils;
import com.pf.common.utility.ResourceUtils;
import com.pf.common.utility.ViewGroupHelper;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.BaseFragmentActivity;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.utility.VideoConsultationUtility;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageHelper;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.MessageService;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.doserver.msg.message.StateMessage;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.model.MeetingInfo;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel.CameraBasePanel;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

import ui.dialogs.AlertDialog;

/**
 * Callers always go through these abstract methods; NO_OP answers every query with false or null,
 * while ActiveButtonUnit acts on real views and meeting data.
 */
public abstract class VideoConsultationPanelButtonUnit {
    public abstract void show();

    public abstract void updateButtonForSku(String skuGuid);

    public abstract void setupButton(Type type, View.OnClickListener onClickListener);

    public abstract void hide();

    public abstract void updateButtonForItem(String itemGuid);

    public abstract void updateButtonForLook(String lookGuid);

    public abstract boolean isTeachingModeInMeeting();

    public abstract boolean isTeachingModeWithoutMeeting();

    public abstract boolean isTeachingMode();

    public abstract void showTeachModeIndicatorIfNeeded();

    public abstract boolean hasMeeting();

    public abstract void release();

    public abstract MeetingInfo getMeetingInfo();

    /**
     * Only reachable through create, and only for a host with a type other than NONE.
     */
    private static class ActiveButtonUnit extends VideoConsultationPanelButtonUnit {
        private final Activity activity;
        private final View addToCartButton;
        private final View buttonContainer;
        private final ViewGroupHelper buttonGroup;
        private final MeetingInfo meetingInfo;
        /**
         * Checked on each teaching-switch click; a click that fails the check is ignored.
         */
        private final PromisedTaskUtils.TokenTask passChecker;
        private final LiveMakeupPanel panel;
        private final View teachingModeArea;
        /**
         * The one button that setupButton picked and that the updateButtonFor methods show or
         * hide; it stays null until a type with a button has been set up.
         */
        private View selectedButton;
        private final View teachModeIndicator;
        /**
         * Kept so cancelIndicatorAnimation can stop the bobbing; it stays null until the indicator
         * has been shown once.
         */
        private ObjectAnimator teachModeAnimator;
        private final View lookDetailsButton;
        // Updates the teaching mode state when the server acknowledges an enter or leave request.
        private final MessageHelper.MessageListener<StateMessage> messageListener = new MessageHelper.MessageListener<StateMessage>() {
            @Override
            public void onMessage(StateMessage stateMessage) {

            }

            @Override
            public void onAck(StateMessage stateMessage) {
                // Acks are matched by their action string; an ack for any other action leaves
                // teaching mode as it is.
                if (MessageHelper.Action.ENTER.ack.equals(stateMessage.action)) {
                    ActiveButtonUnit.this.enableTeachingMode();
                } else if (MessageHelper.Action.LEAVE.ack.equals(stateMessage.action)) {
                    ActiveButtonUnit.this.disableTeachingMode();
                }
                // Runs for every ack, which undoes the disable that sendTeachingAction applied
                // before sending.
                ActiveButtonUnit.this.teachingModeSwitch.setEnabled(true);
            }
        };
        private final MessageService messageChannel;
        private final View teachingModeSwitch;
        /**
         * Wraps every click listener this unit installs; it uses the activity's shared callback
         * set when there is one, otherwise its own ClickThrottle.
         */
        private final ClickThrottle viewHelper;

        private ActiveButtonUnit(LiveMakeupPanel liveMakeupPanel, MessageService messageService) {
            this.panel = liveMakeupPanel;
            // Both the panel's activity and its view are read here, so the unit has to be built
            // after the panel is attached and its view exists.
            this.activity = StringNormalizer.checkNotNull(this.panel.getActivity());
            Activity activity2 = this.activity;
            if (activity2 instanceof BaseFragmentActivity) {
                this.viewHelper = ((BaseFragmentActivity) activity2).getCallbackSet();
            } else {
                this.viewHelper = new ClickThrottle();
            }
            this.passChecker = PermissionChecker.create(this.activity);
            this.messageChannel = messageService;
            // Registered as soon as the unit exists; release is the only place that removes it.
            this.messageChannel.addListener(StateMessage.class, this.messageListener);
            // Read once; when the extra is absent the field is null and hasMeeting and
            // isMeetingAllowsCart both report false.
            this.meetingInfo = (MeetingInfo) this.activity.getIntent().getParcelableExtra("MEETING_INFO");
            this.buttonContainer = StringNormalizer.checkNotNull(liveMakeupPanel.getView()).findViewById(R.id.unit_video_consultation_panel_button);
            this.lookDetailsButton = this.buttonContainer.findViewById(R.id.look_details_button);
            this.addToCartButton = this.buttonContainer.findViewById(R.id.add_to_cart_button);
            this.teachingModeArea = this.buttonContainer.findViewById(R.id.teaching_mode_area);
            this.teachingModeSwitch = this.buttonContainer.findViewById(R.id.teaching_mode_switch_button);
            this.teachModeIndicator = this.buttonContainer.findViewById(R.id.indicator_teach_mode);
            // Grouped so that setupButton can hide all three views in one call before showing the
            // ones that apply.
            this.buttonGroup = ViewGroupHelper.of(new View[]{this.lookDetailsButton, this.addToCartButton, this.teachingModeArea});
        }

        @Override
        public void showTeachModeIndicatorIfNeeded() {
            // The extra is removed once it has been used, so the indicator appears at most once
            // for each time the extra is set, and only while the container is actually on screen
            // in a meeting.
            if (hasMeeting() && this.buttonContainer.isShown() && this.activity.getIntent().getBooleanExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR", false)) {
                this.activity.getIntent().removeExtra("BUNDLE_KEY_SHOW_TEACH_MODE_INDICATOR");
                this.teachModeIndicator.setVisibility(View.VISIBLE);
                startIndicatorAnimation();
            }
        }

        @Override
        public void updateButtonForSku(String skuGuid) {
            // The button shows only when the product cache holds an entry for the guid; the item
            // and look variants below use the same lookup.
            setButtonVisible(VideoConsultationUtility.getInstance().getCachedProduct(skuGuid) != null);
        }

        @Override
        public void updateButtonForItem(String itemGuid) {
            setButtonVisible(VideoConsultationUtility.getInstance().getCachedProduct(itemGuid) != null);
        }

        @Override
        public void updateButtonForLook(String lookGuid) {
            setButtonVisible(VideoConsultationUtility.getInstance().getCachedProduct(lookGuid) != null);
        }

        /**
         * Does nothing before setupButton has chosen a button.
         */
        private void setButtonVisible(boolean visible) {
            View view = this.selectedButton;
            if (view != null) {
                view.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void setupButton(Type type, View.OnClickListener onClickListener) {
            // Every button starts hidden; only the views chosen below are shown again.
            this.buttonGroup.hideAll();
            switch (type) {
                case ADD_TO_CART:
                    // The cart button is used outside a meeting, or in a meeting whose type is 2;
                    // in any other meeting this case selects no button.
                    if (!hasMeeting() || isMeetingAllowsCart()) {
                        this.selectedButton = this.addToCartButton;
                    }
                    break;
                case LOOK_DETAILS:
                    this.selectedButton = this.lookDetailsButton;
                    break;
                default:
                    break;
            }
            // The teaching area is the counterpart of the cart rule: a meeting of type 2 gets the
            // cart button and no switch, while a meeting of type 5 gets the switch and no cart
            // button.
            if (hasMeeting() && !isMeetingAllowsCart()) {
                this.teachingModeArea.setVisibility(View.VISIBLE);
                this.teachingModeSwitch.setOnClickListener(this.viewHelper.wrap(new TeachingModeClickListener()));
                // Syncs the switch with the intent extra, because the mode may have been set
                // before this setup ran.
                setTeachingModeActivated(isTeachingMode());
            }
            View view = this.selectedButton;
            // A null listener leaves any listener already on the button in place.
            if (view != null && onClickListener != null) {
                view.setOnClickListener(this.viewHelper.wrap(onClickListener));
            }
        }

        @Override
        public void show() {
            this.buttonContainer.setVisibility(View.VISIBLE);
        }

        @Override
        public void hide() {
            // INVISIBLE keeps the container's layout space, so surrounding views do not shift when
            // it hides.
            this.buttonContainer.setVisibility(View.INVISIBLE);
        }

        @Override
        public boolean hasMeeting() {
            MeetingInfo info = getMeetingInfo();
            // A meeting counts only when the info exists and is marked active.
            return info != null && info.isActive;
        }

        @Override
        public void release() {
            this.messageChannel.removeListener(StateMessage.class, this.messageListener);
        }

        @Override
        public MeetingInfo getMeetingInfo() {
            return this.meetingInfo;
        }

        public boolean isMeetingAllowsCart() {
            MeetingInfo info = this.meetingInfo;
            // Only meeting type 2 counts; a missing MeetingInfo counts as no cart.
            return info != null && info.meetingType == 2;
        }

        @Override
        public boolean isTeachingModeInMeeting() {
            return isTeachingMode() && hasMeeting();
        }

        @Override
        public boolean isTeachingModeWithoutMeeting() {
            return isTeachingMode() && !hasMeeting();
        }

        @Override
        public boolean isTeachingMode() {
            // Read fresh from the intent on every call, so changes made by enableTeachingMode and
            // disableTeachingMode show at once; a missing extra reads as false.
            return this.activity.getIntent().getBooleanExtra("BUNDLE_KEY_IS_TEACHING_MODE", false);
        }

        private void setTeachingModeActivated(boolean activated) {
            this.teachingModeArea.setActivated(activated);
        }

        private void enableTeachingMode() {
            // Enabling stores true, while disabling removes the extra; both read back correctly
            // because the default is false.
            this.activity.getIntent().putExtra("BUNDLE_KEY_IS_TEACHING_MODE", true);
            setTeachingModeActivated(true);
        }

        private void disableTeachingMode() {
            this.activity.getIntent().removeExtra("BUNDLE_KEY_IS_TEACHING_MODE");
            setTeachingModeActivated(false);
        }

        private void cancelIndicatorAnimation() {
            ObjectAnimator objectAnimator = this.teachModeAnimator;
            if (objectAnimator != null) {
                objectAnimator.cancel();
                // Drops the end listener so that a later start does not inherit it.
                this.teachModeAnimator.removeAllListeners();
            }
        }

        private void startIndicatorAnimation() {
            // The animation starts from the current offset and ends one dimension resource further
            // along Y; a positive translation moves the view down.
            float translationY = this.teachModeIndicator.getTranslationY();
            float endY = translationY + ResourceUtils.getDimension(R.dimen.t2dp);
            this.teachModeAnimator = ObjectAnimator.ofFloat(this.teachModeIndicator, View.TRANSLATION_Y, new float[]{translationY, endY});
            // Six repeats with reverse mode give seven 500 ms legs, so the indicator bobs 2dp
            // up and down for 3.5 seconds and then hides.
            this.teachModeAnimator.setRepeatCount(6);
            this.teachModeAnimator.setRepeatMode(ValueAnimator.REVERSE);
            this.teachModeAnimator.setDuration(500);
            // When the repeats finish, the indicator is hidden and the animator's listeners are
            // cleared.
            this.teachModeAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    ActiveButtonUnit.this.teachModeIndicator.setVisibility(View.GONE);
                    ActiveButtonUnit.this.cancelIndicatorAnimation();
                }
            });
            this.teachModeAnimator.start();
        }

        private class TeachingModeClickListener implements View.OnClickListener {
            private void dismissEnterDialog(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }

            private void enterTeachingMode(DialogInterface dialogInterface, int i) {
                sendTeachingAction(MessageHelper.Action.ENTER);
            }

            private void dismissExitDialog(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }

            private void leaveTeachingMode(DialogInterface dialogInterface, int i) {
                sendTeachingAction(MessageHelper.Action.LEAVE);
            }

            @Override
            public void onClick(View view) {
                // The click is ignored while the permission check fails or while an RTC session is
                // active.
                if (ActiveButtonUnit.this.passChecker.pass() && !isStreamingActive()) {
                    // A switch that is not activated means the user is asking to enter teaching
                    // mode; an activated one means leaving.
                    boolean enter = !view.isActivated();
                    AlertDialog.Builder builder = new AlertDialog.Builder(ActiveButtonUnit.this.activity).setDefaultStyle();
                    if (enter) {
                        builder.setNegativeButton(R.string.common_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TeachingModeClickListener.this.dismissEnterDialog(dialogInterface, i);
                            }
                        }).setPositiveButton(R.string.teaching_mode_enter, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TeachingModeClickListener.this.enterTeachingMode(dialogInterface, i);
                            }
                        }).setMessage(R.string.teaching_mode_dialog_enter);
                    } else {
                        builder.setNegativeButton(R.string.common_Cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TeachingModeClickListener.this.dismissExitDialog(dialogInterface, i);
                            }
                        }).setPositiveButton(R.string.leave_app_hint, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                TeachingModeClickListener.this.leaveTeachingMode(dialogInterface, i);
                            }
                        }).setMessage(R.string.teaching_mode_dialog_exit);
                    }
                    // Only the positive button sends a request; the negative button just dismisses
                    // the dialog, so cancelling leaves the state unchanged.
                    builder.create().show();
                }
            }

            private boolean isStreamingActive() {
                RtcSession session = ActiveButtonUnit.this.messageChannel.getRtcSession();
                // Streaming counts as active only when a session exists and reports itself active.
                return session != null && session.isActive();
            }

            // Disables the switch until the server answers the request.
            private void sendTeachingAction(MessageHelper.Action action) {
                ActiveButtonUnit.this.teachingModeSwitch.setEnabled(false);
                String guid = ActiveButtonUnit.this.panel.getSelectedGuid();
                // Only a CameraBasePanel supplies a sub-guid; any other panel sends an empty
                // string.
                String subGuid = ActiveButtonUnit.this.panel instanceof CameraBasePanel ? ((CameraBasePanel) ActiveButtonUnit.this.panel).getSelectedSubGuid() : "";
                // Success needs no handling here, because the state change arrives later through
                // the ack in messageListener.
                CallbackBinder.bind(ActiveButtonUnit.this.messageChannel.sendMessage(MessageHelper.newTeachModeMessage(action, guid, subGuid)), new CallbackAdapter<Void>() {
                    @Override
                    public void onSuccess(Void value) {

                    }

                    @Override
                    public void onFailure(Throwable th) {
                        // On failure no ack will come, so the switch is re-enabled here and the
                        // user can retry.
                        ActiveButtonUnit.this.teachingModeSwitch.setEnabled(true);
                    }
                });
            }
        }
    }

    /**
     * NONE makes create return NO_OP; NO_BUTTON hits the default case in setupButton, so only the
     * hide-all step and the teaching-area rule apply.
     */
    public enum Type {
        LOOK_DETAILS,
        ADD_TO_CART,
        NO_BUTTON,
        NONE
    }

    /**
     * Shared stateless unit used for non-hosts and for NONE; it is safe to release repeatedly.
     */
    public static final VideoConsultationPanelButtonUnit NO_OP = new VideoConsultationPanelButtonUnit() {
        @Override
        public void show() {
        }

        @Override
        public void updateButtonForSku(String skuGuid) {
        }

        @Override
        public void setupButton(Type type, View.OnClickListener onClickListener) {
        }

        @Override
        public void hide() {
        }

        @Override
        public void updateButtonForItem(String itemGuid) {
        }

        @Override
        public void updateButtonForLook(String lookGuid) {
        }

        @Override
        public boolean isTeachingModeInMeeting() {
            return false;
        }

        @Override
        public boolean isTeachingModeWithoutMeeting() {
            return false;
        }

        @Override
        public boolean isTeachingMode() {
            return false;
        }

        @Override
        public void showTeachModeIndicatorIfNeeded() {
        }

        @Override
        public boolean hasMeeting() {
            return false;
        }

        @Override
        public void release() {
        }

        @Override
        public MeetingInfo getMeetingInfo() {
            return null;
        }
    };

    public static VideoConsultationPanelButtonUnit create(Type type, boolean isHost, LiveMakeupPanel liveMakeupPanel, MessageService messageService) {
        // For example, LOOK_DETAILS with isHost false yields NO_OP, while LOOK_DETAILS with isHost
        // true yields a new ActiveButtonUnit.
        if (type == Type.NONE || !isHost) {
            return NO_OP;
        }
        return new ActiveButtonUnit(liveMakeupPanel, messageService);
    }
}
