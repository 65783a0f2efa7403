/*
 * Declares one Boolean query, which may return null because the wrapper type is used.
 */
package kd.qmc.qcbd.business.custom.ext;

/**
 * 判断全部免联合检验项目提示窗是否需要提示。
 */
public interface IWithoutJoinItemTipsClean {

    Boolean getIsNeedTips();
}
