/*
 * Builds the cash-flow rows for a forex option trade bill. When the subclass allows it,
 * bulidCashFlow makes one main row and one child row. The main row gets a new id, a number, a type
 * chosen by delivery way, and the counterparty. The subclass then fills in the pay date, currency,
 * direction and pay amount. The child row points to the main row through pid and holds the fixing
 * date, the contract rate and a market rate taken on the adjusted settle date. refresh reloads the
 * stored rows, resets each child's used rate and, for non-deliverable trades, recomputes the pay
 * amount.
 */
package kd.tmc.tm.business.service.builder.option;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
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
import kd.tmc.tm.common.helper.ForexOptionsHelper;

/**
 * @Description: 外汇期权现金流构造器基类
 */
public abstract class AbstractForexOptionsCashFlowBuilder extends AbstractCashFlowBuilder {

    private static final Log logger = LogFactory.getLog(AbstractForexOptionsCashFlowBuilder.class);

    @Override
    protected List<Map<String, Object>> bulidCashFlow() {
        List<Map<String, Object>> datas = new ArrayList<>();
        // When the subclass declines, the method returns an empty list rather than null.
        if (isCreateCashFlow()) {
            int index = 1;
            Map<String, Object> cashFlow = createCashFlowData(index);
            datas.add(cashFlow);
            // The child row is built from the finished main row because it copies that row's id
            // and no, so the main row has to be created first.
            Map<String, Object> resetCashFlow = createResetCashFlowData(cashFlow);
            datas.add(resetCashFlow);
        }
        return datas;
    }

    protected abstract boolean isCreateCashFlow();

    /**
     * 构造现金流量行
     */
    protected Map<String, Object> createCashFlowData(int index) {
        // The delivery way is read from the form data model or from the loaded bill, depending on
        // what the agent wraps. If it wraps neither, the value stays null and the row falls
        // through to the capital type.
        String deliveryWay = null;
        if (model.getModel() instanceof IDataModel) {
            IDataModel dataModel = (IDataModel) model.getModel();
            deliveryWay = (String) dataModel.getValue("deliveryway");
        } else if (model.getModel() instanceof DynamicObject) {
            DynamicObject bill = (DynamicObject) model.getModel();
            deliveryWay = bill.getString("deliveryway");
        }
        Map<String, Object> cashFlow = new HashMap<>();

        long payId = DBServiceHelper.genGlobalLongId();
        cashFlow.put("id", payId);
        cashFlow.put("no", String.valueOf(index));

        // Only a non-deliverable trade gets the profit-and-loss type. Any other value, null
        // included, gives capital.
        if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
            cashFlow.put("cftype", CashFlowTypeEnum.pl);
        } else {
            cashFlow.put("cftype", CashFlowTypeEnum.capital);
        }

        // Setting this to false makes buildBillUpdateData below run initPayAmount instead of
        // returning the row as it is.
        cashFlow.put("cfishis", Boolean.FALSE);
        DynamicObject counterParty = (DynamicObject) model.getValue("counterparty");
        // The counterparty key is only put when a counterparty is set, so the map may lack
        // cfdealrival.
        if (EmptyUtil.isNoEmpty(counterParty)) {
            cashFlow.put("cfdealrival", counterParty.getPkValue());
        }
        // 获取 支付日，币别，方向
        initOtherData(cashFlow);
        initPayAmount(cashFlow);
        // Because cfishis is FALSE here, this call runs the subclass's initPayAmount again on the
        // same map.
        cashFlow = buildBillUpdateData(cashFlow);
        return cashFlow;
    }

    /**
     * 构造外汇期权现金流的子分录行
     */
    protected Map<String, Object> createResetCashFlowData(Map<String, Object> cashFlow) {
        Map<String, Object> resetRow = new HashMap<>();
        resetRow.put("id", DBServiceHelper.genGlobalLongId());
        resetRow.put("pid", cashFlow.get("id"));
        // The child number is the parent number plus ".1", so parent "1" gives "1.1".
        resetRow.put("no", cashFlow.get("no") + ".1");
        resetRow.put("cftype", "");
        resetRow.put("cfratefixdate", model.getValue("adjexpiredate"));
        resetRow.put("cffixrate", model.getValue("exchangerate"));
        // This is the market rate on the adjusted settle date, taken from getMarketRate below.
        resetRow.put("cfuserate", getMarketRate());
        return resetRow;
    }

    protected BigDecimal getMarketRate() {
        // The price rule and its forexquote must both be set, or this dereference throws.
        Long fqId = ((DynamicObject) model.getValue("pricerule")).getDynamicObject("forexquote").getLong("id");
        String fxQuote = (String) model.getValue("fxquote");
        Date dm = (Date) model.getValue("adjustsettledate");
        // 取结算日的市场数据
        ForexQuoteInfo fxInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, null, dm);
        String dir = (String) model.getValue("tradedirect");
        String tradeType = (String) model.getValue("tradetype");
        String pair = (String) model.getValue("pair");
        String fq = fxInfo.getFxquote();
        // 获取到的pair和fxquote不一致时，市场汇率取相反的，PAIR: USD/HKD <<=>> FQ: HKD/USD
        BigDecimal marketRate;
        // pair is the bill's currency pair and fq is the pair in which the quote came back. When
        // they differ, the buy and sell cases swap, as the comments inside the branches show.
        if (pair.equals(fq)) {
            if (ForexOptionsHelper.callAndBuyORPutAndsell(dir, tradeType)) {
                // 买入看涨或卖出看跌，取卖出价
                marketRate = fxInfo.getSellPrice();
            } else {
                // 其余情况取买入价
                marketRate = fxInfo.getBuyPrice();
            }
        } else {
            if (ForexOptionsHelper.callAndSellORPutAndBuy(dir, tradeType)) {
                // 卖出看涨或买入看跌，取卖出价
                marketRate = fxInfo.getSellPrice();
            } else {
                // 其余情况取买入价
                marketRate = fxInfo.getBuyPrice();
            }
        }
        // The test is against the bill's inquiry pair, not against pair. The inverse is kept to 10
        // places with HALF_UP, so 0.0070 becomes 142.8571428571. A zero market rate makes divide
        // throw ArithmeticException.
        if (!fq.equals(fxQuote)) {
            // 获取到的汇率为FQ: JPY/USD，但是询价币对是USD/JPY，汇率需要求倒数
            BigDecimal newExRate = BigDecimal.ONE.divide(marketRate, 10, RoundingMode.HALF_UP);
            logger.info("取到的汇率{}，汇率倒数{}", marketRate, newExRate);
            marketRate = newExRate;
        }
        return marketRate;
    }

    /**
     * 获取即期外汇牌价
     *
     * @return 即期外汇行情信息
     */
    protected ForexQuoteInfo getSportForexInfo() {
        // This uses the same quote source as getMarketRate, but passes no date instead of the
        // settle date.
        Long fqId = ((DynamicObject) model.getValue("pricerule")).getDynamicObject("forexquote").getLong("id");
        String fxQuote = (String) model.getValue("fxquote");
        ForexQuoteInfo fxInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, null, null);
        return fxInfo;
    }

    protected abstract void initOtherData(Map<String, Object> cashFlow);

    protected abstract void initPayAmount(Map<String, Object> cashFlow);

    @Override
    protected Map<String, Object> buildBillUpdateData(Map<String, Object> cashFlow) {
        // Historical rows come back untouched. The cast unboxes, so a null cfishis would throw
        // NullPointerException here.
        if ((Boolean) cashFlow.get("cfishis")) {
            return cashFlow;
        }
        initPayAmount(cashFlow);
        return cashFlow;
    }

    /**
     * 子分录无需更新，原样返回
     */
    @Override
    protected Map<String, Map<String, Object>> buildEntrysUpdateData(Map<String, Map<String, Object>> cashFlows) {
        return cashFlows;
    }

    /**
     * 返回单据查询的属性
     */
    @Override
    protected List<String> getTradeBillSelector() {
        // These extra fields are the ones this builder and its subclasses read through
        // model.getValue, so the loaded bill needs them.
        List<String> sic = super.getTradeBillSelector();
        sic.add("deliveryway");
        sic.add("tradedirect");
        sic.add("adjexpiredate");
        sic.add("sellcurrency");
        sic.add("tradetype");
        sic.add("exchangerate");
        sic.add("sellamount");
        sic.add("fxquote");
        sic.add("settlecurrency");
        sic.add("adjustsettledate");
        sic.add("currency");
        sic.add("amount");
        return sic;
    }

    /**
     * 计息开始日=支付日，计息截止日由支付日推算
     *
     * @param cashFlow 现金流量数据
     * @param model    交易业务单据agent
     */
    @Override
    protected Date[] getIntDate(Map<String, Object> cashFlow, ModelAgent model) {
        // Interest starts on the pay date. The end date comes from TcDateUtils.getLastDay applied
        // to that date with an argument of 1.
        Date payDate = (Date) cashFlow.get("cfpaydate");
        return new Date[]{payDate, TcDateUtils.getLastDay(payDate, 1)};
    }

    @Override
    protected Map<String, Object> initCashFlow(DynamicObject bill) {
        // Copies the stored flag, amount, counterparty and child entries onto the base map, so a
        // stored row keeps its historical status when it is rebuilt.
        Map<String, Object> cashFlow = super.initCashFlow(bill);
        cashFlow.put("cfishis", bill.get("cfishis"));
        cashFlow.put("cfamount", bill.get("cfamount"));
        cashFlow.put("cfdealrival", bill.get("cfdealrival"));
        cashFlow.put("entrys", bill.getDynamicObjectCollection("entrys"));
        return cashFlow;
    }

    /**
     * 判断货币对与询价币对是否相同
     */
    protected boolean isSameFx() {
        String pair = (String) model.getValue("pair");
        String fxquote = (String) model.getValue("fxquote");
        // Returns false when either value is empty, so a missing inquiry pair is treated as "not
        // the same".
        return !EmptyUtil.isAnyoneEmpty(pair, fxquote) && pair.equals(fxquote);
    }

    @Override
    public DynamicObject[] refresh(ModelAgent model) {
        DynamicObject tradeBill = (DynamicObject) model.getModel();
        // Rows are matched to the bill by billid. The direction and non-historical filters are
        // added only when the subclass gives a non-empty direction.
        Long id = tradeBill.getLong("id");
        QFilter filter = new QFilter("billid", "=", id);
        String direction = getFilter();
        if (EmptyUtil.isNoEmpty(direction)) {
            filter.and("cfdirection", "=", getFilter()).and("cfIsHis", "=", false);
        }
        DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow",
                "cfPayDate,cfCurrency,cfPayAmount,cfPrincipal,cfFixRate,cfUseRate", filter.toArray());

        // A null return means no refresh was needed, which is different from an empty array.
        if (!isRefresh(model, cashFlows)) {
            return null;
        }

        for (DynamicObject cashFlow : cashFlows) {
            DynamicObjectCollection entrys = cashFlow.getDynamicObjectCollection("entrys");
            // Rows without a child entry keep their stored values. Only the first child is
            // updated.
            if (entrys.size() == 0) {
                continue;
            }
            DynamicObject subRow = entrys.get(0);
            // The rate is recomputed from the trade bill by ForexCashFlowHelper for each row, not
            // by this class's getMarketRate.
            BigDecimal exRate = ForexCashFlowHelper.getMarketRate(tradeBill);
            subRow.set("cfuserate", exRate);
            String deliveryWay = tradeBill.getString("deliveryway");
            // Only non-deliverable trades get a new pay amount, computed from the stored principal
            // and the new rate. Deliverable rows change only the child's rate.
            if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                BigDecimal cfPrincipal = cashFlow.getBigDecimal("cfPrincipal");
                BigDecimal cfPayAmount = ForexCashFlowHelper.calPayAmt_ForexOption(tradeBill, cfPrincipal, exRate);
                cashFlow.set("cfpayamount", cfPayAmount);
            }
        }
        return cashFlows;
    }

}
