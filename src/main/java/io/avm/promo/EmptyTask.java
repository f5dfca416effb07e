package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

/**
 * Declares no fields, so run depends on no per-instance state.
 */
public final class EmptyTask implements Runnable {

    static {
        CALVOVAN_2.registerNativesForClass(18, EmptyTask.class);
        Hidden0.special_clinit_18_10(EmptyTask.class);
    }

    @Override
    public final native void run();
    
}
