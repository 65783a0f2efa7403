/*
 * Declares four hooks, each receiving the same JoinInspUpdateMeasureArgs, that run around building
 * a list show parameter, handling selected data and updating the view during a joint-inspection
 * measured-value update.
 */
package kd.qmc.qcbd.business.custom.ext;

import kd.qmc.qcbd.common.constant.inspect.JoinInspUpdateMeasureArgs;

/**
 * 联合质检更新检验记录-实测值
 *
 */
public interface IJoinInspAfterUpdateMeasureVal {

    void beforeBuildListShowParameter(JoinInspUpdateMeasureArgs args);

    void afterBuildListShowParameter(JoinInspUpdateMeasureArgs args);

    void afterSelectData(JoinInspUpdateMeasureArgs args);

    void afterUpdateView(JoinInspUpdateMeasureArgs args);
}
