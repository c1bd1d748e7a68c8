/*
 * Restricts the lookup on the pricing-bill field of the cost-element pricing strategy form. The
 * form registers itself as the F7 listener in registerListener. When that field's selection list
 * opens, beforeF7Select adds an id filter, so only four fixed pricing bills can be picked. Lookups
 * on other fields are left as they are.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * 成本要素定价策略编辑界面插件
 *
 */
public class CadQuoteStrategyEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //【定价单据】
        BasedataEdit quoteEntity = this.getControl("quotebill");
        quoteEntity.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The list filter adds to any filters already on the parameter, and matches rows whose id
        // is one of these four entries.
        if ("quotebill".equals(name)) { //定价单据字段标识
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            List<String> ids = new ArrayList<>(16);
            ids.add("cad_purprices");
            ids.add("cad_outsourceprice");
            ids.add("cad_resourcerate");
            ids.add("cad_resourceout");
            showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",ids));
        }

    }
}
