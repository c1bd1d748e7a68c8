/*
 * Loads a rule result plugin from a fully qualified class name by reflection and requires it to
 * implement RuleResultHandler; each call creates a new instance.
 */
package kd.mpscmm.msbd.reserve.business.strategy.result.handler.billresult;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;

public class RuleResultHandlerFactory {
    public static RuleResultHandler getResultHandlerPlugin(String pluginClassName) {
        try {
            Class<?> pluginClass = Class.forName(pluginClassName);
            Object pluginObj = pluginClass.newInstance();
            if (!(pluginObj instanceof RuleResultHandler)) {
                // The instance is checked only after its constructor has run.
                throw new KDBizException(ResManager.loadKDString("预留规则的规则插件类型不符合，只能执行【RuleResultHandler】的实现。", "RuleResultHandlerFactory_0", "mpscmm-mscommon-reserve", new Object[0]));
            }
            return (RuleResultHandler)pluginObj;
        } catch (ClassNotFoundException | IllegalAccessException | InstantiationException e) {
            // Class-loading and instantiation failures become a localized KDBizException, with the
            // original message filled in at {0}.
            throw new KDBizException(ResManager.loadKDString("预留规则的规则插件配置不正确：{0}。", "RuleResultHandlerFactory_1", "mpscmm-mscommon-reserve", new Object[]{e.getMessage()}));
        }
    }
}
