/*
 * Checks that RestartActivity, created with a "next" intent extra, starts that intent, finishes
 * itself and asks the process to exit with status 0. A TestFiles.NoExit security manager turns the
 * exit into a SecurityException, so create() throws instead of ending the test JVM. The earlier
 * manager is put back in finally, before the assertions inspect the started activity.
 */
package com.drarivo.lift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class RestartActivityTest {
    @Test
    public void startsTheNextIntentAndExits() {
        Intent next = new Intent(RuntimeEnvironment.getApplication(), FearActivity.class);
        // The intent handed to the activity carries only the "next" extra, a FearActivity intent
        // built against the application context.
        ActivityController<RestartActivity> controller = Robolectric.buildActivity(RestartActivity.class,
                new Intent().putExtra("next", next));
        SecurityManager before = System.getSecurityManager();
        // Without this manager the exit request inside create() would stop the whole test run.
        System.setSecurityManager(new TestFiles.NoExit());
        try {
            controller.create();
            // Reached only if create() returned normally, which means no exit was requested.
            fail("did not exit");
        } catch (SecurityException e) {
            // NoExit builds its message from the status, so "exit 0" proves the status was 0.
            assertEquals("exit 0", e.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        // The started activity is still recorded on the shadow after the exception, so it can be
        // checked once the manager is restored.
        assertEquals(next.getComponent(), shadowOf(controller.get()).getNextStartedActivity().getComponent());
        assertTrue(controller.get().isFinishing());
    }
}
