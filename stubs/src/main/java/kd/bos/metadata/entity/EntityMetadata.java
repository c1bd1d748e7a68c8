/* Stand-in for the Kingdee Cosmic platform: EntityMetadata. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {
    private final List<EntityItem<?>> items = new ArrayList<>();

    /** All items: the root entity, its fields, the entries and (flattened) their fields. */
    public List<EntityItem<?>> getItems() {
        return items;
    }

    public Entity<?, ?> getRootEntity() {
        for (EntityItem<?> i : items) {
            if (i instanceof Entity && i.getParentId() == null) {
                return (Entity<?, ?>) i;
            }
        }
        return null;
    }

    public List<Entity<?, ?>> getEntitys() {
        List<Entity<?, ?>> r = new ArrayList<>();
        for (EntityItem<?> i : items) {
            if (i instanceof Entity) {
                r.add((Entity<?, ?>) i);
            }
        }
        return r;
    }
}
