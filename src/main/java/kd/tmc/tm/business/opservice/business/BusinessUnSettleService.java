/*
 * Reverses settlement of business bills one bill at a time. For each bill it reads the payment,
 * receipt and foreign-exchange bills linked downstream and throws if any of them is not in saved
 * state. It then deletes each kind that exists, clears the matching bill-number field, returns the
 * bill to audited status and saves it. Because save is called inside the loop, bills earlier in
 * the array are already saved when a later one throws.
 */
package kd.tmc.tm.business.opservice.business;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.errorcode.TeErrorCode;

public class BusinessUnSettleService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("operate");
        selector.add("tradebill");
        selector.add("protecttype");
        selector.add("paybillno");
        selector.add("recbillno");
        selector.add("exchangebillno");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // One error code instance is reused for any payment or receipt bill that blocks the
        // unsettle.
        ErrorCode error_unsettle = new TeErrorCode().ERROR_UNSETTLE();
        for (DynamicObject bill : dataEntities) {
            // Only billno and billstatus are fetched, which is enough for the status checks and
            // the error message.
            DynamicObjectCollection payBills = TmcBotpHelper.queryTargetBills(bill.getDataEntityType().getName(), bill.getLong("id"), "cas_paybill", "billno,billstatus");
            DynamicObjectCollection recBills = TmcBotpHelper.queryTargetBills(bill.getDataEntityType().getName(), bill.getLong("id"), "cas_recbill", "billno,billstatus");
            DynamicObjectCollection exChangeBills = TmcBotpHelper.queryTargetBills("tm_businessbill", bill.getLong("id"), "cas_exchangebill", "billno,billstatus");

            // 下游单据须全部为暂存状态
            if (EmptyUtil.isNoEmpty(payBills)) {
                for (DynamicObject payBill : payBills) {
                    if (!StringUtils.equals(payBill.getString("billstatus"), TcBillStatusEnum.SAVE.getValue())) {
                        throw new TmcBizException(error_unsettle);
                    }
                }
            }
            if (EmptyUtil.isNoEmpty(recBills)) {
                for (DynamicObject recBill : recBills) {
                    if (!StringUtils.equals(recBill.getString("billstatus"), TcBillStatusEnum.SAVE.getValue())) {
                        throw new TmcBizException(error_unsettle);
                    }
                }
            }
            if (EmptyUtil.isNoEmpty(exChangeBills)) {
                for (DynamicObject exChangeBill : exChangeBills) {
                    String billStatus = exChangeBill.getString("billstatus");
                    if (!StringUtils.equals(billStatus, TcBillStatusEnum.SAVE.getValue())) {
                        // Exchange bills report a localized message instead, with %1$s filled by
                        // the business bill number and %2$s by the exchange bill number.
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s 关联的外币兑换单 %2$s 不是暂存状态，单据删除失败。", "BusinessUnSettleService_1", "tmc-tm-business", new Object[0]), bill.get("billno"), exChangeBill.get("billno")));
                    }
                }
            }
            //删除现金管理单据
            if (EmptyUtil.isNoEmpty(payBills)) {
                // All three status checks run before this first delete, so a blocking downstream
                // bill of any kind stops the bill before anything linked to it is removed.
                deleteTradeBill("cas_paybill", bill.getLong("id"));
                // Clearing the number keeps the bill from pointing at a deleted payment bill; the
                // other two kinds are handled the same way.
                bill.set("paybillno", "");
            }

            if (EmptyUtil.isNoEmpty(recBills)) {
                deleteTradeBill("cas_recbill", bill.getLong("id"));
                bill.set("recbillno", "");
            }

            if (EmptyUtil.isNoEmpty(exChangeBills)) {
                deleteTradeBill("cas_exchangebill", bill.getLong("id"));
                bill.set("exchangebillno", "");
            }
            // The bill returns to audited status, replacing the settling status that the settle
            // service sets.
            bill.set("billstatus", TcBillStatusEnum.AUDIT.getValue());
            SaveServiceHelper.save(new DynamicObject[]{bill});
        }
    }

    private void deleteTradeBill(String entityNumber, Long sid) {
        // The ids are looked up again with source type tm_businessbill; a null or empty result
        // means nothing is deleted.
        Long[] ids = TmcBotpHelper.getTargetBillIds("tm_businessbill", sid, entityNumber);
        if (ids != null && ids.length > 0) {
            OperateOption op = OperateOption.create();
            // The delete runs with tmc_tm set to business_unsettle, unlike the rollback value used
            // by the settle service's failure path.
            op.setVariableValue("tmc_tm", "business_unsettle");
            TmcOperateServiceHelper.execOperate("delete", entityNumber, ids, op, true);
        }
    }
}
