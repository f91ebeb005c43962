// Stand-in for the framework library's error codes: COMMON shows the text it is given.
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

public final class TmcErrorCode {

    public static final ErrorCode COMMON = new ErrorCode("tmc.common", "%s");

    private TmcErrorCode() {
    }
}
