// Stand-in for the social (beauty circle) SDK ParallaxPageTransformer (not rebuilt): only the members that the app calls.
package com.cyberlink.beautycircle.view.widgetpool.common;

import android.support.v4.view.ViewPager;
import android.view.View;

public class ParallaxPageTransformer implements ViewPager.PageTransformer {
    private final int parallaxViewId;
    private float parallaxRate = 0.5f;

    public ParallaxPageTransformer(int parallaxViewId) {
        this.parallaxViewId = parallaxViewId;
    }

    public void setParallaxRate(float rate) {
        parallaxRate = rate;
    }

    @Override
    public void transformPage(View page, float position) {
        View parallax = page.findViewById(parallaxViewId);
        if (parallax != null && position > -1 && position < 1) {
            parallax.setTranslationX(-position * page.getWidth() * parallaxRate);
        }
    }
}
