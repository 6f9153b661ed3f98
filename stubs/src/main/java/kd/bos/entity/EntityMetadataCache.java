/* Stand-in for the kd.bos host platform: entity metadata by key. */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entity) {
        return (MainEntityType) DynamicObjectType.of(entity);
    }
}
