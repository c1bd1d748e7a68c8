/*
 * Chooses the solution finder for a reservation decision from the scheme object found in args.
 */
package kd.mpscmm.msbd.reserve.business.decision.evaluator;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.mpscmm.msbd.reserve.business.decision.SolutionFinder;

/**
 * 获取最优方案查找器
 */
public class SolutionFinderFactory {

    public static SolutionFinder getBestSolutionFinder(Map<Object, Object> args) {
        DynamicObject scheme = (DynamicObject) args.get("scheme");
        if (scheme != null) {
            // This branch and the fall-through both return a new FindMaxSolution, so
            // result_handler does not change which finder is built.
            if (!scheme.getString("result_handler").equals("5")) {
                return new FindMaxSolution();
            }
        }
        return new FindMaxSolution();
    }
}
