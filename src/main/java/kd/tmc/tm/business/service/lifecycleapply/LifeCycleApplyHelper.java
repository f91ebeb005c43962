/*
 * Query and load helpers for lifecycle applications on trade bills. Each one fetches data through
 * a platform service, and when nothing is found it raises KDBizException with code "Invalid bill"
 * and a localized message asking the user to choose the trade again. Callers therefore get either
 * a usable result or this one business error, never null or an empty set.
 */
package kd.tmc.tm.business.service.lifecycleapply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class LifeCycleApplyHelper {
    /**
     * Public so callers can recognize this failure by its error code.
     */
    public static final String ERROR_CODE = "Invalid bill";

    /**
     * The text is looked up on each call from the tmc-tm-business resource under key
     * LifeCycleApplyHelper_0, so it follows the current user's language.
     */
    private static String loadErrorMessage() {
        return ResManager.loadKDString("选择的交易单据已失效，请重新选择交易执行生命周期操作申请。", "LifeCycleApplyHelper_0", "tmc-tm-business", new Object[0]);
    }

    private static ErrorCode createException() {
        return new ErrorCode(ERROR_CODE, loadErrorMessage());
    }


    /**
     * queryOne yields null when no row matches the filters, and that case becomes the invalid-bill
     * error.
     */
    public static DynamicObject queryTradeBillWithValidateIsExist(String tradeBillEntityName, String props, QFilter[] QFilter){
        DynamicObject originalTradeBill = QueryServiceHelper.queryOne(tradeBillEntityName, props, QFilter);
        if(originalTradeBill == null){
            throw new KDBizException(createException());
        }
        return originalTradeBill;
    }


    /**
     * 查询业务记录集合
     * @param bizRecord 业务实体名
     * @param props 查询属性
     * @param QFilter 过滤条件
     * @return 业务记录集合
     */
    public static DynamicObjectCollection queryBizRecordsWithValidateIsExist(String bizRecord,String props,QFilter[] QFilter){
        DynamicObjectCollection bizRecordCol = QueryServiceHelper.query(bizRecord, props, QFilter);
        // Whatever EmptyUtil counts as empty is rejected, so callers can iterate the result
        // without an empty check.
        if(EmptyUtil.isEmpty(bizRecordCol)){
            throw new KDBizException(createException());
        }
        return bizRecordCol;
    }

    /**
     * Same as the overload above, with orderBys passed through to sort the query.
     */
    public static DynamicObjectCollection queryBizRecordsWithValidateIsExist(String bizRecord,String props,QFilter[] QFilter,String orderBys){
        DynamicObjectCollection bizRecordCol = QueryServiceHelper.query(bizRecord, props, QFilter,orderBys);
        if(EmptyUtil.isEmpty(bizRecordCol)){
            throw new KDBizException(createException());
        }
        return bizRecordCol;
    }

    public static DynamicObject loadTradeBillWithValidateIsExist(Object tradeId, String tradeBillEntityName) {
        // Reads through the platform cache rather than a plain query, returning a full bill whose
        // absence raises the same error.
        DynamicObject originalTradeBill = BusinessDataServiceHelper.loadSingleFromCache(tradeId, tradeBillEntityName);
        if(originalTradeBill == null){
            throw new KDBizException(createException());
        }
        return originalTradeBill;
    }
}
