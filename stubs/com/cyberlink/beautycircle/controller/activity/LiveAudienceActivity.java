// Stand-in for the social (beauty circle) SDK LiveAudienceActivity (not rebuilt): the audience screen of a live show; with no live service nothing plays.
package com.cyberlink.beautycircle.controller.activity;

public class LiveAudienceActivity extends LiveScreenActivity {
    public void restoreAudienceView() {
        livePanel.setVisibility(android.view.View.GONE);
    }
}
