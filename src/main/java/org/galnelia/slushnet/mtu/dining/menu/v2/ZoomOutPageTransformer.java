package org.galnelia.slushnet.mtu.dining.menu.v2;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * Shrinks and fades a page as it slides away from the middle; a page a whole width or more
 * away is hidden.
 */
public class ZoomOutPageTransformer implements ViewPager.PageTransformer {

    private static final float MIN_SCALE = 0.85f;
    private static final float MIN_ALPHA = 0.5f;

    @Override
    public void transformPage(View page, float position) {
        float distance = Math.abs(position);
        float scale = Math.max(MIN_SCALE, 1 - distance);
        page.setScaleX(scale);
        page.setScaleY(scale);
        page.setAlpha(distance >= 1 ? 0 : MIN_ALPHA + (scale - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA));
    }
}
