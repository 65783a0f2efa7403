// Stand-in for the application platform (kd.bos): base of data entities.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {
    /** 主键值 */
    public abstract Object getPkValue();
}
