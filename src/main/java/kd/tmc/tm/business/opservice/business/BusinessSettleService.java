/*
 * Settles business bills by handing each one to a settle service chosen from its product type,
 * then marks every bill as settling and saves them together. beforeProcess saves the bills first
 * when the operation variable says they changed before settlement. One settlement-setting cache
 * map is created per process call and passed to every settle call, so settle services can share
 * looked-up settings across bills. When the operation fails, handlerException finds the payment,
 * receipt and foreign-exchange bills tracked downstream of each bill and deletes them with a
 * rollback marker.
 */
package kd.tmc.tm.business.opservice.business;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.tm.business.service.bizbill.BizBillSettleServiceFactory;
import kd.tmc.tm.business.service.bizbill.IBizBillSettleService;

public class BusinessSettleService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("protecttype");
        selector.add("operate");
        selector.add("tradebill");
        selector.add("settleamount");
        selector.add("cashflow");
        selector.add("cfpayamount");
        selector.add("plamt");
        selector.add("exratecalmtd");
        selector.add("paybillno");
        selector.add("recbillno");
        selector.add("cashflow_pay");
        selector.add("cashflow_rec");
        selector.add("exchangebillno");
        return selector;
    }

    @Override
    public void beforeProcess(List<ExtendedDataEntity> dataEntities) throws KDException {
        // 结算前数据有变更时先执行保存
        if ("true".equals(getOperationVariable().get("DataChangedBeforeSettle"))) {
            // Only the exact string "true" triggers this save; a missing variable or any other
            // value skips it.
            DynamicObject[] bills = dataEntities.stream().map(e -> (DynamicObject)e.getDataEntity()).toArray(DynamicObject[]::new);
            SaveServiceHelper.save(bills);
        }
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // A new map is created on each call, so cached settings never carry over between
        // operations.
        Map<Long, DynamicObject> settlementSettingCache = new HashMap<>(1);

        // 执行结算
        for (DynamicObject bill : dataEntities) {
            DynamicObject productType = bill.getDynamicObject("protecttype");
            // protecttype must be set, because its number is mapped through ProductTypeEnum to the
            // entity name that selects the settle service.
            String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
            IBizBillSettleService service = BizBillSettleServiceFactory.getService(entityType);
            service.settle(bill, settlementSettingCache);
        }
        // 修改状态
        for (DynamicObject bill : dataEntities) {
            // The status changes only after the loop above has settled every bill, so an exception
            // from any settle call leaves every status unchanged in memory.
            bill.set("billstatus", TcBillStatusEnum.SETTLE_ING.getValue());
        }
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void handlerException(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {

            // 查找下游单据
            Map<String, HashSet<Long>> botpMap = BFTrackerServiceHelper.findTargetBills("tm_businessbill", new Long[]{bill.getLong("id")});
            Set<String> downBillType = new HashSet<>(botpMap.keySet());

            // 现金管理-付款单
            if (downBillType.contains("cas_paybill")) {
                deleteGeneratedBills("cas_paybill", botpMap);

            }
            // 现金管理-收款单
            if (downBillType.contains("cas_recbill")) {
                deleteGeneratedBills("cas_recbill", botpMap);
            }
            // 外币兑换单
            if (downBillType.contains("cas_exchangebill")) {
                deleteGeneratedBills("cas_exchangebill", botpMap);
            }
        }
    }

    private void deleteGeneratedBills(String downBillType, Map<String, HashSet<Long>> botpMap) {
        // Collects the id sets stored under the matching key and flattens them. For {cas_paybill:
        // [11, 12], cas_recbill: [21]} and "cas_paybill", this yields [11, 12].
        Object[] downbillIds = botpMap.entrySet().stream().filter(o -> downBillType.equals(o.getKey())).map(Map.Entry::getValue).flatMap(Collection::stream).toArray();
        if (downbillIds.length > 0) {
            OperateOption op = OperateOption.create();
            // The delete runs with tmc_tm set to rollback, unlike the business_unsettle value used
            // by the unsettle service.
            op.setVariableValue("tmc_tm", "rollback");
            TmcOperateServiceHelper.execOperate("delete", downBillType, downbillIds, op, true);
        }
    }
}
