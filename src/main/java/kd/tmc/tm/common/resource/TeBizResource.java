/*
 * Supplies the localized texts for trade management checks. Each method returns one message,
 * paired with a fixed key under one project name. The instance methods cover bill number, product
 * type and structured deposit checks. The static methods cover business-deal bills, lifecycle
 * settlement, combined approval, pricing rules and cash flows, so callers need an instance only
 * for the first group.
 */
package kd.tmc.tm.common.resource;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交易管理的提示信息。
 */
public class TeBizResource {

    /**
     * The keys TeBizResource_0 to TeBizResource_27 are all looked up under this project name.
     */
    private static final String PROJECT = "tmc-tm-common";

    public String getBillNoEmpty() {
        return ResManager.loadKDString("单据编号不能为空。", "TeBizResource_0", PROJECT, new Object[0]);
    }

    public String getTradeNoEmpty() {
        return ResManager.loadKDString("交易编号不能为空。", "TeBizResource_1", PROJECT, new Object[0]);
    }

    public String ProductTypeNoEmpty() {
        return ResManager.loadKDString("产品类型不能为空。", "TeBizResource_2", PROJECT, new Object[0]);
    }

    /**
     * fieldName is passed as the argument for the %s in the text.
     */
    public String checkAmountMaxValue(String fieldName) {
        return ResManager.loadKDString("%s超出金额允许的最大值，请检查。", "TeBizResource_3", PROJECT, fieldName);
    }

    public String autoCreateBillNoDel() {
        return ResManager.loadKDString("远期平仓自动生成的交易单不允许删除。", "TeBizResource_4", PROJECT, new Object[0]);
    }

    /**
     * The message text sets a minimum of two zone rows, matching a layout with an open first row
     * and an open last row.
     */
    public String checkStructDepositZoneSizeErr() {
        return ResManager.loadKDString("收益区间至少需要两行。", "TeBizResource_5", PROJECT, new Object[0]);
    }

    /**
     * The first zone's lower bound is ignored by StructDepositHelper.getZone, so its upper bound
     * (y) is the only limit that row has.
     */
    public String checkStructDepositZoneYErr() {
        return ResManager.loadKDString("第一个收益区间的y值不能为空。", "TeBizResource_6", PROJECT, new Object[0]);
    }

    /**
     * The last zone's upper bound is ignored by getZone, so its lower bound (x) is the only limit
     * that row has.
     */
    public String checkStructDepositZoneXErr() {
        return ResManager.loadKDString("最后一个收益区间的x值不能为空。", "TeBizResource_7", PROJECT, new Object[0]);
    }

    /**
     * Middle rows are bounded on both sides, so they need both x and y.
     */
    public String checkStructDepositZoneXYErr() {
        return ResManager.loadKDString("中间收益区间的x值和y值不能为空。", "TeBizResource_8", PROJECT, new Object[0]);
    }

    /**
     * This check reads the obstacle flag, which getZone and getRate also use to separate knock-out
     * zones from normal zones.
     */
    public String checkStructDepositZoneObstacle() {
        return ResManager.loadKDString("第一个或最后一个收益区间须为障碍区间。", "TeBizResource_9", PROJECT, new Object[0]);
    }

    public String checkNotNullObsDate() {
        return ResManager.loadKDString("观察日期不能为空。", "TeBizResource_10", PROJECT, new Object[0]);
    }

    public String checkNotNullMarkTime() {
        return ResManager.loadKDString("提前赎回所在观察期不能为空。", "TeBizResource_11", PROJECT, new Object[0]);
    }

    public String checkNotNullMarkZone() {
        return ResManager.loadKDString("清算价格所在收益区间不能为空。", "TeBizResource_12", PROJECT, new Object[0]);
    }

    public String checkNotNullRedeemType() {
        return ResManager.loadKDString("赎回方式不能为空。", "TeBizResource_13", PROJECT, new Object[0]);
    }

    /**
     * Each method from here on is static.
     */
    public static String SaveCheckExistBizDealBill() {
        return ResManager.loadKDString("该交易存在未审批的业务处理单。", "TeBizResource_14", PROJECT, new Object[0]);
    }

    public static String CheckExistBizDealBill() {
        return ResManager.loadKDString("交易单已生成业务处理单，不能取消交易确认。", "TeBizResource_15", PROJECT, new Object[0]);
    }

    public static String checkBizRecord() {
        return ResManager.loadKDString("源单业务记录不存在或交易不是存续状态，请检查。", "TeBizResource_16", PROJECT, new Object[0]);
    }

    /**
     * operateName fills the %s placeholder.
     */
    public static String checkBusinessSettleOperate(String operateName) {
        return ResManager.loadKDString("%s的生命周期单无需结算，请重新选择数据。", "TeBizResource_17", PROJECT, operateName);
    }

    public static String checkBusinessUnSettleStatus() {
        return ResManager.loadKDString("只能对结算中的生命周期单进行反结算，请重新选择数据。", "TeBizResource_18", PROJECT, new Object[0]);
    }

    public static String ComRiskAuditValidator() {
        return ResManager.loadKDString("组合审核的交易单不能单独审核，请通过组合交易审核。", "TeBizResource_19", PROJECT, new Object[0]);
    }

    public static String checkWFOption() {
        return ResManager.loadKDString("组合审核的交易单不能单独提交，请通过组合交易提交。", "TeBizResource_20", PROJECT, new Object[0]);
    }

    public static String cannotDeleteForxspot() {
        return ResManager.loadKDString("交易单已生成业务处理单，不允许删除。", "TeBizResource_21", PROJECT, new Object[0]);
    }

    public static String selectMoreOneTrade() {
        return ResManager.loadKDString("请至少选择一笔交易。", "TeBizResource_22", PROJECT, new Object[0]);
    }

    /**
     * billNo fills the %s placeholder to identify the trade.
     */
    public static String dataException(String billNo) {
        return ResManager.loadKDString("交易%s的产品类型不支持交易确认，数据异常。", "TeBizResource_23", PROJECT, billNo);
    }

    /**
     * billNo identifies the trade that has no pricing rule.
     */
    public static String priceRuleNotSet(String billNo) {
        return ResManager.loadKDString("交易%s未设置定价规则，请检查。", "TeBizResource_24", PROJECT, billNo);
    }

    public static String plCodeRuleNotSet() {
        return ResManager.loadKDString("请设置损益信息的编码规则。", "TeBizResource_25", PROJECT, new Object[0]);
    }

    public static String checkTradeCfgBaseCurrency() {
        return ResManager.loadKDString("请设置当前交易主体的核算组织本位币。", "TeBizResource_26", PROJECT, new Object[0]);
    }

    /**
     * billNo identifies the cash flow that could not be found.
     */
    public static String cashflowNotExist(String billNo) {
        return ResManager.loadKDString("编号为%s的现金流不存在。", "TeBizResource_27", PROJECT, billNo);
    }
}
