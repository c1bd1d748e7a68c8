/*
 * Reserves a batch of request bills in one pass. Inventory for every material the bills reference
 * is loaded into MemoryDataReader once. Each bill is then routed through a decision tree built for
 * its reservation scheme. The best node found becomes the bill's result, which is validated,
 * handled and written back to the in-memory source before the next bill starts. The loaded data is
 * cleared after the loop.
 */
package kd.mpscmm.msbd.reserve.mservice;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;
import kd.mpscmm.msbd.reserve.business.ReserveAggregateHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveHelper;
import kd.mpscmm.msbd.reserve.business.datasource.MemoryDataReader;
import kd.mpscmm.msbd.reserve.business.decision.DecisionTreeHelper;
import kd.mpscmm.msbd.reserve.business.decision.Node;
import kd.mpscmm.msbd.reserve.business.decision.NodeResultHelper;
import kd.mpscmm.msbd.reserve.business.decision.SolutionFinder;
import kd.mpscmm.msbd.reserve.business.decision.TreeFactory;
import kd.mpscmm.msbd.reserve.business.decision.evaluator.SolutionFinderFactory;
import kd.mpscmm.msbd.reserve.business.strategy.result.BillReserveResult;

@Deprecated
public class CustomBatchReserveService {

    private static final Log logger = LogFactory.getLog(CustomBatchReserveService.class);
    /**
     * Per-thread map that the constructor replaces. Every ReserveContext created on that thread is
     * given this same map instance as its extension context, so all bills in one run share it.
     */
    private static final ThreadLocal<Map> globalContext = new ThreadLocal<>();
    private static final String BILL_INFO = "bill_info";
    private static final String WAREHOUSE_LIST = "warehouse_list";
    private static final String PROPERTY = "property";

    public CustomBatchReserveService() {
        globalContext.set(new HashMap());
    }

    /**
     * Each map must hold a DynamicObject under BILL_INFO, a list under WAREHOUSE_LIST and a string
     * under PROPERTY. Results come back in the same order as the input bills.
     */
    public List<BillReserveResult> reserveByBills(List<Map<String, Object>> bills) {
        try (final TraceSpan batch = Tracer.create("CustomBatchReserveService", "reserveByBills")) {
            loadAllInvData(bills);
            List<BillReserveResult> resultList = new ArrayList<>(bills.size());
            for(Map<String, Object> billInfo : bills) {
                BillReserveResult billResult = reserveWithRoute((DynamicObject)billInfo.get(BILL_INFO),(List)billInfo.get(WAREHOUSE_LIST),(String)billInfo.get(PROPERTY));
                // Written back before the next bill is reserved, so the next bill reads the
                // in-memory source after this update.
                MemoryDataReader.writeBackSource(billResult);
                resultList.add(billResult);
            }
            MemoryDataReader.clearData();
            return resultList;
        }
    }

    /**
     * The same args map is handed to both the tree factory and the solution finder. The context's
     * scheme chooses both of them.
     */
    private BillReserveResult reserveWithRoute(DynamicObject stdRequestBill, List<Object> warehouseList, String property) {
        try (TraceSpan batch = Tracer.create("ReserveService", "reserveWithWarehouseList")) {
            ReserveContext context = new ReserveContext(stdRequestBill, ReserveAggregateHelper.getAggregateConfig());
            context.setExtensionContext(globalContext.get());
            Map<Object, Object> args = new HashMap<>(4);
            args.put("request_bill", stdRequestBill);
            args.put("warehouse_list", warehouseList);
            args.put("compare_property", property);
            args.put("context", context);
            TreeFactory treeFactory = DecisionTreeHelper.getTreeFactoryWithScheme(context.getScheme());
            Node root = treeFactory.newTree(args);
            Map<Object, Object> solutionFinderArgs = new HashMap<>(2);
            solutionFinderArgs.put("scheme", context.getScheme());
            SolutionFinder finder = SolutionFinderFactory.getBestSolutionFinder(solutionFinderArgs);
            Node bestSolutionNode = finder.find(root, args);
            BillReserveResult result = NodeResultHelper.getResult(bestSolutionNode);
            // Validation runs before handling, so handleBillResult only receives results that
            // validateBillResult accepted.
            ReserveHelper.validateBillResult(result);
            ReserveHelper.handleBillResult(result, context);
            return result;
        }
    }

    /**
     * Gathers material ids from every entry of every bill into sets, which removes duplicates. An
     * entry with no material contributes its model number instead. Example: one entry with
     * material pk 100 and one with model M1 whose bd_material id is 200 give the filter material
     * in {100, 200}.
     */
    private void loadAllInvData(List<Map<String, Object>> bills) {
        Set<Object> materialIds = new HashSet<>();
        Set<Object> materialModels = new HashSet<>();
        for(Map<String, Object> bill : bills){
            DynamicObject requestBill = (DynamicObject)bill.get(BILL_INFO);
            DynamicObjectCollection entryCol = requestBill.getDynamicObjectCollection("bill_entry");
            for(DynamicObject entry : entryCol) {
                DynamicObject material = entry.getDynamicObject("material");
                if (material != null) {
                    materialIds.add(material.getPkValue());
                } else {
                    materialModels.add(entry.getString("hifi_materialmodel"));
                }
            }
        }
        // The bd_material lookup by model number is skipped when every entry has a material.
        if (!materialModels.isEmpty()) {
            Map<Object, DynamicObject> materials = BusinessDataServiceHelper.loadFromCache("bd_material", "id", new QFilter("modelnum", "in", materialModels).toArray());
            materialIds.addAll(materials.keySet());
        }
        QFilter filter = new QFilter("material", "in", materialIds.toArray());
        MemoryDataReader.loadDBData(filter);
    }
}
