/*
 * Turns demand bill input into the values and objects reserve evaluation works with. For the
 * standard request bill type, bill and entry ids come from its own bill_id and entry_id fields,
 * parsed as Long. Other types use their primary keys. Map-based input is turned into dynamic
 * objects of the given form. Header values are copied by property name, and the rows under
 * entryKey are added as entry objects by a recursive call.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * @description 需求评估中使用的需求单据存在2种，1 对象 2 Map<String,Object>。 如果是Map，创建动态实体形式的需求单据
 */
public class RequestBillHelper {

    /**
     * 从需求单据中获取单据id
     *
     * @param requestBill 需求单据
     * @return 预留维度中关联源单id字段的值。
     */
    public static Object getBillId(DynamicObject requestBill) {
        // For msmod_std_request_bill, the source bill id is stored as a string, so it is parsed. A
        // value that is not numeric throws NumberFormatException.
        if (requestBill.getDynamicObjectType().getName().equals("msmod_std_request_bill")) {
            String value = requestBill.getString("bill_id");
            Long id = Long.valueOf(value);
            return id;
        }
        return requestBill.getPkValue();
    }

    /**
     * 获取单据明细主键，对需求单单据明细主键做特殊处理
     *
     * @param requestBill
     * @param entry       需求单分录
     * @return
     */
    public static Object getEntryId(DynamicObject requestBill, DynamicObject entry) {
        Object billEntryId;
        if (requestBill.getDynamicObjectType().getName().equals("msmod_std_request_bill")) {
            // The entry_id value is converted through toString so that any numeric or string form
            // becomes a Long.
            billEntryId = entry.get("entry_id");
            billEntryId = Long.valueOf(billEntryId.toString());
        } else {
            billEntryId = entry.getPkValue();
        }
        return billEntryId;
    }

    /**
     * @param params 需求单传参，将多个属性转换为动态实体对象
     * @param formId
     * @param entryKey
     * @return
     */
    public static List<DynamicObject> getDynamic4Map(Collection<Map<String, Object>> params, String formId,
        String entryKey) {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(formId);
        List<DynamicObject> requestBills = new ArrayList<>(params.size());
        for (Map<String, Object> param : params) {
            // Creates one empty instance of the form's main entity type per map and fills it from
            // that map, keeping the input order.
            DynamicObject bill = (DynamicObject) dataEntityType.createInstance();
            setBaseDataProperties(entryKey, dataEntityType, param, bill);
            requestBills.add(bill);
        }
        return requestBills;
    }

    /**
     * 单头可能有基础资料类字段，需要特殊处理转化为动态实体对象
     *
     * @param entryKey
     * @param entityType 动态实体类型
     * @param param      需求单属性Map
     * @param bill       需求单对象
     */
    private static void setBaseDataProperties(String entryKey, final EntityType entityType,
        final Map<String, Object> param, final DynamicObject bill) {
        for (final Map.Entry<String, Object> entry : param.entrySet()) {
            final String key = entry.getKey();
            final Object value = entry.getValue();
            // The value under entryKey must be a list of maps. Each map becomes a new entry row,
            // filled by a recursive call with a null entryKey, so nested keys in that row are
            // treated as plain properties.
            if (key.equals(entryKey)) {
                @SuppressWarnings("unchecked")
                final List<Map<String, Object>> entryParams = (List<Map<String, Object>>) value;
                final DynamicObjectCollection col = bill.getDynamicObjectCollection(entryKey);
                for (Map<String, Object> entryParam : entryParams) {
                    final DynamicObject addNew = col.addNew();
                    final EntityType entryEntityType = (EntityType) addNew.getDataEntityType();
                    setBaseDataProperties(null, entryEntityType, entryParam, addNew);
                }
            } else {
                final IDataEntityProperty property = entityType.findProperty(key);
                // Keys that name no property of the entity type are ignored without error.
                if (property == null) {
                    continue;
                }
                // For a base data field, the raw value is used as the id of a new object of the
                // referenced base entity. Only the id is set on that object.
                if (property instanceof BasedataProp) {
                    final BasedataProp propType = (BasedataProp) property;
                    final String baseEntityId = propType.getBaseEntityId();
                    final DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(baseEntityId);
                    obj.set("id", value);
                    bill.set(key, obj);
                } else {
                    bill.set(key, value);
                }
            }
        }
    }
}
