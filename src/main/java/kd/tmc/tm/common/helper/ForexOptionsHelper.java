/*
 * Classifies forex option positions by direction and call/put, and computes the in-the-money
 * payoff of an option. The two payoff methods differ only in whether the two rates are inverted
 * before subtracting. Both pass the difference to payoff, which floors out-of-the-money results to
 * zero and rounds to the sell currency's amount precision when the model provides one.
 */
package kd.tmc.tm.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.common.enums.OptionsTradeTypeEnum;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 外汇期权的方向与盈亏计算。
 */
public class ForexOptionsHelper {

    /**
     * 买入看涨或卖出看跌：交易货币（currency）为买入方向。
     */
    public static boolean callAndBuyORPutAndsell(String tradeDirect, String tradeType) {
        // An empty tradeType is neither call nor put, and a direction that is neither buy nor sell
        // matches nothing, so in both cases this method and callAndSellORPutAndBuy both return
        // false.
        return (isBuy(tradeDirect) && isCall(tradeType)) || (isSell(tradeDirect) && isPut(tradeType));
    }

    /**
     * 卖出看涨或买入看跌：交易货币（currency）为卖出方向。
     */
    public static boolean callAndSellORPutAndBuy(String tradeDirect, String tradeType) {
        return (isSell(tradeDirect) && isCall(tradeType)) || (isBuy(tradeDirect) && isPut(tradeType));
    }

    /**
     * 货币对与询价币对一致时的期权到期盈亏：max(第一汇率 - 第二汇率, 0) × 名义本金。看涨传（市场汇率, 执行汇率），看跌传（执行汇率, 市场汇率），
     * 例如看涨 (7.30 - 7.20) × 1,000,000 = 100,000，价外时为0。结果为计价货币金额，按卖出币种精度四舍五入。
     */
    public static BigDecimal calAmountForwardDirection(BigDecimal firstRate, BigDecimal secondRate, BigDecimal principal,
            ModelAgent model) {
        return payoff(firstRate.subtract(secondRate), principal, model);
    }

    /**
     * 询价币对为货币对的倒数时，两个汇率先取倒数（10位小数）换回货币对方向：max(1/第一汇率 - 1/第二汇率, 0) × 名义本金，参数顺序与
     * calAmountForwardDirection 相同。例如看涨市场汇率 1/7.30、执行汇率 1/7.20：(7.30 - 7.20) × 1,000,000 = 100,000。
     */
    public static BigDecimal calAmountReverseDirection(BigDecimal firstRate, BigDecimal secondRate, BigDecimal principal,
            ModelAgent model) {
        // Each rate is inverted at 10 decimals, so the result carries small rounding: for 1/7.30
        // the inverse is only close to 7.30.
        BigDecimal diff = BigDecimal.ONE.divide(firstRate, 10, RoundingMode.HALF_UP)
                .subtract(BigDecimal.ONE.divide(secondRate, 10, RoundingMode.HALF_UP));
        return payoff(diff, principal, model);
    }

    private static BigDecimal payoff(BigDecimal diff, BigDecimal principal, ModelAgent model) {
        // A zero or negative difference gives ZERO, so out-of-the-money and at-the-money options
        // pay nothing.
        BigDecimal amount = diff.signum() > 0 ? diff.multiply(principal) : BigDecimal.ZERO;
        // With a null model, or a sellcurrency value that is not a DynamicObject, the amount is
        // returned unrounded.
        Object sellCurrency = model == null ? null : model.getValue("sellcurrency");
        if (sellCurrency instanceof DynamicObject) {
            return amount.setScale(((DynamicObject) sellCurrency).getInt("amtprecision"), RoundingMode.HALF_UP);
        }
        return amount;
    }

    private static boolean isBuy(String tradeDirect) {
        return TradeDirectionEnum.buy.getValue().equals(tradeDirect);
    }

    private static boolean isSell(String tradeDirect) {
        return TradeDirectionEnum.sell.getValue().equals(tradeDirect);
    }

    private static boolean isCall(String tradeType) {
        return OptionsTradeTypeEnum.call.getValue().equals(tradeType);
    }

    private static boolean isPut(String tradeType) {
        // Any non-empty value other than the call value counts as a put.
        return EmptyUtil.isNoEmpty(tradeType) && !isCall(tradeType);
    }
}
