/*
 * Maps service names to implementation class names in a static table filled once at class load,
 * and turns a name into an instance through TypesContainer's singleton registry. getService(Class)
 * derives the name from the type's simple name and delegates to getService(String). An unknown
 * name raises a RuntimeException with a localized message.
 */
package kd.mpscmm.msbd.servicehelper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.resource.ResManager;

/**
 * 服务工厂
 */
public class ServiceFactory {

    /**
     * Keys are lookup names and values fully qualified class names; the classes are only
     * instantiated by name when requested, and the map is filled only in the static block.
     */
    private static Map<String, String> serviceMap = new HashMap<String, String>();

    static {
        // The key need not match the class name, since lookup uses only the key.
        serviceMap.put("DmfValidSchemeService", "kd.mpscmm.msbd.mservice.opvalidate.DmfVSchemeServiceImpl");

        serviceMap.put("CommonHelperService", "kd.mpscmm.msbd.mservice.common.CommonHelperService");

        serviceMap.put("DataUpgradeService", "kd.mpscmm.msbd.business.upgrade.DataUpgradeServiceImpl");

        serviceMap.put("ChangeModelMultiUpgradeService", "kd.mpscmm.msbd.changemodel.mservice.upgrade.ChangeModelMultiUpgradeServiceImpl");

        serviceMap.put("DataCtrlService", "kd.mpscmm.msbd.mservice.datacontrol.DataCtrlServiceImpl");

        serviceMap.put("AssignCfgService", "kd.mpscmm.msbd.mservice.common.AssignCfgService");

        serviceMap.put("PriceModelUpgradeService", "kd.mpscmm.msbd.mservice.price.update.PriceModelUpgradeServiceImpl");

        serviceMap.put("QuoteService", "kd.mpscmm.msbd.mservice.price.QuoteServiceImpl");

        serviceMap.put("PriceProcessService", "kd.mpscmm.msbd.mservice.price.PriceProcessServiceImpl");

        serviceMap.put("PricePermUpgradeService", "kd.mpscmm.msbd.mservice.price.update.PricePermUpgradeServiceImpl");

        serviceMap.put("PriceCtlStrategyUpgradeService", "kd.mpscmm.msbd.mservice.price.update.PriceCtlStrategyUpgradeServiceImpl");

        // This key carries a lowercase prefix, so getService(Class) reaches it only for a type
        // whose simple name is exactly msbdQuotaService.
        serviceMap.put("msbdQuotaService", "kd.mpscmm.msbd.mservice.quotamodel.QuotaServiceImpl");

        serviceMap.put("BillChangeService", "kd.mpscmm.msbd.mservice.changemodel.BillChangeServiceImpl");

        serviceMap.put("SCMCBOMService", "kd.mpscmm.msbd.mservice.scmcbom.SCMCBomServiceImpl");

        serviceMap.put("SalcTrlMaterialMasteridUpgradeService",
            "kd.mpscmm.msbd.basedata.mservice.upgrade.SalcTrlMaterialMasteridUpgradeServiceImpl");

        serviceMap.put("PurcTrlMaterialMasteridUpgradeService",
            "kd.mpscmm.msbd.basedata.mservice.upgrade.PurcTrlMaterialMasteridUpgradeServiceImpl");

        serviceMap.put("ExpenseService", "kd.mpscmm.msbd.mservice.expense.ExpenseServiceImpl");

        serviceMap.put("ChangeModelRowcancelUpgradeService", "kd.mpscmm.msbd.changemodel.mservice.upgrade.ChangeModelRowcancelUpgradeServiceImpl");

        serviceMap.put("WorkBenchTaskCreateService", "kd.mpscmm.msbd.mservice.workbench.WorkBenchTaskCreateServiceImpl");

        serviceMap.put("WorkBenchTaskUnCreateService", "kd.mpscmm.msbd.mservice.workbench.WorkBenchTaskUnCreateServiceImpl");

        serviceMap.put("WorkBenchTaskCompleteService", "kd.mpscmm.msbd.mservice.workbench.WorkBenchTaskCompleteServiceImpl");

        serviceMap.put("ReserveService", "kd.mpscmm.msbd.mservice.impl.ReserveServiceImpl");
    }

    /**
     * 返回指定类名对应的具体服务实现类对象
     */
    public static <T> T getService(Class<T> clazz) {
        // The simple name is used as is when registered or not starting with "I"; otherwise the
        // leading "I" is dropped, so IQuoteService resolves to QuoteService.
        String name = clazz.getSimpleName();
        // 接口 IXxxService 按服务名 XxxService 注册
        return (T)getService(serviceMap.containsKey(name) || !name.startsWith("I") ? name : name.substring(1));
    }

    /**
     * 返回指定服务对应的具体服务实现类对象
     *
     * @param serviceName 服务名称
     */
    public static Object getService(String serviceName) {
        // HashMap.get yields null for any unregistered name, which is turned into the exception
        // below.
        String className = serviceMap.get(serviceName);
        if (className == null) {
            throw new RuntimeException(
                String.format(ResManager.loadKDString("%s对应的服务实现未找到", "ServiceFactory_0", "mpscmm-msbd-mservice", new Object[0]), serviceName));
        }
        // The registry creates the instance on first request for this class name and returns the
        // registered one afterwards.
        return TypesContainer.getOrRegisterSingletonInstance(className);
    }
}
