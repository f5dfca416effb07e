/*
 * Converts a WAV byte array into a plain 16-bit PCM WAV, and reads one named entry out of an
 * archive file. toPcmWav walks the RIFF chunks to collect the "fmt " fields and the location of
 * the data chunk. It then copies data that is already 16-bit PCM unchanged, or decodes MS ADPCM
 * blocks into interleaved samples. Both routes finish in wav, which builds a fresh 44-byte header.
 * vpkFile is separate: it finds a directory through a trailer at the end of the file and returns
 * the bytes of the first entry whose name matches.
 */
package org.libsdl.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

final class MsAdpcm
{
	/**
	 * Adaptation factors indexed by the raw 4-bit nibble (0–15); after each sample the step is
	 * multiplied by the factor and divided by 256, so nibble 8 triples it (768/256) and nibble 0
	 * shrinks it to 230/256.
	 */
	private static final int[] ADAPT = {
		230, 230, 230, 230, 307, 409, 512, 614,
		768, 614, 512, 409, 307, 230, 230, 230
	};

	private MsAdpcm()
	{
	}

	/**
	 * Returns null when the input is not RIFF/WAVE, has no data chunk, has other than one or two
	 * channels, or is neither 16-bit PCM nor format 2.
	 */
	static byte[] toPcmWav(byte[] source)
	{
		ByteBuffer in = ByteBuffer.wrap(source).order(ByteOrder.LITTLE_ENDIAN);
		// "RIFF" ... "WAVE"
		if (source.length < 12 || in.getInt(0) != 0x46464952 || in.getInt(8) != 0x45564157)
			return null;

		int format = -1, channels = 0, rate = 0, bits = 0, block = 0, per = 0, data = -1, dataSize = 0;
		int[] coeff1 = null, coeff2 = null;
		// Each chunk is a 4-byte id plus a 4-byte little-endian size; an odd-sized body is
		// followed by a pad byte, hence the (size & 1) in the step, and a later fmt or data chunk
		// overwrites earlier values.
		for (int at = 12; at + 8 <= source.length; )
		{
			int id = in.getInt(at), size = in.getInt(at + 4);
			if (size < 0)
				return null;
			int body = at + 8;
			// "fmt " chunk
			if (id == 0x20746d66 && size >= 16)
			{
				format = u16(in, body);
				channels = u16(in, body + 2);
				rate = in.getInt(body + 4);
				block = u16(in, body + 12);
				bits = u16(in, body + 14);
				// For format 2, bytes 18–19 give samples per block and 20–21 the number of
				// coefficient pairs, each pair being two signed 16-bit values.
				if (format == 2 && size >= 22)
				{
					per = u16(in, body + 18);
					int coeffs = u16(in, body + 20);
					if (coeffs <= 0 || size < 22 + coeffs * 4)
						return null;
					coeff1 = new int[coeffs];
					coeff2 = new int[coeffs];
					for (int i = 0; i < coeffs; ++i)
					{
						coeff1[i] = in.getShort(body + 22 + i * 4);
						coeff2[i] = in.getShort(body + 24 + i * 4);
					}
				}
			}
			// "data" chunk
			else if (id == 0x61746164)
			{
				data = body;
				// A declared size that runs past the buffer is cut to the bytes actually present.
				dataSize = Math.min(size, source.length - body);
			}
			at = body + size + (size & 1);
		}
		if (data < 0 || channels < 1 || channels > 2 || rate <= 0)
			return null;
		if (format == 1 && bits == 16)
		{
			byte[] out = new byte[dataSize];
			System.arraycopy(source, data, out, 0, dataSize);
			return wav(out, channels, rate);
		}
		// Every ADPCM block starts with 7 header bytes per channel (predictor index, delta, two
		// samples), and per must cover at least those two header samples.
		if (format != 2 || coeff1 == null || block < channels * 7 || per < 2)
			return null;

		// Ceiling division keeps a trailing partial block, e.g. 1000 data bytes with 256-byte
		// blocks give 4 frames.
		int frames = (dataSize + block - 1) / block;
		short[] pcm = new short[frames * per * channels];
		int out = 0;
		for (int at = data, f = 0; f < frames; ++f, at += block)
		{
			int len = Math.min(block, data + dataSize - at);
			if (len < channels * 7)
				break;
			int p = at, i;
			// Decoder state is rebuilt from each block header, so nothing carries across blocks.
			int[] pred1 = new int[channels], pred2 = new int[channels], delta = new int[channels], sample1 = new int[channels], sample2 = new int[channels];
			for (i = 0; i < channels; ++i, ++p)
			{
				// An out-of-range predictor index falls back to the last coefficient pair.
				int c = Math.min(source[p] & 255, coeff1.length - 1);
				pred1[i] = coeff1[c];
				pred2[i] = coeff2[c];
			}
			for (i = 0; i < channels; ++i, p += 2)
				delta[i] = in.getShort(p);
			for (i = 0; i < channels; ++i, p += 2)
				sample1[i] = in.getShort(p);
			for (i = 0; i < channels; ++i, p += 2)
				sample2[i] = in.getShort(p);
			// The header samples are emitted oldest first, sample2 before sample1, interleaved
			// across channels.
			for (i = 0; i < channels; ++i)
				pcm[out++] = (short) sample2[i];
			for (i = 0; i < channels; ++i)
				pcm[out++] = (short) sample1[i];

			// Bounded by both per and the bytes left; e.g. a stereo block truncated to 40 bytes
			// has 26 bytes after its 14-byte header, so 52 nibbles.
			int count = Math.min((per - 2) * channels, (at + len - p) * 2);
			for (int n = 0; n < count; ++n)
			{
				int ch = n % channels;
				// High nibble first; in stereo the nibbles alternate channels, so one byte carries
				// left then right.
				int byte_ = source[p + n / 2] & 255, nibble = (n & 1) == 0 ? byte_ >> 4 : byte_ & 15;
				int signed = nibble >= 8 ? nibble - 16 : nibble;
				// 8.8 fixed-point weighted sum of the last two samples plus nibble times step;
				// e.g. s1=100, s2=80, coefficients 256 and 0, nibble 3, delta 20 gives 100+60=160.
				int sample = ((sample1[ch] * pred1[ch] + sample2[ch] * pred2[ch]) >> 8) + signed * delta[ch];
				sample = Math.max(-32768, Math.min(32767, sample));
				sample2[ch] = sample1[ch];
				sample1[ch] = sample;
				// The adapted step never falls below 16.
				delta[ch] = Math.max(16, ADAPT[nibble] * delta[ch] >> 8);
				pcm[out++] = (short) sample;
			}
		}
		// Only the samples actually written are serialized, which can be fewer than pcm holds when
		// blocks are short.
		byte[] bytes = new byte[out * 2];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(pcm, 0, out);
		return wav(bytes, channels, rate);
	}

	/**
	 * The last 9 bytes give the entry count and the directory offset, and the directory runs up to
	 * that trailer. Each entry is a name length, the name, a 4-byte offset and a 4-byte length,
	 * and names match ignoring case and trailing NULs, with backslashes read as slashes.
	 */
	static byte[] vpkFile(File file, String path) throws IOException
	{
		try (RandomAccessFile r = new RandomAccessFile(file, "r"))
		{
			long size = r.length();
			if (size < 9)
				return null;
			byte[] trailer = new byte[9];
			r.seek(size - 9);
			r.readFully(trailer);
			ByteBuffer trailerBuffer = ByteBuffer.wrap(trailer).order(ByteOrder.LITTLE_ENDIAN);
			int files = trailerBuffer.getInt();
			long tree = trailerBuffer.getInt() & 0xffffffffL;
			if (files <= 0 || tree >= size - 9)
				return null;
			byte[] treeData = new byte[(int) (size - 9 - tree)];
			r.seek(tree);
			r.readFully(treeData);
			ByteBuffer dir = ByteBuffer.wrap(treeData).order(ByteOrder.LITTLE_ENDIAN);
			for (int i = 0; i < files && dir.remaining() >= 4; ++i)
			{
				int length = dir.getInt();
				// The name plus its offset and length fields must fit in what remains of the
				// directory.
				if (length < 0 || length > dir.remaining() - 8)
					return null;
				byte[] name = new byte[length];
				dir.get(name);
				long at = dir.getInt() & 0xffffffffL;
				int len = dir.getInt();
				int n = length;
				while (n > 0 && name[n - 1] == 0)
					--n;
				if (!new String(name, 0, n, "ISO-8859-1").replace('\\', '/').equalsIgnoreCase(path) || len <= 0 || at + len > size)
					continue;
				byte[] out = new byte[len];
				r.seek(at);
				r.readFully(out);
				return out;
			}
			return null;
		}
	}

	private static int u16(ByteBuffer b, int at)
	{
		return b.getShort(at) & 0xffff;
	}

	/**
	 * RIFF size is 36 plus the data length, and byte rate and block align assume 16-bit samples.
	 */
	private static byte[] wav(byte[] pcm, int channels, int rate)
	{
		ByteBuffer b = ByteBuffer.allocate(44 + pcm.length).order(ByteOrder.LITTLE_ENDIAN);
		b.putInt(0x46464952).putInt(36 + pcm.length).putInt(0x45564157)
			.putInt(0x20746d66).putInt(16).putShort((short) 1).putShort((short) channels)
			.putInt(rate).putInt(rate * channels * 2).putShort((short) (channels * 2)).putShort((short) 16)
			.putInt(0x61746164).putInt(pcm.length).put(pcm);
		return b.array();
	}
}
