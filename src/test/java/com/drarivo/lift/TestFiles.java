package com.drarivo.lift;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Files and host parts the tests build for themselves. */
public final class TestFiles {
    private TestFiles() {}

    /** A ZIP of name, content, name, content ... (content a String or a byte[]). */
    public static byte[] zip(Object... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(bytes)) {
            for (int i = 0; i < entries.length; i += 2) {
                out.putNextEntry(new ZipEntry((String) entries[i]));
                Object content = entries[i + 1];
                out.write(content instanceof String ? ((String) content).getBytes(StandardCharsets.UTF_8) : (byte[]) content);
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A 64-byte ELF64 little-endian AArch64 shared-object header. */
    public static byte[] elfHeader() {
        return elf(new String[0], new String[0]);
    }

    /**
     * An ELF64 AArch64 shared object whose dynamic symbol table defines the given exports and whose
     * dynamic section needs the given libraries. With neither, only the bare 64-byte header.
     */
    public static byte[] elf(String[] exports, String[] needs) {
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        names.write(0);
        int[] exportAt = new int[exports.length], needAt = new int[needs.length];
        for (int i = 0; i < exports.length; i++) exportAt[i] = add(names, exports[i]);
        for (int i = 0; i < needs.length; i++) needAt[i] = add(names, needs[i]);
        boolean bare = exports.length == 0 && needs.length == 0;
        int strAt = 64, strSize = names.size(), symAt = strAt + strSize, symSize = 24 * (exports.length + 1);
        int dynAt = symAt + symSize, dynSize = 16 * (needs.length + 1), shAt = dynAt + dynSize;
        ByteBuffer b = ByteBuffer.allocate(bare ? 64 : shAt + 4 * 64).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[] {0x7F, 'E', 'L', 'F', 2, 1, 1}).putShort(16, (short) 3).putShort(18, (short) 183).putInt(20, 1);
        if (bare) return b.array();
        b.putLong(40, shAt).putShort(58, (short) 64).putShort(60, (short) 4);
        b.position(strAt);
        b.put(names.toByteArray());
        for (int i = 0; i < exports.length; i++) {
            int at = symAt + 24 * (i + 1);
            b.putInt(at, exportAt[i]).put(at + 4, (byte) 0x12).putShort(at + 6, (short) 1);
        }
        for (int i = 0; i < needs.length; i++) b.putLong(dynAt + 16 * i, 1).putLong(dynAt + 16 * i + 8, needAt[i]);
        section(b, shAt + 64, 11, symAt, symSize, 3, 24);
        section(b, shAt + 128, 6, dynAt, dynSize, 3, 16);
        section(b, shAt + 192, 3, strAt, strSize, 0, 0);
        return b.array();
    }

    private static int add(ByteArrayOutputStream names, String name) {
        int at = names.size();
        names.writeBytes(name.getBytes(StandardCharsets.US_ASCII));
        names.write(0);
        return at;
    }

    private static void section(ByteBuffer b, int at, int type, long offset, long size, int link, long entrySize) {
        b.putInt(at + 4, type).putLong(at + 24, offset).putLong(at + 32, size).putInt(at + 40, link).putLong(at + 56, entrySize);
    }

    /** A game folder (it holds Vampire/pack000.vpk) saved as the user's choice and resolved. */
    public static File gameFolder(Context context) throws IOException {
        File game = new File(context.getCacheDir(), "game");
        write(new File(game, "Vampire/pack000.vpk"), new byte[0]);
        GameDir.resolve(context);
        GameDir.save(game.getPath());
        GameDir.resolve(context);
        return game;
    }

    /** Installs a driver package and saves it as the selected custom driver, as an import does. */
    public static DriverPackageStore.Installed selectCustomDriver(Context context, InputStream zip) throws Exception {
        DriverPackageStore.Installed custom = DriverPackageStore.install(zip, new File(context.getFilesDir(), "drivers/custom"),
                DriverManager.VALIDATOR);
        Properties state = new Properties();
        state.setProperty("custom.package", "drivers/custom/" + custom.directory.getName());
        state.setProperty("custom.enabled", "1");
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "driver_state.txt"))) {
            state.store(out, null);
        }
        return custom;
    }

    public static File write(File file, byte[] data) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    /** Runs the main looper until the condition holds, for work that a background thread posts. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Turns Runtime.exit into a SecurityException, so a test can see the exit and go on. */
    public static final class NoExit extends SecurityManager {
        /** The status of the last exit asked for, or -1. */
        public int status = -1;

        @Override
        public void checkPermission(Permission permission) {
        }

        @Override
        public void checkPermission(Permission permission, Object context) {
        }

        @Override
        public void checkExit(int status) {
            this.status = status;
            throw new SecurityException("exit " + status);
        }
    }
}
