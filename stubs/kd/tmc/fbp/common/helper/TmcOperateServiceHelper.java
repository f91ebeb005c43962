// Stand-in for the framework library's operation helper, on top of the host's OperationServiceHelper.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class TmcOperateServiceHelper {

    private TmcOperateServiceHelper() {
    }

    /** Runs the operation on bills (DynamicObject[]) or primary keys; a failure is thrown. */
    public static void execOperate(String operateKey, String entity, Object bills, OperateOption option) {
        OperationResult result = run(operateKey, entity, bills, option);
        if (!result.isSuccess()) {
            throw new KDBizException(decodeErrorMsg(result));
        }
    }

    /** Runs the operation and returns its result; a failure is not thrown whatever the flag. */
    public static OperationResult execOperate(String operateKey, String entity, Object bills, OperateOption option, boolean returnResult) {
        return run(operateKey, entity, bills, option);
    }

    public static OperationResult execOperateWithoutThrow(Object operateKey, String entity, Long[] pks, OperateOption option) {
        return OperationServiceHelper.executeOperate(operateKey.toString(), entity, pks, option);
    }

    private static OperationResult run(String operateKey, String entity, Object bills, OperateOption option) {
        if (bills instanceof DynamicObject[]) {
            return OperationServiceHelper.executeOperate(operateKey, entity, (DynamicObject[]) bills, option);
        }
        return OperationServiceHelper.executeOperate(operateKey, entity, (Object[]) bills, option);
    }

    /** The messages of an operation result, one after another. */
    public static String decodeErrorMsg(OperationResult result) {
        return OperationServiceHelper.messages(result);
    }
}
