/*
 * Draws a translucent gold fill with a gold rounded outline over a rectangle given as fractions of
 * the view size. set() stores the four edges in static fields and posts a redraw; onDraw scales
 * them to pixels each frame.
 */
package org.libsdl.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/** Highlight frame; set() may be called from any thread (coords are fractions
 *  of the view size, negative left = hidden). */
public class GoldFrameView extends View {
	static GoldFrameView sInstance;
	/**
	 * sL starts at -1, so nothing is drawn until set() supplies a non-negative left edge.
	 */
	private static volatile float sL = -1, sT, sR, sB;

	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	public GoldFrameView(Context c) {
		super(c);
		sInstance = this;
		setClickable(false); setFocusable(false);
		fill.setStyle(Paint.Style.FILL); fill.setColor(0x2EEBB600);
		line.setStyle(Paint.Style.STROKE); line.setColor(0xFFEBB600);
		line.setStrokeWidth(c.getResources().getDisplayMetrics().density * 2.5f);
	}

	static void set(float l, float t, float r, float b) {
		sL = l; sT = t; sR = r; sB = b;
		GoldFrameView v = sInstance;
		// With no view yet, the values are kept and used by the first draw.
		if (v != null) v.postInvalidate();
	}

	@Override protected void onDraw(Canvas canvas) {
		float l = sL;
		if (l < 0) return;
		float w = getWidth(), h = getHeight();
		rect.set(l * w, sT * h, sR * w, sB * h);
		// Corner radius of 6 dp, e.g. 12 px at density 2.
		float r = 6 * getResources().getDisplayMetrics().density;
		canvas.drawRoundRect(rect, r, r, fill);
		canvas.drawRoundRect(rect, r, r, line);
	}
}
