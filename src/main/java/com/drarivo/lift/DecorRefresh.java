package com.drarivo.lift;

import android.view.View;
import android.view.ViewGroup;

/**
 * A Runnable that requests a transparent region for the content view
 * and then lays out and redraws the decor view.
 */
class DecorRefresh implements Runnable {

    final FearActivity activity;
    final View decor;

    DecorRefresh(FearActivity activity, View decor) {
        this.activity = activity;
        this.decor = decor;
    }

    /**
     * This touches views, so it must run on the UI thread. Only the first content child gets a
     * transparent region. With no child, the decor is still laid out again and redrawn.
     */
    @Override
    public void run() {
        ViewGroup content = this.decor.findViewById(android.R.id.content);
        if (content != null && content.getChildCount() > 0) {
            content.requestTransparentRegion(content.getChildAt(0));
        }
        this.decor.requestLayout();
        this.decor.invalidate();
    }
}
