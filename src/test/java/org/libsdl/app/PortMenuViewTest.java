/*
 * Robolectric tests of PortMenuView's static settings. They cover snapping and clamping in
 * portSet, storage in the fear_port preferences and the game's overlay files, value labels in
 * English and Russian, values the game sends before a view exists, render size capping, the
 * restart question, the aim-mode cycle, preference migrations and one-time seeding from an
 * existing port_settings.txt. setUp makes the game folder and resets the static instance, started
 * resolution and Russian flag, so static state from one test does not carry into the next. item
 * finds an item by key across the five tabs; GyroLookTest uses it as well.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.drarivo.lift.FearActivity;
import com.drarivo.lift.GraphicsSessionGuard;
import com.drarivo.lift.RestartActivity;
import com.drarivo.lift.TestFiles;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PortMenuViewTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The preferences file the assertions read to see what PortMenuView stored.
     */
    private final SharedPreferences prefs = context.getSharedPreferences("fear_port", Context.MODE_PRIVATE);
    private File game;

    @Before
    public void setUp() throws Exception {
        game = TestFiles.gameFolder(context);
        PortMenuView.sInstance = null;
        PortMenuView.sStartedRes = -1;
        TouchGamepadOverlay.sRu = false;
    }

    /**
     * Searches TOUCH, BUTTONS, GRAPHICS, AIM and GAMEPAD in that order and returns the first
     * match.
     */
    static PortMenuView.Item item(String key) {
        for (PortMenuView.Item[] tab : new PortMenuView.Item[][] {PortMenuView.TOUCH, PortMenuView.BUTTONS,
                PortMenuView.GRAPHICS, PortMenuView.AIM, PortMenuView.GAMEPAD})
            for (PortMenuView.Item item : tab)
                if (item.key.equals(key)) return item;
        // An unknown key fails the test, with the key as message.
        throw new AssertionError(key);
    }

    private String file(String name) throws Exception {
        // Reads a file under the game's overlay folder as UTF-8.
        return new String(Files.readAllBytes(new File(game, "overlay/" + name).toPath()), "UTF-8");
    }

    @Test
    public void portSetSnapsClampsAndPublishes() throws Exception {
        new PortMenuView(context);
        // 6.43 snaps to 6.4, gyroSens 1000 and padLook 440 clamp to 400, btn0 at 0 clears bit 0 of
        // mask, and fpsLimit 1 is written to the file as fps_limit=40.
        PortMenuView.portSet(item("swipe"), 6.43f);
        PortMenuView.portSet(item("gyroSens"), 1000f);
        PortMenuView.portSet(item("padLook"), 440f);
        PortMenuView.portSet(item("btn0"), 0f);
        PortMenuView.portSet(item("fpsLimit"), 1f);

        assertEquals(6.4f, prefs.getFloat("swipe", 0f), 1e-4f);
        assertEquals(400f, prefs.getFloat("gyroSens", 0f), 0f);
        assertEquals(400f, prefs.getFloat("padLook", 0f), 0f);
        assertEquals(0, prefs.getInt("mask", 1) & 1);
        assertEquals(6.4f, PortMenuView.fileSetting("swipe"), 1e-4f);
        assertEquals(400f, PortMenuView.fileSetting("gyroSens"), 0f);
        assertEquals(0f, PortMenuView.fileSetting("btn0"), 0f);
        assertTrue(file("port_settings.txt").contains("fps_limit=40\n"));
        // No port_settings.txt.new is left behind after the write.
        assertFalse(new File(game, "overlay/port_settings.txt.new").exists());

        // Labels depend on the item: a percentage, a step mapped to a number or a name, or the
        // value with trailing zeros dropped, as 0.12, 1.5 and 50 show.
        assertEquals("80%", PortMenuView.portText(item("swipe"), 6.4f));
        assertEquals("40", PortMenuView.portText(item("fpsLimit"), 1f));
        assertEquals("Line", PortMenuView.portText(item("monitor"), 9f));
        assertEquals("0.12", PortMenuView.portText(item("padDead"), 0.12f));
        assertEquals("1.5", PortMenuView.portText(item("scale"), 1.5f));
        assertEquals("0.55", PortMenuView.portText(item("opacity"), 0.55f));
        assertEquals("0.65", PortMenuView.portText(item("opacity"), 0.65f));
        assertEquals("50", PortMenuView.portText(item("gyroSens"), 50f));
        assertEquals("On", PortMenuView.portText(item("gyro"), 1f));
        // With sRu set, the same items get Russian labels.
        TouchGamepadOverlay.sRu = true;
        assertEquals("Выкл.", PortMenuView.portText(item("gyro"), 0f));
        assertEquals("Натив", PortMenuView.portText(item("renderRes"), 4f));
    }

    @Test
    public void valuesFromTheGameBeforeTheViewAreAppliedAndLanguageIsWritten() throws Exception {
        // Both values are sent while no PortMenuView exists; the constructor must apply them.
        PortMenuView.setFromGame("scale", 1.5f);
        PortMenuView.setFromGame("lang", 1f);
        new PortMenuView(context);

        assertEquals(1.5f, PortMenuView.portGet(item("scale")), 1e-4f);
        assertTrue(TouchGamepadOverlay.sRu);
        // lang 1 sets the Russian flag, writes ru to language.txt and stores lang in the file
        // settings.
        assertEquals("ru\n", file("language.txt"));
        assertEquals(1f, PortMenuView.fileSetting("lang"), 0f);

        // Switching back writes en and stores lang as 0.
        PortMenuView.portLanguage(false);
        assertEquals("en\n", file("language.txt"));
        assertEquals(0f, PortMenuView.fileSetting("lang"), 0f);
    }

    @Test
    public void renderSizeCapsTheShortSide() {
        // renderRes 1 caps the short side at 720 and keeps the aspect: 2400 x 1080 gives 2400 *
        // 720 / 1080 = 1600 x 720.
        prefs.edit().putFloat("renderRes", 1f).putInt("res_ver", 2).commit();
        assertArrayEquals(new int[] {1600, 720}, PortMenuView.renderSize(context, 2400, 1080));
        // A portrait size gives the same landscape answer.
        assertArrayEquals(new int[] {1600, 720}, PortMenuView.renderSize(context, 1080, 2400));
        assertArrayEquals(new int[] {1280, 720}, PortMenuView.renderSize(context, 1280, 720));
        // renderRes 4 keeps the full size.
        prefs.edit().putFloat("renderRes", 4f).commit();
        assertArrayEquals(new int[] {2400, 1080}, PortMenuView.renderSize(context, 2400, 1080));
    }

    @Test
    public void restartQuestionRestartsThroughRestartActivity() throws Exception {
        // Attached to a window, so the view's posts run
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The menu is attached to a real activity window, so its posted work runs when the looper
        // idles.
        PortMenuView menu = new PortMenuView(activity);
        activity.setContentView(menu);
        // The GraphicsSessionGuard.DRIVER file is created here and must be gone after the restart.
        assertTrue(new File(context.getFilesDir(), GraphicsSessionGuard.DRIVER).createNewFile());
        // A renderRes change from the game brings up the restart question; idling runs the posts,
        // and layout and draw give the box its place at 1920 x 1080 before the clock moves 400 ms
        // on.
        PortMenuView.setFromGame("renderRes", 1f);
        shadowOf(Looper.getMainLooper()).idle();
        menu.layout(0, 0, 1920, 1080);
        menu.draw(new Canvas(Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888)));
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));

        TestFiles.NoExit noExit = new TestFiles.NoExit();
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(noExit);
        try {
            // The Restart button of the question box at 1920 x 1080
            long now = SystemClock.uptimeMillis();
            // The tap must return true even though NoExit records an exit, so that exit's
            // SecurityException does not escape onTouchEvent.
            assertTrue(menu.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 750, 655, 0)));
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, noExit.status);
        // The restart goes through RestartActivity, with a FearActivity intent in the next extra,
        // which RestartActivityTest shows being started.
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(RestartActivity.class.getName(), restart.getComponent().getClassName());
        Intent next = restart.getParcelableExtra("next");
        assertEquals(FearActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(new File(context.getFilesDir(), GraphicsSessionGuard.DRIVER).exists());
    }

    @Test
    public void aimModeCyclesOffAutoAimGyroscope() {
        // aimLevel starts at 1 and is set to 0 so the cycle starts from off.
        new PortMenuView(context);
        PortMenuView.Item aim = item("aimLevel"), gyro = item("gyro");
        assertEquals(1f, PortMenuView.portGet(aim), 0f);
        PortMenuView.portSet(aim, 0f);

        // The cycle runs off, then auto aim (aim 1, gyro 0), then gyroscope (aim 0, gyro 1,
        // previous aim 1 kept in aimLevelPrev), then off again, then auto aim.
        PortMenuView.cycleAimMode();
        assertEquals(1f, PortMenuView.portGet(aim), 0f);
        assertEquals(0f, PortMenuView.portGet(gyro), 0f);
        PortMenuView.cycleAimMode();
        assertEquals(0f, PortMenuView.portGet(aim), 0f);
        assertEquals(1f, PortMenuView.portGet(gyro), 0f);
        assertEquals(1f, prefs.getFloat("aimLevelPrev", 0f), 0f);
        PortMenuView.cycleAimMode();
        assertEquals(0f, PortMenuView.portGet(aim), 0f);
        assertEquals(0f, PortMenuView.portGet(gyro), 0f);
        PortMenuView.cycleAimMode();
        assertEquals(1f, PortMenuView.portGet(aim), 0f);
        // The cycle also writes aimLevel to the file settings.
        assertEquals(1f, PortMenuView.fileSetting("aimLevel"), 0f);

        // Turning the gyro on directly forces aimLevel to 0 in both the preferences and the file.
        PortMenuView.portSet(gyro, 1f);
        assertEquals(0f, PortMenuView.portGet(aim), 0f);
        assertEquals(0f, PortMenuView.fileSetting("aimLevel"), 0f);
    }

    @Test
    public void migrationsMoveUntouchedDefaultsOnly() {
        // Seeds old values before the first PortMenuView is built.
        prefs.edit().putFloat("padBind4", 5f).putFloat("padBind9", 9f).putFloat("padBind7", 12f)
                .putFloat("fps", 1f).putFloat("frameGraph", 0f).putFloat("gyro", 1f).putFloat("aimLevel", 1f)
                .putFloat("fpsLimit", 0f).putInt("mask", 0).commit();
        new PortMenuView(context);

        assertEquals(1f, prefs.getFloat("presetInit", 0f), 0f);
        // padBind4 at 5 becomes 22 and padBind9 at 9 becomes 23, while padBind7 at 12 is left as
        // it was.
        assertEquals(22f, prefs.getFloat("padBind4", 0f), 0f);
        assertEquals(23f, prefs.getFloat("padBind9", 0f), 0f);
        assertEquals(12f, prefs.getFloat("padBind7", 0f), 0f);
        assertEquals(24f, prefs.getFloat("padBind15", 0f), 0f);
        // fps 1 with frameGraph 0 gives monitor 1.
        assertEquals(1f, prefs.getFloat("monitor", 0f), 0f);
        // aimLevel is dropped to 0 because gyro is 1.
        assertEquals(0f, prefs.getFloat("aimLevel", 1f), 0f);
        // fpsLimit moves from 0 to 3, and mask from 0 to 0x03824000.
        assertEquals(3f, prefs.getFloat("fpsLimit", 0f), 0f);
        assertEquals(0x03824000, prefs.getInt("mask", 0));
    }

    @Test
    public void firstRunSeedsFromAnExistingPortSettingsFile() throws Exception {
        // Keys prefixed ui. are read; ui.monitor=bad still ends with monitor 1, and ui.gfxHash
        // goes straight to the preferences.
        TestFiles.write(new File(game, "overlay/port_settings.txt"),
                "swipe=1\nui.scale=1.5\nui.btn0=0\nui.btn17=0\nui.monitor=bad\nui.gfxHash=7\n".getBytes());
        new PortMenuView(context);

        assertEquals(1.5f, PortMenuView.portGet(item("scale")), 1e-4f);
        assertEquals(0f, PortMenuView.portGet(item("btn0")), 0f);
        // The mask and fps steps still run on the seeded values: Walk comes back on
        assertEquals(1f, PortMenuView.portGet(item("btn17")), 0f);
        assertEquals(1f, PortMenuView.portGet(item("monitor")), 0f);
        assertEquals(7f, prefs.getFloat("gfxHash", 0f), 0f);

        // Only once
        TestFiles.write(new File(game, "overlay/port_settings.txt"), "ui.scale=2\n".getBytes());
        // The second view reads the values stored by the first and does not seed from the file
        // again.
        new PortMenuView(context);
        assertEquals(1.5f, PortMenuView.portGet(item("scale")), 1e-4f);
    }
}
