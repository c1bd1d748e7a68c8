/*
 * List plugin that shows the operation result's message as a tip notification after the donothing
 * operation finishes; other operation keys are ignored.
 */
package kd.mpscmm.msbd.reserve.form;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.plugin.AbstractListPlugin;

public class TestReserveList extends AbstractListPlugin {

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e){
        super.afterDoOperation(e);
        final String op = e.getOperateKey();
        switch (op) {
            case "donothing":
                OperationResult result = e.getOperationResult();
                String message = result.getMessage();
                // The second argument is the display duration passed to showTipNotification along
                // with the result message.
                this.getView().showTipNotification(message,100000);
                break;
        }
    }
}
