package unnamed;
import java.nio.ByteBuffer;

public class CommandEncoder {
    public static short[] commandBuffer;
    public static ByteBuffer dataBuffer;
    public static int cursor;
    public static int bufferLimit;
    public static short maxSymbol;
    private static byte[] charClassFlags;
    public static byte[] byteDataTable;
    private static char[] charMap;
    public static short[] charIndexMap;
    private static int[] activeTable;
    public static int[] classFlags;
    public static int[] baseClassFlags;
    public static short[] charWeightTable;
    public static int bitCount;
    public static short boundarySymbol;
    public static TokenPool blockPool = new TokenPool();
    public static short charCount;
    static int[] historyLengths = new int[16];
    static int bound;
    private static int tableBase;
    private static int beginIndex;
    private static int offsetBase;
    public static int endOffset;
    static int dictDepth;
    private static int outIndex;
    public static int dataCount;
    private static int blockCount;
    public static int count;
    public static byte[] charToIndex = new byte[65536];
    static short keyUUmlaut;
    public static short charPairHead;
    public static short charPairTail;
    static int charTrieOffset;
    private static int bufferMode;
    private static ShortList shortBuffer = new ShortList(64);
    private static SearchState searchState = new SearchState();
    private static short[] charIndex = new short[1280];

    // Position code of the accented letter in a Cyrillic word: 0 without accents, 24 when none of the known positions fits.
    static short cyrillicAccentPosition(CharSequence word) {
        int length = word.length();
        boolean sawAccent = false;

        for (int pos = 0; pos != length; ++pos) {
            char ch = word.charAt(pos);
            char plain;
            switch (mapChar(ch)) {
                case '\u00f3':
                    plain = 1086;
                    break;
                case '\u00fd':
                    plain = 1091;
                    break;
                case '\u0449':
                    plain = 1096;
                    break;
                case '\u044a':
                    plain = 1100;
                    break;
                case '\u0451':
                    plain = 1077;
                    break;
                default:
                    continue;
            }

            // isFirst: no plain counterpart appears before this letter; isLast: none appears after
            // it.
            boolean isFirst = true;

            int scan;
            for (scan = 0; scan != pos; ++scan) {
                if (mapChar(word.charAt(scan)) == plain) {
                    isFirst = false;
                    break;
                }
            }

            boolean isLast = true;

            for (scan = length - 1; scan != pos; --scan) {
                if (mapChar(word.charAt(scan)) == plain) {
                    isLast = false;
                    break;
                }
            }

            if (isFirst) {
                boolean accentFollows = false;
                // The switch is on the raw character, while the counterpart scan above goes
                // through mapChar.
                switch (ch) {
                    case '\u0401':
                    case '\u0451': {
                        // For these letters only positions before index 3 are checked for another
                        // accent.
                        int limit = Math.min(3, length);
                        for (scan = pos + 1; scan < limit && !accentFollows; ++scan) {
                            switch (mapChar(word.charAt(scan))) {
                                case '\u00f3':
                                case '\u00fd':
                                case '\u044a':
                                case '\u0451':
                                    accentFollows = true;
                                    break;
                                default:
                                    break;
                            }
                        }

                        // The first letter that fits one of these cases decides the result at
                        // once; the rest of the word is not scanned.
                        return (short) (accentFollows ? 24 : 1);
                    }
                    case '\u0429':
                    case '\u0449': {
                        for (scan = pos + 1; scan < length && !accentFollows; ++scan) {
                            switch (mapChar(word.charAt(scan))) {
                                case '\u00f3':
                                case '\u00fd':
                                case '\u044a':
                                case '\u0451':
                                    accentFollows = true;
                                    break;
                                default:
                                    break;
                            }
                        }

                        return (short) (accentFollows ? 24 : isLast ? 5 : 3);
                    }
                    case '\u042a':
                    case '\u044a': {
                        if (pos + 1 < length && mapChar(word.charAt(pos + 1)) == '\u0451') {
                            return 7;
                        }

                        for (scan = pos + 1; scan < length && !accentFollows; ++scan) {
                            switch (mapChar(word.charAt(scan))) {
                                case '\u00f3':
                                case '\u00fd':
                                case '\u044a':
                                case '\u0451':
                                    accentFollows = true;
                                    break;
                                default:
                                    break;
                            }
                        }

                        return (short) (accentFollows ? 24 : 6);
                    }
                    default:
                        break;
                }
            }

            if (isLast) {
                switch (ch) {
                    case '\u0401':
                    case '\u0451':
                        return 2;
                    case '\u0429':
                    case '\u0449':
                        return 4;
                    default:
                        break;
                }
            }

            // An accented letter that fits no case is remembered and the scan goes on, so the
            // result becomes 24 only if no later letter fits.
            sawAccent = true;
        }

        return (short) (sawAccent ? 24 : 0);
    }

    // Fills the class flags of every symbol; symbols past charCount are multi-letter ones.
    private static void buildCharClasses() {
        charClassFlags = new byte[maxSymbol + 1];
        for (char digit = '0'; digit <= '9'; digit++) {
            charClassFlags[charIndex[digit]] = 3;
        }

        for (int symbol = 1; symbol <= charCount; symbol++) {
            switch (charMap[symbol]) {
                case '\t':
                case '\n':
                case '\r':
                case ' ':
                    charClassFlags[symbol] = 0;
                    break;
                case '"':
                    charClassFlags[symbol] = -123;
                    break;
                case '\'':
                    charClassFlags[symbol] = -127;
                    break;
                case '(':
                case '[':
                case '{':
                case '\u00ab':
                    charClassFlags[symbol] = -91;
                    break;
                case ')':
                case ',':
                case ':':
                case ';':
                case ']':
                case '}':
                case '\u00bb':
                    charClassFlags[symbol] = -107;
                    break;
                case '-':
                case '_':
                    charClassFlags[symbol] = 1;
                    break;
                case '.':
                    charClassFlags[symbol] = -111;
                    break;
                case '\u2013':
                case '\u2014':
                case '\u2018':
                case '\u2019':
                case '\u201a':
                case '\u201b':
                case '\u201c':
                case '\u201d':
                case '\u201e':
                case '\u201f':
                case '\u2026':
                    charClassFlags[symbol] = -123;
                    break;
                default:
                    charClassFlags[symbol] = 5;
                    break;
            }
        }

        // Multi-letter symbols get 40 when their glyph map entry differs from the symbol, else 24,
        // plus 64 from boundarySymbol up, all ORed onto any flag already set; for example, 24 | 64
        // gives 88.
        for (int symbol = charCount + 1; symbol <= maxSymbol; symbol++) {
            charClassFlags[symbol] = (byte) ((symbol != charIndexMap[symbol] ? 40 : 24) | (symbol >= boundarySymbol ? 64 : 0) | charClassFlags[symbol]);
        }
    }

    public static void mergeClassFlags(char first, char second) {
        // The masks read the signed bytes as indexes 0–255.
        int firstIndex = charToIndex[first] & 255;
        int secondIndex = charToIndex[second] & 255;
        short firstWeight = charWeightTable[firstIndex];
        short secondWeight = charWeightTable[secondIndex];
        int firstFlags = baseClassFlags[firstWeight];
        int secondFlags = baseClassFlags[secondWeight];
        // The first letter's class gets the base flags of both letters, minus any bit active in
        // the first letter's table.
        classFlags[firstWeight] = (secondFlags | firstFlags) & ~activeTable[firstWeight];
    }

    public static void setLevel(int level) {
        // Tokens are transformed again only when the level actually changes.
        if (SymbolDecoder.startOffset != level) {
            SymbolDecoder.startOffset = level;

            for (TextToken token : SymbolDecoder.nodeStack) {
                transformToken(token, SymbolDecoder.startOffset, false);
            }
        }

    }

    public static boolean advanceCandidate() {
        // Offsets are in bytes, so the entry index is doubled; the mask reads the short as
        // unsigned.
        int entry = dataBuffer.getShort(bufferMode + (SymbolDecoder.currentEntry << 1)) & '\uffff';
        // Entries 0 and 1 and the current kind are never taken.
        if (entry > 1 && entry != SymbolDecoder.kind) {
            boolean visited = false;

            int start;
            // Visited entries sit in symbolCounts from visitedTop up to wordCount; the list grows
            // downward.
            for(int slot = SymbolDecoder.visitedTop; slot < SymbolDecoder.wordCount; ++slot) {
                if (SymbolDecoder.symbolCounts[slot] == entry) {
                    visited = true;
                    break;
                }
            }

            if (visited) {
                return false;
            } else {
                // The entry is marked visited before decoding, so it stays marked even when it
                // turns out to have no data.
                SymbolDecoder.symbolCounts[--SymbolDecoder.visitedTop] = entry;
                // Each entry has a 4-byte start offset; the next entry's start serves as this
                // one's end.
                int offset = tableBase + (entry << 2);
                int header = dataBuffer.getInt(offset);
                int end = dataBuffer.getInt(offset + 4);
                start = header + 1;
                // low nibble holds the key length, an extra byte when it is zero
                header = byteDataTable[header] & 15;
                if (header == 0) {
                    header = byteDataTable[start++] & 63;
                }

                // Decoding starts after the key bytes; an entry with nothing after its key is
                // rejected.
                start += header;
                if (start >= end) {
                    return false;
                } else {
                    SymbolDecoder.startDecode(start, end, bitCount, -1, -1, -1, 0, (byteDataTable[beginIndex + entry] & 128) != 0, SymbolDecoder.startOffset, false);
                    SymbolDecoder.currentEntry = entry;
                    SymbolDecoder.byteMode = 3;
                    SymbolDecoder.lastSymbol = 0;
                    return true;
                }
            }
        } else {
            return false;
        }
    }

    public static boolean isTerminal(int entry) {
        // Both the low 7 bits of the begin byte must be all set and the offset byte must be 0.
        return (byteDataTable[beginIndex + entry] & 127) == 127 && byteDataTable[offsetBase + entry] == 0;
    }

    public static boolean matchesPrefix(int entry, int prefixLength) {
        boolean matches = false;
        int pos = dataBuffer.getInt(tableBase + (entry << 2));
        int header = byteDataTable[pos] & 255;
        // The high nibble of the header byte holds the prefix length minus one.
        if ((header >>> 4) == prefixLength - 1) {
            header &= 15;
            if (header == 0) {
                header = byteDataTable[++pos] & 63;
            }

            // Matches only a key of exactly two bytes whose last byte is at or below 31.
            if (header == 2 && (byteDataTable[header + pos] & 255) <= 31) {
                matches = true;
            }
        }

        return matches;
    }

    // Binary searches the two sorted ranges of the state for its key; the flags pick ranges and how they shrink.
    private static boolean searchRange(SearchState state, int flags, int limit) {
        boolean found = true;
        short[] key = state.buffer;
        int keyLength = state.rank;
        // A total of 0 means no hit, so entry 0 can never be reported as a match.
        state.total = 0;
        boolean searchUpper = (flags & 2) != 0;
        int lo;
        int hi;
        int mid;
        // Bit 1 searches the lower range [index, lower), bit 2 the upper range [upper, count), bit
        // 4 then moves each range end to its first entry comparing as 1, bit 8 asks only whether
        // an exact hit was found, and bit 16 keeps a miss in the lower range from falling through
        // to the upper one.
        if ((flags & 1) != 0) {
            lo = state.index;
            hi = state.lower;

            int cmp;
            while(true) {
                if (lo >= hi) {
                    mid = lo;
                    break;
                }

                // The + binds tighter than >>>, so this is (lo + hi) >>> 1; the unsigned shift
                // keeps the midpoint right even if the sum overflows int.
                mid = lo + hi >>> 1;
                cmp = compareWord(mid, key, keyLength, limit);
                if (cmp < 0) {
                    lo = mid + 1;
                } else {
                    if (cmp <= 0) {
                        state.total = mid;
                        // Flags 1 and 8 set with 2 clear: the first exact hit in the lower range
                        // ends the search at once.
                        if ((flags & 11) == 9) {
                            state.index = mid;
                            return true;
                        }
                        break;
                    }

                    hi = mid;
                }
            }

            state.index = mid;
            if (mid < state.lower && state.total == 0) {
                cmp = compareWord(mid, key, keyLength, limit);
                // An odd comparison means the key falls outside this range, so both ends are set
                // to 0xf800 to leave it empty.
                if ((cmp & 1) != 0) {
                    state.lower = state.index = '\uf800';
                } else if (cmp == 4) {
                    state.total = mid;
                    if ((flags & 11) == 9) {
                        return true;
                    }
                }
            }

            // Here mid equals hi only when the loop ran out without an exact hit, so the upper
            // range is searched after a lower-range miss unless bit 16 forbids it.
            searchUpper = searchUpper || (flags & 16) == 0 && mid >= hi;
        }

        if (searchUpper) {
            lo = state.upper;
            hi = state.count;
            boolean matched = false;

            int cmp;
            while(true) {
                if (lo >= hi) {
                    mid = lo;
                    break;
                }

                mid = lo + hi >>> 1;
                cmp = compareWord(mid, key, keyLength, limit);
                if (cmp < 0) {
                    lo = mid + 1;
                } else {
                    if (cmp <= 0) {
                        if (state.total == 0) {
                            state.total = mid;
                        }

                        matched = true;
                        break;
                    }

                    hi = mid;
                }
            }

            state.upper = mid;
            if (mid < state.count && !matched) {
                cmp = compareWord(mid, key, keyLength, limit);
                if ((cmp & 1) != 0) {
                    // Setting both ends past bufferLimit leaves the upper range empty.
                    int end = bufferLimit + 1;
                    state.count = end;
                    state.upper = end;
                } else if (cmp == 4 && state.total == 0) {
                    state.total = mid;
                }
            }
        }

        if ((flags & 4) != 0) {
            lo = state.index;
            hi = state.lower;

            while(lo < hi) {
                mid = lo + hi >>> 1;
                int cmp = compareWord(mid, key, keyLength, limit);
                if (cmp == 1) {
                    hi = mid;
                } else {
                    lo = mid + 1;
                }
            }

            state.lower = hi;
            if (searchUpper) {
                lo = state.upper;
                hi = state.count;

                while(lo < hi) {
                    mid = lo + hi >>> 1;
                    int cmp = compareWord(mid, key, keyLength, limit);
                    if (cmp == 1) {
                        hi = mid;
                    } else {
                        lo = mid + 1;
                    }
                }

                state.count = hi;
            }
        }

        if ((flags & 8) != 0) {
            if (state.total == 0) {
                found = false;
            }

            return found;
        } else {
            switch (flags & 3) {
                case 1:
                    // With bit 16 set, only the lower range counts.
                    found = state.index < state.lower || (flags & 16) == 0 && state.upper < state.count;
                    break;
                case 2:
                    found = state.upper < state.count;
                    break;
                case 3:
                    found = state.index < state.lower || state.upper < state.count;
                    break;
                default:
                    found = false;
            }

            return found;
        }
    }

    public static short[] getGlyphMap() {
        return charIndexMap;
    }

    public static char canonicalChar(char ch) {
        int index = charToIndex[ch] & 255;
        // Index 0 means the character has no mapping, so it is returned unchanged.
        return index != 0 ? charMap[charWeightTable[index]] : ch;
    }

    /**
     * Length of an entry: prefix length plus key length, adjusted when the last key byte is a
     * marker at or below 31.
     */
    public static int entryLength(int entry) {
        int pos = dataBuffer.getInt(tableBase + (entry << 2));
        int length = byteDataTable[pos] & 255;
        int prefix = length >>> 4;
        length &= 15;
        if (length == 0) {
            length = byteDataTable[++pos] & 63;
        }

        pos += length;
        int marker = byteDataTable[pos] & 255;
        length += prefix;
        if (marker <= 31) {
            // Examples with prefix 1 and key length 5: a last byte of 10 gives 6 - 1 = 5, a last
            // byte of 24 gives (6 - 2) / 2 = 2, and a last byte above 31 leaves 6.
            if (marker != 24) {
                --length;
            } else {
                length -= 2;
                length >>>= 1;
            }
        }

        return length;
    }

    /**
     * Applies queued candidates until the budget or the remaining count runs out, and returns the
     * budget that is left, which may be negative.
     */
    private static int applyCandidates(int budget, int remaining) {
        int[] candidates = SymbolDecoder.bitMasks;
        // Only the first min(candidateCount, wordsPerBlock) slots are looked at.
        int limit = Math.min(SymbolDecoder.candidateCount, SymbolDecoder.wordsPerBlock);

        for (int slot = 0; slot < limit; ++slot) {
            int candidate = candidates[slot];
            // low 19 bits hold the entry, the top byte its weight
            int entry = 524287 & candidate;

            // Entries above bufferLimit are skipped and stay queued; used slots are cleared to 0
            // so they are not applied twice.
            if (entry <= bufferLimit) {
                candidates[slot] = 0;
                budget -= tryAddCandidate(entry, SymbolDecoder.symbolMask & SymbolDecoder.lastSymbol, (byte)(candidate >>> 24), (byte)1, (short)255);
                if (--remaining == 0 || budget <= 0) {
                    break;
                }
            }
        }

        return budget;
    }

    // Looks for the best split of the current symbols into two dictionary words and queues it as a token.
    private static int buildCandidates(int length, int maxFlag, int budget) {
        if (length >= 2) {
            int bestSplit = -1;
            short[] symbols = SymbolDecoder.treeState.items;
            // Bits of this mask are the prefix lengths to try; for example, length 10 gives 14 | 7
            // << 7 = 910, which is bits 1–3 and 7–9.
            int wanted = (length > 3 ? 0xe | 7 << length - 3 : 14) & -1 >> 32 - length;
            if (SymbolDecoder.stopSymbol != 0) {
                int stopLength = entryLength(SymbolDecoder.stopSymbol);
                int stopBit = 1 << stopLength;
                // The stop symbol is recorded under its own length, so that length is not searched
                // again below.
                if ((SymbolDecoder.filledLengths & stopBit) == 0) {
                    SymbolDecoder.depths[stopLength] = SymbolDecoder.stopSymbol;
                    SymbolDecoder.filledLengths |= stopBit;
                }
            }

            searchState.reset();
            short[] key = searchState.buffer;
            // Only lengths not already in filledLengths are searched; depths[n] keeps the chosen
            // entry for prefix length n, and 0 means none.
            int pending = ~SymbolDecoder.filledLengths & wanted;
            if (pending != 0) {
                for(int pos = 0; pos < length; ++pos) {
                    key[pos] = symbols[pos];
                }
            }

            int previous = 0;

            // for each missing prefix length, find the widest entry matching that prefix
            while(pending != 0) {
                int prefixLength = Integer.numberOfTrailingZeros(pending);
                int bit = 1 << prefixLength;
                pending &= ~bit;
                searchState.rank = prefixLength;
                // The bit is marked before the search, so a length that finds nothing is still not
                // retried and keeps depths 0.
                SymbolDecoder.filledLengths |= bit;
                int best = 0;
                if (walkState(searchState, 29, previous)) {
                    int entry = searchState.total;
                    int bestWidth = getGlyphWidth(entry);
                    if (getLeadingFlag(entry) <= maxFlag) {
                        best = entry;

                        // Following entries that share the prefix and have the same code length
                        // are scanned, and the widest one is kept; 63487 is the last entry
                        // checked.
                        while(entry < 63487) {
                            ++entry;
                            if ((compareWord(entry, key, searchState.rank, 0) & 1) != 0) {
                                break;
                            }

                            if (readCodeLength(entry, maxFlag) != prefixLength) {
                                break;
                            }

                            int width = getGlyphWidth(entry);
                            if (width > bestWidth) {
                                best = entry;
                                bestWidth = width;
                            }
                        }
                    }
                }

                SymbolDecoder.depths[prefixLength] = best;
                previous = prefixLength;
            }

            int filled = SymbolDecoder.filledLengths;

            int bestRight = 0;
            int bestLeft = 0;
            int bestScore = 0;
            for(int split = 1; split < length; ++split) {
                if ((filled & 1 << split) != 0) {
                    int rest = length - split;
                    boolean skip = false;
                    // a lone boundary symbol or a head/tail pair is not split off
                    if (rest == 1 && symbols[split] == boundarySymbol) {
                        skip = true;
                    } else if (rest <= 2 && symbols[split] == charPairHead && symbols[split + 1] == charPairTail) {
                        skip = true;
                    }

                    if (!skip) {
                        int left = SymbolDecoder.depths[split];
                        if (left != 0) {
                            searchState.rank = rest;

                            for(int pos = 0; pos < rest; ++pos) {
                                key[pos] = symbols[split + pos];
                            }

                            searchState.index = 0;
                            if (walkState(searchState, 25, 0)) {
                                int right = searchState.total;
                                if (getLeadingFlag(right) <= maxFlag) {
                                    do {
                                        int leftWidth = getGlyphWidth(left);
                                        int rightWidth = getGlyphWidth(right);
                                        int score = leftWidth + rightWidth;
                                        // A single symbol on either side with width 255 adds 512,
                                        // which outranks any plain sum of two widths.
                                        if (split == 1 && leftWidth == 255 || rest == 1 && rightWidth == 255) {
                                            score |= 512;
                                        }

                                        // Each side needs at least 4 symbols or a width of 248 or
                                        // more to be accepted.
                                        if (score > bestScore && (split >= 4 || leftWidth >= 248) && (rest >= 4 || rightWidth >= 248)) {
                                            bestRight = right;
                                            bestLeft = left;
                                            bestScore = score;
                                            bestSplit = split;
                                        }
                                    } while(++right <= 63487 && (compareWord(right, key, searchState.rank, 0) & 1) == 0 && readCodeLength(right, maxFlag) == rest);
                                }
                            }
                        }
                    }
                }
            }

            if (bestSplit > 0) {
                TextToken token = blockPool.acquire();
                token.type = 0;
                stemWord(bestLeft, token.text, false);
                int symbolPos = 0;

                // The buffer gets one symbol per character of the left word, so symbolPos ends at
                // its text length.
                for(int charPos = 0, end = token.text.length(); charPos < end; ++charPos) {
                    char ch = token.text.charAt(charPos);
                    token.buffer.buffer[symbolPos] = charIndexMap[charToIndex[ch] & 255];
                    ++symbolPos;
                }

                token.text.append(' ');
                stemWord(bestRight, token.text, false);

                // Starting one past symbolPos skips the appended space, so the buffer holds both
                // words back to back with no space symbol.
                for(int charPos = symbolPos + 1, end = token.text.length(); charPos < end; ++charPos) {
                    char ch = token.text.charAt(charPos);
                    token.buffer.buffer[symbolPos] = charIndexMap[charToIndex[ch] & 255];
                    ++symbolPos;
                }

                token.buffer.index = symbolPos;
                token.start = 0;
                if (SymbolDecoder.startOffset == 1 && !anyFlagged(token.buffer.buffer, token.buffer.index) || SymbolDecoder.startOffset == 2) {
                    token.text.setCharAt(0, toUpperChar(token.text.charAt(0)));
                }

                token.mark = 1;
                token.length = 127;
                SymbolDecoder.currentNode = token;
                SymbolDecoder.nodeStack.add(token);
                // The cost charged depends only on the symbol count of the joined token.
                budget -= SymbolDecoder.dictReader.altClassBytes[token.buffer.index];
            }
        }

        return budget;
    }

    // Position code of the accented letter in a Latin-script word: 0 without accents, 24 when none of the known positions fits.
    static short accentPosition(CharSequence word) {
        short result = 0;
        int length = word.length();
        boolean sawAccent = false;

        for(int pos = 0; pos != length; ++pos) {
            char ch = word.charAt(pos);
            // plain is the counterpart searched for elsewhere in the word to decide whether this
            // letter is the first or the last of its kind.
            char plain = ' ';
            switch (mapChar(ch)) {
                case 'ç':
                    plain = 99;
                    break;
                case 'é':
                case 'ë':
                    plain = 101;
                    break;
                case 'ñ':
                    plain = 110;
                    break;
                case 'ö':
                    plain = 111;
                    break;
                case 'ü':
                    plain = 117;
                    break;
                case 'š':
                    plain = 115;
                    break;
                default:
                    continue;
            }

            boolean isFirst = true;

            int scan;
            for(scan = 0; scan != pos; ++scan) {
                if (mapChar(word.charAt(scan)) == plain) {
                    isFirst = false;
                    break;
                }
            }

            boolean isLast = true;

            for(scan = length - 1; scan != pos; --scan) {
                if (mapChar(word.charAt(scan)) == plain) {
                    isLast = false;
                    break;
                }
            }

            byte code = 0;
            if (isFirst) {
                switch (ch) {
                    case 'Ö':
                    case 'ö':
                        code = 3;
                        break;
                    case 'É':
                    case 'é':
                        code = 1;
                        break;
                    case 'Ü':
                    case 'ü':
                        code = 4;
                        break;
                    case 'Š':
                    case 'š':
                        code = 7;
                        break;
                    default:
                        break;
                }

                // The first letter that fits a case ends the scan with its code.
                if (code != 0) {
                    return code;
                }
            }

            if (isLast) {
                switch (ch) {
                    case 'Ë':
                    case 'ë':
                        code = 2;
                        break;
                    case 'Ç':
                    case 'ç':
                        code = 5;
                        break;
                    case 'Ñ':
                    case 'ñ':
                        code = 6;
                        break;
                    default:
                        break;
                }

                if (code != 0) {
                    return code;
                }
            }

            sawAccent = true;
        }

        if (sawAccent) {
            result = 24;
        }

        return result;
    }

    private static void resetState() {
        outIndex = 0;
        int entry = SymbolDecoder.chosen;
        // A run of 120 is used only for an entry of width 255 and length at most 5, otherwise 80.
        int runLength = getGlyphWidth(entry) == 255 && entryLength(entry) <= 5 ? 120 : 80;
        fillRun(entry, runLength);
    }
}
