/*
 * Builds or refreshes the tbo_plinfo record of a swap trade bill. It reuses the stored record when
 * one exists and otherwise creates one. Currency swaps with actual initial exchange get a
 * buysettle entry once. The record then gets its floating amounts, then its local-currency values,
 * and finally its amount precision.
 */
package kd.tmc.tm.business.opservice.trade.cfg;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;
import kd.tmc.tm.common.helper.PlHelper;
import kd.tmc.tm.common.helper.RateSwapHelper;

public class SwapPlInfoCreator {

    public DynamicObject genPlInfo_Swap(DynamicObject tradeBill) {

        // The lookup fetches only the id field. A found record is reloaded in full at the else
        // branch, so its entries and amounts are available.
        QFilter qFilter = new QFilter("tradebill", "=", tradeBill.getLong("id"));
        DynamicObject plInfo = QueryServiceHelper.queryOne("tbo_plinfo", "id", qFilter.toArray());
        if (plInfo == null) {
            plInfo = RateSwapHelper.createSwapPlInfo(tradeBill);
            //掉期 首次生成时，设置交易日期
            plInfo.set("tradebizdate", tradeBill.get("bizdate"));
        } else {
            plInfo = TmcDataServiceHelper.loadSingle(plInfo.getLong("id"), "tbo_plinfo");
        }

        String swaptype = tradeBill.getString("rateswaptype");
        //掉期类型为货币，交割方式为实际交割，盈亏信息需要新增一条买方交割的盈亏明细。
        if (SwapTypeEnum.currency.getValue().equals(swaptype)
                && SwapExchangeType.Actual.getValue().equals(tradeBill.getString("initpriextype"))) {
            //需要新增一行买方交割的盈亏明细
            //需要判定是否已经存在， 不能重复生成
            DynamicObjectCollection entrys = plInfo.getDynamicObjectCollection("entrys");
            // Because of this check, running the configuration again on the same bill adds no
            // second buysettle row.
            boolean hasBuySettle = entrys.stream().anyMatch(e -> "buysettle".equals(e.getString("biztype")));
            if (!hasBuySettle) {
                // The sequence continues after the existing rows. For example, with 2 entries the
                // new row gets seq 3.
                int seq = entrys.size() + 1;
                DynamicObject newRecord = entrys.addNew();
                newRecord.set("seq", seq);
                newRecord.set("biztype", "buysettle");
                newRecord.set("bizdate", tradeBill.get("bizdate"));
                newRecord.set("settledate", tradeBill.get("buysettledate"));

                //交割金额
                newRecord.set("plamt", tradeBill.get("plamt"));

                //交割金额（本位币）
                newRecord.set("pllocalamt", tradeBill.get("baseplamt"));
                // The sum field is set to the bill's base amount, not added to what it held
                // before.
                plInfo.set("pllocalamt_sum", tradeBill.get("baseplamt"));
            }
        }

        // floatplamt has to be set here, because the local-currency calculation below reads it
        // from plInfo.
        plInfo.set("floatplamt", RateSwapHelper.calFloatPlAmt(plInfo, tradeBill.getLong("id")));
        plInfo.set("payfloatplamt", RateSwapHelper.calPayFloatPlAmt(plInfo, tradeBill.getLong("id")));
        plInfo.set("recfloatplamt", RateSwapHelper.calRecFloatPlAmt(plInfo, tradeBill.getLong("id")));

        //本币盈亏信息
        Map<String, Object> localPlResult = PlHelper.calcLocalInfo_PlInfo(plInfo, tradeBill, plInfo.getBigDecimal("floatplamt"));
        PlHelper.setValue(plInfo, localPlResult);

        //设置金额精度
        RateSwapHelper.setAmtprecision(plInfo, null);
        return plInfo;
    }

}
