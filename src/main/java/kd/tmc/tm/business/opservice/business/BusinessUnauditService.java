/*
 * Reverses audit of business bills. For each bill, the product type selects the trade-bill entity,
 * and the referenced trade bill is reloaded from that entity by primary key. The product-specific
 * unaudit service then updates the trade bill from the business bill, and forex lifecycle handling
 * runs on the trade bill with true as its flag. Nothing is saved directly here.
 */
package kd.tmc.tm.business.opservice.business;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.business.service.bizbill.BizBillUnAuditServiceFactory;
import kd.tmc.tm.business.service.bizbill.IBizBillUnAuditService;
import kd.tmc.tm.business.service.bizbill.forex.ForexLifecycleService;

public class BusinessUnauditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("tradebill");
        selector.add("operate");
        selector.add("org");
        selector.add("billstatus");
        selector.add("settledate_dey");
        selector.add("isrollsettle");
        selector.add("srcbillid");
        selector.add("feedetail");
        selector.add("billno");
        selector.add("protecttype");
        selector.add("org");
        selector.add("counterparty");
        selector.add("feescheme");
        selector.add("feetype");
        selector.add("bizrecordid");
        selector.add("bizdate");
        selector.add("rate");
        selector.add("cashflow_pay");
        selector.add("cashflow_rec");
        selector.add("exratecalmtd");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {

            DynamicObject tradebill = bill.getDynamicObject("tradebill");
            DynamicObject productType = bill.getDynamicObject("protecttype");
            String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
            // The reload replaces the reference object, so tradebill must be set and its primary
            // key must exist in the resolved entity.
            tradebill = TmcDataServiceHelper.loadSingle(tradebill.getPkValue(), entityType);

            // Unaudit runs before lifecycle handling, so ForexLifecycleService sees the trade bill
            // after unAudit has changed it.
            IBizBillUnAuditService service = BizBillUnAuditServiceFactory.getService(entityType);
            // 执行业务单据数据变更
            service.unAudit(tradebill, bill);

            //外汇生命周期处理
            ForexLifecycleService.deal(tradebill, true);
        }
    }
}
