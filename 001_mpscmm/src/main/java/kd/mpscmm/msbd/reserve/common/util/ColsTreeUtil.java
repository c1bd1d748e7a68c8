/*
 * Parses the data a closed child form hands back into a JSON array, and turns any parse failure
 * into a business error.
 */
package kd.mpscmm.msbd.reserve.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.ClosedCallBackEvent;

/**
 * @description 列表树辅助类
 */
public class ColsTreeUtil {

    public static JSONArray parseReturnData(ClosedCallBackEvent evt) {
        Object data = evt.getReturnData();
        try {
            return JSON.parseArray((String) data);
        } catch (Exception e) {
            // The message carries both the parser's error text and the raw return data, so a
            // non-string or malformed payload shows up in the error.
            throw new KDBizException(String.format(getMsgReturnDataFail(), e.getMessage(), data));
        }
    }

    private static String getMsgReturnDataFail() {
        return ResManager.loadKDString("返回的数据解析失败：%1$s 参数：%2$s", "ColsTreeUtil_0", "mpscmm-mscommon-reserve", new Object[0]);
    }
}
