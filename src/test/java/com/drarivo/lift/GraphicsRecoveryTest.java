/*
 * Tests recovery from a session that ended without clearing its marker files. The first test
 * leaves a DRIVER marker with a custom driver selected and starts the activity. It expects the
 * custom driver deselected, the marker gone and a dialog up, and the built-in drivers to be set up
 * only after the dialog's negative button is pressed. The second test calls
 * GraphicsSessionGuard.recover directly with reset callbacks that report success or failure.
 */
package com.drarivo.lift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class GraphicsRecoveryTest {
    @Test
    public void uncleanSessionResetsTheCustomDriverAndRestoreStartsTheGame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        TestFiles.gameFolder(context);
        TestFiles.selectCustomDriver(context, context.getAssets().open("drivers/turnip_26.zip"));
        File marker = new File(context.getFilesDir(), GraphicsSessionGuard.DRIVER);
        // The marker exists before start, as if the previous session never ended cleanly.
        assertTrue(marker.createNewFile());

        Robolectric.buildActivity(FearActivity.class).setup();

        assertFalse(DriverManager.customSelected(context));
        assertFalse(marker.exists());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("The previous session ended unexpectedly"));
        // The built-in driver folder does not exist yet, because the game start waits for the
        // dialog.
        assertFalse(new File(context.getFilesDir(), "drivers/builtin").exists());

        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Runs the work the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(new File(context.getFilesDir(), "drivers/builtin").isDirectory());
        assertFalse(marker.exists());
    }

    @Test
    public void failedResetKeepsItsMarkerAndCountsAsFailed() throws Exception {
        File directory = RuntimeEnvironment.getApplication().getFilesDir();
        assertTrue(new File(directory, GraphicsSessionGuard.DRIVER).createNewFile());
        assertTrue(new File(directory, GraphicsSessionGuard.DXVK).createNewFile());

        // The file outcomes show the first reset is for the driver marker and the second for DXVK:
        // the driver reset returns false, so its marker stays and counts as failed.
        GraphicsSessionGuard.Result result = GraphicsSessionGuard.recover(directory, () -> false, () -> true);
        assertEquals(1, result.failed);
        assertEquals(1, result.restored);
        assertTrue(new File(directory, GraphicsSessionGuard.DRIVER).exists());
        assertFalse(new File(directory, GraphicsSessionGuard.DXVK).exists());

        // A marker that is absent is neither restored nor failed, and its reset does not run
        result = GraphicsSessionGuard.recover(directory, () -> true, () -> { throw new AssertionError("ran"); });
        assertEquals(1, result.restored);
        assertEquals(0, result.failed);
        GraphicsSessionGuard.clear(directory);
        // clear removes every .pending marker in the folder.
        assertEquals(0, directory.list((d, name) -> name.endsWith(".pending")).length);
    }
}
