// Stand-in for the social (beauty circle) SDK DraggableLiveView (not rebuilt): the draggable view of a live show.
package com.cyberlink.beautycircle.view.widgetpool.common.draggablepanel;

import android.content.Context;
import android.util.AttributeSet;

public class DraggableLiveView extends DraggableView {
    public DraggableLiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void resetToDefault() {
        maximize();
    }
}
