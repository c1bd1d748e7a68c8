/*
 * Exercises PriceControlHelper against seeded price-control data: one audited, enabled scheme
 * controlling sales orders, and strategies of two organisations spread over three strategy
 * entities. existScheme answers whether a scheme controls a bill type. fetchSchemeFromST returns
 * the organisation's strategies plus a mapping from strategy id to schemes, choosing the strategy
 * entity by the appnum key in the parameter map.
 */
package kd.mpscmm.msbd.pricemodel.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.host.Database;
import kd.bos.host.ScenarioRunner;
import kd.mpscmm.msbd.pricemodel.business.pojo.pricecontrol.PriceControlSchemeInfo;
import kd.mpscmm.msbd.pricemodel.business.pojo.pricecontrol.PriceControlStrategeColl;

/** 限价：按限价单据找已审核可用的限价方案，按组织取限价策略（不取其他组织的，传 appnum 时取该应用的）及其适用的方案。 */
class PriceControlHelperTest {

    @BeforeEach
    void saveData() {
        Database.clear();
        // Strategies 71 (O1) and 72 (O2) live in msbd_pricecontrolstrategy, 81 (O1) in
        // pms_pricecontrolstrategy and 91 (O2) in pmp_pricecontrolstrategy, all pointing at PCS-1,
        // so each lookup below can hit exactly one of them.
        assertEquals(0, ScenarioRunner.run(JSON.parseObject("""
            {"context": {"userId": 1, "orgId": 100}, "data": {
              "bos_org": [{"id": 100, "number": "O1", "name": "org"}, {"id": 200, "number": "O2", "name": "other org"}],
              "bos_entityobject": [{"id": "sm_salorder", "number": "sm_salorder"}, {"id": "sm_salepricelist", "number": "sm_salepricelist"}],
              "msbd_pricecontrolscheme": [{"id": 61, "number": "PCS-1", "status": "C", "enable": "1",
                "controlentity": {"id": "sm_salorder"}, "controlsource": {"id": "sm_salepricelist"},
                "mappingentry": [{"sourcesign": "priceentryentity.material", "controlsign": "billentry.material"}],
                "compareentry": [{"sourcecomp": "priceentryentity.pricefloor", "controlcomp": "billentry.price"}]}],
              "msbd_pricecontrolstrategy": [{"id": 71, "number": "PCT-1", "status": "C", "enable": "1", "createorg": {"number": "O1"},
                "entryentity": [{"pricecontrolscheme": {"number": "PCS-1"}}]},
                {"id": 72, "number": "PCT-2", "status": "C", "enable": "1", "createorg": {"number": "O2"},
                "entryentity": [{"pricecontrolscheme": {"number": "PCS-1"}}]}],
              "pms_pricecontrolstrategy": [{"id": 81, "number": "PMS-1", "status": "C", "enable": "1", "createorg": {"number": "O1"},
                "entryentity": [{"pricecontrolscheme": {"number": "PCS-1"}}]}],
              "pmp_pricecontrolstrategy": [{"id": 91, "number": "PMP-1", "status": "C", "enable": "1", "createorg": {"number": "O2"},
                "entryentity": [{"pricecontrolscheme": {"number": "PCS-1"}}]}]}}
            """, Feature.OrderedField)));
    }

    @Test
    void schemesOfTheControlledBill() {
        // Only sm_salorder is a controlentity of PCS-1, so a purchase order has no scheme.
        assertTrue(PriceControlHelper.existScheme("sm_salorder", new HashMap<>()));
        assertFalse(PriceControlHelper.existScheme("pm_purorderbill", new HashMap<>()));
        // Organisation 100 with no appnum yields only strategy 71, because 72 belongs to O2 and 81
        // sits in the pms entity.
        PriceControlStrategeColl coll = PriceControlHelper.fetchSchemeFromST(100L, "sm_salorder", new HashMap<>());
        assertEquals(1, coll.getPriceControlStrateges().size());
        // The mapping is keyed by the strategy's primary key as a Long, hence 71L.
        PriceControlSchemeInfo info = coll.getSchemeCollMapping().get(71L).getPriceControlSchemeInfos().get(0);
        // For a bill that no scheme controls, the next assertion expects an empty strategy list
        // rather than null.
        assertEquals("PCS-1", info.getPriceControlScheme().getString("number"));
        // 策略中没有适用于该单据的方案
        assertTrue(PriceControlHelper.fetchSchemeFromST(100L, "pm_purorderbill", new HashMap<>()).getPriceControlStrateges().isEmpty());
    }

    @Test
    void strategiesOfTheAppNamedByAppnum() {
        // With appnum pms the lookup reads pms_pricecontrolstrategy, so organisation 100 gets 81
        // instead of 71.
        assertEquals(81L, PriceControlHelper.fetchSchemeFromST(100L, "sm_salorder", Map.of("appnum", "pms"))
            .getPriceControlStrateges().get(0).getPkValue());
        // With appnum pmp and organisation 200, the only candidate is 91, created by O2.
        PriceControlStrategeColl pmp = PriceControlHelper.fetchSchemeFromST(200L, "sm_salorder", Map.of("appnum", "pmp"));
        assertEquals(91L, pmp.getPriceControlStrateges().get(0).getPkValue());
        // 91 also maps to PCS-1. The following call, for organisation 100 under pmp, returns null
        // rather than an empty collection, since that entity holds no strategy of O1.
        assertEquals("PCS-1", pmp.getSchemeCollMapping().get(91L).getPriceControlSchemeInfos().get(0).getPriceControlScheme().getString("number"));
        // 该组织在采购应用中没有限价策略
        assertNull(PriceControlHelper.fetchSchemeFromST(100L, "sm_salorder", Map.of("appnum", "pmp")));
    }
}
