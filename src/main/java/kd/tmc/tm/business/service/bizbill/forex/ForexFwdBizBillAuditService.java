/*
 * Audits the business bills raised against forex forward trades (the tm_forex_forward entity) and
 * rewrites the trade's cash flows. verifyBeforeDo checks the trade state and unaudited downstream
 * bills before an operation runs. auditBusinessBill then hands each operation to one of four
 * handlers. Each handler backs up the trade's cash flows under the business bill id, then uses the
 * inherited splitCashFlow to sort the existing buy and sell flows into lists to keep, delete or
 * rewrite. It then adjusts amounts, adds new delivery flows, renumbers and saves, and finally
 * writes business-record and P&L data and updates the trade bill. The only instance state is the
 * entity name, and every handler works on the tradebill and bill objects it is given.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillAuditService;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.helper.CashFlowHelper;
import kd.tmc.tm.common.helper.ForexCashFlowHelper;

/**
  * 远期交易的业务单据审核业务。
  */
public class ForexFwdBizBillAuditService extends AbstractBizBillAuditService{

    /**
     * Forward trade entity. verifyBeforeDo loads the trade from it, and the downstream
     * unaudited-bill check is also run against it.
     */
    private String entityName = "tm_forex_forward";

    /**
     * Maps an operation name to the business bill type for forward trades. Flat maps to the f_flat
     * type rather than a constant of the same name.
     */
    @Override
    public String getBizBillTypeId(String op) {
        // Enum valueOf throws IllegalArgumentException for a name that is not a BizOperateEnum
        // constant, and NullPointerException for a null op.
        BizOperateEnum bizOp = BizOperateEnum.valueOf(op);
        String billTypeId;
        switch(bizOp) {
            case expiredey://到期交割
                billTypeId = BizBillTypeEnum.expiredey.getId();
                break;
            case bdelivery://本金交割
                billTypeId = BizBillTypeEnum.bdelivery.getId();
                break;
            case flat://平仓
                billTypeId = BizBillTypeEnum.f_flat.getId();
                break;
            case defer://延期
                billTypeId = BizBillTypeEnum.defer.getId();
                break;
            case maudate://修改交割日
                billTypeId = BizBillTypeEnum.maudate.getId();
                break;
            // Any other valid operation has no forward bill type here, so callers receive null and
            // must handle it.
            default:
                billTypeId = null;
        }
        return billTypeId;
    }

    /**
     * Returns a map that, on a failed state check, holds flag=false and a localized tip. On
     * success this method puts nothing itself, and only the downstream check may add entries.
     */
    @Override
    public Map<String, Object> verifyBeforeDo(Long id, String op){
        Map<String, Object> result = new HashMap<>(16);

        // Loads only the listed fields, so any later read from this object must stay within
        // billstatus, deliveryway, source and iscfgrate.
        DynamicObject bill = TmcDataServiceHelper.loadSingle(id, entityName, "billstatus,deliveryway,source,iscfgrate");
        String billstatus = bill.getString("billstatus");
        String deliveryway = bill.getString("deliveryway");

        BizOperateEnum bizOp = BizOperateEnum.valueOf(op);
        // The four fall-through cases share one rule: the trade must be in the survival state.
        switch(bizOp){
            case expiredey://到期交割:只有存续的远期交易可以做到期交割操作
            case flat://平仓:只有存续的远期交易可以做平仓操作
            case defer://延期:只有存续的远期交易可以做延期操作
            case maudate://修改交割日:只有存续的远期交易可以做修改交割日操作
                //校验状态为存续
                if(!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)){
                    result.put("flag", false);
                    result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival", "tmc-tm-business"));
                    return result;
                }
                break;
            // Principal delivery also requires the deliverable delivery way, so a surviving
            // non-deliverable forward is rejected here.
            case bdelivery://本金交割,只有存续的本金交割交易可以做本金交割操作
                //校验状态为存续 且交割方式为本金交割
                if(!(TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus) && DeliveryWayEnum.deliverable.getValue().equals(deliveryway))){
                    result.put("flag", false);
                    result.put("tip", ResManager.loadKDString("只能对存续状态的本金交割交易进行操作，请重新选择数据。", "Check_Survival_Deliverable", "tmc-tm-business"));
                    return result;
                }
                break;
            // Operations not listed skip the state checks and go straight to the downstream bill
            // check.
            default:
        }
        // 校验下游其他业务单。
        checkUnAuditDownBizBill(entityName,id,result);
        return result;
    }

    /**
     * Dispatches on the business bill's operate field. Defer and modify-delivery-date share one
     * handler, which receives the enum so it can record which of the two ran. An operate value
     * that is not an enum name throws from valueOf.
     */
    @Override
    public void auditBusinessBill(DynamicObject tradebill, DynamicObject bill){

        String operate = bill.getString("operate");
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case expiredey://到期交割
                expiredDey_ForexFwd(tradebill, bill);
                break;
            case bdelivery://本金交割
                beDey_forexFwd(tradebill, bill);
                break;
            case flat://平仓
                flat_ForexFwd(tradebill, bill);
                break;
            case defer://延期
            case maudate://修改交割日
                deferOrMaudate_ForexFwd(tradebill, bill, bizOp);
                break;
            default:
        }
    }

    /**
     * 远期外汇的到期交割
     * @param tradebill 交易单，bill 业务单
     */
    protected void expiredDey_ForexFwd(DynamicObject tradebill, DynamicObject bill){

        // 业务记录
        DynamicObject bizRecord = genBizRecord(bill, BizOperateEnum.expiredey.getValue());
        // The record is saved before any cash flow changes, and its exrate is read below as the
        // fixed rate for both new delivery flows.
        SaveServiceHelper.save(new DynamicObject[] { bizRecord });

        //备份交易单的现金流
        QFilter filter_cashflow = new QFilter("billid","=",tradebill.getPkValue());
        // Copies every cash flow of the trade, selected by billid, under the business bill id. It
        // is saved before any flow is modified or deleted, so the copy reflects the pre-audit
        // state.
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow},bill.getLong("id"));
        SaveServiceHelper.save(bak);

        // delCol gathers ids to delete, updateCol gathers existing flows to re-save, and insertCol
        // gathers new flows. The writeBack lists receive existing delivery flows whose amounts are
        // overwritten below.
        Set<Long> delCol = new HashSet<>(2);
        List<DynamicObject> updateCol = new ArrayList<>(10);
        List<DynamicObject> insertCol = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);

        // 买入方向 金额调整方向
        BigDecimal buyAmtDir = BigDecimal.ONE;
        // 卖出交易，买入金额使用负数。
        if (TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))) {
            // Sign rule: buy-side amounts are multiplied by this value and sell-side amounts by
            // its negation. For a sell trade with bizamt1=1000 and bizamt2=7000, the buy flow gets
            // -1000 and the sell flow gets +7000.
            buyAmtDir = buyAmtDir.negate();
        }

        // 买方向的现金流处理。
        List<DynamicObject> buyCol = new ArrayList<>(10);
        // Fills buyCol, delCol and writeBackCol_buy for the buy direction. The lists are shared
        // with the sell pass, which adds to the same delCol.
        splitCashFlow(tradebill, bill, "buy",
                buyCol, delCol, writeBackCol_buy, true);
        DynamicObject setttleCurrency = tradebill.getDynamicObject("settlecurrency");
        String deliveryWay = tradebill.getString("deliveryway");

        //固定汇价
        BigDecimal fixRate = bizRecord.getBigDecimal("exrate");

        //本金不交割 且 交割币种为卖方向币种 不生成买方向现金流
        if (!(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) && tradebill.getDynamicObject("sellcurrency").getLong("id") == setttleCurrency.getLong("id"))) {

            Date paydate = bill.getDate("deliverydate");

            BigDecimal payAmt;
            BigDecimal principal;

            // Non-deliverable case: the new flow pays the unsigned plamt with principal bizamt1.
            // Each existing flow gets the remaining restamt1 as principal, a use rate re-queried
            // at its own pay date, and a pay amount recalculated from those values.
            if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {//本金不交割
                // 买本金交割币种
                payAmt = bill.getBigDecimal("plamt");
                principal = bill.getBigDecimal("bizamt1");

                //原买入交割方向现金流
                for(DynamicObject cashflow : writeBackCol_buy){
                    BigDecimal amt_new = bill.getBigDecimal("restamt1");

                    // Entry index 0 is read, so each rewritten cash flow must have at least one
                    // entry, or this throws IndexOutOfBoundsException.
                    cashflow.getDynamicObjectCollection("entrys").get(0).set("cfuserate", ForexCashFlowHelper.queryExRate(tradebill, cashflow.getDate("cfpaydate")));

                    cashflow.set("cfprincipal", amt_new);
                    cashflow.set("cfpayamount", ForexCashFlowHelper.calcPayAmount_fwd(tradebill, amt_new
                            , cashflow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cffixrate")
                            , cashflow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cfuserate")));
                }
            } else {
                // 买币种
                payAmt = bill.getBigDecimal("bizamt1").multiply(buyAmtDir);
                principal = BigDecimal.ZERO;

                //原买入交割方向现金流
                for(DynamicObject cashflow : writeBackCol_buy){
                    BigDecimal amt_new = bill.getBigDecimal("restamt1").multiply(buyAmtDir);

                    // Existing delivery flows are cut down to the signed remaining buy amount
                    // restamt1.
                    cashflow.set("cfpayamount", amt_new);
                }
            }

            // 生成买入交割现金流
            DynamicObject newCashflowBuy = createCashFlow_Forex(tradebill, "buy",//买
                    DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)?bill.getDynamicObject("plcurrency"):tradebill.getDynamicObject("currency")
                    , payAmt, paydate
                    , fixRate//买入:交易汇率
                    , bill.getBigDecimal("execexrate"), Boolean.TRUE, null);
            // Set after creation, so it replaces whatever principal createCashFlow_Forex assigned.
            newCashflowBuy.set("cfprincipal", principal);//设置本金
            if(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){//本金不交割 设置汇率固定日
                // For non-deliverable trades the rate fixing date is the business bill's bizdate.
                newCashflowBuy.getDynamicObjectCollection("entrys").get(0).set("cfratefixdate", bill.get("bizdate"));
            }

            insertCol.add(newCashflowBuy);
            // The new flow joins buyCol only so reSetCashFlowNo numbers it together with the
            // existing flows. It is then removed, so it is saved once through insertCol and not
            // again through updateCol.
            buyCol.add(newCashflowBuy);
            reSetCashFlowNo(buyCol);
            buyCol.remove(newCashflowBuy);
            updateCol.addAll(buyCol);
        }

        // 卖方向的现金流处理。
        List<DynamicObject> sellCol = new ArrayList<>(10);
        // Sell pass with its own lists. It adds to the same delCol and updateCol as the buy pass.
        splitCashFlow(tradebill, bill, "sell",
                sellCol, delCol, writeBackCol_sell, true);

        //本金不交割 且 交割币种为买方向币种 不生成卖方向现金流
        if (!(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) && tradebill.getDynamicObject("currency").getLong("id") == setttleCurrency.getLong("id"))) {

            Date paydate = bill.getDate("deliverydate");

            BigDecimal payAmt;
            BigDecimal principal;

            if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {//本金不交割
                // 卖本金交割币种
                payAmt = bill.getBigDecimal("plamt");
                principal = bill.getBigDecimal("bizamt1");

                //原卖出交割方向现金流
                for(DynamicObject cashflow : writeBackCol_sell){
                    BigDecimal amt_new = bill.getBigDecimal("restamt1");

                    cashflow.getDynamicObjectCollection("entrys").get(0).set("cfuserate", ForexCashFlowHelper.queryExRate(tradebill, cashflow.getDate("cfpaydate")));

                    cashflow.set("cfprincipal", amt_new);
                    cashflow.set("cfpayamount", ForexCashFlowHelper.calcPayAmount_fwd(tradebill, amt_new
                            ,cashflow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cffixrate")
                            ,cashflow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cfuserate")));
                }
            } else {
                // 卖币种
                payAmt = bill.getBigDecimal("bizamt2").multiply(buyAmtDir.negate());
                principal = BigDecimal.ZERO;

                //原卖出交割方向现金流
                for(DynamicObject cashflow : writeBackCol_sell){
                    BigDecimal amt_new = bill.getBigDecimal("restamt2").multiply(buyAmtDir.negate());

                    cashflow.set("cfpayamount", amt_new);
                }
            }

            // 生成卖出交割现金流
            DynamicObject newCashflowSell = createCashFlow_Forex(tradebill, "sell",//卖
                    DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)?bill.getDynamicObject("plcurrency"):tradebill.getDynamicObject("sellcurrency")
                    , payAmt, paydate
                    , fixRate//卖出:交易汇率
                    , bill.getBigDecimal("execexrate"), Boolean.TRUE, null);
            newCashflowSell.set("cfprincipal", principal);
            if(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){//本金不交割 设置汇率固定日
                newCashflowSell.getDynamicObjectCollection("entrys").get(0).set("cfratefixdate", bill.get("bizdate"));
            }
            insertCol.add(newCashflowSell);
            sellCol.add(newCashflowSell);
            reSetCashFlowNo(sellCol);
            sellCol.remove(newCashflowSell);
            updateCol.addAll(sellCol);
        }

        // Inserts are saved first, then updates, then deletes. Empty lists are skipped, so no
        // empty save or delete call is made.
        if (insertCol.size() > 0) {
            SaveServiceHelper.save(insertCol.toArray(new DynamicObject[0]));
        }
        if (updateCol.size() > 0) {
            SaveServiceHelper.save(updateCol.toArray(new DynamicObject[0]));
        }
        if (delCol.size() > 0) {
            // Deletes by id only the cash flows that splitCashFlow put in delCol.
            DeleteServiceHelper.delete("tm_cashflow", new QFilter[]{new QFilter("id", "in", delCol)});
        }
        //更新交易单的按业务敞口浮动汇兑损益价差
        genPlBizRecord(tradebill, bill, bizRecord);
        // 交易来源的单据的处理
        dealTradeBill_Forex(tradebill, bill, BizOperateEnum.expiredey.getValue(), bizRecord);
    }


     /**
     * 本金交割
     * @param tradebill 交易单，bill 业务单
     */
    protected void beDey_forexFwd(DynamicObject tradebill, DynamicObject bill){

        //备份交易单的现金流
        QFilter filter_cashflow = new QFilter("billid","=",tradebill.getPkValue());
        // Same backup step as the other handlers. It runs before any change, and here it also runs
        // before the business record exists.
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow},bill.getLong("id"));
        SaveServiceHelper.save(bak);

        Set<Long> delCol = new HashSet<>(2);
        List<DynamicObject> updateCol = new ArrayList<>(10);
        List<DynamicObject> insertCol = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);

        // 买入方向 金额调整方向
        BigDecimal buyAmtDir = BigDecimal.ONE;
        // 卖出交易，买入金额使用负数。
        if(TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))){
            buyAmtDir = buyAmtDir.negate();
        }

        // 买方向的现金流处理。
        List<DynamicObject> buyCol = new ArrayList<>(10);
        splitCashFlow(tradebill, bill, "buy",
                buyCol, delCol, writeBackCol_buy , true);

        //原买入交割方向现金流
        for(DynamicObject cashflow : writeBackCol_buy){
            // Existing buy delivery flows keep the signed remaining amount restamt1. No principal
            // or rate is rewritten in principal delivery.
            BigDecimal amt_new = bill.getBigDecimal("restamt1").multiply(buyAmtDir);

            cashflow.set("cfpayamount", amt_new);
        }

        Date paydate = bill.getDate("deliverydate");

        // With the SrcMinusFwdPips method the use rate is execexrate, otherwise spotrate_dey. Both
        // new flows take spotrate_dey as their fixed rate either way.
        BigDecimal useRate = ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(bill.getString("exratecalmtd"))?
                bill.getBigDecimal("execexrate"):bill.getBigDecimal("spotrate_dey");   //使用汇率
        // 生成买入交割现金流
        DynamicObject newCashflowBuy = createCashFlow_Forex(tradebill, "buy",//买
                tradebill.getDynamicObject("currency")
                , bill.getBigDecimal("bizamt1").multiply(buyAmtDir), paydate
                , bill.getBigDecimal("spotrate_dey")//买入:即期汇率
                , useRate//使用汇率
                , Boolean.TRUE, null);

        // Same numbering trick as elsewhere: the new flow is numbered with the kept flows, then
        // left out of the update list.
        insertCol.add(newCashflowBuy);
        buyCol.add(newCashflowBuy);
        reSetCashFlowNo(buyCol);
        buyCol.remove(newCashflowBuy);
        updateCol.addAll(buyCol);

        // 卖方向的现金流处理。
        List<DynamicObject> sellCol = new ArrayList<>(10);
        splitCashFlow(tradebill, bill, "sell"
                , sellCol, delCol, writeBackCol_sell, true);

        //原卖出交割方向现金流
        for(DynamicObject cashflow : writeBackCol_sell){
            // Sell-side remaining amount restamt2 takes the opposite sign to the buy side.
            BigDecimal amt_new = bill.getBigDecimal("restamt2").multiply(buyAmtDir.negate());

            cashflow.set("cfpayamount", amt_new);
        }

        // 生成卖出交割现金流
        DynamicObject newCashflowSell = createCashFlow_Forex(tradebill, "sell"//卖
                , tradebill.getDynamicObject("sellcurrency")
                , bill.getBigDecimal("bizamt2").multiply(buyAmtDir.negate()), paydate
                , bill.getBigDecimal("spotrate_dey")//卖出:即期汇率
                , useRate//使用汇率
                , Boolean.TRUE, null);
        insertCol.add(newCashflowSell);
        sellCol.add(newCashflowSell);
        reSetCashFlowNo(sellCol);
        sellCol.remove(newCashflowSell);
        updateCol.addAll(sellCol);

        // Same save order as expiry delivery: inserts, then updates, then deletes.
        if (insertCol.size() > 0) {
            SaveServiceHelper.save(insertCol.toArray(new DynamicObject[0]));
        }
        if (updateCol.size() > 0) {
            SaveServiceHelper.save(updateCol.toArray(new DynamicObject[0]));
        }
        if (delCol.size() > 0){
            DeleteServiceHelper.delete("tm_cashflow", new QFilter[]{new QFilter("id", "in", delCol)});
        }
        // 业务记录
        DynamicObject bizRecord = genBizRecord(bill, BizOperateEnum.bdelivery.getValue());
        SaveServiceHelper.save(new DynamicObject[] { bizRecord });
        //更新交易单的按业务敞口浮动汇兑损益价差
        genPlBizRecord(tradebill, bill, bizRecord);
        // 交易来源的单据的处理
        dealTradeBill_Forex(tradebill, bill, BizOperateEnum.bdelivery.getValue(), bizRecord);
    }

    /**
     * 外汇平仓动作，需要重新生成浮动汇兑损益信息
     * @param tradebill 交易单，bill 业务单
     */
    protected void flat_ForexFwd(DynamicObject tradebill, DynamicObject bill) {

        //备份交易单的现金流
        QFilter filter_cashflow = new QFilter("billid","=",tradebill.getPkValue());
        // Flat creates no new flows, so the backup and the rewritten existing flows are the only
        // cash-flow changes.
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow},bill.getLong("id"));
        SaveServiceHelper.save(bak);

        // Both directions share one save list, because no new flow needs to be numbered alongside
        // them during splitting.
        List<DynamicObject> saveCol = new ArrayList<>(2);
        Set<Long> delCol = new HashSet<>(2);
        List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);

        //买入方向 金额调整方向
        BigDecimal buyAmtDir = BigDecimal.ONE;
        // 卖出交易，买入金额使用负数。
        if(TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))){
            buyAmtDir = buyAmtDir.negate();
        }
        //买方向的现金流处理。
        splitCashFlow(tradebill, bill, "buy", saveCol, delCol, writeBackCol_buy, false);

        //卖方向的现金流处理。
        splitCashFlow(tradebill, bill, "sell", saveCol, delCol, writeBackCol_sell, false);

        String deliveryWay = tradebill.getString("deliveryway");
        if(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){//本金不交割

            // Non-deliverable flat: buy and sell flows alike get restamt1 as principal, then a
            // re-queried use rate and a recalculated pay amount.
            BigDecimal principal = bill.getBigDecimal("restamt1");
            //原买入交割方向现金流
            for(DynamicObject cashflow : writeBackCol_buy){

                // Each flow's use rate is re-queried at its own pay date before the pay amount is
                // recalculated from it.
                cashflow.getDynamicObjectCollection("entrys").get(0).set("cfuserate", ForexCashFlowHelper.queryExRate(tradebill, cashflow.getDate("cfpaydate")));

                cashflow.set("cfprincipal", principal);
                cashflow.set("cfpayamount", ForexCashFlowHelper.calcPayAmount_fwd(tradebill, principal
                        ,cashflow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cffixrate")
                        ,cashflow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cfuserate")));
            }

            //原卖出交割方向现金流
            for(DynamicObject cashflow : writeBackCol_sell){

                cashflow.getDynamicObjectCollection("entrys").get(0).set("cfuserate", ForexCashFlowHelper.queryExRate(tradebill, cashflow.getDate("cfpaydate")));

                cashflow.set("cfprincipal", principal);
                cashflow.set("cfpayamount", ForexCashFlowHelper.calcPayAmount_fwd(tradebill, principal
                        ,cashflow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cffixrate")
                        ,cashflow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cfuserate")));
            }
        }else {//本金交割
            //原买入交割方向现金流
            for(DynamicObject cashflow : writeBackCol_buy){
                // Deliverable flat: buy flows take the signed restamt1, sell flows the
                // opposite-signed restamt2, with no rate changes.
                BigDecimal amt_new = bill.getBigDecimal("restamt1").multiply(buyAmtDir);

                cashflow.set("cfpayamount", amt_new);
            }

            //原卖出交割方向现金流
            for(DynamicObject cashflow : writeBackCol_sell){
                BigDecimal amt_new = bill.getBigDecimal("restamt2").multiply(buyAmtDir.negate());

                cashflow.set("cfpayamount", amt_new);
            }
        }

        // Saves the kept and rewritten flows, then deletes the removed ones.
        if(saveCol.size() > 0){
            SaveServiceHelper.save(saveCol.toArray(new DynamicObject[0]));
        }
        if(delCol.size() > 0){
            DeleteServiceHelper.delete("tm_cashflow", new QFilter[]{new QFilter("id", "in", delCol)});
        }
        // 业务记录
        DynamicObject bizRecord = genBizRecord(bill, BizOperateEnum.flat.getValue());
        SaveServiceHelper.save(new DynamicObject[] { bizRecord });
        //更新交易单的按业务敞口浮动汇兑损益价差
        genPlBizRecord(tradebill, bill, bizRecord);
        //交易来源的单据的处理
        dealTradeBill_Forex(tradebill, bill, BizOperateEnum.flat.getValue(), bizRecord);
        //重新设置交易单买卖方向现金流的期号
        DynamicObject[] buyCashFlowCol = TmcDataServiceHelper.load("tm_cashflow", "billno,cfbizrecordid,cfishis,cfpaydate,cfcurrency,cfpayamount,cfprincipal,no,cffixrate,cfuserate"
                , new QFilter[]{filter_cashflow, new QFilter("cfdirection", "=","buy")});
        // When the trade has no flows in this direction, both renumbering and the update are
        // skipped.
        if (EmptyUtil.isNoEmpty(buyCashFlowCol)){
            List<DynamicObject> list = Arrays.stream(buyCashFlowCol).collect(Collectors.toList());
            reSetCashFlowNo(list);
            SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
        }
        // Same reload and renumbering for the sell direction.
        DynamicObject[] sellCashFlowCol = TmcDataServiceHelper.load("tm_cashflow", "billno,cfbizrecordid,cfishis,cfpaydate,cfcurrency,cfpayamount,cfprincipal,no,cffixrate,cfuserate"
                , new QFilter[]{filter_cashflow, new QFilter("cfdirection", "=","sell")});
        if (EmptyUtil.isNoEmpty(sellCashFlowCol)){
            List<DynamicObject> list = Arrays.stream(sellCashFlowCol).collect(Collectors.toList());
            reSetCashFlowNo(list);
            SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 修改交割日期和延期
     * @param tradebill 交易单，bill 业务单
     */
    protected void deferOrMaudate_ForexFwd(DynamicObject tradebill, DynamicObject bill, BizOperateEnum deferOrMaudate) {

        // 业务记录
        DynamicObject bizRecord = genBizRecord(bill, deferOrMaudate.getValue());
        // 关联子业务记录
        DynamicObject subBizRecord = genSubBizRecord(tradebill, bill, bizRecord);
        SaveServiceHelper.save(new DynamicObject[]{ bizRecord, subBizRecord });

        //备份交易单的现金流
        QFilter filter_cashflow = new QFilter("billid","=",tradebill.getPkValue());
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow},bill.getLong("id"));
        SaveServiceHelper.save(bak);

        Set<Long> delCol = new HashSet<>(2);
        List<DynamicObject> updateCol = new ArrayList<>(10);
        List<DynamicObject> insertCol = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);

        // Delivery way is read from the trade bill, not the business bill.
        String deliveryWay = tradebill.getString("deliveryway");
        // 买入方向 金额调整方向
        BigDecimal buyAmtDir = BigDecimal.ONE;
        // 卖出交易，买入金额使用负数。
        if (TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))) {
            buyAmtDir = buyAmtDir.negate();
        }

        // 买方向的现金流处理。
        List<DynamicObject> buyCol = new ArrayList<>(10);
        // Buy pass of the split. The buy and sell passes share delCol and updateCol.
        splitCashFlow(tradebill, bill, "buy",
                buyCol, delCol, writeBackCol_buy, true);

        // 变更后的交割日期
        Date paydate;
        // With a date range the new pay date is its end date, otherwise the single delivery date.
        if(bill.getBoolean("isdaterange")){
            paydate = bill.getDate("deydate_end");
        }else{
            paydate = bill.getDate("deliverydate");
        }
        //按变更后的交割日期查询使用汇率
        BigDecimal useRate =  ForexCashFlowHelper.queryExRate(tradebill, paydate);                                //使用汇率
        BigDecimal fixRate = bill.getBigDecimal("spotrate_dey");                                                            //固定汇率

        DynamicObject setttleCurrency = tradebill.getDynamicObject("settlecurrency");
        //本金不交割  交割币种为卖币种时不生成买方向现金流
        if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) && tradebill.getDynamicObject("sellcurrency").getLong("id") == setttleCurrency.getLong("id")) {
            DynamicObject newCashflowBuy = null;
        }else{
            BigDecimal payAmt;
            BigDecimal principal;

            if(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){
                // 买本金契约币种

                payAmt = bill.getBigDecimal("plamt").multiply(buyAmtDir);
                principal = bill.getBigDecimal("bizamt1");

                //原买入交割方向现金流
                for(DynamicObject cashflow : writeBackCol_buy){
                    // Existing non-deliverable buy flows are recalculated on the remaining
                    // principal restamt1 with a re-queried use rate.
                    BigDecimal amt_new = bill.getBigDecimal("restamt1");

                    cashflow.getDynamicObjectCollection("entrys").get(0).set("cfuserate", ForexCashFlowHelper.queryExRate(tradebill, cashflow.getDate("cfpaydate")));

                    cashflow.set("cfprincipal", amt_new);
                    cashflow.set("cfpayamount", ForexCashFlowHelper.calcPayAmount_fwd(tradebill, amt_new
                            ,cashflow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cffixrate")
                            ,cashflow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cfuserate")));
                }

            }else{
                // 买币种
                payAmt = bill.getBigDecimal("bizamt1").multiply(buyAmtDir);
                principal = BigDecimal.ZERO;

                for(DynamicObject cashflow : writeBackCol_buy){

                    // Deliverable: existing buy flows shrink to the signed restamt1.
                    BigDecimal amt_new = bill.getBigDecimal("restamt1").multiply(buyAmtDir);
                    cashflow.set("cfpayamount", amt_new);
                }
            }

            // Uses the trade's buy currency even for non-deliverable trades. FALSE and the
            // sub-record id are passed, where the delivery handlers pass TRUE and null.
            DynamicObject newCashflowBuy = createCashFlow_Forex(tradebill, "buy",//买
                    tradebill.getDynamicObject("currency")
                    , payAmt, paydate
                    , fixRate//买入:固定汇率
                    , useRate//使用汇率
                    , Boolean.FALSE, subBizRecord.getLong("id"));

            newCashflowBuy.set("cfprincipal", principal);//设置本金

            // The rate fixing date is derived from the new pay date through the trade's work
            // calendar and settlement delay.
            newCashflowBuy.getDynamicObjectCollection("entrys").get(0).set("cfratefixdate", calcRateFixDate(tradebill, paydate));//设置汇率固定日期

            // For non-deliverable trades the plamt-based payAmt is replaced by a value calculated
            // from principal bizamt1, fixRate and useRate.
            if(DeliveryWayEnum.non_deliverable.getValue().equals(tradebill.getString("deliveryway"))){//本金不交割 重新计算支付金额
                newCashflowBuy.set("cfpayamount", ForexCashFlowHelper.calcPayAmount_fwd(tradebill, principal, fixRate, useRate));
            }
            // Numbered with the kept buy flows, then taken out so it is saved only through
            // insertCol.
            insertCol.add(newCashflowBuy);
            buyCol.add(newCashflowBuy);
            reSetCashFlowNo(buyCol);
            buyCol.remove(newCashflowBuy);
            updateCol.addAll(buyCol);
        }

        // 卖方向的现金流处理。
        List<DynamicObject> sellCol = new ArrayList<>(10);
        // Sell pass of the split, with its own lists apart from the shared delete and update
        // lists.
        splitCashFlow(tradebill, bill, "sell",
                sellCol, delCol, writeBackCol_sell, true);


        //本金不交割  交割币种为买币种时不生成卖方向现金流
        if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay) && tradebill.getDynamicObject("currency").getLong("id") == setttleCurrency.getLong("id")) {
            DynamicObject newCashflowSell = null;
        }else{
            BigDecimal payAmt;
            BigDecimal principal;

            if(DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)){
                // 卖本金契约币种
                payAmt = bill.getBigDecimal("plamt").multiply(buyAmtDir.negate());
                principal = bill.getBigDecimal("bizamt1");

                //原卖出交割方向现金流
                for(DynamicObject cashflow : writeBackCol_sell){
                    // Sell flows are also recalculated on restamt1, not restamt2.
                    BigDecimal amt_new = bill.getBigDecimal("restamt1");

                    cashflow.getDynamicObjectCollection("entrys").get(0).set("cfuserate", ForexCashFlowHelper.queryExRate(tradebill, cashflow.getDate("cfpaydate")));

                    cashflow.set("cfprincipal", amt_new);
                    cashflow.set("cfpayamount", ForexCashFlowHelper.calcPayAmount_fwd(tradebill, amt_new
                            ,cashflow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cffixrate")
                            , cashflow.getDynamicObjectCollection("entrys").get(0).getBigDecimal("cfuserate")));
                }

            }else{
                // 卖币种
                payAmt = bill.getBigDecimal("bizamt2").multiply(buyAmtDir.negate());
                principal = BigDecimal.ZERO;

                for(DynamicObject cashflow : writeBackCol_sell){

                    // Deliverable sell flows take the opposite-signed restamt2.
                    BigDecimal amt_new = bill.getBigDecimal("restamt2").multiply(buyAmtDir.negate());
                    cashflow.set("cfpayamount", amt_new);
                }
            }

            // The new sell flow uses the trade's sell currency and the same rates and sub-record
            // link as the buy flow.
            DynamicObject newCashflowSell = createCashFlow_Forex(tradebill, "sell",//卖
                    tradebill.getDynamicObject("sellcurrency")
                    , payAmt, paydate
                    , fixRate//卖出:固定汇率
                    , useRate//使用汇率
                    , Boolean.FALSE, subBizRecord.getLong("id"));

            newCashflowSell.set("cfprincipal", principal);//设置本金

            newCashflowSell.getDynamicObjectCollection("entrys").get(0).set("cfratefixdate", calcRateFixDate(tradebill, paydate));//设置汇率固定日期

            if(DeliveryWayEnum.non_deliverable.getValue().equals(tradebill.getString("deliveryway"))){//本金不交割 重新计算支付金额
                // The same non-deliverable recalculation as on the buy side, overriding the
                // plamt-based amount.
                newCashflowSell.set("cfpayamount", ForexCashFlowHelper.calcPayAmount_fwd(tradebill, principal, fixRate, useRate));
            }
            insertCol.add(newCashflowSell);
            sellCol.add(newCashflowSell);
            reSetCashFlowNo(sellCol);
            sellCol.remove(newCashflowSell);
            updateCol.addAll(sellCol);
        }

        // Inserts are saved first, then updates, then deletes, so the flows are stored before the
        // P&L step reads them.
        if (insertCol.size() > 0) {
            SaveServiceHelper.save(insertCol.toArray(new DynamicObject[0]));
        }
        if (updateCol.size() > 0) {
            SaveServiceHelper.save(updateCol.toArray(new DynamicObject[0]));
        }
        if (delCol.size() > 0) {
            DeleteServiceHelper.delete("tm_cashflow", new QFilter[]{new QFilter("id", "in", delCol)});
        }
        //外汇远期生成原始盯市收益信息
        DynamicObject srcPlInfo;
        // With the RatePlusFwdPips method the source P&L info comes from genPlBizRecord. Otherwise
        // it is queried, and saved here after the zero check.
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(bill.getString("exratecalmtd"))) {
            // 按合同汇率+远期点，更新交易单明细的按业务敞口浮动汇兑损益价差
            srcPlInfo = genPlBizRecord(tradebill, bill, bizRecord);
        }else {
            // 生成/更新原始盯市盈亏信息。
            srcPlInfo = queryPlInfo(tradebill,bill);
            //如果剩余金额为0，结清盈亏信息
            if(BigDecimal.ZERO.compareTo(bill.getBigDecimal("restamt1")) == 0){
                srcPlInfo.set("floatplamt",BigDecimal.ZERO);
                srcPlInfo.set("floatpllocalamt",BigDecimal.ZERO);
            }
            SaveServiceHelper.save(new DynamicObject[]{srcPlInfo});
        }
        // 生成关联的盯市信息
        DynamicObject newPlInfo = genNewPlInfo(tradebill,bill,srcPlInfo,subBizRecord);
        SaveServiceHelper.save(new DynamicObject[]{newPlInfo});
        // 交易来源的单据的处理
        dealTradeBill_Forex(tradebill,bill, deferOrMaudate.getValue(), bizRecord);
    }

    /**
     * Steps back from the pay date by the trade's settledelay, using its work calendar. With
     * settledelay=2 the helper receives an offset of -2. With settledelay=0 it receives an offset
     * of 0.
     */
    private Date calcRateFixDate(DynamicObject tradebill, Date paydate) {
        // 根据工作日历和交割延迟天数，从交割日向前推算汇率固定日
        DynamicObjectCollection wc = tradebill.getDynamicObjectCollection("workcalendar");
        int offset = tradebill.getInt("settledelay");
        return TradeBusinessHelper.callSettleDelayDate(wc , paydate, -offset);
    }
}
