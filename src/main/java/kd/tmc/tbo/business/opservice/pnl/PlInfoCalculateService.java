/*
 * Recalculates floating profit and loss records as of one update date for forex forwards, forex
 * swaps, forex options, interest rate swaps and forward rate agreements, and snapshots each
 * recalculated record into a history entry. process takes the date from the operation variables,
 * or else the current date. It skips records that already have a history row for that date. For
 * the rest it dispatches on the trade type number to a per-product calculator, builds the history
 * entry and sets maxhistoryplinfo. Failures are collected across all records and thrown together
 * before anything is saved. The bill numbers of skipped records are returned to the caller as a
 * JSON validate message.
 */
package kd.tmc.tbo.business.opservice.pnl;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.ValidateResultCollection;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.BasisEnum;
import kd.tmc.fbp.common.enums.ExRateDirEnum;
import kd.tmc.fbp.common.enums.PayFrequeEnum;
import kd.tmc.fbp.common.enums.PlCalcMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.RateTermEnum;
import kd.tmc.fbp.common.enums.ReturnValTypeEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.enums.UseExRateEnum;
import kd.tmc.fbp.common.enums.YieldTypeEnum;
import kd.tmc.fbp.common.helper.MarketDataHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.helper.business.OptionsBizHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.helper.service.MarketDataServiceHelper;
import kd.tmc.fbp.common.model.ForexQuoteInfo;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.helper.PlInfoCalculateHelper;
import kd.tmc.tm.common.helper.RateSwapPlHelper;

/**
 * Runs as a business operation: getSelector names the fields that process and its helpers read or
 * write on each entity, and process does all the work.
 */
public class PlInfoCalculateService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(PlInfoCalculateService.class);

	@Override
	public List<String> getSelector() {
        // Starts from the parent's field list and appends to it, so every property touched below
        // through info or plInfo, including those used inside the helper classes, should be listed
        // here.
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
		sic.add("srcbizbill");	// 来源交易单据
		sic.add("bizrecord");	// 业务履约
		sic.add("swapdir");		// 掉期方向
        sic.add("fxquotetype"); // 报价来源的外汇报价方式
        sic.add("payfloatplamt");   // 支付浮亏
        sic.add("recfloatplamt");   // 收取浮亏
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

        sic.add("referpremium"); // 参考权利金
        sic.add("yieldcurve");		// 收益率曲线

        sic.add("billno");
        sic.add("billstatus");
		sic.add("plamt_sum");
		sic.add("pllocalamt_sum");
		sic.add("forreferexrate");
		sic.add("forfloatplamt");
        sic.add("plcalcmethod");
        sic.add("issuedate");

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

		// 期权信息
		sic.add("forwrate");
        sic.add("currencyrate");
        sic.add("pricecurrencyrate");
        sic.add("volatility");
        sic.add("optiontype");
        sic.add("premiumcurrency");
		sic.add("premium");

		// 利率互换信息
		sic.add("swaptype");

        // 历史浮动盈亏信息
        sic.add("maxhistoryplinfo");

        // 即期参考汇率
        sic.add("spotexrate");
		return sic;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
        List<DynamicObject> plHistoryInfoList = new ArrayList<>();
        Date updateDate;
        // The operation variable must be a string in year-month-day form; without it, the run uses
        // the current date.
        if (this.getOperationVariable().containsKey("updatedate")) { // 取传入的待更新日期
            String updateStr = (String) this.getOperationVariable().get("updatedate");
            updateDate = DateUtils.stringToDate(updateStr, "yyyy-MM-dd");
        } else { // 默认当前日期
            updateDate = DateUtils.getCurrentDate();
        }

        // 查询已经存在浮动盈亏信息历史单的记录
        DynamicObjectCollection historyFloatPls = QueryServiceHelper.query("tbo_plinfo_history",
                "plbill,billno,provision",
                new QFilter("plbill", "in", Arrays.stream(dataEntities).map(DynamicObject::getPkValue).toArray())
                        .and("updatedate", "=", updateDate).toArray());
        // Collectors.toMap throws IllegalStateException on a duplicate key. If two history rows
        // share a plbill for this date, process fails here before any record is handled.
        Map<Object, DynamicObject> historyFloatPlMap = historyFloatPls.stream().collect(Collectors.toMap(item -> item.get("plbill"), item -> item));

        List<String> alreadyExistBillNos = new ArrayList<>(1);
        List<String> alreadyProvisionBillNos = new ArrayList<>(1);
        List<String> exceptionMsgList = new ArrayList<>(1);
        // Each record is handled inside its own try block, so one failure does not stop the others
        // from being calculated.
        for (DynamicObject info : dataEntities) {
            try {
                DynamicObject historyFloatPl = historyFloatPlMap.get(info.getPkValue());
                // A record already snapshotted for this date is not recalculated. Its history bill
                // number goes to the provision list or the plain exists list, and the record is
                // also left out of the update further down.
                if (historyFloatPl != null) {
                    if (historyFloatPl.getBoolean("provision")) {
                        alreadyProvisionBillNos.add(historyFloatPl.getString("billno"));
                    } else {
                        alreadyExistBillNos.add(historyFloatPl.getString("billno"));
                    }
                } else {

                    DynamicObject tradeType = info.getDynamicObject("tradetype");
                    String number = tradeType.getString("number");

                    DynamicObject tradeBill = info.getDynamicObject("tradebill");

                    // For the three forex products, the stored remaining amount is compared with
                    // the restamt now on the linked tm_bizrecord. If they differ, the new value is
                    // copied in and the buy and sell amounts are recomputed before any profit and
                    // loss is calculated. A missing bizrecord causes an exception, which is caught
                    // below.
                    if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number) || ProductTypeEnum.FOREXSWAPS.getValue().equals(number) || ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
                        // 比较剩余可履约金额变化刷新其他值
                        Object bizRecordId = info.get("bizrecord");
                        BigDecimal bizRestAmt = info.getBigDecimal("bizrestamt");
                        DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "restamt",
                                new QFilter("id", "=", bizRecordId).toArray());
                        if (bizRestAmt.compareTo(bizRecord.getBigDecimal("restamt")) != 0) {
                            info.set("bizrestamt", bizRecord.getBigDecimal("restamt"));
                            // 业务金额变化事件
                            bizRestAmtChangeEvt(info);
                        }
                    }

                    // 处理外汇远期和外汇掉期
                    if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number) || ProductTypeEnum.FOREXSWAPS.getValue().equals(number)) {
                        // updatedate is set before each calculator runs because the calculators
                        // and buildPlHistory read it from the entity.
                        info.set("updatedate", updateDate);
                        PlInfoCalculateHelper.updatePlInfo_Forex(info, tradeBill);
                    } else if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {// 处理外汇期权
                        info.set("updatedate", updateDate);
                        updatePlInfo_ForexOption(info, tradeBill);
                    }

                    // 处理利率互换
                    if (ProductTypeEnum.SWAP.getValue().equals(number)) {
                        info.set("updatedate", updateDate);
                        updatePlInfo_RateSwap(info, tradeBill);
                        DynamicObject plHistoryInfo = PlInfoCalculateHelper.buildPlHistory(info);
                        setPlHistoryYields(tradeBill, plHistoryInfo);
                        plHistoryInfoList.add(plHistoryInfo);
                        // Looks for the newest history row dated after this run's date. If one
                        // exists, maxhistoryplinfo keeps pointing at it, because a back-dated run
                        // must not replace a later snapshot. Otherwise the new entry becomes the
                        // newest, and its id is reserved now so the record can reference it before
                        // the entry is saved.
                        List<Object> plHistoryID_maxDate = QueryServiceHelper.queryPrimaryKeys("tbo_plinfo_history",
                                new QFilter("plbill", "=", info.getPkValue())
                                        .and("updatedate", ">", info.get("updatedate")).toArray(),
                                "updatedate desc", 1);
                        if (EmptyUtil.isNoEmpty(plHistoryID_maxDate)) {
                            info.set("maxhistoryplinfo", plHistoryID_maxDate.get(0));
                        } else {
                            long historyPlInfoId = DBServiceHelper.genGlobalLongId();
                            info.set("maxhistoryplinfo", historyPlInfoId);
                            plHistoryInfo.set("id", historyPlInfoId);
                        }
                    }

                    // 远期利率协议
                    if (ProductTypeEnum.FORWRATEAGREE.getValue().equals(number)) {
                        info.set("updatedate", updateDate);
                        // The FRA calculator needs contract terms that are not in the selector, so
                        // the forward rate agreement bill is loaded separately by the trade bill
                        // id.
                        DynamicObject bill = TmcDataServiceHelper.loadSingle("tm_forwrateagree",
                                "org,pricerule,startdate,currency,amount,basis,market,tradedirect,adjustsettledate,adjustenddate,workcalendar,settledelay,contractrate,payrule",
                                new QFilter[]{new QFilter("id", "=", tradeBill.getLong("id"))});
                        updatePlInfo_ForwRateAgree(info, bill);
                    }

                    // Shared snapshot step for forex forwards, forex swaps, forex options and
                    // FRAs. It follows the same latest-history rule as the swap branch above.
                    if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number)
                            || ProductTypeEnum.FOREXSWAPS.getValue().equals(number)
                            || ProductTypeEnum.FOREXOPTION.getValue().equals(number)
                            || ProductTypeEnum.FORWRATEAGREE.getValue().equals(number)) {
                        DynamicObject plHistoryInfo = PlInfoCalculateHelper.buildPlHistory(info);

                        plHistoryInfoList.add(plHistoryInfo);

                        List<Object> plHistoryID_maxDate = QueryServiceHelper.queryPrimaryKeys("tbo_plinfo_history",
                                new QFilter("plbill", "=", info.getPkValue())
                                        .and("updatedate", ">", info.get("updatedate")).toArray(),
                                "updatedate desc", 1);

                        if (EmptyUtil.isNoEmpty(plHistoryID_maxDate)) {
                            info.set("maxhistoryplinfo", plHistoryID_maxDate.get(0));
                        } else {
                            // DB新增预留ID
                            long historyPlInfoId = DBServiceHelper.genGlobalLongId();
                            info.set("maxhistoryplinfo", historyPlInfoId);
                            plHistoryInfo.set("id", historyPlInfoId);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error(e);
                exceptionMsgList.add(info.get("billno") + " " + e.getMessage());
            }
        }

        // Any single failure aborts the whole batch here. No history entry is saved and no record
        // is updated, including the records that calculated successfully.
        if (!exceptionMsgList.isEmpty()) {
            throw new KDBizException(String.join("\n", exceptionMsgList));
        }

        // 保存新增浮动盈亏信息历史
        if (!plHistoryInfoList.isEmpty()) {
            // History entries are saved before the records are updated. The records'
            // maxhistoryplinfo ids may point at these new entries.
            SaveServiceHelper.save(plHistoryInfoList.toArray(new DynamicObject[0]));
        }

        // 更新浮动盈亏信息
        Set<Object> plIds = historyFloatPlMap.keySet();
        // Updates every record that had no history row for the date. Records whose trade type
        // matched no branch are included and are written back unchanged.
        DynamicObject[] bills = Arrays.stream(dataEntities).filter(item -> !plIds.contains(item.getPkValue())).toArray(DynamicObject[]::new);
        if (EmptyUtil.isNoEmpty(bills)) {
            SaveServiceHelper.update(bills);
        }

        // 提示
        JSONObject message = new JSONObject();
        if (alreadyProvisionBillNos.size() > 0) {
            message.put("already_provision_bills", alreadyProvisionBillNos);
        }
        if (alreadyExistBillNos.size() > 0) {
            message.put("already_exist_bills", alreadyExistBillNos);
        }
        if (message.size() > 0) {
            ValidateResultCollection validateResults = new ValidateResultCollection();
            validateResults.setMessage(message.toString());
            this.getOperationResult().setValidateResult(validateResults);
        }
    }

    /**
     * Re-queries the rate swap for its price rule and its pay and receive markets. It then scans
     * the price rule's yield rows: a discount-type row whose market equals the pay market gives
     * payyields, and one equal to the receive market gives recyields. If several rows match, the
     * last one wins. Nothing is set when the swap has no price rule.
     */
    private void setPlHistoryYields(DynamicObject tradeBill, DynamicObject plHistoryInfo) {
        QFilter filter = new QFilter("id", "=", tradeBill.getPkValue());
        tradeBill = QueryServiceHelper.queryOne("tm_rateswap", "pricerule,market,recmarket", filter.toArray());
        Long priceRule = tradeBill.getLong("pricerule");
        if (EmptyUtil.isNoEmpty(priceRule)) {
            long market = tradeBill.getLong("market");
            long recMarket = tradeBill.getLong("recmarket");
            DynamicObject priceRuleInfo = TmcDataServiceHelper.loadSingle(priceRule, "md_pricerule");
            for (DynamicObject row : priceRuleInfo.getDynamicObjectCollection("yield")) {
                DynamicObject rowMarket = row.getDynamicObject("market");
                // 支付收益率
                if (!EmptyUtil.isEmpty(market)
                        && rowMarket != null
                        && YieldTypeEnum.disc.getValue().equals(row.getString("type"))
                        && market == rowMarket.getLong("id")) {
                    plHistoryInfo.set("payyields", row.get("yields"));
                }

                // 收取收益率
                if (!EmptyUtil.isEmpty(recMarket)
                        && rowMarket != null
                        && YieldTypeEnum.disc.getValue().equals(row.getString("type"))
                        && recMarket == rowMarket.getLong("id")) {
                    plHistoryInfo.set("recyields", row.get("yields"));
                }
            }
        }

    }

    private void updatePlInfo_ForexOption(DynamicObject plInfo, DynamicObject tradeBill) {
        // Without a forex quote source, only the local currency amounts are refreshed through
        // updatePlInfo_Local.
        if (EmptyUtil.isNoEmpty(plInfo.getDynamicObject("forexquote"))) {
            Long fqId = plInfo.getDynamicObject("forexquote").getLong("id");
            String pair = tradeBill.getString("pair");
            String fxQuote = tradeBill.getString("fxquote");

            String useExRate = TmcParameterHelper.getAppStringParameter(
                    TmcAppEnum.TM.getId(), tradeBill.getDynamicObject("org").getLong("id"), "useexrate");
            String exRateDir = TmcParameterHelper.getAppStringParameter(
                    TmcAppEnum.TM.getId(), tradeBill.getDynamicObject("org").getLong("id"), "exratedir");

            // When the org's useexrate parameter is the forward setting, the quote is read at the
            // trade's adjusted settlement date. Otherwise a null date is passed, and the same Dm
            // is later reused for the voucher profit and loss.
            Date Dm = UseExRateEnum.FORWARD.getValue().equals(useExRate) ? tradeBill.getDate("adjustsettledate") : null;
            ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, null, Dm);
            // The quote source must use the same quotation pair order as the trade. Otherwise the
            // record fails, and through process the whole batch fails.
            if (!fxQuote.equals(fqInfo.getFxquote())) {
                throw new KDBizException(ResManager.loadKDString("报价来源的外汇报价方式与交易单据的外汇报价方式不一致，请重新选择报价来源。",
                        "PlInfoCalculateService_0", "tmc-tm-business"));
            }

            // With the buy-or-sell-price direction, the org uses a side-dependent rate from the
            // helper; otherwise it uses the quote's middle price.
            BigDecimal referExrate = ExRateDirEnum.BUY_OR_SELL_PRICE.getValue().equals(exRateDir)
                    ? PlInfoCalculateHelper.getReferExRate_ForexOptions(fqInfo, tradeBill) : fqInfo.getMiddleprice();
            plInfo.set("referexrate", referExrate);
            plInfo.set("issuedate", fqInfo.getIssuetime());

            BigDecimal floatPlAmt;

            BigDecimal spotExRate = BigDecimal.ZERO;
            // 浮动盈亏按照当日重估净额计算时，以参考权利金计算浮动盈亏，否则按汇率计算
            if (PlCalcMethodEnum.CURRENT_VALUE_NETTING.getValue().equals(plInfo.get("plcalcmethod"))) {
                // 查询即期汇率
                ForexQuoteInfo sportFqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, pair, plInfo.getDate("updatedate"), null);
                // A second quote is fetched at the update date, without a forward date, and uses
                // the same direction rule as the reference rate.
                BigDecimal spotRate = ExRateDirEnum.BUY_OR_SELL_PRICE.getValue().equals(exRateDir)
                        ? PlInfoCalculateHelper.getReferExRate_ForexOptions(sportFqInfo, tradeBill) : sportFqInfo.getMiddleprice();
                plInfo.set("spotrate", spotRate);

                // 计算参考权利金，美式期权用即期汇率重估参考权利金
                BigDecimal exRate = "american".equals(tradeBill.getString("optiontype")) ? spotRate : referExrate;
                BigDecimal volatility = plInfo.getBigDecimal("volatility");
                BigDecimal currencyRate = plInfo.getBigDecimal("currencyrate");
                BigDecimal priceCurrencyRate = plInfo.getBigDecimal("pricecurrencyrate");
                BigDecimal referPremium;
                // The explicit volatility and interest-rate inputs are passed only when all three
                // are present; otherwise the overload without them is called with the same rate
                // choice.
                if (!EmptyUtil.isAnyoneEmpty(currencyRate, priceCurrencyRate, volatility)) {
                    referPremium = OptionsBizHelper.getReferPremiumOption(new ModelAgent(tradeBill), exRate, plInfo,
                            new BigDecimal[]{volatility, currencyRate, priceCurrencyRate});
                } else {
                    referPremium = OptionsBizHelper.getReferPremiumOption(new ModelAgent(tradeBill),
                            "american".equals(tradeBill.getString("optiontype")) ? spotRate : referExrate, plInfo);
                }
                plInfo.set("referpremium", referPremium);


                // 计算当日重估浮动盈亏
                floatPlAmt = PlInfoCalculateHelper.calFloatPl_ForexOption_byReferPremium(plInfo, tradeBill, false);
            } else {
                // 计算浮动盈亏，同时返回新的即期汇率
                Map<String, Object> result = PlInfoCalculateHelper.calFloatPl_ForexOption_byExRate(plInfo, tradeBill, false, null);
                floatPlAmt = (BigDecimal) result.get("floatplamt");
                spotExRate = (BigDecimal) result.get("spotexrate");

                // 凭证浮动盈亏
                DynamicObject localCurrency = plInfo.getDynamicObject("localcurrency");
                // The voucher profit and loss is filled only when a local currency is set and the
                // helper decides that the trade shows the voucher panel.
                if (localCurrency != null && PlInfoCalculateHelper.isShowVoucherPlPanel(tradeBill, localCurrency.getLong("id"))) {
                    PlInfoCalculateHelper.setVoucherPl_plInfo(plInfo, fqId, Dm);
                }
            }

            plInfo.set("floatplamt", floatPlAmt);
            plInfo.set("spotexrate", spotExRate);
            plInfo.set("issuedate", fqInfo.getIssuetime());
        }

        // 本位币
        PlInfoCalculateHelper.updatePlInfo_Local(plInfo);
    }

    /**
     * Revalues a rate swap's pay and receive legs and sums them. The quote-based steps run only
     * when both a quote source and a quote type are set; the local currency update always runs.
     */
    private void updatePlInfo_RateSwap(DynamicObject plInfo, DynamicObject tradeBill) {
        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        if (!EmptyUtil.isAnyoneEmpty(plInfo.getDynamicObject("forexquote"), plInfo.getString("fxquotetype"))) {
            Long fqId = plInfo.getDynamicObject("forexquote").getLong("id");
            ForexQuoteInfo fqInfo = MarketDataServiceHelper.getForexQuoteInfo(fqId, plInfo.getString("fxquotetype"), null, null);
            if (EmptyUtil.isNoEmpty(plCurrency)) {
                BigDecimal referExrate;
                // The quote type is split on the slash to get its first currency. Example: for a
                // USD/CNY quote, a CNY profit and loss currency takes the buy price and a USD one
                // takes the sell price.
                if (!plCurrency.getString("number").equals(fqInfo.getFxquote().split("/")[0])) {
                    referExrate = fqInfo.getBuyPrice();
                } else {
                    referExrate = fqInfo.getSellPrice();
                }
                plInfo.set("referexrate", referExrate);
                plInfo.set("issuedate", fqInfo.getIssuetime());
            }
            // Replaces the stored quote type with the one returned by the quote source.
            plInfo.set("fxquotetype", fqInfo.getFxquote());

            // 刷新浮亏信息
            tradeBill = TmcDataServiceHelper.loadSingle(tradeBill.getLong("id"), "tm_rateswap");
            BigDecimal payfloatplamt = RateSwapPlHelper.calPayFloatPlAmt(plInfo, tradeBill);
            BigDecimal recfloatplamt = RateSwapPlHelper.calRecFloatPlAmt(plInfo, tradeBill);
            plInfo.set("payfloatplamt", payfloatplamt);
            plInfo.set("recfloatplamt", recfloatplamt);
            plInfo.set("floatplamt", payfloatplamt.add(recfloatplamt));
        }
        // 本位币
        PlInfoCalculateHelper.updatePlInfo_Local(plInfo);
    }

    /**
     * 更新浮亏信息
     *
     * @param plInfo    浮动盈亏信息
     * @param tradeBill 交易单据
     */
    private void updatePlInfo_ForwRateAgree(DynamicObject plInfo, DynamicObject tradeBill) {
        // Nothing at all is updated, local amounts included, when no yield curve is set. Only the
        // first cash flow entry is used; a missing cash flow or an empty entry list throws, and
        // the error is collected by process.
        if (EmptyUtil.isNoEmpty(plInfo.getDynamicObject("yieldcurve"))) {
            QFilter filterCashFlow = new QFilter("billid", "=", tradeBill.getPkValue());
            DynamicObject cashFlow = TmcDataServiceHelper.loadSingle("tm_cashflow",
                    "cfbizrecordid,billno,cfpayamount,entrys.cfuserate,entrys.cfratefixdate,entrys.cfratefixindex,entrys.cfperioddays"
                    , new QFilter[]{filterCashFlow});
            DynamicObjectCollection entrys = cashFlow.getDynamicObjectCollection("entrys");
            DynamicObject cashFlowEntry = entrys.get(0);
            BigDecimal referexrate = calRefrate_forwRateAgree(cashFlowEntry, plInfo);
            plInfo.set("referexrate", referexrate);
            plInfo.set("floatplamt", calcFloatPlAmt_forwRateAgree(tradeBill,cashFlowEntry,referexrate,plInfo));
            PlInfoCalculateHelper.updatePlInfo_Local(plInfo);
        }

    }

    /**
     * Float P&L = (reference rate − contract rate) × amount ÷ 100, rounded to the currency
     * precision, × period days ÷ year basis. The result is negated unless the trade direction is
     * buy. Example: reference 3.5, contract 3.0, amount 1,000,000, 90 days, basis 360, precision 2
     * gives 5,000.00 × 0.25 = 1,250.00.
     */
    public BigDecimal calcFloatPlAmt_forwRateAgree(DynamicObject bill,DynamicObject cashflowEntry,BigDecimal referexrate, DynamicObject plInfo) {
        BigDecimal contractrate = bill.getBigDecimal("contractrate");

        BigDecimal amount = bill.getBigDecimal("amount");

        int cfperioddays = cashflowEntry.getInt("cfperioddays");

        // The year-day denominator comes from the bill's day-count basis, for example 360 or 365.
        int basis = TradeBusinessHelper.getBasis_YearDay(0, BasisEnum.getEnum(bill.getString("basis")));

        String tradeDirect = bill.getString("tradedirect");

        // The rounding mode argument 4 is BigDecimal's half-up constant, so 90 ÷ 360 becomes
        // 0.2500000000 at scale 10.
        BigDecimal periodDaysDivYrbasis = BigDecimal.valueOf(cfperioddays).divide(BigDecimal.valueOf(basis), 10, 4);

        DynamicObject plCurrency = plInfo.getDynamicObject("plcurrency");
        int amtprecision = plCurrency.getInt("amtprecision");
        // Rounding to the currency precision happens before the multiplication by the period
        // fraction. Unless the advance branch runs, the returned value therefore keeps the larger
        // scale of that product.
        BigDecimal floatPlAmt = referexrate.subtract(contractrate).multiply(amount).divide(Constants.ONE_HUNDRED, amtprecision, RoundingMode.HALF_UP).multiply(periodDaysDivYrbasis);
        //提前支付要减，需要贴现，贴现率为参考利率
        if ("advance".equals(bill.getString("payrule"))) {
            // With advance payment the amount is discounted at the reference rate over the period.
            // Continuing the example: 1,250 ÷ (1 + 0.035 × 0.25) = 1,250 ÷ 1.00875 ≈ 1,239.16 at
            // precision 2.
            floatPlAmt = floatPlAmt.divide(referexrate.divide(Constants.ONE_HUNDRED).multiply(periodDaysDivYrbasis).add(BigDecimal.ONE), amtprecision, RoundingMode.HALF_UP);
        }

        if ("buy".equals(tradeDirect)) {
            return floatPlAmt;
        } else {
            return floatPlAmt.negate();
        }


    }

    /**
     * 计算参考远期利率
     */
    private BigDecimal calRefrate_forwRateAgree(DynamicObject cashFlowEntry, DynamicObject plInfo) {
        DynamicObject yields = plInfo.getDynamicObject("yieldcurve");
        Date cfratefixdate = cashFlowEntry.getDate("cfratefixdate");
        DynamicObject cfratefixindex = cashFlowEntry.getDynamicObject("cfratefixindex");
        // Reading the term throws when the cash flow entry has no fixing index.
        String cfreferindexfreq = cfratefixindex.getString("term");

        Date updateDate = plInfo.getDate("updatedate");
        //更新日期在确定日之前，用曲线
        if (updateDate.before(cfratefixdate)) {
            if (yields != null && EmptyUtil.isNoEmpty(yields.getPkValue())) {
                // The index term is converted to a payment frequency by name, so the curve's end
                // date lies one index term after the fixing date.
                Date nextDateByPayfreq = PayFrequeEnum.getNextDateByPayfreq(cfratefixdate, PayFrequeEnum.getEnumByName(RateTermEnum.getName(cfreferindexfreq)));
                BigDecimal rate = MarketDataHelper.yieldCurve((Long) yields.getPkValue(), YieldTypeEnum.ref, ReturnValTypeEnum.furrate, updateDate, cfratefixdate,
                        nextDateByPayfreq);
                // A missing curve value, or a curve without a primary key, gives a reference rate
                // of zero, so the profit and loss becomes the negative contract spread rather than
                // an error.
                return rate == null ? BigDecimal.ZERO : rate;
            } else {
                return BigDecimal.ZERO;
            }

        }
        return cashFlowEntry.getBigDecimal("cfuserate");
    }

	/**
	 * Recomputes the buy and sell amounts from a changed remaining amount, which is expressed in
	 * the standard currency. If the quote type, rate or either currency is empty, the amounts keep
	 * their old values.
	 */
	private void bizRestAmtChangeEvt(DynamicObject info) {
		DynamicObject tradeBill = info.getDynamicObject("tradebill");
		String fxQuote = tradeBill.getString("fxquote");

		BigDecimal bizRestAmt = info.getBigDecimal("bizrestamt");
		BigDecimal exRate = info.getBigDecimal("exrate");

		DynamicObject buyCurrency = info.getDynamicObject("buycurrency");
		DynamicObject standardCurrency = info.getDynamicObject("standardcurrency");
		if (!EmptyUtil.isAnyoneEmpty(fxQuote, exRate, buyCurrency, standardCurrency)) {
			BigDecimal priceCurrencyAmt;
			// If the standard currency is the quote's first currency, the other amount is rest ×
			// rate; otherwise it is rest ÷ rate at 6 decimals. Example with USD/CNY at 7.1: a
			// standard USD rest of 1,000 gives 7,100, and a standard CNY rest of 7,100 gives
			// 1,000.000000.
			if (standardCurrency.getString("number").equals(fxQuote.split("/")[0])) {
				priceCurrencyAmt = bizRestAmt.multiply(exRate);
			} else {
				priceCurrencyAmt = bizRestAmt.divide(exRate, 6, BigDecimal.ROUND_HALF_UP);
			}
			// The remaining amount goes on whichever side, buy or sell, holds the standard
			// currency, and the converted amount goes on the other side.
			if (standardCurrency.getString("number").equals(buyCurrency.getString("number"))) {
				info.set("buyamount", bizRestAmt);
				info.set("sellamount", priceCurrencyAmt);
			} else {
				info.set("buyamount", priceCurrencyAmt);
				info.set("sellamount", bizRestAmt);
			}
		}
	}
}
