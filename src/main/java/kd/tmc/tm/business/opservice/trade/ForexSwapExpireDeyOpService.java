/*
 * Delivers expired forex swap trades by running the forexswapexpiredey operation on tm_forex_swaps
 * for the primary keys of every selected bill in one batch call. A failed result that includes
 * error details becomes a business exception carrying the first message.
 */
package kd.tmc.tm.business.opservice.trade;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 外汇掉期到期交割
 *
 */
public class ForexSwapExpireDeyOpService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The delegated operation receives only primary keys and reloads the swap bills by id.
        Object[] ids = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
        OperationResult result =
                OperationServiceHelper.executeOperate("forexswapexpiredey", "tm_forex_swaps", ids, OperateOption.create());
        // Only a failed result that has error info raises an exception, and only the first message
        // is shown.
        if (!result.isSuccess() && EmptyUtil.isNoEmpty(result.getAllErrorInfo())) {
            throw new KDBizException(((OperateErrorInfo) result.getAllErrorInfo().get(0)).getMessage());
        }
    }

}
