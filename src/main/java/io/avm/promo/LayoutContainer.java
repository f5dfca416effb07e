package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.LinearLayout;

/**
 * Linear layout that keeps a reference to its dialog, so configuration changes reaching this view
 * can be handled with the dialog at hand.
 */
public final class LayoutContainer extends LinearLayout {

    public final PromoDialog dialog;

    static {
        CALVOVAN_2.registerNativesForClass(6, LayoutContainer.class);
        Hidden0.special_clinit_6_20(LayoutContainer.class);
    }

    public LayoutContainer(PromoDialog dialog, Context context) {
        super(context);
        this.dialog = dialog;
    }

    @Override
    public final native void onConfigurationChanged(Configuration newConfig);

}
