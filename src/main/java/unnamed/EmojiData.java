/*
 * Keeps the ordered list of emojis a keyboard shows as a little-endian ByteBuffer: a six-byte
 * header (entry count, primary count, secondary count) followed by 16-bit entries, each packing a
 * 4-bit char length and a 12-bit offset into BASE_EMOJIS followed by
 * KeyboardSettings.additionalEmojis. loadTable fills the table from the emoji.dat file, else from
 * the encoded string stored under the same preference key, else by measuring the built-in emojis
 * in rebuildTable. The edit methods reorder, remove or add entries in place and set dirty.
 * persistTable then writes the raw buffer to the file, or the 6-bit printable encoding to the
 * preferences, or deletes both stores when neither dirty nor loaded is set. All state is static,
 * and the getters and edit methods read table without a null check, so it must be loaded or
 * rebuilt first.
 */
package unnamed;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.TextPaint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.BreakIterator;
import java.util.ArrayList;

/**
 * Holds emoji ordering data.
 * 
 * <pre>
 * Data structure:
 * 	short - Emoji table size
 *  short - Primary emoji count
 *  short - Secondary emoji count
 *  short List - Table. Each item points into the built-in emoji string followed by the AdditionalEmojis String.
 * 		High 4 bits are the length in chars.
 * 		Low 12 bits pointer.
 * </pre>
 * 
 */
public class EmojiData {
	/**
	 * Read in two-char steps by rebuildTable, and offsets below its length point into it. Offsets
	 * from this length upward point into KeyboardSettings.additionalEmojis, which is treated as
	 * appended right after it.
	 */
	static final String BASE_EMOJIS = "\ud83d\ude42\ud83d\ude0a\u263a\ufe0f\ud83d\ude00\ud83d\ude01\ud83d\ude09\ud83d\ude0f\ud83d\ude04\ud83d\ude06\ud83e\udd23\ud83e\udd14\ud83d\ude15\ud83d\ude2f\ud83d\ude2e\ud83d\ude27\ud83d\ude41\ud83d\ude10\u2639\ufe0f\ud83d\ude44\ud83d\ude2c\ud83d\ude1a\ud83d\ude18\ud83d\ude0d\ud83e\udd17\ud83d\ude0e\ud83d\ude20\ud83d\ude21\ud83d\ude1f\ud83d\ude26\ud83d\ude33\ud83d\ude1e\ud83d\ude29\ud83d\ude2b\ud83d\ude22\ud83d\ude2d\ud83d\ude34\ud83d\ude14\ud83d\ude0b\ud83d\ude1b\ud83d\ude1d\ud83d\udc49\ud83d\udc46\ud83d\udc4d\ud83d\udc4e\u270b\ufe0f\ud83e\udd1d\ud83d\udc4c\ud83d\udc4a\ud83e\udd1c\u270a\ufe0f\ud83d\udc4b\ud83d\udc4f\ud83d\udc8b\u2764\ufe0f\ud83d\udc95\ud83c\udf81\ud83d\udc8d\ud83d\udc8e\ud83d\udc90\ud83c\udf88\ud83d\udc68\ud83d\udc69\ud83d\udc66\ud83d\udc67\ud83d\udc71\ud83e\udd35\ud83d\udc70\ud83e\udd34\ud83d\udc78\ud83d\udc7c\ud83d\udc76\ud83e\udd30\ud83d\udc6b\ud83d\udc6d\ud83d\udc6c\ud83d\udc77\ud83d\udc6e\ud83d\udd75\ud83d\udc87\ud83e\udd26\ud83d\udc55\ud83d\udc56\ud83d\udc54\ud83d\udc5a\ud83d\udc57\ud83d\udc5f\ud83d\udc5e\ud83d\udc60\ud83d\udc62\ud83d\udc61\ud83d\udc5b\ud83d\udc5c\ud83d\udc53\ud83d\udd76\ud83c\udff7\ud83d\udce6\ud83d\udcb3\ud83d\udcb5\ud83d\udcb6\ud83d\uddbc\ud83c\udf37\ud83c\udf39\ud83c\udf3c\ud83c\udf3b\ud83c\udf38\ud83c\udf38\ud83d\udcae\ud83c\udff5\ud83c\udf3a\ud83e\udd40\ud83c\udf32\ud83c\udf33\ud83c\udf34\ud83c\udf35\ud83c\udf41\u2618\ufe0f\ud83c\udf40\ud83c\udf3f\ud83c\udf3e\ud83c\udf43\ud83c\udf4f\ud83c\udf4e\ud83c\udf50\ud83c\udf4a\ud83c\udf4b\ud83c\udf4c\ud83c\udf47\ud83c\udf53\ud83c\udf48\ud83c\udf52\ud83c\udf51\ud83c\udf4d\ud83e\udd51\ud83e\udd5d\ud83c\udf45\ud83e\udd52\ud83c\udf36\ud83e\udd54\ud83c\udf3d\ud83e\udd55\ud83c\udf49\ud83e\udd50\ud83c\udf5e\ud83e\udd56\ud83e\uddc0\ud83e\udd5a\ud83c\udf73\ud83c\udf2d\ud83c\udf54\ud83c\udf5f\ud83c\udf55\ud83c\udf2e\ud83e\udd57\ud83c\udf72\ud83c\udf5b\ud83c\udf70\ud83c\udf67\ud83c\udf68\ud83c\udf66\ud83c\udf6c\ud83c\udf61\ud83c\udf5a\ud83c\udf69\ud83c\udf6b\ud83e\udd5c\ud83c\udf30\u2615\ufe0f\ud83c\udf75\ud83e\udd5b\ud83c\udf7a\ud83c\udf7b\ud83e\udd42\ud83c\udf77\ud83c\udf79\ud83c\udf7e\ud83c\udf76\ud83e\udd43\ud83e\udd44\ud83c\udf74\ud83c\udf7d\ud83d\udc36\ud83d\udc31\ud83d\udc2d\ud83d\udc39\ud83d\udc30\ud83e\udd8a\ud83d\udc3b\ud83d\udc3c\ud83d\udc28\ud83d\udc2f\ud83e\udd81\ud83d\udc2e\ud83d\udc37\ud83d\udc0f\ud83d\udc11\ud83d\udc10\ud83e\udd8c\ud83d\udc35\ud83d\ude48\ud83d\ude49\ud83d\ude4a\ud83d\udc14\ud83d\udc27\ud83d\udc26\ud83e\udd83\ud83d\udc23\ud83e\udd86\ud83e\udd85\ud83e\udd89\ud83d\udc34\ud83d\udc22\ud83d\udc18\ud83d\udc1d\ud83e\udd82\ud83e\udd8e\ud83d\udc19\ud83e\udd80\ud83d\udc2c\ud83d\udc33\ud83d\udc20\u26bd\ufe0f\ud83c\udfc0\u26be\ufe0f\ud83c\udfd0\ud83c\udfc9\ud83c\udfbe\ud83c\udfd3\ud83c\udfb1\ud83c\udfd2\ud83c\udff9\ud83e\udd4a\ud83e\udd4b\u26f8\ufe0f\ud83c\udfbf\u26f3\ufe0f\ud83c\udfb2\ud83c\udfaf\ud83c\udfb3\ud83c\udfae\ud83c\udfb0\ud83c\udfad\ud83c\udfa8\ud83c\udfac\ud83c\udfa4\ud83c\udfa7\ud83c\udfb9\ud83e\udd41\ud83c\udfb7\ud83c\udfba\ud83c\udfb8\ud83c\udfbb\ud83c\udfbc\u231a\ufe0f\ud83d\udcf1\ud83d\udcbb\ud83d\udda5\ud83d\udda8\ud83d\uddb1\ud83d\udcbf\ud83d\udcc0\ud83d\udcf7\ud83d\udcf9\ud83d\udcfd\ud83c\udf9e\u260e\ufe0f\u23f1\ufe0f\u23f0\ufe0f\ud83d\udcfa\ud83d\udcfb\ud83d\udd0c\ud83d\udca1\ud83d\udd26\ud83d\udce1\ud83d\udd2d\ud83d\udd2c\ud83d\udd27\ud83d\udd28\ud83d\udd29\u231b\ufe0f\u23f3\ufe0f\ud83d\udcce\ud83d\udccf\ud83d\udcd0\ud83d\udd8a\u270f\ufe0f\ud83d\udd8d\ud83d\udcc1\ud83d\udcd3\ud83d\udcd5\ud83d\udcda\ud83d\uddc3\ud83d\udd0d\ud83d\udccc\u2702\ufe0f\ud83d\udd12\u2709\ufe0f\ud83d\udce5\ud83d\udce4\ud83d\udcca\ud83d\udcc8\ud83c\udf0d\ud83c\udf0f\ud83c\udf0e\u2600\ufe0f\ud83c\udf19\ud83c\udf24\ud83c\udf25\u2601\ufe0f\ud83c\udf27\u26c8\ufe0f\ud83c\udf29\ud83c\udf28\u2744\ufe0f\u2614\ufe0f\u2602\ufe0f\ud83c\udf2a\ud83d\udca5\ud83d\udd25\ud83c\udf0a\ud83c\udf08\ud83d\ude97\ud83d\ude95\ud83d\ude8c\ud83d\ude8e\ud83d\ude90\ud83c\udfce\ud83d\ude9b\ud83d\ude9c\ud83d\udef4\ud83d\udeb2\ud83d\udef5\ud83c\udfcd\ud83d\ude94\ud83d\ude98\ud83d\ude96\ud83d\udea0\ud83d\ude83\ud83d\ude84\ud83d\ude86\u2708\ufe0f\ud83d\ude81\ud83d\udef6\u26f5\ufe0f\ud83d\udef3\ud83d\ude80\u2693\ufe0f\ud83d\udea7\ud83d\udea6\ud83d\uddfa\ud83c\udfa1\ud83c\udfd6\u26f0\ufe0f\ud83c\udfd7\ud83c\udfed\ud83d\uddfb\ud83c\udfe2\ud83c\udfd9\ud83c\udfdf\ud83d\udee4\ud83d\udee3";

	/**
	 * Header plus entries. Its limit, not its capacity, marks the bytes in use, since
	 * ensureCapacity may reuse a larger buffer.
	 */
	private static ByteBuffer table;
	/**
	 * Set by every edit that succeeds and cleared once the table is rebuilt or persisted.
	 */
	private static boolean dirty;
	/**
	 * True only when the table came from storage or an encoded string. Together with dirty it
	 * decides in hasChanges whether persistTable stores the table or deletes the stored copy.
	 */
	private static boolean loaded;

	/**
	 * Counts extended grapheme clusters, merging two clusters when the first ends with U+200D. For
	 * example, clusters A (ending in U+200D) and B count as one. computeCapacity uses this count
	 * to size one entry per added emoji.
	 */
	private static int countGraphemes(String line) {
		BreakIterator iterator = BreakIterator.getCharacterInstance();
		iterator.setText(line);
		int unicodeCharCount = 0;
		for (int end = iterator.next(); end != BreakIterator.DONE; end = iterator.next()) {
			if (line.charAt(end - 1) == 0x200d) {
				unicodeCharCount--; // joined with the following cluster by a zero width joiner
			}
			unicodeCharCount++;
		}
		return unicodeCharCount;
	}

	/**
	 * Gives the same printable format that persistTable stores in the preferences and that
	 * loadTableFromString accepts, or an empty string when there is no table.
	 */
	public static String getEncodedTable() {
		if (table == null)
			return "";
		return encodeBuffer(table);
	}

	/**
	 * Encodes the table as printable chars, 6 bits per char. Runs of 2-char
	 * entries that follow each other in the emoji string are stored as a count.
	 */
	private static String encodeBuffer(ByteBuffer buffer) {
		// Byte count in use. The builder is sized at 1.5 chars per byte as an estimate only.
		int capacity = buffer.limit();
		StringBuilder value = new StringBuilder(capacity * 3 / 2);
		((Buffer) buffer).rewind();
		// The rewind puts these relative reads at the header: entry count, primary count,
		// secondary count.
		int key1 = buffer.getShort();
		int key2 = buffer.getShort();
		int key3 = buffer.getShort();
		// Each header value keeps only its low 12 bits, split into two 6-bit groups. Adding 63
		// keeps every char within '?' (63) to '~' (126).
		value.append((char) ((key1 & 63) + 63));
		value.append((char) (((key1 >> 6) & 63) + 63));
		value.append((char) ((key2 & 63) + 63));
		value.append((char) (((key2 >> 6) & 63) + 63));
		value.append((char) ((key3 & 63) + 63));
		value.append((char) (((key3 >> 6) & 63) + 63));
		int index2Count = 0;
		int lastIndex2 = 0;
		for (int i = 0; i < key1; i++) {
			int index2Value = buffer.getShort();
			int index = index2Value & 0xfff;
			int len = index2Value >>> 12;
			// An entry joins the current run when it is two chars long and starts right where the
			// previous entry's two chars ended. Runs are capped at 256 so the marker stays within
			// 12 bits.
			if (index == lastIndex2 && len == 2 && index2Count < 256) {
				index2Count++;
			} else {
				if (index2Count > 0) {
					// Run marker: count plus 3072. For example, three chained entries give 3075,
					// written as chars 66 and 111.
					index2Value = index2Count + 3072;
					value.append((char) ((index2Value & 63) + 63));
					value.append((char) (((index2Value >> 6) & 63) + 63));
					index2Count = 0;
				}
				// An entry outside a run takes three chars: the low and high 6 bits of the offset,
				// then the length.
				value.append((char) ((index & 63) + 63));
				value.append((char) (((index >> 6) & 63) + 63));
				value.append((char) (len + 63));
			}
			// Set unconditionally, so the first entry at offset 0 with length 2 already starts a
			// run.
			lastIndex2 = index + 2;
		}
		// Flushes a run that reaches the end of the table.
		if (index2Count > 0) {
			int index2Value = index2Count + 3072;
			value.append((char) ((index2Value & 63) + 63));
			value.append((char) (((index2Value >> 6) & 63) + 63));
		}
		return value.toString();
	}

	/**
	 * Decodes a table written by encodeBuffer, reusing buffer when its capacity
	 * fits. Returns null when chars is too short.
	 */
	private static ByteBuffer decodeTable(CharSequence chars, ByteBuffer buffer) {
		// Six chars are the encoded header. Input that is cut short in its entries also gives
		// null.
		if (chars.length() < 6)
			return null;
		// Each header value is rebuilt from two 6-bit groups, reversing encodeBuffer.
		int key1 = (chars.charAt(0) - 63) | ((chars.charAt(1) - 63) << 6);
		int key2 = (chars.charAt(2) - 63) | ((chars.charAt(3) - 63) << 6);
		int key3 = (chars.charAt(4) - 63) | ((chars.charAt(5) - 63) << 6);
		// Six header bytes plus two bytes per entry, so a reused buffer must match exactly.
		int capacity = 6 + (key1 << 1);
		if (buffer != null && buffer.capacity() == capacity)
			((Buffer) buffer).rewind();
		else {
			buffer = ByteBuffer.allocateDirect(capacity);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
		}
		buffer.putShort((short) key1);
		buffer.putShort((short) key2);
		buffer.putShort((short) key3);
		int lastIndex2 = 0;
		int i = 0;
		int pos = 6;
		// i counts entries written, not chars read. One two-char key may stand for many entries.
		while (i < key1) {
			if (pos + 1 >= chars.length())
				return null;
			int key = (chars.charAt(pos) - 63) | ((chars.charAt(pos + 1) - 63) << 6);
			pos += 2;
			// Values above 3072 are run counts. An explicit offset must therefore stay at or below
			// 3072, which insertEmojis keeps by its length check.
			if (key > 3072) {
				key -= 3072;
				while (key > 0) {
					// Each run entry gets length 2 (2 << 12 is 1 << 13) and an offset 2 past the
					// previous one.
					buffer.putShort((short) (lastIndex2 | (1 << 13)));
					key--;
					i++;
					lastIndex2 += 2;
				}
			} else {
				if (pos >= chars.length())
					return null;
				// The third char supplies the length in the top 4 bits.
				key |= ((chars.charAt(pos) - 63) << 12);
				buffer.putShort((short) key);
				i++;
				lastIndex2 = (key & 0xfff) + 2;
				pos += 1;
			}
		}
		return buffer;
	}

	/**
	 * Measures every built-in emoji and keeps only the ones drawn at a usable width. Added emojis
	 * are not entered, although allocateBuffer leaves room for them.
	 */
	public static void rebuildTable() {
		allocateBuffer();

		TextPaint paint = new TextPaint();
		Rect bounds = new Rect();
		paint.setTextSize(16);
		char[] chBuf = new char[2];

		// Kept as a short so the loop offset i, also a short, can be written straight into an
		// entry.
		final short baseEmojiLen = (short) BASE_EMOJIS.length();

		// Header; the emoji count is set once the table is filled.
		table.putShort((short) 0);
		// Primary and secondary counts stay 0, so a rebuilt table has a single middle section.
		table.putShort((short) 0);
		table.putShort((short) 0);

		// Emojis drawn narrower than this reference are left out.
		chBuf[0] = '\ud83d';
		chBuf[1] = '\ude42';
		paint.getTextBounds(chBuf, 0, 2, bounds);
		// 80% of the reference emoji's right edge. For example, a right edge of 20 gives a
		// threshold of 16.
		final int shortThresh = (bounds.right * 4) / 5;
		int emojiCount = 0;

		for (short i = 0; i < baseEmojiLen; i += 2) {
			int len = 1;
			chBuf[0] = BASE_EMOJIS.charAt(i);
			final char emojicode2 = BASE_EMOJIS.charAt(i + 1);
			// A second char of 0xffff marks a one-char emoji, so the entry length is 1 instead of
			// 2.
			if (emojicode2 != 0xffff) {
				len++;
				chBuf[1] = emojicode2;
			}
			paint.getTextBounds(chBuf, 0, len, bounds);
			if (bounds.width() != 0 && bounds.height() != 0 && bounds.right >= shortThresh) {
				// Entry offset is i, the position in BASE_EMOJIS, with the length in the top 4
				// bits.
				table.putShort((short) ((len << 12) | i));
				emojiCount++;
			}
		}
		// Absolute put, because the relative puts have already moved the position past the header.
		table.putShort(0, (short) emojiCount);

		dirty = false;
		// Clearing both flags makes hasChanges false, so the next persistTable deletes any stored
		// copy instead of saving the measured default.
		loaded = false;
	}

	private static void allocateBuffer() {
		// ensureCapacity doubles this count and adds 6 header bytes.
		ensureCapacity(computeCapacity());
	}

	private static void ensureCapacity(int capacity) {
		// capacity arrives as an entry count (plus 6 from computeCapacity) and leaves as bytes.
		// For example, 100 becomes 206 bytes.
		capacity = (capacity << 1) + 6;
		if (table == null || table.limit() < capacity) {
			table = ByteBuffer.allocateDirect(capacity);
			table.order(ByteOrder.LITTLE_ENDIAN);
		} else {
			((Buffer) table).rewind();
			((Buffer) table).limit(capacity);
		}
	}

	public static void loadTable(File packageFilesDir, SharedPreferences prefs) {
		boolean fileSuccess = false;
		// Both start false. Whichever store supplies the table is recorded so a rebuild happens
		// only when neither does.
		boolean prefsSuccess = fileSuccess;

		String currentEmojiVer = "3.0.1";
		// A different or missing version string discards both stored tables. Stored offsets would
		// not match a changed BASE_EMOJIS.
		if (!prefs.getString("EmojiTableVersion", "").equals(currentEmojiVer)) {
			SharedPreferences.Editor ed = prefs.edit();
			ed.putString("EmojiTableVersion", currentEmojiVer);
			deleteStoredTable(packageFilesDir, prefs);
			ed.commit();
		}

		// Reloaded before sizing the buffer, because computeCapacity counts these emojis.
		KeyboardSettings.additionalEmojis.setLength(0);
		KeyboardSettings.additionalEmojis.append(prefs.getString("AdditionalEmojis", ""));
		allocateBuffer();

		try {
			if (packageFilesDir != null && !KeyboardSettings.locked) {
				File file = new File(packageFilesDir, "emoji.dat");
				// Files shorter than the six-byte header are ignored. The channel read fills the
				// buffer only up to its limit.
				if (file.exists() && file.length() >= 6) {
					FileInputStream in = new FileInputStream(file);
					try {
						in.getChannel().read(table);
						fileSuccess = true;
					} catch (Exception e) {
						table = null;
						fileSuccess = false;
					} finally {
						in.close();
					}
				}
			}
			if (!fileSuccess) {
				// An empty or short preference string decodes to null. The current table buffer is
				// reused when its capacity equals the decoded size.
				ByteBuffer buffer = decodeTable(prefs.getString("emoji.dat", ""), table);
				if (buffer != null) {
					table = buffer;
					prefsSuccess = true;
				}
			}
			dirty = false;
			// Marks the table as stored, so persistTable writes it back even if no edit follows.
			loaded = true;
		} catch (Exception e) {
			table = null;
		}
		// rebuildTable resets loaded to false, so a rebuilt table is not saved until it is edited.
		if (table == null || !(fileSuccess || prefsSuccess))
			rebuildTable();
	}

	public static void loadTableFromString(File packageFilesDir, SharedPreferences prefs, CharSequence encodedTable) {
		// Clearing the stored copies first means the next persistTable writes this table rather
		// than an older one.
		deleteStoredTable(packageFilesDir, prefs);
		allocateBuffer();
		ByteBuffer buffer = decodeTable(encodedTable, table);
		// When decoding fails, the buffer from allocateBuffer stays in place with whatever it
		// held.
		if (buffer != null)
			table = buffer;
		dirty = false;
		loaded = true;
	}

	public static boolean isDirty() {
		return dirty;
	}

	/**
	 * Sections are the first primaryCount entries, the last secondaryCount entries and the rest
	 * between them. The removed entry's section loses one.
	 */
	public static boolean removeEmoji(int pos) {
		if (pos < 0)
			return false;
		int emojiCount = getEmojiCount();
		if (pos >= emojiCount)
			return false;
		table.putShort(0, (short) (emojiCount - 1));
		int primaryCount = getPrimaryCount();
		if (pos < primaryCount) {
			table.putShort(2, (short) (--primaryCount));
		} else {
			int secondaryCount = getSecondaryCount();
			// Uses the count from before removal. For example, count 5 and secondary 2 puts
			// positions 3 and 4 in the secondary section.
			if (pos >= emojiCount - secondaryCount) {
				table.putShort(4, (short) (--secondaryCount));
			}
		}
		final int tableEnd = 6 + (emojiCount << 1);
		// Shifts each later entry left one slot. The old last slot keeps a stale copy beyond the
		// new count.
		for (int i = 6 + (pos << 1) + 2; i < tableEnd; i += 2) {
			table.putShort(i - 2, table.getShort(i));
		}
		dirty = true;
		return true;
	}

	/**
	 * Adds as many of the given emojis as fit before offset 3072 at entry position start. Their
	 * text is appended to KeyboardSettings.additionalEmojis, and the table is rebuilt into a new
	 * buffer.
	 */
	public static boolean insertEmojis(int start, ArrayList<String> emojis) {
		if (emojis == null)
			return false;
		int emojisLen = emojis.size();
		if (emojisLen == 0)
			return false;
		int sumLength = BASE_EMOJIS.length() + KeyboardSettings.additionalEmojis.length();
		int lens = 0;
		int availLength = -1;
		for (int i = 0; i < emojisLen && availLength == -1; i++) {
			int nextLens = lens + emojis.get(i).length();
			// Stops at the first emoji whose chars would push the total past 3072. For example,
			// with 3068 chars already used and lengths 2, 2, 2, only two are taken (3070 and
			// 3072).
			if (sumLength + nextLens > 3072) {
				availLength = i;
			}
			lens = nextLens;
		}
		if (availLength == -1)
			availLength = emojisLen;
		ByteBuffer fromTable = table;
		// Clearing table forces ensureCapacity to allocate a new buffer, so fromTable can still be
		// read while copying.
		table = null;
		int newTableLen = sumLength + availLength;
		ensureCapacity(newTableLen);

		// Copy the header and the entries before the insert point.
		int bytesFromStart = (start + 3) << 1;
		int fromTablePos;
		for (fromTablePos = 0; fromTablePos < bytesFromStart; fromTablePos += 2) {
			table.putShort(fromTablePos, fromTable.getShort(fromTablePos));
		}
		final short emojiCount = table.getShort(0);
		table.putShort(0, (short) (emojiCount + availLength));
		// Inserting at or before the end of the primary section grows it, so the new entries count
		// as primary.
		if (table.getShort(2) >= start) {
			table.putShort(2, (short) (table.getShort(2) + availLength));
		}
		int toTablePos = fromTablePos;

		// Now add our new emoji; they point past the end of the current emoji strings.
		for (int i = 0; i < availLength; i++) {
			final String emoji = emojis.get(i);
			final int len = emoji.length();
			// Each new entry points at the current end of the combined emoji text, which then
			// grows by its length. This keeps offsets and text in step.
			int index2Value = (len << 12) | sumLength;
			table.putShort(toTablePos, (short) index2Value);
			sumLength += len;
			KeyboardSettings.additionalEmojis.append(emoji);
			toTablePos += 2;
		}

		// Add the rest of the entries after the inserted ones.
		final int tableCurSize = 6 + (emojiCount << 1);
		for (; fromTablePos < tableCurSize; fromTablePos += 2) {
			table.putShort(toTablePos, fromTable.getShort(fromTablePos));
			toTablePos += 2;
		}

		dirty = true;
		return true;
	}

	public static boolean containsEmoji(String emoji) {
		// Parsed as additional-contains OR (two chars AND base-contains). Any substring match
		// counts, so a partial emoji can match.
		return KeyboardSettings.additionalEmojis.indexOf(emoji) >= 0 || emoji.length() == 2
				&& BASE_EMOJIS.indexOf(emoji) >= 0;
	}

	private static int computeCapacity() {
		int capacity = BASE_EMOJIS.length();
		// Two entries' worth per grapheme. ensureCapacity doubles the total again when turning it
		// into bytes.
		capacity += countGraphemes(KeyboardSettings.additionalEmojis.toString()) << 1;
		return capacity + 6;
	}

	public static void persistTable(File packageFilesDir, SharedPreferences prefs) {
		if (table == null)
			return;
		try {
			// An unchanged rebuilt table is not stored, so the next load rebuilds it.
			if (!hasChanges()) {
				deleteStoredTable(packageFilesDir, prefs);
				return;
			}
			((Buffer) table).rewind();

			if (packageFilesDir != null && !KeyboardSettings.locked) {
				File file = new File(packageFilesDir, "emoji.dat");
				FileOutputStream fout = new FileOutputStream(file);
				try {
					fout.getChannel().write(table);
					dirty = false;
				} finally {
					fout.close();
				}
			}

			// Fall back to the preferences when no usable file exists.
			if (!KeyboardSettings.locked) {
				// Reached also when the file write was skipped. The preference copy is written
				// only when no file of at least six bytes exists.
				File file = new File(packageFilesDir, "emoji.dat");
				if (file != null && file.exists() && file.length() >= 6) {
					return;
				}
			}
			SharedPreferences.Editor pEdit = prefs.edit();
			pEdit.putString("emoji.dat", encodeBuffer(table));
			pEdit.apply();
			// Any exception leaves dirty as it was and stores nothing further.
			dirty = false;
		} catch (Exception e) {
		}
	}

	public static boolean hasChanges() {
		return dirty || loaded;
	}

	/**
	 * Moves an entry into the primary section rather than copying it. Entries between the target
	 * slot and pos shift right by one.
	 */
	public static boolean duplicateEmoji(int pos) {
		if (pos < 0)
			return false;
		int emojiCount = getEmojiCount();
		if (pos >= emojiCount)
			return false;
		ByteBuffer buf = table;
		int cur = buf.getShort(6 + (pos << 1));
		int primaryCount = getPrimaryCount();
		// An entry inside the primary section, or the first one after it, moves to the very front
		// and shifts earlier entries right. The primary count grows only for the entry right after it.
		if (pos <= primaryCount) {
			if (pos == 0)
				return false;
			for (int i = 6 + (pos << 1); i > 6; i -= 2) {
				table.putShort(i, table.getShort(i - 2));
			}
			table.putShort(6, (short) cur);
			if (pos == primaryCount) {
				table.putShort(2, (short) (++primaryCount));
			}
		} else {
			// For an entry after the primary section, it goes to the slot just past the old
			// primary end, which then grows to include it. For example, primary 2 and pos 5 shifts
			// entries 2–4 to 3–5 and puts the entry at 2, giving primary 3.
			table.putShort(2, (short) (primaryCount + 1));
			int secondaryCount = getSecondaryCount();
			// An entry taken from the secondary section leaves it, so that count shrinks.
			if (pos >= emojiCount - secondaryCount) {
				table.putShort(4, (short) (--secondaryCount));
			}
			final int tableStart = 6 + (primaryCount << 1);
			for (int i = 6 + (pos << 1); i > tableStart; i -= 2) {
				table.putShort(i, table.getShort(i - 2));
			}
			table.putShort(6 + (primaryCount << 1), (short) cur);
		}
		dirty = true;
		return true;
	}

	/**
	 * Clears the file copy and the preference copy. table becomes null only when a non-empty file
	 * existed, so callers that go on using it must allocate again, as loadTableFromString does.
	 */
	public static void deleteStoredTable(File packageFilesDir, SharedPreferences prefs) {
		try {
			File file = new File(packageFilesDir, "emoji.dat");
			if (file != null && file.exists() && file.length() != 0) {
				// Opening the stream truncates the file.
				FileOutputStream fout = new FileOutputStream(file);
				try {
					table = null;
				} finally {
					fout.close();
				}
			}
			if (prefs.contains("emoji.dat")) {
				SharedPreferences.Editor pEdit = prefs.edit();
				pEdit.remove("emoji.dat");
				pEdit.apply();
			}
		} catch (Exception e) {
		}
	}

	public static int getSecondaryCount() {
		return table.getShort(4);
	}

	public static int getEmojiCount() {
		return table.getShort(0);
	}

	/**
	 * The last entry cannot move, so pos must be below count − 1. An entry from the middle section
	 * joins the trailing secondary section.
	 */
	public static boolean moveToEnd(int pos) {
		if (pos < 0)
			return false;
		int emojiCount = getEmojiCount();
		if (pos >= emojiCount - 1)
			return false;
		ByteBuffer buf = table;
		int cur = buf.getShort(6 + (pos << 1));
		int primaryCount = getPrimaryCount();
		if (pos < primaryCount) {
			table.putShort(2, (short) (--primaryCount));
		} else {
			int secondaryCount = getSecondaryCount();
			// For example, count 6 and secondary 1 with pos 3 gives secondary 2, and entries 4 and
			// 5 shift to 3 and 4.
			if (pos < emojiCount - secondaryCount) {
				table.putShort(4, (short) (++secondaryCount));
			}
		}
		final int tableEnd = 6 + (emojiCount << 1);
		for (int i = 6 + ((pos + 1) << 1); i < tableEnd; i += 2) {
			table.putShort(i - 2, table.getShort(i));
		}
		// The moved entry takes the final slot, emojiCount − 1.
		table.putShort(6 + ((--emojiCount) << 1), (short) cur);
		dirty = true;
		return true;
	}

	public static int getBufferSize() {
		if (table == null)
			return 0;
		// Bytes in use: header plus two per entry slot, which may exceed the current entry count.
		return table.limit();
	}

	public static int getPrimaryCount() {
		return table.getShort(2);
	}

	/**
	 * Exchanges two adjacent entries and leaves the section counts untouched.
	 */
	public static boolean swapWithNext(int pos) {
		if (pos < 0)
			return false;
		if (pos >= getEmojiCount() - 1)
			return false;
		pos = 6 + (pos << 1);
		final short foreItem = table.getShort(pos);
		final short nextItem = table.getShort(pos + 2);
		table.putShort(pos, nextItem);
		table.putShort(pos + 2, foreItem);
		dirty = true;
		return true;
	}

	public static int getEntry(int pos) {
		// The short is sign-extended to int, so an entry whose length field is 8 or more comes
		// back negative. Mask before taking offset or length.
		return table.getShort(6 + (pos << 1));
	}

	/**
	 * Mirror of swapWithNext. Position 0 has no previous entry, and the section counts are
	 * unchanged.
	 */
	public static boolean swapWithPrevious(int pos) {
		if (pos <= 0)
			return false;
		if (pos >= getEmojiCount())
			return false;
		pos = 6 + (pos << 1);
		final short foreItem = table.getShort(pos);
		final short nextItem = table.getShort(pos - 2);
		table.putShort(pos, nextItem);
		table.putShort(pos - 2, foreItem);
		dirty = true;
		return true;
	}
}
