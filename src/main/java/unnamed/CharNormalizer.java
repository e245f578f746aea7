package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;

public class CharNormalizer {
   private static int blockCountA;
   private static int tableBase;
   private static int beginIndex;
   private static int blankGlyph;
   private static int firstWordCode;
   public static short ligatureFlag;
   private static int auxOffset;
   public static short nineGlyph;
   private static int extraTableOffset;
   private static int copyLimit;
   private static int indexCounter;
   private static int keyCount;
   private static int lengthLimit;
   private static int currentMask;
   private static int currentMask2;
   private static int lastMask;
   public static int bufferLimit;
   public static ByteBuffer dataBuffer;
   private static char[] charMap;
   public static short[] charIndexMap;
   public static int bitCount;
   public static short[] commandBuffer;
   public static int baseIndex;
   static short auxCode;
   public static byte[] altClassBytes;
   public static int[] intTableC;
   public static short[] charWeightTable;
   public static int dataCount;
   public static byte[] byteDataTable;
   public static int[] classFlags;
   public static int count;
   private static byte[] charClassFlags;
   private static short[] altMap;
   static int charTrieOffset;
   private static short[] shortAltCodes;
   static int bufferMode;
   private static byte[] altTable;
   private static int[] activeTable;
   static int hashBits;
   static int dictDepth;
   static int indexB;
   static int bound;
   private static int[] bitMasks;
   public static int lastPos;
   public static int endOffset;
   private static int[] flagTable1;
   private static int[] flagTable2;
   static short keyOUmlaut;
   static short keyCCedilla;
   static short keyNTilde;
   private static int maxStemCode;
   public static short charCount;
   private static int bitMaskHigh;
   public static short minContractionKey;
   private static int offsetBase;
   private static int dataOffsetB;
   private static int dataEnd;
   public static short aGlyph;
   private static int dataOffsetC;
   public static short boundaryB;
   static int[] history = new int[16];
   private static ShortList shortBuffer = new ShortList(64);
   private static ArrayList<TextToken> candidatePool = new ArrayList<>(48);
   static final String emptyString = new String();
   private static int cachedPos = -1, cachedCode = -1, cachedResult = 0;
   static SearchState matchState = new SearchState();
   static ShortList hashTable = new ShortList(64);
   private static short[] charIndex = new short[1280];
   public static byte[] charToIndex = new byte[65536];
   public static TokenPool blockPool = new TokenPool();


   public static void transformToken(TextToken token, int mode, boolean insert) {
      if (token.buffer == null) {
         return;
      }
      StringBuilder text = token.text;
      // Decoding clears text to one char per symbol. With insert it then maps the symbols through
      // charIndexMap in place, so the cases below see the mapped values.
      decodeSymbols(token.buffer, text, true, insert);
      int length = token.buffer.count;
      switch (mode) {
         case 0:
            break;
         case 1:
            if (length > 1) {
               char c = token.text.charAt(1);
               // Keeping c below 1280 keeps charIndex in bounds. Mode 1 leaves the text alone when
               // the second char is not a fixed point of the mapping.
               if (c < 1280 && c != charMap[charIndexMap[charIndex[c]]]) {
                  break;
               }
            }
            if (!anyFlagged(token.buffer.values, length)) {
               text.setCharAt(0, charMap[commandBuffer[token.buffer.values[0]]]);
            }
            break;
         case 2:
            // Mode 2 needs at least one symbol, since setCharAt(0) on empty text throws.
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
         // Unknown modes leave the text empty, whereas transformText leaves it unchanged.
         default:
            text.setLength(0);
            break;
      }
   }


   public static void loadDictionary(InputStream dataInputStream) {
      ByteBuffer byteBuffer;
      try {
         byteDataTable = new byte[dataInputStream.available()];
         dataInputStream.read(byteDataTable);
         byteBuffer = ByteBuffer.wrap(byteDataTable);
         // Header fields are little-endian.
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
               // charToIndex covers every char value, and the mask reads its byte unsigned. Text
               // of one char or less uses code 0.
               code = charToIndex[sequence.charAt(1)] & 0xff;
            }
            if (charIndexMap[code] != code) {
               break;
            }
            if (hasSpecialChars(sequence)) {
               break;
            }
            sequence.setCharAt(0, mapChar2(sequence.charAt(0)));
            break;
         case 2:
            sequence.setCharAt(0, mapChar2(sequence.charAt(0)));
            break;
         case 3:
            for (int i = 0; i < length; i++) {
               sequence.setCharAt(i, mapChar2(sequence.charAt(i)));
            }
            break;
         case 4:
            for (int i = 0; i < length; i++) {
               sequence.setCharAt(i, mapChar(sequence.charAt(i)));
            }
            break;
      }
   }

   public static void readHeader(ByteBuffer inputBuffer) {
      // The buffer must wrap byteDataTable, because fields are read both through it and straight
      // from the array.
      CharNormalizer.dataBuffer = inputBuffer;

      bitCount = dataBuffer.getChar(18);
      baseIndex = dataBuffer.getChar(28);
      PatternChain.pendingSymbols = new int[bitCount];
      PatternChain.positions = new int[bitCount];

      charCount = (short) (byteDataTable[40] & 0xFF);
      minContractionKey = (short) (byteDataTable[41] & 0xFF);
      maxStemCode = byteDataTable[42] & 0xFF;
      int dataSize = byteDataTable[43] & 0xFF;
      {
         int bw = byteDataTable[26] & 0xFF;
         // bw is a bit width: 16 gives bitMaskHigh 0xFFFF and dataCount 0xFFFF0000. A width of 0
         // shifts by 32, which Java reduces to 0, so the mask is all ones.
         bitMaskHigh = 0xFFFFFFFF >>> (32 - bw);
         dataCount = ~bitMaskHigh;
      }
      intTableC = new int[charCount + 1];
      classFlags = new int[charCount + 1];
      CharNormalizer.bufferLimit = dataBuffer.getInt(44);
      currentMask = dataBuffer.getInt(164);
      currentMask2 = dataBuffer.getInt(168);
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
         // charIndexMap takes each index to its byte from the table, and commandBuffer gets the
         // reverse pair for every index that moves. If two indexes map to one value, the later one
         // wins.
         for (int i = dataBuffer.getInt(72), j = 0; j <= charCount; j++, i++) {
            short value = (short) (byteDataTable[i] & 0xff);
            charIndexMap[j] = value;
            if (j != value) {
               commandBuffer[value] = (short) j;
            }
         }
         // Values that no index maps onto become identity entries.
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
         flagTable2 = new int[charCount + 1];
         shortAltCodes = new short[32];
         altClassBytes = new byte[charCount + 1];
         flagTable1 = new int[charCount + 1];
         altMap = new short[32];
         // Index 0 stays zero in all four tables, including its flag word. The shift uses only the
         // low five bits of b.
         for (int i = 1; i <= charCount; i++) {
            byte b = byteDataTable[altOffset + i];
            altTable[i] = b;
            flagTable2[i] = 1 << b;
            b = byteDataTable[altClassOffset + i];
            altClassBytes[i] = b;
            flagTable1[i] = 1 << b;
         }
         for (int i = 1; i < 32; i++) {
            short value = (short) (byteDataTable[shortAltOffset + i] & 0xff);
            shortAltCodes[i] = value;
            value = (short) (byteDataTable[altMapOffset + i] & 0xff);
            altMap[i] = value;
         }
         CharNormalizer.keyCount = dataBuffer.getInt(140);
         CharNormalizer.lengthLimit = dataBuffer.getInt(144);
         beginIndex = dataBuffer.getInt(96);
         loadCharMap(tableData);
         int data = dataBuffer.getInt(112);
         CharNormalizer.bufferMode = (data == 0) ? 0 : data;
         data = dataBuffer.getInt(116);
         CharNormalizer.charTrieOffset = (data == 0) ? 0 : data;
         data = dataBuffer.getInt(120);
         CharNormalizer.auxOffset = (data == 0) ? 0 : data;
         data = dataBuffer.getInt(100);
         // A zero offset means no stem masks: one zero mask, maxStemCode 0, and the offsets below
         // are left unread.
         if (data == 0) {
            bitMasks = new int[1];
            maxStemCode = 0;
         } else {
            bitMasks = new int[maxStemCode + 1];
            for (int i = 0, j = data; i <= maxStemCode; i++, j += 4) {
               data = dataBuffer.getInt(j);
               bitMasks[i] = data;
            }
            CharNormalizer.offsetBase = dataBuffer.getInt(104);
            dataOffsetB = dataBuffer.getInt(108);
            // Data items take eight bytes each, so dataSize 5 ends 40 bytes after dataOffsetB.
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
            // With flag 0x10 set, copyLimit becomes bufferLimit + 1; otherwise it is 0xF800.
            if ((flags & 0x10) != 0) {
               data = CharNormalizer.bufferLimit;
            } else {
               data = 0xF7FF;
            }
            data++;
         }
         CharNormalizer.copyLimit = data;
         // The word count is clamped to the range 1 to 8.
         PatternChain.wordCount = Math.min(Math.max(1, dataBuffer.getChar(36)), 8);
         PatternChain.slots = dataBuffer.getChar(38);
         PatternChain.symbolCounts = new int[PatternChain.wordCount];
      }
      data = dataBuffer.getInt(132);
      if (data != 0) {
         indexCounter = data;
      }
      blockCountA = dataBuffer.getInt(80);
      data = dataBuffer.getInt(tableBase);
      int data2 = dataBuffer.getInt(tableBase + 4);
      int i = data;
      // Entry 0 uses the same header form. lastPos and endOffset bound its key bytes, which
      // findStem uses as the fallback.
      int stemLen = byteDataTable[i++] & 0xF;
      if (stemLen == 0) {
         stemLen = byteDataTable[i++] & 0x3F;
      }
      lastMask = dataBuffer.getInt(124);
      lastPos = i + stemLen;
      endOffset = data2;
      // These lookups need all tables above loaded. Initialisation then ends on the primary table
      // set.
      blankGlyph = searchMatch(",", false);
      firstWordCode = searchMatch("\u0432\u0441\u0435", true);
      count = searchMatch("\u0432\u0441\u0451", true);
      initKeyConstants();
      initCharClasses();
      selectTables(false);
   }

   public static void decodeSymbols(ShortList src, StringBuilder dst, boolean clear, boolean insert) {
      if (clear) {
         dst.setLength(0);
      }
      int count = src.count;
      short[] values = src.values;
      for (int i = 0; i < count; i++) {
         short value = values[i];
         dst.append(charMap[value]);
      }
      // Mapping runs after appending, so dst holds the symbols as they were before being
      // rewritten.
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

   static void replaceShort(short value1, short value2, short[] array, int start, int count) {
      // count is an exclusive end index, not a length: start 2 and count 5 cover indexes 2 to 4.
      for (int i = start; i < count; i++) {
         if (array[i] == value1) {
            array[i] = value2;
         }
      }
   }

   public static void selectTables(boolean switchTable) {
      // The two branches install parallel table sets. Every field is overwritten, so nothing from
      // the other set survives.
      if (switchTable) {
         PatternChain.payload = altClassBytes;
         PatternChain.wordTable = flagTable1;
         PatternChain.codes = altMap;
         PatternChain.scanX = dictDepth;
         PatternChain.symbolLimit = bound;
         PatternChain.outA = lengthLimit;
         PatternChain.lastZ = currentMask2;
      } else {
         PatternChain.payload = altTable;
         PatternChain.wordTable = flagTable2;
         PatternChain.codes = shortAltCodes;
         PatternChain.scanX = hashBits;
         PatternChain.symbolLimit = indexB;
         PatternChain.outA = keyCount;
         PatternChain.lastZ = currentMask;
      }
   }

   public static void resetTables(boolean switchTable, boolean clearAllKeys) {
      // true clears indexes boundaryB through charCount, while false clears aGlyph up to but not
      // including boundaryB.
      if (switchTable) {
         activeTable = flagTable1;
         Arrays.fill(intTableC, boundaryB, charCount + 1, 0);
         Arrays.fill(classFlags, boundaryB, charCount + 1, 0);
      } else {
         activeTable = flagTable2;
         Arrays.fill(intTableC, aGlyph, boundaryB, 0);
         Arrays.fill(classFlags, aGlyph, boundaryB, 0);
      }
      if (clearAllKeys) {
         // Only intTableC is cleared for ligatureFlag through nineGlyph inclusive; classFlags
         // keeps those entries.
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
         // stem moves onto the length byte, so stem + prefixLen is the last text byte in both
         // header forms.
         prefixLen = byteDataTable[++stem] & 0x3F;
      }
      int totalKeys = keyFlag + prefixLen;
      if ((byteDataTable[stem + prefixLen] & 0xff) == 24) {
         // totalKeys 10 gives threshold 10 - 4 - 2 = 4. With prefixLen 6 the byte checked is then
         // stem + 1, the first text byte.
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
      // Bit wordIdx of the bitset at indexCounter must be set and bit boundarySize clear. wordIdx
      // 19 reads byte 2, bit 3. With indexCounter 0 the answer is always false.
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
      // readCodeLength runs only when the nibble already matches.
      return (byteDataTable[stem] & 0xFF) >>> 4 == keyFlag && readCodeLength(keyCode, flags) == keyFlag;
   }


   public static boolean findStem(int stemIndex, int keyFlag1, int keyFlag2, CharSequence input, int encoding, int globalFlags) {
      int index;
      // An index past bufferLimit falls back to entry 0 and discards both key flags.
      if (stemIndex > bufferLimit) {
         index = 0;
         keyFlag1 = 0;
         keyFlag2 = 0;
      } else {
         index = stemIndex;
      }
      int flagNew = -1;
      // A negative keyFlag2 asks for it to be computed. The single cached result is keyed by index
      // and keyFlag1 as adjusted below, and a caller-given keyFlag2 replaces the cache.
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
               // A negative match was found under flagNew, so the sign is dropped and the chain
               // starts at that entry.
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
      // Offsets take four bytes per entry, and entry i ends where entry i + 1 begins. So an entry
      // has key bytes only when its text stops short of the next offset.
      int stringOffset = dataBuffer.getInt(tableBase + (index << 2));
      int arrEndOffset = dataBuffer.getInt(tableBase + (index << 2) + 4);
      int i = stringOffset;
      // Entry header: the low nibble is the text length, and 0 means the length sits in the next
      // byte's low six bits.
      int wordCode = byteDataTable[i++] & 0xF;
      if (wordCode == 0) {
         wordCode = byteDataTable[i++] & 0x3F;
      }
      int keysOffset = i + wordCode;
      if (keysOffset < arrEndOffset) {
         stringOffset = index == 0 ? baseIndex : bitCount;
         PatternChain.beginNewChainInit(keysOffset, arrEndOffset, stringOffset, keyFlag1, index, stemIndex, keyFlag2, (byteDataTable[beginIndex + index] & 128) != 0, globalFlags, true);
      } else {
         // With no keys here, the alternate entry is tried before falling back to entry 0.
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
            PatternChain.beginNewChainInit(keysOffset, arrEndOffset, stringOffset, keyFlag1, flagNew, stemIndex, keyFlag2, (byteDataTable[beginIndex + flagNew] & 128) != 0, globalFlags, true);
         } else {
            // nothing found for this stem: fall back to the default entry
            PatternChain.beginNewChainInit(lastPos, endOffset, baseIndex, 0, 0, stemIndex, 0, (byteDataTable[beginIndex] & 128) != 0, globalFlags, true);
            PatternChain.matchStatus = 2;
         }
      }
      if (MatchOptions.enableCache && PatternChain.bufStart != lastPos) {
         lookupMask(PatternChain.chosen, PatternChain.startValue);
      }
      // A mode 1 chain is promoted to mode 3 only when the entry's flag byte has all low seven
      // bits set and the entry length is at most two.
      if (PatternChain.modeP == 1 && MatchOptions.allowModeThree && (byteDataTable[beginIndex + PatternChain.blockSize] & 0x7f) == 127
            && entryLength(PatternChain.blockSize) <= 2) {
         PatternChain.modeP = 3;
      }
      return emitCommands(input, false);
   }

   public static boolean stemWord(int encoding, StringBuilder output, boolean clear) {
      // The count from readWord is stored before it is tested, and 0 leaves output untouched.
      // shortBuffer is reused on every call.
      if ((shortBuffer.count = readWord(encoding, shortBuffer.values)) != 0) {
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
      // The budget is the first entry's high nibble plus its length, less excludeCount. For
      // example, nibble 2, length 3 and exclude 0 give 5: the 3 bytes here, then the last 2 text
      // bytes of the preceding entry.
      count += len;
      count -= excludeCount;
      // the first entry is compared by its low byte, the earlier entries by the full value
      int match = (byte) test;
      while (count > 0) {
         int end = pos + len;
         int maxCount = Math.min(len, count);
         // Bytes are compared from the end of the text backwards.
         for (int pp = end; pp > end - maxCount; ) if (byteDataTable[--pp] == match) {
            return true;
         }
         count -= len;
         if (count <= 0) {
            break;
         }
         match = test;

         // Steps back to the preceding entry's offset. Earlier entries add only their length to
         // the walk, not their nibble.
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
         // Ranges are recomputed only for a fresh state or a prefix of at most two symbols. Longer
         // prefixes go straight to searchRange with the ranges already held.
         if ((state.index == 0) || (state.rank <= 2)) {
            state.total = 0;
            int kind = code & (0x10 | 3);
            // An empty prefix spans the whole table and returns true without searching.
            if (state.rank == 0) {
               state.index = 0;
               state.lower = (kind == (16 | 2)) ? 0 : 0xf800;
               state.upper = 0;
               state.count = (kind == (16 | 1)) ? 0 : bufferLimit + 1;
               return true;
            }
            short arg1 = state.buffer[0];
            // Symbols below aGlyph share the fixed first row of both tables instead of a
            // per-symbol cell.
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
                  value = CharNormalizer.altClassBytes;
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
                  // For two symbols the cell is row value[arg1], column value[arg2] of a 32-column
                  // grid of two-byte chars. With values 3 and 5, off1 = (5 + 96) * 2 = 202 and
                  // off2sh = 204, and the int table is read at twice those, 404 and 408.
                  off1 = (value[arg2] + (value[arg1] << 5)) << 1;
                  off2sh = 2 + off1;
               } else {
                  // For one symbol the whole row is used. Value 3 gives off1 = 192 and off2sh =
                  // 256, exactly one 64-byte row later.
                  off1 = value[arg1] << 6;
                  off2sh = 64 + off1;
               }
               // [index, lower) and [upper, count) are the two candidate ranges. Kind 0x12 makes
               // the first one empty and kind 0x11 the second.
               state.index = dataBuffer.getChar(hash + off1);
               state.lower = (kind == (16 | 2)) ? state.index : (int) dataBuffer.getChar(hash + off2sh);
               state.upper = dataBuffer.getInt(threshold + (off1 << 1));
               state.count = (kind == (16 | 1)) ? state.upper : dataBuffer.getInt(threshold + (off2sh << 1));
               // Short prefixes whose symbols both lie above minContractionKey are settled here.
               // total takes the start of the first range, or else the start of the second, but
               // only if that entry's length equals the rank. With bit 8 of code set, finding
               // neither returns false.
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
