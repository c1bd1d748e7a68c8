/*
 * Reorders the rows of one group after subtotals and a grand total have been computed. Rows are
 * split by their linetype field into three kinds: ordinary rows, subtotal rows and one grand total
 * row. Ordinary rows are bucketed by a key made from the subtotal dimension values, and subtotal
 * rows are kept in arrival order. The rows are then sent again through the collector so each
 * subtotal follows the ordinary rows with the same key and the grand total comes last. The output
 * keeps the source row layout.
 */
package kd.mpscmm.msbd.business.functions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;

/**
 * 单据计算完小计合计之后，按小计或者合计重新排序，保证每个小计或合计所在的行应该在各自的分组行的最后
 */
public class OrderBySubtotalFunction extends GroupReduceFunction {
    private String[] subtotalDimensions;

    public OrderBySubtotalFunction(String[] subtotalDimensions) {
        this.subtotalDimensions = subtotalDimensions;
    }

    @Override
    public void reduce(Iterable<RowX> iterable, Collector collector) {
        // 全部的小计行
        List<Map<String, Object>> sumRowDataList;
        // 全部普通数据行
        Map<String, List<RowX>> normalDataMap;
        // 全部合计行
        RowX totalSumRow = null;
        sumRowDataList = new LinkedList<>();
        normalDataMap = new LinkedHashMap<>();
        // 分组结果
        Iterator<RowX> iterator = iterable.iterator();
        RowMeta rowMeta = getResultRowMeta();
        while (iterator.hasNext()) {
            RowX rowX = iterator.next();
            String lineType = rowX.getString(rowMeta.getFieldIndex("linetype"));
            // The key is "dimension" followed by the non-null dimension values with nothing
            // between them. For example, dimensions {org, material} with values 101 and null give
            // "dimension101". With no dimensions every row gets the key "dimension".
            StringBuilder dimensionBuilder = new StringBuilder("dimension");
            if (null != subtotalDimensions) {
                for (String dimension : subtotalDimensions) {
                    Object value = rowX.get(rowMeta.getFieldIndex(dimension));
                    if (null != value) {
                        dimensionBuilder.append(value);
                    }
                }
            }
            String dimensionKey = dimensionBuilder.toString();

            // 行类型：0 普通行，1 小计行，2 合计行
            if ("0".equals(lineType)) {
                List<RowX> rowXList = normalDataMap.get(dimensionKey);
                if (null == rowXList) {
                    rowXList = new LinkedList<>();
                    normalDataMap.put(dimensionKey, rowXList);
                }
                rowXList.add(rowX);
            } else if ("1".equals(lineType)) {
                Map<String, Object> sumRowx = new HashMap<>();
                sumRowx.put("dimensionKey", dimensionKey);
                sumRowx.put("rowX", rowX);
                sumRowDataList.add(sumRowx);
            } else if ("2".equals(lineType)) {
                // If more than one row has linetype 2, the last one read is the one kept.
                totalSumRow = rowX;
            }
        }

        // When subtotals exist, output follows the order of the subtotal rows. Ordinary rows whose
        // key matches no subtotal are not emitted, and a subtotal whose key has no ordinary rows
        // is dropped as well.
        if (!sumRowDataList.isEmpty()) {
            // 按分组维度重新排序
            for (Map<String, Object> sumRowData : sumRowDataList) {
                String dimensionKey = (String) sumRowData.get("dimensionKey");
                RowX sumRowX = (RowX) sumRowData.get("rowX");
                List<RowX> normalRowXs = normalDataMap.get(dimensionKey);
                if (null == normalRowXs || normalRowXs.isEmpty()) {
                    continue;
                }
                for (RowX rowx : normalRowXs) {
                    collector.collect(rowx);
                }
                // 小计行放在同组普通数据行的最后
                collector.collect(sumRowX);
            }
        } else {
            // Without subtotals, all ordinary rows are emitted grouped by key, in the order each
            // key was first seen, since normalDataMap is a LinkedHashMap.
            for (List<RowX> value : normalDataMap.values()) {
                for (RowX rowX : value) {
                    collector.collect(rowX);
                }
            }
        }
        if (null != totalSumRow) {
            // 合计行放在最后
            collector.collect(totalSumRow);
        }

    }

    @Override
    public RowMeta getResultRowMeta() {
        // The result has the same row meta as the input because rows are only reordered, never
        // changed.
        return getSourceRowMeta();
    }
}
