/*
 * Builds the position cash-flow rows for a forex swap trade as maps. It makes a near leg numbered
 * "1" and, for deliverable swaps, a far leg numbered "2", each followed by a child reset row that
 * holds the fixed rate and a market use rate. Subclasses supply the currency, signed amount and
 * direction for one side, buy or sell. The "no" value set first in createCashFlowData is what the
 * later steps check to choose near or far fields. refresh reloads stored cash flows for one
 * direction and rewrites the use rate on the first entry of each.
 */
package kd.tmc.tm.business.service.builder.swap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.ForexCashFlowHelper;

/**
 * 外汇掉期头寸明细生成
 * 
 */
public abstract class AbstractForexSwapsCashFlowBuilder extends AbstractCashFlowBuilder {

    private static final Log logger = LogFactory.getLog(AbstractForexSwapsCashFlowBuilder.class);

    /**
     * Each reset row reads the id and number of the position row just built, so it must be created
     * right after that row. Non-deliverable swaps yield two rows (near position and near reset);
     * deliverable ones yield four.
     */
    @Override
    protected List<Map<String, Object>> bulidCashFlow() {
        List<Map<String, Object>> dataList = new ArrayList<>();
        //生成近端头寸现金流
        int index =1;
        Map<String, Object> cashFlow = createCashFlowData(index);
        dataList.add(cashFlow);
        //创造近端重定价现金流
        Map<String, Object> resetCashFlow = createResetCashFlowData(cashFlow);
        dataList.add(resetCashFlow);
        String deliveryWay  = (String) model.getValue("deliveryway");
        if(DeliveryWayEnum.deliverable.getValue().equals(deliveryWay)){
            //生成远期头寸现金流
            index =2;
            cashFlow = createCashFlowData(index);
            dataList.add(cashFlow);
            //生成远期重定价现金流
            resetCashFlow = createResetCashFlowData(cashFlow);
            dataList.add(resetCashFlow);
        }
        return dataList;
    }

    /**
     * The reset row links to its parent through pid and appends ".1" to the parent number, so "2"
     * becomes "2.1". Its fixed rate is the trade's spot rate for the near leg and its forward rate
     * for any other leg. Its use rate comes from the price rule's forex quote at that leg's
     * adjusted settle date.
     */
    protected Map<String, Object> createResetCashFlowData(Map<String, Object> cashFlow) {
        Map<String, Object> resetRow = new HashMap<>();
        resetRow.put("id", DBServiceHelper.genGlobalLongId());
        resetRow.put("pid", cashFlow.get("id"));
        resetRow.put("no", cashFlow.get("no") + ".1");
        resetRow.put("cftype", "");
        resetRow.put("cfratefixdate", model.getValue("bizdate"));
        //近端或者远期汇率
        Long fqId = ((DynamicObject)model.getValue("pricerule")).getDynamicObject("forexquote").getLong("id");
        String fxQuote = (String) model.getValue("fxquote");
        String pair = (String) model.getValue("pair");
        String dir = (String) model.getValue("tradedirect");
        BigDecimal exrate;
        ForexQuoteInfo fxInfo;
        BigDecimal useRate;
        if(cashFlow.get("no").equals("1")){
            exrate = (BigDecimal) model.getValue("spotrate");
            Date dm = (Date) model.getValue("adjustsettledate");
            fxInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, null, dm);
            // Near leg: the sell price is used when buying in the returned quote's orientation or
            // selling against it, otherwise the buy price. The far branch below applies the mirror
            // rule, matching the reversed sign of far amounts in the subclasses.
            if( (TradeDirectionEnum.buy.getValue().equals(dir) && pair.equals(fxInfo.getFxquote()))
                    || (TradeDirectionEnum.sell.getValue().equals(dir) && !pair.equals(fxInfo.getFxquote()))
            ){
                useRate = fxInfo.getSellPrice();
            }else {
                useRate = fxInfo.getBuyPrice();
            }
        }else{
            exrate = (BigDecimal) model.getValue("forwrate");
            Date dm = (Date) model.getValue("adjustsettledate_far");
            fxInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, null, dm);
            if( (TradeDirectionEnum.sell.getValue().equals(dir) && pair.equals(fxInfo.getFxquote()))
                    || (TradeDirectionEnum.buy.getValue().equals(dir) && !pair.equals(fxInfo.getFxquote()))
            ){
                useRate = fxInfo.getSellPrice();
            }else {
                useRate = fxInfo.getBuyPrice();
            }
        }
        String fq = fxInfo.getFxquote();
        // When the returned quote orientation differs from the trade's fxquote, the rate is
        // inverted to 10 decimals, half up, so 7.2 becomes 0.1388888889.
        if(!fq.equals(fxQuote)) {
            //需要取倒数
            BigDecimal newExRate = BigDecimal.ONE.divide(useRate,10, RoundingMode.HALF_UP);
            logger.info("取到的汇率{}，汇率倒数{}",useRate,newExRate);
            useRate = newExRate;
        }
        resetRow.put("cffixrate", exrate);
        resetRow.put("cfuserate", useRate);
        return resetRow;
    }

    /**
     * Adds the far-leg fields and the near amounts that the subclasses and reset logic read from
     * the model to the parent's field list.
     */
    @Override
    protected List<String> getTradeBillSelector() {
        List<String> sic = super.getTradeBillSelector();
        sic.add("adjustsettledate_far");
        sic.add("sellcurrency_far");
        sic.add("buycurrency_far");
        sic.add("sellmarket_far");
        sic.add("buymarket_far");
        sic.add("buyamount_far");
        sic.add("sellamount_far");

        sic.add("amount");
        sic.add("sellamount");
        return sic;
    }

    /**
     * The number must be set before the init calls, because pay date and amount branch on it.
     * buildBillUpdateData then recomputes the amount for the non-historical row. The counterparty
     * is set on whatever map it returns.
     */
    protected Map<String, Object> createCashFlowData(int index) {
        Map<String, Object> cashFlow = new HashMap<>();
        cashFlow.put("id", DBServiceHelper.genGlobalLongId());
        cashFlow.put("no", String.valueOf(index));
        cashFlow.put("cftype", CashFlowTypeEnum.capital);
        cashFlow.put("cfishis", Boolean.FALSE);
        initPayDate(cashFlow);
        initCurrency(cashFlow);
        initPayAmount(cashFlow);
        initOtherData(cashFlow);
        cashFlow = buildBillUpdateData(cashFlow);

        cashFlow.put("cfdealrival", model.getValue("counterparty"));
        return cashFlow;
    }

    /**
     * Maps a stored cash-flow bill back to the same keys used by newly built rows, taking the
     * number from billno.
     */
    @Override
    protected Map<String, Object> initCashFlow(DynamicObject bill) {
        Map<String, Object> cashFlow = new HashMap<>(10);
        cashFlow.put("no", bill.getString("billno"));
        cashFlow.put("cfpaydate", bill.getDate("cfpaydate"));
        cashFlow.put("cfcurrency", bill.getDynamicObject("cfcurrency"));
        cashFlow.put("cfpayamount", bill.getBigDecimal("cfpayamount"));
        cashFlow.put("cfamount", bill.get("cfamount"));
        cashFlow.put("cfpv", bill.get("cfpv"));
        cashFlow.put("cftheta", bill.get("cftheta"));
        cashFlow.put("cfdiscfactor", bill.get("cfdiscfactor"));
        cashFlow.put("cfdealrival", bill.get("cfdealrival"));
        cashFlow.put("cfishis", bill.get("cfishis"));
        return cashFlow;
    }

    @Override
    protected Map<String, Object> buildBillUpdateData(Map<String, Object> cashFlow) {
        // Historical rows are returned unchanged, and other rows get their amount recomputed from
        // the current trade. cfishis must be non-null here because it is unboxed.
        if((Boolean) cashFlow.get("cfishis")){
            return cashFlow;
        }
        initPayAmount(cashFlow);
        return cashFlow;
    }

    /**
     * 初始化币种
     * @param cashFlow
     */
    protected abstract void initCurrency(Map<String, Object> cashFlow);

    /**
     * 初始化金额
     * @param cashFlow
     */
    protected abstract void initPayAmount(Map<String, Object> cashFlow);

    /**
     * 初始化其他数据
     * @param cashFlow
     */
    protected void initOtherData(Map<String, Object> cashFlow){
    }

    protected void initPayDate(Map<String, Object> cashFlow){
        // Only number "1" is the near leg; any other number pays on the far adjusted settle date.
        if(cashFlow.get("no").equals("1")){
            cashFlow.put("cfpaydate",model.getValue("adjustsettledate"));
        }else{
            cashFlow.put("cfpaydate",model.getValue("adjustsettledate_far"));
        }
    }

    @Override
    protected Date[] getIntDate(Map<String, Object> cashFlow, ModelAgent model) {
        if(cashFlow.get("no").equals("1")){
            return new Date[]{(Date) model.getValue("adjustsettledate"),
                    TcDateUtils.getLastDay((Date) model.getValue("adjustsettledate"), 1)};
        }
        return new Date[]{(Date) model.getValue("adjustsettledate_far"),
                TcDateUtils.getLastDay((Date) model.getValue("adjustsettledate_far"), 1)};
    }

    @Override
    public DynamicObject[] refresh(ModelAgent model) {
        DynamicObject tradeBill = (DynamicObject) model.getModel();
        Long id = tradeBill.getLong("id");
        // Rows are always filtered by trade id. The direction and non-historical conditions are
        // added only when the subclass's getFilter returns a non-empty value.
        QFilter filter = new QFilter("billid","=",id);
        String direction = getFilter();
        if(EmptyUtil.isNoEmpty(direction)){
            filter.and("cfdirection","=",getFilter()).and("cfIsHis","=",false);
        }
        DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow", "cfPayDate,cfUseRate,cfBizRecordId", filter.toArray());
        // Returns null without changes when isRefresh rejects this model and rows.
        if(!isRefresh(model, cashFlows)) {
            return null;
        }
        // The swap direction of every linked business record is fetched in one query instead of
        // one per row.
        Set<Object> bizRecordIds = Arrays.stream(cashFlows).map( o -> o.get("cfBizRecordId")).collect(Collectors.toSet());
        DynamicObjectCollection bizRecordCol = QueryServiceHelper.query("tm_bizRecord","id,swapDir", new QFilter("id","in",bizRecordIds).toArray());
        Map<Object,Object> bizRecordId2swapDirMap = bizRecordCol.stream().collect(Collectors.toMap(
                o->o.get("id"),o->o.get("swapDir")
        ));
        for(DynamicObject cashFlow:cashFlows) {
            DynamicObjectCollection entrys = cashFlow.getDynamicObjectCollection("entrys");
            // Rows without entries are skipped, and only the first entry receives the new use
            // rate.
            if(entrys.size() == 0) {
                continue;
            }
            DynamicObject subRow = entrys.get(0);
            Date cfPayDate = cashFlow.getDate("cfPayDate");
            Object bizRecordId = cashFlow.get("cfBizRecordId");
            // A row is treated as far only when its record's swapDir is "isfar"; a missing record
            // or any other value counts as near.
            boolean isNear = !"isfar".equals(bizRecordId2swapDirMap.get(bizRecordId));
            BigDecimal exRate = ForexCashFlowHelper.queryExRate_forexSwap(tradeBill, cfPayDate, isNear);
            subRow.set("cfuserate", exRate);
        }
        return cashFlows;
    }
}
