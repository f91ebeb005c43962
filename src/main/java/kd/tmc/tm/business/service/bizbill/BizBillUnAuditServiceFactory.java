/*
 * Picks the unaudit service for a trade entity name from the same seven names as the settle
 * factory, creating a new instance on each call. Any other name returns null, so a caller must
 * null-check before calling unAudit.
 */
package kd.tmc.tm.business.service.bizbill;

import kd.tmc.tm.business.service.bizbill.forex.ForexFwdBizBillUnAuditService;
import kd.tmc.tm.business.service.bizbill.forex.ForexOptionsBizBillUnAuditService;
import kd.tmc.tm.business.service.bizbill.forex.ForexSpotBizBillUnAuditService;
import kd.tmc.tm.business.service.bizbill.forex.ForexSwapBizBillUnAuditService;
import kd.tmc.tm.business.service.bizbill.other.StructDepositBizBillUnAuditService;
import kd.tmc.tm.business.service.bizbill.rate.FwdRateAgreeBizBillUnAuditService;
import kd.tmc.tm.business.service.bizbill.rate.RateSwapBizBillUnAuditService;

public class BizBillUnAuditServiceFactory {

    /**
     * The string switch throws NullPointerException when entityName is null. Lookups are exact and
     * case-sensitive, so "TM_FOREX" gets null rather than the spot service.
     */
    public static IBizBillUnAuditService getService(String entityName) {
        IBizBillUnAuditService service = null;
        switch (entityName) {
            case "tm_forex":
                service = new ForexSpotBizBillUnAuditService();
                break;
            case "tm_forex_forward":
                service = new ForexFwdBizBillUnAuditService();
                break;
            case "tm_forex_options":
                service = new ForexOptionsBizBillUnAuditService();
                break;
            case "tm_forex_swaps":
                service = new ForexSwapBizBillUnAuditService();
                break;
            case "tm_forwrateagree":
                service = new FwdRateAgreeBizBillUnAuditService();
                break;
            case "tm_rateswap":
                service = new RateSwapBizBillUnAuditService();
                break;
            case "tm_structdeposit":
                service = new StructDepositBizBillUnAuditService();
                break;
            // Unmatched names leave service at its initial null instead of getting a default
            // no-op.
            default:
                break;
        }
        return service;
    }
}
