// Stand-in for the framework library's base of operation validators. The host
// (OperationServiceHelper) runs it through run(...) and reads the errors it added.
package kd.tmc.fbp.business.validate;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractTmcBizOppValidator {

    protected ExtendedDataEntity[] dataEntities;
    private String operateKey;
    private String operationName;
    private OperateOption option;
    private final Map<ExtendedDataEntity, List<String>> errors = new LinkedHashMap<>();

    /** The properties this validator reads; the host loads whole bills, so this only lists them. */
    public List<String> getSelector() {
        return new ArrayList<>();
    }

    public abstract void validate(ExtendedDataEntity[] dataEntities);

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.computeIfAbsent(dataEntity, d -> new ArrayList<>()).add(message);
    }

    public String getOperateKey() {
        return operateKey;
    }

    public String getOperationName() {
        return operationName;
    }

    public OperateOption getOption() {
        return option;
    }

    /** Validates the bills of an operation and returns the errors of each bill that has some. */
    public Map<ExtendedDataEntity, List<String>> run(String operateKey, String operationName, OperateOption option, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.operationName = operationName;
        this.option = option;
        this.dataEntities = dataEntities;
        validate(dataEntities);
        return errors;
    }
}
