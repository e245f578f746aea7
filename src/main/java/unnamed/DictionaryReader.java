package unnamed;

/**
 * Settings of the dictionary search, held by SymbolDecoder.dictReader and set from the preferences.
 */
public class DictionaryReader {
   public boolean enabled;
   public boolean ignoreClassFlags;
   public boolean start;
   public boolean bitMasks;
   public boolean dataBuffer;
   public int chosen;
   public int errors;
   public int level = 4;
   public int levelLimit = 192;
   public int candidateBudget = 40;
   public int count;
   public int end;
   public int marker;
   public int bufStart;
   public int bufEnd;
   public int endMarker;
   public int[] codes;
}
