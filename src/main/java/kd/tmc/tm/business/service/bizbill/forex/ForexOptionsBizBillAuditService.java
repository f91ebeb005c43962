/*
 * Audits forex option business bills (exercise, give-up and close-out) against their trade bill.
 * verifyBeforeDo only lets these operations through while the trade is in survival status.
 * auditBusinessBill then dispatches on the bill's operate value to one of three handlers, or to
 * none. Each handler follows the same steps. It saves a business record and saves a snapshot of
 * the trade's current cash flows, tied to the bill id. It then splits the buy and sell cash flows
 * through inherited helpers and rewrites amounts on the split-off rows. Finally it saves and
 * deletes rows, records profit and loss, updates the trade bill and, if the trade ends up
 * finished, writes back to the option combination.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillAuditService;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.CashFlowHelper;
import kd.tmc.tm.common.helper.ForexCashFlowHelper;
import kd.tmc.tm.common.helper.ForexOptionsHelper;
import kd.tmc.tm.common.helper.OptionCombBillWriteBackHelper;

/**
 * TM外汇期权业务操作单据审核服务类
 * */
public class ForexOptionsBizBillAuditService extends AbstractBizBillAuditService {

    /**
     * Only verifyBeforeDo loads this entity; the audit handlers work on the trade bill passed to
     * them.
     */
    private String entityName = "tm_forex_options";

    /**
     * Maps an operation value to its business bill type id: flat, exercise and giveup each map to
     * the matching BizBillTypeEnum id, and any other value, including null, returns null.
     */
    @Override
    public String getBizBillTypeId(String op) {
        if (BizOperateEnum.flat.getValue().equals(op)) {
            return BizBillTypeEnum.flat.getId();
        } else if (BizOperateEnum.exercise.getValue().equals(op)) {
            return BizBillTypeEnum.exercise.getId();
        } else if (BizOperateEnum.giveup.getValue().equals(op)) {
            return BizBillTypeEnum.giveup.getId();
        }
        return null;
    }

    /**
     * ******************************************************************************
     * 业务操作前检测
     * *********************************************************************************
     **/
    @Override
    public Map<String, Object> verifyBeforeDo(Long id, String op) {
        // On success the method never puts a flag entry into the map itself; anything
        // checkUnAuditDownBizBill adds is what the caller sees.
        Map<String, Object> result = new HashMap<>(16);
        // Only billstatus is loaded, since it is the single field the check reads.
        DynamicObject bill = TmcDataServiceHelper.loadSingle(id, entityName, "billstatus");
        String billstatus = bill.getString("billstatus");

        // All three operations require survival status; for example, exercising a finished trade
        // returns flag false with the localized tip and skips the downstream check. An op outside
        // the three bypasses this status check entirely.
        if ((BizOperateEnum.flat.getValue().equals(op)
                || BizOperateEnum.exercise.getValue().equals(op)
                || BizOperateEnum.giveup.getValue().equals(op)) && !TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
            result.put("flag", Boolean.FALSE);
            result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival",
                    "tmc-tm-business", new Object[0]));
            return result;
        }
        // Reached only when the status check passed; it reports through the same result map.
        checkUnAuditDownBizBill(entityName, id, result);
        return result;
    }

    /**
     * *******************************************************************************
     * 执行业务审核
     * ********************************************************************************
     */
    @Override
    public void auditBusinessBill(DynamicObject tradebill, DynamicObject bill) {
        // Enum.valueOf throws IllegalArgumentException when operate is not a constant name and
        // NullPointerException when it is null; operations without a handler fall to default and
        // change nothing.
        String operate = bill.getString("operate");
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case exercise:
                ex_forexOptions(tradebill, bill);
                break;
            case giveup:
                giveup_forexOptions(tradebill, bill);
                break;
            case flat:
                flat_forexOptions(tradebill, bill);
                break;
            default:
                break;
        }
    }

    /**
     * Exercise splits both legs, rewrites their split-off rows and, for each leg that qualifies,
     * adds one new historical cash flow. That flow is dated the bill's deliverydate and uses
     * execexrate as its use rate.
     */
    protected void ex_forexOptions(DynamicObject tradebill, DynamicObject bill) {
        // 业务事件生成业务记录数据(只写入一条记录)
        DynamicObject bizRecord = genBizRecord(bill, BizOperateEnum.exercise.getValue());
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        // 生成操作前现金流数据快照
        QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
        // Saved before any cash flow below is changed or deleted, so the copies hold the state the
        // operation starts from.
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow}, bill.getLong("id"));
        SaveServiceHelper.save(bak);

        // delCol is filled by splitCashFlow with ids deleted at the end; being a set, a repeated
        // id is deleted once. The writeBack lists receive rows whose principal or pay amount is
        // overwritten below.
        Set<Long> delCol = new HashSet<>(2);
        List<DynamicObject> updateCol = new ArrayList<>(10);
        List<DynamicObject> insertCol = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);
        DynamicObject setttleCurrency = tradebill.getDynamicObject("settlecurrency");
        String dir = tradebill.getString("tradedirect");
        String tradeType = tradebill.getString("tradetype");
        // 买正，卖负
        BigDecimal buyAmtDir = BigDecimal.ONE;
        // Flips the sign when callAndSellORPutAndBuy returns true. Buy-side amounts are multiplied
        // by buyAmtDir and sell-side amounts by its negation, so the default is buy +1 and sell
        // -1, and a flipped trade gives buy -1 and sell +1.
        if (ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType)) {
            buyAmtDir = buyAmtDir.negate();
        }
        List<DynamicObject> buyCol = new ArrayList<>(10);
        // The buy leg is split unconditionally, so its ids in delCol are deleted even when the
        // block below is skipped. buyCol is queued for update only inside that block.
        splitCashFlow(tradebill, bill, "buy", buyCol, delCol, writeBackCol_buy, true);
        tradebill.getDate("adjexpiredate");
        String deliveryWay = tradebill.getString("deliveryway");
        // New cash flows take their fixed rate from the saved business record, while the use rate
        // comes from the bill's execexrate.
        BigDecimal fixRate = bizRecord.getBigDecimal("exrate");
        // Deliverable trades always book a buy delivery flow. Non-deliverable trades book one only
        // when the first currency of pair, split on '/', equals the settlement currency number,
        // e.g. pair A/B settled in A.
        if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)
                || (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)
                && tradebill.getString("pair").split("/")[0].equals(setttleCurrency.getString("number")))) {
            // 需要计算现汇金额、按差额交割与非差额交割计算是不同的
            Date paydate = bill.getDate("deliverydate");
            BigDecimal useRate = bill.getBigDecimal("execexrate");
            BigDecimal payAmt;
            BigDecimal principal;
            // Non-deliverable case: split-off rows get restamt1 as principal and a pay amount
            // computed from it by ForexCashFlowHelper, while the new flow pays settleamount in
            // plcurrency.
            if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                payAmt = bill.getBigDecimal("settleamount");
                principal = bill.getBigDecimal("restamt1");
                // 计算现金流损益
                BigDecimal payAmount = ForexCashFlowHelper.calPayAmt_ForexOption(tradebill, principal);
                for (DynamicObject cashflow : writeBackCol_buy) {
                    cashflow.set("cfprincipal", principal);
                    cashflow.set("cfpayamount", payAmount);
                }
                // principal is reused: restamt1 went to the split-off rows above, and bizamt1
                // becomes the principal of the new flow.
                principal = bill.getBigDecimal("bizamt1");
            } else {
                // Deliverable case: the new flow pays bizamt1 in the trade currency with zero
                // principal, and split-off rows pay restamt1, both signed by buyAmtDir; e.g.
                // bizamt1 100 with buyAmtDir -1 gives -100.
                payAmt = bill.getBigDecimal("bizamt1").multiply(buyAmtDir);
                principal = BigDecimal.ZERO;
                for (DynamicObject cashflow : writeBackCol_buy) {
                    BigDecimal amt_new = bill.getBigDecimal("restamt1").multiply(buyAmtDir);
                    cashflow.set("cfpayamount", amt_new);
                }
            }
            // The rate fix date is the bill's bizdate, the flow is marked historical, and no
            // business record id is attached because null is passed.
            DynamicObject newCashflowBuy = createCashFlow_ForexOption(tradebill, "buy",
                    DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) ?
                            bill.getDynamicObject("plcurrency") : tradebill.getDynamicObject("currency"),
                    payAmt, paydate, fixRate, useRate, bill.getDate("bizdate"), Boolean.TRUE, null);
            newCashflowBuy.set("cfprincipal",principal);
            insertCol.add(newCashflowBuy);
            buyCol.add(newCashflowBuy);
            // The new flow joins buyCol only so reSetCashFlowNo numbers it together with the leg's
            // rows. It is then removed, so it is saved once through insertCol while the others go
            // through updateCol.
            reSetCashFlowNo(buyCol);
            buyCol.remove(newCashflowBuy);
            updateCol.addAll(buyCol);
        }
        List<DynamicObject> sellCol = new ArrayList<>(10);
        // The sell leg mirrors the buy leg. It is also split unconditionally, and its block keys
        // on the pair's second currency, using sellcurrency, bizamt2 and restamt2 with the negated
        // sign; e.g. buyAmtDir 1 and bizamt2 700 give a sell flow of -700.
        splitCashFlow(tradebill, bill, "sell", sellCol, delCol, writeBackCol_sell, true);
        if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)
                || (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)
                && tradebill.getString("pair").split("/")[1].equals(setttleCurrency.getString("number")))) {
            Date paydate = bill.getDate("deliverydate");
            BigDecimal useRate = bill.getBigDecimal("execexrate");
            BigDecimal payAmt;
            BigDecimal principal;
            // The non-deliverable sell branch uses settleamount, restamt1 and bizamt1 exactly as
            // the buy branch does.
            if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                payAmt = bill.getBigDecimal("settleamount");
                principal = bill.getBigDecimal("restamt1");
                // 计算现金流损益
                BigDecimal payAmount = ForexCashFlowHelper.calPayAmt_ForexOption(tradebill, principal);
                for (DynamicObject cashflow : writeBackCol_sell) {
                    cashflow.set("cfprincipal", principal);
                    cashflow.set("cfpayamount", payAmount);
                }
                principal = bill.getBigDecimal("bizamt1");
            } else {
                payAmt = bill.getBigDecimal("bizamt2").multiply(buyAmtDir.negate());
                principal = BigDecimal.ZERO;
                for (DynamicObject cashflow : writeBackCol_sell) {
                    BigDecimal amt_new = bill.getBigDecimal("restamt2").multiply(buyAmtDir.negate());
                    cashflow.set("cfpayamount", amt_new);
                }
            }
            DynamicObject newCashflowSell = createCashFlow_ForexOption(tradebill, "sell",
                    DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) ?
                            bill.getDynamicObject("plcurrency") : tradebill.getDynamicObject("sellcurrency"),
                    payAmt, paydate, fixRate, useRate, bill.getDate("bizdate"), Boolean.TRUE, null);
            newCashflowSell.set("cfprincipal",principal);
            insertCol.add(newCashflowSell);
            sellCol.add(newCashflowSell);
            reSetCashFlowNo(sellCol);
            sellCol.remove(newCashflowSell);
            updateCol.addAll(sellCol);
        }

        // Saves in the order insert, update, then delete. Empty collections are skipped, so no
        // empty save or delete is issued.
        if (insertCol.size() > 0) {
            SaveServiceHelper.save(insertCol.toArray(new DynamicObject[0]));
        }
        if (updateCol.size() > 0) {
            SaveServiceHelper.save(updateCol.toArray(new DynamicObject[0]));
        }
        if (delCol.size() > 0) {
            DeleteServiceHelper.delete("tm_cashflow", new QFilter[]{new QFilter("id", "in", delCol)});
        }

        // Runs only after all cash flow changes are persisted, and passes on the business record
        // saved at the start.
        genPlBizRecord(tradebill, bill, bizRecord);
        dealTradeBill_Forex(tradebill, bill, BizOperateEnum.exercise.getValue(), bizRecord);
        // 写回期权组合
        if (tradebill.getString("billstatus").equals(TcBillStatusEnum.FINISH.getValue())) {
            // Reached only when billstatus, read after dealTradeBill_Forex has run, is FINISH, so
            // the write-back follows the status that call left.
            OptionCombBillWriteBackHelper.finishWriteBack(new DynamicObject[]{tradebill});
        }
    }

    /**
     * 创建现金流对象(汇率类)
     **/
    private DynamicObject createCashFlow_ForexOption(DynamicObject tradeBill, String dir, DynamicObject currency,
                                              BigDecimal payAmount, Date paydate, BigDecimal fixRate, BigDecimal useRate,
                                              Date expireDate, Boolean isHis, Long bizRecordId) {
        // Builds a tm_cashflow row for the trade with a new global id; the caller saves it. cftype
        // is pl for non-deliverable trades and capital otherwise, and one entrys row holds
        // fixRate, useRate and expireDate as the rate fix date.
        DynamicObject cashflow = TmcDataServiceHelper.newDynamicObject("tm_cashflow");
        cashflow.set("id", DBServiceHelper.genGlobalLongId());
        cashflow.set("billnumber", tradeBill.getString("billno"));
        cashflow.set("org", tradeBill.getDynamicObject("org"));
        cashflow.set("billid", tradeBill.getLong("id"));
        String deliveryWay = tradeBill.getString("deliveryway");
        if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
            cashflow.set("cftype", CashFlowTypeEnum.pl.getValue());
        } else {
            cashflow.set("cftype", CashFlowTypeEnum.capital.getValue());
        }
        cashflow.set("cfdirection", dir);
        cashflow.set("cfcurrency", currency);
        cashflow.set("cfpayamount", payAmount);
        cashflow.set("cfpaydate", paydate);
        cashflow.set("cfishis", isHis);
        cashflow.set("cfbizrecordid", bizRecordId);
        DynamicObject resetRow = cashflow.getDynamicObjectCollection("entrys").addNew();
        resetRow.set("cffixrate", fixRate);
        resetRow.set("cfuserate", useRate);
        resetRow.set("cfratefixdate", expireDate);
        return cashflow;
    }

    /**
     * Give-up creates no new cash flow; it only splits and rewrites existing rows. Unlike
     * exercise, each leg is split only when its delivery condition holds, and splitCashFlow fills
     * saveCol, which is saved as one batch.
     */
    protected void giveup_forexOptions(DynamicObject tradebill, DynamicObject bill) {
        // 业务事件生成业务记录数据(只写入一条记录)
        DynamicObject bizRecord = genBizRecord(bill, BizOperateEnum.giveup.getValue());
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        // 生成操作前现金流数据快照
        QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow}, bill.getLong("id"));
        SaveServiceHelper.save(bak);

        Set<Long> delCol = new HashSet<>(2);
        List<DynamicObject> saveCol = new ArrayList<>(10);
        List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);
        String dir = tradebill.getString("tradedirect");
        String tradeType = tradebill.getString("tradetype");
        // 买正，卖负
        BigDecimal buyAmtDir = BigDecimal.ONE;
        if (ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType)) {
            buyAmtDir = buyAmtDir.negate();
        }
        DynamicObject setttleCurrency = tradebill.getDynamicObject("settlecurrency");
        String deliveryWay = tradebill.getString("deliveryway");
        // Buy leg applies to deliverable trades, or to non-deliverable trades whose pair's first
        // currency is the settlement currency.
        if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)
                || (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)
                && tradebill.getString("pair").split("/")[0].equals(setttleCurrency.getString("number")))) {
            splitCashFlow(tradebill, bill, "buy", saveCol, delCol, writeBackCol_buy, true);
            for (DynamicObject cashflow : writeBackCol_buy) {
                BigDecimal amt_new = bill.getBigDecimal("restamt1");
                // Deliverable rows pay restamt1 signed by buyAmtDir, e.g. restamt1 300 with
                // buyAmtDir -1 gives -300. Non-deliverable rows take restamt1 as principal and a
                // pay amount computed from it.
                if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                    cashflow.set("cfpayamount", amt_new.multiply(buyAmtDir));
                } else {
                    cashflow.set("cfprincipal",amt_new);
                    BigDecimal payAmount = ForexCashFlowHelper.calPayAmt_ForexOption(tradebill, amt_new);
                    cashflow.set("cfpayamount", payAmount);
                }
            }
        }

        if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)
                || (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)
                && tradebill.getString("pair").split("/")[1].equals(setttleCurrency.getString("number")))) {
            splitCashFlow(tradebill, bill, "sell", saveCol, delCol, writeBackCol_sell, true);
            for (DynamicObject cashflow : writeBackCol_sell) {
                // Deliverable sell rows pay restamt2 with the negated sign; non-deliverable sell
                // rows take principal and pay amount from restamt1, as the buy side does.
                BigDecimal amt_new = bill.getBigDecimal("restamt2").multiply(buyAmtDir.negate());
                if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                    cashflow.set("cfpayamount", amt_new);
                } else {
                    BigDecimal restamt1 = bill.getBigDecimal("restamt1");
                    cashflow.set("cfprincipal",restamt1);
                    BigDecimal payAmount = ForexCashFlowHelper.calPayAmt_ForexOption(tradebill, restamt1);
                    cashflow.set("cfpayamount", payAmount);
                }
            }
        }

        // Saves before deleting; each step is skipped when its collection is empty.
        if (saveCol.size() > 0) {
            SaveServiceHelper.save(saveCol.toArray(new DynamicObject[0]));
        }
        if (delCol.size() > 0) {
            DeleteServiceHelper.delete("tm_cashflow", new QFilter[]{new QFilter("id", "in", delCol)});
        }

        genPlBizRecord(tradebill, bill, bizRecord);
        dealTradeBill_Forex(tradebill, bill, BizOperateEnum.giveup.getValue(), bizRecord);
        // 写回期权组合
        if (tradebill.getString("billstatus").equals(TcBillStatusEnum.FINISH.getValue())) {
            // Fires only if dealTradeBill_Forex left the trade in FINISH status.
            OptionCombBillWriteBackHelper.finishWriteBack(new DynamicObject[]{tradebill});
        }
    }

    /**
     * Close-out runs the same steps and amount rules as give-up. Only the operation value passed
     * to genBizRecord and dealTradeBill_Forex differs.
     */
    protected void flat_forexOptions(DynamicObject tradebill, DynamicObject bill) {
        // 业务事件生成业务记录数据(只写入一条记录)
        DynamicObject bizRecord = genBizRecord(bill, BizOperateEnum.flat.getValue());
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        // 生成操作前现金流数据快照
        QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow}, bill.getLong("id"));
        SaveServiceHelper.save(bak);

        Set<Long> delCol = new HashSet<>(2);
        List<DynamicObject> saveCol = new ArrayList<>(10);
        List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);
        String dir = tradebill.getString("tradedirect");
        String tradeType = tradebill.getString("tradetype");
        // 买正，卖负
        BigDecimal buyAmtDir = BigDecimal.ONE;
        if (ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType)) {
            buyAmtDir = buyAmtDir.negate();
        }
        DynamicObject setttleCurrency = tradebill.getDynamicObject("settlecurrency");
        String deliveryWay = tradebill.getString("deliveryway");
        // Same buy-leg condition as give-up: deliverable, or non-deliverable settled in the pair's
        // first currency.
        if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)
                || (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)
                && tradebill.getString("pair").split("/")[0].equals(setttleCurrency.getString("number")))) {
            splitCashFlow(tradebill, bill, "buy", saveCol, delCol, writeBackCol_buy, true);
            for (DynamicObject cashflow : writeBackCol_buy) {
                BigDecimal amt_new = bill.getBigDecimal("restamt1");
                if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                    cashflow.set("cfpayamount", amt_new.multiply(buyAmtDir));
                } else {
                    cashflow.set("cfprincipal",amt_new);
                    BigDecimal payAmount = ForexCashFlowHelper.calPayAmt_ForexOption(tradebill, amt_new);
                    cashflow.set("cfpayamount", payAmount);
                }
            }
        }

        if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)
                || (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)
                && tradebill.getString("pair").split("/")[1].equals(setttleCurrency.getString("number")))) {
            splitCashFlow(tradebill, bill, "sell", saveCol, delCol, writeBackCol_sell, true);
            for (DynamicObject cashflow : writeBackCol_sell) {
                // Deliverable sell rows pay restamt2 times the negated buyAmtDir; non-deliverable
                // rows use restamt1 for principal and pay amount.
                BigDecimal amt_new = bill.getBigDecimal("restamt2").multiply(buyAmtDir.negate());
                if (DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)) {
                    cashflow.set("cfpayamount", amt_new);
                } else {
                    BigDecimal restamt1 = bill.getBigDecimal("restamt1");
                    cashflow.set("cfprincipal",restamt1);
                    BigDecimal payAmount = ForexCashFlowHelper.calPayAmt_ForexOption(tradebill, restamt1);
                    cashflow.set("cfpayamount", payAmount);
                }
            }
        }

        // Splits are saved first, then split-off ids are deleted, and empty collections are
        // skipped.
        if (saveCol.size() > 0) {
            SaveServiceHelper.save(saveCol.toArray(new DynamicObject[0]));
        }
        if (delCol.size() > 0) {
            DeleteServiceHelper.delete("tm_cashflow", new QFilter[]{new QFilter("id", "in", delCol)});
        }

        genPlBizRecord(tradebill, bill, bizRecord);
        dealTradeBill_Forex(tradebill, bill, BizOperateEnum.flat.getValue(), bizRecord);
        // 写回期权组合
        if (tradebill.getString("billstatus").equals(TcBillStatusEnum.FINISH.getValue())) {
            // Runs only when the trade bill's status after dealTradeBill_Forex is FINISH.
            OptionCombBillWriteBackHelper.finishWriteBack(new DynamicObject[]{tradebill});
        }
    }
}
