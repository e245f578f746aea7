/*
 * Static helpers that classify characters and scan text for word and numeric-token bounds, case
 * conversion, space skipping and shortening for display. Character classes come from the tables
 * installed by setTables, which must be called before any method that reads them. Only chars below
 * 0x500 index the tables, and most classifiers treat chars at or above 0x500 as matching without a
 * lookup. Case mapping is delegated to CommandEncoder.
 */
package unnamed;

public class TextUtil {
   /**
    * Indexed by char code below 0x500; a value above limit marks a word character for the scanners
    * and isStrongChar.
    */
   public static short[] categories;
   public static short[] primaryKeys;
   public static short[] secondaryKeys;
   public static short[] tertiaryKeys;
   public static char[] symbols;
   public static short limit;

   // Walks back over word characters; a single - ' . or @ between word characters is kept.
   public static int findWordStart(CharSequence input, int pos) {
      char prev;
      char point;
      // pos is returned unchanged at the start of the text, or after a control char, a space or a
      // char at or above 0x3000.
      if (pos == 0) return pos;
      prev = input.charAt(pos - 1);
      if (prev <= 32 || prev >= 0x3000) return pos;
      // Code 769 also counts as a word character here and in the loop.
      if (prev < 0x500 && (categories[prev] > limit || prev == 769)) {
         while (pos > 0) {
            point = input.charAt(pos - 1);
            if (point < 0x500 && (categories[point] > limit || point == 769)) {
               pos--;
            } else {
               // A connector char is stepped over only when the char before it is also a word
               // character, so "a.b" scanned back from its end goes to 0, but "..b" stops at 2.
               if (pos <= 1 || (point != '\'' && point != '-' 
                     && point != '.' && point != '@')) break;
               char lead = input.charAt(pos - 2);
               if (lead >= 0x500 || categories[lead] <= limit) break;
               pos--;
            }
         }
      } else {
         // For a char that is not a word character, a run of that same char is one unit: in "x---"
         // with pos 4, if '-' is not a word char, the result is 1.
         prev = input.charAt(pos - 1);
         while (pos > 0 && input.charAt(pos - 1) == prev) {
            pos--;
         }
      }
      return pos;
   }

   /**
    * Forward counterpart of findWordStart, bounded by max; it returns pos unchanged when pos >=
    * max or the char at pos is a control char, a space or a char at or above 0x3000.
    */
   public static int findWordEnd(CharSequence input, int pos, int max) {
      char prev;
      char point;
      if (pos >= max) return pos;
      prev = input.charAt(pos);
      if (prev <= 32 || prev >= 0x3000) return pos;
      if (prev < 0x500 && (categories[prev] > limit || prev == 769)) {
         pos++;
         while (pos < max) {
            point = input.charAt(pos);
            if (point < 0x500 && (categories[point] > limit || point == 769)) {
               pos++;
            } else {
               char lead;
               // A connector is taken only when a word character follows it, so a trailing '.'
               // after a word is left out.
               if ((pos + 1) >= max || (point != '\'' && point != '-' 
                     && point != '.' && point != '@')) break;
               lead = input.charAt(pos + 1);
               if (lead >= 0x500 || categories[lead] <= limit) break;
               pos++;
            }
         }
      } else {
         pos++;
         while (pos < max && input.charAt(pos) == prev) {
            pos++;
         }
      }
      return pos;
   }

   /**
    * Returns input itself when it fits within maxLength and has no control chars; otherwise it
    * returns output. Control chars are replaced by marker, and a run of them becomes one marker:
    * "ab\n\ncd" with marker '|' gives "ab|cd".
    */
   public static CharSequence ellipsize(CharSequence input, 
         StringBuilder output, int maxLength, char marker) {
      CharSequence src = output;
      int length = input.length();
      // Clamped, so only the first maxLength chars, and never more than the text holds, are
      // scanned.
      maxLength = Math.min(maxLength, length);
      int trimmed = 0;
      for (int i = 0; i < maxLength; i++) {
         char point = input.charAt(i);
         if (point < 32) {
            if (trimmed == 0) {
               trimmed = 1;
               output.setLength(0);
               output.append(input, 0, i);
               output.append(marker);
            } else {
               int olen = output.length();
               if (olen == 0 || output.charAt(olen - 1) != marker) {
                  output.append(marker);
               }
            }
         } else if (trimmed != 0) {
            output.append(point);
         }
      }
      if (trimmed == 0) {
         if (length <= maxLength) {
            src = input;
         } else {
            // Long text without control chars gets its first maxLength - 1 chars plus an ellipsis
            // appended, so "abcdef" with maxLength 4 gives "abc…".
            output.append(input, 0, maxLength - 1);
            output.append('\u2026');
         }
      } else if (length > maxLength) {
         // With control chars, an ellipsis is appended only if chars past the scanned part were
         // dropped.
         output.append('\u2026');
      }
      return src;
   }

   public static void toLowerCase(StringBuilder text) {
      for (int i = 0, length = text.length(); i < length; i++) {
         text.setCharAt(i, CommandEncoder.toLowerCase(text.charAt(i)));
      }
   }

   /**
    * Stores the arrays as given, so later changes to them are seen by every helper.
    */
   public static void setTables(short[] cat, short[] key1, short[] key2, 
         short[] key3, char[] syms, short max) {
      categories = cat;
      primaryKeys = key1;
      secondaryKeys = key2;
      tertiaryKeys = key3;
      symbols = syms;
      limit = max;
   }

   public static boolean isStrongChar(char point) {
      // The bound check comes first, so chars at or above 0x500 never index categories.
      return point < 0x500 && categories[point] > limit;
   }

   public static boolean isAllStrong(CharSequence text) {
      int length = text.length();
      // True only for non-empty text whose first char passes isBreakChar and whose other chars all
      // pass isPlainChar.
      if (length < 1 || !isBreakChar(text.charAt(0))) return false;
      for (int i = 1; i < length; i++) {
         if (!isPlainChar(text.charAt(i))) return false;
      }
      return true;
   }

   public static boolean endsWithNumber(CharSequence input, int start, int pos) {
      boolean result;
      int count = 0;
      // Scans back from pos - 1 toward start and counts digits; the first non-digit decides.
      // "ab12" and "12" give true, but "2.10" gives false because '.' or ',' before the digits
      // rejects them, and any char before pos that is not a digit gives false.
      for (pos--; pos >= start; pos--) {
         char point = input.charAt(pos);
         switch (point) {
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
               count++;
               continue;
            case '.':
            case ',':
               result = false;
               break;
            default:
               result = (count > 0);
               break;
         }
         return result;
      }
      return count > 0;
   }

   public static boolean startsWithExact(CharSequence input, CharSequence prefix) {
      int length = input.length();
      int plength = prefix.length();
      if (length < plength) return false;
      for (int i = 0; i < plength; i++) {
         // Chars are mapped through charToIndex, masked to 0 to 255, and compared by primaryKeys,
         // so different chars with the same primary key match.
         int c1 = CommandEncoder.charToIndex[input.charAt(i)] & 0xFF;
         int c2 = CommandEncoder.charToIndex[prefix.charAt(i)] & 0xFF;
         if (primaryKeys[c1] != primaryKeys[c2]) return false;
      }
      return true;
   }

   public static int skipSpacesBack(CharSequence text, int start) {
      char point;
      // Moves back over spaces and U+00A0 only; it returns the index just after the last other
      // char before start, or 0.
      int i = start;
      for (; i > 0;) {
         point = text.charAt(i - 1);
         if (point != ' ' && point != '\u00A0') {
            break;
         }
         i--;
      }
      return i;
   }

   static int skipSpaces(CharSequence text, int start, int end) {
      char point;
      // Returns the first index in [start, end) that is not a space or U+00A0, or end if there is
      // none.
      int i = start;
      for (; i < end; i++) {
         point = text.charAt(i);
         if (point != ' ' && point != '\u00A0') return i;
      }
      return i;
   }

   public static void toUpperCase(StringBuilder text) {
      for (int i = 0, length = text.length(); i < length; i++) {
         text.setCharAt(i, CommandEncoder.toUpperCase(text.charAt(i)));
      }
   }

   public static boolean isUpperLetter(char ch) {
      // True for any char from 'A' up to below 0x500 whose category exceeds limit; case is not
      // checked.
      return ch >= 'A' && ch < 0x500 && categories[ch] > limit;
   }

   public static boolean isAllPlain(CharSequence text) {
      for (int i = 0, length = text.length(); i < length; i++) {
         char point = text.charAt(i);
         if (!isPlainChar(point)) return false;
      }
      return true;
   }

   public static boolean startsWith(CharSequence input, CharSequence pattern) {
      int ilength = input.length();
      int plength = pattern.length();
      if (plength > ilength) return false;
      for (int i = 0; i < plength; i++) {
         if (input.charAt(i) != pattern.charAt(i)) return false;
      }
      return true;
   }

   public static boolean endsWith(CharSequence input, CharSequence pattern) {
      int ilength = input.length();
      int plength = pattern.length();
      if (plength > ilength) return false;
      int offset = ilength - plength;
      for (int i = 0; i < plength; i++) {
         if (input.charAt(offset + i) != pattern.charAt(i)) return false;
      }
      return true;
   }

   // Returns the start of a numeric/arithmetic token ending at pos, or -1 if another character is met.
   static int findTokenStart(CharSequence input, int pos) {
      // A whitespace char returns the index just after it, and reaching the start returns 0. In "x
      // = 12+3" with pos 8, the scan passes '3', '+', '2' and '1', then meets the space at 3 and
      // returns 4.
      char c;
      while (pos != 0) {
         c = input.charAt(--pos);
         switch (c) {
            case ' ':
            case '\t':
            case '\r':
            case '\n':
            case 160:
               return pos + 1;
            case '(':
            case ')':
            case ',':
            case '.':
            case '=':
            case '+':
            case '-':
            case '/':
            case '\u00D7':
            case '*':
            case '^':
            case '\u2191':
            case '\u00F7':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '\u2013':
            case '\u2212':
               break;
            default:
               return -1;
         }
      }
      return 0;
   }

   static int findTokenEnd(CharSequence input, int pos, int max) {
      // Forward counterpart of findTokenStart: it returns the index of the first whitespace char,
      // max at the end of the range, or -1 for any other char.
      if (pos == max) return max;
      char co;
      while (pos < max) {
         co = input.charAt(pos);
         switch (co) {
            case ' ':
            case '\t':
            case '\r':
            case '\n':
            case 160:
               return pos;
            case '(':
            case ')':
            case ',':
            case '.':
            case '=':
            case '+':
            case '-':
            case '/':
            case '\u00D7':
            case '*':
            case '^':
            case '\u2191':
            case '\u00F7':
            case '0':
            case '1':
            case '2':
            case '3':
            case '4':
            case '5':
            case '6':
            case '7':
            case '8':
            case '9':
            case '\u2013':
            case '\u2212':
               pos++;
               break;
            default:
               return -1;
         }
      }
      return pos;
   }

   /**
    * Empty text is left unchanged. The first char goes through toUpperCase and the rest through
    * toLowerCase.
    */
   public static void toTitleCase(StringBuilder text) {
      // Empty text returns at once, so charAt(0) is never read on it.
      int length = text.length();
      if (length < 1) return;
      text.setCharAt(0, CommandEncoder.toUpperCase(text.charAt(0)));
      for (int i = 1; i < length; i++) {
         text.setCharAt(i, CommandEncoder.toLowerCase(text.charAt(i)));
      }
   }

   public static boolean isAsciiDigit(char ch) {
      return ch >= '0' && ch <= '9';
   }

   public static boolean isAllBreakable(CharSequence text) {
      for (int i = 0, length = text.length(); i < length; i++) {
         char point = text.charAt(i);
         if (!isBreakChar(point)) return false;
      }
      return true;
   }

   static boolean isBreakChar(char point) {
      // True for chars at or above 0x500, or when the char's category maps to itself in
      // secondaryKeys; secondaryKeys must therefore cover every category value.
      if (point >= 0x500 || categories[point] == secondaryKeys[categories[point]]) return true;
      return false;
   }

   public static boolean isPlainChar(char point) {
      // Same test as isBreakChar, but against primaryKeys.
      if (point >= 0x500 || categories[point] == primaryKeys[categories[point]]) return true;
      return false;
   }

   public static boolean isSentenceEnd(char point) {
      switch (point) {
         case '\n':
         case '\r':
         case '!':
         case '.':
         case '?':
            return true;
         default:
            return false;
      }
   }

   public static boolean isClosingPunct(char point) {
      switch (point) {
         case '.':
         case ',':
         case '!':
         case '?':
         case ')':
         case ']':
         case '}':
         case '\u00BB':
         case '\u201D':
            return true;
         default:
            // ':' and ';' count as closing only when KeyboardSettings.spacedPunctuation is set.
            return KeyboardSettings.spacedPunctuation && (point == ':' || point == ';');
      }
   }

   public static boolean changesWhenLowerCased(char point) {
      // True when CommandEncoder gives the char a different lower-case form.
      return CommandEncoder.toLowerCase(point) != point;
   }

   public static boolean changesWhenUpperCased(char point) {
      return CommandEncoder.toUpperCase(point) != point;
   }
}
