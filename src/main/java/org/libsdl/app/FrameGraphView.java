package org.libsdl.app;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;

/** FPS counter and frame-time graph drawn as an overlay on top of the game:
 *  - mode 1: FPS counter only;
 *  - mode 2: FPS + frame-time graph;
 *  - mode 3: graph only.
 *  Frame times are delivered from other threads via push(). */
public class FrameGraphView extends View {
	/**
	 * Main-looper handler, so push() and refresh() can be called from any thread.
	 */
	private static final Handler sHandler = new Handler(Looper.getMainLooper());
	/**
	 * The most recently constructed view receives the samples.
	 */
	private static volatile FrameGraphView sInstance;

	// Most recent frame times, oldest first
	private final float[] hist = new float[240];
	private int histN;
	private int mode;

	private int fpsFrames; private long fpsT0;   // FPS recomputed every 500 ms
	private String fpsText = "";
	private final float density;
	private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint fill = new Paint();
	private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private final Rect dirty = new Rect();

	public FrameGraphView(Context c) {
		super(c);
		density = c.getResources().getDisplayMetrics().density;
		setClickable(false); setFocusable(false);
		stroke.setStyle(Paint.Style.STROKE);
		stroke.setColor(0xFF7CFC7C);
		stroke.setStrokeWidth(1.5f * density);
		fill.setColor(0x66000000);
		text.setColor(Color.WHITE);
		text.setShadowLayer(3 * density, 0, 0, Color.BLACK);
		sInstance = this;
	}

	/**
	 * Runs on the UI thread. Mode 0 drops the history and the FPS text.
	 */
	private void apply(int m, float[] samples) {
		boolean modeChanged = m != mode;
		mode = m;
		if (m == 0) {
			histN = 0; fpsFrames = 0; fpsText = "";
			if (modeChanged) invalidateMonitor(); // clear the monitor area
			return;
		}

		long now = SystemClock.uptimeMillis();
		// The FPS window restarts when the mode changes, so frames from the old mode are not
		// counted.
		if (fpsT0 == 0 || modeChanged) { fpsT0 = now; fpsFrames = 0; }
		for (float f : samples) {
			// When full, the oldest sample is dropped by shifting all of them left.
			if (histN == hist.length) { System.arraycopy(hist, 1, hist, 0, histN - 1); histN--; }
			hist[histN++] = f;
			fpsFrames++;
		}
		boolean textChanged = false;
		long dt = now - fpsT0;
		if (dt >= 500) {
			// Example: 30 frames over 500 ms gives "FPS 60.0".
			String s = "FPS " + String.format(Locale.US, "%.1f", fpsFrames * 1000f / dt);
			textChanged = !s.equals(fpsText);
			fpsText = s; fpsT0 = now; fpsFrames = 0;
		}
		// Graph modes redraw on every batch. Counter-only mode redraws only when the text or mode
		// changes.
		if (mode >= 2 || textChanged || modeChanged) invalidateMonitor();
	}

	private void invalidateMonitor() {
		int w = getWidth(), h = getHeight();
		if (w <= 0 || h <= 0) return;
		// Covers the text at 12.5% of the height and the graph at 9.5-20.5%. Keep it in step with
		// the onDraw positions.
		dirty.set((int)(0.01f*w), (int)(0.085f*h), (int)(0.24f*w), (int)(0.215f*h));
		invalidate(dirty);
	}

	/** Hands frame-time samples to the UI thread; may be called from any thread. */
	static void push(final int m, final float[] samples) {
		sHandler.post(new Runnable() { @Override public void run() {
			FrameGraphView v = sInstance;
			if (v != null) v.apply(m, samples);
		}});
	}

	/** Repaints the view from another thread. */
	static void refresh() {
		sHandler.post(new Runnable() { @Override public void run() {
			FrameGraphView v = sInstance;
			if (v != null) v.invalidate();
		}});
	}

	@Override protected void onDraw(Canvas canvas) {
		// Hidden outside gameplay and during cutscenes.
		if (mode == 0 || !TouchGamepadOverlay.sGameplay || TouchGamepadOverlay.sCutscene) return;
		final int w = getWidth(), h = getHeight();

		text.setTextSize(0.030f*h);
		if (mode != 3 && !fpsText.isEmpty()) canvas.drawText(fpsText, 0.02f*w, 0.125f*h, text);

		if (mode >= 2 && histN > 1) {
			float gw = 0.20f*w, gh = 0.07f*h, lx = 0.02f*w, ly = (mode==3?0.095f:0.135f)*h;
			canvas.drawRect(lx, ly, lx + gw, ly + gh, fill);
			path.rewind();
			for (int i = 0; i < histN; i++) {
				// 33 ms is the graph ceiling. Longer frames clip to the top.
				float v = Math.min(hist[i], 33f) / 33f;             // 33 = graph ceiling
				// Spacing uses full capacity, so a short history fills from the left.
				float x = lx + gw * i / (hist.length - 1);
				float y = ly + gh * (1f - v);
				if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
			}
			canvas.drawPath(path, stroke);
		}
	}

	@Override public boolean onTouchEvent(MotionEvent e) { return false; } // touches pass through to the views below
}
