/*
 * Checks that a shared library, read as a 64-bit little-endian ELF, is the Android DXVK this SDL3
 * port loads, by walking its section headers. validate reads the whole file and finds the dynamic
 * symbol table and the dynamic section. Through their linked string tables it collects the
 * exported defined symbol names and the DT_NEEDED library names. It then requires two specific
 * symbols and a libSDL3.so dependency. range and string bound every offset taken from the file, so
 * a malformed header ends in an IOException.
 */
package com.drarivo.lift;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public final class DxvkElf {
    /**
     * Accepts the span only if it fits inside size bytes; comparing length with size - offset
     * avoids the overflow that offset + length could hit. For size 100, offset 90 with length 10
     * passes and length 11 throws.
     */
    static void range(long offset, long length, int size) throws IOException {
        if (offset < 0 || length < 0 || offset > size || length > size - offset) {
            throw new IOException("Invalid ELF bounds");
        }
    }

    /**
     * Scans for a NUL byte no further than limit or 4096 bytes past offset, and throws if none is
     * found in that window. For offset 100 and limit 10000 the scan stops at index 4196. The range
     * call also checks that limit lies inside the file.
     */
    static String string(byte[] file, long offset, long limit) throws IOException {
        range(offset, limit - offset, file.length);
        int index = (int) offset;
        int end = (int) Math.min(limit, offset + 4096);
        while (index < end && file[index] != 0) {
            ++index;
        }
        if (index == end) {
            throw new IOException("Invalid ELF string");
        }
        return new String(file, (int) offset, index - (int) offset,
                java.nio.charset.StandardCharsets.UTF_8);
    }

    public static void validate(File library) throws IOException {
        DriverPackageStore.checkElf(library);
        // Size cap applied before the whole file is read into memory.
        if (library.length() > 256L * 1024 * 1024) {
            throw new IOException("DXVK library too large");
        }
        byte[] file = Files.readAllBytes(library.toPath());
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap(file)
                .order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // ELF64 header fields: the section header table offset at 40, then the entry size at 58
        // and the entry count at 60, both read as unsigned 16-bit.
        long sectionOffset = buffer.getLong(40);
        int sectionSize = Short.toUnsignedInt(buffer.getShort(58));
        int sectionCount = Short.toUnsignedInt(buffer.getShort(60));
        if (sectionSize < 64 || sectionCount == 0) {
            throw new IOException("DXVK ELF needs section headers");
        }
        // Multiplying as long keeps count times size from overflowing int before the bounds check.
        range(sectionOffset, (long) sectionCount * sectionSize, file.length);

        java.util.Set<String> symbols = new java.util.HashSet<>();
        java.util.Set<String> needs = new java.util.HashSet<>();
        for (int index = 0; index < sectionCount; ++index) {
            int header = (int) (sectionOffset + (long) index * sectionSize);
            int type = buffer.getInt(header + 4);
            // Only the dynamic symbol table (type 11) and the dynamic section (type 6) are
            // inspected.
            if (type != 11 && type != 6) {
                continue;
            }
            long offset = buffer.getLong(header + 24);
            long length = buffer.getLong(header + 32);
            long entrySize = buffer.getLong(header + 56);
            range(offset, length, file.length);

            // sh_link names the section holding this table's strings, and its index must lie
            // inside the header table.
            int stringIndex = buffer.getInt(header + 40);
            if (stringIndex < 0 || stringIndex >= sectionCount) {
                throw new IOException("Invalid ELF string table");
            }
            int stringHeader = (int) (sectionOffset + (long) stringIndex * sectionSize);
            long stringOffset = buffer.getLong(stringHeader + 24);
            long stringLength = buffer.getLong(stringHeader + 32);
            range(stringOffset, stringLength, file.length);

            // Symbol entries need at least 24 bytes and dynamic entries 16, and the table must
            // hold a whole number of entries.
            if (entrySize < (type == 11 ? 24 : 16) || length % entrySize != 0) {
                throw new IOException("Invalid ELF entries");
            }
            for (long position = offset; position < offset + length; position += entrySize) {
                int base = (int) position;
                if (type == 11) {
                    // Keeps defined symbols (section index not 0) with global or weak binding and
                    // default or protected visibility, which are the ones another library can
                    // resolve.
                    int bind = (file[base + 4] & 255) >>> 4;
                    int visibility = file[base + 5] & 3;
                    int section = buffer.getShort(base + 6) & 65535;
                    if (section == 0 || (bind != 1 && bind != 2)
                            || visibility != 0 && visibility != 3) {
                        continue;
                    }
                    long name = Integer.toUnsignedLong(buffer.getInt(base));
                    if (name >= stringLength) {
                        throw new IOException("Invalid ELF symbol");
                    }
                    symbols.add(string(file, stringOffset + name, stringOffset + stringLength));
                } else if (buffer.getLong(base) == 1) {
                    // A dynamic entry with tag 1 (DT_NEEDED) names a required library by its
                    // offset in the string table.
                    long name = buffer.getLong(base + 8);
                    if (name < 0 || name >= stringLength) {
                        throw new IOException("Invalid ELF dependency");
                    }
                    needs.add(string(file, stringOffset + name, stringOffset + stringLength));
                }
            }
        }
        // Other needed libraries are allowed as long as both symbols and libSDL3.so are present.
        if (!symbols.contains("Direct3DCreate9")
                || !symbols.contains("dxvkAndroidSetInstanceProcAddr")
                || !needs.contains("libSDL3.so")) {
            throw new IOException("Needs Android ARM64 DXVK for this SDL3 port; Windows DLLs and ordinary Winlator packages are incompatible");
        }
        // Dependency names must be bare file names without path separators.
        for (String need : needs) {
            if (need.contains("/") || need.contains("\\")) {
                throw new IOException("Invalid DXVK dependency path");
            }
        }
    }
}
