/*
 * Builds expense bills (msbd_expensebill) from any business bill entity. updateExpense loads the
 * requested bills, then for each id, inside its own new transaction, deletes existing expense
 * bills for that source id, builds a new one and saves it. Outcomes go into a per-id result map,
 * so one failing bill does not stop the others. buildExpense finds header and entry values by
 * checking the source type's properties, so fields the entity lacks fall back to null, zero or the
 * current date. deleteExpenseBill can also be called on its own, and getExpenseScmParam reads the
 * on/off parameter.
 */
package kd.mpscmm.msbd.expense.business.service;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.reserve.business.ReserveCommonHelper;

/**
 * 主营业务成本结转：按业务单据生成（重算）费用单 msbd_expensebill，删除业务单据的费用单，读取结转参数。
 * 费用单表头记来源单据（srcbillentity、srcbillid、srcbillno）、组织、业务日期、币别与合计金额，
 * 分录按来源单据分录记物料、数量、金额及来源分录id。
 */
public class ExpenseService {

    private static final Log LOG = LogFactory.getLog(ExpenseService.class);

    /** 费用单 */
    public static final String ENTITY = "msbd_expensebill";

    /** 供应链应用参数：启用主营业务成本结转 */
    public static final String EXPENSE_PARAM_NUMBER = "EXPENSE001";

    /** 入参：来源分录标识，默认 billentry */
    public static final String PARAM_ENTRYKEY = "entrykey";

    /** 入参：来源分录金额字段，默认 amount */
    public static final String PARAM_AMOUNTKEY = "amountkey";

    public static final String RESULT_SUCCESS = "success";

    public static final String RESULT_DATA = "data";

    public static final String RESULT_MESSAGE = "message";

    /**
     * Candidate header keys, tried in array order by firstValue; the first existing, non-null
     * field wins.
     */
    private static final String[] HEAD_ORG_KEYS = {"org", "bizorg", "settleorg"};

    private static final String[] HEAD_DATE_KEYS = {"biztime", "bizdate", "billdate"};

    private static final String[] HEAD_CURRENCY_KEYS = {"settlecurrency", "currency"};

    private ExpenseService() {
    }

    /**
     * 计算单据费用：每张业务单据生成一张费用单（已有的先删除再生成）
     *
     * @param bizBillEntity 单据标识
     * @param bizBillIds    单据id
     * @param mapParam      其他入参（entrykey 来源分录，amountkey 金额字段）
     * @return 单据id -> {success: true, data: {单据id: 费用单id}} 或 {success: false, message: 错误信息}
     */
    public static Map<Long, Map<String, Object>> updateExpense(String bizBillEntity, Set<Long> bizBillIds,
        Map<String, Object> mapParam) {
        // LinkedHashMap keeps results in the iteration order of bizBillIds. Null or empty input
        // (as CommonUtils.isNull judges it) returns this empty map.
        Map<Long, Map<String, Object>> result = new LinkedHashMap<>(8);
        if (CommonUtils.isNull(bizBillEntity) || CommonUtils.isNull(bizBillIds)) {
            return result;
        }
        // Falls back to billentry and amount when the parameter is absent, not a String or empty.
        String entryKey = getParam(mapParam, PARAM_ENTRYKEY, "billentry");
        String amountKey = getParam(mapParam, PARAM_AMOUNTKEY, "amount");
        DynamicObject[] bills = BusinessDataServiceHelper.load(bizBillIds.toArray(),
            MetadataServiceHelper.getDataEntityType(bizBillEntity));
        // Indexes loaded bills by pk so ids that did not load can be reported one by one.
        Map<Long, DynamicObject> billMap = new HashMap<>(bills.length * 2);
        for (DynamicObject bill : bills) {
            billMap.put((Long) bill.getPkValue(), bill);
        }
        for (Long billId : bizBillIds) {
            DynamicObject bill = billMap.get(billId);
            // An id with no loaded bill gets a failure entry naming the id, and processing moves
            // on.
            if (bill == null) {
                result.put(billId, fail(String.format(ResManager.loadKDString("单据[%s]不存在。", "ExpenseService_0",
                    "mpscmm-msbd-expense"), billId)));
                continue;
            }
            try {
                DynamicObject expense;
                // requiresNew gives each bill its own transaction. On any exception it is marked
                // for rollback, so the delete is never committed without the new save, and the
                // exception is rethrown to the outer catch.
                try (TXHandle tx = TX.requiresNew()) {
                    try {
                        // Deleting first makes a rerun replace the bill's expense bill instead of
                        // adding another. The delete filters on srcbillid only.
                        deleteExpenseBill(Collections.singleton(billId));
                        expense = buildExpense(bizBillEntity, bill, entryKey, amountKey);
                        SaveServiceHelper.save(new DynamicObject[] {expense});
                    } catch (Exception e) {
                        tx.markRollback();
                        throw e;
                    }
                }
                // Success payload is {success: true, data: {billId: expense pk}}, with the pk read
                // after the save.
                Map<Long, Long> data = new HashMap<>(2);
                data.put(billId, (Long) expense.getPkValue());
                Map<String, Object> success = new HashMap<>(4);
                success.put(RESULT_SUCCESS, Boolean.TRUE);
                success.put(RESULT_DATA, data);
                result.put(billId, success);
            } catch (Exception e) {
                LOG.error("生成费用单失败：" + billId, e);
                // The failure message is the exception's message, which can be null.
                result.put(billId, fail(e.getMessage()));
            }
        }
        return result;
    }

    /**
     * 删除业务单据的费用单
     *
     * @param bizBillIds 单据id
     */
    public static void deleteExpenseBill(Set<Long> bizBillIds) {
        if (CommonUtils.isNull(bizBillIds)) {
            return;
        }
        // Removes every expense bill whose srcbillid is in the set, whatever its srcbillentity.
        DeleteServiceHelper.delete(ENTITY, new QFilter[] {new QFilter("srcbillid", "in", bizBillIds)});
    }

    /**
     * 主营业务成本结转参数是否启用
     */
    public static boolean getExpenseScmParam() {
        return ReserveCommonHelper.getScmParam(EXPENSE_PARAM_NUMBER);
    }

    private static DynamicObject buildExpense(String bizBillEntity, DynamicObject bill, String entryKey,
        String amountKey) {
        DynamicObject expense = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // billno is copied when the source has one, or else the pk as a string. srcbillno stays
        // null in that case.
        String srcBillNo = containsProperty(bill, "billno") ? bill.getString("billno") : null;
        expense.set("billno", srcBillNo == null ? String.valueOf(bill.getPkValue()) : srcBillNo);
        expense.set("billstatus", "A");
        expense.set("srcbillentity", bizBillEntity);
        expense.set("srcbillid", bill.getPkValue());
        expense.set("srcbillno", srcBillNo);
        expense.set("org", firstValue(bill, HEAD_ORG_KEYS));
        Object bizDate = firstValue(bill, HEAD_DATE_KEYS);
        // A missing or non-Date value falls back to the current time.
        expense.set("bizdate", bizDate instanceof Date ? bizDate : new Date());
        expense.set("currency", firstValue(bill, HEAD_CURRENCY_KEYS));
        BigDecimal total = BigDecimal.ZERO;
        // A source without the entry collection yields an expense bill with no rows and amount
        // zero.
        if (containsProperty(bill, entryKey)) {
            DynamicObjectCollection expenseEntry = expense.getDynamicObjectCollection("billentry");
            for (DynamicObject srcRow : bill.getDynamicObjectCollection(entryKey)) {
                DynamicObject row = expenseEntry.addNew();
                row.set("material", containsProperty(srcRow, "material") ? srcRow.get("material") : null);
                // Missing qty becomes zero. A missing or null amount also becomes zero, so the sum
                // always works: rows of 100 and null give a row of 0 and a total of 100.
                row.set("qty", containsProperty(srcRow, "qty") ? srcRow.getBigDecimal("qty") : BigDecimal.ZERO);
                BigDecimal amount = containsProperty(srcRow, amountKey) ? srcRow.getBigDecimal(amountKey) : null;
                amount = amount == null ? BigDecimal.ZERO : amount;
                row.set("amount", amount);
                // srcentryid links each expense row back to its source row by pk.
                row.set("srcentryid", srcRow.getPkValue());
                total = total.add(amount);
            }
        }
        // Header amount is the sum of the row amounts just added.
        expense.set("amount", total);
        return expense;
    }

    private static Object firstValue(DynamicObject bill, String[] keys) {
        for (String key : keys) {
            // Both checks are needed: the property must exist on the type before get, and a null
            // value moves on to the next key.
            if (containsProperty(bill, key) && bill.get(key) != null) {
                return bill.get(key);
            }
        }
        return null;
    }

    private static boolean containsProperty(DynamicObject obj, String key) {
        // Asks the object's type metadata for the property instead of reading a value, so any key
        // can be tested.
        return obj.getDynamicObjectType().getProperty(key) != null;
    }

    private static String getParam(Map<String, Object> mapParam, String key, String defaultValue) {
        Object value = mapParam == null ? null : mapParam.get(key);
        // Only a non-empty String is taken; any other value, or a null map, gives the default.
        return value instanceof String && !((String) value).isEmpty() ? (String) value : defaultValue;
    }

    private static Map<String, Object> fail(String message) {
        // Failure payload: {success: false, message}.
        Map<String, Object> fail = new HashMap<>(4);
        fail.put(RESULT_SUCCESS, Boolean.FALSE);
        fail.put(RESULT_MESSAGE, message);
        return fail;
    }
}
