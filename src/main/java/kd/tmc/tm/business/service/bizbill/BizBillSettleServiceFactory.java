/*
 * Resolves the settle service for a trade entity name, building a new instance per call from seven
 * known names. An unrecognised name yields null, so callers must check the result before calling
 * settle.
 */
package kd.tmc.tm.business.service.bizbill;

import kd.tmc.tm.business.service.bizbill.forex.ForexFwdBizBillSettleService;
import kd.tmc.tm.business.service.bizbill.forex.ForexOptionsBizBillSettleService;
import kd.tmc.tm.business.service.bizbill.forex.ForexSpotBizBillSettleService;
import kd.tmc.tm.business.service.bizbill.forex.ForexSwapBizBillSettleService;
import kd.tmc.tm.business.service.bizbill.other.StructDepositBizBillSettleService;
import kd.tmc.tm.business.service.bizbill.rate.FwdRateAgreeBizBillSettleService;
import kd.tmc.tm.business.service.bizbill.rate.RateSwapBizBillSettleService;

public class BizBillSettleServiceFactory {

    /**
     * Switching on a null entityName throws NullPointerException. For example, "tm_rateswap"
     * returns a RateSwapBizBillSettleService, while "tm_ratebound" falls through to the default
     * and returns null.
     */
    public static IBizBillSettleService getService(String entityName) {
        IBizBillSettleService service = null;
        switch (entityName) {
            case "tm_forex":
                service = new ForexSpotBizBillSettleService();
                break;
            case "tm_forex_forward":
                service = new ForexFwdBizBillSettleService();
                break;
            case "tm_forex_options":
                service = new ForexOptionsBizBillSettleService();
                break;
            case "tm_forex_swaps":
                service = new ForexSwapBizBillSettleService();
                break;
            case "tm_forwrateagree":
                service = new FwdRateAgreeBizBillSettleService();
                break;
            case "tm_rateswap":
                service = new RateSwapBizBillSettleService();
                break;
            case "tm_structdeposit":
                service = new StructDepositBizBillSettleService();
                break;
            // There is no fallback service here: the variable keeps its initial null.
            default:
                break;
        }
        return service;
    }
}
