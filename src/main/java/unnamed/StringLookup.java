/*
 * Maps a word to an int through a single lookup method.
 */
package unnamed;

public interface StringLookup {
   int lookup(String word);
}
