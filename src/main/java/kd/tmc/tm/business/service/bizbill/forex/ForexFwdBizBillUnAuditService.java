/*
 * Reverses the audit of a forex forward business bill, choosing a parent-class routine by operate
 * code. Delivery, expiry and close share biz_common, while defer and modify go to deferOrMaudate.
 */
package kd.tmc.tm.business.service.bizbill.forex;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.tm.business.service.bizbill.AbstractBizBillUnAuditService;
import kd.tmc.tm.common.enums.BizOperateEnum;

/**
 * 外汇远期业务（单据）撤销审核业务处理服务
 *
 */
public class ForexFwdBizBillUnAuditService extends AbstractBizBillUnAuditService {

    @Override
    public void unAudit(DynamicObject tradeBill, DynamicObject bill) {

        String operate = bill.getString("operate");
        // An operate value that is not an exact constant name makes valueOf throw before any
        // reversal runs.
        BizOperateEnum bizOp = BizOperateEnum.valueOf(operate);
        switch (bizOp) {
            case bdelivery: //交割
            case expiredey: //到期
            case flat:  //平仓
                biz_common(tradeBill, bill);
                break;
            case defer: //展期
            case maudate: // 修改
                deferOrMaudate(tradeBill, bill);
                break;
            default:
                break;
        }

    }
}
