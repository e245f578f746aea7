/*
 * Holds one suggestion as text with an integer score and kind; the constructors without a text
 * argument set text to an empty string.
 */
package unnamed;

public class Suggestion {
    public int kind;
    public String text;
    public int score;

    Suggestion() {
        this.text = "";
    }

    Suggestion(int score, int kind) {
        this.score = score;
        this.kind = kind;
        this.text = "";
    }

    Suggestion(String text) {
        this.text = text;
    }
}
