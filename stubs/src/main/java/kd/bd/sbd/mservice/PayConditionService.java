/* Stand-in for the basedata app (bd.sbd): PayConditionService. A payment condition (bd_paycondition: basis
   "B" = by amount, else by rate; entry "entry": itemname, ispre, rate (%), amount, days) gives the payment
   plan of a total: one row per entry with itemname (id), ispre, rate, amount and date (bizTime + days). */
package kd.bd.sbd.mservice;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PayConditionService {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100);

    public List<Map<String, Object>> getPayPlanData(Object conditionId, Date bizTime, Object settleOrg,
            Object currency, Object exchangeRate, BigDecimal total) {
        List<Map<String, Object>> plan = new ArrayList<>();
        DynamicObject cond = conditionId == null ? null
                : BusinessDataServiceHelper.loadSingle(conditionId, "bd_paycondition");
        if (cond == null || !cond.containsProperty("entry")) {
            return plan;
        }
        boolean byAmount = cond.containsProperty("basis") && "B".equals(cond.getString("basis"));
        BigDecimal sum = total == null ? BigDecimal.ZERO : total;
        for (DynamicObject row : cond.getDynamicObjectCollection("entry")) {
            Map<String, Object> m = new HashMap<>();
            DynamicObject item = row.containsProperty("itemname") ? row.getDynamicObject("itemname") : null;
            m.put("itemname", item == null ? null : (Long) item.getPkValue());
            m.put("ispre", row.containsProperty("ispre") && row.getBoolean("ispre"));
            BigDecimal rate = row.containsProperty("rate") && row.getBigDecimal("rate") != null
                    ? row.getBigDecimal("rate") : BigDecimal.ZERO;
            BigDecimal amount = row.containsProperty("amount") && row.getBigDecimal("amount") != null
                    ? row.getBigDecimal("amount") : BigDecimal.ZERO;
            if (byAmount) {
                rate = sum.signum() == 0 ? BigDecimal.ZERO
                        : amount.multiply(HUNDRED).divide(sum, 4, RoundingMode.HALF_UP);
            } else {
                amount = sum.multiply(rate).divide(HUNDRED, 2, RoundingMode.HALF_UP);
            }
            m.put("rate", rate);
            m.put("amount", amount);
            if (bizTime != null && row.containsProperty("days")) {
                Calendar c = Calendar.getInstance();
                c.setTime(bizTime);
                c.add(Calendar.DAY_OF_MONTH, row.getInt("days"));
                m.put("date", c.getTime());
            }
            plan.add(m);
        }
        return plan;
    }
}
