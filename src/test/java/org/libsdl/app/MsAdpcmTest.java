/*
 * Unit tests of MsAdpcm on plain JUnit. They cover decoding MS-ADPCM WAV data to 16-bit PCM WAV,
 * passing 16-bit PCM through unchanged, returning null for refused input, and reading files from a
 * VPK built here. adpcmWav, monoBlock and vpk are package helpers that MenuSoundsTest reuses.
 * samples reads the decoded output and assumes the 44-byte header layout.
 */
package org.libsdl.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MsAdpcmTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A RIFF WAVE file with an MS-ADPCM fmt chunk (the seven standard coefficient pairs). */
    static byte[] adpcmWav(int channels, int block, int per, byte[] data) {
        // Seven pairs written after the extra fields fill the 28-byte coefficient table.
        short[] coefficients = {256, 0, 512, -256, 0, 0, 192, 64, 240, 0, 460, -208, 392, -232};
        // 12 bytes of RIFF header, an 8-byte fmt chunk header with a 50-byte body, and an 8-byte
        // data chunk header before the data.
        ByteBuffer b = ByteBuffer.allocate(12 + 8 + 50 + 8 + data.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(b.capacity() - 8).put("WAVE".getBytes());
        // The body is format 2, channels, 22050 Hz, byte rate 11025, block align, 4 bits, extra
        // size 32, samples per block and coefficient count 7; 18 + 2 + 2 + 2 + 28 makes 50.
        b.put("fmt ".getBytes()).putInt(50).putShort((short) 2).putShort((short) channels).putInt(22050)
                .putInt(11025).putShort((short) block).putShort((short) 4).putShort((short) 32)
                .putShort((short) per).putShort((short) 7);
        for (short c : coefficients) b.putShort(c);
        b.put("data".getBytes()).putInt(data.length).put(data);
        return b.array();
    }

    /** One mono block header: predictor 0 (256, 0), delta 16, then the newer and the older sample. */
    static byte[] monoBlock(int length) {
        // The header takes 7 bytes and 0x10 is the first data byte, so a 16-byte block has 9 data
        // bytes: 18 nibbles plus the 2 header samples make 20 samples.
        byte[] block = new byte[length];
        ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).putShort((short) 16)
                .putShort((short) 1000).putShort((short) -1000).put((byte) 0x10);
        return block;
    }

    private static short[] samples(byte[] wav) {
        ByteBuffer b = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        // Offset 20 is the format tag, which must be 1 (PCM); offset 40 is the data size in bytes,
        // halved for 16-bit samples.
        assertEquals(1, b.getShort(20));
        short[] out = new short[b.getInt(40) / 2];
        b.position(44);
        b.asShortBuffer().get(out);
        return out;
    }

    /** A VPK: the files, their directory, then the nine-byte trailer (count, directory offset). */
    static byte[] vpk(String[] names, byte[][] files) throws IOException {
        // Files are written first, so each one's offset is the stream size just before it.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int[] at = new int[files.length];
        for (int i = 0; i < files.length; i++) {
            at[i] = out.size();
            out.write(files[i]);
        }
        int tree = out.size();
        for (int i = 0; i < names.length; i++) {
            // Each directory entry is the name length, the zero-terminated ISO-8859-1 name, the
            // offset and the size.
            byte[] name = (names[i] + "\0").getBytes(StandardCharsets.ISO_8859_1);
            out.write(ByteBuffer.allocate(12 + name.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt(name.length).put(name).putInt(at[i]).putInt(files[i].length).array());
        }
        // Only 8 of the 9 trailer bytes are written; the last one stays zero.
        out.write(ByteBuffer.allocate(9).order(ByteOrder.LITTLE_ENDIAN).putInt(names.length).putInt(tree).array());
        return out.toByteArray();
    }

    @Test
    public void decodesMonoAndStereoBlocks() {
        // Block 16 with 20 samples per block, and a single block in the data.
        short[] mono = samples(MsAdpcm.toPcmWav(adpcmWav(1, 16, 20, monoBlock(16))));
        assertEquals(20, mono.length);
        // The older header sample first; nibble 1 adds one delta, nibble 0 keeps the prediction
        assertArrayEquals(new short[] {-1000, 1000, 1016, 1016, 1016}, java.util.Arrays.copyOf(mono, 5));

        byte[] stereo = new byte[16];
        // Predictors 0 and 0, deltas 16 and 16, newer samples 10 and 20, older samples -10 and
        // -20, then data byte 0x1F; 3 samples per channel.
        ByteBuffer.wrap(stereo).order(ByteOrder.LITTLE_ENDIAN).put((byte) 0).put((byte) 0)
                .putShort((short) 16).putShort((short) 16).putShort((short) 10).putShort((short) 20)
                .putShort((short) -10).putShort((short) -20).put((byte) 0x1F);
        // Predictor 0 gives left 10 plus nibble 1 times 16 = 26; the right nibble F is -1, so 20 -
        // 16 = 4.
        short[] pcm = samples(MsAdpcm.toPcmWav(adpcmWav(2, 16, 3, stereo)));
        // Channels interleave; the two nibbles of a byte go to left, then right
        assertArrayEquals(new short[] {-10, -20, 10, 20, 26, 4}, pcm);
    }

    @Test
    public void truncatedBlocksPassThroughAndRefusals() {
        // A last block cut to 10 bytes gives its 3 bytes of nibbles; one under 7 bytes gives none
        byte[] data = new byte[26];
        System.arraycopy(monoBlock(16), 0, data, 0, 16);
        // The second block has 10 - 7 = 3 data bytes, 6 nibbles plus 2 header samples, so 8 more
        // samples; cut to 22 bytes it has 6, under the 7-byte header, and adds none.
        System.arraycopy(monoBlock(10), 0, data, 16, 10);
        assertEquals(20 + 8, samples(MsAdpcm.toPcmWav(adpcmWav(1, 16, 20, data))).length);
        assertEquals(20, samples(MsAdpcm.toPcmWav(adpcmWav(1, 16, 20, java.util.Arrays.copyOf(data, 22)))).length);

        // 16-bit PCM passes through unchanged
        byte[] pcm = {1, 2, 3, 4, 5, 6};
        // A 44-byte PCM WAV: 2 channels, 8000 Hz, byte rate 32000, block align 4, 16 bits.
        ByteBuffer wav = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + pcm.length).put("WAVE".getBytes()).put("fmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 2).putInt(8000).putInt(32000).putShort((short) 4)
                .putShort((short) 16).put("data".getBytes()).putInt(pcm.length).put(pcm);
        assertArrayEquals(wav.array(), MsAdpcm.toPcmWav(wav.array()));
        // 8-bit PCM, three channels, a block too small for its header, and anything not RIFF
        wav.putShort(34, (short) 8);
        assertNull(MsAdpcm.toPcmWav(wav.array()));
        assertNull(MsAdpcm.toPcmWav(adpcmWav(3, 64, 20, monoBlock(64))));
        // A stereo header needs 14 bytes, so a 13-byte block is refused.
        assertNull(MsAdpcm.toPcmWav(adpcmWav(2, 13, 20, monoBlock(13))));
        assertNull(MsAdpcm.toPcmWav("RIFX....WAVE".getBytes()));
    }

    @Test
    public void vpkLooksUpNamesIgnoringCaseAndBackslashes() throws Exception {
        // Names are stored with mixed case and backslashes but found by lower-case names with
        // slashes.
        File pack = folder.newFile("pack001.vpk");
        Files.write(pack.toPath(), vpk(new String[] {"Sound\\Interface\\A.wav", "b.wav"},
                new byte[][] {{1, 2, 3}, {4}}));
        assertArrayEquals(new byte[] {1, 2, 3}, MsAdpcm.vpkFile(pack, "sound/interface/a.wav"));
        assertArrayEquals(new byte[] {4}, MsAdpcm.vpkFile(pack, "b.wav"));
        assertNull(MsAdpcm.vpkFile(pack, "c.wav"));
        // A zero-byte file has no trailer to read, so the lookup gives null.
        assertNull(MsAdpcm.vpkFile(folder.newFile("empty.vpk"), "b.wav"));
    }
}
