/*
 * Runs confirm and uncfg on trade bills loaded from examples/tradecfg*.json. It checks what
 * confirm writes: business records, tbo_plinfo rows, cash-flow links to the record, and for spots
 * the business bills and pay bills. It also checks that uncfg removes these unless later work
 * depends on them. Several tests alter the loaded rows with Store.load, save and delete before
 * running, to lead confirm into a specific refusal or parameter branch. Results are read back with
 * Store.rows filtered by trade id.
 */
package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Main;
import host.Prop;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;

/** Trade confirmation (confirm) and its cancellation (uncfg), on the examples/tradecfg*.json data. */
public class TradeConfirmOperationTest {

    private static void load(String example) throws IOException {
        Main.loadFile("examples/" + example);
    }

    private static OperationResult run(String entity, String operation, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, OperateOption.create());
    }

    /**
     * Returns the list itself; tests that compare against one literal call toString, which gives
     * "[a, b]".
     */
    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static List<DynamicObject> rows(String entity, String property, long tradeId) {
        return Store.rows(entity).stream().filter(r -> r.getLong(property) == tradeId).collect(Collectors.toList());
    }

    /**
     * Requires exactly one PL info row per trade, so a second row written by a repeated confirm
     * also fails here.
     */
    private static DynamicObject plInfo(long tradeId) {
        List<DynamicObject> plInfos = rows("tbo_plinfo", "tradebill_id", tradeId);
        assertEquals(1, plInfos.size());
        return plInfos.get(0);
    }

    /**
     * compareTo ignores scale, so "7.0" matches 7. The cast fails if the property is not a
     * BigDecimal, and the message shows both values.
     */
    private static void assertAmount(String expected, Object actual) {
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo((BigDecimal) actual));
    }

    @Test
    public void confirmSpotWritesRecordPlInfoAndCashFlowLinks() throws IOException {
        load("tradecfg.json");
        assertTrue(run("tm_forex", "confirm", 1001L).isSuccess());
        List<DynamicObject> records = rows("tm_bizrecord", "tradebillid", 1001L);
        assertEquals(1, records.size());
        DynamicObject record = records.get(0);
        assertEquals(Prop.parseDate("2026-03-04"), record.getDate("bizdate"));
        assertAmount("1000", record.get("restamt"));
        DynamicObject plInfo = plInfo(1001L);
        // The number PL-0001 comes from the code rule loaded with the data; a later test shows
        // that confirm refuses once that rule is deleted.
        assertEquals("PL-0001", plInfo.getString("billno"));
        assertEquals(record.getLong("id"), plInfo.getLong("bizrecord"));
        assertEquals(1L, plInfo.getLong("buycurrency_id"));
        assertAmount("7100", plInfo.get("sellamount"));
        assertEquals(2L, plInfo.getLong("plcurrency_id"));
        // Each cash flow of the trade must point at the one business record that confirm created.
        for (DynamicObject cashFlow : rows("tm_cashflow", "billid", 1001L)) {
            assertEquals(record.getLong("id"), cashFlow.getLong("cfbizrecordid"));
        }
        assertEquals(1L, Store.load("tm_forex", 1001L).getLong("buy_currency_id"));
    }

    @Test
    public void confirmForwardKeepsDateRangeAndDirection() throws IOException {
        load("tradecfg.json");
        assertTrue(run("tm_forex_forward", "confirm", 1002L).isSuccess());
        DynamicObject record = rows("tm_bizrecord", "tradebillid", 1002L).get(0);
        assertEquals(Prop.parseDate("2026-06-30"), record.getDate("enddate"));
        DynamicObject plInfo = plInfo(1002L);
        assertEquals(Prop.parseDate("2026-06-01"), plInfo.getDate("adjustdeliverydatestart"));
        assertAmount("14400", plInfo.get("buyamount"));
        DynamicObject lifecycle = Store.load("tm_forex_forward", 1002L).getDynamicObjectCollection("lifecycle").get(0);
        assertEquals(Prop.parseDate("2026-06-01"), lifecycle.getDate("startdate_entry"));
    }

    @Test
    public void confirmForexSwapWritesNearAndFarLegs() throws IOException {
        load("tradecfg.json");
        assertTrue(run("tm_forex_swaps", "confirm", 1003L).isSuccess());
        List<DynamicObject> records = rows("tm_bizrecord", "tradebillid", 1003L);
        assertEquals(2, records.size());
        // The near and far records are told apart by swapdir, and cash flows 2004 and 2005 must
        // each link to the record of their own leg.
        DynamicObject near = records.stream().filter(r -> "isnear".equals(r.getString("swapdir"))).findFirst().get();
        DynamicObject far = records.stream().filter(r -> "isfar".equals(r.getString("swapdir"))).findFirst().get();
        assertEquals(near.getLong("id"), Store.load("tm_cashflow", 2004L).getLong("cfbizrecordid"));
        assertEquals(far.getLong("id"), Store.load("tm_cashflow", 2005L).getLong("cfbizrecordid"));
        List<DynamicObject> plInfos = rows("tbo_plinfo", "tradebill_id", 1003L);
        DynamicObject farPl = plInfos.stream().filter(p -> "isfar".equals(p.getString("swapdir"))).findFirst().get();
        assertEquals(far.getLong("id"), farPl.getLong("bizrecord"));
        assertEquals("forward", farPl.getString("forexswaptype"));
        assertAmount("7200", farPl.get("buyamount"));
        assertAmount("7.2", farPl.get("exrate"));
    }

    @Test
    public void confirmOptionNeedsPremiumSettledUnlessHistorical() throws IOException {
        load("tradecfg.json");
        // Bill 1014 is refused for unsettled premium and gets no PL info, while 1004 and 1024 are
        // confirmed in the same batch.
        OperationResult result = run("tm_forex_options", "confirm", 1004L, 1014L, 1024L);
        assertEquals("[交易确认前请先进行期权费结算。]", messages(result).toString());
        assertTrue(rows("tbo_plinfo", "tradebill_id", 1014L).isEmpty());
        assertEquals(1, rows("tbo_plinfo", "tradebill_id", 1024L).size());
        DynamicObject plInfo = plInfo(1004L);
        assertEquals("exchange_rate_netting", plInfo.getString("plcalcmethod"));
        assertAmount("7.0", plInfo.get("exrate"));
    }

    @Test
    public void confirmRateSwapSumsLegValuesAndSetsRateState() throws IOException {
        load("tradecfg.json");
        // Bill 1005 is confirmed, and bizop becomes ratecfg while recbizop stays empty. Bill 1015
        // is refused for lack of buy settlement and leaves no record.
        OperationResult result = run("tm_rateswap", "confirm", 1005L, 1015L);
        assertEquals("[交易确认前请先进行买入结算。]", messages(result).toString());
        DynamicObject plInfo = plInfo(1005L);
        assertAmount("500", plInfo.get("floatplamt"));
        assertAmount("-4900", plInfo.get("payfloatplamt"));
        assertEquals("ratecfg", Store.load("tm_rateswap", 1005L).getString("bizop"));
        assertTrue(EmptyUtil.isEmpty(Store.load("tm_rateswap", 1005L).getString("recbizop")));
        assertTrue(rows("tm_bizrecord", "tradebillid", 1015L).isEmpty());
    }

    @Test
    public void confirmCurrencySwapReusesItsPlInfo() throws IOException {
        load("tradecfg.json");
        // The currency swap's existing PL info is updated rather than duplicated, so it still has
        // one row with one entry.
        assertTrue(run("tm_rateswap", "confirm", 1025L).isSuccess());
        DynamicObject plInfo = plInfo(1025L);
        assertEquals(1, plInfo.getDynamicObjectCollection("entrys").size());
        assertAmount("9", plInfo.get("floatplamt"));
    }

    @Test
    public void confirmFraPricesFromTheReferenceCurve() throws IOException {
        load("tradecfg.json");
        assertTrue(run("tm_forwrateagree", "confirm", 1006L).isSuccess());
        DynamicObject plInfo = plInfo(1006L);
        // This turns a 2% continuous rate over 90 days into a simple annual percentage:
        // (e^0.0049315 − 1) / 0.246575 × 100 ≈ 2.00494.
        double forward = (Math.exp(0.02 * 90 / 365) - 1) / (90 / 365.0) * 100;
        assertEquals(forward, plInfo.getBigDecimal("referexrate").doubleValue(), 1e-8);
        assertAmount("1262.35", plInfo.get("floatplamt"));
        assertEquals("USD/CNY", plInfo.getString("fxquote_local"));
        // 1262.35 × 7.1 = 8962.685, the float PL in local currency at the USD/CNY quote.
        assertAmount("8962.685", plInfo.get("floatpllocalamt"));
        assertEquals(rows("tm_bizrecord", "tradebillid", 1006L).get(0).getLong("id"),
                Store.load("tm_cashflow", 2009L).getLong("cfbizrecordid"));
    }

    @Test
    public void confirmStructDepositAccruesTheReferenceRate() throws IOException {
        load("tradecfg.json");
        assertTrue(run("tm_structdeposit", "confirm", 1007L).isSuccess());
        assertEquals("lifecycle_info", rows("tm_bizrecord", "tradebillid", 1007L).get(0).getString("desc"));
        DynamicObject plInfo = plInfo(1007L);
        // The expectation is computed from today's date, so it changes from run to run. For
        // example, 10 days gives 2500000×10/36500 = 684.93, rounded HALF_UP to one decimal as
        // 684.9.
        int days = TcDateUtils.getDiffDays(Prop.parseDate("2026-03-02"), new Date());
        BigDecimal expected = new BigDecimal("2500000").multiply(BigDecimal.valueOf(days)).divide(new BigDecimal("36500"), 1, RoundingMode.HALF_UP);
        assertAmount(expected.toPlainString(), plInfo.get("floatplamt"));
    }

    @Test
    public void confirmRefusesBondsAndTheirUnknownProduct() throws IOException {
        load("tradecfg.json");
        assertEquals("[交易确认前请先进行买入结算。]", messages(run("tm_bond_fix", "confirm", 1008L)).toString());
        DynamicObject bond = Store.load("tm_bond_fix", 1008L);
        // Once isbuysettle is saved, the settlement check passes, and the next refusal says the
        // bond's product type is not supported.
        bond.set("isbuysettle", true);
        Store.save(bond);
        assertEquals("[交易BOND-1的产品类型不支持交易确认，数据异常。]", messages(run("tm_bond_fix", "confirm", 1008L)).toString());
    }

    @Test
    public void confirmStopsWithoutCodeRuleBaseCurrencyOrPriceRule() throws IOException {
        load("tradecfg.json");
        // Each edit removes one input confirm needs: the spot's price rule, then code rule 201,
        // then after a reload accounting info 101. No business record is written when confirm
        // stops.
        DynamicObject spot = Store.load("tm_forex", 1001L);
        spot.set("pricerule", null);
        Store.save(spot);
        assertEquals("[交易SPOT-1未设置定价规则，请检查。]", messages(run("tm_forex", "confirm", 1001L)).toString());
        Store.delete("bos_coderule", 201L);
        assertEquals("[请设置损益信息的编码规则。]", messages(run("tm_rateswap", "confirm", 1005L)).toString());
        load("tradecfg.json");
        Store.delete("bd_accountinginfo", 101L);
        assertEquals("[请设置当前交易主体的核算组织本位币。]", messages(run("tm_structdeposit", "confirm", 1007L)).toString());
        assertTrue(rows("tm_bizrecord", "tradebillid", 1007L).isEmpty());
    }

    @Test
    public void zeroDelaySpotIsDeliveredAndSettled() throws IOException {
        load("tradecfg-spot.json");
        // Both zero-delay spots are delivered at once. The USD one gets a finished (F) business
        // bill for 7100 linked to its record, and the EUR one shows voucher PL 10 and a pay bill
        // matching its paybillno.
        assertTrue(run("tm_forex", "confirm", 1001L, 1002L).isSuccess());
        DynamicObject usd = rows("tm_businessbill", "tradebill_id", 1001L).get(0);
        assertEquals("expiredey", usd.getString("operate"));
        assertEquals("F", usd.getString("billstatus"));
        assertAmount("7100", usd.get("bizamt2"));
        assertEquals(rows("tm_bizrecord", "tradebillid", 1001L).get(0).getLong("id"), usd.getLong("bizrecordid"));
        DynamicObject eur = rows("tm_businessbill", "tradebill_id", 1002L).get(0);
        assertTrue(eur.getBoolean("show_voucher_pl_panel"));
        assertAmount("10", eur.get("voucher_pl"));
        assertEquals(1, Store.rows("cas_paybill").stream().filter(p -> p.getString("billno").equals(eur.getString("paybillno"))).count());
    }

    @Test
    public void spotDeliveryFollowsTheAppParameters() throws IOException {
        load("tradecfg-spot.json");
        // With parameter 111 set to false, the business bill stays at C and no pay bill is made.
        // After a reload, deleting parameter 110 stops business bills altogether, although PL info
        // is still written.
        DynamicObject settle = Store.load("bos_appparameter", 111L);
        settle.set("value", "false");
        Store.save(settle);
        assertTrue(run("tm_forex", "confirm", 1001L).isSuccess());
        assertEquals("C", rows("tm_businessbill", "tradebill_id", 1001L).get(0).getString("billstatus"));
        assertTrue(Store.rows("cas_paybill").isEmpty());
        load("tradecfg-spot.json");
        Store.delete("bos_appparameter", 110L);
        assertTrue(run("tm_forex", "confirm", 1001L).isSuccess());
        assertTrue(Store.rows("tm_businessbill").isEmpty());
        assertEquals(1, rows("tbo_plinfo", "tradebill_id", 1001L).size());
    }

    @Test
    public void uncfgRemovesWhatConfirmWroteUnlessTheTradeIsUsed() throws IOException {
        load("tradecfg-uncfg.json");
        // Bill 1001 loses its record, PL info and PL history. The two refusals leave bill 1002's
        // PL info and bill 1003's record in place.
        OperationResult result = run("tm_forex", "uncfg", 1001L, 1002L, 1003L);
        assertEquals("[交易单已生成业务处理单，不能取消交易确认。, 该损益单已操作损益计提，无法取消交易确认。]", messages(result).toString());
        assertTrue(rows("tm_bizrecord", "tradebillid", 1001L).isEmpty());
        assertTrue(rows("tbo_plinfo", "tradebill_id", 1001L).isEmpty());
        assertTrue(rows("tbo_plinfo_history", "tradebill_id", 1001L).isEmpty());
        assertEquals(1, rows("tbo_plinfo", "tradebill_id", 1002L).size());
        assertEquals(1, rows("tm_bizrecord", "tradebillid", 1003L).size());
    }

    @Test
    public void uncfgOfSwapsClearsStateAndKeepsSettledCurrencySwapPl() throws IOException {
        load("tradecfg-uncfg.json");
        // For 1005, the PL info survives with float PL zeroed, its max-history link cleared and
        // its local sum of 30 kept; 1006's PL info and record go. Only one PL history row remains
        // in the store.
        assertTrue(run("tm_rateswap", "uncfg", 1005L, 1006L).isSuccess());
        DynamicObject kept = plInfo(1005L);
        assertAmount("0", kept.get("floatplamt"));
        assertNull(kept.getDynamicObject("maxhistoryplinfo"));
        assertAmount("30", kept.get("pllocalamt_sum"));
        assertTrue(rows("tbo_plinfo", "tradebill_id", 1006L).isEmpty());
        assertEquals(1, Store.rows("tbo_plinfo_history").size());
        assertTrue(EmptyUtil.isEmpty(Store.load("tm_rateswap", 1005L).getString("bizop")));
        assertTrue(EmptyUtil.isEmpty(Store.load("tm_rateswap", 1005L).getString("recbizop")));
        assertTrue(rows("tm_bizrecord", "tradebillid", 1006L).isEmpty());
    }
}
