/*
 * Evaluates an arithmetic string with a recursive descent parser whose precedence comes from the
 * call chain: expression handles + and -, term handles * and /, and factor handles signs,
 * parentheses and numbers. All of these share the cursor pos and move it forward as they consume
 * characters; parse resets it, so one instance can be evaluated again. Operators are
 * left-associative because each loop folds the next operand into the running value.
 */
package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;
import java.math.MathContext;

import kd.bos.dataentity.resource.ResManager;

/**
 * 四则运算表达式求值（递归下降）：+ - * /、括号、一元正负号，数值可带指数（如 1E+3）。
 * 除法按 MathContext.DECIMAL128 取精度；表达式非法或除数为 0 时抛出异常。
 */
public class CalculatorEval {
    private final String expr;
    private int pos;

    public CalculatorEval(String expr) {
        // Null is treated as empty text, which then fails in factor when parsed.
        this.expr = expr == null ? "" : expr;
    }

    public BigDecimal parse() {
        pos = 0;
        BigDecimal value = expression();
        skipSpace();
        // Unconsumed trailing text, such as the ")" in "1+2)", is an error rather than being
        // ignored.
        if (pos < expr.length()) {
            throw error();
        }
        return value;
    }

    private BigDecimal expression() {
        BigDecimal value = term();
        while (true) {
            if (eat('+')) {
                value = value.add(term());
            } else if (eat('-')) {
                value = value.subtract(term());
            } else {
                return value;
            }
        }
    }

    private BigDecimal term() {
        BigDecimal value = factor();
        while (true) {
            if (eat('*')) {
                value = value.multiply(factor());
            } else if (eat('/')) {
                // DECIMAL128 keeps 34 significant digits, so 1/3 does not throw as an exact divide
                // would; a zero divisor throws ArithmeticException, not the formatted error.
                value = value.divide(factor(), MathContext.DECIMAL128);
            } else {
                return value;
            }
        }
    }

    private BigDecimal factor() {
        if (eat('-')) {
            // The recursion allows repeated signs, so "--2" evaluates to 2.
            return factor().negate();
        }
        if (eat('+')) {
            return factor();
        }
        if (eat('(')) {
            BigDecimal value = expression();
            if (!eat(')')) {
                throw error();
            }
            return value;
        }
        // A number is any run of digits and dots, optionally followed by E, a sign and more
        // digits; the BigDecimal constructor then rejects a malformed run such as "1.2.3".
        int start = pos;
        skipDigits();
        if (pos < expr.length() && Character.toUpperCase(expr.charAt(pos)) == 'E') {
            pos++;
            if (pos < expr.length() && (expr.charAt(pos) == '+' || expr.charAt(pos) == '-')) {
                pos++;
            }
            skipDigits();
        }
        // Nothing consumed means an operator, ")" or the end appeared where a number was expected,
        // as with the second operand of "2*".
        if (start == pos) {
            throw error();
        }
        try {
            return new BigDecimal(expr.substring(start, pos));
        } catch (NumberFormatException e) {
            throw error();
        }
    }

    private void skipDigits() {
        while (pos < expr.length() && (Character.isDigit(expr.charAt(pos)) || expr.charAt(pos) == '.')) {
            pos++;
        }
    }

    private void skipSpace() {
        while (pos < expr.length() && Character.isWhitespace(expr.charAt(pos))) {
            pos++;
        }
    }

    private boolean eat(char ch) {
        // Skipping spaces here is what allows whitespace between any tokens, including before a
        // number, since factor calls eat first.
        skipSpace();
        if (pos < expr.length() && expr.charAt(pos) == ch) {
            pos++;
            return true;
        }
        return false;
    }

    private IllegalArgumentException error() {
        // pos + 1 is reported as a one-based character position.
        return new IllegalArgumentException(String.format(
                ResManager.loadKDString("公式“%1$s”在第%2$s个字符处有误。", "CalculatorEval_0", "qmc-qcbd-business"),
                expr, pos + 1));
    }
}
