/* Stand-in for the Kingdee Cosmic platform: FunctionManage. */
package kd.bos.entity.function;

/** The library of functions expressions may call (the stand-in evaluator's built-in ones). */
public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    public static FunctionManage get() {
        return INSTANCE;
    }
}
