// Stand-in for the application platform (kd.bos): entity type (main entity, entry or sub-entry).
package kd.bos.dataentity.metadata;

public interface IDataEntityType extends IMetadata {
    /** 表名 */
    String getAlias();

    /** 所属（上级）实体类型，主实体为 null */
    IDataEntityType getParent();
}
