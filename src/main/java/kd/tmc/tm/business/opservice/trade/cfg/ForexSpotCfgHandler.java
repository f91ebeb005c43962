/*
 * Builds the first records for forex spot bills. After filtering by the spot product type and
 * preparing amounts through ForexHelper, each bill gets one business record. Its cash flows are
 * pointed at that record and one profit-and-loss entry is added. saveBills stores all of them
 * after the loop. No lifecycle initialisation runs for spot bills.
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
import kd.tmc.tm.common.enums.BizRecordDescEnum;
import kd.tmc.tm.common.helper.ForexHelper;

/**
 * <p>生成外汇即期损益信息
 */
public class ForexSpotCfgHandler extends AbsTradeBillCfgHandler{

    @Override
    public void process(DynamicObject[] dataEntities) {

        // The filtered list replaces billDataEntities. The cash flow, record and profit-and-loss
        // lists keep whatever they already hold.
        billDataEntities =
            Arrays.stream(dataEntities).filter(v -> ProductTypeEnum.FOREXSPOT.getId()
                .equals(v.getDynamicObject("protecttype").getString("id"))).collect(Collectors.toList());
        for (DynamicObject bill : billDataEntities) {
            ForexHelper.setBuyAmtAndSellAmtInfo(bill);
            cfg_forexSpot(bill, plInfos, bizRecords);
        }
        saveBills();
    }

    private void cfg_forexSpot(DynamicObject bill, List<DynamicObject> plInfos, List<DynamicObject> bizRecords) {

        DynamicObject bizRecord = createBizRecord(bill);
        bizRecords.add(bizRecord);
        long bizRecordId = bizRecord.getLong("id");
        //将业务记录ID设置到对应的现金流中
        DynamicObject[] cashflowCol = TmcDataServiceHelper.load("tm_cashflow", "cfbizrecordid",
            new QFilter[] {new QFilter("billid", "=", bill.getPkValue())});
        for (DynamicObject cashflow : cashflowCol) {
            cashflow.set("cfbizrecordid", bizRecordId);
        }
        if (EmptyUtil.isNoEmpty(cashflowCol)) {
            cashFlows.addAll(Arrays.asList(cashflowCol));
        }

        // The "spot" flag makes the creator take adjustdeliverydate from adjustsettledate and use
        // spotrate as exrate.
        DynamicObject plInfo = genPlInfo_Forex("spot", bill, bizRecord);
        plInfo.set("bizrecord", bizRecordId);
        plInfos.add(plInfo);

    }

    /**
     * bizdate comes from settledate, whereas the forward, option and swap handlers read an
     * adjusted settlement date.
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
        bizRecord.set("lv", 0);
        bizRecord.set("seqno", 0);
        bizRecord.set("desc", BizRecordDescEnum.ORIGINAL.getValue());
        bizRecord.set("bizdate", bill.get("settledate"));
        return bizRecord;
    }

    /**
     * A new creator is made on each call; it has no fields, so reusing one would give the same
     * result.
     */
    private DynamicObject genPlInfo_Forex(String flag, DynamicObject tradeBill, DynamicObject bizRecord) {
        return new ForexPlInfoCreator().genPlInfo_Forex(flag,tradeBill,bizRecord);
    }

}
