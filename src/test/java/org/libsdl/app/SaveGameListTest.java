/*
 * Builds JSAV save headers in memory, writes them into a temporary game tree with set modification
 * times, and checks SaveGameList's scan, read, stamp and safeId against them. jsav lays out tokens
 * and fields, header writes the fixed prefix, save places a file, and refused returns the message
 * of the IOException that read must throw.
 */
package org.libsdl.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.TimeZone;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SaveGameListTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Token indices 0, 1 and 2 in the fields given to jsav refer to these names in this order.
     */
    private static final String[] TOKENS = {"userName", "mapName", "comment"};

    /** A JSAV header: the token table, then fields of token index and value. */
    private static byte[] jsav(String[] tokens, Object... fields) throws IOException {
        ByteArrayOutputStream table = new ByteArrayOutputStream(), block = new ByteArrayOutputStream();
        for (String token : tokens) table.write((token + "\0").getBytes(SaveGameList.TEXT));
        // fields alternate an Integer token index and a String value; each field is a
        // little-endian value length and token index, then the value with its NUL, so "Alpha" gets
        // length 6.
        for (int i = 0; i < fields.length; i += 2) {
            byte[] value = ((String) fields[i + 1] + "\0").getBytes(SaveGameList.TEXT);
            block.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putShort((short) value.length)
                    .putShort(((Integer) fields[i]).shortValue()).array());
            block.write(value);
        }
        return header(tokens.length, table.toByteArray(), block.toByteArray());
    }

    private static byte[] header(long count, byte[] table, byte[] block) {
        // Bytes 0 to 3 hold the magic and 4 to 7 stay zero; 8 holds the block length, 12 the token
        // count and 16 the table length, and the table then the block follow from 20.
        return ByteBuffer.allocate(20 + table.length + block.length).order(ByteOrder.LITTLE_ENDIAN)
                .put("JSAV".getBytes()).putInt(8, block.length).putInt(12, (int) count).putInt(16, table.length)
                .position(20).put(table).put(block).array();
    }

    private File save(String path, byte[] data, long modified) throws IOException {
        File file = new File(folder.getRoot(), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        file.setLastModified(modified);
        return file;
    }

    @Test
    public void scanReadsNamesAndPlacesEarlierFoldersFirstNewestFirst() throws Exception {
        // Of these five files only b.sav and the overlay's a.sav are expected in the list: not the
        // newer A.SAV, not broken.sav, which lacks the magic, and not notes.txt.
        save("overlay/Unofficial_Patch/save/a.sav", jsav(TOKENS, 0, "Alpha", 1, "sm_pawnshop_1", 2, "Pawnshop 12:34"), 1_000_000L);
        save("Vampire/save/A.SAV", jsav(TOKENS, 0, "Shadowed"), 9_000_000L);
        save("Vampire/save/b.sav", jsav(TOKENS, 0, "", 1, "la_hub_1", 2, "maps/la_hub_1.bsp"), 2_000_000L);
        save("Unofficial_Patch/save/broken.sav", "not a save at all, but long enough".getBytes(), 3_000_000L);
        save("overlay/Vampire/save/notes.txt", jsav(TOKENS, 0, "Notes"), 4_000_000L);

        List<SaveGameList.Entry> saves = SaveGameList.scan(folder.getRoot().getPath());
        assertEquals(2, saves.size());
        // With an empty userName the name is expected to fall back to the id b.
        assertEquals("b", saves.get(0).id);
        assertEquals("b", saves.get(0).name);
        assertEquals("la_hub_1", saves.get(0).location);
        assertEquals("Alpha", saves.get(1).name);
        // The time after the place in the comment is left out of the location.
        assertEquals("Pawnshop", saves.get(1).location);
        assertEquals(new File(folder.getRoot(), "overlay/Unofficial_Patch/save/a.sav"), saves.get(1).file);

        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // 90,120,000 ms is 25 h 2 min after the epoch, 01:02 on 2 January in UTC, written as
            // hours.minutes day.month.
            assertEquals("01.02 02.01", SaveGameList.stamp(90_120_000L));
        } finally {
            TimeZone.setDefault(zone);
        }
        assertTrue(SaveGameList.safeId("quick save_1-2"));
        assertFalse(SaveGameList.safeId("../x"));
        assertFalse(SaveGameList.safeId(""));
    }

    private String refused(byte[] data) throws IOException {
        try {
            // Each call writes x.sav with modification time 0; fail runs only if read returns.
            SaveGameList.read(save("x.sav", data, 0));
        } catch (IOException e) {
            return e.getMessage();
        }
        fail("read");
        return null;
    }

    @Test
    public void readRefusesBadLengthsTokensAndFields() throws Exception {
        assertEquals("Not JSAV", refused(new byte[20]));
        assertEquals("Invalid JSAV lengths", refused(header(65537, new byte[0], new byte[0])));
        byte[] good = jsav(TOKENS, 0, "Alpha");
        // Using the whole file's length as the block length makes the block run past the data.
        ByteBuffer.wrap(good).order(ByteOrder.LITTLE_ENDIAN).putInt(8, good.length);
        assertEquals("Invalid JSAV lengths", refused(good));
        assertEquals("Unterminated token", refused(header(1, "userName".getBytes(), new byte[0])));
        assertEquals("Invalid token table", refused(header(2, "userName\0".getBytes(), new byte[0])));
        assertEquals("Invalid header field", refused(jsav(TOKENS, 3, "x")));
        byte[] past = jsav(TOKENS, 0, "Alpha");
        // The table is 25 bytes, so offset 46 is the high byte of the first field's length:
        // writing 7 turns length 6 into 0x0706, 1798 bytes, past the 10-byte block.
        ByteBuffer.wrap(past).order(ByteOrder.LITTLE_ENDIAN).putShort(20 + 26, (short) 7);
        assertEquals("Invalid header field", refused(past));
        // A blank comment leaves the map name; the comment stops at its first NUL
        assertEquals("la_hub_1", SaveGameList.read(save("y.sav", jsav(TOKENS, 1, "la_hub_1", 2, "  "), 0)).location);
        assertEquals("Haven", SaveGameList.read(save("z.sav", jsav(TOKENS, 1, "la_hub_1", 2, "Haven\0 12:34"), 0)).location);
    }
}
