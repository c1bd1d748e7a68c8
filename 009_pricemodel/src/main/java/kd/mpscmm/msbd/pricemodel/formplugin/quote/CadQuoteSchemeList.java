/*
 * Narrows the cost quote scheme list to records whose use field equals "cost", on top of the
 * filters the base list plugin sets.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 成本智能报价列表类
 */
public class CadQuoteSchemeList extends AbstractListPlugin {
    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("use", "=", "cost"));
    }
}
