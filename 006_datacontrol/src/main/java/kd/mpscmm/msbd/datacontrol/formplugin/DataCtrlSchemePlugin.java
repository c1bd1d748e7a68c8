/*
 * Drives the data-control scheme edit form. The business entity is picked from an F7 list limited
 * to the source bills of enabled field mappings that target the data-control model. Choosing one
 * loads the matching mapping, refills the output, input-condition and return-object drop-downs,
 * rebinds the area filter grid to that bill and resets the entry rows. The area filter is kept as
 * JSON in the areajson_tag field: the grid condition is serialized into it on save and read back
 * into the grid before data binding.
 */
package kd.mpscmm.msbd.datacontrol.formplugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.business.helper.FieldMapHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datacontrol.common.consts.DataCtrlModelConst;
import kd.mpscmm.msbd.datacontrol.common.consts.DataCtrlSchemeConst;

/**
 *
 * description: 数据管控方案插件
 *
 */
public class DataCtrlSchemePlugin extends AbstractFormPlugin implements BeforeF7SelectListener{

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The null check lets the form work when the entity control is absent from the layout.
		BasedataEdit dataCtrlEntity = getView().getControl(DataCtrlSchemeConst.DATACTRLENTITY);
		if (dataCtrlEntity != null) {
			dataCtrlEntity.addBeforeF7SelectListener(this);
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// A new scheme has no entity yet, so the filter grid starts unbound with no columns.
		initAreaFilter(null);
	}

	/**
	 * A copied scheme keeps its entity, so the grid is bound to that entity's number with an empty
	 * condition.
	 */
	@Override
	public void afterCopyData(EventObject e) {
		//初始化
		initAreaFilter((DynamicObject)getModel().getValue(DataCtrlSchemeConst.DATACTRLENTITY));
	}
	
	@Override
	public void beforeBindData(EventObject e) {
		//对适用区域的处理,前台设置值，然后，前台取值
		DynamicObject entity = (DynamicObject)getModel().getValue(DataCtrlSchemeConst.DATACTRLENTITY);
		if(!CommonUtils.isNull(entity)) {
			//设置控件
			FilterGrid filterGrid = getView().getControl(DataCtrlSchemeConst.AREAFILTER);
			// The grid is emptied before its entity changes, so the old condition is not applied
			// to a different entity; the saved condition is set afterwards.
			filterGrid.SetValue(new FilterCondition());
			filterGrid.setEntityNumber(entity.getString("number"));
			getView().updateView(DataCtrlSchemeConst.AREAFILTER);
			//设置值
			String areajson = getModel().getDataEntity().getString(DataCtrlSchemeConst.AREAJSON_TAG);
			// 处理适用区域为空
			FilterCondition condition;
			// A scheme saved without an area gets an empty condition instead of parsing a blank
			// string.
			if (CommonUtils.isNull(areajson)) {
				condition = new FilterCondition();
			} else {
				condition = SerializationUtils.fromJsonString(areajson, FilterCondition.class);
			}
			filterGrid.SetValue(condition);
			getView().updateView(DataCtrlSchemeConst.AREAFILTER);
		}
		//赋值目标
		DynamicObject entityMapping = (DynamicObject)getModel().getValue(DataCtrlSchemeConst.ENTITYMAPPING);
		// The drop-down options depend on the mapping, so they are rebuilt from it each time data
		// is bound.
		if(!CommonUtils.isNull(entityMapping)) {
			initComboItems(entityMapping);
		}
	}
	
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String key = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		//过滤用，就是业务模型的实体需要单据映射
		switch (key) {
		case DataCtrlSchemeConst.DATACTRLENTITY:
			// 根据项目映射下展示的单据过滤
			QFilter qFilter = QFilter.of("1!=1");
			QFilter mappingQfilter = new QFilter("targetobj", "=", "msbd_datactrlmodel");
			mappingQfilter.and(new QFilter("isenable", "=", true));
			Map<Object, DynamicObject> mappings = BusinessDataServiceHelper.loadFromCache("sbs_billfieldmapping",
					new QFilter[] { mappingQfilter });
			if (!CommonUtils.isNull(mappings)) {
				// Mappings without a source bill are skipped; the remaining source bill ids become
				// the allowed list.
				List<Object> srcbills = mappings.values().stream().filter(dyn -> dyn.get("sourcebill") != null)
						.map(dyn -> dyn.getDynamicObject("sourcebill").getPkValue()).collect(Collectors.toList());
				if (!CommonUtils.isNull(srcbills)) {
					qFilter = new QFilter("id", "in", srcbills);
				}
			}
			showParameter.getListFilterParameter().getQFilters().add(qFilter);
			break;
		default:
			break;
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		
		String fieldKey = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		switch (fieldKey) {
		//数据管控
		case DataCtrlSchemeConst.DATACTRLENTITY:
			changeDataCtrlEntity(changeSet);
			break;
		default:
			break;
		}
		
	}
	
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs e) {
		IDataModel model = getModel();
		AbstractOperate formOperate = (AbstractOperate) e.getSource();
		String key = formOperate.getOperateKey();
		//保存前,对适用区域进行数据赋值保存
		if("save".equals(key)) {
			FilterGrid filterGrid = getView().getControl(DataCtrlSchemeConst.AREAFILTER);
			FilterCondition condition = filterGrid.getFilterGridState().getFilterCondition();
			model.setValue(DataCtrlSchemeConst.AREAJSON_TAG,SerializationUtils.toJsonString(condition));
		}
	}
	
	
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        // Only rows added to the scheme entry get the default.
        if (DataCtrlSchemeConst.ENTRY_DT.equals(entryName)) {
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            //目标映射含组织字段时，新增行的输入条件默认为组织
            DynamicObject entityMapping = (DynamicObject)getModel().getValue(DataCtrlSchemeConst.ENTITYMAPPING);
        	if(entityMapping!=null) {
    			Map<String, String> targetMap = FieldMapHelper.getFieldMapById((Long)entityMapping.getPkValue(),"target");
    			// When the mapping's target side includes the org field, each added row's input
    			// condition defaults to org.
    			if(targetMap.get(DataCtrlModelConst.ORG)!=null) {
                    for (int i = 0; i < rowDataEntities.length; i++) {
                    	RowDataEntity rowDataEntity = rowDataEntities[i];
                    	int rowIndex = rowDataEntity.getRowIndex();
                    	getModel().setValue(DataCtrlSchemeConst.INPUTCONDITION, DataCtrlModelConst.ORG, rowIndex);
                    }   				
    			}
            }
        }
	}

	/**
	 *
	 * description:数据管控实体变更事件处理
	 * @param changeSet
	 */
	private void changeDataCtrlEntity(ChangeData[] changeSet) {
        // Only the first change is read, since the entity is a single field.
        Object newValue = changeSet[0].getNewValue();
        // The return object is cleared on any entity change because it was chosen for the previous
        // entity.
        IDataModel model = getModel();
        //返回对象
        model.setValue(DataCtrlSchemeConst.RETURNOBJECT, null);
        if(newValue!=null) {
        	DynamicObject entity =(DynamicObject) newValue;
			QFilter targetQfilter = new QFilter("targetobj", "=", "msbd_datactrlmodel");
			// The mapping is found by the entity's number as source bill, together with the
			// data-control model as target.
			QFilter sourceQfilter = new QFilter("sourcebill", "=", entity.getString("number"));
			DynamicObject mappings = BusinessDataServiceHelper.loadSingleFromCache("sbs_billfieldmapping",
					new QFilter[] { targetQfilter, sourceQfilter });
			model.setValue(DataCtrlSchemeConst.ENTITYMAPPING, mappings);
			//初始化显示控制
			initComboItems(mappings);
			//初始化条件设置,当前源单据设置
			initAreaFilter((DynamicObject)mappings.get("sourcebill"));
			//清理分录
			model.deleteEntryData(DataCtrlSchemeConst.ENTRY_DT);
			// Existing rows are removed and one fresh row is created. Its returned index receives
			// the org default when the mapping's column list has a target column named org.
			int rowIndex = model.createNewEntryRow(DataCtrlSchemeConst.ENTRY_DT);
			Set<String> collect = mappings.getDynamicObjectCollection("colsmap").stream()
					.map(dyn -> dyn.getString("targetobjcol"))
					.collect(Collectors.toSet());
            if (collect.contains(DataCtrlModelConst.ORG)) {
                model.setValue(DataCtrlSchemeConst.INPUTCONDITION, DataCtrlModelConst.ORG, rowIndex);
            }
        }else {
        	//初始化显示控制
        	initComboItems(null);
        	//初始化条件设置,当前源单据设置
        	initAreaFilter(null);
        	// With no entity, the mapping is cleared and the entry is reset to a single empty row.
        	model.setValue(DataCtrlSchemeConst.ENTITYMAPPING, null);
        	model.deleteEntryData(DataCtrlSchemeConst.ENTRY_DT);
        	model.createNewEntryRow(DataCtrlSchemeConst.ENTRY_DT);
        }
	}

	/**
	 *
	 * description:初始化适用区域
	 */
	private void initAreaFilter(DynamicObject srcBill) {
		FilterGrid filterGrid = getView().getControl(DataCtrlSchemeConst.AREAFILTER);
		// Null unbinds the grid and removes its columns; otherwise the condition is emptied and
		// the grid is bound to the bill's number.
		if(srcBill==null) {
			filterGrid.setEntityNumber(null);
			filterGrid.setFilterColumns(Collections.emptyList());
		}else {
			filterGrid.SetValue(new FilterCondition());
			filterGrid.setEntityNumber(srcBill.getString("number"));
		}
		// Pushes the changed grid state to the client view.
		getView().updateView(DataCtrlSchemeConst.AREAFILTER);
	}
	
	
	
	
	/**
	 *
	 * description: 初始化数据管控的目标显示项
	 *
	 * @param entityMapping
	 */
	private void initComboItems(DynamicObject entityMapping) {
		// Output result and input condition offer only model fields that appear on the mapping's
		// target side, while return object offers every model field; controltype is left out of
		// all three.
		ComboEdit outputResult = (ComboEdit) this.getControl(DataCtrlSchemeConst.OUTPUTRESULT);
		ComboEdit returnobject = (ComboEdit) this.getControl(DataCtrlSchemeConst.RETURNOBJECT);
		ComboEdit inputCondition = (ComboEdit) this.getControl(DataCtrlSchemeConst.INPUTCONDITION);
		
		if(entityMapping!=null) {

			// 加载目标单据的公共字段
			List<ComboItem> data = new ArrayList<>(10);
			// 获取源实体与目标实体的映射关系
			Map<String, String> targetMap = FieldMapHelper.getFieldMapById((Long)entityMapping.getPkValue(),"target");
			if (!CommonUtils.isNull(targetMap)) {
				Map<String, IDataEntityProperty> allFields = EntityMetadataCache
						.getDataEntityType(DataCtrlModelConst.DT).getAllFields();
				for (String key : targetMap.keySet()) {
					if(DataCtrlModelConst.CONTROLTYPE.equals(key)) {
						continue;
					}
					IDataEntityProperty property = allFields.get(key);
					// Target keys that are not fields of the data-control model are skipped.
					if (property != null) {
						data.add(new ComboItem(property.getDisplayName(), key));
					}
				}
				outputResult.setComboItems(data);
				inputCondition.setComboItems(data);
				
				List<ComboItem> returnObj = new ArrayList<>(10);
				Iterator<Map.Entry<String, IDataEntityProperty>> it = allFields.entrySet().iterator();
				while(it.hasNext()) {
					Map.Entry<String, IDataEntityProperty> next = it.next();
					if(DataCtrlModelConst.CONTROLTYPE.equals(next.getKey())) {
						continue;
					}
					returnObj.add(new ComboItem(next.getValue().getDisplayName(), next.getKey()));
				}
				returnobject.setComboItems(returnObj);
				
			}
		}else {
			// With no mapping, all three drop-downs are emptied.
			outputResult.setComboItems(null);
			returnobject.setComboItems(null);
			inputCondition.setComboItems(null);
		}
	}
}
