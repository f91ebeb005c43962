/*
 * Shared checks for settlement operations on trade bills that push downstream payment or receipt
 * bills. Each helper reads fields from a bill and calls addErrorMessage on the given
 * ExtendedDataEntity instead of throwing. This lets a subclass call several helpers for one record
 * and collect every failure. The three settle-condition methods start with the audit-status check
 * and end with the bought-settled flag check, with type- or amount-specific rules in between. None
 * of them returns early.
 */
package kd.tmc.tm.business.validate.trade;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;

public abstract class AbstractRecOrPayOpValidator extends AbstractTmcBizOppValidator {

    /**
     * Compares the status to the audited enum value; null or any other status adds the message.
     */
    protected void validateBillStatus(ExtendedDataEntity extendedDataEntity, String billStatus) {
        if (!TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对已审核的单据进行操作。", "AbstractRecOrPayOpValidator_0", "tmc-tm-business", new Object[0]));
        }
    }
    /**
     * Looks up cas_paybill target bills pushed from the source bill given by entity type and id;
     * any non-empty result, whatever its status, blocks another push.
     */
    protected void validateRepeatedPushPayBill(ExtendedDataEntity extendedDataEntity, String entityType, Long id) {
        DynamicObject[] targetBill = TmcBotpHelper.getTargetBills(entityType, id, "cas_paybill", null);
        if (EmptyUtil.isNoEmpty(targetBill)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("下游已经存在付款单，不允许再次生成。", "AbstractRecOrPayOpValidator_1", "tmc-tm-business", new Object[0]));
        }
    }
    /**
     * Same rule as the payment-bill check, applied to cas_recbill targets.
     */
    protected void validateRepeatedPushRecBill(ExtendedDataEntity extendedDataEntity, String entityType, Long id) {
        DynamicObject[] targetBill = TmcBotpHelper.getTargetBills(entityType, id, "cas_recbill", null);
        if (EmptyUtil.isNoEmpty(targetBill)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("下游已经存在收款单，不允许再次生成。", "AbstractRecOrPayOpValidator_2", "tmc-tm-business", new Object[0]));
        }
    }

    protected void validateSwapConditionsOfSettle(ExtendedDataEntity extendedDataEntity, DynamicObject bill) {
        this.validateBillStatus(extendedDataEntity, bill.getString("billstatus"));
        String swapType = bill.getString("rateswaptype");
        String initPriExType = bill.getString("initpriextype");
        // The error is added when either condition fails: a swap type other than currency, or an
        // initial principal exchange other than Actual, gives the same single message.
        if (!SwapTypeEnum.currency.getValue().equals(swapType) || !SwapExchangeType.Actual.getValue().equals(initPriExType)) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对期初本金交换为实际本金的货币互换单据进行操作。", "AbstractRecOrPayOpValidator_3", "tmc-tm-business", new Object[0]));
        }
        if (bill.getBoolean("isbuysettle")) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对没有买入结算的单据进行操作。", "AbstractRecOrPayOpValidator_4", "tmc-tm-business", new Object[0]));
        }
    }

    /**
     * Structured deposits have no swap-type rule, so only audit status and the bought-settled flag
     * are checked.
     */
    protected void validateStructDepositConditionsOfSettle(ExtendedDataEntity extendedDataEntity, DynamicObject bill) {
        this.validateBillStatus(extendedDataEntity, bill.getString("billstatus"));
        if (bill.getBoolean("isbuysettle")) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对没有买入结算的单据进行操作。", "AbstractRecOrPayOpValidator_4", "tmc-tm-business", new Object[0]));
        }
    }
    /**
     * pay selects which sign is forbidden: with pay true a positive amount is rejected, with pay
     * false a negative one. For example, -500 passes when pay is true and fails when pay is false,
     * and zero passes the sign check either way.
     */
    protected void validateForexOptionConditionsOfSettle(ExtendedDataEntity extendedDataEntity, DynamicObject bill, boolean pay) {
        this.validateBillStatus(extendedDataEntity, bill.getString("billstatus"));
        // This check does not return, so the sign and settled checks below still run.
        if (EmptyUtil.isEmpty(bill.get("buysettleamt"))) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("交易单据期权费为0，无需进行结算操作。", "AbstractRecOrPayOpValidator_5", "tmc-tm-business", new Object[0]));
        }
        BigDecimal buySettleAmt = bill.getBigDecimal("buysettleamt");
        if (pay) {
            if (buySettleAmt.compareTo(BigDecimal.ZERO) > 0) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("结算金额为正数，不能生成付款单。", "AbstractRecOrPayOpValidator_6", "tmc-tm-business", new Object[0]));
            }
        } else if (buySettleAmt.compareTo(BigDecimal.ZERO) < 0) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("结算金额为负数，不能生成收款单。", "AbstractRecOrPayOpValidator_7", "tmc-tm-business", new Object[0]));
        }
        if (bill.getBoolean("isbuysettle")) {
            this.addErrorMessage(extendedDataEntity, ResManager.loadKDString("只能对没有买入结算的单据进行操作。", "AbstractRecOrPayOpValidator_4", "tmc-tm-business", new Object[0]));
        }

    }
}
