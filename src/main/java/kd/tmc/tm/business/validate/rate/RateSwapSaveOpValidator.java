/*
 * On save, checks that a currency-type swap bill's currencies are quoted in the forex quote table
 * named by its price rule. The receiving/paying pair is looked up first. When the org's accounting
 * info gives a base currency that neither leg uses, each leg is also looked up against that base
 * currency. Bills of another swap type, or with a missing currency or price rule, skip the checks.
 */
package kd.tmc.tm.business.validate.rate;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.SwapTypeEnum;

public class RateSwapSaveOpValidator extends AbstractTmcBizOppValidator {
	
	@Override
	public List<String> getSelector() {
		// Adds pricerule, currency, reccurrency, rateswaptype and org so checkForexQuote can read
		// them from each bill.
		List<String> sic = super.getSelector();
		sic.add("pricerule");
		sic.add("currency");
		sic.add("reccurrency");
		sic.add("rateswaptype");
		sic.add("org");
		return sic;
	}
	
	public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			// 检验币对是否在外汇报价表中
			checkForexQuote(data, bill);
		}
	}
	/**
	 * 检验币对是否在外汇行情中
	 */
	private void checkForexQuote(ExtendedDataEntity data, DynamicObject bill) {
		String swapType = bill.getString("rateswaptype");
		// Only the currency swap type is checked; any other rateswaptype value, including null,
		// returns at once.
		if (!SwapTypeEnum.currency.getValue().equals(swapType)) return;
		DynamicObject currency = bill.getDynamicObject("currency");
		DynamicObject recCurrency = bill.getDynamicObject("reccurrency"); 
		//外汇规则
		DynamicObject pricerule = bill.getDynamicObject("pricerule");
		if(EmptyUtil.isAnyoneEmpty(recCurrency, currency, pricerule)) return;
	
		// The pair is the receiving currency over the paying currency, by number. For example,
		// receiving USD and paying CNY gives USD/CNY.
		String pair = recCurrency.getString("number") + "/" + currency.getString("number");
		DynamicObject fqInfo = pricerule.getDynamicObject("forexquote");
		
		// 校验外汇行情是否存在该币对
		MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), pair, null, null);
		
		Long orgId = (Long) bill.getDynamicObject("org").getPkValue();
		Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
		// With no accounting info for the org, the base-currency checks are skipped.
		if (EmptyUtil.isNoEmpty(result)) {
			Long baseCurrencyID = result.get("baseCurrencyID");
			// 不是基准币的情况下才校验其他币对是否在外汇行情表中
			boolean isBaseCurrency = this.isBaseCurrency(bill, baseCurrencyID);
			if (!isBaseCurrency) {
				DynamicObject baseCurrency = BusinessDataServiceHelper.loadSingleFromCache(baseCurrencyID,
						"bd_currency", "number");
				// Each leg is paired with the base currency. For example, base CNY, paying EUR and
				// receiving USD gives EUR/CNY and USD/CNY.
				String currencyPair = currency.getString("number") + "/" + baseCurrency.getString("number");
				MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), currencyPair, null, null);
				String recCurrencyPair = recCurrency.getString("number") + "/" + baseCurrency.getString("number");
				MarketDataServiceHelper.getForexQuoteInfo(fqInfo.getLong("id"), recCurrencyPair, null, null);
			}
		}
	}
	/**
	 * Returns true when baseCurrencyID equals the primary key of either the paying or the
	 * receiving currency. A null base id, or both currencies unset, gives false.
	 */
	protected boolean isBaseCurrency(DynamicObject bill, Long baseCurrencyID) {
		DynamicObject payCurrency = bill.getDynamicObject("currency");
		DynamicObject recCurrency = bill.getDynamicObject("reccurrency");
		boolean isBaseCurrency = Boolean.FALSE;
		if ((!EmptyUtil.isAnyoneEmpty(baseCurrencyID, payCurrency) && baseCurrencyID.equals(payCurrency.getPkValue()))
				|| (!EmptyUtil.isAnyoneEmpty(baseCurrencyID, recCurrency)
						&& baseCurrencyID.equals(recCurrency.getPkValue()))) {
			isBaseCurrency = Boolean.TRUE;
		}
		return isBaseCurrency;
	}
}
