package unnamed;
import java.nio.ByteBuffer;
import java.util.ArrayList;

public class CommandEncoder {
    private static int auxOffset;
    private static int entryTableOffset;
    private static int weightOffset;
    private static int pairOffset;
    private static int markedEntry;
    private static int stemOffset;
    private static int suffixOffset;
    private static int copyLimit;
    private static int prefixBitsOffset;
    private static int flagOffset;
    private static int extraOffset;
    public static int bufferLimit;
    public static ByteBuffer byteDataBuffer;
    static short baseWeight;
    private static char[] charMap;
    public static short[] charWeights;
    public static int entryCursor;
    public static short[] charClasses;
    public static int rootCursor;
    static short weightStep;
    public static byte[] altClassBytes;
    public static short[] charFolds;
    public static int knownWordMask;
    static short prefixWeight;
    public static byte[] byteDataTable;
    public static int fallbackEntry;
    static short suffixWeight;
    static int dictDepth;
    static short stemWeight;
    static int maxStemCode;
    static short joinWeight;
    static int firstWordCode;
    static short splitWeight;
    static int charTrieOffset;
    static int entryCount;
    static short pairWeight;
    private static int[] classMasks;
    static short caseWeight;
    public static int rootStart;
    public static int rootEnd;
    static short accentWeight;
    static short digitWeight;
    private static int[] charWeightTable;
    static short spaceWeight;
    static short punctWeight;
    static short capsWeight;
    private static int charOffset;
    public static short minScanWeight;
    private static int classOffset;
    public static short minStemWeight;
    private static int altOffset;
    public static short tableSwitchWeight;
    private static StringBuilder outputBuffer = new StringBuilder(80);
    static int[] scratchCodes = new int[16];
    static int[] scratchWeights = new int[16];
    /**
     * Swapped with Engine.nodeStack on each call, so it must be empty between calls.
     */
    private static ArrayList<TextToken> candidatePool = new ArrayList<>(48);
    /**
     * Swapped with Engine.pendingCodes. Holds at most 8 packed codes (code | type << 24).
     */
    private static int[] spareCodes = new int[8];
    static final String emptyText = new String();
    static SearchState scratchState = new SearchState();
    static EntryCache historyCache = new EntryCache(64);
    private static int[] slotTable = new int[CommandEncoder.slotCount];
    // Candidates grouped by weight, 16 slots per weight
    private static int[] bucketSlots = new int[2048];
    /**
     * Fill count per weight 0..127 within bucketSlots. It is valid only when the matching
     * bucketStamp equals currentStamp.
     */
    private static byte[] bucketFill = new byte[128];
    private static int[] bucketStamp = new int[128];
    private static int currentStamp = 0;
    public static TokenPool blockPool = new TokenPool();

    /**
     * Rebuilds the candidate stack for the weights of the given commands. It returns true on every
     * path, including when the budget runs out early. A false prefix flag starts a new epoch and
     * re-scores every stacked token.
     */
    public static boolean emitCommands(CharSequence commands, boolean isQuestionMarkPrefix) {
        if (!isQuestionMarkPrefix) {
            Engine.advanceEpoch();
        }
        int rank = Engine.treeState.rank;
        Engine.queryCount = 0;
        // A negative result means nothing matched. In that case no state beyond the query count is
        // touched.
        int matchLength = appendWeightsLimited(Engine.weightBuffer, Engine.treeState.rank, commands, commands.length());
        if (matchLength >= 0) {
            SearchState state = Engine.treeState;
            short[] buffer = state.buffer;
            Engine.copyWeights(rank, matchLength, Engine.dictReader.dataBuffer);
            short headWeight;
            if (matchLength > 0) {
                headWeight = buffer[0];
            } else {
                headWeight = 0;
            }
            if (rank == 0 && matchLength > 0) {
                // Table selection happens only on the first weight of a word.
                selectTables(headWeight >= tableSwitchWeight);
            }
            if (Engine.scanStage > 1 && matchLength >= 5 && rank >= 2) {
                Engine.scanStage = 1;
            }
            int dominanceCutoff;
            // The cutoff is 0 when stemming is off, the head weight is too low, or input mode is
            // 3. It is 1 when the match ends exactly at the rank, and the full stem depth
            // otherwise.
            if (KeyboardSettings.stemEnabled && headWeight >= minStemWeight && Engine.inputMode != 3) {
                if (matchLength == rank) {
                    dominanceCutoff = 1;
                } else {
                    dominanceCutoff = KeyboardSettings.stemDepth;
                }
            } else {
                dominanceCutoff = 0;
            }
            Engine.ready = KeyboardSettings.readyFlag;
            refineRanges(dominanceCutoff);
            // Ranges are set up afresh only when the match went past the consumed rank, or when
            // nothing matched.
            if (rank != matchLength || matchLength == 0) {
                state.selected = 0;
                if (Engine.activeRange >= 0) {
                    int rangeIndex = Engine.activeRange;
                    if (Engine.rangeMode == 1) {
                        walkState(state, 22, rank);
                        state.primaryStart = Engine.rangeStarts[rangeIndex];
                        state.primaryEnd = Engine.rangeEnds[rangeIndex];
                        if (entryLength(state.primaryStart) == matchLength) {
                            state.selected = state.primaryStart;
                        } else if (state.secondaryStart < state.secondaryEnd && entryLength(state.secondaryStart) == matchLength) {
                            state.selected = state.secondaryStart;
                        }
                    } else {
                        // primaryStart equals primaryEnd, so the primary range is empty and only
                        // the secondary range is searched.
                        state.primaryEnd = 63487;
                        state.primaryStart = 63487;
                        state.secondaryStart = Engine.rangeStarts[rangeIndex];
                        state.secondaryEnd = Engine.rangeEnds[rangeIndex];
                        if (entryLength(state.secondaryStart) == matchLength) {
                            state.selected = state.secondaryStart;
                        }
                    }
                } else if (Engine.firstRange < Engine.rangeLimit) {
                    if (Engine.rangeMode == 1) {
                        walkState(state, 22, rank);
                        state.primaryEnd = 63487;
                        state.primaryStart = 63487;
                    } else {
                        state.primaryEnd = 63487;
                        state.primaryStart = 63487;
                        // Both ranges are empty here: primary from the sentinel and secondary from
                        // bufferLimit.
                        state.secondaryStart = state.secondaryEnd = bufferLimit;
                    }
                } else if (matchLength == 0) {
                    // Empty input sweeps everything: primary [2, 63488) and secondary [63488,
                    // bufferLimit + 1).
                    state.primaryStart = 2;
                    state.primaryEnd = 63488;
                    state.secondaryStart = state.primaryEnd;
                    state.secondaryEnd = bufferLimit + 1;
                } else {
                    walkState(state, 7, rank);
                    Engine.pendingCount = 0;
                }
            }
            int levelLimit = Engine.dictReader.levelLimit;
            int budget = Engine.dictReader.candidateBudget;
            int[] pageBits = Engine.pageBits;
            int rangeStart = Engine.firstRange;
            int rangeEnd = Engine.rangeLimit;
            int[] rangeStarts = Engine.rangeStarts;
            int[] rangeEnds = Engine.rangeEnds;
            byte[] rangeDepths = Engine.rangeDepths;
            int pendingCount = 0;
            int[] entryCosts = Engine.dictReader.entryCosts;
            if (!isQuestionMarkPrefix) {
                int notchCount = 0;
                // Each stacked token is re-scored against the new weights, and its mark
                // accumulates the delta. Mark 0 is kept and charged to the budget. Mark 1 is kept
                // only for type 6 or above, with match length over 1, and while budget remains or
                // an earlier mark-0 token was kept. Higher marks survive only as mark 2, type 8
                // with score 254 or more. Every dropped token goes back to blockPool.
                for (TextToken token : Engine.nodeStack) {
                    if (token.code > 0) {
                        int keySize = token.key.size;
                        if (keySize - matchLength >= 0) {
                            byte mark = token.mark;
                            int delta = countMatchingWeights(token.key, buffer, rank, matchLength, dominanceCutoff - mark);
                            if (delta >= 0) {
                                int newMark = mark + delta;
                                token.mark = (byte) newMark;
                                if (newMark == 0) {
                                    budget -= entryCosts[keySize];
                                    notchCount++;
                                } else if (newMark == 1) {
                                    int remaining = budget - entryCosts[keySize];
                                    // Precedence: type < 6, or (no budget left and no mark-0 token
                                    // kept), or match length of at most 1.
                                    if (token.type < 6 || remaining <= 0 && notchCount <= 0 || matchLength <= 1) {
                                        if (pendingCount < 8) {
                                            // Dropped mark-1 tokens are banked for later, at most
                                            // 8. The code goes in the low bits and the type in the
                                            // top byte. Example: code 1000 with type 6 gives
                                            // 0x06000000 | 1000.
                                            spareCodes[pendingCount] = token.code | token.type << 24;
                                            pendingCount++;
                                        }
                                        blockPool.release(token);
                                        continue;
                                    }
                                    budget = remaining;
                                } else {
                                    if (newMark != 2 || token.type != 8 || token.score < 254) {
                                        blockPool.release(token);
                                        continue;
                                    }
                                    budget -= entryCosts[keySize];
                                }
                                candidatePool.add(token);
                                Engine.chainFlags[token.code & 0x1fff] = Engine.epoch;
                                continue;
                            }
                        }
                    }
                    blockPool.release(token);
                }
            } else if (rank < matchLength) {
                int notchCount = 0;
                for (TextToken token : Engine.nodeStack) {
                    if (token.code > 0 && token.flags == 0) {
                        int keySize = token.key.size;
                        if (keySize - matchLength >= 0) {
                            byte mark = token.mark;
                            int delta = countMatchingWeights(token.key, buffer, rank, matchLength, dominanceCutoff - mark);
                            if (delta >= 0) {
                                int newMark = mark + delta;
                                token.mark = (byte) newMark;
                                if (newMark == 0) {
                                    budget -= entryCosts[keySize];
                                    notchCount++;
                                } else if (newMark == 1) {
                                    int remaining = budget - entryCosts[keySize];
                                    if (token.type < 6 || remaining <= 0 && notchCount <= 0 || matchLength <= 1) {
                                        if (pendingCount < 8) {
                                            spareCodes[pendingCount] = token.code | token.type << 24;
                                            pendingCount++;
                                        }
                                        blockPool.release(token);
                                        continue;
                                    }
                                    budget = remaining;
                                } else {
                                    if (newMark != 2 || token.type != 8 || token.score < 254) {
                                        blockPool.release(token);
                                        continue;
                                    }
                                    budget -= entryCosts[keySize];
                                }
                                candidatePool.add(token);
                                Engine.chainFlags[token.code & 0x1fff] = Engine.epoch;
                                continue;
                            }
                        }
                    }
                    blockPool.release(token);
                }
            } else {
                // Nothing new to match: unflagged tokens are kept unchanged and without cost.
                for (TextToken token : Engine.nodeStack) {
                    if (token.code > 0 && token.flags == 0) {
                        candidatePool.add(token);
                        continue;
                    }
                    blockPool.release(token);
                }
            }
            // Double buffering: the kept tokens become the stack and the old stack list is cleared
            // for reuse next call. candidatePool must be empty when the loops above start.
            ArrayList<TextToken> previousPool = Engine.nodeStack;
            Engine.nodeStack = candidatePool;
            candidatePool = previousPool;
            candidatePool.clear();
            // Banked codes from the last call are readmitted only while room is left. They must
            // lie outside the primary range, which the scan covers anyway, have their page bit
            // set, and fall in one of the current ranges. At most 8 are kept.
            if (pendingCount < 8) {
                int[] banked = Engine.pendingCodes;
                int limit = Engine.pendingCount;
                for (int k = 0; k < limit; k++) {
                    int packed = banked[k];
                    // The 0x7ffff mask strips the type kept in the top byte.
                    int code = packed & 0x7ffff;
                    if (code <= 63487 && code > 0 && (code < state.primaryStart || code >= state.primaryEnd)) {
                        int page = code >>> 8;
                        // Page bitmap: page = code >>> 8, and bit (page & 31) of word page >>> 5.
                        // Example: code 0x1234 is page 18, word 0, bit 18.
                        if ((1 << (page & 0x1f) & pageBits[page >>> 5]) != 0) {
                            for (int x = rangeStart; x < rangeEnd; x++) {
                                if (code >= rangeStarts[x] && code < rangeEnds[x]) {
                                    spareCodes[pendingCount] = packed;
                                    pendingCount++;
                                    break;
                                }
                            }
                            if (pendingCount == 8) {
                                break;
                            }
                        }
                    }
                }
            }
            Engine.pendingCount = pendingCount;
            // Swaps the arrays instead of copying. Both then serve as 8-entry banks.
            int[] previousCodes = Engine.pendingCodes;
            Engine.pendingCodes = spareCodes;
            spareCodes = previousCodes;
            if (budget > 0) {
                int lookupPending;
                if (matchLength >= 2 && WordDictionary.isLoaded()) {
                    lookupPending = 1;
                } else {
                    lookupPending = 0;
                }
                int classMask;
                if (Engine.classFilter) {
                    classMask = Engine.classMask;
                } else {
                    classMask = -1;
                }
                int pairHigh;
                int pairLow;
                // The first two weights form a pair key (alt class of the first << 5 | alt class
                // of the second). It indexes 4-byte entries that hold two codes, one in each
                // 16-bit half.
                if (rank <= 2 && matchLength > 2) {
                    int pairKey = altClassBytes[state.buffer[0]] << 5 | altClassBytes[state.buffer[1]];
                    int pair = byteDataBuffer.getInt((pairKey << 2) + Engine.pairTableOffset);
                    int low = 0xffff & pair;
                    // Precedence: the pair code is zeroed if it lies outside the primary range,
                    // its level exceeds the limit, or the current entry is above 1 and the code
                    // has a nonzero class.
                    pairLow = low < state.primaryStart || low >= state.primaryEnd || getLeadingFlag(low) > levelLimit || Engine.currentEntry > 1 && byteDataTable[classOffset + low] != 0 ? 0 : low;
                    int high = pair >>> 16;
                    pairHigh = high < state.primaryStart || high >= state.primaryEnd || getLeadingFlag(high) > levelLimit || Engine.currentEntry > 1 && byteDataTable[classOffset + high] != 0 ? 0 : high;
                } else {
                    pairHigh = 0;
                    pairLow = 0;
                }
                int bestScore = 0;
                int bestCode = 0;
                int secondScore = 0;
                int secondCode = 0;
                int thirdScore = 0;
                int thirdCode;
                if (matchLength > 0) {
                    int chosenCode;
                    if (Engine.rangeMode == 1) {
                        int exactCode = 0;
                        int filterMask;
                        if (classMask != -1) {
                            filterMask = classMask;
                        } else {
                            filterMask = Engine.defaultClassMask;
                        }
                        int runnerUp;
                        int topScore;
                        if (dominanceCutoff == KeyboardSettings.stemDepth) {
                            if (filterMask != -1) {
                                int otherBest = 0;
                                int otherBestScore = 0;
                                int otherSecond = 0;
                                int otherSecondScore = 0;
                                int rangeIdx = Engine.firstRange;
                                int rangeIdxEnd = Engine.rangeLimit;
                                exactCode = 0;
                                thirdCode = 0;
                                thirdScore = 0;
                                runnerUp = 0;
                                topScore = 0;
                                for (; rangeIdx < rangeIdxEnd; rangeIdx++) {
                                    int first = Engine.rangeStarts[rangeIdx];
                                    int last = Engine.rangeEnds[rangeIdx];
                                    byte depth = Engine.rangeDepths[rangeIdx];
                                    int depthBits = 64 - depth << 8 | 0x80;
                                    if (readCodeLength(first, levelLimit) - Engine.rangeLevels[rangeIdx] == matchLength) {
                                        // The score packs depth above weight: (64 - depth) << 8 |
                                        // 0x80 | (weight & 0x7f). The low byte is always 128..255.
                                        // A shallower range always outranks a deeper one whatever
                                        // the weight. Example: depth 0, weight 100 gives 16384 +
                                        // 228 = 16612, while depth 1, weight 127 gives 16128 + 255
                                        // = 16383.
                                        int score = byteDataTable[weightOffset + first] & 0x7f | depthBits;
                                        if ((classMasks[byteDataTable[classOffset + first] & 0xff] & filterMask) != 0) {
                                            // Running top three. After the branch chain, score
                                            // always holds the current top score, because a lower
                                            // score is overwritten with topScore. The run loop
                                            // below relies on that to compare against the top.
                                            if (score > topScore) {
                                                thirdCode = runnerUp;
                                                thirdScore = secondScore;
                                                runnerUp = bestCode;
                                                secondScore = topScore;
                                                bestCode = first;
                                            } else if (score > secondScore) {
                                                thirdCode = runnerUp;
                                                thirdScore = secondScore;
                                                runnerUp = first;
                                                secondScore = score;
                                                score = topScore;
                                            } else if (score > thirdScore) {
                                                thirdCode = first;
                                                thirdScore = score;
                                                score = topScore;
                                            } else {
                                                score = topScore;
                                            }
                                            // Following codes that match the same length form a
                                            // run after the range head. Each is ranked into the
                                            // same top three.
                                            int j = first + 1;
                                            while (j < last && matchesAt(j, matchLength, levelLimit)) {
                                                // Remembers the first run member in a depth-0 range
                                                // (never the head itself). It can later displace the
                                                // third choice.
                                                exactCode = depth == 0 && exactCode == 0 ? j : exactCode;
                                                int nextScore = byteDataTable[weightOffset + j] & 0x7f | depthBits;
                                                if (nextScore > score) {
                                                    thirdCode = runnerUp;
                                                    thirdScore = secondScore;
                                                    runnerUp = bestCode;
                                                    secondScore = score;
                                                    bestCode = j;
                                                } else if (nextScore > secondScore) {
                                                    thirdCode = runnerUp;
                                                    thirdScore = secondScore;
                                                    runnerUp = j;
                                                    secondScore = nextScore;
                                                    nextScore = score;
                                                } else if (nextScore > thirdScore) {
                                                    thirdCode = j;
                                                    thirdScore = nextScore;
                                                    nextScore = score;
                                                } else {
                                                    nextScore = score;
                                                }
                                                j++;
                                                score = nextScore;
                                            }
                                            topScore = score;
                                        } else {
                                            // Codes whose class fails the filter mask go to a
                                            // separate best/second list. That list is used only to
                                            // fill top slots that the filtered codes left empty.
                                            if (score > otherBestScore) {
                                                otherSecondScore = otherBestScore;
                                                otherSecond = otherBest;
                                                otherBest = first;
                                            } else if (score > otherSecondScore) {
                                                otherSecondScore = score;
                                                otherSecond = first;
                                                score = otherBestScore;
                                            } else {
                                                score = otherBestScore;
                                            }
                                            int j = first + 1;
                                            while (j < last && matchesAt(j, matchLength, levelLimit)) {
                                                if (depth == 0 && exactCode == 0) {
                                                    exactCode = j;
                                                }
                                                int nextScore = byteDataTable[weightOffset + j] & 0x7f | depthBits;
                                                if (nextScore > score) {
                                                    otherBest = j;
                                                } else {
                                                    nextScore = score;
                                                }
                                                j++;
                                                score = nextScore;
                                            }
                                            otherBestScore = score;
                                        }
                                    }
                                }
                                // Backfill: with best and runner-up found, only an empty third
                                // slot takes the best unfiltered code. Otherwise the unfiltered
                                // best becomes the runner-up and its second may become third.
                                if (bestCode != 0 && runnerUp != 0) {
                                    if (thirdCode == 0) {
                                        thirdCode = otherBest;
                                        thirdScore = otherBestScore;
                                    }
                                } else if (thirdCode == 0) {
                                    thirdCode = otherSecond;
                                    thirdScore = otherSecondScore;
                                    runnerUp = otherBest;
                                    secondScore = otherBestScore;
                                } else {
                                    runnerUp = otherBest;
                                    secondScore = otherBestScore;
                                }
                            } else {
                                int rangeIdx = Engine.firstRange;
                                int rangeIdxEnd = Engine.rangeLimit;
                                thirdCode = 0;
                                runnerUp = 0;
                                secondScore = 0;
                                bestCode = 0;
                                for (; rangeIdx < rangeIdxEnd; rangeIdx++) {
                                    int first = Engine.rangeStarts[rangeIdx];
                                    int last = Engine.rangeEnds[rangeIdx];
                                    byte depth = Engine.rangeDepths[rangeIdx];
                                    int depthBits = 64 - depth << 8 | 0x80;
                                    if (readCodeLength(first, levelLimit) - Engine.rangeLevels[rangeIdx] == matchLength) {
                                        int score = byteDataTable[weightOffset + first] & 0x7f | depthBits;
                                        if (score > bestScore) {
                                            thirdCode = runnerUp;
                                            thirdScore = secondScore;
                                            runnerUp = bestCode;
                                            secondScore = bestScore;
                                            bestCode = first;
                                        } else if (score > secondScore) {
                                            thirdCode = runnerUp;
                                            thirdScore = secondScore;
                                            runnerUp = first;
                                            secondScore = score;
                                            score = bestScore;
                                        } else if (score > thirdScore) {
                                            thirdCode = first;
                                            thirdScore = score;
                                            score = bestScore;
                                        } else {
                                            score = bestScore;
                                        }
                                        int j = first + 1;
                                        bestScore = score;
                                        while (j < last && matchesAt(j, matchLength, levelLimit)) {
                                            exactCode = depth == 0 && exactCode == 0 ? j : exactCode;
                                            int nextScore = byteDataTable[weightOffset + j] & 0x7f | depthBits;
                                            if (nextScore > bestScore) {
                                                thirdCode = runnerUp;
                                                thirdScore = secondScore;
                                                runnerUp = bestCode;
                                                secondScore = bestScore;
                                                bestCode = j;
                                            } else if (nextScore > secondScore) {
                                                thirdCode = runnerUp;
                                                thirdScore = secondScore;
                                                runnerUp = j;
                                                secondScore = nextScore;
                                                nextScore = bestScore;
                                            } else if (nextScore > thirdScore) {
                                                thirdCode = j;
                                                thirdScore = nextScore;
                                                nextScore = bestScore;
                                            } else {
                                                nextScore = bestScore;
                                            }
                                            j++;
                                            bestScore = nextScore;
                                        }
                                    }
                                }
                                topScore = bestScore;
                            }
                        } else if (filterMask != -1) {
                            int otherBest = 0;
                            int otherBestScore = 0;
                            int otherSecond = 0;
                            int otherSecondScore = 0;
                            int rangeIdx = Engine.firstRange;
                            int rangeIdxEnd = Engine.rangeLimit;
                            exactCode = 0;
                            thirdCode = 0;
                            thirdScore = 0;
                            runnerUp = 0;
                            topScore = 0;
                            for (; rangeIdx < rangeIdxEnd; rangeIdx++) {
                                int first = Engine.rangeStarts[rangeIdx];
                                int last = Engine.rangeEnds[rangeIdx];
                                byte depth = Engine.rangeDepths[rangeIdx];
                                // Ranges deeper than the dominance cutoff take no part in ranking.
                                if (depth <= dominanceCutoff) {
                                    int depthBits = 64 - depth << 8 | 0x80;
                                    if (readCodeLength(first, levelLimit) - Engine.rangeLevels[rangeIdx] == matchLength) {
                                        int score = byteDataTable[weightOffset + first] & 0x7f | depthBits;
                                        if ((classMasks[byteDataTable[classOffset + first] & 0xff] & filterMask) != 0) {
                                            if (score > topScore) {
                                                thirdCode = runnerUp;
                                                thirdScore = secondScore;
                                                runnerUp = bestCode;
                                                secondScore = topScore;
                                                bestCode = first;
                                            } else if (score > secondScore) {
                                                thirdCode = runnerUp;
                                                thirdScore = secondScore;
                                                runnerUp = first;
                                                secondScore = score;
                                                score = topScore;
                                            } else if (score > thirdScore) {
                                                thirdCode = first;
                                                thirdScore = score;
                                                score = topScore;
                                            } else {
                                                score = topScore;
                                            }
                                            int j = first + 1;
                                            while (j < last && matchesAt(j, matchLength, levelLimit)) {
                                                exactCode = depth == 0 && exactCode == 0 ? j : exactCode;
                                                int nextScore = byteDataTable[weightOffset + j] & 0x7f | depthBits;
                                                if (nextScore > score) {
                                                    thirdCode = runnerUp;
                                                    thirdScore = secondScore;
                                                    runnerUp = bestCode;
                                                    secondScore = score;
                                                    bestCode = j;
                                                } else if (nextScore > secondScore) {
                                                    thirdCode = runnerUp;
                                                    thirdScore = secondScore;
                                                    runnerUp = j;
                                                    secondScore = nextScore;
                                                    nextScore = score;
                                                } else if (nextScore > thirdScore) {
                                                    thirdCode = j;
                                                    thirdScore = nextScore;
                                                    nextScore = score;
                                                } else {
                                                    nextScore = score;
                                                }
                                                j++;
                                                score = nextScore;
                                            }
                                            topScore = score;
                                        } else {
                                            if (score > otherBestScore) {
                                                otherSecondScore = otherBestScore;
                                                otherSecond = otherBest;
                                                otherBest = first;
                                            } else if (score > otherSecondScore) {
                                                otherSecondScore = score;
                                                otherSecond = first;
                                                score = otherBestScore;
                                            } else {
                                                score = otherBestScore;
                                            }
                                            int j = first + 1;
                                            while (j < last && matchesAt(j, matchLength, levelLimit)) {
                                                if (depth == 0 && exactCode == 0) {
                                                    exactCode = j;
                                                }
                                                int nextScore = byteDataTable[weightOffset + j] & 0x7f | depthBits;
                                                if (nextScore > score) {
                                                    otherBest = j;
                                                } else {
                                                    nextScore = score;
                                                }
                                                j++;
                                                score = nextScore;
                                            }
                                            otherBestScore = score;
                                        }
                                    }
                                }
                            }
                            if (bestCode != 0 && runnerUp != 0) {
                                if (thirdCode == 0) {
                                    thirdCode = otherBest;
                                    thirdScore = otherBestScore;
                                }
                            } else if (thirdCode == 0) {
                                thirdCode = otherSecond;
                                thirdScore = otherSecondScore;
                                runnerUp = otherBest;
                                secondScore = otherBestScore;
                            } else {
                                runnerUp = otherBest;
                                secondScore = otherBestScore;
                            }
                        } else {
                            int rangeIdx = Engine.firstRange;
                            int rangeIdxEnd = Engine.rangeLimit;
                            thirdCode = 0;
                            runnerUp = 0;
                            secondScore = 0;
                            bestCode = 0;
                            for (; rangeIdx < rangeIdxEnd; rangeIdx++) {
                                int first = Engine.rangeStarts[rangeIdx];
                                int last = Engine.rangeEnds[rangeIdx];
                                byte depth = Engine.rangeDepths[rangeIdx];
                                if (depth <= dominanceCutoff) {
                                    int depthBits = 64 - depth << 8 | 0x80;
                                    if (readCodeLength(first, levelLimit) - Engine.rangeLevels[rangeIdx] == matchLength) {
                                        int score = byteDataTable[weightOffset + first] & 0x7f | depthBits;
                                        if (score > bestScore) {
                                            thirdCode = runnerUp;
                                            thirdScore = secondScore;
                                            runnerUp = bestCode;
                                            secondScore = bestScore;
                                            bestCode = first;
                                        } else if (score > secondScore) {
                                            thirdCode = runnerUp;
                                            thirdScore = secondScore;
                                            runnerUp = first;
                                            secondScore = score;
                                            score = bestScore;
                                        } else if (score > thirdScore) {
                                            thirdCode = first;
                                            thirdScore = score;
                                            score = bestScore;
                                        } else {
                                            score = bestScore;
                                        }
                                        int j = first + 1;
                                        bestScore = score;
                                        while (j < last && matchesAt(j, matchLength, levelLimit)) {
                                            exactCode = depth == 0 && exactCode == 0 ? j : exactCode;
                                            int nextScore = byteDataTable[weightOffset + j] & 0x7f | depthBits;
                                            if (nextScore > bestScore) {
                                                thirdCode = runnerUp;
                                                thirdScore = secondScore;
                                                runnerUp = bestCode;
                                                secondScore = bestScore;
                                                bestCode = j;
                                            } else if (nextScore > secondScore) {
                                                thirdCode = runnerUp;
                                                thirdScore = secondScore;
                                                runnerUp = j;
                                                secondScore = nextScore;
                                                nextScore = bestScore;
                                            } else if (nextScore > thirdScore) {
                                                thirdCode = j;
                                                thirdScore = nextScore;
                                                nextScore = bestScore;
                                            } else {
                                                nextScore = bestScore;
                                            }
                                            j++;
                                            bestScore = nextScore;
                                        }
                                    }
                                }
                            }
                            topScore = bestScore;
                        }
                        if (bestCode != 0) {
                            int selected = Engine.treeState.selected;
                            if (matchLength >= 6 && bestCode <= 63487 && selected > 63487) {
                                budget -= tryInsertCandidate(selected, -1, (byte) 3, true, Engine.inputMode, (byte) 0, (short) getGlyphWidth(selected));
                            }
                            // A distinct exact code always takes the third slot. Otherwise the
                            // third is dropped when its weight trails the second by more than 30.
                            // Example: 250 against 215 differ by 35, so it is dropped.
                            if (exactCode != 0 && exactCode != bestCode && exactCode != runnerUp) {
                                thirdCode = exactCode;
                            } else if ((secondScore & 0xff) - (thirdScore & 0xff) > 30) {
                                thirdCode = 0;
                            }
                            int markedHit;
                            int chosenScore;
                            // Only depth-0 scores reach 16384 or more (64 << 8), so this tests
                            // whether the best hit came from a depth-0 range.
                            if (topScore >= 16384) {
                                Engine.treeState.selected = bestCode;
                                if (bestCode == markedEntry) {
                                    markedHit = 1;
                                    bestScore = secondScore;
                                    chosenScore = topScore;
                                } else {
                                    markedHit = 0;
                                    bestScore = secondScore;
                                    chosenScore = topScore;
                                }
                            } else {
                                thirdCode = 0;
                                int upper = state.secondaryStart;
                                if (upper == state.selected) {
                                    if ((topScore & 0xff) >= 225 && (readCodeLength(upper, Engine.dictReader.levelLimit) != matchLength
                                            || (Engine.classFilter ? (classMasks[byteDataTable[classOffset + upper] & 0xff] & classMask) == 0 : matchLength <= 5))) {
                                        if (matchLength <= 5 && variantCount(upper) != 0) {
                                            thirdScore = getGlyphWidth(upper) | 0x4000;
                                            markedHit = 0;
                                            thirdCode = upper;
                                            bestScore = secondScore;
                                            chosenScore = topScore;
                                        } else {
                                            bestScore = getGlyphWidth(upper) | 0x4000;
                                            markedHit = 0;
                                            thirdCode = runnerUp;
                                            thirdScore = secondScore;
                                            runnerUp = upper;
                                            chosenScore = topScore;
                                        }
                                    } else {
                                        chosenScore = getGlyphWidth(upper) | 0x4000;
                                        markedHit = 0;
                                        thirdCode = runnerUp;
                                        thirdScore = secondScore;
                                        runnerUp = bestCode;
                                        bestScore = topScore;
                                        bestCode = upper;
                                    }
                                } else {
                                    markedHit = 0;
                                    bestScore = secondScore;
                                    chosenScore = topScore;
                                }
                            }
                            // Swaps best and runner-up in either of two cases. First: both share a
                            // depth, the runner-up is already stacked this epoch and the best is
                            // not. Second: a match of at most 4 where the runner-up has weight 255
                            // and the chosen one is below 208.
                            if (runnerUp != 0 && (bestScore & ~0xff) == (chosenScore & ~0xff) && Engine.chainFlags[runnerUp & 0x1fff] == Engine.epoch
                                    && Engine.chainFlags[bestCode & 0x1fff] != Engine.epoch || matchLength <= 4 && (bestScore & 0xff) == 255 && (chosenScore & 0xff) < 208) {
                                secondCode = bestCode;
                                secondScore = chosenScore;
                                chosenCode = runnerUp;
                            } else {
                                secondCode = runnerUp;
                                secondScore = bestScore;
                                chosenCode = bestCode;
                                bestScore = chosenScore;
                            }
                            int chosenWeight = bestScore & 0xff;
                            // Inverts the packing used for scores. Example: 16612 >>> 8 = 64, so
                            // depth 0.
                            byte depth = (byte) (64 - (bestScore >>> 8));
                            if (KeyboardSettings.autoCommitLevel <= matchLength && chosenWeight >= 200 && Engine.currentEntry != 1 || hasEndMarker(chosenCode)
                                    || KeyboardSettings.useKnownWords && (matchLength >= 5 || chosenWeight >= 254) && (classMasks[byteDataTable[classOffset + chosenCode] & 0xff] & knownWordMask) != knownWordMask
                                    || markedHit != 0) {
                                budget -= tryInsertCandidate(chosenCode, -1, chosenCode <= 63487 ? (byte) 5 : (byte) 3, true, Engine.inputMode, depth, (short) chosenWeight);
                                // At weight 254 or more, a tail token carrying the chosen code
                                // moves to the front, but only when the head is a marked token
                                // longer than the consumed rank.
                                if (chosenWeight >= 254) {
                                    ArrayList<TextToken> stack = Engine.nodeStack;
                                    int size = stack.size();
                                    if (size > 1) {
                                        TextToken head = stack.get(0);
                                        if (head.mark != 0 && head.key.size > Engine.treeState.rank) {
                                            TextToken tail = stack.get(size - 1);
                                            if (tail.code == chosenCode) {
                                                stack.remove(size - 1);
                                                stack.add(0, tail);
                                            }
                                        }
                                    }
                                }
                                // A hit on markedEntry also inserts fallbackEntry at weight 254.
                                if (markedHit != 0) {
                                    budget -= tryInsertCandidate(fallbackEntry, -1, (byte) 5, true, Engine.inputMode, depth, (short) 254);
                                    chosenCode = 0;
                                } else {
                                    chosenCode = 0;
                                }
                            }
                        } else if (state.selected > 63487 && (chosenCode = state.secondaryStart) == state.selected && readCodeLength(chosenCode, Engine.dictReader.levelLimit) == matchLength) {
                            Engine.treeState.selected = chosenCode;
                            if (Engine.classFilter ? (classMasks[byteDataTable[classOffset + chosenCode] & 0xff] & classMask) == 0 : matchLength <= 5) {
                                bestScore = getGlyphWidth(chosenCode) | 0x4000;
                                secondCode = runnerUp;
                            } else {
                                int inserted = tryInsertCandidate(chosenCode, -1, (byte) 3, false, Engine.inputMode, (byte) 0, (short) getGlyphWidth(chosenCode));
                                if (inserted > 0) {
                                    if (!Engine.nodeStack.isEmpty()) {
                                        int last = Engine.nodeStack.size() - 1;
                                        TextToken token = Engine.nodeStack.get(last);
                                        if (token.code == bestCode) {
                                            Engine.nodeStack.remove(last);
                                            Engine.nodeStack.add(0, token);
                                        }
                                    }
                                    budget -= inserted;
                                }
                                secondCode = runnerUp;
                                chosenCode = bestCode;
                                bestScore = topScore;
                            }
                        } else {
                            secondCode = runnerUp;
                            chosenCode = bestCode;
                            bestScore = topScore;
                        }
                    } else {
                        thirdCode = 0;
                        secondCode = 0;
                        secondScore = 0;
                        chosenCode = 0;
                    }
                    // With no active range, the pair cost is charged here, before any scan. An
                    // exhausted budget ends the call.
                    if (Engine.activeRange < 0 && lookupPending != 0) {
                        lookupPending = 0;
                        budget = applyPairCost(rank, budget, Math.min(KeyboardSettings.stemDepth, 2));
                        if (budget <= 0) {
                            return true;
                        }
                    }
                    bestCode = chosenCode;
                } else {
                    thirdCode = 0;
                    thirdScore = 0;
                    secondScore = 0;
                }
                int stackSize = Engine.nodeStack.size();
                int restrictToRanges;
                // When set, scanned codes must fall in the primary range or in a listed range
                // whose page bit is set.
                if (Engine.scanStage >= 3 && dominanceCutoff > 0 && matchLength > 0 && (matchLength <= 4 || rank == 0)) {
                    restrictToRanges = 1;
                } else {
                    restrictToRanges = 0;
                }
                if (matchLength == 0 || Engine.activeRange >= 0 || Engine.rangeMode == 1) {
                    // Precedence: the pending cost is charged when pending mode is on and either
                    // condition in the first group holds. The case of an empty match in pending
                    // mode 3 is excluded.
                    if (Engine.pendingMode > 0 && (Engine.scanStage < 8 || !KeyboardSettings.allowFallback || getGlyphWidth(Engine.cursor) < 254 || entryLength(Engine.cursor) >= 5 || matchLength > 0)
                            && (matchLength != 0 || Engine.pendingMode != 3)) {
                        // Mode 2 with an empty match moves to 3, so a following empty call skips
                        // this charge. Any other case clears the mode.
                        Engine.pendingMode = matchLength == 0 && Engine.pendingMode == 2 ? 3 : 0;
                        budget = reduceByCosts(Engine.cursor, budget);
                        if (budget <= 0) {
                            return true;
                        }
                    }
                    int entryType;
                    if (Engine.scanStage == 8) {
                        entryType = 8;
                    } else {
                        entryType = 6;
                    }
                    int allow = 0;
                    if (Engine.scanStage >= 2 && Engine.scanPos <= Engine.scanEnd && (headWeight > minScanWeight || matchLength == 0)) {
                        // The scan allowance is 32 for matches of length 0 or 1, 2 for lengths 2
                        // and 3, and 1 beyond that.
                        switch (matchLength) {
                            case 0:
                            case 1:
                                allow = 32;
                                break;
                            case 2:
                                allow = 2;
                                break;
                            case 3:
                                allow = 2;
                                break;
                            default:
                                allow = 1;
                                break;
                        }
                        // Each continue restarts the scan from a new decode source. A break ends
                        // the scan.
                        while (true) {
                            int resumed = Engine.resumeFlag != 0 ? 1 : 0;
                            // Stage 8 falls back to stage 6 once, unless a resume is flagged.
                            if (Engine.scanStage == 8 && resumed == 0) {
                                Engine.scanStage = 6;
                                entryType = 6;
                                if (Engine.maskPending && KeyboardSettings.useCollation && Engine.parentEntry > 1 && selectMask(true, null, 0)) {
                                    Engine.classFilter = true;
                                    classMask = Engine.classMask;
                                }
                                if (isBoundary(Engine.currentEntry, Engine.parentEntry)) {
                                    int entry = Engine.parentEntry;
                                    // Entry table: two consecutive ints give the entry's start and
                                    // end offsets in the byte data.
                                    int offset = entryTableOffset + (entry << 2);
                                    int start = byteDataBuffer.getInt(offset);
                                    int end = byteDataBuffer.getInt(offset + 4);
                                    int pos = start + 1;
                                    // The low nibble of the first byte gives the header length. If
                                    // it is zero, the length is in the low 6 bits of the next byte
                                    // and data starts one byte later. Example: a first byte of
                                    // 0x03 puts data at start + 4, while 0x00 then 0x25 puts it at
                                    // start + 2 + 37.
                                    int headerLength = byteDataTable[start] & 0xf;
                                    int dataStart;
                                    if (headerLength == 0) {
                                        dataStart = pos + 1;
                                        headerLength = byteDataTable[pos] & 0x3f;
                                    } else {
                                        dataStart = pos;
                                    }
                                    int dataPos = headerLength + dataStart;
                                    // An entry whose header fills it up to end has no data to
                                    // decode and is skipped.
                                    if (dataPos < end) {
                                        Engine.startDecode(dataPos, end, entryCursor, -1, -1, -1, 0, (byteDataTable[weightOffset + entry] & 0x80) != 0, Engine.inputMode, false);
                                        Engine.lastJumpEntry = entry;
                                        Engine.scanStage = 4;
                                        Engine.contextBits = 0;
                                        entryType = 6;
                                        continue;
                                    }
                                }
                                if (Engine.pendingMode == 1) {
                                    Engine.pendingMode = 0;
                                    budget = reduceByCosts(Engine.cursor, budget);
                                    if (budget <= 0) {
                                        return true;
                                    }
                                }
                            }
                            int nextCandidate = Engine.nextSymbol();
                            // A zero means the current decode is exhausted. The fallbacks run in
                            // order: stem variant, mask reset, parent jump, copyAll, and a root
                            // restart. If none applies, the scan ends.
                            if (nextCandidate == 0) {
                                if (Engine.scanStage > 5 && stemWord(Engine.currentEntry, outputBuffer, true) && outputBuffer.length() != 0) {
                                    char first = outputBuffer.charAt(0);
                                    if (mapChar(first) != first) {
                                        int match = searchMatch(outputBuffer, true);
                                        if (match != 0 && match != Engine.currentEntry) {
                                            int offset = entryTableOffset + (match << 2);
                                            int start = byteDataBuffer.getInt(offset);
                                            int end = byteDataBuffer.getInt(offset + 4);
                                            int pos = start + 1;
                                            int headerLength = byteDataTable[start] & 0xf;
                                            int dataStart;
                                            if (headerLength == 0) {
                                                dataStart = pos + 1;
                                                headerLength = byteDataTable[pos] & 0x3f;
                                            } else {
                                                dataStart = pos;
                                            }
                                            int dataPos = headerLength + dataStart;
                                            if (dataPos < end) {
                                                Engine.startDecode(dataPos, end, entryCursor, -1, -1, -1, 0, (byteDataTable[match + weightOffset] & 0x80) != 0, Engine.inputMode,
                                                        false);
                                                Engine.scanStage = 5;
                                                continue;
                                            }
                                        }
                                    }
                                }
                                if (Engine.maskPending) {
                                    Engine.maskPending = false;
                                    selectMask(false, null, 0);
                                    Engine.classFilter = Engine.classMask != -1;
                                    classMask = Engine.classMask;
                                }
                                if (matchLength <= 5) {
                                    // prefixBits holds one bit per entry (byte entry >> 3, bit
                                    // entry & 7). It jumps to the parent only when the current
                                    // entry is flagged and the parent is not.
                                    if (prefixBitsOffset != 0 && Engine.scanStage > 4 && Engine.currentEntry <= 63487 && Engine.parentEntry != Engine.lastJumpEntry && Engine.parentEntry > 1
                                            && (byteDataTable[prefixBitsOffset + (Engine.currentEntry >> 3)] & 1 << (Engine.currentEntry & 7)) != 0
                                            && (byteDataTable[prefixBitsOffset + (Engine.parentEntry >> 3)] & 1 << (Engine.parentEntry & 7)) == 0
                                            && ((byteDataTable[weightOffset + Engine.parentEntry] & 0x7f) < 127 || entryLength(Engine.parentEntry) >= 5)) {
                                        int entry = Engine.parentEntry;
                                        int offset = entryTableOffset + (entry << 2);
                                        int start = byteDataBuffer.getInt(offset);
                                        int end = byteDataBuffer.getInt(offset + 4);
                                        int pos = start + 1;
                                        int headerLength = byteDataTable[start] & 0xf;
                                        int dataStart;
                                        if (headerLength == 0) {
                                            dataStart = pos + 1;
                                            headerLength = byteDataTable[pos] & 0x3f;
                                        } else {
                                            dataStart = pos;
                                        }
                                        int dataPos = headerLength + dataStart;
                                        if (dataPos < end) {
                                            Engine.startDecode(dataPos, end, entryCursor, -1, -1, -1, 0, (byteDataTable[weightOffset + entry] & 0x80) != 0, Engine.inputMode,
                                                    false);
                                            Engine.lastJumpEntry = entry;
                                            Engine.scanStage = 4;
                                            Engine.contextBits = 0;
                                            if (Engine.historyCount > 0) {
                                                // Uses up one history slot, counting down.
                                                Engine.history[--Engine.historyCount] = entry;
                                            }
                                            continue;
                                        }
                                    }
                                    if (Engine.currentEntry > 1 && Engine.scanStage >= 3 && Engine.currentEntry < copyLimit && Engine.historyCount > 0 && Engine.skippedCount + Engine.scannedCount < Engine.scanLimit && copyAll()) {
                                        continue;
                                    }
                                    // Restarts from the root. Filtering by range is dropped, since
                                    // the root scan covers all codes.
                                    if (Engine.scanStage > 2 && matchLength < 5 && (state.primaryEnd - state.primaryStart > 52 && Engine.activeRange >= 0 || matchLength <= 0)) {
                                        Engine.startDecode(rootStart, rootEnd, rootCursor, -1, -1, -1, 0, (byteDataTable[weightOffset] & 0x80) != 0, Engine.inputMode, false);
                                        Engine.scanStage = 2;
                                        entryType = 5;
                                        restrictToRanges = 0;
                                        continue;
                                    }
                                }
                                break;
                            }
                            byte depth = 0;
                            if (restrictToRanges != 0) {
                                if (nextCandidate <= 63487) {
                                    if (nextCandidate < state.primaryStart || nextCandidate >= state.primaryEnd) {
                                        int page = nextCandidate >>> 8;
                                        if ((1 << (page & 0x1f) & pageBits[page >>> 5]) == 0) {
                                            continue;
                                        }
                                        int found = 0;
                                        for (int x = rangeStart; x < rangeEnd; x++) {
                                            if (nextCandidate >= rangeStarts[x] && nextCandidate < rangeEnds[x]) {
                                                found = 1;
                                                depth = rangeDepths[x];
                                                break;
                                            }
                                        }
                                        if (found == 0) {
                                            continue;
                                        }
                                    }
                                } else {
                                    if (nextCandidate < state.secondaryStart) {
                                        continue;
                                    }
                                    if (nextCandidate >= state.secondaryEnd) {
                                        continue;
                                    }
                                }
                            } else {
                                if (nextCandidate < state.primaryStart || nextCandidate >= state.primaryEnd && nextCandidate < state.secondaryStart) {
                                    continue;
                                }
                                if (nextCandidate >= state.secondaryEnd) {
                                    continue;
                                }
                            }
                            int level = getLeadingFlag(nextCandidate);
                            if (level > levelLimit) {
                                // Above the level limit, only level 192 passes, and only after
                                // stage 2.
                                if (level != 192) {
                                    continue;
                                }
                                if (Engine.scanStage <= 2) {
                                    continue;
                                }
                            }
                            // The class filter applies only during the root scan or after 500
                            // scanned codes.
                            if (Engine.classFilter && (Engine.scannedCount > 500 || Engine.scanStage == 2)) {
                                int classId = byteDataTable[classOffset + nextCandidate] & 0xff;
                                if (classId != 0 && (classMasks[classId] & classMask) == 0) {
                                    continue;
                                }
                            }
                            // When the allowance hits 0, queued candidates are applied once and
                            // allow turns negative. After that only depth-0 codes are added
                            // directly.
                            if (allow == 0) {
                                budget = applyCandidates(budget, KeyboardMetrics.layoutMode << 1);
                                if (budget <= 0) {
                                    break;
                                }
                                budget -= tryAddCandidate(nextCandidate, Engine.contextMask & Engine.contextBits, (byte) entryType, depth, (short) 255);
                                if (budget <= 0) {
                                    break;
                                }
                                allow--;
                            } else if (depth == 0) {
                                budget -= tryAddCandidate(nextCandidate, Engine.contextMask & Engine.contextBits, (byte) entryType, depth, (short) 255);
                                if (budget <= 0) {
                                    break;
                                }
                                allow--;
                            } else if (depth == 1 && Engine.pendingCount < 8) {
                                Engine.pendingCodes[Engine.pendingCount++] = entryType << 24 | nextCandidate;
                            }
                        }
                    }
                    if (budget <= 0) {
                        return true;
                    }
                    // Applies queued candidates only if the loop did not already do so, which
                    // happens when allow went negative.
                    if (allow >= 0) {
                        budget = applyCandidates(budget, KeyboardMetrics.layoutMode << 1);
                    }
                    // The budget is floored at 1 so the top choices below are still tried after
                    // the scan has spent it.
                    if (budget <= 0) {
                        budget = 1;
                    }
                }
                int appended;
                // A stack that grew during the scan lowers the insert bar from weight 230 to 208.
                if (stackSize < Engine.nodeStack.size()) {
                    appended = 1;
                } else {
                    appended = 0;
                }
                int bestWeight = bestScore & 0xff;
                if ((appended != 0 && bestWeight >= 208 || bestWeight >= 230) && bestCode != 0) {
                    budget -= tryInsertCandidate(bestCode, -1, bestCode <= 63487 ? (byte) 5 : (byte) 3, true, Engine.inputMode, (byte) (64 - (bestScore >>> 8)),
                            (short) (bestScore & 0xff));
                    if (budget <= 0) {
                        return true;
                    }
                }
                if (pairLow != 0) {
                    budget -= tryInsertCandidate(pairLow, -1, (byte) 5, true, Engine.inputMode, (byte) 0, (short) 255);
                    if (budget <= 0) {
                        return true;
                    }
                }
                int secondWeight = secondScore & 0xff;
                if ((appended != 0 && secondWeight >= 208 || secondWeight >= 230) && secondCode != 0) {
                    budget -= tryInsertCandidate(secondCode, -1, (byte) 5, true, Engine.inputMode, (byte) (64 - (secondScore >>> 8)), (short) (secondScore & 0xff));
                    if (budget <= 0) {
                        return true;
                    }
                }
                if (pairHigh != 0) {
                    budget -= tryInsertCandidate(pairHigh, -1, (byte) 5, true, Engine.inputMode, (byte) 0, (short) 255);
                    if (budget <= 0) {
                        return true;
                    }
                }
                int thirdWeight = thirdScore & 0xff;
                if ((appended != 0 && thirdWeight >= 208 || thirdWeight >= 230) && thirdCode != 0 && (KeyboardMetrics.layoutMode > 1 || KeyboardSettings.allowAltGlyph)) {
                    byte depth = (byte) (64 - (thirdScore >>> 8));
                    budget -= tryInsertCandidate(thirdCode, -1, (byte) 5, true, Engine.inputMode, depth, (short) (thirdScore & 0xff));
                    if (budget <= 0) {
                        return true;
                    }
                }
                if (pairHigh != 0) {
                    budget -= tryInsertCandidate(pairHigh, -1, (byte) 5, true, Engine.inputMode, (byte) 0, (short) 255);
                    if (budget <= 0) {
                        return true;
                    }
                }
                if (Engine.maskPending) {
                    Engine.maskPending = false;
                    selectMask(false, null, 0);
                    classMask = Engine.classMask;
                }
                // Small hash tables take the whole budget per bucket. Larger ones take a quarter,
                // at most 16. Example: a budget of 20 gives (23) >> 2 = 5.
                int perBucket = Engine.dictReader.hashBits < 8 ? budget : Math.min(budget + 3 >> 2, 16);
                if (state.rank > 0) {
                    int from = state.primaryStart;
                    int to = state.primaryEnd;
                    Engine.scanStage = 1;
                    int levelCutoff = Engine.classFilter ? matchLength + 1 : Integer.MAX_VALUE;
                    int skippedWeight = 0;
                    int skippedCode = 0;
                    int mode = 5;
                    while (true) {
                        if (mode == 3 && lookupPending != 0) {
                            budget = applyPairCost(rank, budget, Math.min(KeyboardSettings.stemDepth, 2));
                            if (budget <= 0) {
                                return true;
                            }
                            lookupPending = 0;
                        }
                        advanceGeneration();
                        switch (to - from) {
                            case 0:
                                break;
                            case 1:
                                if (getLeadingFlag(from) <= levelLimit) {
                                    if (readCodeLength(from, levelLimit) >= levelCutoff) {
                                        int classId = byteDataTable[classOffset + from] & 0xff;
                                        if (classId != 0 && (classMasks[classId] & classMask) == 0) {
                                            // For a lone code that fails the class filter, only a
                                            // primary code with weight 126 or more is still added.
                                            if (from > 63487) {
                                                break;
                                            }
                                            if ((byteDataTable[weightOffset + from] & 0x7f) < 126) {
                                                break;
                                            }
                                        }
                                    }
                                    budget -= tryAddCandidate(from, 0, (byte) mode, (byte) 0, (short) getGlyphWidth(from));
                                    if (budget <= 0) {
                                        return true;
                                    }
                                }
                                break;
                            default:
                                {
                                    for (; from < to; from++) {
                                        int level = readCodeLength(from, levelLimit);
                                        if (level != 0 && level <= Integer.MAX_VALUE && Engine.chainFlags[from & 0x1fff] != Engine.epoch) {
                                            int weight = byteDataTable[weightOffset + from] & 0x7f;
                                            if (level >= levelCutoff) {
                                                int classId = byteDataTable[classOffset + from] & 0xff;
                                                if (classId != 0 && (classMasks[classId] & classMask) == 0) {
                                                    if (weight > skippedWeight) {
                                                        skippedCode = from;
                                                        skippedWeight = weight;
                                                    }
                                                    continue;
                                                }
                                            }
                                            // A bucket counts as filled only if its stamp equals
                                            // currentStamp. This lets stale buckets be ignored
                                            // without clearing the arrays.
                                            if (bucketStamp[weight] != currentStamp) {
                                                bucketFill[weight] = 1;
                                                // Bucket w owns slots w*16 up to w*16 + 15.
                                                bucketSlots[weight << 4] = from;
                                                bucketStamp[weight] = currentStamp;
                                            } else {
                                                byte fill = bucketFill[weight];
                                                if (fill < perBucket) {
                                                    bucketSlots[fill + (weight << 4)] = from;
                                                    bucketFill[weight]++;
                                                }
                                            }
                                        }
                                    }
                                    // Primary-pass candidates get weight 128..255 and
                                    // secondary-pass candidates get 0..127, so any primary hit
                                    // outranks any secondary one.
                                    int weightBase = mode == 5 ? 128 : 0;
                                    // 2032 is 127 << 4, the first slot of the highest bucket. The
                                    // walk runs down by 16 slots per weight.
                                    int slot = 2032;
                                    for (int ch = 127; ch >= 0; ch--) {
                                        if (bucketStamp[ch] == currentStamp) {
                                            short weight = (short) (ch + weightBase);
                                            int end = slot + bucketFill[ch];
                                            for (int j = slot; j < end; j++) {
                                                budget -= tryAddCandidate(bucketSlots[j], 0, (byte) mode, (byte) 0, weight);
                                                if (budget <= 0) {
                                                    return true;
                                                }
                                            }
                                        }
                                        slot -= 16;
                                    }
                                    break;
                                }
                        }
                        if (skippedWeight >= 254) {
                            budget -= tryAddCandidate(skippedCode, 0, (byte) mode, (byte) 0, (short) skippedWeight);
                            if (budget <= 0) {
                                return true;
                            }
                        }
                        if (thirdCode != 0) {
                            budget -= tryInsertCandidate(thirdCode, -1, (byte) 5, true, Engine.inputMode, (byte) (64 - (thirdScore >>> 8)), (short) (thirdScore & 0xff));
                            if (budget <= 0) {
                                return true;
                            }
                        }
                        // selectMatches runs only in the pass that fits the range mode: primary
                        // when the mode is 1, secondary otherwise. On narrow layouts it gets 3/5
                        // of the budget. Example: 10 gives 6.
                        if (dominanceCutoff > 0 && (mode == 5) == (Engine.rangeMode == 1)) {
                            int limitCount;
                            if (KeyboardMetrics.useWideLayout) {
                                limitCount = budget;
                            } else {
                                limitCount = budget * 3 / 5;
                            }
                            int depthLimit = matchLength + 1;
                            int delta = selectMatches(limitCount, classMask, depthLimit, depthLimit, 64, 1) - limitCount;
                            if (delta < 0) {
                                budget += delta;
                                if (budget <= 0) {
                                    return true;
                                }
                            }
                        }
                        // Passes run primary (5), then secondary (3). If a class filter was active
                        // and fewer than 3 tokens are stacked, primary runs once more unfiltered.
                        // That pass ends the loop, since classMask is then -1.
                        if (mode == 5) {
                            mode = 3;
                            from = state.secondaryStart;
                            to = state.secondaryEnd;
                        } else {
                            if (classMask == -1 || Engine.nodeStack.size() >= 3) {
                                break;
                            }
                            mode = 5;
                            from = state.primaryStart;
                            to = state.primaryEnd;
                            classMask = -1;
                            levelCutoff = Integer.MAX_VALUE;
                        }
                    }
                }
                if (budget > 0 && Engine.ready) {
                    Engine.ready = false;
                    buildCandidates(matchLength, levelLimit, budget);
                }
            }
        }
        return true;
    }
}
