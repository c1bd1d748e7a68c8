/* Stand-in for the Kingdee Cosmic platform: ArrayUtils. */
package kd.bos.dataentity.utils;

/** Emptiness of arrays. */
public class ArrayUtils {

    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }

    public static boolean isNotEmpty(Object[] array) {
        return !isEmpty(array);
    }
}
