package com.drarivo.lift;

import android.view.View;
import android.view.ViewGroup;

/**
 * A Runnable that requests a transparent region for the content view
 * and then lays out and redraws the decor view.
 */
class FearActivity$1 implements Runnable {

    final FearActivity activity;
    final View decor;

    FearActivity$1(FearActivity activity, View decor) {
        super();
        this.activity = activity;
        this.decor = decor;
    }

    /**
     * This touches views, so it must run on the UI thread. Only the first content child gets a
     * transparent region. With no child, the decor is still laid out again and redrawn.
     */
    @Override
    public void run() {
        ViewGroup content = (ViewGroup) this.decor.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            View root = content.getChildAt(0);
            content.requestTransparentRegion(root);
        }
        this.decor.requestLayout();
        this.decor.invalidate();
    }
}
