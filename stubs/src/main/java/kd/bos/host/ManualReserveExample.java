/* Stand-in host: one short example of the sales app's sales order plug-in (sm_salorder), the caller of the reservation
   service's manual reservation ReserveService.doManualReserveService. Toolbar item "manualreserve" hands it the bill,
   the selected rows of "billentry" and the form's view; the service opens msmod_manual_select, whose plug-in then
   opens msmod_manulreserve. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.mpscmm.msbd.reserve.mservice.ReserveService;

public class ManualReserveExample extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("tbmain");
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        if (!"manualreserve".equals(e.getItemKey())) {
            return;
        }
        List<Object> entryIds = new ArrayList<>();
        for (int row : ((EntryGrid) getView().getControl("billentry")).getSelectRows()) {
            entryIds.add(getModel().getEntryRowEntity("billentry", row).getPkValue());
        }
        ReserveService.doManualReserveService("sm_salorder", String.valueOf(getModel().getDataEntity().getPkValue()),
                JSON.toJSONString(entryIds), getView());
    }
}
