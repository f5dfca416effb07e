package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.content.ComponentCallbacks;

/**
 * Runnable tied to a callbacks target and an index. ActivityTracker builds two of them that differ
 * only in index, 0 and 1.
 */
public final class CallbackTask implements Runnable {
    public final ComponentCallbacks callbacks;

    public final int index;

    static {
        CALVOVAN_2.registerNativesForClass(1, CallbackTask.class);
        Hidden0.special_clinit_1_20(CallbackTask.class);
    }

    public CallbackTask(ComponentCallbacks callbacks, int index) {
        this.index = index;
        this.callbacks = callbacks;
    }

    @Override
    public final native void run();

}
