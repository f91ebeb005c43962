// Stand-in for the framework library's base of operation services. The host
// (OperationServiceHelper) calls its hooks around the operation's own effect:
// beforeProcess, process, (effect), beforeCommit, afterProcess, onReturnOperation;
// handlerException when the operation fails.
package kd.tmc.fbp.business.opservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperationResult;

public abstract class AbstractTmcBizOppService {

    protected Map<String, String> operationVariable;
    private OperationResult operationResult;

    /** Hands the service the operation's variables and result before its hooks run. */
    public void init(OperateOption option, OperationResult result) {
        this.operationVariable = option.getVariables();
        this.operationResult = result;
    }

    /** The properties this service reads; the host loads whole bills, so this only lists them. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public void beforeProcess(List<ExtendedDataEntity> dataEntities) {
    }

    public abstract void process(DynamicObject[] dataEntities);

    public void beforeCommit(DynamicObject[] dataEntities) {
    }

    public void afterProcess(DynamicObject[] dataEntities) {
    }

    public void handlerException(DynamicObject[] dataEntities) {
    }

    public void onReturnOperation(IOperationResult result) {
    }

    public Map<String, String> getOperationVariable() {
        return operationVariable;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
