/*
 * Implements the expense API by forwarding each call to the matching static method of
 * ExpenseService, adding no checks of its own. The result map's shape, the handling of empty id
 * sets, and any exceptions all come from that service.
 */
package kd.mpscmm.msbd.mservice.expense;

import java.util.Map;
import java.util.Set;

import kd.mpscmm.msbd.expense.business.service.ExpenseService;
import kd.mpscmm.msbd.mservice.api.expense.IExpenseService;

/**
 * 主营业务成本结转 API
 */
public class ExpenseServiceImpl implements IExpenseService{
    @Override
    public Map<Long, Map<String, Object>> updateExpense(String bizBillEntity, Set<Long> bizBillIds, Map<String, Object> mapParam) {
        return ExpenseService.updateExpense(bizBillEntity,bizBillIds,mapParam);
    }

    @Override
    public void deleteExpense(Set<Long> bizBillIds) {
        // The delete call maps onto deleteExpenseBill, not onto a method with the same name.
        ExpenseService.deleteExpenseBill(bizBillIds);
    }

    @Override
    public boolean getExpenseScmParam() {
        return ExpenseService.getExpenseScmParam();
    }


}
