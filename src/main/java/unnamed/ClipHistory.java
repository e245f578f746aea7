/*
 * Keeps the clipboard history in memory as static state, oldest first, plus one optional pinned
 * clip that callers see at position zero. getClip and removeClip number entries newest first.
 * Changes that affect storage set a shared dirty flag, and writeAll clears it. Clips are stored in
 * clips.dat one per line, each character masked by a cycling 16-entry key; encode and decode apply
 * the same position-based mask, so each undoes the other. load wipes the file first when the
 * format tag kept in preferences differs.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class ClipHistory {
	private static ArrayList<String> history = new ArrayList<String>();
	private static CharSequence pinned = null;
	private static boolean dirty = false;
	/**
	 * Indexed with i & 15, so the mask repeats every 16 characters of a clip.
	 */
	private static char[] key = {3, 17, 9, 28, 5, 22, 12, 30, 1, 19, 7, 25, 14, 10, 27, 6};


	public static int size() {
		// The pinned clip takes one extra slot ahead of the history.
		return (pinned == null) ? history.size() : history.size() + 1;
	}


	/** Add a clip to the list of clipboard items.
	 *  If the item is already in the clipboard storage,
	 *  move it to the end (newest) position.
	 *
	 *  @return the former list index of an existing item, or -1 otherwise.
	 */
	public static int addClip(final String neu) {
		// Empty clips are ignored and leave both the list and the dirty flag untouched.
		if (neu.isEmpty())
			return -1;
		// toppos starts at the list size and later counts down while the oldest entries are
		// removed, until fewer than clipboardHistorySize remain; with a limit of 3 and 3 stored,
		// one is dropped before the append.
		int toppos = history.size();
		for (int i = 0; i < toppos; ++i) {
			final String it = history.get(i);
			if (it.length() == neu.length() && it.equals(neu)) {
				history.remove(i);
				history.add(it);
				// A duplicate moves to the newest end without setting dirty; the returned position
				// counts from the oldest entry and is shifted by one when a pin is present.
				return (pinned != null) ? i + 1 : i;
			}
		}

		// the item is new, so trim the list and append it
		for (; toppos >= KeyboardSettings.clipboardHistorySize; --toppos)
			history.remove(0);
		history.add(neu);
		dirty = true;
		return -1;
	}


	public static CharSequence getPinned() {
		return pinned;
	}


	public static CharSequence getClip(int index) {
		final int n = history.size();
		if (pinned != null) {
			if (index == 0) return pinned;
			// With a pin, index 1 is the newest history entry: for 3 stored clips it maps to
			// history.get(2).
			if (index <= n) return history.get(n - index); }
		else
			if (index < n) return history.get(n - index - 1);
		// Indexes outside the visible range yield an empty string rather than throwing.
		return "";
	}


	public static void unpin() {
		if (pinned != null) {
			pinned = null;
			dirty = true;
		}
	}


	public static void removeClip(final int index) {
		final int n = history.size();
		if (pinned != null) {
			// Uses the same newest-first numbering as getClip; out-of-range indexes return before
			// dirty is set.
			if (index == 0)
				pinned = null;
			else
				if (index > n)
					return;
				else
					history.remove(n - index);
		} else
			if (index < n)
				history.remove(n - index - 1);
			else
				return;


		dirty = true;
	}


	public static void clearStorage(File baseDir) {
		try {
			File file = new File(baseDir, "clips.dat");
			// File.length is 0 for a missing file too, so in either case nothing is truncated and
			// memory is not cleared.
			if (file.length() == 0) return;
			// Opening the stream without append truncates clips.dat to zero bytes; memory is then
			// cleared.
			FileOutputStream os = new FileOutputStream(file);
			try {
				clear();
			} finally {
				os.close();
			}
		} catch (Exception ignored) {}
	}


	public static void load(File baseDir, SharedPreferences pref) {
		try {
			// A missing or different format tag wipes the stored clips before reading, so older
			// files are not decoded with this scheme.
			if (!pref.getString("ClipboardHistoryVersion", "").equals("2.5.1")) {
				SharedPreferences.Editor edi = pref.edit();
				edi.putString("ClipboardHistoryVersion", "2.5.1");
				clearStorage(baseDir);
				edi.commit();
			}

			StringBuilder tmp = new StringBuilder(256);
			ActionSource str;
			File file = new File(baseDir, "clips.dat");
			if (file.exists())
				str = new LineReader(file);
			else
				str = null;

			// Only the history is replaced; the pinned clip and the dirty flag keep their values.
			history.clear();
			if (str != null) try {
				LineSpan line;
				while ((line = str.read()) != null) {
					// Blank lines are skipped; any exception ends loading and keeps whatever was
					// already read.
					if (line.text.length() == 0) continue;
					decode(line.text, tmp);
					history.add(tmp.toString());
				}
			} finally { str.close(); }
		} catch (Exception ignored) {
		}
	}


	private static void decode(CharSequence src, StringBuilder dst) {
		final int len = src.length();
		dst.setLength(len);
		for (int i = 0; i < len; ++i) {
			final int base = key[i & 15];
			int chr = src.charAt(i);
			// With a key value of 3, encoding 'A' (65) gives ((65 - 32) ^ 3) + 32 = 66, and
			// decoding 66 gives back 65.
			final int mixed = base ^ (chr - 32);
			// The two fixed characters that encode writes map back to CR and LF.
			switch (chr) {
			case 8204:
				chr = '\r';
				break;
			case 8205:
				chr = '\n';
				break;
			default:
				// Control characters become U+FFFD, and characters from 65024 up pass through
				// unmasked; XOR touches only the low five bits, so masked results stay inside
				// 32..65023.
				if (chr < 32)
					chr = 0xFFFD;
				else if (chr < 65024)
					chr = mixed + 32;
			}
			dst.setCharAt(i, (char)chr);
		}
	}


	private static void encode(String src, StringBuilder dst) {
		final int len = src.length();
		dst.setLength(len);
		for (int i = 0; i < len; ++i) {
			final int base = key[i & 15];
			int chr = src.charAt(i);
			final int mixed = base ^ (chr - 32);
			switch (chr) {
			// CR and LF are replaced so that each clip fits on one stored line.
			case 13:
				chr = 8204;
				break;
			case 10:
				chr = 8205;
				break;
			default:
				if (chr < 32)
					chr = 0xFFFD;
				else if (chr < 65024)
					chr = mixed + 32;
			}
			dst.setCharAt(i, (char)chr);
		}
	}


	public static boolean isDirty() {
		return dirty;
	}


	private static boolean writeAll(ActionSink sink) {
		try {
			try {
				StringBuilder tmp = new StringBuilder(256);
				for (String clip : history) {
					// Empty clips are skipped so that no blank line is written.
					if (clip.isEmpty()) continue;
					encode(clip, tmp);
					sink.write(tmp);
				}
				// dirty is cleared only after every clip was written; a failed write leaves it set
				// and returns false, and the sink is closed either way.
				dirty = false;
			} finally {
				sink.close();
			}
		} catch (Exception ignored) {
			return false;
		}
		return true;
	}


	public static boolean saveToFile(File baseDir, SharedPreferences pref) {
		// Nothing is written when file access is disabled or there is no directory.
		if (!KeyboardSettings.ignoreFiles && baseDir != null)
			try {
				File file = new File(baseDir, "clips.dat");
				if (writeAll(new LineWriter(file)))
					return true;
			} catch (Exception ignored) {
			}
		return false;
	}


	public static boolean setPinned(CharSequence pin) {
		// Returns true only on an actual change, which is also the only case that sets dirty.
		if (pinned == null ? pin != null : !pinned.equals(pin)) {
			pinned = pin;
			dirty = true;
			return true;
		}
		return false;
	}


	public static void trim() {
		int count = history.size();
		// With 5 clips and a limit of 3, diff is 2: entries 2..4 move to 0..2 and the last two
		// slots are removed. The newest three are kept and dirty is not touched.
		int diff = count - KeyboardSettings.clipboardHistorySize;
		if (diff <= 0)
			return;
		for (int i = diff; i < count; ++i)
			history.set(i - diff, history.get(i));
		for (; diff > 0; --diff)
			history.remove(history.size() - 1);
	}


	public static void clear() {
		// Resets dirty along with the pin and the history.
		pinned = null;
		history.clear();
		dirty = false;
	}
}
