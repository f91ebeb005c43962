/*
 * Maps a trade entity name to a new audit service instance for business bills of that product.
 * Each call builds a fresh object, and unknown names fall back to DefaultBizFactory, so callers
 * get a non-null service.
 */
package kd.tmc.tm.business.service.bizbill;

import kd.tmc.tm.business.service.bizbill.forex.ForexFwdBizBillAuditService;
import kd.tmc.tm.business.service.bizbill.forex.ForexOptionsBizBillAuditService;
import kd.tmc.tm.business.service.bizbill.forex.ForexSpotBizBillAuditService;
import kd.tmc.tm.business.service.bizbill.forex.ForexSwapBizBillAuditService;
import kd.tmc.tm.business.service.bizbill.other.StructDepositBizBillAuditService;
import kd.tmc.tm.business.service.bizbill.rate.ForwRateAgreeBizBillAuditService;
import kd.tmc.tm.business.service.bizbill.rate.RateSwapBizBillAuditService;

public class BizBillAuditServiceFactory {

	public static IBizBillAuditService createTradeFactory(String entityName) {
		IBizBillAuditService obj;
		// A null entityName throws NullPointerException from the string switch before any case is
		// tried.
		switch (entityName) {
			case "tm_forex":
				obj = new ForexSpotBizBillAuditService();
				break;
			case "tm_forex_forward":
				obj =  new ForexFwdBizBillAuditService();
				break;
			case "tm_forex_options":
				obj =  new ForexOptionsBizBillAuditService();
				break;
			case "tm_forex_swaps":
				obj =  new ForexSwapBizBillAuditService();
				break;
			case "tm_forwrateagree":
				obj = new ForwRateAgreeBizBillAuditService();
				break;
			case "tm_rateswap":
				obj = new RateSwapBizBillAuditService();
				break;
			case "tm_structdeposit":
				obj =  new StructDepositBizBillAuditService();
				break;
			// Any other non-null name, an empty string included, lands here instead of returning
			// null, unlike the settle and unaudit factories.
			default:
				obj =  new DefaultBizFactory();
				break;
		}
		return obj;
	}
}
