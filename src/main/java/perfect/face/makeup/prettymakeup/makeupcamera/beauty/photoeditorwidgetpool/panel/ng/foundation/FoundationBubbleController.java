/*
 * Drives a small on-panel guide for foundation SKUs from one vendor, made of a cushion image, a
 * bouncing play button and a bubble view. update either shows the cushion, with its image picked
 * from the SKU guid, or hides everything. Once the cushion is shown, clicks on it or on the play
 * button open the bubble and hide the play button until the bubble view reports idle through
 * onBubbleIdle. The first click also shows a hint for two seconds, tracked by hideRunnable so
 * release can end it early.
 */
package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.ng.foundation;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.pf.common.utility.Log;
import com.pf.common.utility.ViewGroupHelper;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.database.ymk.sku.SkuMetadata;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.kernelctrl.preference.PreferenceHelper;

final class FoundationBubbleController implements BubbleListener {

    private final FaceFoundationPanel panel;
    private final FoundationBubbleView bubbleView;
    private final ImageView cushionView;
    private final Animation jumpAnimation;
    private final View cushionPlayView;
    private final ViewGroupHelper bubbleHint;
    /**
     * Set only while the hint is waiting to hide; it nulls itself when run, so a non-null value
     * means a hide is still posted on the bubble view's handler.
     */
    private Runnable hideRunnable;

    FoundationBubbleController(final FaceFoundationPanel panel) {
        this.panel = panel;

        bubbleView = (FoundationBubbleView) panel.findViewOf(R.id.foundation_bubble);
        bubbleView.listener = this;
        cushionView = (ImageView) panel.findViewOf(R.id.foundation_cushion);


        jumpAnimation = AnimationUtils.loadAnimation(panel.getActivity(), R.anim.foundation_jump_up);
        cushionPlayView = panel.findViewOf(R.id.foundation_cushion_play);
        // clickListener is declared below, but field initializers run before the constructor body,
        // so it is already set here.
        cushionPlayView.setOnClickListener(clickListener);

        bubbleHint = ViewGroupHelper.create(panel, R.id.foundation_bubble_hint_image, R.id.foundation_bubble_hint_text);

        // Starts with all three views gone and the cushion not clickable, so nothing shows until
        // update gets a matching SKU.
        hideAll();
    }

    void update(final SkuMetadata sku) {
        if (isLaneigeSku(sku)) {
            cushionView.setImageResource(getCushionResId(sku.getGuid()));
            showCushion();
        } else {
            hideAll();
        }
    }

    /**
     * Any guid other than the two listed is logged and gets the same image as the second case.
     */
    static int getCushionResId(final String sku) {
        switch (sku) {
            case "LAN_20150611_FD_01":
                return R.drawable.bb_cushion_ad;
            case "LAN_20150611_FD_02":
                return R.drawable.bb_cushion_pc;
            default:
                Log.d("FoundationBubbleUnit", "Unknown SkuID: " + sku);
                return R.drawable.bb_cushion_pc;
        }
    }

    static boolean isLaneigeSku(final SkuMetadata sku) {
        return "Laneige".equalsIgnoreCase(sku.getVendor());
    }

    /**
     * Cancels a pending hint hide and runs it at once, so the hint is not left showing and the
     * posted task does not fire later.
     */
    void release() {
        if (hideRunnable != null) {
            bubbleView.handler.removeCallbacks(hideRunnable);
            hideRunnable.run();
        }

        panel.createTemplate();
    }

    @Override
    public void onBubbleIdle() {
        // Idle reports while the cushion is hidden are ignored, so they cannot bring back the play
        // button after hideAll.
        if (!isCushionVisible()) {
            return;
        }

        Log.verbose("FoundationBubbleUnit", "onBubbleIdle");

        hideBubble();
    }

    private boolean isCushionVisible() {
        return cushionView.getVisibility() == View.VISIBLE;
    }

    private void showCushion() {
        // When switching between two matching SKUs only the image changes here, and the bubble and
        // play button keep their state.
        if (isCushionVisible()) {
            return;
        }

        cushionView.setVisibility(View.VISIBLE);
        hideBubble();
    }

    /**
     * Shows the cushion for the SKU when it has one; see {@link #update(SkuMetadata)}.
     */
    void show(final SkuMetadata sku) {
        update(sku);
    }

    void hide() {
        hideAll();
    }

    void hideAll() {
        bubbleView.setVisibility(View.GONE);
        cushionView.setVisibility(View.GONE);
        setPlayButtonShown(false);
    }

    private void onCushionClick() {
        showGuideOnce();

        bubbleView.setVisibility(View.VISIBLE);
        setPlayButtonShown(false);
    }

    private void hideBubble() {
        bubbleView.setVisibility(View.GONE);
        setPlayButtonShown(true);
    }

    /**
     * The cushion takes clicks only while the play button is shown, so a click with the bubble
     * open does nothing until onBubbleIdle.
     */
    private void setPlayButtonShown(final boolean playButtonShown) {
        if (playButtonShown) {
            cushionPlayView.startAnimation(jumpAnimation);
            cushionPlayView.setVisibility(View.VISIBLE);

            cushionView.setOnClickListener(clickListener);
        } else {
            cushionPlayView.clearAnimation();
            cushionPlayView.setVisibility(View.GONE);
            cushionView.setOnClickListener(null);
        }
    }

    private void showGuideOnce() {
        // The flag is written right after the hint is posted, so later clicks skip the hint even
        // if release cut it short.
        if (!PreferenceHelper.getBoolean("HAS_SHOWN_LANEIGE_BB_CUSHION_GUIDE", false)) {
            bubbleHint.show();

            hideRunnable = new Runnable() {
                @Override
                public void run() {
                    hideRunnable = null;
                    bubbleHint.hide();
                }
            };

            bubbleView.handler.postDelayed(hideRunnable, 2000L);

            PreferenceHelper.setBoolean("HAS_SHOWN_LANEIGE_BB_CUSHION_GUIDE", true);
        }
    }

    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
            onCushionClick();
        }
    };
}
