/* Stand-in for the sales-management app's SDK: IAmountCalculateCasePlugin (customer amount calculation). */
package kd.sdk.scmc.sm.extpoint;

import java.math.BigDecimal;
import java.util.Map;
import java.util.Set;

public interface IAmountCalculateCasePlugin {
    /** Extra fields the calculation needs. */
    default Set<String> beforeCalculte(String entityName) {
        return null;
    }

    /** The amount with tax after the customer's own calculation. */
    default BigDecimal calculteAmountAndTax(String entityName, Map<String, Object> amountMap,
            BigDecimal amountAndTax) {
        return amountAndTax;
    }
}
