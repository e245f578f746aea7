package unnamed;
import java.nio.ByteBuffer;

public class CommandEncoder {
    static SearchState matchState = new SearchState();
    private static char[] charMap;
    public static short charCount;
    public static byte[] charToIndex = new byte[65536];
    private static short[] charIndex = new short[1280];
    public static short minContractionKey;
    public static short[] charWeightTable;
    private static byte[] charClassFlags;
    public static short[] charIndexMap;
    private static int[] activeTable;

    public static ByteBuffer dataBuffer;
    public static short[] commandBuffer;

    private static int tableBase;
    public static int cursor;
    public static int bufferLimit;

    static int charTrieOffset;
    static int gapCount;

    private static StringBuilder outputBuffer = new StringBuilder(80);

    static short keyCyrillicIe;
    static short keyCyrillicSha;
    static short fallbackGlyph;
    static short keyCyrillicShcha;
    static short keyCyrillicSoftSign;
    static short keyCyrillicHardSign;
    static short keyLowerE;
    static short bitmap;
    static short keyLowerU;
    static short chainFlags;
    static short extraFlag;
    static short keyLowerS;
    static short keyEAcute;
    static short keyUUmlaut;
    static short keySCaron;
    static short keyOUmlaut;
    static short keyEDiaeresis;
    static short keyCCedilla;
    static short keyNTilde;
    static short keyHyphen;

    public static byte[] byteDataTable;
    public static int[] intTableC;

    public static int matchBackward(CharSequence text, int start, int end) {
        int result = 0;
        if (text != null && end > start && charTrieOffset != 0) {
            char lastChar = text.charAt(end - 1);

            // This keeps the lookup inside charIndex, which has 0x500 = 1280 entries.
            if (lastChar < '\u0500') {
                short index = charIndex[lastChar];
                short mapped = charIndexMap[index];

                // Each trie entry is a 4-byte int: the top 8 bits hold a code and the low 24 bits
                // a child offset. A zero offset marks a leaf byte, and a zero int ends the sibling
                // list.
                int trieNode = charTrieOffset + (mapped << 2);
                int entry = dataBuffer.getInt(trieNode);

                if (entry != 0) {
                    int shift = 0;
                    int i = end - 1;
                    while (true) {
                        i--;
                        int code;
                        if (i < start) {
                            // Code that marks the start of the text
                            code = charCount + 1;
                        } else {
                            char c = text.charAt(i);
                            // Characters at U+0500 and above are looked up as code 0.
                            code = c < '\u0500' ? charIndexMap[charIndex[c]] : 0;
                        }

                        while (true) {
                            int data = dataBuffer.getInt(entry);
                            int child = 0;

                            if (data != 0) {
                                int code2 = data >>> 24;
                                int childOffset = data & 0xFFFFFF;

                                if (childOffset == 0) {
                                    // Leaf bytes are packed low byte first, and at most four are
                                    // collected. For example, leaves 0x12 then 0x34 give 0x3412.
                                    result |= code2 << shift;
                                    shift += 8;
                                    if (shift == 32) return result;
                                    entry += 4;
                                    continue;
                                }

                                if (code2 == code) {
                                    child = childOffset;
                                } else {
                                    entry += 4;
                                    continue;
                                }
                            }

                            if (child == 0) return result;
                            entry = child;
                            break;
                        }

                        // The start marker has been consumed, so any leaves left at this node
                        // belong to the whole text.
                        if (i < start) {
                            break;
                        }
                    }

                    // Aggregate remaining leaf values
                    while (true) {
                        int val = dataBuffer.getInt(entry);
                        if (val == 0) return result;
                        int byteVal = val >>> 24;
                        if ((val & 0xFFFFFF) == 0) {
                            result |= byteVal << shift;
                            shift += 8;
                            if (shift == 32) return result;
                        }
                        entry += 4;
                    }
                }
            }
        }
        return result;
    }

    public static int searchMatch(CharSequence input, boolean noLeadingSpaceMode) {
        int bestIndex;
        int inputLen = input.length();

        if (inputLen == 0) {
            return 0;
        }

        matchState.reset();

        int rank = appendWeights(matchState.buffer, matchState.rank, input);
        if (rank < 0) {
            return 0;
        }

        int encodedStrength = computeCollationStrength(input);
        int levelFlags = encodedStrength & 24;

        // In this mode, a strength with only bit 3 set is matched with bits 3-4 cleared.
        if (noLeadingSpaceMode && levelFlags == 8) {
            encodedStrength &= ~24;
            levelFlags = 0;
        }

        int levelBits = encodedStrength & 7;
        matchState.rank = rank;

        bestIndex = 0;
        if (walkState(matchState, 11, 0)) {
            // Starting at -1 means the first entry scanned always becomes bestIndex, even with
            // rank 0.
            int strength = 0xFFFFFFFF;
            int startIndex = matchState.index;
            int searchLimit = 63488;
            int expectedCount = inputLen - 1;

            while (true) {
                int i = startIndex;
                boolean sequenceBroken = false;

                while (i < searchLimit) {
                    // Each entry points to a record in byteDataTable. The first byte holds the
                    // count in its high nibble and the length in its low nibble. A length of 0
                    // means the next byte holds it in its low 6 bits.
                    int entry = dataBuffer.getInt(tableBase + (i << 2));
                    int countAndLen = byteDataTable[entry] & 0xFF;

                    // After the first entry, the scan continues only while entries have count
                    // inputLen - 1, length 2 and a non-zero tag.
                    if (sequenceBroken && (countAndLen >>> 4) != expectedCount) {
                        break;
                    }

                    int len = countAndLen & 0xF;
                    if (len == 0) {
                        entry++;
                        len = byteDataTable[entry] & 0x3F;
                    }

                    int tagByte = byteDataTable[entry + len] & 0xFF;
                    // A byte after the record above 31 counts as no tag.
                    int tag = (tagByte > 31) ? 0 : tagByte;

                    if (sequenceBroken && (len != 2 || tag == 0)) {
                        break;
                    }

                    if (tag == encodedStrength) {
                        return i;
                    }

                    int matchRank = 0;
                    // Rank 2 applies only when bits 3-4 differ but bits 0-2 agree.
                    if ((tag & 24) == levelFlags) {
                        matchRank = 1;
                    } else if ((tag & 7) + 0 == levelBits) {
                        matchRank = 2;
                    }

                    if (matchRank > strength) {
                        strength = matchRank;
                        bestIndex = i;
                    }

                    i++;
                    sequenceBroken = true;
                }

                // The second range runs at most once, because searchLimit then exceeds
                // bufferLimit.
                if (searchLimit <= bufferLimit) {
                    startIndex = matchState.upper;
                    searchLimit = bufferLimit + 1;
                } else {
                    break;
                }
            }
        }

        // An index of 0 counts as no match here, and it triggers the dictionary fallback when that
        // is enabled.
        return bestIndex != 0 || !SymbolDecoder.dictReader.enabled ? bestIndex : WordDictionary.addWord(matchState.buffer, input, false);
    }

    public static int compareSortKeys(ShortList list1, ShortList list2, CharSequence text1, CharSequence text2) {
        // Null lists sort first. Positions compare by weight, then by character, and the shorter
        // key sorts first on a tie.
        if (list1 == null) {
            return (list2 == null) ? 0 : -1;
        } else if (list2 == null) {
            return 1;
        } else {
            int len1 = Math.min(list1.size, text1.length());
            int len2 = Math.min(list2.size, text2.length());
            int commonLen = Math.min(len1, len2);

            for (int i = 0; i != commonLen; i++) {
                short charWeight1 = list1.values[i];
                short charWeight2 = list2.values[i];
                if (charWeight1 < charWeight2) {
                    return -1;
                }
                if (charWeight1 > charWeight2) {
                    return 1;
                }
                char ch1 = text1.charAt(i);
                char ch2 = text2.charAt(i);
                if (ch1 < ch2) return -1;
                if (ch1 > ch2) return 1;
            }

            return (len1 >= len2) ? (len1 > len2 ? 1 : 0) : -1;
        }
    }

    private static int countMatchingWeights(ShortList weights1, short[] weights2, int offset, int length, int tolerance) {
        int[] table = SymbolDecoder.wordTable;
        short[] list1Values = weights1.values;

        // Each differing weight uses one unit of tolerance. It is accepted only if intTableC and
        // wordTable share a bit for the pair. Returns the units used, for example 1 of a tolerance
        // of 2, or -1. Expects length >= offset.
        int mismatches = tolerance;
        int maxIterations = length - offset;

        for (int i = offset; maxIterations != 0; i++) {
            short weight1 = weights2[i];
            short weight2 = charWeightTable[list1Values[i]];

            if (weight1 != weight2) {
                if (mismatches == 0) {
                    return -1;
                }

                int matchFlag = intTableC[weight1] & table[weight2];
                if (matchFlag == 0) {
                    return -1;
                }

                mismatches--;
            }

            maxIterations--;
        }

        return tolerance - mismatches;
    }

    static int replaceFirst(short oldVal, short newVal, short[] array, int offset, int length) {
        for (int i = offset; i < length; i++) {
            if (array[i] == oldVal) {
                array[i] = newVal;
                return i;
            }
        }
        // Returns length when oldVal is absent, so callers can tell a miss from a real index.
        return length;
    }

    private static int combineClassBits(short[] csq, int length) {
        int result = 0;
        for (int i = 0; i < length; i++) {
            result |= charClassFlags[csq[i]];
        }
        return result;
    }

    public static int findBackwardMatch(short[] array, int start, int end) {
        int result = -1;
        if (array != null && end > start) {
            if (gapCount != 0) {
                short lastValue = array[end - 1];
                if (lastValue > minContractionKey) {
                    // Node lists are indexed by value times 4 from gapCount. Only values above
                    // minContractionKey have one.
                    int currentNodeIndex = dataBuffer.getInt((lastValue << 2) + gapCount);
                    if (currentNodeIndex != 0) {
                        int index = end - 1;
                        // This consumes the elements from end - 2 down to start inclusive. A
                        // missing edge stops the walk early, and the leaves of the node reached so
                        // far are then used.
                        while (index > start) {
                            int prevValue = array[--index];
                            int newNodeIndex = 0;
                            while (true) {
                                int entry = dataBuffer.getInt(currentNodeIndex);
                                if (entry == 0) {
                                    break;
                                }
                                int code = entry >>> 24;
                                int value = entry & 0x00FFFFFF;
                                if (value == 0) {
                                    // The first leaf found ends the walk. Its code is rebased by
                                    // charCount + 1 and returned.
                                    return code - charCount - 1;
                                }
                                if (code == prevValue) {
                                    newNodeIndex = value;
                                    break;
                                }
                                currentNodeIndex += 4;
                            }
                            if (newNodeIndex == 0) {
                                break;
                            }
                            currentNodeIndex = newNodeIndex;
                        }

                        while (true) {
                            int entry2 = dataBuffer.getInt(currentNodeIndex);
                            if (entry2 == 0) {
                                return -1;
                            }
                            int code = entry2 >>> 24;
                            int value = entry2 & 0x00FFFFFF;
                            if (value == 0) {
                                return code - charCount - 1;
                            }
                            currentNodeIndex += 4;
                        }
                    }
                }
            }
        }
        return result;
    }

    public static int appendWeights(short[] buffer, int offset, CharSequence text) {
        // The output is capped at 64 weights in total. Skipped U+0301 characters still count
        // toward the limit, so fewer weights may be written.
        int limit = Math.min(text.length(), 64 - offset);
        int writeIndex = offset;
        int i = 0;

        while (i < limit) {
            char c = text.charAt(i);

            if (c != '\u0301') {  // Combining acute accent is skipped
                // Within the first three characters, Щ/щ is weighted as ш
                if (c == '\u0429' || c == '\u0449') {
                    if (i < 3) {
                        c = '\u0448';
                    }
                }

                // The mask is needed because charToIndex holds signed bytes, and indices above 127
                // would otherwise be negative.
                buffer[writeIndex++] = charWeightTable[charToIndex[c] & 0xFF];
            }

            i++;
        }

        return writeIndex;
    }

    public static int appendWeightsLimited(short[] buffer, int offset, CharSequence text, int requestedLength) {
        if (buffer == null) {
            return -1;
        }

        // requestedLength must not exceed the text length.
        int safeLength = Math.min(requestedLength, 64 - offset);
        int writeIndex = offset;

        for (int i = 0; i < safeLength; i++) {
            char c = text.charAt(i);
            short connectorIndex = (short) (charToIndex[c] & 0xFF);

            // Index 0 means the character is unmapped. Any unmapped character other than U+0301
            // rejects the whole text.
            if (connectorIndex == 0) {
                if (c != '\u0301') {  // Only the combining acute accent is ignored.
                    return -1;
                }
            } else {
                short weight = charIndexMap[connectorIndex];
                buffer[writeIndex++] = weight;
            }
        }

        return writeIndex;
    }

    public static short getMinContractionKey() {
        return minContractionKey;
    }

    public static short getCharWeight(char input) {
        int mapIndex = charToIndex[input] & 0xFF;
        return charWeightTable[mapIndex];
    }

    public static short getCaseFlags(int index) {
        int base = dataBuffer.getInt(tableBase + (index << 2));
        int length = byteDataTable[base] & 0xFF & 0xF;

        if (length == 0) {
            base++;
            length = byteDataTable[base] & 0x3F;
        }

        int value = byteDataTable[base + length] & 0xFF;
        // Only bits 3-4 of the tag are kept. The same record layout is used as in searchMatch.
        return (value > 31) ? (short) 0 : (short) (value & 0x18);
    }

    static short computeCollationStrength(CharSequence text) {
        int totalLength = text.length();
        if (totalLength == 0) return 0;

        // Retrieve mapped indices for key characters
        int firstRaw = charToIndex[text.charAt(0)] & 0xFF;
        int second = (totalLength > 1) ? charToIndex[text.charAt(1)] & 0xFF : 0;
        int third = (totalLength > 2) ? charToIndex[text.charAt(2)] & 0xFF : 0;
        int last = (totalLength > 1) ? charToIndex[text.charAt(totalLength - 1)] & 0xFF : 0;

        // Check if the first character is remapped
        boolean firstRemapped = charIndexMap[firstRaw] != firstRaw;

        // Check if the second, third and last characters map to themselves
        boolean secondSelfMapped = commandBuffer[second] == second;
        boolean thirdSelfMapped = commandBuffer[third] == third;
        boolean lastSelfMapped = commandBuffer[last] == last;

        int result = 0;
        if (firstRemapped) {
            // 16 is used for a single character, or when every following position checked maps to
            // itself. Otherwise the result is 8 if neither the second nor the last position maps
            // to itself, and 24 if either does. Absent positions use index 0.
            if (totalLength != 1 && (totalLength != 2 || !secondSelfMapped) &&
                    (totalLength <= 2 || !secondSelfMapped || !thirdSelfMapped || !lastSelfMapped)) {
                result = (!secondSelfMapped && !lastSelfMapped) ? 8 : 24;
            } else {
                result = 16;
            }
        } else if (secondSelfMapped || thirdSelfMapped || lastSelfMapped) {
            result = 24;
        }
        return (short) result;
    }

    /**
     * charIndex must already be filled. All characters used here are below U+0500.
     */
    private static void initKeyConstants() {
        keyCyrillicIe = charIndex['\u0435'];
        keyCyrillicSha = charIndex['\u0448'];
        fallbackGlyph = charIndex['\u0451'];
        keyCyrillicShcha = charIndex['\u0449'];
        keyCyrillicSoftSign = charIndex['\u044c'];
        keyCyrillicHardSign = charIndex['\u044a'];

        keyLowerE = charIndex['e'];
        bitmap = charIndex['o'];
        keyLowerU = charIndex['u'];
        chainFlags = charIndex['c'];
        extraFlag = charIndex['n'];
        keyLowerS = charIndex['s'];

        keyEAcute = charIndex['\u00e9'];
        keyUUmlaut = charIndex['\u00fc'];
        keySCaron = charIndex['\u0161'];
        keyOUmlaut = charIndex['\u00f6'];
        keyEDiaeresis = charIndex['\u00eb'];
        keyCCedilla = charIndex['\u00e7'];
        keyNTilde = charIndex['\u00f1'];
        keyHyphen = charIndex['-'];
    }

    public static void mergeWeightBits(char key1, char key2) {
        byte index1 = charToIndex[key1];

        byte index2 = charToIndex[key2];

        short row1 = charWeightTable[index1 & 0xFF];

        if (charWeightTable[index2 & 0xFF] != row1) {
            // Bits set here are read by countMatchingWeights to accept a weight mismatch. Pairs
            // with equal weights are left unchanged.
            int value = activeTable[index2 & 0xFF];
            int merged = intTableC[row1] | value;
            intTableC[row1] = merged;
        }
    }
}
