/*
 * Stops the cancel or unaudit of a trade bill while a combination still references it through its
 * composeno. For forex option bills it first queries tm_optioncomb; a hit reports the
 * option-combination message and skips the second check, so one bill gets at most one message.
 * Every other bill, and any option bill not found there, is then checked against tm_combtrade
 * through entryentity.tradebill. If the combtrade_unaudit variable is present, every check is
 * skipped.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @description:组合额度控制交易单撤销/反审核校验
 **/
public class ComRiskLimitCtlReturnValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("id");
        selector.add("composeno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        if(getOption().getVariables().containsKey("combtrade_unaudit")) return;
        for (ExtendedDataEntity entity : dataEntities){
            DynamicObject dataEntity = entity.getDataEntity();
            String composeno = dataEntity.getString("composeno");	//关联组合编号
            // A bill with no composeno belongs to no combination and passes without any query.
            if(!EmptyUtil.isEmpty(composeno)){
                boolean skipCheckComb = false;
                if("tm_forex_options".equals(entity.getDataEntity().getDataEntityType().getName())){
                    // All three filters must match. The referencing bill must be numbered
                    // composeno, list this trade's primary key and be past saved status. A
                    // combination still in saved status therefore does not block the operation.
                    QFilter[] opCombfilters = new QFilter[]{new QFilter("billno", "=", composeno),
                            new QFilter("entrys.tradeno", "=", dataEntity.getPkValue()),
                            new QFilter("billstatus", "!=", TcBillStatusEnum.SAVE.getValue())};
                    DynamicObjectCollection optionComb = QueryServiceHelper.query("tm_optioncomb",
                            "id", opCombfilters);	//外汇期权组合
                    if(EmptyUtil.isNoEmpty(optionComb)){
                        this.addErrorMessage(entity,
                                String.format(ResManager.loadKDString("该交易在期权组合%s中被引用，不能撤销/反审核。","ComRiskLimitCtlReturnValidator_0",
                                                "tmc-tm-business",new Object[0]),composeno));
                        // The flag keeps an option bill that has already been rejected from also
                        // being tested against tm_combtrade.
                        skipCheckComb = true;
                    }
                }
                if(!skipCheckComb){
                    QFilter[] qfilters = new QFilter[]{new QFilter("billno", "=", composeno),
                            new QFilter("entryentity.tradebill", "=", dataEntity.getPkValue()),
                            new QFilter("billstatus", "!=", TcBillStatusEnum.SAVE.getValue())};
                    // Only existence is checked, so no fields are loaded; the message names
                    // composeno as the combination that references the trade.
                    if(TmcDataServiceHelper.exists("tm_combtrade", qfilters)){
                        this.addErrorMessage(entity, String.format(ResManager.loadKDString("该交易在组合交易%s中被引用，不能撤销/反审核。","ComRiskLimitCtlReturnValidator_1",
                                "tmc-tm-business",new Object[0]),composeno));
                    }
                }
            }
        }
    }
}
