package kd.mpscmm.msbd.mservice.api.price;

import java.util.Map;

/**
 * 定价过程取价 API
 */
public interface PriceProcessService {

    /**
     * 按定价过程重新执行一次取价计算（忽略异常，失败时在结果中返回信息）
     *
     * @param priceProcessID 定价过程id
     * @param otherParam     其他参数
     * @return 取价结果
     */
    Map<String, ?> queryGroupPriceIgnoreExp(Long priceProcessID, Map<String, Object> otherParam);
}
