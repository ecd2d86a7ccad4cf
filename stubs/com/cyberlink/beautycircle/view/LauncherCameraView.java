// Stand-in for the social (beauty circle) SDK LauncherCameraView (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class LauncherCameraView extends FrameLayout {
    private View touchReferenceView;
    private DraggedViewSource draggedViewSource;
    private View productInfoContainer;

    /** What gives the view that the user drags (a camera panel's transition). */
    public interface DraggedViewSource {
        View getDraggedView();
    }

    public LauncherCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The view whose touches this camera view follows. */
    public void setTouchReferenceView(View view) {
        touchReferenceView = view;
    }

    /** Binds the view whose touches it follows, the dragged panel and the product info shown with it. */
    public void bindViews(View referenceView, DraggedViewSource draggedViewSource, View productInfoContainer) {
        this.touchReferenceView = referenceView;
        this.draggedViewSource = draggedViewSource;
        this.productInfoContainer = productInfoContainer;
    }
}
