/*
 * Brings up FearActivity under Robolectric as a manual start command and prints what came up. It
 * prints the component name, the game folder and whether it holds Vampire/pack000.vpk, the simple
 * class name of each child of the content view, the message of a showing alert dialog, and the
 * contents of driver_state.txt in the files dir. When -Dgame is given, GameDir is resolved first
 * and the absolute path of that folder saved before the activity is built.
 */
package com.drarivo.lift;

import android.app.AlertDialog;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The start command (see README): brings up FearActivity under Robolectric, optionally on the game
 * folder given as -Dgame=..., and prints what it started. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An empty default means the save step is skipped and GameDir keeps whatever it resolves
        // on its own.
        String game = System.getProperty("game", "");
        if (!game.isEmpty()) {
            // resolve runs before save, the same order TestFiles.gameFolder uses.
            GameDir.resolve(context);
            GameDir.save(new File(game).getAbsolutePath());
        }
        // setup() drives the activity through create, start and resume, so its overlays and any
        // dialog exist before the printing starts.
        FearActivity activity = Robolectric.buildActivity(FearActivity.class).setup().get();
        System.out.println("Started " + activity.getComponentName().flattenToShortString());
        System.out.println("Game folder: " + GameDir.path()
                + (new File(GameDir.path(), "Vampire/pack000.vpk").isFile() ? "" : " (no Vampire/pack000.vpk there)"));
        ViewGroup content = activity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++)
            System.out.println("Overlay " + (i + 1) + ": " + content.getChildAt(i).getClass().getSimpleName());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The latest dialog can exist without showing; only a visible one has its message printed.
        if (dialog != null && dialog.isShowing())
            System.out.println("Dialog: " + ((TextView) dialog.findViewById(android.R.id.message)).getText());
        System.out.println("Driver state:");
        // readAllBytes throws if driver_state.txt was not written, so the command fails here
        // rather than printing an empty state.
        System.out.print(new String(Files.readAllBytes(new File(context.getFilesDir(), "driver_state.txt").toPath())));
    }
}
