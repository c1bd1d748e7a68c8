/*
 * Supplies bill result handlers: either a new default handler, or a plugin class named in the
 * scheme's result_plugin field, which is loaded by reflection and built with its no-argument
 * constructor.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.ReserveContext;

public class BillResultHandlerFactory {
    private static Log logger = LogFactory.getLog(BillResultHandlerFactory.class);
    /**
     * The context is not read; each call returns a new DefaultBillResultHandler.
     */
    public static BillResultHandler getDefaultResultHandler(ReserveContext context) {
        return new DefaultBillResultHandler();
    }

    public static BillResultHandler getResultHandlerPlugin(ReserveContext context) {
        // 结果处理插件
        try {
            // 封装类型到单据结果处理插件
            String pluginClassName = context.getScheme().getString("result_plugin");
            Class<?> pluginClass = Class.forName(pluginClassName);
            Object pluginObj = pluginClass.newInstance();
            // The type is checked only after instantiation, so the constructor of a wrong class
            // still runs before the exception.
            if (!(pluginObj instanceof BillResultHandler)) {
                logger.warn("单据结果插件类型不匹配，插件名： " + pluginClassName);
                throw new KDBizException(ResManager.loadKDString("插件类型不符合，只能执行“BillResultHandler”的实现。", "BillResultHandlerFactory_0", "mpscmm-mscommon-reserve", new Object[0]));
            }
            return (BillResultHandler)pluginObj;
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // Reflection failures are rethrown with only the original message; the cause is not
            // attached.
            throw new KDBizException(e.getMessage());
        }
    }
}
