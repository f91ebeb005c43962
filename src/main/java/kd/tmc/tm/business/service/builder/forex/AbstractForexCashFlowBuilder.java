/*
 * Builds the foreign-exchange cash flow rows for a trade bill and refreshes their rates later.
 * bulidCashFlow creates one main row through createCashFlowData. That method sets the row type,
 * then calls the subclass hooks for pay date, currency, pay amount and extra fields. For spot
 * (tm_forex) or forward (tm_forex_forward) deals it then adds a child reset row holding the fix
 * rate and a quoted use rate; the reset row reads the parent's id, number and pay date, so the
 * parent must be fully built first. refresh reloads stored rows for the bill, updates the first
 * sub-entry's use rate and, for non-deliverable deals, recomputes the pay amount.
 */
package kd.tmc.tm.business.service.builder.forex;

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
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.DeliveryWayEnum;
import kd.tmc.tm.common.helper.ForexCashFlowHelper;

public abstract class AbstractForexCashFlowBuilder extends AbstractCashFlowBuilder {

    private final static Log logger = LogFactory.getLog(AbstractForexCashFlowBuilder.class);

    /**
     * The model may be either a form data model or a loaded DynamicObject. Both branches choose
     * the reset row by entity name, and any other entity gets only the main row numbered "1".
     */
    @Override
    protected List<Map<String, Object>> bulidCashFlow() {
        List<Map<String, Object>> datas = new ArrayList<>();

        int index = 1;
        Map<String, Object> cashFlow = this.createCashFlowData(index);
        datas.add(cashFlow);

        if (model.getModel() instanceof  IDataModel) {
            IDataModel dataModel = (IDataModel) model.getModel();
            if ("tm_forex".equals(dataModel.getDataEntityType().getName())) {
                Map<String, Object> resetCashFlow = createResetCashFlowData(cashFlow);

                datas.add(resetCashFlow);
            }
            if ("tm_forex_forward".equals(dataModel.getDataEntityType().getName())) {
                Map<String, Object> resetCashFlow = this.createResetCashFlowData_FWD(cashFlow);
                datas.add(resetCashFlow);
            }
        } else if(model.getModel() instanceof DynamicObject) {
            DynamicObject dataModel = (DynamicObject) model.getModel();
            if ("tm_forex".equals(dataModel.getDataEntityType().getName())) {
                Map<String, Object> resetCashFlow = createResetCashFlowData(cashFlow);

                datas.add(resetCashFlow);
            }
            if ("tm_forex_forward".equals(dataModel.getDataEntityType().getName())) {
                Map<String, Object> resetCashFlow = this.createResetCashFlowData_FWD(cashFlow);
                datas.add(resetCashFlow);
            }
        }

        return datas;
    }

    /**
     * 创建现金流信息
     * @param index
     * @return
     */
    protected Map<String, Object> createCashFlowData(int index) {
        // Delivery way is read from whichever model form is present; if neither form matches, it
        // stays null and the row is typed as capital.
        String deliveryWay = null;
        if (model.getModel() instanceof  IDataModel) {
            IDataModel dataModel = (IDataModel) model.getModel();
            deliveryWay = (String) dataModel.getValue("deliveryway");
        }else if(model.getModel() instanceof DynamicObject){
            DynamicObject bill = (DynamicObject) model.getModel();
            deliveryWay = bill.getString("deliveryway");
        }
        Map<String, Object> cashFlow = new HashMap<>();
        cashFlow.put("id", DBServiceHelper.genGlobalLongId());
        cashFlow.put("no", String.valueOf(index));
        if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
            // 只有无本交割要填充损益类型
            cashFlow.put("cftype", CashFlowTypeEnum.pl);
        } else {
            // 本金类型
            cashFlow.put("cftype", CashFlowTypeEnum.capital);
        }
        // cfishis must be set before buildBillUpdateData, which unboxes it as a Boolean; false
        // here means the pay amount is computed once more there.
        cashFlow.put("cfishis", Boolean.FALSE);

        // Pay date is filled first because the forward reset row later reads cfpaydate from this
        // map; initPayAmount is repeated by buildBillUpdateData on this non-historical row.
        initPayDate(cashFlow);
        initCurrency(cashFlow);
        initPayAmount(cashFlow);
        initOtherData(cashFlow);
        cashFlow = buildBillUpdateData(cashFlow);
        cashFlow.put("cfdealrival", model.getValue("counterparty"));
        return cashFlow;
    }

    /**
     * Rebuilds a cash flow map from a stored tm_cashflow bill, copying its number, dates, amounts,
     * valuation fields and history flag without recalculating anything.
     */
    @Override
    protected Map<String, Object> initCashFlow(DynamicObject bill) {
        Map<String, Object> cashFlow = new HashMap<>();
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

    /**
     * Historical rows (cfishis true) are returned as stored; any other row gets its pay amount
     * recalculated from the current trade bill through the subclass's initPayAmount.
     */
    @Override
    protected Map<String, Object> buildBillUpdateData(Map<String, Object> cashFlow) {
        if ((Boolean) cashFlow.get("cfishis")) {
            return cashFlow;
        }
        // 重算付款金额
        this.initPayAmount(cashFlow);
        return cashFlow;
    }

    /**
     * 创建重置现金流行
     * @param cashFlow
     * @return
     */
    protected Map<String, Object> createResetCashFlowData(Map<String, Object> cashFlow) {
        // The reset row is a child of the main row: pid points at the parent id and its number
        // extends the parent's, e.g. parent "1" gives "1.1".
        Map<String, Object> resetRow = new HashMap<>();
        resetRow.put("id", DBServiceHelper.genGlobalLongId());
        resetRow.put("pid", cashFlow.get("id"));
        resetRow.put("no", cashFlow.get("no") + ".1");
        resetRow.put("cftype", "");
        resetRow.put("cfratefixdate", model.getValue("bizdate"));
        resetRow.put("cffixrate", model.getValue("spotrate"));

        // The quote source is the forex quote on the pricing rule, priced at the bill's
        // settledate.
        DynamicObject pricerule = (DynamicObject) model.getValue("pricerule");
        Long fqId = pricerule.getDynamicObject("forexquote").getLong("id");
        String fxQuote = (String) model.getValue("fxquote");
        ForexQuoteInfo preExrateInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, null,
                (Date) model.getValue("settledate"));

        // 汇率重估日使用买入卖出汇率的处理
        String dir = (String) model.getValue("tradedirect");
        String pair = (String) model.getValue("pair");
        // A buy whose pair matches the returned quote pair, or a sell whose pair differs from it,
        // takes the sell price; every other case takes the buy price.
        BigDecimal preExrate;
        if (((dir.equals(TradeDirectionEnum.buy.getValue()) && pair.equals(preExrateInfo.getFxquote())) ||
                (dir.equals(TradeDirectionEnum.sell.getValue()) && !pair.equals(preExrateInfo.getFxquote())))) {
            // 买
            preExrate = preExrateInfo.getSellPrice();
        }
        else {
            // 卖
            preExrate = preExrateInfo.getBuyPrice();
        }
        // When the returned quote is for a different pair than the requested fxquote, the rate is
        // inverted to 10 decimals with HALF_UP, e.g. 7.2 becomes 0.1388888889; a zero price makes
        // this BigDecimal division throw.
        String fq = preExrateInfo.getFxquote();
        // 若汇率对不同，需要倒数
        if (!fq.equals(fxQuote)) {
            BigDecimal newExRate = BigDecimal.ONE.divide(preExrate, 10, RoundingMode.HALF_UP);
            logger.info("取到的汇率{}，汇率倒数{}", preExrate, newExRate);
            preExrate = newExRate;
        }
        resetRow.put("cfuserate", preExrate);
        return resetRow;
    }

    /**
     * 创建远期的重置现金流行
     * @param cashFlow
     * @return
     */
    protected Map<String, Object> createResetCashFlowData_FWD(Map<String, Object> cashFlow) {
        // Uses the same parent link and ".1" numbering as the spot reset row, but the quote is
        // taken at the parent's cfpaydate, so initPayDate must already have filled it.
        Map<String, Object> resetRow = new HashMap<>();
        resetRow.put("id", DBServiceHelper.genGlobalLongId());
        resetRow.put("pid", cashFlow.get("id"));
        resetRow.put("no", cashFlow.get("no") + ".1");
        resetRow.put("cftype", "");

        Date paydate = (Date) cashFlow.get("cfpaydate");

        DynamicObject pricerule = (DynamicObject) model.getValue("pricerule");
        Long fqId = pricerule.getDynamicObject("forexquote").getLong("id");
        String fxQuote = (String) model.getValue("fxquote");
        ForexQuoteInfo preExrateInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, fxQuote, null, paydate);

        // 汇率重估日使用买入卖出汇率的处理
        String dir = (String) model.getValue("tradedirect");
        String pair = (String) model.getValue("pair");
        BigDecimal preExrate;
        // Same side and inversion rules as createResetCashFlowData: a buy with a matching pair or
        // a sell with a differing pair uses the sell price, and a mismatched quote pair is
        // inverted to 10 decimals.
        if (((dir.equals(TradeDirectionEnum.buy.getValue()) && pair.equals(preExrateInfo.getFxquote())) ||
                (dir.equals(TradeDirectionEnum.sell.getValue()) && !pair.equals(preExrateInfo.getFxquote())))) {
            // 买
            preExrate = preExrateInfo.getSellPrice();
        }
        else {
            // 卖
            preExrate = preExrateInfo.getBuyPrice();
        }
        String fq = preExrateInfo.getFxquote();
        // 若汇率对不同，需要倒数
        if (!fq.equals(fxQuote)) {
            BigDecimal newExRate = BigDecimal.ONE.divide(preExrate, 10, RoundingMode.HALF_UP);
            logger.info("取到的汇率{}，汇率倒数{}", preExrate, newExRate);
            preExrate = newExRate;
        }
        resetRow.put("cffixrate", model.getValue("spotrate"));
        resetRow.put("cfuserate", preExrate);

        // 无本交割的重估日为付款日按工作日历前推交割延迟天数
        String deliverWay = (String) model.getValue("deliveryway");
        // For non-deliverable deals the fixing date is the pay date moved back settledelay working
        // days on the bill's work calendar; deliverable forwards leave cfratefixdate unset.
        if (DeliveryWayEnum.non_deliverable.getValue().equals(deliverWay)) {
            DynamicObjectCollection wc = (DynamicObjectCollection) model.getValue("workcalendar");
            int offset = (int) model.getValue("settledelay");
            resetRow.put("cfratefixdate", TradeBusinessHelper.callSettleDelayDate(wc, paydate, -offset));
        }
        return resetRow;
    }

    /**
     * Subclasses fill cfpaydate, cfcurrency and cfpayamount for their leg; initOtherData is
     * optional and does nothing by default.
     */
    protected abstract void initPayDate(Map<String, Object> cashFlow);

    protected abstract void initCurrency(Map<String, Object> cashFlow);

    protected abstract void initPayAmount(Map<String, Object> cashFlow);

    protected void initOtherData(Map<String, Object> cashFlow) {};

    /**
     * Adds the leg-specific trade bill fields read by this builder and its subclasses to the
     * parent's selector list.
     */
    @Override
    protected List<String> getTradeBillSelector() {
        List<String> sic = super.getTradeBillSelector();
        sic.add("buymarket");
        sic.add("sellmarket");
        sic.add("settleamt");
        sic.add("settlecurrency");
        sic.add("deliveryway");
        sic.add("amount");
        sic.add("sellamount");
        sic.add("currency");
        sic.add("sellcurrency");
        sic.add("isdaterange");
        sic.add("adjsettledate_end");
        sic.add("adjustsettledate");
        sic.add("fxquote");
        sic.add("pair");
        sic.add("spotrate");
        return sic;
    }

    /**
     * Returns the pay date together with a date derived from it by TcDateUtils.getLastDay with an
     * offset of 1.
     */
    @Override
    protected Date[] getIntDate(Map<String, Object> cashFlow, ModelAgent model) {
        Date payDate = (Date) cashFlow.get("cfpaydate");
        return new Date[] { payDate, TcDateUtils.getLastDay(payDate, 1) };
    }

    /**
     * True only when pair and fxquote are both non-empty and equal; subclasses use it to choose
     * between the direct and the reciprocal pay amount formulas.
     */
    protected boolean isSameFx(DynamicObject tradebill) {
        String pair = tradebill.getString("pair");
        String fxquote = tradebill.getString("fxquote");
        if (EmptyUtil.isAnyoneEmpty(pair, fxquote)) {
            return false;
        } else {
            return pair.equals(fxquote);
        }
    }

    /**
     * 刷新现金流的使用汇率，无本交割时同时重算付款金额。
     * @param model
     * @return 刷新后的现金流，无需刷新时返回null。
     */
    @Override
    public DynamicObject[] refresh(ModelAgent model) {
        // Rows are selected by bill id. When the subclass's direction filter is non-empty, they
        // are also limited to that direction and to non-historical rows; otherwise historical rows
        // are loaded too.
        DynamicObject tradeBill = (DynamicObject) model.getModel();
        Long id = tradeBill.getLong("id");
        QFilter filter = new QFilter("billid", "=", id);
        String direction = getFilter();
        if (EmptyUtil.isNoEmpty(direction)) {
            filter.and("cfdirection", "=", getFilter())
                    .and("cfIsHis", "=", Boolean.FALSE);
        }
        DynamicObject cashFlows[] = TmcDataServiceHelper.load("tm_cashflow", "cfPayDate,cfCurrency,cfPayAmount," +
                "cfPrincipal,cfFixRate,cfUseRate", filter.toArray());
        // The parent's isRefresh decides whether any work is needed; null tells the caller nothing
        // was refreshed.
        if (!isRefresh(model, cashFlows)) {
            return null;
        }

        for (DynamicObject cashFlow : cashFlows) {
            // Rows without sub-entries have no reset row and are skipped; otherwise the first
            // sub-entry is treated as the reset row whose use rate is replaced.
            DynamicObjectCollection entrys = cashFlow.getDynamicObjectCollection("entrys");
            if (entrys.size() == 0) {
                continue;
            }
            DynamicObject subRow = entrys.get(0);
            Date cfPayDate = cashFlow.getDate("cfPayDate");

            BigDecimal exRate = ForexCashFlowHelper.queryExRate(tradeBill, cfPayDate);
            subRow.set("cfuserate", exRate);


            String deliveryWay = tradeBill.getString("deliveryway");
            // Only non-deliverable deals get cfpayamount recomputed, from the stored principal,
            // the reset row's fixed rate and the newly queried use rate.
            if (DeliveryWayEnum.non_deliverable.getValue().equals(deliveryWay)) {
                BigDecimal cfPrincipal = cashFlow.getBigDecimal("cfPrincipal");
                BigDecimal cfFixRate = subRow.getBigDecimal("cfFixRate");
                BigDecimal cfPayAmount = ForexCashFlowHelper.calcPayAmount_fwd(tradeBill, cfPrincipal, cfFixRate, exRate);
                cashFlow.set("cfpayamount", cfPayAmount);
            }
        }
        return cashFlows;
    }
}
