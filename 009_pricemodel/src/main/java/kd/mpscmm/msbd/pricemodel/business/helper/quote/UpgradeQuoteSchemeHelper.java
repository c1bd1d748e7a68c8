/*
 * Runs a one-time data migration of quote strategies. Each entry whose new precondition field is
 * blank but whose old one has text gets the old text copied over. All changed strategies are then
 * saved in one call. updateQuoteStrategy guards the work with double-checked locking on a volatile
 * flag, and sets the flag even after a failure, so the work runs at most once while this class
 * stays loaded.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.pricemodel.common.consts.quote.QuoteStrategyEntryConst;

/**
 * 取价策略数据升级
 * <p>
 * 取价方案分录的前提条件由旧字段（qu_precondition）迁移到新字段（preconditionjson）：
 * 新前提条件为空而旧前提条件有值的分录，将旧前提条件复制到新字段。每个进程只执行一次。
 */
public class UpgradeQuoteSchemeHelper {

    private static final Log LOGGER = LogFactory.getLog(UpgradeQuoteSchemeHelper.class);

    /**
     * Volatile, so the unsynchronized first check sees the value written inside the lock.
     */
    private static volatile boolean upgraded = false;

    private UpgradeQuoteSchemeHelper() {
    }

    /**
     * 升级取价策略的取价方案前提条件，升级失败只记录日志，不影响取价
     */
    public static void updateQuoteStrategy() {
        if (upgraded) {
            return;
        }
        synchronized (UpgradeQuoteSchemeHelper.class) {
            // The second check stops a thread that waited on the lock from running the migration
            // again.
            if (upgraded) {
                return;
            }
            try {
                upgradePreCondition();
            } catch (Exception e) {
                LOGGER.error("取价策略前提条件升级失败：" + e.getMessage(), e);
            }
            // Set after a failure too, so a failed upgrade is only logged and is not retried while
            // the class stays loaded.
            upgraded = true;
        }
    }

    private static void upgradePreCondition() {
        String entryPrefix = QuoteStrategyEntryConst.ENTRYENTITY + '.';
        String selector = String.join(",", "id",
            entryPrefix + QuoteStrategyEntryConst.QU_PRECONDITION,
            entryPrefix + QuoteStrategyEntryConst.QU_PRECONDITION_TAG);
        // Loads every strategy (filter 1=1), but only its id and the two precondition fields of
        // its entries.
        DynamicObject[] strategys = BusinessDataServiceHelper.load("plat_quotestrategy", selector,
            new QFilter[]{QFilter.of("1=1")});
        List<DynamicObject> changed = new ArrayList<>(16);
        for (DynamicObject strategy : strategys) {
            boolean isChanged = false;
            DynamicObjectCollection entrys = strategy.getDynamicObjectCollection(QuoteStrategyEntryConst.ENTRYENTITY);
            for (DynamicObject entry : entrys) {
                String preCondition = entry.getString(QuoteStrategyEntryConst.QU_PRECONDITION_TAG);
                String preConditionOld = entry.getString(QuoteStrategyEntryConst.QU_PRECONDITION);
                // A non-blank new value is never overwritten, so running the method again changes
                // nothing already migrated.
                if (StringUtils.isBlank(preCondition) && StringUtils.isNotBlank(preConditionOld)) {
                    entry.set(QuoteStrategyEntryConst.QU_PRECONDITION_TAG, preConditionOld);
                    isChanged = true;
                }
            }
            // Only strategies with at least one copied entry are saved. If none qualify, nothing
            // is saved or logged.
            if (isChanged) {
                changed.add(strategy);
            }
        }
        if (!changed.isEmpty()) {
            SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
            LOGGER.info("取价策略前提条件升级完成，升级策略数：" + changed.size());
        }
    }
}
