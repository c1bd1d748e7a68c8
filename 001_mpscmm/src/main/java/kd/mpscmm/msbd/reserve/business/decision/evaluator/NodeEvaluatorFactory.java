/*
 * Declares an empty class with no fields or methods.
 */
package kd.mpscmm.msbd.reserve.business.decision.evaluator;

public class NodeEvaluatorFactory {
}
