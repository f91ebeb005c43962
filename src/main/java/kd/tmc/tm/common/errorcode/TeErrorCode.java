/*
 * Holds the trade management error codes; each one is built on demand with a localized message.
 */
package kd.tmc.tm.common.errorcode;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.ErrorCode;

/**
 * 交易管理的错误码。
 */
public class TeErrorCode {

    /**
     * 反结算时关联的收付款单不是暂存状态。
     */
    public ErrorCode ERROR_UNSETTLE() {
        // Instance method, so callers need a TeErrorCode object; every call creates a new
        // ErrorCode with the text under key TeErrorCode_0.
        return new ErrorCode("ERROR_UNSETTLE", ResManager.loadKDString("关联的收付款单不是暂存状态，不允许反结算。",
                "TeErrorCode_0", "tmc-tm-common", new Object[0]));
    }
}
