/*
 * Shows a grid of negative-stock tip rows that arrive as a JSON array in the form's "msg" custom
 * parameter, one grid row per array element. The grid's columns are built at runtime by
 * createDynamicEntryAp from the first element's "config" list. That layout is used in three
 * places: loadCustomControlMetas sends it to the client, getEntityType registers matching unsaved
 * properties, and beforeBindData attaches runtime controls. createNewData loads the balance
 * records named by each element's balId and fills the rows. A click on the link column opens that
 * balance record read-only. No state is kept between events: each handler parses "msg" again.
 */
package kd.mpscmm.msbd.reserve.form;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.BizDataEventArgs;
import kd.bos.entity.datamodel.events.GetEntityTypeEventArgs;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.LoadCustomControlMetasArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.IntegerEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.mpscmm.msbd.reserve.business.helper.NegativeTipHelper;

public class NegativeTipFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void loadCustomControlMetas(LoadCustomControlMetasArgs e) {
        super.loadCustomControlMetas(e);
        // createDynamicEntryAp returns null when "msg" is absent, and then no column metadata is
        // added.
        EntryAp entryAp = createDynamicEntryAp((FormShowParameter) e.getSource());
        if (entryAp != null) {
            Map<String, Object> mapEntry = new HashMap<>(2);
            // Only the "columns" part of the built control is sent, keyed to the existing
            // "entryentity" grid, so the dynamic columns are merged into that grid.
            mapEntry.put("id", "entryentity");
            mapEntry.put("columns", entryAp.createControl().get("columns"));
            e.getItems().add(mapEntry);
        }
    }

    @Override
    public void getEntityType(GetEntityTypeEventArgs e) {
        MainEntityType oldMainType = e.getOriginalEntityType();
        MainEntityType newMainType = null;
        try {
            // The new properties are registered on this clone, and the clone becomes the entity
            // type used by this form instance.
            newMainType = (MainEntityType) oldMainType.clone();
        } catch (CloneNotSupportedException exp) {
            // The checked clone failure is rethrown as a KDException carrying the original
            // message.
            throw new KDException(exp, new ErrorCode("LoadCustomControlMetasSample", exp.getMessage()));
        }
        registDynamicProps(newMainType);
        e.setNewEntityType(newMainType);
    }

    /**
     * 给单据设置数据
     */
    @Override
    public void createNewData(BizDataEventArgs e) {
        FormShowParameter parameter = getView().getFormShowParameter();
        Object customParam = parameter.getCustomParam("msg");
        if (customParam == null) {
            return;
        }
        JSONArray jsonArray = JSONArray.parseArray(customParam.toString());
        Map<String, Integer> showPropMap = new HashMap<>(16);
        // getBalData also fills showPropMap as a side effect. When the first element has no
        // "config", it returns null and the rows get only line, link, id, bill and qty.
        Map<Long, DynamicObject> dataMap = getBalData(jsonArray, showPropMap);
        setEntityValue(e, jsonArray, dataMap, showPropMap);
    }
    /**
     *  设置单据值
     */
    private void setEntityValue(BizDataEventArgs e,JSONArray jsonArray, Map<Long, DynamicObject> dataMap,
            Map<String, Integer> showPropMap) {
        DynamicObject dataEntity = new DynamicObject(getModel().getDataEntityType());
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < jsonArray.size(); i++) {
            DynamicObject newRow = new DynamicObject(rows.getDynamicObjectType());
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            newRow.set("line", (i + 1));
            newRow.set("link", ResManager.loadKDString("查看", "NegativeTipFormPlugin_0", "mpscmm-mscommon-reserve"));
            // The hidden id cell holds the balance record id that the row refers to.
            newRow.set("id", jsonObject.getLong("balId"));
            newRow.set("bill", jsonObject.getString("bill"));
            newRow.set("qty", jsonObject.getString("qty"));
            if(dataMap != null){
                DynamicObject dynamicObject = dataMap.get(jsonObject.getLong("balId"));
                // Each element has its own "fields" list naming which configured columns to fill
                // for that row.
                List<String> fields = jsonObject.getJSONArray("fields").toJavaList(String.class);
                for (String field : fields) {
                    // A stored value of Long 0 is treated like null, and the cell stays empty.
                    if(dynamicObject.get(field) == null || Long.valueOf(0L).equals(dynamicObject.get(field))){
                        continue;
                    }
                    // The display mode passed to NegativeTipHelper comes from the "showprop"
                    // recorded for this field in the config.
                    newRow.set(field,NegativeTipHelper.getShowValue(dynamicObject,field,showPropMap.get(field)));
                }
                setAuxpty(newRow, dynamicObject);
            }
            rows.add(newRow);
        }
        // The assembled entity replaces the default new data, so the model starts with these rows.
        e.setDataEntity(dataEntity);
    }
    /**
     *  获取余额数据，并记录各字段的显示属性
     */
    private Map<Long, DynamicObject> getBalData(JSONArray jsonArray, Map<String, Integer> showPropMap) {
        // The first element carries the config and balance entity name for all rows.
        JSONArray configFields = jsonArray.getJSONObject(0).getJSONArray("config");
        if (configFields == null || configFields.size() == 0) {
            return null;
        }
        String entityName = jsonArray.getJSONObject(0).getString("balentityname");
        List<Long> balIds = new ArrayList<>(jsonArray.size());
        for (int i = 0; i < jsonArray.size(); i++) {
            balIds.add(jsonArray.getJSONObject(i).getLong("balId"));
        }
        for (int i = 0; i < configFields.size(); i++) {
            JSONObject jsonObject = configFields.getJSONObject(i);
            showPropMap.put(jsonObject.getString("field"), jsonObject.getInteger("showprop"));
        }
        StringBuilder buffer = new StringBuilder();
        BalanceTB tb = BalanceTB.getBalanceTB(entityName);
        List<String> keyCols = tb.getKeyCols();
        // The select list is every key column of the balance table, then keycol and id; key
        // columns [a, b] give "a,b,keycol,id".
        keyCols.forEach(field -> buffer.append(field).append(","));
        buffer.append("keycol").append(",");
        buffer.append("id");

        QFilter qFilter = new QFilter("id","in",balIds);
        // A single query loads all listed ids at once, rather than one load per row.
        DynamicObject[]  data  = BusinessDataServiceHelper.load(entityName,buffer.toString(),qFilter.toArray());

        // The records are keyed by id, so setEntityValue can look up each element's record by its
        // balId.
        Map<Long, DynamicObject> dataMap = Arrays.asList(data).stream().collect(Collectors.toMap(item->item.getLong("id"), k -> k));
        return dataMap;
    }

    @Override
    public void beforeBindData(EventObject e) {
        // Runtime controls are rebuilt from the same layout and added to the grid with the view
        // set, so the dynamic columns can bind data.
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        EntryAp entryAp = createDynamicEntryAp(this.getView().getFormShowParameter());
        if (entryAp != null) {
            List<Control> fieldEdits = ((Container) entryAp.buildRuntimeControl()).getItems();
            for (Control fieldEdit : fieldEdits) {
                fieldEdit.setView(this.getView());
                entryGrid.getItems().add(fieldEdit);
            }
        }
    }

    /**
     * 创建字段
     */
    private EntryAp createDynamicEntryAp(FormShowParameter parameter) {
        Object customParam = parameter.getCustomParam("msg");
        if (customParam == null) {
            return null;
        }
        JSONArray jsonArray = JSONArray.parseArray(customParam.toString());
        JSONArray configFields = jsonArray.getJSONObject(0).getJSONArray("config");
        EntryAp entryAp = new EntryAp();
        entryAp.setKey("entryap");
        // Column order is fixed: line, link and bill first, then the config fields in config
        // order, then qty. Type code "1" is an integer column and "3" is a text column.
        entryAp.getItems().add(createFieldAp("line", "#", "1"));
        entryAp.getItems().add(
                createFieldAp("link", ResManager.loadKDString("库存联查明细", "NegativeTipFormPlugin_1", "mpscmm-mscommon-reserve"), "3"));
        entryAp.getItems().add(
                createFieldAp("bill", ResManager.loadKDString("单据信息", "NegativeTipFormPlugin_2", "mpscmm-mscommon-reserve"), "3"));
        // Config columns are added only when a config list exists.
        if (configFields != null && jsonArray.size() > 0) {
            for (int i = 0; i < configFields.size(); i++) {
                JSONObject jsonObject = configFields.getJSONObject(i);
                entryAp.getItems().add(createFieldAp(jsonObject.getString("field"),
                        jsonObject.getString("fieldName"), "3"));
            }
        }
        entryAp.getItems().add(createFieldAp("qty", ResManager.loadKDString("数量信息", "NegativeTipFormPlugin_3", "mpscmm-mscommon-reserve"), "3"));
        return entryAp;
    }

    private EntryFieldAp createFieldAp(String key, String name, String type) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(new LocaleString(name));
        fieldAp.setFireUpdEvt(true);
        // Any type code other than "1" or "3" leaves the column without a field.
        switch (type) {
            case "1":
                IntegerField field = new IntegerField();
                field.setId(key);
                field.setKey(key);
                fieldAp.setField(field);
                break;
            case "3":
                TextField textField = new TextField();
                textField.setId(key);
                textField.setKey(key);
                // Only the link column is a hyperlink, and it is the column that hyperLinkClick
                // reacts to.
                if ("link".equals(key)) {
                    fieldAp.setHyperlink(true);
                }
                fieldAp.setField(textField);
                break;
            default:
                break;
        }
        return fieldAp;
    }

    /**
     * 注册属性
     */
    private void registDynamicProps(MainEntityType newMainType) {
        EntryType entryType = (EntryType) newMainType.getAllEntities().get("entryentity");

        EntryAp entryAp = createDynamicEntryAp(this.getView().getFormShowParameter());
        // With no "msg" or an empty layout, the cloned type keeps only its original properties.
        if (entryAp == null || !CollectionUtils.isNotEmpty(entryAp.getItems())) {
            return;
        }
        for (int i = 0; i < entryAp.getItems().size(); i++) {
            String key = ((ControlAp) entryAp.getItems().get(i)).getKey();
            FieldProp fieldProp = null;
            // Only the line column is an integer. Every other column is text, matching the
            // controls created in createFieldAp and onGetControl.
            if ("line".equals(key)) {
                fieldProp = new IntegerProp();
            } else {
                fieldProp = new TextProp();
            }
            fieldProp.setName(key);
            fieldProp.setDisplayName(((ControlAp) entryAp.getItems().get(i)).getName());
            // The properties are marked dbIgnore, so these display-only values are never saved.
            fieldProp.setDbIgnore(true);
            fieldProp.setAlias("");
            entryType.registerSimpleProperty((DynamicSimpleProperty) fieldProp);
        }
    }

    @Override
    public void onGetControl(OnGetControlArgs e) {
        super.onGetControl(e);
        String key = e.getKey();
        // The line key gets an integer edit. Every other key except the grid itself gets a text
        // edit bound to the entryentity grid.
        if ("line".equals(key)) {
            IntegerEdit integerEdit = new IntegerEdit();
            integerEdit.setKey(key);
            integerEdit.setEntryKey("entryentity");
            integerEdit.setView(this.getView());
            e.setControl((Control) integerEdit);
        } else if (!key.equals("entryentity")) {
            TextEdit textEdit = new TextEdit();
            textEdit.setKey(key);
            textEdit.setEntryKey("entryentity");
            textEdit.setView(this.getView());
            e.setControl((Control) textEdit);
        }
    }


    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = getView().getControl("entryentity");
        // Registers this plugin so hyperLinkClick receives clicks on the grid's hyperlink cells.
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        Object customParam = getView().getFormShowParameter().getCustomParam("msg");
        if (customParam == null) {
            return;
        }
        JSONArray jsonArray = JSONArray.parseArray(customParam.toString());
        String entityName = jsonArray.getJSONObject(0).getString("balentityname");
        // The clicked row index is used directly as the JSON element index. This works because
        // setEntityValue adds exactly one row per element, in array order.
        Long balId = jsonArray.getJSONObject(hyperLinkClickEvent.getRowIndex()).getLong("balId");
        if (fieldName.equals("link") || fieldName.equals("balId")) {
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId(entityName);
            // The balance record opens in a new main tab, read-only, with the row's balId as its
            // primary key.
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            showParameter.setStatus(OperationStatus.VIEW);
            showParameter.setPkId(balId);
            // The callback has a null action id, so closing the opened form triggers no specific
            // action here.
            CloseCallBack closeCallBack = new CloseCallBack(this, null);
            showParameter.setCloseCallBack(closeCallBack);
            getView().showForm(showParameter);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e){
        DynamicObject dataEntity = this.getModel().getDataEntity();
        DynamicObjectCollection collection = dataEntity.getDynamicObjectCollection("entryentity");
        // Pushes the rows built in createNewData into the entry cache, and refreshes the view so
        // they are displayed.
        getModel().updateEntryCache(collection);
        getView().updateView();
    }

    /**
     * 设置辅助属性的显示值
     */
    private void setAuxpty(DynamicObject row,DynamicObject balData) {
        IDataEntityProperty auxptyProp = getModel().getDataEntityType().findProperty("auxpty");
        // The step runs only when the form defines an auxpty field. Otherwise the auxiliary
        // property column is left empty.
        if (auxptyProp == null) {
            return;
        }
        DynamicObject material = balData.getDynamicObject("material");
        DynamicObject flexauxprop = balData.getDynamicObject("auxpty");
        FlexProp flexProp = (FlexProp)getModel().getDataEntityType().findProperty("flexfield");
        // The material and flex value are copied onto the row so that FlexValueFormatUtils can
        // render text from the form's flexfield property. The result goes into the auxpty text
        // column.
        row.set("materielfield",material);
        row.set("flexfield",flexauxprop);
        String reportDisplayValue = FlexValueFormatUtils.getReportDisplayValue(row,flexProp);
        row.set("auxpty",reportDisplayValue);
    }

}
