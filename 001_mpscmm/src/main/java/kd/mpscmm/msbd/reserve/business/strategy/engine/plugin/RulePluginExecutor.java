/*
 * Loads a rule plugin by class name through reflection and creates a new instance with its
 * no-argument constructor on every call. It then checks that the instance implements RulePlugin
 * and runs it. Class-loading and instantiation failures, the type mismatch, and any KDBizException
 * thrown by the plugin are rethrown as a KDBizException that carries only the message.
 */
package kd.mpscmm.msbd.reserve.business.strategy.engine.plugin;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;

public class RulePluginExecutor {

	public static QtyStore execute(String pluginClassName, ReserveContext context, DynamicObject requestEntry, Row row) {

		try {
			Class<?> pluginClass = Class.forName(pluginClassName);
			Object pluginObj = pluginClass.newInstance();
			if(!(pluginObj instanceof RulePlugin)) {
				throw new KDBizException(ResManager.loadKDString("插件类型不符合，只能执行规则插件的实现。", "RulePluginExecutor_0", "mpscmm-mscommon-reserve",
	                       new Object[0]));
			}
			RulePlugin plugin = (RulePlugin) pluginObj;
			// 执行插件进行就地修改
			return plugin.execute(context, requestEntry, row);
		} catch (ClassNotFoundException | KDBizException | IllegalAccessException | InstantiationException e) {
			throw new KDBizException(e.getMessage());
		}
	}
}
