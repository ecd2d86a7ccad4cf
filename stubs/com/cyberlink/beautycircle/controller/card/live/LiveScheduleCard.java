// Stand-in for the social (beauty circle) SDK LiveScheduleCard (not rebuilt): the card of scheduled live shows; with no live service it stays hidden.
package com.cyberlink.beautycircle.controller.card.live;

import android.app.Activity;
import android.view.View;

public class LiveScheduleCard {
    public interface OnLoadedListener {
        void onLoaded();
    }

    public interface OnCardClickListener {
        void onClick();
    }

    private final View view;
    private OnCardClickListener onCardClickListener;
    private boolean enabled;
    private boolean active;

    public LiveScheduleCard(Activity activity, View view, OnLoadedListener onLoadedListener) {
        this.view = view;
        if (view != null) {
            view.setVisibility(View.GONE);
        }
    }

    public View getView() {
        return view;
    }

    /** Shown only with live shows to list; there are none. */
    public boolean isShown() {
        return false;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setOnCardClickListener(OnCardClickListener listener) {
        onCardClickListener = listener;
    }
}
