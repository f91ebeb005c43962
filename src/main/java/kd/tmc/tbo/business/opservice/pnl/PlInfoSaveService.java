/*
 * Records a profit-and-loss history snapshot for each saved profit-and-loss record whose trade
 * type qualifies. getSelector adds the fields that process, clearUselessColumns and the snapshot
 * builder read from each entity. process checks each record's trade type number, may zero some
 * amounts, builds a snapshot and sets the record's maxhistoryplinfo. That link points either to a
 * later stored snapshot or to the new one. It then removes stored snapshots with the same bill and
 * update date. All new snapshots are collected in one list and saved together after the loop.
 */
package kd.tmc.tbo.business.opservice.pnl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.PlCalcMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.helper.PlInfoCalculateHelper;

public class PlInfoSaveService extends AbstractTmcBizOppService {
    public static final String SETTLE_CURRENCY = "settlecurrency";
    @Override
    public List<String> getSelector() {
        // Extends the superclass field list, so any field read in process, clearUselessColumns or
        // buildPlHistory should be listed here.
        List<String> sic = super.getSelector();
        sic.add("org");
        sic.add("tradetype");
        sic.add("tradebill");
        sic.add("forexquote");
        sic.add("fxquote");
        sic.add("plcurrency");
        sic.add("plcurrency_s");
        sic.add("referexrate");
        sic.add("updatedate");
        sic.add("floatplamt");
        sic.add("exrate_local");
        sic.add("floatpllocalamt");
        sic.add("localcurrency");
        sic.add("fxquote_local");
        sic.add("srcbizbill");
        sic.add("bizrecord");
        sic.add("swapdir");
        sic.add("fxquotetype");
        sic.add("payfloatplamt");
        sic.add("recfloatplamt");
        sic.add("spotrate");
        sic.add("type");
        sic.add("floatplamt_in");
        sic.add("floatpllocalamt_in");
        sic.add("lastenterdate");
        sic.add("bizdate");
        sic.add("settledate");
        sic.add("biztype");
        sic.add("plamt");
        sic.add("pllocalamt");
        sic.add("bizbillid");
        sic.add("bizbillno");
        sic.add("bizop");
        sic.add("floatplamtcalcdate");
        sic.add("lastobsdate");
        sic.add("payyields");
        sic.add("recyields");
        sic.add("referpremium");
        sic.add("yieldcurve");
        sic.add("billno");
        sic.add("billstatus");
        sic.add("pllocalamt_sum");
        sic.add("forreferexrate");
        sic.add("forfloatplamt");
        sic.add("plcalcmethod");
        sic.add("issuedate");
        /**交易要素**/
        sic.add("buycurrency");
        sic.add("sellcurrency");
        sic.add("standardcurrency");
        sic.add("buyamount");
        sic.add("sellamount");
        sic.add("amount");
        sic.add("exrate");
        sic.add("buy_local_fq");
        sic.add("buy_local_exrate");
        sic.add("sell_local_fq");
        sic.add("sell_local_exrate");
        sic.add("bizrestamt");
        sic.add("voucher_pl");
        sic.add("bizbillamt");
        sic.add("bizbillvoucherpl");
        //估值源数据
        sic.add("forwrate");
        sic.add("currencyrate");
        sic.add("pricecurrencyrate");
        sic.add("volatility");
        sic.add("optiontype");
        sic.add("premiumcurrency");
        sic.add("premium");
        sic.add("swaptype");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> plHistoryInfoList = new ArrayList<>();
        for(DynamicObject info:dataEntities){
            // The list size before this record is handled tells the delete step below whether this
            // iteration appended a snapshot.
            int sizeBefore = plHistoryInfoList.size();
            DynamicObject tradeType = info.getDynamicObject("tradetype");
            // The trade type is dereferenced without a null check, so every record is expected to
            // carry one.
            String number = tradeType.getString("number");


            // Forward, swap and option records get a snapshot only when quote, update date and
            // reference rate are all non-empty; a record missing any of them produces nothing
            // here.
            if((ProductTypeEnum.FOREXFORWARD.getValue().equals(number)||
                        ProductTypeEnum.FOREXSWAPS.getValue().equals(number)||
                        ProductTypeEnum.FOREXOPTION.getValue().equals(number))
                        &&!EmptyUtil.isAnyoneEmpty(info.get("forexquote"),
                                info.get("updatedate"),info.get("referexrate"))){
                // Zeroing runs before buildPlHistory, so the snapshot holds the zeroed amounts.
                clearUselessColumns(info, number);

                DynamicObject plHistoryInfo = PlInfoCalculateHelper.buildPlHistory(info);
                plHistoryInfoList.add(plHistoryInfo);
                // Descending order with a limit of 1 returns only the newest snapshot of this bill
                // dated after the record's update date, or an empty list.
                List<Object> plHistoryID_maxDate = QueryServiceHelper.queryPrimaryKeys("tbo_plinfo_history",
                        new QFilter("plbill", "=", info.getPkValue())
                                .and("updatedate", ">", info.get("updatedate")).toArray(),
                        "updatedate desc", 1);
                // When a later snapshot exists it stays the latest, so the record points to it.
                // Example: the record is dated D and snapshots exist for D-1 and D+2, so
                // maxhistoryplinfo takes the D+2 id.
                if(EmptyUtil.isNoEmpty(plHistoryID_maxDate)){
                    info.set("maxhistoryplinfo",plHistoryID_maxDate.get(0));
                }else{
                    // With no later snapshot, an id is generated now and set on both objects. The
                    // record can then reference the new snapshot before the batch save after the
                    // loop gives it a row.
                    long historyPlInfoId = DBServiceHelper.genGlobalLongId();
                    info.set("maxhistoryplinfo", historyPlInfoId);
                    plHistoryInfo.set("id", historyPlInfoId);
                }
            }
            // This is a separate if from the forex check, but a number can match only one of these
            // type values, so one record builds at most one snapshot.
            if(ProductTypeEnum.SWAP.getValue().equals(number)){
                //利率互换匹配结算货币
                DynamicObject tradebill = info.getDynamicObject("tradebill");
                if(tradebill != null){
                    QFilter qFilter = new QFilter("id", "=", tradebill.getPkValue());
                    DynamicObject bill = QueryServiceHelper.queryOne("tm_rateswap"
                            , "rateswaptype,billstatus,isbuysettle", qFilter.toArray());
                    // The snapshot is skipped only when the swap is a currency swap, audited and
                    // buy-settled. Example: "currency", audited, isbuysettle true gives no
                    // snapshot; the same bill unaudited gives one.
                    boolean isbuysettle = bill.getBoolean("isbuysettle");
                    String billstatus = bill.getString("billstatus");
                    String rateswaptype = bill.getString("rateswaptype");
                    if (!"currency".equals(rateswaptype) || !TcBillStatusEnum.AUDIT.getValue().equals(billstatus) || !isbuysettle) {
                        DynamicObject plHistoryInfo = PlInfoCalculateHelper.buildPlHistory(info);
                        plHistoryInfoList.add(plHistoryInfo);
                        List<Object> plHistoryID_maxDate = QueryServiceHelper.queryPrimaryKeys("tbo_plinfo_history"
                                , new QFilter("plbill", "=", info.getPkValue())
                                .and("updatedate", ">", info.get("updatedate")).toArray(), "updatedate desc", 1);
                        if (EmptyUtil.isNoEmpty(plHistoryID_maxDate)) {
                            info.set("maxhistoryplinfo", plHistoryID_maxDate.get(0));
                        } else {
                            long historyPlInfoId = DBServiceHelper.genGlobalLongId();
                            info.set("maxhistoryplinfo", historyPlInfoId);
                            plHistoryInfo.set("id", historyPlInfoId);
                        }
                    }
                }
            }else if(ProductTypeEnum.FORWRATEAGREE.getValue().equals(number)){
                clearUselessColumns(info, number);
                DynamicObject plHistoryInfo = PlInfoCalculateHelper.buildPlHistory(info);
                plHistoryInfoList.add(plHistoryInfo);
                List<Object> plHistoryID_maxDate = QueryServiceHelper.queryPrimaryKeys("tbo_plinfo_history"
                        , new QFilter("plbill", "=", info.getPkValue())
                        .and("updatedate", ">", info.get("updatedate")).toArray(), "updatedate desc", 1);
                if (EmptyUtil.isNoEmpty(plHistoryID_maxDate)) {
                    info.set("maxhistoryplinfo", plHistoryID_maxDate.get(0));
                } else {
                    long historyPlInfoId = DBServiceHelper.genGlobalLongId();
                    info.set("maxhistoryplinfo", historyPlInfoId);
                    plHistoryInfo.set("id", historyPlInfoId);
                }
            }
            // Removing any snapshot with the same bill and updatedate makes a re-save on that date
            // replace it instead of adding a second one. This runs only when a new snapshot was
            // built for the bill, so a bill that takes no branch above keeps its snapshot.
            if(plHistoryInfoList.size() > sizeBefore){
                // The delete runs inside the loop, before the batch save below, so it removes only
                // stored rows and not the snapshot just built.
                DeleteServiceHelper.delete("tbo_plinfo_history"
                        ,new QFilter("plbill", "=", info.get("id"))
                                .and("updatedate", "=", info.get("updatedate"))
                                .toArray());
            }
        }
        // One save call persists every snapshot; when no record qualified, no save is made.
        if(!plHistoryInfoList.isEmpty()){
            SaveServiceHelper.save(plHistoryInfoList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * Clears amounts that do not apply to the record, before its snapshot is built.
     */
    private void clearUselessColumns(DynamicObject info, String number) {
        DynamicObject localCurrency = info.getDynamicObject("localcurrency");
        DynamicObject plCurrency = info.getDynamicObject("plcurrency");
        // When both currencies are set and are the same record, the local floating amount is
        // zeroed; if either is empty it is left as is.
        if(!EmptyUtil.isAnyoneEmpty(localCurrency,plCurrency)&&
                localCurrency.getPkValue().equals(plCurrency.getPkValue())){
            info.set("floatpllocalamt",BigDecimal.ZERO);
        }
        // Only option records using the current-value netting method get their voucher profit/loss
        // zeroed.
        if(ProductTypeEnum.FOREXOPTION.getValue().equals(number)&&
                PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(info.get("plcalcmethod"))){
            info.set("voucher_pl",BigDecimal.ZERO);
        }
    }
}
