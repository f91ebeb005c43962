/*
 * Checks that forex trade bills may be moved to history on their delivery date. validate collects
 * the batch's primary keys and runs one tm_bizrecord query for records with a positive restAmt. A
 * record matches when its bizDate is today with no endDate, or when its bizDate to endDate range
 * contains today. The tradeBillId values found are kept in a set. Each bill must be in survival
 * status and appear in that set.
 */
package kd.tmc.tm.business.validate.trade;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;

/**
 * ===================================================================================
 * 功能描述: 外汇即期-到期日转历史
 **/
public class ForexTradeExpireDeyOpValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billno");
        sic.add("billstatus");
        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {


        // 当前日期 交易单ID
        Date currentDate = DateUtils.getCurrentDate();
        // Keys come from dataEntities, so a single query covers the whole batch. The results are
        // sorted by lv and seqNo, but only set membership is used. Example: a record with bizDate
        // today and a null endDate matches. So does one running from three days ago to tomorrow.
        // One whose endDate was yesterday, or whose restAmt is zero, does not.
        Object[] ids = Arrays.stream(dataEntities)
                .map(ExtendedDataEntity::getDataEntity)
                .map(DataEntityBase::getPkValue)
                .toArray();


        // 剩余金额大于0 And (今日交割日 Or (今日为交割日区间内))
        DynamicObjectCollection col = QueryServiceHelper.query("tm_bizrecord",
                "tradeBillId",
                new QFilter("tradeBillId", "in", ids)
                        .and("restAmt", ">", BigDecimal.ZERO)
                        .and(new QFilter("bizDate", "=", currentDate).and(QFilter.isNull("endDate"))
                                .or(new QFilter("bizDate", "<=", currentDate)
                                        .and("endDate", ">=", currentDate)
                                )
                        ).toArray(),
                "lv,seqNo");

        // 满足条件的交易单id
        Set<Object> tradeBillIdSet = col.stream()
                .map(o -> o.get("tradeBillId"))
                .collect(Collectors.toSet());


        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject tradeBill = data.getDataEntity();
            // 存续
            if (!TcBillStatusEnum.SURVIVAL.getValue().equals(tradeBill.get("billstatus"))) {
                // Status is tested first. A bill not in survival status gets only this message and
                // is not looked up in the delivery-date set.
                addErrorMessage(data,
                        ResManager.loadKDString("单据(%s): 不符合条件： 单据状态 等于 存续。",
                                "AbsForexTrade2ExpireDeyConvertPlugin_1", "tmc-tm-formplugin",
                                tradeBill.get("billno")));
            } else if (!tradeBillIdSet.contains(tradeBill.getPkValue())) {
                // The message carries today's date formatted as yyyy-MM-dd and the bill's billno.
                addErrorMessage(data,
                        ResManager.loadKDString("%1$s日非“%2$s”的交割日或不在交割日区间内。",
                                "AbsForexTrade2ExpireDeyConvertPlugin_0", "tmc-tm-formplugin",
                                DateUtils.formatString(currentDate, "yyyy-MM-dd"), tradeBill.get("billno")));
            }
        }
    }
}
