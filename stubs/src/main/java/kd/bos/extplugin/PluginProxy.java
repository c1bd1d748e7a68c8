/* Stand-in for the Kingdee Cosmic platform: PluginProxy (an extension point). An app's extensions of a scene are
   registered as data, as the platform keeps them in its metadata: the enabled bos_extplugin rows of the scene, each
   naming its class (a scenario saves one to switch an extension on); tests may also register() one. With none the
   calls reach the default implementation given. */
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PluginProxy<T> {
    private static final Map<String, List<Object>> REGISTERED = new ConcurrentHashMap<>();
    private final T defaultPlugin;
    private final Class<T> type;
    private final String scene;

    private PluginProxy(T defaultPlugin, Class<T> type, String scene) {
        this.defaultPlugin = defaultPlugin;
        this.type = type;
        this.scene = scene;
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String scene, Object filter) {
        return new PluginProxy<>(defaultPlugin, type, scene);
    }

    public static <T> PluginProxy<T> create(T defaultPlugin, Class<T> type, String scene) {
        return new PluginProxy<>(defaultPlugin, type, scene);
    }

    /** Registers a customer extension for a scene by code (tests). */
    public static void register(String scene, Object plugin) {
        REGISTERED.computeIfAbsent(scene, s -> new CopyOnWriteArrayList<>()).add(plugin);
    }

    public static void clearRegistered() {
        REGISTERED.clear();
    }

    private List<T> extensions() {
        List<Object> all = new ArrayList<>(REGISTERED.getOrDefault(scene, new ArrayList<>()));
        for (DynamicObject r : QueryServiceHelper.query("bos_extplugin", "classname",
                new QFilter[] {new QFilter("scene", "=", scene), new QFilter("enable", "=", "1")})) {
            try {
                all.add(Class.forName(r.getString("classname")).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create the extension " + r.getString("classname") + ": " + e, e);
            }
        }
        List<T> list = new ArrayList<>();
        for (Object o : all) {
            if (type.isInstance(o)) {
                list.add(type.cast(o));
            }
        }
        return list;
    }

    /** The extensions if any are registered, else the default implementation (if given). */
    public List<T> getPlugins() {
        List<T> list = extensions();
        if (list.isEmpty() && defaultPlugin != null) {
            list.add(defaultPlugin);
        }
        return list;
    }

    /** Calls the extensions in place of the default (the default when there is none); one result each. */
    public <R> List<R> callReplace(PluginCall<T, R> call) {
        List<R> results = new ArrayList<>();
        for (T p : getPlugins()) {
            results.add(call.call(p));
        }
        return results;
    }

    /** Like callReplace, but plug-ins that are not there are skipped (no result for them). */
    public <R> List<R> callReplaceIfPresent(PluginCall<T, R> call) {
        return callReplace(call);
    }

    /** Calls the default, then the extensions; one result each. */
    public <R> List<R> callAfter(PluginCall<T, R> call) {
        List<R> results = new ArrayList<>();
        if (defaultPlugin != null) {
            results.add(call.call(defaultPlugin));
        }
        for (T p : extensions()) {
            results.add(call.call(p));
        }
        return results;
    }

    public String getScene() {
        return scene;
    }
}
