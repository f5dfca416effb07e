package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;

/**
 * Delegate set on a view to adjust the node info that accessibility services read for it.
 */
public final class AccessibilityHelper extends View.AccessibilityDelegate {

    static {
        CALVOVAN_2.registerNativesForClass(10, AccessibilityHelper.class);
        Hidden0.special_clinit_10_10(AccessibilityHelper.class);
    }

    @Override
    public final native void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info);

}
