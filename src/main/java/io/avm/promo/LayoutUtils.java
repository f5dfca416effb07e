package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

public abstract class LayoutUtils {

    static {
        CALVOVAN_2.registerNativesForClass(5, LayoutUtils.class);
        Hidden0.special_clinit_5_10(LayoutUtils.class);
    }

    /**
     * Takes the container as its only input. The class declares no fields.
     */
    public static native void apply(LayoutContainer container);

}
