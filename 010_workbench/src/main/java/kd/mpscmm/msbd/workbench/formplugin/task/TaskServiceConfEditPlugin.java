/*
 * Edits a task-service configuration whose choices all come from the bill object picked in
 * billobj. The bill operation, business org and entry key dropdowns and the common filter grid are
 * rebuilt from that object's metadata when the form binds and whenever the bill object or entry
 * options change. Property changes clear the fields that depend on the changed value. Replacing an
 * existing bill object first asks for confirmation and puts the old value back on cancel. Saving
 * turns the grid condition into stored JSON plus a filter script, and the task subject button
 * opens a modal form whose returned map is stored.
 */
package kd.mpscmm.msbd.workbench.formplugin.task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.OrgProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.Entity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;

public class TaskServiceConfEditPlugin extends AbstractBasePlugIn {

    private final static String BILL_OBJ = "billobj";
    private final static String BILL_OPERATION = "billoperation";
    private final static String BIZ_ORG = "bizorg";
    /**
     * Callback id shared by the confirm dialog opened in billObjChange and the dispatch in
     * confirmCallBack.
     */
    private final static String BILL_OBJ_CB = "billobjCB";
    private final static String COMMON_FILTER = "commonfilter";
    /**
     * The keys of the two fields holding the common filter: beforeSave writes the formula and the
     * JSON, and beforeBindData reads the JSON back into the grid.
     */
    private final static String COMMON_FILTER_FORMULA = "filterformula_tag";
    private final static String COMMON_FILTER_JSON = "filterjson_tag";
    
    private final static String OPERATION_NAME = "operationname";
    private final static String ENTRY_KEY = "entrykey";
    private final static String GEN_TASK_BY_ENTRY="gentaskbyentry";
    private final static String TASK_SUBJECT_CFG = "tasksubjectcfg";
    private final static String TASK_SUBJECT="tasksubject";
    @Override
    public void registerListener(EventObject event) {
        super.registerListener(event);
        
        // Registers the button listener on the task subject field so that its button press reaches
        // click().
        TextEdit taskSubject = this.getControl(TASK_SUBJECT);
        taskSubject.addButtonClickListener(this);
    }

    @Override
    public void beforeBindData(EventObject e) {
        // The dropdowns are filled before binding because they hold no persisted items.
        // setOrgItems also reads gentaskbyentry and entrykey from the model to decide whether to
        // add entry-level org fields.
        super.beforeBindData(e);
        
        // 单据操作
        setOperationItems();
        // 业务组织
        setOrgItems();
        // 分录标识
        setEntryItems();
        
        // 公共条件
        updateCommonFilter();
        // updateCommonFilter has just reset the grid to an empty condition, so the saved JSON is
        // applied afterwards to restore the persisted condition. Blank JSON leaves an empty
        // condition.
        FilterGrid filterGrid = this.getControl(COMMON_FILTER);
        String commonFilterJson = this.getModel().getDataEntity().getString(COMMON_FILTER_JSON);
        FilterCondition condition;
        if (StringUtils.isBlank(commonFilterJson)) {
            condition = new FilterCondition();
        } else {
            condition = SerializationUtils.fromJsonString(commonFilterJson, FilterCondition.class);
        }
        filterGrid.SetValue(condition);
    }
    
    @Override
    public void click(EventObject evt) {
    	super.click(evt);
    	IDataModel model = this.getModel();
    	Control control = (Control)evt.getSource();
    	String key = control.getKey();
    	// The subject dialog needs a bill object, and when tasks are generated per entry it also
    	// needs an entry key. If either is missing, a tip is shown and nothing opens.
    	if(TASK_SUBJECT.equals(key)) {
    		 DynamicObject billObj = (DynamicObject) model.getValue(BILL_OBJ);
    		 if (billObj == null) {
    	            this.getView().showTipNotification(ResManager.loadKDString("请先选择单据对象。",
    	                    "TaskServiceConfEditPlugin_1", "mpscmm-msbd-workbench"));
    	            return;
    	        }
    		 boolean genTaskByEntry = (boolean)this.getModel().getValue(GEN_TASK_BY_ENTRY);
    		 String entryKey = (String)this.getModel().getValue(ENTRY_KEY);
    		 if(genTaskByEntry && StringUtils.isEmpty(entryKey)) {
    			this.getView().showTipNotification(ResManager.loadKDString("按分录生成任务时请先选择单据体标识。",
    	                    "TaskServiceConfEditPlugin_2", "mpscmm-msbd-workbench")); 
    			return;
    		 }
    	     // The bill object's number is passed to the dialog under the parameter name
    	     // entryNumber.
    	     String billObjNum = billObj.getString("number");
    	     showTaskSubject(billObjNum);
    	}
    }
    
    private void showTaskSubject(String entryNumber) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("msbd_tasksubject_cfg");
		showParameter.setCustomParam("entryNumber",entryNumber);
		// The current subject config, entry key and per-entry flag are passed so the dialog can
		// open from the present settings.
		Object taskSubjectConf = this.getModel().getValue(TASK_SUBJECT_CFG);
		Object entryKey = this.getModel().getValue(ENTRY_KEY);
		Object genTaskByEntry = this.getModel().getValue(GEN_TASK_BY_ENTRY);
		showParameter.setCustomParam("tasksubjectcfg",taskSubjectConf);
		showParameter.setCustomParam("entrykey", entryKey);
		showParameter.setCustomParam("gentaskbyentry", genTaskByEntry);
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The action id "taskSubject" is what closedCallBack matches before it applies the
		// returned data.
		CloseCallBack closeCallBack = new CloseCallBack(this, "taskSubject");
		showParameter.setCloseCallBack(closeCallBack);
		this.getView().showForm(showParameter);
	}

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String propertyName = args.getProperty().getName();
        ChangeData[] changeSet = args.getChangeSet();
        // Only the first row of the change set is read, so each handler acts on a single old/new
        // pair.
        Object newValue = changeSet[0].getNewValue();
        Object oldValue = changeSet[0].getOldValue();
        switch (propertyName) {
            // The group handler gets the old value because what it clears depends on the group
            // being left.
            case "group":// 任务分组
                taskServiceChange(oldValue);
                break;
            case  BILL_OBJ:// 单据对象
                billObjChange(oldValue);
                break;
            case  BILL_OPERATION:// 单据操作
                operationChange(newValue);
                break;
            case ENTRY_KEY:
            	entryChange(newValue);
            	break;
            case GEN_TASK_BY_ENTRY:
            	genTaskByEntryChange(newValue);
            	break;
            case TASK_SUBJECT:
            	taskSubjectChange(newValue);
            	break;
            default:
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
 
        // Only the save operation gets extra handling; every other operation passes through
        // unchanged.
        String key = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("save".equals(key)) {
            beforeSave();
        }
    }

    /**
     * 保存前处理
     */
    private void beforeSave() {
        // Without a bill object there is no entity type to build a filter against. The grid state
        // is then not written, and the stored JSON and formula keep their previous values.
        DynamicObject billObj = this.getModel().getDataEntity().getDynamicObject(BILL_OBJ);
        if (billObj == null) {
            return;
        }
        FilterGrid Grid = this.getControl(COMMON_FILTER);
        FilterCondition condition = Grid.getFilterGridState().getFilterCondition();
        String jsonStr = SerializationUtils.toJsonString(condition);
        String billObjNum = billObj.getString("number");
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(billObjNum);
        // The filter is built against the bill object's main entity type. The first script
        // returned by buildFilterScript is the one stored as the formula.
        FilterBuilder filterBuilder = new FilterBuilder(entityType, condition);
        filterBuilder.buildFilter(false);
        String[] scripts = filterBuilder.buildFilterScript();
        // 公共条件JSON
        this.getModel().setValue(COMMON_FILTER_JSON, jsonStr);
        // 公共条件公式
        this.getModel().setValue(COMMON_FILTER_FORMULA, scripts[0]);
    }

    /**
     * 任务分组改变
     */
    private void taskServiceChange(Object oldValue) {
        if (Objects.isNull(oldValue)) {
            return;
        }
        // Leaving the group numbered TaskCreate clears the task service group, org, entry key,
        // subject and subject config. Leaving TaskUnCreate clears only the task service group.
        // Leaving any other group, or setting a group from empty, clears nothing.
        String serviceName = ((DynamicObject) oldValue).getString("number");
        if ("TaskCreate".equals(serviceName)) {
            this.getModel().setValue("taskservicegroup", null);
            this.getModel().setValue(BIZ_ORG, null);
            this.getModel().setValue(ENTRY_KEY, null);
            this.getModel().setValue(TASK_SUBJECT, null);
            this.getModel().setValue(TASK_SUBJECT_CFG, null);
        } else if ("TaskUnCreate".equals(serviceName)) {
            this.getModel().setValue("taskservicegroup", null);
        }
    }

    /**
     * 单据对象改变
     */
    private void billObjChange(Object oldValue) {
        // When a bill object was already set, nothing is cleared yet. The old primary key travels
        // as JSON in the dialog's custom value, so a cancel can restore it in billObjConfirmCB.
        // Going from empty to a first bill object skips the dialog and rebuilds at once.
        if (oldValue != null) {
            DynamicObject oldBillObj = (DynamicObject) oldValue;
            Map<Object, Object> confirmInfo = new HashMap<>(16);
            confirmInfo.put("billobj", oldBillObj.getPkValue());
            String msg = ResManager.loadKDString("切换单据对象将清除页面单据对象配置信息，确认是否继续操作？",
                    "TaskServiceConfEditPlugin_0", "mpscmm-msbd-workbench");
            ConfirmCallBackListener callBackListener = new ConfirmCallBackListener(BILL_OBJ_CB, this);
            this.getView().showConfirm(msg, null, MessageBoxOptions.OKCancel, ConfirmTypes.Default,
                    callBackListener, null, SerializationUtils.toJsonString(confirmInfo));
        } else {
            updateCommonFilter();
            // 重新设置单据操作
            setOperationItems();
            // 重新设置业务组织
            setOrgItems();
            // 设置按分录生成时的分录标识字段
            setEntryItems();
            // 重设单据操作属性
            this.getModel().setValue(BILL_OPERATION, null);
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);

        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        String customValue = event.getCustomVaule();

        if (BILL_OBJ_CB.equals(callBackId)) {
            billObjConfirmCB(result, customValue);
        }
    }

    private void billObjConfirmCB(MessageBoxResult result, String customValue) {
        // A blank custom value carries no old primary key, so there is nothing to restore or
        // clear.
        if (StringUtils.isBlank(customValue)) {
            return;
        }
        
        Map<Object, Object> confirmInfo = SerializationUtils.fromJsonString(customValue, Map.class);
        // On Yes, every field derived from the old bill object is cleared before the dropdowns and
        // grid are rebuilt. Because the entry key is already null, setOrgItems lists only
        // header-level org fields.
        if (MessageBoxResult.Yes.equals(result)) {
            this.getModel().setValue(BILL_OPERATION, null);
            this.getModel().setValue(BIZ_ORG, null);
            this.getModel().setValue(ENTRY_KEY,null);
            this.getModel().setValue(COMMON_FILTER_FORMULA, null);
            this.getModel().setValue(COMMON_FILTER_JSON, null);
            this.getModel().setValue(TASK_SUBJECT,null);
            this.getModel().setValue(TASK_SUBJECT_CFG,null);
            // 重新设置单据操作
            setOperationItems();
            // 重新设置业务组织
            setOrgItems();
            // 设置按分录生成时的分录标识字段
            setEntryItems();
            // 重设公共条件
            updateCommonFilter();
        } else {
            // For any other result, the old primary key is written back inside beginInit/endInit,
            // so the restore is applied as initialization rather than an edit. updateView then
            // refreshes the field on screen.
            Object billObj = confirmInfo.get("billobj");
            this.getModel().beginInit();
            this.getModel().setValue(BILL_OBJ, billObj);
            this.getView().updateView(BILL_OBJ);
            this.getModel().endInit();
        }
    }

    /**
     * 单据操作改变
     */
    private void operationChange(Object newValue) {
        if (newValue != null) {
            DynamicObject billObj = this.getModel().getDataEntity().getDynamicObject(BILL_OBJ);
            if (billObj == null) {
                return; 
            }
            String billObjNum = billObj.getString("number");
            // Copies the name of the operation whose key equals the new value into operationname.
            // If no key matches, operationname keeps whatever it held before.
            List<Map<String,Object>> operations = EntityMetadataCache.getDataEntityOperate(billObjNum);
            for (Map<String, Object> operation : operations) {
                String opKey = (String)operation.get("key");
                if (opKey.equals(newValue)) {
                    this.getModel().setValue(OPERATION_NAME, operation.get("name"));
                }
            }
        } else {
            this.getModel().setValue(OPERATION_NAME, null);
        }
    }
    
    /**
     * 分录标识改变
     */
    private void entryChange(Object newValue) {
    	// Only a non-null entry key resets the org list and clears the org, subject and subject
    	// config. Clearing the entry key to null leaves them as they are.
    	if(newValue != null) {
    		setOrgItems();
    		this.getModel().setValue(BIZ_ORG, null);
    		this.getModel().setValue(TASK_SUBJECT,null);
            this.getModel().setValue(TASK_SUBJECT_CFG,null);
    	}
    }
    
    private void genTaskByEntryChange(Object newValue) {
    	// Any non-null flag value, true or false, rebuilds the org and entry dropdowns. It also
    	// clears the org, entry key, subject and subject config, since all of them depend on
    	// whether tasks are generated per entry.
    	if(newValue != null) {
    		setOrgItems();
        	this.getModel().setValue(BIZ_ORG, null);
        	setEntryItems();
        	this.getModel().setValue(ENTRY_KEY,null);
        	this.getModel().setValue(TASK_SUBJECT,null);
            this.getModel().setValue(TASK_SUBJECT_CFG,null);
    	}
    }
    
    private void taskSubjectChange(Object newValue) {
    	// A blank subject also drops its config, so no config is kept for a subject that no longer
    	// exists.
    	if(StringUtils.isBlank(newValue)) {
    		this.getModel().setValue(TASK_SUBJECT_CFG,null);
    	}
    }

    /**
     * 刷新公共条件
     */
    private void updateCommonFilter() {
        // Every call resets the grid to an empty condition. A caller that needs the persisted
        // condition must set it afterwards, as beforeBindData does.
        DynamicObject billObj = this.getModel().getDataEntity().getDynamicObject(BILL_OBJ);
        FilterGrid filterGrid = this.getView().getControl(COMMON_FILTER);
        if (billObj == null) {
            filterGrid.SetValue(new FilterCondition());
            filterGrid.setFilterColumns(new ArrayList<>());
            filterGrid.setEntityNumber(null);
        } else {
            String billObjNum = billObj.getString("number");
            EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
            MainEntityType entityType = EntityMetadataCache.getDataEntityType(billObjNum);
            // The grid's field columns come from the bill object's main entity type, and the
            // grid's entity number is set to that type's name.
            List<Map<String,Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType, true);
            filterGrid.SetValue(new FilterCondition());// 清空条件
            filterGrid.setFieldColumns(filterColumns);// 条件列赋值
            filterGrid.setEntityNumber(entityType.getName());
        }
        this.getView().updateView(COMMON_FILTER);
    }
    
    /**
     * 设置单据操作下拉框Items
     */
    private void setOperationItems() {
        DynamicObject entity = this.getModel().getDataEntity().getDynamicObject(BILL_OBJ);
        ComboEdit opEdit = this.getView().getControl(BILL_OPERATION);
        if (entity == null) {
            opEdit.setComboItems(null);
            return; 
        }
        String entityNum = entity.getString("number");
        List<Map<String,Object>> operations = EntityMetadataCache.getDataEntityOperate(entityNum);
        List<ComboItem> comboItems = new ArrayList<>(16);
        for (Map<String, Object> operation : operations) {
            String opKey = (String)operation.get("key");
            // Each operation's name is read as a locale-to-text map and wrapped as a LocaleString
            // caption. The operation key is the item value, which is the value operationChange
            // later matches.
            Map<String,String> opName = (Map<String,String>)operation.get("name");
            comboItems.add(new ComboItem(LocaleString.fromMap(opName), opKey));
        }
        opEdit.setComboItems(comboItems);
    }
    
    /**
     * 设置业务组织ComboItems
     */
    private void setOrgItems() {
        DynamicObject entity = this.getModel().getDataEntity().getDynamicObject(BILL_OBJ);
        ComboEdit orgEdit = this.getView().getControl(BIZ_ORG);
        if (entity == null) {
            orgEdit.setComboItems(null);
            return;
        }
        String entityNum = entity.getString("number");
        // Header-level properties of type OrgProp become items whose value is the property name.
        MainEntityType dataEntityType = (MainEntityType)EntityMetadataCache.getDataEntityType(entityNum);
        DataEntityPropertyCollection properties = dataEntityType.getProperties();
        List<ComboItem> comboItems = new ArrayList<>(16);
        for (IDataEntityProperty property : properties) {
            if (property instanceof OrgProp) {
                comboItems.add(new ComboItem(property.getDisplayName(), property.getName()));
            }
        }
        
        // 获取分录业务组织字段
        // 1.判断是否按分录生成
        boolean genTaskByEntry = (boolean)this.getModel().getValue(GEN_TASK_BY_ENTRY);
        // 2.获取选择的分录标识
        String entryKey = (String)this.getModel().getValue(ENTRY_KEY);
        // When tasks are generated per entry and an entry key is chosen, that entry's OrgProp
        // fields are appended. Each value is entryKey.fieldName and each caption is
        // entryName.fieldName. For example, entry key billentry with org field org gives the value
        // billentry.org.
        if(genTaskByEntry && !StringUtils.isEmpty(entryKey)) {
        	// 3.获取分录单据体的所有组织字段
        	Map<String,EntityType> allEntities =  dataEntityType.getAllEntities();
        	EntityType entityType = allEntities.get(entryKey);
        	LocaleString displayName = entityType.getDisplayName();
        	String entryName = displayName.getLocaleValue();
        	// 获取分录单据体的字段
        	Map<String,IDataEntityProperty> fields = entityType.getFields();
        	Collection<IDataEntityProperty> entryFields = fields.values();
        	for(IDataEntityProperty value : entryFields) {
        		if(value instanceof OrgProp) {
        			comboItems.add(new ComboItem(new LocaleString(entryName+"."+value.getDisplayName().getLocaleValue()), entryKey+"."+value.getName()));
        		}
        	}
        }
        orgEdit.setComboItems(comboItems);
    }
    
    /**
     * 设置分录标识ComboItems
     */
    private void setEntryItems() {
    	DynamicObject entityObj = this.getModel().getDataEntity().getDynamicObject(BILL_OBJ);
        ComboEdit entryEdit = this.getView().getControl(ENTRY_KEY);
        if (entityObj == null) {
        	entryEdit.setComboItems(null);
            return; 
        }
        String entityNum = entityObj.getString("number");
        List<ComboItem> entryComboItems = new ArrayList<>(16);
        // Runtime entity metadata is read by the id found for the bill object's number, to reach
        // the list of entities it defines.
        EntityMetadata entityMetadata = (EntityMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(entityNum,MetaCategory.Entity),
				MetaCategory.Entity);
        List<Entity<?,?>> entityList = entityMetadata.getEntitys();
        for(Entity<?,?> entity : entityList) {
        	String tableName = entity.getTableName();
        	// Keeps only entry entities that are not sub-entries and have a non-blank table name.
        	// The entity key serves as both the caption and the value.
        	if((entity instanceof EntryEntity && !(entity instanceof SubEntryEntity)) && StringUtils.isNotBlank(tableName)) {
        		entryComboItems.add(new ComboItem(new LocaleString(entity.getKey()), entity.getKey()));
        	}
        }
        entryEdit.setComboItems(entryComboItems);
    }
    
    @Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		Object returnData = closedCallBackEvent.getReturnData();
		// Null return data, meaning the dialog returned nothing, leaves the subject and config
		// unchanged.
		if(returnData == null) {
			return;
		}
		if("taskSubject".equals(closedCallBackEvent.getActionId())) {
			Map<String,Object> returnDataMap = (Map<String,Object>)returnData;
			// The "ex" value becomes the subject text, cut to its first 255 characters, so a
			// 300-character example keeps characters 0 to 254. It is removed from the map before
			// the remaining entries are stored as JSON in tasksubjectcfg.
			String codingExample = (String)returnDataMap.getOrDefault("ex", "");
			if(StringUtils.isNotEmpty(codingExample) && codingExample.length() > 255) {
				codingExample = codingExample.substring(0, 255);
			}
			returnDataMap.remove("ex");
			this.getModel().setValue(TASK_SUBJECT,codingExample);
			this.getModel().setValue(TASK_SUBJECT_CFG, SerializationUtils.toJsonString(returnDataMap));
		}
	}
}
