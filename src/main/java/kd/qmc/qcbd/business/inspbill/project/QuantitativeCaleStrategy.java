/*
 * Judges a numeric measured value against the model's standard value or bounds using
 * BigDecimal.compareTo, so scale is ignored (2.0 equals 2.00). It answers blank whenever an input
 * that the sign needs is missing.
 */
package kd.qmc.qcbd.business.inspbill.project;

import java.math.BigDecimal;

import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;
import kd.qmc.qcbd.common.util.BigDecimalUtil;

/**
 * 定量数值（指标类型 A）判定：= / ≠ 与标准值比较；> / >= 与下限比较；< / <= 与上限比较；
 * 区间 [ ]、[ )、( ]、( ) 与下限、上限比较（方括号含端点）。
 */
public class QuantitativeCaleStrategy implements ICheckProjectCaleStrategy {
    static final String[] FLAGS = {"=", "≠", ">", ">=", "<", "<=", "[ ]", "[ )", "( ]", "( )"};

    @Override
    public String judgmentResultMain(CheckProjectCaleModel model) {
        BigDecimal value = model.getMeasureValueRat();
        String flag = model.getMatchFlag();
        BigDecimal down = model.getDownValue();
        BigDecimal top = model.getTopValue();
        // With no measured number there is no verdict, whatever the sign.
        if (value == null) {
            return "";
        }
        boolean pass;
        switch (flag) {
            case "=":
            case "≠":
                String spec = model.getSpecValue();
                // The standard value is text. It is parsed only after the utility accepts it as a
                // number; otherwise the answer is blank.
                if (!BigDecimalUtil.stringIsDouble(spec)) {
                    return "";
                }
                // Passes when numeric equality matches the sign: "=" needs equal, "≠" needs
                // unequal.
                pass = (value.compareTo(new BigDecimal(spec)) == 0) == "=".equals(flag);
                break;
            case ">":
            case ">=":
                if (down == null) {
                    return "";
                }
                pass = ">".equals(flag) ? value.compareTo(down) > 0 : value.compareTo(down) >= 0;
                break;
            case "<":
            case "<=":
                if (top == null) {
                    return "";
                }
                pass = "<".equals(flag) ? value.compareTo(top) < 0 : value.compareTo(top) <= 0;
                break;
            // Any sign not matched above lands here and is treated as an interval that needs both
            // bounds.
            default:
                if (down == null || top == null) {
                    return "";
                }
                int low = value.compareTo(down);
                int high = value.compareTo(top);
                // The bracket shape decides whether each end is included. Example: down 1, top 5,
                // value 5 passes "[ ]" (high is 0, and 0 <= 0) but fails "[ )", which needs high <
                // 0.
                pass = (flag.startsWith("[") ? low >= 0 : low > 0) && (flag.endsWith("]") ? high <= 0 : high < 0);
                break;
        }
        return pass ? "Y" : "N";
    }
}
