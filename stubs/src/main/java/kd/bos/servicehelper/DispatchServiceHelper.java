/* Stand-in for the Kingdee Cosmic platform: DispatchServiceHelper. A micro-service call is a local call:
   kd.<cloud>.<app>.servicehelper.ServiceFactory.getService(serviceName), then the method by name. */
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName,
            Object... params) {
        String factory = "kd." + cloudId + "." + appId + ".servicehelper.ServiceFactory";
        Object service;
        try {
            Method get = Class.forName(factory).getMethod("getService", String.class);
            service = get.invoke(null, serviceName);
        } catch (ClassNotFoundException | NoSuchMethodException e) {
            throw new KDException("No service factory " + factory + " for " + serviceName);
        } catch (IllegalAccessException e) {
            throw new KDException(e.toString());
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
        if (service == null) {
            throw new KDException("Service " + cloudId + "." + appId + "." + serviceName + " not found");
        }
        return invoke(service, methodName, params);
    }

    /** Platform services: kd.bos.host.BosServices.getService(appId, serviceName). */
    public static Object invokeBOSService(String appId, String serviceName, String methodName, Object... params) {
        Object service = kd.bos.host.BosServices.getService(appId, serviceName);
        return invoke(service, methodName, params);
    }

    public static Object invokeService(String factoryClass, String appId, String serviceName, String methodName,
            Object... params) {
        return invokeBizService(factoryClass, appId, serviceName, methodName, params);
    }

    /** Calls the public method of that name whose parameters accept the arguments. */
    public static Object invoke(Object target, String methodName, Object... params) {
        Object[] args = params == null ? new Object[0] : params;
        Method found = findMethod(target.getClass(), methodName, args);
        if (found == null) {
            throw new KDException("No method " + methodName + " with " + args.length + " arguments on "
                    + target.getClass().getName());
        }
        try {
            found.setAccessible(true);
            return found.invoke(Modifier.isStatic(found.getModifiers()) ? null : target, args);
        } catch (IllegalAccessException e) {
            throw new KDException(e.toString());
        } catch (InvocationTargetException e) {
            throw unwrap(e);
        }
    }

    static Method findMethod(Class<?> type, String name, Object[] args) {
        Method loose = null;
        for (Method m : type.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            if (accepts(m.getParameterTypes(), args)) {
                return m;
            }
            loose = m;
        }
        return loose;
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            Object a = args[i];
            Class<?> t = types[i];
            if (a == null) {
                if (t.isPrimitive()) {
                    return false;
                }
                continue;
            }
            if (t.isPrimitive()) {
                t = box(t);
            }
            if (!t.isInstance(a)) {
                return false;
            }
        }
        return true;
    }

    private static Class<?> box(Class<?> p) {
        if (p == int.class) {
            return Integer.class;
        } else if (p == long.class) {
            return Long.class;
        } else if (p == boolean.class) {
            return Boolean.class;
        } else if (p == double.class) {
            return Double.class;
        } else if (p == float.class) {
            return Float.class;
        } else if (p == short.class) {
            return Short.class;
        } else if (p == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }

    private static RuntimeException unwrap(InvocationTargetException e) {
        Throwable t = e.getCause();
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        return new KDException(t, new kd.bos.exception.ErrorCode("bos.service", String.valueOf(t)));
    }
}
