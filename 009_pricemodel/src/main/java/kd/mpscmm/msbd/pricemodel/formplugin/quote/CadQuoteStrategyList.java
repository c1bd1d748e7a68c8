/*
 * Shows only the pricing strategies that have at least one entry row whose quote scheme has the
 * use value "cost".
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

/**
 * 成本要素定价策略列表界面插件
 *
 */
public class CadQuoteStrategyList extends AbstractListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // The path runs through the entry rows, so a strategy is listed if any of its rows points
        // to a cost-use scheme.
        QFilter filter = new QFilter("entryentity.quotescheme.use", "=", "cost");
        e.getQFilters().add(filter);
    }
}
