/*
 * Checks that each msbd service resolves to one shared instance whether looked up by registered
 * name or by interface, and that an unknown name throws. It also checks that the reserve service
 * resolves by name and can be called through the generic dispatch helper, which returns an empty
 * JSON array for an empty bill list.
 */
package kd.mpscmm.msbd.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.mpscmm.msbd.mservice.api.common.IAssignCfgService;
import kd.mpscmm.msbd.mservice.api.expense.IExpenseService;
import kd.mpscmm.msbd.mservice.api.price.PriceProcessService;

/**
 * 服务工厂：按服务名、按接口找到 msbd 的微服务；预留服务（001 注册）经 DispatchServiceHelper 可达。
 */
class ServiceFactoryTest {

    @Test
    void servicesByNameAndInterface() {
        // assertSame, not assertEquals: the lookup by name and the lookup by interface must return
        // the very same object.
        assertSame(ServiceFactory.getService("ExpenseService"), ServiceFactory.getService(IExpenseService.class));
        assertSame(ServiceFactory.getService("AssignCfgService"), ServiceFactory.getService(IAssignCfgService.class));
        assertSame(ServiceFactory.getService("PriceProcessService"), ServiceFactory.getService(PriceProcessService.class));
        assertThrows(RuntimeException.class, () -> ServiceFactory.getService("NoSuchService"));
    }

    @Test
    void reserveServiceReachedByDispatch() {
        assertEquals("kd.mpscmm.msbd.mservice.impl.ReserveServiceImpl",
            ServiceFactory.getService("ReserveService").getClass().getName());
        // Dispatch goes by application, module, service name and method, so this passes only if
        // ReserveService is reachable through dispatch as well as through the factory.
        assertEquals("[]", DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "ReserveService", "reserveByBills",
            Collections.emptyList()));
    }
}
