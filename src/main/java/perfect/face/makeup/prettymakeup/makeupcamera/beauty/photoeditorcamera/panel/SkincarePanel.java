package perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.panel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pf.ymk.model.BeautyMode;

import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.R;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditor.videoconsultation.clrtc.VideoConsultationPanelButtonUnit;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorcamera.FlingGestureListener;
import perfect.face.makeup.prettymakeup.makeupcamera.beauty.photoeditorwidgetpool.panel.livemakeup.LiveMakeupPanel;

/**
 * Skincare tab of the live camera during a video consultation: the brand and product lists of the
 * skincare products. Skincare puts no makeup effect on the face, so the panel has no beauty mode.
 */
public class SkincarePanel extends LiveMakeupPanel {
    /**
     * Set in onCreateView; until then getPanelView and getRecyclerView return null.
     */
    private View rootView;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // attachToRoot is false because the fragment attaches the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.dialog_skin_care_brand_product_listing, container, false);
        return rootView;
    }

    @Override
    public BeautyMode getBeautyMode() {
        return BeautyMode.UNDEFINED;
    }

    @Override
    public View getPanelView() {
        return rootView;
    }

    @Override
    public String getScreenName() {
        return "Skincare";
    }

    @Override
    public View getRecyclerView() {
        // The product list is looked up on each call, not kept in a field.
        return rootView == null ? null : rootView.findViewById(R.id.productsRecyclerView);
    }

    /** The product lists scroll by themselves; camera gestures pass on. */
    @Override
    public boolean consumesGesture() {
        return false;
    }

    /**
     * The panel consumes no gestures, so there is nothing to finish here.
     */
    @Override
    public void onGestureEnd() {
    }

    /**
     * Flings are left to the camera; the product lists scroll by themselves.
     */
    @Override
    public void onFling(final FlingGestureListener.Direction direction) {
    }

    /** The customer's side of the call has no panel buttons. */
    @Override
    protected VideoConsultationPanelButtonUnit.Type getButtonType() {
        return VideoConsultationPanelButtonUnit.Type.NO_BUTTON;
    }
}
