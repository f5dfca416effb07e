/*
 * Checks how GameDir chooses the game folder. A choice saved in gamedir.txt wins while it still
 * holds the game; a blank or stale choice falls back to DEFAULT. The chosen path is also exported
 * as FEAR_GAME_DIR, which HostLinux makes readable under Robolectric. findRoot searches from a
 * given folder and returns null when nothing is found.
 */
package com.drarivo.lift;

import static com.drarivo.lift.TestFiles.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.system.Os;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GameDirTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedChoiceWinsAndFindRootLooksOneLevelDown() throws Exception {
        File game = TestFiles.gameFolder(context);

        assertEquals(game.getPath(), GameDir.path());
        assertEquals(new File(game, "Vampire/save"), GameDir.file("Vampire/save"));
        assertEquals(game.getPath(), Os.getenv("FEAR_GAME_DIR"));
        // The game folder is a child of the cache folder, so findRoot finds it one level down.
        assertEquals(game, GameDir.findRoot(context.getCacheDir()));
    }

    @Test
    public void searchOrderAndFallbacks() throws Exception {
        File game = TestFiles.gameFolder(context);
        // The package folder itself leads to its parent; a folder two levels up finds nothing
        assertEquals(game, GameDir.findRoot(new File(game, "Vampire")));
        // The lower-case name also leads up, so the package folder's name is matched regardless of
        // case.
        assertEquals(game, GameDir.findRoot(new File(game, "vampire")));
        // From the cache folder's parent the game is two levels down, beyond findRoot's reach.
        assertNull(GameDir.findRoot(context.getCacheDir().getParentFile()));
        assertNull(GameDir.findRoot(null));

        // A saved folder that no longer holds the game, or a blank choice, falls back to DEFAULT
        write(new File(context.getFilesDir(), "gamedir.txt"), "  \n".getBytes());
        assertEquals(GameDir.DEFAULT, GameDir.resolve(context));
        GameDir.save(new File(context.getCacheDir(), "gone").getPath());
        assertEquals(GameDir.DEFAULT, GameDir.resolve(context));
        assertEquals(GameDir.DEFAULT, Os.getenv("FEAR_GAME_DIR"));
        // Spaces around the path and any lines after the first are ignored.
        GameDir.save(" " + game.getPath() + " \nsecond line");
        assertEquals(game.getPath(), GameDir.resolve(context));
        GameDir.save(null);
        assertEquals(GameDir.DEFAULT, GameDir.resolve(context));
    }
}
