/*
 * Tests importing a custom DXVK package the same way the driver tests do, reusing their picker and
 * restart-question helpers. The library bytes come from TestFiles.elf, built from export names and
 * needed libraries. The bounds test reads section header offsets from a good build and corrupts
 * one field at a time through a little-endian ByteBuffer, expecting a specific refusal from
 * DxvkElf.validate for each. The last test checks portAbi in meta.json and that prepare drops a
 * state whose package path leaves its folder.
 */
package com.drarivo.lift;

import static com.drarivo.lift.DriverManagerTest.answerPicker;
import static com.drarivo.lift.DriverManagerTest.restartQuestionUp;
import static com.drarivo.lift.TestFiles.elf;
import static com.drarivo.lift.TestFiles.write;
import static com.drarivo.lift.TestFiles.zip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Properties;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class DxvkManagerTest {
    /**
     * The two exports the library must have; missing either gets it refused as not built for this
     * port.
     */
    private static final String[] EXPORTS = {"Direct3DCreate9", "dxvkAndroidSetInstanceProcAddr"};
    /**
     * portAbi must be exactly vtmb-sdl3-v1.
     */
    private static final String META = "{\"name\":\"My DXVK\",\"libraryName\":\"libdxvk_d3d9.so\",\"portAbi\":\"vtmb-sdl3-v1\"}";

    private FearActivity start() throws Exception {
        TestFiles.gameFolder(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(FearActivity.class).setup().get();
    }

    @Test
    public void pickedZipIsInstalledSelectedAndAsksForRestart() throws Exception {
        FearActivity activity = start();
        DxvkManager.pick(activity);
        // The package sits two folders deep, so dir is the package plus "/pkg/x64"; libc.so is
        // accepted as a further needed library.
        answerPicker(activity, DxvkManager.PICK_DXVK, zip("pkg/x64/meta.json", META,
                "pkg/x64/libdxvk_d3d9.so", elf(EXPORTS, new String[] {"libSDL3.so", "libc.so"})));
        TestFiles.await(() -> restartQuestionUp(activity));

        assertTrue(restartQuestionUp(activity));
        assertTrue(DxvkManager.selected(activity));
        assertEquals("My DXVK", DxvkManager.label());
        assertTrue(DxvkManager.restartNeeded());
        Properties state = DxvkManager.read(activity);
        assertEquals(state.getProperty("package") + "/pkg/x64", state.getProperty("dir"));
        assertEquals("libdxvk_d3d9.so", state.getProperty("lib"));

        // The next start checks it again and keeps it
        DxvkManager.prepare(activity);
        assertTrue(DxvkManager.selected(activity));
        // Once prepare has checked the selection again, no restart is needed any more.
        assertFalse(DxvkManager.restartNeeded());

        assertTrue(DxvkManager.useBuiltin(activity));
        assertFalse(DxvkManager.selected(activity));
        assertEquals("", DxvkManager.label());
    }

    @Test
    public void libraryWithoutTheSymbolsIsRefused() throws Exception {
        FearActivity activity = start();
        DxvkManager.pick(activity);
        // Only Direct3DCreate9 is exported, and dxvkAndroidSetInstanceProcAddr is missing.
        answerPicker(activity, DxvkManager.PICK_DXVK, zip("meta.json", META,
                "libdxvk_d3d9.so", elf(new String[] {"Direct3DCreate9"}, new String[] {"libSDL3.so"})));
        TestFiles.await(() -> ShadowToast.getTextOfLatestToast() != null);

        assertEquals("DXVK ZIP: Needs Android ARM64 DXVK for this SDL3 port; Windows DLLs and ordinary Winlator packages are incompatible",
                ShadowToast.getTextOfLatestToast());
        assertFalse(DxvkManager.selected(activity));
    }

    private static String refused(byte[] library) throws Exception {
        // Each call overwrites lib.so in the cache folder before validating it.
        File file = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib.so"), library);
        try {
            DxvkElf.validate(file);
        } catch (java.io.IOException e) {
            return e.getMessage();
        }
        fail("accepted");
        return null;
    }

    /** The good library with one change made through a little-endian view of it. */
    private static byte[] changed(Consumer<ByteBuffer> change) {
        byte[] library = elf(EXPORTS, new String[] {"libSDL3.so"});
        // ByteBuffer.wrap shares the array, so the change lands in the returned bytes;
        // little-endian matches the ELF fields being edited.
        change.accept(ByteBuffer.wrap(library).order(ByteOrder.LITTLE_ENDIAN));
        return library;
    }

    @Test
    public void elfOffsetsSizesAndStringsAreBounded() throws Exception {
        byte[] good = elf(EXPORTS, new String[] {"libSDL3.so"});
        // Reads e_shoff, the 64-bit ELF header field at offset 40; section headers are 64 bytes
        // each, so these are headers 1, 2 and 3 in the order elf writes them.
        int sections = (int) ByteBuffer.wrap(good).order(ByteOrder.LITTLE_ENDIAN).getLong(40);
        int dynsym = sections + 64, dynamic = sections + 128, dynstr = sections + 192;
        // A bare header has no section headers at all.
        assertEquals("DXVK ELF needs section headers", refused(TestFiles.elfHeader()));
        // A section table starting 64 bytes before the end cannot fit inside the file.
        assertEquals("Invalid ELF bounds", refused(changed(b -> b.putLong(40, good.length - 64))));
        // Sets dynsym's sh_size, at offset 32, to Long.MAX_VALUE, which no bound check can accept.
        assertEquals("Invalid ELF bounds", refused(changed(b -> b.putLong(dynsym + 32, Long.MAX_VALUE))));
        // Sets dynsym's sh_link, at offset 40, to section 4, which is not its string table.
        assertEquals("Invalid ELF string table", refused(changed(b -> b.putInt(dynsym + 40, 4))));
        // sh_entsize at offset 56: dynsym with entry size 0 is refused.
        assertEquals("Invalid ELF entries", refused(changed(b -> b.putLong(dynsym + 56, 0))));
        // A dynamic section entry size of 15 does not match its entries.
        assertEquals("Invalid ELF entries", refused(changed(b -> b.putLong(dynamic + 56, 15))));
        // The first export's name runs past the string table, or is cut off before its NUL
        int symbol = (int) ByteBuffer.wrap(good).order(ByteOrder.LITTLE_ENDIAN).getLong(dynsym + 24) + 24;
        // A name offset of 1000 points past the string table.
        assertEquals("Invalid ELF symbol", refused(changed(b -> b.putInt(symbol, 1000))));
        // Shrinking dynstr's size to 5 cuts the first name off before its NUL.
        assertEquals("Invalid ELF string", refused(changed(b -> b.putLong(dynstr + 32, 5))));
        // Start of the dynamic section's data; the value at +8 of its first entry is overwritten
        // with -1.
        int need = (int) ByteBuffer.wrap(good).order(ByteOrder.LITTLE_ENDIAN).getLong(dynamic + 24);
        assertEquals("Invalid ELF dependency", refused(changed(b -> b.putLong(need + 8, -1))));
        // A needed library given as a path instead of a plain name is refused.
        assertEquals("Invalid DXVK dependency path", refused(elf(EXPORTS, new String[] {"libSDL3.so", "../lib/x.so"})));
    }

    @Test
    public void validatorNeedsThePortAbiAndPrepareRefusesAPathOutsideItsFolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File root = new File(context.getFilesDir(), "dxvk/custom/abc");
        // Identical metadata apart from portAbi "other".
        write(new File(root, "meta.json"), META.replace("vtmb-sdl3-v1", "other").getBytes());
        write(new File(root, "libdxvk_d3d9.so"), elf(EXPORTS, new String[] {"libSDL3.so"}));
        try {
            DxvkManager.VALIDATOR.validate(root);
            fail("accepted");
        } catch (java.io.IOException e) {
            assertEquals("DXVK ZIP requires portAbi vtmb-sdl3-v1", e.getMessage());
        }

        Properties state = new Properties();
        state.setProperty("enabled", "1");
        // The package path climbs out of dxvk/custom with .., so prepare drops it even though
        // enabled is 1.
        state.setProperty("package", "dxvk/custom/../../elsewhere");
        DxvkManager.write(context, state);
        DxvkManager.prepare(context);
        assertFalse(DxvkManager.selected(context));
        assertEquals("", DxvkManager.label());
    }
}
