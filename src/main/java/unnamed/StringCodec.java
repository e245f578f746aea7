/*
 * Packs a string as six letters holding its UTF-16 byte length followed by Base64 of raw deflate
 * data, and unpacks that format. compress turns each char into two little-endian bytes, deflates
 * them and prefixes the length. decompress parses and checks the prefix, decodes the Base64,
 * inflates exactly that many bytes and rebuilds the chars. Malformed input yields an empty string.
 */
package unnamed;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

public class StringCodec {
	private static String encodeLength(int length) {
		final StringBuilder tmp = new StringBuilder(6);
		tmp.setLength(6);
		// Each character holds four bits as 'A'..'P', low nibble first; a length of 20 gives
		// "EBAAAA", and six digits cover 24 bits.
		for (int i = 0; i < 6; ++i, length >>>= 4)
			tmp.setCharAt(i, (char)((length & 15) + 'A'));
		return tmp.toString();
	}


	public static String compress(String src) {
		final byte[] z = deflateString(src);
		return String.format("%s%s", encodeLength(src.length() * 2), Base64.encodeToString(z, Base64.DEFAULT));
	}


	public static String decompressString(byte[] data, int output_len) {
		try {
			int len = output_len / 2;
			StringBuilder result = new StringBuilder(len);
			result.setLength(len);
			byte[] tmp = inflate(data, output_len);
			// If inflate returned null, indexing tmp throws, and the catch turns that into an
			// empty string.
			for (int i = 0, p = 0; i < len; ++i, p += 2)
				result.setCharAt(i, (char)((tmp[p] & 0xff) | ((tmp[p + 1] & 0xff) << 8)));
			return result.toString();
		} catch (Exception ignored) {
		}
		return "";
	}


	public static byte[] deflateString(String src) {
		final int size = src.length();
		final byte[] tmp = new byte[size * 2];
		for (int pos = 0, i = 0; i < size; ++i) {
			char chr = src.charAt(i);
			tmp[pos++] = (byte)(chr & 0xff);
			tmp[pos++] = (byte)(chr >>> 8);
		}
		return deflate(tmp);
	}


	public static byte[] deflate(byte[] rawData) {
		// nowrap true writes raw deflate with no zlib header or checksum, matching the Inflater in
		// inflate.
		Deflater compressor = new Deflater(/* Deflater.BEST_COMPRESSION */ 9, true);
		compressor.setInput(rawData);
		compressor.finish();

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		while (!compressor.finished()) {
			int count = compressor.deflate(buf);
			bos.write(buf, 0, count);
		}
		compressor.end();
		return bos.toByteArray();
	}


	public static byte[] inflate(byte[] compressedData, int out_len) {
		Inflater decompresser = new Inflater(true);
		decompresser.setInput(compressedData, 0, compressedData.length);
		byte[] result = new byte[out_len];
		try {
			// Any byte count other than out_len counts as failure.
			if (decompresser.inflate(result) != out_len) return null;
		} catch (Exception ignored) {
			return null;
		}
		decompresser.end();
		return result;
	}


	public static String decompress(final String data) {
		if (data.length() < 6) return "";
		// the first six characters ('A'..'P') hold the byte length, low nibble first
		int len = 0;
		for (int i = 0, shift = 0; i < 6; ++i, shift += 4) {
			final int chr = data.charAt(i);
			if (chr < 'A' || chr > 'P')
				return "";
			len |= (chr - 'A') << shift;
		}
		// Odd byte lengths, zero and lengths over 4194304 are rejected, so an empty source string
		// compresses to a form that decompresses to "".
		return (((len & 1) == 1) || len == 0 || len > 4194304) ? "" : decompressString(Base64.decode(data.substring(6), Base64.DEFAULT), len);
	}
}
