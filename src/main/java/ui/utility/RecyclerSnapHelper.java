package ui.utility;

import android.support.v7.widget.LinearSnapHelper;

/**
 * Snaps a recycler view so that, once a scroll or fling ends, the item nearest the centre settles
 * in the centre.
 */
public class RecyclerSnapHelper extends LinearSnapHelper {
}
