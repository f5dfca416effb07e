package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;

import org.json.JSONObject;

/**
 * Static members only, so every caller shares the same handler and strings.
 */
public final class PromoUtils {

    /**
     * These null finals are not compile-time constants, so callers read them at run time instead
     * of inlining null.
     */
    public static final String tag = null;

    public static final String baseUrl = null;

    public static final String actionPrefix = null;

    public static final Handler handler = null;

    static {
        CALVOVAN_2.registerNativesForClass(19, PromoUtils.class);
        Hidden0.special_clinit_19_00(PromoUtils.class);
    }

    public static native String resolveTag(String string);

    public static native void init();

    public static native void schedule(JSONObject data, String string, int delay);

    public static native void sendAction(JSONObject data, String string);

    public static native void showPromo(Activity activity);

    public static native JSONObject request(String string, String bit);

    /**
     * Private, so only this class's own methods can call it.
     */
    private static native String withPrefix(String string);

    public static native Uri toUri(String string);

    public static native JSONObject fetch(String string);

}
