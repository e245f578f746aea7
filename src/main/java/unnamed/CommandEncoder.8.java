package unnamed;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class CommandEncoder
{
    public static ByteBuffer dataBuffer;
    private static int tableBase;
    private static int beginIndex;
    private static int offsetBase;
    private static int auxOffset;
    public static int bitCount;
    public static short charCount;
    static short fallbackGlyph;
    public static int dataCount;
    public static short[] commandBuffer;
    private static char[] charMap;
    private static short[] charIndex;
    public static byte[] charToIndex;
    public static byte[] altClassBytes;
    public static short ligatureFlag;
    public static short hyphenGlyph;
    public static short kashidaWidth;
    public static short nineGlyph;
    public static short glyphSlotW;
    public static short glyphSlotX;
    public static short aGlyph;
    public static short boundaryB;
    public static short charPairHead;
    public static short charPairTail;
    public static int count;
    private static int gapCount;
    private static StringBuilder outputBuffer;
    static int dictDepth;
    static int charTrieOffset;
    static int stateIndex;
    private static int outIndex;
    public static short[] charWeightTable;
    public static int[] variantMasks;
    public static int[] classFlags;
    static short keyNTilde;
    static short keyLowerU;
    static short chainFlags;
    public static byte[] byteDataTable;
    public static int bufferLimit;
    public static int entryCount;
    static short keyCyrillicShcha;
    static int[] history;
    private static ShortList scratchList;
    private static ArrayList<TextToken> tokenPool;
    private static ShortList table2;
    private static int[] codeScratch;
    private static int maxCacheSize;
    private static int[] hashTable2;
    private static int[] bitMasks;
    private static int[] bucketStamp;
    private static int currentStamp;
    private static int[] matchTable;
    
    private static void loadCharMap(final int offset) {
        // charCount is inclusive, so the map holds charCount + 1 entries.
        charMap = new char[(CommandEncoder.charCount) + 1];
        for (short index = 0; index <= CommandEncoder.charCount; ++index) {
            final char char1 = CommandEncoder.dataBuffer.getChar((index << 1) + offset);
            CommandEncoder.charMap[index] = char1;
            // Only the low eight bits of the index are kept.
            CommandEncoder.charToIndex[char1] = (byte)(index & 0xFF);
            // charIndex has 1280 slots, so only chars below 0x500 get an entry.
            if (char1 < '\u0500') {
                CommandEncoder.charIndex[char1] = index;
            }
        }
        // These code points are all below 1280; one absent from the data reads 0, the same as the
        // char at index 0.
        CommandEncoder.glyphSlotW = CommandEncoder.charIndex[1096];
        CommandEncoder.glyphSlotX = CommandEncoder.charIndex[1097];
        CommandEncoder.aGlyph = CommandEncoder.charIndex[97];
        CommandEncoder.boundaryB = CommandEncoder.charIndex[1072];
        CommandEncoder.charPairHead = CommandEncoder.charIndex[1085];
        CommandEncoder.charPairTail = CommandEncoder.charIndex[1086];
        CommandEncoder.hyphenGlyph = CommandEncoder.charIndex[45];
        CommandEncoder.kashidaWidth = CommandEncoder.charIndex[46];
        CommandEncoder.ligatureFlag = CommandEncoder.charIndex[48];
        CommandEncoder.nineGlyph = CommandEncoder.charIndex[57];
    }
    
    public static boolean hasPendingBits() {
        return CommandEncoder.auxOffset != 0;
    }
    
    private static boolean isShortRunAt(final int runIndex) {
        int n = CommandEncoder.dataBuffer.getInt(CommandEncoder.tableBase + (runIndex << 2));
        // The low nibble is the payload length; 0 means the next byte holds it in its low six
        // bits.
        int n2 = CommandEncoder.byteDataTable[n] & 0xFF & 0xF;
        if (n2 == 0) {
            ++n;
            n2 = (CommandEncoder.byteDataTable[n] & 0x3F);
        }
        // n2 + n is the last payload byte with or without the length byte; the run is short when
        // that byte is 8 to 31.
        final int n3 = CommandEncoder.byteDataTable[n2 + n] & 0xFF;
        return n3 <= 31 && n3 >= 8;
    }
    
    public static boolean hasRunOfLength(final int runIndex, final int n) {
        boolean b = false;
        int n2 = CommandEncoder.dataBuffer.getInt(CommandEncoder.tableBase + (runIndex << 2));
        final int n3 = CommandEncoder.byteDataTable[n2] & 0xFF;
        // The high nibble must equal n - 1, and the payload must be two bytes ending in a byte of
        // 31 or less with nonzero low three bits.
        if ((n3 >>> 4) == n - 1) {
            int n4 = n3 & 0xF;
            if (n4 == 0) {
                ++n2;
                n4 = (CommandEncoder.byteDataTable[n2] & 0x3F);
            }
            if (n4 == 2) {
                final int n5 = CommandEncoder.byteDataTable[n4 + n2] & 0xFF;
                if (n5 <= 31 && (n5 & 0x7) != 0x0) {
                    b = true;
                }
            }
        }
        return b;
    }
    
    public static short[] getShortTable() {
        return CommandEncoder.commandBuffer;
    }
    
    public static int getGlyphWidth(final int n) {
        final int n2 = CommandEncoder.byteDataTable[CommandEncoder.beginIndex + n] & 0x7F;
        // Codes up to 63487 add 128 to the seven-bit value; larger codes, the three-byte ones in
        // fillRun, use it as is. Example: byte 5 gives 133 for code 100 and 5 for code 64000.
        return (n <= 63487) ? (n2 + 128) : n2;
    }
    
    private static int reduceByCosts(int n, int n2) {
        short n3 = 0;
        if (SymbolDecoder.treeState.rank > 0) {
            n3 = SymbolDecoder.codeBuffer[0];
        }
        final int n4 = TokenStore.lookupTokens(n, n3, CommandEncoder.codeScratch);
        final SearchState treeState = SymbolDecoder.treeState;
        for (int i = 0; i < n4; ++i) {
            n = CommandEncoder.codeScratch[i];
            // Codes above bufferLimit skip the range, count and depth filters.
            if (n <= CommandEncoder.bufferLimit) {
                if (n < treeState.index || (n >= treeState.lower && n < treeState.upper)) {
                    continue;
                }
                if (n >= treeState.count) {
                    continue;
                }
                final int leadingFlag = getLeadingFlag(n);
                // A leading flag of 192 passes at any depth.
                if (leadingFlag > SymbolDecoder.dictReader.depth && leadingFlag != 192) {
                    continue;
                }
            }
            // Codes marked in this epoch are skipped; only the low 13 bits index the marks, so
            // codes sharing them collide.
            if (SymbolDecoder.epochMarks[n & 0x1FFF] == SymbolDecoder.epoch) {
                continue;
            }
            final int tryInsertCandidate = tryInsertCandidate(n, -1, (byte)7, false, SymbolDecoder.startOffset, (byte)0, (short)254);
            // A successful insert charges its cost to the budget; a failed one is stored under the
            // current blockSize.
            if (tryInsertCandidate >= 0) {
                n2 -= tryInsertCandidate;
            }
            else {
                TokenStore.storeToken(SymbolDecoder.blockSize, n3, n);
            }
        }
        return n2;
    }
    
    private static int applyPairCost(final int n, int n2, final int n3) {
        final int rank = SymbolDecoder.treeState.rank;
        // With fewer than two symbols the budget is returned unchanged.
        if (rank < 2) {
            return n2;
        }
        final short[] codes = SymbolDecoder.wordCodes;
        final int[] offsets = SymbolDecoder.wordOffsets;
        final byte[] kinds = SymbolDecoder.wordKinds;
        final short[] array = SymbolDecoder.treeState.buffer;
        final short[] buffer = CommandEncoder.table2.buffer;
        if (rank > n) {
            final short[] codes2 = SymbolDecoder.codes;
            int exactIndex;
            if (SymbolDecoder.symbolIndex < 2) {
                // seed the candidates from the first two symbols and the variants of the second one
                final short n5 = array[0];
                final short n6 = array[1];
                buffer[0] = n5;
                buffer[1] = n6;
                final short encodeKey = WordDictionary.encodeKey(buffer, 2);
                final int range = WordDictionary.findRange(encodeKey, WordDictionary.getBucketSize(encodeKey), buffer, 2, 0);
                int n4;
                if (range != 0) {
                    codes[0] = encodeKey;
                    offsets[0] = range;
                    kinds[0] = 0;
                    n4 = 1;
                    // The seeded pair is the exact word only when rank is 2.
                    exactIndex = (rank == 2) ? 0 : -1;
                }
                else {
                    n4 = 0;
                    exactIndex = -1;
                }
                int variants = CommandEncoder.variantMasks[n6];
                while (variants != 0) {
                    final int bit = Integer.numberOfTrailingZeros(variants);
                    variants &= ~(1 << bit);
                    buffer[1] = codes2[bit];
                    final short encodeKey2 = WordDictionary.encodeKey(buffer, 2);
                    final int range2 = WordDictionary.findRange(encodeKey2, WordDictionary.getBucketSize(encodeKey2), buffer, 2, 0);
                    if (range2 != 0) {
                        codes[n4] = encodeKey2;
                        offsets[n4] = range2;
                        kinds[n4] = 1;
                        ++n4;
                    }
                }
                SymbolDecoder.markBase = 0;
                SymbolDecoder.wordLimit = n4;
            }
            else {
                exactIndex = -1;
            }
            // Positions below 2 come from the seeding; j is the prefix length checked once symbol
            // n7 is added.
            int n7 = Math.max(n, 2);
            int j = n7 + 1;
            // extend the candidates one symbol at a time, alternating between the two halves of the lists
            extend:
            while (n7 < rank) {
                int read = SymbolDecoder.markBase;
                final int readEnd = SymbolDecoder.wordLimit;
                final int writeEnd;
                final int writeStart;
                int write;
                // The lists are split into halves 0-24 and 25-49; each pass reads one half and
                // writes the other, so the arrays need at least 50 entries.
                if (SymbolDecoder.markBase == 0) {
                    writeEnd = 50;
                    writeStart = 25;
                    write = 25;
                }
                else {
                    writeEnd = 25;
                    writeStart = 0;
                    write = 0;
                }
                final short symbol = array[n7];
                while (true) {
                    fill: {
                        if (read < readEnd) {
                            final short code = codes[read];
                            final int offset = offsets[read];
                            int kind = kinds[read];
                            buffer[n7] = symbol;
                            if (WordDictionary.findRange(code, offset, buffer, j, n7) != 0) {
                                codes[write] = code;
                                offsets[write] = offset;
                                kinds[write] = (byte)kind;
                                // A full half ends the pass; remaining candidates are dropped.
                                if (++write == writeEnd) {
                                    break fill;
                                }
                            }
                            // A candidate that has used n3 substitutions is tried only with the
                            // exact symbol.
                            if (kind >= n3) {
                                ++read;
                                continue;
                            }
                            int symbolVariants = CommandEncoder.variantMasks[symbol];
                            ++kind;
                            while (symbolVariants != 0) {
                                final int bit = Integer.numberOfTrailingZeros(symbolVariants);
                                symbolVariants &= ~(1 << bit);
                                buffer[n7] = codes2[bit];
                                if (WordDictionary.findRange(code, offset, buffer, j, n7) == 0) {
                                    continue;
                                }
                                codes[write] = code;
                                offsets[write] = offset;
                                kinds[write] = (byte)kind;
                                if (++write == writeEnd) {
                                    break;
                                }
                            }
                            if (write != writeEnd) {
                                ++read;
                                continue;
                            }
                        }
                    }
                    SymbolDecoder.markBase = writeStart;
                    SymbolDecoder.wordLimit = write;
                    // With no survivor the list is left empty and extending stops; exactIndex then
                    // keeps its earlier value.
                    if (writeStart == write) {
                        break;
                    }
                    n7 = j;
                    ++j;
                    continue extend;
                }
                break;
            }
            int j2 = SymbolDecoder.markBase;
            final int wordLimit3 = SymbolDecoder.wordLimit;
            while (j2 < wordLimit3) {
                if (kinds[j2] == 0) {
                    exactIndex = j2;
                    break;
                }
                ++j2;
            }
            SymbolDecoder.exactIndex = exactIndex;
            SymbolDecoder.symbolIndex = rank;
        }
        // keep the three best-scoring words
        int best = 0;
        int bestScore = -1;
        int second = 0;
        int secondScore = -1;
        int third = 0;
        int thirdScore = -1;
        final int markBase = SymbolDecoder.markBase;
        final int wordLimit = SymbolDecoder.wordLimit;
        for (int k = markBase; k < wordLimit; ++k) {
            final short n17 = codes[k];
            final int n18 = offsets[k];
            final int n19 = kinds[k];
            final int n20 = 64 - n19 << 8;
            // A set top bit on an exact candidate's offset carries a position in its low 15 bits.
            if ((Integer.MIN_VALUE & n18) != 0x0 && n19 == 0) {
                SymbolDecoder.exactPosition = WordDictionary.getPosition(n17, n18 & Short.MAX_VALUE);
            }
            // At most five words, the size of matchTable, are taken per candidate.
            final int matches = WordDictionary.copyOffsets(n17, n18, CommandEncoder.matchTable, CommandEncoder.matchTable.length);
            for (int l = 0; l < matches; ++l) {
                final int n21 = CommandEncoder.matchTable[l];
                // Fewer variant substitutions win in the high bits, then shorter words in the low
                // byte. Example: kind 0 and length 5 give 16384 | 59 = 16443, beating kind 1 and
                // length 3 at 16128 | 61 = 16189. The low byte holds 64 - length only for words up
                // to 64 chars.
                final int score = (64 - WordDictionary.getWord(n21).length()) | n20;
                // Strict comparisons keep the earlier word on ties.
                if (score > bestScore) {
                    thirdScore = secondScore;
                    third = second;
                    secondScore = bestScore;
                    second = best;
                    bestScore = score;
                    best = n21;
                }
                else if (score > secondScore) {
                    thirdScore = secondScore;
                    third = second;
                    secondScore = score;
                    second = n21;
                }
                else if (score > thirdScore) {
                    thirdScore = score;
                    third = n21;
                }
            }
        }
        if (best != 0) {
            // 64 - (score >>> 8) recovers the substitution count. Word 0 counts as no candidate,
            // and each later pick is tried only while budget remains.
            n2 -= tryInsertCandidate(best, 0, (byte)4, false, SymbolDecoder.startOffset, (byte)(64 - (bestScore >>> 8)), (short)128);
            if (n2 > 0 && second != 0) {
                n2 -= tryInsertCandidate(second, 0, (byte)4, false, SymbolDecoder.startOffset, (byte)(64 - (secondScore >>> 8)), (short)127);
                if (n2 > 0 && third != 0) {
                    n2 -= tryInsertCandidate(third, 0, (byte)4, false, SymbolDecoder.startOffset, (byte)(64 - (thirdScore >>> 8)), (short)126);
                }
            }
        }
        return n2;
    }
    
    private static void decodeRun() {
        CommandEncoder.outIndex = 0;
        final int runOffset = SymbolDecoder.runOffset;
        if (runOffset == 0) {
            return;
        }
        final short short1 = CommandEncoder.dataBuffer.getShort(runOffset);
        // byte-coded entries, char-coded entries and an optional trailing 24-bit entry
        int n2 = short1 & 0x7F;
        int n3;
        int n4;
        int n6;
        // 126 means a one-byte header and a single 24-bit entry.
        if (n2 == 126) {
            n3 = runOffset + 1;
            n4 = 1;
            n6 = 0;
            n2 = 0;
        }
        else if ((short1 & 0x80) != 0x0) {
            // With bit 0x80 the high header byte counts two-byte entries and the header is two
            // bytes.
            n6 = short1 >>> 8;
            n3 = runOffset + 2;
            n4 = 0;
        }
        else {
            n3 = runOffset + 1;
            n4 = 0;
            n6 = 0;
        }
        // Counts are clipped to the 120 slots of hashTable2; clipping drops the char and 24-bit
        // entries, or shortens the char entries.
        if (n2 > CommandEncoder.maxCacheSize) {
            n2 = CommandEncoder.maxCacheSize;
            n4 = 0;
            n6 = 0;
        }
        else if (n2 + n6 > CommandEncoder.maxCacheSize) {
            n6 = CommandEncoder.maxCacheSize - n2;
            n4 = 0;
        }
        while (n2 > 0) {
            final int n7 = CommandEncoder.byteDataTable[n3++] & 0xFF;
            int value = SymbolDecoder.pendingSymbols[n7];
            // Entries are stored as magnitudes, so a sign in pendingSymbols never reaches
            // hashTable2.
            if (value <= 0) {
                value = -value;
            }
            CommandEncoder.hashTable2[CommandEncoder.outIndex++] = value;
            --n2;
        }
        int n5 = 0;
        while (n6 > 0) {
            final char char2 = CommandEncoder.dataBuffer.getChar(n3);
            n3 += 2;
            // The top bit ends the entries looked up in pendingSymbols; the char entries after it
            // are stored as raw values.
            n5 = ((char2 & 0x8000) != 0x0) ? 1 : 0;
            final int n8 = char2 & 0x7FFF;
            int value2 = SymbolDecoder.pendingSymbols[n8];
            if (value2 <= 0) {
                value2 = -value2;
            }
            CommandEncoder.hashTable2[CommandEncoder.outIndex++] = value2;
            --n6;
            if (n5 != 0) {
                break;
            }
        }
        if (n5 != 0) {
            while (n6 > 0) {
                int n9 = CommandEncoder.dataBuffer.getChar(n3);
                n3 += 2;
                if (n9 <= 0) {
                    n9 = -n9;
                }
                CommandEncoder.hashTable2[CommandEncoder.outIndex++] = n9;
                --n6;
            }
        }
        if (n4 != 0) {
            // Four bytes are read and the low 24 bits kept; the entry takes three.
            int n12 = CommandEncoder.dataBuffer.getInt(n3) & 0xFFFFFF;
            n3 += 3;
            if (n12 <= 0) {
                n12 = -n12;
            }
            CommandEncoder.hashTable2[CommandEncoder.outIndex++] = n12;
        }
    }
    
    public static boolean matchesMask(final int n, final int n2) {
        // -1 matches everything; otherwise the entry's class byte selects a mask tested against
        // n2.
        return n2 == -1 || (CommandEncoder.bitMasks[CommandEncoder.byteDataTable[CommandEncoder.offsetBase + n] & 0xFF] & n2) != 0x0;
    }
    
    public static short[] getRangeTable() {
        return CommandEncoder.charWeightTable;
    }
    
    private static int decodeCodeAt(int n) {
        n = CommandEncoder.tableBase + (n << 2);
        while (true) {
            final int n2 = CommandEncoder.dataBuffer.getInt(n);
            final byte[] byteDataTable = CommandEncoder.byteDataTable;
            final int n3 = n2 + 1;
            final int n4 = byteDataTable[n2] & 0xFF;
            // Nibbles above 1 step back to the previous slot, so a nibble-0 entry must precede or
            // the walk leaves the table.
            switch (n4 >>> 4) {
                default: {
                    n -= 4;
                    continue;
                }
                case 1: {
                    int n5 = n3;
                    if ((n4 & 0xF) == 0x0) {
                        ++n5;
                    }
                    final int n6 = CommandEncoder.byteDataTable[n5] & 0xFF;
                    int n8;
                    int n7;
                    do {
                        n -= 4;
                        n8 = CommandEncoder.dataBuffer.getInt(n);
                        n7 = n8 + 1;
                    } while ((CommandEncoder.byteDataTable[n8] & 0xFF) >>> 4 != 0);
                    int n9 = n7;
                    if ((CommandEncoder.byteDataTable[n8] & 0xF) == 0x0) {
                        ++n9;
                    }
                    // The low byte is the first payload byte of the nearest earlier nibble-0
                    // entry; this entry's first payload byte becomes the high byte only when above
                    // 31.
                    return (CommandEncoder.byteDataTable[n9] & 0xFF) | ((n6 > 31) ? (n6 << 8) : 0);
                }
                case 0: {
                    int n10 = n4 & 0xF;
                    int n12;
                    int n11;
                    if (n10 == 0) {
                        n10 = (CommandEncoder.byteDataTable[n3] & 0x3F);
                        n11 = n3 + 1;
                        n12 = 0;
                    }
                    else {
                        n11 = n3;
                        n12 = 0;
                    }
                    int n13;
                    int n14;
                    if (n10 >= 2) {
                        n13 = (CommandEncoder.byteDataTable[n11] & 0xFF);
                        n14 = (CommandEncoder.byteDataTable[n11 + 1] & 0xFF);
                    }
                    else {
                        n13 = (CommandEncoder.byteDataTable[n11] & 0xFF);
                        n14 = 0;
                    }
                    // A second byte of 31 or less is not a high byte. Example: payload 0x41 0x50
                    // gives 0x5041, payload 0x41 0x1F gives 0x41.
                    if (n14 > 31) {
                        n12 = n14;
                    }
                    return (n12 << 8) | n13;
                }
            }
        }
    }
    
    private static void advanceGeneration() {
        // Stamp 0 is never live: on wraparound every bucket is cleared and counting restarts at 1.
        if (++CommandEncoder.currentStamp != 0) {
            return;
        }
        Arrays.fill(CommandEncoder.bucketStamp, 0);
        ++CommandEncoder.currentStamp;
    }
    
    private static boolean fillRun(final int n, final int n2) {
        final int slot = CommandEncoder.tableBase + (n << 2);
        final int int1 = CommandEncoder.dataBuffer.getInt(slot);
        // The next slot's start bounds this entry, so the slot after n must exist.
        final int int2 = CommandEncoder.dataBuffer.getInt(slot + 4);
        final byte[] byteDataTable = CommandEncoder.byteDataTable;
        final int n3 = int1 + 1;
        int n4 = byteDataTable[int1] & 0xF;
        int n5;
        if (n4 == 0) {
            n4 = (CommandEncoder.byteDataTable[n3] & 0x3F);
            n5 = n3 + 1;
        }
        else {
            n5 = n3;
        }
        int i = n5 + n4;
        int n6;
        // Bit 0x80 of this byte means each code carries a record to skip; getGlyphWidth reads the
        // low seven bits of the same byte.
        if ((CommandEncoder.byteDataTable[CommandEncoder.beginIndex + n] & 0x80) != 0x0) {
            n6 = 1;
        }
        else {
            n6 = 0;
        }
        int n7 = 0;
        while (i < int2) {
            final ByteBuffer dataBuffer = CommandEncoder.dataBuffer;
            // Four bytes are read even when two or three are used, so the buffer must extend past
            // the last code.
            final int int3 = dataBuffer.getInt(i);
            int n8 = int3 & 0xFFFF;
            i += 2;
            if (n8 > 63487) {
                ++i;
                // Codes above 63487 take a third byte: the low 11 bits are kept and the third byte
                // lands at bits 11 to 18. Example: low 16 bits 0xF803 with third byte 0x02 give 3
                // | 0x1000 = 4099.
                n8 = (int3 & 0x7FF) | ((int3 & 0xFF0000) >> 5);
            }
            if (n6 != 0) {
                final short short1 = dataBuffer.getShort(i);
                int n11 = short1 & 0x7F;
                switch (n11) {
                    // 126 is one header byte plus one 24-bit entry, four bytes in all.
                    case 126: {
                        ++n7;
                        i += 4;
                        // Records follow only the first bitCount codes.
                        n6 = (n7 < CommandEncoder.bitCount) ? 1 : 0;
                        break;
                    }
                    // 127 is a one-byte record and ends records for the remaining codes.
                    case 127: {
                        ++i;
                        ++n7;
                        n6 = 0;
                        break;
                    }
                    default: {
                        ++n7;
                        ++n11;
                        // (short1 >>> 7 & 0x1FE) is twice the high header byte, the bytes of the
                        // char entries; the + 1 and ++n11 cover the header, so a flagged record
                        // spans 2 + count + 2 * chars bytes and an unflagged one 1 + count, the
                        // layout decodeRun reads.
                        i += (((short1 & 0x80) != 0x0) ? (short1 >>> 7 & 0x1FE) + 1 : 0) + n11;
                        n6 = (n7 < CommandEncoder.bitCount) ? 1 : 0;
                        break;
                    }
                }
            }
            CommandEncoder.hashTable2[CommandEncoder.outIndex++] = n8;
            // outIndex is not reset here, so codes append after decodeRun's output; true once n2
            // values are held.
            if (CommandEncoder.outIndex >= n2) {
                return true;
            }
        }
        return false;
    }
    
    private static int readPrevCode(final int n) {
        int slot = CommandEncoder.tableBase + (n << 2);
        final int int1 = CommandEncoder.dataBuffer.getInt(slot);
        final byte[] byteDataTable = CommandEncoder.byteDataTable;
        final int n2 = int1 + 1;
        final int n3 = byteDataTable[int1] & 0xFF;
        final int n4 = n3 >>> 4;
        final int n5 = n3 & 0xF;
        int n6;
        int n7;
        if (n5 == 0) {
            n7 = (CommandEncoder.byteDataTable[n2] & 0x3F);
            n6 = n2 + 1;
        }
        else {
            n6 = n2;
            n7 = n5;
        }
        final int n8 = n7 - 1;
        int n9 = n4 + n8;
        int n10 = n6 + n8;
        int n11 = n8;
        // A last byte of 31 or less is not part of the code and is stepped over.
        if ((CommandEncoder.byteDataTable[n10] & 0xFF) <= 31) {
            n9 = n4 + n8 - 1;
            n11 = n8 - 1;
            --n10;
        }
        if (n11 >= 1) {
            return (CommandEncoder.byteDataTable[n10] & 0xFF) | (CommandEncoder.byteDataTable[n10 - 1] & 0xFF) << 8;
        }
        if (n4 == 0) {
            return CommandEncoder.byteDataTable[n10] & 0xFF;
        }
        final int i = CommandEncoder.byteDataTable[n10] & 0xFF;
        final int n15 = n9 - 1;
        if (n4 == 0 && n15 == 0) {
            return i << 8;
        }
        // walk back through the preceding entries until one covers the wanted position
        while (true) {
            slot -= 4;
            final int int2 = CommandEncoder.dataBuffer.getInt(slot);
            final int n17 = int2 + 1;
            final int n18 = CommandEncoder.byteDataTable[int2] & 0xFF;
            final int n19 = n18 >>> 4;
            final int n20 = n18 & 0xF;
            int n21;
            int n22;
            if (n20 == 0) {
                n21 = (CommandEncoder.byteDataTable[n17] & 0x3F);
                n22 = n17 + 1;
            }
            else {
                n22 = n17;
                n21 = n20;
            }
            // An entry's high nibble is the position its payload starts at; the entry covering
            // position n15 supplies the high byte. Reaching a nibble-0 entry without a match gives
            // 0.
            if (n19 <= n15 && n21 + n19 > n15) {
                return (CommandEncoder.byteDataTable[n22 + n15 - n19] & 0xFF) << 8 | i;
            }
            if (n19 == 0) {
                return 0;
            }
        }
    }
    
    private static int computeAltChar(final int n) {
        int char1 = 0;
        // Only words above 1 are tried, and only when the first char has a different case variant;
        // 0 means none, including a match back to n.
        if (n > 1) {
            decodeWordWithPunctuation(n, CommandEncoder.outputBuffer, true);
            if (CommandEncoder.outputBuffer.length() != 0) {
                final char char2 = CommandEncoder.outputBuffer.charAt(0);
                if (getCaseVariant(char2) != char2) {
                    final int n2 = char1 = searchMatch(CommandEncoder.outputBuffer, true);
                    if (n2 == n) {
                        char1 = 0;
                    }
                }
            }
        }
        return char1;
    }
    
    static {
        CommandEncoder.outputBuffer = new StringBuilder(80);
        CommandEncoder.history = new int[16];
        CommandEncoder.scratchList = new ShortList(64);
        CommandEncoder.tokenPool = new ArrayList<>(48);
        CommandEncoder.table2 = new ShortList(64);
        CommandEncoder.codeScratch = new int[16];
        CommandEncoder.maxCacheSize = Math.max(120, 80);
        CommandEncoder.hashTable2 = new int[CommandEncoder.maxCacheSize];
        CommandEncoder.charIndex = new short[1280];
        // 65536 entries cover every char value.
        CommandEncoder.charToIndex = new byte[65536];
        CommandEncoder.bucketStamp = new int[128];
        // Starting at 0 makes the first generation 1, which no cleared bucket holds.
        CommandEncoder.currentStamp = 0;
        CommandEncoder.matchTable = new int[5];
    }
}
