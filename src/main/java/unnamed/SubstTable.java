/*
 * Holds word substitutions in static state: a 4096-bucket hash table of chained entries for
 * lookup, and a list that gives each entry a position stored in its order field. Both structures
 * share the same entries and must be changed together; removeAt, save and sortAndRenumber keep
 * order equal to list position. Entries load from subst.dat in the app directory, or else from a
 * preferences-backed stream of that name, and saving tries the file before preferences. lookup
 * matches a typed word against the keys and carries a capital first letter over to the
 * replacement.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class SubstTable {
	public static int count = 0; /* # of entries */
	/**
	 * The bucket number packs the low five bits of the first char, the low four bits of the last
	 * char and the key length mod 8 into 12 bits; for "ab" that is 1 | 2 << 5 | 2 << 9 = 1089.
	 */
	public static KeyValue[] buckets = null; /* entries hashed on quick key */
	public static ArrayList<KeyValue> entries = null; /* entries sorted on the key */
	private static boolean dirty = false; /* require save to storage */
	/**
	 * Returned by getEntry for bad indexes, so callers never get null.
	 */
	private static final KeyValue emptyEntry = new KeyValue("", "");


	public static int getCount() {
		return count;
	}


	public static int intern(final String key) {
		final int len;
		// Keys outside 1..maxKeyLength are refused with -1.
		if (!((len = key.length()) >= 1 && len <= KeyboardSettings.maxKeyLength))
			return -1;
		int index = indexOf(key);
		if (index < 0) {
			/* Two-level hashtable. The first level is keyed on the first and last
			   letters and the key length. */
			final int hkey = (key.charAt(0) & 31) | ((key.charAt(key.length() - 1) & 15) << 5) | ((key.length() & 7) << 9);
			KeyValue neu, cur;
			// Storage is created on the first insert, including after reset has set both to null.
			if (count == 0) {
				buckets = new KeyValue[256 * 16];
				entries = new ArrayList<KeyValue>(16);
			}
			cur = buckets[hkey];
			if (cur == null) {
				buckets[hkey] = neu = new KeyValue();
			} else {
				while (cur.next != null) cur = cur.next;
				// New entries go to the chain tail and the list end; the list is not re-sorted
				// here, and order equals the new list position.
				cur.next = neu = new KeyValue();
			}
			neu.key = key;
			// Ensures later string calls on the value see an empty string rather than null.
			if (neu.value == null)
				neu.value = "";
			neu.order = count;
			entries.add(neu);
			++count;
			dirty = true;
			index = neu.order;
		}
		return index;
	}


	public static KeyValue getEntry(final int index) {
		if (count == 0 || index < 0 || index >= entries.size()) {
			return SubstTable.emptyEntry;
		}
		return entries.get(index);
	}


	public static String lookup(final CharSequence word) {
		final int len = word.length();
		if (len <= 0)
			return null;
		KeyValue iter;
		final int hash = (word.charAt(0) & 31) | ((word.charAt(len - 1) & 15) << 5) | ((len & 7) << 9);
		iter = buckets[hash];
		while (iter != null) {
			if (iter.key.length() == len) {
				int i = len;
				boolean differ = false;
				// Characters from the last down to index 1 must match exactly; index 0 is compared
				// separately, ignoring case.
				while (--i > 0)
					if (iter.key.charAt(i) != word.charAt(i)) {
						differ = true;
						break;
					}
				if (!differ) {
					final char key0 = iter.key.charAt(0),
							word0 = word.charAt(0);
					final char mapped = CommandEncoder.toLowerCase(key0);
					if (mapped == CommandEncoder.toLowerCase(word0)) {
						// The value is returned as stored unless the key starts lowercase and the
						// word starts uppercase. In that case its first char is upper-cased, so
						// key "teh" with value "the" turns "Teh" into "The".
						if (mapped != key0 || mapped == word0)
							return iter.value;
						return String.format("%c%s", CommandEncoder.toUpperCase(iter.value.charAt(0)),
								iter.value.substring(1, iter.value.length()));
					}
				}
			}
			iter = iter.next;
		}
		return null;
	}


	public static void reset() {
		count = 0;
		buckets = null;
		entries = null;
		dirty = false;
	}


	public static void removeAt(int index) {
		if (count == 0 || index < 0 || index >= entries.size())
			return;
		final KeyValue ent = entries.get(index);
		// Later entries shift down by one, so their order is lowered to stay equal to their list
		// position.
		for (int j = index + 1; j < count; ++j)
			entries.get(j).order--;
		entries.remove(index);
		// Removes the entry from its bucket chain as well.
		unlinkEntry(ent);
		--count;
		dirty = true;
	}


	public static void load(final ActionSource str) {
		reset();
		buckets = new KeyValue[256 * 16];

		try {
			LineSpan line;
			while ((line = str.read()) != null) {
				final int word = line.start + 1;
				// Each line is a length char (32 plus the key length), then the key, then the
				// value up to line.end; for a line starting with '#' (35) the key has 3
				// characters.
				final int keylen = line.text.charAt(line.start);
				final int split = word + (keylen - 32);
				boolean multiline = false;
				// '\u2016' marks a line break inside a stored value
				for (int i = split; i < line.end; ++i)
					if (line.text.charAt(i) == '\u2016') {
						multiline = true;
						break;
					}

				// Two-level hashtable. The first level is keyed on the first and last letters and the key length
				final int hkey = (line.text.charAt(word) & 31) | ((line.text.charAt(split - 1) & 15) << 5) | (((split - word) & 7) << 9);
				KeyValue neu, cur = buckets[hkey];
				if (cur == null) {
					buckets[hkey] = neu = new KeyValue();
				} else {
					while (cur.next != null) cur = cur.next;
					cur.next = neu = new KeyValue();
				}

				neu.key = line.text.subSequence(word, split).toString();
				neu.value = multiline ? line.text.subSequence(split, line.end).toString().replace('\u2016', '\n') : line.text.subSequence(split, line.end).toString();

				// entries is not filled while reading; any exception stops reading but keeps the
				// entries already linked.
				++count;
			}
		} catch (final Exception ignore) {
		} finally {
			try {
				str.close();
			} catch (final Exception ignore) {
			}
		}

		if (count == 0) reset(); else {
			entries = new ArrayList<KeyValue>(count + 32);
			// Entries are gathered bucket by bucket, then sorted so that order follows the natural
			// ordering of KeyValue.
			for (int i = 0; i < 256 * 16; ++i) {
				KeyValue iter = buckets[i];
				while (iter != null) {
					entries.add(iter);
					iter = iter.next;
				}
			}
			sortAndRenumber();
		}
		dirty = false;
	}


	public static void unlinkEntry(final KeyValue ent) {
		// Same bucket formula as intern, with the terms reordered.
		final int hash = (ent.key.length() & 7) << 9 | ((ent.key.charAt(0) & 31) | ((ent.key.charAt(ent.key.length() - 1) & 15) << 5));

		// first we need to unlink the entity
		if (buckets[hash] != ent) {
			// Only the bucket chain is changed; the caller must update the list, count and order
			// fields.
			KeyValue iter = buckets[hash];
			while (iter.next != null) {
				if (iter.next == ent) {
					iter.next = ent.next;
					break;
				}
				iter = iter.next;
			}
		} else buckets[hash] = ent.next;

		dirty = true;
	}


	public static void loadFromFile(File baseDir, SharedPreferences shpref) {
		ActionSource input = null;
		try {
			if (baseDir != null && !KeyboardSettings.ignoreFiles) {
				final File srcFile = new File(baseDir, "subst.dat");
				if (srcFile.exists())
					input = new LineReader(srcFile);
			}
			// Preferences are the fallback when the file is absent or files are ignored; any
			// failure empties the table.
			if (input == null)
				input = new PrefsActionStream(shpref, "subst.dat", false);
			load(input);
		} catch (Exception ignored) {
			reset();
		}
	}


	public static boolean isLoaded() {
		return buckets != null;
	}


	public static boolean save(final ActionSink output) {
		if (!isLoaded())
			return false;
		try {
			try {
				final StringBuilder tmp = new StringBuilder(256);
				int writeIndex = 0;
				for (int i = 0; i < count; i++) {

					final KeyValue ent = entries.get(i);
					// Entries with an empty value are dropped from the chain and later from the
					// list, so saving also purges them.
					if (ent.value.isEmpty()) {
						unlinkEntry(ent);
						continue;
					}

					tmp.setLength(0);
					tmp.append((char) (32 + ent.key.length()));
					tmp.append(ent.key);
					for (int pos = 0, n = ent.value.length(); pos < n; pos++) {
						final char data = ent.value.charAt(pos);
						// Control characters other than newline are dropped, and newline is
						// written as the marker that load turns back into '\n'.
						if (data < 32)  {
							if (data == '\n')
								tmp.append('\u2016');
						}
						else
							tmp.append(data);
					}
					output.write(tmp);
					// Survivors are compacted toward the front and renumbered, so order stays
					// equal to position.
					entries.set(writeIndex, ent);
					ent.order = writeIndex++;
				}
				count = writeIndex;
				if (entries != null)
					entries.subList(writeIndex, entries.size()).clear();
				dirty = false;
			} finally {
				output.close();
			}
		} catch (final Exception ignored) {
			return false;
		}
		return true;
	}


	public static boolean setTarget(KeyValue entry, String value) {
		boolean modified = false;
		if (entry != null)
			if (entry.value == null || !entry.value.equals(value)) {
				entry.value = value;
				dirty = modified = true;
			}
		return modified;
	}


	public static boolean saveToFile(File baseDir, SharedPreferences pref) {
		try {
			if (baseDir != null && !KeyboardSettings.ignoreFiles) {
				File file = new File(baseDir, "subst.dat");
				// A failed or skipped file save falls through to storing in preferences.
				if (save(new LineWriter(file))) return true;
			}
			if (!save(new PrefsActionStream(pref, "subst.dat", true)))
				return false;
		} catch (Exception e) {
			return false;
		}
		return true;
	}


	public static int indexOf(final String str) {
		int preflen, key;
		KeyValue iter;
		if ((preflen = str.length()) < 1 || preflen > KeyboardSettings.maxKeyLength || count == 0) return -1;
		key = (str.charAt(0) & 31) | ((str.charAt(preflen - 1) & 15) << 5) | ((preflen & 7) << 9);
		for (iter = buckets[key]; iter != null; iter = iter.next)
			if (iter.key.equals(str)) return iter.order;
		return -1;
	}


	public static void sortAndRenumber() {
		if (count != 0) {
			// Sorts by KeyValue's natural ordering, then rewrites order as 0..count-1.
			Collections.sort(entries);
			for (int i = 0, orderctr = 0; i < count; ++i)
				entries.get(i).order = orderctr++;
		}
	}


	public static boolean isDirty() {
		return dirty;
	}
}
