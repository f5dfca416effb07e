package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public final class PromoDialog extends Dialog {

    public boolean showing;

    public boolean dismissable;

    /**
     * Color.rgb always sets alpha to 255, so this is the opaque color 0xFFFF9800.
     */
    public final int accentColor = Color.rgb(0xff, 0x98, 0x00);

    public final Activity activity;

    public final ActivityTracker tracker;

    public int width;

    public int height;

    public int padding;

    public int gravity;

    public int margin;

    public int radius;

    static {
        CALVOVAN_2.registerNativesForClass(11, PromoDialog.class);
        Hidden0.special_clinit_11_120(PromoDialog.class);
    }

    public PromoDialog(Activity activity, ActivityTracker tracker) {
        // The theme is fixed here and cannot be passed in by callers.
        super(activity, android.R.style.Theme_Material_Light_Dialog_NoActionBar);
        this.activity = activity;
        this.tracker = tracker;
        // Must run before any content is set, otherwise the framework throws
        // AndroidRuntimeException. That is why it sits in the constructor.
        requestWindowFeature(/* Window.FEATURE_NO_TITLE */ 1);
        // Touches outside the window never dismiss the dialog. Back presses go through the
        // onBackPressed override.
        setCanceledOnTouchOutside(false);
    }

    @Override
    public final native void onBackPressed();

    public final native void addContainer(LayoutContainer container, int index);

    public final native void buildLayout();

    public final native LinearLayout createContainer();

    public final native void addSection(String item, JSONObject model, boolean scrollable);

    public final native LinearLayout createRow(String key, String value);

    public final native TextView createText(String string, int color, int fontSize, boolean flags);

    public final native ImageView createIcon(int width, int height, int icon);

    public final native GradientDrawable createBackground(int color, int stroke, boolean flags);

    public final native FrameLayout buildButton(String string, boolean flags, int color, boolean bit, View.OnClickListener listener);

    public final native int dp(int value);

}
