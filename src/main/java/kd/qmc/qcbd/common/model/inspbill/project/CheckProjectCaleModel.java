/*
 * Immutable input for one verdict: every field is final, set once by the constructor and read by
 * the strategies through getters. The text strategy reads the measured text and the standard
 * value. The number strategy reads the measured number and, depending on the sign, the standard
 * value, the lower bound or the upper bound.
 */
package kd.qmc.qcbd.common.model.inspbill.project;

import java.math.BigDecimal;

/**
 * 检验项目实测值判定参数：指标类型、比较符、标准值、上下限与实测值（定性文本 / 定量数值）。
 */
public class CheckProjectCaleModel {
    private final String normType;
    private final String matchFlag;
    private final String specValue;
    /**
     * Either bound can be null, in which case signs that need it give a blank verdict.
     */
    private final BigDecimal topValue;
    private final BigDecimal downValue;
    private final String measureValueDeter;
    private final BigDecimal measureValueRat;

    /**
     * The upper bound comes before the lower one in the argument list. Swapping them turns a
     * passing "[ ]" into a fail: value 3 with bounds 1 and 5 passes, but with down 5 and top 1 the
     * low comparison is negative.
     */
    public CheckProjectCaleModel(String normType, String matchFlag, String specValue, BigDecimal topValue,
            BigDecimal downValue, String measureValueDeter, BigDecimal measureValueRat) {
        this.normType = normType;
        this.matchFlag = matchFlag;
        this.specValue = specValue;
        this.topValue = topValue;
        this.downValue = downValue;
        this.measureValueDeter = measureValueDeter;
        this.measureValueRat = measureValueRat;
    }

    public String getMatchFlag() {
        return matchFlag;
    }

    public String getSpecValue() {
        return specValue;
    }

    public BigDecimal getTopValue() {
        return topValue;
    }

    public BigDecimal getDownValue() {
        return downValue;
    }

    public String getMeasureValueDeter() {
        return measureValueDeter;
    }

    public BigDecimal getMeasureValueRat() {
        return measureValueRat;
    }
}
