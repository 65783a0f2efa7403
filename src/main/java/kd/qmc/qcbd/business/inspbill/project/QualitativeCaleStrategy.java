/*
 * Judges a text indicator by comparing the trimmed measured text with the trimmed standard value.
 */
package kd.qmc.qcbd.business.inspbill.project;

import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;

/**
 * 定性描述（指标类型 B）判定：实测文本与标准值比较（忽略大小写），= 相同为合格，≠ 不同为合格。
 */
public class QualitativeCaleStrategy implements ICheckProjectCaleStrategy {
    static final String[] FLAGS = {"=", "≠"};

    @Override
    public String judgmentResultMain(CheckProjectCaleModel model) {
        String value = model.getMeasureValueDeter();
        String spec = model.getSpecValue();
        if (value == null || value.trim().isEmpty() || spec == null || spec.trim().isEmpty()) {
            return "";
        }
        boolean same = value.trim().equalsIgnoreCase(spec.trim());
        // Gives Y when the text equality matches what the sign asks for: "=" needs the same text,
        // any other sign needs different text. Example: "OK" against " ok " under "≠" gives N.
        return same == "=".equals(model.getMatchFlag()) ? "Y" : "N";
    }
}
