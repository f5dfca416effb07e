/*
 * Finds save files under a game folder and reads display details from their headers. scan lists
 * ".sav" files in four subfolders, keeps the first file seen for each lowercased name, reads each
 * with read, and sorts the results newest first. read checks a JSAV header, loads a table of
 * NUL-terminated names, then scans size-and-token fields for userName, mapName and comment. The
 * helpers decode little-endian integers and NUL-padded windows-1251 text.
 */
package org.libsdl.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

final class SaveGameList
{
	/**
	 * read fills defaults first: id is the file name without ".sav", name equals id, location is
	 * "-", and savedAt is the modification time.
	 */
	static final class Entry
	{
		String id;
		String name;
		String location;
		long savedAt;
		File file;
	}

	static final Charset TEXT = Charset.forName("windows-1251");

	static List<Entry> scan(String gameFolder)
	{
		LinkedHashMap<String, Entry> values = new LinkedHashMap<>();
		// Earlier folders take priority, so an overlay save hides a save with the same name,
		// compared case-insensitively, in a later folder.
		for (String folder : new String[]{
			"overlay/Unofficial_Patch/save", "overlay/Vampire/save", "Unofficial_Patch/save", "Vampire/save"})
		{
			File[] files = new File(gameFolder, folder).listFiles();
			if (files != null)
			{
				// Sorting fixes which file wins when names in one folder differ only by case.
				Arrays.sort(files);
				for (File file : files)
				{
					if (!file.isFile())
						continue;
					String name = file.getName().toLowerCase(Locale.ROOT);
					if (name.endsWith(".sav") && !values.containsKey(name))
					{
						try
						{
							values.put(name, read(file));
						}
						catch (IOException error)
						{
							// Skip an unreadable save.
						}
					}
				}
			}
		}
		ArrayList<Entry> result = new ArrayList<>(values.values());
		// The sort is stable, so saves with equal times keep their folder and name order.
		Collections.sort(result, (first, second) -> Long.compare(second.savedAt, first.savedAt));
		return result;
	}

	static Entry read(File file) throws IOException
	{
		Entry entry = new Entry();
		entry.file = file;
		entry.savedAt = file.lastModified();
		// Drops four characters, which is safe only for names ending in ".sav", as scan checks.
		entry.id = file.getName().substring(0, file.getName().length() - 4);
		entry.name = entry.id;
		entry.location = "-";

		try (RandomAccessFile in = new RandomAccessFile(file, "r"))
		{
			byte[] base = new byte[20];
			in.readFully(base);
			if (base[0] != 'J' || base[1] != 'S' || base[2] != 'A' || base[3] != 'V')
				throw new IOException("Not JSAV");

			// Offsets 8, 12 and 16 hold the block size, token count and token table size; the caps
			// limit each buffer to 1 MiB and 65536 tokens, and all parts must fit in the file.
			long count = u32(base, 12), tokenBytes = u32(base, 16), blockBytes = u32(base, 8);
			if (count > 65536 || tokenBytes > 1 << 20 || blockBytes > 1 << 20 || tokenBytes + blockBytes + 20 > in.length())
				throw new IOException("Invalid JSAV lengths");

			byte[] tokenData = new byte[(int) tokenBytes];
			in.readFully(tokenData);
			String[] tokens = new String[(int) count];
			// The table must hold count consecutive NUL-terminated strings; any bytes after them
			// are ignored.
			for (int i = 0, offset = 0; i < tokens.length; ++i)
			{
				if (offset >= tokenData.length)
					throw new IOException("Invalid token table");
				int end = offset;
				while (end < tokenData.length && tokenData[end] != 0)
					++end;
				if (end == tokenData.length)
					throw new IOException("Unterminated token");
				tokens[i] = new String(tokenData, offset, end - offset, TEXT);
				offset = end + 1;
			}

			byte[] block = new byte[(int) blockBytes];
			in.readFully(block);
			// Each field is a 2-byte size and a 2-byte token index followed by size value bytes; a
			// tail shorter than 4 bytes is ignored.
			for (int i = 0; i + 4 <= block.length;)
			{
				int size = u16(block, i);
				int token = u16(block, i + 2);
				i += 4;
				if (size > block.length - i || token >= tokens.length)
					throw new IOException("Invalid header field");
				String field = tokens[token];
				if (field.equals("userName"))
				{
					String value = str(block, i, size);
					if (!value.isEmpty())
						entry.name = value;
				}
				if (field.equals("mapName"))
					entry.location = str(block, i, size);
				if (field.equals("comment"))
				{
					// A trailing time is stripped, e.g. "Hotel 12:05" becomes "Hotel", and values
					// starting with "maps/" leave mapName in place.
					String value = str(block, i, size).replaceFirst("\\s+\\d{1,3}:\\d{2}$", "").trim();
					if (!value.isEmpty() && !value.startsWith("maps/"))
						entry.location = value;
				}
				i += size;
			}
		}
		return entry;
	}

	static String stamp(long time)
	{
		// Hours.minutes day.month in the JVM default time zone.
		return new SimpleDateFormat("HH.mm dd.MM", Locale.ROOT).format(new Date(time));
	}

	static boolean safeId(String id)
	{
		// Accepts 1 to 80 ASCII letters, digits, underscores, spaces and hyphens; null gives
		// false.
		return id != null && id.matches("[A-Za-z0-9_ -]{1,80}");
	}

	static int u16(byte[] data, int offset)
	{
		return (data[offset] & 255) | (data[offset + 1] & 255) << 8;
	}

	static long u32(byte[] data, int offset)
	{
		// Returned as a long so the full unsigned range up to 2^32−1 stays positive.
		return (long) u16(data, offset) | (long) u16(data, offset + 2) << 16;
	}

	static String str(byte[] data, int offset, int length)
	{
		// Text stops at the first NUL inside length and is trimmed, so NUL-padded fields give just
		// their text.
		int end = offset;
		while (end < offset + length && data[end] != 0)
			++end;
		return new String(data, offset, end - offset, TEXT).trim();
	}
}
