package kd.mpscmm.msbd.mservice.api.expense;

import java.util.Map;
import java.util.Set;

/**
 * 主营业务成本结转 API
 */
public interface IExpenseService {

    /**
     * 计算单据费用
     * @param bizBillEntity 单据 Entity
     * @param bizBillIds 单据内码
     * @param mapParam 其他入参
     * @return 主键既是单据ID, Map返回创建费用单据, 
     * 1、key为“success” 值为true 表示正常 对应的值为单据ID和费用单ID对应的Map
     * 2、key为“success” 值为false 表示异常 对应的值为错误信息
     */
    Map<Long, Map<String, Object>> updateExpense(String bizBillEntity, Set<Long> bizBillIds, Map<String, Object> mapParam);

    /**
     * 删除单据费用
     * @param bizBillIds 单据内码
     */
    void deleteExpense(Set<Long> bizBillIds);

    /**
     * 获取主营业务成本结转参数
     */
    boolean getExpenseScmParam();
}
