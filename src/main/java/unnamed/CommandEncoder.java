package unnamed;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class CommandEncoder {
   private static int wordCountOffset;
   public static short commaChar;
   /**
    * Start of the word index. The int at tableBase + w * 4 is where word w's header byte sits, and
    * the next int (word w + 1's start) ends w's data; findMatchingEntry, fillRun and findStem read
    * that second int as the end of the word's entry list.
    */
   private static int tableBase;
   public static short colonChar;
   /**
    * Symbol number of '-', set in loadCharMap. tryAddCandidate removes it from a candidate's key
    * buffer after the text is built, so the text keeps the hyphen but key comparisons skip it.
    */
   public static short hyphenGlyph;
   /**
    * Word number readHeader gets from searchMatch(","). tryAddCandidate does not reject the
    * decoder's start word while SymbolDecoder.blockSize equals this value.
    */
   private static int blankGlyph;
   public static short slashChar;
   private static int suffixTableOffset;
   public static short atChar;
   private static int prefixTableOffset;
   public static short hashChar;
   private static int ruleTableOffset;
   private static int ruleCount;
   private static int stemTableOffset;
   private static int mappingOffset;
   private static int mappingCount;
   private static int frequencyOffset;
   private static int bigramOffset;
   private static int bigramCount;
   /**
    * Highest word number in the built-in front-coded list, header int at 44. Codes above it belong
    * to WordDictionary, which lookupClass, tryInsertCandidate and reduceByCosts consult instead.
    */
   public static int bufferLimit;
   /**
    * Little-endian view over byteDataTable, stored by readHeader. Every int and char read of the
    * image goes through it.
    */
   public static ByteBuffer dataBuffer;
   static short vowelStart;
   /**
    * Symbol number to char, charCount + 1 entries built by loadCharMap; decodeSymbols turns symbol
    * buffers into text with it.
    */
   private static char[] charMap;
   /**
    * Per-symbol mapping read at header offset 72. toLowerCase, appendWeightsLimited and
    * decodeSymbols map through it, and readHeader builds commandBuffer as its reverse.
    */
   public static short[] charIndexMap;
   /**
    * Word number readHeader gets from searchMatch on a fixed string. emitCommands inserts it at
    * weight 254 when the chosen word equals firstWordCode, and findMatchingEntry scans at most
    * this many list entries.
    */
   public static int count;
   static short vowelEnd;
   public static short[] caseMap;
   public static int totalWords;
   static short consonantStart;
   /**
    * Class per symbol for symbols at or above boundaryB, read at header offset 92. lookupClass,
    * lookupMask and walkState pick it instead of altTable by the first or last letter.
    */
   public static byte[] altClassBytes;
   public static int[] wordOffsets;
   /**
    * Per-symbol key read at header offset 76. Query buffers (appendWeights, lookupWithSuffix, the
    * redirects in tryAddCandidate) hold these values rather than raw symbols.
    */
   public static short[] charWeightTable;
   public static int totalEntries;
   static short consonantEnd;
   /**
    * The whole dictionary image. loadDictionary fills it and dataBuffer wraps the same array, so
    * byte reads here and int reads there see the same data.
    */
   public static byte[] byteDataTable;
   public static int[] pageOffsets;
   public static int maxEntries;
   static short toneStart;
   /**
    * Per-symbol flag byte built by buildCharClasses. Bit 4 is tested by anyFlagged and
    * hasSpecialChars, bits 4 and 32 (mask 36) pick the case mode in the candidate code, and bits 1
    * and 2 decide whether a token is kept.
    */
   private static byte[] charClassFlags;
   private static short[] defaultData;
   /**
    * Offset of a bitset with one bit per word number (byte w >> 3, bit w & 7), header int at 132.
    * The value 0 means absent, which isBoundary and emitCommands test first.
    */
   static int indexCounter;
   static short toneEnd;
   private static short[] altMap;
   static int historyLength;
   static short markStart;
   /**
    * Class per symbol for symbols below boundaryB, read at header offset 88; the counterpart of
    * altClassBytes.
    */
   private static byte[] altTable;
   private static int[] classMasks;
   static int dataOffset;
   static short markEnd;
   static int outputLimit;
   static short digitStart;
   static int inputScore;
   static short digitEnd;
   /**
    * Class mask per type number. A word's type number is the byte at offsetBase + word, and a type
    * byte of 0 passes several class filters. With no table in the header it has a single entry.
    */
   private static int[] bitMasks;
   static int outputLength;
   static short symbolStart;
   public static int bufferPos;
   static short symbolEnd;
   public static int currentPageIndex;
   static short upperStart;
   static short upperEnd;
   private static int[] ruleStarts;
   static short lowerStart;
   private static int[] ruleEnds;
   static short lowerEnd;
   static short quoteChar;
   static short dashChar;
   static short dotChar;
   private static int charsetOffset;
   static short spaceChar;
   private static int charsetSize;
   public static short plusChar;
   private static int accentOffset;
   public static short minContractionKey;
   private static int offsetBase;
   public static short wildcardChar;
   private static int typeTableOffset;
   public static short altWildcardChar;
   private static int flagTableOffset;
   public static short underscoreChar;
   private static int dataEnd;
   public static short charCount;
   private static StringBuilder scratchText = new StringBuilder(80);
   static int[] lengthScores = new int[16];
   static int[] lengthCounts = new int[16];
   private static ShortList scratchChars = new ShortList(64);
   private static int lastNode = -1;
   private static int lastResultNode = -1;
   private static ArrayList<TextToken> candidatePool = new ArrayList<>(48);
   private static int[] pendingCommands = new int[8];
   private static SearchState scratchState = new SearchState();
   private static ShortList workChars = new ShortList(64);
   private static int[] levelCounts = new int[16];
   static final byte[] classWidths = {0, 1, 2, 3, 4, 5, 7, 8, 10, 12, 14, 16, 20, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63,
         63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63,
         63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63};
   static final String emptyString = new String();
   private static int cachedKey = -1;
   private static int cachedValue = -1;
   private static int cacheState = 0;
   static SearchState searchState = new SearchState();
   static ShortList resultChars = new ShortList(64);
   private static int historyCapacity = Math.max(120, 80);
   private static int[] history = new int[CommandEncoder.historyCapacity];
   private static int[] recentWords = new int[32];
   private static short[] pairBuffer = new short[1280];
   public static byte[] charToIndex = new byte[65536];
   private static int[] wordCache = new int[2048];
   private static byte[] asciiClasses = new byte[128];
   private static int[] asciiCodes = new int[128];
   private static int pendingCount = 0;
   private static int[] tierLimits = new int[5];
   public static TokenPool blockPool = new TokenPool();
    /**
     * One byte per word at beginIndex + word; only its low 7 bits are used, as a frequency from 0
     * to 127.
     */
    private static int beginIndex;
    private static char[] charTable;
    public static int baseOffset;
    public static int entryFlags;
    static short flagsLow;
    static short flagsHigh;
    static short flagsMask;
    static short flagsState;
    // Start and length of each stored piece of a word while it is rebuilt from the front-coded list.
    static int[] segmentStarts = new int[16];
    static int[] segmentLengths = new int[16];
    private static ShortList wordBuffer = new ShortList(64);
    static SearchState query = new SearchState();
    // 128 score buckets with up to 16 words each; a bucket is valid only when its stamp is the current one.
    private static int[] bucketSlots = new int[2048];
    /**
     * The entries of bucket b live at bucketSlots[b * 16 .. b * 16 + count).
     */
    private static byte[] bucketFill = new byte[128];
    private static int[] bucketStamp = new int[128];
    private static int currentStamp = 0;
    static SearchState matchState = new SearchState();
    private static short[] charIndex = new short[1280];
    private static int[] activeTable;
    public static short[] commandBuffer;
    public static int cursor;

    static int charTrieOffset;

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
    public static int[] intTableC;
    private static int auxOffset;
    private static int bufferMode;
    private static int currentMask;
    private static int lastMask;
    private static int savedMask;
    public static int bitCount;
    public static int entryCount;
    public static int dataCount;
    private static int[] indexTable;
    static short extraKey;
    private static int bitMaskHigh;
    public static short aGlyph;
    private static int dataOffsetC;
    public static short boundaryB;
    private static StringBuilder cachedBuilder = new StringBuilder(80);
    static int[] prevHistory = new int[16];
    private static ShortList rangeStack = new ShortList(64);
    static SearchState state = new SearchState();
    private static int pairOffset;
    public static int firstWordCode;
    private static int stemOffset;
    private static int suffixOffset;
    private static int copyLimit;
    private static int flagOffset;
    private static int extraOffset;
    static short baseWeight;
    public static short[] charWeights;
    public static short[] charClasses;
    public static int baseIndex;
    static short weightStep;
    public static short[] charFolds;
    public static int knownWordMask;
    static short prefixWeight;
    static short suffixWeight;
    static int dictDepth;
    static short stemWeight;
    static int maxStemCode;
    static short joinWeight;
    static short splitWeight;
    static short pairWeight;
    static short caseWeight;
    public static int lastPos;
    public static int endOffset;
    static short accentWeight;
    static short digitWeight;
    static short spaceWeight;
    static short punctWeight;
    static short capsWeight;
    private static int charOffset;
    public static short minScanWeight;
    public static short minStemWeight;
    private static int altOffset;
    static int[] scratchCodes = new int[16];
    static int[] scratchWeights = new int[16];
    /**
     * Swapped with SymbolDecoder.pendingCodes. Holds at most 8 packed codes (code | type << 24).
     */
    private static int[] spareCodes = new int[8];
    static final String emptyText = new String();
    private static int auxTableOffset;
    private static int extraTableOffset;
    private static int outIndex;
    private static int dataOffsetB;
    private static int[] runEntries = new int[CommandEncoder.maxCacheSize];
    private static int[] countBuffer = new int[32];
    public static int[] classFlags;
    public static short boundarySymbol;
    static int[] historyLengths = new int[16];
    static int bound;
    private static int blockCount;
    public static short charPairHead;
    public static short charPairTail;
    private static ShortList shortBuffer = new ShortList(64);
    public static short ligatureFlag;
    public static short kashidaWidth;
    public static short nineGlyph;
    public static short glyphSlotW;
    public static short glyphSlotX;
    static int stateIndex;
    private static ShortList scratchList;
    private static ArrayList<TextToken> tokenPool;
    private static ShortList pairKeySymbols;
    private static int[] codeScratch;
    private static int maxCacheSize;
    private static int[] matchTable;
   private static int keyCount;
   private static int lengthLimit;
   private static int altClassPairTable;
   static short auxCode;
   private static short[] shortAltCodes;
   static int hashBits;
   static int indexB;
   private static int[] altClassBits;
   private static int[] altTableBits;
   private static int cachedPos = -1, cachedCode = -1, cachedResult = 0;
   static ShortList hashTable = new ShortList(64);



   public static char toLowerCase(char ch) {
      int index;
      if ((index = charToIndex[ch] & 255) != 0) {
         ch = charMap[charIndexMap[index]];
      }

      return ch;
   }

   /**
    * The class of the low byte is shifted left 5 and ORed with the class of the remaining bits.
    * Both come from altClassBytes when the low byte is at least boundaryB, else from altTable.
    * Classes 3 and 5 give 3 << 5 | 5 = 101.
    */
   public static int lookupClass(int code) {
      int blockData;
      if (code <= bufferLimit) {
         blockData = decodeCodeAt(code);
      } else {
         blockData = WordDictionary.getScore(code);
      }

      int klass;
      int category;
      if ((klass = blockData & 255) >= boundaryB) {
         category = altClassBytes[klass] << 5;
         blockData = category | altClassBytes[blockData >>> 8];
      } else {
         category = altTable[klass] << 5;
         blockData = category | altTable[blockData >>> 8];
      }

      return blockData;
   }

   public static int getLevel(int code, int total) {
      int nextIndex;
      int lastPos;
      int limit;

      int idx = dataBuffer.getInt(tableBase + (code << 2));

      lastPos = byteDataTable[idx] & 255;
      nextIndex = (lastPos >>> 4);
      limit = lastPos & 15;

      if (limit == 0) {
         // a zero length in the header means the length sits in the following byte
         idx++;
         lastPos = byteDataTable[idx];
         if ((lastPos & 192) > total) {
            return 0;
         }
         limit = lastPos & 63;
      }

      int endIdx = idx + limit;
      lastPos = byteDataTable[endIdx] & 255;

      if (lastPos == 24) {
         nextIndex = ((limit + nextIndex - 2) >> 1);
      } else {
         nextIndex = limit + nextIndex;
         if (lastPos <= 31) {
            if ((lastPos) != 24) {
               nextIndex -= 1;
            } else {
               nextIndex = ((nextIndex - 2) >>> 1);
            }
         }
      }

      return nextIndex;
   }

   /**
    * Adds the word at index to SymbolDecoder.nodeStack and returns dictReader.codes for the kept
    * length, or 0 when not added. Visited marks sit in epochMarks by the low 13 bits of the index,
    * so indices 8192 apart share one mark.
    */
   private static int tryAddCandidate(int index, int costBase, byte mark, byte flag, short penalty) {
      ArrayList<TextToken> candidates = SymbolDecoder.nodeStack;
      if (SymbolDecoder.epochMarks[index & 8191] == SymbolDecoder.epoch) {
         // already visited: only refresh the existing candidate for this word
         if (flag == 0 && index != 0) {
            Iterator<TextToken> iterator = candidates.iterator();

            while (iterator.hasNext()) {
               TextToken existing = iterator.next();
               if (existing.start == index) {
                  if (costBase > 0) {
                     existing.position = costBase;
                     existing.type = (byte) Math.max(mark, existing.type);
                  }

                  if (mark > existing.type) {
                     existing.type = mark;
                  }
                  break;
               }
            }
         }

         return 0;
      } else if (index == SymbolDecoder.startValue && SymbolDecoder.byteMode < 8 && SymbolDecoder.byteMode > 1 && SymbolDecoder.startValue != SymbolDecoder.blockSize && SymbolDecoder.blockSize != blankGlyph) {
         return 0;
      } else if (SymbolDecoder.byteMode != 3 || !isShortRunAt(index)) {
         TextToken token = blockPool.acquire();
         ShortList chars = token.buffer;
         chars.size = decodeWord(index, chars.values);
         int prefixLength = SymbolDecoder.treeState.rank;
         if (chars.size >= 2 && prefixLength > 0 && SymbolDecoder.payload[chars.values[1]] == 1
               && (SymbolDecoder.treeState.rank == 1 || SymbolDecoder.treeState.buffer[1] != chars.values[1])) {
            blockPool.release(token);
            return 0;
         }

         int classBits;
         if (applyRule(token.buffer)) {
            SymbolDecoder.epochMarks[index & 8191] = SymbolDecoder.epoch;
            if (SymbolDecoder.treeState.total == index) {
               SymbolDecoder.treeState.total = 0;
            }

            if (lastNode == index) {
               index = lastResultNode;
            } else {
               searchState.reset();
               searchState.rank = token.buffer.size;

               for (int pos = 0; pos < token.buffer.size; ++pos) {
                  short ch = token.buffer.values[pos];
                  searchState.buffer[pos] = charWeightTable[ch];
               }

               if (walkState(searchState, 27, 0)) {
                  lastNode = index;
                  index = searchState.total;
                  lastResultNode = index;
                  costBase = -1;
               }
            }

            if (SymbolDecoder.epochMarks[index & 8191] == SymbolDecoder.epoch) {
               blockPool.release(token);
               return 0;
            }

            int nextFlag = flag + 1;
            if (nextFlag > SearchLimits.maxDepth) {
               blockPool.release(token);
               return 0;
            }

            flag = (byte) nextFlag;
            SymbolDecoder.epochMarks[index & 8191] = SymbolDecoder.epoch;
            if (token.buffer.size <= SymbolDecoder.treeState.rank + 1 && !candidates.isEmpty() && candidates.get(0).mark == 0) {
               token.start = index;
               token.type = mark;
               token.length = penalty;
               token.position = -1;
               int firstBits = combineClassBits(token.buffer.values, token.buffer.size);
               transformToken(token, SymbolDecoder.startOffset == 1 ? ((firstBits & 36) == 0 ? 2 : 0) : SymbolDecoder.startOffset, true);
               chars.size = token.text.length();
               int kept = 0;

               for (int pos = 0; pos < token.buffer.size; ++pos) {
                  short ch = token.buffer.values[pos];
                  if (ch != hyphenGlyph) {
                     token.buffer.values[kept] = ch;
                     ++kept;
                  }
               }

               token.buffer.size = kept;
               candidates.add(0, token);
               return SymbolDecoder.dictReader.codes[token.buffer.size];
            }

            classBits = combineClassBits(token.buffer.values, token.buffer.size);
            transformToken(token, SymbolDecoder.startOffset == 1 ? ((classBits & 36) == 0 ? 2 : 0) : SymbolDecoder.startOffset, true);
            chars.size = token.text.length();
            int kept = 0;

            for (int pos = 0; pos < token.buffer.size; ++pos) {
               short ch = token.buffer.values[pos];
               if (ch != hyphenGlyph) {
                  token.buffer.values[kept] = ch;
                  ++kept;
               }
            }

            token.buffer.size = kept;
            token.start = index;
         } else {
            if (flag != 0 && token.buffer.size >= 2 && charIndexMap[token.buffer.values[0]] != token.buffer.values[0] && charIndexMap[token.buffer.values[1]] != token.buffer.values[1]) {
               SymbolDecoder.epochMarks[index & 8191] = SymbolDecoder.epoch;
               blockPool.release(token);
               return 0;
            }

            classBits = combineClassBits(token.buffer.values, token.buffer.size);
            token.start = index;
            transformToken(token, SymbolDecoder.startOffset == 1 ? ((classBits & 36) == 0 ? 2 : 0) : SymbolDecoder.startOffset, true);
            chars.size = token.text.length();
         }

         int type;
         if (chars.values[0] <= minContractionKey) {
            type = 0;
         } else {
            type = mark;
         }

         token.type = (byte) type;
         token.position = costBase;
         token.length = penalty;
         token.mark = flag;
         if (mark >= 3 && flag == 0) {
            switch (SymbolDecoder.errors) {
            case 1: {
               int typedLength = SymbolDecoder.treeState.rank;
               short[] typed = SymbolDecoder.codeBuffer;
               short[] values = chars.values;
               for (int pos = 0; pos < typedLength; ++pos) {
                  short ch = typed[pos];
                  if (values[pos] != ch && (ch == wildcardChar || ch == altWildcardChar)) {
                     SymbolDecoder.epochMarks[index & 8191] = SymbolDecoder.epoch;
                     blockPool.release(token);
                     return 0;
                  }
               }
               break;
            }
            case 2: {
               int typedLength = SymbolDecoder.treeState.rank;
               short[] typed = SymbolDecoder.codeBuffer;
               short[] values = chars.values;
               for (int pos = 0; pos < typedLength; ++pos) {
                  short ch = typed[pos];
                  if (values[pos] != ch && ch != wildcardChar && ch != altWildcardChar) {
                     SymbolDecoder.epochMarks[index & 8191] = SymbolDecoder.epoch;
                     blockPool.release(token);
                     return 0;
                  }
               }
               break;
            }
            case 3: {
               int typedLength = SymbolDecoder.treeState.rank;
               short[] typed = SymbolDecoder.codeBuffer;
               short[] values = chars.values;
               for (int pos = 0; pos < typedLength; ++pos) {
                  short ch = typed[pos];
                  if (values[pos] != ch) {
                     SymbolDecoder.epochMarks[index & 8191] = SymbolDecoder.epoch;
                     blockPool.release(token);
                     return 0;
                  }
               }
               break;
            }
            default:
               break;
            }
         }

         if (SymbolDecoder.dictReader.ignoreClassFlags || (charClassFlags[token.buffer.values[0]] & 3) == 0 || (classBits & 2) == 0) {
            if (mark < 6) {
               // drop the token when an equal spelling is already listed
               for (TextToken other : candidates) {
                  ShortList otherChars = other.buffer;
                  short[] values = chars.values;
                  short[] otherValues = otherChars.values;
                  if (otherChars.size == chars.size) {
                     int pos = otherChars.size;
                     while (pos > 0) {
                        --pos;
                        if (otherValues[pos] != values[pos]) {
                           ++pos;
                           break;
                        }
                     }

                     if (pos == 0) {
                        blockPool.release(token);
                        return 0;
                     }
                  }
               }
            }

            SymbolDecoder.nodeStack.add(token);
            SymbolDecoder.epochMarks[index & 8191] = SymbolDecoder.epoch;
            return SymbolDecoder.dictReader.codes[token.buffer.size];
         } else {
            blockPool.release(token);
            return 0;
         }
      } else {
         return 0;
      }
   }

   public static int tryInsertCandidate(int index, int costBase, byte mark, boolean flag, int inc, byte flag2, short cost) {
      if (flag && SymbolDecoder.epochMarks[index & 8191] == SymbolDecoder.epoch) {
         return 0;
      } else {
         if (flag2 > 1 && index <= bufferLimit) {
            int entryFlags = readEntryFlags(index, SymbolDecoder.dictReader.chosen);
            if ((entryFlags & Integer.MIN_VALUE) != 0 && flag2 > (entryFlags & 255) >>> 2) {
               return 0;
            }
         }

         TextToken token = blockPool.acquire();
         ShortList chars = token.buffer;
         int classBits;
         if (index <= bufferLimit) {
            chars.size = decodeWord(index, chars.values);
            if (SymbolDecoder.treeState.rank == 1 && chars.size >= 2 && SymbolDecoder.payload[chars.values[1]] == 1) {
               blockPool.release(token);
               return 0;
            }

            if (applyRule(token.buffer)) {
               SymbolDecoder.epochMarks[index & 8191] = SymbolDecoder.epoch;
               if (SymbolDecoder.treeState.total == index) {
                  SymbolDecoder.treeState.total = 0;
               }

               if (lastNode == index) {
                  index = lastResultNode;
               } else {
                  searchState.reset();
                  searchState.rank = token.buffer.size;

                  for (int pos = 0; pos < token.buffer.size; ++pos) {
                     short ch = token.buffer.values[pos];
                     searchState.buffer[pos] = charWeightTable[ch];
                  }

                  if (walkState(searchState, 27, 0)) {
                     lastNode = index;
                     index = searchState.total;
                     lastResultNode = index;
                     costBase = -1;
                  }
               }

               if (SymbolDecoder.epochMarks[index & 8191] == SymbolDecoder.epoch) {
                  blockPool.release(token);
                  return 0;
               }

               int nextDepth = flag2 + 1;
               if (nextDepth > SearchLimits.maxDepth) {
                  blockPool.release(token);
                  return 0;
               }

               flag2 = (byte) nextDepth;
               SymbolDecoder.epochMarks[index & 8191] = SymbolDecoder.epoch;
            } else if (flag2 != 0 && token.buffer.size >= 2 && charIndexMap[token.buffer.values[0]] != token.buffer.values[0] && charIndexMap[token.buffer.values[1]] != token.buffer.values[1]) {
               SymbolDecoder.epochMarks[index & 8191] = SymbolDecoder.epoch;
               blockPool.release(token);
               return 0;
            }

            token.start = index;
            token.type = chars.values[0] <= minContractionKey ? 0 : mark;
            token.length = cost;
            token.mark = flag2;
            classBits = combineClassBits(token.buffer.values, token.buffer.size);
            if (inc == 1) {
               if ((classBits & 36) == 0) {
                  inc = 2;
               } else {
                  inc = 0;
               }
            }
            transformToken(token, inc, true);
            token.position = costBase;
         } else {
            String word = WordDictionary.getWord(index);
            if (word == null) {
               blockPool.release(token);
               return -1;
            }

            if (word.length() == SymbolDecoder.treeState.rank) {
               SymbolDecoder.exactLengthWord = index;
            }

            token.start = index;
            token.position = 0;
            token.text.append(word);
            token.buffer.size = appendWeightsLimited(token.buffer.values, token.buffer.size, token.text, token.text.length());
            classBits = 0;
            int size = token.buffer.size;

            for (int pos = 0; pos < size; ++pos) {
               short ch = token.buffer.values[pos];
               classBits |= charClassFlags[ch];
            }

            StringBuilder text = token.text;
            if (inc == 1) {
               if ((classBits & 36) == 0) {
                  inc = 2;
               } else {
                  inc = 0;
               }
            }
            transformText(text, inc);
         }

         chars.size = token.text.length();
         if (SymbolDecoder.dictReader.ignoreClassFlags || (charClassFlags[token.buffer.values[0]] & 3) == 0 || (classBits & 2) == 0) {
            for (TextToken other : SymbolDecoder.nodeStack) {
               ShortList otherChars = other.buffer;
               short[] values = chars.values;
               short[] otherValues = otherChars.values;
               if (otherChars.size == chars.size) {
                  int pos = otherChars.size;
                  while (pos > 0) {
                     --pos;
                     if (otherValues[pos] != values[pos]) {
                        ++pos;
                        break;
                     }
                  }

                  if (pos == 0) {
                     blockPool.release(token);
                     return 0;
                  }
               }
            }

            SymbolDecoder.nodeStack.add(token);
            SymbolDecoder.epochMarks[index & 8191] = SymbolDecoder.epoch;
            return SymbolDecoder.dictReader.codes[token.buffer.size];
         } else {
            blockPool.release(token);
            return 0;
         }
      }
   }

   public static int findMatchingEntry(int code, int matchKey, int altKey) {
      int result = 0;
      if (code != 0 && matchKey > 1 && matchKey <= bufferLimit) {
         if (code <= bufferLimit && (byteDataTable[beginIndex + code] & 128) != 0) {
            int idx = tableBase + (code << 2);
            int startPos = dataBuffer.getInt(idx);
            int endPos = dataBuffer.getInt(idx + 4);
            if (startPos != endPos) {
               int pos = startPos + 1;
               int headerLength = byteDataTable[startPos] & 15;
               if (headerLength == 0) {
                  headerLength = byteDataTable[pos] & 63;
                  pos++;
               }

               pos += headerLength;

               for (int scanned = 0; pos < endPos && scanned < count; ++scanned) {
                  int raw = dataBuffer.getInt(pos);
                  int keyValue = raw & 0xffff;
                  int entryPos = pos + 2;
                  if (keyValue > 63487) {
                     keyValue = raw & 2047 | (raw & 16711680) >> 5;
                     ++entryPos;
                  }

                  short entryType = dataBuffer.getShort(entryPos);
                  int kind = entryType & 127;
                  switch (kind) {
                  case 126:
                     if (keyValue == matchKey || keyValue == altKey) {
                        return keyValue != matchKey ? -entryPos : entryPos;
                     }

                     pos = entryPos + 4;
                     break;
                  case 127:
                     return result;
                  default:
                     if (keyValue == matchKey || keyValue == altKey) {
                        return keyValue != matchKey ? -entryPos : entryPos;
                     }

                     kind++;
                     pos = ((entryType & 128) != 0 ? (entryType >>> 7 & 510) + 1 : 0) + kind + entryPos;
                     break;
                  }
               }
            }
         }
      }

      return result;
   }

   // Picks the highest-ranked entry in range; with a type mask, a matching entry wins over the others.
   public static int findBestEntry(int startPos, int endPos, int maxValue, int keyValue, int typeMask) {
      int bestRank = -1;
      int bestPos;
      if (typeMask == -1) {
         bestPos = 0;

         while (startPos < endPos) {
            int rank = byteDataTable[beginIndex + startPos] & 127;
            int level;
            if (rank > bestRank && (level = getLevel(startPos, keyValue)) > 0 && level <= maxValue) {
               bestPos = startPos;
            } else {
               rank = bestRank;
            }
            startPos++;
            bestRank = rank;
         }
      } else {
         int maskedRank = -1;
         int maskedPos = 0;
         int topRank = -1;
         bestPos = 0;

         while (startPos < endPos) {
            int rank = byteDataTable[beginIndex + startPos] & 127;
            if (rank > topRank) {
               int level = getLevel(startPos, keyValue);
               if (level > 0 && level <= maxValue) {
                  int typeIndex = byteDataTable[offsetBase + startPos] & 255;
                  if ((bitMasks[typeIndex] & typeMask) != 0) {
                     maskedRank = rank;
                     maskedPos = startPos;
                     topRank = rank;
                     bestPos = startPos;
                  } else {
                     topRank = rank;
                     bestPos = startPos;
                  }
               }
            } else if (rank > maskedRank) {
               int level = getLevel(startPos, keyValue);
               if (level > 0 && level <= maxValue) {
                  int typeIndex = byteDataTable[offsetBase + startPos] & 255;
                  if ((bitMasks[typeIndex] & typeMask) != 0) {
                     maskedRank = rank;
                     maskedPos = startPos;
                  }
               }
            }
            startPos++;
            bestPos = maskedPos != 0 ? maskedPos : bestPos;
         }
      }

      return bestPos;
   }

    // Collects the best-scoring words of the active ranges and hands them on, lowering the budget by what each one uses.
    public static int collectCandidates(int budget, int categoryMask, int otherCategoryLimit, int minLength, int maxLength, int minLevel)
    {
        int typedLength = SymbolDecoder.treeState.rank;
        int lengthMode = SymbolDecoder.dictReader.chosen;
        int altMode;
        if (SymbolDecoder.startOffset == 1)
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
            if (SymbolDecoder.dictReader.level < 8)
            {
                bucketLimit = budget;
            } else
            {
                bucketLimit = Math.min(budget >> 2, 16);
            }
            int[] rangeStarts = SymbolDecoder.symbolCodes;
            int[] rangeEnds = SymbolDecoder.symbolLens;
            byte[] rangeLevels = SymbolDecoder.tokenFlags;
            byte[] rangePrefixLengths = SymbolDecoder.tokenMap;
            int[] usedStamps = SymbolDecoder.epochMarks;
            int stamp = SymbolDecoder.epoch;
            // Runs before any bucket is filled; a bucket counts only while its stamp equals
            // currentStamp.
            advanceGeneration();
            if (SymbolDecoder.startOffset != 1)
            {
                minLength = typedLength;
            }
            int secondScore;
            if (categoryMask == -1)
            {
                int range = SymbolDecoder.rangeFrom;
                int rangeEnd = SymbolDecoder.rangeTo;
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
                        int lengthLimit = Math.min(rangeSize > 100 ? typedLength + 4 : rangeSize > 50 ? typedLength + 5 : typedLength + 8, maxLength);
                        int bucketBase = 3 - Math.max(Math.min(level, 4) - 1, 0) << 5;
                        int levelScore = 64 - level << 8;
                        while (word < lastWord)
                        {
                            int length = getLevel(word, lengthMode);
                            int score;
                            if (length >= minLength && length <= lengthLimit && usedStamps[word & 0x1fff] != stamp)
                            {
                                int frequency = byteDataTable[beginIndex + word] & 0x7f;
                                score = frequency | levelScore - (length - minLength << 8);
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
                                if (bucketStamp[bucket] != currentStamp)
                                {
                                    bucketFill[bucket] = 1;
                                    bucketSlots[bucket << 4] = word;
                                    bucketStamp[bucket] = currentStamp;
                                } else
                                {
                                    byte count = bucketFill[bucket];
                                    if (count < bucketLimit)
                                    {
                                        bucketSlots[count + (bucket << 4)] = word;
                                        bucketFill[bucket]++;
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
                int range = SymbolDecoder.rangeFrom;
                int rangeEnd = SymbolDecoder.rangeTo;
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
                            int length = getLevel(word, lengthMode);
                            if (length >= minLength && length <= lengthLimit && usedStamps[word & 0x1fff] != stamp)
                            {
                                int category = byteDataTable[offsetBase + word] & 0xff;
                                int penalty;
                                if ((bitMasks[category] & categoryMask) == 0)
                                {
                                    // Words outside the wanted categories only count while they are short.
                                    if (length >= otherCategoryLimit)
                                    {
                                        continue;
                                    }
                                    penalty = -512;
                                } else
                                {
                                    penalty = 0;
                                }
                                int frequency = byteDataTable[beginIndex + word] & 0x7f;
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
                                if (bucketStamp[bucket] != currentStamp)
                                {
                                    bucketFill[bucket] = 1;
                                    bucketSlots[bucket << 4] = word;
                                    bucketStamp[bucket] = currentStamp;
                                    bestScore = score;
                                } else
                                {
                                    byte count = bucketFill[bucket];
                                    if (count < bucketLimit)
                                    {
                                        bucketSlots[count + (bucket << 4)] = word;
                                        bucketFill[bucket]++;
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
                if (SymbolDecoder.needsExtra && bestScore < 16128)
                {
                    SymbolDecoder.needsExtra = false;
                    budget = buildCandidates(typedLength, lengthMode, budget);
                    if (budget <= 0)
                    {
                        return budget;
                    }
                }
                budget -= tryAddCandidate(best, -1, (byte) candidateKind, (byte) (64 - (bestScore >>> 8)), (short) ((bestScore & 0xff) + scoreBonus));
                added = 1;
                if (budget <= 0)
                {
                    return budget;
                }
                if (second != 0)
                {
                    if (SymbolDecoder.needsExtra && secondScore < 16128)
                    {
                        SymbolDecoder.needsExtra = false;
                        budget = buildCandidates(typedLength, lengthMode, budget);
                        if (budget <= 0)
                        {
                            return budget;
                        }
                    }
                    budget -= tryAddCandidate(second, -1, (byte) candidateKind, (byte) (64 - (secondScore >>> 8)), (short) ((secondScore & 0xff) + scoreBonus));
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
            int slot = 2032;
            while (bucket >= 64)
            {
                if (bucketStamp[bucket] == currentStamp)
                {
                    short bucketScore = (short) (bucket << 2);
                    int slotEnd = slot + bucketFill[bucket];
                    for (int index = slot; index < slotEnd; index++)
                    {
                        int word = bucketSlots[index];
                        budget -= tryAddCandidate(word, 0, (byte) candidateKind, (byte) (4 - (bucket >>> 5) + entryLength(word) - typedLength), bucketScore);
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
            if (added > 0 && SymbolDecoder.needsExtra)
            {
                SymbolDecoder.needsExtra = false;
                budget = buildCandidates(typedLength, lengthMode, budget);
                if (budget <= 0)
                {
                    return budget;
                }
            }
            for (; bucket >= 0; bucket--)
            {
                if (bucketStamp[bucket] == currentStamp)
                {
                    short bucketScore = (short) (bucket << 2);
                    int slotEnd = slot + bucketFill[bucket];
                    for (int index = slot; index < slotEnd; index++)
                    {
                        int word = bucketSlots[index];
                        budget -= tryAddCandidate(word, 0, (byte) candidateKind, (byte) (4 - (bucket >>> 5) + entryLength(word) - typedLength), bucketScore);
                        added++;
                        if (budget <= 0)
                        {
                            return budget;
                        }
                    }
                    if (added > 0 && SymbolDecoder.needsExtra)
                    {
                        SymbolDecoder.needsExtra = false;
                        budget = buildCandidates(typedLength, lengthMode, budget);
                        if (budget <= 0)
                        {
                            return budget;
                        }
                    }
                }
                slot -= 16;
            }
            int lookahead = SymbolDecoder.lookahead;
            // With few results, look for longer words that continue the range prefixes.
            if (SymbolDecoder.nodeStack.size() < 4 && SymbolDecoder.startOffset == 1 && lookahead >= 4 && SymbolDecoder.rangeTo - SymbolDecoder.rangeFrom <= 2)
            {
                int extraBest = 0;
                int extraBestScore = 0;
                int extraSecond = 0;
                int extraSecondScore = 0;
                if (categoryMask == -1)
                {
                    for (int range = SymbolDecoder.rangeFrom; range < SymbolDecoder.rangeTo; range++)
                    {
                        query.rank = decodeWordPrefix(rangeStarts[range], query.buffer, rangePrefixLengths[range] + lookahead);
                        query.index = 0;
                        if (walkState(query, 22, 0))
                        {
                            int word = query.index;
                            int lastWord = query.lower;
                            byte level = rangeLevels[range];
                            if (level >= minLevel)
                            {
                                int rangeSize = lastWord - word;
                                int lengthLimit = Math.min(rangeSize > 100 ? typedLength + 4 : rangeSize > 50 ? typedLength + 5 : typedLength + 8, maxLength);
                                int bucketBase = 3 - Math.max(Math.min(level, 4) - 1, 0) << 5;
                                int levelScore = 64 - level << 8;
                                for (; word < lastWord; word++)
                                {
                                    int length = getLevel(word, lengthMode);
                                    if (length >= minLength && length <= lengthLimit && usedStamps[word & 0x1fff] != stamp)
                                    {
                                        if (length >= otherCategoryLimit)
                                        {
                                            int category = byteDataTable[offsetBase + word] & 0xff;
                                            if (category != 0 && (bitMasks[category] & categoryMask) == 0)
                                            {
                                                continue;
                                            }
                                        }
                                        int score = byteDataTable[beginIndex + word] & 0x7f | levelScore - (length - minLength << 8);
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
                    for (int range = SymbolDecoder.rangeFrom; range < SymbolDecoder.rangeTo; range++)
                    {
                        query.rank = decodeWordPrefix(rangeStarts[range], query.buffer, rangePrefixLengths[range] + lookahead);
                        query.index = 0;
                        if (walkState(query, 22, 0))
                        {
                            int word = query.index;
                            int lastWord = query.lower;
                            byte level = rangeLevels[range];
                            if (level >= minLevel)
                            {
                                int rangeSize = lastWord - word;
                                int lengthLimit = Math.min(rangeSize > 100 ? typedLength + 4 : rangeSize > 50 ? typedLength + 5 : typedLength + 8, maxLength);
                                int bucketBase = 3 - Math.max(Math.min(level, 4) - 1, 0) << 5;
                                int levelScore = 64 - level << 8;
                                for (; word < lastWord; word++)
                                {
                                    int length = getLevel(word, lengthMode);
                                    if (length >= minLength && length <= lengthLimit && usedStamps[word & 0x1fff] != stamp)
                                    {
                                        int category = byteDataTable[offsetBase + word] & 0xff;
                                        int penalty;
                                        if ((bitMasks[category] & categoryMask) == 0)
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
                                        int score = byteDataTable[beginIndex + word] & 0x7f | penalty + (levelScore - (length - minLength << 8));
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
                    budget -= tryAddCandidate(extraBest, -1, (byte) candidateKind, (byte) (64 - (extraBestScore >>> 8)), (short) ((extraBestScore & 0xff) + scoreBonus));
                    added++;
                    if (budget <= 0)
                    {
                        return budget;
                    }
                    if (extraSecond != 0)
                    {
                        budget -= tryAddCandidate(extraSecond, -1, (byte) candidateKind, (byte) (64 - (extraSecondScore >>> 8)), (short) ((extraSecondScore & 0xff) + scoreBonus));
                        added++;
                        if (budget <= 0)
                        {
                            return budget;
                        }
                    }
                }
            }
            if (added > 0 && SymbolDecoder.needsExtra)
            {
                SymbolDecoder.needsExtra = false;
                budget = buildCandidates(typedLength, lengthMode, budget);
            }
        }
        return budget;
    }

    // Looks up the given word with one or two characters appended, cut before any control character.
    public static int lookupWithSuffix(int word, short next, short extra)
    {
        wordBuffer.size = decodeWord(word, wordBuffer.values);
        for (int index = 0; index < wordBuffer.size; index++)
        {
            if (wordBuffer.values[index] <= 31)
            {
                wordBuffer.size = index;
                break;
            }
        }
        wordBuffer.add(next);
        if (extra != 0)
        {
            wordBuffer.add(extra);
        }
        query.reset();
        query.rank = wordBuffer.size;
        for (int index = 0; index < wordBuffer.size; index++)
        {
            // Stored characters index charWeightTable; the query gets the mapped keys.
            query.buffer[index] = charWeightTable[wordBuffer.values[index]];
        }
        walkState(query, 9, 0);
        return query.total;
    }

    // Rebuilds a word of the front-coded list; each entry keeps the prefix length shared with the one before it.
    public static int decodeWord(int word, short[] out)
    {
        // Returns the length written. Word numbers 0, 1 and above bufferLimit give 0 and leave out
        // untouched. A word may be 15 + 63 = 78 characters, so out must hold that many.
        int length;
        if (word > 1 && word <= bufferLimit)
        {
            int entry = tableBase + (word << 2);
            int position = dataBuffer.getInt(entry);
            int next = position + 1;
            int header = byteDataTable[position] & 0xff;
            int prefix = header >>> 4;
            int suffix = header & 0xf;
            int suffixStart;
            if (suffix == 0)
            {
                suffixStart = next + 1;
                suffix = byteDataTable[next] & 0x3f;
            } else
            {
                suffixStart = next;
            }
            segmentStarts[0] = suffixStart;
            segmentLengths[0] = Math.min(Integer.MAX_VALUE, suffix);
            int needed = prefix;
            int segments = 1;
            while (prefix > 0)
            {
                entry -= 4;
                int previous = dataBuffer.getInt(entry);
                int previousNext = previous + 1;
                int previousHeader = byteDataTable[previous] & 0xff;
                prefix = previousHeader >>> 4;
                int previousSuffix = previousHeader & 0xf;
                int previousSuffixStart;
                if (previousSuffix == 0)
                {
                    previousSuffixStart = previousNext + 1;
                    previousSuffix = byteDataTable[previousNext] & 0x3f;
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
            while (segments > 0)
            {
                segments--;
                int pointer = segmentStarts[segments];
                int end = pointer + segmentLengths[segments];
                while (pointer < end)
                {
                    out[length] = (short) (byteDataTable[pointer] & 0xff);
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
        if (word > 1 && word <= bufferLimit)
        {
            int entry = tableBase + (word << 2);
            int position = dataBuffer.getInt(entry);
            int next = position + 1;
            int header = byteDataTable[position] & 0xff;
            int prefix = header >>> 4;
            int suffix = header & 0xf;
            int suffixStart;
            if (suffix == 0)
            {
                suffixStart = next + 1;
                suffix = byteDataTable[next] & 0x3f;
            } else
            {
                suffixStart = next;
            }
            int limit = Math.min(prefix + suffix, maxLength);
            segmentStarts[0] = suffixStart;
            segmentLengths[0] = Math.min(Integer.MAX_VALUE, suffix);
            int needed = prefix;
            int segments = 1;
            while (prefix > 0)
            {
                entry -= 4;
                int previous = dataBuffer.getInt(entry);
                int previousNext = previous + 1;
                int previousHeader = byteDataTable[previous] & 0xff;
                prefix = previousHeader >>> 4;
                int previousSuffix = previousHeader & 0xf;
                int previousSuffixStart;
                if (previousSuffix == 0)
                {
                    previousSuffixStart = previousNext + 1;
                    previousSuffix = byteDataTable[previousNext] & 0x3f;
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
            while (segments > 0 && length < limit)
            {
                segments--;
                int pointer = segmentStarts[segments];
                int end = pointer + Math.min(segmentLengths[segments], limit - length);
                while (pointer < end)
                {
                    out[length] = (short) (byteDataTable[pointer] & 0xff);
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
        int entry = (word << 2) + tableBase;
        int position = dataBuffer.getInt(entry);
        int next = position + 1;
        int header = byteDataTable[position] & 0xff;
        int prefix = header >>> 4;
        int suffix = header & 0xf;
        int suffixStart;
        if (suffix == 0)
        {
            suffixStart = next + 1;
            suffix = byteDataTable[next] & 0x3f;
        } else
        {
            suffixStart = next;
        }
        int total = prefix + suffix;
        int result;
        if (end == start)
        {
            result = end == total ? 0 : (byteDataTable[suffixStart + suffix - 1] & 0xff) <= 31 ? 4 : 2;
        } else
        {
            if (total > start)
            {
                int fromSuffix = end - prefix;
                int segments;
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
                    int previous = dataBuffer.getInt(entry);
                    int previousNext = previous + 1;
                    int previousHeader = byteDataTable[previous] & 0xff;
                    int previousPrefix = previousHeader >>> 4;
                    int previousSuffix = previousHeader & 0xf;
                    int previousSuffixStart;
                    if (previousSuffix == 0)
                    {
                        previousSuffixStart = previousNext + 1;
                        previousSuffix = byteDataTable[previousNext] & 0x3f;
                    } else
                    {
                        previousSuffixStart = previousNext;
                    }
                    int overlap = prefix - previousPrefix;
                    if (overlap > 0)
                    {
                        segmentStarts[segments] = previousSuffixStart;
                        segmentLengths[segments] = Math.min(overlap, previousSuffix);
                        prefix = previousPrefix;
                        segments++;
                    }
                }
                segmentStarts[segments - 1] += start - prefix;
                while (segments > 0)
                {
                    segments--;
                    int pointer = segmentStarts[segments];
                    int stop = Math.min(segmentLengths[segments], end - start) + pointer;
                    while (pointer < stop)
                    {
                        int stored = byteDataTable[pointer] & 0xff;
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
                    if (start == end)
                    {
                        return end == total ? 0 : (byteDataTable[pointer] & 0xff) <= 31 ? 4 : 2;
                    }
                }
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
        if (text.length() != 0)
        {
            short baseBits = computeCollationStrength(text);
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
            flags = (short) ((flags != 0 ? cyrillicAccentPosition(text) : accentPosition(text)) | baseBits);
        }
        return flags;
    }

    public static int matchBackward(CharSequence text, int start, int end) {
        int result = 0;
        if (text != null && end > start && charTrieOffset != 0) {
            char lastChar = text.charAt(end - 1);

            if (lastChar < '\u0500') {
                short index = charIndex[lastChar];
                short mapped = charIndexMap[index];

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
                            code = c < '\u0500' ? charIndexMap[charIndex[c]] : 0;
                        }

                        while (true) {
                            int data = dataBuffer.getInt(entry);
                            int child = 0;

                            if (data != 0) {
                                int code2 = data >>> 24;
                                int childOffset = data & 0xFFFFFF;

                                if (childOffset == 0) {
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

        int encodedStrength = charsetFlags(input);
        int levelFlags = encodedStrength & 24;

        if (noLeadingSpaceMode && levelFlags == 8) {
            encodedStrength &= ~24;
            levelFlags = 0;
        }

        int levelBits = encodedStrength & 7;
        matchState.rank = rank;

        bestIndex = 0;
        if (walkState(matchState, 11, 0)) {
            int strength = 0xFFFFFFFF;
            int startIndex = matchState.index;
            int searchLimit = 63488;
            int expectedCount = inputLen - 1;

            while (true) {
                int i = startIndex;
                boolean sequenceBroken = false;

                while (i < searchLimit) {
                    int entry = dataBuffer.getInt(tableBase + (i << 2));
                    int countAndLen = byteDataTable[entry] & 0xFF;

                    if (sequenceBroken && (countAndLen >>> 4) != expectedCount) {
                        break;
                    }

                    int len = countAndLen & 0xF;
                    if (len == 0) {
                        entry++;
                        len = byteDataTable[entry] & 0x3F;
                    }

                    int tagByte = byteDataTable[entry + len] & 0xFF;
                    int tag = (tagByte > 31) ? 0 : tagByte;

                    if (sequenceBroken && (len != 2 || tag == 0)) {
                        break;
                    }

                    if (tag == encodedStrength) {
                        return i;
                    }

                    int matchRank = 0;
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

                if (searchLimit <= bufferLimit) {
                    startIndex = matchState.upper;
                    searchLimit = bufferLimit + 1;
                } else {
                    break;
                }
            }
        }

        return bestIndex != 0 || !SymbolDecoder.dictReader.enabled ? bestIndex : WordDictionary.addWord(matchState.buffer, input, false);
    }

    public static int compareSortKeys(ShortList list1, ShortList list2, CharSequence text1, CharSequence text2) {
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
            if (auxOffset != 0) {
                short lastValue = array[end - 1];
                if (lastValue > minContractionKey) {
                    // Node lists are indexed by value times 4 from auxOffset. Only values above
                    // minContractionKey have one.
                    int currentNodeIndex = dataBuffer.getInt((lastValue << 2) + auxOffset);
                    if (currentNodeIndex != 0) {
                        int index = end - 1;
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

        int safeLength = Math.min(requestedLength, 64 - offset);
        int writeIndex = offset;

        for (int i = 0; i < safeLength; i++) {
            char c = text.charAt(i);
            short connectorIndex = (short) (charToIndex[c] & 0xFF);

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
            int value = activeTable[index2 & 0xFF];
            int merged = intTableC[row1] | value;
            intTableC[row1] = merged;
        }
    }

    // Narrows the candidate ranges for the current symbol sequence. The first pass
    // reads 16-bit range bounds, the second pass 32-bit ones.
    public static void refineRanges(int action) {
        byte[] lengths = SymbolDecoder.payload;
        int[] masks = SymbolDecoder.wordTable;
        int count = SymbolDecoder.treeState.rank;
        short[] items = SymbolDecoder.treeState.buffer;
        short first = items[0];
        if (count == SymbolDecoder.resultCount)
            return;
        if (count < SymbolDecoder.resultCount)
            SymbolDecoder.resultCount = 0;
        int dataBase = SymbolDecoder.charTableBase;
        int range = SymbolDecoder.symbolLimit;
        short[] chars = SymbolDecoder.codes;
        boolean haveMatrixD = action != 0 && KeyboardSettings.extendedMode;
        int[] rangeStart = SymbolDecoder.symbolCodes;
        int[] rangeEnd = SymbolDecoder.symbolLens;
        byte[] rangeType = SymbolDecoder.tokenKinds;
        byte[] rangeVer = SymbolDecoder.tokenFlags;
        byte[] rangeIdx = SymbolDecoder.tokenMap;
        while (SymbolDecoder.depth <= 2) {
            boolean charMode = SymbolDecoder.depth == 1;
            // There are no ranges for an empty sequence or a first symbol below aGlyph. depth is
            // left as it is.
            if (count == 0 || first < aGlyph) {
                SymbolDecoder.rangeTo = 0;
                SymbolDecoder.rangeFrom = 0;
                break;
            }
            short[] tmp = rangeStack.values;
            if (count != 1) {
                if (SymbolDecoder.resultCount < 2) {
                    short second = items[1];
                    int limit = rangeStart.length >>> 1;
                    int mask = masks[first];
                    byte length1 = lengths[first];
                    int candidates1 = action != 0 ? intTableC[first] | mask : mask;
                    int lengthMask = masks[second];
                    byte length2 = lengths[second];
                    int candidates2 = action != 0 ? intTableC[second] | lengthMask : lengthMask;
                    int pos = 0;
                    while (candidates1 != 0) {
                        int mask1 = Integer.numberOfTrailingZeros(candidates1);
                        int maskV = 1 << mask1;
                        candidates1 &= ~maskV;
                        int mask1M = mask1 << 5;
                        int variant1 = maskV == mask ? 0 : 1;
                        int maskA = variant1 == 0 ? candidates2 : lengthMask;
                        while (maskA != 0) {
                            int mask2 = Integer.numberOfTrailingZeros(maskA);
                            int maskV2 = 1 << mask2;
                            maskA &= ~maskV2;
                            int rangeR1;
                            int rangeR2;
                            if (charMode) {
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
                                // Only a zero-substitution seed is recorded in bestIndex as the
                                // exact-match range.
                                int controlB = (maskV2 == lengthMask ? 0 : 1) + variant1;
                                rangeStart[pos] = rangeR1;
                                rangeEnd[pos] = rangeR2;
                                rangeType[pos] = 0;
                                rangeVer[pos] = (byte) controlB;
                                rangeIdx[pos] = 0;
                                if (controlB == 0)
                                    SymbolDecoder.bestIndex = pos;
                                pos++;
                                if (pos == limit)
                                    break;
                            }
                        }
                    }
                    if (action != 0) {
                        if (pos < limit && length1 != length2) {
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
                                        if ((compareWord(pivot, tmp, 3, 2) & 1) != 1) {
                                            int position1 = pivot;
                                            int mid;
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
                    SymbolDecoder.resultCount = 2;
                    SymbolDecoder.rangeFrom = 0;
                    SymbolDecoder.rangeTo = pos;
                }
                if (SymbolDecoder.resultCount <= 2 && count >= 3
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
                int k = SymbolDecoder.resultCount;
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
                    if (SymbolDecoder.rangeFrom == 0) {
                        pos = 40;
                        limit = 80;
                    } else {
                        pos = 0;
                        limit = 40;
                    }
                    int exact;
                    int pos0;
                    // bestIndex, the exact range from the previous step, is the only range that gets
                    // pair-table insertions and the repeated-symbol copy.
                    if (haveMatrixD && (exact = SymbolDecoder.bestIndex) >= 0) {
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
                    // bestIndex is cleared before extending and is set again only if a
                    // zero-substitution range survives this step.
                    SymbolDecoder.bestIndex = -1;
                    int i = masks[c];
                    chars[1] = c;
                    int v1;
                    if (action != 0) {
                        v1 = i | intTableC[c];
                    } else {
                        v1 = i;
                    }
                    int v2;
                    if (next < count) {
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
                                    SymbolDecoder.bestIndex = pos0;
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
                int c0 = action != 0 ? intTableC[first] | c : c;
                while (c0 != 0) {
                    int c1 = Integer.numberOfTrailingZeros(c0);
                    int mask0 = 1 << c1;
                    c0 &= ~mask0;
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
                            SymbolDecoder.bestIndex = pos;
                        pos++;
                    }
                }
                SymbolDecoder.rangeFrom = 0;
                SymbolDecoder.rangeTo = pos;
            }
            // If this pass found ranges, stop. Otherwise the next pass starts over from the first
            // symbol using 32-bit bounds. After both passes fail, depth is left at 3.
            if (SymbolDecoder.rangeFrom < SymbolDecoder.rangeTo)
                break;
            SymbolDecoder.resultCount = 0;
            SymbolDecoder.depth++;
        }
        // Nothing found: retry once with the first two symbols replaced by their variants.
        if (SymbolDecoder.rangeFrom == SymbolDecoder.rangeTo && action >= 2
                && SymbolDecoder.treeState.rank > 2 && !SymbolDecoder.flushed) {
            // flushed limits this fallback to one run until it is cleared. depth restarts at 1
            // so the 16-bit bounds are tried first.
            SymbolDecoder.flushed = true;
            SymbolDecoder.depth = 1;
            while (SymbolDecoder.depth <= 2) {
                boolean charMode = SymbolDecoder.depth == 1;
                int walkAction = SymbolDecoder.depth | 0x14;
                int limit = rangeStart.length >>> 1;
                state.rank = SymbolDecoder.treeState.rank;
                int stateCount = state.rank;
                for (int k = 2; k < stateCount; k++) {
                    state.buffer[k] = SymbolDecoder.treeState.buffer[k];
                }
                int mask = intTableC[first];
                short second = items[1];
                int mask2 = intTableC[second];
                int position3 = 0;
                while (mask != 0) {
                    int mask1 = Integer.numberOfTrailingZeros(mask);
                    mask = ~(1 << mask1) & mask;
                    state.buffer[0] = chars[mask1];
                    int mask0 = mask2;
                    while (mask0 != 0) {
                        int mask3 = Integer.numberOfTrailingZeros(mask0);
                        mask0 &= ~(1 << mask3);
                        state.buffer[1] = chars[mask3];
                        state.index = 0;
                        if (walkState(state, walkAction, 0)) {
                            rangeStart[position3] = charMode ? state.index : state.upper;
                            rangeEnd[position3] = charMode ? state.lower : state.count;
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
                SymbolDecoder.depth++;
            }
        }
        if (count <= 4) {
            boolean firstPass = SymbolDecoder.depth == 1;
            SymbolDecoder.setHeaderFlags(firstPass);
            if (firstPass) {
                int k = SymbolDecoder.rangeFrom;
                int kEnd = SymbolDecoder.rangeTo;
                for (; k < kEnd; k++) {
                    if (rangeVer[k] <= 1)
                        SymbolDecoder.markRange(rangeStart[k], rangeEnd[k]);
                }
            }
        }
        if (SymbolDecoder.rangeTo - SymbolDecoder.rangeFrom == 1) {
            int entry = rangeStart[SymbolDecoder.rangeFrom];
            if (entryLength(entry) == count) {
                SymbolDecoder.stopSymbol = entry;
            }
        }
        SymbolDecoder.resultCount = count;
    }

    private static void lookupMask(int code, int action) {
        boolean simpleTransition = entryLength(code) <= 2;
        boolean computeNext = (byteDataTable[beginIndex + code] & 0x7f) == 127 && simpleTransition;
        if (SymbolDecoder.prevCode == code && SymbolDecoder.prevAction == action) {
            SymbolDecoder.lastMask = SymbolDecoder.pendingMask;
            if (computeNext && SymbolDecoder.lastMask != -1)
                SymbolDecoder.noSymbol = SymbolDecoder.lastMask;
        } else if (code > 1 && code <= bufferLimit) {
            int value = readPrevCode(code);
            byte[] classTable;
            if ((value & 0xff) >= boundaryB) {
                classTable = altClassBytes;
            } else {
                classTable = altTable;
            }
            int basis = classTable[value & 0xff] << 20 | classTable[value >> 8] << 25;
            int index = byteDataTable[offsetBase + code] & 0xff;
            if (index != 0 || simpleTransition) {
                int slot = dataOffsetC + (index << 2);
                int lo = dataBuffer.getInt(slot);
                int hi = dataBuffer.getInt(slot + 4);
                int mid;
                // Binary search over 4-byte entries for the class pair in bits 20..29.
                while (true) {
                    if (lo >= hi) {
                        mid = lo;
                        break;
                    }
                    mid = lo + hi >>> 1 & ~3;
                    int midVal = dataBuffer.getInt(mid);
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
                    int mask = 1 << (entry >> 10 & 0x1f) | (1 << (entry & 0x1f) | 1 << (entry >> 5 & 0x1f));
                    // bitMaskHigh is added only when the mask shares no bit with it. dataCount is
                    // handled the same way below.
                    if ((bitMaskHigh & mask) == 0)
                        mask |= bitMaskHigh;
                    SymbolDecoder.lastMask = (dataCount & mask) == 0 ? mask | dataCount : mask;
                    if (computeNext)
                        SymbolDecoder.noSymbol = SymbolDecoder.lastMask;
                } else {
                    SymbolDecoder.lastMask = -1;
                }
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

    public static boolean emitCommands(CharSequence commands, boolean isQuestionMarkPrefix) {
        if (!isQuestionMarkPrefix) {
            SymbolDecoder.advanceEpoch();
        }
        int rank = SymbolDecoder.treeState.rank;
        SymbolDecoder.queryCount = 0;
        int matchLength = appendWeightsLimited(SymbolDecoder.codeBuffer, SymbolDecoder.treeState.rank, commands, commands.length());
        if (matchLength >= 0) {
            SearchState state = SymbolDecoder.treeState;
            short[] buffer = state.buffer;
            SymbolDecoder.copyCodes(rank, matchLength, SymbolDecoder.dictReader.dataBuffer);
            short headWeight;
            if (matchLength > 0) {
                headWeight = buffer[0];
            } else {
                headWeight = 0;
            }
            if (rank == 0 && matchLength > 0) {
                selectTables(headWeight >= boundaryB);
            }
            if (SymbolDecoder.scanStage > 1 && matchLength >= 5 && rank >= 2) {
                SymbolDecoder.scanStage = 1;
            }
            int dominanceCutoff;
            if (KeyboardSettings.stemEnabled && headWeight >= minStemWeight && SymbolDecoder.startOffset != 3) {
                if (matchLength == rank) {
                    dominanceCutoff = 1;
                } else {
                    dominanceCutoff = KeyboardSettings.stemDepth;
                }
            } else {
                dominanceCutoff = 0;
            }
            SymbolDecoder.ready = KeyboardSettings.readyFlag;
            refineRanges(dominanceCutoff);
            if (rank != matchLength || matchLength == 0) {
                state.total = 0;
                if (SymbolDecoder.bestIndex >= 0) {
                    int rangeIndex = SymbolDecoder.bestIndex;
                    if (SymbolDecoder.depth == 1) {
                        walkState(state, 22, rank);
                        state.index = SymbolDecoder.symbolCodes[rangeIndex];
                        state.lower = SymbolDecoder.symbolLens[rangeIndex];
                        if (entryLength(state.index) == matchLength) {
                            state.total = state.index;
                        } else if (state.upper < state.count && entryLength(state.upper) == matchLength) {
                            state.total = state.upper;
                        }
                    } else {
                        state.lower = 63487;
                        state.index = 63487;
                        state.upper = SymbolDecoder.symbolCodes[rangeIndex];
                        state.count = SymbolDecoder.symbolLens[rangeIndex];
                        if (entryLength(state.upper) == matchLength) {
                            state.total = state.upper;
                        }
                    }
                } else if (SymbolDecoder.rangeFrom < SymbolDecoder.rangeTo) {
                    if (SymbolDecoder.depth == 1) {
                        walkState(state, 22, rank);
                        state.lower = 63487;
                        state.index = 63487;
                    } else {
                        state.lower = 63487;
                        state.index = 63487;
                        state.upper = state.count = bufferLimit;
                    }
                } else if (matchLength == 0) {
                    state.index = 2;
                    state.lower = 63488;
                    state.upper = state.lower;
                    state.count = bufferLimit + 1;
                } else {
                    walkState(state, 7, rank);
                    SymbolDecoder.pendingQueries = 0;
                }
            }
            int levelLimit = SymbolDecoder.dictReader.levelLimit;
            int budget = SymbolDecoder.dictReader.candidateBudget;
            int[] pageBits = SymbolDecoder.headerWords;
            int rangeStart = SymbolDecoder.rangeFrom;
            int rangeEnd = SymbolDecoder.rangeTo;
            int[] rangeStarts = SymbolDecoder.symbolCodes;
            int[] rangeEnds = SymbolDecoder.symbolLens;
            byte[] rangeDepths = SymbolDecoder.tokenFlags;
            int pendingCount = 0;
            int[] entryCosts = SymbolDecoder.dictReader.codes;
            if (!isQuestionMarkPrefix) {
                int notchCount = 0;
                for (TextToken token : SymbolDecoder.nodeStack) {
                    if (token.start > 0) {
                        int keySize = token.buffer.size;
                        if (keySize - matchLength >= 0) {
                            byte mark = token.mark;
                            int delta = countMatchingWeights(token.buffer, buffer, rank, matchLength, dominanceCutoff - mark);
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
                                            spareCodes[pendingCount] = token.start | token.type << 24;
                                            pendingCount++;
                                        }
                                        blockPool.release(token);
                                        continue;
                                    }
                                    budget = remaining;
                                } else {
                                    if (newMark != 2 || token.type != 8 || token.length < 254) {
                                        blockPool.release(token);
                                        continue;
                                    }
                                    budget -= entryCosts[keySize];
                                }
                                candidatePool.add(token);
                                SymbolDecoder.epochMarks[token.start & 0x1fff] = SymbolDecoder.epoch;
                                continue;
                            }
                        }
                    }
                    blockPool.release(token);
                }
            } else if (rank < matchLength) {
                int notchCount = 0;
                for (TextToken token : SymbolDecoder.nodeStack) {
                    if (token.start > 0 && token.position == 0) {
                        int keySize = token.buffer.size;
                        if (keySize - matchLength >= 0) {
                            byte mark = token.mark;
                            int delta = countMatchingWeights(token.buffer, buffer, rank, matchLength, dominanceCutoff - mark);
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
                                            spareCodes[pendingCount] = token.start | token.type << 24;
                                            pendingCount++;
                                        }
                                        blockPool.release(token);
                                        continue;
                                    }
                                    budget = remaining;
                                } else {
                                    if (newMark != 2 || token.type != 8 || token.length < 254) {
                                        blockPool.release(token);
                                        continue;
                                    }
                                    budget -= entryCosts[keySize];
                                }
                                candidatePool.add(token);
                                SymbolDecoder.epochMarks[token.start & 0x1fff] = SymbolDecoder.epoch;
                                continue;
                            }
                        }
                    }
                    blockPool.release(token);
                }
            } else {
                for (TextToken token : SymbolDecoder.nodeStack) {
                    if (token.start > 0 && token.position == 0) {
                        candidatePool.add(token);
                        continue;
                    }
                    blockPool.release(token);
                }
            }
            ArrayList<TextToken> previousPool = SymbolDecoder.nodeStack;
            SymbolDecoder.nodeStack = candidatePool;
            candidatePool = previousPool;
            candidatePool.clear();
            if (pendingCount < 8) {
                int[] banked = SymbolDecoder.pendingCodes;
                int limit = SymbolDecoder.pendingQueries;
                for (int k = 0; k < limit; k++) {
                    int packed = banked[k];
                    int code = packed & 0x7ffff;
                    if (code <= 63487 && code > 0 && (code < state.index || code >= state.lower)) {
                        int page = code >>> 8;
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
            SymbolDecoder.pendingQueries = pendingCount;
            int[] previousCodes = SymbolDecoder.pendingCodes;
            SymbolDecoder.pendingCodes = spareCodes;
            spareCodes = previousCodes;
            if (budget > 0) {
                int lookupPending;
                if (matchLength >= 2 && WordDictionary.isLoaded()) {
                    lookupPending = 1;
                } else {
                    lookupPending = 0;
                }
                int classMask;
                if (SymbolDecoder.classFilter) {
                    classMask = SymbolDecoder.classMask;
                } else {
                    classMask = -1;
                }
                int pairHigh;
                int pairLow;
                if (rank <= 2 && matchLength > 2) {
                    int pairKey = altClassBytes[state.buffer[0]] << 5 | altClassBytes[state.buffer[1]];
                    int pair = dataBuffer.getInt((pairKey << 2) + SymbolDecoder.pairTable);
                    int low = 0xffff & pair;
                    pairLow = low < state.index || low >= state.lower || getLeadingFlag(low) > levelLimit || SymbolDecoder.blockSize > 1 && byteDataTable[offsetBase + low] != 0 ? 0 : low;
                    int high = pair >>> 16;
                    pairHigh = high < state.index || high >= state.lower || getLeadingFlag(high) > levelLimit || SymbolDecoder.blockSize > 1 && byteDataTable[offsetBase + high] != 0 ? 0 : high;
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
                    if (SymbolDecoder.depth == 1) {
                        int exactCode = 0;
                        int filterMask;
                        if (classMask != -1) {
                            filterMask = classMask;
                        } else {
                            filterMask = SymbolDecoder.noSymbol;
                        }
                        int runnerUp;
                        int topScore;
                        if (dominanceCutoff == KeyboardSettings.stemDepth) {
                            if (filterMask != -1) {
                                int otherBest = 0;
                                int otherBestScore = 0;
                                int otherSecond = 0;
                                int otherSecondScore = 0;
                                int rangeIdx = SymbolDecoder.rangeFrom;
                                int rangeIdxEnd = SymbolDecoder.rangeTo;
                                exactCode = 0;
                                thirdCode = 0;
                                thirdScore = 0;
                                runnerUp = 0;
                                topScore = 0;
                                for (; rangeIdx < rangeIdxEnd; rangeIdx++) {
                                    int first = SymbolDecoder.symbolCodes[rangeIdx];
                                    int last = SymbolDecoder.symbolLens[rangeIdx];
                                    byte depth = SymbolDecoder.tokenFlags[rangeIdx];
                                    int depthBits = 64 - depth << 8 | 0x80;
                                    if (getLevel(first, levelLimit) - SymbolDecoder.tokenMap[rangeIdx] == matchLength) {
                                        int score = byteDataTable[beginIndex + first] & 0x7f | depthBits;
                                        if ((bitMasks[byteDataTable[offsetBase + first] & 0xff] & filterMask) != 0) {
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
                                                int nextScore = byteDataTable[beginIndex + j] & 0x7f | depthBits;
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
                                                int nextScore = byteDataTable[beginIndex + j] & 0x7f | depthBits;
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
                                int rangeIdx = SymbolDecoder.rangeFrom;
                                int rangeIdxEnd = SymbolDecoder.rangeTo;
                                thirdCode = 0;
                                runnerUp = 0;
                                secondScore = 0;
                                bestCode = 0;
                                for (; rangeIdx < rangeIdxEnd; rangeIdx++) {
                                    int first = SymbolDecoder.symbolCodes[rangeIdx];
                                    int last = SymbolDecoder.symbolLens[rangeIdx];
                                    byte depth = SymbolDecoder.tokenFlags[rangeIdx];
                                    int depthBits = 64 - depth << 8 | 0x80;
                                    if (getLevel(first, levelLimit) - SymbolDecoder.tokenMap[rangeIdx] == matchLength) {
                                        int score = byteDataTable[beginIndex + first] & 0x7f | depthBits;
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
                                            int nextScore = byteDataTable[beginIndex + j] & 0x7f | depthBits;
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
                            int rangeIdx = SymbolDecoder.rangeFrom;
                            int rangeIdxEnd = SymbolDecoder.rangeTo;
                            exactCode = 0;
                            thirdCode = 0;
                            thirdScore = 0;
                            runnerUp = 0;
                            topScore = 0;
                            for (; rangeIdx < rangeIdxEnd; rangeIdx++) {
                                int first = SymbolDecoder.symbolCodes[rangeIdx];
                                int last = SymbolDecoder.symbolLens[rangeIdx];
                                byte depth = SymbolDecoder.tokenFlags[rangeIdx];
                                if (depth <= dominanceCutoff) {
                                    int depthBits = 64 - depth << 8 | 0x80;
                                    if (getLevel(first, levelLimit) - SymbolDecoder.tokenMap[rangeIdx] == matchLength) {
                                        int score = byteDataTable[beginIndex + first] & 0x7f | depthBits;
                                        if ((bitMasks[byteDataTable[offsetBase + first] & 0xff] & filterMask) != 0) {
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
                                                int nextScore = byteDataTable[beginIndex + j] & 0x7f | depthBits;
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
                                                int nextScore = byteDataTable[beginIndex + j] & 0x7f | depthBits;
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
                            int rangeIdx = SymbolDecoder.rangeFrom;
                            int rangeIdxEnd = SymbolDecoder.rangeTo;
                            thirdCode = 0;
                            runnerUp = 0;
                            secondScore = 0;
                            bestCode = 0;
                            for (; rangeIdx < rangeIdxEnd; rangeIdx++) {
                                int first = SymbolDecoder.symbolCodes[rangeIdx];
                                int last = SymbolDecoder.symbolLens[rangeIdx];
                                byte depth = SymbolDecoder.tokenFlags[rangeIdx];
                                if (depth <= dominanceCutoff) {
                                    int depthBits = 64 - depth << 8 | 0x80;
                                    if (getLevel(first, levelLimit) - SymbolDecoder.tokenMap[rangeIdx] == matchLength) {
                                        int score = byteDataTable[beginIndex + first] & 0x7f | depthBits;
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
                                            int nextScore = byteDataTable[beginIndex + j] & 0x7f | depthBits;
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
                            int selected = SymbolDecoder.treeState.total;
                            if (matchLength >= 6 && bestCode <= 63487 && selected > 63487) {
                                budget -= tryInsertCandidate(selected, -1, (byte) 3, true, SymbolDecoder.startOffset, (byte) 0, (short) getGlyphWidth(selected));
                            }
                            if (exactCode != 0 && exactCode != bestCode && exactCode != runnerUp) {
                                thirdCode = exactCode;
                            } else if ((secondScore & 0xff) - (thirdScore & 0xff) > 30) {
                                thirdCode = 0;
                            }
                            int markedHit;
                            int chosenScore;
                            if (topScore >= 16384) {
                                SymbolDecoder.treeState.total = bestCode;
                                if (bestCode == firstWordCode) {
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
                                int upper = state.upper;
                                if (upper == state.total) {
                                    if ((topScore & 0xff) >= 225 && (getLevel(upper, SymbolDecoder.dictReader.levelLimit) != matchLength
                                            || (SymbolDecoder.classFilter ? (bitMasks[byteDataTable[offsetBase + upper] & 0xff] & classMask) == 0 : matchLength <= 5))) {
                                        if (matchLength <= 5 && getCaseFlags(upper) != 0) {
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
                            if (runnerUp != 0 && (bestScore & ~0xff) == (chosenScore & ~0xff) && SymbolDecoder.epochMarks[runnerUp & 0x1fff] == SymbolDecoder.epoch
                                    && SymbolDecoder.epochMarks[bestCode & 0x1fff] != SymbolDecoder.epoch || matchLength <= 4 && (bestScore & 0xff) == 255 && (chosenScore & 0xff) < 208) {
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
                            byte depth = (byte) (64 - (bestScore >>> 8));
                            if (KeyboardSettings.autoCommitLevel <= matchLength && chosenWeight >= 200 && SymbolDecoder.blockSize != 1 || hasEndMarker(chosenCode)
                                    || KeyboardSettings.useKnownWords && (matchLength >= 5 || chosenWeight >= 254) && (bitMasks[byteDataTable[offsetBase + chosenCode] & 0xff] & knownWordMask) != knownWordMask
                                    || markedHit != 0) {
                                budget -= tryInsertCandidate(chosenCode, -1, chosenCode <= 63487 ? (byte) 5 : (byte) 3, true, SymbolDecoder.startOffset, depth, (short) chosenWeight);
                                if (chosenWeight >= 254) {
                                    ArrayList<TextToken> stack = SymbolDecoder.nodeStack;
                                    int size = stack.size();
                                    if (size > 1) {
                                        TextToken head = stack.get(0);
                                        if (head.mark != 0 && head.buffer.size > SymbolDecoder.treeState.rank) {
                                            TextToken tail = stack.get(size - 1);
                                            if (tail.start == chosenCode) {
                                                stack.remove(size - 1);
                                                stack.add(0, tail);
                                            }
                                        }
                                    }
                                }
                                // A hit on firstWordCode also inserts count at weight 254.
                                if (markedHit != 0) {
                                    budget -= tryInsertCandidate(count, -1, (byte) 5, true, SymbolDecoder.startOffset, depth, (short) 254);
                                    chosenCode = 0;
                                } else {
                                    chosenCode = 0;
                                }
                            }
                        } else if (state.total > 63487 && (chosenCode = state.upper) == state.total && getLevel(chosenCode, SymbolDecoder.dictReader.levelLimit) == matchLength) {
                            SymbolDecoder.treeState.total = chosenCode;
                            if (SymbolDecoder.classFilter ? (bitMasks[byteDataTable[offsetBase + chosenCode] & 0xff] & classMask) == 0 : matchLength <= 5) {
                                bestScore = getGlyphWidth(chosenCode) | 0x4000;
                                secondCode = runnerUp;
                            } else {
                                int inserted = tryInsertCandidate(chosenCode, -1, (byte) 3, false, SymbolDecoder.startOffset, (byte) 0, (short) getGlyphWidth(chosenCode));
                                if (inserted > 0) {
                                    if (!SymbolDecoder.nodeStack.isEmpty()) {
                                        int last = SymbolDecoder.nodeStack.size() - 1;
                                        TextToken token = SymbolDecoder.nodeStack.get(last);
                                        if (token.start == bestCode) {
                                            SymbolDecoder.nodeStack.remove(last);
                                            SymbolDecoder.nodeStack.add(0, token);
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
                    if (SymbolDecoder.bestIndex < 0 && lookupPending != 0) {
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
                int stackSize = SymbolDecoder.nodeStack.size();
                int restrictToRanges;
                if (SymbolDecoder.scanStage >= 3 && dominanceCutoff > 0 && matchLength > 0 && (matchLength <= 4 || rank == 0)) {
                    restrictToRanges = 1;
                } else {
                    restrictToRanges = 0;
                }
                if (matchLength == 0 || SymbolDecoder.bestIndex >= 0 || SymbolDecoder.depth == 1) {
                    if (SymbolDecoder.dictionaryMode > 0 && (SymbolDecoder.scanStage < 8 || !KeyboardSettings.allowFallback || getGlyphWidth(SymbolDecoder.kind) < 254 || entryLength(SymbolDecoder.kind) >= 5 || matchLength > 0)
                            && (matchLength != 0 || SymbolDecoder.dictionaryMode != 3)) {
                        SymbolDecoder.dictionaryMode = matchLength == 0 && SymbolDecoder.dictionaryMode == 2 ? 3 : 0;
                        budget = reduceByCosts(SymbolDecoder.kind, budget);
                        if (budget <= 0) {
                            return true;
                        }
                    }
                    int entryType;
                    if (SymbolDecoder.scanStage == 8) {
                        entryType = 8;
                    } else {
                        entryType = 6;
                    }
                    int allow = 0;
                    if (SymbolDecoder.scanStage >= 2 && SymbolDecoder.scanPos <= SymbolDecoder.scanEnd && (headWeight > minScanWeight || matchLength == 0)) {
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
                        while (true) {
                            int resumed = SymbolDecoder.resumeFlag != 0 ? 1 : 0;
                            if (SymbolDecoder.scanStage == 8 && resumed == 0) {
                                SymbolDecoder.scanStage = 6;
                                entryType = 6;
                                if (SymbolDecoder.maskPending && KeyboardSettings.useCollation && SymbolDecoder.startValue > 1 && selectMask(true, null, 0)) {
                                    SymbolDecoder.classFilter = true;
                                    classMask = SymbolDecoder.classMask;
                                }
                                if (isBoundary(SymbolDecoder.blockSize, SymbolDecoder.startValue)) {
                                    int entry = SymbolDecoder.startValue;
                                    int offset = tableBase + (entry << 2);
                                    int start = dataBuffer.getInt(offset);
                                    int end = dataBuffer.getInt(offset + 4);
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
                                        SymbolDecoder.startDecode(dataPos, end, bitCount, -1, -1, -1, 0, (byteDataTable[beginIndex + entry] & 0x80) != 0, SymbolDecoder.startOffset, false);
                                        SymbolDecoder.lastJumpEntry = entry;
                                        SymbolDecoder.scanStage = 4;
                                        SymbolDecoder.contextBits = 0;
                                        entryType = 6;
                                        continue;
                                    }
                                }
                                if (SymbolDecoder.dictionaryMode == 1) {
                                    SymbolDecoder.dictionaryMode = 0;
                                    budget = reduceByCosts(SymbolDecoder.kind, budget);
                                    if (budget <= 0) {
                                        return true;
                                    }
                                }
                            }
                            int nextCandidate = SymbolDecoder.nextSymbol();
                            if (nextCandidate == 0) {
                                if (SymbolDecoder.scanStage > 5 && stemWord(SymbolDecoder.blockSize, outputBuffer, true) && outputBuffer.length() != 0) {
                                    char first = outputBuffer.charAt(0);
                                    if (toLowerCase(first) != first) {
                                        int match = searchMatch(outputBuffer, true);
                                        if (match != 0 && match != SymbolDecoder.blockSize) {
                                            int offset = tableBase + (match << 2);
                                            int start = dataBuffer.getInt(offset);
                                            int end = dataBuffer.getInt(offset + 4);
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
                                                SymbolDecoder.startDecode(dataPos, end, bitCount, -1, -1, -1, 0, (byteDataTable[match + beginIndex] & 0x80) != 0, SymbolDecoder.startOffset,
                                                        false);
                                                SymbolDecoder.scanStage = 5;
                                                continue;
                                            }
                                        }
                                    }
                                }
                                if (SymbolDecoder.maskPending) {
                                    SymbolDecoder.maskPending = false;
                                    selectMask(false, null, 0);
                                    SymbolDecoder.classFilter = SymbolDecoder.classMask != -1;
                                    classMask = SymbolDecoder.classMask;
                                }
                                if (matchLength <= 5) {
                                    if (indexCounter != 0 && SymbolDecoder.scanStage > 4 && SymbolDecoder.blockSize <= 63487 && SymbolDecoder.startValue != SymbolDecoder.lastJumpEntry && SymbolDecoder.startValue > 1
                                            && (byteDataTable[indexCounter + (SymbolDecoder.blockSize >> 3)] & 1 << (SymbolDecoder.blockSize & 7)) != 0
                                            && (byteDataTable[indexCounter + (SymbolDecoder.startValue >> 3)] & 1 << (SymbolDecoder.startValue & 7)) == 0
                                            && ((byteDataTable[beginIndex + SymbolDecoder.startValue] & 0x7f) < 127 || entryLength(SymbolDecoder.startValue) >= 5)) {
                                        int entry = SymbolDecoder.startValue;
                                        int offset = tableBase + (entry << 2);
                                        int start = dataBuffer.getInt(offset);
                                        int end = dataBuffer.getInt(offset + 4);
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
                                            SymbolDecoder.startDecode(dataPos, end, bitCount, -1, -1, -1, 0, (byteDataTable[beginIndex + entry] & 0x80) != 0, SymbolDecoder.startOffset,
                                                    false);
                                            SymbolDecoder.lastJumpEntry = entry;
                                            SymbolDecoder.scanStage = 4;
                                            SymbolDecoder.contextBits = 0;
                                            if (SymbolDecoder.visitedTop > 0) {
                                                SymbolDecoder.symbolCounts[--SymbolDecoder.visitedTop] = entry;
                                            }
                                            continue;
                                        }
                                    }
                                    if (SymbolDecoder.blockSize > 1 && SymbolDecoder.scanStage >= 3 && SymbolDecoder.blockSize < copyLimit && SymbolDecoder.visitedTop > 0 && SymbolDecoder.skippedCount + SymbolDecoder.scannedCount < SymbolDecoder.scanLimit && advanceCandidate()) {
                                        continue;
                                    }
                                    if (SymbolDecoder.scanStage > 2 && matchLength < 5 && (state.lower - state.index > 52 && SymbolDecoder.bestIndex >= 0 || matchLength <= 0)) {
                                        SymbolDecoder.startDecode(lastPos, endOffset, baseIndex, -1, -1, -1, 0, (byteDataTable[beginIndex] & 0x80) != 0, SymbolDecoder.startOffset, false);
                                        SymbolDecoder.scanStage = 2;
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
                                    if (nextCandidate < state.index || nextCandidate >= state.lower) {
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
                                    if (nextCandidate < state.upper) {
                                        continue;
                                    }
                                    if (nextCandidate >= state.count) {
                                        continue;
                                    }
                                }
                            } else {
                                if (nextCandidate < state.index || nextCandidate >= state.lower && nextCandidate < state.upper) {
                                    continue;
                                }
                                if (nextCandidate >= state.count) {
                                    continue;
                                }
                            }
                            int level = getLeadingFlag(nextCandidate);
                            if (level > levelLimit) {
                                if (level != 192) {
                                    continue;
                                }
                                if (SymbolDecoder.scanStage <= 2) {
                                    continue;
                                }
                            }
                            if (SymbolDecoder.classFilter && (SymbolDecoder.scannedCount > 500 || SymbolDecoder.scanStage == 2)) {
                                int classId = byteDataTable[offsetBase + nextCandidate] & 0xff;
                                if (classId != 0 && (bitMasks[classId] & classMask) == 0) {
                                    continue;
                                }
                            }
                            if (allow == 0) {
                                budget = applyCandidates(budget, KeyboardMetrics.layoutMode << 1);
                                if (budget <= 0) {
                                    break;
                                }
                                budget -= tryAddCandidate(nextCandidate, SymbolDecoder.contextMask & SymbolDecoder.contextBits, (byte) entryType, depth, (short) 255);
                                if (budget <= 0) {
                                    break;
                                }
                                allow--;
                            } else if (depth == 0) {
                                budget -= tryAddCandidate(nextCandidate, SymbolDecoder.contextMask & SymbolDecoder.contextBits, (byte) entryType, depth, (short) 255);
                                if (budget <= 0) {
                                    break;
                                }
                                allow--;
                            } else if (depth == 1 && SymbolDecoder.pendingQueries < 8) {
                                SymbolDecoder.pendingCodes[SymbolDecoder.pendingQueries++] = entryType << 24 | nextCandidate;
                            }
                        }
                    }
                    if (budget <= 0) {
                        return true;
                    }
                    if (allow >= 0) {
                        budget = applyCandidates(budget, KeyboardMetrics.layoutMode << 1);
                    }
                    if (budget <= 0) {
                        budget = 1;
                    }
                }
                int appended;
                if (stackSize < SymbolDecoder.nodeStack.size()) {
                    appended = 1;
                } else {
                    appended = 0;
                }
                int bestWeight = bestScore & 0xff;
                if ((appended != 0 && bestWeight >= 208 || bestWeight >= 230) && bestCode != 0) {
                    budget -= tryInsertCandidate(bestCode, -1, bestCode <= 63487 ? (byte) 5 : (byte) 3, true, SymbolDecoder.startOffset, (byte) (64 - (bestScore >>> 8)),
                            (short) (bestScore & 0xff));
                    if (budget <= 0) {
                        return true;
                    }
                }
                if (pairLow != 0) {
                    budget -= tryInsertCandidate(pairLow, -1, (byte) 5, true, SymbolDecoder.startOffset, (byte) 0, (short) 255);
                    if (budget <= 0) {
                        return true;
                    }
                }
                int secondWeight = secondScore & 0xff;
                if ((appended != 0 && secondWeight >= 208 || secondWeight >= 230) && secondCode != 0) {
                    budget -= tryInsertCandidate(secondCode, -1, (byte) 5, true, SymbolDecoder.startOffset, (byte) (64 - (secondScore >>> 8)), (short) (secondScore & 0xff));
                    if (budget <= 0) {
                        return true;
                    }
                }
                if (pairHigh != 0) {
                    budget -= tryInsertCandidate(pairHigh, -1, (byte) 5, true, SymbolDecoder.startOffset, (byte) 0, (short) 255);
                    if (budget <= 0) {
                        return true;
                    }
                }
                int thirdWeight = thirdScore & 0xff;
                if ((appended != 0 && thirdWeight >= 208 || thirdWeight >= 230) && thirdCode != 0 && (KeyboardMetrics.layoutMode > 1 || KeyboardSettings.allowAltGlyph)) {
                    byte depth = (byte) (64 - (thirdScore >>> 8));
                    budget -= tryInsertCandidate(thirdCode, -1, (byte) 5, true, SymbolDecoder.startOffset, depth, (short) (thirdScore & 0xff));
                    if (budget <= 0) {
                        return true;
                    }
                }
                if (pairHigh != 0) {
                    budget -= tryInsertCandidate(pairHigh, -1, (byte) 5, true, SymbolDecoder.startOffset, (byte) 0, (short) 255);
                    if (budget <= 0) {
                        return true;
                    }
                }
                if (SymbolDecoder.maskPending) {
                    SymbolDecoder.maskPending = false;
                    selectMask(false, null, 0);
                    classMask = SymbolDecoder.classMask;
                }
                int perBucket = SymbolDecoder.dictReader.level < 8 ? budget : Math.min(budget + 3 >> 2, 16);
                if (state.rank > 0) {
                    int from = state.index;
                    int to = state.lower;
                    SymbolDecoder.scanStage = 1;
                    int levelCutoff = SymbolDecoder.classFilter ? matchLength + 1 : Integer.MAX_VALUE;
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
                                    if (getLevel(from, levelLimit) >= levelCutoff) {
                                        int classId = byteDataTable[offsetBase + from] & 0xff;
                                        if (classId != 0 && (bitMasks[classId] & classMask) == 0) {
                                            if (from > 63487) {
                                                break;
                                            }
                                            if ((byteDataTable[beginIndex + from] & 0x7f) < 126) {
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
                                        int level = getLevel(from, levelLimit);
                                        if (level != 0 && level <= Integer.MAX_VALUE && SymbolDecoder.epochMarks[from & 0x1fff] != SymbolDecoder.epoch) {
                                            int weight = byteDataTable[beginIndex + from] & 0x7f;
                                            if (level >= levelCutoff) {
                                                int classId = byteDataTable[offsetBase + from] & 0xff;
                                                if (classId != 0 && (bitMasks[classId] & classMask) == 0) {
                                                    if (weight > skippedWeight) {
                                                        skippedCode = from;
                                                        skippedWeight = weight;
                                                    }
                                                    continue;
                                                }
                                            }
                                            if (bucketStamp[weight] != currentStamp) {
                                                bucketFill[weight] = 1;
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
                                    int weightBase = mode == 5 ? 128 : 0;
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
                            budget -= tryInsertCandidate(thirdCode, -1, (byte) 5, true, SymbolDecoder.startOffset, (byte) (64 - (thirdScore >>> 8)), (short) (thirdScore & 0xff));
                            if (budget <= 0) {
                                return true;
                            }
                        }
                        if (dominanceCutoff > 0 && (mode == 5) == (SymbolDecoder.depth == 1)) {
                            int limitCount;
                            if (KeyboardMetrics.useWideLayout) {
                                limitCount = budget;
                            } else {
                                limitCount = budget * 3 / 5;
                            }
                            int depthLimit = matchLength + 1;
                            int delta = collectCandidates(limitCount, classMask, depthLimit, depthLimit, 64, 1) - limitCount;
                            if (delta < 0) {
                                budget += delta;
                                if (budget <= 0) {
                                    return true;
                                }
                            }
                        }
                        if (mode == 5) {
                            mode = 3;
                            from = state.upper;
                            to = state.count;
                        } else {
                            if (classMask == -1 || SymbolDecoder.nodeStack.size() >= 3) {
                                break;
                            }
                            mode = 5;
                            from = state.index;
                            to = state.lower;
                            classMask = -1;
                            levelCutoff = Integer.MAX_VALUE;
                        }
                    }
                }
                if (budget > 0 && SymbolDecoder.ready) {
                    SymbolDecoder.ready = false;
                    buildCandidates(matchLength, levelLimit, budget);
                }
            }
        }
        return true;
    }

    public static boolean applyRule(ShortList list) {
        short commandFlag = list.values[list.size - 1];
        if (commandFlag > 31) {       // codes above 31 carry no rule
            return false;
        }

        if (commandFlag == 24) {       // code 24: keep the part after the middle marker; valid when the marker is 0
            int r5 = list.size - 2;
            short[] codes = list.values;
            int count = r5;
            int write = 0;
            r5 >>>= 1;
            boolean isValid = codes[r5] == 0;

            for (int i = r5 + 1; i < count + 1; i++) {
                codes[write++] = codes[i];
            }
            list.size = list.size - r5 - 2;
            return isValid;
        }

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
            switch (commandFlag & 7) {
                case 1 -> replaceFirst(keyCyrillicIe, fallbackGlyph, codes, 0, count);
                case 2 -> replaceLast(keyCyrillicIe, fallbackGlyph, codes, 0, count);
                case 3 -> replaceFirst(keyCyrillicSha, keyCyrillicShcha, codes, 0, count);
                case 4 -> replaceLast(keyCyrillicSha, keyCyrillicShcha, codes, 0, count);
                case 5 -> replaceAll(keyCyrillicSha, keyCyrillicShcha, codes, 0, count);
                case 6 -> replaceFirst(keyCyrillicSoftSign, keyCyrillicHardSign, codes, 0, count);
                case 7 -> {
                    noMarker = replaceFirst(keyCyrillicSoftSign, keyCyrillicHardSign, codes, 0, count);
                    replaceFirst(keyCyrillicIe, fallbackGlyph, codes, noMarker + 1, count);
                }
            }
        } else {
            switch (commandFlag & 7) {
                case 1 -> replaceFirst(keyLowerE, keyEAcute, codes, 0, count);
                case 2 -> replaceFirst(keyLowerE, keyEDiaeresis, codes, 0, count);
                case 3 -> replaceFirst(bitmap, keyOUmlaut, codes, 0, count);
                case 4 -> replaceFirst(keyLowerU, keyUUmlaut, codes, 0, count);
                case 5 -> replaceFirst(chainFlags, keyCCedilla, codes, 0, count);
                case 6 -> replaceFirst(extraFlag, keyNTilde, codes, 0, count);
                case 7 -> replaceFirst(keyLowerS, keySCaron, codes, 0, count);
            }
        }

        switch (commandFlag & 24) {
            case 8 -> codes[0] = commandBuffer[codes[0]];
            case 16 -> {
                for (int i = 0; i < count; i++)
                    codes[i] = commandBuffer[codes[i]];
            }
        }
        return false;
    }

    public static boolean selectMask(boolean isValid, int[] totals, int tagCount) {
        if (SymbolDecoder.chosenPos == SymbolDecoder.chosen
                && SymbolDecoder.prevS == SymbolDecoder.startValue) { // continuing
            SymbolDecoder.lastN = SymbolDecoder.prevQ;
        } else { // recompute
            SymbolDecoder.chosenPos = -1;

            if (SymbolDecoder.kind > 1) {
                boolean singleForceBoosted = (byteDataTable[beginIndex + SymbolDecoder.chosen] & 0x7f) == 127
                        && entryLength(SymbolDecoder.chosen) <= 2;
                if (!isValid && (singleForceBoosted || SymbolDecoder.remainCount > 2)) {
                    // keep the previous choice, narrowed to the allowed bits
                    int shared = SymbolDecoder.lastN & SymbolDecoder.lastMask;
                    int sharedHigh = bitMaskHigh & shared;
                    int sharedLow = shared & dataCount;
                    int high = sharedHigh == 0 ? SymbolDecoder.lastMask & bitMaskHigh : sharedHigh;
                    SymbolDecoder.lastN = SymbolDecoder.prevQ = (sharedLow == 0 ? SymbolDecoder.lastMask & dataCount : sharedLow) | high;
                    SymbolDecoder.chosenPos = SymbolDecoder.chosen;
                    SymbolDecoder.prevS = SymbolDecoder.startValue;
                    SymbolDecoder.noSymbol = SymbolDecoder.lastN;
                    SymbolDecoder.finished = SymbolDecoder.lastN != -1;
                    return true;
                }
                // A null totals means the candidates are rebuilt here, outIndex of them in
                // runEntries; the tagCount argument is then ignored.
                if (totals == null) {
                    if (isValid) {
                        decodeRun();
                        totals = runEntries;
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
                            return true;
                        }
                        tagCount = outIndex;
                    } else {
                        resetState();
                        totals = runEntries;
                        tagCount = outIndex;
                    }
                }

                if (tagCount < 8) { // too few candidates to decide
                    int mask;
                    if (SymbolDecoder.lastN != -1) {
                        mask = SymbolDecoder.lastN;
                    } else {
                        mask = SymbolDecoder.lastMask;
                    }
                    SymbolDecoder.prevQ = mask;
                    SymbolDecoder.lastN = mask;
                    SymbolDecoder.chosenPos = SymbolDecoder.chosen;
                    SymbolDecoder.prevS = SymbolDecoder.startValue;
                    if (SymbolDecoder.lastN == -1) {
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
                if (highCount < 5) {
                    if ((SymbolDecoder.lastMask & highMask) != 0) {
                        highMask = SymbolDecoder.lastMask & bitMaskHigh;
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
                        for (int segPtr = dataOffsetB; segPtr < dataEnd; segPtr += 8) {
                            int rule = dataBuffer.getInt(segPtr);
                            if ((strongBits & rule) == rule) {
                                allowed &= dataBuffer.getInt(segPtr + 4);
                            }
                        }
                        highMask = 1 << Integer.numberOfTrailingZeros(allowed);
                    } else if (second >= threshold) {
                        highMask = 1 << secondIndex | 1 << bestIndex;
                        for (int segPtr = dataOffsetB; segPtr < dataEnd; segPtr += 8) {
                            int rule = dataBuffer.getInt(segPtr);
                            if ((highMask & rule) == rule) {
                                highMask = dataBuffer.getInt(segPtr + 4) & highMask;
                                break;
                            }
                        }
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
                    if ((SymbolDecoder.lastMask & lowMask) != 0) {
                        lowMask = SymbolDecoder.lastMask & dataCount;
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
                SymbolDecoder.lastN = (keptLow != 0 ? keptLow : lowMask) | (keptHigh != 0 ? keptHigh : highMask);
                if (!isValid) {
                    SymbolDecoder.chosenPos = SymbolDecoder.chosen;
                    SymbolDecoder.prevS = SymbolDecoder.startValue;
                    SymbolDecoder.prevQ = SymbolDecoder.lastN;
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

    public static short[] getScratchShorts() {
        return charIndex;
    }

    public static char toUpperCase(char in) {
        int index = charToIndex[in] & 0xff;
        if (index == 0)
            return in;
        return charMap[commandBuffer[index]];
    }

    public static int getLeadingFlag(int offset) {
        int pos = dataBuffer.getInt(tableBase + (offset << 2));
        int flag;
        if ((byteDataTable[pos] & 0xff & 0xF) == 0) {
            flag = byteDataTable[pos + 1] & 0xc0;
        } else {
            flag = 0;
        }
        return flag;
    }

    public static int readEntryFlags(int cp, int threshold) {
        int pos1 = dataBuffer.getInt(tableBase + (cp << 2));
        int segment = byteDataTable[pos1] & 0xFF;
        int prefixLength = segment >>> 4;
        int segmentLength = segment & 0x0F;
        int at;
        if (segmentLength == 0) {
            pos1++;
            byte ind = byteDataTable[pos1];
            at = ind & 0xC0;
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

    public static int findBestChar(int b, int e, int f0) {
        int start = dataBuffer.getInt((lastMask + (b >>> 6)) & -4);
        int end = dataBuffer.getInt((lastMask + ((e + 255) >>> 6)) & -4);
        int v = start;
        int newOne = end;
        while (v < newOne) {
            int mid = (v + newOne) >>> 1 & -2;  // align to char index
            char val = dataBuffer.getChar(mid);
            if (val >= b) {
                if (val <= b) {
                    v = mid;
                    break;
                }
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

    public static int parseSequence(CharSequence text, boolean firstCharacter) {
        int result = 0;
        if (text.length() != 0) {
            matchState.reset();

            int next = appendWeights(matchState.buffer, matchState.rank, text);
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

    public static short getFlagAt(int index) {
        return cursor == 0 ? (short) 0 : (short) (byteDataTable[cursor + index] & 0xff);
    }

    // Position code of the accented letter in a Cyrillic word: 0 without accents, 24 when none of the known positions fits.
    static short cyrillicAccentPosition(CharSequence word) {
        int length = word.length();
        boolean sawAccent = false;

        for (int pos = 0; pos != length; ++pos) {
            char ch = word.charAt(pos);
            char plain;
            switch (toLowerCase(ch)) {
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

            boolean isFirst = true;

            int scan;
            for (scan = 0; scan != pos; ++scan) {
                if (toLowerCase(word.charAt(scan)) == plain) {
                    isFirst = false;
                    break;
                }
            }

            boolean isLast = true;

            for (scan = length - 1; scan != pos; --scan) {
                if (toLowerCase(word.charAt(scan)) == plain) {
                    isLast = false;
                    break;
                }
            }

            if (isFirst) {
                boolean accentFollows = false;
                // The switch is on the raw character, while the counterpart scan above goes
                // through toLowerCase.
                switch (ch) {
                    case '\u0401':
                    case '\u0451': {
                        int limit = Math.min(3, length);
                        for (scan = pos + 1; scan < limit && !accentFollows; ++scan) {
                            switch (toLowerCase(word.charAt(scan))) {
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

                        return (short) (accentFollows ? 24 : 1);
                    }
                    case '\u0429':
                    case '\u0449': {
                        for (scan = pos + 1; scan < length && !accentFollows; ++scan) {
                            switch (toLowerCase(word.charAt(scan))) {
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
                        if (pos + 1 < length && toLowerCase(word.charAt(pos + 1)) == '\u0451') {
                            return 7;
                        }

                        for (scan = pos + 1; scan < length && !accentFollows; ++scan) {
                            switch (toLowerCase(word.charAt(scan))) {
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

            sawAccent = true;
        }

        return (short) (sawAccent ? 24 : 0);
    }

    // Fills the class flags of every symbol; symbols past charCount are multi-letter ones.
    private static void buildCharClasses() {
        charClassFlags = new byte[charCount + 1];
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
                    charClassFlags[symbol] = 1;
                    break;
            }
        }

        for (int symbol = charCount + 1; symbol <= charCount; symbol++) {
            charClassFlags[symbol] = (byte) ((symbol != charIndexMap[symbol] ? 40 : 24) | (symbol >= boundarySymbol ? 64 : 0) | charClassFlags[symbol]);
        }
    }

    public static void mergeClassFlags(char first, char second) {
        int firstIndex = charToIndex[first] & 255;
        int secondIndex = charToIndex[second] & 255;
        short firstWeight = charWeightTable[firstIndex];
        short secondWeight = charWeightTable[secondIndex];
        int firstFlags = activeTable[firstWeight];
        int secondFlags = activeTable[secondWeight];
        classFlags[firstWeight] = (secondFlags | firstFlags) & ~activeTable[firstWeight];
    }

    public static void setLevel(int level) {
        if (SymbolDecoder.startOffset != level) {
            SymbolDecoder.startOffset = level;

            for (TextToken token : SymbolDecoder.nodeStack) {
                transformToken(token, SymbolDecoder.startOffset, false);
            }
        }

    }

    public static boolean advanceCandidate() {
        int entry = dataBuffer.getShort(bufferMode + (SymbolDecoder.blockSize << 1)) & '\uffff';
        if (entry > 1 && entry != SymbolDecoder.kind) {
            boolean visited = false;

            int start;
            for(int slot = SymbolDecoder.visitedTop; slot < SymbolDecoder.wordCount; ++slot) {
                if (SymbolDecoder.symbolCounts[slot] == entry) {
                    visited = true;
                    break;
                }
            }

            if (visited) {
                return false;
            } else {
                SymbolDecoder.symbolCounts[--SymbolDecoder.visitedTop] = entry;
                int offset = tableBase + (entry << 2);
                int header = dataBuffer.getInt(offset);
                int end = dataBuffer.getInt(offset + 4);
                start = header + 1;
                // low nibble holds the key length, an extra byte when it is zero
                header = byteDataTable[header] & 15;
                if (header == 0) {
                    header = byteDataTable[start++] & 63;
                }

                start += header;
                if (start >= end) {
                    return false;
                } else {
                    SymbolDecoder.startDecode(start, end, bitCount, -1, -1, -1, 0, (byteDataTable[beginIndex + entry] & 128) != 0, SymbolDecoder.startOffset, false);
                    SymbolDecoder.blockSize = entry;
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
        return (byteDataTable[beginIndex + entry] & 127) == 127 && byteDataTable[offsetBase + entry] == 0;
    }

    public static boolean matchesPrefix(int entry, int prefixLength) {
        boolean matches = false;
        int pos = dataBuffer.getInt(tableBase + (entry << 2));
        int header = byteDataTable[pos] & 255;
        if ((header >>> 4) == prefixLength - 1) {
            header &= 15;
            if (header == 0) {
                header = byteDataTable[++pos] & 63;
            }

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
        state.total = 0;
        boolean searchUpper = (flags & 2) != 0;
        int lo;
        int hi;
        int mid;
        if ((flags & 1) != 0) {
            lo = state.index;
            hi = state.lower;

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
                        state.total = mid;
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
                if ((cmp & 1) != 0) {
                    state.lower = state.index = '\uf800';
                } else if (cmp == 4) {
                    state.total = mid;
                    if ((flags & 11) == 9) {
                        return true;
                    }
                }
            }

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
        return index != 0 ? charMap[charWeightTable[index]] : ch;
    }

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
            if (marker != 24) {
                --length;
            } else {
                length -= 2;
                length >>>= 1;
            }
        }

        return length;
    }

    private static int applyCandidates(int budget, int remaining) {
        int[] candidates = SymbolDecoder.pendingCodes;
        // Only the first min(pendingQueries, wordsPerBlock) slots are looked at.
        int limit = Math.min(SymbolDecoder.pendingQueries, SymbolDecoder.wordsPerBlock);

        for (int slot = 0; slot < limit; ++slot) {
            int candidate = candidates[slot];
            // low 19 bits hold the entry, the top byte its weight
            int entry = 524287 & candidate;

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
            short[] symbols = SymbolDecoder.treeState.buffer;
            int wanted = (length > 3 ? 0xe | 7 << length - 3 : 14) & -1 >>> 32 - length;
            if (SymbolDecoder.stopSymbol != 0) {
                int stopLength = entryLength(SymbolDecoder.stopSymbol);
                int stopBit = 1 << stopLength;
                if ((SymbolDecoder.filledLengths & stopBit) == 0) {
                    SymbolDecoder.depths[stopLength] = SymbolDecoder.stopSymbol;
                    SymbolDecoder.filledLengths |= stopBit;
                }
            }

            searchState.reset();
            short[] key = searchState.buffer;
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
                SymbolDecoder.filledLengths |= bit;
                int best = 0;
                if (walkState(searchState, 29, previous)) {
                    int entry = searchState.total;
                    int bestWidth = getGlyphWidth(entry);
                    if (getLeadingFlag(entry) <= maxFlag) {
                        best = entry;

                        while(entry < 63487) {
                            ++entry;
                            if ((compareWord(entry, key, searchState.rank, 0) & 1) != 0) {
                                break;
                            }

                            if (getLevel(entry, maxFlag) != prefixLength) {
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
                                        if (split == 1 && leftWidth == 255 || rest == 1 && rightWidth == 255) {
                                            score |= 512;
                                        }

                                        if (score > bestScore && (split >= 4 || leftWidth >= 248) && (rest >= 4 || rightWidth >= 248)) {
                                            bestRight = right;
                                            bestLeft = left;
                                            bestScore = score;
                                            bestSplit = split;
                                        }
                                    } while(++right <= 63487 && (compareWord(right, key, searchState.rank, 0) & 1) == 0 && getLevel(right, maxFlag) == rest);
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

                for(int charPos = 0, end = token.text.length(); charPos < end; ++charPos) {
                    char ch = token.text.charAt(charPos);
                    token.buffer.values[symbolPos] = charIndexMap[charToIndex[ch] & 255];
                    ++symbolPos;
                }

                token.text.append(' ');
                stemWord(bestRight, token.text, false);

                for(int charPos = symbolPos + 1, end = token.text.length(); charPos < end; ++charPos) {
                    char ch = token.text.charAt(charPos);
                    token.buffer.values[symbolPos] = charIndexMap[charToIndex[ch] & 255];
                    ++symbolPos;
                }

                token.buffer.size = symbolPos;
                token.start = 0;
                if (SymbolDecoder.startOffset == 1 && !anyFlagged(token.buffer.values, token.buffer.size) || SymbolDecoder.startOffset == 2) {
                    token.text.setCharAt(0, toUpperCase(token.text.charAt(0)));
                }

                token.mark = 1;
                token.length = 127;
                SymbolDecoder.currentNode = token;
                SymbolDecoder.nodeStack.add(token);
                budget -= SymbolDecoder.dictReader.codes[token.buffer.size];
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
            char plain = ' ';
            switch (toLowerCase(ch)) {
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
                if (toLowerCase(word.charAt(scan)) == plain) {
                    isFirst = false;
                    break;
                }
            }

            boolean isLast = true;

            for(scan = length - 1; scan != pos; --scan) {
                if (toLowerCase(word.charAt(scan)) == plain) {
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
        int runLength = getGlyphWidth(entry) == 255 && entryLength(entry) <= 5 ? 120 : 80;
        fillRun(entry, runLength);
    }
    
    private static void loadCharMap(final int offset) {
        charMap = new char[(CommandEncoder.charCount) + 1];
        for (short index = 0; index <= CommandEncoder.charCount; ++index) {
            final char char1 = CommandEncoder.dataBuffer.getChar((index << 1) + offset);
            CommandEncoder.charMap[index] = char1;
            CommandEncoder.charToIndex[char1] = (byte)(index & 0xFF);
            if (char1 < '\u0500') {
                CommandEncoder.charIndex[char1] = index;
            }
        }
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
        int n2 = CommandEncoder.byteDataTable[n] & 0xFF & 0xF;
        if (n2 == 0) {
            ++n;
            n2 = (CommandEncoder.byteDataTable[n] & 0x3F);
        }
        final int n3 = CommandEncoder.byteDataTable[n2 + n] & 0xFF;
        return n3 <= 31 && n3 >= 8;
    }
    
    public static boolean hasRunOfLength(final int runIndex, final int n) {
        boolean b = false;
        int n2 = CommandEncoder.dataBuffer.getInt(CommandEncoder.tableBase + (runIndex << 2));
        final int n3 = CommandEncoder.byteDataTable[n2] & 0xFF;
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
        return (n <= 63487) ? (n2 + 128) : n2;
    }
    
    private static int reduceByCosts(int n, int n2) {
        short n3 = 0;
        if (SymbolDecoder.treeState.rank > 0) {
            n3 = SymbolDecoder.codeBuffer[0];
        }
        final int n4 = TokenTable.lookupTokens(n, n3, CommandEncoder.codeScratch);
        final SearchState treeState = SymbolDecoder.treeState;
        for (int i = 0; i < n4; ++i) {
            n = CommandEncoder.codeScratch[i];
            if (n <= CommandEncoder.bufferLimit) {
                if (n < treeState.index || (n >= treeState.lower && n < treeState.upper)) {
                    continue;
                }
                if (n >= treeState.count) {
                    continue;
                }
                final int leadingFlag = getLeadingFlag(n);
                if (leadingFlag > SymbolDecoder.dictReader.levelLimit && leadingFlag != 192) {
                    continue;
                }
            }
            if (SymbolDecoder.epochMarks[n & 0x1FFF] == SymbolDecoder.epoch) {
                continue;
            }
            final int tryInsertCandidate = tryInsertCandidate(n, -1, (byte)7, false, SymbolDecoder.startOffset, (byte)0, (short)254);
            if (tryInsertCandidate >= 0) {
                n2 -= tryInsertCandidate;
            }
            else {
                TokenTable.setToken(SymbolDecoder.blockSize, n, n3);
            }
        }
        return n2;
    }
    
    private static int applyPairCost(final int n, int n2, final int n3) {
        final int rank = SymbolDecoder.treeState.rank;
        if (rank < 2) {
            return n2;
        }
        final short[] codes = SymbolDecoder.wordCodes;
        final int[] offsets = SymbolDecoder.wordOffsets;
        final byte[] kinds = SymbolDecoder.wordKinds;
        final short[] array = SymbolDecoder.treeState.buffer;
        final short[] buffer = CommandEncoder.pairKeySymbols.values;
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
                    exactIndex = (rank == 2) ? 0 : -1;
                }
                else {
                    n4 = 0;
                    exactIndex = -1;
                }
                int variants = CommandEncoder.intTableC[n6];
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
                                if (++write == writeEnd) {
                                    break fill;
                                }
                            }
                            if (kind >= n3) {
                                ++read;
                                continue;
                            }
                            int symbolVariants = CommandEncoder.intTableC[symbol];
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
            if ((Integer.MIN_VALUE & n18) != 0x0 && n19 == 0) {
                SymbolDecoder.exactPosition = WordDictionary.getPosition(n17, n18 & Short.MAX_VALUE);
            }
            final int matches = WordDictionary.copyOffsets(n17, n18, CommandEncoder.matchTable, CommandEncoder.matchTable.length);
            for (int l = 0; l < matches; ++l) {
                final int n21 = CommandEncoder.matchTable[l];
                final int score = (64 - WordDictionary.getWord(n21).length()) | n20;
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
        if (n2 == 126) {
            n3 = runOffset + 1;
            n4 = 1;
            n6 = 0;
            n2 = 0;
        }
        else if ((short1 & 0x80) != 0x0) {
            n6 = short1 >>> 8;
            n3 = runOffset + 2;
            n4 = 0;
        }
        else {
            n3 = runOffset + 1;
            n4 = 0;
            n6 = 0;
        }
        // Counts are clipped to the 120 slots of runEntries; clipping drops the char and 24-bit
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
            // runEntries.
            if (value <= 0) {
                value = -value;
            }
            CommandEncoder.runEntries[CommandEncoder.outIndex++] = value;
            --n2;
        }
        int n5 = 0;
        while (n6 > 0) {
            final char char2 = CommandEncoder.dataBuffer.getChar(n3);
            n3 += 2;
            n5 = ((char2 & 0x8000) != 0x0) ? 1 : 0;
            final int n8 = char2 & 0x7FFF;
            int value2 = SymbolDecoder.pendingSymbols[n8];
            if (value2 <= 0) {
                value2 = -value2;
            }
            CommandEncoder.runEntries[CommandEncoder.outIndex++] = value2;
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
                CommandEncoder.runEntries[CommandEncoder.outIndex++] = n9;
                --n6;
            }
        }
        if (n4 != 0) {
            int n12 = CommandEncoder.dataBuffer.getInt(n3) & 0xFFFFFF;
            n3 += 3;
            if (n12 <= 0) {
                n12 = -n12;
            }
            CommandEncoder.runEntries[CommandEncoder.outIndex++] = n12;
        }
    }
    
    public static boolean matchesMask(final int n, final int n2) {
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
                    if (n14 > 31) {
                        n12 = n14;
                    }
                    return (n12 << 8) | n13;
                }
            }
        }
    }
    
    private static void advanceGeneration() {
        if (++CommandEncoder.currentStamp != 0) {
            return;
        }
        Arrays.fill(CommandEncoder.bucketStamp, 0);
        ++CommandEncoder.currentStamp;
    }
    
    private static boolean fillRun(final int n, final int n2) {
        final int slot = CommandEncoder.tableBase + (n << 2);
        final int int1 = CommandEncoder.dataBuffer.getInt(slot);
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
        if ((CommandEncoder.byteDataTable[CommandEncoder.beginIndex + n] & 0x80) != 0x0) {
            n6 = 1;
        }
        else {
            n6 = 0;
        }
        int n7 = 0;
        while (i < int2) {
            final ByteBuffer dataBuffer = CommandEncoder.dataBuffer;
            final int int3 = dataBuffer.getInt(i);
            int n8 = int3 & 0xFFFF;
            i += 2;
            if (n8 > 63487) {
                ++i;
                n8 = (int3 & 0x7FF) | ((int3 & 0xFF0000) >> 5);
            }
            if (n6 != 0) {
                final short short1 = dataBuffer.getShort(i);
                int n11 = short1 & 0x7F;
                switch (n11) {
                    case 126: {
                        ++n7;
                        i += 4;
                        n6 = (n7 < CommandEncoder.bitCount) ? 1 : 0;
                        break;
                    }
                    case 127: {
                        ++i;
                        ++n7;
                        n6 = 0;
                        break;
                    }
                    default: {
                        ++n7;
                        ++n11;
                        i += (((short1 & 0x80) != 0x0) ? (short1 >>> 7 & 0x1FE) + 1 : 0) + n11;
                        n6 = (n7 < CommandEncoder.bitCount) ? 1 : 0;
                        break;
                    }
                }
            }
            CommandEncoder.runEntries[CommandEncoder.outIndex++] = n8;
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
        if (n > 1) {
            stemWord(n, CommandEncoder.outputBuffer, true);
            if (CommandEncoder.outputBuffer.length() != 0) {
                final char char2 = CommandEncoder.outputBuffer.charAt(0);
                if (toLowerCase(char2) != char2) {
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
        CommandEncoder.pairKeySymbols = new ShortList(64);
        CommandEncoder.codeScratch = new int[16];
        CommandEncoder.maxCacheSize = Math.max(120, 80);
        CommandEncoder.runEntries = new int[CommandEncoder.maxCacheSize];
        CommandEncoder.charIndex = new short[1280];
        CommandEncoder.charToIndex = new byte[65536];
        CommandEncoder.bucketStamp = new int[128];
        CommandEncoder.currentStamp = 0;
        CommandEncoder.matchTable = new int[5];
    }


   public static void transformToken(TextToken token, int mode, boolean insert) {
      if (token.buffer == null) {
         return;
      }
      StringBuilder text = token.text;
      decodeSymbols(token.buffer, text, true, insert);
      int length = token.buffer.size;
      switch (mode) {
         case 0:
            break;
         case 1:
            if (length > 1) {
               char c = token.text.charAt(1);
               if (c < 1280 && c != charMap[charIndexMap[charIndex[c]]]) {
                  break;
               }
            }
            if (!anyFlagged(token.buffer.values, length)) {
               text.setCharAt(0, charMap[commandBuffer[token.buffer.values[0]]]);
            }
            break;
         case 2:
            text.setCharAt(0, charMap[commandBuffer[token.buffer.values[0]]]);
            break;
         case 3:
            for (int i = 0; i < length; i++) {
               text.setCharAt(i, charMap[commandBuffer[token.buffer.values[i]]]);
            }
            break;
         case 4:
            for (int i = 0; i < length; i++) {
               text.setCharAt(i, charMap[charIndexMap[token.buffer.values[i]]]);
            }
            break;
         default:
            text.setLength(0);
            break;
      }
   }


   public static void loadDictionary(InputStream dataInputStream) {
      ByteBuffer byteBuffer;
      try {
         byteDataTable = new byte[dataInputStream.available()];
         new java.io.DataInputStream(dataInputStream).readFully(byteDataTable);
         byteBuffer = ByteBuffer.wrap(byteDataTable);
         byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
      } catch (IOException e) {
         e.printStackTrace();
         return;
      }
      readHeader(byteBuffer);
   }

   public static void transformText(StringBuilder sequence, int mode) {
      int length = sequence.length();
      switch (mode) {
         case 1:
            int code = 0;
            if (length > 1) {
               code = charToIndex[sequence.charAt(1)] & 0xff;
            }
            if (charIndexMap[code] != code) {
               break;
            }
            if (hasSpecialChars(sequence)) {
               break;
            }
            sequence.setCharAt(0, toUpperCase(sequence.charAt(0)));
            break;
         case 2:
            sequence.setCharAt(0, toUpperCase(sequence.charAt(0)));
            break;
         case 3:
            for (int i = 0; i < length; i++) {
               sequence.setCharAt(i, toUpperCase(sequence.charAt(i)));
            }
            break;
         case 4:
            for (int i = 0; i < length; i++) {
               sequence.setCharAt(i, toLowerCase(sequence.charAt(i)));
            }
            break;
      }
   }

   public static void readHeader(ByteBuffer inputBuffer) {
      CommandEncoder.dataBuffer = inputBuffer;

      bitCount = dataBuffer.getChar(18);
      baseIndex = dataBuffer.getChar(28);
      SymbolDecoder.pendingSymbols = new int[bitCount];
      SymbolDecoder.positions = new int[bitCount];

      charCount = (short) (byteDataTable[40] & 0xFF);
      minContractionKey = (short) (byteDataTable[41] & 0xFF);
      maxStemCode = byteDataTable[42] & 0xFF;
      int dataSize = byteDataTable[43] & 0xFF;
      {
         int bw = byteDataTable[26] & 0xFF;
         bitMaskHigh = 0xFFFFFFFF >>> (32 - bw);
         dataCount = ~bitMaskHigh;
      }
      intTableC = new int[charCount + 1];
      classFlags = new int[charCount + 1];
      CommandEncoder.bufferLimit = dataBuffer.getInt(44);
      currentMask = dataBuffer.getInt(164);
      altClassPairTable = dataBuffer.getInt(168);
      hashBits = dataBuffer.getInt(148);
      dictDepth = dataBuffer.getInt(152);
      indexB = dataBuffer.getInt(156);
      bound = dataBuffer.getInt(160);
      {
         int tableData = dataBuffer.getInt(136);
         tableBase = dataBuffer.getInt(68);
         // 1: build the charIndexMap and commandBuffer.
         charIndexMap = new short[charCount + 1];
         commandBuffer = new short[charCount + 1];
         for (int i = dataBuffer.getInt(72), j = 0; j <= charCount; j++, i++) {
            short value = (short) (byteDataTable[i] & 0xff);
            charIndexMap[j] = value;
            if (j != value) {
               commandBuffer[value] = (short) j;
            }
         }
         for (int i = 0; i <= charCount; i++) {
            short code = commandBuffer[i];
            if (code == 0) {
               commandBuffer[i] = (short) i;
            }
         }
         // 2: charWeightTable
         charWeightTable = new short[charCount + 1];
         for (int i = dataBuffer.getInt(76), j = 0; j <= charCount; j++, i++) {
            short value = (short) (byteDataTable[i] & 0xff);
            charWeightTable[j] = value;
         }
         int altOffset = dataBuffer.getInt(88);
         int altClassOffset = dataBuffer.getInt(92);

         int shortAltOffset = dataBuffer.getInt(172);
         int altMapOffset = dataBuffer.getInt(176);

         altTable = new byte[charCount + 1];
         altTableBits = new int[charCount + 1];
         shortAltCodes = new short[32];
         altClassBytes = new byte[charCount + 1];
         altClassBits = new int[charCount + 1];
         altMap = new short[32];
         for (int i = 1; i <= charCount; i++) {
            byte b = byteDataTable[altOffset + i];
            altTable[i] = b;
            altTableBits[i] = 1 << b;
            b = byteDataTable[altClassOffset + i];
            altClassBytes[i] = b;
            altClassBits[i] = 1 << b;
         }
         for (int i = 1; i < 32; i++) {
            short value = (short) (byteDataTable[shortAltOffset + i] & 0xff);
            shortAltCodes[i] = value;
            value = (short) (byteDataTable[altMapOffset + i] & 0xff);
            altMap[i] = value;
         }
         CommandEncoder.keyCount = dataBuffer.getInt(140);
         CommandEncoder.lengthLimit = dataBuffer.getInt(144);
         beginIndex = dataBuffer.getInt(96);
         loadCharMap(tableData);
         int data = dataBuffer.getInt(112);
         CommandEncoder.bufferMode = (data == 0) ? 0 : data;
         data = dataBuffer.getInt(116);
         CommandEncoder.charTrieOffset = (data == 0) ? 0 : data;
         data = dataBuffer.getInt(120);
         CommandEncoder.auxOffset = (data == 0) ? 0 : data;
         data = dataBuffer.getInt(100);
         if (data == 0) {
            bitMasks = new int[1];
            maxStemCode = 0;
         } else {
            bitMasks = new int[maxStemCode + 1];
            for (int i = 0, j = data; i <= maxStemCode; i++, j += 4) {
               data = dataBuffer.getInt(j);
               bitMasks[i] = data;
            }
            CommandEncoder.offsetBase = dataBuffer.getInt(104);
            dataOffsetB = dataBuffer.getInt(108);
            dataEnd = dataOffsetB + (dataSize << 3);
            MatchOptions.enableTable = true;
            dataOffsetC = dataBuffer.getInt(180);
         }
      }
      int flags = byteDataTable[31] & 0xff;
      int data = dataBuffer.getInt(128);
      if (data != 0) {
         extraTableOffset = data;
         if (extraTableOffset == 0) {
            data = 0;
         } else {
            if ((flags & 0x10) != 0) {
               data = CommandEncoder.bufferLimit;
            } else {
               data = 0xF7FF;
            }
            data++;
         }
         CommandEncoder.copyLimit = data;
         SymbolDecoder.wordCount = Math.min(Math.max(1, dataBuffer.getChar(36)), 8);
         SymbolDecoder.slots = dataBuffer.getChar(38);
         SymbolDecoder.symbolCounts = new int[SymbolDecoder.wordCount];
      }
      data = dataBuffer.getInt(132);
      if (data != 0) {
         indexCounter = data;
      }
      cursor = dataBuffer.getInt(80);
      data = dataBuffer.getInt(tableBase);
      int data2 = dataBuffer.getInt(tableBase + 4);
      int i = data;
      int stemLen = byteDataTable[i++] & 0xF;
      if (stemLen == 0) {
         stemLen = byteDataTable[i++] & 0x3F;
      }
      lastMask = dataBuffer.getInt(124);
      lastPos = i + stemLen;
      endOffset = data2;
      blankGlyph = searchMatch(",", false);
      firstWordCode = searchMatch("\u0432\u0441\u0435", true);
      count = searchMatch("\u0432\u0441\u0451", true);
      initKeyConstants();
      buildCharClasses();
      selectTables(false);
   }

   public static void decodeSymbols(ShortList src, StringBuilder dst, boolean clear, boolean insert) {
      if (clear) {
         dst.setLength(0);
      }
      int count = src.size;
      short[] values = src.values;
      for (int i = 0; i < count; i++) {
         short value = values[i];
         dst.append(charMap[value]);
      }
      if (insert) {
         for (int i = 0; i < count; i++) {
            values[i] = charIndexMap[values[i]];
         }
      }
   }

   private static boolean hasSpecialChars(CharSequence s) {
      boolean status = false;
      int length = s.length();
      for (int i = 0; i < length; i++) {
         char c = s.charAt(i);
         int code = charToIndex[c] & 0xff;
         int flag = charClassFlags[code] & 4;
         if (flag != 0) {
            status = true;
            break;
         }
      }
      return status;
   }

   static void replaceAll(short value1, short value2, short[] array, int start, int count) {
      for (int i = start; i < count; i++) {
         if (array[i] == value1) {
            array[i] = value2;
         }
      }
   }

   public static void selectTables(boolean switchTable) {
      if (switchTable) {
         SymbolDecoder.payload = altClassBytes;
         SymbolDecoder.wordTable = altClassBits;
         SymbolDecoder.codes = altMap;
         SymbolDecoder.charTableBase = dictDepth;
         SymbolDecoder.symbolLimit = bound;
         SymbolDecoder.outA = lengthLimit;
         SymbolDecoder.pairTable = altClassPairTable;
      } else {
         SymbolDecoder.payload = altTable;
         SymbolDecoder.wordTable = altTableBits;
         SymbolDecoder.codes = shortAltCodes;
         SymbolDecoder.charTableBase = hashBits;
         SymbolDecoder.symbolLimit = indexB;
         SymbolDecoder.outA = keyCount;
         SymbolDecoder.pairTable = currentMask;
      }
   }

   public static void resetTables(boolean switchTable, boolean clearAllKeys) {
      if (switchTable) {
         activeTable = altClassBits;
         Arrays.fill(intTableC, boundaryB, charCount + 1, 0);
         Arrays.fill(classFlags, boundaryB, charCount + 1, 0);
      } else {
         activeTable = altTableBits;
         Arrays.fill(intTableC, aGlyph, boundaryB, 0);
         Arrays.fill(classFlags, aGlyph, boundaryB, 0);
      }
      if (clearAllKeys) {
         Arrays.fill(intTableC, ligatureFlag, nineGlyph + 1, 0);
      }
   }

   public static boolean isLoaded() {
      return byteDataTable != null;
   }

   public static boolean hasEndMarker(int keyCode) {
      int stem = dataBuffer.getInt(tableBase + (keyCode << 2));
      int flags = byteDataTable[stem] & 0xFF;
      int keyFlag = flags >>> 4;
      int prefixLen = flags & 0xf;
      if (prefixLen == 0) {
         prefixLen = byteDataTable[++stem] & 0x3F;
      }
      int totalKeys = keyFlag + prefixLen;
      if ((byteDataTable[stem + prefixLen] & 0xff) == 24) {
         int threshold = totalKeys - ((totalKeys - 2) >>> 1) - 2;
         if (prefixLen > threshold) {
            byte b = byteDataTable[stem + prefixLen - threshold - 1];
            return (b & 0xff) == 0;
         }
      }
      return false;
   }

   public static boolean isBoundary(int wordIdx, int boundarySize) {
      boolean ok = indexCounter != 0;
      ok &= boundarySize > 1;
      ok &= wordIdx <= 0xF7FF;
      if (ok) {
         ok = (byteDataTable[indexCounter + (wordIdx >> 3)] & 1 << (wordIdx & 7)) != 0;
      }
      if (ok) {
         ok = (byteDataTable[indexCounter + (boundarySize >> 3)] & 1 << (boundarySize & 7)) == 0;
      }
      return ok;
   }

   public static boolean matchesAt(int keyCode, int keyFlag, int flags) {
      int stem = dataBuffer.getInt(tableBase + (keyCode << 2));
      // getLevel runs only when the nibble already matches.
      return (byteDataTable[stem] & 0xFF) >>> 4 == keyFlag && getLevel(keyCode, flags) == keyFlag;
   }


   public static boolean findStem(int stemIndex, int keyFlag1, int keyFlag2, CharSequence input, int encoding, int globalFlags) {
      int index;
      if (stemIndex > bufferLimit) {
         index = 0;
         keyFlag1 = 0;
         keyFlag2 = 0;
      } else {
         index = stemIndex;
      }
      int flagNew = -1;
      if (keyFlag2 < 0) {
         if ((cachedPos == index) && (cachedCode == keyFlag1)) {
            keyFlag2 = cachedResult;
         } else {
            if ((index != 0) && (keyFlag1 > 0) && (index > 1)) {
               flagNew = computeAltChar(index);
               keyFlag2 = findMatchingEntry(keyFlag1, index, flagNew);
               if (keyFlag2 == 0) {
                  int code = computeAltChar(keyFlag1);
                  keyFlag2 = findMatchingEntry(code, index, flagNew);
                  if (keyFlag2 != 0) {
                     keyFlag1 = code;
                  }
               }
               if (keyFlag2 < 0) {
                  keyFlag2 = -keyFlag2;
                  index = flagNew;
               }
            } else {
               keyFlag2 = 0;
            }
            cachedPos = index;
            cachedCode = keyFlag1;
            cachedResult = keyFlag2;
         }
      } else {
         cachedPos = index;
         cachedCode = keyFlag1;
         cachedResult = keyFlag2;
      }
      int stringOffset = dataBuffer.getInt(tableBase + (index << 2));
      int arrEndOffset = dataBuffer.getInt(tableBase + (index << 2) + 4);
      int i = stringOffset;
      int wordCode = byteDataTable[i++] & 0xF;
      if (wordCode == 0) {
         wordCode = byteDataTable[i++] & 0x3F;
      }
      int keysOffset = i + wordCode;
      if (keysOffset < arrEndOffset) {
         stringOffset = index == 0 ? baseIndex : bitCount;
         SymbolDecoder.startDecode(keysOffset, arrEndOffset, stringOffset, keyFlag1, index, stemIndex, keyFlag2, (byteDataTable[beginIndex + index] & 128) != 0, globalFlags, true);
      } else {
         if (flagNew < 0) {
            flagNew = computeAltChar(index);
         }
         if (flagNew != index) {
            i = dataBuffer.getInt(tableBase + (flagNew << 2));
            arrEndOffset = dataBuffer.getInt(tableBase + (flagNew << 2) + 4);
            wordCode = byteDataTable[i++] & 0xF;
            if (wordCode == 0) {
               wordCode = byteDataTable[i++] & 0x3F;
            }
            keysOffset = i + wordCode;
         }
         if (keysOffset < arrEndOffset) {
            stringOffset = flagNew == 0 ? baseIndex : bitCount;
            SymbolDecoder.startDecode(keysOffset, arrEndOffset, stringOffset, keyFlag1, flagNew, stemIndex, keyFlag2, (byteDataTable[beginIndex + flagNew] & 128) != 0, globalFlags, true);
         } else {
            // nothing found for this stem: fall back to the default entry
            SymbolDecoder.startDecode(lastPos, endOffset, baseIndex, 0, 0, stemIndex, 0, (byteDataTable[beginIndex] & 128) != 0, globalFlags, true);
            SymbolDecoder.matchStatus = 2;
         }
      }
      if (MatchOptions.enableCache && SymbolDecoder.bufStart != lastPos) {
         lookupMask(SymbolDecoder.chosen, SymbolDecoder.startValue);
      }
      if (SymbolDecoder.byteMode == 1 && MatchOptions.allowModeThree && (byteDataTable[beginIndex + SymbolDecoder.blockSize] & 0x7f) == 127
            && entryLength(SymbolDecoder.blockSize) <= 2) {
         SymbolDecoder.byteMode = 3;
      }
      return emitCommands(input, false);
   }

   public static boolean stemWord(int encoding, StringBuilder output, boolean clear) {
      // The count from decodeWord is stored before it is tested, and 0 leaves output untouched.
      // shortBuffer is reused on every call.
      if ((shortBuffer.size = decodeWord(encoding, shortBuffer.values)) != 0) {
         ShortList dst = shortBuffer;
         applyRule(dst);
         decodeSymbols(dst, output, clear, false);
         return true;
      }
      return false;
   }

   public static boolean hasCodeBefore(int flags, short test, int excludeCount) {
      int keyFlag1Flag = tableBase + (flags << 2);
      int stemOffset = dataBuffer.getInt(keyFlag1Flag);
      int pos = stemOffset;
      int h1 = byteDataTable[pos++] & 0xFF;
      int count = h1 >>> 4;
      int len = h1 & 0xf;
      if (len == 0) {
         len = byteDataTable[pos++] & 0x3F;
      }
      count += len;
      count -= excludeCount;
      // the first entry is compared by its low byte, the earlier entries by the full value
      int match = (byte) test;
      while (count > 0) {
         int end = pos + len;
         int maxCount = Math.min(len, count);
         for (int pp = end; pp > end - maxCount; ) if (byteDataTable[--pp] == match) {
            return true;
         }
         count -= len;
         if (count <= 0) {
            break;
         }
         match = test;

         keyFlag1Flag -= 4;

         stemOffset = dataBuffer.getInt(keyFlag1Flag);
         pos = stemOffset;
         h1 = byteDataTable[pos++] & 0xFF;
         len = h1 & 0xf;
         if (len == 0) {
            len = byteDataTable[pos++] & 0x3F;
         }
      }
      return false;
   }

   public static boolean walkState(SearchState state, int code, int encoding) {
      boolean success = false;
      if (state != null) {
         if ((state.index == 0) || (state.rank <= 2)) {
            state.total = 0;
            int kind = code & (0x10 | 3);
            if (state.rank == 0) {
               state.index = 0;
               state.lower = (kind == (16 | 2)) ? 0 : 0xf800;
               state.upper = 0;
               state.count = (kind == (16 | 1)) ? 0 : bufferLimit + 1;
               return true;
            }
            short arg1 = state.buffer[0];
            if (arg1 < aGlyph) {
               state.index = dataBuffer.getChar(hashBits);
               state.lower = (kind == (16 | 2)) ? state.index : dataBuffer.getChar(hashBits + 64);
               state.upper = dataBuffer.getInt(indexB);
               state.count = (kind == (16 | 1)) ? state.index : dataBuffer.getInt(indexB + 128);
               if (encoding < 2) {
                  encoding = 0;
               }
            } else {
               byte[] value;
               int hash;
               int threshold;
               int off1, off2sh;
               if (arg1 >= boundaryB) {
                  value = CommandEncoder.altClassBytes;
                  hash = dictDepth;
                  threshold = bound;
               } else {
                  value = altTable;
                  hash = hashBits;
                  threshold = indexB;
               }
               boolean alternative = false;
               if (state.rank > 1) {
                  short arg2 = state.buffer[1];
                  alternative = arg2 <= minContractionKey;
                  off1 = (value[arg2] + (value[arg1] << 5)) << 1;
                  off2sh = 2 + off1;
               } else {
                  off1 = value[arg1] << 6;
                  off2sh = 64 + off1;
               }
               state.index = dataBuffer.getChar(hash + off1);
               state.lower = (kind == (16 | 2)) ? state.index : (int) dataBuffer.getChar(hash + off2sh);
               state.upper = dataBuffer.getInt(threshold + (off1 << 1));
               state.count = (kind == (16 | 1)) ? state.upper : dataBuffer.getInt(threshold + (off2sh << 1));
               if ((state.rank <= 2) && (state.buffer[0] > minContractionKey) && !alternative) {
                  if (state.index < state.lower) {
                     if (entryLength(state.index) == state.rank) {
                        state.total = state.index;
                     } else {
                        if (state.upper < state.count) {
                           if (entryLength(state.upper) == state.rank) {
                              state.total = state.upper;
                           }
                        }
                     }
                     if (((code & 8) != 0) && (state.total == 0)) {
                        return success;
                     }
                     return true;
                  }
                  if (state.upper < state.count) {
                     if (entryLength(state.upper) == state.rank) {
                        state.total = state.upper;
                     }
                     if (((code & 8) == 0) || (state.total != 0)) {
                        success = true;
                     }
                     return success;
                  }
                  return success;
               }
            }
         }
         success = searchRange(state, code, encoding);
      }
      return success;
   }
}
