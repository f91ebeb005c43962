/*
 * Builds the first records for forex option bills, along the same path as the forward handler. It
 * filters by the option product type, prepares amounts through ForexHelper, creates one business
 * record per bill, points the bill's cash flows at that record and adds one profit-and-loss entry.
 * saveBills then stores all of them. No lifecycle initialisation call is made here.
 */
package kd.tmc.tm.business.opservice.trade.cfg;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.enums.PlCalcMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizRecordDescEnum;
import kd.tmc.tm.common.helper.ForexHelper;

/**
 * <p>生成外汇期权配置
 */
public class ForexOptionCfgHandler extends AbsTradeBillCfgHandler{

    @Override
    public void process(DynamicObject[] dataEntities) {

        // Bills whose protecttype id is not the option product are ignored. A bill with no
        // protecttype reference stops the stream with a NullPointerException.
        billDataEntities =
            Arrays.stream(dataEntities).filter(v -> ProductTypeEnum.FOREXOPTION.getId()
                .equals(v.getDynamicObject("protecttype").getString("id"))).collect(Collectors.toList());
        for (DynamicObject bill : billDataEntities) {
            ForexHelper.setBuyAmtAndSellAmtInfo(bill);
            cfg_forexOption(bill, plInfos, bizRecords);
        }
        saveBills();
    }

    private void cfg_forexOption(DynamicObject bill, List<DynamicObject> plInfos, List<DynamicObject> bizRecords) {

        DynamicObject bizRecord = createBizRecord(bill);
        bizRecords.add(bizRecord);
        long bizRecordId = bizRecord.getLong("id");
        //将业务记录ID设置到对应的现金流中
        DynamicObject[] cashflowCol = TmcDataServiceHelper.load("tm_cashflow","cfbizrecordid",new QFilter[]{new QFilter("billid","=",bill.getPkValue())});
        for (DynamicObject cashflow : cashflowCol) {
            cashflow.set("cfbizrecordid",bizRecordId);
        }
        if(EmptyUtil.isNoEmpty(cashflowCol)){
            cashFlows.addAll(Arrays.asList(cashflowCol));
        }

        DynamicObject plInfo = genPlInfo_ForexOption(bill, bizRecord);
        plInfo.set("bizrecord",bizRecordId);
        plInfos.add(plInfo);
    }

    /**
     * The rate comes from exchangerate rather than spotrate. bizdate always comes from
     * adjustsettledate, because options have no date-range branch.
     */
    private DynamicObject createBizRecord(DynamicObject bill) {
        DynamicObject bizRecord = TmcDataServiceHelper.newDynamicObject("tm_bizrecord");
        long bizRecordId = DBServiceHelper.genGlobalLongId();
        bizRecord.set("id", bizRecordId);
        bizRecord.set("createtime", new Date());
        bizRecord.set("tradebillid", bill.getLong("id"));
        bizRecord.set("exrate", bill.get("exchangerate"));
        bizRecord.set("restamt", bill.get("amount"));
        bizRecord.set("currency", bill.get("currency"));
        bizRecord.set("lv", 0);
        bizRecord.set("seqno", 0);
        bizRecord.set("desc", BizRecordDescEnum.ORIGINAL.getValue());

        bizRecord.set("bizdate", bill.get("adjustsettledate"));
        return bizRecord;
    }

    /**
     * The creator already fills the option-only fields (optiontype, premium, premiumcurrency) and
     * takes exchangerate as exrate. This method only overrides plcalcmethod with exchange-rate
     * netting.
     */
    private DynamicObject genPlInfo_ForexOption(DynamicObject tradeBill, DynamicObject bizRecord) {

        DynamicObject plInfo = new ForexPlInfoCreator().genPlInfo_Forex("spot", tradeBill, bizRecord);
        plInfo.set("plcalcmethod", PlCalcMethodEnum.EXCHANGE_RATE_NETTING.getValue());
        return plInfo;
    }

}
