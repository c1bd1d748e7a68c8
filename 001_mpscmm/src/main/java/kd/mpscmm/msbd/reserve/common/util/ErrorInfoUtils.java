/*
 * Joins an operation result's top-level message with the messages of its error-or-validation
 * entries and then its error entries into one string, with no separator between them.
 */
package kd.mpscmm.msbd.reserve.common.util;

import kd.bos.entity.operate.result.OperationResult;

/**
 * 错误信息工具类
 */
public class ErrorInfoUtils {

    /**
     * 获取出操作结果中的所有错误提示
     *
     * @param operationResult
     * @return
     */
    public static String getErrorInfo(OperationResult operationResult) {
        StringBuilder error = new StringBuilder();
        error.append(operationResult.getMessage());
        operationResult.getAllErrorOrValidateInfo().forEach(
                info -> error.append(info.getMessage())
        );
        operationResult.getAllErrorInfo().forEach(
                info -> error.append(info.getMessage())
        );

        return error.toString();
    }


}
