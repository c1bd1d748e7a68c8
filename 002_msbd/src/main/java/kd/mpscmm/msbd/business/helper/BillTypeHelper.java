/*
 * Reads bill type data and bill type parameters. It can fetch one property of a bill type's
 * parameter object, check that a bill type id belongs to a bill form by querying bos_billtype, and
 * pick a form's default bill type from the cache. Every method returns null or false early when
 * CommonUtils.isNull reports an argument as null. None of the methods writes data.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 单据类型 helper
 */
public class BillTypeHelper {

    private static final String BOS_BILLTYPE = "bos_billtype";

    /**
     * 读取单据类型参数的属性值
     *
     * @param formId       单据标识
     * @param billTypeId   单据类型id
     * @param paramFormId  单据类型参数表单标识（如 pm_billtypeparameter、sm_billtypeparam）
     * @param propertyName 参数属性
     * @return 属性值，参数不存在时为null
     */
    public static Object getBillTypeParameter(String formId, Long billTypeId, String paramFormId, String propertyName) {
        if (CommonUtils.isNull(formId) || CommonUtils.isNull(billTypeId) || CommonUtils.isNull(paramFormId)
                || CommonUtils.isNull(propertyName)) {
            return null;
        }
        // The parameter object for this form, parameter form and bill type is cast to
        // DynamicObject so the property can be read by name.
        DynamicObject billTypeParam = (DynamicObject) SystemParamServiceHelper.getBillTypeParameter(formId, paramFormId,
                billTypeId);
        if (CommonUtils.isNull(billTypeParam)) {
            return null;
        }
        // The value is returned as Object; its runtime type follows the parameter field's type.
        return billTypeParam.get(propertyName);
    }

    /**
     * 单据类型是否属于该单据实体
     *
     * @param formId     单据标识
     * @param billTypeId 单据类型id
     * @return 属于返回true
     */
    public static boolean checkBillType(String formId, Long billTypeId) {
        if (CommonUtils.isNull(formId) || CommonUtils.isNull(billTypeId)) {
            return false;
        }
        QFilter filter = new QFilter("id", "=", billTypeId);
        // The and call adds the billformid condition to the same filter, so exists is true only
        // when id and form both match.
        filter.and(new QFilter("billformid", "=", formId));
        return QueryServiceHelper.exists(BOS_BILLTYPE, new QFilter[] {filter});
    }

    /**
     * 取单据实体的默认单据类型（已审核、可用；没有默认的取第一个）
     *
     * @param formId 单据标识
     * @return 单据类型，没有时为null
     */
    public static DynamicObject getBillTypeByEntity(String formId) {
        if (CommonUtils.isNull(formId)) {
            return null;
        }
        QFilter filter = new QFilter("billformid", "=", formId);
        filter.and(new QFilter("status", "=", StatusEnum.AUDIT.getValue()));
        filter.and(new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue()));
        // Only audited and enabled types (enable value "1") are loaded, with number passed as the
        // sort order.
        Map<Object, DynamicObject> billTypes = BusinessDataServiceHelper.loadFromCache(BOS_BILLTYPE,
                "id,number,name,billformid,isdefault", new QFilter[] {filter}, "number");
        if (billTypes == null || billTypes.isEmpty()) {
            return null;
        }
        DynamicObject first = null;
        // The first row flagged isdefault is returned at once. If no row is flagged, the first row
        // in the map's iteration order is used. For example, types 001 (not default) and 002
        // (default) yield 002.
        for (DynamicObject billType : billTypes.values()) {
            if (billType.getBoolean("isdefault")) {
                return billType;
            }
            if (first == null) {
                first = billType;
            }
        }
        return first;
    }
}
