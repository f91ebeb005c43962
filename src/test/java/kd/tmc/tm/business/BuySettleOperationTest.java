/*
 * Runs buysettle, buyunsettle, genpay, genrec and genexchangebil on trade entities: forex options,
 * structured deposits, fixed bonds and rate swaps. It checks the cas_paybill, cas_recbill and
 * cas_exchangebill bills linked to each trade, plus the trade flags and the tm_cashflow rows these
 * operations change. Each test loads examples/buysettle.json or buysettle-done.json itself. Most
 * lookups go through target, which fails the test unless exactly one linked bill exists. Error
 * messages are compared as lists, in the order they were reported.
 */
package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Main;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/** Buy settlement, its undo and the cas_* bills pushed from trades, on examples/buysettle*.json. */
public class BuySettleOperationTest {

    private static void load(String file) throws IOException {
        Main.loadFile("examples/" + file);
    }

    private static OperationResult run(String entity, String operation, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static DynamicObject bill(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** The only bill of the target entity made from the trade. */
    private static DynamicObject target(String entity, long id, String target) {
        Long[] ids = TmcBotpHelper.getTargetBillIds(entity, id, target);
        // Requiring exactly one link makes a duplicate push or a missing push fail at this point,
        // instead of surfacing later as a wrong amount.
        assertEquals(1, ids.length);
        return bill(target, ids[0]);
    }

    private static String day(DynamicObject row, String property) {
        // SimpleDateFormat uses the JVM default time zone, so the compared dates are calendar days
        // in that zone.
        return new SimpleDateFormat("yyyy-MM-dd").format(row.getDate(property));
    }

    @Test
    public void buySettleOptionPremiumPaysForBuyAndReceivesForSell() throws IOException {
        load("buysettle.json");
        OperationResult result = run("tm_forex_options", "buysettle", 1101L, 1102L, 1103L);
        // Trade 1103 is refused as not audited, while trades 1101 and 1102 in the same batch are
        // settled.
        assertEquals("[只能对已审核的单据进行结算，请重新选择数据。]", messages(result).toString());
        // Trade 1101 gets a pay bill of 100 CNY in status A and no rec bill. Trade 1102 gets a rec
        // bill of 80 instead.
        DynamicObject pay = target("tm_forex_options", 1101L, "cas_paybill");
        assertEquals(0, new BigDecimal("100").compareTo(pay.getBigDecimal("amount")));
        assertEquals("CNY", pay.getDynamicObject("currency").getString("number"));
        assertEquals("A", pay.getString("billstatus"));
        assertEquals(0, TmcBotpHelper.getTargetBillIds("tm_forex_options", 1101L, "cas_recbill").length);
        assertEquals(0, new BigDecimal("80").compareTo(target("tm_forex_options", 1102L, "cas_recbill").getBigDecimal("amount")));
        assertTrue(bill("tm_forex_options", 1101L).getBoolean("isbuysettle"));
        assertTrue(bill("tm_forex_options", 1102L).getBoolean("isbuysettle"));
        // isbuysettle is set only on the trades that were settled.
        assertFalse(bill("tm_forex_options", 1103L).getBoolean("isbuysettle"));
    }

    @Test
    public void tradeStaysUnsettledWhenItsPushIsRefused() throws IOException {
        load("buysettle.json");
        DynamicObject option = bill("tm_forex_options", 1101L);
        // With buysettleamt set to 100 on trade 1101, the operation still reports success, but the
        // flag stays false and no pay bill is made. The flag therefore follows the pushed bill,
        // not the operation result.
        option.set("buysettleamt", new BigDecimal("100"));
        SaveServiceHelper.save(new DynamicObject[]{option});
        assertTrue(run("tm_forex_options", "buysettle", 1101L).isSuccess());
        assertFalse(bill("tm_forex_options", 1101L).getBoolean("isbuysettle"));
        assertEquals(0, TmcBotpHelper.getTargetBillIds("tm_forex_options", 1101L, "cas_paybill").length);
    }

    @Test
    public void buySettleStructDepositAndBondPayAndMarkFirstCashFlowPaid() throws IOException {
        load("buysettle.json");
        assertTrue(run("tm_structdeposit", "buysettle", 1104L).isSuccess());
        assertTrue(run("tm_bond_fix", "buysettle", 1105L).isSuccess());
        // Both trades pay their full amounts, 1000000 and 500000.
        assertEquals(0, new BigDecimal("1000000").compareTo(target("tm_structdeposit", 1104L, "cas_paybill").getBigDecimal("amount")));
        assertEquals(0, new BigDecimal("500000").compareTo(target("tm_bond_fix", 1105L, "cas_paybill").getBigDecimal("amount")));
        DynamicObject first = bill("tm_cashflow", 2101L);
        // Only the first cash flow, 2101, is marked paid and historical and given a pay date; 2102
        // stays unpaid.
        assertTrue(first.getBoolean("cfispay") && first.getBoolean("cfishis"));
        assertEquals("2026-03-03", day(first, "cfpaydate"));
        assertFalse(bill("tm_cashflow", 2102L).getBoolean("cfispay"));
        DynamicObject bond = bill("tm_bond_fix", 1105L);
        assertTrue(bond.getBoolean("isbuysettle"));
        assertEquals("2026-03-05", day(bond, "settledate"));
        assertEquals(3, bond.getInt("settledelay"));
        // Settling the bond also marks its cash flow 2103 paid.
        assertTrue(bill("tm_cashflow", 2103L).getBoolean("cfispay"));
    }

    @Test
    public void buySettleStructDepositNamesEachMissingField() throws IOException {
        load("buysettle.json");
        DynamicObject deposit = bill("tm_structdeposit", 1104L);
        deposit.set("paysettletype", null);
        deposit.set("buysettledate", null);
        deposit.set("buysettleamt", BigDecimal.ZERO);
        SaveServiceHelper.save(new DynamicObject[]{deposit});
        // Each cleared field gets its own message, in this order. A zero amount counts as missing,
        // just as a null does.
        assertEquals("[结算方式不能为空。, 结算日期不能为空。, 结算金额不能为空。]", messages(run("tm_structdeposit", "buysettle", 1104L)).toString());
    }

    @Test
    public void buySettleSwapMakesRecPayOrExchangeBillBySettlementSettingAndUndoes() throws IOException {
        load("buysettle.json");
        OperationResult result = run("tm_rateswap", "buysettle", 1106L, 1107L, 1108L);
        // Trade 1108 is refused because it is not a currency swap with an actual initial principal
        // exchange.
        assertEquals("[只能对货币互换并且期初本金交换是实际本金的单据进行结算。]", messages(result).toString());
        // Trade 1106 gets a pay bill of CNY 7100, a rec bill of USD 1000 and no exchange bill.
        // Trade 1107 gets a single exchange bill buying 1000 and selling 7100 instead.
        DynamicObject pay = target("tm_rateswap", 1106L, "cas_paybill");
        DynamicObject rec = target("tm_rateswap", 1106L, "cas_recbill");
        assertEquals("CNY 7100", pay.getDynamicObject("currency").getString("number") + " " + pay.getBigDecimal("amount").intValue());
        assertEquals("USD 1000", rec.getDynamicObject("currency").getString("number") + " " + rec.getBigDecimal("amount").intValue());
        assertEquals(0, TmcBotpHelper.getTargetBillIds("tm_rateswap", 1106L, "cas_exchangebill").length);
        DynamicObject exchange = target("tm_rateswap", 1107L, "cas_exchangebill");
        assertEquals(1000, exchange.getBigDecimal("buyamount").intValue());
        assertEquals(7100, exchange.getBigDecimal("sellamount").intValue());
        assertEquals(0, TmcBotpHelper.getTargetBillIds("tm_rateswap", 1107L, "cas_paybill").length);
        // The settled swaps mark cash flows 2105, 2107, 2108 and 2109 paid, and leave 2106 unpaid.
        for (long id : new long[]{2105L, 2107L, 2108L, 2109L}) {
            assertTrue(bill("tm_cashflow", id).getBoolean("cfispay"));
        }
        assertFalse(bill("tm_cashflow", 2106L).getBoolean("cfispay"));
        // A null filter loads every tbo_plinfo row; two exist after the settle.
        assertEquals(2, BusinessDataServiceHelper.load("tbo_plinfo", "tradebill", null).length);
        assertTrue(bill("tm_rateswap", 1107L).getBoolean("isbuysettle"));

        // buyunsettle reverses everything: the flag is cleared, every pay bill, exchange bill and
        // P&L info row is deleted, and cash flow 2105 is unpaid again.
        assertTrue(run("tm_rateswap", "buyunsettle", 1106L, 1107L).isSuccess());
        assertFalse(bill("tm_rateswap", 1106L).getBoolean("isbuysettle"));
        assertEquals(0, BusinessDataServiceHelper.load("cas_paybill", "id", null).length);
        assertEquals(0, BusinessDataServiceHelper.load("cas_exchangebill", "id", null).length);
        assertEquals(0, BusinessDataServiceHelper.load("tbo_plinfo", "id", null).length);
        assertFalse(bill("tm_cashflow", 2105L).getBoolean("cfispay"));
    }

    @Test
    public void buySettleSwapRefusesSettledOrIncompleteSwap() throws IOException {
        load("buysettle.json");
        DynamicObject swap = bill("tm_rateswap", 1106L);
        swap.set("recsettletype", null);
        swap.set("plcurrency", null);
        SaveServiceHelper.save(new DynamicObject[]{swap});
        assertEquals("[结算方式不能为空。, 损益币种不能为空。]", messages(run("tm_rateswap", "buysettle", 1106L)).toString());
        load("buysettle-done.json");
        assertEquals("[只能对没有买入结算的单据进行结算，请重新选择数据。]", messages(run("tm_rateswap", "buysettle", 1205L)).toString());
    }

    @Test
    public void buyUnSettleDeletesSavedBillsAndRefusesBillsGoneFurther() throws IOException {
        load("buysettle-done.json");
        // Trade 1201 has its pay bill 3201 deleted and its flag cleared. The rec bill of trade
        // 1202 has gone further, so its delete fails and 1202 stays settled; the outcome is
        // decided per trade.
        assertEquals("[关联的收款单已进行后续操作，单据删除失败。]", messages(run("tm_forex_options", "buyunsettle", 1201L, 1202L)).toString());
        assertFalse(QueryServiceHelper.exists("cas_paybill", 3201L));
        assertFalse(bill("tm_forex_options", 1201L).getBoolean("isbuysettle"));
        assertTrue(bill("tm_forex_options", 1202L).getBoolean("isbuysettle"));
        assertEquals("[关联的付款单已进行后续操作，单据删除失败。]", messages(run("tm_bond_fix", "buyunsettle", 1204L)).toString());
        // Trade 1203 unsettles, its pay bill 3203 is deleted, and cash flow 2201 then reads a pay
        // date of 2026-03-02.
        assertTrue(run("tm_structdeposit", "buyunsettle", 1203L).isSuccess());
        assertFalse(QueryServiceHelper.exists("cas_paybill", 3203L));
        assertEquals("2026-03-02", day(bill("tm_cashflow", 2201L), "cfpaydate"));
        assertEquals("[关联的外币兑换单已进行后续操作，单据删除失败。]", messages(run("tm_rateswap", "buyunsettle", 1205L, 1206L)).toString());
        assertFalse(QueryServiceHelper.exists("cas_recbill", 3206L));
        assertTrue(bill("tm_rateswap", 1206L).getBoolean("isbuysettle"));
        // Running the operation again on trades that are now unsettled gives the not-settled
        // refusals, with different wording for options and swaps.
        assertEquals("[只能对已结算期权费的单据进行操作，反结算失败，请重新选择数据。]", messages(run("tm_forex_options", "buyunsettle", 1201L)).toString());
        assertEquals("[只能对已买入结算的单据进行操作，反结算失败，请重新选择数据。]", messages(run("tm_rateswap", "buyunsettle", 1205L)).toString());
    }

    @Test
    public void genPayPushesOnceAndChecksPremiumSign() throws IOException {
        load("buysettle.json");
        assertTrue(run("tm_forex_options", "genpay", 1101L).isSuccess());
        // The first genpay makes pay bill FK-0001, and a second genpay on the same trade is
        // refused.
        assertEquals("FK-0001", target("tm_forex_options", 1101L, "cas_paybill").getString("billno"));
        assertEquals("[下游已经存在付款单，不允许再次生成。]", messages(run("tm_forex_options", "genpay", 1101L)).toString());
        // Trade 1102 has a positive settle amount, so it cannot get a pay bill, and trade 1103 is
        // not audited.
        assertEquals("[结算金额为正数，不能生成付款单。]", messages(run("tm_forex_options", "genpay", 1102L)).toString());
        assertEquals("[只能对已审核的单据进行操作。]", messages(run("tm_forex_options", "genpay", 1103L)).toString());
        load("buysettle-done.json");
        // Both checks report on trade 1203, the already-settled one and the existing-pay-bill one,
        // so the checks do not stop at the first failure.
        assertEquals("[只能对没有买入结算的单据进行操作。, 下游已经存在付款单，不允许再次生成。]", messages(run("tm_structdeposit", "genpay", 1203L)).toString());
    }

    @Test
    public void genRecPushesOnceAndChecksPremiumSign() throws IOException {
        load("buysettle.json");
        assertTrue(run("tm_forex_options", "genrec", 1102L).isSuccess());
        assertEquals(80, target("tm_forex_options", 1102L, "cas_recbill").getBigDecimal("amount").intValue());
        assertEquals("[下游已经存在收款单，不允许再次生成。]", messages(run("tm_forex_options", "genrec", 1102L)).toString());
        assertEquals("[结算金额为负数，不能生成收款单。]", messages(run("tm_forex_options", "genrec", 1101L)).toString());
        assertTrue(run("tm_rateswap", "genrec", 1106L).isSuccess());
        // Once genrec has made a rec bill for trade 1106, genexchangebil refuses it.
        assertEquals("[下游已经存在收付款单，不允许生成外币兑换单。]", messages(run("tm_rateswap", "genexchangebil", 1106L)).toString());
    }

    @Test
    public void genExchangeBillOnlyForActualCurrencySwapWithoutOtherBills() throws IOException {
        load("buysettle.json");
        // Trade 1108 is refused, while trade 1106 in the same batch gets its exchange bill.
        assertEquals("[只能对期初本金交换为实际本金的货币互换单据进行操作。]", messages(run("tm_rateswap", "genexchangebil", 1106L, 1108L)).toString());
        assertEquals("USD", target("tm_rateswap", 1106L, "cas_exchangebill").getDynamicObject("buycurrency").getString("number"));
        // Generating the exchange bill alone leaves trade 1106 unsettled.
        assertFalse(bill("tm_rateswap", 1106L).getBoolean("isbuysettle"));
        // With an exchange bill present, genpay, genrec and a second genexchangebil are each
        // refused with their own message.
        assertEquals(Arrays.asList("下游已经存在外币兑换单，不允许生成付款单。"), messages(run("tm_rateswap", "genpay", 1106L)));
        assertEquals(Arrays.asList("下游已经存在外币兑换单，不允许生成收款单。"), messages(run("tm_rateswap", "genrec", 1106L)));
        assertEquals(Arrays.asList("下游已经存在外币兑换单，不允许再次生成。"), messages(run("tm_rateswap", "genexchangebil", 1106L)));
    }
}
