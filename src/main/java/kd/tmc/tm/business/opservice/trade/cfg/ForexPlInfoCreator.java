/*
 * Builds one unsaved tbo_plinfo profit-and-loss entry from a forex trade bill and its business
 * record. The flag chooses the leg. The swap handler passes "forw" for its far leg, which selects
 * the far settlement date, forwrate and reversed buy and sell sides taken from the far amounts.
 * Any other flag treats the bill as its near or only leg. The product type then decides date-range
 * handling for forwards, settlement currency for non-deliverable forwards and options, and the
 * option-only fields. A price rule, a code-rule number and an org base currency are all required,
 * and each missing one raises KDBizException.
 */
package kd.tmc.tm.business.opservice.trade.cfg;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * <p>外汇交易公用损益信息
 */
public class ForexPlInfoCreator {
    public DynamicObject genPlInfo_Forex(String flag, DynamicObject tradeBill,
                                         DynamicObject bizRecord) {

        // The price rule is checked before anything is built; its forexquote is copied onto the
        // entry at the end.
        DynamicObject priceRule = tradeBill.getDynamicObject("pricerule");
        if (priceRule == null) {
            throw new KDBizException(TeBizResource.priceRuleNotSet(tradeBill.getString("billno")));
        }
        DynamicObject plInfo = TmcDataServiceHelper.newDynamicObject("tbo_plinfo");
        plInfo.set("bizrestamt", bizRecord.get("restamt"));
        plInfo.set("tradebizdate", tradeBill.get("bizdate"));
        String protectTypeId = tradeBill.getDynamicObject("protecttype").getString("id");
        // 如果是匹配远期部分根据远期日期生产交割时间货币远期的时间范围 adjustsettledate_far
        if ("forw".equals(flag)) {
            // 调整远期结算日
            plInfo.set("adjustdeliverydate", tradeBill.get("adjustsettledate_far"));
        } else if (ProductTypeEnum.FOREXFORWARD.getId().equals(protectTypeId) && tradeBill.getBoolean("isdaterange")) {
            plInfo.set("adjustdeliverydatestart", tradeBill.get("adjsettledate_start"));
            plInfo.set("adjustdeliverydateend", tradeBill.get("adjsettledate_end"));
        } else {
            plInfo.set("adjustdeliverydate", tradeBill.get("adjustsettledate"));
        }
        Long orgId = tradeBill.getDynamicObject("org").getLong("id");
        plInfo.set("createtime", new Date());
        plInfo.set("modifytime", new Date());
        plInfo.set("tradebill", tradeBill.getLong("id"));
        plInfo.set("org", orgId);
        // The number is requested after org, trade bill and dates are set, because the entry
        // itself is passed to the code rule. An empty number is treated as a missing code rule.
        String billNo = CodeRuleServiceHelper.getNumber("tbo_plinfo", plInfo, String.valueOf(orgId));
        if (EmptyUtil.isEmpty(billNo)) {
            throw new KDBizException(TeBizResource.plCodeRuleNotSet());
        }
        plInfo.set("billno", billNo);
        // The org's accounting base currency id is read from the "baseCurrencyID" key. After the
        // empty check it is loaded from cache as a bd_currency object.
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo(orgId);
        Long localCurrencyId = result.get("baseCurrencyID");

        validateBaseCurrency(localCurrencyId);

        // 会计本位币要去会计本位币的币别属性
        DynamicObject localCurrency = TmcDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency");
        plInfo.set("localcurrency", localCurrency);
        plInfo.set("plcurrency_s", tradeBill.get("sellcurrency"));
        // Profit and loss is measured in settlecurrency only for non-deliverable forwards and
        // options; every other case uses sellcurrency. plcurrency_s is always set to sellcurrency.
        if ((ProductTypeEnum.FOREXFORWARD.getId().equals(protectTypeId) || ProductTypeEnum.FOREXOPTION.getId().equals(protectTypeId)) && DeliveryWayEnum.non_deliverable.getValue().equals(tradeBill.getString("deliveryway"))) {
            plInfo.set("plcurrency", tradeBill.get("settlecurrency"));
        } else {
            plInfo.set("plcurrency", tradeBill.get("sellcurrency"));
        }

        plInfo.set("tradetype", tradeBill.getDynamicObject("protecttype"));

        plInfo.set("billstatus", TcBillStatusEnum.SAVE.getValue());

        // Near-leg example: a "buy" bill with currency USD, amount 100, sellcurrency CNY and
        // sellamount 700 gives buy USD 100 and sell CNY 700. A "sell" bill swaps both the
        // currencies and the amounts. Any tradedirect other than "buy" takes the sell branch.
        if (!"forw".equals(flag)) {
            if ("buy".equals(tradeBill.getString("tradedirect"))) {
                //方向为买
                plInfo.set("buycurrency", tradeBill.get("currency"));
                plInfo.set("sellcurrency", tradeBill.get("sellcurrency"));
                plInfo.set("buyamount", tradeBill.get("amount"));
                plInfo.set("sellamount", tradeBill.get("sellamount"));
            } else {
                //方向为卖
                plInfo.set("buycurrency", tradeBill.get("sellcurrency"));
                plInfo.set("sellcurrency", tradeBill.get("currency"));
                plInfo.set("buyamount", tradeBill.get("sellamount"));
                plInfo.set("sellamount", tradeBill.get("amount"));
            }

        } else {
            //如果是远期主币和标准买币相反，方向，买币卖币的金额分别对应交易单据的卖币卖出的金额
            if ("buy".equals(tradeBill.getString("tradedirect"))) {
                //方向为买,远期买入卖币、卖出主币
                plInfo.set("buycurrency", tradeBill.get("sellcurrency"));
                plInfo.set("sellcurrency", tradeBill.get("currency"));
                // Far amounts come only from the _far fields, so the near amount fields play no
                // part in a "forw" entry.
                plInfo.set("buyamount", tradeBill.get("sellamount_far"));
                plInfo.set("sellamount", tradeBill.get("buyamount_far"));
            } else {
                //方向为卖,远期买入主币、卖出卖币
                plInfo.set("buycurrency", tradeBill.get("currency"));
                plInfo.set("sellcurrency", tradeBill.get("sellcurrency"));
                plInfo.set("buyamount", tradeBill.get("buyamount_far"));
                plInfo.set("sellamount", tradeBill.get("sellamount_far"));
            }
        }

        // standardcurrency and amount always keep the bill's main currency and amount, whatever
        // the direction or leg.
        plInfo.set("standardcurrency", tradeBill.get("currency"));
        plInfo.set("amount", tradeBill.get("amount"));
        // Rate priority: an option always takes exchangerate, even with "forw". Otherwise "forw"
        // takes forwrate and every other flag takes spotrate.
        if (ProductTypeEnum.FOREXOPTION.getId().equals(protectTypeId)) {
            plInfo.set("exrate", tradeBill.get("exchangerate"));
            // 期权独有的字段
            plInfo.set("optiontype", tradeBill.get("optiontype"));
            plInfo.set("premiumcurrency", tradeBill.get("premiumcurrency"));
            plInfo.set("premium", tradeBill.get("premium"));
        } else if ("forw".equals(flag)) {
            plInfo.set("exrate", tradeBill.get("forwrate"));
        } else {
            plInfo.set("exrate", tradeBill.get("spotrate"));
        }

        plInfo.set("updatedate", TcDateUtils.getCurrentDate());
        plInfo.set("forexquote", priceRule.get("forexquote"));
        return plInfo;
    }

    /**
     * Null and empty ids both fail here, so the currency lookup never runs without an id.
     */
    private void validateBaseCurrency(Long localCurrencyId) {
        if (EmptyUtil.isEmpty(localCurrencyId)) {
            throw new KDBizException(TeBizResource.checkTradeCfgBaseCurrency());
        }
    }

}
