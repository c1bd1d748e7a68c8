/*
 * Builds a list of localized combo-box items from caption/value string pairs. As a Consumer, each
 * call to accept appends one item to the list given to the constructor. getValue then maps a
 * stored value back to its caption.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

import java.util.List;
import java.util.function.Consumer;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;

public class DynamicEnum implements Consumer<String[]>{
    /**
     * Holds the caller's own list, not a copy, so items added by accept are visible to whoever
     * passed the list in.
     */
    private List<ComboItem> comboItems;

    public DynamicEnum(List<ComboItem> items) {
        this.comboItems = items;
    }

    @Override
    public void accept(String[] pair){
        // 第一项为显示名称，第二项为值
        String key = pair[0], value = pair[1];
        // Tags the caption with the language of the current request, so entries added under
        // different requests may carry different languages.
        LocaleString caption = new LocaleString(RequestContext.get().getLang().toString(), key);
        comboItems.add(new ComboItem(caption, value));
    }

    /**
     * Despite its name, returns the caption of the first item whose value equals the argument, or
     * null when none matches.
     */
    public String getValue(String value) {
        for (ComboItem item : comboItems) {
            if (item.getValue().equals(value)) {
                return item.getCaption().getLocaleValue();
            }
        }
        return null;
    }

}
