/* Stand-in for the Kingdee Cosmic platform: BaseDataServiceHelper. Reads the basedata entities:
   bd_measureunitconv (material, measureunitid, desmuid, numerator, denominator; no material = every material;
   qty in desmuid = qty in measureunitid x numerator / denominator), bd_exrate (exratetable, orgcur, cur,
   excval, indirectexrate, quotetype "1" = indirect, effectdate, expirydate), bd_accountingsys_base
   (baseacctorg, basecurrrency, exratetable). An org may use the basedata it created (createorg); basedata with no
   createorg is shared by every org. */
package kd.bos.servicehelper.basedata;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class BaseDataServiceHelper {
    private static final String MU_CONV = "bd_measureunitconv";
    private static final String EXRATE = "bd_exrate";
    private static final String ACCT_SYS = "bd_accountingsys_base";

    private BaseDataServiceHelper() {
    }

    /** The basedata the org may use: what it created, and what no org created (no assignment in the stand-in). */
    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        kd.bos.entity.MainEntityType t = kd.bos.host.Metadata.entityType(entityName);
        if (t == null || t.getProperty("createorg") == null) {
            return QFilter.isNotNull("id");
        }
        return new QFilter("createorg", "in", new Object[] {id(orgId), 0L});
    }

    public static QFilter getBaseDataFilter(String entityName, long orgId) {
        return getBaseDataFilter(entityName, Long.valueOf(orgId));
    }

    private static long id(Long v) {
        return v == null ? 0L : v.longValue();
    }

    private static boolean has(String entity) {
        return kd.bos.host.Metadata.json(entity) != null;
    }

    private static DynamicObjectCollection convRows(long materialId, long src, long des) {
        if (!has(MU_CONV)) {
            return new DynamicObjectCollection();
        }
        return QueryServiceHelper.query(MU_CONV, "id,material,measureunitid,desmuid,numerator,denominator",
                new QFilter[] {new QFilter("material", "=", materialId), new QFilter("measureunitid", "=", src),
                    new QFilter("desmuid", "=", des)});
    }

    private static DynamicObject conv(int numerator, int denominator, long src, long des) {
        DynamicObject o;
        if (has(MU_CONV)) {
            o = BusinessDataServiceHelper.newDynamicObject(MU_CONV);
        } else {
            kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType t =
                    new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(MU_CONV);
            t.setPrimaryKey(t.registerSimpleProperty("id", Long.class, 0L));
            t.registerSimpleProperty("numerator", Integer.class, 0);
            t.registerSimpleProperty("denominator", Integer.class, 0);
            t.registerSimpleProperty("measureunitid", Long.class, 0L);
            t.registerSimpleProperty("desmuid", Long.class, 0L);
            o = new DynamicObject(t);
        }
        o.set("numerator", numerator);
        o.set("denominator", denominator);
        o.set("measureunitid", src);
        o.set("desmuid", des);
        return o;
    }

    /** The conversion from srcUnit to desUnit for the material (1:1 for the same unit), or null. */
    public static DynamicObject getMUConv(Long materialId, Long srcUnitId, Long desUnitId) {
        long src = id(srcUnitId);
        long des = id(desUnitId);
        if (src == des) {
            return conv(1, 1, src, des);
        }
        for (long mat : new long[] {id(materialId), 0L}) {
            DynamicObjectCollection direct = convRows(mat, src, des);
            if (!direct.isEmpty()) {
                DynamicObject r = direct.get(0);
                return conv(r.getInt("numerator"), r.getInt("denominator"), src, des);
            }
            DynamicObjectCollection inverse = convRows(mat, des, src);
            if (!inverse.isEmpty()) {
                DynamicObject r = inverse.get(0);
                return conv(r.getInt("denominator"), r.getInt("numerator"), src, des);
            }
        }
        return null;
    }

    /** The units the material's quantity in srcUnit can be converted to (srcUnit included). */
    public static List<Long> getAssistMUListResult(Long materialId, Long srcUnitId, String convertType) {
        Set<Long> units = new LinkedHashSet<>();
        long src = id(srcUnitId);
        units.add(src);
        if (!has(MU_CONV)) {
            return new ArrayList<>(units);
        }
        QFilter mat = new QFilter("material", "in", new Object[] {id(materialId), 0L});
        for (DynamicObject r : QueryServiceHelper.query(MU_CONV, "measureunitid,desmuid",
                new QFilter[] {mat, new QFilter("measureunitid", "=", src)})) {
            units.add(r.getLong("desmuid"));
        }
        for (DynamicObject r : QueryServiceHelper.query(MU_CONV, "measureunitid,desmuid",
                new QFilter[] {mat, new QFilter("desmuid", "=", src)})) {
            units.add(r.getLong("measureunitid"));
        }
        return new ArrayList<>(units);
    }

    public static List<Long> getAssistMUListResult(Long materialId, Long srcUnitId, String convertType,
            Boolean includeSelf) {
        List<Long> list = getAssistMUListResult(materialId, srcUnitId, convertType);
        if (Boolean.FALSE.equals(includeSelf)) {
            list.remove(Long.valueOf(id(srcUnitId)));
        }
        return list;
    }

    /** The accounting org's base currency and exchange-rate table: baseCurrencyID, exchangeRateTableID. */
    public static Map<String, Long> getBaseAccountingInfo(Long acctOrgId) {
        Map<String, Long> map = new HashMap<>();
        if (!has(ACCT_SYS)) {
            return map;
        }
        DynamicObject r = QueryServiceHelper.queryOne(ACCT_SYS, "basecurrrency,exratetable",
                new QFilter[] {new QFilter("baseacctorg", "=", id(acctOrgId))});
        if (r != null) {
            map.put("baseCurrencyID", r.getLong("basecurrrency"));
            map.put("exchangeRateTableID", r.getLong("exratetable"));
        }
        return map;
    }

    private static DynamicObject rateRow(long table, long src, long tgt, Date date) {
        Date d = date == null ? new Date() : date;
        if (!has(EXRATE)) {
            return null;
        }
        DynamicObjectCollection rows = QueryServiceHelper.query(EXRATE,
                "id,excval,indirectexrate,quotetype,effectdate,expirydate",
                new QFilter[] {new QFilter("exratetable", "=", table), new QFilter("orgcur", "=", src),
                    new QFilter("cur", "=", tgt), new QFilter("effectdate", "<=", d)},
                "effectdate desc");
        for (DynamicObject r : rows) {
            Date exp = r.getDate("expirydate");
            if (exp == null || exp.after(d)) {
                return r;
            }
        }
        return null;
    }

    /** exchangeRate: the rate from srcCurrency to tgtCurrency (direct, or indirect when quoteType is true). */
    public static Map<String, Object> getExchangeRateMap(Long srcCurrencyId, Long tgtCurrencyId, Long exRateTableId,
            Date date) {
        Map<String, Object> map = new HashMap<>();
        long src = id(srcCurrencyId);
        long tgt = id(tgtCurrencyId);
        map.put("quoteType", Boolean.FALSE);
        if (src == tgt) {
            map.put("exchangeRate", BigDecimal.ONE);
            return map;
        }
        DynamicObject r = rateRow(id(exRateTableId), src, tgt, date);
        if (r != null) {
            boolean indirect = "1".equals(r.getString("quotetype"));
            map.put("quoteType", indirect);
            map.put("exchangeRate", indirect ? r.getBigDecimal("indirectexrate") : r.getBigDecimal("excval"));
            return map;
        }
        r = rateRow(id(exRateTableId), tgt, src, date);
        if (r != null && r.getBigDecimal("excval") != null && r.getBigDecimal("excval").signum() != 0) {
            map.put("exchangeRate", BigDecimal.ONE.divide(r.getBigDecimal("excval"), 10, RoundingMode.HALF_UP));
        } else {
            map.put("exchangeRate", null);
        }
        return map;
    }

    /** The direct rate from srcCurrency to tgtCurrency in the table, or null. */
    public static BigDecimal getExchangeRate(Long exRateTableId, Long srcCurrencyId, Long tgtCurrencyId, Date date) {
        Map<String, Object> m = getExchangeRateMap(srcCurrencyId, tgtCurrencyId, exRateTableId, date);
        BigDecimal rate = (BigDecimal) m.get("exchangeRate");
        if (rate != null && Boolean.TRUE.equals(m.get("quoteType")) && rate.signum() != 0) {
            rate = BigDecimal.ONE.divide(rate, 10, RoundingMode.HALF_UP);
        }
        return rate;
    }

    /** The rate from srcCurrency to tgtCurrency in the table, quoted directly or (indirect) the other way. */
    public static BigDecimal getExchangeRateByQuoteType(Long table, Long src, Long tgt, Date date, boolean indirect) {
        BigDecimal direct = getExchangeRate(table, src, tgt, date);
        if (direct == null || !indirect) {
            return direct;
        }
        return direct.signum() == 0 ? null : BigDecimal.ONE.divide(direct, 10, RoundingMode.HALF_UP);
    }
}
