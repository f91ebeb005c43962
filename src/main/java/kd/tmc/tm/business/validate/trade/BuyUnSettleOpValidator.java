/*
 * Validates reversal of a buy settlement by checking the downstream cash bills pushed from each
 * trade bill. validate switches on the entity type name. Bonds and structured deposits check only
 * payment bills. Rate swaps must pass checkStatus before their payment, receipt and exchange bills
 * are checked. Forex options check status and then payment or receipt bills, chosen by trade
 * direction. A downstream bill blocks the reversal when its status is anything other than saved,
 * and other entity names are not checked.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

public class BuyUnSettleOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the status, trade direction and settled flag read below to the parent's field list.
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("tradedirect");
        sic.add("isbuysettle");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject bill = data.getDataEntity();
            String entityName = bill.getDataEntityType().getName();
            switch (entityName) {
                case "tm_bond_fix":
                case "tm_bond_float":
                case "tm_structdeposit":
                    // These types get no audit-status or settled-flag check, only the downstream
                    // payment-bill check.
                    checkPayBill(bill, data);
                    break;
                case "tm_rateswap":
                    // All three downstream checks run only when checkStatus returns true, and they
                    // are independent, so one record can get a message from each.
                    if (checkStatus(bill, data)) {
                        checkPayBill(bill, data);
                        checkRecBill(bill, data);
                        checkExchangeBill(bill, data);
                    }
                    break;
                case "tm_forex_options":
                    // 外汇期权买入结算反结算校验：
                    // 单据进行了结算的单据才能进行反结算操作；
                    // 查询单据关联的付款单，如果关联的付款单存在非暂存的单据，则不能进行操作。
                    if (!bill.getBoolean("isbuysettle")) {
                        // 单据没有结算，不能进行反结算操作。
                        addErrorMessage(data, ResManager.loadKDString("只能对已结算期权费的单据进行操作，反结算失败，请重新选择数据。", "BuyUnSettleOpValidator_2", "tmc-tm-business", new Object[0]));
                        break ;
                    }
                    if (!TcBillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                        addErrorMessage(data, ResManager.loadKDString("只能对已审核的单据进行操作，反结算失败，请重新选择数据。", "BuyUnSettleOpValidator_3", "tmc-tm-business", new Object[0]));
                        break ;
                    }
                    // A buy direction checks payment bills and a sell direction checks receipt
                    // bills; any other value, including null, runs neither check.
                    String tradeDir = bill.getString("tradedirect");
                    if (TradeDirectionEnum.buy.getValue().equals(tradeDir)) {
                        checkPayBill(bill, data);
                    }
                    if(TradeDirectionEnum.sell.getValue().equals(tradeDir)){
                        checkRecBill(bill, data);
                    }
                    break;
                default:
                    break;
            }
        }
    }
    /**
     * 利率互换买入反结算校验：
     * 1、交易单据为已审核状态；
     * 2、交易单据有买入结算；
     */
    private boolean checkStatus(DynamicObject bill, ExtendedDataEntity data) {
        // Returns after the first failure, so an unaudited bill reports only the status message
        // and the settled flag is not read.
        if (!TcBillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
            addErrorMessage(data, ResManager.loadKDString("只能对已审核的单据进行操作，反结算失败，请重新选择数据。", "BuyUnSettleOpValidator_3", "tmc-tm-business", new Object[0]));
            return false;
        }
        if (!bill.getBoolean("isbuysettle")) {
            addErrorMessage(data, ResManager.loadKDString("只能对已买入结算的单据进行操作，反结算失败，请重新选择数据。", "BuyUnSettleOpValidator_4", "tmc-tm-business", new Object[0]));
            return false;
        }
        return true;
    }
    /**
     * 查询单据关联的收款单，如果关联的收款中有非暂存的单据，则不能进行操作。
     */
    private void checkRecBill(DynamicObject bill, ExtendedDataEntity data) {
        // Queries the cas_recbill targets of this bill by its entity name and id, reading only
        // billstatus.
        DynamicObjectCollection recbills = TmcBotpHelper.queryTargetBills(bill.getDataEntityType().getName(),
                bill.getLong("id"),"cas_recbill", "billstatus");
        // A null or empty result passes. Otherwise each non-saved receipt bill adds a message, so
        // two audited receipt bills give two identical errors.
        if (recbills != null && recbills.size() > 0) {
            for (DynamicObject recbill : recbills) {
                if (!TcBillStatusEnum.SAVE.getValue().equals(recbill.getString("billstatus"))) {
                    addErrorMessage(data, ResManager.loadKDString("关联的收款单已进行后续操作，单据删除失败。", "BuyUnSettleOpValidator_1", "tmc-tm-business", new Object[0]));
                }
            }
        }
    }
    /**
     * 利率互换、期权、债券、结构性存款买入反结算校验：
     * 校验单据单据选择单据关联的付款后，付款单存在非暂存单据，则反结算失败。
     */
    private void checkPayBill(DynamicObject bill, ExtendedDataEntity data) {
        DynamicObjectCollection paybills = TmcBotpHelper.queryTargetBills(bill.getDataEntityType().getName(),
                bill.getLong("id"), "cas_paybill", "billstatus");
        if (paybills != null && paybills.size() > 0) {
            for (DynamicObject paybill : paybills) {
                if (!TcBillStatusEnum.SAVE.getValue().equals(paybill.getString("billstatus"))) {
                    addErrorMessage(data, ResManager.loadKDString("关联的付款单已进行后续操作，单据删除失败。", "BuyUnSettleOpValidator_0", "tmc-tm-business", new Object[0]));
                }
            }
        }
    }
    /**
     * 利率互换反结算校验：
     * 查询单据关联的外币兑换单，如果关联的外币兑换单中存在非暂存的单据，则不能进行操作。
     */
    private void checkExchangeBill(DynamicObject bill, ExtendedDataEntity data) {
        // Applies the same rule to cas_exchangebill targets; the result is held in a variable
        // named paybills but contains exchange bills.
        DynamicObjectCollection paybills = TmcBotpHelper.queryTargetBills(bill.getDataEntityType().getName(),
                bill.getLong("id"), "cas_exchangebill", "billstatus");
        if (paybills != null && paybills.size() > 0) {
            for (DynamicObject paybill : paybills) {
                if (!TcBillStatusEnum.SAVE.getValue().equals(paybill.getString("billstatus"))) {
                    addErrorMessage(data, ResManager.loadKDString("关联的外币兑换单已进行后续操作，单据删除失败。", "BuyUnSettleOpValidator_5", "tmc-tm-business", new Object[0]));
                }
            }
        }
    }
}
