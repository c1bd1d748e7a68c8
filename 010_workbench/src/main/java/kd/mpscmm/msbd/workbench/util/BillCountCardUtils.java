/*
 * Computes the figure shown on a bill-count card. The figure is either the number of distinct bill
 * ids or the sum of one field, taken over the bills of an entity. The bills can be narrowed by an
 * optional saved filter scheme and, when the app or menu requires org isolation, by the orgs the
 * current user may view. getBillCountWithCache returns the page-cached JSON result unless a
 * refresh is requested; otherwise it calls getBillCount and caches any result that is not an
 * error. getBillCount first checks that the entity and scheme still exist, then builds the scheme
 * filter and org filter and runs one query with whichever filters apply.
 */
package kd.mpscmm.msbd.workbench.util;

import java.math.BigDecimal;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.workbench.enums.CardCountType;
import kd.mpscmm.msbd.workbench.enums.CountErrorCode;
import kd.mpscmm.msbd.workbench.enums.CountStatusEnum;
import kd.mpscmm.msbd.workbench.pojo.CountRst;

/**
 * 单据统计卡片计算：按统计项（单据、过滤方案、计数或求和字段）统计当前用户有权组织内的单据，结果缓存在页面缓存中
 */
public class BillCountCardUtils {

    /**
     * Each key joins entityid, filterschema, the count type name, sumfield and menuid with
     * underscores; absent map values concatenate as "null", e.g. entity "a", no scheme, COUNT, no
     * sum field, menu "m1" gives "billcount_a_null_COUNT_null_m1". appnum is not part of the key.
     */
    private static final String CACHE_PREFIX = "billcount_";

    /** 查看权限项 */
    private static final String VIEW_PERM_ITEM = "47150e89000000ac";

    private final IFormView view;

    private final IPageCache pageCache;

    private final IDataModel model;

    private final Log logger;

    /**
     * pageCache may be null, which turns caching off in both directions. logger is used when
     * entity metadata cannot be loaded, so it must not be null.
     */
    public BillCountCardUtils(IFormView view, IPageCache pageCache, IDataModel model, Log logger) {
        this.view = view;
        this.pageCache = pageCache;
        this.model = model;
        this.logger = logger;
    }

    /**
     * 统计单据数量或求和，未要求刷新时取缓存结果
     *
     * @param item 统计项：entityid、filterschema、datatype、sumfield、appnum、menuid
     * @param isReFresh 是否强制重新统计
     * @param countType 计数或求和
     */
    public CountRst getBillCountWithCache(Map<String, String> item, Boolean isReFresh, CardCountType countType) {
        String cacheKey = CACHE_PREFIX + item.get("entityid") + '_' + item.get("filterschema") + '_'
                + countType.name() + '_' + item.get("sumfield") + '_' + item.get("menuid");
        // A null isReFresh counts as no refresh, because only Boolean.TRUE forces recomputation.
        if (!Boolean.TRUE.equals(isReFresh) && pageCache != null) {
            String cached = pageCache.get(cacheKey);
            // An empty cached string counts as a miss and falls through to a fresh count.
            if (StringUtils.isNotEmpty(cached)) {
                return JSON.parseObject(cached, CountRst.class);
            }
        }
        CountRst countRst = getBillCount(item, countType);
        // Error results are not stored, so the next call recomputes them instead of serving the
        // error from the cache.
        if (pageCache != null && !CountStatusEnum.ERROR.equals(countRst.getStatus())) {
            pageCache.put(cacheKey, JSON.toJSONString(countRst));
        }
        return countRst;
    }

    private CountRst getBillCount(Map<String, String> item, CardCountType countType) {
        String entityId = item.get("entityid");
        String schemeId = item.get("filterschema");
        // The timestamp is taken once, in epoch milliseconds, and is carried by both the error and
        // the success result.
        String timeStamp = String.valueOf(System.currentTimeMillis());
        MainEntityType entityType = null;
        try {
            // An empty id skips the metadata lookup. A runtime exception from the lookup is logged
            // and treated the same as a missing entity.
            entityType = StringUtils.isEmpty(entityId) ? null : EntityMetadataCache.getDataEntityType(entityId);
        } catch (RuntimeException e) {
            logger.info("BillCountCardUtils entity not found: " + entityId);
        }
        if (entityType == null) {
            return errorRst(ResManager.loadKDString("引用的实体已经删除，暂不计算。", "BillCountCardUtils_0",
                    "mpscmm-msbd-workbench"), timeStamp);
        }
        // This is only checked when a scheme id is given. A blank scheme means no scheme filter,
        // not an error.
        if (StringUtils.isNotEmpty(schemeId) && !CardUtils.isHaveSchemeRecord(schemeId)) {
            return errorRst(ResManager.loadKDString("引用的方案已经删除，暂不计算。", "BillCountCardUtils_1",
                    "mpscmm-msbd-workbench"), timeStamp);
        }
        // The array holds zero, one or two filters. With none, the query covers every row of the
        // entity.
        List<QFilter> filters = new ArrayList<>(4);
        QFilter schemeFilter = getSchemeFilter(entityType, schemeId);
        if (schemeFilter != null) {
            filters.add(schemeFilter);
        }
        QFilter orgFilter = getOrgFilter(entityType, item.get("appnum"), item.get("menuid"));
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        QFilter[] filterArray = filters.toArray(new QFilter[0]);
        CountRst countRst = new CountRst();
        countRst.setTimeStamp(timeStamp);
        // In SUM mode, an empty sum field yields "0" without querying. Null values are skipped,
        // and toPlainString avoids exponent form, e.g. a total of 1E+3 is returned as "1000".
        if (CardCountType.SUM == countType) {
            String sumField = item.get("sumfield");
            if (StringUtils.isEmpty(sumField)) {
                countRst.setCount("0");
                return countRst;
            }
            DynamicObjectCollection rows = QueryServiceHelper.query(entityId, sumField + " as sumvalue", filterArray);
            BigDecimal sum = BigDecimal.ZERO;
            for (DynamicObject row : rows) {
                BigDecimal value = row.getBigDecimal("sumvalue");
                if (value != null) {
                    sum = sum.add(value);
                }
            }
            countRst.setCount(sum.toPlainString());
        } else {
            // Ids are collected into a set, so a bill id returned in several rows is counted once.
            DynamicObjectCollection rows = QueryServiceHelper.query(entityId, "id", filterArray);
            Set<Object> ids = new HashSet<>(rows.size());
            for (DynamicObject row : rows) {
                ids.add(row.get("id"));
            }
            countRst.setCount(String.valueOf(ids.size()));
        }
        return countRst;
    }

    /**
     * Both the missing-entity and the deleted-scheme paths use this, so both carry the
     * SCHEMEDELETE error code.
     */
    private CountRst errorRst(String msg, String timeStamp) {
        CountRst countRst = new CountRst(msg, timeStamp);
        countRst.setStatus(CountStatusEnum.ERROR);
        countRst.setErrorCode(CountErrorCode.SCHEMEDELETE.name());
        return countRst;
    }

    /**
     * 过滤方案（T_BAS_FILTERSCHEME.FSCHEME）转为过滤条件
     */
    private QFilter getSchemeFilter(MainEntityType entityType, String schemeId) {
        // The stored scheme is read with a bound parameter, and only the first row's FSCHEME is
        // used. A missing row or empty text gives null, so the count then ignores the scheme.
        if (StringUtils.isEmpty(schemeId)) {
            return null;
        }
        SqlParameter[] params = new SqlParameter[]{new SqlParameter(":FSCHEMEID", Types.VARCHAR, schemeId)};
        String scheme = DB.query(DBRoute.basedata, "SELECT T1.FSCHEME FROM T_BAS_FILTERSCHEME T1 WHERE T1.FSCHEMEID = ?",
                params, rs -> rs.next() ? rs.getString(1) : null);
        if (StringUtils.isEmpty(scheme)) {
            return null;
        }
        // The JSON is deserialized into a FilterCondition and translated against the entity's
        // metadata. buildFilter must run before getQFilter reads the result.
        FilterCondition condition = SerializationUtils.fromJsonString(scheme, FilterCondition.class);
        FilterBuilder builder = new FilterBuilder(entityType, condition);
        builder.buildFilter();
        return builder.getQFilter();
    }

    /**
     * 组织隔离：菜单（或应用）要求隔离且单据有主组织时，只统计当前用户有查看权限的组织
     */
    private QFilter getOrgFilter(MainEntityType entityType, String appNum, String menuId) {
        String mainOrg = entityType.getMainOrg();
        // The conditions are checked in order, so CardUtils.getIsolationOrg is only consulted when
        // the entity has a main org and an app number is given. Returning null means no org
        // restriction.
        if (StringUtils.isEmpty(mainOrg) || StringUtils.isEmpty(appNum) || !CardUtils.getIsolationOrg(appNum, menuId)) {
            return null;
        }
        long userId = RequestContext.get().getCurrUserId();
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNum);
        // The permission lookup uses the current user, the app id resolved from its number, the
        // entity name and the view permission item.
        HasPermOrgResult permOrgs = PermissionServiceHelper.getAllPermOrgs(userId, "15", appId,
                entityType.getName(), VIEW_PERM_ITEM);
        // A null result or all-org permission adds no filter. Otherwise the main org field must be
        // one of the returned orgs.
        if (permOrgs == null || permOrgs.hasAllOrgPerm()) {
            return null;
        }
        return new QFilter(mainOrg, "in", permOrgs.getHasPermOrgs());
    }
}
