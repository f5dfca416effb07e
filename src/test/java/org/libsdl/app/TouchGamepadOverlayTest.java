/*
 * Renders a TouchGamepadOverlay with Robolectric's native graphics and reads pixel alpha at
 * fractions of an 800 by 400 bitmap to see which buttons are drawn. Settings change through
 * PortMenuView's static portSet and portLanguage between draws, and the static flags sGameplay and
 * sCutscene are reset before each test.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.libsdl.app.PortMenuViewTest.item;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.drarivo.lift.TestFiles;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TouchGamepadOverlayTest {
    private TouchGamepadOverlay overlay;

    @Before
    public void setUp() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TestFiles.gameFolder(activity);
        overlay = new TouchGamepadOverlay(activity);
        activity.setContentView(overlay);
        // The static instance is cleared before a new PortMenuView is made, so none from an
        // earlier test remains.
        PortMenuView.sInstance = null;
        new PortMenuView(activity);
        TouchGamepadOverlay.sGameplay = true;
        TouchGamepadOverlay.sCutscene = false;
    }

    private Bitmap draw() {
        // Runs any work queued on the main looper before the overlay is drawn.
        shadowOf(Looper.getMainLooper()).idle();
        return FrameGraphViewTest.draw(overlay, 800, 400);
    }

    private static int alpha(Bitmap bitmap, float x, float y) {
        // (0.90, 0.82) on 800 by 400 is pixel (720, 328).
        return Color.alpha(bitmap.getPixel((int) (x * bitmap.getWidth()), (int) (y * bitmap.getHeight())));
    }

    @Test
    public void buttonsFollowTheirMaskBitsAndTheTopRowAndDigitsChoice() {
        // Jump (A), Exit (top row), the digit S1, the cheat button
        Bitmap b = draw();
        assertTrue(alpha(b, 0.90f, 0.82f) > 0);
        assertTrue(alpha(b, 0.95f, 0.08f) > 0);
        assertTrue(alpha(b, 0.22f, 0.08f) > 0);
        assertEquals(0, alpha(b, 0.71f, 0.08f));

        // btn0 at 0 should hide the jump button, and cheatBtn at 1 fill the top slot at 0.71 that
        // was empty.
        PortMenuView.portSet(item("btn0"), 0f);
        PortMenuView.portSet(item("cheatBtn"), 1f);
        b = draw();
        assertEquals(0, alpha(b, 0.90f, 0.82f));
        assertTrue(alpha(b, 0.71f, 0.08f) > 0);

        // permMode 2 keeps the top-row Exit and drops the digits; 3 does the reverse.
        PortMenuView.portSet(item("permMode"), 2f);
        b = draw();
        assertTrue(alpha(b, 0.95f, 0.08f) > 0);
        assertEquals(0, alpha(b, 0.22f, 0.08f));
        PortMenuView.portSet(item("permMode"), 3f);
        b = draw();
        assertEquals(0, alpha(b, 0.95f, 0.08f));
        assertTrue(alpha(b, 0.22f, 0.08f) > 0);

        TouchGamepadOverlay.sGameplay = false;
        // Outside gameplay no pixel of the bitmap may have any alpha.
        assertFalse(FrameGraphViewTest.any(draw(), 0, 0, 1, 1, p -> Color.alpha(p) != 0));
    }

    @Test
    public void styleScaleAndOpacityChangeTheDrawing() {
        Bitmap game = draw();
        PortMenuView.portSet(item("spy"), 0f);
        Bitmap classic = draw();
        assertFalse(game.sameAs(classic));

        // The classic circle's white rim, then twice the size and a tenth of the opacity
        int rim = alpha(classic, 0.90f + 0.075f * 400 / 800, 0.82f);
        assertTrue(rim > 200);
        PortMenuView.portSet(item("scale"), 2f);
        PortMenuView.portSet(item("opacity"), 0.1f);
        Bitmap scaled = draw();
        assertTrue(alpha(scaled, 0.90f + 0.12f * 400 / 800, 0.82f) > 0);
        assertTrue(alpha(scaled, 0.90f, 0.82f) < alpha(classic, 0.90f, 0.82f));
    }

    @Test
    public void titlesFollowTheLanguageSwitch() {
        PortMenuView.portSet(item("spy"), 0f);
        PortMenuView.portLanguage(false);
        Bitmap english = draw();
        PortMenuView.portLanguage(true);
        Bitmap russian = draw();
        assertFalse(english.sameAs(russian));
        PortMenuView.portLanguage(false);
        // Switching back must give exactly the first bitmap again.
        assertTrue(english.sameAs(draw()));
    }
}
