/*
 * Audits lifecycle change bills on forex swap trades: expiry delivery, early delivery, close-out,
 * extension and re-inquiry, each on either the near leg (operation codes ending "_n") or the far
 * leg ("_f"). getBizBillTypeId maps an operation to a bill type, and verifyBeforeDo checks the
 * trade's status, swap type and remaining amount before the operation. auditBusinessBill then
 * hands the trade and the change bill to one of four handlers. Each handler first saves a backup
 * of the trade's cash flows and then splits its buy and sell cash flows with the inherited
 * splitCashFlow. It writes the remaining amounts back, saves the new and changed flows and deletes
 * the split originals by id. It then creates the business record and profit-and-loss records and
 * finishes with dealTradeBill_Forex.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import java.math.BigDecimal;
import java.math.RoundingMode;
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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillAuditService;
import kd.tmc.tm.common.enums.BizBillTypeEnum;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;
import kd.tmc.tm.common.helper.CashFlowHelper;
import kd.tmc.tm.common.helper.ForexCashFlowHelper;

/**
 * 外汇掉期生命周期变化单逻辑
 */
public class ForexSwapBizBillAuditService extends AbstractBizBillAuditService {
	
	/**
	 * Used only by calUseRate_ForexSwap, to log the quote it picked and, when the rate is
	 * inverted, the reciprocal.
	 */
	private static final Log logger = LogFactory.getLog(ForexSwapBizBillAuditService.class);

    /**
     * Trade entity read in verifyBeforeDo and passed to checkUnAuditDownBizBill; cash flows are
     * always addressed by the separate entity name tm_cashflow.
     */
    private String entityName = "tm_forex_swaps";

	/**
	 * The near and far forms of each operation map to the same bill type; close-out maps to f_flat
	 * and any other constant gives null. Because BizOperateEnum is switched on, valueOf throws
	 * IllegalArgumentException for a name that is not one of its constants.
	 */
	@Override
	public String getBizBillTypeId(String op) {
        BizOperateEnum bizOp = BizOperateEnum.valueOf(op);
        String billTypeId;
        switch (bizOp) {
            case expiredey_f:
            case expiredey_n:
                billTypeId = BizBillTypeEnum.expiredey.getId();
                break;
            case bdelivery_f:
            case bdelivery_n:
                billTypeId = BizBillTypeEnum.bdelivery.getId();
                break;
            case flat_f:
            case flat_n:
                billTypeId = BizBillTypeEnum.f_flat.getId();
                break;
            case defer_f:
            case defer_n:
                billTypeId = BizBillTypeEnum.defer.getId();
                break;
            case maudate_f:
            case maudate_n:
                billTypeId = BizBillTypeEnum.maudate.getId();
                break;
            default:
                billTypeId = null;
        }
        return billTypeId;
	}

    @Override
    public Map<String, Object> verifyBeforeDo(Long id,String op) {
        // Each failing check puts flag=false and a localized tip and returns at once, so only the
        // first failure is reported; a trade that passes every local check gets whatever
        // checkUnAuditDownBizBill adds.
        Map<String, Object> result = new HashMap<>(16);
        // Loads only the listed fields of the trade, so any check added here that needs another
        // field must also be added to this list.
        DynamicObject bill = TmcDataServiceHelper.loadSingle(id, entityName,"billstatus,deliveryway,source,isneardey,swaptype,bizrestamt,farbizrestamt");
        String billstatus = bill.getString("billstatus");
        String swaptype = bill.getString("swaptype");

        BizOperateEnum bizOp = BizOperateEnum.valueOf(op);
        // Expiry delivery and close-out need only surviving status; far-leg early delivery,
        // extension and re-inquiry also need a spot-to-forward or forward-to-forward swap; the
        // near-leg forms accept forward-to-forward only.
        switch (bizOp){
            case expiredey_f:
            case expiredey_n:
            case flat_f:
            case flat_n:
                if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
                    result.put("flag", Boolean.FALSE);
                    result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival", "tmc-tm-business", new Object[0]));
                    return result;
                }
                break;
            case bdelivery_f:
            case defer_f:
            case maudate_f:
                if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
                    result.put("flag", Boolean.FALSE);
                    result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival", "tmc-tm-business", new Object[0]));
                    return result;
                }
                if (!ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swaptype)  && !ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(swaptype)) {
                    result.put("flag", Boolean.FALSE);
                    result.put("tip", ResManager.loadKDString("所选交易远端不支持该生命周期操作，请重新选择数据。", "Check_ForexSwapFarType_2", "tmc-tm-business", new Object[0]));
                    return result;
                }
                break;
            case  bdelivery_n:
            case  defer_n:
            case  maudate_n:
                if (!TcBillStatusEnum.SURVIVAL.getValue().equals(billstatus)) {
                    result.put("flag", Boolean.FALSE);
                    result.put("tip", ResManager.loadKDString("只能对存续状态的交易进行操作，请重新选择数据。", "Check_Survival", "tmc-tm-business", new Object[0]));
                    return result;
                }
                if (!ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(swaptype)){
                    result.put("flag", Boolean.FALSE);
                    result.put("tip", ResManager.loadKDString("所选交易近端不支持该生命周期操作，请重新选择数据。", "Check_ForexSwapType", "tmc-tm-business", new Object[0]));
                    return result;
                }
                break;
            default:
                break;
        }

        //近端
        if (op.indexOf("_n") > 0){
            // The indexOf(...) > 0 test matches the suffix anywhere after the first character,
            // e.g. "defer_n" finds "_n" at index 5; a zero near-leg remaining amount (bizrestamt)
            // blocks the operation.
            if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("bizrestamt")) == 0){
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("近端持仓金额为0，不能进行生命周期操作。", "Check_ForexSwapBizRestAmt", "tmc-tm-business", new Object[0]));
                return result;
            }
        }
        //远端
        if (op.indexOf("_f") > 0){
            // Same rule for far-leg operations, using the far remaining amount farbizrestamt.
            if (BigDecimal.ZERO.compareTo(bill.getBigDecimal("farbizrestamt"))== 0){
                result.put("flag", Boolean.FALSE);
                result.put("tip", ResManager.loadKDString("远端持仓金额为0，不能进行生命周期操作。", "Check_ForexSwapFarBizRestAmt", "tmc-tm-business", new Object[0]));
                return result;
            }
        }

        // Runs last, so it is reached only when status, swap type and remaining amount have all
        // passed.
        checkUnAuditDownBizBill(entityName,id,result);
        return result;
    }

	/**
	 * Extension and re-inquiry share one handler; an operation with no case here leaves the trade
	 * and its cash flows untouched, and an unknown operate string makes valueOf throw before any
	 * work.
	 */
	@Override
    public void auditBusinessBill(DynamicObject tradebill ,DynamicObject bill) {
        String operate = bill.getString("operate");
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case expiredey_f:
            case expiredey_n:
                expiredDey_ForexSwap(tradebill , bill,bizOp);
                break;
            case bdelivery_f:
            case bdelivery_n:
                beDey_forexSwap(tradebill , bill,bizOp);
                break;
            case flat_f:
            case flat_n:
                flat_ForexSwap(tradebill , bill,bizOp);
                break;
            case defer_f:
            case defer_n:
            case maudate_f:
            case maudate_n:
                deferOrMaudate_ForexSwap(tradebill , bill , bizOp);
                break;
        }
    }
    /**
     * 外汇掉期交割
     */
    protected void beDey_forexSwap(DynamicObject tradebill , DynamicObject bill,BizOperateEnum bizOp){
        // Copies every cash flow of the trade, passing this bill's id, and saves the copies before
        // any split, so the pre-operation cash flows are stored ahead of the changes below.
        QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow},bill.getLong("id"));
        SaveServiceHelper.save(bak);


        // delCol gathers ids of split originals to delete at the end; updateCol holds existing
        // flows to re-save; insertCol holds the two new delivery flows; the write-back lists hold
        // flows whose amount is reset to the remaining amount.
        Set<Long> delCol = new HashSet<>(2);
        List<DynamicObject> updateCol = new ArrayList<>(10);
        List<DynamicObject> insertCol = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);


        // Sign of buy-currency amounts: starts at +1, flips for a sell trade and flips again for a
        // far-leg operation. A buy trade on the far leg gives -1 and a sell trade on the far leg
        // gives +1; the sell currency always takes the opposite sign.
        BigDecimal buyAmtDir = BigDecimal.ONE;
        //双边交易金额方向
        if (TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))){buyAmtDir = buyAmtDir.negate();}
        if (bizOp.getValue().indexOf("_f") > 0){buyAmtDir = buyAmtDir.negate(); }

        String exrateCalMtd = bill.getString("exratecalmtd");
        BigDecimal useRate = null;
        // With the SrcMinusFwdPips method the execution rate is the use rate; otherwise the
        // delivery spot rate is used, which is also always passed as the fixed rate.
        if (ExRateCalMethodEnum.SrcMinusFwdPips.getValue().equals(exrateCalMtd)){
            useRate = bill.getBigDecimal("execexrate");
        }else{
            useRate = bill.getBigDecimal("spotrate_dey");
        }

        //首先拆分买入现金流，先修改再删除被拆分对象，新生成的交割现金流还是加到买入现金流处理
        List<DynamicObject> buyCol = new ArrayList<>(10);
        // The final true is passed in every handler except close-out, which passes false.
        splitCashFlow(tradebill, bill, "buy", buyCol, delCol, writeBackCol_buy,true);
        for (DynamicObject cashflow : writeBackCol_buy) {
            // Remaining buy amount with the leg's sign; e.g. restamt1 = 500 on a buy trade far leg
            // gives -500.
            BigDecimal amt_new = bill.getBigDecimal("restamt1").multiply(buyAmtDir);
            cashflow.set("cfpayamount", amt_new);
        }
        // The delivered part becomes a new buy-currency flow of bizamt1 × sign on the delivery
        // date, passed TRUE and no sub-record id, unlike extension and re-inquiry.
        DynamicObject newCashflowBuy = createCashFlow_Forex(tradebill, "buy", tradebill.getDynamicObject("currency"), bill.getBigDecimal("bizamt1").multiply(buyAmtDir),
                bill.getDate("deliverydate"), bill.getBigDecimal("spotrate_dey"), useRate, Boolean.TRUE,null);
        insertCol.add(newCashflowBuy);
        // The new flow joins buyCol only so reSetCashFlowNo numbers it along with the existing
        // flows; it is then removed so it is saved once through insertCol and not again through
        // updateCol.
        buyCol.add(newCashflowBuy);
        reSetCashFlowNo(buyCol);
        buyCol.remove(newCashflowBuy);
        updateCol.addAll(buyCol);



        List<DynamicObject> sellCol = new ArrayList<>(10);
        splitCashFlow(tradebill, bill, "sell", sellCol, delCol, writeBackCol_sell,true);
        for (DynamicObject cashflow : writeBackCol_sell) {
            // The sell side uses the negated sign, so the two currencies always carry opposite
            // signs; e.g. a buy trade near leg gives a positive buy amount and a negative sell
            // amount.
            BigDecimal amt_new = bill.getBigDecimal("restamt2").multiply(buyAmtDir.negate());
            cashflow.set("cfpayamount", amt_new);
        }
        DynamicObject newCashflowSell = createCashFlow_Forex(tradebill, "sell", tradebill.getDynamicObject("sellcurrency"), bill.getBigDecimal("bizamt2").multiply(buyAmtDir.negate()),
                bill.getDate("deliverydate"), bill.getBigDecimal("spotrate_dey"), useRate, Boolean.TRUE,null);
        insertCol.add(newCashflowSell);
        sellCol.add(newCashflowSell);
        reSetCashFlowNo(sellCol);
        sellCol.remove(newCashflowSell);
        updateCol.addAll(sellCol);


        // New flows are saved, then changed flows, and only then are the split originals deleted
        // by id, the order the comment above the split describes.
        if (insertCol.size() > 0) {
            SaveServiceHelper.save(insertCol.toArray(new DynamicObject[0]));
        }
        if (updateCol.size() > 0) {
            SaveServiceHelper.save(updateCol.toArray(new DynamicObject[0]));
        }
        if (delCol.size() > 0) {
            DeleteServiceHelper.delete("tm_cashflow",
                    new QFilter[]{new QFilter("id", "in", delCol)});
        }

        // The business record is created only after the cash flows are persisted and is then
        // passed to both the profit-and-loss step and the trade update.
        DynamicObject bizRecord = genBizRecord(bill, bizOp.getValue());
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        // The returned profit-and-loss record is not used here, unlike in extension and
        // re-inquiry.
        genPlBizRecord(tradebill, bill,bizRecord);
        
        dealTradeBill_Forex(tradebill, bill,bizOp.getValue(), bizRecord);
    }

    /**
     * 外汇掉期展期或者重询
     */
    protected void deferOrMaudate_ForexSwap(DynamicObject tradebill,DynamicObject bill,BizOperateEnum bizOp){
        // The business record and its sub-record are saved before any cash flow work; the
        // sub-record's id is later put on both new cash flows and passed to genNewPlInfo.
        DynamicObject bizRecord = genBizRecord(bill, bizOp.getValue());
        DynamicObject subBizRecord = genSubBizRecord(tradebill,bill, bizRecord);

        String swapDir;
        boolean isNear;
        // The leg comes from the operation suffix; the same "isnear"/"isfar" value is stored on
        // the sub-record here and on the new profit-and-loss record later.
        if (bizOp.getValue().indexOf("_n") > 0) {
            swapDir = "isnear";
            isNear = true;
        }else{
            swapDir = "isfar";
            isNear = false;
        }
        subBizRecord.set("swapdir", swapDir);

        SaveServiceHelper.save(new DynamicObject[]{bizRecord, subBizRecord});
        QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow},bill.getLong("id"));
        SaveServiceHelper.save(bak);


        Set<Long> delCol = new HashSet<>(2);
        List<DynamicObject> updateCol = new ArrayList<>(10);
        List<DynamicObject> insertCol = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);


        BigDecimal buyAmtDir = BigDecimal.ONE;
        //双边交易金额方向
        if (TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))){buyAmtDir = buyAmtDir.negate();}
        if (bizOp.getValue().indexOf("_f") > 0){buyAmtDir = buyAmtDir.negate(); }

        Date deydate = bill.getDate("deliverydate");
        // Unlike delivery, the use rate comes from the market quote on the delivery date, while
        // the fixed rate is still the bill's delivery spot rate.
        BigDecimal useRate =  calUseRate_ForexSwap(tradebill,isNear, deydate);
        BigDecimal fixRate = bill.getBigDecimal("spotrate_dey");

        //首先拆分买入现金流，先修改再删除被拆分对象，新生成的交割现金流还是加到买入现金流处理
        List<DynamicObject> buyCol = new ArrayList<>(10);
        splitCashFlow(tradebill, bill, "buy", buyCol, delCol, writeBackCol_buy,true);
        for (DynamicObject cashflow : writeBackCol_buy) {
            BigDecimal amt_new = bill.getBigDecimal("restamt1").multiply(buyAmtDir);
            cashflow.set("cfpayamount", amt_new);
        }
        // New flows are passed FALSE and the sub-record id, which sets them apart from the flows
        // created by delivery and expiry.
        DynamicObject newCashflowBuy = createCashFlow_Forex(tradebill, "buy", tradebill.getDynamicObject("currency"), bill.getBigDecimal("bizamt1").multiply(buyAmtDir),
                deydate, fixRate, useRate, Boolean.FALSE,subBizRecord.getLong("id"));
        insertCol.add(newCashflowBuy);
        buyCol.add(newCashflowBuy);
        reSetCashFlowNo(buyCol);
        buyCol.remove(newCashflowBuy);
        updateCol.addAll(buyCol);



        List<DynamicObject> sellCol = new ArrayList<>(10);
        splitCashFlow(tradebill, bill, "sell", sellCol, delCol, writeBackCol_sell,true);
        for (DynamicObject cashflow : writeBackCol_sell) {
            BigDecimal amt_new = bill.getBigDecimal("restamt2").multiply(buyAmtDir.negate());
            cashflow.set("cfpayamount", amt_new);
        }
        DynamicObject newCashflowSell = createCashFlow_Forex(tradebill, "sell", tradebill.getDynamicObject("sellcurrency"), bill.getBigDecimal("bizamt2").multiply(buyAmtDir.negate()),
                deydate, fixRate, useRate, Boolean.FALSE,subBizRecord.getLong("id"));
        insertCol.add(newCashflowSell);
        sellCol.add(newCashflowSell);
        reSetCashFlowNo(sellCol);
        sellCol.remove(newCashflowSell);
        updateCol.addAll(sellCol);


        if (insertCol.size() > 0) {
            SaveServiceHelper.save(insertCol.toArray(new DynamicObject[0]));
        }
        if (updateCol.size() > 0) {
            SaveServiceHelper.save(updateCol.toArray(new DynamicObject[0]));
        }
        if (delCol.size() > 0) {
            DeleteServiceHelper.delete("tm_cashflow",
                    new QFilter[]{new QFilter("id", "in", delCol)});
        }

        //生成损益计提单
        DynamicObject srcPlInfo = null;
        // With RatePlusFwdPips a fresh profit-and-loss record is generated; otherwise the existing
        // one is loaded, its floating amounts may be zeroed, and it is saved. Either way it
        // becomes the source for the new record tied to the sub-record.
        if (ExRateCalMethodEnum.RatePlusFwdPips.getValue().equals(bill.getString("exratecalmtd"))){
            srcPlInfo = genPlBizRecord(tradebill, bill ,bizRecord);
        }else{
            srcPlInfo = queryPlInfo(tradebill, bill);
            clearFloatPlAmt(tradebill,bill ,srcPlInfo);
            SaveServiceHelper.save(new DynamicObject[]{srcPlInfo});
        }

        DynamicObject newPlInfo = genNewPlInfo(tradebill,bill, srcPlInfo, subBizRecord);
        newPlInfo.set("swapdir", swapDir);
        SaveServiceHelper.save(new DynamicObject[]{newPlInfo});

        dealTradeBill_Forex(tradebill, bill, bizOp.getValue(), bizRecord);
    }

    /**
     * Only changes plInfo in memory; the caller saves it. Floating P&L and its local amount are
     * zeroed when restamt1 is zero and the swap is either spot-to-forward on a far-leg operation
     * or forward-to-forward on either leg; e.g. a spot-to-forward near-leg operation is never
     * cleared.
     */
    private void clearFloatPlAmt(DynamicObject tradebill , DynamicObject bill,DynamicObject plInfo){
        String operate = bill.getString("operate");
        String swapType = tradebill.getString("swaptype");
        //即期转远期远端
        if (ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType) && operate.indexOf("_f") > 0 && BigDecimal.ZERO.compareTo(bill.getBigDecimal("restamt1")) == 0){
            plInfo.set("floatplamt", BigDecimal.ZERO);
            plInfo.set("floatpllocalamt", BigDecimal.ZERO);
        }
        //远期转远期
        if (ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(swapType) && BigDecimal.ZERO.compareTo(bill.getBigDecimal("restamt1")) == 0){
            plInfo.set("floatplamt", BigDecimal.ZERO);
            plInfo.set("floatpllocalamt", BigDecimal.ZERO);
        }
    }

    /**
     * 外汇掉期生命周期使用汇率计算，报价方向与交易不一致时取倒数
     */
    private BigDecimal calUseRate_ForexSwap(DynamicObject tradebill ,Boolean isNear, Date deyDate){
        // The quote source comes from the trade's pricing rule, and both legs query the same quote
        // on the delivery date; only the choice between sell and buy price differs.
        Long fqId = tradebill.getDynamicObject("pricerule").getDynamicObject("forexquote").getLong("id");
        String fxQuote = tradebill.getString("fxquote");
        String pair = tradebill.getString("pair");
        String dir = tradebill.getString("tradedirect");
        BigDecimal useRate = null;
        ForexQuoteInfo fxInfo;
        //近端与远端均按交割日取即期报价，买卖价的选取方向相反
        if (isNear){
            fxInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, null, deyDate);
            //买单的对价货币是基货币，取卖出价
            if ((TradeDirectionEnum.buy.getValue().equals(dir) && pair.equals(fxInfo.getFxquote())) || (TradeDirectionEnum.sell.getValue().equals(dir) && !pair.equals(fxInfo.getFxquote()))){
                useRate = fxInfo.getSellPrice();
            }else {
                useRate = fxInfo.getBuyPrice();
            }
        }else{
            fxInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, null, deyDate);
            //卖单的对价货币是基货币，取卖出价
            if ((TradeDirectionEnum.sell.getValue().equals(dir) && pair.equals(fxInfo.getFxquote())) || (TradeDirectionEnum.buy.getValue().equals(dir) && !pair.equals(fxInfo.getFxquote()))){
                useRate = fxInfo.getSellPrice();
            }else{
                useRate = fxInfo.getBuyPrice();
            }
        }
        String fq = fxInfo.getFxquote();
        // When the returned quote direction differs from the trade's fxquote, the reciprocal is
        // returned at 10 decimal places with HALF_UP rounding; e.g. 6.5 becomes 0.1538461538. A
        // zero rate makes divide throw ArithmeticException.
        if( !fq.equals(fxQuote)){
            BigDecimal newExRate = BigDecimal.ONE.divide(useRate, 10, RoundingMode.HALF_UP);
            logger.info("取到的汇率{}，汇率倒数{}", useRate, newExRate);
            return newExRate;
        }
        logger.info("取到的汇率{}", useRate);
        return useRate;
    }


    /**
     * Close-out creates no delivery flows: it splits both sides into one shared list, writes back
     * remaining amounts together with a market use rate, and renumbers from stored data at the end
     * instead of in memory.
     */
    protected void flat_ForexSwap(DynamicObject tradebill,DynamicObject bill,BizOperateEnum bizOp) {
        QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
        //备份现金流
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow},bill.getLong("id"));
        SaveServiceHelper.save(bak);

        List<DynamicObject> saveCol = new ArrayList<>(2);
        Set<Long> delCol = new HashSet<>(2);
        List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);


        BigDecimal buyAmtDir = BigDecimal.ONE;
        if (TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))){buyAmtDir = buyAmtDir.negate();}
        if (bizOp.getValue().indexOf("_f") > 0){buyAmtDir = buyAmtDir.negate(); }


        // Both directions go into the same saveCol with false as the final argument, so no
        // per-side numbering is possible here; it is redone after reloading.
        splitCashFlow(tradebill, bill, "buy", saveCol, delCol, writeBackCol_buy,false);
        splitCashFlow(tradebill, bill, "sell", saveCol, delCol, writeBackCol_sell,false);


        BigDecimal marketRate;
        // A far-leg close-out queries the rate for a deep clone with the direction flipped, on the
        // adjusted far settlement date, so the flip never reaches tradebill, which is later passed
        // to dealTradeBill_Forex. A near-leg close-out uses the trade as it stands on the adjusted
        // spot settlement date.
        if (BizOperateEnum.flat_f == bizOp) {
            DynamicObject copyTradeBill =(DynamicObject) OrmUtils.clone(tradebill,tradebill.getDataEntityType(), true, true);
            //复制为反向交易
            copyTradeBill.set("tradedirect",TradeDirectionEnum.buy.getValue().equals(tradebill.getString("tradedirect")) ? TradeDirectionEnum.sell.getValue() : TradeDirectionEnum.buy.getValue());
            //解约远端取调整远期交割日的汇率
            marketRate = ForexCashFlowHelper.queryExRate(copyTradeBill,tradebill.getDate("adjustsettledate_far"));
        }else{
            //解约近端取调整即期交割日的汇率
            marketRate = ForexCashFlowHelper.queryExRate(tradebill,tradebill.getDate("adjustsettledate"));
        }
  		//回写被拆分现金流的金额和使用汇率
  		for (DynamicObject cashflow : writeBackCol_buy) {
            BigDecimal amt_new = bill.getBigDecimal("restamt1").multiply(buyAmtDir);
  			cashflow.set("cfpayamount", amt_new);
  			// Only the first entry of each written-back flow gets the market rate as its use rate.
  			DynamicObject entrys = cashflow.getDynamicObjectCollection("entrys").get(0);
			entrys.set("cfuserate", marketRate);
  		}
  		
  		// The sell loop is guarded by a non-empty check; the buy loop simply runs zero times on an
  		// empty list.
  		if(EmptyUtil.isNoEmpty(writeBackCol_sell)) {
  			for (DynamicObject cashflow :  writeBackCol_sell) {
                BigDecimal amt_new = bill.getBigDecimal("restamt2").multiply(buyAmtDir.negate());
                cashflow.set("cfpayamount", amt_new);
  				DynamicObject entrys = cashflow.getDynamicObjectCollection("entrys").get(0);
				entrys.set("cfuserate", marketRate);
  			}
  		}
		  
        if (saveCol.size() > 0) {
            SaveServiceHelper.save(saveCol.toArray(new DynamicObject[0]));
        }
        if (delCol.size() > 0) {
            DeleteServiceHelper.delete("tm_cashflow",
                    new QFilter[]{new QFilter("id", "in", delCol)});
        }

        // Created after the cash flows are saved and deleted, as in delivery, and then passed to
        // the profit-and-loss step and the trade update.
        DynamicObject bizRecord = genBizRecord(bill, bizOp.getValue());
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        //解约也需要生成损益计提单
        genPlBizRecord(tradebill, bill,bizRecord);

        dealTradeBill_Forex(tradebill, bill, bizOp.getValue(), bizRecord);

        //重新排序现金流号
        DynamicObject[] buyCashFlowCol = TmcDataServiceHelper.load("tm_cashflow", "billno,cfbizrecordid,cfishis,cfpaydate,cfcurrency,cfpayamount,cfprincipal,no,cffixrate,cfuserate",
                new QFilter[]{filter_cashflow,new QFilter("cfdirection","=","buy")});
        // After deletion and the trade update, buy flows are reloaded from storage, renumbered and
        // written with update; any field that reSetCashFlowNo needs must be in the loaded field
        // list above.
        if(EmptyUtil.isNoEmpty(buyCashFlowCol)) {
        	List<DynamicObject> list = Arrays.stream(buyCashFlowCol).collect(Collectors.toList());
        	reSetCashFlowNo(list);
        	 SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
        }
        
        DynamicObject[] sellCashFlowCol = TmcDataServiceHelper.load("tm_cashflow", "billno,cfbizrecordid,cfishis,cfpaydate,cfcurrency,cfpayamount,cfprincipal,no,cffixrate,cfuserate", 
        		new QFilter[]{filter_cashflow,new QFilter("cfdirection","=","sell")});
        // Same renumbering for sell flows, kept separate so each direction is numbered on its own.
        if(EmptyUtil.isNoEmpty(sellCashFlowCol)) {
        	List<DynamicObject> list = Arrays.stream(sellCashFlowCol).collect(Collectors.toList());
        	reSetCashFlowNo(list);
        	 SaveServiceHelper.update(list.toArray(new DynamicObject[0]));
        }
        
    }

    protected void expiredDey_ForexSwap(DynamicObject tradebill,DynamicObject bill,BizOperateEnum bizOp) {
        // Saved first because its exrate field supplies the fixed rate for the new delivery flows
        // below.
        DynamicObject bizRecord = genBizRecord(bill, bizOp.getValue());
        SaveServiceHelper.save(new DynamicObject[]{bizRecord});

        QFilter filter_cashflow = new QFilter("billid", "=", tradebill.getPkValue());
        DynamicObject[] bak = CashFlowHelper.copyCashFlow(new QFilter[]{filter_cashflow},bill.getLong("id"));
        SaveServiceHelper.save(bak);


        Set<Long> delCol = new HashSet<>(2);
        List<DynamicObject> updateCol = new ArrayList<>(10);
        List<DynamicObject> insertCol = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_buy = new ArrayList<>(2);
        List<DynamicObject> writeBackCol_sell = new ArrayList<>(2);


        BigDecimal buyAmtDir = BigDecimal.ONE;
        //双边交易金额方向
        if (TradeDirectionEnum.sell.getValue().equals(tradebill.getString("tradedirect"))){buyAmtDir = buyAmtDir.negate();}
        if (bizOp.getValue().indexOf("_f") > 0){buyAmtDir = buyAmtDir.negate(); }


        //首先拆分买入现金流，先修改再删除被拆分对象，新生成的交割现金流还是加到买入现金流处理
        List<DynamicObject> buyCol = new ArrayList<>(10);
        // Same split, write-back and numbering steps as early delivery; only the rates differ.
        splitCashFlow(tradebill, bill, "buy", buyCol, delCol, writeBackCol_buy,true);
        for (DynamicObject cashflow : writeBackCol_buy) {
            BigDecimal amt_new = bill.getBigDecimal("restamt1").multiply(buyAmtDir);
            cashflow.set("cfpayamount", amt_new);
        }
        // Expiry always takes the bill's execution rate as use rate, whatever the rate calculation
        // method.
        BigDecimal useRate = bill.getBigDecimal("execexrate");
        BigDecimal fixRate = bizRecord.getBigDecimal("exrate");

        DynamicObject newCashflowBuy = createCashFlow_Forex(tradebill, "buy", tradebill.getDynamicObject("currency"), bill.getBigDecimal("bizamt1").multiply(buyAmtDir),
                bill.getDate("deliverydate"), fixRate, useRate, Boolean.TRUE,null);
        insertCol.add(newCashflowBuy);
        buyCol.add(newCashflowBuy);
        reSetCashFlowNo(buyCol);
        buyCol.remove(newCashflowBuy);
        updateCol.addAll(buyCol);


        List<DynamicObject> sellCol = new ArrayList<>(10);
        splitCashFlow(tradebill, bill, "sell", sellCol, delCol, writeBackCol_sell,true);
        for (DynamicObject cashflow : writeBackCol_sell) {
            BigDecimal amt_new = bill.getBigDecimal("restamt2").multiply(buyAmtDir.negate());
            cashflow.set("cfpayamount", amt_new);
        }
        // Sell delivery flow carries the opposite sign and the same rates and date as the buy
        // flow.
        DynamicObject newCashflowSell = createCashFlow_Forex(tradebill, "sell", tradebill.getDynamicObject("sellcurrency"), bill.getBigDecimal("bizamt2").multiply(buyAmtDir.negate()),
                bill.getDate("deliverydate"), fixRate, useRate, Boolean.TRUE,null);
        insertCol.add(newCashflowSell);
        sellCol.add(newCashflowSell);
        reSetCashFlowNo(sellCol);
        sellCol.remove(newCashflowSell);
        updateCol.addAll(sellCol);


        if (insertCol.size() > 0) {
            SaveServiceHelper.save(insertCol.toArray(new DynamicObject[0]));
        }
        if (updateCol.size() > 0) {
            SaveServiceHelper.save(updateCol.toArray(new DynamicObject[0]));
        }
        if (delCol.size() > 0) {
            DeleteServiceHelper.delete("tm_cashflow",
                    new QFilter[]{new QFilter("id", "in", delCol)});
        }

        // Profit and loss are recorded after all cash flow changes are persisted, and the trade is
        // updated last, matching the order of the other handlers.
        genPlBizRecord(tradebill, bill ,bizRecord);

        dealTradeBill_Forex(tradebill, bill, bizOp.getValue(), bizRecord);
    }


}
