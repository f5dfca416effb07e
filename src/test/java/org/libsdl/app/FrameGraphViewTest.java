/*
 * Renders FrameGraphView into bitmaps with native graphics and checks which colours appear in
 * which regions for the modes passed to FrameGraphView.push. The draw and any helpers are
 * package-visible and GoldFrameViewTest uses them too. push feeds 30 frames of 16.6 ms and idles
 * the main looper so that posted work is done before drawing. The static TouchGamepadOverlay flags
 * sGameplay and sCutscene are set before drawing.
 */
package org.libsdl.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.Arrays;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FrameGraphViewTest {
    /**
     * Lays the view out at the given size and draws it into a fresh ARGB_8888 bitmap, so any pixel
     * left with zero alpha had nothing drawn on it.
     */
    static Bitmap draw(View view, int width, int height) {
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** Whether a pixel in the box, given as fractions of the size, matches. */
    static boolean any(Bitmap bitmap, float left, float top, float right, float bottom, IntPredicate pixel) {
        // The box is given as fractions of the bitmap; for example left 0.25 and right 0.75 on a
        // width of 400 scan columns 100 to 299.
        for (int y = (int) (top * bitmap.getHeight()); y < bottom * bitmap.getHeight(); y++)
            for (int x = (int) (left * bitmap.getWidth()); x < right * bitmap.getWidth(); x++)
                if (pixel.test(bitmap.getPixel(x, y))) return true;
        return false;
    }

    private static final IntPredicate WHITE = p -> Color.red(p) > 200 && Color.green(p) > 200 && Color.blue(p) > 200;
    /**
     * Red under 180 keeps white and yellow pixels out of GREEN, so text and graph regions are told
     * apart.
     */
    private static final IntPredicate GREEN = p -> Color.green(p) > 200 && Color.red(p) < 180;
    private static final IntPredicate DRAWN = p -> Color.alpha(p) != 0;

    private static void push(int mode) {
        float[] frames = new float[30];
        // 16.6 ms per frame is about 60 frames a second.
        Arrays.fill(frames, 16.6f);
        FrameGraphView.push(mode, frames);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pushedFramesShowTheFpsTextAndTheGraphInGameplay() {
        FrameGraphView view = new FrameGraphView(RuntimeEnvironment.getApplication());
        TouchGamepadOverlay.sGameplay = true;
        push(2);
        // The clock moves half a second between the two pushes, so the second push comes 500 ms
        // after the first.
        ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        push(2);

        Bitmap shown = draw(view, 800, 400);
        // On 800 x 400 this box is columns 16 to 191 and rows 36 to 51, where the FPS text is
        // expected; the graph band below starts at row 54.
        assertTrue(any(shown, 0.02f, 0.09f, 0.24f, 0.13f, WHITE));
        assertTrue(any(shown, 0.02f, 0.135f, 0.22f, 0.205f, GREEN));

        // A cutscene hides everything even while sGameplay is still set.
        TouchGamepadOverlay.sCutscene = true;
        assertFalse(any(draw(view, 800, 400), 0, 0, 1, 1, DRAWN));
        TouchGamepadOverlay.sCutscene = false;

        // Mode 0 draws nothing at all.
        push(0);
        assertFalse(any(draw(view, 800, 400), 0, 0, 1, 1, DRAWN));
        // Graph only: no text, the graph moves up
        push(3);
        // In mode 3 no white text appears and the green band starts at 0.095 (row 38) instead of
        // 0.135 (row 54).
        Bitmap graph = draw(view, 800, 400);
        assertFalse(any(graph, 0, 0, 1, 1, WHITE));
        assertTrue(any(graph, 0.02f, 0.095f, 0.22f, 0.165f, GREEN));
    }
}
