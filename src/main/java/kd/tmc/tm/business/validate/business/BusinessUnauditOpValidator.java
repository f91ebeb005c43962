/*
 * Blocks reversing approval of a business processing bill in two cases. The first is when another
 * tm_businessbill created later references the same trade bill. The second is when the bill's
 * business record is already referenced by a profit-and-loss provision entry. Each case adds its
 * own error, so one bill can collect both messages.
 */
package kd.tmc.tm.business.validate.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 反审核校验器
 */
public class BusinessUnauditOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Builds a fresh list rather than extending the parent's list, so only tradebill and
        // createtime are requested for loading.
        List<String> list = new ArrayList<>();
        list.add("tradebill");
        list.add("createtime");
        return list;
    }

    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            DynamicObject tradeBill = bill.getDynamicObject("tradebill");
            //是否存在创建时间大于当前业务处理单的关联交易单的业务处理单？
            QFilter fi = new QFilter("tradebill.id", "=", tradeBill.getLong("id"));
            // The comparison is strictly later: bills created at the same instant do not block.
            // This enforces reversal in reverse creation order.
            fi = fi.and(new QFilter("createtime", ">", bill.getDate("createtime")));
            if (TmcDataServiceHelper.exists("tm_businessbill", fi.toArray())) {
                addErrorMessage(data, ResManager.loadKDString("业务处理单只能按生成顺序反审核。", "BusinessUnauditOpValidator_0", "tmc-tm-business", new Object[0]));
            }
            // 判断是否已存在损益信息 又存在损益计提单
            DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "id", new QFilter("srcbizbill", "=", bill.getPkValue()).toArray());
            // The provision check runs only when a tm_bizrecord whose srcbizbill equals this
            // bill's primary key was found.
            if (bizRecord != null && QueryServiceHelper.exists("tbo_pl_provision", new QFilter("entryentity.plinfo.bizrecord", "=", bizRecord.get("id")).toArray())) {
                addErrorMessage(data, ResManager.loadKDString("关联的损益信息已执行损益计提，不允许反审核。", "BusinessUnauditOpValidator_2", "tmc-tm-business", new Object[0]));
            }
        }
    }
}
