package kd.qmc.qcbd.common.args.insobj;

/**
 * 检验对象数量计算参数（预留，暂无内容）。
 */
public class CaleInsObjectQtyEventArgs {
}
