/*
 * Chooses between bundled Turnip driver packages and one user-imported ZIP, and records the choice
 * as Properties in driver_state.txt under the app files folder. prepare installs the three bundled
 * assets through DriverPackageStore.install with VALIDATOR, re-checks any recorded custom package,
 * and rewrites the whole state file. pick opens a document picker, and result imports the chosen
 * URI on a background thread, then records it as enabled. useBuiltin turns the custom driver off.
 * State changes go through read and write under the class lock, and pendingRestart tells callers
 * the choice applies only after a restart.
 */
package com.drarivo.lift;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONObject;
import org.libsdl.app.GameSettingsView;

public final class DriverManager {
    /**
     * Request code given to startActivityForResult; result does not check it, so the caller must
     * pass only results for this code.
     */
    public static final int PICK_DRIVER = 24831;
    /**
     * IDS and ASSETS are parallel: IDS[i] is the property prefix for asset drivers/ASSETS[i], and
     * prepare loops over IDS.length while indexing ASSETS, so both arrays must stay the same
     * length.
     */
    private static final String[] IDS = {"classic", "gen8", "r26"};
    private static final String[] ASSETS = {"turnip_classic.zip", "turnip_gen8.zip", "turnip_26.zip"};
    /**
     * Volatile because label() may read it from any thread while prepare, result and useBuiltin
     * write it.
     */
    private static volatile String customLabel = "";
    /**
     * Set when an import starts and cleared on the UI thread when it ends; pick and result return
     * early while it is true.
     */
    private static volatile boolean busy;
    private static boolean pendingRestart;

    public static boolean customSelected(Context context) {
        return read(context).getProperty("custom.enabled", "0").equals("1");
    }

    /**
     * Finds exactly one meta.json anywhere in the package, and resolves libraryName against that
     * file's folder. The Info root is the folder path relative to the package root, and it is
     * empty when meta.json sits at the top level. Zero matches and two matches are both rejected.
     */
    static final DriverPackageStore.Validator VALIDATOR = root -> {
        List<File> metas = new ArrayList<>();
        findMeta(root, metas);
        if (metas.size() != 1) throw new IOException("ZIP must contain one meta.json");
        File metaFile = metas.get(0);
        // The 64 KiB cap is checked from the file length before any bytes are read.
        if (metaFile.length() > 65536L) throw new IOException("meta.json is too large");
        byte[] metaBytes = java.nio.file.Files.readAllBytes(metaFile.toPath());
        JSONObject meta = new JSONObject(new String(metaBytes, StandardCharsets.UTF_8));
        String library = meta.getString("libraryName");
        // The pattern allows no slash and no leading dot, so the library must sit beside
        // meta.json: "libvulkan_freedreno.so" passes, while "lib/x.so", ".x.so" and "a..so" fail.
        if (!library.matches("[A-Za-z0-9_-][A-Za-z0-9_.-]*\\.so") || library.contains(".."))
            throw new IOException("Invalid libraryName");
        File base = metaFile.getParentFile();
        DriverPackageStore.checkElf(new File(base, library));
        int minApi = meta.optInt("minApi", 0);
        if (minApi > Build.VERSION.SDK_INT)
            throw new IOException("Driver requires a newer Android version");
        // Example: meta.json at root/a/b/meta.json gives "a/b"; at root/meta.json it gives "",
        // which the pattern below accepts.
        String relative = root.toPath().relativize(base.toPath()).toString().replace(File.separatorChar, '/');
        if (!relative.matches("[A-Za-z0-9_./-]*")) throw new IOException("Unsupported driver folder name");
        // A missing name becomes "Custom Turnip"; tabs and line breaks become spaces, so the name
        // fits on one line, and it is cut to 96 characters.
        String name = meta.optString("name", "Custom Turnip").replaceAll("[\\r\\n\\t]", " ");
        if (name.length() > 96) name = name.substring(0, 96);
        return new DriverPackageStore.Info(relative, library, name);
    };

    private static void findMeta(File directory, List<File> result) {
        File[] children = directory.listFiles();
        // An unlistable folder is skipped silently, so its contents count toward neither zero nor
        // duplicate meta.json.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) findMeta(child, result);
            else if (child.getName().equals("meta.json")) result.add(child);
        }
    }

    public static String label() { return customLabel; }

    public static void pick(Activity activity) {
        if (busy) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"application/zip", "application/x-zip-compressed", "application/octet-stream"});
        try { activity.startActivityForResult(intent, PICK_DRIVER); }
        catch (Exception ex) { Toast.makeText(activity, "Cannot open ZIP picker", Toast.LENGTH_LONG).show(); }
    }

    /**
     * Builds the new state from an empty Properties object, so any key not re-derived here is
     * dropped. A bundled driver that fails to install is only logged, and its .dir and .lib keys
     * are left out. Because install reuses an intact folder named by the archive digest, repeated
     * calls do not unpack the assets again.
     */
    public static synchronized void prepare(Context context) {
        Properties current = read(context);
        Properties next = new Properties();
        for (int index = 0; index < IDS.length; index++) {
            try {
                DriverPackageStore.Installed installed = DriverPackageStore.install(context.getAssets().open("drivers/" + ASSETS[index]), new File(context.getFilesDir(), "drivers/builtin"), VALIDATOR);
                put(context, next, IDS[index], installed);
            } catch (Exception ex) { Log.e("VTMBDriver", "Bundled driver unavailable: " + IDS[index], ex); }
        }

        String relative = current.getProperty("custom.package", "");
        // Matches only folder names that install creates under drivers/custom: a hex digest, or a
        // digest followed by a dash and a UUID.
        if (!relative.isEmpty() && relative.matches("drivers/custom/[a-f0-9-]+")) {
            try {
                File directory = new File(context.getFilesDir(), relative);
                // Any change to the package files since import fails here, and the catch leaves
                // all custom keys out, which turns the custom driver off.
                if (!DriverPackageStore.intact(directory)) throw new IOException("Custom package changed");
                DriverPackageStore.Info info = VALIDATOR.validate(directory);
                // The digest is empty because the archive is not hashed again; only the folder is
                // reused.
                put(context, next, "custom", new DriverPackageStore.Installed(directory, info, ""));
                next.setProperty("custom.package", relative);
                next.setProperty("custom.name", info.name);
                // The enabled flag is carried over, so a package that was imported but turned off
                // stays off.
                next.setProperty("custom.enabled", current.getProperty("custom.enabled", "0"));
            } catch (Exception ex) { Log.w("VTMBDriver", "Custom driver disabled", ex); }
        }
        customLabel = next.getProperty("custom.enabled", "0").equals("1") ? next.getProperty("custom.name", "") : "";
        try { write(context, next); }
        catch (Exception ex) {
            Log.e("VTMBDriver", "Cannot publish driver state", ex);
            // Removes the state file and the .bak file that AtomicFile keeps, so the next read
            // starts from empty properties instead of stale ones.
            state(context).delete(); new File(state(context) + ".bak").delete();
        }
        // Cleared because the state just written is the one in effect for this run.
        pendingRestart = false;
    }

    private static void put(Context context, Properties properties, String id, DriverPackageStore.Installed installed) {
        // Example: a package in files/drivers/builtin/<digest> with root "a" records
        // "drivers/builtin/<digest>/a" as its .dir.
        File library = installed.info.root.isEmpty() ? installed.directory : new File(installed.directory, installed.info.root);
        String relative = context.getFilesDir().toPath().relativize(library.toPath()).toString().replace(File.separatorChar, '/');
        properties.setProperty(id + ".dir", relative); properties.setProperty(id + ".lib", installed.info.library);
    }

    private static Properties read(Context context) {
        Properties properties = new Properties();
        // A missing or unreadable file yields empty properties, so every lookup falls back to its
        // default.
        try (java.io.InputStream input = new AtomicFile(state(context)).openRead()) { properties.load(input); } catch (Exception ignored) {}
        return properties;
    }

    public static boolean restartNeeded() { return pendingRestart; }

    /**
     * Ignores cancelled picks, empty results and calls made while an import is running. Install
     * errors become a toast showing the exception message; on success the settings view is told
     * through GameSettingsView.driverImported.
     */
    public static void result(Activity activity, int code, Intent data) {
        if (code != Activity.RESULT_OK || data == null || data.getData() == null || busy) return;
        Uri uri = data.getData();
        busy = true;
        new Thread(() -> {
            String error = null;
            try {
                DriverPackageStore.Installed installed = DriverPackageStore.install(activity.getContentResolver().openInputStream(uri), new File(activity.getFilesDir(), "drivers/custom"), VALIDATOR);
                // The read-modify-write runs under the same lock as prepare and useBuiltin, so
                // their updates cannot interleave, and the bundled drivers' keys are kept.
                synchronized (DriverManager.class) {
                    Properties properties = read(activity); put(activity, properties, "custom", installed);
                    // Stored relative to the files folder, in the form that prepare later checks
                    // against its drivers/custom pattern.
                    properties.setProperty("custom.package", activity.getFilesDir().toPath().relativize(installed.directory.toPath()).toString().replace(File.separatorChar, '/'));
                    properties.setProperty("custom.name", installed.info.name); properties.setProperty("custom.enabled", "1"); write(activity, properties);
                    customLabel = installed.info.name; pendingRestart = true;
                }
            } catch (Exception ex) { Log.w("VTMBDriver", "Import rejected", ex); error = ex.getMessage() != null ? ex.getMessage() : ex.toString(); }
            String message = error;
            // busy is cleared only here, after the message is shown, so a second pick stays
            // blocked until the UI thread has handled the first.
            activity.runOnUiThread(() -> { busy = false; if (message != null) Toast.makeText(activity, "Turnip ZIP: " + message, Toast.LENGTH_LONG).show(); else GameSettingsView.driverImported(); });
        }, "driver-import").start();
    }

    private static File state(Context context) { return new File(context.getFilesDir(), "driver_state.txt"); }

    /**
     * Only the enabled flag changes; the custom package keys stay recorded, so prepare keeps
     * checking that package on later runs.
     */
    public static synchronized boolean useBuiltin(Context context) {
        try {
            Properties properties = read(context); properties.setProperty("custom.enabled", "0"); write(context, properties);
            customLabel = ""; pendingRestart = true; return true;
        } catch (Exception ex) { Toast.makeText(context, "Cannot change driver", Toast.LENGTH_LONG).show(); return false; }
    }

    private static void write(Context context, Properties properties) throws java.io.IOException {
        AtomicFile file = new AtomicFile(state(context));
        java.io.FileOutputStream output = null;
        // AtomicFile writes to a new file and swaps it in on finishWrite; on an IOException,
        // failWrite discards the partial output before the error is rethrown.
        try { output = file.startWrite(); properties.store(output, "Driver selection; used after restart"); file.finishWrite(output); }
        catch (java.io.IOException ex) { if (output != null) file.failWrite(output); throw ex; }
    }
}
