/*
 * Starts FearActivity after a custom driver has been selected from the bundled turnip_gen8.zip
 * asset, and checks what the start sets up. Four overlay views sit under the content view in a
 * fixed order, every driver slot in driver_state.txt names libvulkan_freedreno.so, the session's
 * DRIVER marker file exists, and the label shows the custom driver.
 */
package com.drarivo.lift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.ViewGroup;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.libsdl.app.FrameGraphView;
import org.libsdl.app.GoldFrameView;
import org.libsdl.app.PortMenuView;
import org.libsdl.app.TouchGamepadOverlay;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FearActivityTest {
    @Test
    public void startShowsOverlaysInstallsDriversAndMarksCustomDriver() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestFiles.gameFolder(context);
        // A custom driver chosen in an earlier session
        TestFiles.selectCustomDriver(context, context.getAssets().open("drivers/turnip_gen8.zip"));

        FearActivity activity = Robolectric.buildActivity(FearActivity.class).setup().get();

        ViewGroup content = activity.findViewById(android.R.id.content);
        // DriverManagerTest finds the settings menu as child 3, so this order matters.
        assertEquals(4, content.getChildCount());
        assertTrue(content.getChildAt(0) instanceof TouchGamepadOverlay);
        assertTrue(content.getChildAt(1) instanceof FrameGraphView);
        assertTrue(content.getChildAt(2) instanceof GoldFrameView);
        assertTrue(content.getChildAt(3) instanceof PortMenuView);
        Properties drivers = new Properties();
        drivers.load(Files.newBufferedReader(new File(context.getFilesDir(), "driver_state.txt").toPath()));
        for (String id : new String[] {"classic", "gen8", "r26", "custom"})
            assertEquals("libvulkan_freedreno.so", drivers.getProperty(id + ".lib"));
        // The marker exists while the session runs; GraphicsRecoveryTest shows that one found at
        // start is treated as an unclean exit.
        assertTrue(new File(context.getFilesDir(), GraphicsSessionGuard.DRIVER).isFile());
        assertEquals("Turnip gen8 placeholder (no real driver)", DriverManager.label());
    }
}
