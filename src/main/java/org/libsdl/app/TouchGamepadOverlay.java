package org.libsdl.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import com.drarivo.lift.SystemLanguage;

/** The on-screen controls, drawn over the game as PortMenuView's settings choose.
 *  Their input is the engine's: touches pass through to the views below. */
public class TouchGamepadOverlay extends View {
	/** Set by the engine: in gameplay, and during a cutscene. */
	static volatile boolean sGameplay, sCutscene;
	/** The language of the titles: the system's until the game or the menu sets it. */
	static volatile boolean sRu = SystemLanguage.isRussian();
	/** The most recently constructed overlay. */
	static TouchGamepadOverlay sInstance;

	private static volatile float sScale = 1f, sOpacity = 1f;
	/**
	 * extMask bits: 0 game-style buttons, 8 vibration off, 9 cheat button shown, 11 top row
	 * hidden, 12 digits hidden. buttonMask holds one bit per PortMenuView.BUTTONS item.
	 */
	private static volatile int sExtMask, sButtonMask = 0x03CFFEFF;
	private static volatile String[] sTitles = titles();

	/**
	 * ICON, X and Y are parallel to PortMenuView.BUTTONS: the same index names a button's SpyArt
	 * icon and its centre as fractions of the width and height. "S" stands for the nine digits.
	 */
	private static final String[] ICON = {"A", "B", "X", "Y", "LB", "RB", "RT", "LT", "WK", "ESC", "QS", "QL", "S"};
	private static final float[] X = {0.90f, 0.80f, 0.80f, 0.90f, 0.70f, 0.92f, 0.68f, 0.81f, 0.33f, 0.95f, 0.87f, 0.79f, 0.22f};
	private static final float[] Y = {0.82f, 0.90f, 0.68f, 0.60f, 0.44f, 0.42f, 0.78f, 0.48f, 0.88f, 0.08f, 0.08f, 0.08f, 0.08f};

	private final SpyArt art;
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	/** The smallest readable title size, 10 dp. */
	private final float minText;

	public TouchGamepadOverlay(Context c) {
		super(c);
		art = new SpyArt(c);
		setClickable(false); setFocusable(false);
		fill.setColor(0x66000000);
		line.setStyle(Paint.Style.STROKE);
		line.setColor(0xFFFFFFFF);
		final float density = c.getResources().getDisplayMetrics().density;
		line.setStrokeWidth(2 * density);
		minText = 10 * density;
		text.setColor(0xFFFFFFFF);
		text.setShadowLayer(3 * density, 0, 0, 0xFF000000);
		text.setTextAlign(Paint.Align.CENTER);
		sInstance = this;
	}

	static String tr(String en, String ru) { return sRu ? ru : en; }

	/** The BUTTONS names in the current language, without their "Button: " prefix. */
	private static String[] titles() {
		String[] out = new String[PortMenuView.BUTTONS.length];
		for (int i = 0; i < out.length; i++) {
			String name = tr(PortMenuView.BUTTONS[i].en, PortMenuView.BUTTONS[i].ru);
			out[i] = name.substring(name.indexOf(": ") + 2);
		}
		return out;
	}

	/** Layout, swipe, dead zone and flag shape the input, which the engine handles. */
	static void setConfig(int layout, float scale, float opacity, float swipe, float dead, boolean flag, int extMask, int buttonMask) {
		sScale = scale; sOpacity = opacity; sExtMask = extMask; sButtonMask = buttonMask;
		redraw();
	}

	static void reloadTitles() {
		sTitles = titles();
		redraw();
	}

	private static void redraw() {
		TouchGamepadOverlay v = sInstance;
		if (v != null) v.postInvalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		// Hidden outside gameplay and during cutscenes.
		if (!sGameplay || sCutscene) return;
		final float w = getWidth(), h = getHeight(), r = 0.075f * h * sScale, small = 0.6f * r;
		final int ext = sExtMask, mask = sButtonMask;
		final String[] titles = sTitles;
		canvas.saveLayerAlpha(0, 0, w, h, Math.round(255 * sOpacity));
		if ((ext & 1) != 0) art.stick(canvas, 0.16f * w, 0.72f * h, 2 * r, 0, 0);
		else control(canvas, 0.16f * w, 0.72f * h, 2 * r, "");
		for (int i = 0; i < ICON.length; i++) {
			int bit = PortMenuView.BUTTONS[i].bit;
			if ((mask >> bit & 1) == 0) continue;
			if (ICON[i].equals("S")) {
				if ((ext & 1 << 12) == 0)
					for (int d = 1; d <= 9; d++) button(canvas, "S" + d, String.valueOf(d), (X[i] + 0.055f * (d - 1)) * w, Y[i] * h, small, ext);
			} else if (bit >= 11 && bit <= 13) {
				// The top row: Exit, Quick save, Quick load.
				if ((ext & 1 << 11) == 0) button(canvas, ICON[i], titles[i], X[i] * w, Y[i] * h, small, ext);
			} else button(canvas, ICON[i], titles[i], X[i] * w, Y[i] * h, r, ext);
		}
		if ((ext & 1 << 9) != 0) button(canvas, "CH", tr("CHEAT", "ЧИТЫ"), 0.71f * w, 0.08f * h, small, ext);
		canvas.restore();
	}

	/** Game-style art, or a classic circle with the title inside. */
	private void button(Canvas canvas, String icon, String title, float cx, float cy, float r, int ext) {
		if ((ext & 1) != 0) art.button(canvas, cx, cy, r, false, icon, title);
		else control(canvas, cx, cy, r, title);
	}

	private void control(Canvas canvas, float cx, float cy, float r, String title) {
		canvas.drawCircle(cx, cy, r, fill);
		canvas.drawCircle(cx, cy, r, line);
		if (title.isEmpty()) return;
		text.setTextSize(0.5f * r);
		// Long titles shrink to fit the circle, but not below a readable size; one still too
		// wide goes on two lines at its last space, and the shadow keeps what overhangs readable.
		float width = text.measureText(title);
		if (width > 1.7f * r) text.setTextSize(Math.max(minText, 0.5f * r * 1.7f * r / width));
		final float y = cy - (text.ascent() + text.descent()) / 2, half = text.getFontSpacing() / 2;
		final int space = title.lastIndexOf(' ');
		if (space > 0 && text.measureText(title) > 1.7f * r) {
			canvas.drawText(title.substring(0, space), cx, y - half, text);
			canvas.drawText(title.substring(space + 1), cx, y + half, text);
		} else canvas.drawText(title, cx, y, text);
	}

	@Override public boolean onTouchEvent(MotionEvent e) { return false; } // touches pass through to the views below
}
