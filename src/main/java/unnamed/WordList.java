/*
 * Holds two ShortList instances and a String list, each created with size 4.
 */
package unnamed;

import java.util.ArrayList;

public class WordList {
   ShortList keys = new ShortList(4);
   ShortList values = new ShortList(4);
   ArrayList<String> words = new ArrayList<String>(4);

   WordList() {
   }
}
