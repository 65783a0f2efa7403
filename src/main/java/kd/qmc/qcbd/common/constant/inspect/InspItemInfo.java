/*
 * Describes one inspection item chosen for a joint inspection: its indicator type and an ordered
 * list of immutable measured values. The list is final and starts empty, so callers append through
 * the getter, and list position gives sample order.
 */
package kd.qmc.qcbd.common.constant.inspect;

import java.math.BigDecimal;
import java.util.LinkedList;

/**
 * 联合检验选中的检验项目：指标类型与按样本顺序排列的实测值。
 */
public class InspItemInfo {
    /**
     * Empty string rather than null until set.
     */
    private String normType = "";
    private final LinkedList<MeasureValue> measureValues = new LinkedList<>();

    public String getNormType() {
        return normType;
    }

    public void setNormType(String normType) {
        this.normType = normType;
    }

    public LinkedList<MeasureValue> getMeasureValues() {
        return measureValues;
    }

    /**
     * 单个实测值：定性文本、定量数值与备注。
     */
    public static class MeasureValue {
        /**
         * A value can carry text, a number, or both, and either may be null. All three fields are
         * fixed by the constructor.
         */
        private final String measureValueDeter;
        private final BigDecimal measureValueRat;
        private final String measureComment;

        public MeasureValue(String measureValueDeter, BigDecimal measureValueRat, String measureComment) {
            this.measureValueDeter = measureValueDeter;
            this.measureValueRat = measureValueRat;
            this.measureComment = measureComment;
        }

        public String getMeasureValueDeter() {
            return measureValueDeter;
        }

        public BigDecimal getMeasureValueRat() {
            return measureValueRat;
        }

        public String getMeasureComment() {
            return measureComment;
        }
    }
}
