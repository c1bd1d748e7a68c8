/* Stand-in for the Kingdee Cosmic platform: ListDataProvider. */
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** The rows a list shows: the entity's objects that pass the list's filters, in its order. */
public class ListDataProvider {
    private String entityId;
    private List<QFilter> filters = new ArrayList<>();
    private String orderBy;

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setFilters(List<QFilter> filters) {
        this.filters = filters == null ? new ArrayList<>() : filters;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    public DynamicObjectCollection getData(int startRowIndex, int endRowIndex) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        StringBuilder fields = new StringBuilder("id");
        for (IDataEntityProperty p : type.getProperties()) {
            if (!(p instanceof DynamicCollectionProperty) && !"id".equals(p.getName())) {
                fields.append(',').append(p.getName());
            }
        }
        DynamicObject[] rows = BusinessDataServiceHelper.load(entityId, fields.toString(),
                filters.toArray(new QFilter[0]), orderBy);
        DynamicObjectCollection c = new DynamicObjectCollection(type, null);
        for (int i = Math.max(0, startRowIndex); i < rows.length && (endRowIndex <= 0 || i < endRowIndex); i++) {
            c.add(rows[i]);
        }
        return c;
    }
}
