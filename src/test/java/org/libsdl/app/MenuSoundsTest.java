/*
 * Builds a game folder whose pack001.vpk holds two MS-ADPCM interface sounds, then lets
 * MenuSounds.prepare convert them. Conversion runs on a thread named MenuSounds and writes PCM WAV
 * files into the cache dir. Playback is checked through the shadow of MenuSounds' private
 * SoundPool. A sound plays only after its path is reported loaded; index 1 plays the click file,
 * and the cursor file is not played by play(0, 0f).
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.SoundPool;

import com.drarivo.lift.TestFiles;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSoundPool;

@RunWith(RobolectricTestRunner.class)
public class MenuSoundsTest {
    @Test
    public void soundsFromAPackAreConvertedLoadedAndPlayed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File game = TestFiles.gameFolder(context);
        // One mono block of 16 bytes holding 20 samples, used for both pack entries.
        byte[] wav = MsAdpcmTest.adpcmWav(1, 16, 20, MsAdpcmTest.monoBlock(16));
        TestFiles.write(new File(game, "Vampire/pack001.vpk"), MsAdpcmTest.vpk(
                new String[] {"sound\\interface\\mm_cursor_over.wav", "sound\\interface\\mm_click_on.wav"},
                new byte[][] {wav, wav}));

        MenuSounds.prepare(context);
        // Polls, idling the main looper, until no thread named MenuSounds remains, for at most 500
        // rounds of 10 ms.
        TestFiles.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().equals("MenuSounds")));

        File click = new File(context.getCacheDir(), "menu_mm_click_on.wav");
        File cursor = new File(context.getCacheDir(), "menu_mm_cursor_over.wav");
        // A 44-byte WAV header plus 20 mono 16-bit samples of 2 bytes each gives 84 bytes.
        assertEquals(44 + 40, click.length());
        // pool is a private static field, read by reflection to reach its shadow.
        Field field = MenuSounds.class.getDeclaredField("pool");
        field.setAccessible(true);
        ShadowSoundPool pool = shadowOf((SoundPool) field.get(null));
        MenuSounds.play(1, 1f);
        // Nothing plays while the pool has not reported the file loaded.
        assertFalse(pool.wasPathPlayed(click.getPath()));

        pool.notifyPathLoaded(click.getPath(), true);
        pool.notifyPathLoaded(cursor.getPath(), true);
        MenuSounds.play(0, 0f);
        MenuSounds.play(1, 0.5f);
        assertTrue(pool.wasPathPlayed(click.getPath()));
        assertFalse(pool.wasPathPlayed(cursor.getPath()));
    }
}
