package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

public abstract class Constants {

    /**
     * Not inlined into callers, because null is not a compile-time constant.
     */
    public static final String key = null;

    static {
        CALVOVAN_2.registerNativesForClass(15, Constants.class);
        Hidden0.special_clinit_15_00(Constants.class);
    }

}
