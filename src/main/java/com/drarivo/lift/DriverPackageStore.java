/*
 * Installs driver ZIP packages into folders named by the archive's SHA-256. install copies the
 * stream into a staging folder under a size cap and hashes it. An existing intact folder with that
 * name is reused; otherwise the archive is unpacked under limits on entry count, paths, duplicates
 * and total size. The result is checked by the caller's Validator, given a .integrity manifest of
 * per-file hashes, and renamed into place. intact later rebuilds that manifest to detect changed
 * files, and the staging folder is removed in every case.
 */
package com.drarivo.lift;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public final class DriverPackageStore {
    /**
     * root is the folder holding the library relative to the package root, library is its file
     * name, and name is the display name.
     */
    public static final class Info { public final String root, library, name; public Info(String root, String library, String name) { this.root = root; this.library = library; this.name = name; } }
    /**
     * Rejects a package by throwing; the exception message reaches the user through DriverManager.
     */
    public interface Validator { Info validate(File packageRoot) throws Exception; }

    public static final class Installed {
        public final File directory;
        public final Info info;
        /**
         * Hex SHA-256 of the imported archive; DriverManager.prepare builds an Installed with an
         * empty digest for a reused folder.
         */
        public final String digest;

        Installed(File directory, Info info, String digest) {
            this.directory = directory;
            this.info = info;
            this.digest = digest;
        }
    }

    /**
     * 128 << 20 is 134,217,728 bytes (128 MiB) for the archive, and 256 << 20 is 268,435,456 bytes
     * for the unpacked total.
     */
    static final long MAX_ARCHIVE = 128L << 20, MAX_EXPANDED = 256L << 20;

    public static void checkElf(File file) throws java.io.IOException {
        byte[] header = new byte[64];
        // A missing or unreadable file is not caught here, so its IOException reaches the caller.
        try (DataInputStream input = new DataInputStream(new FileInputStream(file))) { input.readFully(header); } catch (java.io.EOFException e) { header[0] = 0; }
        // Requires the ELF magic, 64-bit class, little-endian data, version 1, type 3 (shared
        // object) and machine 183 (AArch64). A file shorter than 64 bytes is refused the same way.
        if (header[0] != 0x7F || header[1] != 'E' || header[2] != 'L' || header[3] != 'F' || header[4] != 2 || header[5] != 1 || header[6] != 1 || (header[16] & 0xFF) != 3 || header[17] != 0 || (header[18] & 0xFF) != 183 || header[19] != 0)
            throw new java.io.IOException("Driver must be an ARM64 Android shared library");
    }

    static String hash(File file) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        // Each byte becomes two lowercase hex digits, giving a 64-character name that doubles as
        // the install folder name.
        try (InputStream input = new FileInputStream(file)) { byte[] buffer = new byte[65536]; int read; while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read); }
        StringBuilder out = new StringBuilder(); for (byte b : digest.digest()) out.append(String.format(Locale.ROOT, "%02x", b & 0xFF)); return out.toString();
    }

    public static Installed install(InputStream input, File parent, Validator validator) throws Exception {
        if (!parent.isDirectory() && !parent.mkdirs()) throw new java.io.IOException("Cannot create driver folder");
        // A random name lets several installs stage side by side in the same parent.
        File staging = new File(parent, ".stage-" + UUID.randomUUID()); if (!staging.mkdir()) throw new java.io.IOException("Cannot stage driver");
        try {
            File archive = new File(staging, "package.zip");
            try (OutputStream output = new FileOutputStream(archive)) {
                byte[] buffer = new byte[65536]; long copied = 0; int read;
                // The count grows as bytes arrive, so an archive of exactly 128 MiB passes and one
                // more byte aborts the copy. The finally closes the caller's stream as well.
                while ((read = input.read(buffer)) != -1) { copied += read; if (copied > MAX_ARCHIVE) throw new java.io.IOException("ZIP exceeds 128 MB"); output.write(buffer, 0, read); }
            } finally { if (input != null) input.close(); }
            String digest = hash(archive); File target = new File(parent, digest);
            // A reused folder is still passed through the validator, so a reused package meets the
            // current rules.
            if (intact(target)) return new Installed(target, validator.validate(target), digest);
            File package_ = new File(staging, "content"); if (!package_.mkdir()) throw new java.io.IOException("Cannot unpack driver");
            Set<String> names = new HashSet<>(); int entries = 0; long expanded = 0;
            try (ZipInputStream stream = new ZipInputStream(new FileInputStream(archive))) {
                byte[] buffer = new byte[65536]; ZipEntry entry;
                while ((entry = stream.getNextEntry()) != null) {
                    // Folder entries count too, so the 257th entry of any kind aborts the unpack.
                    if (++entries > 256) throw new java.io.IOException("Too many ZIP entries");
                    // Names are compared in lowercase, so "Lib.so" and "lib.so" in one archive are
                    // rejected, and a case-insensitive file system cannot merge them.
                    String child = path(entry.getName()); if (!names.add(child.toLowerCase(Locale.ROOT))) throw new java.io.IOException("Duplicate ZIP entry");
                    // Adding the separator stops a sibling such as "content2" from passing the
                    // prefix test.
                    File destination = new File(package_, child); if (!destination.getCanonicalPath().startsWith(package_.getCanonicalPath() + File.separator)) throw new java.io.IOException("ZIP path escapes folder");
                    if (entry.isDirectory()) { if (!destination.isDirectory() && !destination.mkdirs()) throw new java.io.IOException("Cannot create ZIP folder"); continue; }
                    // Archives may list files without their folder entries, so parent folders are
                    // created on demand.
                    if (!destination.getParentFile().isDirectory() && !destination.getParentFile().mkdirs()) throw new java.io.IOException("Cannot create ZIP folder");
                    try (OutputStream output = new FileOutputStream(destination)) {
                        // expanded is summed across all entries, so the 256 MiB cap limits the
                        // whole package, not each file.
                        int read; while ((read = stream.read(buffer)) != -1) { expanded += read; if (expanded > MAX_EXPANDED) throw new java.io.IOException("Expanded driver exceeds 256 MB"); output.write(buffer, 0, read); }
                    }
                    stream.closeEntry();
                }
            }
            if (entries == 0) throw new java.io.IOException("Empty ZIP");
            // The manifest is built after validation and skips .integrity itself, so intact later
            // compares only the package files.
            Info info = validator.validate(package_); Properties integrity = new Properties(); manifest(package_, integrity, "");
            try (OutputStream output = new FileOutputStream(new File(package_, ".integrity"))) { integrity.store(output, "SHA-256 driver contents"); }
            // A target that exists but failed the intact check is left in place, and the new copy
            // gets a digest-UUID name instead.
            if (target.exists()) target = new File(parent, digest + "-" + UUID.randomUUID());
            // Staging sits inside parent, so the rename stays on one file system.
            if (!package_.renameTo(target)) throw new java.io.IOException("Cannot publish driver");
            return new Installed(target, info, digest);
        } finally { removeOwnStage(staging); }
    }

    public static boolean intact(File directory) {
        try { Properties expected = new Properties(); try (InputStream input = new FileInputStream(new File(directory, ".integrity"))) { expected.load(input); }
            // Any missing, added or changed file, a symbolic link, or a missing or empty
            // .integrity file makes this return false.
            Properties actual = new Properties(); manifest(directory, actual, ""); return !expected.isEmpty() && expected.equals(actual);
        } catch (Exception ignored) { return false; }
    }

    /**
     * Keys are paths relative to the package root joined with "/", and values are SHA-256 hex
     * strings; any symbolic link aborts the scan.
     */
    static void manifest(File directory, Properties result, String prefix) throws Exception {
        File[] children = directory.listFiles(); if (children == null) throw new java.io.IOException("Cannot list package");
        for (File child : children) {
            if (Files.isSymbolicLink(child.toPath())) throw new java.io.IOException("Symbolic link");
            String key = prefix + child.getName(); if (child.isDirectory()) manifest(child, result, key + "/"); else if (!key.equals(".integrity")) result.setProperty(key, hash(child));
        }
    }

    static String path(String value) throws java.io.IOException {
        if (value.isEmpty() || value.startsWith("/") || value.indexOf('\\') >= 0 || value.indexOf(':') >= 0 || value.indexOf('\0') >= 0) throw new java.io.IOException("Invalid ZIP path");
        // The -1 limit keeps trailing empty parts, so "a/.." and "./x" are both caught, while
        // "a//b" passes this check.
        for (String part : value.split("/", -1)) if (part.equals("..") || part.equals(".")) throw new java.io.IOException("Invalid ZIP path");
        return value;
    }

    /**
     * Deletes depth first and refuses to follow symbolic links; a file that exists but cannot be
     * deleted raises an IOException.
     */
    static void removeOwnStage(File file) throws java.io.IOException {
        if (Files.isSymbolicLink(file.toPath())) throw new java.io.IOException("Unexpected symbolic link");
        File[] children = file.listFiles(); if (children != null) for (File child : children) removeOwnStage(child);
        if (file.exists() && !file.delete()) throw new java.io.IOException("Cannot remove temporary package");
    }
}
