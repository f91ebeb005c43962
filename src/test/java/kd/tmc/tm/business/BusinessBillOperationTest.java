/*
 * Runs save, submit, audit and unaudit on business processing bills and traces what each bill does
 * to its trade, business record, cash flows, credit limit and P&L info. The data come from two
 * example files: pending bills, or bills already audited. The set helper edits a row directly in
 * the store, bypassing operations, so a test can plant values the next operation must reject. The
 * dump helper captures printed store sections so that the state before audit can be compared with
 * the state after unaudit.
 */
package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Main;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * tm_businessbill save, submit, audit and unaudit on the confirmed trades of examples/bizbill.json (pending bills)
 * and examples/bizbill-audited.json (a spot and a forward after their bills were audited).
 */
public class BusinessBillOperationTest {

    private static void load(String file) {
        try {
            Main.loadFile("examples/" + file);
        } catch (IOException e) {
            // The IOException is rethrown unchecked so the tests need no throws clause.
            throw new IllegalStateException(e);
        }
    }

    private static OperationResult run(String operation, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, "tm_businessbill", ids, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        // Each error is rendered as "pk:message", and the list keeps the order in which errors
        // were reported.
        return result.getAllErrorInfo().stream().map(e -> e.getPkValue() + ":" + e.getMessage()).collect(Collectors.toList());
    }

    private static DynamicObject row(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static void set(String entity, long id, String property, Object value) {
        DynamicObject bill = row(entity, id);
        bill.set(property, value);
        // Saving through the store runs no operation validators, which is why bad amounts, numbers
        // and rates can be planted this way.
        Store.save(bill);
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // compareTo ignores scale, so 4290.00 matches "4290". Unlike the P&L test helper, nothing
        // is rounded first.
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    private static List<DynamicObject> cashFlows(long tradeId) {
        // Scans every cash flow row and keeps those whose billid is the trade's id.
        return Store.rows("tm_cashflow").stream().filter(c -> c.getLong("billid") == tradeId).collect(Collectors.toList());
    }

    /** The printed rows of the tables, for comparing a state with another. */
    private static String dump(String... tables) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Main.printStore(new PrintStream(out, true));
        StringBuilder kept = new StringBuilder();
        boolean on = false;
        for (String line : out.toString().split("\n")) {
            // In printStore output, unindented lines are table headers ending in a colon and
            // indented lines are rows. The flag turns on only under headers of the requested
            // tables, so their rows alone are kept, and the result is the empty string when they
            // have none.
            if (!line.startsWith(" ")) {
                on = Arrays.asList(tables).contains(line.replace(":", ""));
            } else if (on) {
                kept.append(line).append('\n');
            }
        }
        return kept.toString();
    }

    @Test
    public void saveRefusesASecondUnauditedBillOfTheTrade() {
        load("bizbill.json");
        OperationResult result = run("save", 306L, 302L);
        // Bill 306 is refused because its trade already has another unaudited bill, while 302 in
        // the same batch saves.
        assertEquals("[306:该交易存在未审批的业务处理单。]", messages(result).toString());
        assertEquals("[302]", result.getSuccessPkIds().toString());
    }

    @Test
    public void saveChecksTheAmountsAgainstTheBusinessRecord() {
        load("bizbill.json");
        set("tm_businessbill", 302L, "bizamt1", 1200);
        set("tm_businessbill", 303L, "restamt1", 100);
        set("tm_businessbill", 304L, "billno", "");
        set("tm_businessbill", 305L, "bizrecordid", 999L);
        // Each bill breaks one rule: amount above the source remainder, amount plus remainder
        // above it, empty bill number, and a missing record or a trade not in existence.
        assertEquals("[302:操作金额>源单剩余金额，请检查。, 303:操作金额+剩余金额>源单剩余金额，请检查。, 304:单据编号不能为空。,"
                + " 305:源单业务记录不存在或交易不是存续状态，请检查。]", messages(run("save", 302L, 303L, 304L, 305L)).toString());
    }

    @Test
    public void submitFillsThePayAmounts() {
        load("bizbill.json");
        OperationResult result = run("submit", 301L, 302L, 303L, 304L, 305L);
        // 301 waits behind the unaudited 306 of the same spot trade
        assertEquals("[301:该交易存在未审批的业务处理单。]", messages(result).toString());
        // Submit fills the pay amounts from each operation, for example 4290 in the second
        // currency for bill 302 and 1000 in the trade currency for bill 303.
        assertAmount("4290", row("tm_businessbill", 302L).getBigDecimal("paybizamt2"));
        // a far-leg delivery of a buy swap pays the trade currency
        assertAmount("1000", row("tm_businessbill", 303L).getBigDecimal("paybizamt1"));
        assertAmount("7150", row("tm_businessbill", 304L).getBigDecimal("paybizamt2"));
        // Bill 305 pays 0 and still moves to status B.
        assertAmount("0", row("tm_businessbill", 305L).getBigDecimal("paybizamt1"));
        assertEquals("B", row("tm_businessbill", 305L).getString("billstatus"));
    }

    @Test
    public void submitChecksTheRatesOfTheOperation() {
        load("bizbill.json");
        set("tm_businessbill", 302L, "execexrate", 0);
        set("tm_businessbill", 304L, "plcurrency", null);
        set("tm_businessbill", 305L, "fixedrate_rec", 0);
        // Each bill fails one rate check: a zero spot rate, an empty P&L currency, or a zero fixed
        // rate.
        assertEquals("[302:即期汇率需大于0。, 304:损益币种不能为空。, 305:确定利率不能为空。]",
                messages(run("submit", 302L, 304L, 305L)).toString());
    }

    @Test
    public void auditAppliesTheBillsToTheirTrades() {
        load("bizbill.json");
        assertTrue(run("audit", 301L, 302L, 303L, 304L, 305L).isSuccess());
        // spot delivered in full: finished, its flows replaced by delivered ones, the credit given back
        DynamicObject spot = row("tm_forex", 101L);
        assertEquals("E", spot.getString("billstatus"));
        assertEquals("expiredey", spot.getString("bizop"));
        assertTrue(cashFlows(101L).stream().allMatch(c -> c.getBoolean("cfishis")));
        DynamicObject limit = row("cr_creditlimit", 160L);
        // The credit limit's used amount drops back to 0, and entry row 1 records the 1000
        // returned.
        assertAmount("0", limit.getBigDecimal("usedamt"));
        assertAmount("1000", limit.getDynamicObjectCollection("entryentity").get(1).getBigDecimal("amount"));
        // forward delivered 600 of 1000: the rest stays open on the record, the flows and the P&L info
        DynamicObject forward = row("tm_forex_forward", 102L);
        assertEquals("D", forward.getString("billstatus"));
        // 1000 - 600 leaves 400, and the same remainder is written to the trade, its lifecycle row
        // and the business record.
        assertAmount("400", forward.getBigDecimal("bizrestamt"));
        assertAmount("400", forward.getDynamicObjectCollection("lifecycle").get(0).getBigDecimal("amount_entry"));
        assertAmount("400", row("tm_bizrecord", 202L).getBigDecimal("restamt"));
        // Each flow is rendered as bill number plus "his" if historical, then the amount, and the
        // list is sorted. Delivered flows 1 (600 and -4290) become history. Open flows 2 carry the
        // remaining 400 at the same 4290/600 = 7.15 ratio, giving -2860.
        List<String> forwardFlows = cashFlows(102L).stream().map(c -> c.getString("billno") + (c.getBoolean("cfishis") ? "his " : " ")
                + c.getBigDecimal("cfpayamount").stripTrailingZeros().toPlainString()).sorted().collect(Collectors.toList());
        assertEquals("[1his -4290, 1his 600, 2 -2860, 2 400]", forwardFlows.toString());
        // updatecf after the audit: the open flows take the day's quote
        assertAmount("7.22", row("tm_cashflow", 1201L).getDynamicObjectCollection("entrys").get(0).getBigDecimal("cfuserate"));
        DynamicObject forwardPl = row("tbo_plinfo", 402L);
        // The forward's P&L sell amount follows the open flow's 2860.
        assertAmount("2860", forwardPl.getBigDecimal("sellamount"));
        assertAmount("30", forwardPl.getBigDecimal("pllocalamt_sum"));
        // swap far leg delivered: the near leg stays open
        DynamicObject swap = row("tm_forex_swaps", 103L);
        assertEquals("D", swap.getString("billstatus"));
        // The near-leg remainder stays 1000 and the far leg drops to 0, and the record keeps a
        // single entry.
        assertAmount("1000", swap.getBigDecimal("bizrestamt"));
        assertAmount("0", swap.getBigDecimal("farbizrestamt"));
        assertEquals(1, row("tm_bizrecord", 213L).getDynamicObjectCollection("entryentity").size());
        // option exercised in full
        assertEquals("E", row("tm_forex_options", 104L).getString("billstatus"));
        assertAmount("100", row("tbo_plinfo", 404L).getBigDecimal("pllocalamt_sum"));
        // rate swap: the first floating coupon gets its rate and amount (1,000,000 x 2.1% x 184 / 360)
        DynamicObject coupon = row("tm_cashflow", 1503L);
        assertTrue(coupon.getDynamicObjectCollection("entrys").get(0).getBoolean("cfisratecfg"));
        // 10733.333... is rounded half up to two places to get "10733.33".
        assertEquals("10733.33", coupon.getBigDecimal("cfpayamount").setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString());
        assertEquals("ratecfgWaitPay", row("tm_rateswap", 105L).getString("recbizop"));
        assertEquals("ratecfg", row("tm_bizrecord", 205L).getDynamicObjectCollection("entryentity").get(0).getString("bizop"));
    }

    @Test
    public void unauditRestoresTheConfirmedTrades() {
        load("bizbill.json");
        // Taken before the audit so that the unaudit can be compared against the confirmed state.
        String confirmed = dump("tm_cashflow", "tm_bizrecord");
        run("audit", 302L, 303L, 304L, 305L);
        OperationResult result = run("unaudit", 302L, 303L, 304L, 305L);
        // The error list is the assertion message, so a failed unaudit shows why.
        assertTrue(messages(result).toString(), result.isSuccess());
        // Cash flows and records match the pre-audit state exactly, and the backup table is left
        // empty.
        assertEquals(confirmed, dump("tm_cashflow", "tm_bizrecord"));
        assertEquals("", dump("tm_cashflow_bak"));
        assertEquals("D", row("tm_forex_options", 104L).getString("billstatus"));
        assertAmount("1000", row("tm_forex_swaps", 103L).getBigDecimal("farbizrestamt"));
        DynamicObject optionPl = row("tbo_plinfo", 404L);
        assertAmount("7150", optionPl.getBigDecimal("sellamount"));
        // The option's P&L info has its sell amount restored and every entry added by the audit
        // removed.
        assertEquals(0, optionPl.getDynamicObjectCollection("entrys").size());
        assertEquals(null, row("tm_rateswap", 105L).getString("recbizop"));
    }

    @Test
    public void unauditUndoesTheLatestBillAndGivesTheCreditBackToTheTrade() {
        load("bizbill-audited.json");
        OperationResult result = run("unaudit", 302L, 307L, 301L);
        // Bill 302 is refused because it is not the latest in generation order, while 307 and then
        // 301 are undone in the same batch.
        assertEquals("[302:业务处理单只能按生成顺序反审核。]", messages(result).toString());
        DynamicObject forward = row("tm_forex_forward", 102L);
        assertEquals("D", forward.getString("billstatus"));
        assertAmount("400", forward.getBigDecimal("bizrestamt"));
        // the last audited bill before 307 gives the trade's last operation
        assertEquals("expiredey", forward.getString("bizop"));
        DynamicObjectCollection records = row("tm_bizrecord", 202L).getDynamicObjectCollection("entryentity");
        assertEquals(1, records.size());
        // The only record entry left belongs to 302, and the trade keeps its four cash flows.
        assertEquals(302L, records.get(0).getLong("bizbillid"));
        assertEquals(4, cashFlows(102L).size());
        // Undoing spot bill 301 reopens the trade with its full 1000 remainder and charges the
        // 1000 to the credit limit again.
        assertEquals("D", row("tm_forex", 101L).getString("billstatus"));
        assertAmount("1000", row("tm_forex", 101L).getBigDecimal("bizrestamt"));
        assertAmount("1000", row("cr_creditlimit", 160L).getBigDecimal("usedamt"));
        // Bill 307 goes back to A with its audit date cleared.
        assertEquals("A", row("tm_businessbill", 307L).getString("billstatus"));
        assertEquals(null, row("tm_businessbill", 307L).getDate("auditdate"));
    }

    @Test
    public void unauditIsRefusedWhenAProvisionUsesItsRecord() {
        load("bizbill-audited.json");
        // a record that bill 307 wrote (as a deferral does), whose P&L history a provision has taken
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("tm_bizrecord");
        record.set("srcbizbill", 307L);
        Store.save(record);
        DynamicObject history = BusinessDataServiceHelper.newDynamicObject("tbo_plinfo_history");
        history.set("bizrecord", record.getPkValue());
        Store.save(history);
        DynamicObject provision = BusinessDataServiceHelper.newDynamicObject("tbo_pl_provision");
        provision.getDynamicObjectCollection("entryentity").addNew().set("plinfo", history.getPkValue());
        Store.save(provision);
        assertEquals("[307:关联的损益信息已执行损益计提，不允许反审核。]", messages(run("unaudit", 307L)).toString());
    }
}
