package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.view.View;

/**
 * One listener per position. The dialog and position are final, so another position needs a new
 * instance.
 */
public final class OnClickAction implements View.OnClickListener {

    public final int position;

    public final PromoDialog dialog;

    static {
        CALVOVAN_2.registerNativesForClass(7, OnClickAction.class);
        Hidden0.special_clinit_7_20(OnClickAction.class);
    }

    public OnClickAction(PromoDialog dialog, int position) {
        this.position = position;
        this.dialog = dialog;
    }

    @Override
    public final native void onClick(View view);

}
