/*
 * Sits between the session markers and the real launch. prepare runs GraphicsSessionGuard.recover
 * once per process and records whether any reset succeeded or failed. offer then either starts at
 * once or shows a dialog that cannot be cancelled. Its buttons start the game, restore the
 * built-in libraries and then start, or close the activity. cleanExit removes the markers, so the
 * next launch finds nothing to recover.
 */
package com.drarivo.lift;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** After an unfinished session, offers a return to the built-in versions before the custom graphics components start. */
public final class GraphicsRecovery {
    /**
     * Process-wide flags: prepared makes recovery run once, recovered means at least one reset
     * succeeded, and blocked means at least one failed.
     */
    private static boolean recovered, prepared, blocked;

    public static void cleanExit(Context context) {
        GraphicsSessionGuard.clear(context.getFilesDir());
    }

    public static void offer(Activity activity, Runnable start) {
        prepare(activity);
        // With no reset and no failure, the launch proceeds without a dialog.
        if (!recovered && !blocked) {
            start.run();
            return;
        }
        // Stays true when language.txt is missing or unreadable.
        boolean nonEnglish = true;
        try {
            nonEnglish = !new String(Files.readAllBytes(new File(GameDir.path()
                    + "/overlay/language.txt").toPath()), StandardCharsets.UTF_8)
                    .trim().equals("en");
        } catch (Exception ignored) {
        }
        String message = blocked ? (nonEnglish
                ? "Cannot restore built-in libraries. Launch stopped."
                : "Cannot restore built-in libraries. Launch stopped.")
                : recovered ? (nonEnglish
                ? "The previous session ended unexpectedly or was force-closed. Affected custom components were reset to built-in versions."
                : "The previous session ended unexpectedly or was force-closed. Affected custom components were reset to built-in versions.")
                : (nonEnglish
                ? "Custom graphics libraries are selected. If the game crashes, hangs or renders incorrectly, restore built-in versions. Saves are kept."
                : "Custom graphics libraries are selected. If the game crashes, hangs or renders incorrectly, restore built-in versions. Saves are kept.");
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle("Graphics libraries").setMessage(message).setCancelable(false);
        // After a failed reset there is no Start button, so only restoring or closing remains.
        if (!blocked) {
            dialog.setPositiveButton("Start", (d, w) -> {
                recovered = false;
                start.run();
            });
        }
        dialog.setNegativeButton("Restore built-in", (d, w) -> {
            boolean driver = DriverManager.useBuiltin(activity);
            boolean dxvk = DxvkManager.useBuiltin(activity);
            // Starts only if both components were switched back. The markers are cleared first, so
            // the next launch does not reset again.
            if (driver && dxvk) {
                cleanExit(activity);
                blocked = false;
                recovered = false;
                start.run();
            } else Toast.makeText(activity, "Cannot save settings. Launch stopped.", Toast.LENGTH_LONG).show();
        });
        dialog.setNeutralButton("Close", (d, w) -> activity.finish()).show();
    }

    /**
     * Synchronized together with the prepared flag, so recover runs at most once even if called
     * again.
     */
    public static synchronized void prepare(Context context) {
        if (prepared) return;
        prepared = true;
        GraphicsSessionGuard.Result result = GraphicsSessionGuard.recover(
                context.getFilesDir(),
                () -> DriverManager.useBuiltin(context),
                () -> DxvkManager.useBuiltin(context));
        recovered = result.restored > 0;
        blocked = result.failed > 0;
    }
}
