/*
 * Keeps a static in-memory word dictionary in 1024 buckets chosen from each word's first two
 * characters, and stores every word in a string pool whose slot index identifies it. Callers pass
 * refs of the form 0x080000 minus the slot index: addWord returns one, getWord and getScore
 * resolve one, and findRange with copyOffsets or getPosition turns a key prefix into refs within a
 * bucket. Each bucket keeps parallel word and pool-index lists plus a values list ordering them by
 * compareToKey, which the lookups binary-search. findRange, getScore and copyOffsets need a loaded
 * dictionary, while addWord with create sets one up itself. load and save use a line format with
 * optional three-letter indexes and shared-prefix markers, and compact renumbers slots when the
 * pool nears its 16-bit limit.
 */
package unnamed;

import android.content.SharedPreferences;

import com.evbevel.rck.RuContextKeyboard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class WordDictionary
{
	/**
	 * Number of live words; load sets it, addWord and remove adjust it, compact resets it to the
	 * renumbered count, and listEntries sizes its result by it.
	 */
	private static int wordCount;
	/**
	 * Pool indexed by word slot; init puts null in slot 0 so no word gets index 0, and removed
	 * words leave null slots until compact.
	 */
	private static StringPool dictionary;
	/**
	 * 1024 buckets indexed by encodeKey, or by the canonicalChar pair in load and remove; null
	 * until init and after clear.
	 */
	private static WordList[] buckets;
	/**
	 * Set by addWord, remove and compact; cleared by init, clear, load and a successful save.
	 */
	private static boolean dirty;
	// Prefix markers: the marker at index n means "repeat the first n chars of the previous word"
	private static final char[] escapeChars = new char[]{0, '!', '#', '$', '%', '^', '*', '(', ')', '`', '~', '[', ']', '{', '}', '\\', '|'};

	/**
	 * Counts pool slots, including the reserved slot 0 and slots emptied by remove, so it can
	 * exceed wordCount.
	 */
	public static int getCount()
	{
		return (dictionary != null ? dictionary.size : 0);
	}

	public static int getScore(int key)
	{
		// Turns the ref back into a pool slot, then packs the charToIndex codes of the word's
		// first two characters, the first in the low byte; an empty slot gives 0.
		int index = 0x080000 - key;
		String str = dictionary.strings[index];
		if(str != null)
			index = ((int)CommandEncoder.charToIndex[str.charAt(0)] & 0xFF) | (((int)CommandEncoder.charToIndex[str.charAt(1)] & 0xFF) << 8);
		else
			index = 0;
		return index;
	}

	/**
	 * Scans text line by line and tries each word of up to 48 characters whose first and last
	 * characters are upper-case letters; addWord itself rejects words under 2 characters. Any
	 * exception ends the scan, and the count so far is returned.
	 */
	public static int countWords(CharSequence input)
	{
		short[] keys = new short[48];
		int n = 0;
		TextLineReader lineReader = new TextLineReader(input, 0, input.length());
		try
		{
			while(true)
			{
				LineSpan ls = lineReader.read();
				if(ls == null)
					break;
				if(ls.start != ls.end)
				{
					char c;
					short s;
					int p1 = ls.start;
					while(true)
					{
						int p0 = TextUtil.skipSpaces(ls.text, p1, ls.end);
						p1 = TextUtil.findWordEnd(ls.text, p0, ls.end);
						int len = p1 - p0;
						if((len <= 0) || (len > 48) || (!TextUtil.isUpperLetter(ls.text.charAt(p0))) || (!TextUtil.isUpperLetter(ls.text.charAt(p1 - 1))))
						{
							// A zero-length word means the line is used up; other rejected words
							// are skipped, and scanning resumes at p1.
							if(len == 0)
								break;
						}
						else
						{
							int w = p0;
							for(int i = 0; i < len; i++)
							{
								c = ls.text.charAt(w);
								w++;
								// keys holds one tertiary key per character, the form compareToKey
								// and encodeKey expect.
								s = TextUtil.tertiaryKeys[(int)CommandEncoder.charToIndex[c] & 0xFF];
								keys[i] = s;
							}
							// The first call only looks the word up, so a word that already exists
							// is not counted; reaching 500 ends the word loop for this line.
							if((addWord(keys, ls.text.subSequence(p0, p1), false) == 0) && (addWord(keys, ls.text.subSequence(p0, p1), true) != 0) && (++n >= 500))
								break;
						}
					}
				}
			}
		}
		catch(Exception e)
		{
		}
		return n;
	}

	/**
	 * Compares a word's tertiary keys with inputKey from inputKeyOffset on. It returns 0 when they
	 * are equal or nothing is left to compare, -1 or 1 when a character key is lower or higher, -1
	 * when the word is a shorter prefix of the key, 2 when the key is a prefix of a longer word,
	 * and -2 when the word ends at or before the offset. For example, CAT against the key of CA
	 * gives 2, and against CATS gives -1. findRange tells odd results from even ones with & 1.
	 */
	private static int compareToKey(CharSequence dictWord, short[] inputKey, int inputKeyLen, int inputKeyOffset)
	{
		int result;
		if(inputKeyLen == inputKeyOffset)
			result = 0;
		else
		{
			int dictWordLen = dictWord.length();
			if(dictWordLen <= inputKeyOffset)
				result = -2;
			else
			{
				char c;
				int i;
				// Only positions within both lengths are compared; the length tie-break comes
				// after.
				int j = Math.min(dictWordLen, inputKeyLen);
				for(i = inputKeyOffset; i < j; i++)
				{
					c = dictWord.charAt(i);
					int key1 = inputKey[i];
					int key2 = (int)TextUtil.tertiaryKeys[(int)CommandEncoder.charToIndex[c] & 0xFF];
					if(key2 < key1)
						return -1;
					if(key2 > key1)
						return 1;
				}
				if(dictWordLen < inputKeyLen)
					result = -1;
				else
				{
					if(dictWordLen > inputKeyLen)
						result = 2;
					else
						result = 0;
				}
			}
		}
		return result;
	}

	// Returns a packed range: start in the low bits, end in bits 16 and up
	public static int getBucketSize(short key)
	{
		WordList wordList = buckets[key];
		// Start is 0 and end is the word count, so 12 words give 12 << 16 = 0xC0000, and a missing
		// bucket gives the empty range 0.
		return wordList == null ? 0 : wordList.words.size() << 16;
	}
	
	/**
	 * values[i] gives the entry's slot in the parallel keys and words lists, keys gives its pool
	 * index, and the result is the ref for that index.
	 */
	public static int getPosition(short key, int i)
	{
		WordList wordList = buckets[key];
		int r = wordList.values.values[i];
		r = wordList.keys.values[r];
		r = 0x080000 - r;
		return r;
	}
		
	/**
	 * Writes refs for up to m entries from the start of the packed range into r, in key order, and
	 * returns how many it wrote; r needs room for m entries, and a missing bucket writes none.
	 */
	public static int copyOffsets(short key, int range, int[] r, int m)
	{
		int offset = 0;
		WordList wordList = buckets[key];
		if(wordList != null)
		{
			short[] values = wordList.values.values;
			short[] keys = wordList.keys.values;
			// Masking with 0x7FFF drops the exact-match sign bit that findRange may set.
			int i = range & 0x7FFF;
			int j = Math.min(i + m,(range >>> 16) & 0x7FFF);
			for(; i < j; i++)
			{
				r[offset] = 0x080000 - keys[values[i]];
				offset++;
			}
		}
		return offset;
	}
	
	// Narrows a packed range to the words matching the key; an exact match sets the sign bit
	public static int findRange(short fkey, int range, short[] w, int len, int offset)
	{
		int skey;
		int start = range;
		int end = range;
		// Both bounds are 15-bit values, so a sign bit set by an earlier call does not reach them.
		start = start & 0x7FFF;
		end = (end >>> 16) & 0x7FFF;
		if(end - start <= 0)
			return 0;
		WordList wordList = buckets[fkey];
			short[] values = wordList.values.values;
			ArrayList<String> words = wordList.words;
		int hi = end;
		// Lower-bound search: moves start past entries that compare below the key and stops early
		// on an exact match.
		do {
			if (start >= hi) {
				skey = 0;
				break;
			}
			int mid = (start + hi) >>> 1;
			int r = compareToKey(words.get(values[mid]), w, len, offset);
			if (r < 0) {
				start = mid + 1;
			} else if (r > 0) {
				hi = mid;
			} else {
				skey = Integer.MIN_VALUE;
				break;
			}
		} while (true);

		// Without an exact match, start now points at the first entry above the key; if that entry
		// differs by a character (odd result) rather than extending the key (result 2), nothing
		// matches and the range empties.
		if (start < end) {
			if ((skey == 0) && ((compareToKey(words.get(values[start]), w, len, offset) & 1) != 0)) {
				start = end;
			}
		}

		// Upper-bound search: end becomes the first entry whose characters compare higher, so
		// every word that extends the key stays inside.
		int mid = start;
		while (mid < end) {
			int i = (mid + end) >>> 1;
			int r = compareToKey(words.get(values[i]) , w, len, offset);
			if (r == 1) {
				end = i;
			} else {
				mid = i + 1;
			}
		}
		// For example, start 3, end 10 and an exact match give 0x80000000 | 3 | (10 << 16).
		return start == end ? 0 : skey | start | (end << 16);
	}
		
	/**
	 * Looks a word up by its tertiary keys and, when create is set, adds it if it is missing;
	 * returns the word's ref, or 0 when it is absent, rejected or not created. Matching goes by
	 * keys, so a word whose characters map to the same keys as a stored word gets that stored
	 * word's ref.
	 */
	public static int addWord(short[] keys, CharSequence w,
			boolean create) {
		int length = w.length();

		if ((length < 2) || (length > 64)) {
			return 0;
		}
		if (buckets == null) {
			if (create) {
				init(256);
			} else {
				return 0;
			}
		}

		int ex;
		short fkey = encodeKey(keys, length);
		WordList wordList = buckets[fkey];
		if (wordList == null) {
			if (create) {
				buckets[fkey] = wordList = new WordList();
			} else {
				return 0;
			}
		}
		// The search starts over the bucket's whole range.
		int range = getBucketSize(fkey);
		ex = range & 0x7FFF;
		int hi = range >>> 16;
		range = 0;
		// The word's place in values, which stay in key order for findRange; the sign bit marks
		// an exact match.
		while (ex < hi) {
			int mid = (ex + hi) >>> 1;
			int r = compareToKey(wordList.words.get(wordList.values.values[mid]), keys, length, 0);
			if (r == 0) {
				ex = mid;
				range = Integer.MIN_VALUE;
				break;
			}
			if (r < 0) {
				ex = mid + 1;
			} else {
				hi = mid;
			}
		}

		if ((range & 0x80000000) == 0)
		{
			if (create) {
				int j = dictionary.size;
				String ws;
				// Near the pool's limit the pool is compacted instead, and this word is not added
				// on this call.
				if (j >= 0x7FFD) {
					compact();
					return 0;
				} else {
					int size = wordList.words.size();
					if (size > 0x8000) {
						return 0;
					}
					ws = w.toString();
					// These appends keep words and keys parallel; the new entry's local slot is
					// size, which insertAt places at ex so values stay sorted.
					wordList.words.add(ws);
					wordList.keys.add((short) j);
					dictionary.add(ws);
					insertAt(wordList.values, ex, (short) size);
					dirty = true;
					wordCount++;
					// Ref of the new slot; for example, pool index 5 gives 0x080000 - 5 = 0x7FFFB.
					return 0x080000 + (0 - j);
				}
			} else {
				return 0;
			}
		} else {
			int r = wordList.keys.values[wordList.values.values[ex]];
			r = 0x080000 + (0 - r);
			return r;
		}
	}

	/**
	 * Turns the ref back into a pool slot; an out-of-range ref, no dictionary, or a slot emptied
	 * by remove gives null.
	 */
	public static String getWord(int ref) {
		if (buckets == null) {
			return null;
		}
		int i = 0x080000 + (0 - ref);
		if ((i < 0) || (i >= dictionary.size)) {
			return null;
		}
		return dictionary.strings[i];
	}

	// Bucket index built from the first two keys
	public static short encodeKey(short[] vowels, int length) {
		// Each key passes through symbols and keeps 5 bits, so results run from 0 to 1023,
		// matching the 1024 buckets; fewer than two keys give bucket 0.
		if (length < 2) {
			return 0;
		}

		int r = ((TextUtil.symbols[vowels[0]] & 0x1F) << 5) | (TextUtil.symbols[vowels[1]] & 0x1F);
		return (short) r;
	}

	// Renumbers all words densely and rebuilds the string pool
	private static void compact() {
		// h maps each old pool index to its new one; 0 marks a slot with no live word, so removed
		// words are dropped.
		short h[] = new short[dictionary.size + 1];
		int ii = 0;
		// New indexes follow bucket order, then each bucket's keys order, starting at 1 so slot 0
		// stays reserved; for example, bucket 3 keys [7, 2] and bucket 9 keys [5] become [1, 2]
		// and [3].
		for (int i = 0; i < 1024; i++) {
			WordList wordList = buckets[i];
			if (wordList == null) {
				continue;
			}
			int size = wordList.keys.size;
			short ref[] = wordList.keys.values;
			for (int k = 0; k < size; k++)
			{
				int j = ref[k];
				h[j] = (short) (ii + 1);
				ii++;
				ref[k] = (short) ii;
				// Numbering stops at 32767, the largest value a short key holds.
				if (ii == 32767) {
					break;
				}
			}
			if (ii == 32767) {
				break;
			}
		}
		wordCount = ii;
		// Leaves 500 spare slots for new words where the short range allows.
		StringPool dictionary2 = new StringPool(Math.min(ii + 500, 32767));
		dictionary2.add(null);
		int size2 = dictionary.size;
		for (int i = 1; i <= size2; i++) {
			int j = h[i];
			if (j == 0) {
				continue;
			}
			dictionary2.strings[j] = dictionary.strings[i];
			dictionary.strings[i] = null;
		}
		ii++;
		dictionary2.size = ii;
		dictionary = dictionary2;
		dirty = true;
		// Refs handed out earlier now name other slots; these notifications run after the new pool
		// is in place.
		TokenTable.fixOverflow();
		RuContextKeyboard.onDictionaryCompacted();
	}

	/**
	 * Replaces the dictionary with what r holds and closes r; size is the starting pool capacity,
	 * and exceptions are swallowed. The first character of the first line selects one of three
	 * formats, and in each a line may carry a marker from escapeChars meaning "reuse that many
	 * leading characters of the previous word". Values are appended in read order, not sorted, so
	 * lookups search correctly only when lines arrive in the order save writes them.
	 */
	public static void load(ActionSource r, int size) {
		wordCount = 0;
		clear();
		try {
			init(size);
			StringBuilder sb = new StringBuilder(64);
			LineSpan ls = r.read();
			CharSequence seq;
			int i = 0;
			int j = 0;
			int d = 0;
			int lastKey;
			if (ls != null) {
				char ch = (ls.end - ls.start <= 1 ? (char) 0 : ls.text
						.charAt(ls.start));
				// ch is 0 for an empty or one-character first line, which selects the default
				// format.
				switch (ch) {
				case '&': {
					// Each line: three-letter key, optional prefix marker, word
					lastKey = 0;
					// Skips the '&' header, which only the first line carries.
					ls.start++;
					String prev = "";
					while (ls != null) {
						if (ls.end - ls.start < 4) {
							ls = r.read();
							continue;
						}

						// The three letters give the pool index in base 32 from 'A', low digit
						// first; for example, EDA gives 4 + 3*32 + 0 = 100.
						int key = (ls.text.charAt(ls.start) - 65);
						key = key | ((ls.text.charAt(ls.start + 1) - 65) << 5);
						key = key | ((ls.text.charAt(ls.start + 2) - 65) << 10);
						// Indexes above 32767 are skipped; lastKey keeps the highest index so the
						// pool can be sized afterwards.
						if (key != lastKey) {
							if (key > 32767) {
								ls = r.read();
								continue;
							}
							if (key > lastKey)
								lastKey = key;
						}

						i = 0;
						// Maps the marker back to its position in escapeChars; any other character
						// leaves i at 0 and is read as the word's first character.
						switch (ls.text.charAt(ls.start + 3)) {
						case '^':
							i = 5;
							break;
						case '*':
							i = 6;
							break;
						case '(':
							i = 7;
							break;
						case ')':
							i = 8;
							break;
						case '`':
							i = 9;
							break;
						case '~':
							i = 10;
							break;
						case '[':
							i = 11;
							break;
						case ']':
							i = 12;
							break;
						case '{':
							i = 13;
							break;
						case '}':
							i = 14;
							break;
						case '\\':
							i = 15;
							break;
						case '|':
							i = 16;
							break;
						case '!':
							i = 1;
							break;
						case '#':
							i = 2;
							break;
						case '$':
							i = 3;
							break;
						case '%':
							i = 4;
							break;
						}

						sb.setLength(0);
						if (i > 0) {
							sb.append(prev, 0, i);
							sb.append(ls.text, ls.start + 4, ls.end);
						} else {
							sb.append(ls.text, ls.start + 3, ls.end);
						}
						seq = sb.toString();
						prev = seq.toString();

						// The bucket comes from the first two characters through canonicalChar, 5
						// bits each.
						int key2 = (CommandEncoder.canonicalChar(sb
								.charAt(0)) & 0x1f) << 5;
						key2 = key2
								| (CommandEncoder.canonicalChar(sb.charAt(1)) & 0x1f);
						WordList wordList = buckets[key2];
						if (wordList == null) {
							buckets[key2] = wordList = new WordList();
						}
						// d is the entry's local slot in the parallel lists, added to values in
						// read order.
						d = wordList.values.size;
						wordList.keys.add((short) key);
						wordList.values.add((short) d);
						wordList.words.add(prev);
						j++;
						ls = r.read();
					}
					break;
				}
				case '@': {
					// Each line: optional prefix marker, word; keys are assigned in order
					lastKey = 0;
					ls.start++;
					String prev = "";
					int key = 0;
					while (ls != null) {
						if (ls.end - ls.start < 1) {
							ls = r.read();
							continue;
						}

						// Once 32766 indexes are used, later lines are skipped.
						if (key == 32766) {
							ls = r.read();
							continue;
						}

						// Indexes start at 1, so slot 0 stays reserved.
						key++;

						i = 0;
						switch (ls.text.charAt(ls.start)) {
						case '^':
							i = 5;
							break;
						case '*':
							i = 6;
							break;
						case '(':
							i = 7;
							break;
						case ')':
							i = 8;
							break;
						case '`':
							i = 9;
							break;
						case '~':
							i = 10;
							break;
						case '[':
							i = 11;
							break;
						case ']':
							i = 12;
							break;
						case '{':
							i = 13;
							break;
						case '}':
							i = 14;
							break;
						case '\\':
							i = 15;
							break;
						case '|':
							i = 16;
							break;
						case '!':
							i = 1;
							break;
						case '#':
							i = 2;
							break;
						case '$':
							i = 3;
							break;
						case '%':
							i = 4;
							break;
						}

						sb.setLength(0);
						if (i > 0) {
							sb.append(prev, 0, i);
							sb.append(ls.text, ls.start + 1, ls.end);
						} else {
							sb.append(ls.text, ls.start, ls.end);
						}
						seq = sb.toString();
						prev = seq.toString();

						int key2 = (CommandEncoder.canonicalChar(sb
								.charAt(0)) & 0x1f) << 5;
						key2 = key2
								| (CommandEncoder.canonicalChar(sb.charAt(1)) & 0x1f);
						WordList wordList = buckets[key2];
						if (wordList == null) {
							buckets[key2] = wordList = new WordList();
						}
						d = wordList.values.size;
						wordList.keys.add((short) key);
						wordList.values.add((short) d);
						wordList.words.add(prev);
						j++;
						ls = r.read();
						lastKey = key;
					}
					break;
				}
				// Each line holds one character whose offset from 'A' is the index, an optional
				// marker, then the word.
				default: {
					lastKey = 0;
					String prev = "";
					for (boolean first = true; ; first = false) {
						if (!first)
							ls = r.read();
						if (ls == null) {
							break;
						}
						i = (ls.text.charAt(ls.start) - 65);
						if (i != lastKey) {
							if (i > 32767) {
								// The next line is still read here, because the loop update clears
								// first.
								continue;
							}
							if (i > lastKey)
								lastKey = i;
						}

						// d holds the prefix length here and is reused below for the local slot.
						d = 0;
						switch (ls.text.charAt(ls.start + 1)) {
						case '^':
							d = 5;
							break;
						case '*':
							d = 6;
							break;
						case '(':
							d = 7;
							break;
						case ')':
							d = 8;
							break;
						case '`':
							d = 9;
							break;
						case '~':
							d = 10;
							break;
						case '[':
							d = 11;
							break;
						case ']':
							d = 12;
							break;
						case '{':
							d = 13;
							break;
						case '}':
							d = 14;
							break;
						case '\\':
							d = 15;
							break;
						case '|':
							d = 16;
							break;
						case '!':
							d = 1;
							break;
						case '#':
							d = 2;
							break;
						case '$':
							d = 3;
							break;
						case '%':
							d = 4;
							break;
						}

						sb.setLength(0);
						if (d > 0) {
							sb.append(prev, 0, d);
							sb.append(ls.text, ls.start + 2, ls.end);
						} else {
							sb.append(ls.text, ls.start + 1, ls.end);
						}
						seq = sb.toString();
						prev = seq.toString();

						int key2 = (CommandEncoder.canonicalChar(sb
								.charAt(0)) & 0x1f) << 5;
						key2 = key2
								| (CommandEncoder.canonicalChar(sb.charAt(1)) & 0x1f);
						WordList wordList = buckets[key2];
						if (wordList == null) {
							buckets[key2] = wordList = new WordList();
						}
						d = wordList.values.size;
						wordList.keys.add((short) i);
						wordList.values.add((short) d);
						wordList.words.add(prev);
						j++;
					}
				}
				}
			}
			else
				lastKey = 0;
			// If nothing was read, no dictionary is left, so isLoaded returns false.
			if (j == 0) {
				clear();
			} else {
				// The pool covers every index up to lastKey, plus a quarter more as headroom,
				// capped at 33016; slots between the indexes read stay null.
				dictionary.ensureCapacity(Math.min(33016, lastKey * 5 / 4 + 1));
				dictionary.size = lastKey + 1;
				for (i = 0; i < 1024; i++) {
					WordList wordList = buckets[i];
					if (wordList == null) {
						continue;
					}
					size = wordList.keys.size;
					short ref[] = wordList.keys.values;
					for (d = 0; d < size; d++) {
						// Puts each word at the index read for it.
						dictionary.strings[ref[d]] = wordList.words.get(d);
					}
				}
			}
			dirty = false;
			wordCount = j;
			// Compacts when words fill less than a quarter of the index range and that range
			// exceeds 0x4000; for example, 4000 words with lastKey 20000 qualify.
			if (j * 4 < lastKey && lastKey > 0x4000) {
				compact();
			}
		} catch (Exception x) {
		} finally {
			try {
				r.close();
			} catch (Exception x) {
			}
		}
	}

	/**
	 * Reads dict.dat from the folder when file storage is enabled and the file exists, and
	 * otherwise reads the same name from preferences. The starting capacity is file bytes / 8 +
	 * 200 (80,000 bytes give 10,200) or preference lines + 200.
	 */
	public static void loadDictionary(File file,
			SharedPreferences preferences) {
		try {
			ActionSource r = null;
			int size = 0;
			if ((file != null) && (!KeyboardSettings.fileDictDisabled)) {
				File f = new File(file, "dict.dat");
				if (f.exists()) {
					r = new LineReader(f);
					size = (int) f.length();
					size = (size / 8) + 200;
				}
			}
			if (r == null) {
				PrefsActionStream m = new PrefsActionStream(preferences,
						"dict.dat", false);
				size = m.getLineCount() + 200;
				r = m;
			}
			load(r, size);
		} catch (Exception x) {
		}
	}


	/**
	 * Shifts the later entries left over index i; an index at or past size does nothing.
	 */
	private static void removeAt(ShortList d, int i) {
		if (i >= d.size) {
			return;
		}
		for (int j = i + 1; j < d.size; j++) {
			d.values[i] = d.values[j];
			i++;
		}
		d.size = d.size - 1;
	}

	/**
	 * Grows the list by one, shifts the entries from i one place right, and writes item at i; i
	 * equal to size appends.
	 */
	private static void insertAt(ShortList l, int i, short item) {
		int j = l.size;
		l.add((short) 0);
		for (int k = j - 1; k >= i; k--) {
			l.values[j] = l.values[k];
			j--;
		}
		l.values[i] = item;
	}

	/**
	 * Removes only the first occurrence of item, if there is one.
	 */
	private static void removeValue(ShortList l, short item) {
		for (int i = 0, j = l.size; i < j; i++) {
			if (l.values[i] == item) {
				removeAt(l, i);
				break;
			}
		}
	}

	/**
	 * Drops both structures and turns off SymbolDecoder.dictReader; returns false when nothing was
	 * loaded.
	 */
	public static boolean clear() {
		boolean result = false;
		if (buckets != null) {
			buckets = null;
			dictionary = null;
			SymbolDecoder.dictReader.enabled = false;
			dirty = false;
			result = true;
		}
		return result;
	}

	/**
	 * Does nothing when a dictionary exists; otherwise creates 1024 empty buckets and a pool of
	 * the given capacity with slot 0 reserved, and returns whether it created them.
	 */
	public static boolean init(int size) {
		boolean result = false;
		if (buckets == null) {
			buckets = new WordList[0x0400];
			dictionary = new StringPool(size);
			dictionary.add(null);
			SymbolDecoder.dictReader.enabled = true;
			dirty = false;
			result = true;
		}
		return result;
	}

	/**
	 * Writes every word to r, bucket by bucket and in values order within each bucket, then closes
	 * r; returns false when nothing is loaded or writing throws. The first line gets a '&' header
	 * when indexes are written and '@' otherwise; without indexes, load numbers words from 1 in
	 * this order, so refs change across that round trip.
	 */
	public static boolean save(ActionSink r, boolean withKeys) {
		boolean result = false;
		if (!isLoaded()) {
			return false;
		}
		try {
			StringBuilder sb = new StringBuilder(80);
			String prev = "";
			int prevLength = 0;
			boolean firstWord = true;
			try {
				String word;
				int length;
				if (withKeys) {
					for (int i = 0; i < 0x0400; i++) {
						WordList wl = buckets[i];
						if (wl == null) {
							continue;
						}
						int nj = wl.values.size;
						for (int j = 0; j < nj; j++) {
							sb.setLength(0);
							if (firstWord) {
								firstWord = false;
								sb.append('&');
							}

							int k = wl.values.values[j];
							int key = wl.keys.values[k];
							// Three base-32 letters from 'A', low digit first; for example, index
							// 100 is written as EDA.
							sb.append((char) ((key & 0x1f) + 65));
							sb.append((char) (((key >>> 5) & 0x1f) + 65));
							sb.append((char) (((key >>> 10) & 0x1f) + 65));

							word = wl.words.get(k);

							length = word.length();
							// k ends as the length of the prefix shared with the previous word.
							int l = Math.min(length, prevLength);
							for (k = 0; k < l; k++) {
								if (word.charAt(k) != prev.charAt(k)) {
									break;
								}
							}
							// A shared prefix of 1 to 16 characters becomes one marker, so HOUSES
							// after HOUSE is written as '^' then S; no shared prefix, or one of 17
							// or more characters, writes the whole word.
							if ((k == 0) || (k >= escapeChars.length)) {
								sb.append(word);
							} else {
								sb.append(escapeChars[k]);
								sb.append(word, k, length);
							}

							r.write(sb);
							prevLength = length;
							prev = word;
						}
					}
				} else {
					for (int i = 0; i < 0x0400; i++) {
						WordList wl = buckets[i];
						if (wl == null) {
							continue;
						}
						int nj = wl.values.size;
						for (int j = 0; j < nj; j++) {
							sb.setLength(0);
							if (firstWord) {
								firstWord = false;
								sb.append('@');
							}

							int k = wl.values.values[j];
							word = wl.words.get(k);

							length = word.length();
							int l = Math.min(length, prevLength);
							for (k = 0; k < l; k++) {
								if (word.charAt(k) != prev.charAt(k)) {
									break;
								}
							}
							if ((k == 0) || (k >= escapeChars.length)) {
								sb.append(word);
							} else {
								sb.append(escapeChars[k]);
								sb.append(word, k, length);
							}

							r.write(sb);
							prevLength = length;
							prev = word;
						}
					}
				}
				dirty = false;
				result = true;
			} finally {
				r.close();
			}
		} catch (Exception x) {
		}
		return result;
	}

	/**
	 * Writes with indexes to dict.dat in the folder and falls back to preferences when the file
	 * write fails; it goes straight to preferences when there is no folder or file storage is
	 * disabled.
	 */
	public static boolean saveDictionary(File folder,
			SharedPreferences preferences) {
		boolean result = false;
		if (buckets != null) {
			try {
				boolean preferencesWriter = true;
				if ((folder == null) || (KeyboardSettings.fileDictDisabled)) {
					result = save(new PrefsActionStream(preferences,
							"dict.dat", true), true);
				} else {
					File f = new File(folder, "dict.dat");
					if (save(new LineWriter(f), true)) {
						result = true;
					} else {
						result = save(new PrefsActionStream(preferences,
								"dict.dat",
								preferencesWriter), true);
					}
				}
			} catch (Exception x) {
			}
		}
		return result;
	}

	/**
	 * Returns the pool indexes (not refs) of all words, grouped by the tertiary keys of their
	 * first two characters in ascending order of that pair and, within a group, in bucket values
	 * order.
	 */
	public static short[] listEntries() {
		int[] t;
		short[] r;
		if ((!isLoaded()) || (wordCount == 0)) {
			r = new short[0];
			return r;
		}
		r = new short[wordCount];
		HashSet<Integer> hs = new HashSet<Integer>(128);
		for (int i = 0; i < 1024; i++) {
			WordList wordList = buckets[i];
			if (wordList == null) {
				continue;
			}
			short[] keys = wordList.keys.values;
			int n = wordList.keys.size;
			for (int j = 0; j < n; j++) {
				String w = dictionary.strings[keys[j]];
				int c0 = (int) CommandEncoder.charToIndex[w.charAt(0)] & 0xFF;
				int c1 = (int) CommandEncoder.charToIndex[w.charAt(1)] & 0xFF;
				// Packs the two keys into one int, so the sort orders by the first key and then
				// the second.
				int key = ((int) TextUtil.tertiaryKeys[c0] << 16)
						| (int) TextUtil.tertiaryKeys[c1];
				hs.add(Integer.valueOf(key));
			}
		}

		t = new int[hs.size()];

		int p = 0;
		for (Integer x : hs) {
			t[p] = x.intValue();
			p++;
		}
		Arrays.sort(t);

		p = 0;
		int o;
		String w;
		short vowels[] = new short[2];
		String[] strings = dictionary.strings;
		for (int k : t) {
			vowels[0] = (short) (k >>> 16);
			vowels[1] = (short) (k & 0xFFFF);
			int fkey = encodeKey(vowels, 2);
			WordList wordList = buckets[fkey];
			short[] values = wordList.values.values;
			short[] keys = wordList.keys.values;

			for (int i = 0, l = wordList.values.size; i < l; i++) {
				o = values[i];
				o = keys[o];
				w = strings[o];
				int c0 = (int) CommandEncoder.charToIndex[w.charAt(0)] & 0xFF;
				int c1 = (int) CommandEncoder.charToIndex[w.charAt(1)] & 0xFF;
				int key2 = ((int) TextUtil.tertiaryKeys[c0] << 16)
						| (int) TextUtil.tertiaryKeys[c1];
				// Different pairs can share a bucket, so only entries of the current pair are
				// taken.
				if (key2 == k) {
					r[p] = (short) o;
					p++;
				}
			}
		}
		return r;
	}

	public static boolean isLoaded() {
		return (buckets != null);
	}

	/**
	 * Removes the word behind a ref; returns false when nothing is loaded, the ref is out of
	 * range, the slot is empty, or the word is not in its bucket.
	 */
	public static boolean remove(int key) {
		boolean removed = false;
		if (buckets != null) {
			int i = 0x080000 + (0 - key);
			if ((i >= 1) && (i <= 32766)) {
				String word = dictionary.strings[i];
				if ((word != null) && (!word.isEmpty())) {
					int keyF = (CommandEncoder.canonicalChar(word
							.charAt(0)) & 0x1f) << 5;
					keyF = keyF
							| (CommandEncoder.canonicalChar(word.charAt(1)) & 0x1f);
					WordList wordList = buckets[keyF];
					if (wordList != null) {
						// A reload keeps keys in word order, not ascending, so they are scanned.
						int d = wordList.keys.size - 1;
						while (d >= 0 && wordList.keys.values[d] != (short) i) {
							d--;
						}
						if (d >= 0) {
							removeAt(wordList.keys, d);
							wordList.words.remove(d);
							// values holds local slots, so the removed slot goes away and every
							// higher slot drops by one to follow the shifted keys and words.
							removeValue(wordList.values, (short) d);
							for (int v = 0; v < wordList.values.size; v++) {
								if (wordList.values.values[v] > d) {
									wordList.values.values[v]--;
								}
							}
							// The pool slot stays allocated but empty; addWord keeps taking new
							// indexes from the pool size, and compact later drops the slot.
							dictionary.strings[i] = null;
							wordCount--;
							dirty = true;
							removed = true;
						}
					}
				}
			}
		}

		return removed;
	}

	public static boolean isDirty() {
		return dirty;
	}
}
