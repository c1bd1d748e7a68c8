/* Stand-in for the Kingdee Cosmic platform: IOperateInfo. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {
    Object getPkValue();

    String getMessage();

    String getTitle();

    ErrorLevel getLevel();

    String getErrorCode();
}
