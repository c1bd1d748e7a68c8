/*
 * Keys into each decision-tree node's value map. NodeResultHelper reads a BillReserveResult under
 * RESERVE_RESULT and a ReserveContext under CONTEXT, casting both without checks.
 */
package kd.mpscmm.msbd.reserve.business.decision;

public class ValueConst {

    // 预占操作环境上下文
    public static final String CONTEXT = "context";

    public static final String SCHEME = "scheme";
    public static final String REQUEST_BILL = "request_bill"; // 当前正在处理的申请单
    public static final String COMPARE_PROPERTY = "compare_property"; // 比较维度对象
    public static final String CUR_REQUEST_BILL = "cur_request_bill"; // 当前正在计算的申请单对象
    public static final String REQUEST_ENTRY = "request_entry"; // 当前正在计算的申请单分录
    /**
     * Every node on a solution path needs a non-null result here, since getResult reads its type.
     */
    public static final String RESERVE_RESULT = "reserve_result"; // 记录预占结果
    public static final String CUR_WAREHOUSE = "cur_warehouse"; // 当前正在计算的仓库
    public static final String WAREHOUSE_LIST = "warehouse_list"; // 需要计算的仓库列表

}
