/*
 * Keeps the chosen game folder in a static field and sets it as an environment variable on each
 * resolve. resolve tries a saved folder first, then the default path, then volumes under /storage.
 * resolve(Context) must run first for the saved choice to be read, because saved and save use the
 * stored application context. Every candidate is judged by valid, which checks only for
 * Vampire/pack000.vpk beneath it.
 */
package com.drarivo.lift;

import android.content.Context;
import android.system.Os;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

/**
 * Resolves the folder game assets come from. Not just /sdcard/Vampire: the game
 * data can sit in a saved folder or on another volume under /storage. Once found,
 * the path is exported to the native side (FEAR_GAME_DIR); the user's choice
 * is remembered across runs.
 */
public final class GameDir {
    /** Currently resolved game folder. */
    private static volatile String cur = GameDir.DEFAULT;
    /**
     * Set by resolve(Context); until then saved returns null and save does nothing.
     */
    private static volatile Context app;
    private static final String SAVED = "gamedir.txt";
    public static final String DEFAULT = "/sdcard/Vampire";

    private GameDir() {}

    /** The folder game assets come from. */
    public static String path() {
        return cur;
    }

    /** The folder containing the game (holds the Vampire package folder), or null if not found. */
    public static File findRoot(File primary) {
        // Accepts primary itself, its parent when primary is the Vampire folder, or a direct
        // subfolder that holds the game; deeper levels are not searched. If /x/Vampire holds
        // pack000.vpk, valid fails on /x/Vampire but passes on /x.
        if (primary == null) return null;
        if (valid(primary)) return primary;
        File parent = primary.getParentFile();
        if (parent != null && primary.getName().equalsIgnoreCase("Vampire") && valid(parent)) return parent;
        File[] children = primary.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory() && valid(child)) return child;
            }
        }
        return null;
    }

    /**
     * Resolves against the current game folder.
     */
    public static File file(String relative) {
        return new File(cur, relative);
    }

    public static String resolve() {
        String chosen = DEFAULT;
        String saved = saved();
        // A saved folder is used only while it still holds the game; otherwise it is ignored but
        // not deleted.
        if (saved != null && valid(new File(saved))) {
            chosen = saved;
        } else {
            if (valid(new File(DEFAULT))) {
                chosen = DEFAULT;
            } else {
                boolean found = false;
                File[] roots = new File("/storage").listFiles();
                if (roots != null) {
                    for (File root : roots) {
                        // The emulated and self entries are skipped. On each other volume, a
                        // Vampire subfolder is tried before the volume root.
                        if (!root.getName().equals("emulated") && !root.getName().equals("self") && root.isDirectory()) {
                            if (valid(new File(root, "Vampire"))) {
                                chosen = new File(root, "Vampire").getPath();
                                found = true;
                                break;
                            }
                            if (valid(root)) {
                                chosen = root.getPath();
                                found = true;
                                break;
                            }
                        }
                    }
                }
                // With nothing found, the default is used even though it does not hold the game.
                if (!found) {
                    chosen = DEFAULT;
                }
            }
        }
        cur = chosen;
        try {
            // Failures are ignored, so cur can differ from the environment value.
            Os.setenv("FEAR_GAME_DIR", chosen, true);
        } catch (Exception ignored) {
        }
        return chosen;
    }

    public static String resolve(Context context) {
        if (context != null) {
            app = context.getApplicationContext();
        }
        return resolve();
    }

    /**
     * A null folder deletes the saved choice; write errors are swallowed.
     */
    public static void save(String folder) {
        Context c = app;
        if (c == null) {
            return;
        }
        File file = new File(c.getFilesDir(), SAVED);
        try {
            if (folder == null) {
                file.delete();
                return;
            }
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(folder);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Only the first line counts, trimmed; a blank or missing file gives null.
     */
    private static String saved() {
        if (app == null) {
            return null;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(new File(app.getFilesDir(), SAVED)))) {
            String line = reader.readLine();
            if (line != null && line.trim().length() > 0) {
                return line.trim();
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean valid(File folder) {
        File file = new File(folder, "Vampire/pack000.vpk");
        return file.isFile();
    }
}
