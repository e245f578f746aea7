package unnamed;

/**
 * Limits of the candidate search: maxDepth is the deepest rule chain a word may follow.
 */
public class SearchLimits {
   public static int maxDepth = 2;
}
