/*
 * Sorts a list of DynamicObjects in place by a chain of property paths. It builds one comparator
 * per path and links them with thenComparing, so a later path only breaks ties. Values are read by
 * walking dotted paths and compared with compareValue.
 */
package kd.mpscmm.msbd.reserve.common.util;

import java.util.Comparator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按多个字段排序单据列表（预留方案的单据排序规则）
 */
public class ListSortUtils {

    private ListSortUtils() {
    }

    /**
     * 按字段依次排序，字段可为属性路径（如 org.number）；空值排在最前（升序）或最后（降序）
     *
     * @param list 待排序单据
     * @param sortNames 排序字段
     * @param asc 各字段是否升序，缺省为升序
     */
    public static void sort(List<DynamicObject> list, String[] sortNames, boolean[] asc) {
        if (list == null || list.size() < 2 || sortNames == null || sortNames.length == 0) {
            return;
        }
        Comparator<DynamicObject> comparator = null;
        for (int i = 0; i < sortNames.length; i++) {
            String name = sortNames[i];
            if (name == null || name.isEmpty()) {
                continue;
            }
            // A missing or short asc array means ascending; for example, asc {false} with three
            // names makes only the first one descending.
            boolean isAsc = asc == null || i >= asc.length || asc[i];
            Comparator<DynamicObject> one = (a, b) -> compareValue(getValue(a, name), getValue(b, name));
            if (!isAsc) {
                one = one.reversed();
            }
            comparator = comparator == null ? one : comparator.thenComparing(one);
        }
        if (comparator != null) {
            list.sort(comparator);
        }
    }

    private static Object getValue(DynamicObject obj, String path) {
        Object value = obj;
        for (String key : path.split("\\.")) {
            // A path step that reaches a non-object value or an unknown property gives null, which
            // then sorts as an empty value.
            if (!(value instanceof DynamicObject)) {
                return null;
            }
            DynamicObject cur = (DynamicObject) value;
            if (cur.getDataEntityType().getProperties().get(key) == null) {
                return null;
            }
            value = cur.get(key);
        }
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        return value;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compareValue(Object a, Object b) {
        if (a == b) {
            return 0;
        }
        if (a == null) {
            return -1;
        }
        if (b == null) {
            return 1;
        }
        // Values are compared natively only when b is an instance of a's class; otherwise their
        // strings are compared, so a Long 10 against an Integer 9 compares "10" with "9" and puts
        // 10 first.
        if (a instanceof Comparable && a.getClass().isInstance(b)) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
