/*
 * Runs a formula editor pop-up in which factor-tree clicks and operator buttons insert text into
 * the expression field, and every change to that field is translated for display. On open, the
 * "formula" parameter fills the model through PriceFormulaHelper.initData, and the "treenodes"
 * parameter supplies the factor tree, with a root of id "0" used otherwise. OK rebuilds the
 * formula object, fills it from the model, stores the translation under the current language and
 * returns it as JSON; a failure keeps the form open with a message. Cancel closes without
 * returning data.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.advanceprice;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.formula.excel.FormulaException;
import kd.bos.lang.Lang;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.PriceFormulaHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceFormulaExprInfo;

public class PriceFormulaDefinePlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    /**
     * Holds the editable expression text; insertion, clear and backspace all act on this field.
     */
    private static final String FEXPRESSION = "fexpression";

    private static final String TREENODES = "treenodes";

    private static final String FORMULA = "formula";

    private static final String BTNOK = "btnok";

    private static final String BTNCANCEL = "btncancel";

    private static final String CLR = "clr";

    private static final String BACKSPACE = "backspace";

    private static final String RIGHT_BRACKETS = ")";

    private static final String LEFT_BRACKETS = "(";

    /**
     * Id of the default root node; it is passed on as an empty string when clicked.
     */
    private static final String HEADNODEID = "0";

    private static final String TV_FIELDS = "tv_fields";

    /**
     * Shows either the translated expression or the error text from translation.
     */
    private static final String FTRANEXPR = "ftranexpr";

    @Override
    public void registerListener(EventObject e) {

        this.addClickListeners(BTNOK, BTNCANCEL);
        // Clicks from any button key that has no case in clickCompareButton, such as btnfunction,
        // insert nothing.
        this.addClickListeners("btnfunction", CLR, BACKSPACE);
        // 添加表达式运算符监听
        this.addClickListeners("btnadd", "btnsubtraction", "btnmultiplication", "btndivison", "btnleft", "btnright");

        // 增加表达式树节点点击监听
        TreeView tv = this.getView().getControl(TV_FIELDS);
        tv.addTreeNodeClickListener(this);

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 根据数据初始化面板
        String formula = (String)this.getView().getFormShowParameter().getCustomParam(FORMULA);
        // Runs only for new data and fills the model from the serialized formula the caller
        // passed.
        PriceFormulaHelper.initData(this.getModel(), formula);
    }

    @Override
    public void afterBindData(EventObject e) {
        IFormView view = getView();
        // 根据自定义参数构建节点树
        String treeNodeJson = (String)view.getFormShowParameter().getCustomParam(TREENODES);
        TreeView tree = (TreeView)view.getControl(TV_FIELDS);
        TreeNode treeNode = null;
        // Without a treenodes parameter the tree holds only the root, so there are no factors to
        // insert.
        if (StringUtils.isNotEmpty(treeNodeJson)) {
            treeNode = SerializationUtils.fromJsonString(treeNodeJson, TreeNode.class);
            tree.addNode(treeNode);
        } else {
            // 生成默认根节点
            treeNode = new TreeNode("", HEADNODEID,
                ResManager.loadKDString("计算因子", "PriceFormulaDefinePlugin_0", "mpscmm-msbd-pricemodel", new Object[0]));
            tree.addNode(treeNode);
        }
    }

    @Override
    public void beforePropertyChanged(PropertyChangedArgs e) {
        String selValue = e.getProperty().getName();

    }

    private void clickCompareButton(String compareKey) {
        String compareValue = "";
        // Maps each operator button key to the text it inserts, for example btnmultiplication to
        // "*". Any other key leaves the value empty, and nothing is inserted. The button key is
        // also handed to the helper.
        switch (compareKey) {
            case "btnadd":
                compareValue = "+";
                break;
            case "btnsubtraction":
                compareValue = "-";
                break;
            case "btnmultiplication":
                compareValue = "*";
                break;
            case "btndivison":
                compareValue = "/";
                break;
            case "btnleft":
                compareValue = LEFT_BRACKETS;
                break;
            case "btnright":
                compareValue = RIGHT_BRACKETS;
                break;
            default:
                break;
        }
        if (!StringUtils.isBlank(compareValue)) {
            PriceFormulaHelper.insertExpression(this.getView(), compareKey, FEXPRESSION, compareValue);
        }
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        String currNodeId = (String)e.getNodeId();
        if (HEADNODEID.equals(currNodeId)) {
            currNodeId = "";
        }
        // The clicked node's id, not its display text, goes into the expression; clicking the root
        // inserts an empty string.
        PriceFormulaHelper.insertExpression(this.getView(), TV_FIELDS, FEXPRESSION, currNodeId);
    }

    @Override
    public void treeNodeDoubleClick(TreeNodeEvent e) {

    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control)evt.getSource();
        String keySign = source.getKey();
        if (BTNOK.equals(keySign)) {
            String formula = (String)this.getView().getFormShowParameter().getCustomParam(FORMULA);
            // The formula object is rebuilt from the opening parameter, marked with type "btnok",
            // and then filled from the edited model by getFormulaObj.
            PriceFormulaExprInfo priceFormulaExpressionInfo = PriceFormulaHelper.deserialize(formula);
            priceFormulaExpressionInfo.setType(BTNOK);
            PriceFormulaHelper.getFormulaObj(this.getModel(), priceFormulaExpressionInfo);
            String fexpression;
            try {
                // An empty expression is returned without translation, so a cleared formula still
                // reaches the parent and the form closes.
                if (StringUtils.isEmpty(priceFormulaExpressionInfo.getExpression())) {
                    this.getView()
                        .returnDataToParent(SerializationUtils.toJsonString(priceFormulaExpressionInfo));
                    this.getView().close();
                    return;
                }
                // 表达式翻译获取
                String json = (String)this.getView().getFormShowParameter().getCustomParam(TREENODES);
                String tranExpr = PriceFormulaHelper.tranExpression(priceFormulaExpressionInfo.getExpression(), json);
                // The translation is stored under the key of the current language.
                priceFormulaExpressionInfo.getLocaleExprTran().setItem(Lang.get().toString(), tranExpr);
            } catch (Exception exp) {
                fexpression = String.format(ResManager.loadKDString("表达式有语法错误：%s", "PriceFormulaDefinePlugin_1",
                    "mpscmm-msbd-pricemodel", new Object[0]), exp.getMessage());
                this.getView().showErrorNotification(fexpression);
                return;
            }
            this.getView().returnDataToParent(SerializationUtils.toJsonString(priceFormulaExpressionInfo));
            this.getView().close();

        } else if (BTNCANCEL.equals(keySign)) {
            // 取消
            PriceFormulaExprInfo.getPriceFormulaExpressionInfo(BTNCANCEL);
            this.getView().close();

        } else if (CLR.equals(keySign)) {
            this.getModel().setValue(FEXPRESSION, "");
            // Clearing also moves the cursor to position 0, so the next insertion starts at the
            // beginning.
            PriceFormulaHelper.setCursorIndex(this.getView(), FEXPRESSION, 0);

        } else if (BACKSPACE.equals(keySign)) {
            PriceFormulaHelper.backSpaceExpression(this.getView(), BACKSPACE, FEXPRESSION);

        } else {
            clickCompareButton(keySign);
        }

    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each edit of the expression is re-translated into ftranexpr, and an empty expression
        // clears the translation.
        if (e.getProperty().getName().equalsIgnoreCase(FEXPRESSION)) {
            String expression = (String)this.getModel().getValue(FEXPRESSION);
            if (StringUtils.isEmpty(expression)) {
                this.getModel().setValue(FTRANEXPR, "");
                return;
            }
            String json = (String)this.getView().getFormShowParameter().getCustomParam(TREENODES);
            String tranExpr = "";
            try {
                tranExpr = PriceFormulaHelper.tranExpression(expression, json);
            } catch (FormulaException formulaEx) {
                // For a FormulaException, the message of its cause is shown when a cause exists,
                // otherwise its own message; any other exception shows fixed localized text.
                tranExpr = formulaEx.getCause() != null ? formulaEx.getCause().getMessage() : formulaEx.getMessage();
            } catch (Exception ex) {
                tranExpr = ResManager.loadKDString("表达式语法解析错误，自动翻译失败。", "PriceFormulaDefinePlugin_2",
                    "mpscmm-msbd-pricemodel", new Object[0]);
            }
            this.getModel().setValue(FTRANEXPR, tranExpr);
        }
    }

}
