/*
 * Handles structured-deposit trade bills: for each one it creates an initial business record and a
 * P&L record, collects them in the inherited lists and saves them in one batch. Building the P&L
 * record is handed to `StructDepositPlInfoCreator`. Unlike the forward rate handler, it does not
 * touch cash flows.
 */
package kd.tmc.tm.business.opservice.trade.cfg;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DBServiceHelper;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.common.enums.BizRecordDescEnum;

/**
 * 保值-结构性存款 配置器
 */
public class StructDepositCfgHandler extends AbsTradeBillCfgHandler {

    @Override
    public void process(DynamicObject[] dataEntities) {
        // Keeps only bills whose `protecttype` id is the structured deposit product.
        billDataEntities = Arrays.stream(dataEntities)
                .filter(v -> ProductTypeEnum.STRUCTDEPOSIT.getId().equals(v.getDynamicObject("protecttype").getString("id")))
                .collect(Collectors.toList());
        for (DynamicObject bill : billDataEntities) {
            // Passes the inherited `bizRecords` list explicitly. A null list would skip business
            // records but still build P&L records.
            cfg_structDeposit(bill, plInfos, bizRecords);
        }
        // All records gathered for the batch are saved here, after every bill has been processed.
        saveBills();
    }

    /**
     * 结构性存款：生成业务流水和平盘信息
     * 
     * @param tradeBill
     * @param plInfos
     * @param bizRecords
     */
    private void cfg_structDeposit(DynamicObject tradeBill, List<DynamicObject> plInfos, List<DynamicObject> bizRecords) {
        //buss 生成业务流水
        if (bizRecords != null) {
            // The business record is created before the P&L record, but the two are not linked to
            // each other here.
            DynamicObject bizRecord = createBizRecord(tradeBill);
            bizRecords.add(bizRecord);
        }
        //finc 生成平盘信息
        DynamicObject plInfo = createPL(tradeBill);
        plInfos.add(plInfo);

    }

    private DynamicObject createBizRecord(DynamicObject tradeBill) {
        // 创建业务流水
        DynamicObject bizRecord = TmcDataServiceHelper.newDynamicObject("tm_bizrecord");
        long bizRecordId = DBServiceHelper.genGlobalLongId();
        bizRecord.set("id", bizRecordId);
        bizRecord.set("createtime", new Date());
        bizRecord.set("tradebillid", tradeBill.getLong("id"));
        bizRecord.set("restamt", tradeBill.get("amount"));
        bizRecord.set("currency", tradeBill.get("currency"));
        bizRecord.set("lv", 0);
        bizRecord.set("seqno", 0);
        // Marked as a lifecycle record dated on the settlement date. Unlike the forward rate
        // version, it sets no exchange rate.
        bizRecord.set("desc", BizRecordDescEnum.LIFECYCLE_INFO.getValue());
        bizRecord.set("bizdate", tradeBill.get("settledate"));
        return bizRecord;
    }

    private DynamicObject createPL(DynamicObject tradeBill) {
        return new StructDepositPlInfoCreator().createPL(tradeBill);
    }

}
