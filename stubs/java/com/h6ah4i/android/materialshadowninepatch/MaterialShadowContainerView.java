/*
 * Stand-in for MaterialShadowContainerView of the material shadow nine-patch library, which no
 * registry here serves. It is a plain container with only the members the app calls: it shows its
 * child raised by the shadow elevation it is given, using the platform's own elevation shadow.
 */
package com.h6ah4i.android.materialshadowninepatch;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class MaterialShadowContainerView extends FrameLayout {

    private float shadowElevation;

    public MaterialShadowContainerView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public void setShadowElevation(float elevation) {
        shadowElevation = elevation;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setElevation(elevation);
        }
    }

    /** The platform's shadow is the only one here, so there is no compat shadow to force. */
    public void setForceUseCompatShadow(boolean force) {
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setElevation(shadowElevation);
    }
}
