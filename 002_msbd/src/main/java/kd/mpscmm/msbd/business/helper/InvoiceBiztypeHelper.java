/*
 * Resolves enabled invoice business type records of bd_invoicebiztype from invoice type ids and an
 * application number. The application number is turned into its cloud id through AppMetadataCache,
 * and records are matched both on the master ids under mulinvoicetype and on that cloud id under
 * mulbiz. The single-id lookup falls back to one fixed record when input is missing or nothing
 * matches. The batch lookup returns null in those cases and otherwise builds a map from invoice
 * type id to record.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

public class InvoiceBiztypeHelper {

    /**
     * Id of the fallback record that getInvoiceBizType loads.
     */
    private static final long INVOICEBIZTYPEID = 1533341968170710016L;
    private static final String ENTITYNAME = "bd_invoicebiztype";

    /**
     * 取发票业务类型
     *
     * @param invoicetypeId 发票类型id
     * @param appNmuber     应用编码
     */
    public static DynamicObject getInvoiceBizType(Long invoicetypeId, String appNmuber) {
        DynamicObject invoicebiztype = null;
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        // A missing or zero invoice type id or a blank app number skips matching and loads the
        // fallback record, which still has to be enabled or null comes back.
        if (invoicetypeId == null || invoicetypeId == 0L ||  CommonUtils.isNull(appNmuber) || appNmuber == null) {
            QFilter qFilter = new QFilter("id", "=", INVOICEBIZTYPEID);
            invoicebiztype = BusinessDataServiceHelper.loadSingleFromCache(
                    ENTITYNAME,
                    new QFilter[]{qFilter.and(qFilterEnable)});
            return invoicebiztype;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNmuber);
        String bizCloudId = appInfo.getCloudId();
        // Both filters go through fbasedataid entries: one matches the invoice type's master id,
        // the other the app's cloud id.
        QFilter qFilter = new QFilter("mulinvoicetype.fbasedataid.masterid", "=", invoicetypeId);
        QFilter qFilterNmuber = new QFilter("mulbiz.fbasedataid.id", "=", bizCloudId);
        invoicebiztype = BusinessDataServiceHelper.loadSingleFromCache(
                ENTITYNAME,
                new QFilter[]{qFilter.and(qFilterNmuber).and(qFilterEnable)});
        // No enabled match for this app falls back to the same fixed record.
        if (invoicebiztype == null) {
            QFilter qFilter1 = new QFilter("id", "=", INVOICEBIZTYPEID);
            invoicebiztype = BusinessDataServiceHelper.loadSingleFromCache(
                    ENTITYNAME,
                    new QFilter[]{qFilter1.and(qFilterEnable)});
        }
        return invoicebiztype;
    }

    /**
     * 取发票业务类型
     *
     * @param invoicetypeIds 发票类型id集合
     * @param appNmuber      应用编码
     */
    public static Map<Long, DynamicObject> getInvoiceBizTypes(List<Long> invoicetypeIds, String appNmuber) {
        DynamicObject invoicebiztype = null;
        QFilter qFilterEnable = new QFilter("enable", "=", "1");
        // An empty id list or blank app number yields null, not an empty map; the list itself must
        // not be null, since size() is called on it.
        if (invoicetypeIds.size() == 0 || CommonUtils.isNull(appNmuber)) {
            return null;
        }
        AppInfo appInfo = AppMetadataCache.getAppInfo(appNmuber);
        // An app number with no metadata also yields null.
        if (appInfo == null){
            return null;
        }
        String bizCloudId = appInfo.getCloudId();
        QFilter qFilter = new QFilter("mulinvoicetype.fbasedataid.masterid", "in", invoicetypeIds);
        QFilter qFilterNmuber = new QFilter("mulbiz.fbasedataid.id", "=", bizCloudId);
        Map<Object, DynamicObject> invoicebiztypes = BusinessDataServiceHelper.loadFromCache(
                ENTITYNAME,
                new QFilter[]{qFilter.and(qFilterNmuber).and(qFilterEnable)});
        List<DynamicObject> dynamicObjects = invoicebiztypes.values().stream().collect(Collectors.toList());
        Map<Long, DynamicObject> invoiceBiztypes = new HashMap<>();

        DynamicObjectCollection mulinvoicetypes;
        DynamicObject bd_invoicetype;
        // A record may list several invoice types, and each requested master id it lists maps to
        // that record. With requested ids [1,3] and record A listing 1 and 2, the result is {1:A}.
        // When two records list the same id, the one iterated later replaces the earlier, and
        // requested ids with no record are absent.
        for (DynamicObject dyn : dynamicObjects) {
            mulinvoicetypes = dyn.getDynamicObjectCollection("mulinvoicetype");
            for (DynamicObject mulinvoicetype : mulinvoicetypes) {
                bd_invoicetype = mulinvoicetype.getDynamicObject("fbasedataid");
                // masterid is cast to Long so contains compares it by Long equality with the
                // requested ids.
                if (bd_invoicetype != null && invoicetypeIds.contains((Long) bd_invoicetype.get("masterid"))) {
                    invoiceBiztypes.put((Long) bd_invoicetype.get("masterid"), dyn);
                }
            }
        }
        return invoiceBiztypes;
    }
}
