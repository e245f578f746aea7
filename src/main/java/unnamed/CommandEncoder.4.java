package unnamed;
import java.nio.ByteBuffer;
import java.util.ArrayList;

/**
 * All fields are static, so every caller shares one set of tables and scratch buffers.
 */
public class CommandEncoder {
    private static int tableBase;
    private static int beginIndex;
    private static int blankGlyph;
    private static int auxOffset;
    private static int bufferMode;
    private static int currentMask;
    private static int lastMask;
    private static int savedMask;
    public static int bufferLimit;
    public static ByteBuffer dataBuffer;
    public static int bitCount;
    static short keyCyrillicSha;
    public static int entryCount;
    public static byte[] altClassBytes;
    public static int[] variantMasks;
    public static short[] charWeightTable;
    public static int baseMask;
    public static byte[] byteDataTable;
    private static byte[] charClassFlags;
    static int charTrieOffset;
    static short keyCyrillicHardSign;
    static short keyLowerE;
    private static byte[] altTable;
    private static int[] indexTable;
    static short extraKey;
    private static int bitMaskHigh;
    private static int offsetBase;
    public static short aGlyph;
    private static int dataCount;
    public static short classBoundary;
    private static StringBuilder cachedBuilder = new StringBuilder(80);
    static int[] history = new int[16];
    static int[] prevHistory = new int[16];
    private static ArrayList<TextToken> candidatePool = new ArrayList<>(48);
    private static ShortList rangeStack = new ShortList(64);
    static final String emptyString = new String();
    static SearchState state = new SearchState();

    // Narrows the candidate ranges for the current symbol sequence. The first pass
    // reads 16-bit range bounds, the second pass 32-bit ones.
    public static void refineRanges(int action) {
        byte[] lengths = SymbolDecoder.payload;
        int[] masks = SymbolDecoder.wordTable;
        int count = SymbolDecoder.treeState.count;
        short[] items = SymbolDecoder.treeState.items;
        short first = items[0];
        if (count == SymbolDecoder.processedCount)
            return;
        // The sequence got shorter, so the ranges built from its old tail are invalid and the
        // whole sequence is rebuilt.
        if (count < SymbolDecoder.processedCount)
            SymbolDecoder.processedCount = 0;
        int dataBase = SymbolDecoder.charTableBase;
        int range = SymbolDecoder.symbolLimit;
        short[] chars = SymbolDecoder.codes;
        boolean haveMatrixD = action != 0 && KeyboardSettings.extendedMode;
        int[] rangeStart = SymbolDecoder.symbolCodes;
        int[] rangeEnd = SymbolDecoder.symbolLens;
        byte[] rangeType = SymbolDecoder.tokenKinds;
        byte[] rangeVer = SymbolDecoder.tokenFlags;
        byte[] rangeIdx = SymbolDecoder.tokenMap;
        while (SymbolDecoder.readEnd <= 2) {
            boolean charMode = SymbolDecoder.readEnd == 1;
            // There are no ranges for an empty sequence or a first symbol below aGlyph. readEnd is
            // left as it is.
            if (count == 0 || first < aGlyph) {
                SymbolDecoder.rangeTo = 0;
                SymbolDecoder.rangeFrom = 0;
                break;
            }
            short[] tmp = rangeStack.items;
            if (count != 1) {
                if (SymbolDecoder.processedCount < 2) {
                    short second = items[1];
                    // Seeds fill at most half of the range arrays, because later steps write their
                    // output into the other half.
                    int limit = rangeStart.length >>> 1;
                    int mask = masks[first];
                    byte length1 = lengths[first];
                    int candidates1 = action != 0 ? variantMasks[first] | mask : mask;
                    int lengthMask = masks[second];
                    byte length2 = lengths[second];
                    int candidates2 = action != 0 ? variantMasks[second] | lengthMask : lengthMask;
                    int pos = 0;
                    while (candidates1 != 0) {
                        int mask1 = Integer.numberOfTrailingZeros(candidates1);
                        int maskV = 1 << mask1;
                        candidates1 &= ~maskV;
                        int mask1M = mask1 << 5;
                        // variant1 is 0 only when the chosen bit is the whole exact mask of the
                        // first symbol. If the first symbol is already a variant, the second
                        // symbol is limited to its exact mask, so a seed holds at most one variant
                        // unless both are exact.
                        int variant1 = maskV == mask ? 0 : 1;
                        int maskA = variant1 == 0 ? candidates2 : lengthMask;
                        while (maskA != 0) {
                            int mask2 = Integer.numberOfTrailingZeros(maskA);
                            int maskV2 = 1 << mask2;
                            maskA &= ~maskV2;
                            int rangeR1;
                            int rangeR2;
                            if (charMode) {
                                // The range table has 32 columns per row: (mask2 + 32*mask1) is
                                // the cell, and each cell's start is followed by the next cell's
                                // value as its end. For mask1=3 and mask2=5 the 16-bit start is at
                                // dataBase+202 and the end at dataBase+204.
                                int offset = mask2 + mask1M << 1;
                                rangeR1 = dataBuffer.getChar(offset + dataBase);
                                rangeR2 = dataBuffer.getChar(offset + 2 + dataBase);
                            } else {
                                int offset = mask2 + mask1M << 2;
                                rangeR1 = dataBuffer.getInt(offset + range);
                                rangeR2 = dataBuffer.getInt(offset + 4 + range);
                            }
                            if (rangeR1 < rangeR2) {
                                // controlB counts variant substitutions in this seed: 0, 1 or 2.
                                // Only a zero-substitution seed is recorded in readPos as the
                                // exact-match range.
                                int controlB = (maskV2 == lengthMask ? 0 : 1) + variant1;
                                rangeStart[pos] = rangeR1;
                                rangeEnd[pos] = rangeR2;
                                rangeType[pos] = 0;
                                rangeVer[pos] = (byte) controlB;
                                rangeIdx[pos] = 0;
                                if (controlB == 0)
                                    SymbolDecoder.readPos = pos;
                                pos++;
                                if (pos == limit)
                                    break;
                            }
                        }
                    }
                    if (action != 0) {
                        if (pos < limit && length1 != length2) {
                            // Unlike the pair loop, this cell uses length2 as the row and length1
                            // as the column. The 32-bit branch shifts once more, giving a 4-byte
                            // stride.
                            int offset = (length2 << 5) + length1 << 1;
                            int offsetEnd = offset + 2;
                            int rangeR1;
                            int rangeR2;
                            if (charMode) {
                                rangeR1 = dataBuffer.getChar(offset + dataBase);
                                rangeR2 = dataBuffer.getChar(offsetEnd + dataBase);
                            } else {
                                rangeR1 = dataBuffer.getInt((offset << 1) + range);
                                rangeR2 = dataBuffer.getInt((offsetEnd << 1) + range);
                            }
                            if (rangeR1 < rangeR2) {
                                rangeStart[pos] = rangeR1;
                                rangeEnd[pos] = rangeR2;
                                rangeType[pos] = 1;
                                rangeVer[pos] = 1;
                                rangeIdx[pos] = 0;
                                pos++;
                            }
                        }
                        if (haveMatrixD && pos < limit && SymbolDecoder.pairTable != 0) {
                            // pairs is a bitmask read from a 32x32 int table indexed by the two
                            // lengths. Each set bit is a column in row length1 whose range is
                            // narrowed by the second symbol.
                            int pairs = dataBuffer.getInt(SymbolDecoder.pairTable + ((length1 << 5 | length2) << 2));
                            outer:
                            while (pairs != 0) {
                                int mask1 = Integer.numberOfTrailingZeros(pairs);
                                pairs &= ~(1 << mask1);
                                int offset = mask1 + (length1 << 5) << 1;
                                int offsetEnd = offset + 2;
                                int rangeR1;
                                int rangeR2;
                                if (charMode) {
                                    rangeR1 = dataBuffer.getChar(offset + dataBase);
                                    rangeR2 = dataBuffer.getChar(offsetEnd + dataBase);
                                } else {
                                    rangeR1 = dataBuffer.getInt((offset << 1) + range);
                                    rangeR2 = dataBuffer.getInt((offsetEnd << 1) + range);
                                }
                                if (rangeR1 < rangeR2) {
                                    tmp[2] = second;
                                    int position2 = rangeR2;
                                    while (true) {
                                        int pivot;
                                        if (rangeR1 < position2) {
                                            pivot = rangeR1 + position2 >>> 1;
                                            int r = compareWord(pivot, tmp, 3, 2);
                                            if (r < 0) {
                                                pivot++;
                                                rangeR1 = pivot;
                                                continue;
                                            }
                                            if (r > 0) {
                                                position2 = pivot;
                                                continue;
                                            }
                                        } else {
                                            pivot = rangeR1;
                                        }
                                        // An odd comparison result at the lower bound means no
                                        // entry in the range matches the prefix, so this pair is
                                        // skipped.
                                        if ((compareWord(pivot, tmp, 3, 2) & 1) != 1) {
                                            int position1 = pivot;
                                            int mid;
                                            // Second binary search: the upper bound is the first
                                            // entry for which compareWord returns exactly 1, so
                                            // [pivot, rangeR2) holds the entries that did not
                                            // return 1.
                                            for (; position1 < rangeR2; rangeR2 = mid) {
                                                mid = position1 + rangeR2 >>> 1;
                                                if (compareWord(mid, tmp, 3, 2) != 1) {
                                                    position1 = mid + 1;
                                                    mid = rangeR2;
                                                }
                                            }
                                            if (pivot < rangeR2) {
                                                rangeStart[pos] = pivot;
                                                rangeEnd[pos] = rangeR2;
                                                rangeVer[pos] = 1;
                                                rangeIdx[pos] = 1;
                                                pos++;
                                                if (pos == limit)
                                                    break outer;
                                            }
                                            if (pos != limit)
                                                break;
                                            break outer;
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    SymbolDecoder.processedCount = 2;
                    SymbolDecoder.rangeFrom = 0;
                    SymbolDecoder.rangeTo = pos;
                }
                // The third-symbol seed is appended after the existing ones only while that half
                // still has room. It is skipped when the third length equals the second.
                if (SymbolDecoder.processedCount <= 2 && count >= 3
                        && SymbolDecoder.rangeTo < SymbolDecoder.rangeFrom + (rangeStart.length >>> 1)) {
                    short second = items[1];
                    byte lengthOld1 = lengths[first];
                    byte lengthOld2 = lengths[second];
                    byte lengthNew = lengths[items[2]];
                    if (lengthNew != lengthOld2) {
                        int offset = (lengthOld1 << 5) + lengthNew << 1;
                        int offsetEnd = offset + 2;
                        int rangeR1;
                        int rangeR2;
                        if (charMode) {
                            rangeR1 = dataBuffer.getChar(offset + dataBase);
                            rangeR2 = dataBuffer.getChar(offsetEnd + dataBase);
                        } else {
                            rangeR1 = dataBuffer.getInt((offset << 1) + range);
                            rangeR2 = dataBuffer.getInt((offsetEnd << 1) + range);
                        }
                        if (rangeR1 < rangeR2) {
                            int slot = SymbolDecoder.rangeTo;
                            rangeStart[slot] = rangeR1;
                            rangeEnd[slot] = rangeR2;
                            rangeType[slot] = 2;
                            rangeVer[slot] = 1;
                            rangeIdx[slot] = 0;
                            SymbolDecoder.rangeTo++;
                        }
                    }
                }
                int k = SymbolDecoder.processedCount;
                short c0 = k > 0 ? items[k - 1] : (short) 0;
                short c1 = chars[1];
                int next;
                // The ranges of each step are written to alternating halves [0,40) and [40,80).
                for (; k < count; k = next) {
                    next = k + 1;
                    short c = items[k];
                    int index = SymbolDecoder.rangeFrom;
                    int indexEnd = SymbolDecoder.rangeTo;
                    int pos;
                    int limit;
                    // Reads come from the half named by rangeFrom and writes go to the other, so
                    // the range arrays need at least 80 entries. A step never overwrites the
                    // ranges it is reading.
                    if (SymbolDecoder.rangeFrom == 0) {
                        pos = 40;
                        limit = 80;
                    } else {
                        pos = 0;
                        limit = 40;
                    }
                    int exact;
                    int pos0;
                    // readPos, the exact range from the previous step, is the only range that gets
                    // pair-table insertions and the repeated-symbol copy.
                    if (haveMatrixD && (exact = SymbolDecoder.readPos) >= 0) {
                        short before = items[k - 1];
                        short lengthBefore = (short) lengths[before];
                        short lengthC = (short) lengths[c];
                        if (SymbolDecoder.pairTable != 0) {
                            int rangeR1 = rangeStart[exact];
                            int rangeR2 = rangeEnd[exact];
                            int mask = dataBuffer.getInt(((lengthBefore << 5 | lengthC) << 2) + SymbolDecoder.pairTable);
                            tmp[k + 1] = c;
                            pos0 = pos;
                            while (mask != 0) {
                                int mask1 = Integer.numberOfTrailingZeros(mask);
                                mask &= ~(1 << mask1);
                                tmp[k] = chars[mask1];
                                int pos2 = next + 1;
                                int position2 = rangeR2;
                                int position1 = rangeR1;
                                int pivot;
                                while (true) {
                                    if (position1 >= position2) {
                                        pivot = position1;
                                        break;
                                    }
                                    pivot = position1 + position2 >>> 1;
                                    int r = compareWord(pivot, tmp, pos2, k);
                                    if (r < 0) {
                                        pivot++;
                                        position1 = pivot;
                                        continue;
                                    }
                                    if (r <= 0) {
                                        break;
                                    }
                                    position2 = pivot;
                                }
                                if ((compareWord(pivot, tmp, pos2, k) & 1) != 1) {
                                    int upper = rangeR2;
                                    int lower = pivot;
                                    int mid;
                                    for (; lower < upper; upper = mid) {
                                        mid = lower + upper >>> 1;
                                        if (compareWord(mid, tmp, pos2, k) != 1) {
                                            lower = mid + 1;
                                            mid = upper;
                                        }
                                    }
                                    if (pivot < upper) {
                                        rangeStart[pos0] = pivot;
                                        rangeEnd[pos0] = upper;
                                        rangeVer[pos0] = 1;
                                        rangeIdx[pos0] = 1;
                                        pos0++;
                                        if (pos0 == limit)
                                            break;
                                    }
                                    if (pos0 == limit)
                                        break;
                                }
                                if (pos0 == limit)
                                    break;
                            }
                        } else {
                            pos0 = pos;
                        }
                        // A repeated symbol copies the exact range with shift -1, so later steps
                        // compare that range one position earlier.
                        if (before == c) {
                            int rangeR1 = rangeStart[exact];
                            int rangeR2 = rangeEnd[exact];
                            rangeStart[pos0] = rangeR1;
                            rangeEnd[pos0] = rangeR2;
                            rangeVer[pos0] = 1;
                            rangeIdx[pos0] = -1;
                            pos0++;
                            if (pos0 == limit)
                                break;
                        }
                    } else {
                        pos0 = pos;
                    }
                    // readPos is cleared before extending and is set again only if a
                    // zero-substitution range survives this step.
                    SymbolDecoder.readPos = -1;
                    int i = masks[c];
                    // While extending, bit 1 of a mask selects the current symbol itself through
                    // chars[1]. The original entry is put back after the loop so chars is left
                    // unchanged for later calls.
                    chars[1] = c;
                    int v1;
                    if (action != 0) {
                        v1 = i | variantMasks[c];
                    } else {
                        v1 = i;
                    }
                    int v2;
                    if (next < count) {
                        // v2 holds only the next symbol's bits that are not already candidates for
                        // this one. A range of type 0 may take one of them, and is then tagged
                        // with next in rangeType.
                        v2 = masks[items[next]] & ~v1;
                    } else {
                        v2 = 0;
                    }
                    int v0 = masks[c0];
                    for (; index < indexEnd; index++) {
                        int rangeR1 = rangeStart[index];
                        int rangeR2 = rangeEnd[index];
                        byte shift = rangeIdx[index];
                        byte ver = rangeVer[index];
                        byte type = rangeType[index];
                        int idx = k + shift;
                        int k1 = idx + 1;
                        int mask;
                        // A range may take a variant only while its substitution count is below
                        // action, so action caps variants per range. With action 1, a range that
                        // already has ver 1 takes only the exact symbol.
                        if (ver < action && shift == 0) {
                            if (type == 0) {
                                mask = v1 | v2;
                            } else if (type != k) {
                                mask = v1;
                            } else {
                                mask = v0;
                            }
                        } else if (type != k) {
                            mask = i;
                        } else {
                            mask = v0;
                        }
                        while (mask != 0) {
                            int mask1 = Integer.numberOfTrailingZeros(mask);
                            int mask0 = 1 << mask1;
                            mask &= ~mask0;
                            tmp[idx] = chars[mask1];
                            int position2 = rangeR2;
                            int position1 = rangeR1;
                            int pivot;
                            while (true) {
                                if (position1 >= position2) {
                                    pivot = position1;
                                    break;
                                }
                                pivot = position1 + position2 >>> 1;
                                int r = compareWord(pivot, tmp, k1, idx);
                                if (r < 0) {
                                    pivot++;
                                    position1 = pivot;
                                    continue;
                                }
                                if (r <= 0) {
                                    break;
                                }
                                position2 = pivot;
                            }
                            if ((compareWord(pivot, tmp, k1, idx) & 1) == 1) {
                                continue;
                            }
                            int upper = rangeR2;
                            int lower = pivot;
                            int mid;
                            for (; lower < upper; upper = mid) {
                                mid = lower + upper >>> 1;
                                if (compareWord(mid, tmp, k1, idx) != 1) {
                                    lower = mid + 1;
                                    mid = upper;
                                }
                            }
                            if (pivot < upper) {
                                int newVer;
                                if (mask0 != i && type != k) {
                                    // mask0 == v2 holds only when v2 has exactly this one bit. In
                                    // that case type records the position of the next symbol, and
                                    // that position later selects v0, the previous symbol's mask.
                                    rangeType[pos0] = (byte) (mask0 == v2 ? next : (int) type);
                                    newVer = ver + 1;
                                } else {
                                    rangeType[pos0] = type;
                                    newVer = ver;
                                }
                                rangeStart[pos0] = pivot;
                                rangeEnd[pos0] = upper;
                                rangeVer[pos0] = (byte) newVer;
                                rangeIdx[pos0] = shift;
                                if (newVer == 0)
                                    SymbolDecoder.readPos = pos0;
                                pos0++;
                                if (pos0 == limit)
                                    break;
                            }
                            if (pos0 == limit)
                                break;
                        }
                        if (pos0 == limit)
                            break;
                    }
                    SymbolDecoder.rangeFrom = pos;
                    SymbolDecoder.rangeTo = pos0;
                    c0 = c;
                }
                chars[1] = c1;
            } else {
                int pos = 0;
                int c = masks[first];
                int c0 = action != 0 ? variantMasks[first] | c : c;
                while (c0 != 0) {
                    int c1 = Integer.numberOfTrailingZeros(c0);
                    int mask0 = 1 << c1;
                    c0 &= ~mask0;
                    // With one symbol, the range spans a whole row of 32 cells. For c1=2 the
                    // 16-bit bounds are at byte offsets 128 and 192. The 32-bit pass doubles these
                    // offsets to cover 32 ints.
                    int offset = c1 << 6;
                    int offsetEnd = offset + 64;
                    int r1;
                    int r2;
                    if (charMode) {
                        r1 = dataBuffer.getChar(offset + dataBase);
                        r2 = dataBuffer.getChar(offsetEnd + dataBase);
                    } else {
                        r1 = dataBuffer.getInt((offset << 1) + range);
                        r2 = dataBuffer.getInt((offsetEnd << 1) + range);
                    }
                    if (r1 < r2) {
                        int controlT;
                        if (mask0 == c) {
                            controlT = 0;
                        } else {
                            controlT = 1;
                        }
                        rangeStart[pos] = r1;
                        rangeEnd[pos] = r2;
                        rangeType[pos] = 2;
                        rangeVer[pos] = (byte) controlT;
                        rangeIdx[pos] = 0;
                        if (controlT == 0)
                            SymbolDecoder.readPos = pos;
                        pos++;
                    }
                }
                SymbolDecoder.rangeFrom = 0;
                SymbolDecoder.rangeTo = pos;
            }
            // If this pass found ranges, stop. Otherwise the next pass starts over from the first
            // symbol using 32-bit bounds. After both passes fail, readEnd is left at 3.
            if (SymbolDecoder.rangeFrom < SymbolDecoder.rangeTo)
                break;
            SymbolDecoder.processedCount = 0;
            SymbolDecoder.readEnd++;
        }
        // Nothing found: retry once with the first two symbols replaced by their variants.
        if (SymbolDecoder.rangeFrom == SymbolDecoder.rangeTo && action >= 2
                && SymbolDecoder.treeState.count > 2 && !SymbolDecoder.flushed) {
            // flushed limits this fallback to one run until it is cleared. readEnd restarts at 1
            // so the 16-bit bounds are tried first.
            SymbolDecoder.flushed = true;
            SymbolDecoder.readEnd = 1;
            while (SymbolDecoder.readEnd <= 2) {
                boolean charMode = SymbolDecoder.readEnd == 1;
                int walkAction = SymbolDecoder.readEnd | 0x14;
                int limit = rangeStart.length >>> 1;
                state.count = SymbolDecoder.treeState.count;
                int stateCount = state.count;
                // Symbols from index 2 onward are copied unchanged. Slots 0 and 1 are filled below
                // from variant masks only, never from exact masks.
                for (int k = 2; k < stateCount; k++) {
                    state.items[k] = SymbolDecoder.treeState.items[k];
                }
                int mask = variantMasks[first];
                short second = items[1];
                int mask2 = variantMasks[second];
                int position3 = 0;
                while (mask != 0) {
                    int mask1 = Integer.numberOfTrailingZeros(mask);
                    mask = ~(1 << mask1) & mask;
                    state.items[0] = chars[mask1];
                    int mask0 = mask2;
                    while (mask0 != 0) {
                        int mask3 = Integer.numberOfTrailingZeros(mask0);
                        mask0 &= ~(1 << mask3);
                        state.items[1] = chars[mask3];
                        state.index = 0;
                        if (walkState(state, walkAction, 0)) {
                            // The 16-bit pass takes index/lower from the walk result and the
                            // 32-bit pass takes upper/bound. Each result counts as two
                            // substitutions.
                            rangeStart[position3] = charMode ? state.index : state.upper;
                            rangeEnd[position3] = charMode ? state.lower : state.bound;
                            rangeType[position3] = 0;
                            rangeVer[position3] = 2;
                            rangeIdx[position3] = 0;
                            position3++;
                            if (position3 == limit)
                                break;
                        }
                    }
                }
                SymbolDecoder.rangeFrom = 0;
                SymbolDecoder.rangeTo = position3;
                if (SymbolDecoder.rangeFrom < SymbolDecoder.rangeTo)
                    break;
                SymbolDecoder.readEnd++;
            }
        }
        if (count <= 4) {
            boolean firstPass = SymbolDecoder.readEnd == 1;
            SymbolDecoder.setHeaderFlags(firstPass);
            if (firstPass) {
                int k = SymbolDecoder.rangeFrom;
                int kEnd = SymbolDecoder.rangeTo;
                for (; k < kEnd; k++) {
                    // Only ranges with at most one substitution are marked, and only in the 16-bit
                    // pass.
                    if (rangeVer[k] <= 1)
                        SymbolDecoder.markRange(rangeStart[k], rangeEnd[k]);
                }
            }
        }
        // A single remaining range whose first entry has exactly count symbols becomes stopSymbol.
        if (SymbolDecoder.rangeTo - SymbolDecoder.rangeFrom == 1) {
            int entry = rangeStart[SymbolDecoder.rangeFrom];
            if (entryLength(entry) == count) {
                SymbolDecoder.stopSymbol = entry;
            }
        }
        SymbolDecoder.processedCount = count;
    }

    /**
     * Sets SymbolDecoder.lastMask to a candidate bitmask for code, or -1 if there is none. Codes
     * outside 2..bufferLimit always give -1.
     */
    private static void lookupMask(int code, int action) {
        boolean simpleTransition = entryLength(code) <= 2;
        // computeNext needs all seven low bits of the flag byte set and an entry length of at most
        // 2. Only then is noSymbol also updated.
        boolean computeNext = (byteDataTable[beginIndex + code] & 0x7f) == 127 && simpleTransition;
        // Same code and action as before: reuse pendingMask instead of searching again.
        if (SymbolDecoder.prevCode == code && SymbolDecoder.prevAction == action) {
            SymbolDecoder.lastMask = SymbolDecoder.pendingMask;
            if (computeNext && SymbolDecoder.lastMask != -1)
                SymbolDecoder.noSymbol = SymbolDecoder.lastMask;
        } else if (code > 1 && code <= bufferLimit) {
            int value = readPrevCode(code);
            byte[] classTable;
            if ((value & 0xff) >= classBoundary) {
                classTable = altClassBytes;
            } else {
                classTable = altTable;
            }
            // Two class values are packed into bits 20..29. Classes 3 (low byte) and 2 (high byte)
            // give 3<<20 | 2<<25 = 0x04300000.
            int basis = classTable[value & 0xff] << 20 | classTable[value >> 8] << 25;
            int index = byteDataTable[offsetBase + code] & 0xff;
            // Index 0 means there is no bucket, unless the entry length is at most 2.
            if (index != 0 || simpleTransition) {
                // The bucket holds two consecutive ints, which are the byte offsets bounding its
                // sorted 4-byte entries.
                int slot = dataCount + (index << 2);
                int lo = dataBuffer.getInt(slot);
                int hi = dataBuffer.getInt(slot + 4);
                int mid;
                // Binary search over 4-byte entries for the class pair in bits 20..29.
                while (true) {
                    if (lo >= hi) {
                        mid = lo;
                        break;
                    }
                    // & ~3 keeps mid on a 4-byte entry boundary.
                    mid = lo + hi >>> 1 & ~3;
                    int midVal = dataBuffer.getInt(mid);
                    // This lower-bound search lands on the first entry that is not below basis.
                    // Entries for the same class pair have nonzero low bits and sort after basis.
                    if (midVal < basis) {
                        mid += 4;
                        lo = mid;
                        continue;
                    }
                    if (midVal <= basis) {
                        break;
                    }
                    hi = mid;
                }
                int entry = dataBuffer.getInt(mid);
                if ((0x3ff00000 & entry) == basis) {
                    // The low 15 bits are three 5-bit bit positions. Fields 1, 4 and 7 give the
                    // mask 0x92.
                    int mask = 1 << (entry >> 10 & 0x1f) | (1 << (entry & 0x1f) | 1 << (entry >> 5 & 0x1f));
                    // bitMaskHigh is added only when the mask shares no bit with it. baseMask is
                    // handled the same way below.
                    if ((bitMaskHigh & mask) == 0)
                        mask |= bitMaskHigh;
                    SymbolDecoder.lastMask = (baseMask & mask) == 0 ? mask | baseMask : mask;
                    if (computeNext)
                        SymbolDecoder.noSymbol = SymbolDecoder.lastMask;
                } else {
                    SymbolDecoder.lastMask = -1;
                }
                // The result, including -1, is kept for the repeat-call path above.
                SymbolDecoder.pendingMask = SymbolDecoder.lastMask;
                return;
            }
            SymbolDecoder.pendingMask = -1;
            SymbolDecoder.lastMask = -1;
        } else {
            SymbolDecoder.pendingMask = -1;
            SymbolDecoder.lastMask = -1;
        }
    }
}
