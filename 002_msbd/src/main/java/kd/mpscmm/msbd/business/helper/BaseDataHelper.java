/*
 * Builds QFilter conditions that limit base data to what one or more organizations may use. With
 * isOnlyOwn the filter matches on createorg; otherwise the platform's control strategy filter is
 * used. The multi-org form builds the single-org filter for each org and joins the results with
 * OR.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 基础资料 helper：按组织取基础资料的可用范围过滤条件
 */
public class BaseDataHelper {

    /**
     * 组织可用的基础资料过滤条件
     *
     * @param entityId   基础资料标识
     * @param orgId      组织id
     * @param isOnlyOwn  true：只取该组织创建的数据；false：按基础资料管控策略取该组织可用的数据
     * @return 过滤条件；组织为空时为不限制的条件
     */
    public static QFilter getBaseDataFilterByOrg(String entityId, Long orgId, boolean isOnlyOwn) {
        if (orgId == null || orgId == 0L) {
            // isNotNull on id matches every row, so a null or zero org applies no restriction.
            return QFilter.isNotNull("id");
        }
        if (isOnlyOwn) {
            return new QFilter("createorg", "=", orgId);
        }
        return BaseDataServiceHelper.getBaseDataFilter(entityId, orgId);
    }

    /**
     * 多个组织可用的基础资料过滤条件（任一组织可用即可）
     *
     * @param entityId   基础资料标识
     * @param orgIds     组织id
     * @param isOnlyOwn  true：只取这些组织创建的数据；false：按基础资料管控策略取可用的数据
     * @return 过滤条件；组织为空时为不限制的条件
     */
    public static QFilter getBaseDataFilterByOrgs(String entityId, List<Long> orgIds, boolean isOnlyOwn) {
        if (orgIds == null || orgIds.isEmpty()) {
            return QFilter.isNotNull("id");
        }
        if (isOnlyOwn) {
            return new QFilter("createorg", "in", orgIds);
        }
        QFilter filter = null;
        for (Long orgId : orgIds) {
            QFilter orgFilter = getBaseDataFilterByOrg(entityId, orgId, false);
            // OR means a row usable by any listed org passes: orgs [1, 2] give filter(1) OR
            // filter(2). A null or zero id in the list adds an unrestricted filter, which widens
            // the whole result.
            filter = filter == null ? orgFilter : filter.or(orgFilter);
        }
        return filter;
    }
}
