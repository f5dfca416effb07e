package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.view.View;

/**
 * Like OnClickAction, but also fixes an enabled flag. All fields are final, so changing the flag
 * means building a new listener.
 */
public final class OnClickToggle implements View.OnClickListener {

    public final boolean enabled;

    public final int position;

    public final PromoDialog dialog;

    static {
        CALVOVAN_2.registerNativesForClass(8, OnClickToggle.class);
        Hidden0.special_clinit_8_20(OnClickToggle.class);
    }

    public OnClickToggle(PromoDialog dialog, boolean enabled, int position) {
        this.position = position;
        this.dialog = dialog;
        this.enabled = enabled;
    }

    @Override
    public final native void onClick(View view);

}
