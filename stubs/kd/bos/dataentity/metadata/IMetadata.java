// Stand-in for the application platform (kd.bos): named metadata element.
package kd.bos.dataentity.metadata;

public interface IMetadata {
    String getName();
}
