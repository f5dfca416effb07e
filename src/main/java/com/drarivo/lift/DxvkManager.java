/*
 * Imports, validates and records a custom DXVK package for use after a restart. pick opens a
 * document picker, and result installs the chosen ZIP on a background thread through
 * DriverPackageStore with VALIDATOR, then stores the selection in dxvk_state.txt as properties.
 * prepare runs at startup: it re-checks the stored package and rewrites its dir and lib entries,
 * or disables it. The static label, pendingRestart and busy fields are shared between the UI
 * thread and the import thread. Each write to the state file happens while the class lock is held.
 */
package com.drarivo.lift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AtomicFile;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.libsdl.app.GameSettingsView;

public final class DxvkManager {
    /**
     * Display name of the active custom package, or empty when none is active.
     */
    private static volatile String label = "";
    /**
     * Set when the stored selection changed after prepare last ran; prepare clears it.
     */
    private static volatile boolean pendingRestart;
    /**
     * True while an import thread runs; pick and result return early while it is set.
     */
    private static volatile boolean busy;
    /**
     * Request code that the activity's onActivityResult compares against.
     */
    public static final int PICK_DXVK = 24832;

    /**
     * Recursively collects every file named meta.json under directory; directories that cannot be
     * listed are skipped.
     */
    private static void findMeta(File directory, java.util.List<File> result) {
        File[] entries = directory.listFiles();
        if (entries == null) return;
        for (File entry : entries) {
            if (entry.isDirectory()) findMeta(entry, result);
            else if (entry.getName().equals("meta.json")) result.add(entry);
        }
    }

    /**
     * Checks an unpacked package: exactly one meta.json anywhere in the tree, and its folder holds
     * the library it names. The relative folder path is returned with forward slashes, for storing
     * in the state file.
     */
    static final DriverPackageStore.Validator VALIDATOR = dest -> {
        java.util.List<File> metas = new java.util.ArrayList<>();
        findMeta(dest, metas);
        if (metas.size() != 1) throw new IOException("ZIP must contain one meta.json");
        File meta = metas.get(0);
        if (meta.length() > 65536) throw new IOException("meta.json is too large");
        String text = new String(java.nio.file.Files.readAllBytes(meta.toPath()),
                java.nio.charset.StandardCharsets.UTF_8);
        org.json.JSONObject json = new org.json.JSONObject(text);
        String library = json.getString("libraryName");
        // For example, libdxvk_d3d9.so passes, while ../x.so, .hidden.so or a/b.so fail.
        if (!library.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*\\.so") || library.contains("..")) {
            throw new IOException("Invalid libraryName");
        }
        File root = meta.getParentFile();
        DxvkElf.validate(new File(root, library));
        if (!"vtmb-sdl3-v1".equals(json.optString("portAbi", ""))) {
            throw new IOException("DXVK ZIP requires portAbi vtmb-sdl3-v1");
        }
        // A missing minApi counts as 0, so it never blocks.
        if (json.optInt("minApi", 0) > android.os.Build.VERSION.SDK_INT) {
            throw new IOException("Driver requires a newer Android version");
        }
        // Folder of meta.json relative to the install destination; it is empty when meta.json sits
        // at the top level.
        String relative = dest.toPath().relativize(root.toPath()).toString()
                .replace(File.separatorChar, '/');
        if (!relative.matches("[A-Za-z0-9_./-]*")) {
            throw new IOException("Unsupported driver folder name");
        }
        // Tabs and line breaks in the display name become spaces, and the name is cut to 96
        // characters.
        String name = json.optString("name", "Custom DXVK").replaceAll("[\\r\\n\\t]", " ");
        if (name.length() > 96) name = name.substring(0, 96);
        return new DriverPackageStore.Info(relative, library, name);
    };

    public static String label() {
        return label;
    }

    public static void pick(Activity activity) {
        if (busy) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        try {
            activity.startActivityForResult(intent, PICK_DXVK);
        } catch (Exception error) {
            Toast.makeText(activity, "Cannot open ZIP picker", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The stored path must match dxvk/custom/ followed by hex digits and dashes,
     * DriverPackageStore.intact must accept it, and VALIDATOR must pass again. On success, dir and
     * lib are recomputed from the package and saved. On any failure the selection is disabled, and
     * if even that write fails the state file is deleted.
     */
    public static synchronized void prepare(Context context) {
        Properties state = read(context);
        label = "";
        if (state.getProperty("enabled", "0").equals("1")) {
            try {
                String relative = state.getProperty("package", "");
                if (!relative.matches("dxvk/custom/[a-f0-9-]+")) throw new IOException("Invalid DXVK path");
                File root = new File(context.getFilesDir(), relative);
                if (!DriverPackageStore.intact(root)) throw new IOException("DXVK package changed");
                DriverPackageStore.Info info = VALIDATOR.validate(root);
                // info.root is empty when meta.json is at the package top level.
                File directory = info.root.isEmpty() ? root : new File(root, info.root);
                state.setProperty("dir", context.getFilesDir().toPath().relativize(directory.toPath())
                        .toString().replace(File.separatorChar, '/'));
                state.setProperty("lib", info.library);
                write(context, state);
                label = info.name;
            } catch (Exception error) {
                Log.w("VTMBDxvk", "DXVK disabled", error);
                if (!useBuiltin(context))
                    new AtomicFile(new File(context.getFilesDir(), "dxvk_state.txt")).delete();
            }
        }
        // Cleared on every call, including when nothing is enabled.
        pendingRestart = false;
    }

    /**
     * Missing or unreadable state yields empty properties, so each getProperty falls back to its
     * default.
     */
    static Properties read(Context context) {
        Properties properties = new Properties();
        try (InputStream input = new AtomicFile(new File(context.getFilesDir(), "dxvk_state.txt")).openRead()) {
            properties.load(input);
        } catch (Exception ignored) {
        }
        return properties;
    }

    public static boolean restartNeeded() {
        return pendingRestart;
    }

    public static void result(Activity activity, int resultCode, Intent data) {
        // Ignores cancelled picks, missing URIs and calls made while another import is running.
        if (resultCode != Activity.RESULT_OK || data == null || data.getData() == null || busy) return;
        busy = true;
        Uri uri = data.getData();
        // Copying and validating the ZIP is file I/O, so it runs on its own thread; views are
        // touched only through runOnUiThread.
        new Thread(() -> {
            String failure = null;
            try {
                DriverPackageStore.Installed installed = DriverPackageStore.install(
                        activity.getContentResolver().openInputStream(uri),
                        new File(activity.getFilesDir(), "dxvk/custom"), VALIDATOR);
                // Read-modify-write of the state file under the same lock as prepare and
                // useBuiltin. package is the install folder relative to getFilesDir, and dir adds
                // the meta.json folder inside it; for a root of sub, dir is the package path
                // followed by /sub.
                synchronized (DxvkManager.class) {
                    Properties state = read(activity);
                    String relative = activity.getFilesDir().toPath().relativize(installed.directory.toPath())
                            .toString().replace(File.separatorChar, '/');
                    state.setProperty("package", relative);
                    state.setProperty("dir", relative + (installed.info.root.isEmpty() ? "" : ("/" + installed.info.root)));
                    state.setProperty("lib", installed.info.library);
                    state.setProperty("name", installed.info.name);
                    state.setProperty("enabled", "1");
                    write(activity, state);
                    label = installed.info.name;
                    pendingRestart = true;
                }
            } catch (Exception error) {
                Log.w("VTMBDxvk", "Import rejected", error);
                // An exception without a message falls back to its toString for the toast.
                failure = error.getMessage() != null ? error.getMessage() : error.toString();
            }
            String message = failure;
            activity.runOnUiThread(() -> {
                // busy is cleared on the UI thread after either outcome, so the next pick can
                // start.
                busy = false;
                if (message != null)
                    Toast.makeText(activity, "DXVK ZIP: " + message, Toast.LENGTH_LONG).show();
                else GameSettingsView.dxvkImported();
            });
        }, "dxvk-import").start();
    }

    /**
     * Reads the file on every call, so it reflects changes made after prepare.
     */
    public static boolean selected(Context context) {
        return read(context).getProperty("enabled", "0").equals("1");
    }

    /**
     * Turns the custom package off but keeps its other entries. It returns false if the state
     * cannot be written, which GraphicsRecovery treats as a failed reset.
     */
    public static synchronized boolean useBuiltin(Context context) {
        try {
            Properties state = read(context);
            state.setProperty("enabled", "0");
            write(context, state);
            label = "";
            pendingRestart = true;
            return true;
        } catch (Exception error) {
            Log.e("VTMBDxvk", "Cannot disable custom DXVK", error);
            return false;
        }
    }

    /**
     * AtomicFile keeps the previous state file if the write fails; failWrite discards the partial
     * copy before the error is rethrown.
     */
    static void write(Context context, Properties properties) throws IOException {
        AtomicFile file = new AtomicFile(new File(context.getFilesDir(), "dxvk_state.txt"));
        java.io.FileOutputStream output = null;
        try {
            output = file.startWrite();
            properties.store(output, "DXVK selection after restart");
            file.finishWrite(output);
        } catch (IOException error) {
            if (output != null) file.failWrite(output);
            throw error;
        }
    }
}
