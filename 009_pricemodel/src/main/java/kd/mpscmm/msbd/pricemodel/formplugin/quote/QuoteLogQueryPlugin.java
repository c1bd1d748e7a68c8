/*
 * Builds the rows of the price-fetch log report. For each selected bill type it reads normal log
 * rows from plat_quotelog and collects their bill IDs. It loads the matching bill header and entry
 * rows, inner-joins them with the normal logs, and left-joins the exception logs to the same
 * bills. The two results are unioned, then unioned across bill types and sorted. The query param's
 * custom map is shared state: the entry name and material path written while building bill filters
 * are read later when building the bill select list, so filters must be built first. A failure
 * while loading bills stores a message in the "alert" app cache and returns an empty log data set.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinHint;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.business.helper.FetchPriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteLogHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogConst;
import kd.mpscmm.msbd.pricemodel.common.consts.log.QuoteLogViewConst;
import kd.mpscmm.msbd.pricemodel.common.enums.quote.LogTypeEnum;

/**
 * 取价日志查询报表
 **/

public class QuoteLogQueryPlugin extends AbstractReportListDataPlugin {

    /**
     * Paired by index with logKeys: bill "id" joins log "quotebillid" and bill "entryid" joins log
     * "quotebillentryid", so both lists must keep the same length and order.
     */
    private static final List<String> billKeys = Arrays.asList("id", "entryid");

    private static final List<String> logKeys = Arrays.asList("quotebillid", "quotebillentryid");

    /**
     * Fallback material path, also used as the key under which the chosen material path is stored
     * in the query param's custom map.
     */
    private final static String DEFAULT_MATERIALFIELD = "billentry.material.masterid";

    /**
     * Fallback entry name, also used as the key under which the chosen entry name is stored in the
     * custom map.
     */
    private final static String DEFAULT_ENTRYNAME = "billentry";

    private final static Log log = LogFactory.getLog(QuoteLogQueryPlugin.class);

    /**
     * Runs one round of log, bill and exception-log queries per selected bill type and returns the
     * combined sorted rows, or null when no bill type yields bill data.
     */
    @Override
    public DataSet query(ReportQueryParam queryParam, Object param) {
        FilterInfo filterInfo = queryParam.getFilter();
        //1.单据类型
        DynamicObjectCollection quoteBills = filterInfo.getDynamicObjectCollection("quotebillfield");
        //2.单据编号
        List<String> billNoList = new ArrayList<>();
        String billNoStr = filterInfo.getString("quotebillnofield");
        if (StringUtils.isNotEmpty(billNoStr.trim())) {
            // Splits first on the ASCII comma, then each piece on the full-width comma, so "A,B，C"
            // gives [A, B, C]; spaces and empty pieces are kept as they are.
            String[] billNos = billNoStr.split(",");
            for (String subBillNo : billNos) {
                String[] subBillNos = subBillNo.split("，");
                for (String billNo : subBillNos) {
                    billNoList.add(billNo);
                }
            }
        }
        //3.单据日期
        List<Date> quoteBillDates = new ArrayList<>(2);
        Date quotebillDate_start = filterInfo.getDate("quotedatefield_startdate");
        Date quoteDate_end = filterInfo.getDate("quotedatefield_enddate");
        // The range is recorded only when a start date is set, and then both ends are added, so
        // the list holds either nothing or exactly two entries read by position later.
        if (quotebillDate_start != null) {
            quoteBillDates.add(quotebillDate_start);
            quoteBillDates.add(quoteDate_end);
        }

        //4。默认物料列表
        List<Long> materialList = new ArrayList<>();
        DynamicObjectCollection materialColl = filterInfo.getDynamicObjectCollection("materialfield");
        if (materialColl != null && materialColl.size() > 0) {
            materialColl.forEach(m -> {
                // Master IDs are collected because every material filter built later compares the
                // bill's material path against master IDs.
                materialList.add(m.getLong("masterid"));
            });
        }

        //5.取价开始时间
        List<Date> quoteStartTimes = new ArrayList<>(2);
        Date quoteStartTime_start = filterInfo.getDate("quotestarttimefield_start");
        Date quoteStartTime_end = filterInfo.getDate("quotestarttimefield_end");
        // Same two-entry rule as the bill date range; the log queries read positions 0 and 1.
        if (quoteStartTime_start != null) {
            quoteStartTimes.add(quoteStartTime_start);
            quoteStartTimes.add(quoteStartTime_end);
        }

        // Accumulates the result across bill types; it stays null when every type is skipped.
        DataSet totaldataSet4AllBill = null;
        for (DynamicObject quoteBill : quoteBills) {
            String quoteBillType = (String) quoteBill.getPkValue();

            DataSet quoteLogDataSet = queryQuoteLog4SingleQuoteType(filterInfo, quoteStartTimes, quoteBillType);
            MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteBillType);
            //判断是否为无效的单据
            if (StringUtils.isEmpty(headType.getAlias())) {
                continue;
            }

            //此处获取单据信息
            Long billID = filterInfo.getLong("quotebillidfield");
            Set<Long> quoteBillIDs = new HashSet<>();

            // A nonzero bill ID in the filter limits the bill query to that one bill; otherwise
            // the bill IDs are taken from the normal log rows just queried.
            if (billID != null && !Long.valueOf("0").equals(billID)) {
                quoteBillIDs.add(billID);
                log.info("取价日志记录走这个分支");
            } else {
                // A copy is iterated, and closed by try-with-resources, so that the original log
                // data set is still available for the join below.
                DataSet quoteLogDataSetCopy = quoteLogDataSet.copy();
                try (DataSet ds = quoteLogDataSetCopy) {
                    for (Row row : ds) {
                        Long quoteBillID = row.getLong("quotebillid");
                        quoteBillIDs.add(quoteBillID);
                    }
                }
            }
            DynamicObject quoteOrg = filterInfo.getDynamicObject("quoteorgfield");
            DataSet quoteBillDataSet = null;
            // Any failure stores a message for display, the business exception's own text or a
            // generic localized one, and returns the log set filtered by an always-false
            // condition. That set is empty but has the log columns, and the remaining bill types
            // and rows already accumulated are dropped.
            try {
                quoteBillDataSet = queryBillInfo4SingleQuoteType(quoteOrg, billNoList, quoteBillDates, materialList, quoteBillType, quoteBillIDs);
            } catch (Exception e) {
                if (e instanceof KDBizException) {
                    AppCache.get("alert").put("alert", e.getMessage());
                } else {
                    String infoMsg = String.format(ResManager.loadKDString("取价日志查询时发生异常，请查看后台日志。","QuoteLogQueryPlugin_0", "mpscmm-msbd-pricemodel", new Object[]{}));
                    AppCache.get("alert").put("alert", infoMsg);
                    log.info("取价日志查询单据信息异常" + e.getMessage());
                }
                quoteLogDataSet = quoteLogDataSet.filter("1!=1");
                return quoteLogDataSet;
            }
            if (quoteBillDataSet != null) {
                //取价日志对应的取价单据
                JoinDataSet joinDataSet = quoteBillDataSet.copy().join(quoteLogDataSet, JoinType.INNER);
                JoinHint hint = new JoinHint();
                hint.setNullAsZero(true);
                // Each on() call adds one key pair, so rows must match on both bill ID and entry
                // ID, with the same hint applied to every pair.
                for (int i = 0; i < billKeys.size(); i++) {
                    joinDataSet = joinDataSet.on(billKeys.get(i), logKeys.get(i)).hint(hint);
                }
                // Columns come out with the bill fields first, then the log fields.
                DataSet totalLogDataSet = joinDataSet.select(QuoteLogViewConst.getQuotelogviewBillfields(), QuoteLogViewConst.getQuotelogviewLogfields()).finish();

                DataSet quoteExpLogDataSet = queryQuoteExpLog4SingleQuoteType(filterInfo, quoteStartTimes, quoteBillType);
                //取价异常日志对应的取价单据
                JoinDataSet joinExpDataSet = quoteExpLogDataSet.join(quoteBillDataSet, JoinType.LEFT);
                for (int i = 0; i < billKeys.size(); i++) {
                    joinExpDataSet = joinExpDataSet.on(logKeys.get(i), billKeys.get(i)).hint(hint);
                }
                DataSet totalExpLogDataSet = joinExpDataSet.select(QuoteLogViewConst.getQuotelogviewLogfields(), QuoteLogViewConst.getQuotelogviewBillfields()).finish();
                // Reselects into the combined field list so the exception rows' columns line up
                // with the normal rows for the union.
                totalExpLogDataSet = totalExpLogDataSet.select(QuoteLogViewConst.getQuotelogviewAllfields());
                DataSet totalDataSet = totalLogDataSet.union(totalExpLogDataSet);

                if (totaldataSet4AllBill == null) {
                    totaldataSet4AllBill = totalDataSet;
                } else {
                    totaldataSet4AllBill = totaldataSet4AllBill.union(totalDataSet);
                }
            }
        }
        if (null != totaldataSet4AllBill) {
            // Sorting is done once, after all bill types have been unioned.
            totaldataSet4AllBill = totaldataSet4AllBill.orderBy(QuoteLogViewConst.getORDERKEYS().toArray(new String[QuoteLogViewConst.getORDERKEYS().size()]));
        }
        return totaldataSet4AllBill;
    }

    /**
     * Builds the bill filters for one bill type and runs the bill query. The ID filter is always
     * present. The number, date and material filters are added only when their inputs and fields
     * exist. The material field is chosen from the org's price-condition keys, checking entry
     * fields before header fields. Throws KDBizException when those keys report failure with a
     * message.
     */
    private DataSet queryBillInfo4SingleQuoteType(DynamicObject quoteOrg, List<String> billNoList,
                                                  List<Date> quoteBillDates, List<Long> materialList, String quoteBillType, Set<Long> quoteBillIds) {
        //默认的单据筛选条件
        MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteBillType);
        Map<String, IDataEntityProperty> allfields = headType.getAllFields();
        String billNoField = "";
        // "billno" is preferred over "number"; when neither exists, no number filter is added and
        // no number column is selected.
        if (headType.getAllFields().containsKey("billno")) {
            billNoField = "billno";
        } else if (headType.getAllFields().containsKey("number")) {
            billNoField = "number";
        }
        List<QFilter> quoteBillfilters = new ArrayList<>();
        QFilter billIDFilter = new QFilter("id", "in", quoteBillIds);
        quoteBillfilters.add(billIDFilter);


        // The ID filter is always present, so even with no other criteria only bills referenced by
        // the logs, or the single requested bill, are read.
        if (billNoList.size() > 0 && StringUtils.isNotEmpty(billNoField)) {
            QFilter billNoFilter = new QFilter(billNoField, "in", billNoList);
            quoteBillfilters.add(billNoFilter);
        }

        String dateField = QuoteLogHelper.getBizDateField(headType);
        if (StringUtils.isNotEmpty(dateField) && quoteBillDates.size() > 0) {
            QFilter quotebillDateStartFilter = new QFilter(dateField, ">=", quoteBillDates.get(0));
            QFilter quotebillDateEndFilter = new QFilter(dateField, "<=", quoteBillDates.get(1));
            quoteBillfilters.add(quotebillDateStartFilter);
            quoteBillfilters.add(quotebillDateEndFilter);
        }
        Set<Long> orgIds = new HashSet<>();
        Long quoteOrgID = quoteOrg.getLong("id");
        orgIds.add(quoteOrgID);
        // Price-condition keys are fetched for the one filter org; the result is a per-org map
        // with "success", "entry", "header" and "msg" values.
        Map<Long, Map<String, Object>> priceKey = FetchPriceHelper.fetchPriceConditonKey(orgIds, quoteBillType);

        //单据筛选条件
        boolean isDefault = false;
        // The custom map is reset to the defaults on every call because the same query param
        // serves every bill type in the loop; otherwise an entry name or material path from the
        // previous type would be reused.
        getQueryParam().getCustomParam().put(DEFAULT_ENTRYNAME, DEFAULT_ENTRYNAME);
        getQueryParam().getCustomParam().put(DEFAULT_MATERIALFIELD, DEFAULT_MATERIALFIELD);

        //首先判断单据二级维度条件
        if (priceKey.get(quoteOrgID) != null && Boolean.TRUE.equals(priceKey.get(quoteOrgID).get("success"))) {

            log.info(priceKey.get(quoteOrgID).toString());
            List<String> entryFields = (List<String>) priceKey.get(quoteOrgID).get("entry");
            if (entryFields != null && entryFields.size() > 0) {
                // The entry name is the prefix of the first entry field, e.g. "billentry.material"
                // gives "billentry"; the selector and extra-field lookup use it.
                String entryName = entryFields.get(0).split("\\.")[0];
                getQueryParam().getCustomParam().put(DEFAULT_ENTRYNAME, entryName);
            }
            // Index 1 makes setMaterialFilter look up the second path segment of each entry field;
            // a true result means no material filter was settled, so the header fields are tried
            // with index 0.
            isDefault = setMaterialFilter(entryFields, allfields, quoteBillfilters, 1, materialList);
            //物料为空时继续判断一级物料维度
            if (isDefault) {
                log.info("取价日志单头取价");
                List<String> headerFields = (List<String>) priceKey.get(quoteOrgID).get("header");
                isDefault = setMaterialFilter(headerFields, allfields, quoteBillfilters, 0, materialList);
            }
        }
        //不存在单据取价方案
        else if (priceKey.get(quoteOrgID) != null && Boolean.FALSE.equals(priceKey.get(quoteOrgID).get("success"))) {
            log.info(priceKey.get(quoteOrgID).toString());
            if (priceKey.get(quoteOrgID).get("msg") != null) {
                String msg = (String) priceKey.get(quoteOrgID).get("msg");
                throw new KDBizException(msg);
            }
        }
        // Fallback for when neither the entry nor the header fields settled a material field: it
        // applies only with selected materials and a field keyed "material", and it uses the
        // constant path rather than the custom-map value.
        if (materialList.size() > 0 && isDefault) {
            if (allfields.containsKey("material")) {
                QFilter materialFilter = new QFilter(DEFAULT_MATERIALFIELD, "in", materialList);
                quoteBillfilters.add(materialFilter);
            }
        }

        //取出查询select字段内容
        String selectBillFields = getQuoteBillSelector(billNoField, dateField, allfields);
        log.info("取价日志查询取价单据信息");
        log.info("取价日志查询取价单据字段信息" + selectBillFields);
        DataSet quoteBillDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), quoteBillType, selectBillFields, quoteBillfilters.toArray(new QFilter[quoteBillfilters.size()]), null);
        return quoteBillDataSet;
    }

    /**
     * Builds the bill select list with fixed aliases. "entryid" is the alias the join keys expect,
     * and the date column is kept as a null placeholder when the bill has no business date. Both
     * custom-map checks pass in this flow because queryBillInfo4SingleQuoteType sets both keys
     * before calling here.
     */
    private String getQuoteBillSelector(String billNoField, String dateField, Map<String, IDataEntityProperty> allfields) {
        List<String> selectorSet = new ArrayList<>(32);
        selectorSet.add("id");
        if (StringUtils.isNotEmpty(billNoField)) {
            selectorSet.add(new StringBuilder(billNoField).append(" as ").append("quotebillno").toString());
        }
        if (StringUtils.isNotEmpty(dateField)) {
            selectorSet.add(new StringBuilder(dateField).append(" as ").append("quotebillbizdate").toString());
        } else {
            selectorSet.add(new StringBuilder("null as ").append("quotebillbizdate").toString());
        }
        if (getQueryParam().getCustomParam().get(DEFAULT_ENTRYNAME) != null) {
            String entryName = (String) getQueryParam().getCustomParam().get(DEFAULT_ENTRYNAME);
            selectorSet.add(new StringBuilder(entryName).append('.').append("id as entryid").toString());
            selectorSet.add(new StringBuilder(entryName).append('.').append("seq as ").append("quotebillseq").toString());
        }
        if (getQueryParam().getCustomParam().get(DEFAULT_MATERIALFIELD) != null) {
            String materialField = (String) getQueryParam().getCustomParam().get(DEFAULT_MATERIALFIELD);
            // The material path is selected twice, under two aliases, so the report can show it in
            // two columns.
            selectorSet.add(new StringBuilder(materialField).append(" as ").append("materialnum").toString());
            selectorSet.add(new StringBuilder(materialField).append(" as ").append("materialname").toString());
        }
        //字段不确定，get方法获取一组可能的字段，获取结果，然后创建查询过滤器
        String unitField = this.getUnit(allfields);
        // The matcher picks unit-type properties for that fallback search.
        IMatchTypePlugin unitFilter = new IMatchTypePlugin<IDataEntityProperty>() {
            @Override
            public boolean isMatch(IDataEntityProperty v) {
                return v instanceof UnitProp;
            }
        };
        addExtraFieldSelector(allfields, selectorSet, unitField, "unit", unitFilter);

        // The matcher picks flex-type properties for the auxiliary-property fallback search.
        IMatchTypePlugin auxptyFilter = new IMatchTypePlugin<IDataEntityProperty>() {
            @Override
            public boolean isMatch(IDataEntityProperty v) {
                return v instanceof FlexProp;
            }
        };
        String auxtyField = this.getAuxpty(allfields);
        addExtraFieldSelector(allfields, selectorSet, auxtyField, "auxpty", auxptyFilter);
        return String.join(",", selectorSet);
    }

    /**
     * Queries normal log rows for the filter org and one bill type, optionally narrowed to one
     * bill line, a calculation strategy or factor, and a start-time range.
     */
    private DataSet queryQuoteLog4SingleQuoteType(FilterInfo filterInfo, List<Date> quoteStartTimes,
                                                  String quoteBillType) {
        //取价日志的筛选条件
        List<QFilter> logQFilters = new ArrayList<>();
        QFilter quoteOrgFitler = new QFilter("quoteorg", "=", filterInfo.getDynamicObject("quoteorgfield").getPkValue());
        logQFilters.add(quoteOrgFitler);
        QFilter quoteBillFitler = new QFilter("quotebill", "=", quoteBillType);
        logQFilters.add(quoteBillFitler);
        QFilter logTypeFilter = new QFilter("logtype", "=", LogTypeEnum.NORMAL.getValue());

        Long billID = filterInfo.getLong("quotebillidfield");
        Long billEntryID = filterInfo.getLong("quotebillentryidfield");
        //记录来源于取价日志明细（到行），有单据ID（到行）
        if (billID != null && !Long.valueOf("0").equals(billID) && billEntryID != null && !Long.valueOf("0").equals(billEntryID)) {
            String logKey = QuoteLogHelper.generateUniqueKey(billID, billEntryID);
            QFilter uniqueKeyFilter = new QFilter("logkey", "=", logKey);
            logQFilters.add(uniqueKeyFilter);
        }
        //取价日志筛选公式
        if (filterInfo.getDynamicObject("calstrategyfield") != null) {
            Long calStrategyID = filterInfo.getDynamicObject("calstrategyfield").getLong("id");
            QFilter calcStrategyFilter = new QFilter("calstrategy", "=", calStrategyID);
            logQFilters.add(calcStrategyFilter);

            if (filterInfo.getDynamicObject("calfactorfield") != null) {
                Long calFactorID = filterInfo.getDynamicObject("calfactorfield").getLong("id");
                QFilter calcFactorFilter = new QFilter("quoteschemegroup", "=", calFactorID);
                logQFilters.add(calcFactorFilter);
            }
        } else {
            // With no strategy chosen, only logs whose strategy is 0 are returned, not logs of all
            // strategies.
            QFilter calcStrategy_IsNull_Filter = new QFilter("calstrategy", "=", 0L);
            logQFilters.add(calcStrategy_IsNull_Filter);
        }

        logQFilters.add(logTypeFilter);
        if (quoteStartTimes.size() > 0) {
            QFilter quoteStartTimeFilter_start = new QFilter("quotestarttime", ">=", quoteStartTimes.get(0));
            QFilter quoteStartTimeFilter_end = new QFilter("quotestarttime", "<=", quoteStartTimes.get(1));
            logQFilters.add(quoteStartTimeFilter_start);
            logQFilters.add(quoteStartTimeFilter_end);
        }

        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "plat_quotelog", getQuoteLogSelector(), logQFilters.toArray(new QFilter[logQFilters.size()]), null);
    }

    /**
     * Queries exception log rows. Unlike the normal-log query, it has no bill-line or strategy
     * filters, so every exception of this org and bill type in the time range is returned and kept
     * by the left join.
     */
    private DataSet queryQuoteExpLog4SingleQuoteType(FilterInfo filterInfo, List<Date> quoteStartTimes,
                                                     String quoteBillType) {
        //取价异常日志筛选条件
        List<QFilter> logQFilters = new ArrayList<>();
        QFilter quoteOrgFitler = new QFilter("quoteorg", "=", filterInfo.getDynamicObject("quoteorgfield").getPkValue());
        logQFilters.add(quoteOrgFitler);
        QFilter quoteBillFitler = new QFilter("quotebill", "=", quoteBillType);
        logQFilters.add(quoteBillFitler);
        QFilter logTypeFilter = new QFilter("logtype", "=", LogTypeEnum.EXCEPTION.getValue());
        logQFilters.add(logTypeFilter);
        if (quoteStartTimes.size() > 0) {
            QFilter quoteStartTimeFilter_start = new QFilter("quotestarttime", ">=", quoteStartTimes.get(0));
            QFilter quoteStartTimeFilter_end = new QFilter("quotestarttime", "<=", quoteStartTimes.get(1));
            logQFilters.add(quoteStartTimeFilter_start);
            logQFilters.add(quoteStartTimeFilter_end);
        }
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), "plat_quotelog", getQuoteLogSelector(), logQFilters.toArray(new QFilter[logQFilters.size()]), null);
    }

    //取价日志select字段
    private String getQuoteLogSelector() {
        // The same column list is used for normal and exception logs, which lets both join with
        // the bill rows on the same keys.
        return String.join(",", QuoteLogConst.getQUOTELOGFIELDS());
    }

    /**
     * Scans dotted field paths for the first material-type property. The lookup uses segment
     * `index` of each path, and the path is rebuilt from segments 0 to `index`; for example,
     * "billentry.material" with index 1 looks up "material" and yields "billentry.material". The
     * chosen path is stored in the custom map. Returns false once a material field is settled, and
     * true when the scan should go on to the next dimension.
     */
    private boolean setMaterialFilter(List<String> fields, Map<String, IDataEntityProperty> allfields, List<QFilter> quoteBillfilters, int index, List<Long> materialList) {
        if (fields != null && !fields.isEmpty()) {
            for (String field : fields) {
                String[] headfieldArray = field.split("\\.");
                IDataEntityProperty property = allfields.get(headfieldArray[index]);
                if (property instanceof MaterielProp) {
                    StringBuilder materialProp = new StringBuilder(headfieldArray[0]);
                    log.info("取价日志物料标识0" + materialProp);
                    for (int i = 1; i <= index; i++) {
                        materialProp.append('.').append(headfieldArray[i]);
                    }
                    log.info("取价日志物料标识1" + materialProp);
                    String baseEntityId = ((MaterielProp) property).getBaseEntityId();
                    //基础物料
                    if ("bd_material".equals(baseEntityId)) {
                        log.info("取价日志物料标识X" + materialProp);
                        getQueryParam().getCustomParam().put(DEFAULT_MATERIALFIELD, materialProp.toString());
                        if (materialList.size() > 0) {
                            QFilter materialFilter = new QFilter(materialProp.toString(), "in", materialList);
                            quoteBillfilters.add(materialFilter);
                            return false;
                        }
                    }
                    //自定义物料
                    else {
                        // Any other material base entity gets ".masterid" appended, e.g.
                        // "billentry.material.masterid". This case always ends the search, even
                        // with no selected materials.
                        materialProp.append('.').append("masterid");
                        log.info("取价日志物料标识Y" + materialProp);
                        getQueryParam().getCustomParam().put(DEFAULT_MATERIALFIELD, materialProp.toString());
                        if (materialList.size() > 0) {
                            QFilter materialFilter = new QFilter(materialProp.toString(), "in", materialList);
                            quoteBillfilters.add(materialFilter);
                        }
                        return false;
                    }
                }
            }
        }
        return true;
    }


    /**
     * Returns the first existing field name among the candidates, or "unit" when none exists.
     */
    protected String getUnit(Map<String, IDataEntityProperty> allFields) {
        if (allFields.containsKey("unit")) {
            return "unit";
        } else if (allFields.containsKey("e_measureunit")) {
            return "e_measureunit";
        } else {
            return allFields.containsKey("measureunit") ? "measureunit" : "unit";
        }
    }

    /**
     * Returns the first existing field name among the auxiliary-property candidates, or "auxpty"
     * when none exists.
     */
    protected String getAuxpty(Map<String, IDataEntityProperty> allFields) {
        if (allFields.containsKey("auxpty")) {
            return "auxpty";
        } else if (allFields.containsKey("e_assistantattr")) {
            return "e_assistantattr";
        } else {
            return allFields.containsKey("auxptyid") ? "auxptyid" : "auxpty";
        }
    }

    /**
     * Adds "path as alias" for an optional column. A field that exists is prefixed with its entry
     * name when it sits on an entry, e.g. "billentry.unit as unit". A missing field is replaced by
     * the first property, in the map's iteration order, that the matcher accepts and whose parent
     * is the current entry. When no entry name is set, the first header-level match is used
     * instead. If nothing matches, no column is added.
     */
    private void addExtraFieldSelector(Map<String, IDataEntityProperty> allfields, List<String> selectorSet, String field, String alias, IMatchTypePlugin<IDataEntityProperty> matchCase) {
        IDataEntityProperty prop = allfields.get(field);
        IDataEntityType unitParent;
        if (prop == null) {
            //字段不存在时，按类型查找第一个匹配的字段
            for (Map.Entry<String, IDataEntityProperty> entry : allfields.entrySet()) {
                IDataEntityProperty v = entry.getValue();
                if (!matchCase.isMatch(v)) {
                    continue;
                }

                unitParent = v.getParent();
                if (getQueryParam().getCustomParam().get(DEFAULT_ENTRYNAME) != null) {
                    String entryName = (String) getQueryParam().getCustomParam().get(DEFAULT_ENTRYNAME);
                    // Matches on other entries are passed over, so the column always comes from
                    // the same entry as the entry ID column.
                    if (entryName.equals(unitParent.getName())) {
                        field = new StringBuilder(unitParent.getName()).append('.').append(v.getName()).toString();
                        selectorSet.add(new StringBuilder(field).append(" as ").append(alias).toString());
                        return;
                    }
                } else if (!(unitParent instanceof EntryType)) {
                    field = v.getName();
                    selectorSet.add(new StringBuilder(field).append(" as ").append(alias).toString());
                    return;
                }
            }
        } else {
            unitParent = prop.getParent();
            if (unitParent instanceof EntryType) {
                field = new StringBuilder(unitParent.getName()).append('.').append(field).toString();
            }

            selectorSet.add(new StringBuilder(field).append(" as ").append(alias).toString());
        }
    }

    /**
     * Every value matches unless isMatch is overridden, as the two anonymous matchers above do.
     */
    public interface IMatchTypePlugin<T> {
        default boolean isMatch(T v) {
            return true;
        }
    }
}
