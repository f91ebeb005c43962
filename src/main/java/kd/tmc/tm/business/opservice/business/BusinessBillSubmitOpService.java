/*
 * Computes, when a business bill is submitted, the amount for its "pay" fields and blocks the
 * submit while other unaudited business bills exist on the same trade bill. process asks
 * BizBillWriteBackPayHelper which amount and currency fields apply. With one pair, that amount,
 * adjusted by getAmt and rounded HALF_UP to the currency's amtprecision, goes to the field getProp
 * maps it to. With two pairs, both amounts are rounded, summed and written to paybizamt1 or
 * paybizamt2. beforeCommit runs the unaudited-sibling check, and afterProcess is overridden to do
 * nothing.
 */
package kd.tmc.tm.business.opservice.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.bizbill.BizBillWriteBackPayHelper;

import org.apache.commons.lang3.tuple.Pair;

/**
 * @Description 业务处理单提交
 */
public class BusinessBillSubmitOpService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(BusinessBillSubmitOpService.class);

    @Override
    public List<String> getSelector() {
        // Adds the amount, pay-amount and currency fields that process reads and writes, plus
        // tradebill for the currency lookup and the sibling check.
        List<String> sic = super.getSelector();
        sic.add("billno");
        sic.add("plamt");
        sic.add("settleamount");
        sic.add("bizamt1");
        sic.add("bizamt2");
        sic.add("plpayamt");
        sic.add("paybizamt1");
        sic.add("paybizamt2");
        sic.add("abssettleamt");
        sic.add("tradebill");
        sic.add("plcurrency");
        sic.add("settlecurrency");
        sic.add("paycurrency");
        sic.add("reccurrency");
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // 按金额字段和币种精度计算防超额金额并写入业务处理单
        for (DynamicObject bill : dataEntities) {
            logger.info("生命周期操作单编码={}", bill.getString("billno"));
            List<Pair<String, String>> list = new ArrayList<>();
            try {
                // A KDBizException whose message contains "Unknown entityType" is swallowed. The
                // list then stays empty and nothing is written for that bill. Any other business
                // exception is rethrown.
                list = BizBillWriteBackPayHelper.getAmtAndCurrencyColName(bill, null);
            } catch (KDBizException e) {
                if (!e.getMessage().contains("Unknown entityType")) {
                    throw e;
                }
            }
            // Only lists of size one or two are handled. Any other size, including zero, leaves
            // the bill unchanged.
            if (list.size() == 1) {
                Pair<String, String> AmtAndCurrencyColName = list.get(0);
                String amtProp = AmtAndCurrencyColName.getKey();
                String currencyProp = AmtAndCurrencyColName.getValue();
                DynamicObject currency = this.getCurrency(bill, currencyProp);
                // With no currency, the precision is unknown, so the pay field is not set.
                if (currency != null) {
                    int amtPrecision = currency.getInt("amtprecision");
                    String payAmtProp = getProp(amtProp);
                    BigDecimal payAmt = this.getAmt(amtProp, bill);
                    // For example, an amount of 1234.5678 with amtprecision 2 becomes 1234.57.
                    payAmt = payAmt.setScale(amtPrecision, RoundingMode.HALF_UP);
                    logger.info("金额标识={}, 币种标识={}, 金额={}, 币种={}, 币种精度={}",
                            amtProp, currencyProp, bill.getBigDecimal(amtProp), currency.getString("number"), amtPrecision);
                    logger.info("防超额金额标识={}, 防超额金额={}", payAmtProp, payAmt);
                    bill.set(payAmtProp, payAmt);
                }
            } else if (list.size() == 2) {
                Pair<String, String> AmtAndCurrencyColName1 = list.get(0);
                Pair<String, String> AmtAndCurrencyColName2 = list.get(1);
                String payAmtProp;
                // bizamt1 wins when both pairs name a bizamt field. The target is paybizamt2 only
                // when bizamt2 is present and bizamt1 is not. Neither present raises an error.
                if ("bizamt1".equals(AmtAndCurrencyColName1.getKey())
                        || "bizamt1".equals(AmtAndCurrencyColName2.getKey())) {
                    payAmtProp = "paybizamt1";
                } else if ("bizamt2".equals(AmtAndCurrencyColName1.getKey())
                        || "bizamt2".equals(AmtAndCurrencyColName2.getKey())) {
                    payAmtProp = "paybizamt2";
                } else {
                    throw new KDBizException("get payAmtProp unExpected exception");
                }

                String amtProp1 = AmtAndCurrencyColName1.getKey();
                String currencyProp1 = AmtAndCurrencyColName1.getValue();
                BigDecimal amt1 = this.getAmt(amtProp1, bill);
                DynamicObject currency1 = this.getCurrency(bill, currencyProp1);
                // If either currency is missing, nothing is written, because both precisions are
                // needed before summing.
                if (currency1 != null) {
                    int amtPrecision1 = currency1.getInt("amtprecision");
                    amt1 = amt1.setScale(amtPrecision1, RoundingMode.HALF_UP);
                    logger.info("1.金额标识={}, 币种标识={}, 金额={}, 付款金额={}, 币种={}, 币种精度={}",
                            amtProp1, currencyProp1, bill.getBigDecimal(amtProp1), amt1, currency1.getString("number"), amtPrecision1);

                    String amtProp2 = AmtAndCurrencyColName2.getKey();
                    String currencyProp2 = AmtAndCurrencyColName2.getValue();
                    BigDecimal amt2 = this.getAmt(amtProp2, bill);
                    DynamicObject currency2 = this.getCurrency(bill, currencyProp2);
                    if (currency2 != null) {
                        int amtPrecision2 = currency2.getInt("amtprecision");
                        amt2 = amt2.setScale(amtPrecision2, RoundingMode.HALF_UP);
                        logger.info("2.金额标识={}, 币种标识={}, 金额={}, 付款金额={}, 币种={}, 币种精度={}",
                                amtProp2, currencyProp2, bill.getBigDecimal(amtProp2), amt2, currency2.getString("number"), amtPrecision2);
                        // Each amount is rounded to its own currency's precision before adding.
                        // For example, 100.005 at precision 2 becomes 100.01 and -3.5 at precision
                        // 0 becomes -4 (HALF_UP rounds halves away from zero), so the sum is
                        // 96.01.
                        BigDecimal payAmt = amt1.add(amt2);
                        logger.info("防超额金额标识={}, 防超额金额={}", payAmtProp, payAmt);
                        bill.set(payAmtProp, payAmt);
                    }
                }

            }
        }
    }

    /**
     * Resolves a currency field name to the currency object, logging when it is empty.
     */
    private DynamicObject getCurrency(DynamicObject bill, String currencyProp) {
        DynamicObject currency;
        // currency and sellcurrency are read from the referenced trade bill. Every other currency
        // field is read from the business bill itself.
        if ("currency".equals(currencyProp) || "sellcurrency".equals(currencyProp)) {
            currency = bill.getDynamicObject("tradebill").getDynamicObject(currencyProp);
        } else {
            currency = bill.getDynamicObject(currencyProp);
        }
        if (currency == null) {
            logger.info("【{}】的【{}】为空", bill.getString("billno"),
                    currencyProp);
        }
        return currency;
    }

    /**
     * 取防超额金额：plamt仅取负值的绝对值，settleamount取绝对值，其余原值返回
     */
    private BigDecimal getAmt(String amtProp, DynamicObject bill) {
        // A missing amount counts as zero, so the rules below never see null.
        BigDecimal payAmt = bill.getBigDecimal(amtProp);
        if (payAmt == null) {
            payAmt = BigDecimal.ZERO;
        }
        if ("plamt".equals(amtProp)) {
            // Only a loss counts here. For example, plamt 50 gives 0 and plamt -50 gives 50.
            return payAmt.compareTo(BigDecimal.ZERO) >= 0 ? BigDecimal.ZERO : payAmt.abs();

        } else if ("settleamount".equals(amtProp)) {
            //防超额金额取正数
            return payAmt.abs();
        } else {
            // bizamt1 and bizamt2 keep their sign, so a negative business amount stays negative.
            return payAmt;
        }
    }

    /**
     * Maps an amount field to the field that holds its pay amount. Any other name gives null.
     */
    private String getProp(String payAmtProp) {
        if ("bizamt1".equals(payAmtProp)) {
            return "paybizamt1";
        }
        if ("bizamt2".equals(payAmtProp)) {
            return "paybizamt2";
        }
        if ("plamt".equals(payAmtProp)) {
            return "plpayamt";
        }
        if ("settleamount".equals(payAmtProp)) {
            return "abssettleamt";
        }
        return null;
    }

    /**
     * The empty body means the parent's afterProcess is not run for this operation.
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {

    }

    @Override
    public void beforeCommit(DynamicObject[] dataEntities) throws KDException {
        // 同一交易单下存在其他未审核的业务处理单时不允许提交
        for (DynamicObject bill : dataEntities) {
            // The query keeps business bills on the same trade bill whose billstatus is below the
            // AUDIT value, and leaves out this bill by id. Finding even one aborts the whole
            // submit with the trade bill number in the message.
            Long sid = bill.getDynamicObject("tradebill").getLong("id");
            QFilter filter = new QFilter("billstatus", "<", TcBillStatusEnum.AUDIT.getValue())
                    .and("tradebill", "=", sid).and("id", "!=", bill.getLong("id"));
            DynamicObjectCollection businessBillCol = QueryServiceHelper.query("tm_businessbill", "id", filter.toArray());
            if (EmptyUtil.isNoEmpty(businessBillCol)) {
                throw new KDBizException(ResManager.loadKDString("%s存在未审批的业务处理单。", "TeBizResource_32", "tmc-tm-common", bill.getDynamicObject("tradebill").getString("number")));
            }
        }
    }
}
