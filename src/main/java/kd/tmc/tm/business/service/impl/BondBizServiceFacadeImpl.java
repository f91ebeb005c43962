/*
 * Values a bond issue for option pricing and converts strike prices between full and clean price.
 * getATMValue loads the issue and its cash-flow plan, then splits on business type: the
 * zero-coupon branch takes BondBizHelper zero-coupon accruals and a clean price from the plan's
 * last discount factor, and the fixed/floating branch locates the surrounding coupon dates twice,
 * once for the settlement date and once for the reference date. Both branches feed
 * BondBizHelper.getFundRate, calFDP and calFCP, which produce the two returned values.
 * getStrikeValue routes to one of two converters, which adjust by the reference-date accrual only
 * for fixed and floating bonds.
 */
package kd.tmc.tm.business.service.impl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.business.service.factory.IBondBizServiceFacade;
import kd.tmc.tm.common.enums.BondBizTypeEnum;
import kd.tmc.tm.common.helper.BondBizHelper;
import kd.tmc.tm.common.helper.CashFlowHelper;

import org.apache.commons.math3.util.Pair;

/**
 * @describe: 债券估值服务实现类
 */
public class BondBizServiceFacadeImpl implements IBondBizServiceFacade {

    /**
     * Two dates play different roles: referdate drives the theoretical accrual and clean price
     * that feed calFDP, while settledate drives the accrual subtracted in calFCP and is also
     * passed to getFundRate and calFDP.
     */
    @Override
    public Map<String, BigDecimal> getATMValue(Long bondIssueId, Date referdate, Long priceRuleId, Date settledate) {
        DynamicObject bondIssue = TmcDataServiceHelper.loadSingle(bondIssueId, "tm_bondissue");
        // 现金流计划
        DynamicObjectCollection cashFlowList = CashFlowHelper.queryCashFlow(bondIssue.getLong("id"));
        BigDecimal totalAmt = bondIssue.getBigDecimal("totalissueamt");
        String biBizType = bondIssue.getString("biztype");
        BigDecimal accrual, accrual_Theory, CP_Theory;
        // 贴现式
        if (BondBizTypeEnum.zeroBond.getValue().equals(biBizType)) {
            accrual = BondBizHelper.getAccrual_Zero();
            accrual_Theory = BondBizHelper.getAccrual_Theory_Zero();
            // Takes the last row of the plan in the order queryCashFlow returns it; an empty plan
            // makes the index -1, so this branch needs at least one cash-flow row.
            BigDecimal maturityDF = cashFlowList.get(cashFlowList.size() - 1).getBigDecimal("cfdiscfactor");
            BondBizHelper.getDP_Theory_Zero(maturityDF);
            CP_Theory = BondBizHelper.getCP_Theory_Zero(maturityDF);
        } else { // 固息+浮息
            // 计息起始日
            Date accrueFrom = bondIssue.getDate("accruefrom");
            // 计算票面利息所用数据（上一付息日、下一付息日、付息额）（结算日）
            Pair<Date, DynamicObject> param_calAccrual = CashFlowHelper.getParam_CalAccrual(cashFlowList, settledate, accrueFrom);
            // The pair holds the last payment date first and the next payment row second; the
            // row's cfpayamount is cast directly, so it must hold a BigDecimal.
            DynamicObject nextPayRow_options = param_calAccrual.getSecond();
            Date lastPaydate_options = param_calAccrual.getFirst();
            Date nextPaydate_options = nextPayRow_options.getDate("cfpaydate");
            BigDecimal nextPayAmount_options = (BigDecimal) nextPayRow_options.get("cfpayamount");
            // 票面利息
            accrual = BondBizHelper.getAccrual_FixAndFloat(bondIssue, "buy", settledate, lastPaydate_options, nextPaydate_options, nextPayAmount_options);
            //===基于估值日重新计算
            // 计算票面利息所用数据（上一付息日、下一付息日、付息额）（估值日）
            Pair<Date, DynamicObject> payRows_refer = CashFlowHelper.getParam_CalAccrual(cashFlowList, referdate, accrueFrom);
            // Repeated at referdate because the theoretical accrual and theoretical full price
            // must reflect the valuation date, not the settlement date used for accrual above.
            DynamicObject nextPayRow_refer = payRows_refer.getSecond();
            Date lastPaydate_refer = payRows_refer.getFirst();
            Date nextPaydate_refer = nextPayRow_refer.getDate("cfpaydate");
            BigDecimal nextPayAmount_refer = (BigDecimal) nextPayRow_refer.get("cfpayamount");
            // 理论票面利息
            accrual_Theory = BondBizHelper.getAccrual_Theory_FixAndFloat(bondIssue, "buy", referdate, lastPaydate_refer, nextPaydate_refer, nextPayAmount_refer);

            // 估值日相对下一付息日的位置
            boolean isAfter_refer = BondBizHelper.isAfter(bondIssue, referdate, nextPaydate_refer);
            // 理论全价
            BigDecimal DP_Theory = BondBizHelper.getDP_Theory_FixAndFloat(bondIssue, "buy", isAfter_refer, referdate, totalAmt, cashFlowList);
            // 理论净价
            CP_Theory = BondBizHelper.getCP_Theory_FixAndFloat("buy", totalAmt, DP_Theory, accrual_Theory);
        }

        // fundRate depends on the price rule and both dates, and is computed after the branch
        // because calFDP needs both accrual_Theory and CP_Theory, which each branch assigns.
        BigDecimal fundRate = BondBizHelper.getFundRate(bondIssue, referdate, priceRuleId, settledate);
        BigDecimal ATM_DP = BondBizHelper.calFDP(bondIssue, referdate, settledate, cashFlowList, accrual_Theory, CP_Theory, fundRate);
        // The clean result is derived from the full result using the settlement-date accrual, so
        // ATM_CP pairs with ATM_DP for the same settlement.
        BigDecimal ATM_CP = BondBizHelper.calFCP(ATM_DP, accrual);

        // Callers read the values under exactly the keys "ATM_DP" and "ATM_CP".
        Map<String, BigDecimal> result = new HashMap<>();
        result.put("ATM_DP", ATM_DP);
        result.put("ATM_CP", ATM_CP);

        return result;
    }

    /**
     * Only the exact string "getStrikeCPByDP" selects the full-to-clean conversion; any other
     * value, including a misspelling, runs getStrikeDPByCP, and a null method throws
     * NullPointerException.
     */
    @Override
    public BigDecimal getStrikeValue(Long bondIssueId, Date referdate, Long priceRuleId, String method, BigDecimal var) {
        if(method.equals("getStrikeCPByDP")){
            return getStrikeCPByDP(bondIssueId, referdate, priceRuleId, var);
        }else {
            return getStrikeDPByCP(bondIssueId, referdate, priceRuleId, var);
        }
    }

    /**
     * 由全价计算行权价格
     */
    protected BigDecimal getStrikeCPByDP(Long bondIssueId, Date referdate, Long priceRuleId, BigDecimal DP_Theory) {
        // 债券发行
        DynamicObject bondIssue = TmcDataServiceHelper.loadSingle(bondIssueId, "tm_bondissue");
        BigDecimal CP_Theory = BigDecimal.ZERO;
        String biztype = bondIssue.getString("biztype");
        // Only fixed and floating bonds carry accrued coupon here, so other types, such as
        // zero-coupon bonds, return the given full price unchanged as the clean price.
        if (BondBizTypeEnum.fixBond.getValue().equals(biztype) || BondBizTypeEnum.floatBond.getValue().equals(biztype)) {
            BigDecimal totalAmt = bondIssue.getBigDecimal("totalissueamt");
            // 现金流计划
            DynamicObjectCollection cashFlowList = CashFlowHelper.queryCashFlow(bondIssue.getLong("id"));
            // 计息起始日
            Date accrueFrom = bondIssue.getDate("accruefrom");
            //===基于估值日重新计算
            // 计算票面利息所用数据（上一付息日、下一付息日、付息额）（估值日）
            Pair<Date, DynamicObject> param_calAccrual = CashFlowHelper.getParam_CalAccrual(cashFlowList, referdate, accrueFrom);
            DynamicObject nextPayRow_refer = param_calAccrual.getSecond();
            Date lastPaydate_refer = param_calAccrual.getFirst();
            Date nextPaydate_refer = nextPayRow_refer.getDate("cfpaydate");
            // Same cast rule as in getATMValue: cfpayamount must be a BigDecimal.
            BigDecimal nextPayAmount_refer = (BigDecimal) nextPayRow_refer.get("cfpayamount");
            // 理论票面利息
            BigDecimal accrualTheory = BondBizHelper.getAccrual_Theory_FixAndFloat(bondIssue, "buy", referdate, lastPaydate_refer, nextPaydate_refer, nextPayAmount_refer);
            // 理论净价
            CP_Theory = BondBizHelper.getCP_Theory_FixAndFloat("buy", totalAmt, DP_Theory, accrualTheory);
        } else {
            CP_Theory = DP_Theory;
        }
        return CP_Theory;
    }

    /**
     * 由净价计算行权价格
     */
    protected BigDecimal getStrikeDPByCP(Long bondIssueId, Date referdate, Long priceRuleId, BigDecimal CP_Theory ) {
        DynamicObject bondIssue = TmcDataServiceHelper.loadSingle(bondIssueId, "tm_bondissue");
        BigDecimal DP_Theory = BigDecimal.ZERO;
        String biztype = bondIssue.getString("biztype");
        // Mirror of getStrikeCPByDP: the same reference-date accrual is used, so converting one
        // way and then back with the same referdate pairs the two results.
        if (BondBizTypeEnum.fixBond.getValue().equals(biztype) || BondBizTypeEnum.floatBond.getValue().equals(biztype)) {
            BigDecimal totalAmt = bondIssue.getBigDecimal("totalissueamt");
            // 现金流计划
            DynamicObjectCollection cashFlowList = CashFlowHelper.queryCashFlow(bondIssue.getLong("id"));
            // 计息起始日
            Date accrueFrom = bondIssue.getDate("accruefrom");
            //===基于估值日重新计算
            // 计算票面利息所用数据（上一付息日、下一付息日、付息额）（估值日）
            Pair<Date, DynamicObject> param_calAccrual = CashFlowHelper.getParam_CalAccrual(cashFlowList, referdate, accrueFrom);
            DynamicObject nextPayRow_refer = param_calAccrual.getSecond();
            Date lastPaydate_refer = param_calAccrual.getFirst();
            Date nextPaydate_refer = nextPayRow_refer.getDate("cfpaydate");
            BigDecimal nextPayAmount_refer = (BigDecimal) nextPayRow_refer.get("cfpayamount");
            // 理论票面利息
            BigDecimal accrual_Theory = BondBizHelper.getAccrual_Theory_FixAndFloat(bondIssue, "buy", referdate, lastPaydate_refer, nextPaydate_refer, nextPayAmount_refer);
            // 理论全价
            DP_Theory = BondBizHelper.getDPByCP_Theory_FixAndFloat("buy", totalAmt, CP_Theory, accrual_Theory);
        } else {
            // For types other than fixed or floating, full and clean prices are treated as equal.
            DP_Theory = CP_Theory;
        }
        return DP_Theory;
    }
}
