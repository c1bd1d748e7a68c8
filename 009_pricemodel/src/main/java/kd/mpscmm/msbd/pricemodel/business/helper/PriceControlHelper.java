/*
 * Assembles the price-control configuration for a controlled bill entity. It loads audited,
 * enabled strategies, optionally filtered by organisation and with the strategy entity renamed by
 * an "appnum" parameter. Each strategy is linked to the fully loaded schemes whose control entity
 * matches the bill. From that collection it derives key info for the controlled bill and for the
 * scheme's source bill by matching dimension or compare-field paths against entity names in the
 * metadata. It then splits the dimension fields into header and entry lists. Finally it converts
 * the caller's row maps into a DataSet through DataSetHelper.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceEntityKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.PriceSourceKeyInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.pricecontrol.PriceControlSchemeColl;
import kd.mpscmm.msbd.pricemodel.business.pojo.pricecontrol.PriceControlSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.pricecontrol.PriceControlStrategeColl;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceControlCompareEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceControlMappingEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceControlSchemeConst;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceControlSortEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceControlStrEntryConst;
import kd.mpscmm.msbd.pricemodel.common.consts.PriceControlStrategyEntryConst;

public class PriceControlHelper {

    private static final Log LOGGER = LogFactory.getLog(PriceControlHelper.class);

    /**
     * header指限价单据表头中的字段，包括单据id和表头维度字段；
     * entry指限价单据分录中的字段，包括分录id和分录维度字段
     */

    private static final String HEADER = "header";
    /**
     * HEADER and ENTRY are the keys of the lists returned by getHeaderAndEntryKeysWithFlag.
     */
    private static final String ENTRY = "entry";
    private static final String RESULT = "result";


    /**
     * 判断是否已经已经配置过限价方案
     *
     * @param paramlist
     * @param controlEntityNumber
     * @return
     */
    public static boolean existScheme(String controlEntityNumber, Map<String, Object> paramlist) {

        // "1=1" is a neutral root filter, so the real conditions can be chained onto it with
        // and().
        QFilter cfilter = QFilter.of("1=1");

        // 已审核，已启用
        QFilter filter_status = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter filter_enable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        QFilter filter_ctrolentity = new QFilter("controlentity", "=", controlEntityNumber);
        cfilter.and(filter_status).and(filter_enable).and(filter_ctrolentity);

        // True when at least one audited, enabled scheme has controlentity equal to the given
        // number. The paramlist argument does not affect the query.
        return QueryServiceHelper.exists("msbd_pricecontrolscheme", new QFilter[]{cfilter});
    }

    /**
     * 根据限价单据和取价策略实体，获取限价策略集合
     *
     * @param dataEntityCode
     * @param paramList
     * @return
     */
    public static PriceControlStrategeColl fetchSchemeFromST(String dataEntityCode, Map<String, Object> paramList) {

        QFilter cfilter = QFilter.of("1=1");
        // 已审核，已启用
        QFilter filter_status = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter filter_enable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        cfilter.and(filter_status).and(filter_enable);
        // No organisation filter is applied here. The result is null when no audited, enabled
        // strategy exists at all.
        PriceControlStrategeColl priceControlStrategeColl = getPriceControlStrategeColl(dataEntityCode, cfilter, paramList);
        return priceControlStrategeColl;
    }

    /**
     * 根据主组织、限价单据和取价策略实体，获取限价策略集合
     *
     * @param orgId
     * @param dataEntityCode
     * @param paramList
     * @return
     */
    public static PriceControlStrategeColl fetchSchemeFromST(Long orgId, String dataEntityCode, Map<String, Object> paramList) {

        QFilter cfilter = QFilter.of("1=1");

        // Example: appnum "pmp" turns this into "pmp_pricecontrolstrategy". The organisation
        // filter below is then built against that app-specific entity.
        String SRT_ENTITY_CODE = "msbd_pricecontrolstrategy";


        // 传入appnum时，取价策略对象标识按应用替换
        if (paramList != null && paramList.get("appnum") != null) {
            String appID = (String) paramList.get("appnum");
            SRT_ENTITY_CODE = SRT_ENTITY_CODE.replace("msbd", appID).trim();
        }


        // Restricts strategies to the base data that the platform makes visible to orgId. It is
        // added before the status and enable conditions.
        QFilter orgFilter = BaseDataServiceHelper.getBaseDataFilter(SRT_ENTITY_CODE, orgId);
        cfilter.and(orgFilter);

        // 已审核，已启用
        QFilter filter_status = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
        QFilter filter_enable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        cfilter.and(filter_status).and(filter_enable);

        PriceControlStrategeColl priceControlStrategeColl = getPriceControlStrategeColl(dataEntityCode, cfilter, paramList);
        return priceControlStrategeColl;
    }

    /**
     * Loads the strategies matching cfilter, ordered by number. For each one it keeps the entry
     * rows whose scheme controls dataEntityCode and reloads those schemes with full selectors. A
     * strategy is added only if at least one scheme is attached. The method returns null when no
     * strategy matches cfilter at all, and an empty collection when strategies exist but none
     * control the entity.
     */
    private static PriceControlStrategeColl getPriceControlStrategeColl(String dataEntityCode, QFilter cfilter, Map<String, Object> paramList) {
        String SRT_ENTITY_CODE = "msbd_pricecontrolstrategy";

        // 传入appnum时，取价策略对象标识按应用替换
        if (paramList != null && paramList.get("appnum") != null) {
            String appID = (String) paramList.get("appnum");
            SRT_ENTITY_CODE = SRT_ENTITY_CODE.replace("msbd", appID).trim();
        }

        PriceControlStrategeColl priceControlStrategeColl = new PriceControlStrategeColl();

        List<DynamicObject> priceControlSchemeInfos;
        List<Object> entryRecIds;
        // Only id, createorg and the strategy entry fields are loaded, so each entry's scheme is a
        // partial object until it is replaced below.
        String selecties = new StringBuffer("id,")
                .append("createorg")
                .append(",")
                .append(new StringBuffer(String.join(",", PriceControlStrategyEntryConst.getEntrySelectorList())))
                .toString();
        DynamicObject[] strategys = BusinessDataServiceHelper.load(SRT_ENTITY_CODE, selecties, new QFilter[]{cfilter}, "number");
        // 查到策略
        if (strategys.length != 0) {
            for (int t = 0; t < strategys.length; t++) {
                // 对于每个策略，查看其是否有适用于该实体
                entryRecIds = new ArrayList<Object>(16);
                priceControlSchemeInfos = new ArrayList<>(16);
                DynamicObject strategy = strategys[t];
                PriceControlSchemeColl priceControlSchemeColl = new PriceControlSchemeColl();
                priceControlSchemeColl.setPriceControlStratege(strategy);

                // 遍历策略中的多方案
                DynamicObjectCollection entrys = strategy.getDynamicObjectCollection("entryentity");
                DynamicObject pcstrEntry;
                DynamicObject pcScheme;
                for (int i = 0; i < entrys.size(); i++) {
                    pcstrEntry = entrys.get(i);
                    pcScheme = pcstrEntry.getDynamicObject("pricecontrolscheme");
                    // Matches when the scheme's control entity primary key equals dataEntityCode.
                    // Entries with no scheme are skipped.
                    if (pcScheme != null && dataEntityCode.equals(pcScheme.getDynamicObject("controlentity").getPkValue())) {
                        entryRecIds.add(pcScheme.getPkValue());
                        priceControlSchemeInfos.add(entrys.get(i));
                    }
                }
                if (entryRecIds.size() > 0) {
                    // 加载多方案数据
                    StringBuilder properties = new StringBuilder(String.join(",", PriceControlSchemeConst.getSelectorList()));
                    StringBuilder controlStrEntryProps = new StringBuilder(String.join(",", PriceControlStrEntryConst.getSelectorList()));
                    StringBuilder mappingEntryProps = new StringBuilder(String.join(",", PriceControlMappingEntryConst.getSelectorList()));
                    StringBuilder conpareEntryProps = new StringBuilder(String.join(",", PriceControlCompareEntryConst.getSelectorList()));
                    StringBuilder sortEntryProps = new StringBuilder(String.join(",", PriceControlSortEntryConst.getSelectorList()));
                    String selector = properties.append(',').append(controlStrEntryProps).append(',').append(mappingEntryProps).append(',').append(conpareEntryProps).append(',').append(sortEntryProps).toString();
                    // 已审核，已启用
                    QFilter filter_status = new QFilter("status", "=", StatusEnum.AUDIT.getValue());
                    QFilter filter_enable = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
                    // The scheme status and enable conditions are applied again here. A scheme
                    // referenced by a strategy but no longer audited or enabled is missing from
                    // the loaded map.
                    QFilter schemeids_fiter = new QFilter("id", "in", entryRecIds);

                    Map<Object, DynamicObject> pcStrSeqs = BusinessDataServiceHelper.loadFromCache("msbd_pricecontrolscheme", selector,
                            new QFilter[]{filter_status, filter_enable, schemeids_fiter});

                    // 为策略集关联限价方案
                    for (int s = 0; s < entryRecIds.size(); s++) {
                        Object pk = entryRecIds.get(s);
                        // Schemes missing from the cache result are skipped, so their entries
                        // never reach applyScheme.
                        if (pcStrSeqs.get(pk) != null) {
                            DynamicObject info = pcStrSeqs.get(pk);
                            // Swaps the partial scheme reference in the entry row for the fully
                            // loaded scheme before the entry is applied.
                            priceControlSchemeInfos.get(s).set("pricecontrolscheme", info);
                            priceControlSchemeColl.applyScheme(priceControlSchemeInfos.get(s));
                        }
                    }
                    if (priceControlSchemeColl.getPriceControlSchemeInfos().size() > 0) {
                        priceControlStrategeColl.getSchemeCollMapping().put(strategy.getPkValue(), priceControlSchemeColl);
                        priceControlStrategeColl.getPriceControlStrateges().add(strategy);
                    }
                }
            }
            return priceControlStrategeColl;
        }
        // Callers must handle null separately from an empty collection.
        return null;
    }

    /**
     * 获取限价实体需要的基本常量信息
     *
     * @param entityType
     * @param strategeColl
     * @return
     */
    public static PriceEntityKeyInfo getQuoteCommonConst(String entityType, PriceControlStrategeColl strategeColl) {
        // 获取entityType的表头/表体实体
        MainEntityType headType = EntityMetadataCache.getDataEntityType(entityType);
        // <标识，实体>，key=p,e1,e2
        Map<String, EntityType> entryTypeMap = headType.getAllEntities();
        // The merged dimensions come from every strategy in the collection, and their joined text
        // drives the entry matching below.
        List<String> dimensions = strategeColl.mergeDimension();
        List<String> result = new ArrayList<String>();
        String allStr = String.join(",", dimensions);
        PriceEntityKeyInfo qccInfo = new PriceEntityKeyInfo(entityType);
        List<String> entryNames = new ArrayList<String>();
        entryTypeMap.forEach((k, v) -> {
            // This is a substring test on the comma-joined dimensions. Example:
            // "billentry.material,customer" matches an entity named "billentry". Each matching
            // entity adds one to entryCount and overwrites the id, seq and entry name set by any
            // earlier match.
            if (allStr.contains(v.getName())) {
                qccInfo.setBILLENTRY_ID(new StringBuilder(v.getName()).append(".").append("id").toString());
                qccInfo.setBILLENTRY_SEQ(new StringBuilder(v.getName()).append(".").append("seq").toString());
                // The left-side id and seq take the alias values computed from the entry fields
                // just set, so they must be assigned after BILLENTRY_ID and BILLENTRY_SEQ.
                qccInfo.setLEFT_BILLENTRY_ID(qccInfo.getEntryIDAlias());
                qccInfo.setLEFT_SEQ(qccInfo.getEntrySeqAlias());
                qccInfo.setEntryCount(qccInfo.getEntryCount() + 1);
                qccInfo.setEntryName(v.getName());
            }
            entryNames.add(v.getName());
        });

        // 维度涉及超过1个分录时不支持限价
        if(qccInfo.getEntryCount()>1){
            // More than one matching entry is rejected, so later code can assume at most one entry
            // name.
            String message = ResManager.loadKDString("限价策略中的取价方案配置了超过1个限价分录，目前不支持多分录限价。",
                    "PriceControlHelper_0", "mpscmm-msbd-pricemodel", new Object[0]);
            throw new KDBizException(message);
        }

        // result is still empty at this point, so hasHeadPriceField counts zero of zero and yields
        // false.
        boolean hasHeadPriceFiled = hasHeadPriceField(result, entryNames);
        qccInfo.setHeadPriceField(hasHeadPriceFiled);

        // The bill counts as having a table when its main entity type has a non-empty alias.
        qccInfo.setHasTable(StringUtils.isNotEmpty(headType.getAlias()));
        return qccInfo;
    }

    /**
     * 获取限价方案中控制来源单据的常量信息
     *
     * @param schemeInfo
     * @return
     */
    public static PriceSourceKeyInfo getSrcCommonConst(PriceControlSchemeInfo schemeInfo) {
        // The scheme's control-source entity number identifies the source bill whose metadata is
        // inspected.
        String srcType = schemeInfo.getPriceControlScheme().getDynamicObject("controlsource").getString("number");
        // 获取srcType的表头/表体实体
        MainEntityType headType = EntityMetadataCache.getDataEntityType(srcType);
        // <标识，实体>，key=p,e1,e2
        Map<String, EntityType> entryTypeMap = headType.getAllEntities();
        String allStr = String.join(",", schemeInfo.getCompareSourceFields());
        PriceSourceKeyInfo qccInfo = new PriceSourceKeyInfo();

        // BILLNO is "number" for base data and "billno" for bills, set only when that field exists
        // and has a non-empty alias. Otherwise it is null.
        if (headType instanceof BasedataEntityType) {
            if (headType.getAllFields().containsKey("number")) {
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(headType.getAllFields().get("number").getAlias())) {
                    qccInfo.setBILLNO("number");
                } else {
                    qccInfo.setBILLNO(null);
                }
            } else {
                qccInfo.setBILLNO(null);
            }
        } else if (headType instanceof BillEntityType) {
            if (headType.getAllFields().containsKey("billno")) {
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(headType.getAllFields().get("billno").getAlias())) {
                    qccInfo.setBILLNO("billno");
                } else {
                    qccInfo.setBILLNO(null);
                }
            } else {
                qccInfo.setBILLNO(null);
            }
        } else {
            qccInfo.setBILLNO(null);
        }
        List<String> entryNames = new ArrayList<String>();
        entryTypeMap.forEach((k, v) -> {
            // Uses the same substring matching as getQuoteCommonConst, applied to the scheme's
            // compare-source fields. Here there is no limit on matching entries and no left-side
            // id or seq.
            if (allStr.contains(v.getName())) {
                qccInfo.setBILLENTRY_ID(new StringBuilder(v.getName()).append(".").append("id").toString());
                qccInfo.setBILLENTRY_SEQ(new StringBuilder(v.getName()).append(".").append("seq").toString());
                qccInfo.setEntryCount(qccInfo.getEntryCount() + 1);
                qccInfo.setEntryName(v.getName());
            }
            entryNames.add(v.getName());
        });
        return qccInfo;
    }

    /**
     * 将维度字段按所属位置拆分为表头字段和分录字段
     *
     * @param strategeColl
     * @param qccInfo
     * @return 返回<header,header身份+资料字段><entry,entry身份+资料字段>数组
     */
    public static Map<String, Object> getHeaderAndEntryKeysWithFlag(PriceControlStrategeColl strategeColl, PriceEntityKeyInfo qccInfo) {
        Map<String, Object> map = new HashMap<String, Object>(3);

        List<String> dimensions = strategeColl.mergeDimension();

        List<String> entryCodes = new ArrayList<String>();
        List<String> headCodes = new ArrayList<String>();

        // 单据仅有表头，不存在表体情况
        if (qccInfo.getEntryCount() == 0) {
            // With no entry, the head id comes first and every dimension goes to the header, empty
            // strings included.
            headCodes.add(qccInfo.getHeadIDField());
            headCodes.addAll(dimensions);
            map.put(HEADER, headCodes);
            map.put(ENTRY, entryCodes);
        } else {
            headCodes.add(qccInfo.getHeadIDField());
            // The entry id fields lead the entry list, ahead of any entry dimensions.
            entryCodes.addAll(qccInfo.getEntryIDField());

            String tempDimension;
            for (int i = 0; i < dimensions.size(); i++) {
                tempDimension = dimensions.get(i);
                if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(tempDimension)) {
                    // Classified by substring. Example: with entry name "billentry",
                    // "billentry.material" goes to the entry list and "customer" goes to the
                    // header list. In this branch empty dimensions are dropped.
                    if (dimensions.get(i).contains(qccInfo.getEntryName())) {
                        entryCodes.add(tempDimension);
                    } else {
                        headCodes.add(tempDimension);
                    }
                }
            }
            map.put(HEADER, headCodes);
            map.put(ENTRY, entryCodes);
        }
        // "success" is always true, because no path in this method sets it to false.
        map.put("success", true);
        return map;
    }

    /**
     * 将限价单数据转换为可处理的DataSet
     *
     * @param data
     * @param bizId
     * @param strategeColl
     * @param qccInfo
     * @return
     */
    public static DataSet buildQuoteDataSetByMap(List<Map<String, Object>> data, String bizId
            , PriceControlStrategeColl strategeColl, PriceEntityKeyInfo qccInfo) {

        // A null or empty row list stops processing with a business exception, before any metadata
        // is built.
        if (data == null || data.size() == 0) {
            String message = ResManager.loadKDString("未向限价服务接口传递限价单据信息。",
                    "PriceControlHelper_1", "mpscmm-msbd-pricemodel", new Object[0]);
            throw new KDBizException(message);
        }
        // 首先组装所需的RowDataEntity元数据
        List<String> dimensions = strategeColl.mergeDimension();
        // Dimension fields and their aliases both come from the merged strategy collection and are
        // handed to DataSetHelper with bizId and qccInfo.
        List<String> names = strategeColl.mergeAlias();
        return DataSetHelper.toDataSetByMap(data, bizId, dimensions, names, qccInfo);
    }


    /**
     * 判断结果字段中是否存在不属于任何分录的字段，存在则返回true
     */
    private static boolean hasHeadPriceField(List<String> results, List<String> entryNames) {
        // Counts result fields that contain any entry name, and stops at the first matching name
        // for each field. Example: ["billentry.price","amount"] with entry "billentry" gives 1 of
        // 2, so the method returns true.
        int countEntryPrice = 0;
        for (String resultField : results) {
            for (String entryName : entryNames) {
                if (resultField.contains(entryName)) {
                    countEntryPrice++;
                    break;
                }
            }
        }
        if (countEntryPrice != results.size()) {
            return true;
        }
        return false;
    }

}
