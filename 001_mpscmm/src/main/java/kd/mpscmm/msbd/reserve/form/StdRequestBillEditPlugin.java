/*
 * Bill plugin for the standard request bill. Its registerListener, afterDoOperation and
 * beforeDoOperation overrides only call the base class and add no behaviour, so the form acts
 * exactly as the base plugin does.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;

/**
 * 统一需求FORM插件
 */
public class StdRequestBillEditPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(final EventObject e) {
        super.registerListener(e);

    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
    }



    @Override
    public void beforeDoOperation(final BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

    }



}
