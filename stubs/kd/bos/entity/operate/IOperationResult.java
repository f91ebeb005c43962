// Stand-in for the host platform's operation result as the operation's plug-ins see it.
package kd.bos.entity.operate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public interface IOperationResult {

    void addErrorInfo(OperateErrorInfo errorInfo);
}
