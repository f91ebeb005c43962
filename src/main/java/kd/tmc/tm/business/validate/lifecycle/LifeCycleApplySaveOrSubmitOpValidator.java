/*
 * Validates a lifecycle operation application on save or submit. For each entity, it first checks
 * that the chosen trade bill still exists in tm_forex_forward with survival status and that the
 * selected position record still exists in tm_bizrecord. Either failure adds one error and skips
 * all other checks for that entity. Otherwise the private validate reports any missing required
 * fields, then requires a delivery date or date range depending on the operation code and the
 * product type number. getSelector lists every field these checks read so that they are loaded.
 */
package kd.tmc.tm.business.validate.lifecycle;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/*
    生命周期申请保存提交校验器
 */
public class LifeCycleApplySaveOrSubmitOpValidator extends AbstractTmcBizOppValidator {


    /**
     * Operation codes compared with lifecycleoperation: bdelivery and exercise always need a
     * delivery date, while defer and maudate need one only for forex swaps and forwards.
     */
    private static final String OP_TYPE_DEFER = "defer";
    private static final String OP_TYPE_MAUDATE = "maudate";
    private static final String OP_TYPE_BDELIVERY = "bdelivery";
    private static final String OP_TYPE_EXERCISE = "exercise";

    @Override
    public List<String> getSelector() {
        // Adds to the parent's field list instead of replacing it, so fields the base validator
        // reads stay loaded.
        List<String> sic = super.getSelector();
        sic.add("applydate");
        sic.add("tradetype");
        sic.add("lifecycleoperation");
        sic.add("applydeliverydate");
        sic.add("ischoosedate");
        sic.add("expiredatestart");
        sic.add("tradeno");
        sic.add("opdate");
        sic.add("currentselectedcardid");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : entities) {
            // 校验交易单据是否为有效数据（选单时）
            DynamicObject tradeBill = dataEntity.getDataEntity().getDynamicObject("tradeno");
            // 持仓交易单
            Object currentSelectedCardId = dataEntity.getDataEntity().get("currentselectedcardid");

            // 判断交易单不是存续状态
            if (EmptyUtil.isNoEmpty(tradeBill) && !QueryServiceHelper.exists("tm_forex_forward", new QFilter("id", "=", tradeBill.getPkValue()).and("billstatus", "=", TcBillStatusEnum.SURVIVAL.getValue()).toArray())) {
                // 交易单已失效
                this.addErrorMessage(dataEntity, ResManager.loadKDString("选择的交易单据已失效，请重新选择交易执行生命周期操作申请。", "LifeCycleApplyHelper_0", "tmc-tm-business"));
                // Skipping here means a stale selection reports only this one message instead of
                // also stacking missing-field errors.
                continue;
            } else if (EmptyUtil.isNoEmpty(currentSelectedCardId) && !QueryServiceHelper.exists("tm_bizrecord", new QFilter("id", "=", currentSelectedCardId).toArray())) {
                // 持仓交易单已不存在
                this.addErrorMessage(dataEntity, ResManager.loadKDString("选择的交易单据已失效，请重新选择交易执行生命周期操作申请。", "LifeCycleApplyHelper_0", "tmc-tm-business"));
                continue;
            }


            // Only entities whose selected trade and position record passed the existence checks
            // reach the field checks.
            validate(dataEntity);
        }
    }

    /**
     * Errors accumulate rather than stopping. Only a missing trade type ends the method early,
     * because the later branches need its number.
     */
    private void validate(ExtendedDataEntity dataEntity) {
        // 基础校验
        validateBaseInfo(dataEntity);
        // 申请日
        if (dataEntity.getValue("applydate") == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择申请日。", "LifeCycleApplySaveOrSubmitOp_1", "tmc-tm-business"));
        }
        DynamicObject tradeType = (DynamicObject) dataEntity.getValue("tradetype");
        // validateBaseInfo has already reported the missing trade type, and returning here avoids
        // calling getString on null.
        if (tradeType == null) {
            return;
        }
        String tradeTypeNumber = tradeType.getString("number");
        // 提前交割或行权 要填写交割日
        if (OP_TYPE_BDELIVERY.equals(dataEntity.getValue("lifecycleoperation")) || OP_TYPE_EXERCISE.equals(dataEntity.getValue("lifecycleoperation"))) {
            // For these two operations the date is required whatever the product type.
            if (dataEntity.getValue("applydeliverydate") == null) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择交割日。", "LifeCycleApplySaveOrSubmitOp_3", "tmc-tm-business"));
            }
        } else {
            // 展期或到期日修改
            // 外汇掉期
            if (ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber) &&
                    (OP_TYPE_DEFER.equals(dataEntity.getValue("lifecycleoperation")) || OP_TYPE_MAUDATE.equals(dataEntity.getValue("lifecycleoperation")))) {
                // Forex swap with defer or maudate needs a single delivery date. Products other
                // than swaps and forwards get no date check for defer or maudate.
                if (dataEntity.getValue("applydeliverydate") == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择交割日。", "LifeCycleApplySaveOrSubmitOp_3", "tmc-tm-business"));
                }
            } else if (ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber) &&
                    (OP_TYPE_DEFER.equals(dataEntity.getValue("lifecycleoperation")) || OP_TYPE_MAUDATE.equals(dataEntity.getValue("lifecycleoperation")))) {

                // 外汇远期
                if ((Boolean) dataEntity.getValue("ischoosedate") && dataEntity.getValue("expiredatestart") == null) {
                    // The ischoosedate flag selects the rule. If it is true and expiredatestart is
                    // empty, the range message is added. If it is false and applydeliverydate is
                    // empty, the single-date message is added.
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择交割日区间。", "LifeCycleApplySaveOrSubmitOp_5", "tmc-tm-business"));
                } else if (!(Boolean) dataEntity.getValue("ischoosedate") && dataEntity.getValue("applydeliverydate") == null) {
                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择交割日。", "LifeCycleApplySaveOrSubmitOp_3", "tmc-tm-business"));
                }
            }
        }
    }

    /**
     * Each check is independent, so one entity can receive up to four messages here.
     */
    private void validateBaseInfo(ExtendedDataEntity dataEntity) {
        if (dataEntity.getValue("tradetype") == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择产品类型。", "LifeCycleApplySaveOrSubmitOp_7", "tmc-tm-business"));
        }
        if (dataEntity.getValue("tradeno") == null) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择交易号。", "LifeCycleApplySaveOrSubmitOp_8", "tmc-tm-business"));
        }
        // isBlank treats null and blank text alike, unlike the plain null checks above.
        if (StringUtils.isBlank(dataEntity.getValue("lifecycleoperation"))) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择生命周期操作。", "LifeCycleApplySaveOrSubmitOp_9", "tmc-tm-business"));
        }
        if (StringUtils.isBlank(dataEntity.getValue("opdate"))) {
            this.addErrorMessage(dataEntity, ResManager.loadKDString("请选择操作日。", "LifeCycleApplySaveOrSubmitOp_10", "tmc-tm-business"));
        }
    }
}
