// Stand-in for the framework library's business exception: the error code's message, formatted with the args.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {

    private static final long serialVersionUID = 1L;

    public TmcBizException(ErrorCode errorCode) {
        super(errorCode);
    }

    public TmcBizException(ErrorCode errorCode, Object[] args) {
        super(errorCode, args);
    }
}
