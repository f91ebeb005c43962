/*
 * Refuses to cancel the confirmation of a trade bill that later documents already use. These are a
 * tm_businessbill whose tradebill field is this bill, or a tbo_pl_provision whose entry rows
 * reference it. Both existence checks run for each bill, so one bill may receive two messages.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * @description:取消交易单交易确认操作校验
 **/
public class TradeBillUnCfgOpValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("protecttype");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            // 交易单已生成业务处理单时，不能取消确认
            QFilter filter = new QFilter("tradebill","=",bill.getLong("id"));
            // The first lookup matches on the bill's long id and the second on its primary key
            // value. Both are existence queries that load no data.
            if(TmcDataServiceHelper.exists("tm_businessbill", new QFilter[]{filter})){
                addErrorMessage(data, TeBizResource.CheckExistBizDealBill());
            }

            //已有损益计提引用该交易单时不允许取消交易确认。
            if(QueryServiceHelper.exists("tbo_pl_provision",new QFilter("entryentity.tradebill","=",bill.getPkValue()).toArray())){
                this.addErrorMessage(data, ResManager.loadKDString("该损益单已操作损益计提，无法取消交易确认。","TradeBillUnCfgOpValidator_0","tmc-tm-business",new Object[0]));
            }
        }
    }

}
