/*
 * Creates one tree node under a parent from the build arguments.
 */
package kd.mpscmm.msbd.reserve.business.decision;

import java.util.Map;

public interface NodeFactory {
    Node newNode(Node parentNode, Map<Object, Object> args);
}
