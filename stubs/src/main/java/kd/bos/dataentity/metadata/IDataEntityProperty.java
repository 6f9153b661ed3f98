/* Stand-in for the kd.bos host platform: one property of an entity. */
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();
}
