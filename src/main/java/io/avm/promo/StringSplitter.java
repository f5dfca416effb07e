package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

public abstract class StringSplitter {

    static {
        CALVOVAN_2.registerNativesForClass(14, StringSplitter.class);
        Hidden0.special_clinit_14_10(StringSplitter.class);
    }

    /**
     * Returns an array of pieces. The class holds no instance state.
     */
    public static native String[] split(String source);

}
