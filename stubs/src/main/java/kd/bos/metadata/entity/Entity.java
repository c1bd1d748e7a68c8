/* Stand-in for the Kingdee Cosmic platform: Entity. */
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

public class Entity<T, R> extends EntityItem<T> {
    private String tableName;
    private final List<EntityItem<?>> items = new ArrayList<>();

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public List<EntityItem<?>> getItems() {
        return items;
    }
}
