/*
 * Tests importing a custom Turnip driver ZIP end to end under Robolectric. A ZIP built by the test
 * is handed to FearActivity as a picker result, and the test polls with TestFiles.await until the
 * settings menu shows its restart question or a toast appears. It then checks DriverManager's
 * label and selection and the properties in driver_state.txt. The lower-level tests call
 * DriverPackageStore.install directly with DriverManager.VALIDATOR to check which archives and
 * metadata are refused, with which message, and how installed copies are reused or kept apart by
 * digest. restartQuestionUp and answerPicker are package-level because DxvkManagerTest reuses
 * them.
 */
package com.drarivo.lift;

import static com.drarivo.lift.TestFiles.elfHeader;
import static com.drarivo.lift.TestFiles.write;
import static com.drarivo.lift.TestFiles.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DriverManagerTest {
    /**
     * Minimal metadata: a display name and the library file name, which the same ZIP must also
     * contain.
     */
    private static final String META = "{\"name\":\"My Turnip\",\"libraryName\":\"libvulkan_freedreno.so\"}";

    /**
     * Creates the game folder first, then builds the activity through Robolectric's full setup
     * lifecycle.
     */
    private FearActivity start() throws Exception {
        TestFiles.gameFolder(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(FearActivity.class).setup().get();
    }

    /** The settings menu swallows a touch only while its restart question is up (it is closed here). */
    static boolean restartQuestionUp(Activity activity) {
        // Child 3 of the content view is the PortMenuView, the order FearActivityTest checks, so
        // adding or reordering overlays breaks this lookup.
        View menu = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(3);
        long now = SystemClock.uptimeMillis();
        // A synthetic ACTION_DOWN at (1,1): the menu's onTouchEvent result is the answer, true
        // only while it consumes touches.
        return menu.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    /** The picker's answer, a ZIP the test built, handed to the activity as Android would. */
    static void answerPicker(Activity activity, int requestCode, byte[] zip) throws Exception {
        // Takes the last activity started for a result, which must be the document picker with the
        // expected request code.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        // Writes the bytes to picked.zip in the cache folder, replacing any earlier one, and
        // passes it on as a file URI.
        Uri uri = Uri.fromFile(write(new File(activity.getCacheDir(), "picked.zip"), zip));
        // Delivers RESULT_OK with the URI as data, as the system does after the user picks a
        // document.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /**
     * Reads driver_state.txt afresh on each call, so the test can compare the file's contents
     * before and after useBuiltin.
     */
    private static Properties state(Context context) throws Exception {
        Properties state = new Properties();
        try (FileReader in = new FileReader(new File(context.getFilesDir(), "driver_state.txt"))) {
            state.load(in);
        }
        return state;
    }

    @Test
    public void pickedZipIsInstalledSelectedAndAsksForRestart() throws Exception {
        FearActivity activity = start();
        // Baseline: no restart question before the import, so the later true is caused by the
        // import.
        assertFalse(restartQuestionUp(activity));

        DriverManager.pick(activity);
        // meta.json and the library sit under turnip/, which is why custom.dir is expected to be
        // the package folder plus "/turnip".
        answerPicker(activity, DriverManager.PICK_DRIVER, zip("turnip/meta.json", META, "turnip/libvulkan_freedreno.so", elfHeader()));
        // The import completes after pick returns; await polls until the restart question is up.
        TestFiles.await(() -> restartQuestionUp(activity));

        assertTrue(restartQuestionUp(activity));
        // The label is taken from meta.json's name field.
        assertEquals("My Turnip", DriverManager.label());
        assertTrue(DriverManager.restartNeeded());
        assertTrue(DriverManager.customSelected(activity));
        Properties state = state(activity);
        assertEquals("My Turnip", state.getProperty("custom.name"));
        // custom.package is the installed package folder, and custom.dir adds the ZIP's inner
        // folder to it.
        assertEquals(state.getProperty("custom.package") + "/turnip", state.getProperty("custom.dir"));
        assertEquals("libvulkan_freedreno.so", state.getProperty("custom.lib"));
        // The built-in driver's folder is recorded alongside the custom one.
        assertTrue(state.getProperty("classic.dir").startsWith("drivers/builtin/"));

        // Switching back to the built-in driver deselects the custom one and empties the label.
        assertTrue(DriverManager.useBuiltin(activity));
        assertFalse(DriverManager.customSelected(activity));
        assertEquals("", DriverManager.label());
        // The built-in switch keeps custom.package in the file, so the installed package is still
        // recorded.
        assertEquals(state.getProperty("custom.package"), state(activity).getProperty("custom.package"));
    }

    @Test
    public void zipWithTwoMetaJsonIsRefusedWithAToast() throws Exception {
        FearActivity activity = start();
        DriverManager.pick(activity);
        // One meta.json at the root and another under b/ make the package ambiguous.
        answerPicker(activity, DriverManager.PICK_DRIVER, zip("meta.json", META, "b/meta.json", META, "libvulkan_freedreno.so", elfHeader()));
        TestFiles.await(() -> ShadowToast.getTextOfLatestToast() != null);

        // The toast is the "Turnip ZIP: " prefix followed by the store's error message.
        assertEquals("Turnip ZIP: ZIP must contain one meta.json", ShadowToast.getTextOfLatestToast());
        assertFalse(DriverManager.customSelected(activity));
        // A refused ZIP neither selects a driver nor asks for a restart.
        assertFalse(restartQuestionUp(activity));
    }

    /**
     * Returns the message of whatever install throws; if install returns, fail throws an
     * AssertionError, and the return null after it only satisfies the compiler.
     */
    private static String refused(File parent, byte[] zip) {
        try {
            DriverPackageStore.install(new ByteArrayInputStream(zip), parent, DriverManager.VALIDATOR);
        } catch (Exception e) {
            return e.getMessage();
        }
        fail("installed");
        return null;
    }

    @Test
    public void storeRefusesBadArchivesAndLeavesNoStage() throws Exception {
        // The custom driver folder under the app's files folder; it must be empty after every
        // refusal.
        File parent = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drivers/custom");
        byte[] lib = elfHeader();
        // Entry names that climb out with .. or use backslashes are refused before anything is
        // unpacked.
        assertEquals("Invalid ZIP path", refused(parent, zip("../meta.json", META)));
        assertEquals("Invalid ZIP path", refused(parent, zip("a\\meta.json", META)));
        // Lib.so and lib.so count as the same entry, so names are compared without regard to case.
        assertEquals("Duplicate ZIP entry", refused(parent, zip("Lib.so", lib, "lib.so", lib)));
        // zip takes alternating name and content arguments, so this is 257 empty entries, f0 to
        // f256.
        Object[] many = new Object[2 * 257];
        for (int i = 0; i < 257; i++) {
            many[2 * i] = "f" + i;
            many[2 * i + 1] = "";
        }
        assertEquals("Too many ZIP entries", refused(parent, zip(many)));
        // An end of central directory and nothing else
        byte[] empty = new byte[22];
        System.arraycopy(new byte[] {'P', 'K', 5, 6}, 0, empty, 0, 4);
        // The record declares no entries, so the archive is refused as empty.
        assertEquals("Empty ZIP", refused(parent, empty));
        // No refusal leaves a partly unpacked stage folder behind in parent.
        assertEquals(0, parent.list().length);
    }

    @Test
    public void storeReusesAnIntactCopyAndLeavesAChangedOneAlone() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File parent = new File(context.getFilesDir(), "drivers/custom");
        byte[] zip = zip("meta.json", META, "libvulkan_freedreno.so", elfHeader());
        // The installed package folder is named after the archive's digest.
        DriverPackageStore.Installed first = TestFiles.selectCustomDriver(context, new ByteArrayInputStream(zip));
        assertEquals(first.digest, first.directory.getName());
        // Installing the same bytes again returns the existing folder instead of making a second
        // copy.
        DriverPackageStore.Installed again = DriverPackageStore.install(new ByteArrayInputStream(zip), parent, DriverManager.VALIDATOR);
        assertEquals(first.directory, again.directory);
        assertTrue(DriverPackageStore.intact(first.directory));

        // Selected, then changed on disk: no longer intact, and the next start drops it
        DriverManager.prepare(context);
        assertTrue(DriverManager.customSelected(context));
        // Rewriting meta.json with another name changes the folder's contents, so intact turns
        // false.
        write(new File(first.directory, "meta.json"), "{\"name\":\"Changed\",\"libraryName\":\"libvulkan_freedreno.so\"}".getBytes());
        assertFalse(DriverPackageStore.intact(first.directory));
        // prepare checks the selected package again and drops a selection whose folder is no
        // longer intact.
        DriverManager.prepare(context);
        assertFalse(DriverManager.customSelected(context));
        assertEquals("", DriverManager.label());

        // The damaged folder stays; the new copy gets a suffix
        DriverPackageStore.Installed fresh = DriverPackageStore.install(new ByteArrayInputStream(zip), parent, DriverManager.VALIDATOR);
        // The digest name is already taken by the damaged folder, so the fresh copy gets digest
        // plus "-" and a suffix.
        assertNotEquals(first.directory, fresh.directory);
        assertTrue(fresh.directory.getName().startsWith(first.digest + "-"));
        assertTrue(first.directory.isDirectory());
    }

    @Test
    public void validatorChecksLibraryApiFolderAndName() throws Exception {
        File parent = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drivers/custom");
        byte[] lib = elfHeader();
        List<String> messages = new ArrayList<>();
        // Each name is refused with the same message: one climbs out with .., one is hidden by a
        // leading dot, one does not end in .so.
        for (String name : new String[] {"../x.so", ".hidden.so", "libvulkan.txt"})
            messages.add(refused(parent, zip("meta.json", "{\"libraryName\":\"" + name + "\"}", "x.so", lib)));
        // minApi 99 is above the SDK level the test runs at.
        messages.add(refused(parent, zip("meta.json", "{\"libraryName\":\"a.so\",\"minApi\":99}", "a.so", lib)));
        // A folder name containing a space is refused.
        messages.add(refused(parent, zip("my driver/meta.json", "{\"libraryName\":\"a.so\"}", "my driver/a.so", lib)));
        // Text at least 64 bytes long fails as an ELF header, and the next five-byte file is too
        // short to be read as one; both give the same message.
        messages.add(refused(parent, zip("meta.json", "{\"libraryName\":\"a.so\"}", "a.so", "not an ELF, but long enough to be read as a header: 64 bytes and more")));
        messages.add(refused(parent, zip("meta.json", "{\"libraryName\":\"a.so\"}", "a.so", "short")));
        assertEquals(List.of("Invalid libraryName", "Invalid libraryName", "Invalid libraryName",
                "Driver requires a newer Android version", "Unsupported driver folder name",
                "Driver must be an ARM64 Android shared library", "Driver must be an ARM64 Android shared library"), messages);

        // A tab and 200 x's; the tab is escaped as \t in the JSON text.
        String longName = "A\tB" + "x".repeat(200);
        DriverPackageStore.Installed installed = DriverPackageStore.install(new ByteArrayInputStream(
                zip("meta.json", "{\"name\":\"" + longName.replace("\t", "\\t") + "\",\"libraryName\":\"a.so\"}", "a.so", lib)),
                parent, DriverManager.VALIDATOR);
        // The name is cut to 96 characters, and the tab becomes a space.
        assertEquals(96, installed.info.name.length());
        assertTrue(installed.info.name.startsWith("A Bxx"));
        // root is empty because meta.json sits at the top level of the ZIP.
        assertEquals("", installed.info.root);
    }
}
