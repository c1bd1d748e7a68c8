/* Stand-in for the Kingdee Cosmic platform: AbstractOperate. */
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.IFormView;

/** An operation invoked on a form: key, type, entity and option; the host's view runs it. */
public class AbstractOperate {
    private String operateKey;
    private String operateType;
    private String entityId;
    private OperateOption option = OperateOption.create();
    private IFormView view;

    public AbstractOperate() {
    }

    public AbstractOperate(String operateKey, String operateType, String entityId) {
        this.operateKey = operateKey;
        this.operateType = operateType;
        this.entityId = entityId;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public OperateOption getOption() {
        return option;
    }

    public void setOption(OperateOption option) {
        this.option = option == null ? OperateOption.create() : option;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }
}
