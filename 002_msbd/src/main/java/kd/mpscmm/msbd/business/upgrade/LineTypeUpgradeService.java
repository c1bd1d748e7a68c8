/*
 * Fills in the line type of bill entry rows whose line type is still 0, choosing it from the
 * header's business type and the material type of the entry's material. doUpdate checks its seven
 * string inputs, loads the business-type rules from the "base" route once, then streams the
 * pending entries and gathers them into batches of up to 1000. For each batch,
 * getEntryIdAndLineTypeID looks up the material types and resolves a line type id through
 * getLineTypeID, trying specialDeal before the attribute map. updateBillLineType then writes those
 * ids with a batch update inside a transaction. The entry map and material id set are shared by
 * doUpdate and the helpers, and they are emptied after every batch.
 */
package kd.mpscmm.msbd.business.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 老业务单据升级服务，依据物料类型补全单据分录的行业务类型
 * <p>
 * 入参说明：<br>
 * dbRouteKey：实体所在数据库服务标识<br>
 * t_mainTable：单据主表名称<br>
 * t_materialFieldKey：单据分录的物料字段编码,请传入正确的字段key,否则升级失败<br>
 * t_bizTypeKey：单据主表业务类型字段编码,请传入正确的字段key,否则升级失败<br>
 * t_material：物料基础资料表名<br>
 * t_lineTypeTable：单据分录所在表名<br>
 * isMaterialMasterid：为true时表示物料字段存储的是物料主档id<br>
 * 物料类型为空的分录，服务会跳过执行。
 * </p>
 **/
public class LineTypeUpgradeService implements IUpgradeService {
    protected final static Log logger = LogFactory.getLog(LineTypeUpgradeService.class);

    /**
     * Number of streamed entry rows gathered before a batch is resolved and written.
     */
    private final static int batchSizeNum = 1000;

    /**
     * Compared with the header business type in specialDeal; LINETYPE_EXPENSEITEM is what that
     * method returns when it matches.
     */
    private final static Long BIZTYPE_MATPUR = 422857170485263360L;
    private final static Long LINETYPE_EXPENSEITEM = 1194156052984154112L;
    /**
     * Builds a new map on every call, once per resolved entry. Codes 1 to 5 share one attribute
     * id, and 7, 8 and 9 each have their own. Any other code yields null, so no line type is
     * found.
     */
    private static Map<String, Long> getMaterialTypeAndAttributeMap(){
        final Map<String, Long> materialTypeAndIdMap = new HashMap<>();
        materialTypeAndIdMap.put("1", 1194029484878120960L);
        materialTypeAndIdMap.put("7", 1194029878949760000L);
        materialTypeAndIdMap.put("8", 1194030110357899264L);
        materialTypeAndIdMap.put("9", 1194029708862343168L);
        materialTypeAndIdMap.put("2", 1194029484878120960L);
        materialTypeAndIdMap.put("3", 1194029484878120960L);
        materialTypeAndIdMap.put("4", 1194029484878120960L);
        materialTypeAndIdMap.put("5", 1194029484878120960L);
        return materialTypeAndIdMap;
    }

    /**
     * Every argument must be non-blank or a KDBizException is thrown. isMaterialMasterid gives
     * true only for the text "true" in any letter case. Returns the last batch result, or the
     * first failed result, which stops further batches.
     */
    public UpgradeResult doUpdate(String dbRouteKey, String t_mainTable, String t_materialFieldKey, String t_material, String t_bizTypeKey, String t_lineTypeTable, String isMaterialMasterid) {
        UpgradeResult result=new UpgradeResult();
        if (!StringUtils.isBlank(dbRouteKey) && !StringUtils.isBlank(t_mainTable)
                && !StringUtils.isBlank(t_materialFieldKey)&&!StringUtils.isBlank(t_bizTypeKey)
                &&!StringUtils.isBlank(t_material)&&!StringUtils.isBlank(t_lineTypeTable)
                &&!StringUtils.isBlank(isMaterialMasterid)){
            // Used as the query name for the bill query and as the prefix of log lines, so runs
            // for different main tables can be told apart.
            String serviceName= t_mainTable+this.getClass().getName() ;
            logger.info(serviceName+" 执行服务入参：DBRoute "+dbRouteKey+" t_mainTable "+t_mainTable+" t_materialFieldKey "+t_materialFieldKey+" t_bizTypeKey "+t_bizTypeKey+" t_lineTypeTable "+t_lineTypeTable+" isMaterialMasterid "+isMaterialMasterid+" t_material"+t_material);
            DBRoute dbRoute = new DBRoute(dbRouteKey);

            boolean isMasterId=false;
            if(isMaterialMasterid != null && isMaterialMasterid.trim().length() > 0){
                isMasterId= Boolean.parseBoolean(isMaterialMasterid.trim());
            }
            //构造生成行业务类型所需的基础参数值
            Map<Long, BizTypeParameter> bizTypeParameterMap =buildBizTypeParam(serviceName);
            //查询出需要更新行业务类型的业务单据
            DataSet billEntryRows = DB.queryDataSet(serviceName, dbRoute,
                    getQueryBillSql(t_bizTypeKey, t_materialFieldKey, t_mainTable, t_lineTypeTable));
            //构造需要更新的单据分录与其业务类型和物料id
            Map<Long, Map<String,Long>> entryIDAndBizTypeMatID=new HashMap<>(16);
            //物料表中的物料id
            Set<Long> materialMasteridSet=new HashSet<>(16);
            // Counts rows streamed since the last flush. A repeated entry id overwrites its
            // earlier map entry but still counts toward the batch size.
            int rowCount=0;
            for (Row row : billEntryRows) {
                ++rowCount;
                Long material=row.getLong("MATERIAL");
                Long entryid=row.getLong("ENTRYID");
                Long bizType=row.getLong("BIZTYPE");
                Map<String,Long> map=new HashMap<>(5);
                map.put("material",material);
                map.put("biztype",bizType);

                entryIDAndBizTypeMatID.put(entryid,map);
                materialMasteridSet.add(material);
                //需更新行业务类型的单据较多，分批次执行
                if(rowCount>= batchSizeNum){
                    // materialMasteridSet always holds at least one id here, because every counted
                    // row adds one. The helper's material query depends on that.
                    List<Object[]> entryIdAndLineTypeID= getEntryIdAndLineTypeID(serviceName, isMasterId, t_mainTable, t_material, entryIDAndBizTypeMatID, materialMasteridSet, bizTypeParameterMap);
                    //更新行业务类型
                    if(entryIdAndLineTypeID.size()>0){
                        result=updateBillLineType(result, t_lineTypeTable, entryIdAndLineTypeID, dbRoute);
                    }
                    // On a failed write the method returns at once, and the rows not yet streamed
                    // are left unprocessed.
                    if(!result.isSuccess()){
                        return result;
                    }
                    entryIdAndLineTypeID.clear();
                    entryIDAndBizTypeMatID.clear();
                    // Already emptied inside getEntryIdAndLineTypeID. Clearing it again keeps the
                    // next batch independent of that detail.
                    materialMasteridSet.clear();
                    rowCount=0;
                }

            }
            //查询可能的剩余单据
            if(rowCount>0){
                // Flushes the final partial batch. For example, 2500 pending rows give two full
                // batches in the loop and 500 rows here.
                List<Object[]> entryIdAndLineTypeID= getEntryIdAndLineTypeID(serviceName, isMasterId, t_mainTable, t_material, entryIDAndBizTypeMatID, materialMasteridSet, bizTypeParameterMap);
                //更新行业务类型
                if(entryIdAndLineTypeID.size()>0){
                    result=updateBillLineType(result, t_lineTypeTable, entryIdAndLineTypeID, dbRoute);
                }
                entryIdAndLineTypeID.clear();
                entryIDAndBizTypeMatID.clear();
                materialMasteridSet.clear();
            }
            return result;
        }else{
            throw new KDBizException("LineTypeUpgradeService execution failed,Please check and try again.");
        }
    }
    /**
     * Returns one {lineTypeId, entryId} pair per entry that resolves, in the order of the UPDATE
     * placeholders. An entry is skipped when its business type has no rules, when its material has
     * no type, or when no line type matches.
     */
    private List<Object[]> getEntryIdAndLineTypeID(String serviceName,boolean isMasterId,String mainTable,String t_material,Map<Long, Map<String,Long>> entryIDAndBizTypeMatID,Set<Long> materialSet,Map<Long, BizTypeParameter> bizTypeParameterMap){
        //---查询需要更新单据的物料分类
        HashMap<Long, String> materialIDAnMaterialType = new HashMap<>(16);
        String queryMaterialSql=getQueryMaterialSql(materialSet,t_material,isMasterId);
        // Material types are always read from the "base" route, whatever route the bills live on.
        DataSet materialRows = DB.queryDataSet("queryMaterial", new DBRoute("base"), queryMaterialSql);
        for (Row row : materialRows) {
            Long material = row.getLong("MATERIAL");
            String materialType = row.getString("MATERIALTYPE");
            materialIDAnMaterialType.put(material, materialType);
        }
        // Empties the caller's set, because its ids were only needed to build this query.
        materialSet.clear();
        List<Object[]> paramList = new ArrayList<>(16);
        for (Map.Entry<Long, Map<String,Long>> entry : entryIDAndBizTypeMatID.entrySet()) {
            Long entryId = entry.getKey();
            Map<String,Long> map=entry.getValue();
            Long biztype=map.get("biztype");
            Long material=map.get("material");
            BizTypeParameter bizTypeParameter = bizTypeParameterMap.get(biztype);
            if (bizTypeParameter == null) {
                continue;
            }
            String materialType = materialIDAnMaterialType.get(material);
            if (StringUtils.isBlank(materialType)) {
                continue;
            }
            Long lineTypeId = getLineTypeID(mainTable,biztype,materialType, bizTypeParameter);
            if (lineTypeId != null) {
                List<Long> param = new ArrayList<>(5);
                param.add(lineTypeId);
                param.add(entryId);
                paramList.add(param.toArray());
            }
        }
        return paramList;
    }

    /**
     * Returns the same result object unchanged when the write succeeds. On any Throwable it rolls
     * back the transaction and marks the result as failed with the error message.
     */
    private UpgradeResult updateBillLineType(UpgradeResult result, String t_lineType, List<Object[]> paramList, DBRoute dbRoute){
        StringBuilder sql_update = new StringBuilder(" UPDATE ").append(t_lineType).append(
                " SET FLINETYPEID =? WHERE FENTRYID =? AND FLINETYPEID = 0");
        try (TXHandle h = TX.required(this.getClass().getName())) {
            try {
                DB.executeBatch(dbRoute, sql_update.toString(), paramList);
                // Empties the caller's list after the batch has been sent.
                paramList.clear();
            } catch (Throwable e) {
                h.markRollback();
                result.setSuccess(false);
                String err="database execution failed,errorInfo"+e.getMessage();
                result.setErrorInfo(err);
                result.setLog("database execution failed,errorMsgInfo"+e.getMessage());
                logger.error(err);
                return result;
            }
        }
        return result;
    }

    /**
     * specialDeal gets the first chance. Otherwise the material type is turned into an attribute
     * id, which is then looked up in the business type's attribute-to-line-type map. For example,
     * material type "3" maps to the same attribute as "1", so both get whatever line type that
     * attribute has.
     */
    private Long getLineTypeID(String mainTable,Long biztype,String materialType, BizTypeParameter bizTypeParameter) {
        if (materialType == null) {
            return null;
        }
        Long defAttr=bizTypeParameter.getDefaultAttr();
        Long deflineType=bizTypeParameter.getDefaultLineType();
        Map<Long, Long> attrAndLineTypeMap = bizTypeParameter.getAttrAndLineTypeMap();
        Long specialLineType = specialDeal(mainTable, biztype, defAttr, deflineType, attrAndLineTypeMap, materialType);
        if(specialLineType!=null){
            return specialLineType;
        }
        if(attrAndLineTypeMap==null){
            return null;
        }
        return attrAndLineTypeMap.get(getMaterialTypeAndAttributeMap().get(materialType));
    }

    /**
     * Returns null to fall through to the normal lookup. Subclasses can override it to add other
     * cases.
     */
    protected Long specialDeal(String mainTable,Long biztype,Long defAttr,Long deflineType,Map<Long, Long> attrAndLineTypeMap,String materialType) {
        // 增加物料类型为费用项目的特殊处理
        if (("t_pm_purapplybill".equals(mainTable) || "t_pm_purorderbill".equals(mainTable) || "t_pm_xpurorderbill".equals(mainTable))
                && BIZTYPE_MATPUR.equals(biztype) && "7".equals(materialType)) {
            return LINETYPE_EXPENSEITEM;
        }
        return null;
    }

    /**
     * Groups the rule rows by business type id. For example, the rows (B1, default, L1, A1) and
     * (B1, not default, L2, A2) give default line type L1, default attribute A1 and the map
     * {A1→L1, A2→L2}. A later row with the same attribute replaces the earlier line type.
     */
    private Map<Long,BizTypeParameter > buildBizTypeParam(String serviceName){
        //生成行业务类型所需的基础数据
        Map<Long,BizTypeParameter > allBizTypeInfo = new HashMap<>(16);
        String queryBizTypeSql= getQueryBizTypeSql();
        DataSet bizTypeRows = DB.queryDataSet(serviceName+"_queryBizType", new DBRoute("base"), queryBizTypeSql);
        for(Row row:bizTypeRows){
            Long linetypeid=row.getLong("LINETYPEID");
            Long biztypeid=row.getLong("BIZTYPEID");
            Long serviceattribute=row.getLong("SERVICEATTRIBUTEID");
            Boolean isdefault=row.getBoolean("ISDEFAULT");
            // Rows with any null column are dropped. The left join can give a null attribute, and
            // the attribute is used as a map key.
            if(linetypeid!=null && biztypeid!= null && serviceattribute!= null && isdefault!= null){
                BizTypeParameter bizTypeParameter=allBizTypeInfo.get(biztypeid);
                if(bizTypeParameter==null){
                    bizTypeParameter=new BizTypeParameter();
                    if(Boolean.TRUE.equals(isdefault)){
                        bizTypeParameter.setDefaultLineType(linetypeid);
                        bizTypeParameter.setDefaultAttr(serviceattribute);
                    }
                    Map<Long, Long> map = new HashMap<>(16);
                    map.put(serviceattribute, linetypeid);
                    bizTypeParameter.setAttrAndLineTypeMap(map);
                }else{
                    // The first default row of a business type sets the defaults, and later
                    // default rows do not replace them.
                    if(Boolean.TRUE.equals(isdefault) && (bizTypeParameter.getDefaultAttr()==null || bizTypeParameter.getDefaultLineType()==null )){
                        bizTypeParameter.setDefaultLineType(linetypeid);
                        bizTypeParameter.setDefaultAttr(serviceattribute);
                    }
                    Map<Long, Long> attrAndLineTypeMap= bizTypeParameter.getAttrAndLineTypeMap();
                    if(attrAndLineTypeMap==null){
                        attrAndLineTypeMap=new HashMap<>(16);
                    }
                    attrAndLineTypeMap.put(serviceattribute, linetypeid);
                    bizTypeParameter.setAttrAndLineTypeMap(attrAndLineTypeMap);
                }
                allBizTypeInfo.put(biztypeid,bizTypeParameter);
            }
        }
        // Logs the whole rule table through BizTypeParameter.toString.
        logger.info(allBizTypeInfo.toString());
        return allBizTypeInfo;
    }

    /**
     * The WHERE condition on T2 keeps only header rows that have an entry with line type 0. All
     * such rows are returned in one query and are batched only as doUpdate reads them.
     */
    private String getQueryBillSql(String t_bizTypeKey,String t_materialFieldKey, String mainTable,String t_lineType) {
        StringBuilder sb = new StringBuilder();
        sb.append(" SELECT T1.").append(t_bizTypeKey).append(" BIZTYPE ,T1.FID,T2.").append(
                        t_materialFieldKey).append("  MATERIAL ,T2.FENTRYID  ENTRYID FROM ")
                .append(mainTable).append(" T1 LEFT JOIN ").append(t_lineType).append(" T2 ON T1.FID = T2.FID WHERE T2.FLINETYPEID = 0 ");
        //更新行业务类型的单据较多，取所有，分批次执行
        return sb.toString();
    }

    /**
     * Takes line type entries with a nonzero line type and keeps only those whose line type has
     * FCONTROLCRITERION '0'.
     */
    private String getQueryBizTypeSql(){
        return "SELECT T1.FID AS BIZTYPEID ,T1.FISDEFAULT AS ISDEFAULT,T1.FLINETYPEID AS LINETYPEID,T2.FSERVICEATTRIBUTE  AS SERVICEATTRIBUTEID FROM "
                + "(SELECT FID  ,FISDEFAULT ,FLINETYPEID  FROM T_BD_LINETYPEENTRY WHERE FLINETYPEID <>0)T1 "
                + "LEFT JOIN T_BD_LINETYPE T2 ON T1.FLINETYPEID = T2.FID "
                + "WHERE T2.FCONTROLCRITERION ='0' ;";
    }

    /**
     * Joins the ids with commas and strips the last comma, so {5, 9} becomes "5,9" in HashSet
     * iteration order. When isMasterId is true the ids are used directly as T_BD_MATERIAL_S keys.
     * Otherwise they are first mapped to FMASTERID through t_material.
     */
    private String getQueryMaterialSql(Set<Long> materialSet,String t_material,boolean isMasterId){
        StringBuilder materialIds=new StringBuilder();
        materialSet.forEach(materialId->materialIds.append(materialId).append(','));
        String matIds=materialIds.substring(0,materialIds.lastIndexOf(","));
        String queryMaterialSql=null;
        if(isMasterId){
            queryMaterialSql="SELECT FID MATERIAL,FMATERIALTYPE MATERIALTYPE FROM  T_BD_MATERIAL_S WHERE FID IN ( "+ matIds +") ";
        }else{
            queryMaterialSql="SELECT T1.FID MATERIAL,T2.FMATERIALTYPE MATERIALTYPE FROM  (SELECT FMASTERID,FID FROM "+
                    t_material+" WHERE FID IN ("+ matIds +")) T1 LEFT JOIN T_BD_MATERIAL_S T2 ON T1.FMASTERID = T2.FID ";
        }
        return queryMaterialSql;

    }
    /**
     * Holds the rules of one business type: the default attribute and line type taken from its
     * first default row, and a map from service attribute id to line type id. buildBizTypeParam
     * fills it, and getLineTypeID reads it.
     */
    static class BizTypeParameter {

        private Long defaultAttr;
        private Long defaultLineType;

        /**
         * Keyed by the attribute ids of the material type map. A missing key means no line type
         * for that material type.
         */
        private Map<Long, Long> attrAndLineTypeMap;
        public Long getDefaultAttr() {
            return defaultAttr;
        }

        public Long getDefaultLineType() {
            return defaultLineType;
        }

        public Map<Long, Long> getAttrAndLineTypeMap() {
            return attrAndLineTypeMap;
        }

        public void setAttrAndLineTypeMap(Map<Long, Long> attrAndLineTypeMap) {
            this.attrAndLineTypeMap = attrAndLineTypeMap;
        }

        public void setDefaultAttr(Long defaultAttr) {
            this.defaultAttr = defaultAttr;
        }

        public void setDefaultLineType(Long defaultLineType) {
            this.defaultLineType = defaultLineType;
        }

        @Override
        public String toString() {
            return "BizTypeParameter{" +
                    "defaultAttr=" + defaultAttr +
                    ", defaultLineType=" + defaultLineType +
                    ", attrAndLineTypeMap=" + attrAndLineTypeMap +
                    '}';
        }
    }

}
