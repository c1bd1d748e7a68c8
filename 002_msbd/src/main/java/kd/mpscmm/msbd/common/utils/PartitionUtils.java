package kd.mpscmm.msbd.common.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * 分区
 */
public class PartitionUtils {

    /**
     * 分区方法
     *
     * @param originalList 源列表
     * @param batchSize    每次分多少个
     */
    public static <T> List<List<T>> partition(List<T> originalList, int batchSize) {
        // Splits a list into sublists of batchSize items in order, with any leftover items in a
        // shorter last batch. For example, 7 items with batchSize 3 give [0,3), [3,6) and [6,7).
        List<List<T>> result = new ArrayList(16);

        if (originalList == null) {
            return result;
        }
        int remainder = originalList.size() % batchSize;
        int number = originalList.size() / batchSize;
        for (int i = 0; i < number; i++) {
            // subList returns views backed by originalList, not copies.
            List<T> value = originalList.subList(i * batchSize, (i + 1) * batchSize);
            result.add(value);
        }
        if (remainder > 0) {
            result.add(originalList.subList(number * batchSize, originalList.size()));
        }
        return result;
    }
}
