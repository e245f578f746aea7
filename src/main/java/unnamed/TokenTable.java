/*
 * Stores short lists of tokens for int tags in one 134196-byte little-endian table, with tag 1
 * further narrowed by a previous word. Each tag other than 0 maps to one of four regions. Tag 1
 * uses 3-byte slots chosen through TextUtil.tertiaryKeys plus one shared slot. Tags up to 0xF7FF
 * use 4-byte or 3-byte slots, depending on CommandEncoder.isTerminal, and higher tags get one
 * 4-byte entry each. setToken and removeToken edit the slots and set dirty, lookupTokens reads
 * them back, and load and save move the table between a cache file and a SharedPreferences string.
 * The slot methods all read the static buffer, which is null until allocate or load runs.
 */
package unnamed;

import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class TokenTable {

    // Layout of the 134196 byte table:
    //   0x00000..0x04000  256 slots of 16 four-byte entries
    //   0x04000..0x1C000  4096 slots of 8 three-byte entries
    //   0x1C000..0x20000  4096 single four-byte entries
    //   0x20000..0x20C30  65 slots of 16 three-byte entries
    private static ByteBuffer buffer;
    /**
     * Set whenever the table changes (edits, fixOverflow, clearBuffer), and cleared after a load,
     * a successful save, a fresh allocate or release.
     */
    private static boolean dirty;

    /**
     * Fills result with the tokens stored for tag and returns how many; result needs room for up
     * to 16. Tag 0 returns 0. Tag 1 reads the slot picked by previousWord, or the shared slot at
     * 0x20C00 when previousWord is 0. For other tags the low bits pick a slot and the high bits
     * form a key an entry must carry, so tags sharing a slot stay apart. Example: terminal tag
     * 0x1234 uses slot (0x1234^0x5BE)&0xFF = 0x8A, and its high byte 0x12 is the key in bits
     * 19-26.
     */
    public static int lookupTokens(int tag, short previousWord, int[] result) {
        switch (tag) {
            case 0:
                return 0;
            case 1:
                return previousWord != 0 ? collectEntries(0x20000 + 48 * (TextUtil.tertiaryKeys[previousWord] >> 1 & 63), result) : collectEntries(0x20C00, result);
            default:
                if (tag <= 0xF7FF)
                    return CommandEncoder.isTerminal(tag) ? collectMatches(((tag ^ 0x5BE) & 0xFF) * 64, tag << 11 & 0x7F80000, result) : collectShortMatches(0x4000 + ((tag ^ 0x158) & 0xFFF) * 24, tag << 7 & 15 << 19, result);
                // Tags above 0xF7FF get one 4-byte entry at 0x1C000, indexed by their low 12 bits.
                // A stored entry counts only if its bits 19-25 equal tag bits 12-18; otherwise
                // another tag owns the place.
                int entry = buffer.getInt(0x1C000 + ((tag ^ 0xFB5) & 0xFFF) * 4);
                if ((entry & 127 << 19) == (tag << 7 & 127 << 19)) {
                    result[0] = (entry ^ 0x4BFF) & 0x7FFFF;
                    return 1;
                }
                return 0;
        }
    }


    /**
     * Scans up to 16 four-byte entries from offset and stops at the first whose low 27 bits are
     * zero. It returns the entries whose bits 19-26 equal key, XORed with 0x7CBFF again to undo
     * insertSlot and give back the 19-bit token.
     */
    private static int collectMatches(int offset, int key, int[] result) {
        int count = 0;
        int end = offset + 64;
        for (; offset < end; offset += 4) {
            int entry = buffer.getInt(offset) & 0x7FFFFFF;
            if (entry == 0) {
                break;
            }
            if ((entry & 0x7F80000) == key) {
                result[count++] = 0x7FFFF & (entry ^ 0x7CBFF);
            }
        }
        return count;
    }


    /**
     * Returns every token in a tag-1 slot, up to 16, with no key check. Each getInt reads four
     * bytes, but only the low 19 bits of the 3-byte entry count, and a zero there ends the list.
     */
    private static int collectEntries(int offset, int[] result) {
        int count = 0;
        int remaining = 48;
        int value;
        int entry;
        for (; remaining > 0; remaining -= 3) {
            value = buffer.getInt(offset);
            entry = value & 0x7FFFF;
            if (entry == 0) {
                break;
            }
            offset += 3;

            result[count++] = entry ^ 0x7CBFF;
        }
        return count;
    }

    /**
     * Works like collectMatches over 8 three-byte entries: a zero in the low 23 bits ends the
     * slot, and bits 19-22 must equal key.
     */
    private static int collectShortMatches(int offset, int key, int[] result) {
        int count = 0;
        int value;
        for (int remaining = 24; remaining > 0; remaining -= 3) {
            value = buffer.getInt(offset);
            if ((value & 8388607) == 0) {
                break;
            }
            offset += 3;

            if ((value & 0x780000) == key) {
                result[count++] = 0x7FFFF & (value ^ 0x7CBFF);
            }
        }
        return count;
    }


    /**
     * Adds a value (token already carrying its key in bits 19-26) to a 16-entry slot so that
     * often-set entries drift forward. A value already present moves toward the front, or stays
     * put at place 0. A new value takes the first empty place, provided that place is among 0-12.
     */
    private static void insertSlot(int start, int token) {
        int value = token ^ 0x7CBFF;
        int end = start + 64;
        int position = start;
        while (position < end) {
            int entry = buffer.getInt(position) & 0x7FFFFFF;
            if (entry == value) {
                int offset = position - start;
                if (offset == 0) {
                    return;
                }
                // Places 1-3 swap with their predecessor in one 8-byte read and write: the low
                // half receives value and the high half the earlier entry.
                if (offset <= 12) {
                    // swap with the preceding entry
                    position -= 4;
                    long pair = buffer.getLong(position);
                    buffer.putLong(position, value | pair << 32);
                    return;
                }
                // Farther entries jump to half their offset, rounded down to a multiple of 4. For
                // example, place 10 (offset 40) goes to place 5 (offset 20), and places 5-9 shift
                // back by one. Each shifted entry keeps the top 5 bits of the word it lands on.
                int middle = (offset >> 1 & ~3) + start;
                int source = position - 4;
                while (position > middle) {
                    int target = buffer.getInt(position);
                    int moved = buffer.getInt(source);
                    buffer.putInt(position, target & 0xF8000000 | moved & 0x7FFFFFF);
                    position = source;
                    source -= 4;
                }
                buffer.putInt(middle, value);
                return;
            }
            if (entry != 0) {
                position += 4;
                continue;
            }
            // An empty place beyond place 12 is not filled directly; the code below puts the value
            // at place 12 instead.
            if (position <= start + 48) {
                buffer.putInt(position, value);
                return;
            }
            break;
        }
        // no free place in front: put the value at place 12 and push the later entries back, dropping the last
        int front = start + 48;
        int next = front + 4;
        long pair = buffer.getLong(next);
        buffer.putLong(next + 4, pair);
        long displaced = buffer.getInt(front);
        buffer.putLong(front, value | displaced << 32);
    }


    /**
     * Same scheme as insertSlot for tag-1 slots of 16 three-byte entries. Each 4-byte write keeps
     * its top byte, because that byte belongs to the next entry. New values take the first empty
     * place among 0-11, and an existing value at places 1-3 swaps with its predecessor. A farther
     * one moves to about half its place: offset 30 (place 10) becomes 30/6*3 = 15, which is place
     * 5.
     */
    private static void insertWideSlot(int start, int token) {
        int value = token ^ 0x7cbff;
        int end = start + 48;
        int position = start;
        while (position < end) {
            int word = buffer.getInt(position);
            int entry = word & 0x7FFFFF;
            if (entry == value) {
                int offset = position - start;
                if (offset == 0) {
                    return;
                }
                if (offset <= 9) {
                    // swap with the preceding entry
                    int previous = position - 3;
                    long pair = buffer.getLong(previous);
                    buffer.putLong(previous, value | ((pair & 0xFFFFFFL) << 24 | pair & 0xFFFF000000000000L));
                    return;
                }
                int middle = offset / 6 * 3 + start;
                int source = position - 3;
                while (position > middle) {
                    int target = buffer.getInt(position);
                    int moved = buffer.getInt(source);
                    buffer.putInt(position, target & 0xFF000000 | moved & 0xFFFFFF);
                    position = source;
                    source -= 3;
                }
                buffer.putInt(middle, buffer.getInt(middle) & 0xFF000000 | value);
                return;
            }
            if (entry != 0) {
                position += 3;
                continue;
            }
            if (position <= start + 33) {
                buffer.putInt(position, word & 0xFF000000 | value);
                return;
            }
            break;
        }
        // no free place in front: shift the tail of the slot back, dropping the last entry
        int front = start + 32;
        int back = front + 8;
        long low = buffer.getLong(front);
        long high = buffer.getLong(back);
        long lowByte = 0xFFL & low;
        buffer.putLong(back, high << 24 | low >>> 40);
        buffer.putLong(front, value << 8 | (low ^ lowByte) << 24 | lowByte);
    }

    /**
     * Same scheme for 8-entry short slots: new values take the first empty place among 0-5, and an
     * existing value at places 1-3 swaps forward.
     */
    private static void insertShortSlot(int start, int token) {
        int value = token ^ 0x7cbff;
        int end = start + 24;
        int position = start;
        while (position < end) {
            int word = buffer.getInt(position);
            int entry = word & 0x7FFFFF;
            if (entry == value) {
                int offset = position - start;
                if (offset == 0) {
                    return;
                }
                if (offset <= 9) {
                    // swap with the preceding entry
                    int previous = position - 3;
                    long pair = buffer.getLong(previous);
                    buffer.putLong(previous, value | ((pair & 0xFFFFFFL) << 24 | pair & 0xFFFF000000000000L));
                    return;
                }
                int middle = offset / 6 * 3 + start;
                int source = position - 3;
                while (position > middle) {
                    int target = buffer.getInt(position);
                    int moved = buffer.getInt(source);
                    buffer.putInt(position, target & 0xFF000000 | moved & 0xFFFFFF);
                    position = source;
                    source -= 3;
                }
                buffer.putInt(middle, buffer.getInt(middle) & 0xFF000000 | value);
                return;
            }
            if (entry != 0) {
                position += 3;
                continue;
            }
            if (position <= start + 15) {
                buffer.putInt(position, word & 0xFF000000 | value);
                return;
            }
            break;
        }
        // no free place in front: shift the tail of the slot back, dropping the last entry
        int front = start + 15;
        long pair = buffer.getLong(front);
        buffer.putLong(front, value | pair << 24);
        buffer.put(front + 8, (byte) (pair >>> 40 & 0xFFL));
    }


    /**
     * Records token for tag. Tag 0, tokens 0 and 1, and prevWord values from 1 to TextUtil.limit
     * are ignored. Tag 1 stores the token in the previous-word slot when prevWord is not 0, and
     * always in the shared slot 0x20C00 (48 bytes times 64 slots past 0x20000). Lookups with and
     * without a previous word therefore both find it.
     */
    public static void setToken(int tag, int token, short prevWord) {
        if (tag == 0 || token <= 1)
            return;
        if (prevWord > 0 && (prevWord <= TextUtil.limit))
            return;
        dirty = true;
        if (tag == 1) {
            if (prevWord != 0)
                insertWideSlot(0x20000 + 16 * 3 * (TextUtil.tertiaryKeys[prevWord] >> 1 & 63), token);
            insertWideSlot(0x20000 + 16 * 3 * (1 << 3) * 8, token);
        } else if (tag <= 0xf7ff) {
            if (CommandEncoder.isTerminal(tag))
                insertSlot(((tag ^ 0x05be) & 0x00ff) * 64, tag << 11 & 0x7f80000 | token);
            else
                insertShortSlot(0x4000 + ((tag ^ 0x158) & 4095) * 24, tag << 7 & 0x780000 | token);
        } else {
            // A high tag holds a single token: a new one overwrites whatever the place held,
            // including an entry of another tag with the same low 12 bits.
            buffer.putInt(0x1C000 + ((tag ^ 0xFB5) & 0xFFF) * 4, tag << 7 & 0x7f << 19 | token ^ 0x4BFF);
        }
    }

    /**
     * Removes token from the slot that tag maps to and returns whether anything changed, marking
     * the table dirty if so. In the slot regions matching looks only at the 19 token bits, so the
     * token goes from a shared slot under every key that holds it. Tag 1 clears both the
     * previous-word slot and the shared slot. Putting the call before || keeps the second removal
     * from being skipped.
     */
    public static boolean removeToken(int tag, short prevWord, int token) {
        boolean modified = false;
        switch (tag) {
            case 0:
                return false;
            case 1:
                modified = removeWideSlot(0x20000 + (16 * 3) * (TextUtil.tertiaryKeys[prevWord] >> 1 & 63), token);
                modified = removeWideSlot(0x20C00, token) || modified;
                dirty |= modified;
                return modified;
            default:
                if (tag <= 0xf7ff) {
                    if (CommandEncoder.isTerminal(tag)) {
                        modified = removeSlot(((tag ^ 0x05be) & 0x00ff) * 64, token);
                        dirty |= modified;
                        return modified;
                    }
                    modified = removeShortSlot(0x4000 + ((tag ^ 0x158) & 4095) * 24, token);
                    dirty |= modified;
                    return modified;
                }
                int position = 0x1C000 + ((tag ^ 0xFB5) & 0xFFF) * 4;
                // A high-tag entry is cleared only if it equals exactly what setToken would write
                // for this tag and token.
                if (buffer.getInt(position) == ((tag << 7 & 0x7f << 19) | token ^ 0x4BFF)) {
                    buffer.putInt(position, 0);
                    modified = true;
                    dirty = true;
                }
                return modified;
        }
    }

    /**
     * Compacts the slot in place: entries with a different token are copied down over removed
     * ones, and a zero after the last kept entry ends the list. Example: [A, B, A, C] without A
     * reads as [B, C]. If nothing matched, the read and write positions stay equal and false is
     * returned.
     */
    private static boolean removeSlot(int readPosition, int token) {
        int value = token ^ 0x7CBFF;
        int writePosition = readPosition;
        int remaining = 64;
        int entry;
        for (; remaining > 0; remaining -= 4) {
            entry = buffer.getInt(readPosition);
            if ((entry & 0x7FFFFFF) == 0)
                break;
            if ((entry & 0x7FFFF) != value) {
                buffer.putInt(writePosition, entry);
                writePosition += 4;
            }
            readPosition += 4;
        }
        if (writePosition == readPosition) {
            return false;
        } else {
            buffer.putInt(writePosition, 0);
            return true;
        }
    }

    /**
     * Same compaction over 16 three-byte entries. The closing write zeroes only the three bytes of
     * the new end entry and keeps the byte after it.
     */
    private static boolean removeWideSlot(int readPosition, int token) {
        int value = token ^ 0x7CBFF;
        int writePosition = readPosition;
        int remaining = 48;
        int entry;
        for (; remaining > 0; remaining -= 3) {
            entry = buffer.getInt(readPosition);
            if ((entry & 0x7FFFF) == 0)
                break;
            if ((entry & 0x7FFFF) != value) {
                buffer.putInt(writePosition, entry);
                writePosition += 3;
            }
            readPosition += 3;
        }
        if (writePosition == readPosition) {
            return false;
        } else {
            buffer.putInt(writePosition, buffer.getInt(writePosition) & 0xFF000000);
            return true;
        }
    }

    /**
     * Same compaction over 8 three-byte entries; a zero in the low 23 bits ends the scan.
     */
    private static boolean removeShortSlot(int readPosition, int token) {
        int value = token ^ 0x7CBFF;
        int writePosition = readPosition;
        int remaining = 24;
        int entry;
        for (; remaining > 0; remaining -= 3) {
            entry = buffer.getInt(readPosition);
            if ((entry & 0x7FFFFF) == 0)
                break;
            if ((entry & 0x7FFFF) != value) {
                buffer.putInt(writePosition, entry);
                writePosition += 3;
            }
            readPosition += 3;
        }
        if (writePosition == readPosition) {
            return false;
        } else {
            buffer.putInt(writePosition, buffer.getInt(writePosition) & 0xFF000000);
            return true;
        }
    }

    /**
     * Rewrites each stored entry whose decoded token is 0x60000 or more, in all four regions. Bits
     * 19-31 are kept and the low 19 bits become 0x4BFE. The slot regions skip empty entries and
     * decode with 0x7CBFF. The single-entry region decodes with 0x4BFF, as setToken stored it, and
     * checks every entry.
     */
    public static void fixOverflow() {
        if (isLoaded()) {
            int i = 0;
            for (; i < 0x4000; i += 4) {
                int entry = buffer.getInt(i);
                if ((entry & 0x7FFFFFF) != 0 && (entry & 0x7FFFF ^ 0x7CBFF) >= 0x60000) {
                    buffer.putInt(i, entry & 0xFFF80000 | 0x4BFE);
                }
            }
            i = 0x4000;
            for (; i < 0x1c000; i += 3) {
                int entry = buffer.getInt(i);
                if ((entry & 0x7FFFFF) != 0 && (entry & 0x7FFFF ^ 0x7CBFF) >= 0x60000) {
                    buffer.putInt(i, entry & 0xFFF80000 | 0x4BFE);
                }
            }
            i = 0x1c000;
            for (; i < 0x20000; i += 4) {
                int entry = buffer.getInt(i);
                if ((entry & 0x7FFFF ^ 0x4BFF) >= 0x60000) {
                    buffer.putInt(i, entry & 0xFFF80000 | 0x4BFE);
                }
            }
            i = 0x20000;
            for (; i < 0x20C30; i += 3) {
                int entry = buffer.getInt(i);
                if ((entry & 0x7FFFF) != 0 && (entry & 0x7FFFF ^ 0x7CBFF) >= 0x60000) {
                    buffer.putInt(i, entry & 0xFFF80000 | 0x4BFE);
                }
            }
            dirty = true;
        }
    }

    /**
     * Zeroes the whole table, allocating it first if needed. clear() only resets position and
     * limit, so the loop does the erasing, and since 134196 is a multiple of 4 the int writes
     * reach every byte.
     */
    public static void clearBuffer() {
        allocate();
        ((Buffer) buffer).clear();
        int i = 0;
        int end = (buffer.capacity() / 4) * 4;
        while (i < end) {
            buffer.putInt(i, 0);
            i += 4;
        }
        dirty = true;
    }


    /**
     * Fills byteBuffer from text made by encodeBuffer. It returns false and leaves the buffer
     * untouched when the text is shorter than 559 characters or longer than limit*4/3 (178928 for
     * this table). Writing starts at position 0. Text that decodes to more bytes than the buffer
     * holds makes putInt throw BufferOverflowException.
     */
    private static boolean decodeString(CharSequence sequence, ByteBuffer byteBuffer) {
        int inputLength = sequence.length();
        if (inputLength < 559) return false;
        if (inputLength > byteBuffer.limit() * 4 / 3) return false;
        ((Buffer) byteBuffer).rewind();
        for (int inputPosition = 0; ; ) {
            if (inputPosition == inputLength) return true;
            int currByte = sequence.charAt(inputPosition++);
            if (currByte < '?') {
                // characters below '?' stand for a run of empty twelve-byte groups
                for (int runLength = currByte - '\''; runLength > 0; --runLength) {
                    byteBuffer.putInt(0);
                    byteBuffer.putInt(0);
                    byteBuffer.putInt(0);
                }
                if (inputPosition == inputLength) return true;
            } else {
                // When 12 or fewer characters follow, they are ignored and the decode still
                // reports success.
                if (inputPosition + 12 >= inputLength) return true;
                // sixteen characters of six bits each make up three ints
                currByte -= 63;
                int value = currByte |
                        ((sequence.charAt(inputPosition++) - 63) << 6) |
                        ((sequence.charAt(inputPosition++) - 63) << 12) |
                        ((sequence.charAt(inputPosition++) - 63) << 18) |
                        ((sequence.charAt(inputPosition++) - 63) << 24);
                // The 6th character is split: its low 2 bits end the first int (bits 30-31) and
                // its high 4 bits start the second. The 11th character likewise gives 4 bits to
                // the second int and 2 to the third.
                int shared = sequence.charAt(inputPosition++) - 63;
                byteBuffer.putInt(value | (shared << 30));
                value = (shared >> 2) |
                        ((sequence.charAt(inputPosition++) - 63) << 4) |
                        ((sequence.charAt(inputPosition++) - 63) << 10) |
                        ((sequence.charAt(inputPosition++) - 63) << 16) |
                        ((sequence.charAt(inputPosition++) - 63) << 22);
                shared = sequence.charAt(inputPosition++) - 63;
                byteBuffer.putInt(value | (shared << 28));
                byteBuffer.putInt((shared >> 4) |
                        ((sequence.charAt(inputPosition++) - 63) << 2) |
                        ((sequence.charAt(inputPosition++) - 63) << 8) |
                        ((sequence.charAt(inputPosition++) - 63) << 14) |
                        ((sequence.charAt(inputPosition++) - 63) << 20) |
                        ((sequence.charAt(inputPosition++) - 63) << 26));
            }
        }
    }

    /**
     * Turns a buffer into printable text. Each 12-byte group becomes 16 characters from '?' to
     * '~', each holding 6 bits plus 63. A run of all-zero groups collapses into one character from
     * '(' to ';'. The table's 134196 bytes make 11183 groups, so an all-zero table encodes to 560
     * characters (559 runs of 20 and one of 3). The output never exceeds size*4/3, the all-data
     * case. The method rewinds b itself and reads in b's byte order.
     */
    public static String encodeBuffer(ByteBuffer b) {
        int size = b.limit();
        char[] chars = new char[size * 4 / 3];
        int limit = size / 12;
        int runLength = 0;
        int runPosition = 0;
        int outputPosition = 0;
        ((Buffer) b).rewind();
        for (int i = 0; i < limit; i++) {
            int currByte = b.getInt();
            int v1 = b.getInt();
            int v2 = b.getInt();
            int all = currByte | v1 | v2;
            if (all == 0) {
                // a run of up to 20 empty groups shares one character holding its length
                ++runLength;
                outputPosition = runPosition + 1;
                chars[runPosition] = (char) ('\'' + runLength);
                if (runLength == 20) {
                    runLength = 0;
                    runPosition = outputPosition;
                }
                continue;
            }


            // Bits go out least significant first and cross int boundaries at the same points
            // where decodeString joins them.
            chars[outputPosition++] = (char) ((currByte & 63) + 63);
            currByte >>= 6;
            chars[outputPosition++] = (char) ((currByte & 63) + 63);
            currByte >>= 6;
            chars[outputPosition++] = (char) ((currByte & 63) + 63);
            currByte >>= 6;
            chars[outputPosition++] = (char) ((currByte & 63) + 63);
            currByte >>= 6;
            chars[outputPosition++] = (char) ((currByte & 63) + 63);
            currByte >>= 6;
            chars[outputPosition++] = (char) ((((currByte & 3) | (v1 << 2)) & 63) + 63);
            v1 >>= 4;
            chars[outputPosition++] = (char) ((v1 & 63) + 63);
            v1 >>= 6;
            chars[outputPosition++] = (char) ((v1 & 63) + 63);
            v1 >>= 6;
            chars[outputPosition++] = (char) ((v1 & 63) + 63);
            v1 >>= 6;
            chars[outputPosition++] = (char) ((v1 & 63) + 63);
            v1 >>= 6;
            chars[outputPosition++] = (char) ((((v1 & 15) | (v2 << 4)) & 63) + 63);
            v2 >>= 2;
            chars[outputPosition++] = (char) ((v2 & 63) + 63);
            v2 >>= 6;
            chars[outputPosition++] = (char) ((v2 & 63) + 63);
            v2 >>= 6;
            chars[outputPosition++] = (char) ((v2 & 63) + 63);
            v2 >>= 6;
            chars[outputPosition++] = (char) ((v2 & 63) + 63);
            chars[outputPosition++] = (char) (((v2 >> 6) & 63) + 63);
            // A data group closes any open run, so the next zero group starts a new run character.
            runLength = 0;
            runPosition = outputPosition;
        }

        return new String(chars, 0, outputPosition);
    }

    /**
     * Brings the table into memory. When the stored list version differs from tokensVersion, the
     * stored copies are wiped first and the new version is saved with commit. The cache file is
     * read only if it exists with exactly 134196 bytes. Without it, or if reading throws, the
     * table comes from the preferences string. A successful load ends with dirty false; any other
     * failure leaves a zeroed, dirty table.
     */
    public static void load(File cacheDir, SharedPreferences prefs) {
        boolean loadFailure = true;
        final String tokensVersion = "3.3.4";
        if (!prefs.getString("TokenListVersion", "").equals(tokensVersion)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("TokenListVersion", tokensVersion);
            invalidate(cacheDir, prefs);
            editor.commit();
            // invalidate can release the buffer, so allocation has to come after it.
            allocate();
        } else {
            allocate();
        }
        try {
            if (cacheDir != null && !KeyboardSettings.cacheDisabled) {
                File cacheFile = new File(cacheDir, "phash.dat");
                if (cacheFile.exists() && cacheFile.length() == 134196L) {
                    FileInputStream fs = new FileInputStream(cacheFile);
                    try {
                        fs.getChannel().read(buffer);
                        loadFailure = false;
                    } catch (Exception ignored) {
                        clearBuffer();
                    } finally {
                        fs.close();
                    }
                }
            }

            if (loadFailure) {
                String bufferData = prefs.getString("phash.dat", "");
                decodeString(bufferData, buffer);
            }

            dirty = false;

        } catch (Exception ignored) {
            clearBuffer();
        }
    }

    /**
     * Writes the table out, or erases the stored copies when no table is in memory. The file write
     * runs first. The preferences string is written only when no full 134196-byte cache file
     * exists afterwards, so with the cache disabled the table still gets stored. Exceptions are
     * swallowed, and dirty stays set when the failure comes before it is cleared.
     */
    public static void save(File cacheDir, SharedPreferences prefs) {
        try {
            if (!isLoaded())
                invalidate(cacheDir, prefs);
            else {
                ((Buffer) buffer).rewind();
                if (cacheDir != null && !KeyboardSettings.cacheDisabled) {
                    File cacheFile = new File(cacheDir, "phash.dat");
                    FileOutputStream fs = new FileOutputStream(cacheFile);
                    try {
                        fs.getChannel().write(buffer);
                        dirty = false;
                    } finally {
                        fs.close();
                    }
                }
                if (!KeyboardSettings.cacheDisabled) {
                    File cacheFile = new File(cacheDir, "phash.dat");
                    if (cacheFile.exists() && cacheFile.length() == 134196L) {
                        return;
                    }
                }
                // fall back to keeping the table in the preferences
                SharedPreferences.Editor editor = prefs.edit();
                // encodeBuffer rewinds on its own, so the position left by the channel write
                // doesn't matter.
                editor.putString("phash.dat", encodeBuffer(buffer));
                editor.apply();
                dirty = false;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Drops both stored copies. A non-empty cache file is truncated to zero length, which also
     * releases the in-memory table, and the preferences string is removed. Failures are swallowed.
     */
    public static void invalidate(File cacheDir, SharedPreferences prefs) {
        try {
            File cacheFile = new File(cacheDir, "phash.dat");
            if (cacheFile != null && cacheFile.exists() && cacheFile.length() != 0) {
                // opening the stream truncates the file
                FileOutputStream fs = new FileOutputStream(cacheFile);
                try {
                    release();
                } finally {
                    fs.close();
                }
            }
            if (prefs.contains("phash.dat")) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.remove("phash.dat");
                editor.apply();
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Creates the table if none exists and returns true only then. A new direct buffer starts
     * zero-filled, and little-endian order fixes the byte layout of the cache file and string. Its
     * 134196 bytes are 4 more than the regions use (0x20C30), so four-byte reads of the last
     * 3-byte entries stay inside.
     */
    public static boolean allocate() {
        if (buffer == null) {
            buffer = ByteBuffer.allocateDirect(134196);
            buffer.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) buffer).limit(buffer.capacity());
            dirty = false;
            return true;
        }
        return false;
    }

    /**
     * After this, lookups and edits throw NullPointerException until allocate or load runs again.
     */
    public static void release() {
        buffer = null;
        dirty = false;
    }

    public static boolean isLoaded() {
        return buffer != null;
    }

    public static boolean isDirty() {
        return dirty;
    }
}
