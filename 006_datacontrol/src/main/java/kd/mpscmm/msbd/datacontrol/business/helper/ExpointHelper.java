/*
 * Adjusts the filter and the id set used by a data-control scheme, then lets extension plugins
 * registered under the scenario "MPSCMM_MSBD_DATACONTROL" add to them. beforeQuery changes the
 * caller's QFilter through and/or: for the customer dimension of one entity it ORs in the
 * customer's groups, and for the operator-group dimension of three entities it ANDs a
 * zero-operator condition. It then merges the filters that plugins return. beforeCalculate first
 * expands matched group ids into member ids, then adds the plugin-returned ids for the scheme's
 * return object into datasByScheme. Plugin failures are rethrown as KDBizException, with the
 * scenario name and the cause's message.
 */
package kd.mpscmm.msbd.datacontrol.business.helper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.extplugin.PluginProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.datacontrol.business.pojo.CtrlSchemeInfo;
import kd.sdk.mpscmm.msbd.expoint.datacontrol.IDataCtrlCasePlugin;

public class ExpointHelper {

    public static void beforeQuery(QFilter qfilter, CtrlSchemeInfo schemeInfo,String field) {
        String entityId = schemeInfo.getEntityId();
        // 业务规则配置客户时，需要取客户的所有客户组，组装新的过滤条件,客户物料管控
        if ("customer".equals(field) && "msbd_cusmaterctrl".equalsIgnoreCase(entityId) ) {
            // The left value for "customer" is cast to Long before the try block, so a value of
            // another type fails here without the wrapped message. An absent value passes null to
            // the group lookup.
            Long customerId = (Long) schemeInfo.getMEMapping().getLeftValueMap().get(field);
            Set<Long> groupSet = getCustomerGrpSet(customerId);
            // The group filter is ORed in, so a row passes on either the original customer
            // condition or any of the customer's groups; for example, customer 100 in groups {7,
            // 9} adds "or entryentity.customergroup in (7, 9)".
            if (! CommonUtils.isNull(groupSet)) {
                QFilter grpQ = new QFilter("entryentity.customergroup", "in", groupSet);
                // 增加客户条件或者客户组条件
                qfilter.or(grpQ);
            }
        }

        // 业务规则配置经营组织时：销售经营权维护，销售经营权维护，采购经营权维护
        if ("operatorgroup".equals(field)
                && ("msbd_salopermaterctrl".equalsIgnoreCase(entityId)
                || "msbd_salopercusctrl".equalsIgnoreCase(entityId)
                || "msbd_puropermaterctrl".equalsIgnoreCase(entityId))) {
            // 经营员条件设置为0
            qfilter.and(new QFilter("entryentity.operator", "=", 0L));
        }

        // 执行业务规则查询业务扩展，返回qfilter过滤条件及逻辑关系
        try {
            // The plugin proxy is created on every call and looks up IDataCtrlCasePlugin
            // extensions for the scenario name.
            PluginProxy<IDataCtrlCasePlugin> pluginProxy = PluginProxy.create(null,
                    IDataCtrlCasePlugin.class, "MPSCMM_MSBD_DATACONTROL", null);
            // Plugins are called only when the scheme has a non-empty left value for this field;
            // otherwise the filter keeps the changes above.
            Object value = schemeInfo.getMEMapping().getLeftValueMap().get(field);
            if (!CommonUtils.isNull(value)) {
                // Plugins receive a single-entry map holding just this field and its value.
                Map<String, Object> map = new HashMap<String, Object>() {{
                    put(field, value);
                }};
                // Each item in the returned list maps a filter to the logic used to join it onto
                // the caller's filter.
                List<Map<QFilter, IDataCtrlCasePlugin.QFilterLogic>> returnList = pluginProxy.callReplace(plugin -> plugin.beforeQuery(schemeInfo.getNumber(), map));
                if (!CommonUtils.isNull(returnList)) {
                    for (Map<QFilter, IDataCtrlCasePlugin.QFilterLogic> qFilterMap : returnList) {
                        Iterator<Map.Entry<QFilter, IDataCtrlCasePlugin.QFilterLogic>> it = qFilterMap.entrySet().iterator();
                        while (it.hasNext()){
                            Map.Entry<QFilter, IDataCtrlCasePlugin.QFilterLogic> next = it.next();
                            // Null filters are skipped, and entries whose logic is neither AND nor
                            // OR are ignored. Entries are applied one at a time in map iteration
                            // order.
                            if(null != next.getKey()){
                                if (next.getValue() == IDataCtrlCasePlugin.QFilterLogic.AND) {
                                    qfilter.and(next.getKey());
                                }
                                if (next.getValue() == IDataCtrlCasePlugin.QFilterLogic.OR) {
                                    qfilter.or(next.getKey());
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            // The message is loaded by key "ExpointHelper_0", its placeholder is filled with the
            // scenario name, and the cause's message is appended directly after it.
            String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查客户化插件。","ExpointHelper_0", "mpscmm-msbd-datacontrol");
            msg = String.format(msg, "MPSCMM_MSBD_DATACONTROL");
            StringBuilder stringBuilder = new StringBuilder(msg);
            stringBuilder.append(e.getMessage());
            throw new KDBizException(stringBuilder.toString());
        }
    }


    /**
     * Only adds ids to datasByScheme: first the members of matched groups, then plugin results.
     * Plugins get the scheme number and the same match map.
     */
    public static void beforeCalculate(CtrlSchemeInfo schemeInfo, Map<String, Set<Long>> map, Set<Long> datasByScheme) {
        String returnObj = schemeInfo.getReturnObj();
        // 匹配数据为分组时，转换为分组内的物料、客户、供应商
        relationDataConvert(map,datasByScheme,returnObj);

        // 执行规则引擎计算业务扩展，返回可管控的数据范围
        try {
            PluginProxy<IDataCtrlCasePlugin> pluginProxy = PluginProxy.create(null,
                    IDataCtrlCasePlugin.class, "MPSCMM_MSBD_DATACONTROL", null);
            // 业务扩展传入管控方案编码和KeyType--Set<Long>的Map集合
            List<Map<String, Set<Long>>> returnList = pluginProxy.callReplace(plugin -> plugin.beforeCalculate(schemeInfo.getNumber(), map));
            if (!CommonUtils.isNull(returnList)) {
                for (Map<String, Set<Long>> dataMap:returnList){
                    dataMap.forEach((k, v) -> {
                        // Keys other than the scheme's return object are ignored; with returnObj
                        // "material", a plugin result {"material":{1,2}, "customer":{5}} adds only
                        // 1 and 2.
                        if(returnObj.equals(k)){
                            datasByScheme.addAll(v);
                        }
                    });
                }
            }
        } catch (Exception e) {
            String msg = ResManager.loadKDString("客户化场景“%1$s”插件执行异常，请检查客户化插件。","ExpointHelper_0", "mpscmm-msbd-datacontrol");
            msg = String.format(msg, "MPSCMM_MSBD_DATACONTROL");
            StringBuilder stringBuilder = new StringBuilder(msg);
            stringBuilder.append(e.getMessage());
            throw new KDBizException(stringBuilder.toString());
        }
    }

    /**
     * Expands a group key into its members only when it pairs with the return object:
     * material/materialgroup, customer/customergroup or supplier/suppliergroup. For example,
     * returnObj "customer" with {"customergroup":{3}} adds every customer recorded in group 3.
     * Entries that are not group keys are not copied here.
     */
    private static void relationDataConvert(Map<String, Set<Long>> map, Set<Long> datasByScheme, String returnObj){
        Iterator<Map.Entry<String, Set<Long>>> it = map.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, Set<Long>> next = it.next();
            // 业务规则维护了物料，但匹配时维护了物料分组，需取到分组内的所有物料
            if ("material".equals(returnObj) && "materialgroup".equals(next.getKey())) {
                datasByScheme.addAll(getMaterialSetByGroup(next.getValue()));
            }
            // 业务规则维护了客户，但匹配时维护了客户分组，需取到分组内的所有客户
            if ("customer".equals(returnObj) && "customergroup".equals(next.getKey())) {
                datasByScheme.addAll(getCustomerSetByGroup(next.getValue()));
            }
            // 业务规则维护了供应商，但匹配时维护了供应商分组，需取到分组内的所有供应商
            if ("supplier".equals(returnObj) && "suppliergroup".equals(next.getKey())){
                datasByScheme.addAll(getSupplierSetByGroup(next.getValue()));
            }
        }
    }

    /***
     * 获取客户所属客户组
     * @param customer 客户id
     * @return 客户组
     */
    private static Set<Long> getCustomerGrpSet(Long customer) {
        // Reads group-detail rows for the customer through the cache and collects each row's group
        // id as Long; rows without a group are skipped, and no rows give an empty set.
        Set<Long> groupSet = new HashSet<>(8);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bd_customergroupdetail", "group",
                new QFilter[]{new QFilter("customer", "=", customer)});
        for(DynamicObject groupDetail:objectMap.values()){
            DynamicObject group = groupDetail.getDynamicObject("group");
            if(group != null){
                groupSet.add((Long)group.getPkValue());
            }
        }
        return groupSet;
    }

    /**
     * Loads material group-detail rows whose group is in the given set and collects the linked
     * material ids, skipping rows with no material.
     */
    private static Set<Long> getMaterialSetByGroup(Set<Long> materialGrpSet) {
        Set materialSet = new HashSet<>(8);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bd_materialgroupdetail", "material",
                new QFilter[]{new QFilter("group", "in", materialGrpSet)});
        for(DynamicObject materialGrp:objectMap.values()){
            if(materialGrp != null && materialGrp.getDynamicObject("material") != null){
                materialSet.add(materialGrp.getDynamicObject("material").getPkValue());
            }
        }
        return materialSet;
    }

    /**
     * Same pattern for customers: group-detail rows in the given groups yield their customer ids.
     */
    private static Set<Long> getCustomerSetByGroup(Set<Long> customerGrpSet) {
        Set customerSet = new HashSet<>(8);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bd_customergroupdetail", "customer",
                new QFilter[]{new QFilter("group", "in", customerGrpSet)});
        for(DynamicObject customerGrp:objectMap.values()){
            if(customerGrp != null && customerGrp.getDynamicObject("customer") != null){
                customerSet.add(customerGrp.getDynamicObject("customer").getPkValue());
            }
        }
        return customerSet;
    }

    /**
     * Same pattern for suppliers, read from the supplier group-detail entity.
     */
    private static Set<Long> getSupplierSetByGroup(Set<Long> supplierGrpSet) {
        Set supplierSet = new HashSet<>(8);
        Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bd_suppliergroupdetail", "supplier",
                new QFilter[]{new QFilter("group", "in", supplierGrpSet)});
        for(DynamicObject supplierGrp:objectMap.values()){
            if(supplierGrp != null && supplierGrp.getDynamicObject("supplier") != null){
                supplierSet.add(supplierGrp.getDynamicObject("supplier").getPkValue());
            }
        }
        return supplierSet;
    }
}
