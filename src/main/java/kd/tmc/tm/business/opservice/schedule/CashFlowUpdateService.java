/*
 * Regenerates cash flows for trades that are not yet finished. The per-entity process step does
 * nothing. afterProcess ignores the entities it receives and instead queries tm_trade for every
 * bill whose status differs from finished. For each bill it maps the protect type to the entity of
 * its product type and runs the buildcashflow operation on that entity, one bill id per call.
 */
package kd.tmc.tm.business.opservice.schedule;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @Desc 现金流更新定时服务
 * 对未完成的交易重新生成现金流
 */
public class CashFlowUpdateService extends AbstractTmcBizOppService {

    public void process(DynamicObject[] dataEntities) throws KDException {

    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        QFilter filter = new QFilter("billstatus", "!=", TcBillStatusEnum.FINISH.getValue());
        DynamicObject[] tradeBills = TmcDataServiceHelper.load("tm_trade", "id,protecttype", filter.toArray());
        for (DynamicObject tradeBill : tradeBills) {
            // The protect type must be set, since its number picks the product type whose entity
            // runs the operation.
            String protecttype = tradeBill.getDynamicObject("protecttype").getString("number");
            String entityType = ProductTypeEnum.getEnumByValue(protecttype).getEntity();
            TmcOperateServiceHelper.execOperate("buildcashflow", entityType,
                    new Long[]{tradeBill.getLong("id")}, OperateOption.create());
        }
    }
}
