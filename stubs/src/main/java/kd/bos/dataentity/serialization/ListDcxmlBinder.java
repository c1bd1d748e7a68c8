/* Stand-in for the Kingdee Cosmic platform: ListDcxmlBinder. */
package kd.bos.dataentity.serialization;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityType;

/** The known types of a DcJsonSerializer. */
public class ListDcxmlBinder {

    private final boolean onlyDbProperty;
    private final List<IDataEntityType> types = new ArrayList<>();

    public ListDcxmlBinder(boolean onlyDbProperty, List<? extends Object> types) {
        this.onlyDbProperty = onlyDbProperty;
        if (types != null) {
            for (Object t : types) {
                if (t instanceof IDataEntityType) {
                    this.types.add((IDataEntityType) t);
                }
            }
        }
    }

    public boolean isOnlyDbProperty() {
        return onlyDbProperty;
    }

    public List<IDataEntityType> getTypes() {
        return types;
    }
}
