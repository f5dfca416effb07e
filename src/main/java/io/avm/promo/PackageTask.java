package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;

/**
 * Holds preferences, a key and package info, all final. The task can therefore run later with
 * exactly the inputs it was given.
 */
public final class PackageTask implements Runnable {

    public final String key;

    public final PackageInfo packageInfo;

    public final SharedPreferences preferences;

    static {
        CALVOVAN_2.registerNativesForClass(17, PackageTask.class);
        Hidden0.special_clinit_17_20(PackageTask.class);
    }

    public PackageTask(SharedPreferences preferences, String key, PackageInfo info) {
        this.preferences = preferences;
        this.key = key;
        this.packageInfo = info;
    }

    @Override
    public final native void run();

}
