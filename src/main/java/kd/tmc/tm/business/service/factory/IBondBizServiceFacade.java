package kd.tmc.tm.business.service.factory;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

/**
 * 债券估值服务：按债券发行（tm_bondissue）的现金流计划计算债券价格，价格按每百元面值计。
 */
public interface IBondBizServiceFacade {

    /**
     * 平值（远期）全价和净价，键为 ATM_DP（全价）和 ATM_CP（净价）。
     *
     * @param bondIssueId 债券发行id
     * @param referdate   估值日
     * @param priceRuleId 定价规则id
     * @param settledate  结算日
     */
    Map<String, BigDecimal> getATMValue(Long bondIssueId, Date referdate, Long priceRuleId, Date settledate);

    /**
     * 行权价格的全价与净价互算：method 为 getStrikeCPByDP 时由全价 var 计算净价，否则由净价 var 计算全价。
     */
    BigDecimal getStrikeValue(Long bondIssueId, Date referdate, Long priceRuleId, String method, BigDecimal var);
}
