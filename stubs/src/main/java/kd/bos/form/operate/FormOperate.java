/* Stand-in for the Kingdee Cosmic platform: FormOperate. */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
    public FormOperate() {
    }

    public FormOperate(String operateKey, String operateType, String entityId) {
        super(operateKey, operateType, entityId);
    }
}
