/* Stand-in for the kd.bos host platform: an entity's metadata. */
package kd.bos.dataentity.metadata;

public interface IDataEntityType {
    String getName();
}
