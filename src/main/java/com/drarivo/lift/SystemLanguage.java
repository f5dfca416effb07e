package com.drarivo.lift;

import android.content.res.Resources;

public final class SystemLanguage
{
    /** True if the system's primary locale is Russian. */
    public static boolean isRussian()
    {
        // System resources ignore any app-level locale override; only the first locale is checked.
        return "ru".equals(Resources.getSystem().getConfiguration().
            getLocales().get(0).getLanguage());
    }
}
