package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.content.res.Configuration;
import android.os.LocaleList;

import java.util.Locale;

/**
 * Abstract with only static members, so it is never instantiated directly.
 */
public abstract class LocaleUtils {

    static {
        CALVOVAN_2.registerNativesForClass(4, LocaleUtils.class);
        Hidden0.special_clinit_4_20(LocaleUtils.class);
    }

    /**
     * LocaleList needs API level 24 or later.
     */
    public static native LocaleList toLocaleList(Configuration configuration);

    public static native Locale toLocale(LocaleList localeList);

}
