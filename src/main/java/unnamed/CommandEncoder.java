package unnamed;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

public class CommandEncoder {
   private static int wordCountOffset;
   public static short commaChar;
   private static int tableBase;
   public static short colonChar;
   private static int rankOffset;
   public static short hyphenGlyph;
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
   public static int bufferLimit;
   public static ByteBuffer dataBuffer;
   static short vowelStart;
   private static char[] charMap;
   public static short[] charIndexMap;
   public static int count;
   static short vowelEnd;
   public static short[] caseMap;
   public static int totalWords;
   static short consonantStart;
   public static byte[] altClassBytes;
   public static int[] wordOffsets;
   public static short[] charWeightTable;
   public static int totalEntries;
   static short consonantEnd;
   public static byte[] byteDataTable;
   public static int[] pageOffsets;
   public static int maxEntries;
   static short toneStart;
   private static byte[] charClassFlags;
   private static short[] defaultData;
   static int indexCounter;
   static short toneEnd;
   private static short[] altMap;
   static int historyLength;
   static short markStart;
   private static byte[] altTable;
   private static int[] classMasks;
   static int dataOffset;
   static short markEnd;
   static int outputLimit;
   static short digitStart;
   static int inputScore;
   static short digitEnd;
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
   /**
    * Widths for classes 0 to 12; every higher class reads 63.
    */
   static final byte[] classWidths = {0, 1, 2, 3, 4, 5, 7, 8, 10, 12, 14, 16, 20, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63,
         63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63,
         63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63, 63};
   static final String emptyString = new String();
   private static int cachedKey = -1;
   private static int cachedValue = -1;
   private static int cacheState = 0;
   static SearchState searchState = new SearchState();
   static ShortList resultChars = new ShortList(64);
   /**
    * Evaluates to 120.
    */
   private static int historyCapacity = Math.max(120, 80);
   private static int[] history = new int[CommandEncoder.historyCapacity];
   private static int[] recentWords = new int[32];
   private static short[] pairBuffer = new short[1280];
   /**
    * One slot per char value, so any char indexes it.
    */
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
    /**
     * Sixteen slots are enough when every piece is nonempty: the prefix nibble is at most 15, each
     * earlier piece shortens what is still needed, and the word's own suffix takes one more slot.
     */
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
    /**
     * Buckets whose stamp differs from this one read as empty, so the arrays are never cleared
     * between calls.
     */
    private static int currentStamp = 0;
    static SearchState matchState = new SearchState();
    private static short[] charIndex = new short[1280];
    private static int[] activeTable;
    public static short[] commandBuffer;
    public static int cursor;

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
    public static int[] intTableC;



   public static char mapChar(char ch) {
      int index;
      // Index 0 means no mapping, so such chars come back unchanged.
      if ((index = charToIndex[ch] & 255) != 0) {
         ch = charMap[charIndexMap[index]];
      }

      return ch;
   }

   /**
    * The class of the low byte is shifted left 5 and ORed with the class of the remaining bits.
    * Both come from altClassBytes when the low byte is at least charCount, else from altTable.
    * Classes 3 and 5 give 3 << 5 | 5 = 101.
    */
   public static int lookupClass(int code) {
      int blockData;
      // Codes up to bufferLimit decode from local data; higher ones come from WordDictionary.
      if (code <= bufferLimit) {
         blockData = decodeCodeAt(code);
      } else {
         blockData = WordDictionary.getScore(code);
      }

      int klass;
      int category;
      if ((klass = blockData & 255) >= charCount) {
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

      // Offsets take 4 bytes per code, starting at tableBase.
      int idx = dataBuffer.getInt(tableBase + (code << 2));

      lastPos = byteDataTable[idx] & 255;
      nextIndex = (lastPos >>> 4);
      limit = lastPos & 15;

      if (limit == 0) {
         // a zero length in the header means the length sits in the following byte
         idx++;
         lastPos = byteDataTable[idx];
         // In the long form the top two bits act as a threshold: above total, the level is 0.
         if ((lastPos & 192) > total) {
            return 0;
         }
         limit = lastPos & 63;
      }

      // In the long form this is measured from the extension byte, since idx was advanced.
      int endIdx = idx + limit;
      lastPos = byteDataTable[endIdx] & 255;

      // Header 0x35 gives nibble 3 and length 5. A terminal byte of 24 yields (5 + 3 - 2) >> 1 =
      // 3, a terminal of 10 yields 7, and one above 31 yields 8.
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
    * length, or 0 when not added. Visited marks sit in chainFlags by the low 13 bits of the index,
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
         // Rejects a word whose second char has payload 1 unless the typed prefix is longer than
         // one char and shares that second char.
         if (chars.size >= 2 && prefixLength > 0 && SymbolDecoder.payload[chars.values[1]] == 1
               && (SymbolDecoder.treeState.rank == 1 || SymbolDecoder.treeState.buffer[1] != chars.values[1])) {
            return 0;
         }

         int classBits;
         // A word matched by a rule is marked visited and replaced by the word walkState finds;
         // lastNode and lastResultNode let a repeated index skip the walk.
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
                  // A resolved word carries costBase -1 instead of the caller's cost.
                  costBase = -1;
               }
            }

            if (SymbolDecoder.epochMarks[index & 8191] == SymbolDecoder.epoch) {
               blockPool.release(token);
               return 0;
            }

            // Each rule step deepens the chain; past SearchLimits.maxDepth the word is dropped.
            int nextFlag = flag + 1;
            if (nextFlag > SearchLimits.maxDepth) {
               blockPool.release(token);
               return 0;
            }

            flag = (byte) nextFlag;
            SymbolDecoder.epochMarks[index & 8191] = SymbolDecoder.epoch;
            // A word at most one char past the typed prefix goes to the front when the first
            // candidate has mark 0, bypassing the error and duplicate checks below.
            if (token.buffer.size <= SymbolDecoder.treeState.rank + 1 && !candidates.isEmpty() && candidates.get(0).mark == 0) {
               token.start = index;
               token.type = mark;
               token.length = penalty;
               token.position = -1;
               int firstBits = combineClassBits(token.buffer.values, token.buffer.size);
               // Case mode 1 becomes 2 when the class bits have neither 4 nor 32 set, and 0
               // otherwise.
               transformToken(token, SymbolDecoder.startOffset == 1 ? ((firstBits & 36) == 0 ? 2 : 0) : SymbolDecoder.startOffset, true);
               chars.size = token.text.length();
               int kept = 0;

               // chars and token.buffer are one list; hyphens are squeezed out after the
               // transform, so the returned code reflects only kept chars.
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
            // Below the top level, a word whose first two chars both remap through charIndexMap is
            // dropped and marked visited.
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
         // Words starting at or below minContractionKey always get type 0.
         if (chars.values[0] <= minContractionKey) {
            type = 0;
         } else {
            type = mark;
         }

         token.type = (byte) type;
         token.position = costBase;
         token.length = penalty;
         token.mark = flag;
         // At depth 0 with mark 3 or more, errors picks the prefix filter. Mode 1 rejects where a
         // typed wildcard meets a different char, 2 rejects any mismatch outside wildcards, and 3
         // needs the typed prefix exactly.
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

         // The token is kept when class flags are ignored, its first char lacks both low flag
         // bits, or bit 2 is missing from its class bits.
         if (SymbolDecoder.dictReader.ignoreClassFlags || (charClassFlags[token.buffer.values[0]] & 3) == 0 || (classBits & 2) == 0) {
            // Only marks below 6 are checked for duplicates; higher marks may list a spelling
            // twice.
            if (mark < 6) {
               // drop the token when an equal spelling is already listed
               for (TextToken other : candidates) {
                  ShortList otherChars = other.buffer;
                  short[] values = chars.values;
                  short[] otherValues = otherChars.values;
                  if (otherChars.size == chars.size) {
                     int pos = otherChars.size;
                     // Compares from the end; pos reaches 0 only when every char matches, so two
                     // empty spellings also count as equal.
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

   /**
    * Also accepts WordDictionary indices. Returns -1 when the dictionary has no word, 0 when
    * rejected, else dictReader.codes for the kept length.
    */
   public static int tryInsertCandidate(int index, int costBase, byte mark, boolean flag, int inc, byte flag2, short cost) {
      // flag asks to skip indices already visited in this epoch.
      if (flag && SymbolDecoder.epochMarks[index & 8191] == SymbolDecoder.epoch) {
         return 0;
      } else {
         if (flag2 > 1 && index <= bufferLimit) {
            int entryFlags = readEntryFlags(index, SymbolDecoder.dictReader.chosen);
            // For chains deeper than 1, flags with the sign bit set cap the depth at bits 2 to 7:
            // low byte 20 allows depth up to 5.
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

            // Records a dictionary word whose length equals the typed prefix.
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
         // Unlike tryAddCandidate, duplicates are dropped whatever the mark.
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

   /**
    * Looks up matchKey or altKey in the entry list of code. It returns 0 when code is 0, matchKey
    * is outside 2..bufferLimit, the list is empty or unflagged, end marker 127 comes first, or
    * count entries pass without a hit.
    */
   public static int findMatchingEntry(int code, int matchKey, int altKey) {
      int result = 0;
      if (code != 0 && matchKey > 1 && matchKey <= bufferLimit) {
         // Bit 7 of the rank byte marks codes that have an entry list; findBestEntry masks it off
         // to get the rank.
         if (code <= bufferLimit && (byteDataTable[rankOffset + code] & 128) != 0) {
            int idx = tableBase + (code << 2);
            int startPos = dataBuffer.getInt(idx);
            // A code's list ends where the next code's offset begins.
            int endPos = dataBuffer.getInt(idx + 4);
            if (startPos != endPos) {
               int pos = startPos + 1;
               // The header's low nibble is its length; 0 means the length sits in the low 6 bits
               // of the next byte.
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
                     // Keys above 63487 use a wider form: the low 11 bits plus bits 16 to 23 moved
                     // down to bits 11 to 18, and the entry starts one byte later. Raw bits
                     // 0x010000 become 0x800.
                     keyValue = raw & 2047 | (raw & 16711680) >> 5;
                     ++entryPos;
                  }

                  short entryType = dataBuffer.getShort(entryPos);
                  int kind = entryType & 127;
                  switch (kind) {
                  // Type 126 entries have a fixed length of four bytes after entryPos.
                  case 126:
                     if (keyValue == matchKey || keyValue == altKey) {
                        // A hit returns the entry position, negated when only altKey matched, so
                        // callers tell the two keys apart by sign.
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
                     // The entry length is kind + 1. When bit 7 of the type is set, twice the high
                     // byte plus one is added, so type 0x0385 moves 6 + 7 = 13 bytes past
                     // entryPos.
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
      // Without a mask, the first entry with the highest rank and a level from 1 to maxValue wins;
      // ties keep the earlier one.
      if (typeMask == -1) {
         bestPos = 0;

         while (startPos < endPos) {
            int rank = byteDataTable[rankOffset + startPos] & 127;
            int level;
            if (rank > bestRank && (level = getLevel(startPos, keyValue)) > 0 && level <= maxValue) {
               bestPos = startPos;
            } else {
               // Keeps bestRank when this entry doesn't qualify.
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
            int rank = byteDataTable[rankOffset + startPos] & 127;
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
            // Once a masked entry is found it overrides the plain best; one at position 0 is read
            // as none.
            bestPos = maskedPos != 0 ? maskedPos : bestPos;
         }
      }

      // 0 also means no entry qualified.
      return bestPos;
   }

    // Collects the best-scoring words of the active ranges and hands them on, lowering the budget by what each one uses.
    public static int collectCandidates(int budget, int categoryMask, int otherCategoryLimit, int minLength, int maxLength, int minLevel)
    {
        // Returns the budget left; zero or below means the quota is spent. With fewer than three
        // typed characters nothing is added and the budget comes back unchanged.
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
            // From level 8 a bucket keeps a quarter of the budget, at most 16 words; budget 40
            // gives 10.
            if (SymbolDecoder.dictReader.level < 8)
            {
                bucketLimit = budget;
            } else
            {
                bucketLimit = Math.min(budget >> 2, 16);
            }
            int[] rangeStarts = SymbolDecoder.symbolCodes;
            int[] rangeEnds = SymbolDecoder.symbolLens;
            byte[] rangeLevels = SymbolDecoder.tokenMap;
            byte[] rangePrefixLengths = SymbolDecoder.tokenFlags;
            int[] usedStamps = SymbolDecoder.epochMarks;
            int stamp = SymbolDecoder.epoch;
            // Runs before any bucket is filled; a bucket counts only while its stamp equals
            // currentStamp.
            advanceGeneration();
            // Outside input mode 1, words shorter than the typed text are never offered, whatever
            // minLength the caller passed.
            if (SymbolDecoder.startOffset != 1)
            {
                minLength = typedLength;
            }
            int secondScore;
            // A mask of -1 accepts every category, so this branch neither reads the category byte
            // nor applies a penalty.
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
                            int length = getLevel(word, lengthMode);
                            int score;
                            // usedStamps is indexed by the low 13 bits, so words 8192 apart share
                            // one slot; a word whose slot holds the current stamp is skipped.
                            if (length >= minLength && length <= lengthLimit && usedStamps[word & 0x1fff] != stamp)
                            {
                                int frequency = byteDataTable[beginIndex + word] & 0x7f;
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
                                if (bucketStamp[bucket] != currentStamp)
                                {
                                    bucketFill[bucket] = 1;
                                    bucketSlots[bucket << 4] = word;
                                    bucketStamp[bucket] = currentStamp;
                                } else
                                {
                                    byte count = bucketFill[bucket];
                                    // Once a bucket holds bucketLimit words, further words for it
                                    // are dropped.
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
                                    // -512 lowers the high byte by 2, the same cost as two extra
                                    // characters.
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
                // 16128 is 63 << 8, so this holds once level plus extra characters reaches 2.
                // Clearing needsExtra keeps addExtraCandidates to one call per collection.
                if (SymbolDecoder.needsExtra && bestScore < 16128)
                {
                    SymbolDecoder.needsExtra = false;
                    budget = buildCandidates(typedLength, lengthMode, budget);
                    if (budget <= 0)
                    {
                        return budget;
                    }
                }
                // Unpacks the score: 15706 gives level 64 - 61 = 3 and score 90, plus 128 in input
                // mode 1.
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
            // slot is always bucket * 16 (2032 = 127 * 16); both loops below step it down together
            // with bucket.
            int slot = 2032;
            while (bucket >= 64)
            {
                if (bucketStamp[bucket] == currentStamp)
                {
                    // bucket << 2 is the frequency rounded down to a multiple of 4 plus four times
                    // the level base: bucket 118 gives 88 + 384 = 472.
                    short bucketScore = (short) (bucket << 2);
                    int slotEnd = slot + bucketFill[bucket];
                    for (int index = slot; index < slotEnd; index++)
                    {
                        int word = bucketSlots[index];
                        // For bucket 118, 4 - 3 = 1, so the level passed is 1 plus the characters
                        // beyond the typed length.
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
            // Buckets 64 and up come only from ranges of level 2 or lower; the extra candidates
            // follow them once anything was added.
            if (added > 0 && SymbolDecoder.needsExtra)
            {
                SymbolDecoder.needsExtra = false;
                budget = buildCandidates(typedLength, lengthMode, budget);
                if (budget <= 0)
                {
                    return budget;
                }
            }
            // Continues from bucket 63 and slot 1008 left by the loop above.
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
                // Both start at 0, so only words with a positive score can be picked.
                int extraBest = 0;
                int extraBestScore = 0;
                int extraSecond = 0;
                int extraSecondScore = 0;
                if (categoryMask == -1)
                {
                    for (int range = SymbolDecoder.rangeFrom; range < SymbolDecoder.rangeTo; range++)
                    {
                        // The first word of each range, cut to its prefix length plus the
                        // lookahead, becomes the search key.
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
                                        // With mask -1, a long word is dropped only when its
                                        // category is nonzero and its mask has no bits set.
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
            // Last place the extra candidates can go, and only if this call added something.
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
        // Only the part before the first character up to 31 is kept, so the appended characters
        // follow the visible word.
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
        // An extra of 0 means only one character is appended.
        if (extra != 0)
        {
            wordBuffer.add(extra);
        }
        query.reset();
        query.rank = wordBuffer.size + 1;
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
            // Header byte: high nibble is the prefix length shared with the word before, low
            // nibble the suffix length.
            int entry = tableBase + (word << 2);
            int position = dataBuffer.getInt(entry);
            int next = position + 1;
            int header = byteDataTable[position] & 0xff;
            int prefix = header >>> 4;
            int suffix = header & 0xf;
            int suffixStart;
            // A zero nibble means the suffix length is in the low 6 bits of the next byte (up to
            // 63), and the suffix starts one byte later.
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
            // Walks back entry by entry until one with prefix 0; each earlier entry supplies only
            // the part of its suffix still needed.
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
            // With cart and maxLength 2 only ca is written; every piece is still gathered first.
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
            // Stops once limit characters are written; later pieces are skipped.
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
        // Unlike decodeWord there is no range check on word; it must be a valid word number.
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
        // With no keys to compare, only the word's total length and its last stored character
        // decide the result.
        if (end == start)
        {
            result = end == total ? 0 : (byteDataTable[suffixStart + suffix - 1] & 0xff) <= 31 ? 4 : 2;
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
                    // All keys matched; the word's next stored character then decides between 4
                    // and 2.
                    if (start == end)
                    {
                        return end == total ? 0 : (byteDataTable[pointer] & 0xff) <= 31 ? 4 : 2;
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
            // The base flags are always combined with whichever charset flags are chosen.
            flags = (short) ((flags != 0 ? cyrillicAccentPosition(text) : accentPosition(text)) | baseBits);
        }
        return flags;
    }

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
