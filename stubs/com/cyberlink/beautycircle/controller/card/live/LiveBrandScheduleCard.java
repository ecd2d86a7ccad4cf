// Stand-in for the social (beauty circle) SDK LiveBrandScheduleCard (not rebuilt): the cards of brands' live shows; with no live service they stay hidden.
package com.cyberlink.beautycircle.controller.card.live;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class LiveBrandScheduleCard {
    private boolean active;

    public LiveBrandScheduleCard(Activity activity, ViewGroup container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
