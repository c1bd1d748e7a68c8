/*
 * Looks up a result node starting from startNode using the arguments.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import java.util.Map;

public interface SolutionFinder {
    Node find(Node startNode, Map<Object, Object> args);
}
