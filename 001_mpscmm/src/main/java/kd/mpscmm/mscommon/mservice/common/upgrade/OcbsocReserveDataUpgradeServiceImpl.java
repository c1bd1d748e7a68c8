/*
 * Upgrade hook run before the SQL files. It reads the field-map entries whose target is
 * msmod_std_request_bill and whose source is ocbsoc_saleorder. For each map it works out which of
 * the seven default target fields have no entry yet, and counts the entries the map already has.
 * It then batch-inserts one entry per missing field, using freshly generated entry IDs and
 * sequence numbers that continue after that count. fieldValueMap supplies the four column values
 * for each inserted row, and the result always reports success unless an exception escapes.
 */
package kd.mpscmm.mscommon.mservice.common.upgrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @description 为销售订单到标准预留请求单的字段映射补齐缺失的默认映射分录
 */
public class OcbsocReserveDataUpgradeServiceImpl implements IUpgradeService {

    /**
     * This route is used both to read the existing map entries and to insert the new ones.
     */
    private final DBRoute scmRoute = new DBRoute("scm");
    // 默认映射字段
    private static final String F_BIZ_DATE = "biz_date";
    private static final String F_SALE_ORG = "sale_org";
    private static final String F_SALE_DEPT = "sale_dept";
    private static final String F_INVORG = "invorg";
    private static final String EF_MATERIAL = "bill_entry.material";
    private static final String EF_FLEXFIELD = "bill_entry.flexfield";
    private static final String EF_WAREHOUSEPRIVATE = "bill_entry.warehouse";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // 查询代码定义为键，修复数据的元数据字段编码及名称为值的映射
        Map<String, List<String>> fieldValueMap = new LinkedHashMap<>(7);
        fieldValueMap.put(F_BIZ_DATE,Arrays.asList(F_BIZ_DATE,ResManager.loadKDString("业务日期", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice"),"orderdate",ResManager.loadKDString("订单日期", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice")));
        fieldValueMap.put(F_SALE_ORG,Arrays.asList(F_SALE_ORG,ResManager.loadKDString("需求组织", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice"),"saleorgid",ResManager.loadKDString("销售组织", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice")));
        fieldValueMap.put(F_SALE_DEPT,Arrays.asList(F_SALE_DEPT,ResManager.loadKDString("需求部门", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice"),"departmentid",ResManager.loadKDString("销售部门", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice")));
        fieldValueMap.put(F_INVORG,Arrays.asList(F_INVORG,ResManager.loadKDString("需求库存组织", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice"),"reserveitementry.reservestockorgid",ResManager.loadKDString("预留明细.库存组织", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice")));
        fieldValueMap.put(EF_MATERIAL,Arrays.asList(EF_MATERIAL,ResManager.loadKDString("单据体.物料", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice"),"reserveitementry.reservematerialid",ResManager.loadKDString("预留明细.物料", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice")));
        fieldValueMap.put(EF_FLEXFIELD,Arrays.asList(EF_FLEXFIELD,ResManager.loadKDString("单据体.辅助属性", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice"),"reserveitementry.reserveauxptyid",ResManager.loadKDString("预留明细.辅助属性", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice")));
        fieldValueMap.put(EF_WAREHOUSEPRIVATE,Arrays.asList(EF_WAREHOUSEPRIVATE,ResManager.loadKDString("单据体.仓库", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice"),"reserveitementry.reservewarehouseid",ResManager.loadKDString("预留明细.仓库", "OcbsocReserveDataUpgradeServiceImpl", "mpscmm-mscommon-mservice")));
        // 默认映射关系,需要逐一补充默认设置的
        List<String> keyList = Arrays.asList(F_BIZ_DATE, F_SALE_ORG, F_SALE_DEPT, F_INVORG, EF_MATERIAL,
                EF_FLEXFIELD, EF_WAREHOUSEPRIVATE);
        // 需要补充的数据  key 需要补充的映射id  value 补充的映射代码key
        Map<Long, List<String>> fieldKeymap = new HashMap<>(16);
        // 每个映射已有的分录数
        Map<Long, Integer> seqMap = new HashMap<>(16);
        // 查询标准预留请求单需要补充映射关系的数据,并统计已有分录数
        String selectSql = "SELECT T1.FID FID,T2.FTARGETOBJCOL FTARGETOBJCOL FROM  T_SBS_BILLFIELDMAP  T1 "
                // 关联映射分录
                + "INNER JOIN T_SBS_BILLFIELDMAP_E T2 "
                // 映射主键相等的
                + "ON T1.FID=T2.FID "
                // 目标单据为标准预留请求单
                + "WHERE T1.FTARGETOBJ = 'msmod_std_request_bill' "
                // 源单据为销售订单
                + "AND T1.FSOURCEBILL='ocbsoc_saleorder'";
        // Because of the inner join, a map with no entries at all returns no rows and gets no
        // default entries.
        DataSet fids = DB.queryDataSet(this.getClass().getName(), scmRoute, selectSql);
        while (fids.hasNext()) {
            Row row = fids.next();
            Long id = row.getLong("FID");
            // 首次出现的映射以全部默认字段作为待补充列表
            List<String> fieldList = new ArrayList<>(7);
            // On its first row a map starts with all seven defaults. Later rows reuse the same
            // list stored in fieldKeymap, so removals accumulate per map.
            if (!fieldKeymap.containsKey(id)) {
                fieldList.addAll(keyList);
            } else {
                fieldList = fieldKeymap.get(id);
            }
            fieldKeymap.put(id, fieldList);
            // 有的映射信息包含了预留请求单默认的映射,需要去除默认的映射信息,仅补齐缺失的映射信息
            String value = row.getString("FTARGETOBJCOL");
            // remove(Object) deletes the matching default. A target column that is not a default
            // is ignored here but is still counted in seqMap.
            if (fieldList.contains(value)) {
                fieldList.remove(value);
            }
            // Example: map 100 has rows biz_date, sale_org and customfield. Its count becomes 3
            // and five defaults remain, which are inserted with FSEQ 4 to 8.
            if (!seqMap.containsKey(id)) {
                // 首次出现,计数为1
                seqMap.put(id, 1);
            } else {
                int seq = seqMap.get(id) + 1;
                seqMap.put(id, seq);
            }
        }
        List<Object[]> paramList = new ArrayList<>(16);
        // 遍历需要补充的映射,生成待插入的分录
        for (Map.Entry<Long, List<String>> mapEntry : fieldKeymap.entrySet()) {
            // 获取需要补充默认映射关系的字段信息
            List<String> fieldList = mapEntry.getValue();
            // 可能刚好全部字段已经补齐了,没有需要补充的
            if (!fieldList.isEmpty()) {
                // 申请与字段个数相同的分录主键
                long [] entryIds = getTsbsId(fieldList);
                // rowIndex walks entryIds, whose length equals fieldList.size(), so every inserted
                // field gets its own ID.
                int rowIndex = 0;
                // 同一个映射补充的分录,序号在已有分录数上依次增加
                int seq = seqMap.get(mapEntry.getKey()) + 1;
                for (String field : fieldList) {
                    // Every entry in keyList has a key in fieldValueMap, so this lookup finds a
                    // list for any remaining field.
                    List<String> fieldValueList = fieldValueMap.get(field);
                    Object[] param = new Object[7];
                    param[0] = mapEntry.getKey();
                    param[1] = entryIds[rowIndex];
                    // The post-increment gives each following field of the same map the next
                    // sequence number.
                    param[2] = seq++;
                    // FTARGETOBJCOL, FTARGETOBJCOLNO, FSOURCEBILLCOL, FSOURCEBILLCOLNO
                    param[3] = fieldValueList.get(0);
                    param[4] = fieldValueList.get(1);
                    param[5] = fieldValueList.get(2);
                    param[6] = fieldValueList.get(3);
                    rowIndex++;
                    paramList.add(param);
                }
            }
        }
        // The placeholder order matches param indices 0 to 6: map ID, entry ID, sequence, then the
        // four column values.
        String insertSql = "INSERT INTO T_SBS_BILLFIELDMAP_E(FID,FENTRYID,FSEQ,FTARGETOBJCOL,FTARGETOBJCOLNO,"
                + "FSOURCEBILLCOL,FSOURCEBILLCOLNO) VALUES(?,?,?,?,?,?,?)";
        // The batch is skipped when every matching map already has all defaults or no map matched.
        if (!paramList.isEmpty()) {
            DB.executeBatch(scmRoute, insertSql, paramList);
        }
        // Success is set unconditionally; a failing query or insert surfaces only as an exception.
        result.setSuccess(true);
        return result;
    }


    /**
     * 获取TSBS中的ID值
     * @param fieldList 字段list
     * @return long数组
     */
    private long [] getTsbsId(List<String> fieldList) {
        // Reserves exactly as many long IDs for T_SBS_BILLFIELDMAP_E as there are fields to
        // insert.
        return DB.genLongIds("T_SBS_BILLFIELDMAP_E", fieldList.size());
    }
}
