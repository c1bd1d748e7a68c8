/* Stand-in for the Kingdee Cosmic platform: ExpressionParameter. */
package kd.bos.entity.formula;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.function.FunctionManage;

/** An expression with the data model it reads and the row it runs on. */
public class ExpressionParameter {

    private final String expression;
    private final RowDataModel dataModel;
    private FunctionManage funcLib;

    public ExpressionParameter(String expression, RowDataModel dataModel) {
        this.expression = expression;
        this.dataModel = dataModel;
    }

    public String getExpression() {
        return expression;
    }

    public RowDataModel getDataModel() {
        return dataModel;
    }

    public FunctionManage getFcunLib() {
        return funcLib;
    }

    public void setFcunLib(FunctionManage funcLib) {
        this.funcLib = funcLib;
    }

    public void setActiveRow(DynamicObject row) {
        dataModel.setActiveRow(row);
    }

    public DynamicObject getActiveRow() {
        return dataModel.getActiveRow();
    }
}
