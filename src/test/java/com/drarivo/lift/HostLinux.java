/*
 * Gives Robolectric tests working rename, setenv and getenv by overriding libcore.io.Linux. rename
 * moves the file atomically on the host, and the environment lives in a process-wide map that
 * falls back to the real one.
 */
package com.drarivo.lift;

import android.system.ErrnoException;
import android.system.OsConstants;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLinux;

/**
 * The host's part under Robolectric, whose own libcore shadow leaves rename, setenv and getenv as
 * silent no-ops. Registered for every test in robolectric.properties.
 */
@Implements(className = "libcore.io.Linux", isInAndroidSdk = false)
public class HostLinux extends ShadowLinux {
    /**
     * Static and never cleared here, so values set in one test remain visible to later tests in
     * the same JVM.
     */
    private static final Map<String, String> ENV = new ConcurrentHashMap<>();

    @Implementation
    protected void rename(String oldPath, String newPath) throws ErrnoException {
        // REPLACE_EXISTING with ATOMIC_MOVE matches rename replacing its target; any failure,
        // whatever its cause, is reported as ENOENT.
        try {
            Files.move(Paths.get(oldPath), Paths.get(newPath), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            throw new ErrnoException("rename", OsConstants.ENOENT);
        }
    }

    @Implementation
    protected void setenv(String name, String value, boolean overwrite) {
        // Without overwrite, an existing value is kept.
        if (overwrite) ENV.put(name, value);
        else ENV.putIfAbsent(name, value);
    }

    @Implementation
    protected String getenv(String name) {
        // Values set here hide the host's own; a name never set is read from the real environment,
        // or null.
        return ENV.getOrDefault(name, System.getenv(name));
    }
}
