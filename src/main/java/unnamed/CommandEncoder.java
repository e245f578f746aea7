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
      if (SymbolDecoder.chainFlags[index & 8191] == SymbolDecoder.epoch) {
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
         chars.size = readWord(index, chars.values);
         int prefixLength = SymbolDecoder.treeState.length;
         // Rejects a word whose second char has payload 1 unless the typed prefix is longer than
         // one char and shares that second char.
         if (chars.size >= 2 && prefixLength > 0 && SymbolDecoder.payload[chars.values[1]] == 1
               && (SymbolDecoder.treeState.length == 1 || SymbolDecoder.treeState.chars[1] != chars.values[1])) {
            return 0;
         }

         int classBits;
         // A word matched by a rule is marked visited and replaced by the word walkState finds;
         // lastNode and lastResultNode let a repeated index skip the walk.
         if (applyRule(token.buffer)) {
            SymbolDecoder.chainFlags[index & 8191] = SymbolDecoder.epoch;
            if (SymbolDecoder.treeState.matchedWord == index) {
               SymbolDecoder.treeState.matchedWord = 0;
            }

            if (lastNode == index) {
               index = lastResultNode;
            } else {
               searchState.reset();
               searchState.length = token.buffer.size;

               for (int pos = 0; pos < token.buffer.size; ++pos) {
                  short ch = token.buffer.values[pos];
                  searchState.chars[pos] = charWeightTable[ch];
               }

               if (walkState(searchState, 27, 0)) {
                  lastNode = index;
                  index = searchState.matchedWord;
                  lastResultNode = index;
                  // A resolved word carries costBase -1 instead of the caller's cost.
                  costBase = -1;
               }
            }

            if (SymbolDecoder.chainFlags[index & 8191] == SymbolDecoder.epoch) {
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
            SymbolDecoder.chainFlags[index & 8191] = SymbolDecoder.epoch;
            // A word at most one char past the typed prefix goes to the front when the first
            // candidate has mark 0, bypassing the error and duplicate checks below.
            if (token.buffer.size <= SymbolDecoder.treeState.length + 1 && !candidates.isEmpty() && candidates.get(0).mark == 0) {
               token.start = index;
               token.type = mark;
               token.length = penalty;
               token.position = -1;
               int firstBits = combineClassBits(token.buffer.values, token.buffer.size);
               // Case mode 1 becomes 2 when the class bits have neither 4 nor 32 set, and 0
               // otherwise.
               transformToken(token, SymbolDecoder.caseMode == 1 ? ((firstBits & 36) == 0 ? 2 : 0) : SymbolDecoder.caseMode, true);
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
            transformToken(token, SymbolDecoder.caseMode == 1 ? ((classBits & 36) == 0 ? 2 : 0) : SymbolDecoder.caseMode, true);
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
               SymbolDecoder.chainFlags[index & 8191] = SymbolDecoder.epoch;
               blockPool.release(token);
               return 0;
            }

            classBits = combineClassBits(token.buffer.values, token.buffer.size);
            token.start = index;
            transformToken(token, SymbolDecoder.caseMode == 1 ? ((classBits & 36) == 0 ? 2 : 0) : SymbolDecoder.caseMode, true);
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
               int typedLength = SymbolDecoder.treeState.length;
               short[] typed = SymbolDecoder.codeBuffer;
               short[] values = chars.values;
               for (int pos = 0; pos < typedLength; ++pos) {
                  short ch = typed[pos];
                  if (values[pos] != ch && (ch == wildcardChar || ch == altWildcardChar)) {
                     SymbolDecoder.chainFlags[index & 8191] = SymbolDecoder.epoch;
                     blockPool.release(token);
                     return 0;
                  }
               }
               break;
            }
            case 2: {
               int typedLength = SymbolDecoder.treeState.length;
               short[] typed = SymbolDecoder.codeBuffer;
               short[] values = chars.values;
               for (int pos = 0; pos < typedLength; ++pos) {
                  short ch = typed[pos];
                  if (values[pos] != ch && ch != wildcardChar && ch != altWildcardChar) {
                     SymbolDecoder.chainFlags[index & 8191] = SymbolDecoder.epoch;
                     blockPool.release(token);
                     return 0;
                  }
               }
               break;
            }
            case 3: {
               int typedLength = SymbolDecoder.treeState.length;
               short[] typed = SymbolDecoder.codeBuffer;
               short[] values = chars.values;
               for (int pos = 0; pos < typedLength; ++pos) {
                  short ch = typed[pos];
                  if (values[pos] != ch) {
                     SymbolDecoder.chainFlags[index & 8191] = SymbolDecoder.epoch;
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
            SymbolDecoder.chainFlags[index & 8191] = SymbolDecoder.epoch;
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
      if (flag && SymbolDecoder.chainFlags[index & 8191] == SymbolDecoder.epoch) {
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
            chars.size = readWord(index, chars.values);
            if (SymbolDecoder.treeState.length == 1 && chars.size >= 2 && SymbolDecoder.payload[chars.values[1]] == 1) {
               return 0;
            }

            if (applyRule(token.buffer)) {
               SymbolDecoder.chainFlags[index & 8191] = SymbolDecoder.epoch;
               if (SymbolDecoder.treeState.matchedWord == index) {
                  SymbolDecoder.treeState.matchedWord = 0;
               }

               if (lastNode == index) {
                  index = lastResultNode;
               } else {
                  searchState.reset();
                  searchState.length = token.buffer.size;

                  for (int pos = 0; pos < token.buffer.size; ++pos) {
                     short ch = token.buffer.values[pos];
                     searchState.chars[pos] = charWeightTable[ch];
                  }

                  if (walkState(searchState, 27, 0)) {
                     lastNode = index;
                     index = searchState.matchedWord;
                     lastResultNode = index;
                     costBase = -1;
                  }
               }

               if (SymbolDecoder.chainFlags[index & 8191] == SymbolDecoder.epoch) {
                  blockPool.release(token);
                  return 0;
               }

               int nextDepth = flag2 + 1;
               if (nextDepth > SearchLimits.maxDepth) {
                  blockPool.release(token);
                  return 0;
               }

               flag2 = (byte) nextDepth;
               SymbolDecoder.chainFlags[index & 8191] = SymbolDecoder.epoch;
            } else if (flag2 != 0 && token.buffer.size >= 2 && charIndexMap[token.buffer.values[0]] != token.buffer.values[0] && charIndexMap[token.buffer.values[1]] != token.buffer.values[1]) {
               SymbolDecoder.chainFlags[index & 8191] = SymbolDecoder.epoch;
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
            if (word.length() == SymbolDecoder.treeState.length) {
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
            SymbolDecoder.chainFlags[index & 8191] = SymbolDecoder.epoch;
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
}
