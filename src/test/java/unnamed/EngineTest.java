/*
 * Calls the word engine's static functions directly, without starting the keyboard service:
 * suggestions from the bundled dictionary, case masks, rule codes that restore case and accent,
 * and substitution lookups. The dictionary file is loaded once before the tests and dropped after
 * them. suggest reads the results that the last findStem call left in SymbolDecoder.nodeStack. A
 * test that changes shared settings or tables, such as stemEnabled or the substitution table, sets
 * or resets them itself.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineTest {
    @BeforeClass
    public static void loadBundledDictionary() throws IOException {
        // The path is relative to the working directory the tests run in.
        try (InputStream in = new FileInputStream("src/main/res/raw/tpm")) {
            CommandEncoder.loadDictionary(in);
        }
        // The service sets the cost per word length from its tables; one per word here.
        SymbolDecoder.dictReader.codes = new int[65];
        Arrays.fill(SymbolDecoder.dictReader.codes, 1);
    }

    @AfterClass
    public static void unloadDictionary() {
        // Later tests start the service as a new process would, with no dictionary loaded.
        CommandEncoder.byteDataTable = null;
    }

    private static List<String> suggest(String typed) {
        // Results are not returned but left in SymbolDecoder.nodeStack, so the list is copied
        // right after the call, before another search can change it.
        CharNormalizer.findStem(0, 0, -1, typed, typed.length(), 0);
        List<String> words = new ArrayList<>();
        for (TextToken token : SymbolDecoder.nodeStack) {
            words.add(token.text.toString());
        }
        return words;
    }

    @Test
    public void suggestsWordsForPrefixAndForOneWrongLetter() {
        assertTrue(suggest("при").contains("привет"));
        assertTrue(suggest("hel").contains("hello"));
        // Neighbouring keys, as the keyboard links them, let one letter be replaced.
        KeyboardSettings.stemEnabled = true;
        CharNormalizer.resetTables(true, false);
        // The link is made in both directions; with 'ш' linked to 'и', "мшр" reaches "мир".
        CharNormalizer.mergeWeightBits('ш', 'и');
        CharNormalizer.mergeWeightBits('и', 'ш');
        assertTrue(suggest("мшр").contains("мир"));
        // Switched off again so later tests search without letter replacements.
        KeyboardSettings.stemEnabled = false;
    }

    @Test
    public void caseMasksOfTypedWords() {
        // Masks: 0 for all lower case, 8 for a first capital, 16 for all capitals, 24 for mixed
        // case; case does not change the result of searchMatch.
        assertEquals(0, CommandEncoder.computeCollationStrength("привет"));
        assertEquals(8, CommandEncoder.computeCollationStrength("Привет"));
        assertEquals(16, CommandEncoder.computeCollationStrength("ПРИВЕТ"));
        assertEquals(24, CommandEncoder.computeCollationStrength("пРИвет"));
        assertEquals(CommandEncoder.searchMatch("привет", false), CommandEncoder.searchMatch("Привет", false));
    }

    @Test
    public void ruleByteRestoresCaseAndAccent() {
        ShortList codes = new ShortList(8);
        // appendWeights writes from index 0 and returns the new length, so reusing codes starts a
        // fresh word.
        codes.size = CommandEncoder.appendWeights(codes.values, 0, "все");
        // 8 is the first-capital mask from caseMasksOfTypedWords; with the 1 added, the test
        // expects "все" to decode as "Всё".
        codes.add((short) (8 | 1));
        assertFalse(CommandEncoder.applyRule(codes));
        StringBuilder text = new StringBuilder();
        CommandEncoder.decodeSymbols(codes, text, true, false);
        assertEquals("Всё", text.toString());

        codes.size = CommandEncoder.appendWeights(codes.values, 0, "мир");
        codes.add((short) 16);
        CommandEncoder.applyRule(codes);
        // The same StringBuilder is reused, and expecting "МИР" means decodeSymbols leaves only
        // the new word in it.
        CommandEncoder.decodeSymbols(codes, text, true, false);
        assertEquals("МИР", text.toString());
    }

    @Test
    public void substitutionKeepsTheTypedCapital() {
        SubstTable.reset();
        SubstTable.getEntry(SubstTable.intern("btw")).value = "by the way";
        assertEquals("by the way", SubstTable.lookup("btw"));
        // A capitalised key matches the lower-case entry and passes its capital to the result;
        // neither a different last letter nor an extra letter matches.
        assertEquals("By the way", SubstTable.lookup("Btw"));
        assertNull(SubstTable.lookup("bts"));
        assertNull(SubstTable.lookup("btwx"));
    }
}
