package org.libsdl.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

import com.drarivo.lift.GameDir;

import java.util.ArrayList;
import java.util.List;

/**
 * Subtitle overlay. Text shows only while the world is visible, its generation is current, and
 * update() was called within the last 300 ms.
 */
final class AmbientSubtitleView extends View {
	// Engine's dialog font from materials/fonts/vamp_dialog_base_<size>_900_000.fnt, largest first;
	// loaded asynchronously -- until then plain Paint is used.
	private static final int[] FONT_SIZES = {39, 33, 26, 24};
	private volatile GameSettingsView.GameFont font;
	private volatile int fontHeight = 39;
	// Overlay state: only shown while the world is visible, cleared when it is hidden.
	private static volatile boolean worldVisible;
	private static volatile int generation; // bumped on world show/hide -- invalidates queued subtitles
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private final RectF dst = new RectF();
	private String text = "";
	private float opacity, height = 36f;
	/**
	 * Starts at -1 so nothing is drawn before the first update(), since generation starts at 0.
	 */
	private int textGeneration = -1;
	// the text disappears shortly unless update() keeps refreshing it
	private long expires;
	private static AmbientSubtitleView instance;

	AmbientSubtitleView(Context context) {
		super(context);
		instance = this;
		setClickable(false);
		setFocusable(false);
		// load the first font size whose .fnt and all pages are available
		new Thread(() -> {
			GameSettingsView.Vpk vpk = new GameSettingsView.Vpk(GameDir.path() + "/Vampire", "materials/fonts/vamp_dialog_base_");
			for (int s : FONT_SIZES) {
				String base = "materials/fonts/vamp_dialog_base_" + s + "_900_000";
				byte[] fnt = GameSettingsView.gameFile(base + ".fnt", vpk);
				if (fnt == null || fnt.length < 336) continue;
				try {
					GameSettingsView.GameFont f = new GameSettingsView.GameFont(s, fnt, vpk, base);
					boolean ok = true;
					for (Bitmap p : f.pages) ok &= p != null;
					if (!ok) continue;
					// fontHeight is set before font, so a draw that sees the new glyphs also
					// scales by their height. The minimum of 1 keeps the scale division in onDraw
					// finite.
					fontHeight = Math.max(1, (int) GameSettingsView.le32(fnt, 24));
					font = f;
					postInvalidate();
					return;
				} catch (Exception e) { /* next */ }
			}
		}, "ambient-font").start();
	}

	// Glyphs are looked up by CP1251 byte; pen += (a + w + c)*size per char.
	private void line(Canvas canvas, String s, float x, float y, float size, int argb) {
		GameSettingsView.GameFont f = font;
		paint.setColor(argb);
		if (f == null) { canvas.drawText(s, x, y, paint); return; } // until .fnt loads
		// glyph pixels from the font pages, tinted to the requested color
		paint.setAlpha(255);
		paint.setColorFilter(new PorterDuffColorFilter(argb, PorterDuff.Mode.SRC_IN));
		for (byte b : s.getBytes(GameSettingsView.CP1251)) {
			int gi = f.map[b & 0xFF];
			float adv;
			// Spaces and unmapped bytes advance by 0.28 of the font size, the same rule width()
			// uses, so centering matches the drawn text.
			if (b == ' ' || gi == f.missing) adv = f.size * 0.28f;
			else {
				Rect src = f.gSrc[gi];
				if (src != null) {
					float dl = x + f.gA[gi] * size, dt = y + f.gTop[gi] * size;
					dst.set(dl, dt, dl + src.width() * size, dt + src.height() * size);
					canvas.drawBitmap(f.pages[f.gPage[gi]], src, dst, paint);
				}
				// The advance applies even when the glyph has no source rect.
				adv = f.gA[gi] + f.gW[gi] + f.gC[gi];
			}
			x += adv * size;
		}
		paint.setColorFilter(null);
	}

	// world shown/hidden; hiding clears the current subtitle
	static void setWorldVisible(boolean value) { if (worldVisible != value) { worldVisible = value; generation++; } AmbientSubtitleView v = instance; if (v != null && !value) v.post(() -> { v.text = ""; v.opacity = 0; v.expires = 0; v.invalidate(); }); }
	static void update(byte[] bytes, float size, float opacity) {
		AmbientSubtitleView v = instance;
		if (v == null) return;
		// The generation is captured on the calling thread, so a post queued before a show or hide
		// is dropped.
		int gen = generation;
		String s = new String(bytes, GameSettingsView.CP1251);
		v.post(() -> { // ignored if the world was hidden or shown again meanwhile
			if (!worldVisible || gen != generation) return;
			v.text = s;
			v.textGeneration = gen;
			v.height = Math.max(8f, Math.min(240f, size));
			v.opacity = Math.max(0, Math.min(1, opacity));
			// Each call extends the lifetime by 300 ms, so the text vanishes soon after the calls
			// stop.
			v.expires = SystemClock.uptimeMillis() + 300L;
			v.invalidate();
		});
	}
	// line width counted the same way line() draws
	private float width(String s, float size) {
		GameSettingsView.GameFont f = font;
		if (f == null) return paint.measureText(s);
		float w = 0;
		for (byte b : s.getBytes(GameSettingsView.CP1251)) {
			int gi = f.map[b & 0xFF];
			w += (b == ' ' || gi == f.missing) ? f.size * 0.28f : (f.gA[gi] + f.gW[gi] + f.gC[gi]);
		}
		return w * size;
	}

	@Override protected void onDraw(Canvas canvas) {
		if (!worldVisible || textGeneration != generation || text.isEmpty() || opacity <= 0 || SystemClock.uptimeMillis() >= expires || GameSettingsView.isOpenNow()) return;
		// text height relative to a 1080-pixel-high screen
		float fontPx = height * getHeight() / 1080f * 1.3f * 1.15f;
		float scale = fontPx / fontHeight;
		final float maxWidth = getWidth() * 0.84f;
		paint.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		paint.setTextSize(fontPx);
		// word-wrap to the maximum width
		List<String> lines = new ArrayList<>();
		// each newline starts a new line
		for (String part : text.split("\n")) {
			String cur = "";
			for (String word : part.trim().split("\\s+")) {
				String test = cur.isEmpty() ? word : cur + " " + word;
				// A single word wider than maxWidth still gets its own line and is never split.
				if (!cur.isEmpty() && width(test, scale) > maxWidth) { lines.add(cur); cur = word; } else cur = test;
			}
			if (!cur.isEmpty()) lines.add(cur);
		}
		// the last line sits at 75% of the height, earlier lines above it
		final float lineStep = fontPx * 1.2f;
		// Example: with 3 lines, the first sits at 0.75h - 2 * lineStep.
		float y = getHeight() * 0.75f - Math.max(0, lines.size() - 1) * lineStep;
		// On a 1080-pixel view this gives 2 px, and it is never less than 1 px.
		float o = Math.max(1f, getHeight() / 540f);        // outline offset
		int a = Math.round(opacity * 255);
		for (String ln : lines) {
			float x = (getWidth() - width(ln, scale)) / 2f; // centered
			// black outline in 8 directions, then white text on top
			for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++)
				if (dx != 0 || dy != 0) line(canvas, ln, x + dx * o, y + dy * o, scale, (a << 24));
			line(canvas, ln, x, y, scale, (a << 24) | 0xFFFFFF);
			y += lineStep;
		}
		// keep redrawing while shown so the text disappears once it expires
		postInvalidateDelayed(100);
	}
}
