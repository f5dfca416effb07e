/*
 * Pairs each marker file name with a reset callback. recover runs a reset only for a marker that
 * exists and deletes the marker once that reset succeeds.
 */
package com.drarivo.lift;

import java.io.File;

/** For the markers an unfinished session left behind, resets the affected components to their built-in versions. */
public final class GraphicsSessionGuard {
    public static final String DRIVER = "driver_custom.pending";
    public static final String DXVK = "dxvk_custom.pending";
    public interface Reset { boolean run(); }
    public static final class Result { public int restored, failed; }

    public static void clear(File directory) {
        new File(directory, DRIVER).delete();
        new File(directory, DXVK).delete();
    }

    /**
     * A failed reset keeps its marker, so a later call retries it. restored and failed count
     * markers, at most two in total.
     */
    public static Result recover(File directory, Reset driver, Reset dxvk) {
        Result result = new Result();
        String[] markers = {DRIVER, DXVK};
        Reset[] resets = {driver, dxvk};
        for (int i = 0; i < markers.length; ++i) {
            File marker = new File(directory, markers[i]);
            if (!marker.exists()) continue;
            if (resets[i].run()) {
                marker.delete();
                ++result.restored;
            } else {
                ++result.failed;
            }
        }
        return result;
    }
}
