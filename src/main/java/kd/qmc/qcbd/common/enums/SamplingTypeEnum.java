package kd.qmc.qcbd.common.enums;

/**
 * 抽样类型（抽样方案字段 samplingtype 的取值）：
 * A 全检，B 免检，C 按百分比，D 自定义公式，E 零缺陷 AQL，F GB/T 2828.1，G 按指定数量，H 自定义检验规则。
 */
public enum SamplingTypeEnum {
    FULL_INSPECTION("A"),
    EXEMPTION_INSPECTION("B"),
    PERCENTAGE("C"),
    CUSTOM("D"),
    ZERO_AQL("E"),
    GB_2828("F"),
    FIXED_QUANTITY("G"),
    CUSTOM_INSPECTION("H");

    /**
     * The letter is what the samplingtype field holds, so the values must stay exactly as listed.
     */
    private final String value;

    SamplingTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
