/* Stand-in for the Kingdee Cosmic platform: Toolbar. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.container.Container;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Container {
    protected final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** Stand-in: whether the listener is registered already. */
    public boolean hasItemClickListener(ItemClickListener listener) {
        return itemClickListeners.contains(listener);
    }

    /** Fires beforeItemClick then itemClick (the host calls it for an "item" step); false when cancelled. */
    public boolean itemClick(String itemKey, String operationKey) {
        return itemClick(itemKey, operationKey, null);
    }

    /** The same with the item's parameters (a grid container's layout, card id ...). */
    public boolean itemClick(String itemKey, String operationKey, java.util.Map<String, Object> params) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, operationKey);
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return false;
        }
        ItemClickEvent evt = new ItemClickEvent(this, itemKey, operationKey);
        if (params != null) {
            evt.setParamsMap(params);
        }
        for (ItemClickListener l : new ArrayList<>(itemClickListeners)) {
            l.itemClick(evt);
        }
        return true;
    }
}
