// Stand-in for the framework library's price rule result: the discount curves that
// MarketDataHelper.getDiscfactor reads for a price rule, one per market asked, each with its
// discount factors by date.
package kd.tmc.fbp.common.bean.tc;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

public class PriceRuleInfo {

    /** One discount curve: the discount factor of each date asked (empty when the curve has no points). */
    public static class YieldCurveInfo {

        private final Map<Date, BigDecimal> dfMap;

        public YieldCurveInfo(Map<Date, BigDecimal> dfMap) {
            this.dfMap = dfMap;
        }

        public Map<Date, BigDecimal> getDfMap() {
            return dfMap;
        }
    }

    private final YieldCurveInfo[] yieldCurve;

    public PriceRuleInfo(YieldCurveInfo[] yieldCurve) {
        this.yieldCurve = yieldCurve;
    }

    public YieldCurveInfo[] getYieldCurve() {
        return yieldCurve;
    }
}
