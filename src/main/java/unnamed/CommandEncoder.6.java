package unnamed;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class CommandEncoder {
    private static int valueCursor;
    private static int beginIndex;
    private static int cursor;
    private static int auxTableOffset;
    private static int extraTableOffset;
    private static int lastMask;
    public static int bitCount;
    public static ByteBuffer dataBuffer;
    static short keyCyrillicIe;
    private static char[] charMap;
    public static int bufferLimit;
    static short keyCyrillicSha;
    public static short[] commandBuffer;
    public static int entryCount;
    static short keyCyrillicShcha;
    public static int dataCount;
    static short keyCyrillicSoftSign;
    public static byte[] byteDataTable;
    static short keyLowerE;
    private static byte[] charClassFlags;
    static short keyLowerU;
    static short keyLatinE;
    static short bitmap;
    static short keyLatinU;
    static short chainFlags;
    private static int[] bitMasks;
    static short extraFlag;
    static short keyLowerS;
    static short keyEAcute;
    static short keyNTilde;
    static short keySCaron;
    static short keyOUmlaut;
    static short keyEDiaeresis;
    static short keyCCedilla;
    static short keyUUmlaut;
    private static int outIndex;
    private static int bitMaskHigh;
    private static int offsetBase;
    private static int dataOffsetB;
    private static int dataEnd;
    private static ArrayList<EntryRecord> entries = new ArrayList<>(48);
    static MatchState matchState = new MatchState();
    private static int[] hashTable2 = new int[CommandEncoder.candidateCapacity];
    private static int[] countBuffer = new int[32];
    private static short[] charIndex = new short[1280];
    /**
     * One byte per char value, so any char can index it.
     */
    public static byte[] charToIndex = new byte[65536];

    /**
     * The last value is a command code. Code 24 trims the list and reports whether its middle
     * marker is 0; codes up to 31 rewrite the codes in place and return false.
     */
    public static boolean applyRule(ShortList list) {
        short commandFlag = list.values[list.size - 1];
        if (commandFlag > 31) {       // codes above 31 carry no rule
            return false;
        }

        if (commandFlag == 24) {       // code 24: keep the part after the middle marker; valid when the marker is 0
            // For example, size 8 gives half 3 with the marker at codes[3]; codes[4..6] move to
            // 0..2, and the new size is 3.
            int r5 = list.size - 2;
            short[] codes = list.values;
            int count = r5;
            int write = 0;
            r5 >>>= 1;
            boolean isValid = codes[r5] == 0;

            // The flag at size - 1 is not copied.
            for (int i = r5 + 1; i < count + 1; i++) {
                codes[write++] = codes[i];
            }
            list.size = list.size - r5 - 2;
            return isValid;
        }

        // Drops the flag so that only real codes are rewritten.
        list.size--;
        short[] codes = list.values;
        int noMarker = 0;
        int count = list.size;
        boolean isValid = false;

        // Cyrillic when the first or the last character lies in U+0400..U+0513
        char first = charMap[codes[0]];
        if (first < 1024 || first >= 1300) {
            char last = charMap[codes[count - 1]];
            if (last >= 1024 && last < 1300) {
                isValid = true;
            }
        } else {
            isValid = true;
        }

        if (isValid) {
            // The low three bits select a replacement; each script has its own table.
            switch (commandFlag & 7) {
                case 1 -> replaceShort(keyCyrillicIe, keyCyrillicShcha, codes, 0, count);
                case 2 -> replaceLast(keyCyrillicIe, keyCyrillicShcha, codes, 0, count);
                case 3 -> replaceShort(keyCyrillicSha, keyCyrillicSoftSign, codes, 0, count);
                case 4 -> replaceLast(keyCyrillicSha, keyCyrillicSoftSign, codes, 0, count);
                case 5 -> replaceAll(keyCyrillicSha, keyCyrillicSoftSign, codes, 0, count);
                case 6 -> replaceShort(keyLowerE, keyLowerU, codes, 0, count);
                case 7 -> {
                    noMarker = replaceShort(keyLowerE, keyLowerU, codes, 0, count);
                    // The second pass starts after the position returned by the first.
                    replaceShort(keyCyrillicIe, keyCyrillicShcha, codes, noMarker + 1, count);
                }
            }
        } else {
            switch (commandFlag & 7) {
                case 1 -> replaceShort(keyLatinE, keyEAcute, codes, 0, count);
                case 2 -> replaceShort(keyLatinE, keyEDiaeresis, codes, 0, count);
                case 3 -> replaceShort(bitmap, keyOUmlaut, codes, 0, count);
                case 4 -> replaceShort(keyLatinU, keyNTilde, codes, 0, count);
                case 5 -> replaceShort(chainFlags, keyCCedilla, codes, 0, count);
                case 6 -> replaceShort(extraFlag, keyUUmlaut, codes, 0, count);
                case 7 -> replaceShort(keyLowerS, keySCaron, codes, 0, count);
            }
        }

        // Bit 3 maps only the first code through commandBuffer; bit 4 maps all of them. When both
        // bits are set, neither is applied.
        switch (commandFlag & 24) {
            case 8 -> codes[0] = commandBuffer[codes[0]];
            case 16 -> {
                for (int i = 0; i < count; i++)
                    codes[i] = commandBuffer[codes[i]];
            }
        }
        return false;
    }

    /**
     * Chooses SymbolDecoder.lastN from the candidates' masks, treated as a high group
     * (bitMaskHigh) and a low group (dataCount). Returns true when kind is above 1 and a mask was
     * computed; returns false when kind is 1 or less or the cached result is reused.
     */
    public static boolean selectMask(boolean isValid, int[] totals, int tagCount) {
        if (SymbolDecoder.chosenPos == SymbolDecoder.chosen
                && SymbolDecoder.prevS == SymbolDecoder.startValue) { // continuing
            SymbolDecoder.lastN = SymbolDecoder.prevQ;
        } else { // recompute
            // -1 marks the cache as stale until a result is stored again.
            SymbolDecoder.chosenPos = -1;

            if (SymbolDecoder.kind > 1) {
                boolean singleForceBoosted = (byteDataTable[beginIndex + SymbolDecoder.chosen] & 0x7f) == 127
                        && entryLength(SymbolDecoder.chosen) <= 2;
                if (!isValid && (singleForceBoosted || SymbolDecoder.remainCount > 2)) {
                    // keep the previous choice, narrowed to the allowed bits
                    int shared = SymbolDecoder.lastN & SymbolDecoder.lastM;
                    int sharedHigh = bitMaskHigh & shared;
                    int sharedLow = shared & dataCount;
                    int high = sharedHigh == 0 ? SymbolDecoder.lastM & bitMaskHigh : sharedHigh;
                    // Each group keeps the bits that lastN and lastM share, or falls back to
                    // lastM's bits for that group.
                    SymbolDecoder.lastN = SymbolDecoder.prevQ = (sharedLow == 0 ? SymbolDecoder.lastM & dataCount : sharedLow) | high;
                    SymbolDecoder.chosenPos = SymbolDecoder.chosen;
                    SymbolDecoder.prevS = SymbolDecoder.startValue;
                    SymbolDecoder.noSymbol = SymbolDecoder.lastN;
                    SymbolDecoder.finished = SymbolDecoder.lastN != -1;
                    return true;
                }
                // A null totals means the candidates are rebuilt here, outIndex of them in
                // hashTable2; the tagCount argument is then ignored.
                if (totals == null) {
                    if (isValid) {
                        decodeRun();
                        totals = hashTable2;
                        if (outIndex < 8) {
                            // few candidates: union of their partial masks
                            int mask = 0;
                            for (int k = outIndex - 1; k >= 0; k--) {
                                int entry = totals[k];
                                int maskIndex = byteDataTable[entry + offsetBase] & 0xff;
                                if (maskIndex != 0) {
                                    int bits = bitMasks[maskIndex];
                                    int highBits = bitMaskHigh & bits;
                                    if (highBits != bitMaskHigh) {
                                        mask |= highBits;
                                    }
                                    int lowBits = bits & dataCount;
                                    if (lowBits != dataCount) {
                                        mask |= lowBits;
                                    }
                                }
                            }
                            SymbolDecoder.lastN = mask;
                            // This early return leaves the cache and finished unchanged.
                            return true;
                        }
                        tagCount = outIndex;
                    } else {
                        resetState();
                        totals = hashTable2;
                        tagCount = outIndex;
                    }
                }

                if (tagCount < 8) { // too few candidates to decide
                    int mask;
                    if (SymbolDecoder.lastN != -1) {
                        mask = SymbolDecoder.lastN;
                    } else {
                        mask = SymbolDecoder.lastM;
                    }
                    // prevQ keeps the mask from before the -1 adjustment below, so a reuse
                    // restores -1.
                    SymbolDecoder.prevQ = mask;
                    SymbolDecoder.lastN = mask;
                    SymbolDecoder.chosenPos = SymbolDecoder.chosen;
                    SymbolDecoder.prevS = SymbolDecoder.startValue;
                    if (SymbolDecoder.lastN == -1) {
                        // With no previous mask, every high bit is allowed and the low part of
                        // noSymbol is kept.
                        SymbolDecoder.noSymbol = SymbolDecoder.lastN = SymbolDecoder.lastN & bitMaskHigh
                                | SymbolDecoder.noSymbol & dataCount;
                    } else {
                        SymbolDecoder.noSymbol = SymbolDecoder.lastN;
                    }
                    SymbolDecoder.finished = SymbolDecoder.lastN != -1;
                    return true;
                }

                // count how often each bit occurs among the candidates
                Arrays.fill(countBuffer, 0);
                int highCount = 0;
                int lowCount = 0;
                int seenBits = 0;
                for (int k = tagCount - 1; k >= 0; k--) {
                    int entry = totals[k];
                    int maskIndex = byteDataTable[entry + offsetBase] & 0xff;
                    if (maskIndex != 0) {
                        int bits = bitMasks[maskIndex];
                        int highBits = bitMaskHigh & bits;
                        // A part equal to the whole group restricts nothing, so it neither votes
                        // nor counts.
                        if (highBits != bitMaskHigh) {
                            seenBits |= highBits;
                            if (highBits != 0) {
                                highCount++;
                            }
                            while (highBits != 0) {
                                int hi = Integer.numberOfTrailingZeros(highBits);
                                highBits &= ~(1 << hi);
                                countBuffer[hi]++;
                            }
                        }
                        int lowBits = dataCount & bits;
                        if (lowBits != dataCount) {
                            seenBits |= lowBits;
                            if (lowBits != 0) {
                                lowCount++;
                            }
                            while (lowBits != 0) {
                                int lo = Integer.numberOfTrailingZeros(lowBits);
                                lowBits &= ~(1 << lo);
                                countBuffer[lo]++;
                            }
                        }
                    }
                }

                int highMask = bitMaskHigh & seenBits;
                // Fewer than five voting candidates: the previous lastM wins if it overlaps what
                // was seen; if nothing was seen, the whole group is allowed.
                if (highCount < 5) {
                    if ((SymbolDecoder.lastM & highMask) != 0) {
                        highMask = SymbolDecoder.lastM & bitMaskHigh;
                    } else if (highMask == 0) {
                        highMask = bitMaskHigh;
                    }
                } else if (highMask != bitMaskHigh) {
                    // track the three largest counts and the bits of the two largest
                    int secondIndex = Integer.numberOfTrailingZeros(highMask);
                    int third = countBuffer[secondIndex];
                    int second = third;
                    int best = third;
                    int remaining = highMask & ~(1 << secondIndex);
                    int bestIndex = secondIndex;
                    while (remaining != 0) {
                        int bit = Integer.numberOfTrailingZeros(remaining);
                        remaining &= ~(1 << bit);
                        int cnt = countBuffer[bit];
                        if (cnt > best) {
                            third = second;
                            second = best;
                            secondIndex = bestIndex;
                            best = cnt;
                            bestIndex = bit;
                        } else if (cnt > second) {
                            third = second;
                            second = cnt;
                            secondIndex = bit;
                        } else if (cnt > third) {
                            third = cnt;
                        }
                    }
                    int threshold = best * 29 + 16 >>> 5; // about 29/32 of the largest count
                    // For example, best 10 gives a threshold of (290 + 16) >>> 5 = 9. If even
                    // third place reaches it, every bit at or above 9 is kept and the rule table
                    // narrows them.
                    if (third >= threshold) {
                        int strongBits = 0;
                        while (highMask != 0) {
                            int bit = Integer.numberOfTrailingZeros(highMask);
                            int flag = 1 << bit;
                            highMask &= ~flag;
                            if (countBuffer[bit] >= threshold) {
                                strongBits |= flag;
                            }
                        }
                        int allowed = strongBits;
                        // Each 8-byte record is a rule mask followed by an allowed mask. Each rule
                        // whose bits are all among the strong bits intersects its allowed mask in,
                        // and the lowest surviving bit wins.
                        for (int segPtr = dataOffsetB; segPtr < dataEnd; segPtr += 8) {
                            int rule = dataBuffer.getInt(segPtr);
                            if ((strongBits & rule) == rule) {
                                allowed &= dataBuffer.getInt(segPtr + 4);
                            }
                        }
                        highMask = 1 << Integer.numberOfTrailingZeros(allowed);
                    } else if (second >= threshold) {
                        highMask = 1 << secondIndex | 1 << bestIndex;
                        // Here only the first rule contained in the two-bit pair applies.
                        for (int segPtr = dataOffsetB; segPtr < dataEnd; segPtr += 8) {
                            int rule = dataBuffer.getInt(segPtr);
                            if ((highMask & rule) == rule) {
                                highMask = dataBuffer.getInt(segPtr + 4) & highMask;
                                break;
                            }
                        }
                        // More than one bit is left, so the lower bit index is taken.
                        if ((highMask - 1 & highMask) != 0) {
                            highMask = 1 << Math.min(bestIndex, secondIndex);
                        }
                    } else {
                        highMask = 1 << bestIndex;
                    }
                } else {
                    highMask = bitMaskHigh;
                }

                int lowMask = seenBits & dataCount;
                if (lowCount < 5) {
                    if ((SymbolDecoder.lastM & lowMask) != 0) {
                        lowMask = SymbolDecoder.lastM & dataCount;
                    } else if (lowMask == 0) {
                        lowMask = dataCount;
                    }
                } else if (lowMask != dataCount) {
                    int secondIndex = Integer.numberOfTrailingZeros(lowMask);
                    int third = countBuffer[secondIndex];
                    int second = third;
                    int best = third;
                    int remaining = lowMask & ~(1 << secondIndex);
                    int bestIndex = secondIndex;
                    while (remaining != 0) {
                        int bit = Integer.numberOfTrailingZeros(remaining);
                        remaining &= ~(1 << bit);
                        int cnt = countBuffer[bit];
                        if (cnt > best) {
                            third = second;
                            second = best;
                            secondIndex = bestIndex;
                            best = cnt;
                            bestIndex = bit;
                        } else if (cnt > second) {
                            third = second;
                            second = cnt;
                            secondIndex = bit;
                        } else if (cnt > third) {
                            third = cnt;
                        }
                    }
                    int threshold = best * 29 + 16 >>> 5;
                    if (third >= threshold) {
                        int strongBits = 0;
                        while (lowMask != 0) {
                            int bit = Integer.numberOfTrailingZeros(lowMask);
                            int flag = 1 << bit;
                            lowMask &= ~flag;
                            if (countBuffer[bit] >= threshold) {
                                strongBits |= flag;
                            }
                        }
                        int allowed = strongBits;
                        for (int segPtr = dataOffsetB; segPtr < dataEnd; segPtr += 8) {
                            int rule = dataBuffer.getInt(segPtr);
                            if ((strongBits & rule) == rule) {
                                allowed &= dataBuffer.getInt(segPtr + 4);
                            }
                        }
                        lowMask = 1 << Integer.numberOfTrailingZeros(allowed);
                    } else if (second >= threshold) {
                        lowMask = 1 << secondIndex | 1 << bestIndex;
                        for (int segPtr = dataOffsetB; segPtr < dataEnd; segPtr += 8) {
                            int rule = dataBuffer.getInt(segPtr);
                            if ((lowMask & rule) == rule) {
                                lowMask = dataBuffer.getInt(segPtr + 4) & lowMask;
                                break;
                            }
                        }
                        if ((lowMask - 1 & lowMask) != 0) {
                            lowMask = 1 << Math.min(bestIndex, secondIndex);
                        }
                    } else {
                        lowMask = 1 << bestIndex;
                    }
                } else {
                    lowMask = dataCount;
                }

                int keptHigh = highMask & SymbolDecoder.lastN;
                int keptLow = SymbolDecoder.lastN & lowMask;
                // Bits of the previous lastN inside the new mask are kept; a group with no overlap
                // takes the new mask whole.
                SymbolDecoder.lastN = (keptLow != 0 ? keptLow : lowMask) | (keptHigh != 0 ? keptHigh : highMask);
                if (!isValid) {
                    SymbolDecoder.chosenPos = SymbolDecoder.chosen;
                    SymbolDecoder.prevS = SymbolDecoder.startValue;
                    // prevQ is stored before the low override, so a reuse restores the unadjusted
                    // mask.
                    SymbolDecoder.prevQ = SymbolDecoder.lastN;
                    // Low votes number under a third of the high votes, so the previous low part
                    // is reused if it really restricts (neither 0 nor the whole group).
                    if (lowCount * 3 < highCount) {
                        int previousLow = SymbolDecoder.noSymbol & dataCount;
                        if (previousLow != 0 && previousLow != dataCount) {
                            SymbolDecoder.lastN = previousLow | SymbolDecoder.lastN & bitMaskHigh;
                        }
                    }
                    SymbolDecoder.noSymbol = SymbolDecoder.lastN;
                }
                SymbolDecoder.finished = SymbolDecoder.lastN != -1;
                return true;
            }
            // For kind 1 or less there is no mask; -1 means no restriction.
            SymbolDecoder.noSymbol = -1;
            SymbolDecoder.lastN = -1;
            if (!isValid) {
                SymbolDecoder.chosenPos = SymbolDecoder.chosen;
                SymbolDecoder.prevS = SymbolDecoder.startValue;
                SymbolDecoder.prevQ = SymbolDecoder.lastN;
            }
        }
        SymbolDecoder.finished = SymbolDecoder.lastN != -1;
        return false;
    }

    /**
     * Reports whether any of the first n items has flag 4 set; it is false for n of 0.
     */
    private static boolean anyFlagged(short[] items, int n) {
        boolean found = false;
        for (int i = 0; i < n; i++) {
            if ((charClassFlags[items[i]] & 4) != 0) {
                found = true;
            }
        }
        return found;
    }

    public static char[] getCharMap() {
        return charMap;
    }

    /**
     * Returns the shared array itself, not a copy; every caller writes to the same 1280 shorts.
     */
    public static short[] getScratchShorts() {
        return charIndex;
    }

    /**
     * Index 0 in charToIndex means unmapped, and the char is returned as is.
     */
    public static char mapChar2(char in) {
        int index = charToIndex[in] & 0xff;
        if (index == 0)
            return in;
        return charMap[commandBuffer[index]];
    }

    /**
     * Returns the top two bits of the second header byte (0, 0x40, 0x80 or 0xC0) for an extended
     * header, and 0 otherwise.
     */
    public static int getLeadingFlag(int offset) {
        int pos = dataBuffer.getInt(valueCursor + (offset << 2));
        int flag;
        if ((byteDataTable[pos] & 0xff & 0xF) == 0) {
            flag = byteDataTable[pos + 1] & 0xc0;
        } else {
            flag = 0;
        }
        return flag;
    }

    /**
     * Reads the entry header for cp: the high nibble is the prefix length and the low nibble the
     * segment length. Returns the entry length, or 0 when the entry's level is above threshold.
     */
    public static int getLevel(int cp, int threshold) {
        int pos1 = dataBuffer.getInt(valueCursor + (cp << 2));
        int segment = byteDataTable[pos1] & 0xFF;
        int prefixLength = segment >>> 4;
        int segmentLength = segment & 0x0F;
        int at;
        // A zero low nibble means an extended header: the next byte holds the level in its top two
        // bits and the length in its low six.
        if (segmentLength == 0) {
            pos1++;
            byte ind = byteDataTable[pos1];
            at = ind & 0xC0;
            // The level is compared as 0, 0x40, 0x80 or 0xC0, so threshold must use the same
            // scale.
            if (at > threshold) {
                return 0;
            }
            segmentLength = ind & 0x3F;
        } else {
            at = 0;
        }
        int op = pos1 + segmentLength;
        int s0 = byteDataTable[op] & 0xFF;
        int length;
        // The trailing byte is a command code. For example, with header 0x35, code 24 gives (3 + 5
        // - 2) >> 1 = 3; code 10 gives 7; and a code above 31 gives 8.
        if (s0 == 24) {
            length = prefixLength + segmentLength - 2 >> 1;
        } else {
            length = prefixLength + segmentLength;
            if (s0 <= 31) {
                if (s0 != 24) {
                    length--;
                } else {
                    length -= 2;
                    length >>>= 1;
                }
            }
        }
        // the top bit marks levels of 128 and above
        return at >= 128 ? 0x80000000 | length : length;
    }

    /**
     * Returns the char in [b, e) with the highest score from the sorted 2-byte list in dataBuffer,
     * or 0 when none lies in range. On ties the smaller char wins, because the comparison is
     * strict.
     */
    public static int findBestChar(int b, int e, int f0) {
        // With lastMask 4-aligned, this reads the int for bucket b >>> 8. For example, b = 0x1234
        // gives 0x1234 >>> 6 = 0x48, which is bucket 0x12 times 4 bytes.
        int start = dataBuffer.getInt((lastMask + (b >>> 6)) & -4);
        // Adding 255 rounds e up, so the end bound covers the bucket holding e - 1.
        int end = dataBuffer.getInt((lastMask + ((e + 255) >>> 6)) & -4);
        int v = start;
        int newOne = end;
        // Binary search over even byte offsets leaves v at an entry equal to b or at the first
        // entry above it.
        while (v < newOne) {
            int mid = (v + newOne) >>> 1 & -2;  // align to char index
            char val = dataBuffer.getChar(mid);
            if (val >= b) {
                if (val <= b)
                    break;
                newOne = mid;
            } else {
                v = mid + 2;
            }
        }

        int min = 0;
        if (f0 == -1) {
            if (KeyboardSettings.preferDistance) {
                int maxVal = -1;
                while (v < end) {
                    char val = dataBuffer.getChar(v);
                    if (val < b || val >= e) {
                        return min;  // end of range
                    }
                    // dist is higher when the mask's lowest set bit is lower, and 0 for an empty
                    // mask; it only breaks ties between equal table values.
                    int dist = 32 - Integer.numberOfTrailingZeros(bitMasks[byteDataTable[offsetBase + val] & 0xff]);
                    int score = (byteDataTable[beginIndex + val] & 0x7f) << 8 | dist;
                    int newMin = min;
                    int newMax = maxVal;
                    if (score > maxVal) {
                        newMin = val;
                        newMax = score;
                    }
                    min = newMin;
                    maxVal = newMax;

                    v += 2;
                }
                return min;
            }
            int maxVal = -1;
            while (v < end) {
                char val = dataBuffer.getChar(v);
                if (val < b || val >= e) {
                    return min;  // end of range
                }
                int score = byteDataTable[beginIndex + val] & 0x7f;
                int newMin = min;
                int newMax = maxVal;
                if (score > maxVal) {
                    newMin = val;
                    newMax = score;
                }
                min = newMin;
                maxVal = newMax;

                v += 2;
            }
            return min;
        }

        int maxVal = -1;
        while (v < end) {
            char val = dataBuffer.getChar(v);
            if (val < b) {
                return min;
            }
            if (val >= e) {
                return min;
            }
            int mask = bitMasks[byteDataTable[offsetBase + val] & 0xff];
            int dist = 32 - Integer.numberOfTrailingZeros(mask);
            // Overlap with f0 sets bit 16, so it outranks any table value, which occupies bits 8
            // to 14.
            int score = ((mask & f0) != 0 ? 0x10000 : 0) | (byteDataTable[beginIndex + val] & 0x7f) << 8;
            int newMin = min;
            int newMax = maxVal;
            if ((score | dist) > maxVal) {
                newMin = val;
                newMax = score | dist;
            }
            min = newMin;
            maxVal = newMax;
            v += 2;
        }
        return min;
    }

    /**
     * Returns 0 for empty or unmatched text, -1 when the walk ends without a usable total, and the
     * total otherwise.
     */
    public static int parseSequence(CharSequence text, boolean firstCharacter) {
        int result = 0;
        if (text.length() != 0) {
            matchState.reset();

            int next = appendSequence(matchState.buffer, matchState.rank, text);
            if (next >= 0) {
                matchState.rank = next;
                if (walkState(matchState, 1, 0)) {
                    result = matchState.total != 0
                            && (matchState.index >= matchState.lower || matchState.upper >= matchState.count)
                            ? matchState.total : -1;
                }
            }
        }
        return result;
    }

    /**
     * Replaces only the last occurrence of old in [fromInclusive, toExclusive). Returns its index,
     * or toExclusive when there is none.
     */
    static int replaceLast(short old, short rep, short[] codes, int fromInclusive, int toExclusive) {
        int i = toExclusive;
        while (i > fromInclusive) {
            i--;
            if (codes[i] == old) {
                codes[i] = rep;
                toExclusive = i;
                break;
            }
        }
        return toExclusive;
    }

    /**
     * A cursor of 0 means there is no flag table, and every index yields 0.
     */
    public static short getFlagAt(int index) {
        return cursor == 0 ? (short) 0 : (short) (byteDataTable[cursor + index] & 0xff);
    }
}
