package unnamed;

/**
 * Switches of the dictionary search, set as the dictionary is read.
 */
public class MatchOptions {
   public static boolean enableTable;
   public static boolean enableCache;
   public static boolean allowModeThree;
}
