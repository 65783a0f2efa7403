/*
 * Converts loose values to BigDecimal, checking text against a decimal pattern before parsing, so
 * bad text becomes zero instead of throwing.
 */
package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.regex.Pattern;

/**
 * BigDecimal 转换工具。
 */
public class BigDecimalUtil {
    /**
     * Matches for example "-12", "3.", ".5" and "1e-3", but not "" or "1,000".
     */
    private static final Pattern DECIMAL = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?");

    private BigDecimalUtil() {
    }

    /**
     * 转为 BigDecimal，空值或无法解析时返回 0，不返回 null。
     */
    public static BigDecimal toBigDecimal(Object value) {
        if (value instanceof BigDecimal) {
            // The same instance is returned as is.
            return (BigDecimal) value;
        }
        if (value == null) {
            return BigDecimal.ZERO;
        }
        String text = value.toString().trim();
        return stringIsDouble(text) ? new BigDecimal(text) : BigDecimal.ZERO;
    }

    /**
     * 是否为普通十进制数（可带正负号、小数点、指数），不接受 NaN、Infinity 及 d/f 后缀。
     */
    public static boolean stringIsDouble(String text) {
        return text != null && DECIMAL.matcher(text).matches();
    }

    /**
     * 按 scale 位小数四舍五入并去掉末尾的 0，返回普通写法的文本；空文本原样返回。
     */
    public static String parserBigDecimal(String text, int scale) {
        if (text == null || text.isEmpty()) {
            return text;
        }
        // Non-numeric text throws NumberFormatException; for example, "2.500" with scale 2 gives
        // "2.5", and "1E+3" gives "1000".
        return new BigDecimal(text).setScale(scale, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}
