/*
 * Picks the operator and operator group for one entry row of an inventory bill. convert2ImObjMap
 * turns the bill and row into ids for org, warehouse, material and material group, and
 * getMaterialGroupIdByMaterial walks from the inventory material to its group.
 * getBizOperatorAndGroup then gathers the operators set up for the org and warehouse. It also
 * gathers the operators reached through material and material-group relations, directly or through
 * operator groups, with addSetByControlDimension sorting each row. It intersects the two sets and
 * loads the valid operator with the lowest id, together with its group. When a step finds nothing,
 * the result is an empty BizOperatorAndGroup.
 */
package kd.mpscmm.msbd.workbench.ext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.mpscmm.msbd.expoint.workbench.BizOperatorAndGroup;
import kd.sdk.mpscmm.msbd.expoint.workbench.IWorkBenchPlugin;

/**
 * 面向企业工作台扩展点实现类 —— kd.sdk.mpscmm.msbd.expoint.workbench.IWorkBenchPlugin
 * 通过仓库、物料及物料分类确定业务员和业务组，取不到符合条件的业务员时返回空结果
 */
public class InvWorkBenchDefaultExpand implements IWorkBenchPlugin {

    /**
     * Logs each operator id that is found, so a maintainer can trace why a given operator was or
     * was not chosen.
     */
    private static final Log log = LogFactory.getLog(InvWorkBenchDefaultExpand.class);

    /*库存业务数据定义*/
    private static final String ORG = "org";
    private static final String WAREHOUSE = "warehouse";
    private static final String MATERIAL = "material";
    private static final String MATERIAL_GROUP = "materialgroup";
    /**
     * Filter field on the operator-group entity: the group's own id.
     */
    private static final String OPERATOR_GROUP = "id";//业务组字段
    /**
     * Filter field on the operator-group entity: the operator id in the group's entry rows.
     */
    private static final String OPERATOR = "entryentity.id";//业务员字段
    /*持有这些字段的实体编码*/
    private static final String WAREHOUSE_SETTING_ENTITY = "im_warehousesetup";//仓库设置实体
    private static final String OPERATOR_MATERIAL_REL_ENTITY = "im_invoperatormat";//业务员物料关系实体
    private static final String OPERATOR_ENTITY = "bd_operator";//业务员实体
    private static final String OPERATOR_GROUP_ENTITY = "bd_operatorgroup"; //业务组实体



    /**
     * 获取业务员&业务组
     *
     * @param bizData 面向企业各种业务数据DynamicObject
     * @param entryRowData 分录单行数据
     * @param genTaskByEntry 是否按分录生成任务
     * @return 业务员&业务组 DataObject
     */
    @Override
    public BizOperatorAndGroup getBizOperatorAndGroup(DynamicObject bizData, DynamicObject entryRowData, boolean genTaskByEntry) {
        // The lookup needs the row's material and warehouse, so calls made for the bill header
        // alone get an empty result and no query is run.
        if (!genTaskByEntry) {
            return new BizOperatorAndGroup();
        }
        // For a bill type that convert2ImObjMap does not handle, the map is empty and every id
        // below is null.
        Map<String, Long> map = convert2ImObjMap(bizData, entryRowData);

        final Long orgId = map.get(ORG);
        final Long warehouseId = map.get(WAREHOUSE);
        final Long materialId = map.get(MATERIAL);
        // The key is the literal "materialGroup", which must match what convert2ImObjMap puts; it
        // differs from MATERIAL_GROUP, which is the filter field name "materialgroup".
        final Long materialGroupId = map.get("materialGroup");

        /*查询某一物料凭证分录下所有可能的业务员集合*/
        Set<Long> opWarehouseSet = new HashSet<>();
        Set<Long> opByMaterialOrMaterialGroupSet = new HashSet<>();
        Set<Long> opGroupByMaterialOrMaterialGroupSet = new HashSet<>();
        /*通过【组织】和【仓库】获取业务员*/
        QFilter warehouseFilter = new QFilter(ORG, QCP.equals, orgId).and(WAREHOUSE, QCP.equals, warehouseId);
        // Collects the operators listed in the warehouse setup for this org and warehouse.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), WAREHOUSE_SETTING_ENTITY,
                "operatorentity.operatoruser", warehouseFilter.toArray(), null)) {
            while (dataSet.hasNext()) {
                Row next = dataSet.next();
                Long operatorId = next.getLong("operatorentity.operatoruser");
                opWarehouseSet.add(operatorId);
                log.info("仓库：" + operatorId);
            }
        }

        // If no warehouse operator exists, the intersection below would be empty anyway, so the
        // material queries are skipped.
        if (opWarehouseSet.isEmpty()) {
            return new BizOperatorAndGroup();
        }

        /*通过【组织】和【物料】获取业务员*/
        QFilter materialFilter = new QFilter(ORG, QCP.equals, orgId).and(MATERIAL, QCP.equals, materialId);
        // Relation rows for this exact material; each row's control dimension decides whether its
        // operator or its group is kept.
        try (DataSet materialDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), OPERATOR_MATERIAL_REL_ENTITY,
                "operator, operatorgroup, controldimension", materialFilter.toArray(), null)) {
            while (materialDataset.hasNext()) {
                Row materialNext = materialDataset.next();
                String controlDimension = materialNext.getString("controldimension");
                /*通过物料控制维度, 装配各结果集*/
                addSetByControlDimension(controlDimension, opByMaterialOrMaterialGroupSet, opGroupByMaterialOrMaterialGroupSet, materialNext);
            }
        }

        /*通过【组织】和【物料分类】获取业务员*/
        QFilter materialGroupFilter = new QFilter(ORG, QCP.equals, orgId).and(MATERIAL_GROUP, QCP.equals, materialGroupId);
        // Same as above, but the rows are matched by the material's group; results go into the
        // same two sets, so a material match and a group match count equally.
        try (DataSet materialGroupDataset = QueryServiceHelper.queryDataSet(this.getClass().getName(), OPERATOR_MATERIAL_REL_ENTITY,
                "operator, operatorgroup, controldimension", materialGroupFilter.toArray(), null)) {
            while (materialGroupDataset.hasNext()) {
                Row materialGroupNext = materialGroupDataset.next();
                String controlDimension = materialGroupNext.getString("controldimension");
                /*通过物料分类控制维度, 装配各结果集*/
                addSetByControlDimension(controlDimension, opByMaterialOrMaterialGroupSet, opGroupByMaterialOrMaterialGroupSet, materialGroupNext);
            }
        }

        // Selects groups that either were named directly by a relation row or contain an operator
        // already found. Their entry operators are then added to the operator set, which widens
        // the match to fellow group members. For example, if operator 101 was found and group 7
        // holds 101 and 102, both ids are now in the set.
        QFilter operatorGroupFilter = new QFilter(OPERATOR_GROUP, QCP.in, opGroupByMaterialOrMaterialGroupSet).or(new QFilter(OPERATOR, QCP.in, opByMaterialOrMaterialGroupSet));
        try (DataSet operatorGroupDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), OPERATOR_GROUP_ENTITY,
                "entryentity.id", //业务组分录中业务员 id
                operatorGroupFilter.toArray(), null)) {
            while (operatorGroupDataSet.hasNext()) {
                Row operatorGroupNext = operatorGroupDataSet.next();
                Long operatorIdByOperatorGroup = operatorGroupNext.getLong("entryentity.id");
                // Adding to the set here is fine, because the filter was built from it before this
                // query ran.
                opByMaterialOrMaterialGroupSet.add(operatorIdByOperatorGroup);
                log.info("业务组业务员：" + operatorIdByOperatorGroup);
            }
        }

        // Keeps only operators found through both the warehouse and the material paths; for
        // example, warehouse {101, 103} and material {101, 102} leave {101}.
        Set<Long> setIntersection = new HashSet<>();//交集
        setIntersection.addAll(opWarehouseSet);
        setIntersection.retainAll(opByMaterialOrMaterialGroupSet);
        // Id 0 is dropped so that it never counts as a match.
        setIntersection.remove(0L);//移除id=0的业务员
        //取交集：仓库-OPERATOR 、（物料、物料分类）-OPERATOR_MATERIAL
        if (!setIntersection.isEmpty()) {
            log.info("取交集");
            // Only operators that are not invalid are loaded, sorted by id and limited to one row,
            // so the smallest matching id wins when several qualify.
            DynamicObject[] operatorList = BusinessDataServiceHelper.load(OPERATOR_ENTITY,
                    "operatornumber, opergrpnumber, operatorname, opergrpname, opergrptype, invalid", new QFilter[]{
                            new QFilter("id", QCP.in, setIntersection),
                            new QFilter("invalid", QCP.equals, false)
                    }, "id asc", 1);
            if (operatorList != null && operatorList.length != 0) {//找到业务员
                DynamicObject operator = operatorList[0];
                // The group is found by the number stored on the operator, not by id; if no group
                // has that number, the group in the result is null.
                String opGroupNum = operator.getString("opergrpnumber");
                DynamicObject operatorGroup = BusinessDataServiceHelper.loadSingle(OPERATOR_GROUP_ENTITY,
                        "number, name, operatorgrouptype", new QFilter[]{
                                new QFilter("number", QCP.equals, opGroupNum)
                        });
                BizOperatorAndGroup bizOperatorAndGroup = new BizOperatorAndGroup();
                bizOperatorAndGroup.setOperator(operator);
                bizOperatorAndGroup.setGroup(operatorGroup);
                return bizOperatorAndGroup;
            }
        }

        // Reached when the intersection is empty or no valid operator remains.
        return new BizOperatorAndGroup();
    }

    /**
     * 处理不同单据，获取各种字段标识的字段值
     * @param biData 各单据数据
     * @param entryRowData 参数单据分录行
     * @return Map - key: 各种字段唯一标识
     */
    private Map<String, Long> convert2ImObjMap(DynamicObject biData, DynamicObject entryRowData) {
        //单据类型
        String key = biData.getDataEntityType().getName();
        // Reads the ids from the bill's entity type. The three supported bills differ only in the
        // header field that holds the org.
        Map<String, Long> map = new HashMap<>();
        switch (key) {
            /*采购入库单*/
            case "im_purinbill":
                // Inbound bill: org is taken from the header field org; material and warehouse
                // come from the entry row.
                map.put(ORG, biData.getLong("org.id"));
                map.put(MATERIAL, entryRowData.getLong("material.id"));
                map.put("materialGroup", getMaterialGroupIdByMaterial(entryRowData.getLong("material.id")));
                map.put(WAREHOUSE, entryRowData.getLong("warehouse.id"));
                break;
            /*发货通知单*/
            case "sm_delivernotice":
                // Delivery notice: org is taken from the header field deliverorg.
                map.put(ORG, biData.getLong("deliverorg.id"));
                map.put(MATERIAL, entryRowData.getLong("material.id"));
                map.put("materialGroup", getMaterialGroupIdByMaterial(entryRowData.getLong("material.id")));
                map.put(WAREHOUSE, entryRowData.getLong("warehouse.id"));
                break;
            /*领料单*/
            case "im_materialreqbill":
                // Material requisition: org is taken from the header field bizorg.
                map.put(ORG, biData.getLong("bizorg.id"));
                map.put(MATERIAL, entryRowData.getLong("material.id"));
                map.put("materialGroup", getMaterialGroupIdByMaterial(entryRowData.getLong("material.id")));
                map.put(WAREHOUSE, entryRowData.getLong("warehouse.id"));
                break;
            // Unsupported bill types leave the map empty.
            default:;
        }
        return map;
    }

    /**
     * 物料库存信息 -> 主数据物料 -> 根据主数据物料找到物料分组明细 -> 获取物料分组
     * @param materialId 物料库存信息id
     * @return 物料分组ID
     */
    private Long getMaterialGroupIdByMaterial(Long materialId) {
        // Each step of the chain (inventory info, then master material, then group detail, then
        // group) returns null as soon as a record is missing.
        if (materialId == null) {
            return null;
        }
        QFilter materialFilter = new QFilter("id", QCP.equals, materialId);
        // The id passed in belongs to the material inventory info, so its masterid is needed to
        // reach the master material.
        DynamicObject materialObj = BusinessDataServiceHelper.loadSingle("bd_materialinventoryinfo", "masterid", materialFilter.toArray());
        if (materialObj == null) {
            return null;
        }
        QFilter qFilter = new QFilter("material", QCP.equals, materialObj.getLong("masterid.id"));
        // Loads one group-detail record for the master material, and takes the group from it.
        DynamicObject materialGroupStandard = BusinessDataServiceHelper.loadSingle("bd_materialgroupdetail", "standard,group,createorg,material", new QFilter[]{qFilter});
        if (materialGroupStandard == null) {
            return null;
        }
        final DynamicObject materialGroup = materialGroupStandard.getDynamicObject("group");
        if (materialGroup == null) {
            return null;
        }
        // The cast assumes that the group's primary key is a Long.
        return (Long) materialGroup.getPkValue();
    }


    /**
     * 物料控制维度，装配各物料集合
     * @param controlDimension 物料控制维度
     * @param opByMaterialOrMaterialGroupSet 业务员集合
     * @param opGroupByMaterialOrMaterialGroupSet 业务组集合
     * @param row 物料查询结果行
     */
    private void addSetByControlDimension(String controlDimension,
                                          Set<Long> opByMaterialOrMaterialGroupSet,
                                          Set<Long> opGroupByMaterialOrMaterialGroupSet,
                                          Row row) {
        // Both ids are read from every row, but only one of them is kept, depending on the
        // dimension.
        Long operatorId = row.getLong("operator");
        Long operatorGroupId = row.getLong("operatorgroup");
        // Operator-based dimensions, whether by material or by material group, add the operator
        // id.
        if ("OPER_MATER".equalsIgnoreCase(controlDimension) || "OPER_MATERGRP".equalsIgnoreCase(controlDimension)) {
            opByMaterialOrMaterialGroupSet.add(operatorId);
        } else if ("OPERGRP_MATER".equalsIgnoreCase(controlDimension) || "OPERGRP_MATERGRP".equalsIgnoreCase(controlDimension)) {
            opGroupByMaterialOrMaterialGroupSet.add(operatorGroupId);
        }
    }



}
