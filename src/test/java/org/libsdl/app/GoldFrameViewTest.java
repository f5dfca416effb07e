/*
 * Checks that GoldFrameView draws a gold edge along the rectangle set by the static fractions, a
 * translucent fill inside it and nothing outside it, and that a negative left fraction hides the
 * frame entirely. It draws through FrameGraphViewTest's helpers.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GoldFrameViewTest {
    @Test
    public void frameIsDrawnAtTheFractionsAndHiddenByANegativeLeft() {
        GoldFrameView view = new GoldFrameView(RuntimeEnvironment.getApplication());
        GoldFrameView.set(0.25f, 0.25f, 0.75f, 0.75f);
        Bitmap frame = FrameGraphViewTest.draw(view, 400, 200);

        // Fractions 0.25 to 0.75 on 400 x 200 give the rectangle x 100 to 300 and y 50 to 150, so
        // (100, 100) lies on its left edge.
        int edge = frame.getPixel(100, 100);
        assertTrue(Color.red(edge) > 200 && Color.green(edge) > 150 && Color.blue(edge) < 80);
        // The centre (200, 100) must be partly covered, with alpha from 1 to 127.
        assertTrue(Color.alpha(frame.getPixel(200, 100)) > 0);
        assertTrue(Color.alpha(frame.getPixel(200, 100)) < 128);
        // (60, 100) lies left of the rectangle and (200, 30) lies above it; both must stay fully
        // transparent.
        assertEquals(0, Color.alpha(frame.getPixel(60, 100)));
        assertEquals(0, Color.alpha(frame.getPixel(200, 30)));

        // The other fractions are unchanged; only the left of -1 makes the whole view blank.
        GoldFrameView.set(-1f, 0.25f, 0.75f, 0.75f);
        assertFalse(FrameGraphViewTest.any(FrameGraphViewTest.draw(view, 400, 200), 0, 0, 1, 1, p -> Color.alpha(p) != 0));
    }
}
