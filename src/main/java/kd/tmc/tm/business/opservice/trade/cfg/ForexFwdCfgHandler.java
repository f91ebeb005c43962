/*
 * Builds the first records for forex forward bills. process keeps only bills whose protecttype id
 * matches the forward product and prepares each one through ForexHelper and ForexLifecycleService.
 * It then creates one business record per bill, links the bill's cash flows to it and adds one
 * profit-and-loss entry. The inherited saveBills stores everything together after the loop.
 */
package kd.tmc.tm.business.opservice.trade.cfg;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.bizbill.forex.ForexLifecycleService;
import kd.tmc.tm.common.enums.BizRecordDescEnum;
import kd.tmc.tm.common.helper.ForexHelper;

public class ForexFwdCfgHandler extends AbsTradeBillCfgHandler{


    @Override
    public void process(DynamicObject[] dataEntities) {
        // Every input bill needs a protecttype reference, because its id is read without a null
        // check. Bills of any other product type are dropped.
        billDataEntities =
            Arrays.stream(dataEntities).filter(v -> ProductTypeEnum.FOREXFORWARD.getId()
                .equals(v.getDynamicObject("protecttype").getString("id"))).collect(Collectors.toList());
        for (DynamicObject bill : billDataEntities) {
            ForexHelper.setBuyAmtAndSellAmtInfo(bill);
            ForexLifecycleService.init_forward(bill);
            cfg_forexFwd(bill, plInfos, bizRecords);
        }
        saveBills();
    }

    private void cfg_forexFwd(DynamicObject bill, List<DynamicObject> plInfos, List<DynamicObject> bizRecords){

        // The record id is generated before anything is saved, so it can be written to the cash
        // flows and the profit-and-loss entry straight away.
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

        // The "spot" flag makes the creator use spotrate and the near-leg buy and sell sides. For
        // a forward with isdaterange true, the creator uses the start and end delivery dates.
        DynamicObject plInfo = genPlInfo_ForexFwd(bill, bizRecord);
        plInfo.set("bizrecord",bizRecordId);
        plInfos.add(plInfo);
    }

    /**
     * When isdaterange is true, bizdate and enddate take the start and end of the adjusted
     * settlement window. Otherwise only bizdate is set, from adjustsettledate, and enddate stays
     * unset.
     */
    private DynamicObject createBizRecord(DynamicObject bill) {

        DynamicObject bizRecord = TmcDataServiceHelper.newDynamicObject("tm_bizrecord");
        long bizRecordId = DBServiceHelper.genGlobalLongId();
        bizRecord.set("id", bizRecordId);
        bizRecord.set("createtime", new Date());
        bizRecord.set("tradebillid", bill.getLong("id"));
        bizRecord.set("exrate", bill.get("spotrate"));
        bizRecord.set("restamt", bill.get("amount"));
        bizRecord.set("currency", bill.get("currency"));
        // A new record starts at level 0 and sequence 0 with the ORIGINAL description.
        bizRecord.set("lv", 0);
        bizRecord.set("seqno", 0);
        bizRecord.set("desc", BizRecordDescEnum.ORIGINAL.getValue());
        if (bill.getBoolean("isdaterange")) {
            bizRecord.set("bizdate", bill.get("adjsettledate_start"));
            bizRecord.set("enddate", bill.get("adjsettledate_end"));
        } else {
            bizRecord.set("bizdate", bill.get("adjustsettledate"));
        }
        return bizRecord;
    }

    private DynamicObject genPlInfo_ForexFwd(DynamicObject tradeBill, DynamicObject bizRecord) {

        return new ForexPlInfoCreator().genPlInfo_Forex("spot", tradeBill, bizRecord);
    }

}
