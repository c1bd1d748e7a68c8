/*
 * Reads enabled reserve-service configuration rows for a service group and bill type, and decides
 * which bills each configuration admits. getServiceCfg runs the raw SQL; getReserveFilter turns
 * its rows into msmod_reserve_service_cfg objects kept only when their operation list contains the
 * requested operation. filterBillObj and getTransType then evaluate each kept filter against each
 * non-virtual bill with FilterParser. canReserveBillIds adds shortcuts for a null operation and
 * for configurations that have no filter. getTransType groups matching bill ids by transfer type,
 * while ReserveServiceDynamic and isPredictReplaceInv load a single configuration through the ORM
 * instead of SQL.
 */
package kd.mpscmm.msbd.reserve.business;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.reserve.business.strategy.engine.parser.FilterParser;

/**
 * 校验单据是否可预留、优先使用可用池替换
 */
public class ReserveServiceCfgFilterHelper {
    private static final Log logger = LogFactory.getLog(ReserveServiceCfgFilterHelper.class);


    /**
     * 判断是否预测替换可用量，excel过滤多个条件时，只取第一个
     */
    public static String isPredictReplaceInv(String billNumber) {
        // 查询预测替换可用量配置转换类型
        DynamicObject dynamicObject = ReserveServiceCfgFilterHelper.ReserveServiceDynamic(billNumber,"ReserveReplace");
        // When no enabled ReserveReplace configuration exists for the bill type, the method
        // returns an empty string, not null.
        if (dynamicObject == null) {
            return "";
        }
        return dynamicObject.getString("transfertype");
    }


    /**
     *  判断是否预留替换可用量加产品筛选配置
     * @return 符合条件的 DynamicObject
     */
    public static DynamicObject ReserveServiceDynamic(String billNumber,String serviceName){
        // 查询预测替换可用量配置
        // 查询预测替换可用量服务的分组ID
        QFilter qFilter = new QFilter("number", "=", serviceName);
        // The service group is found by its number, and its primary key then scopes the
        // configuration lookup.
        DynamicObject serviceGroup = BusinessDataServiceHelper.loadSingle("msmod_reservesergroup", "id", qFilter.toArray());

        Object pkValue = serviceGroup.getPkValue();
        // 查询状态为"已启用"
        QFilter fs = new QFilter("group", "=", pkValue)
                .and(new QFilter("billobject", "=", billNumber))
                .and(new QFilter("enable", "=", "1"));
        // Only enabled rows ("1") for this group and bill object are considered, and just the
        // filter, id, transfer type and operation fields are fetched.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("msmod_reserve_service_cfg", "filter_value_tag,id,transfertype,billoperation", fs.toArray());
        return dynamicObject;
    }

    /**
     * 获取可以进行锁库存预留操作的单据id列表
     *
     * @param serviceNumber 服务
     * @param idArr         单据id数组
     * @param billName      单据标识
     * @param opName        单据操作
     */
    public static List<Object> canReserveBillIds(String serviceNumber, Long[] idArr, String billName, String opName) {
        // A set is used so that a bill admitted by several configurations is counted once.
        Set<Object> realIdSet = new HashSet<>(idArr.length);
        // With no operation name, configuration is not consulted at all and every id passed in is
        // returned.
        if (opName == null) {
            for (long id : idArr) {
                realIdSet.add(id);
            }
        } else {
            DataSet reserveServiceDataSet = getServiceCfg(serviceNumber, billName);
            boolean noFilter = false;
            boolean hasService = false;
            // The scan runs over a copy, so the original DataSet can still be read by
            // filterBillObj, which iterates it again inside getReserveFilter.
            DataSet dataSetCopy = reserveServiceDataSet.copy();
            while (dataSetCopy.hasNext()) {
                Row row = dataSetCopy.next();
                hasService = true;
                String filterStr = row.getString("f_filter_value_tag");
                String fbilloperation = row.getString("fbilloperation");
                // The operation must equal one whole element of the comma list. For example,
                // "save,submit" matches "submit" but not "sub".
                boolean opMatch = fbilloperation != null && Arrays.asList(fbilloperation.split(",")).contains(opName);
                // An empty tag and a JSON object with no filter rows both mean the configuration
                // places no condition on bill data.
                if (opMatch && (StringUtils.isEmpty(filterStr) || "{\"filterRow\":[],\"forList\":false}".equals(filterStr))) {
                    noFilter = true;
                }
            }
            // If the query returned no rows, hasService stays false and the method returns an
            // empty list, so no bill may reserve.
            if (hasService) {
                // A single unfiltered configuration for this operation admits every bill, whatever
                // the other rows say, and no bills are loaded.
                if (noFilter) {
                    for (long id : idArr) {
                        realIdSet.add(id);
                    }
                } else {
                    // Bills are loaded only on this path, because the filters are evaluated
                    // against full bill objects.
                    DynamicObject[] reserveBill = BusinessDataServiceHelper.load(idArr, MetadataServiceHelper.getDataEntityType(billName));
                    List<DynamicObject> dynamicObjects = filterBillObj(serviceNumber, billName, reserveBill, opName, reserveServiceDataSet);
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        realIdSet.add(dynamicObject.getPkValue());
                    }
                }
            }
        }

        // The list is built from a HashSet, so its order does not follow idArr.
        return new ArrayList<>(realIdSet);
    }

    /**
     * 获取可以进行锁库存预留操作的单据
     *
     * @param serviceNumber 服务
     * @param reserveBill   单据数组
     * @param billName      单据标识
     * @param opName        单据操作
     */
    public static DynamicObject[] canReserveBillIdDynamic(String serviceNumber, String billName, DynamicObject[] reserveBill, String opName) {
        // Unlike canReserveBillIds, there is no shortcut for a null operation or an unfiltered
        // configuration; every bill goes through filterBillObj.
        DataSet reserveServiceDataSet = getServiceCfg(serviceNumber, billName);
        List<DynamicObject> realObjSet = filterBillObj(serviceNumber, billName, reserveBill, opName, reserveServiceDataSet);
        return realObjSet.toArray(new DynamicObject[realObjSet.size()]);
    }

    /**
     * 过滤可预留、可预留释放的单据数据
     *
     * @param serviceNumber 服务
     * @param billName      单据标识
     * @param reserveBill   单据数组
     * @param opName        单据操作
     */
    private static List<DynamicObject> filterBillObj(String serviceNumber, String billName, DynamicObject[] reserveBill, String opName, DataSet reserveServiceDataSet) {
        List<DynamicObject> realObjSet = new ArrayList<>(8);
        List<DynamicObject> reserveFilterSet = getReserveFilter(serviceNumber, billName, opName, reserveServiceDataSet);
        // When no configuration applies to the operation, the result is empty and no bill passes.
        if (reserveFilterSet.size() > 0) {
            for (DynamicObject bill : reserveBill) {
                boolean isVer = false;
                // A bill type without an isvirtualbill field throws here; the bill is then treated
                // as not virtual. Virtual bills are always excluded.
                try {
                    isVer = bill.getBoolean("isvirtualbill");
                } catch (Exception ex) {
                }
                if (isVer) {
                    continue;
                }
                // A bill is added once for each configuration it matches, so the list can hold the
                // same bill more than once.
                for (DynamicObject obj : reserveFilterSet) {
                    String filterStr = obj.getString("filter_value_tag");
                    try {
                        if (FilterParser.execExcelFormula(filterStr, bill)) {
                            realObjSet.add(bill);
                        }
                    } catch (Exception e) {
                        // Any failure while parsing or evaluating a formula is rethrown as a
                        // business exception that carries only the message.
                        throw new KDBizException(e.getMessage());
                    }
                }
            }
        }
        return realObjSet;
    }

    /**
     * 过滤单据
     *
     * @param serviceNumber
     * @param billName
     * @param opName
     */
    private static List<DynamicObject> getReserveFilter(String serviceNumber, String billName, String opName, DataSet reserveServiceDataSet) {
        List<DynamicObject> filterSet = new ArrayList<>(8);
        // Rows are keyed by fid, so if the same configuration id appears twice, the last row read
        // replaces the earlier one.
        Map<Long, DynamicObject> opFilterMap = new HashMap<Long, DynamicObject>(8);
        while (reserveServiceDataSet.hasNext()) {
            Row row = reserveServiceDataSet.next();
            String fbilloperation = row.getString("fbilloperation");
            String filterStr = row.getString("f_filter_value_tag");
            Long fid = row.getLong("fid");
            // With a null operation, or an empty tag, the filter is replaced by the empty-rows
            // JSON, which callers treat as matching every bill.
            if (opName == null || StringUtils.isEmpty(filterStr)) {
                filterStr = "{\"filterRow\":[],\"forList\":false}";
            }
            // 获取所有表达式，多个表达式：所有表达式结果都为true，按or关联
            DynamicObject serviceObj = BusinessDataServiceHelper.newDynamicObject("msmod_reserve_service_cfg");
            serviceObj.set("billoperation", fbilloperation);
            serviceObj.set("filter_value_tag", filterStr);
            serviceObj.set("id", row.getLong("fid"));
            serviceObj.set("transfertype", row.getString("ftransfertype"));
            serviceObj.set("recordid", row.getString("frecordid"));
            serviceObj.set("entryid", row.getString("fentryid"));
            opFilterMap.put(fid, serviceObj);
        }
        for(Map.Entry<Long,DynamicObject> opFilter:opFilterMap.entrySet()){
            String fbilloperation = opFilter.getValue().getString("billoperation");
            // Empty pieces are dropped. For example, ",save,,submit" gives [save, submit].
            String[] opValues = fbilloperation.split(",");
            DynamicObject filterResult = opFilter.getValue();
            List<String> opValList = new ArrayList<>(8);
            for(String value:opValues){
                if(StringUtils.isNotEmpty(value)){
                    opValList.add(value);
                }
            }
            // A null operation keeps every configuration; otherwise only those whose list names
            // the operation survive.
            if(opName!=null&&!opValList.contains(opName)){
                continue;
            }
            filterSet.add(filterResult);
        }
        return filterSet;
    }

    private static DataSet getServiceCfg(String serviceNumber, String billName) {
        StringBuilder sql = new StringBuilder();
        sql.append("select fid from t_msmod_reservesergroup where fnumber = ?");
        // If no group has this number, the id stays 0 and the second query will then return rows
        // only for a group with id 0.
        long pkValue = 0L;
        DataSet groupDataSet = DB.queryDataSet(ReserveServiceCfgFilterHelper.class.getName(), DBRoute.of("scm"), sql.toString(), new Object[] {serviceNumber});
        // If several groups share the number, the last row read decides the group id.
        while (groupDataSet.hasNext()) {
            Row row = groupDataSet.next();
            pkValue = row.getLong("fid");
        }
        String serviceSql = "select fid,fbilloperation,f_filter_value_tag,ftransfertype,frecordid,fentryid from t_msmod_reserveservice where fgroupid = ? and fbillobject = ? and fenable = '1'";
        // The caller consumes the returned DataSet, and each call issues both queries again.
        return DB.queryDataSet(ReserveServiceCfgFilterHelper.class.getName(), DBRoute.of("scm"), serviceSql, new Object[] {pkValue,billName});
    }

    /**
     * 校验单据是否可预留、优先使用可用池替换
     * @return 本次需执行预留优先替换可用量逻辑的单据
     */
    public static Map<String,Object[]> getTransType(String serviceNumber, String billName, String opName, Set<Object> idSet) {
        Map<String,Object[]> result = new HashMap<>(8);
        DataSet reserveServiceDataSet = getServiceCfg(serviceNumber, billName);
        List<DynamicObject> reserveFilterSet = getReserveFilter(serviceNumber, billName, opName, reserveServiceDataSet);
        // No applicable configuration yields an empty map, and no bills are loaded.
        if (reserveFilterSet.size() == 0) {
            return result;
        }
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(billName);
        StringBuilder selFieldSb = new StringBuilder();
        // Only header-level properties are selected; entry collections are skipped. For example,
        // properties id, billno and an entry property billentry give the select list "id,billno".
        DataEntityPropertyCollection properties = mainEntityType.getProperties();
        for (IDataEntityProperty po : properties) {
            if (!(po instanceof EntryProp)) {
                if (selFieldSb.length() > 0) {
                    selFieldSb.append(",");
                }
                selFieldSb.append(po.getName());
            }
        }
        QFilter qFilter = new QFilter("id", "in", idSet);
        DynamicObject[] reserveBill = BusinessDataServiceHelper.load(billName, selFieldSb.toString(), qFilter.toArray());
        StringBuilder errSb = new StringBuilder();
        for (DynamicObject bill : reserveBill) {
            boolean isVer = false;
            try {
                isVer = bill.getBoolean("isvirtualbill");
            } catch (Exception ex) {
                // A missing isvirtualbill field is recorded in errSb and the bill is processed as
                // not virtual.
                errSb.append(ex.getMessage());
            }
            if (isVer) {
                continue;
            }
            for (DynamicObject obj : reserveFilterSet) {
                String transType = obj.getString("transfertype");
                String filterStr = obj.getString("filter_value_tag");
                try {
                    // An empty filter, or one with no rows, matches every bill; otherwise the
                    // formula must evaluate to true.
                    if (!StringUtils.isEmpty(filterStr)&&!"{\"filterRow\":[],\"forList\":false}".equals(filterStr) && !FilterParser.execExcelFormula(filterStr, bill)) {
                        continue;
                    }
                    // The map key is the transfer type. The value holds [set of bill pks,
                    // recordid, entryid], and recordid and entryid come from the first
                    // configuration that matched for that type.
                    Object[] objArray = result.get(transType);
                    if (objArray == null) {
                        objArray = new Object[3];
                        objArray[0] = new HashSet<>(8);
                        objArray[1] = obj.getString("recordid");
                        objArray[2] = obj.getString("entryid");
                        result.put(transType, objArray);
                    }
                    Set<Object> realIdSet = (Set<Object>)objArray[0];
                    // Several configurations with the same transfer type that match one bill still
                    // add its pk only once.
                    realIdSet.add(bill.getPkValue());
                } catch (Exception e) {
                    throw new KDBizException(e.getMessage());
                }
            }
        }
        return result;
    }
}
