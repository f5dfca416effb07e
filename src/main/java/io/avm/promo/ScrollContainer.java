package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.content.Context;
import android.widget.ScrollView;

public final class ScrollContainer extends ScrollView {

    public final PromoDialog dialog;

    static {
        CALVOVAN_2.registerNativesForClass(9, ScrollContainer.class);
        Hidden0.special_clinit_9_20(ScrollContainer.class);
    }

    public ScrollContainer(PromoDialog dialog, Context context) {
        super(context);
        this.dialog = dialog;
    }

    /**
     * An onMeasure override must end with setMeasuredDimension, directly or through super, or the
     * framework throws IllegalStateException.
     */
    @Override
    public final native void onMeasure(int widthMeasureSpec, int heightMeasureSpec);

}
