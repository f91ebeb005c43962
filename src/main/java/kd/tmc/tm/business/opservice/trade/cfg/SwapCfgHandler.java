/*
 * Configures swap trade bills: each bill gets a new original business record, which is linked to
 * all of the bill's loaded cash flows and to its profit-and-loss record. The inherited lists
 * collect these records, and saveBills is called once after every bill is handled. Two passes over
 * the cash flows check whether the pay side or the receive side has a floating-rate flow with
 * several entries. That result, together with the bill's rate type and first fixed rate, chooses
 * the bizop and recbizop values.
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
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.enums.BizRecordDescEnum;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;
import kd.tmc.tm.common.enums.RateTypeEnum;
import kd.tmc.tm.common.helper.CashFlowDAOHelper;

public class SwapCfgHandler extends AbsTradeBillCfgHandler {

    @Override
    public void process(DynamicObject[] dataEntities) {
        // The wrapper groups bills by product type already, but this handler filters again. Only
        // bills whose product type id equals SWAP reach the loop.
        this.billDataEntities = Arrays.stream(dataEntities).filter(
                v -> ProductTypeEnum.SWAP.getId().equals(v.getDynamicObject("protecttype").getString("id"))
        ).collect(Collectors.toList());

        for (DynamicObject bill : this.billDataEntities) {
            // cfg_swap appends to the inherited plInfos and bizRecords lists and to cashFlows.
            // saveBills therefore runs only after every swap bill has been added.
            cfg_swap(bill, plInfos, bizRecords);
        }

        //保存业务数据
        saveBills();
    }

    /**
     * Builds an unsaved tm_bizrecord with a fresh global id, level 0, sequence 0 and the ORIGINAL
     * description. It is tied to the bill by tradebillid.
     */
    private DynamicObject createBizRecord(DynamicObject bill) {
        DynamicObject bizRecord = TmcDataServiceHelper.newDynamicObject("tm_bizrecord");

        long bizRecordId = DBServiceHelper.genGlobalLongId();
        bizRecord.set("id", bizRecordId);
        bizRecord.set("createtime", new Date());
        bizRecord.set("tradebillid", bill.getLong("id"));
        bizRecord.set("lv", 0);
        bizRecord.set("seqno", 0);
        bizRecord.set("desc", BizRecordDescEnum.ORIGINAL.getValue());
        //使用调整后的到期日为业务日期
        bizRecord.set("bizdate", bill.getDate("adjustedenddate"));

        return bizRecord;
    }

    /**
     * 掉期交易配置
     */
    private void cfg_swap(DynamicObject bill, List<DynamicObject> plInfos,
                                             List<DynamicObject> bizRecords) {
        //新增一个bizrecord，然后设置到现金流的bizrecord中
        DynamicObject bizRecord = createBizRecord(bill);
        // The id is read back so that the cash flows and the profit-and-loss record below point at
        // this same record.
        long bizRecordId = bizRecord.getLong("id");
        bizRecords.add(bizRecord);
        //获取付款浮动息多笔，收款浮动息多笔
        DynamicObject[] cashflowCol = CashFlowDAOHelper.loadAsc(
            (Long) bill.getPkValue(),
            "billno,cfbizrecordid,cftype,cfdirection,entrys.id");
        //buy为付款，是否付款浮息多笔
        boolean isPayResetMulti = false;
        //sell为收款，是否收款浮息多笔
        boolean isRecResetMulti = false;
        // Each flag stays true until the first multi-entry floating flow is found on its side.
        // After that the result flag stays set. For example, a buy floatrate flow with 1 entry
        // followed by one with 3 entries gives isPayResetMulti true.
        boolean isPayFirst = Boolean.TRUE;
        boolean isRecFirst = Boolean.TRUE;
        for (DynamicObject cashflow : cashflowCol) {
            // Every loaded cash flow is re-pointed to the new record, whatever its direction or
            // type.
            cashflow.set("cfbizrecordid", bizRecordId);
            //掉期 付款单据分录大于一笔则浮息多笔 
            if (isPayFirst && "buy".equals(cashflow.getString("cfdirection"))
                && CashFlowTypeEnum.floatrate.getValue().equals(cashflow.getString("cftype")) &&
                cashflow.getDynamicObjectCollection("entrys").size() > 1) {
                isPayResetMulti = true;
                isPayFirst = false;
            }
            //掉期 收款单据分录大于一笔则浮息多笔
            if (isRecFirst && "sell".equals(cashflow.getString("cfdirection"))
                && CashFlowTypeEnum.floatrate.getValue().equals(cashflow.getString("cftype")) &&
                cashflow.getDynamicObjectCollection("entrys").size() > 1) {
                isRecResetMulti = true;
                isRecFirst = false;
            }
        }
        // An empty load adds nothing to cashFlows, but the profit-and-loss record is still built.
        if (EmptyUtil.isNoEmpty(cashflowCol)) {
            cashFlows.addAll(Arrays.asList(cashflowCol));
        }
        //生成盈亏信息
        DynamicObject plInfo = genPlInfo_Swap(bill);
        plInfo.set("bizrecord", bizRecordId);
        plInfos.add(plInfo);
        //掉期 付款浮息方式为浮动利率 并且 首次固定利率不为空
        if (RateTypeEnum.rate_float.getValue().equals(bill.getString("ratetype")) &&
            EmptyUtil.isNoEmpty(bill.getBigDecimal("firstfixedrate"))) {
            //付款浮息多笔
            if (isPayResetMulti) {
                // bizop is set only for a floating pay rate with a first fixed rate present. It is
                // ratecfg when some pay floating flow has more than one entry, otherwise
                // ratecfgWaitPay, and any other bill keeps its existing bizop.
                bill.set("bizop", BizOperateEnum.ratecfg);
            } else {
                //掉期 生成付款待付息记录
                bill.set("bizop", BizOperateEnum.ratecfgWaitPay);
            }
        }
        //掉期 收款浮息方式为浮动利率 并且 首次固定利率不为空
        if (RateTypeEnum.rate_float.getValue().equals(bill.getString("recratetype")) &&
            EmptyUtil.isNoEmpty(bill.getBigDecimal("recfirstfixedrate"))) {
            //收款浮息多笔
            if (isRecResetMulti) {
                // Works like the pay side, but uses recratetype, recfirstfixedrate and the
                // sell-direction result.
                bill.set("recbizop", BizOperateEnum.ratecfg);
            } else {
                //掉期 生成收款待付息记录
                bill.set("recbizop", BizOperateEnum.ratecfgWaitPay);
            }
        }
    }

    /**
     * 生成盈亏信息表单数据包
     *
     * @param tradeBill 单据
     * @return 数据包
     */
    private DynamicObject genPlInfo_Swap(DynamicObject tradeBill) {

        SwapPlInfoCreator swapPlInfoCreator = new SwapPlInfoCreator();
        return swapPlInfoCreator.genPlInfo_Swap(tradeBill);
    }
}
