/* Stand-in for the Kingdee Cosmic platform: TypesContainer (creates classes by name, caches singletons). */
package kd.bos.dataentity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TypesContainer {
    private static final Map<String, Object> SINGLETONS = new ConcurrentHashMap<>();

    private TypesContainer() {
    }

    public static Class<?> getOrRegister(String className) {
        try {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader() == null
                    ? TypesContainer.class.getClassLoader() : Thread.currentThread().getContextClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Class not found: " + className, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T createInstance(String className) {
        try {
            return (T) getOrRegister(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + className + ": " + e, e);
        }
    }

    @SuppressWarnings("unchecked")
    public static <T> T getOrRegisterSingletonInstance(String className) {
        Object o = SINGLETONS.get(className);
        if (o == null) {
            o = createInstance(className);
            Object prev = SINGLETONS.putIfAbsent(className, o);
            if (prev != null) {
                o = prev;
            }
        }
        return (T) o;
    }
}
