package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

/**
 * Runnable tied to its ActivityTracker. The tracker holds exactly one, so run always reaches the
 * same tracker.
 */
public final class SessionTask implements Runnable {

    public final ActivityTracker tracker;

    static {
        CALVOVAN_2.registerNativesForClass(2, SessionTask.class);
        Hidden0.special_clinit_2_20(SessionTask.class);
    }

    public SessionTask(ActivityTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public final native void run();

}
