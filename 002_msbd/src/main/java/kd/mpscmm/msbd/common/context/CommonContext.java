/*
 * Gives each thread its own lazily created context holding a mutable string-to-string property
 * mapping. get creates the context on first use and remove discards it, so a reused thread keeps
 * earlier entries until remove is called.
 */
package kd.mpscmm.msbd.common.context;

import java.util.HashMap;
import java.util.Map;

/**
 * 线程内共享的公共上下文（字段映射等）
 */
public class CommonContext {

    private static final ThreadLocal<CommonContext> CONTEXT = ThreadLocal.withInitial(CommonContext::new);

    private final Map<String, String> properytMapping = new HashMap<>(16);

    private CommonContext() {
    }

    public static CommonContext get() {
        return CONTEXT.get();
    }

    /**
     * 清除当前线程的上下文
     */
    public static void remove() {
        CONTEXT.remove();
    }

    public Map<String, String> getProperytMapping() {
        return properytMapping;
    }
}
