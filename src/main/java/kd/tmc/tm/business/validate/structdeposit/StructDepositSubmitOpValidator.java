/*
 * Checks a structured deposit bill before submit. It checks the return zones for completeness and
 * ascending y values, checks the obstacle flags when the mark price is continuous, and requires
 * observation dates. It also requires the fields needed by the specific-point mark price and, for
 * the "break" struct type, the redeem type. The message texts are loaded once before the loop.
 * Each bill is then checked on its own, and every failing rule adds its own message, so one bill
 * can collect many.
 */
package kd.tmc.tm.business.validate.structdeposit;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.MarkPriceEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * 功能说明：结构性存款单提交前的校验器
 *
 **/
public class StructDepositSubmitOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("zone.seq");
        sic.add("zone.obstacle");
        sic.add("observe.obsdate");
        sic.add("pricey");
        sic.add("pricex");
        sic.add("markprice");
        sic.add("marktime");
        sic.add("markzone");
        sic.add("redeemtype");
        sic.add("structtype");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // The texts are built once per call and shared by all bills in the batch.
        String error1 = new TeBizResource().checkStructDepositZoneSizeErr();
        String error2 = new TeBizResource().checkStructDepositZoneYErr();
        String error3 = new TeBizResource().checkStructDepositZoneXErr();
        String error4 = new TeBizResource().checkStructDepositZoneXYErr();
        String error5 = new TeBizResource().checkStructDepositZoneObstacle();

        String error6 = new TeBizResource().checkNotNullObsDate();

        // 检查观察字段
        String error7 = new TeBizResource().checkNotNullMarkTime();
        String error8 = new TeBizResource().checkNotNullMarkZone();
        String error9 = new TeBizResource().checkNotNullRedeemType();


        for (ExtendedDataEntity data : dataEntity) {
            // 校验完整性，至少一个收益区间，也就是 上涨下跌具有两个收益区间
            DynamicObject bill = data.getDataEntity();
            DynamicObjectCollection zones = bill.getDynamicObjectCollection("zone");
            // Zero or one zone row fails, since a deposit needs at least one rise and one fall
            // zone.
            if (zones.size() < 2) {
                this.addErrorMessage(data, error1);
            }
            // 校验收益区间信息
            for (int index = 0; index < zones.size(); index++) {
                // The rules below assume seq runs 1..size. E.g. with three zones, seq 1 needs y,
                // seq 3 needs x, and seq 2 needs both; with a single zone of seq 1, only y is
                // required.
                DynamicObject zone = zones.get(index);
                // 如果第一个收益区间的序号为1，那么y不能为空.序号为0的是无收益区间，忽略
                if (zone.getInt("seq") == 1 && EmptyUtil.isEmpty(zone.getBigDecimal("pricey"))) {
                    this.addErrorMessage(data, error2);
                }
                // 如果最后一个收益区间的序号为数组长度，那么x不能为空.由于只有一个收益区间的存款详情没有意义，故当存在多个收益区间时才做控制
                if (zone.getInt("seq") == zones.size() && zone.getInt("seq") != 1
                    && EmptyUtil.isEmpty(zone.getBigDecimal("pricex"))) {
                    this.addErrorMessage(data, error3);
                }
                // 如果收益区间序号不是第一个，也不是最后一个，那么x,y都不能为空
                if (zone.getInt("seq") != 1 && zone.getInt("seq") != 0 && zone.getInt("seq") != zones.size()
                    && (EmptyUtil.isEmpty(zone.getBigDecimal("pricey")) || EmptyUtil.isEmpty(zone.getBigDecimal("pricex")))) {
                    // Rows with seq 0 are the no-return zone and are skipped by this rule.
                    this.addErrorMessage(data, error4);
                }
                // 如果存在三个及以上收益区间时，下一个收益区间的y值需大于此收益区间的y值（最后两行除外）
                if (zones.size() > 2) {
                    // Only pairs before the last two rows are compared. E.g. with four zones, rows
                    // 0→1 and 1→2 are checked and 2→3 is not. An equal next y also fails.
                    if (index < zones.size() - 2) {
                        DynamicObject nextZone = zones.get(index + 1);
                        if (nextZone.getBigDecimal("pricey").compareTo(zone.getBigDecimal("pricey")) <= 0) {
                            this.addErrorMessage(data, ResManager.loadKDString("第%s行的y值不能大于等于下一行的y值。", "StructDepositSubmitOpValidator_0",
                                "tmc-tm-business", zone.getInt("seq")));
                        }
                    }
                }

            }

            // 校验障碍区间信息
            String markPrice = bill.getString("markprice");
            // Only the first and last rows' obstacle flags are read, and at least one of them must
            // be set. An empty zone list skips this check.
            if (MarkPriceEnum.ctu_price.getValue().equals(markPrice) && !zones.isEmpty()) {
                boolean firstObs = zones.get(0).getBoolean("obstacle");
                boolean lastObs = ((DynamicObject)zones.get(zones.size() - 1)).getBoolean("obstacle");
                if (!firstObs && !lastObs) {
                    this.addErrorMessage(data, error5);
                }
            }

            // 观察日期校验
            DynamicObjectCollection observe = bill.getDynamicObjectCollection("observe");
            // Each blank date adds its own message, so three blank rows give three identical
            // messages.
            for (DynamicObject obj : observe) {
                if (EmptyUtil.isEmpty(obj.getDate("obsdate"))) {
                    this.addErrorMessage(data, error6);
                }
            }

            // 校验清算价所在区间观察字段
            if (MarkPriceEnum.spec_point.getValue().equals(markPrice)) {
                // 提前赎回所在观察期
                if (-1 == bill.getInt("marktime")) {
                    // -1 is treated as the unset value for the observation period of early
                    // redemption.
                    this.addErrorMessage(data, error7);
                }
                // 清算价格所在收益区间
                if (EmptyUtil.isEmpty(bill.get("markzone"))) {
                    this.addErrorMessage(data, error8);
                }
            }

            // 校验赎回方式字段
            if ("break".equals(bill.getString("structtype"))
                    && EmptyUtil.isEmpty(bill.getString("redeemtype"))) {
                // The redeem type is required only when structtype is "break".
                this.addErrorMessage(data, error9);
            }

        }
    }

}
