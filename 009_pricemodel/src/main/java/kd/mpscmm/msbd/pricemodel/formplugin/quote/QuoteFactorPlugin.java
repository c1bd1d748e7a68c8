/*
 * Edit plugin for pricing parameters. The user picks a pricing bill, then picks a price-factor
 * field for each entry row from a tree of that bill's fields. Clicking quotefactorname collects
 * the bill's visible fields that fire update events and groups entry fields under their entry. The
 * tree goes to the botp_selectfield modal as JSON, and closedCallBack writes the chosen field's
 * caption and path into the current row. Changing the pricing bill stores the old value in the
 * page cache and asks for confirmation. confirmCallBack then either clears the entry or restores
 * the cached bill.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteHelper;

/**
 * 【定价参数】编辑插件
 *
 *
 */

public class QuoteFactorPlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

    private static final Log log = LogFactory.getLog(QuoteSchemePlugin.class);

    //标准弹框界面ID
    private static final String FORMID_SELECTFIELD = "botp_selectfield";

    //树根节点集合标识
    private static final String SOURCETREENODES = "treenodes";
    //源弹框关闭标识
    private static final String CALLBACK_SOURCEFIELD = "sourcefieldcallback";

    /**
     * Callback id of the confirm dialog raised when the pricing bill changes; confirmCallBack
     * matches on it.
     */
    private static final String CALLBACK_CALLBACKQUOTEBILL = "callbackquotebill";

    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit quoteBillField = this.getView().getControl("quotebill");
        quoteBillField.addBeforeF7SelectListener(this);

        // Clicks on the factor-name field open the field tree.
        this.addClickListeners(new String[]{"quotefactorname",CALLBACK_SOURCEFIELD});
    }

    /**
     * 属性字段变更事件，切换定价单据时确认是否清空取价因素
     *
     * @param e
     */
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        String key = e.getProperty().getName();
        //获取旧值
        Object oldValue = e.getChangeSet()[0].getOldValue();
        // The old value is null when the bill is first filled in, so no confirmation is needed.
        // Only the first entry of the change set is looked at.
        if (oldValue == null) {
            return;
        }
        if ("quotebill".equals(key)) { //顶部【定价单据】字段值变化
            DynamicObject dy = (DynamicObject) oldValue; //获取旧值
            // The pricing bill's primary key is its entity identifier string; closedCallBack uses
            // the same value to load entity metadata.
            String numberbill = (String)dy.getPkValue(); //单据标识
            IPageCache pageCache = this.getPageCache();  //缓存旧值
            // The model already holds the new value while the dialog is open. The old key must be
            // cached now so that a "No" answer can put it back.
            pageCache.put("quotebill", numberbill);//定价单据的标识

            // The answer arrives later in confirmCallBack under CALLBACK_CALLBACKQUOTEBILL, not as
            // a return value here.
            ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CALLBACK_CALLBACKQUOTEBILL, this);
            this.getView().showConfirm(ResManager.loadKDString("切换“取价单据”将清空取价因素字段明细，是否确认切换？",
                    "QuoteFactorPlugin_0", "scmc-plat-formplugin"), MessageBoxOptions.YesNo, confirmCallBack);
            //等待二次确认
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String fieldKey = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();

        switch (fieldKey) {
            // Filtering of the pricing-bill lookup is left to QuoteHelper.registerQuoteBill, with
            // null and false as its extra arguments. All other fields keep their default lookup.
            case "quotebill": //定价单据
                //定义基础资料过滤
                QuoteHelper.registerQuoteBill(e,null,false);
                break;
            default:break;
        }
    }

    /**
     * 点击取价因素名称：打开字段选择树。
     *
     * @param evt
     */
    public void click(EventObject evt) {
        Control c = (Control) evt.getSource();
        if (c.getKey().equals("quotefactorname")) {
            //校验【定价单据】是否为空
            DynamicObject dynamicObject = (DynamicObject) this.getModel().getValue("quotebill");
            // The tree is built from the selected bill, so without one the user gets a tip and no
            // dialog opens.
            if (dynamicObject == null) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "请先选择取价单据。", "QuoteFactorPlugin_1",
                        "scmc-plat-formplugin"));
                return;
            }

            this.showSortBillTree();
        }
    }

    /**
     * 打开【定价单据】字段高级过滤，构建对应字段选择树
     */
    private void showSortBillTree(){

        // The bill's number is used both as the entity key for metadata and to tell header fields
        // from entry fields below.
        DynamicObject quoteSrcType = (DynamicObject) this.getModel().getValue("quotebill");
        String number = quoteSrcType.getString("number");

        //动态构造弹窗树，取定价实体对应的可更新字段
        //获取定价可更新字段
        Set<String> propertyChangeFields = getPropertyChangeFields(number);
        //获取定价实体所有字段
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
        Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();//key：字段唯一标识

        //删除定价实体不可更新的字段
        Set<String> numbers = new HashSet<>();
        // Removes every field that is not visible with update events turned on. The fields are
        // collected into a second set first, so the map is not changed while its key set is being
        // iterated.
        for (String fieldKey : allFields.keySet()) {
            boolean contains = propertyChangeFields.contains(fieldKey);
            if (!contains) {
                numbers.add(fieldKey);
            }
        }
        if (numbers.size() >0){
            for (String num : numbers) {
                boolean hasField = allFields.containsKey(num);
                if (hasField) {
                    allFields.remove(num);
                }
            }
        }
        //构造字段的树节点集合，跳过子单据体字段
        List<Map<String,String>> sortFieldsList = new ArrayList<>();//主单字段
        List<Map<String,String>> sortEntryFieldsList = new ArrayList<>();//分录字段
        DynamicObject priceSource = (DynamicObject) this.getModel().getValue("quotebill");
        String rootName  = priceSource.getString("name");
        String rootNumber = priceSource.getString("number");
        //构造树根节点
        TreeNode root = new TreeNode();
        root.setId(rootNumber);
        root.setText(rootName);

        //构造字段树的节点集合
        for (Map.Entry<String, IDataEntityProperty> entry : allFields.entrySet()){
            IDataEntityProperty field = entry.getValue();
            // The owning entity's name decides where a field is grouped. Fields whose parent is
            // the bill itself are header fields; any other parent is treated as an entry.
            String parentName = field.getParent().getName();
            IDataEntityType parent = field.getParent();//判断字段是否为子单据体
            // Fields of sub-entries are left out, so the tree is never deeper than bill, entry,
            // field.
            if (parent instanceof SubEntryType){
                continue;
            } else {
                if (!number.equals(parentName)){//非主表
                    // An entry field gets the identifier "entry.field" and the caption
                    // "EntryCaption.FieldCaption". buildSortFieldsTree splits both on the dot to
                    // build the entry node and its field node.
                    Map<String, String> StringMap = new HashMap<>(2);
                    //拼接成 父实体标识.字段标识 的格式
                    String sourceSign = parentName.concat(".").concat(field.getName());
                    String sourceSignName = field.getParent().getDisplayName().getLocaleValue()
                            .concat(".").concat(field.getDisplayName().getLocaleValue());
                    log.info("字段全路径===".concat(sourceSignName));
                    // The full caption from EntityParseHelper is only written to the log; the node
                    // keeps the plainer caption built above.
                    String sourceSignName_origin = EntityParseHelper.buildPropFullCaption(dataEntityType, sourceSign);
                    log.info("字段原始全路径===".concat(sourceSignName_origin));
                    StringMap.put("number",sourceSign); //节点标识
                    StringMap.put("name",sourceSignName);//节点显示名称
                    sortEntryFieldsList.add(StringMap);
                } else {//主表字段

                    Map<String, String> StringMap = new HashMap<>(2);

                    String sourceSign = field.getName();
                    String sourceSignName = field.getDisplayName().getLocaleValue();
                    log.info("字段全路径===".concat(sourceSignName));
                    String sourceSignName_origin = EntityParseHelper.buildPropFullCaption(dataEntityType, sourceSign);
                    log.info("字段原始全路径===".concat(sourceSignName_origin));
                    StringMap.put("number",sourceSign); //节点标识
                    StringMap.put("name",sourceSignName);//节点显示名称
                    sortFieldsList.add(StringMap);
                }
            }
        }

        //构造字段的树节点集合
        List<Map<String,String>> allSortFieldsList = new ArrayList<>(sortFieldsList.size()+sortEntryFieldsList.size());
        // Header fields are added before entry fields, so header nodes come first under the root.
        allSortFieldsList.addAll(sortFieldsList);
        allSortFieldsList.addAll(sortEntryFieldsList);
        // With no eligible field the method ends and no dialog is shown.
        if(allSortFieldsList.size() !=0){
            //调用方法增加树，并根据单据类型实体单据对象构建树节点
            buildSortFieldsTree(allSortFieldsList);
        }
    }

    /**
     * 调用方法增加树，并根据单据类型实体单据对象构建树节点
     * @param allSortFieldsList 所有字段节点
     */
    private void buildSortFieldsTree(List<Map<String,String>> allSortFieldsList){
        //构造子节点
        DynamicObject priceSource = (DynamicObject) this.getModel().getValue("quotebill");
        // The root node gets the bill's number as its id and the bill's name as its text.
        String rootName  = priceSource.getString("name");
        String rootNumber = priceSource.getString("number");
        //给树根节点赋值
        TreeNode root = new TreeNode();
        root.setId(rootNumber);
        root.setText(rootName);
        //创建树二级节点的唯一标识集合
        ArrayList<String> entryNumbers = new ArrayList<>();
        // Entries are only known by the order in which they appear. entryNumbers records the entry
        // ids whose node has already been made.
        for (Map<String, String> sortFields : allSortFieldsList){
            String nodeNumber = sortFields.get("number");//获取数据实体字段标识
            String nodeName = sortFields.get("name");//获取数据实体字段名称
            //拆分数据实体标识，判断是主表字段还是子单据字段
            String[] splitNumber = nodeNumber.split("\\.");
            // A one-part identifier is a header field and becomes a direct child of the root.
            if(splitNumber.length==1){//主表字段
                //构建树上二级字段节点
                TreeNode child =  new TreeNode();
                child.setText(nodeName);//节点名称
                child.setId(nodeNumber);//字段标识
                root.addChild(child);
            } else if (splitNumber.length > 1){//子单据字段
                // The caption is split the same way as the identifier. Index 0 and 1 only line up
                // when the entry caption has no other dot.
                String[] splitName = nodeName.split("\\.");
                // For example, after "billentry.material" has made node billentry, a later
                // "billentry.qty" takes this branch and finds that node by its caption at depth 1.
                if (entryNumbers.contains(splitNumber[0])) {
                    // The lookup goes by caption text, not by id, so entry captions must be unique
                    // among the root's children.
                    TreeNode child = root.getTreeNodeByText(splitName[0], 1);
                    //构建树上三级子单据字段节点
                    TreeNode grandSon = new TreeNode();
                    // The field node's id is only the field key, without the entry prefix.
                    grandSon.setId(splitNumber[1]);
                    grandSon.setText(splitName[1]);
                    log.info("字段分解路径ID===".concat(splitNumber[1]));
                    log.info("字段分解路径===".concat(splitName[1]));
                    child.addChild(grandSon);
                } else {
                    //构建树上二级子单据字段节点
                    TreeNode child = new TreeNode();
                    // First field of a new entry: the entry node is created under the root and its
                    // first field is attached straight away.
                    child.setText(splitName[0]);
                    child.setId(splitNumber[0]);
                    root.addChild(child);
                    //构建树上三级子单据字段节点
                    TreeNode grandSon = new TreeNode();
                    grandSon.setId(splitNumber[1]);
                    grandSon.setText(splitName[1]);
                    log.info("字段分解路径ID0===".concat(splitNumber[0]));
                    log.info("字段分解路径0===".concat(splitName[0]));
                    log.info("字段分解路径ID===".concat(splitNumber[1]));
                    log.info("字段分解路径===".concat(splitName[1]));
                    child.addChild(grandSon);
                    //将二级子单据标识添加到集合
                    entryNumbers.add(splitNumber[0]);
                }
            }
        }

        //根路径默认展开
        root.setIsOpened(true);
        //判断是否包含字段
        if(root.getChildren()== null){
            // A root without children opens no dialog.
            return;
        }
        // 选择字段树，已经包含寻源字段的选择，这里传参数即可
        this.showSrcFieldForm(root);
    }

    /**
     * 获取对应表单的可更新字段
     * @param entityName
     */
    private Set<String> getPropertyChangeFields(String entityName)
    {
        //定义可更新字段集合
        Set<String> keySet = new HashSet<>();
        // An empty name, an unknown form, or a form without items all give an empty set.
        // showSortBillTree then removes every field and shows nothing.
        if (StringUtils.isEmpty(entityName))
        {
            return keySet;
        }
        //获取定价单据元数据
        MetaCategory metaCategory = MetaCategory.Form;
        // The form id comes from the entity number, and then the runtime form layout is read, so
        // only fields placed on the form are considered.
        String id = MetadataDao.getIdByNumber(entityName, metaCategory);
        if (StringUtils.isEmpty(id))
        {
            return keySet;
        }
        AbstractMetadata metadata = MetadataDao.readRuntimeMeta(id, metaCategory);
        List<ControlAp<?>> items = ((FormMetadata)metadata).getItems();
        if (items == null)
        {
            return keySet;
        }

        for (ControlAp<?> item : items)
        {
            if (item instanceof FieldAp)
            {
                // Only field controls count. A field is kept when it fires update events and is
                // not hidden.
                FieldAp fieldAp = (FieldAp)item;
                //判断是否可更新
                if (fieldAp.isFireUpdEvt() && !item.isHidden())
                {
                    keySet.add(item.getKey());
                }
            }

        }

        return keySet;
    }

    /**
     * 调用树弹窗
     * @param billNode
     */
    private void showSrcFieldForm(TreeNode billNode){

        // Opens botp_selectfield modally with the tree serialized to JSON under "treenodes". Its
        // close is routed back under CALLBACK_SOURCEFIELD.
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        String nodesJson = SerializationUtils.toJsonString(billNode);//将billNode转成json字符串
        showParameter.getCustomParams().put(SOURCETREENODES, nodesJson);
        //设置源字段弹框关闭标识
        showParameter.setCloseCallBack(new CloseCallBack(this, CALLBACK_SOURCEFIELD));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        // 显示弹框
        this.getView().showForm(showParameter);
    }
    /**
     * 弹框关闭后处理
     *
     * @param e
     */
    public void closedCallBack(ClosedCallBackEvent e) {
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // Closing without a return value, for example by cancelling, changes nothing.
        if (StringUtils.isEmpty(actionId) || returnData == null) {
            return;
        }
        //选择取价因素字段
        if (CALLBACK_SOURCEFIELD.equals(actionId)) { //确定成功
            // The selection form returns the chosen field's identifier as a string, either "field"
            // or "entry.field".
            String number = (String) e.getReturnData();
            if (StringUtils.isEmpty(actionId) || number == null) {
                return;
            }
            // The result goes into whichever entryentity row is current, so the row the user
            // clicked on needs to stay selected.
            int entirety = this.getModel().getEntryCurrentRowIndex("entryentity");
            Object quotebill = this.getModel().getValue("quotebill");
            String bill = (String) ((DynamicObject) quotebill).getPkValue();
            MainEntityType srcBillMainType = MetadataServiceHelper.getDataEntityType(bill);
            PropTreeBuildOption option = new PropTreeBuildOption();
            option.setIncludePKField(false);
            // The caption is rebuilt from the bill's metadata and the returned path. The caption
            // and the identifier are then written to the same row.
            String fieldCaption = EntityParseHelper.buildPropFullCaption(srcBillMainType, number);
            this.getModel().setValue("quotefactorname", fieldCaption, entirety);//取价因素名字
            this.getModel().setValue("quotefactornumber", number, entirety);//取价因素标识
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String actionId = event.getCallBackId();
        //处理定价单据切换后的变更
        if (CALLBACK_CALLBACKQUOTEBILL.equals(actionId)) {
            // On "Yes", the factor fields of each row are cleared, and then all rows are removed
            // and one empty row is added. The entry always ends up with exactly one blank row.
            if ("Yes".equals(event.getResultValue())) {
                //清空单据体
                DynamicObjectCollection entitys = this.getModel().getEntryEntity("entryentity");
                for (DynamicObject entity : entitys) { //若取价因素没有删除，则手动清空
                    entity.set("quotefactorname", null);
                    entity.set("quotefactornumber", null);
                }
                this.getModel().deleteEntryData("entryentity");//清空所有
                this.getModel().createNewEntryRow("entryentity");//新增一行

            } else if ("No".equals(event.getResultValue())) { //取消变更，定价单据恢复

                // On "No", the old pricing bill key cached in propertyChanged is written back.
                IPageCache pageCache = this.getPageCache();
                String quotebill = pageCache.get("quotebill");//获取缓存中旧的定价单据
                // Setting the value inside beginInit/endInit keeps the restore from being handled
                // as a user change. Without it, propertyChanged would prompt again.
                this.getModel().beginInit();
                this.getModel().setValue("quotebill", quotebill);
                this.getModel().endInit();
                // The view is refreshed explicitly because a value set during init is not shown on
                // the form otherwise.
                this.getView().updateView("quotebill");
            }
        }
    }
}
