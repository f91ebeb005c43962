/*
 * Builds the cash flow rows of a structured deposit trade: an opening principal row, an interest
 * row, a rate-reset child row tied to the interest row, and a closing principal row. Each pay row
 * gets its amount, discount factor, present value and theta from buildBillUpdateData, while its
 * rates come from callPredictRate or callUsedRate. When the model params hold the key
 * rate_cfg_struct_deposit, dates and rates are parsed from string params instead of bill fields.
 * The other overrides supply the fields to load, the market, the pay-date window and the rules for
 * when rows and rates are refreshed.
 */
package kd.tmc.tm.business.service.builder.structdeposit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.bean.tc.PriceRuleInfo;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.AdjustMethodEnum;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.builder.AbstractCashFlowBuilder;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.helper.StructDepositHelper;

public class StructDepositCashFlowBuilder extends AbstractCashFlowBuilder {

    private static final Log logger = LogFactory.getLog(StructDepositCashFlowBuilder.class);

    @Override
    protected List<Map<String, Object>> bulidCashFlow() {
        // Rows are added in the order "1", "2", "2.1", "3": opening principal, interest, rate
        // reset, closing principal.
        List<Map<String, Object>> datas = new ArrayList<>();
        //本金收付流水
        datas.add(createPayCashFlowData("1"));
        //利息支付流水
        Map<String, Object> towCashFlow = createPayCashFlowData("2");
        // The interest row is held in a variable because the reset row built next takes its id as
        // pid, so it must exist first.
        datas.add(towCashFlow);
        //利率重置流水
        datas.add(createResetCashFlowData(towCashFlow));
        //本金收付流水
        datas.add(createPayCashFlowData("3"));

        return datas;
    }

    /**
     * 生成流水--收付时依赖计算出的利息金额，需先生成流水并取流水上的值
     *
     * @param index 流水号
     * @return 利息流水
     */
    protected Map<String, Object> createPayCashFlowData(String index) {
        Map<String, Object> cashFlow = new HashMap<>(20);

        //id
        long payId = DBServiceHelper.genGlobalLongId();
        cashFlow.put("id", payId);
        //流水号
        cashFlow.put("no", index);
        // Only row "2" is a floating-rate interest row; every other index is typed as capital.
        if (index.equals("2")) {
            //浮动利率计息--利息支付流水
            cashFlow.put("cftype", CashFlowTypeEnum.floatrate);
        } else {
            cashFlow.put("cftype", CashFlowTypeEnum.capital);
        }
        //支付日期
        if (index.equals("1")) {
            //期初本金
            cashFlow.put("cfpaydate", model.getValue("intdate"));
        } else if (isBuildCashFlowByRateCfg() && EmptyUtil.isNoEmpty((String) model.getParam().get("redeemday"))) {
            // In rate-config mode with a non-empty redeemday param, rows "2" and "3" pay on that
            // date, parsed as yyyy-MM-dd; otherwise they pay on adjustsettledate.
            cashFlow.put("cfpaydate", TcDateUtils.stringToDate((String) model.getParam().get("redeemday"), "yyyy-MM-dd"));
        } else {
            cashFlow.put("cfpaydate", model.getValue("adjustsettledate"));
        }
        //币种
        cashFlow.put("cfcurrency", model.getValue("currency"));
        //数据补充
        cashFlow = buildBillUpdateData(cashFlow);
        // The returned map comes from buildBillUpdateData, which adds amounts, discount factor, pv
        // and theta to the same map.
        return cashFlow;
    }

    /**
     * Builds row "2.1". It gets no id of its own and points to the interest row through pid. Its
     * rate fix date comes from the bizdate param in rate-config mode, from the first observation
     * date for break, or from the last observation date for total. Any other struct type leaves
     * the date unset.
     */
    protected Map<String, Object> createResetCashFlowData(Map<String, Object> payCashFlow) {
        Map<String, Object> cashFlow = new HashMap<>(8);
        //父流水id
        cashFlow.put("pid", payCashFlow.get("id"));
        //流水号
        cashFlow.put("no", "2.1");
        //根据敲出类型，获取期权观察日作为利率确认日
        String structType = (String) model.getValue("structtype");
        if (isBuildCashFlowByRateCfg()) {
            cashFlow.put("cfratefixdate", TcDateUtils.stringToDate((String) model.getParam().get("bizdate"), "yyyy-MM-dd"));
        } else if ("break".equals(structType)) {
            //累计敲出有多个观察日，但只有第一个观察日获取观察价格后，利率就已经确认了，所以确认日是首个观察日
            cashFlow.put("cfratefixdate", model.getValue("firstobsdate"));
            //存在障碍区时，利率确认日为空
            DynamicObjectCollection zones = (DynamicObjectCollection) model.getValue("zone");
            // One zone flagged as an obstacle is enough to clear the fix date, so the loop stops
            // at the first one.
            for (DynamicObject zone : zones) {
                if (zone.getBoolean("obstacle")) {
                    cashFlow.put("cfratefixdate",null);
                    break;
                }
            }
        } else if ("total".equals(structType)) {
            //一次敲出只有一个观察日，前期不观察，所以确认日在结束日前
            cashFlow.put("cfratefixdate", model.getValue("lastobsdate"));
        }
        //重置利息支付日
        cashFlow.put("cfresetpaydate", model.getValue("adjustsettledate"));

        //计算期间
        //未调整开始日期
        cashFlow.put("cfunadjstartdate", model.getValue("intdate"));
        //调整后开始日期
        cashFlow.put("cfadjstartdate", model.getValue("intdate"));
        //是否调整
        String adjustmethod = (String) model.getValue("dateadjustmethod");
        // A null or unknown adjust method does not match no_adjust, so cfisadjust becomes true in
        // that case as well.
        boolean isNoAdjust = AdjustMethodEnum.no_adjust.getValue().equals(adjustmethod);
        cashFlow.put("cfisadjust", isNoAdjust ? false : true);
        //计息天数
        cashFlow.put("cfperioddays", getPeriodDays(model));
        //计息基础
        cashFlow.put("cfbasis", model.getValue("basis"));
        //重置参考利率
        BigDecimal predictRate = callPredictRate();
        // The predicted rate is computed once and used both as the reset reference rate and,
        // outside rate-config mode, as the accrual rate.
        cashFlow.put("cfresetpredictrate", predictRate);

        if (isBuildCashFlowByRateCfg()) {
            // Rate-config mode needs the rate param as a decimal string, because new BigDecimal
            // cannot parse null or blank text.
            BigDecimal rate = new BigDecimal((String) model.getParam().get("rate"));
            //指定利率预估利率
            cashFlow.put("cffixrate", rate);
            //计息利率
            cashFlow.put("cfuserate", rate);
            //是否按照利率配置录入
            cashFlow.put("cfisratecfg", Boolean.TRUE);
            //未调整结束日期
            if (EmptyUtil.isNoEmpty((String) model.getParam().get("redeemday"))) {
                // redeemday sets both end dates. Without it, each end date is set only if its own
                // param is non-empty, so either may stay absent.
                Date redeemDay = TcDateUtils.stringToDate((String) model.getParam().get("redeemday"), "yyyy-MM-dd");
                cashFlow.put("cfunadjenddate", redeemDay);
                //调整后结束日期
                cashFlow.put("cfadjenddate", redeemDay);
            } else {
                if (EmptyUtil.isNoEmpty((String) model.getParam().get("cfunadjenddate"))) {
                    cashFlow.put("cfunadjenddate", TcDateUtils.stringToDate((String) model.getParam().get("cfunadjenddate"), "yyyy-MM-dd"));
                }
                if (EmptyUtil.isNoEmpty((String) model.getParam().get("cfadjenddate"))) {
                    cashFlow.put("cfadjenddate", TcDateUtils.stringToDate((String) model.getParam().get("cfadjenddate"), "yyyy-MM-dd"));
                }
            }
        } else {
            //计息利率
            cashFlow.put("cfuserate", predictRate);
            //未调整结束日期
            cashFlow.put("cfunadjenddate", model.getValue("settledate"));
            //调整后结束日期
            cashFlow.put("cfadjenddate", model.getValue("adjustsettledate"));
        }
        return cashFlow;
    }

    private boolean isBuildCashFlowByRateCfg() {
        // Only the presence of the key matters; its value is never read.
        return model.getParam().containsKey("rate_cfg_struct_deposit");
    }

    @Override
    protected Map<String, Object> buildBillUpdateData(Map<String, Object> cashFlow) {
        // Sets the signed pay amount by index. With an amount of 1,000,000, row "1" pays
        // -1,000,000, row "3" pays 1,000,000, and row "2" pays the interest computed from a rate
        // and D.
        String index = (String) cashFlow.get("no");
        BigDecimal amount = (BigDecimal) model.getValue("amount");

        //收付金额
        BigDecimal payAmount = amount;
        // D is the accrual day count from getPeriodDays, so it follows redeemday in rate-config
        // mode.
        BigDecimal D = new BigDecimal(getPeriodDays(model));

        if ("1".equals(index)) {
            payAmount = amount.negate();
        } else if ("2".equals(index)) {
            //保存状态，取预估利率做计算，提交代表需要落表了，改成使用利率
            String billStatus = (String) model.getValue("billstatus");
            // A saved bill uses the predicted rate. Otherwise callUsedRate is used, which returns
            // the rate param in rate-config mode and else falls back to the same predicted rate.
            if (TcBillStatusEnum.SAVE.getValue().equals(billStatus)) {
                BigDecimal usedRate = callPredictRate();
                logger.info("------取预估利率=" + usedRate + "------");
                payAmount = StructDepositHelper.callPredictIntest(model, usedRate, D);
            } else {
                BigDecimal usedRate = callUsedRate(cashFlow);
                logger.info("------取使用利率=" + usedRate + "------");
                payAmount = StructDepositHelper.callPredictIntest(model, usedRate, D);
            }
            logger.info("------payAmount=" + payAmount + "------");
            // Only the interest row carries cfinterest; pay amount and amount below hold the same
            // value for all rows.
            cashFlow.put("cfinterest", payAmount);
        }
        //新设置支付金额
        cashFlow.put("cfpayamount", payAmount);
        cashFlow.put("cfamount", payAmount);


        //折现因子--获取交易日期对应的折现因子
        //1、请求指标价格计算接口参数（内含自动获取折现因子/或手工设置的折现因子
        PriceRuleInfo info = getDiscfactor(cashFlow, model);

        // getIntDate returns the pay date and the day before it, so ds and bds are discount
        // factors one day apart on the first yield curve.
        Date payDate = getIntDate(cashFlow, model)[0];
        //payDate交易日期对应的折现因子
        BigDecimal ds = info.getYieldCurve()[0].getDfMap().get(payDate);
        cashFlow.put("cfdiscfactor", ds);
        //PrePayDate--上一计息日期对应的折现因子
        Date prePayDate = getIntDate(cashFlow, model)[1];
        BigDecimal bds = info.getYieldCurve()[0].getDfMap().get(prePayDate);

        //pv
        if (EmptyUtil.isNoEmpty(payAmount)) {
            // pv is pay amount times discount factor, rounded to 6 places with mode 4 (half up);
            // for example 1,000,000 × 0.985 gives 985000.000000.
            cashFlow.put("cfpv", payAmount.multiply(ds).setScale(6, 4));
            // theta is the one-day change -amount × (ds - bds); with 1,000,000, ds 0.98500 and bds
            // 0.98497 it is -30.000000. It is zero once the pay date is today or earlier.
            if (payDate.after(TcDateUtils.getCurrentDate())) { // 收付日期大于当前日期
                cashFlow.put("cftheta", payAmount.negate().multiply(ds.subtract(bds)).setScale(6, 4));
            } else {
                cashFlow.put("cftheta", Constants.ZERO);
            }
        }

        // Row "1" stores the principal as a negative number and row "3" as a positive one. Row "2"
        // has no cfprincipal and instead records the outstanding principal.
        if ("3".equals(index)) {
            cashFlow.put("cfprincipal", amount);
        } else if ("1".equals(index)) {
            //本金收付：期初本金金额 存负数
            cashFlow.put("cfprincipal", amount.negate());
        }
        if ("2".equals(index)) {
            //利息支付：期初本金金额
            cashFlow.put("cfosprincipal", amount);
        }
        return cashFlow;
    }

    /**
     * basis must be a valid BasisEnum name, since valueOf throws otherwise. In rate-config mode
     * with redeemday, days are counted from intdate to redeemday using the basis and the work
     * calendars; otherwise the count comes from StructDepositHelper.
     */
    private int getPeriodDays(ModelAgent bill) {
        BasisEnum basis = BasisEnum.valueOf((String) bill.getValue("basis"));
        DynamicObjectCollection workCalendars = (DynamicObjectCollection) bill.getValue("workcalendar");
        if (isBuildCashFlowByRateCfg() && EmptyUtil.isNoEmpty((String) model.getParam().get("redeemday"))) {
            Date unAdjEndDate = TcDateUtils.stringToDate((String) model.getParam().get("redeemday"), "yyyy-MM-dd");
            return TradeBusinessHelper.getBasis_BetweenDay((Date) bill.getValue("intdate"), unAdjEndDate, basis, (DynamicObject[]) workCalendars.toArray(new DynamicObject[workCalendars.size()]));
        } else {
            return StructDepositHelper.getPeriodDays(model);
        }
    }

    @Override
    protected Map<String, Map<String, Object>> buildEntrysUpdateData(Map<String, Map<String, Object>> cashFlows) {
        //刷新利率分录依赖折现因子，动态计算--预估利率
        // A状态单据浮息重置利率使用预估利率，且不能手工维护
        //markPrice预估基准，如果不为空，先使用该值计算利率
        cashFlows.forEach((index, cashFlow) -> {
            // The predicted rate is recomputed for every entry. Each map must hold a Boolean
            // cfisratecfg, because the cast unboxes it.
            BigDecimal predictRate = callPredictRate();
            logger.info("------取预估利率=" + predictRate + "------");
            boolean isRateCfg = (boolean) cashFlow.get("cfisratecfg");
            //按照利率配置计算的流水不能刷新利率
            if (cashFlow == null || !isRateCfg) {
                cashFlow.put("cfuserate", predictRate);
                cashFlow.put("cfresetpredictrate", predictRate);
            }
        });
        return cashFlows;
    }

    @Override
    protected Map<String, Object> initCashFlow(DynamicObject info) {
        Map<String, Object> cashFlow = super.initCashFlow(info);

        // The rate fields are copied from the first entry only. With no entries the map holds just
        // what the superclass put in, so cfisratecfg is then missing.
        if (info.getDynamicObjectCollection("entrys").size() > 0) {
            DynamicObject entry = info.getDynamicObjectCollection("entrys").get(0);
            //利息重置流水
            cashFlow.put("billno", info.getString("billno"));
            //是否按照利率配置录入
            cashFlow.put("cfisratecfg", entry.getBoolean("cfisratecfg"));
            //重置预估利率
            cashFlow.put("cfresetpredictrate", entry.getBigDecimal("cfresetpredictrate"));
            //计息利率
            cashFlow.put("cfuserate", entry.getBigDecimal("cfuserate"));
            //利率确定日
            cashFlow.put("cfratefixdate", entry.getDate("cfratefixdate"));
        }

        return cashFlow;
    }

    /**
     * 当前使用利率 也叫计息利率
     */
    protected BigDecimal callUsedRate(Map<String, Object> cashFlow) {
        // In rate-config mode the accrual rate is the rate param, which can differ from the
        // cfresetpredictrate param returned by callPredictRate.
        if (isBuildCashFlowByRateCfg()) {
            return new BigDecimal((String) model.getParam().get("rate"));
        }
        //计算利率逻辑，和预估利率一样（都需地动态计算，markPrice预估基准，如果不为空，先使用该值计算利率）
        return callPredictRate();
    }

    /**
     * For break structures a non-empty predictmark takes precedence. Otherwise a bill with no
     * status or a saved status calls the helper with true, and any other status calls it with
     * false. Every struct type other than break uses the total helper.
     */
    protected BigDecimal callPredictRate() {
        if (isBuildCashFlowByRateCfg()) {
            return new BigDecimal((String) model.getParam().get("cfresetpredictrate"));
        }
        String structType = (String) model.getValue("structtype");
        if ("break".equals(structType)) {
            Object billStatus = model.getValue("billstatus");
            BigDecimal markPrice = (BigDecimal) model.getValue("predictmark");
            // (1) markprice(预估基准)在提交A状态才会有值，且更新markprice时才明确了需要手动赋值到predictrate；
            // （2）A状态单据浮息重置利率使用predictrate，且不能手工维护；
            if (EmptyUtil.isNoEmpty(markPrice)) {
                return StructDepositHelper.callBreakPredictRate(model, markPrice);
            } else if (EmptyUtil.isEmpty(billStatus) || TcBillStatusEnum.SAVE.getValue().equals(billStatus)) {
                return StructDepositHelper.callBreakPredictRate(model, true);
            } else {
                return StructDepositHelper.callBreakPredictRate(model, false);
            }
        } else {
            //一次敲出重置利率一定是静态值
            return StructDepositHelper.callTotalPredictRate(model);
        }
    }

    @Override
    protected List<String> getTradeBillSelector() {
        // The field names are appended to the list returned by the superclass, and that same list
        // is returned.
        List<String> sic = super.getTradeBillSelector();
        //敲出类型
        sic.add("hooktype");
        //敲出结构类型
        sic.add("structtype");
        //敲出观察基准
        sic.add("predictmark");
        //预估基准利率
        sic.add("predictrate");
        //首次观察日期
        sic.add("firstobsdate");
        //是否刷新障碍区
        sic.add("obstacle");
        //到期观察日
        sic.add("lastobsdate");
        //敲出起息日期
        sic.add("intdate");
        //敲出观察基准
        sic.add("hookmark");
        //当前基准价
        sic.add("markprice");
        sic.add("marktime");
        //定价方式
        sic.add("markzone");
        sic.add("displayform");
        //观察续存区间
        sic.add("zone");
        sic.add("pricex");
        sic.add("pricey");
        sic.add("bwsymbol");
        sic.add("rate");

        //观察参数
        sic.add("basis");
        sic.add("redeemtype");
        sic.add("redeemdate");
        sic.add("obsdate");
        sic.add("observe");
        sic.add("obsfreq");

        sic.add("pricemethod");
        sic.add("initialprice");
        sic.add("isstopobs");
        sic.add("firstbreakdate");
        return sic;
    }

    /**
     * 提供市场id --敲出类型
     */
    @Override
    protected Long[] getMarket(ModelAgent model) {
        // The bill must have a market set; its id is returned as the only element.
        DynamicObject market = (DynamicObject) model.getValue("market");
        return new Long[]{market.getLong("id")};
    }

    /**
     * 提供利息的开始日期和截至日期 --敲出类型
     */
    @Override
    protected Date[] getIntDate(Map<String, Object> cashFlow, ModelAgent model) {
        // The second date is one day before the pay date, which gives the discount-factor pair
        // used for theta.
        Date payDate = (Date) cashFlow.get("cfpaydate");
        //支付日期及其上一日
        return new Date[]{payDate, TcDateUtils.getLastDay(payDate, 1)};
    }

    @Override
    protected String getFilter() {
        // A null filter is returned.
        return null;
    }

    /**
     * Rows are refreshed for every bill status except FINISH.
     */
    @Override
    protected boolean isRefresh(ModelAgent bill, DynamicObject[] cashFlows) {
        //到期日 ,已结束的单据不需要更新现金流水
        return !TcBillStatusEnum.FINISH.getValue().equals(bill.getValue("billstatus"));
    }

    /**
     * Returns false when the row lacks cfisratecfg. The row also has to be a non-config row for a
     * refresh. A break row refreshes while observation is not stopped and today is not after the
     * observation date. A total row refreshes while today is not after its rate fix date; for
     * example, it is true while the fix date is still ahead and false from the day after.
     */
    protected boolean isRefreshRate(ModelAgent bill, Map<String, Object> cashFlow) {
        if (!cashFlow.containsKey("cfisratecfg")){
            return false;
        }

        String structType = (String)bill.getValue("structtype");
        // isstopobs must be set on the bill, because the cast unboxes it.
        boolean isStopObs = (boolean)bill.getValue("isstopobs");
        Date firstObsDate = (Date)bill.getValue("firstobsdate");
        Date lastObsDate = (Date)bill.getValue("lastobsdate");
        // Break uses lastobsdate when it is present and falls back to firstobsdate.
        Date obsDate = EmptyUtil.isEmpty(lastObsDate)?firstObsDate:lastObsDate;
        boolean isRateCfg = isRateCfg(cashFlow);

        //断言终止：isStopObs=false && structType=break && 当前日期<=观察日--->刷新
        if (!isRateCfg && !isStopObs && "break".equals(structType) && !TcDateUtils.getCurrentDate().after(obsDate)) {
            return  true;
        }

        //利率确定日：优先取利率重置流水上的确定日，其次到期观察日，再次首次观察日
        Date rateFixDate = getRateCfgDate(cashFlow);
        // The fix date falls back from the row's own date to lastobsdate and then to firstobsdate.
        if (EmptyUtil.isEmpty(rateFixDate)){
            rateFixDate = lastObsDate;
        }
        if (EmptyUtil.isEmpty(rateFixDate)){
            rateFixDate = firstObsDate;
        }


        //断言终止：structType=total && 当前日期<=利率确定日--->刷新
        if (!isRateCfg && "total".equals(structType) && !TcDateUtils.getCurrentDate().after(rateFixDate)) {
            return  true;
        }

        return false;
    }

    private boolean isRateCfg(Map<String, Object> cashFlow){
        // The null check covers only the map; a map without cfisratecfg still fails on unboxing.
        return cashFlow != null && (boolean)cashFlow.get("cfisratecfg");
    }

    private Date getRateCfgDate(Map<String, Object> cashFlow){
        Date rateCfgDate = null;
        // The row's cfratefixdate is read only when its billno equals "2"; any other billno gives
        // null, so the callers fall back to observation dates.
        if ("2".equals(cashFlow.get("billno"))){
            rateCfgDate = (Date)cashFlow.get("cfratefixdate");
        }
        return rateCfgDate;
    }

}
