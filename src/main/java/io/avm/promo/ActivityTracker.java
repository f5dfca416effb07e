package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.lang.ref.WeakReference;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Registered for both activity lifecycle and component callbacks, so one object sees activity
 * transitions as well as configuration and low-memory events.
 */
public final class ActivityTracker implements Application.ActivityLifecycleCallbacks, ComponentCallbacks {

    // Assigned by the native class initializer
    public static final ActivityTracker instance = null;

    static {
        CALVOVAN_2.registerNativesForClass(3, ActivityTracker.class);
        Hidden0.special_clinit_3_00(ActivityTracker.class);
    }

    @Override
    public final native void onLowMemory();

    @Override
    public final native void onConfigurationChanged(Configuration newConfig);

    @Override
    public final native void onActivityCreated(Activity activity, Bundle bundle);

    @Override
    public final native void onActivityStarted(Activity activity);

    @Override
    public final native void onActivityResumed(Activity activity);

    @Override
    public final native void onActivityPaused(Activity activity);

    @Override
    public final native void onActivityStopped(Activity activity);

    @Override
    public final native void onActivitySaveInstanceState(Activity activity, Bundle bundle);

    @Override
    public final native void onActivityDestroyed(Activity activity);

    public static native void storeSession(String key, JSONObject data, SharedPreferences preferences);

    public final native void trackActivity(Activity activity);

    public final native void checkSession();

    public final native void refreshDialog();

    public final native void scheduleCallbacks();

    public final native void setVisible(boolean isVisible);

    public final native void startSession();

    public final native void endSession();

    /**
     * Bound to the main looper, so posted tasks run on the UI thread whichever thread posts them.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final HashSet seenActivities = new HashSet();

    /**
     * Weak, so tracking an activity never keeps it alive. get() may return null at any time.
     */
    public WeakReference currentActivity = new WeakReference(null);

    /**
     * Both tasks call back into this tracker. The index is their only difference.
     */
    public final CallbackTask firstCallback = new CallbackTask(this, 0);

    public final CallbackTask secondCallback = new CallbackTask(this, 1);

    public final SessionTask sessionTask = new SessionTask(this);

    public Application application;

    public PromoDialog dialog;

    public JSONObject config;

    public SharedPreferences preferences;

    public String identifier;

    public boolean started;

    public boolean resumed;

    public boolean paused;

    public long startTime;

    /**
     * Starts empty rather than null.
     */
    public String locale = "";

}
