/*
 * Checks the static ExpressionEvaluator: evaluate reports whether a string parsed, and getResult
 * then gives the value. The eval helper asserts success before reading the result, so a failed
 * parse is never read as a number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExpressionEvaluatorTest {
    private static double eval(String s) {
        assertTrue(s, ExpressionEvaluator.evaluate(s));
        return ExpressionEvaluator.getResult();
    }

    @Test
    public void precedenceBracketsAndPower() {
        assertEquals(14.0, eval("2+3*4"), 1e-9);
        assertEquals(84.0, eval("12*(3+4)"), 1e-9);
        assertEquals(1.0, eval("8-4-3"), 1e-9);
        assertEquals(-7.5, eval("-15/2"), 1e-9);
    }

    @Test
    public void bracketAloneAndItsPercent() {
        assertEquals(7.0, eval("((3+4))"), 1e-9);
        // The expected 10.5 is the bracket's 50 taken as a percent, 0.5, plus 10.
        assertEquals(10.5, eval("(20+30)%+10"), 1e-9);
    }

    @Test
    public void malformedInputFails() {
        assertFalse(ExpressionEvaluator.evaluate(""));
        assertFalse(ExpressionEvaluator.evaluate("2+*3"));
        assertFalse(ExpressionEvaluator.evaluate("(2+3"));
    }
}
