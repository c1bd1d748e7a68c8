/*
 * Reads the plugin flag and plugin value stored on a reservation rule object under use_plugin and
 * rule_plugin.
 */
package kd.mpscmm.msbd.reserve.business.strategy;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * @类名：RuleHelper
 * @描述：预留方案规则辅助类
 */
public class RuleHelper {

    public static boolean isUsePlugin(DynamicObject rule){
        return rule.getBoolean("use_plugin");
    }

    public static String getPlugin(DynamicObject rule){
        return rule.getString("rule_plugin");
    }
}
