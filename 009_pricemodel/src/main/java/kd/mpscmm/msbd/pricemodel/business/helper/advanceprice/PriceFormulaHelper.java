/*
 * Edits a price-formula text area on a form and turns stored formulas into readable text.
 * insertExpression and backSpaceExpression read the current cursor from the client view state
 * through getCursorIndex. They then rewrite the model value and queue a setTextareaCursorPosition
 * action carrying cursorIndex and ctrlKey, so the client moves its caret to match. tranExpression
 * swaps each formula variable for its caption from a serialized TreeNode. getFormulaObj and
 * initData copy values between the form fields fexpression, fdescription and ftranexpr and a
 * PriceFormulaExprInfo object.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.advanceprice;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.formula.FormulaEngine;
import kd.bos.lang.Lang;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceFormulaExprInfo;

/**
 * @description: 公式转换帮助类
 */
public class PriceFormulaHelper {

    /**
     * Key of the nested map, in the posted view state, that holds per-control cursor positions.
     */
    private static final String FOCUS = "focus";
    /** 数学运算符号 */
    private static final String[] OPERATERS = new String[] { "+", "-", "*", "/" };
    /**
     * Keys of the cursor action payload and the action name. The client reads these, so they must
     * stay in step with the client-side handler.
     */
    private static final String CURSOR_INDEX = "cursorIndex";
    private static final String CTRL_KEY = "ctrlKey";
    private static final String SET_TEXTAREA_CURSOR_POSITION = "setTextareaCursorPosition";
    /**
     * Model field keys shared by getFormulaObj and initData.
     */
    private static final String FDESCRIPTION = "fdescription";
    private static final String FTRANEXPR = "ftranexpr";
    private static final String FEXPRESSION = "fexpression";

    /**
     * 点变量时添加相应的变量,考虑现有光标位置之后
     */
    public static void insertExpression(IFormView view, String buttonKey, String textexpressionkey, String expressionStr) {
        int pos = getCursorIndex(view, buttonKey, textexpressionkey);
        String expression = (String)view.getModel().getValue(textexpressionkey);
        int cursorIndex;
        // An empty field takes the variable as-is, with no padding, and the cursor goes to its
        // end. Otherwise the variable is wrapped in spaces. Example: "a+b" with cursor 1 and
        // variable "x" gives "a x +b", with the cursor at 1+3=4.
        if (StringUtils.isBlank(expression)) {
            expression = expressionStr;
            cursorIndex = expressionStr.length();
        } else {
            String insertStr = " " + expressionStr + " ";
            expression = insertCharacter(expression, insertStr, pos);
            cursorIndex = pos + insertStr.length();
        }
        view.getModel().setValue(textexpressionkey, expression);
        Map<String, Object> cursorMap = new HashMap<>(8);
        cursorMap.put(CURSOR_INDEX, cursorIndex);
        cursorMap.put(CTRL_KEY, textexpressionkey);
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        // Without this action the client caret would stay where it was, not after the inserted
        // text.
        proxy.addAction(SET_TEXTAREA_CURSOR_POSITION, cursorMap);
    }

    /**
     * 按动退格键，删除未完成的内容 —— 公式字段按动退格键，则删掉以“运算符”或“以空格为结束符”的最后一段内容
     */
    public static void backSpaceExpression(IFormView view, String buttonKey, String textexpressionkey) {
        String expression = (String)view.getModel().getValue(textexpressionkey);
        if (!StringUtils.isBlank(expression)) {
            // 获取文本光标位置
            int cursorIndex = getCursorIndex(view, buttonKey, textexpressionkey);
            // 光标之前的字符串
            String part1 = expression.substring(0, cursorIndex);
            // 光标之后的字符串
            String part2 = expression.substring(cursorIndex);
            // 待删除的字符串
            String partDel = part1;
            // 依次取各运算符最后出现位置之后的字符串，若其后为空则删除该运算符本身
            for (String str : OPERATERS) {
                // Operators are tried in the fixed order + - * /, and each narrows partDel to the
                // text after its last occurrence. An operator at index 0 is ignored because the
                // test is > 0. If only spaces follow an operator, that operator itself becomes the
                // piece to delete.
                int lastIndex = partDel.lastIndexOf(str);
                if (lastIndex > 0) {
                    partDel = partDel.substring(lastIndex + str.length());
                    if ("".equals(partDel.trim())) {
                        partDel = str;
                        break;
                    }
                }
            }
            // Example: "price * 2 + qty" with cursor at the end narrows to " qty" after "+", then
            // to "qty", leaving "price * 2 + " with cursor 12. Pressing again on that text finds
            // only spaces after "+", deletes "+", and leaves "price * 2 " with cursor 10.
            String[] parts = partDel.split(" ");
            // 取按空格分隔后最后一个非空段作为待删除内容
            for (int i = parts.length - 1; i >= 0; i--) {
                if (!"".equals(parts[i].trim())) {
                    partDel = parts[i];
                    break;
                }
            }
            // With the cursor at 0, partDel is "" and lastIndexOf returns 0, so the text stays
            // unchanged.
            expression = part1.substring(0, part1.lastIndexOf(partDel)) + part2;
            cursorIndex = part1.substring(0, part1.lastIndexOf(partDel)).length();
            view.getModel().setValue(textexpressionkey, expression);
            Map<String, Object> cursorMap = new HashMap<>(8);
            cursorMap.put(CURSOR_INDEX, cursorIndex);
            cursorMap.put(CTRL_KEY, textexpressionkey);
            IClientViewProxy proxy = view.getService(IClientViewProxy.class);
            proxy.addAction(SET_TEXTAREA_CURSOR_POSITION, cursorMap);
        }
    }

    /**
     * 在指定位置插入任意长度字符串
     * @return 修改后的字符串
     */
    public static String insertCharacter(String pStr, String str, int pos) {
        // A pos past the end is clamped, so inserting "X" into "abc" at 5 gives "abcX". A negative
        // pos is not clamped and makes charAt throw.
        if (pStr.length() < pos) {
            pos = pStr.length();
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pos; i++) {
            sb.append(pStr.charAt(i));
        }
        sb.append(str);
        for (int i = pos; i < pStr.length(); i++) {
            sb.append(pStr.charAt(i));
        }
        return sb.toString();
    }

    /**
     * Falls back to the text length, or 0 when blank, then takes any position from the view state
     * posted under buttonKey. A "focus" map takes priority. If that map exists but lacks the
     * field, the top-level entry is not consulted and the length is kept. Stored positions must be
     * Integer for the int cast.
     */
    public static int getCursorIndex(IFormView view, String buttonKey, String textexpressionkey) {
        String textValue = (String)view.getModel().getValue(textexpressionkey);
        int cursorIndex = StringUtils.isBlank(textValue) ? 0 : textValue.length();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        Object listPostData = proxy.getViewState(buttonKey);
        if (listPostData instanceof Map) {
            Map<String, Object> map = (Map<String, Object>)listPostData;
            if (map.get(FOCUS) != null) {
                Map<String, Object> focus = (Map<String, Object>)map.get(FOCUS);
                if (focus.get(textexpressionkey) != null) {
                    cursorIndex = (int)focus.get(textexpressionkey);
                }
            } else if (map.get(textexpressionkey) != null) {
                cursorIndex = (int)map.get(textexpressionkey);
            }
        }
        return cursorIndex;
    }

    /**
     * 设置公式文本域光标位置
     * @param textexpressionkey 公式字段标识
     */
    public static void setCursorIndex(IFormView view, String textexpressionkey, int focusIndex) {
        // Same action payload that insertExpression and backSpaceExpression send, for callers that
        // have computed the position themselves.
        Map<String, Object> cursorMap = new HashMap<>(8);
        cursorMap.put(CURSOR_INDEX, focusIndex);
        cursorMap.put(CTRL_KEY, textexpressionkey);
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        proxy.addAction(SET_TEXTAREA_CURSOR_POSITION, cursorMap);
    }

    /**
     * 公式对象反序列化，如果json为空，构造空公式对象返回
     */
    public static PriceFormulaExprInfo deserialize(String json) {
        PriceFormulaExprInfo formulaObj = null;
        // Only null or "" yields the empty instance. A whitespace-only string still goes to the
        // JSON parser.
        if (StringUtils.isEmpty(json)) {
            formulaObj = PriceFormulaExprInfo.getInstance();
        } else {
            formulaObj = SerializationUtils.fromJsonString(json, PriceFormulaExprInfo.class);
        }
        return formulaObj;
    }

    /**
     * 公式表达式转换
     * 
     * @param expression 公式表达式
     * @param expressionCharacteristic 公式表达式特征信息
     * @return String
     */
    public static String tranExpression(String expression, String expressionCharacteristic) {
        String[] vars = extractVariables(expression);
        String tranExpression = tranExpression(expression, expressionCharacteristic, vars);
        return tranExpression;
    }

    /**
     * 公式表达式转换
     * 
     * @param expression 公式表达式
     * @param expressionCharacteristic 公式表达式特征信息
     * @param vars 公式中的变量
     * @return String
     */
    public static String tranExpression(String expression, String expressionCharacteristic, String[] vars) {
        String expressionDesc = expression;
        // Only the first variable is checked for blankness, and the expression is returned
        // untouched when there is nothing to translate.
        if (vars == null || vars.length == 0 || StringUtils.isBlank(vars[0])) {
            return expressionDesc;
        }
        TreeNode rootNode = new TreeNode();
        if (StringUtils.isNotEmpty(expressionCharacteristic)) {
            rootNode = (TreeNode)SerializationUtils.fromJsonString(expressionCharacteristic, TreeNode.class);
        }
        // 变量按长度降序排序，避免短变量替换掉长变量的一部分
        List<String> orderVars = new ArrayList<>(10);
        for (String str : vars) {
            orderVars.add(str);
        }
        // Longest first, with ties in reverse lexical order. With vars "qty" and "qty2", "qty2" is
        // replaced first, so "qty" cannot eat the start of it.
        orderVars.sort(new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {
                if (o1.length() > o2.length()) {
                    return -1;
                }
                if (o1.length() < o2.length()) {
                    return 1;
                }
                return o2.compareTo(o1);
            }
        });
        Map<String, String> tmpVariables = new HashMap<>(16);
        int i = 1;
        for (String str : orderVars) {
            // Placeholders are replaced first and captions substituted only afterwards, so a
            // caption containing another variable's name is not rewritten. The ### delimiters keep
            // ###1### from matching inside ###10###.
            String tempVariable = String.format("###%s###", String.valueOf(i));
            String varCaption = str;
            TreeNode node = rootNode.getTreeNode(str, 5);
            if (node != null) {
                varCaption = node.getText();
            } else {
                // When the full name has no node, the part after the first dot is tried. For
                // example, "bill.price" is looked up as "price". If neither is found, the raw
                // variable name is kept as the caption.
                String[] split = str.split("\\.", 2);
                if (split.length > 1) {
                    String curNodeId = split[1];
                    TreeNode curNode = rootNode.getTreeNode(curNodeId, 5);
                    if (curNode != null) {
                        varCaption = curNode.getText();
                    }
                }
            }
            tmpVariables.put(tempVariable, varCaption);
            expressionDesc = expressionDesc.replace(str, tempVariable);
            i++;
        }
        for (Map.Entry<String, String> tmpVariable : tmpVariables.entrySet()) {
            expressionDesc = expressionDesc.replace(tmpVariable.getKey(), tmpVariable.getValue());
        }
        return expressionDesc;
    }

    /**
     * 将界面上的公式数据赋值到公式对象的基础属性
     */
    public static void getFormulaObj(IDataModel model, PriceFormulaExprInfo formulaObj) {
        String expression = (String)model.getValue(FEXPRESSION);
        formulaObj.setExpression(expression);
        String desc = (String)model.getValue(FDESCRIPTION);
        // Description and translated expression are stored under the current language's key only,
        // leaving other languages' entries as they were.
        formulaObj.getDescription().setItem(Lang.get().toString(), desc);
        String tranexpr = (String)model.getValue(FTRANEXPR);
        formulaObj.getLocaleExprTran().setItem(Lang.get().toString(), tranexpr);
    }

    /**
     * 根据公式对象初始化界面数据
     * 
     * @param conditonJson 公式对象json
     */
    public static void initData(IDataModel model, String conditonJson) {
        // A null or empty JSON gives a blank object, so the form is still filled.
        PriceFormulaExprInfo formulaObj = deserialize(conditonJson);
        model.setValue(FEXPRESSION, formulaObj.getExpression());
        // fdescription is never restored here. ftranexpr is set only when the stored translation
        // map has entries, otherwise the field keeps its existing value.
        if (!formulaObj.getLocaleExprTran().isEmpty()) {
            model.setValue(FTRANEXPR, formulaObj.getLocaleExprTran().getLocaleValue());
        }
    }

    /**
     * 公式提取变量
     * 
     * @param expression 公式表达式
     */
    public static String[] extractVariables(String expression) {
        // 根据公式字符串，获取配置的全部变量
        String[] vars = FormulaEngine.extractVariables(expression);
        return vars;
    }
}
