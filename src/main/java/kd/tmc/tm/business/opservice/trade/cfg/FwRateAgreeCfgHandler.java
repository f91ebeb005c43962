/*
 * Turns each forward rate agreement trade bill into one initial business record and one P&L
 * record, and links the bill's cash flow to that business record. `process` keeps only the bills
 * of that product type. For each bill, `cfg_forwRateAgree` builds the business record first,
 * because both the P&L record and the cash flow store its id. It then has `FwRatePlInfoCreator`
 * build the P&L record and fills in local-currency values through `PlHelper`. The results are
 * added to the inherited lists `bizRecords`, `plInfos` and `cashFlows`, which `saveBills` writes
 * out once all bills are done.
 */
package kd.tmc.tm.business.opservice.trade.cfg;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.common.enums.BizRecordDescEnum;
import kd.tmc.tm.common.helper.PlHelper;

public class FwRateAgreeCfgHandler extends AbsTradeBillCfgHandler {

    @Override
    public void process(DynamicObject[] dataEntities) {
        // Only bills whose `protecttype` id matches the forward rate agreement product are kept,
        // so other bills in the same batch pass through untouched. A bill with no `protecttype`
        // would throw inside this filter.
        billDataEntities = Arrays.stream(dataEntities)
                .filter(v -> ProductTypeEnum.FORWRATEAGREE.getId().equals(v.getDynamicObject("protecttype").getString("id")))
                .collect(Collectors.toList());
        for (DynamicObject bill : billDataEntities) {
            cfg_forwRateAgree(bill, plInfos);
        }

        // Runs once after the loop, so all records for the batch are saved together.
        saveBills();

    }

    private void cfg_forwRateAgree(DynamicObject bill, List<DynamicObject> plInfos) {
        // price: 生成一条正常的交易流水
        DynamicObject bizRecord = createBizRecord(bill);
        // The id is read right away, because the P&L record and the cash flow both point at this
        // record before anything is saved.
        long bizRecordId = bizRecord.getLong("id");
        // settle: 财务归口-平盘信息
        DynamicObject plInfo = genPlInfo_ForwRateAgree(bill, bizRecord);
        plInfo.set("bizrecord", bizRecordId);
        // 本币信息
        Map<String, Object> localPlResult = PlHelper.calcLocalInfo_PlInfo(plInfo, bill, plInfo.getBigDecimal("floatplamt"));
        PlHelper.setValue(plInfo, localPlResult);
        //获取现金流量信息
        QFilter filterCashFlow = new QFilter("billid", "=", bill.getPkValue());
        // Expects one cash flow per bill. Its `cfbizrecordid` is pointed at the new business
        // record and saved later with the other lists.
        DynamicObject cashFlow = TmcDataServiceHelper.loadSingle("tm_cashflow",
                "cfbizrecordid,billno", new QFilter[]{filterCashFlow});
        cashFlow.set("cfbizrecordid", bizRecord.getPkValue());
        // 业务流水回填到现金流量中
        cashFlows.add(cashFlow);
        bizRecords.add(bizRecord);
        plInfos.add(plInfo);
    }

    private DynamicObject createBizRecord(DynamicObject bill) {
        DynamicObject bizRecord = TmcDataServiceHelper.newDynamicObject("tm_bizrecord");
        // The global id is set by hand so that other records can reference this record while it is
        // still unsaved.
        long bizRecordId = DBServiceHelper.genGlobalLongId();
        bizRecord.set("id", bizRecordId);
        bizRecord.set("createtime", new Date());
        bizRecord.set("tradebillid", bill.getLong("id"));
        bizRecord.set("exrate", bill.get("contractrate"));
        bizRecord.set("restamt", bill.get("amount"));
        bizRecord.set("currency", bill.get("currency"));
        // The business date is the bill's adjusted settlement date. Level and sequence are both 0,
        // marking this as the first record of the trade.
        bizRecord.set("bizdate", bill.getDate("adjustsettledate"));
        bizRecord.set("lv", 0);
        bizRecord.set("seqno", 0);
        bizRecord.set("desc", BizRecordDescEnum.ORIGINAL.getValue());
        return bizRecord;
    }

    private DynamicObject genPlInfo_ForwRateAgree(DynamicObject bill, DynamicObject bizRecord) {
        return new FwRatePlInfoCreator().genPlInfo_ForwRateAgree(bill, bizRecord);
    }
}
