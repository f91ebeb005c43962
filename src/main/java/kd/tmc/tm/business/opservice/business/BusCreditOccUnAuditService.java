/*
 * Undoes, when a business bill of type tm_businessbill is unaudited, the credit return its audit
 * made. It finds the trade bill the same way the audit service does: the product number maps to an
 * entity, and the bill is loaded by trade bill number. It acts only when credituse is filled. It
 * then calls CreditLimitServiceHelper.cancelReturnCreditLimit with bizamt1 and the business bill
 * id. The operate groups and the nearend/farend conditions mirror the audit side, so each return
 * can be cancelled under the same condition that created it.
 */
package kd.tmc.tm.business.opservice.business;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 业务处理单反审核：取消授信额度的返还
 */
public class BusCreditOccUnAuditService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Unlike the audit selector, this one also lists bizamt1, the amount read in process.
        List<String> sic = super.getSelector();
        sic.add("billno");
        sic.add("protecttype");
        sic.add("entrydetail");
        sic.add("operate");
        sic.add("bizamt1");
        return sic;
    }

    @Override
    public void process(DynamicObject[] entities) throws KDException {
        for (DynamicObject entity : entities) {
            // Other entity types are skipped.
            if ("tm_businessbill".equals(entity.getDataEntityType().getName())) {
                // 查询交易单信息
                String tradebill = entity.getString("tradebill.number");
                String product = entity.getDynamicObject("protecttype").getString("number");
                ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumByValue(product);
                String entityName = productTypeEnum.getEntity();
                QFilter qFilter = new QFilter("billno", "=", tradebill);
                // Unlike the audit side, billstatus is not loaded, because cancelling does not
                // branch on the trade bill status.
                DynamicObject bill = TmcDataServiceHelper.loadSingle(entityName, "billno,credituse,currency,nearend,farend", new QFilter[]{qFilter});
                // Trade-bill types without a credituse property, or with an empty one, are left
                // alone.
                if (bill.getDataEntityType().getProperties().containsKey("credituse")) {
                    DynamicObject credituse = bill.getDynamicObject("credituse");
                    if (!EmptyUtil.isEmpty(credituse)) {
                        BigDecimal amt = entity.getBigDecimal("bizamt1");
                        String operate = entity.getString("operate");
                        //以下操作直接取消额度返还
                        if ("expiredey".equals(operate) || "bdelivery".equals(operate) || "flat".equals(operate)|| "exercise".equals(operate) || "giveup".equals(operate)) {
                            Long entityId = entity.getLong("id");
                            // The false flag and the arguments passed here match the first four
                            // arguments of the audit call.
                            CreditLimitServiceHelper.cancelReturnCreditLimit(entity, bill, false, amt, entityId);
                        } else if ("expiredey_n".equals(operate) || "flat_n".equals(operate) || "bdelivery_n".equals(operate)) {
                            //近端操作
                            if (bill.getBoolean("nearend")) {
                                Long entityId = entity.getLong("id");
                                CreditLimitServiceHelper.cancelReturnCreditLimit(entity, bill, false, amt, entityId);
                            }
                        } else if ("expiredey_f".equals(operate) || "flat_f".equals(operate) || "bdelivery_f".equals(operate)) {
                            //远端操作
                            if (bill.getBoolean("farend")) {
                                Long entityId = entity.getLong("id");
                                CreditLimitServiceHelper.cancelReturnCreditLimit(entity, bill, false, amt, entityId);
                            }
                        }
                    }
                }
            }

        }
    }

}
