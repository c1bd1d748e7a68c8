/* Stand-in for the Kingdee Cosmic platform: AbstractBillWebApiPlugin (a custom web API: the host calls
   doCustomService with the request's parameters, e.g. {"data": {...}}). */
package kd.bos.bill;

import java.util.Map;

import kd.bos.entity.api.ApiResult;

public abstract class AbstractBillWebApiPlugin {

    public ApiResult doCustomService(Map<String, Object> params) {
        return ApiResult.success(null);
    }
}
