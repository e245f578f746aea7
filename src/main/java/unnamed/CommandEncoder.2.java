package unnamed;
import java.nio.ByteBuffer;

public class CommandEncoder
{
    /**
     * Start of the word index: one 4-byte data position per word number, read with
     * indexBuffer.getInt at indexOffset + word * 4.
     */
    private static int indexOffset;
    /**
     * One byte per word at scoreOffset + word; only its low 7 bits are used, as a frequency from 0
     * to 127.
     */
    private static int scoreOffset;
    public static int wordCount;
    public static ByteBuffer indexBuffer;
    private static char[] charTable;
    public static int baseOffset;
    public static int charCount;
    public static short[] charMap;
    public static byte[] data;
    public static int entryFlags;
    static short flagsLow;
    static short flagsHigh;
    static short flagsMask;
    private static int[] categoryMasks;
    static short flagsState;
    /**
     * One byte per word at categoryOffset + word, used as an index into categoryMasks.
     */
    private static int categoryOffset;
    // Start and length of each stored piece of a word while it is rebuilt from the front-coded list.
    static int[] segmentStarts = new int[16];
    /**
     * Sixteen slots are enough when every piece is nonempty: the prefix nibble is at most 15, each
     * earlier piece shortens what is still needed, and the word's own suffix takes one more slot.
     */
    static int[] segmentLengths = new int[16];
    private static ShortList wordBuffer = new ShortList(64);
    static SearchQuery query = new SearchQuery();
    // 128 score buckets with up to 16 words each; a bucket is valid only when its stamp is the current one.
    private static int[] bucketEntries = new int[2048];
    /**
     * The entries of bucket b live at bucketEntries[b * 16 .. b * 16 + count).
     */
    private static byte[] bucketCounts = new byte[128];
    private static int[] bucketStamps = new int[128];
    /**
     * Buckets whose stamp differs from this one read as empty, so the arrays are never cleared
     * between calls.
     */
    private static int bucketStamp = 0;

    // Collects the best-scoring words of the active ranges and hands them on, lowering the budget by what each one uses.
    public static int collectCandidates(int budget, int categoryMask, int otherCategoryLimit, int minLength, int maxLength, int minLevel)
    {
        // Returns the budget left; zero or below means the quota is spent. With fewer than three
        // typed characters nothing is added and the budget comes back unchanged.
        int typedLength = Predictor.currentWord.length;
        int lengthMode = Predictor.settings.lengthMode;
        int altMode;
        if (Predictor.inputMode == 1)
        {
            altMode = 1;
        } else
        {
            altMode = 0;
        }
        int candidateKind;
        if (altMode != 0)
        {
            candidateKind = 5;
        } else
        {
            candidateKind = 3;
        }
        if (typedLength >= 3)
        {
            int bestScore = -1;
            int best = 0;
            int second = 0;
            int bucketLimit;
            // From level 8 a bucket keeps a quarter of the budget, at most 16 words; budget 40
            // gives 10.
            if (Predictor.settings.level < 8)
            {
                bucketLimit = budget;
            } else
            {
                bucketLimit = Math.min(budget >> 2, 16);
            }
            int[] rangeStarts = Predictor.rangeStarts;
            int[] rangeEnds = Predictor.rangeEnds;
            byte[] rangeLevels = Predictor.rangeLevels;
            byte[] rangePrefixLengths = Predictor.rangePrefixLengths;
            int[] usedStamps = Predictor.usedStamps;
            int stamp = Predictor.stamp;
            // Runs before any bucket is filled; a bucket counts only while its stamp equals
            // bucketStamp.
            nextBucketStamp();
            // Outside input mode 1, words shorter than the typed text are never offered, whatever
            // minLength the caller passed.
            if (Predictor.inputMode != 1)
            {
                minLength = typedLength;
            }
            int secondScore;
            // A mask of -1 accepts every category, so this branch neither reads the category byte
            // nor applies a penalty.
            if (categoryMask == -1)
            {
                int range = Predictor.rangeFrom;
                int rangeEnd = Predictor.rangeTo;
                secondScore = -1;
                bestScore = -1;
                for (; range < rangeEnd; range++)
                {
                    int word = rangeStarts[range];
                    int lastWord = rangeEnds[range];
                    byte level = rangeLevels[range];
                    if (level >= minLevel)
                    {
                        int rangeSize = lastWord - word;
                        // Bigger ranges allow fewer extra characters: typing 5 letters in a
                        // 120-word range allows length 9, in a 30-word range 13, both capped at
                        // maxLength.
                        int lengthLimit = Math.min(rangeSize > 100 ? typedLength + 4 : rangeSize > 50 ? typedLength + 5 : typedLength + 8, maxLength);
                        // Shift binds after the subtraction: level 0 or 1 gives 96, level 2 gives
                        // 64, level 3 gives 32, level 4 and above give 0.
                        int bucketBase = 3 - Math.max(Math.min(level, 4) - 1, 0) << 5;
                        // Score layout: high byte is 64 - level - extra characters, low byte the
                        // frequency. Level 1, two characters over minLength, frequency 90: (61 <<
                        // 8) | 90 = 15706.
                        int levelScore = 64 - level << 8;
                        while (word < lastWord)
                        {
                            int length = wordLength(word, lengthMode);
                            int score;
                            // usedStamps is indexed by the low 13 bits, so words 8192 apart share
                            // one slot; a word whose slot holds the current stamp is skipped.
                            if (length >= minLength && length <= lengthLimit && usedStamps[word & 0x1fff] != stamp)
                            {
                                int frequency = data[scoreOffset + word] & 0x7f;
                                score = frequency | levelScore - (length - minLength << 8);
                                // Keeps the two best; a new best pushes the old best to second.
                                // The running best is written back at the end of the loop through
                                // score.
                                if (score > bestScore)
                                {
                                    second = best;
                                    best = word;
                                    secondScore = bestScore;
                                } else
                                if (score > secondScore)
                                {
                                    second = word;
                                    secondScore = score;
                                    score = bestScore;
                                } else
                                {
                                    score = bestScore;
                                }
                                // Bucket = frequency / 4 in the low 5 bits plus the level base;
                                // frequency 90 at level 1 gives 22 | 96 = 118.
                                int bucket = frequency >>> 2 | bucketBase;
                                if (bucketStamps[bucket] != bucketStamp)
                                {
                                    bucketCounts[bucket] = 1;
                                    bucketEntries[bucket << 4] = word;
                                    bucketStamps[bucket] = bucketStamp;
                                } else
                                {
                                    byte count = bucketCounts[bucket];
                                    // Once a bucket holds bucketLimit words, further words for it
                                    // are dropped.
                                    if (count < bucketLimit)
                                    {
                                        bucketEntries[count + (bucket << 4)] = word;
                                        bucketCounts[bucket]++;
                                    }
                                }
                            } else
                            {
                                score = bestScore;
                            }
                            word++;
                            bestScore = score;
                        }
                    }
                }
            } else
            {
                int range = Predictor.rangeFrom;
                int rangeEnd = Predictor.rangeTo;
                secondScore = -1;
                for (; range < rangeEnd; range++)
                {
                    int word = rangeStarts[range];
                    int lastWord = rangeEnds[range];
                    byte level = rangeLevels[range];
                    if (level >= minLevel)
                    {
                        int rangeSize = lastWord - word;
                        int lengthLimit = Math.min(rangeSize > 100 ? typedLength + 4 : rangeSize > 50 ? typedLength + 5 : typedLength + 8, maxLength);
                        int bucketBase = 3 - Math.max(Math.min(level, 4) - 1, 0) << 5;
                        int levelScore = 64 - level << 8;
                        for (; word < lastWord; word++)
                        {
                            int length = wordLength(word, lengthMode);
                            if (length >= minLength && length <= lengthLimit && usedStamps[word & 0x1fff] != stamp)
                            {
                                int category = data[categoryOffset + word] & 0xff;
                                int penalty;
                                if ((categoryMasks[category] & categoryMask) == 0)
                                {
                                    // Words outside the wanted categories only count while they are short.
                                    if (length >= otherCategoryLimit)
                                    {
                                        continue;
                                    }
                                    // -512 lowers the high byte by 2, the same cost as two extra
                                    // characters.
                                    penalty = -512;
                                } else
                                {
                                    penalty = 0;
                                }
                                int frequency = data[scoreOffset + word] & 0x7f;
                                int score = frequency | penalty + (levelScore - (length - minLength << 8));
                                if (score > bestScore)
                                {
                                    second = best;
                                    best = word;
                                    secondScore = bestScore;
                                } else
                                if (score > secondScore)
                                {
                                    second = word;
                                    secondScore = score;
                                    score = bestScore;
                                } else
                                {
                                    score = bestScore;
                                }
                                int bucket = frequency >>> 2 | bucketBase;
                                if (bucketStamps[bucket] != bucketStamp)
                                {
                                    bucketCounts[bucket] = 1;
                                    bucketEntries[bucket << 4] = word;
                                    bucketStamps[bucket] = bucketStamp;
                                    bestScore = score;
                                } else
                                {
                                    byte count = bucketCounts[bucket];
                                    if (count < bucketLimit)
                                    {
                                        bucketEntries[count + (bucket << 4)] = word;
                                        bucketCounts[bucket]++;
                                    }
                                    bestScore = score;
                                }
                            }
                        }
                    }
                }
            }
            int scoreBonus;
            if (altMode != 0)
            {
                scoreBonus = 128;
            } else
            {
                scoreBonus = 0;
            }
            int added;
            if (best != 0)
            {
                // 16128 is 63 << 8, so this holds once level plus extra characters reaches 2.
                // Clearing needsExtra keeps addExtraCandidates to one call per collection.
                if (Predictor.needsExtra && bestScore < 16128)
                {
                    Predictor.needsExtra = false;
                    budget = addExtraCandidates(typedLength, lengthMode, budget);
                    if (budget <= 0)
                    {
                        return budget;
                    }
                }
                // Unpacks the score: 15706 gives level 64 - 61 = 3 and score 90, plus 128 in input
                // mode 1.
                budget -= addCandidate(best, -1, (byte) candidateKind, (byte) (64 - (bestScore >>> 8)), (short) ((bestScore & 0xff) + scoreBonus));
                added = 1;
                if (budget <= 0)
                {
                    return budget;
                }
                if (second != 0)
                {
                    if (Predictor.needsExtra && secondScore < 16128)
                    {
                        Predictor.needsExtra = false;
                        budget = addExtraCandidates(typedLength, lengthMode, budget);
                        if (budget <= 0)
                        {
                            return budget;
                        }
                    }
                    budget -= addCandidate(second, -1, (byte) candidateKind, (byte) (64 - (secondScore >>> 8)), (short) ((secondScore & 0xff) + scoreBonus));
                    if (budget <= 0)
                    {
                        return budget;
                    }
                    added = 2;
                }
            } else
            {
                added = 0;
            }
            // Upper half of the buckets first, highest bucket first.
            int bucket = 127;
            // slot is always bucket * 16 (2032 = 127 * 16); both loops below step it down together
            // with bucket.
            int slot = 2032;
            while (bucket >= 64)
            {
                if (bucketStamps[bucket] == bucketStamp)
                {
                    // bucket << 2 is the frequency rounded down to a multiple of 4 plus four times
                    // the level base: bucket 118 gives 88 + 384 = 472.
                    short bucketScore = (short) (bucket << 2);
                    int slotEnd = slot + bucketCounts[bucket];
                    for (int index = slot; index < slotEnd; index++)
                    {
                        int word = bucketEntries[index];
                        // For bucket 118, 4 - 3 = 1, so the level passed is 1 plus the characters
                        // beyond the typed length.
                        budget -= addCandidate(word, 0, (byte) candidateKind, (byte) (4 - (bucket >>> 5) + storedLength(word) - typedLength), bucketScore);
                        added++;
                        if (budget <= 0)
                        {
                            return budget;
                        }
                    }
                }
                bucket--;
                slot -= 16;
            }
            // Buckets 64 and up come only from ranges of level 2 or lower; the extra candidates
            // follow them once anything was added.
            if (added > 0 && Predictor.needsExtra)
            {
                Predictor.needsExtra = false;
                budget = addExtraCandidates(typedLength, lengthMode, budget);
                if (budget <= 0)
                {
                    return budget;
                }
            }
            // Continues from bucket 63 and slot 1008 left by the loop above.
            for (; bucket >= 0; bucket--)
            {
                if (bucketStamps[bucket] == bucketStamp)
                {
                    short bucketScore = (short) (bucket << 2);
                    int slotEnd = slot + bucketCounts[bucket];
                    for (int index = slot; index < slotEnd; index++)
                    {
                        int word = bucketEntries[index];
                        budget -= addCandidate(word, 0, (byte) candidateKind, (byte) (4 - (bucket >>> 5) + storedLength(word) - typedLength), bucketScore);
                        added++;
                        if (budget <= 0)
                        {
                            return budget;
                        }
                    }
                    if (added > 0 && Predictor.needsExtra)
                    {
                        Predictor.needsExtra = false;
                        budget = addExtraCandidates(typedLength, lengthMode, budget);
                        if (budget <= 0)
                        {
                            return budget;
                        }
                    }
                }
                slot -= 16;
            }
            int lookahead = Predictor.lookahead;
            // With few results, look for longer words that continue the range prefixes.
            if (Predictor.results.size() < 4 && Predictor.inputMode == 1 && lookahead >= 4 && Predictor.rangeTo - Predictor.rangeFrom <= 2)
            {
                // Both start at 0, so only words with a positive score can be picked.
                int extraBest = 0;
                int extraBestScore = 0;
                int extraSecond = 0;
                int extraSecondScore = 0;
                if (categoryMask == -1)
                {
                    for (int range = Predictor.rangeFrom; range < Predictor.rangeTo; range++)
                    {
                        // The first word of each range, cut to its prefix length plus the
                        // lookahead, becomes the search key.
                        query.length = decodeWordPrefix(rangeStarts[range], query.keys, rangePrefixLengths[range] + lookahead);
                        query.position = 0;
                        if (search(query, 22, 0))
                        {
                            int word = query.start;
                            int lastWord = query.end;
                            byte level = rangeLevels[range];
                            if (level >= minLevel)
                            {
                                int rangeSize = lastWord - word;
                                int lengthLimit = Math.min(rangeSize > 100 ? typedLength + 4 : rangeSize > 50 ? typedLength + 5 : typedLength + 8, maxLength);
                                int bucketBase = 3 - Math.max(Math.min(level, 4) - 1, 0) << 5;
                                int levelScore = 64 - level << 8;
                                for (; word < lastWord; word++)
                                {
                                    int length = wordLength(word, lengthMode);
                                    if (length >= minLength && length <= lengthLimit && usedStamps[word & 0x1fff] != stamp)
                                    {
                                        // With mask -1, a long word is dropped only when its
                                        // category is nonzero and its mask has no bits set.
                                        if (length >= otherCategoryLimit)
                                        {
                                            int category = data[categoryOffset + word] & 0xff;
                                            if (category != 0 && (categoryMasks[category] & categoryMask) == 0)
                                            {
                                                continue;
                                            }
                                        }
                                        int score = data[scoreOffset + word] & 0x7f | levelScore - (length - minLength << 8);
                                        if (score > extraBestScore)
                                        {
                                            extraSecond = extraBest;
                                            extraBest = word;
                                            extraSecondScore = extraBestScore;
                                            extraBestScore = score;
                                        } else
                                        if (score > extraSecondScore)
                                        {
                                            extraSecond = word;
                                            extraSecondScore = score;
                                        }
                                    }
                                }
                            }
                        }
                    }
                } else
                {
                    for (int range = Predictor.rangeFrom; range < Predictor.rangeTo; range++)
                    {
                        query.length = decodeWordPrefix(rangeStarts[range], query.keys, rangePrefixLengths[range] + lookahead);
                        query.position = 0;
                        if (search(query, 22, 0))
                        {
                            int word = query.start;
                            int lastWord = query.end;
                            byte level = rangeLevels[range];
                            if (level >= minLevel)
                            {
                                int rangeSize = lastWord - word;
                                int lengthLimit = Math.min(rangeSize > 100 ? typedLength + 4 : rangeSize > 50 ? typedLength + 5 : typedLength + 8, maxLength);
                                int bucketBase = 3 - Math.max(Math.min(level, 4) - 1, 0) << 5;
                                int levelScore = 64 - level << 8;
                                for (; word < lastWord; word++)
                                {
                                    int length = wordLength(word, lengthMode);
                                    if (length >= minLength && length <= lengthLimit && usedStamps[word & 0x1fff] != stamp)
                                    {
                                        int category = data[categoryOffset + word] & 0xff;
                                        int penalty;
                                        if ((categoryMasks[category] & categoryMask) == 0)
                                        {
                                            if (length >= otherCategoryLimit)
                                            {
                                                continue;
                                            }
                                            penalty = -512;
                                        } else
                                        {
                                            penalty = 0;
                                        }
                                        int score = data[scoreOffset + word] & 0x7f | penalty + (levelScore - (length - minLength << 8));
                                        if (score > extraBestScore)
                                        {
                                            extraSecond = extraBest;
                                            extraBest = word;
                                            extraSecondScore = extraBestScore;
                                            extraBestScore = score;
                                        } else
                                        if (score > extraSecondScore)
                                        {
                                            extraSecond = word;
                                            extraSecondScore = score;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (extraBest != 0)
                {
                    budget -= addCandidate(extraBest, -1, (byte) candidateKind, (byte) (64 - (extraBestScore >>> 8)), (short) ((extraBestScore & 0xff) + scoreBonus));
                    added++;
                    if (budget <= 0)
                    {
                        return budget;
                    }
                    if (extraSecond != 0)
                    {
                        budget -= addCandidate(extraSecond, -1, (byte) candidateKind, (byte) (64 - (extraSecondScore >>> 8)), (short) ((extraSecondScore & 0xff) + scoreBonus));
                        added++;
                        if (budget <= 0)
                        {
                            return budget;
                        }
                    }
                }
            }
            // Last place the extra candidates can go, and only if this call added something.
            if (added > 0 && Predictor.needsExtra)
            {
                Predictor.needsExtra = false;
                budget = addExtraCandidates(typedLength, lengthMode, budget);
            }
        }
        return budget;
    }

    // Looks up the given word with one or two characters appended, cut before any control character.
    public static int lookupWithSuffix(int word, short next, short extra)
    {
        // Only the part before the first character up to 31 is kept, so the appended characters
        // follow the visible word.
        wordBuffer.size = decodeWord(word, wordBuffer.items);
        for (int index = 0; index < wordBuffer.size; index++)
        {
            if (wordBuffer.items[index] <= 31)
            {
                wordBuffer.size = index;
                break;
            }
        }
        wordBuffer.add(next);
        // An extra of 0 means only one character is appended.
        if (extra != 0)
        {
            wordBuffer.add(extra);
        }
        query.reset();
        query.length = wordBuffer.size + 1;
        for (int index = 0; index < wordBuffer.size; index++)
        {
            // Stored characters index charMap; the query gets the mapped keys.
            query.keys[index] = charMap[wordBuffer.items[index]];
        }
        search(query, 9, 0);
        return query.result;
    }

    // Rebuilds a word of the front-coded list; each entry keeps the prefix length shared with the one before it.
    public static int decodeWord(int word, short[] out)
    {
        // Returns the length written. Word numbers 0, 1 and above wordCount give 0 and leave out
        // untouched. A word may be 15 + 63 = 78 characters, so out must hold that many.
        int length;
        if (word > 1 && word <= wordCount)
        {
            // Header byte: high nibble is the prefix length shared with the word before, low
            // nibble the suffix length.
            int entry = indexOffset + (word << 2);
            int position = indexBuffer.getInt(entry);
            int next = position + 1;
            int header = data[position] & 0xff;
            int prefix = header >>> 4;
            int suffix = header & 0xf;
            int suffixStart;
            // A zero nibble means the suffix length is in the low 6 bits of the next byte (up to
            // 63), and the suffix starts one byte later.
            if (suffix == 0)
            {
                suffixStart = next + 1;
                suffix = data[next] & 0x3f;
            } else
            {
                suffixStart = next;
            }
            segmentStarts[0] = suffixStart;
            segmentLengths[0] = Math.min(Integer.MAX_VALUE, suffix);
            int needed = prefix;
            int segments = 1;
            // Walks back entry by entry until one with prefix 0; each earlier entry supplies only
            // the part of its suffix still needed.
            while (prefix > 0)
            {
                entry -= 4;
                int previous = indexBuffer.getInt(entry);
                int previousNext = previous + 1;
                int previousHeader = data[previous] & 0xff;
                prefix = previousHeader >>> 4;
                int previousSuffix = previousHeader & 0xf;
                int previousSuffixStart;
                if (previousSuffix == 0)
                {
                    previousSuffixStart = previousNext + 1;
                    previousSuffix = data[previousNext] & 0x3f;
                } else
                {
                    previousSuffixStart = previousNext;
                }
                // Entries cab (0, cab), cabin (3, in), car (2, r), cart (3, t): decoding cart
                // takes t, then r from car, skips cabin since 3 is not below 2, then ca from cab.
                if (prefix < needed)
                {
                    segmentStarts[segments] = previousSuffixStart;
                    int taken = Math.min(previousSuffix, needed - prefix);
                    segmentLengths[segments] = taken;
                    needed -= taken;
                    segments++;
                }
            }
            length = 0;
            // Pieces were gathered last first, so they are written in reverse to come out in word
            // order.
            while (segments > 0)
            {
                segments--;
                int pointer = segmentStarts[segments];
                int end = pointer + segmentLengths[segments];
                while (pointer < end)
                {
                    out[length] = (short) (data[pointer] & 0xff);
                    pointer++;
                    length++;
                }
            }
        } else
        {
            length = 0;
        }
        return length;
    }

    // Like decodeWord, but writes no more than maxLength characters.
    public static int decodeWordPrefix(int word, short[] out, int maxLength)
    {
        int length;
        if (word > 1 && word <= wordCount)
        {
            int entry = indexOffset + (word << 2);
            int position = indexBuffer.getInt(entry);
            int next = position + 1;
            int header = data[position] & 0xff;
            int prefix = header >>> 4;
            int suffix = header & 0xf;
            int suffixStart;
            if (suffix == 0)
            {
                suffixStart = next + 1;
                suffix = data[next] & 0x3f;
            } else
            {
                suffixStart = next;
            }
            // With cart and maxLength 2 only ca is written; every piece is still gathered first.
            int limit = Math.min(prefix + suffix, maxLength);
            segmentStarts[0] = suffixStart;
            segmentLengths[0] = Math.min(Integer.MAX_VALUE, suffix);
            int needed = prefix;
            int segments = 1;
            while (prefix > 0)
            {
                entry -= 4;
                int previous = indexBuffer.getInt(entry);
                int previousNext = previous + 1;
                int previousHeader = data[previous] & 0xff;
                prefix = previousHeader >>> 4;
                int previousSuffix = previousHeader & 0xf;
                int previousSuffixStart;
                if (previousSuffix == 0)
                {
                    previousSuffixStart = previousNext + 1;
                    previousSuffix = data[previousNext] & 0x3f;
                } else
                {
                    previousSuffixStart = previousNext;
                }
                if (prefix < needed)
                {
                    segmentStarts[segments] = previousSuffixStart;
                    int taken = Math.min(previousSuffix, needed - prefix);
                    segmentLengths[segments] = taken;
                    needed -= taken;
                    segments++;
                }
            }
            length = 0;
            // Stops once limit characters are written; later pieces are skipped.
            while (segments > 0 && length < limit)
            {
                segments--;
                int pointer = segmentStarts[segments];
                int end = pointer + Math.min(segmentLengths[segments], limit - length);
                while (pointer < end)
                {
                    out[length] = (short) (data[pointer] & 0xff);
                    pointer++;
                    length++;
                }
            }
        } else
        {
            length = 0;
        }
        return length;
    }

    // Compares keys[start..end) with the same characters of the word.
    // Returns -1 or 1 on a difference, 0 when the word ends at end, 4 when a control character follows,
    // 2 when other characters follow and -2 when the word is no longer than start.
    public static int compareWord(int word, short[] keys, int end, int start)
    {
        // Unlike decodeWord there is no range check on word; it must be a valid word number.
        int entry = (word << 2) + indexOffset;
        int position = indexBuffer.getInt(entry);
        int next = position + 1;
        int header = data[position] & 0xff;
        int prefix = header >>> 4;
        int suffix = header & 0xf;
        int suffixStart;
        if (suffix == 0)
        {
            suffixStart = next + 1;
            suffix = data[next] & 0x3f;
        } else
        {
            suffixStart = next;
        }
        int total = prefix + suffix;
        int result;
        // With no keys to compare, only the word's total length and its last stored character
        // decide the result.
        if (end == start)
        {
            result = end == total ? 0 : (data[suffixStart + suffix - 1] & 0xff) <= 31 ? 4 : 2;
        } else
        {
            // A word no longer than start gives -2 without reading earlier entries.
            if (total > start)
            {
                int fromSuffix = end - prefix;
                int segments;
                // fromSuffix counts how many of the positions before end lie in this word's own
                // suffix; with none, end becomes the bound for the walk back.
                if (fromSuffix > 0)
                {
                    segmentStarts[0] = suffixStart;
                    segments = 1;
                    segmentLengths[0] = Math.min(fromSuffix, suffix);
                } else
                {
                    prefix = end;
                    segments = 0;
                }
                while (prefix > start)
                {
                    entry -= 4;
                    int previous = indexBuffer.getInt(entry);
                    int previousNext = previous + 1;
                    int previousHeader = data[previous] & 0xff;
                    int previousPrefix = previousHeader >>> 4;
                    int previousSuffix = previousHeader & 0xf;
                    int previousSuffixStart;
                    if (previousSuffix == 0)
                    {
                        previousSuffixStart = previousNext + 1;
                        previousSuffix = data[previousNext] & 0x3f;
                    } else
                    {
                        previousSuffixStart = previousNext;
                    }
                    // An earlier entry covers positions previousPrefix to prefix: prefix 5 over
                    // previousPrefix 2 takes 3 of its characters.
                    int overlap = prefix - previousPrefix;
                    if (overlap > 0)
                    {
                        segmentStarts[segments] = previousSuffixStart;
                        segmentLengths[segments] = Math.min(overlap, previousSuffix);
                        prefix = previousPrefix;
                        segments++;
                    }
                }
                // The earliest piece begins at position prefix, at or before start, so it is moved
                // forward to begin at start; prefix 0 and start 2 skip two characters.
                segmentStarts[segments - 1] += start - prefix;
                while (segments > 0)
                {
                    segments--;
                    int pointer = segmentStarts[segments];
                    int stop = Math.min(segmentLengths[segments], end - start) + pointer;
                    while (pointer < stop)
                    {
                        int stored = data[pointer] & 0xff;
                        short key = keys[start];
                        if (stored < key)
                        {
                            return -1;
                        }
                        if (key < stored)
                        {
                            return 1;
                        }
                        pointer++;
                        start++;
                    }
                    // All keys matched; the word's next stored character then decides between 4
                    // and 2.
                    if (start == end)
                    {
                        return end == total ? 0 : (data[pointer] & 0xff) <= 31 ? 4 : 2;
                    }
                }
                // The word ran out before end, so it counts as the smaller one.
                return -1;
            }
            result = -2;
        }
        return result;
    }

    // The last or second to last character decides between the Cyrillic (U+0400..U+0513) and the other flags.
    static int charsetFlags(CharSequence text)
    {
        short flags = 0;
        // Empty text gives 0 and baseFlags is not called.
        if (text.length() != 0)
        {
            short baseBits = baseFlags(text);
            int length = text.length();
            char last = text.charAt(length - 1);
            if (last >= '\u0400' && last < '\u0514')
            {
                flags = 1;
            } else
            if (length > 1)
            {
                length -= 2;
                char beforeLast = text.charAt(length);
                if (beforeLast >= '\u0400' && beforeLast < '\u0514')
                {
                    flags = 1;
                }
            }
            // The base flags are always combined with whichever charset flags are chosen.
            flags = (short) ((flags != 0 ? cyrillicFlags(text) : latinFlags(text)) | baseBits);
        }
        return flags;
    }
}
