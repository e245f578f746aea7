package unnamed;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Trie dictionary search
 */
public class SymbolDecoder
{
	/** Error flag set for the special glyph codes */
	static final int			GS_ERROR_HUN = 1;
	/** Error flag set for codes changed by the weight table */
	static final int			GS_ERROR_WL = 2;
	
	/** Current trie search state */
	public static SearchState	treeState = new SearchState();
	
	/** Code points buffer */
	public static short[]		codeBuffer = new short[64];
	
	/** Dictionary entries reader */
	public static DictionaryReader	dictReader = new DictionaryReader();
	
	public static byte[]			payload;
	public static int				bufStart;
	static int						bufEnd, endMarker, symbolCount;
	
	/** Current word table */
	public static int[]	wordTable;
	public static int	wordCount;
	
	/** Symbols codes to be matched */
	public static short[]	codes;
	public static int		outputOffset, outputCount, wordsPerBlock;
	public static boolean	hasDictionary;
	public static int		kind, blockSize, startValue;
	
	/** Indices in the current trie node stack */
	public static int	symbolIndex, errors, lastValue, symbolLimit;
	
	/** Trie traversal node stack */
	public static ArrayList<TextToken>	nodeStack = new ArrayList<TextToken>(32);
	static int[]	nodeOffsets = new int[32];
	
	/**
	 * Copies a symbol codes sequence to the search node
	 */
	static void copyCodes(int start, int count, boolean isDictionaryWord)
	{
		// Only positions start to count-1 are written, while rank is set to count. Stored values
		// are mapped through the weight table.
		short[] chars = treeState.buffer;
		treeState.rank = count;
		for (int i = start; i < count; ++i)
		{
			short c = codeBuffer[i];
			short c1 = CommandEncoder.charWeightTable[c];
			if (c == CommandEncoder.glyphSlotX || c == CommandEncoder.glyphSlotW)
			{
				// glyphSlotX is flagged in dictionary words or in the first two positions,
				// glyphSlotW only in dictionary words. Neither is compared with its weight.
				if (c == CommandEncoder.glyphSlotX && (isDictionaryWord || i < 2) || c == CommandEncoder.glyphSlotW && isDictionaryWord)
				{
					errors |= GS_ERROR_HUN;
				}
			}
			else if (c != c1)
			{
				errors |= GS_ERROR_WL;
			}
			chars[i] = c1;			
		}
	}

	// Word decoder
	public static boolean	finished, ready;
	public static boolean	flushed;
	static byte		byteMode;
	static int		bestIndex, depth, savedStart, savedEnd, savedLength, savedFlags;
	static int		lastMatch, stopSymbol, lastSymbol, remaining, tailCount;
	public static int	lastResult;
	public static int	startOffset;
	static int		startWordCount, startKind, markOffset, chosen, dictionaryMode;
	static int		resultCount, totalCount, extraCount, maxLength, minLength, penalty;
	public static int	queryCount;
	public static int	shownCount;
	public static TextToken	currentNode;
	public static int	epoch = 0;
	public static int[]	epochMarks = new int[8192];
	static int[]	extraOffsets;
	static int[]		symbolCounts;
	static int[]		depths = new int[80], pendingCodes = new int[8];
	// Banked codes held in pendingCodes for the next search; the symbol reader keeps its own pendingCount.
	public static int	pendingQueries;
	static int		slots, visitedTop, chosenPos, currentEntry, parentEntry, lastJumpEntry, cursor;
	static int		rangeFrom, rangeTo, wordLimit, runOffset, remainCount;
	public static int		pairTable, charTableBase, outA, matchStatus, lookahead, resumeFlag, exactIndex, exactLengthWord, exactPosition;
	static int		classMask, contextMask, contextBits, symbolMask, filledLengths, markBase;
	public static int		lastN, lastM, lastMask, pendingMask, noSymbol, prevQ, prevS, prevCode, prevAction;
	static int		scanStage, scanPos, scanEnd, scanLimit, scannedCount, skippedCount;
	static boolean		classFilter, maskPending, needsExtra;

	static int[]	headerWords = new int[9];
	static int[]	symbolCodes = new int[80], symbolLens = new int[80];
	static byte[]	tokenKinds = new byte[80], tokenFlags = new byte[80], tokenMap = new byte[80];
	static short[]	wordCodes = new short[50];
	static int[]	wordOffsets = new int[50];
	static byte[]	wordKinds = new byte[50];
	
	public static int selectedIndex = -1;
	static int firstIndex = -1;
	static int secondIndex = -1;
	static int thirdIndex = -1;

	/**
	 * Internal state for this dictionary entry parser
	 */
	public static int state;
	
	/**
	 * Symbols buffer related data.
	 */
	static int[]		pendingSymbols, positions;
	public static int			pendingCount, scanIndex, positionCount, currentPosition, sourceOffset, shortCount, longCount;
	public static int	readOffset;
	static boolean		hasMore;
	private static final byte	GS_STATE_DICT_FINISHED
               	= 0, GS_STATE_DICT_NO_BRANCH = 1, GS_STATE_DICT_LONG_BRANCH = 2
               	, GS_STATE_DICT_LONG_SYMBOL = 3, GS_STATE_DICT_MEDIUM_SYMBOL = 4, GS_STATE_DICT_READ_PENDING = 5
               	, GS_STATE_DICT_BUFFER = 6, GS_STATE_DICT_RELOAD_BUFFER = 7;
	
	/**
	 * Return symbols from the buffer; if empty, read another entry
	 */
	public static int nextSymbol()
	{
		// i stays 0 when no position is known for the symbol, and 0 is what a finished decoder
		// returns.
		int		i = 0;
		ByteBuffer	bb = CommandEncoder.dataBuffer;
		read_entry:
		switch (state)
		{
			case GS_STATE_DICT_NO_BRANCH:
			{
				// Symbol index stored in one byte
				int idx = bb.get(readOffset++) & 0xFF;
				// After the last one-byte index it moves to two-byte indices, or else replays
				// pending symbols from the start, so readOffset is reset.
				if (--shortCount == 0)
				{
					if (longCount != 0)
					{
						state = GS_STATE_DICT_LONG_BRANCH;
					}
					else
					{
						state = GS_STATE_DICT_READ_PENDING;
						readOffset = 0;
					}
				}
				// Symbols are pulled from the buffer lazily until the requested index exists.
				while (symbolCount <= idx)
				{
					pendingSymbols[pendingCount++] = readSymbol();
				}
				if (idx < positionCount)
				{
					i = positions[idx];
				}
				currentPosition = i;
				i = pendingSymbols[idx];
				// Negating marks the symbol as returned; the pending replay skips values of zero
				// or below.
				pendingSymbols[idx] = -i;
				return i;
			}
				
			case GS_STATE_DICT_LONG_BRANCH:
			{
				// Symbol index stored in two bytes
				char	t = bb.getChar(readOffset);
				readOffset += 2;
				if (--longCount == 0)
				{
					state = GS_STATE_DICT_READ_PENDING;
					readOffset = 0;
				}
				// High bit switches to literal symbols
				if ((t & 0x8000) != 0)
				{
					// This check runs after the countdown, so it overrides a switch to
					// READ_PENDING made just above.
					state = GS_STATE_DICT_LONG_SYMBOL;
				}
				int idx = t & 0x7FFF;
				while (symbolCount <= idx)
				{
					pendingSymbols[pendingCount++] = readSymbol();
				}
				if (idx < positionCount)
				{
					i = positions[idx];
				}
				currentPosition = i;
				i = pendingSymbols[idx];
				pendingSymbols[idx] = -i;
				return i;
			}

			case GS_STATE_DICT_LONG_SYMBOL:
			{
				// Read a long symbol
				char	t = bb.getChar(readOffset);
				readOffset += 2;
				currentPosition = 0;
				if (--longCount == 0)
				{
					state = GS_STATE_DICT_READ_PENDING;
					readOffset = 0;
				}
				return t;
			}

			case GS_STATE_DICT_MEDIUM_SYMBOL:
			{
				// Read a medium symbol
				i = bb.getInt(readOffset) & 0xFFFFFF;
				readOffset += 3;
				currentPosition = 0;
				state = GS_STATE_DICT_READ_PENDING;
				readOffset = 0;
				return i;
			}

			case GS_STATE_DICT_READ_PENDING:
			{
				// Return pending symbols that have not been returned yet
				int idx;
				int symbol;
				do
				{
					// Once every pending symbol is replayed, reading continues straight from the
					// buffer.
					if (scanIndex >= pendingCount)
					{
						// No more pending symbols, start reading from the buffer
						state = GS_STATE_DICT_BUFFER;
						break read_entry;
					}
					idx = scanIndex;
					symbol = pendingSymbols[scanIndex++];
				}
				while (symbol <= 0);
				if (idx < positionCount)
				{
					i = positions[idx];
				}
				currentPosition = i;
				return symbol;
			}
			
			case GS_STATE_DICT_BUFFER:
				break;

			case GS_STATE_DICT_RELOAD_BUFFER:
			{
				i = readSymbolFast();
				currentPosition = 0;
				return i;
			}
			
			case GS_STATE_DICT_FINISHED: default:
				return i;
		}
		// Skip entry links until the one matching the first code
		if (symbolCount == endMarker)
		{
			short s = CommandEncoder.charWeightTable[treeState.buffer[0]];
			while (bufStart < bufEnd)
			{
				int key = bb.get(bufStart) & 0xFF;
				++bufStart;
				char	t = bb.getChar(bufStart);
				bufStart += 2;
				if (key == s)
				{
					bufEnd = bufStart + t;
					break;
				}
				bufStart += t;
			}
			if (bufStart >= bufEnd)
			{
				return i;
			}
			state = GS_STATE_DICT_RELOAD_BUFFER;
		}
		int idx = symbolCount;
		int symbol = readSymbol();
		if (idx < positionCount)
		{
			i = positions[idx];
		}
		currentPosition = i;
		return symbol;
	}

	/**
	 * Advance the current epoch value, so that every ID is considered unseen
	 */
	public static void advanceEpoch()
	{
		// After 2^32 steps the epoch wraps to 0, the value every cleared mark holds. So marks are
		// wiped and the epoch restarts at 1.
		if (++epoch == 0)
		{
			// Epoch counter overflowed, clear all entries and restart
			Arrays.fill(epochMarks, 0);
			++epoch;
		}
		
	}
	
	/**
	 * Mark [lo, hi) ranges
	 */
	public static void markRange(int lo, int hi)
	{
		// Only values below 63488 are marked: 248 blocks of 256 values. Each block is one bit
		// across words 0 to 7.
		if (lo < 63488)
		{
			// Bits [bl, bh) are set, with hi rounded up. For lo 0x100 and hi 0x2FF, bl is 1 and bh
			// is 3, so bits 1 and 2 of word 0.
			int bl = lo >>> 8;
			int bh = (hi + 255) >>> 8;
			int wl = bl >>> 5;
			int ml = -1 << (bl & 31);
			int wh = bh >>> 5;
			int mh = (bh & 31) == 0 ? 0 : -1 >>> (32 - (bh & 31));
			// Unrolled by how many words the range spans: partial first word, full middle words,
			// partial last word.
			switch (wh - wl)
			{
				case 8: headerWords[wl++] |= ml; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wh] |= mh;
					break;
					
				case 7: headerWords[wl++] |= ml; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wh] |= mh;
					break;
					
				case 6: headerWords[wl++] |= ml; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wh] |= mh;
					break;
					
				case 5: headerWords[wl++] |= ml; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wh] |= mh;
					break;
					
				case 4: headerWords[wl++] |= ml; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wh] |= mh;
					break;
					
				case 3: headerWords[wl++] |= ml; headerWords[wl++] = -1; headerWords[wl++] = -1; headerWords[wh] |= mh;
					break;
					
				case 2: headerWords[wl++] |= ml; headerWords[wl++] = -1; headerWords[wh] |= mh;
					break;
					
				case 1: headerWords[wl++] |= ml; headerWords[wh] |= mh;
					break;
					
				case 0: headerWords[wl] |= (ml & mh);
					break;
			}
		}
	}

	/**
	 * Initialize decoding
	 */
	static void startDecode(int startOff, int bufferLimit, int endIndex, int value, int size, int newKind, int entryOffset, boolean hasKeyword, int totalCountVal, boolean resetFlag)
	{
		// set word value, if provided
		if (size >= 0)
		{
			startValue = value;
			blockSize = size;
			kind = newKind;
			// chosen is value when CommandEncoder.isBoundary accepts it, otherwise size.
			chosen = CommandEncoder.isBoundary(size, value) ? value : size;
		}
		if (resetFlag)
		{
			// Reset decoder for another search
			nodeStack.clear();
			advanceEpoch();
			
			markOffset = 0;
			treeState.reset();
			resultCount = errors = symbolIndex = symbolLimit = 0;
			payload = null;
			wordTable = null;
			codes = null;
			
			outputCount = lastValue = outputOffset = 0;
			hasDictionary = KeyboardSettings.useDictionary && size > 1;

			flushed = false;
			lastMatch = -1;
			lastResult = -1;
			tailCount = 0;
			startWordCount = wordCount;
			startKind = newKind;
			// 2 when blockSize is 0, 8 when an entry offset is given, otherwise 6.
			byteMode = (blockSize == 0 ? (byte) 2 : (entryOffset != 0 ? (byte) 8 : (byte) 6));
			savedStart = savedEnd = savedLength = savedFlags = 0;
			depth = 1;
			bestIndex = -1;
			rangeFrom = rangeTo = 0;
			finished = false;
			ready = false;
			currentNode = null;
			stopSymbol = remaining = 0;
			// For example, level 5 gives 3 and level 32 gives 2.
			wordsPerBlock = dictReader.level < 8 ? (dictReader.level + 1) >>> 1 : (dictReader.level >>> 4);
			dictionaryMode = KeyboardSettings.suggestionsOrder != 0 ? (kind == 1 ? 2 : ((kind != 0) ? 1 : -1)) : -1;
			
		}
		else
		{
			// A call without reset keeps counting from the symbols read by the previous call.
			markOffset += symbolCount;
		}
		endMarker = endIndex;
		bufStart = startOff;
		bufEnd = bufferLimit;
		symbolCount = 0;
		sourceOffset = entryOffset;
		readOffset = entryOffset;
		if (readOffset > 0)
		{
			// Read real entry
			short s = CommandEncoder.dataBuffer.getShort(readOffset);
			// Header: the low 7 bits count one-byte indices, 0x7E means one medium symbol, and bit
			// 0x80 means a long count follows in the high byte.
			shortCount = s & 0x7F;
			if (shortCount == 0x7E)
			{
				// Actually a single medium symbol, read it
				shortCount = 0;
				++readOffset;
				state = GS_STATE_DICT_MEDIUM_SYMBOL;
			}
			else if ((s & 0x80) != 0)
			{
				// If there is a long branch, read it
				longCount = (s >>> 8) & 0xFF;
				readOffset += 2;
				state = (shortCount != 0 ? GS_STATE_DICT_NO_BRANCH : GS_STATE_DICT_LONG_BRANCH);
			}
			else
			{
				longCount = 0;
				++readOffset;
				state = (shortCount != 0 ? GS_STATE_DICT_NO_BRANCH : GS_STATE_DICT_BUFFER);
			}
		}
		else
		{
			shortCount = 0;
			longCount = 0;
			// Without an entry, the buffer is read directly, or decoding ends at once if it is
			// empty.
			state = (bufStart >= bufEnd ? GS_STATE_DICT_FINISHED : GS_STATE_DICT_BUFFER);
		}
		hasMore = hasKeyword;
		scanIndex = pendingCount = positionCount = currentPosition = 0;
		lastSymbol = -1;
		startOffset = totalCountVal;
	}

	/**
	 * Set the flags corresponding to a script set
	 */
	public static void setHeaderFlags(boolean b)
	{
		// true clears words 0 to 7 and false sets every bit. Word 8 is always cleared.
		int	i = b ? 0 : -1;
		headerWords[0] = headerWords[1] = headerWords[2] = headerWords[3] = headerWords[4]
			= headerWords[5] = headerWords[6] = headerWords[7] = i;
		headerWords[8] = 0;
	}
	
	/**
	 * Return a symbol from the buffer
	 */
	private static int readSymbol()
	{
		ByteBuffer	buf = CommandEncoder.dataBuffer;
		int i = buf.getInt(bufStart);
		int c = 0xFFFF & i;
		bufStart += 2;
		// Values above 63487 take a third byte. The low 11 bits join bits 16 to 23 moved to bits
		// 11 to 18.
		if (c > 63487)
		{
			// Symbol takes a third byte
			c = i & 0x7FF | (i & 0xFF0000) >> 5;
			++bufStart;
		}
		if (hasMore)
		{
			// Read branch info
			short s = buf.getShort(bufStart);
			int len = s & 0x7F;
			switch (len)
			{
				// 0x7E branch data takes four bytes, and 0x7F ends branch data after one byte.
				// Other lengths skip len+1 bytes plus an optional long part. Positions stop at
				// CommandEncoder.bitCount.
				case 0x7E:
				{
					positions[positionCount++] = bufStart;
					bufStart += 4;
					hasMore = (positionCount < CommandEncoder.bitCount);
				}
				break;
				
				case 0x7F:
				{
					++bufStart;
					positions[positionCount++] = 0;
					hasMore = false;
				}
				break;
				
				default:
				{
					positions[positionCount++] = bufStart;
					bufStart += len + 1 + ((s & 0x80) != 0 ? (((s >>> 7) & 0x1FE) + 1) : 0);
					hasMore = (positionCount < CommandEncoder.bitCount);
				}
				break;
			}
		}
		// The symbol that reaches bufEnd is still returned; only later calls see FINISHED.
		if (bufStart >= bufEnd)
		{
			state = GS_STATE_DICT_FINISHED;
		}
		++symbolCount;
		return c;
	}
	
	/**
	 * Return a symbol from the buffer (no branch data)
	 */
	private static int readSymbolFast()
	{
		int i = CommandEncoder.dataBuffer.getInt(bufStart);
		int c = 0xFFFF & i;
		bufStart += 2;
		if (c > 63487)
		{
			// Symbol takes a third byte
			c = i & 0x7FF | (i & 0xFF0000) >> 5;
			++bufStart;
		}
		if (bufStart >= bufEnd)
		{
			state = GS_STATE_DICT_FINISHED;
		}
		++symbolCount;
		return c;
	}
}
