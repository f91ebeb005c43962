/*
 * Returns credit limit held by a trade bill when a business bill of type tm_businessbill is
 * audited. For each such bill it takes the product number from protecttype and resolves it to the
 * entity that stores the trade bill. It loads that trade bill by its number, and only when the
 * bill has a non-empty credituse does it pass bizamt1 to returnCreditLimit. The operate code
 * decides the path: the plain codes always return credit, the _n codes only when nearend is set,
 * and the _f codes only when farend is set. Any other code does nothing.
 */
package kd.tmc.tm.business.opservice.business;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description 业务处理单审核：返还交易单占用的授信额度
 */
public class BusCreditOccAuditService extends AbstractTmcBizOppService {

    /**
     * Adds to the parent selector the business-bill fields this audit reads, besides those the
     * parent already lists.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billno");
        sic.add("protecttype");
        sic.add("entrydetail");
        sic.add("operate");
        sic.add("farend");
        sic.add("nearend");
        return sic;
    }

    @Override
    public void process(DynamicObject[] entities) throws KDException {
        for (DynamicObject entity : entities) {
            // Bills of any other entity type pass through untouched.
            if ("tm_businessbill".equals(entity.getDataEntityType().getName())) {
                // 查询交易单信息
                String tradebill = entity.getString("tradebill.number");
                String product = entity.getDynamicObject("protecttype").getString("number");
                ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumByValue(product);
                // The product enum's entity name picks which trade-bill entity is queried, so one
                // service covers every product type.
                String entityName = productTypeEnum.getEntity();
                QFilter qFilter = new QFilter("billno", "=", tradebill);
                // The match is on billno equal to the trade bill number. billstatus is loaded
                // because returnCreditLimit reads it.
                DynamicObject bill = TmcDataServiceHelper.loadSingle(entityName, "id,billno,credituse,currency,nearend,farend,billstatus", new QFilter[]{qFilter});
                // Only trade-bill types that declare a credituse property take part. For other
                // types the whole bill is skipped.
                if (bill.getDataEntityType().getProperties().containsKey("credituse")) {
                    DynamicObject credituse = bill.getDynamicObject("credituse");
                    if (!EmptyUtil.isEmpty(credituse)) {
                        // bizamt1 on the business bill is the amount given back, whichever operate
                        // code applies.
                        BigDecimal amt = entity.getBigDecimal("bizamt1");
                        String operate = entity.getString("operate");
                        //以下操作直接返还额度
                        if ("expiredey".equals(operate) || "bdelivery".equals(operate) || "flat".equals(operate) || "exercise".equals(operate) || "giveup".equals(operate)) {
                            returnCreditLimit(entity, bill, amt);
                        } else if ("flat_n".equals(operate) || "expiredey_n".equals(operate) || "bdelivery_n".equals(operate)) {
                            //近端操作
                            if (bill.getBoolean("nearend")) {
                                returnCreditLimit(entity, bill, amt);
                            }
                        } else if ("flat_f".equals(operate) || "expiredey_f".equals(operate) || "bdelivery_f".equals(operate)) {
                            //远端操作
                            if (bill.getBoolean("farend")) {
                                returnCreditLimit(entity, bill, amt);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * 按交易单状态返还额度
     */
    private void returnCreditLimit(DynamicObject entity, DynamicObject bill, BigDecimal amt){
        // The last flag given to the helper depends only on the trade bill status. For example, a
        // status equal to the FINISH value passes true, and any other status passes false. The
        // other arguments are the same in both calls, and the business bill's own id is passed as
        // the entity id.
        String status = bill.getString("billstatus");
        Long entityId = entity.getLong("id");
        if (TcBillStatusEnum.FINISH.getValue().equals(status)){
            CreditLimitServiceHelper.returnCreditLimit(entity, bill, false, amt, entityId, true);
        }else {
            CreditLimitServiceHelper.returnCreditLimit(entity, bill, false, amt, entityId, false);
        }
    }

}
