#!/usr/bin/env python3
# Builds the bundled word dictionary src/main/res/raw/tpm from tools/tpm-words.txt, in the layout
# that CommandEncoder.loadDictionary/readHeader and the trie search read (little-endian):
#   header (192 bytes): u16 @18 bitCount, @28 baseIndex; u8 @26 mask width, @40 charCount,
#   @41 minContractionKey; int @44 bufferLimit (last word code) and int offsets: @68 entry
#   offsets, @72 lower-case map, @76 weight map, @88/@92 Latin/Cyrillic classes, @96 frequency
#   byte per entry, @112 link per entry, @136 char map, @148/@152 u16 range grids,
#   @156/@160 int range grids, @164/@168 pair tables, @172/@176 class -> symbol maps,
#   @100 category masks (u8 @42 = the last one) with @104 the category byte per entry,
#   @108 rules (u8 @43 of them), @180 buckets, @124 the sorted word codes with an int per 256
#   codes. Offsets left 0 are optional parts.
# Entries: code 0 is the root, 1 is reserved, words start at 2, sorted by their symbols; each is
# front-coded: a header byte (high nibble = prefix shared with the entry before, low nibble =
# bytes that follow, 0 = the count is in the next byte) and the symbols. A symbol is the index of
# the lower-case letter in the char map. Range grid cell (class(s0) << 5 | class(s1)) holds the
# first code of the words starting with those two classes; the next cell is its end.
import os
import struct
import sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
WORDS = os.path.join(ROOT, 'tools', 'tpm-words.txt')
OUT = os.path.join(ROOT, 'src', 'main', 'res', 'raw', 'tpm')

LATIN = 'abcdefghijklmnopqrstuvwxyz'
CYRILLIC = 'абвгдежзийклмнопрстуфхцчшщъыьэюя'
# index 0 is no char; 1..31 never stand in a word, since bytes up to 31 end a word as a rule byte
CHARS = ('\0 .,!?:;"()@#$%&*+=/\\_~<>[]{}\u00ab\u00bb\u2026-\'0123456789'
         + LATIN + LATIN.upper() + CYRILLIC + 'ё' + CYRILLIC.upper() + 'Ё')
INDEX = {c: i for i, c in enumerate(CHARS)}
COUNT = len(CHARS) - 1
A_GLYPH = INDEX['a']
BOUNDARY = INDEX['а']
HEADER = 192


def lower(c):
    return INDEX[CHARS[c].lower()]


def weight(c):
    return INDEX['е'] if CHARS[c] in 'ёЁ' else lower(c)


def classes():
    # Latin letters take classes 2..27; Cyrillic letters but щ and ъ take 2..31; class 1 holds
    # the rest.
    latin = [1] * (COUNT + 1)
    cyrillic = [1] * (COUNT + 1)
    for k, c in enumerate(LATIN):
        latin[INDEX[c]] = latin[INDEX[c.upper()]] = k + 2
    k = 2
    for c in CYRILLIC:
        if c in 'щъ':
            continue
        cyrillic[INDEX[c]] = cyrillic[INDEX[c.upper()]] = k
        k += 1
    cyrillic[INDEX['ё']] = cyrillic[INDEX['Ё']] = cyrillic[INDEX['е']]
    return latin, cyrillic


def read_words():
    latin, cyrillic = classes()
    words = {}
    for line in open(WORDS, encoding='utf-8'):
        parts = line.split()
        if not parts or parts[0].startswith('#'):
            continue
        word = parts[0].lower()
        freq = int(parts[1]) if len(parts) > 1 else 64
        if any(c not in INDEX or CHARS.index(c) < A_GLYPH for c in word):
            sys.exit('not a word of letters: ' + word)
        key = tuple(weight(INDEX[c]) for c in word)
        table = cyrillic if key[0] >= BOUNDARY else latin
        # the first two symbols pick the grid cell, so they need a class of their own
        if any(table[s] < 2 for s in key[:2]) or 'щ' in word[:3] or len(key) > 63:
            sys.exit('word the grid cannot hold: ' + word)
        words[key] = max(words.get(key, 0), min(max(freq, 1), 126))
    return sorted(words.items()), latin, cyrillic


def grid(keys, table, script, end):
    # cell c is the first code whose (class0 << 5 | class1) is at least c; cell 1024 ends the last
    codes = [(table[k[0]] << 5 | (table[k[1]] if len(k) > 1 else 0), code)
             for code, k in keys if (k[0] >= BOUNDARY) == script]
    last = codes[-1][1] + 1 if codes else end
    return [next((code for cell, code in codes if cell >= c), last) for c in range(1025)]


def main():
    entries, latin, cyrillic = read_words()
    keys = [(code + 2, key) for code, (key, freq) in enumerate(entries)]
    last = len(entries) + 1
    data = bytearray(HEADER)
    header = {}

    def put(field, blob):
        data.extend(bytes(-len(data) % 4))
        header[field] = len(data)
        data.extend(blob)

    put(136, b''.join(struct.pack('<H', ord(c)) for c in CHARS))
    put(72, bytes(lower(i) if i else 0 for i in range(COUNT + 1)))
    put(76, bytes(weight(i) if i else 0 for i in range(COUNT + 1)))
    put(88, bytes(latin))
    put(92, bytes(cyrillic))
    put(172, bytes([0, 0] + [INDEX[c] for c in LATIN] + [0] * 4))
    put(176, bytes([0, 0] + [INDEX[c] for c in CYRILLIC if c not in 'щъ']))
    put(96, bytes([0, 0] + [freq for key, freq in entries]))
    put(112, bytes(2 * (last + 2)))
    # one word class (0) that takes every category, and no rules
    put(100, struct.pack('<i', -1))
    put(104, bytes(last + 2))
    header[108] = len(data)
    put(180, bytes(8))
    # the words by code for the best-word search: an int per 256 codes, then u16 codes
    buckets = (last + 256 >> 8) + 1
    start = len(data) + (-len(data) % 4) + 4 * buckets
    put(124, b''.join(struct.pack('<I', start + 2 * max(min(k << 8, last + 1) - 2, 0))
                      for k in range(buckets)))
    data.extend(b''.join(struct.pack('<H', code) for code in range(2, last + 1)))
    put(148, b''.join(struct.pack('<H', c) for c in grid(keys, latin, False, 2)))
    put(152, b''.join(struct.pack('<H', c) for c in grid(keys, cyrillic, True, last + 1)))
    put(156, struct.pack('<I', last + 1) * 1025)
    header[160] = header[156]
    put(164, bytes(4 * 1024))
    header[168] = header[164]
    # entries: root and reserved code with no text, then the words front-coded
    offsets = []
    text = bytearray()
    previous = ()
    for key in [(), ()] + [key for key, freq in entries]:
        offsets.append(len(text))
        shared = 0
        while shared < min(len(key), len(previous), 15) and key[shared] == previous[shared]:
            shared += 1
        rest = key[shared:]
        if 0 < len(rest) < 16:
            text.append(shared << 4 | len(rest))
        else:
            text.extend((shared << 4, len(rest)))
        text.extend(rest)
        previous = key
    offsets.append(len(text))
    base = len(data) + (-len(data) % 4) + 4 * len(offsets)
    put(68, b''.join(struct.pack('<I', base + o) for o in offsets))
    data.extend(text)
    data.extend(bytes(8))
    struct.pack_into('<H', data, 18, 16)
    struct.pack_into('<H', data, 28, 16)
    data[26] = 16
    data[40] = COUNT
    data[41] = A_GLYPH - 1
    struct.pack_into('<I', data, 44, last)
    for field, offset in header.items():
        struct.pack_into('<I', data, field, offset)
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    with open(OUT, 'wb') as f:
        f.write(data)
    print('%s: %d words, %d bytes' % (OUT, len(entries), len(data)))


if __name__ == '__main__':
    main()
