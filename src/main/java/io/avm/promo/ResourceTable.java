package io.avm.promo;

import CALVOVAN.CALVOVAN_2;
import CALVOVAN.hidden.Hidden0;

/**
 * Package-private, so only code in io.avm.promo can reach these tables.
 */
final class ResourceTable {

    /**
     * null is not a compile-time constant, so reads of these fields are not inlined. Callers see
     * whatever the class initializer assigns.
     */
    public static final String[] stringTable = null;

    public static final byte[][] byteTables = null;

    public static final int[][][] intTables = null;

    static {
        CALVOVAN_2.registerNativesForClass(13, ResourceTable.class);
        Hidden0.special_clinit_13_00(ResourceTable.class);
    }

    /**
     * Byte tables are numbered 0 to 11 and int tables 0 to 12. None of the accessors takes
     * arguments.
     */
    public static native byte[] byteTable0();

    public static native byte[] byteTable1();

    public static native byte[] byteTable2();

    public static native byte[] byteTable3();

    public static native byte[] byteTable4();

    public static native byte[] byteTable5();

    public static native byte[] byteTable6();

    public static native byte[] byteTable7();

    public static native byte[] byteTable8();

    public static native byte[] byteTable9();

    public static native byte[] byteTable10();

    public static native byte[] byteTable11();

    public static native int[][] intTable0();

    public static native int[][] intTable1();

    public static native int[][] intTable2();

    public static native int[][] intTable3();

    public static native int[][] intTable4();

    public static native int[][] intTable5();

    public static native int[][] intTable6();

    public static native int[][] intTable7();

    public static native int[][] intTable8();

    public static native int[][] intTable9();

    public static native int[][] intTable10();

    public static native int[][] intTable11();

    public static native int[][] intTable12();

    /**
     * Strings are looked up by integer index. IconDrawable uses index 0x1e for its error message.
     */
    public static native String getString(int index);

}
