/*
 * Builds the material filter for one bill line from its line type's service attribute. It first
 * queries bd_biztype to check that the line type is listed in the business type's line type
 * entries. It then loads the line type from cache and, if the line type has a service attribute,
 * filters materials by that attribute's id.
 */
package kd.mpscmm.mscommon.mservice.common;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 单据类型-物料服务：按行类型取单据可选物料的过滤条件
 */
public class BillTypeMaterialService {

    /**
     * 行类型对应的物料过滤条件：物料的业务属性须包含行类型的业务属性
     *
     * @param billTypeId     单据类型id
     * @param bizTypeId      业务类型id
     * @param lineTypeId     行类型id
     * @param isMaterialInfo true：过滤物料业务信息（如 bd_materialsalinfo，按 masterid 过滤）；false：过滤物料 bd_material
     * @return 过滤条件；行类型没有业务属性时为null（不限制）；行类型不属于业务类型时过滤掉全部物料
     */
    public QFilter[] getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, boolean isMaterialInfo) {
        // A missing id means no restriction (null), not an empty filter.
        if (billTypeId == null || bizTypeId == null || lineTypeId == null) {
            return null;
        }
        QFilter inBizType = new QFilter("id", "=", bizTypeId).and(new QFilter("linetypeentry.linetypeid", "=", lineTypeId));
        if (!QueryServiceHelper.exists("bd_biztype", new QFilter[] {inBizType})) {
            // Matching id = 0 gives the caller an empty selection instead of no restriction when
            // the line type is not part of the business type.
            return new QFilter[] {new QFilter("id", "=", 0L)};
        }
        DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
        DynamicObject serviceAttribute = lineType == null ? null : lineType.getDynamicObject("serviceattribute");
        if (serviceAttribute == null) {
            return null;
        }
        // Material info entities reach the material through masterid, so true yields
        // masterid.serviceattribute.fbasedataid.id and false yields
        // serviceattribute.fbasedataid.id.
        String prefix = isMaterialInfo ? "masterid." : "";
        return new QFilter[] {
            new QFilter(prefix + "serviceattribute.fbasedataid.id", "=", serviceAttribute.getPkValue())};
    }
}
