/*
 * Corrects the line type stored on document entries during an upgrade, in two ways. doUpdate first
 * builds, for each business type, its default attribute, its default line type and its
 * attribute-to-line-type sets. It then streams entries of one entity: either every entry whose
 * line type is 0, or, when forced, every entry of one bill. In batches of up to 1000 rows it loads
 * each material's service attributes, derives a line type through getLineTypeID and specialDeal,
 * and writes it with a batched SQL UPDATE. doUpdateByMaterial instead loads the bills with a given
 * bill number through the ORM, sets a line type chosen by its number on each entry whose material
 * number matches, and saves those bills.
 */
package kd.mpscmm.msbd.business.upgrade;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * 行类型数据订正服务
 *
 */
public class LineTypeUpgradeMicroService implements IUpgradeService {
    protected static final Log logger = LogFactory.getLog(LineTypeUpgradeMicroService.class);
    /**
     * Rows gathered from the entry query before one line-type calculation and one SQL batch are
     * run; the counter resets after each batch.
     */
    private static final int batchSizeNum = 1000;
    /**
     * Fixed ids used only by specialDeal: the material-purchase business type, the expense-item
     * line type it assigns, and the two service attributes that trigger it.
     */
    private static final Long BIZTYPE_MATPUR = 422857170485263360L;
    private static final Long LINETYPE_EXPENSEITEM = 1194156052984154112L;
    private static final Long ATTRIBUTE_EXPENSEITEM = 1194030308689758208L;
    private static final Long ATTRIBUTE_COST = 1194029878949760000L;

    /**
     * 修复行类型
     * @param dbRoute
     * @param result
     * @param entityNo
     * @param entryNo
     * @param materialFieldKey
     * @param bizTypeKey
     * @param t_lineType
     * @param billId
     * @param isForceUpataFlag 是否强制更新
     * @return
     */
    public UpgradeResult doUpdate(DBRoute dbRoute, UpgradeResult result, String entityNo, String entryNo, String materialFieldKey, String bizTypeKey, String t_lineType,String billId,String isForceUpataFlag) {
        // billId is the only argument that may be blank; it may also be the text "null", which
        // means no single bill.
        if (dbRoute == null || result == null
                || StringUtils.isBlank(entityNo)
                || StringUtils.isBlank(entryNo)
                || StringUtils.isBlank(materialFieldKey)
                || StringUtils.isBlank(bizTypeKey)
                || StringUtils.isBlank(t_lineType)
                || StringUtils.isBlank(isForceUpataFlag)) {
            throw new KDBizException("LineTypeUpgradeService execution failed,Please check and try again.");
        }
        // serviceName tags the log lines and names the DataSet queries below.
        String serviceName = entityNo + this.getClass().getName();
        logger.info(serviceName+ " 执行服务入参：DBRoute "+dbRoute+" UpgradeResult "+result
                + " entityNo "+entityNo+" entryNo "+entryNo+" materialFieldKey "+
                materialFieldKey+" bizTypeKey "+bizTypeKey+" t_lineType "+t_lineType+" billIds "+billId+
                " isForceUpataFlag "+isForceUpataFlag);
        // 查询业务类型参数信息
        Map<Long, BizTypeParameter> bizTypeParameterMap = buildBizTypeParam(serviceName);
        boolean isForceUpdate = false;// 是否强制刷新
        if(StringUtils.isNotBlank(isForceUpataFlag)){
            // Only "true", in any letter case, yields true; any other text, such as "yes", yields
            // false.
            isForceUpdate = Boolean.parseBoolean(isForceUpataFlag.toLowerCase());
        }
        Long id = null;
        // The literal "null" counts as absent; a non-numeric billId throws NumberFormatException.
        if(StringUtils.isNotBlank(billId) && !"null".equals(billId)){
            id=Long.parseLong(billId);
        }
        // 查询过滤条件
        List<QFilter> filters = new ArrayList<>(10);
        //是否强制更新已指定行类型的数据，如果指定了id及更新，否则只更新未指定行类型的数据
        if(isForceUpdate && id!= null ){
            // 强制更新
            isForceUpdate = true;
            // Forced mode needs both the flag and a bill id: every entry of that bill is then
            // selected whatever its current line type, and the UPDATE has no FLINETYPEID = 0
            // guard.
            filters.add(new QFilter("id", "=", id));// 指定id进行更新
        }else{
            // Without a bill id a true flag becomes false, so the whole entity is scanned only for
            // entries with line type 0, and the UPDATE keeps that condition as well.
            isForceUpdate = false;
            filters.add(new QFilter(entryNo + ".linetype", "=", 0L));// 未指定行类型
        }
        //构建查询字段
        String selectFields = getSelectField(bizTypeKey, entryNo,  materialFieldKey);
        // 缓存分录ID与业务类型和物料的对应信息，方便计算行类型
        Map<Long, Map<String,Long>> entryIDAndBizTypeMatID = new HashMap<>(16);
        Set<Long> materialMasteridSet = new HashSet<>(16);
        // The DataSet yields one row per entry, holding the bill's business type and the entry's
        // material, id and line type.
        DataSet billEntryRows = QueryServiceHelper.queryDataSet(serviceName+"queryBillInfo",
                entityNo, selectFields, filters.toArray(new QFilter[0]), null);
        int rowCount = 0;
        // Rows accumulate into entryIDAndBizTypeMatID and materialMasteridSet; a repeated entry id
        // overwrites its earlier map, but rowCount still counts it.
        for (Row row : billEntryRows) {
            rowCount++;
            Long material = row.getLong("material"); //物料
            Long entryid = row.getLong("entryid"); // 分录ID
            Long bizType = row.getLong(bizTypeKey); // 取出业务类型
            // 缓存分录ID与业务类型和物料的对应信息，方便计算行类型
            Map<String,Long> map = new HashMap<>(5);
            map.put("material", material);
            map.put("biztype", bizType);
            entryIDAndBizTypeMatID.put(entryid, map);
            // 缓存物料ID
            materialMasteridSet.add(material);
            // At 1000 rows the batch is computed and written, then all buffers and the counter are
            // reset, so memory holds at most one batch.
            if (rowCount >= batchSizeNum) { // 达到一批，则更新
                List<Object[]> entryIdAndLineTypeID = getEntryIdAndLineTypeID(entityNo,serviceName,entryIDAndBizTypeMatID,
                        materialMasteridSet, bizTypeParameterMap);
                if (entryIdAndLineTypeID.size() > 0) {
                    result = updateBillLineType(isForceUpdate, result,t_lineType, entryIdAndLineTypeID, dbRoute);
                }
                // A failed batch stops processing; later rows are left unprocessed, and the
                // returned result carries the error text.
                if (!result.isSuccess()) { // 执行失败，直接退出
                    return result;
                }
                // 清空已经更新的数据
                entryIdAndLineTypeID.clear();
                entryIDAndBizTypeMatID.clear();
                materialMasteridSet.clear();
                rowCount = 0;
            }
        }
        // The remainder is handled the same way; for example, 2,350 rows give two full batches and
        // 350 rows here. Its outcome is not checked separately but is still returned in result.
        if (rowCount > 0) { // 不足一批，单独计算
            List<Object[]> entryIdAndLineTypeID = getEntryIdAndLineTypeID(entityNo,serviceName,entryIDAndBizTypeMatID,
                    materialMasteridSet, bizTypeParameterMap);
            if (entryIdAndLineTypeID.size() > 0) {
                result = updateBillLineType(isForceUpdate, result, t_lineType,
                        entryIdAndLineTypeID, dbRoute);
            }
            // 清空已经更新的数据
            entryIdAndLineTypeID.clear();
            entryIDAndBizTypeMatID.clear();
            materialMasteridSet.clear();
        }
        return result;
    }

    /**
     * Builds the select list. For example, bizTypeKey "bt", entryNo "e" and materialFieldKey "m"
     * give "bt,e.m as material,e.id as entryid,e.linetype as linetype". The aliases are the names
     * doUpdate reads from each row, and the business type is read back under bizTypeKey itself.
     */
    private String getSelectField(String bizTypeKey, String entryNo, String materialFieldKey) {
        StringBuilder sb = new StringBuilder();
        sb.append(bizTypeKey).append(',');
        sb.append(entryNo).append('.').append(materialFieldKey).append(" as material,");  //material
        sb.append(entryNo).append(".id as entryid,");  //entryid

        sb.append(entryNo).append(".linetype").append(" as linetype");
        return sb.toString();
    }

    /**
     * Runs one JDBC batch of {lineTypeId, entryId} pairs against the table named by t_lineType. In
     * non-forced mode the extra FLINETYPEID = 0 condition leaves rows that already have a line
     * type unchanged.
     */
    private UpgradeResult updateBillLineType(boolean isForceUpdate, UpgradeResult result, String t_lineType, List<Object[]> paramList, DBRoute dbRoute) {
        StringBuilder sql_update = null;
        if(isForceUpdate){
            sql_update = new StringBuilder(" UPDATE ").append(t_lineType).append(" SET FLINETYPEID =?")
            .append(" WHERE FENTRYID =? ");
        }else{
            sql_update = new StringBuilder(" UPDATE ").append(t_lineType).append(" SET FLINETYPEID =?")
            .append(" WHERE FENTRYID =? AND FLINETYPEID = 0");
        }
        // TX.required runs the batch inside a transaction. On any Throwable the transaction is
        // marked for rollback, and result is set to failure with the message in both errorInfo and
        // log; the same result object is returned either way.
        try (TXHandle h = TX.required(this.getClass().getName())) {
            try {
                DB.executeBatch(dbRoute, sql_update.toString(), paramList);
                // This empties the caller's list as well, because it is the same object.
                paramList.clear();
            } catch (Throwable e) {
                h.markRollback();
                result.setSuccess(false);
                String err = "database execution failed,errorInfo" + e.getMessage();
                result.setErrorInfo(err);
                result.setLog("database execution failed,errorMsgInfo" + e.getMessage());
                logger.error(err);
                return result;
            }
        }
        return result;
    }

    /**
     * 计算行类型值，根据特征计算行行类型，生成SQL参数数组
     * @param entryIDAndBizTypeMatID
     * @param materialMasteridSet
     * @return
     */
    private List<Object[]> getEntryIdAndLineTypeID(String entityNo, String serviceName, Map<Long, Map<String, Long>> entryIDAndBizTypeMatID, Set<Long> materialMasteridSet, Map<Long, BizTypeParameter> bizTypeParameterMap) {
        // Builds a multimap from material id to each of its service attribute ids; for example, a
        // material with a cost and an expense attribute maps to two values.
        ArrayListValuedHashMap map = new ArrayListValuedHashMap(16);
        QFilter pkFilter = new QFilter("id", "in", materialMasteridSet);
        // Materials are returned keyed by primary key; an id with no material record simply does
        // not appear.
        Map<Object, DynamicObject> bd_material = BusinessDataServiceHelper.loadFromCache("bd_material",
                "id,serviceattribute.fbasedataid_id as materialserviceattribute",
                new QFilter[]{pkFilter});
        for (Map.Entry<Object, DynamicObject> oneMaterial : bd_material.entrySet()) {
            DynamicObject materialInfo = oneMaterial.getValue();
            Long id = (Long) oneMaterial.getKey();
            DynamicObjectCollection serviceattribute = materialInfo.getDynamicObjectCollection("serviceattribute");
            for (DynamicObject attri : serviceattribute) {
                Object pkValue = ((DynamicObject) attri.get("fbasedataid")).getPkValue();
                ((MultiValuedMap) map).put(id, pkValue);
            }
        }
        // 清缓存数据
        materialMasteridSet.clear();
        // Each entry is resolved on its own. It is skipped when its business type has no
        // parameter, when its material has no attributes, or when getLineTypeID returns null, so
        // such entries keep their current line type.
        List<Object[]> paramList = new ArrayList<>(16);
        for (Map.Entry<Long, Map<String,Long>> entry : entryIDAndBizTypeMatID.entrySet()) {
            // 生成行类型数据
            Long entryId = entry.getKey();
            Map<String,Long> map1 = entry.getValue();
            Long biztype = map1.get("biztype");
            Long material = map1.get("material");
            //根据业务类型id获取业务类型数据，包含业务类型对应的属性和行类型以及默认属性和默认行类型
            BizTypeParameter bizTypeParameter = bizTypeParameterMap.get(biztype);
            if (bizTypeParameter == null) {
                continue;
            }
            // For a material absent from the multimap, get returns an empty collection, which the
            // size check below treats the same as null.
            Collection<Object> attributes = ((MultiValuedMap) map).get(material);
            if (attributes == null || attributes.size() < 1) {
                continue;
            } else {
                //根据业务类型数据和多属性计算行类型
                Long lineTypeId = getLineTypeID(entityNo, biztype, attributes, bizTypeParameter);
                if (lineTypeId != null) {
                    // The order matters: lineTypeId fills SET FLINETYPEID = ? and entryId fills
                    // WHERE FENTRYID = ?.
                    List<Long> param = new ArrayList<>(5);
                    param.add(lineTypeId);
                    param.add(entryId);
                    paramList.add(param.toArray());
                }
            }
        }
        return paramList;
    }

    /**
     * Tries specialDeal first, then the single-attribute rules, then the multi-attribute rule;
     * null means no single line type could be chosen.
     */
    private Long getLineTypeID(String entityNo,Long biztype, Collection<Object> attributes, BizTypeParameter bizTypeParameter) {
        if (attributes == null) {
            return null;
        }
        Long defAttr = bizTypeParameter.getDefaultAttr();
        Long lineType = bizTypeParameter.getDefaultLineType();
        Map<Long, HashSet<Long>> attrAndLineTypeMap = bizTypeParameter.getAttrAndLineTypeMap();
        Long specialLineType = specialDeal(entityNo,biztype, defAttr, lineType, attrAndLineTypeMap, attributes);
        if (specialLineType != null) {
            return specialLineType;
        }
        // Example: for attributes {A}, if A is the default attribute the default line type is
        // returned; if A maps to {L1}, L1 is returned; if A maps to {L1, L2} or to nothing, the
        // result is null.
        if (attributes.size() == 1) {
            Long attributeId = (Long) attributes.iterator().next();
            //如果属性与业务类型的默认值相同，则取默认属性对应的默认行类型
            if (attributeId != null && attributeId.equals(defAttr)) {
                return lineType;
            } else {
                HashSet<Long> lineTypeIds = attrAndLineTypeMap.get(attributeId);
                //如果物料只有一个属性，并且这个属性对应唯一的行类型，则取属性对应的行类型
                if (lineTypeIds != null && lineTypeIds.size() == 1) {
                    return lineTypeIds.iterator().next();
                }
            }
        } else {
            // With several attributes only the default attribute decides. For example, {A, B} with
            // default B gives the default line type, while {A, B} with default C gives null even
            // if A has a single line type.
            if (attributes.contains(defAttr)) {
                return lineType;
            }
        }
        return null;
    }

    /**
     * Runs before the generic rules and is protected, so a subclass can replace it; returning null
     * leaves the choice to the generic rules.
     */
    protected Long specialDeal(String entityNo, Long biztype, Long defAttr, Long deflineType, Map<Long, HashSet<Long>> attrAndLineTypeMap, Collection<Object> attributes) {
        // 采购类单据的物料采购业务类型：只要为费用或成本属性则匹配费用项目行类型
        if ("pm_purapplybill".equals(entityNo)
                || "pm_purorderbill".equals(entityNo)
                || "pm_xpurorderbill".equals(entityNo)) {
            // Only the material-purchase business type on these three purchase entities qualifies.
            if (BIZTYPE_MATPUR.equals(biztype)) {
                // 默认属性是费用或成本属性，物料含费用或成本属性
                if ((ATTRIBUTE_COST.equals(defAttr) || ATTRIBUTE_EXPENSEITEM.equals(defAttr))
                        && (attributes.contains(ATTRIBUTE_COST) || attributes.contains(ATTRIBUTE_EXPENSEITEM))) {
                    // Reached when the default attribute is cost or expense item and the material
                    // carries either one, whatever its other attributes are.
                    return LINETYPE_EXPENSEITEM;
                }
                // 物料仅含费用项目属性或仅含成本属性，则自动匹配费用项目
                if (attributes != null && attributes.size() == 1
                        && (attributes.contains(ATTRIBUTE_COST) || attributes.contains(ATTRIBUTE_EXPENSEITEM))) {
                    // This also covers a default attribute that is neither. A material whose only
                    // attribute is cost or expense item still gets the expense-item line type, but
                    // two attributes such as {cost, X} do not.
                    return LINETYPE_EXPENSEITEM;
                }
            }
        }
        return null;
    }

    /**
     * Builds one BizTypeParameter per business type by joining the business type's line-type
     * entries with the line types whose control criterion is "0".
     */
    private Map<Long, BizTypeParameter> buildBizTypeParam(String serviceName) {
        Map<Long, BizTypeParameter> allBizTypeInfo = new HashMap<>(16);
        //查询控制标准为0的行类型数据
        QFilter isControlQtyFilter = new QFilter("controlcriterion", "=", "0");
        // Both queries are DataSets joined in memory. The left join keeps every business type
        // entry, but an entry whose line type failed the filter gets a null serviceattribute and
        // is dropped in the loop.
        DataSet lineTypeInfo = QueryServiceHelper.queryDataSet( serviceName+"queryBizType","bd_linetype",
                "id as linetypeid,serviceattribute,ispreset",
                new QFilter[]{isControlQtyFilter}, null);
        DataSet bizTypeInfo = QueryServiceHelper.queryDataSet( serviceName+"queryLineType","bd_biztype", "id as biztypeid,linetypeentry.linetypeid as linetypeid,linetypeentry.isdefault as isdefault",
                null, null);
        //业务类型与业务行类型关联查询出业务类型有用到的可用的行类型
        DataSet dataSet = bizTypeInfo.leftJoin(lineTypeInfo).on("linetypeid", "linetypeid")
                .select(new String[]{"biztypeid", "linetypeid", "isdefault"}, new String[]{"serviceattribute"}).finish();
        //循环来源业务类型，放到map中，设置默认属性、默认行类型、属性与行类型对应数据项
        for (Row row : dataSet) {
            //行类型id
            Long linetypeid = row.getLong("linetypeid");
            //业务类型id
            Long biztypeid = row.getLong("biztypeid");
            //业务类型对应的属性
            Long serviceattribute = row.getLong("serviceattribute");
            //是否默认值
            Boolean isdefault = row.getBoolean("isdefault");
            // Rows missing any of the four values are ignored, so a business type with no usable
            // rows gets no parameter and its entries are skipped later.
            if (linetypeid == null || biztypeid == null || serviceattribute == null || isdefault == null) {
                continue;
            }
            //构建业务类型参数对象，包含了业务类型对应的属性和行类型以及默认属性和默认行类型
            BizTypeParameter bizTypeParameter = allBizTypeInfo.get(biztypeid);
            if (bizTypeParameter == null) {//new
                bizTypeParameter = new BizTypeParameter();
                // If the first row seen is not a default, both defaults stay null until a default
                // row arrives.
                if (isdefault) {
                    bizTypeParameter.setDefaultLineType(linetypeid);
                    bizTypeParameter.setDefaultAttr(serviceattribute);
                }
                Map<Long, HashSet<Long>> map = new HashMap<>(16);
                HashSet<Long> lineTypeIDs = new HashSet<>(5);
                lineTypeIDs.add(linetypeid);
                map.put(serviceattribute, lineTypeIDs);
                bizTypeParameter.setAttrAndLineTypeMap(map);
            } else {//update
                if (isdefault) {
                    // Only the first default row seen for a business type sets the defaults; later
                    // default rows still add to the mapping but do not replace them.
                    if (bizTypeParameter.getDefaultAttr() == null || bizTypeParameter.getDefaultLineType() == null) {
                        bizTypeParameter.setDefaultLineType(linetypeid);
                        bizTypeParameter.setDefaultAttr(serviceattribute);
                    }
                }
                Map<Long, HashSet<Long>> attrAndLineTypeMap = bizTypeParameter.getAttrAndLineTypeMap();
                HashSet<Long> lineTypeIds = null;
                if (attrAndLineTypeMap != null) {
                    lineTypeIds = attrAndLineTypeMap.get(serviceattribute);
                    if (lineTypeIds == null) {
                        lineTypeIds = new HashSet<>(5);
                    }
                    // Line types accumulate per attribute: rows (A, L1) and (A, L2) give A -> {L1,
                    // L2}, which getLineTypeID then treats as ambiguous.
                    lineTypeIds.add(linetypeid);
                } else {
                    attrAndLineTypeMap = new HashMap<>(16);
                    lineTypeIds = new HashSet<>(5);
                    lineTypeIds.add(linetypeid);
                }
                attrAndLineTypeMap.put(serviceattribute, lineTypeIds);
                bizTypeParameter.setAttrAndLineTypeMap(attrAndLineTypeMap);
            }
            allBizTypeInfo.put(biztypeid, bizTypeParameter);
        }
        logger.info(allBizTypeInfo.toString());
        return allBizTypeInfo;
    }

    /**
     * Sets one line type on each entry whose material number equals materialno, across all bills
     * whose bill number equals billno. Returns a summary with the counts of changed bills and
     * entries.
     */
    public  String doUpdateByMaterial(String entityNo,String entryNo,String masterMaterialFieldKey,String lineTypeKey,String billno,String materialno,String lineTypeNo){

        if (StringUtils.isBlank(entityNo) || StringUtils.isBlank(entryNo)
                || StringUtils.isBlank(masterMaterialFieldKey) || StringUtils.isBlank(lineTypeNo)
                || StringUtils.isBlank(billno) || StringUtils.isBlank(materialno)) {
            throw new KDBizException("LineTypeUpgradeService doUpdateByMaterial execution failed,Please check param and try again.");
        }
        logger.info(" 执行服务入参：entityNo "+entityNo+" entryNo "+entryNo+" masterMaterialFieldKey "+
                masterMaterialFieldKey+" lineTypeKey "+lineTypeKey+" billno "+billno+" materialno "+materialno
                +" lineTypeNo "+lineTypeNo);

        QFilter lineTypeNoFilter = new QFilter("number", "=", lineTypeNo);
        DynamicObject lineType = null;
        // The line type is looked up by number and must match exactly one record; otherwise an
        // exception is thrown before anything is changed.
        DynamicObject[] lineTypes = BusinessDataServiceHelper.load("bd_linetype","id",new QFilter[]{lineTypeNoFilter});
        if(lineTypes ==null || lineTypes.length == 0 || lineTypes.length > 1){
            throw new KDBizException("LineTypeUpgradeService doUpdateByMaterial execution failed,linetype is not unique or exist.");
        }else{
            lineType = lineTypes[0];
        }

        // 查询过滤条件
        QFilter billNoFilter = new QFilter("billno","=",billno);

        StringBuilder selectProperties = new StringBuilder();

        // 物料字段带有属性路径时，同时查询其上级字段
        int index = masterMaterialFieldKey.lastIndexOf(46);
        // 46 is the character code of '.', so for a key such as "x.y" the parent field "x" is
        // loaded too, ahead of the nested field.
        if (index != -1) {
            String materialKey =  masterMaterialFieldKey.substring(0,index);
            selectProperties.append(entryNo).append('.').append(materialKey).append(',');
        }

        // Only the entry collection, its material field and its line type field are loaded, and
        // these are what gets saved later.
        selectProperties.append(entryNo).append(',')
                .append(entryNo).append('.').append(masterMaterialFieldKey).append(',')
                .append(entryNo).append('.').append(lineTypeKey);


        DynamicObject[] billFromDBs = BusinessDataServiceHelper.load(entityNo,selectProperties.toString() , new QFilter[]{billNoFilter});

        // An unmatched bill number fails here, before any change is made.
        if(billFromDBs == null || billFromDBs.length == 0){
            throw new KDBizException("LineTypeUpgradeService doUpdateByMaterial execution failed,billinfo is not exist.");
        }

        List<DynamicObject> updataBills = new ArrayList<DynamicObject>();
        int billCount = 0;
        int entryCount = 0;
        //遍历单据分录，将物料编码匹配的分录设置为指定行类型
        for (DynamicObject bill : billFromDBs) {
            boolean updateFlag = false;
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection(entryNo);
            // Entries without a material are skipped. Each matching entry is counted on its own,
            // so entryCount can exceed billCount.
            for(DynamicObject row : entrys){
                DynamicObject material = row.getDynamicObject(masterMaterialFieldKey);
                if(material == null) continue;
                if(materialno.equals(material.get("number"))){
                    // The loaded line type object is assigned directly, so its id becomes the
                    // entry's line type.
                    row.set(lineTypeKey,lineType);
                    entryCount++;
                    updateFlag = true;
                }
            }
            // A bill is saved only if at least one of its entries changed.
            if(updateFlag){
                billCount++;
                updataBills.add(bill);
            }
        }
        // The changed bills are written through the ORM save helper, not through the raw SQL batch
        // that doUpdate uses.
        SaveServiceHelper.update(updataBills.toArray(new DynamicObject[0]));
        return "LineTypeUpgradeService doUpdateByMaterial execution success , billCount :"+ billCount + " ,entryCount :" + entryCount;
    }

    /**
     * 业务类型参数类
     * 包含了业务类型对应的属性和行类型以及默认属性和默认行类型
     */
    static class BizTypeParameter {
        /**
         * Attribute and line type from the business type's first default row; both stay null when
         * no row is flagged default.
         */
        private Long defaultAttr;
        private Long defaultLineType;
        /**
         * 多属性与行类型的映射关系Attr [LineTypeIDs]
         */
        private Map<Long, HashSet<Long>> attrAndLineTypeMap;

        public Long getDefaultAttr() {
            return defaultAttr;
        }

        public Long getDefaultLineType() {
            return defaultLineType;
        }

        public Map<Long, HashSet<Long>> getAttrAndLineTypeMap() {
            return attrAndLineTypeMap;
        }

        public void setDefaultAttr(Long defaultAttr) {
            this.defaultAttr = defaultAttr;
        }

        public void setDefaultLineType(Long defaultLineType) {
            this.defaultLineType = defaultLineType;
        }

        public void setAttrAndLineTypeMap(Map<Long, HashSet<Long>> attrAndLineTypeMap) {
            this.attrAndLineTypeMap = attrAndLineTypeMap;
        }

        /**
         * This text is logged for every business type when buildBizTypeParam finishes.
         */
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
