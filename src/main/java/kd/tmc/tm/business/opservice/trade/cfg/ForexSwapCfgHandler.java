/*
 * Builds the first records for forex swap bills, which have a near leg and a far leg. For each
 * swap bill it prepares amounts, runs the swap lifecycle initialisation and creates two business
 * records. It assigns each cash flow to one of the two records by its billno. It also adds two
 * profit-and-loss entries, one per leg, tagged isnear and isfar. All of them are saved together
 * through saveBills after the loop.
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
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;
import kd.tmc.tm.common.helper.ForexHelper;

/**
 * <p>生成外汇互换配置
 */
public class ForexSwapCfgHandler extends AbsTradeBillCfgHandler{

    @Override
    public void process(DynamicObject[] dataEntities) {

        billDataEntities =
            Arrays.stream(dataEntities).filter(v -> ProductTypeEnum.FOREXSWAPS.getId()
                .equals(v.getDynamicObject("protecttype").getString("id"))).collect(Collectors.toList());
        for (DynamicObject bill : billDataEntities) {
            ForexHelper.setBuyAmtAndSellAmtInfo(bill);
            ForexLifecycleService.init_swaps(bill);
            cfg_forexSwaps(bill, plInfos, bizRecords);
        }
        saveBills();
    }

    private void cfg_forexSwaps(DynamicObject bill, List<DynamicObject> plInfos, List<DynamicObject> bizRecords){

        // Both records get fresh ids here, so cash flows and entries can reference them before
        // anything is saved.
        DynamicObject bizRecord = createBizRecordNear(bill);
        bizRecords.add(bizRecord);
        DynamicObject bizRecordFar = createBizRecordFar(bill);
        bizRecords.add(bizRecordFar);
        long bizRecordId = bizRecord.getLong("id");
        long bizRecordFarId = bizRecordFar.getLong("id");

        //将近端、远端业务记录ID设置到对应的现金流中
        DynamicObject[] cashflowCol = TmcDataServiceHelper.load("tm_cashflow","billno,cfbizrecordid",new QFilter[]{new QFilter("billid","=",bill.getPkValue())});
        for (DynamicObject cashflow : cashflowCol) {
            // 编号为1的现金流归属近端
            if ("1".equals(cashflow.getString("billno"))){
                cashflow.set("cfbizrecordid",bizRecordId);
            }else {
                cashflow.set("cfbizrecordid",bizRecordFarId);
            }
        }
        if(EmptyUtil.isNoEmpty(cashflowCol)){
            cashFlows.addAll(Arrays.asList(cashflowCol));
        }

        // Maps swaptype to a leg kind for each side: spot-to-forward gives spot and forward,
        // forward-to-forward gives forward and forward, and spot-to-spot gives spot and spot. Any
        // other value leaves both null, so the entries are saved with a null forexswaptype.
        String swapType = bill.getString("swaptype");
        String forexSwapType_n = null;
        String forexSwapType_f = null;
        if (ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType)) {
            forexSwapType_n = "spot";
            forexSwapType_f = "forward";
        }
        if (ForexSwapsTypeEnum.FWDTOFWD.getValue().equals(swapType)) {
            forexSwapType_n = "forward";
            forexSwapType_f = "forward";
        }
        if (ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(swapType)) {
            forexSwapType_n = "spot";
            forexSwapType_f = "spot";
        }

        // The near entry uses the "spot" flag, so its dates, rate and sides come from
        // adjustsettledate, spotrate and the bill's own direction.
        DynamicObject plInfo =
            new ForexPlInfoCreator().genPlInfo_Forex("spot", bill, bizRecord);
        plInfo.set("bizrecord", bizRecordId);
        plInfo.set("swapdir", "isnear");
        plInfo.set("forexswaptype", forexSwapType_n);
        plInfos.add(plInfo);

        // The far entry is built from the near record, which supplies only restamt. Both records
        // hold the bill amount, so bizrestamt is the same either way. The entry's bizrecord is
        // then set to the far id.
        DynamicObject farPlInfo =
            new ForexPlInfoCreator().genPlInfo_Forex("forw", bill, bizRecord);
        farPlInfo.set("bizrecord", bizRecordFarId);
        farPlInfo.set("swapdir", "isfar");
        farPlInfo.set("forexswaptype", forexSwapType_f);
        plInfos.add(farPlInfo);


    }

    /**
     * Near leg: takes spotrate and adjustsettledate, and is tagged swapdir isnear.
     */
    private DynamicObject createBizRecordNear(DynamicObject bill) {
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

        bizRecord.set("bizdate", bill.get("adjustsettledate"));
        bizRecord.set("swapdir", "isnear");

        return bizRecord;
    }

    /**
     * Far leg: takes forwrate and adjustsettledate_far, keeps the same original amount and
     * currency as the near leg, and is tagged swapdir isfar.
     */
    private DynamicObject createBizRecordFar(DynamicObject bill) {
        DynamicObject bizRecordFar = TmcDataServiceHelper.newDynamicObject("tm_bizrecord");

        long bizRecordFarId = DBServiceHelper.genGlobalLongId();

        bizRecordFar.set("id", bizRecordFarId);
        bizRecordFar.set("createtime", new Date());
        bizRecordFar.set("tradebillid", bill.getLong("id"));
        bizRecordFar.set("exrate", bill.get("forwrate"));
        bizRecordFar.set("restamt", bill.get("amount")); // 互换的远端放的划定的本金
        bizRecordFar.set("currency", bill.get("currency"));
        bizRecordFar.set("lv", 0);
        bizRecordFar.set("seqno", 0);
        bizRecordFar.set("desc", BizRecordDescEnum.ORIGINAL.getValue());

        bizRecordFar.set("bizdate", bill.get("adjustsettledate_far"));
        bizRecordFar.set("swapdir", "isfar");

        return bizRecordFar;
    }

}
