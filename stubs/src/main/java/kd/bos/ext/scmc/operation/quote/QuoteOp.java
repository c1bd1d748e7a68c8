/* Stand-in for the Kingdee Cosmic platform: QuoteOp (the supply-chain "fetch price" form operation). */
package kd.bos.ext.scmc.operation.quote;

import kd.bos.form.operate.FormOperate;

public class QuoteOp extends FormOperate {
    public QuoteOp() {
    }

    public QuoteOp(String operateKey, String operateType, String entityId) {
        super(operateKey, operateType, entityId);
    }
}
