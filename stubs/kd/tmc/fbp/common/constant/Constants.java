// Stand-in for the framework library's common numeric constants.
package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

public final class Constants {

    public static final BigDecimal ZERO = BigDecimal.ZERO;
    public static final BigDecimal ONE = BigDecimal.ONE;
    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);
    /** Largest amount a bill may hold, either sign. */
    public static final BigDecimal MAX_AMOUNT = new BigDecimal("9999999999999");

    private Constants() {
    }
}
