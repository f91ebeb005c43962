/*
 * Builds the P&L record for a structured-deposit bill. `createPL` fills in the bill, org, number,
 * currencies and last observation date. It takes the reference rate from the first entry of the
 * cash flow numbered "2" and computes the accrued floating amount from the value date up to the
 * current time. It then adds local-currency figures through `PlHelper`, and requires a price rule
 * whenever those figures exist.
 */
package kd.tmc.tm.business.opservice.trade.cfg;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.helper.PlHelper;
import kd.tmc.tm.common.resource.TeBizResource;

public class StructDepositPlInfoCreator {

    /**
     * 创建平盘信息
     */
    public DynamicObject createPL(DynamicObject tradeBill) {

        // 创建平盘信息 plInfo
        DynamicObject plInfo = BusinessDataServiceHelper.newDynamicObject("tbo_plinfo");
        plInfo.set("tradebizdate", tradeBill.get("bizdate"));
        plInfo.set("createtime", new Date());
        plInfo.set("modifytime", new Date());
        plInfo.set("billstatus", TcBillStatusEnum.SAVE.getValue());
        // 交易源
        plInfo.set("tradebill", tradeBill);
        //组织
        DynamicObject org = tradeBill.getDynamicObject("org");
        plInfo.set("org", org);

        //平盘单号
        String billNo = CodeRuleServiceHelper.getNumber("tbo_plinfo", plInfo, org!=null ? org.getString("id"):null);
        // If the code rule returns no number, the trade bill's own number is used instead of
        // failing.
        plInfo.set("billno", EmptyUtil.isEmpty(billNo) ?  tradeBill.get("billno") : billNo);

        // 交易类型
        plInfo.set("tradetype", tradeBill.get("protecttype"));
        // 平盘类型
        plInfo.set("type", "FVC");
        // 平盘币种
        plInfo.set("plcurrency", tradeBill.get("currency"));
        //本位币
        Map<String, Long> result = BaseDataServiceHelper.getBaseAccountingInfo((Long) ((DynamicObject) tradeBill.get("org")).getPkValue());
        Long localCurrencyId = result.get("baseCurrencyID");
        validateBaseCurrency(localCurrencyId);
        plInfo.set("localcurrency", BusinessDataServiceHelper.loadSingleFromCache(localCurrencyId, "bd_currency"));
        // 最后一次观察日
        plInfo.set("lastobsdate", tradeBill.get("zoneobsdate"));
        //获取现金流量信息
        QFilter filterCashFlow = new QFilter("billid", "=", tradeBill.getPkValue());
        // Loads every cash flow of the bill, so that the one numbered "2" can be picked out.
        DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow", "billno,cfpayamount,entrys.cfuserate",
                new QFilter[]{filterCashFlow});
        DynamicObject cashFlow2 = getCashFlow(cashFlows, "2");
        // Only the first entry of cash flow "2" is read. An empty entry list would throw here.
        DynamicObject cashFlow2_1 = (DynamicObject) ((DynamicObjectCollection) cashFlow2.get("entrys")).get(0);
        // 参考汇率: 查询现金流量表中2号的现金流中的结算利率
        plInfo.set("referexrate", cashFlow2_1.get("cfuserate"));
        // 浮盈金额计算时间: 当前时间
        plInfo.set("floatplamtcalcdate", new Date());

        // 浮盈金额: 名义本金 * 参考利率 * (计算时间-起息日天数) / (100 * 年基础天数)
        BigDecimal amt = calcFloatPlAmt_structDeposit(tradeBill, plInfo);
        plInfo.set("floatplamt", amt);
        // 过程币浮动盈亏金额、名义本金(交易货币)、本位币浮动盈亏金额、本位币名义本金、定价汇率
        Map<String, Object> localPlResult = PlHelper.calcLocalInfo_PlInfo(plInfo, tradeBill, amt);
        PlHelper.setValue(plInfo, localPlResult);
        // 设置其他值
        if (EmptyUtil.isNoEmpty(localPlResult)) {
            DynamicObject priceRule = tradeBill.getDynamicObject("pricerule");
            if (priceRule == null) {
                throw new KDBizException(ResManager.loadKDString("交易%s未设置定价规则，请检查。", "BizBillEdit_3", "tmc-tm-formplugin",
                        tradeBill.getString("billno")));
            }
            plInfo.set("forexquote", priceRule.get("forexquote"));
        }

        return plInfo;
    }

    /**
     * Computes amount × reference rate × days ÷ (100 × year basis), with days counted from the
     * value date to the calc date and the basis taken for the current year. Example: 1,000,000 at
     * 2.5 over 30 days on a 360 basis gives 75,000,000 ÷ 36,000 ≈ 2083.33. The 4 is `BigDecimal`'s
     * ROUND_HALF_UP mode, not a scale, so the result keeps the scale of the product.
     */
    private BigDecimal calcFloatPlAmt_structDeposit(DynamicObject bill, DynamicObject plInfo) {
        int days = 0;
        Date intDate = bill.getDate("intdate");
        Date calcDate = plInfo.getDate("floatplamtcalcdate");
        if (calcDate != null) {
            days = TcDateUtils.getDiffDays(intDate, calcDate);
        }
        int yrBasis = TradeBusinessHelper.getBasis_YearDay(Calendar.getInstance().get(Calendar.YEAR),
                BasisEnum.valueOf(bill.getString("basis")));
        BigDecimal amt = bill.getBigDecimal("amount").multiply(plInfo.getBigDecimal("referexrate"))
                .multiply(new BigDecimal(days))
                .divide(new BigDecimal("100").multiply(new BigDecimal(yrBasis)), 4);
        return amt;
    }

    /**
     * Returns the first cash flow whose number matches. If none matches, it throws a
     * `KDBizException` naming the missing number.
     */
    private DynamicObject getCashFlow(DynamicObject[] cashFlows, String billNo) {
        for (DynamicObject cashFlow : cashFlows) {
            if (billNo.equals(cashFlow.get("billno"))) {
                return cashFlow;
            }
        }
        throw new KDBizException(TeBizResource.cashflowNotExist(billNo));
    }

    /**
     * Throws when the org has no base currency id.
     */
    private void validateBaseCurrency(Long localCurrencyId) {
        if (EmptyUtil.isEmpty(localCurrencyId)) {
            throw new KDBizException(TeBizResource.checkTradeCfgBaseCurrency());
        }
    }

}
