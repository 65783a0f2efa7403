// Stand-in for the application platform (kd.bos): entity property.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty extends IMetadata {
    /** 列名 */
    String getAlias();

    /** 分表后缀，无则为 "" */
    String getTableGroup();

    /** 所属实体类型 */
    IDataEntityType getParent();
}
