package kd.qmc.qcbd.business.inspbill.project;

import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;

/**
 * 检验项目实测值判定策略。
 */
public interface ICheckProjectCaleStrategy {

    /**
     * @return "Y" 合格，"N" 不合格，"" 无法判定（缺少实测值、标准值或上下限）
     */
    String judgmentResultMain(CheckProjectCaleModel model);
}
