package unnamed;

/**
 * Evaluates simple arithmetic expressions with +, -, *, /, ^, percent signs and brackets,
 * using a value stack and an operator stack ordered by precedence.
 */
public class ExpressionEvaluator {

    // Operator codes: the bits in PRECEDENCE_MASK hold the precedence, the low bits tell operators apart.
    private static final int OP_OPEN_BRACKET = 0x11;
    private static final int OP_ADD = 0x21;
    private static final int OP_SUBTRACT = 0x22;
    private static final int OP_MULTIPLY = 0x31;
    private static final int OP_DIVIDE = 0x32;
    private static final int OP_POWER = 0x41;
    /**
     * Masking keeps only the precedence: OP_ADD & 0x70 = 0x20 and OP_MULTIPLY & 0x70 = 0x30, so
     * add and subtract share a level.
     */
    private static final int PRECEDENCE_MASK = 0x70;
    // Lowest precedence above an opening bracket: reduces everything up to the nearest '('.
    private static final int PRECEDENCE_ABOVE_BRACKET = 0x20;

    /**
     * State is static and shared by all calls; evaluate resets the counters and errorPosition on
     * entry, and result changes only when evaluate succeeds.
     */
    private static double result;
    private static int valueCount;
    private static int opCount;
    private static double[] values = new double[64];
    private static byte[] ops = new byte[64];
    private static int errorPosition = -1;

    public static double getResult() {
        return result;
    }

    /**
     * Returns true and sets result on success; otherwise returns false with errorPosition at the
     * offending character, or at the input length when the end is wrong.
     */
    static boolean evaluate(CharSequence input) {
        if (input == null) {
            return setErrorPosition(0);
        }
        int inputLength = input.length();
        if (inputLength == 0) {
            return setErrorPosition(0);
        }

        valueCount = 0;
        opCount = 0;
        errorPosition = -1;

        // True while an operand (a value or an opening bracket) is expected.
        boolean isFirst = true;
        // True while reading the integral part of a number.
        boolean isNumericalPart = true;
        // True once the current operand is already on the value stack.
        boolean isSeenValue = false;
        boolean isSeenPercentage = false;

        double valueSign = 1.0;

        // The current value being read, split up into integral and fractional parts.
        double valueIntegral = 0.0;
        double valueFractional = 0.0;
        double valueFractionalDenom = 1.0;

        int position = 0;
        while (position < inputLength) {
            int symbol = input.charAt(position);
            position++;

            // Each operand starts with a sign, a digit or an opening bracket.
            if (isFirst) {
                switch (symbol) {
                    case '-':
                    case '\u2212':
                    case '\u2013':
                        valueSign = -1.0;
                        isFirst = false;
                        isNumericalPart = true;
                        break;
                    case '+':
                        isFirst = false;
                        isNumericalPart = true;
                        break;
                    case '(':
                        if (opCount == ops.length) {
                            return setErrorPosition(position - 1);
                        }
                        // More than one bracket may be opened.
                        ops[opCount++] = (byte) OP_OPEN_BRACKET;
                        break;
                    default: {
                        if (!(symbol >= '0' && symbol <= '9')) {
                            return setErrorPosition(position - 1);
                        }
                        // Walk the cursor back so the first digit is read as part of the value.
                        --position;
                        isFirst = false;
                        isNumericalPart = true;
                        break;
                    }
                }
                continue;
            }

            int thisOp = 0;
            switch (symbol) {
                case ')':
                    break;
                case '^':
                case '\u2191':
                    thisOp = OP_POWER;
                    break;
                case '*':
                case '\u00d7':
                    thisOp = OP_MULTIPLY;
                    break;
                case '/':
                case '\u00f7':
                    thisOp = OP_DIVIDE;
                    break;
                case '+':
                    thisOp = OP_ADD;
                    break;
                case '-':
                case '\u2212':
                case '\u2013':
                    thisOp = OP_SUBTRACT;
                    break;
                case '%':
                    if (isSeenPercentage) {
                        return setErrorPosition(position - 1);
                    }
                    isSeenPercentage = true;
                    // The percent scale folds into the sign before the value is stored, so "-50%"
                    // stores -0.5; a value already stored, such as a bracket, is scaled in place.
                    if (isSeenValue) {
                        values[valueCount - 1] *= 0.01;
                    } else {
                        valueSign *= 0.01;
                    }
                    break;
                case '.':
                case ',':
                    // A decimal separator is only allowed once, within the integral part.
                    if (isNumericalPart) {
                        isNumericalPart = false;
                        continue;
                    }
                    return setErrorPosition(position - 1);
                default: {
                    // Digits belong to the current value, unless it was already closed.
                    if ((symbol >= '0' && symbol <= '9') && !isSeenValue) {
                        if (isNumericalPart) {
                            // Converts the character code to its digit value, 0 to 9.
                            symbol -= '0';
                            valueIntegral = valueIntegral * 10.0 + symbol;
                        } else {
                            symbol -= '0';
                            valueFractional = valueFractional * 10.0 + symbol;
                            valueFractionalDenom *= 0.1;
                        }
                        continue;
                    }
                    return setErrorPosition(position - 1);
                }
            }

            // Add the value to the stack.
            if (!isSeenValue) {
                // Stacks hold at most 64 entries; overflow is reported as an error at the current
                // character.
                if (valueCount == values.length) {
                    return setErrorPosition(position - 1);
                }
                // Example: "12.05" gives integral 12, fractional 5 and denominator 0.01, so 12 + 5
                // * 0.01 = 12.05.
                values[valueCount++] = valueSign * (valueIntegral + valueFractional * valueFractionalDenom);

                // Reset the value parser state.
                valueSign = 1.0;
                valueIntegral = 0.0;
                valueFractional = 0.0;
                valueFractionalDenom = 1.0;
            }

            // No operator: a closing bracket or a percent sign ends the operand.
            if (thisOp == 0) {
                if (symbol == ')') {
                    // Step back so the loop below consumes this ')' together with any directly
                    // following ones.
                    --position;
                }
                while (position < inputLength && input.charAt(position) == ')') {
                    ++position;

                    // Not enough values or operators to close a bracket.
                    if (valueCount < 1 || opCount < 1) {
                        --position;
                        return setErrorPosition(position);
                    }

                    // Reduce everything down to the matching opening bracket.
                    applyOperators(PRECEDENCE_ABOVE_BRACKET);

                    // After reduction the top must be the matching '('; anything else means an
                    // unmatched ')'.
                    if (opCount == 0 || ops[opCount - 1] != OP_OPEN_BRACKET) {
                        --position;
                        return setErrorPosition(position);
                    }
                    --opCount;
                }
                // A closed operand takes no more digits or decimal separator; only an operator,
                // ')' or a single '%' may follow.
                isNumericalPart = false;
                isSeenValue = true;
                continue;
            }

            // Finish any outstanding calculations of equal or higher precedence.
            applyOperators(thisOp & PRECEDENCE_MASK);

            // Store the operator.
            if (opCount == ops.length) {
                return setErrorPosition(position - 1);
            }
            ops[opCount++] = (byte) thisOp;

            // An operand is expected next.
            isFirst = true;
            // Each operand may carry its own single '%'.
            isSeenPercentage = false;
            isSeenValue = false;
        }
        // The input ended after an operator, a sign or '(' with no operand.
        if (isFirst) {
            return setErrorPosition(position);
        }

        // Add the final value to the stack.
        if (!isSeenValue) {
            if (valueCount == values.length) {
                return setErrorPosition(position);
            }
            values[valueCount++] = valueSign * (valueIntegral + valueFractional * valueFractionalDenom);
        }
        if (opCount > 0) {
            // The reduction stops at any '(', so an unclosed bracket leaves opCount above zero and
            // fails the check below.
            applyOperators(PRECEDENCE_ABOVE_BRACKET);
        }

        if (opCount != 0 || valueCount != 1) {
            return setErrorPosition(position);
        }

        result = values[0];
        return true;
    }

    private static void applyOperators(int precedence) {
        double value1, value2;
        int op;

        // Reduce the stack while the topmost operator has at least the given precedence.
        while (opCount != 0 && (ops[opCount - 1] & PRECEDENCE_MASK) >= precedence) {
            // Checked only when assertions are enabled.
            assert valueCount >= 2;
            value2 = values[--valueCount];
            value1 = values[--valueCount];
            op = ops[--opCount];
            switch (op) {
                case OP_ADD:
                    value1 += value2;
                    break;
                case OP_SUBTRACT:
                    value1 -= value2;
                    break;
                case OP_MULTIPLY:
                    value1 *= value2;
                    break;
                case OP_DIVIDE:
                    // Division by zero yields infinity or NaN under double arithmetic and is not
                    // reported as an error.
                    value1 /= value2;
                    break;
                case OP_POWER:
                    value1 = Math.pow(value1, value2);
                    break;
                default:
                    assert false;
                    break;
            }
            values[valueCount++] = value1;
        }
    }

    private static boolean setErrorPosition(int position) {
        errorPosition = position;
        return false;
    }
}
