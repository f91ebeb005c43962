/*
 * Lists the lifecycle operations and resolves an operation code to its localized display name; the
 * stored code is the constant name itself.
 */
package kd.tmc.tm.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 交易生命周期操作。常量名即生命周期单上保存的操作标识（operate、bizop），_n 为近端操作，_f 为远端操作。
 */
public enum BizOperateEnum {

    expiredey("到期交割", "BizOperateEnum_0"),
    expiredey_n("近端到期交割", "BizOperateEnum_1"),
    expiredey_f("远端到期交割", "BizOperateEnum_2"),
    bdelivery("本金交割", "BizOperateEnum_3"),
    bdelivery_n("近端本金交割", "BizOperateEnum_4"),
    bdelivery_f("远端本金交割", "BizOperateEnum_5"),
    flat("平仓", "BizOperateEnum_6"),
    flat_n("近端平仓", "BizOperateEnum_7"),
    flat_f("远端平仓", "BizOperateEnum_8"),
    defer("展期", "BizOperateEnum_9"),
    defer_n("近端展期", "BizOperateEnum_10"),
    defer_f("远端展期", "BizOperateEnum_11"),
    maudate("修改交割日", "BizOperateEnum_12"),
    maudate_n("近端修改交割日", "BizOperateEnum_13"),
    maudate_f("远端修改交割日", "BizOperateEnum_14"),
    exercise("行权", "BizOperateEnum_15"),
    giveup("放弃行权", "BizOperateEnum_16"),
    exratecfg("汇率确认", "BizOperateEnum_17"),
    ratecfg("利率确认", "BizOperateEnum_18"),
    ratecfgWaitPay("利率确认待付息", "BizOperateEnum_19"),
    interestpay("收付息", "BizOperateEnum_20"),
    interestpayAll("全部收付息", "BizOperateEnum_21"),
    capitalpay("本金交换", "BizOperateEnum_22"),
    pay("利息/本金收取", "BizOperateEnum_23");

    private final String displayName;
    private final String nameKey;

    BizOperateEnum(String displayName, String nameKey) {
        this.displayName = displayName;
        this.nameKey = nameKey;
    }

    /**
     * Returns name(), so saved operate values must match constant names exactly; renaming a
     * constant breaks lookups of existing records.
     */
    public String getValue() {
        return name();
    }

    public String getName() {
        // Looks up the resource under nameKey in the tmc-tm-common project and passes the Chinese
        // display text with it, so each call loads the text again.
        return ResManager.loadKDString(displayName, nameKey, "tmc-tm-common", new Object[0]);
    }

    /**
     * 按操作标识取操作名称，没有对应的操作时返回null。
     */
    public static String getName(String value) {
        // Linear scan over all constants. A null or unknown code matches none because equals(null)
        // is false, so the method returns null rather than throwing.
        for (BizOperateEnum op : values()) {
            if (op.getValue().equals(value)) {
                return op.getName();
            }
        }
        return null;
    }
}
