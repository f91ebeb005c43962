/*
 * Undoes settlement of trade bills by deleting the cash bills created downstream from them and
 * then clearing the bill's isbuysettle flag. process picks a path by the bill's entity name:
 * structured deposits and bonds delete linked payment bills, rate swaps delete payment, receipt
 * and exchange bills and then reset cash flow paid flags and delete realised profit-and-loss
 * records, and forex options undo payment or receipt bills according to trade direction. Each
 * delete goes through TmcOperateServiceHelper with the option variable tmc_tm set to buyunsettle.
 * The flag is only cleared and saved after the relevant deletes succeed, so a failed delete leaves
 * the bill marked as settled.
 */
package kd.tmc.tm.business.opservice.trade;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.helper.CashFlowDAOHelper;

/**
 * 撤销清算
 *
 */
public class BuyUnSettleService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // The extra fields are loaded with each bill: isbuysettle is cleared when settlement is
        // undone, and tradedirect is read by unSettleForexOptions to choose between payment and
        // receipt bills.
        List<String> selector = super.getSelector();
        selector.add("isbuysettle");// 买方向清算标识
        selector.add("tradedirect");// 交易方向
        return selector;
    }

    /**
     * Bills are handled one at a time, and each branch saves its own bill. Entity types not listed
     * reach the default branch and are left unchanged.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            String entity = bill.getDataEntityType().getName();
            switch (entity) {
                case "tm_structdeposit":
                case "tm_bond_fix":
                case "tm_bond_float":
                    // Looks up the ids of cas_paybill records linked to this bill through the bill
                    // relation tables.
                    Long[] ids = TmcBotpHelper.getTargetBillIds(bill.getDataEntityType().getName(), bill.getLong("id"), "cas_paybill");
                    if (EmptyUtil.isNoEmpty(ids)) {
                        // 删除
                        OperateOption op = OperateOption.create();
                        // The variable tmc_tm=buyunsettle is passed with the delete request to the
                        // cas_paybill operation.
                        op.setVariableValue("tmc_tm", "buyunsettle");
                        OperationResult result = TmcOperateServiceHelper.execOperate("delete", "cas_paybill", ids, op, true);
                        // On a failed delete the flag stays set and nothing is saved, so the undo
                        // can be run again later.
                        if (result.isSuccess()) {
                            bill.set("isbuysettle", Boolean.FALSE);
                            SaveServiceHelper.save(new DynamicObject[]{bill});
                            this.updateCashflow(bill);
                        }

                    } else {
                        // With no linked payment bill there is nothing to delete, so the flag is
                        // cleared directly.
                        bill.set("isbuysettle", Boolean.FALSE);
                        SaveServiceHelper.save(new DynamicObject[]{bill});
                        this.updateCashflow(bill);
                    }
                    // The cash flow is restored only when the flag was cleared; only structured
                    // deposits are changed by it.
                    break;
                case "tm_rateswap":
                    this.unSettleRateSwap(bill);
                    break;
                case "tm_forex_options":
                    this.unSettleForexOptions(bill);
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Linked bills are handled one by one. Saved bills are deleted, submitted bills are
     * unsubmitted and then deleted, and bills in any other status are left alone. One successful
     * delete is enough to clear the flag. For example, with one saved and one audited payment
     * bill, the saved one is deleted and the flag is cleared.
     */
    private void unSettleForexOptions(DynamicObject bill) {
        String tradeDir = bill.getString("tradedirect");
        // 付款单
        if (TradeDirectionEnum.buy.getValue().equals(tradeDir)) {
            // Only id and billstatus are fetched, because they are all the loop needs to choose
            // and run the operation.
            DynamicObjectCollection paybills = TmcBotpHelper.queryTargetBills(bill.getDataEntityType().getName(), bill.getLong("id"), "cas_paybill", "id,billstatus");
            if (EmptyUtil.isNoEmpty(paybills)) {
                for (DynamicObject paybill : paybills) {
                    if (TcBillStatusEnum.SAVE.getValue().equals(paybill.getString("billstatus"))) {
                        // 删除
                        OperateOption op = OperateOption.create();
                        op.setVariableValue("tmc_tm", "buyunsettle");
                        OperationResult result_pay = TmcOperateServiceHelper.execOperate("delete", "cas_paybill", new Long[]{paybill.getLong("id")}, op, true);
                        if (result_pay.isSuccess()) {
                            bill.set("isbuysettle", Boolean.FALSE);
                            SaveServiceHelper.save(new DynamicObject[]{bill});
                        }
                    }
                    if (TcBillStatusEnum.SUBMIT.getValue().equals(paybill.getString("billstatus"))) {
                        // 撤销提交
                        OperationResult result_pay = TmcOperateServiceHelper.execOperate("unsubmit", "cas_paybill", new Long[]{paybill.getLong("id")}, OperateOption.create(), true);
                        if (result_pay.isSuccess()) {
                            // 删除
                            OperateOption op = OperateOption.create();
                            op.setVariableValue("tmc_tm", "buyunsettle");
                            result_pay = TmcOperateServiceHelper.execOperate("delete", "cas_paybill", new Long[]{paybill.getLong("id")}, op, true);
                            if (result_pay.isSuccess()) {
                                bill.set("isbuysettle", Boolean.FALSE);
                                SaveServiceHelper.save(new DynamicObject[]{bill});
                            }
                        }
                    }
                }
            }
        }
        // The sell direction mirrors the buy branch but works on cas_recbill. A trade direction
        // that is neither buy nor sell changes nothing.
        if (TradeDirectionEnum.sell.getValue().equals(tradeDir)) {
            // 收款单
            DynamicObjectCollection recbills = TmcBotpHelper.queryTargetBills(bill.getDataEntityType().getName(), bill.getLong("id"), "cas_recbill", "id,billstatus");
            if (EmptyUtil.isNoEmpty(recbills)) {
                for (DynamicObject recbill : recbills) {
                    if (TcBillStatusEnum.SAVE.getValue().equals(recbill.getString("billstatus"))) {
                        // 删除
                        OperateOption op = OperateOption.create();
                        op.setVariableValue("tmc_tm", "buyunsettle");
                        OperationResult result_rec = TmcOperateServiceHelper.execOperate("delete", "cas_recbill", new Long[]{recbill.getLong("id")}, op, true);
                        if (result_rec.isSuccess()) {
                            bill.set("isbuysettle", Boolean.FALSE);
                            SaveServiceHelper.save(new DynamicObject[]{bill});
                        }
                    }
                    if (TcBillStatusEnum.SUBMIT.getValue().equals(recbill.getString("billstatus"))) {
                        // 撤销提交
                        OperationResult result_rec = TmcOperateServiceHelper.execOperate("unsubmit", "cas_recbill", new Long[]{recbill.getLong("id")}, OperateOption.create(), true);
                        if (result_rec.isSuccess()) {
                            // 删除
                            OperateOption op = OperateOption.create();
                            op.setVariableValue("tmc_tm", "buyunsettle");
                            result_rec = TmcOperateServiceHelper.execOperate("delete", "cas_recbill", new Long[]{recbill.getLong("id")}, op, true);
                            if (result_rec.isSuccess()) {
                                bill.set("isbuysettle", Boolean.FALSE);
                                SaveServiceHelper.save(new DynamicObject[]{bill});
                            }
                        }
                    }
                }
            }
        }
    }

    // 撤销利率互换清算
    private void unSettleRateSwap(DynamicObject bill) {
        // All three kinds of linked cash bill are collected before any delete runs.
        Long[] ids_pay = TmcBotpHelper.getTargetBillIds(bill.getDataEntityType().getName(), bill.getLong("id"), "cas_paybill");
        Long[] ids_rec = TmcBotpHelper.getTargetBillIds(bill.getDataEntityType().getName(), bill.getLong("id"), "cas_recbill");
        Long[] ids_exc = TmcBotpHelper.getTargetBillIds(bill.getDataEntityType().getName(), bill.getLong("id"), "cas_exchangebill");
        // The flags start as true, so a kind with no linked bills counts as deleted. For example,
        // if only payment bills exist and their delete succeeds, all three flags are true and the
        // reset below runs.
        boolean delPay = true, delRec = true, delExc = true;
        if (EmptyUtil.isNoEmpty(ids_pay)) {
            // 删除付款单
            OperateOption op = OperateOption.create();
            op.setVariableValue("tmc_tm", "buyunsettle");
            OperationResult result_pay = TmcOperateServiceHelper.execOperate("delete", "cas_paybill", ids_pay, op, true);
            delPay = result_pay.isSuccess();
        }
        if (EmptyUtil.isNoEmpty(ids_rec)) {
            // 删除收款单
            OperateOption op = OperateOption.create();
            op.setVariableValue("tmc_tm", "buyunsettle");
            OperationResult result_rec = TmcOperateServiceHelper.execOperate("delete", "cas_recbill", ids_rec, op, true);
            delRec = result_rec.isSuccess();
        }

        if (EmptyUtil.isNoEmpty(ids_exc)) {
            // 删除汇兑单
            OperateOption op = OperateOption.create();
            op.setVariableValue("tmc_tm", "buyunsettle");
            OperationResult result_exc = TmcOperateServiceHelper.execOperate("delete", "cas_exchangebill", ids_exc, op, true);
            delExc = result_exc.isSuccess();
        }
        // The bill and its cash flows are reset only when every attempted delete succeeded.
        if (delPay && delRec && delExc) {
            bill.set("isbuysettle", Boolean.FALSE);
            SaveServiceHelper.save(new DynamicObject[]{bill});
            // 找到买入方现金流，修改cfispay是否支付
            QFilter filter = new QFilter("billid", "=", bill.getPkValue());
            QFilter filter_buy = new QFilter("cfdirection", "=", "buy");
            // Only the first buy-direction cash flow returned by loadAsc is set back to unpaid;
            // the whole array is then saved.
            DynamicObject[] cashFlow = CashFlowDAOHelper.loadAsc("cfpaydate,cfispay", new QFilter[]{filter, filter_buy});
            if (EmptyUtil.isNoEmpty(cashFlow)) {
                cashFlow[0].set("cfispay", false);
                SaveServiceHelper.save(cashFlow);
            }
            // The billid filter is reused here, so this step loads the same bill's sell-direction
            // cash flows.
            QFilter filter_sell = new QFilter("cfdirection", "=", "sell");
            cashFlow = CashFlowDAOHelper.loadAsc("cfpaydate,cfispay", new QFilter[]{filter, filter_sell});
            if (EmptyUtil.isNoEmpty(cashFlow)) {
                cashFlow[0].set("cfispay", false);
                SaveServiceHelper.save(cashFlow);
            }
            // 删除 已实现盈亏单
            QFilter plFilter = new QFilter("tradebill", "=", bill.getLong("id"));
            // Realised profit-and-loss records whose tradebill is this bill are deleted once the
            // cash bills are gone.
            DeleteServiceHelper.delete("tbo_plinfo", new QFilter[]{plFilter});
        }
    }


    /**
     * 结构化存款：买方现金流的支付日期恢复为结息日
     */
    private void updateCashflow(DynamicObject bill) {
        String entity = bill.getDataEntityType().getName();
        switch (entity) {
            case "tm_structdeposit":
                // The bill is reloaded to read intdate, which may not be among the fields loaded
                // for the operation.
                DynamicObject tempBill = TmcDataServiceHelper.loadSingle(bill.getLong("id"), "tm_structdeposit", "id,intdate");
                // 找到买方现金流并更新
                QFilter filter = new QFilter("billid", "=", tempBill.getLong("id"));
                // 代表买方
                filter.and(new QFilter("billno", "=", "1"));
                // Only cfpaydate is loaded, because it is the only field this method changes.
                DynamicObject[] cashFlow = TmcDataServiceHelper.load("tm_cashflow", "cfpaydate", filter.toArray());
                if (EmptyUtil.isNoEmpty(cashFlow)) {
                    Date payDate = tempBill.getDate("intdate");
                    // Only the first matching cash flow gets the interest date as its pay date,
                    // and then the array is saved.
                    cashFlow[0].set("cfpaydate", payDate);
                    SaveServiceHelper.save(cashFlow);
                }
                break;
            // Entity types other than tm_structdeposit leave their cash flows unchanged.
            default:
                break;
        }
    }
}
