/*
 * Performs buy-side settlement for trade bills. process saves the bills, then afterProcess
 * dispatches on each bill's entity name. Interest rate swaps follow the organisation's settlement
 * setting to generate either payment and receipt bills or an exchange deal; bonds and structured
 * deposits generate a payment bill; forex options generate a payment or a receipt bill by trade
 * direction. When the generating operations succeed the bill is flagged isbuysettle and saved.
 * Swaps, bonds and deposits then mark a cash flow as paid and historical, and swaps also record
 * realised profit and loss.
 */
package kd.tmc.tm.business.opservice.trade;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.TradeDirectionEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.helper.business.TradeBusinessHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.SettleSettingEnum;
import kd.tmc.tm.common.enums.SettleSettingModuleEnum;
import kd.tmc.tm.common.enums.SettleSettingOpEnum;
import kd.tmc.tm.common.helper.CashFlowDAOHelper;
import kd.tmc.tm.common.helper.RateSwapHelper;

/**
 * @Desc 买入交易清算：生成收付款单，更新现金流，生成实盈实亏
 */
public class BuySettleService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        // Adds the settlement, bank account, forex and swap fields that the settlement branches
        // read or write, such as buysettledate and bondissue.calendars.
        List<String> sic = super.getSelector();
        // 基础信息
        sic.add("bizdate");
        sic.add("settledate");
        sic.add("settledelay");
        sic.add("bondissue.calendars");
        // 清算信息
        sic.add("isbuysettle");
        sic.add("paysettletype");
        sic.add("paybankacct");
        sic.add("paybank");
        sic.add("opppaybankacct");
        sic.add("opppaybank");
        sic.add("buysettledate");
        sic.add("buysettleamt");
        sic.add("recsettletype");
        sic.add("recbankacct");
        sic.add("recbank");
        sic.add("opprecbankacct");
        sic.add("opprecbank");
        // 外汇交易品种
        sic.add("tradedirect");
        sic.add("plcurrency");
        sic.add("fxquote");
        sic.add("spotrate");
        sic.add("plamt");
        sic.add("basefq");
        sic.add("baseexrate");
        sic.add("baseplamt");
        sic.add("basecurrency");
        sic.add("billno");
        sic.add("protecttype");
        // 利率互换交易品种
        sic.add("reccurrency");
        sic.add("rateswaptype");
        sic.add("initpriextype");
        sic.add("bizdate");
        sic.add("amount");
        sic.add("currency");
        sic.add("recamount");
        sic.add("pricerule");
        sic.add("voucher_pl");
        sic.add("voucherpl");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Persists the incoming bills before afterProcess launches the generating operations
        // against their ids.
        SaveServiceHelper.save(dataEntities);
    }

    @Override
    public void afterProcess(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            // Dispatch is by entity name; any entity outside the listed cases is left untouched.
            String entity = bill.getDataEntityType().getName();
            switch (entity) {
                case "tm_rateswap":
                    // 利率互换
                    this.settleRateSwap(bill);
                    break;
                case "tm_bond_fix":
                case "tm_bond_float":
                    // 债券
                    this.settleBond(bill);
                    break;
                case "tm_structdeposit":
                    // 结构性存款
                    this.settleStructDeposit(bill);
                    break;
                case "tm_forex_options":
                    // 外汇期权交易，买入期权仅生成付款单，卖出期权仅生成收款单
                    this.settleForexOptions(bill);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 更新现金流
     *
     * @param buySettleDate 买入清算日期
     * @param qFilters      现金流过滤条件
     */
    private void updateCashflow(QFilter[] qFilters, Date buySettleDate) {
        // Only the single record returned by the ascending top-one load is changed, so a bill with
        // several matching cash flows has just that one marked. When nothing matches, nothing is
        // saved.
        DynamicObject cashFlow = CashFlowDAOHelper.loadAscTopOne("billno,cfpaydate,cfispay,cfishis", qFilters);
        if (EmptyUtil.isNoEmpty(cashFlow)) {
            // The paid date becomes the buy settlement date taken from the bill, not the current
            // date.
            cashFlow.set("cfpaydate", buySettleDate);
            // 更新为已付款标识
            cashFlow.set("cfispay", true);
            // 设置为历史数据
            cashFlow.set("cfishis", true);
            SaveServiceHelper.save(new DynamicObject[]{cashFlow});
        }
    }

    // region 利率互换
    private void settleRateSwap(DynamicObject bill) {
        // 根据清算设置判断，生成付款单、收款单还是换汇交易
        SettleSettingEnum settleSetting = this.getSettleSetting(bill);
        // Only the two listed settings lead to any action; any other value leaves the swap
        // unsettled and isbuysettle unset.
        switch (settleSetting) {
            case REC_PAY_BILL:
                // 生成付款单、收款单
                this.pushPayRecBill(bill);
                break;
            case EXCHANGE_BILL:
                // 生成换汇交易
                this.pushExchangebill(bill);
                break;
            default:
                break;
        }
    }

    /**
     * 生成换汇交易，更新现金流（付款日期，记录历史数据），生成实盈实亏数据
     *
     * @param bill 买入交易单据
     */
    private void pushExchangebill(DynamicObject bill) {
        // 买入清算日期
        Date buySettleDate = bill.getDate("buysettledate");
        OperationResult exchangebillResult = TmcOperateServiceHelper.execOperate("genexchangebil", bill.getDataEntityType().getName(),
                new Long[]{bill.getLong("id")}, OperateOption.create(), true);
        // Only a successful exchange operation flags the bill and touches cash flows and profit
        // and loss; on failure the bill stays unsettled.
        if (exchangebillResult.isSuccess()) {
            bill.set("isbuysettle", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{bill});

            // 更新买入方向现金流，更新为付款日期、已付款标识，设置为历史数据
            QFilter filter = new QFilter("billid", "=", bill.getPkValue());
            QFilter filter_buy = new QFilter("cfdirection", "=", "buy");
            // Buy and sell directions are updated separately, so one cash flow of each direction
            // is marked paid and historical.
            updateCashflow(new QFilter[]{filter, filter_buy}, buySettleDate);

            // 更新卖出方向现金流，更新为付款日期、已付款标识，设置为历史数据
            QFilter filter_sell = new QFilter("cfdirection", "=", "sell");
            updateCashflow(new QFilter[]{filter, filter_sell}, buySettleDate);

            // 生成实盈实亏
            this.genPlInfo(bill);
        }
    }

    /**
     * 生成收付款单，更新现金流（付款日期，记录历史数据），生成实盈实亏数据
     *
     * @param bill 买入交易单据
     */
    private void pushPayRecBill(DynamicObject bill) {
        // 买入清算日期
        Date buySettleDate = bill.getDate("buysettledate");
        // 同时生成付款单与收款单
        OperationResult result_pay = TmcOperateServiceHelper.execOperate("genpay", bill.getDataEntityType().getName(),
                new Long[]{bill.getLong("id")}, OperateOption.create(), true);
        // Both operations run before either result is checked.
        OperationResult result_rec = TmcOperateServiceHelper.execOperate("genrec", bill.getDataEntityType().getName(),
                new Long[]{bill.getLong("id")}, OperateOption.create(), true);
        // The bill is flagged, cash flows updated and profit and loss generated only when both the
        // payment and the receipt operation report success.
        if (result_pay.isSuccess() && result_rec.isSuccess()) {
            bill.set("isbuysettle", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{bill});

            // 更新买入方向现金流，更新为付款日期、已付款标识，设置为历史数据
            QFilter filter = new QFilter("billid", "=", bill.getPkValue());
            QFilter filter_buy = new QFilter("cfdirection", "=", "buy");
            updateCashflow(new QFilter[]{filter, filter_buy}, buySettleDate);

            // 更新卖出方向现金流，更新为付款日期、已付款标识，设置为历史数据
            QFilter filter_sell = new QFilter("cfdirection", "=", "sell");
            updateCashflow(new QFilter[]{filter, filter_sell}, buySettleDate);

            // 生成实盈实亏
            this.genPlInfo(bill);
        }
    }

    /**
     * 获取利率互换交易清算设置
     * @param bill 利率互换交易
     * @return 清算设置
     * */
    private SettleSettingEnum getSettleSetting(DynamicObject bill) {
        // 根据交易所属业务单元匹配清算设置信息
        DynamicObject org = bill.getDynamicObject("org");
        // The bill must reference an organisation. Settings are matched against the orgcol entries
        // and limited to enabled ones.
        QFilter qFilter = new QFilter("orgcol.fbasedataid", "=", org.getLong("id"));
        qFilter.and("enable", "=", "1");
        DynamicObject dynamicObject = TmcDataServiceHelper.loadSingle("tm_settlement_setting",
                "ratesetting.rate_module,ratesetting.rate_op,ratesetting.rate_setting", qFilter.toArray());
        // Without an enabled setting for the organisation, the swap falls back to payment and
        // receipt bills.
        if (dynamicObject == null) return SettleSettingEnum.REC_PAY_BILL;
        DynamicObjectCollection rateSettings = dynamicObject.getDynamicObjectCollection("ratesetting");
        for (DynamicObject rateSetting : rateSettings) {
            // 交易模块
            String module = rateSetting.getString("rate_module");
            // 交易操作
            String op = rateSetting.getString("rate_op");
            // 清算设置
            String setting = rateSetting.getString("rate_setting");
            // The first rate setting row for the currency swap module and the buy settlement
            // operation decides; later matching rows are ignored.
            if (SettleSettingModuleEnum.SWAP_CURRENCY.getValue().equals(module)
                    && SettleSettingOpEnum.BUY_SETTLE.getValue().equals(op))
                return SettleSettingEnum.getByValue(setting);
        }
        // The same default applies when no row matches the module and operation.
        return SettleSettingEnum.REC_PAY_BILL;
    }

    /**
     * 生成实盈实亏
     *
     * @param bill 利率互换交易
     */
    private void genPlInfo(DynamicObject bill) {
        // RateSwapHelper builds the realised profit and loss record from the swap, and it is saved
        // as its own record after the cash flow updates.
        DynamicObject swapPlInfo = RateSwapHelper.createSwapPlInfo(bill);
        SaveServiceHelper.save(new DynamicObject[]{swapPlInfo});
    }

    // endregion

    // region 结构性存款
    private void settleStructDeposit(DynamicObject bill) {
        // 买入清算日期
        Date buySettleDate = bill.getDate("buysettledate");
        // Structured deposits settle with a payment bill only.
        OperationResult result = TmcOperateServiceHelper.execOperate("genpay", bill.getDataEntityType().getName(),
                new Long[]{bill.getLong("id")}, OperateOption.create(), true);
        if (result.isSuccess()) {
            bill.set("isbuysettle", Boolean.TRUE);
            SaveServiceHelper.save(new DynamicObject[]{bill});
            // 更新现金流为历史数据，更新为付款日期、已付款标识，设置为历史数据
            QFilter filter = new QFilter("billid", "=", bill.getPkValue());
            // The filter uses the bill id alone, so the deposit's first cash flow is updated
            // whatever its direction.
            updateCashflow(new QFilter[]{filter}, buySettleDate);
        }
    }
    // endregion

    // region 债券
    /**
     * 债券的买入清算：生成付款单，修改现金流为已付款，设置为历史数据
     *
     * @param bill 买入交易单据
     */
    private void settleBond(DynamicObject bill) {
        // 买入清算日期
        Date buySettleDate = bill.getDate("buysettledate");
        OperationResult result_bond = TmcOperateServiceHelper.execOperate("genpay", bill.getDataEntityType().getName(),
                new Long[]{bill.getLong("id")}, OperateOption.create(), true);

        // Settlement fields are rewritten only after the payment operation succeeds.
        if (result_bond.isSuccess()) {
            Date bizdate = bill.getDate("bizdate");
            DynamicObject bondIssueF7 = bill.getDynamicObject("bondissue");
            int delay;
            // The settlement delay from bizdate to the buy settlement date uses the bond issue's
            // calendars when a bond issue is set; otherwise the helper gets null calendars.
            if (EmptyUtil.isNoEmpty(bondIssueF7)) {
                DynamicObjectCollection calendars = bondIssueF7.getDynamicObjectCollection("calendars");
                delay = TradeBusinessHelper.callSettleDelayDay(calendars, bizdate, buySettleDate);
            } else {
                delay = TradeBusinessHelper.callSettleDelayDay(null, bizdate, buySettleDate);
            }
            // settledate is overwritten with the buy settlement date so that it agrees with the
            // delay just computed.
            bill.set("settledate", buySettleDate);
            bill.set("settledelay", delay);
            bill.set("isbuysettle", Boolean.TRUE);
            SaveServiceHelper.update(new DynamicObject[]{bill});
            // 更新现金流为历史数据，更新为付款日期、已付款标识，设置为历史数据
            QFilter filter = new QFilter("billid", "=", bill.getPkValue());
            // As with deposits, the bond's first cash flow found by bill id alone is marked paid
            // and historical.
            updateCashflow(new QFilter[]{filter}, buySettleDate);
        }
    }
    // endregion

    // region 外汇期权
    private void settleForexOptions(DynamicObject bill) {
        // 买入期权：生成付款单
        String tradeDir = bill.getString("tradedirect");
        // Direction decides the document: buy creates a payment bill and sell a receipt bill. Any
        // other direction does nothing, and neither path updates cash flows or profit and loss.
        if (TradeDirectionEnum.buy.getValue().equals(tradeDir)) {
            OperationResult result = TmcOperateServiceHelper.execOperate("genpay", bill.getDataEntityType().getName(),
                    new Long[]{bill.getLong("id")}, OperateOption.create(), true);
            // isbuysettle is set only when the generating operation succeeds.
            if (result.isSuccess()) {
                bill.set("isbuysettle", Boolean.TRUE);
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }
        // 卖出期权：生成收款单
        if (TradeDirectionEnum.sell.getValue().equals(tradeDir)) {
            OperationResult result = TmcOperateServiceHelper.execOperate("genrec", bill.getDataEntityType().getName(),
                    new Long[]{bill.getLong("id")}, OperateOption.create(), true);
            if (result.isSuccess()) {
                bill.set("isbuysettle", Boolean.TRUE);
                SaveServiceHelper.save(new DynamicObject[]{bill});
            }
        }

    }
    // endregion
}
