/*
 * Drives the request-note and combined-request-note operations (save, submit, unsubmit, pushtrade,
 * unaudit, pushcombtrade) through OperationServiceHelper on data loaded from example files. It
 * then checks the reported messages, bill statuses, limit amounts and the trade rows each push
 * creates. Each test first loads its example file and then calls operations in sequence, so a
 * later call sees the store as the earlier ones left it. The helpers turn results and rows into
 * strings, so one assertEquals can compare a whole outcome, including the order in which messages
 * were reported.
 */
package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Main;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** Request notes and combined request notes, on the data files of examples/reqnote*.json. */
public class ReqNoteOperationTest {

    private static void load(String file) throws IOException {
        Main.loadFile("examples/" + file);
    }

    /**
     * The ids travel as the varargs Object array, and every call gets a fresh OperateOption, so no
     * option variable carries from one operation to the next.
     */
    private static OperationResult run(String entity, String operation, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, OperateOption.create());
    }

    /**
     * List.toString renders the messages as "[a, b]", so a run with no errors reads "[]". Both the
     * count and the order of messages are part of every comparison.
     */
    private static String messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()).toString();
    }

    private static DynamicObject bill(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Keeps the store's row order, and tests index into the result with get(0) and get(i), so they
     * rely on trades coming back in the order they were created.
     */
    private static List<DynamicObject> trades(String entity, String reqNoteNo) {
        return Store.rows(entity).stream().filter(t -> reqNoteNo.equals(t.getString("reqnoteno"))).collect(Collectors.toList());
    }

    /** The fields' values joined by commas, amounts without trailing zeros, dates yyyy-MM-dd. */
    private static String values(DynamicObject row, String... fields) {
        // toPlainString keeps plain digits where stripTrailingZeros alone would print 30000.00 as
        // 3E+4. A null field becomes the text "null" through String.valueOf, which the dated
        // expectations depend on.
        return Arrays.stream(fields).map(row::get).map(v -> v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString()
                : v instanceof Date ? String.format("%tF", v) : String.valueOf(v))
                .collect(Collectors.joining(","));
    }

    /**
     * Yields one "used/remaining" pair per limit entry row, in row order. In every test on limit
     * 21 the pairs add up to 1000000 and 10000000, for example 350000+650000 and 2450000+7550000.
     */
    private static void assertAmounts(String expected, DynamicObject limit) {
        assertEquals(expected, limit.getDynamicObjectCollection("entryentity").stream()
                .map(e -> e.getBigDecimal("useamt").stripTrailingZeros().toPlainString() + "/"
                        + e.getBigDecimal("remainamt").stripTrailingZeros().toPlainString())
                .collect(Collectors.joining(",")));
    }

    @Test
    public void saveRefusesUnauditedLimitAndMissingProduct() throws IOException {
        load("reqnote.json");
        // One batch reports a failure per refused bill and still saves the rest, so only 32
        // appears among the successful ids.
        OperationResult result = run("tm_reqnote", "save", 30L, 31L, 32L);
        assertEquals("[“产品品种”不能为空。, 所选交易额度申请单非审核状态，请重新选择后操作。]", messages(result));
        assertEquals("[32]", result.getSuccessPkIds().toString());
    }

    @Test
    public void submitOccupiesLimitAndRefusesDatesOutsideIt() throws IOException {
        load("reqnote.json");
        // Bill 33 is refused and stays A, while 32 moves to B. Compared with the 200000/1400000
        // use that bill 34 already holds in this data, 32 adds 150000 to the first limit row and
        // 1050000 to the second.
        OperationResult result = run("tm_reqnote", "submit", 32L, 33L);
        assertEquals("[交易日不在外汇交易额度单的有效区间内，请修改单据。]", messages(result));
        assertEquals("B", bill("tm_reqnote", 32L).getString("billstatus"));
        assertEquals("A", bill("tm_reqnote", 33L).getString("billstatus"));
        assertAmounts("350000/650000,2450000/7550000", bill("tm_reqlimit", 21L));
        // The empty string selects no particular fields, and the filter finds the usage record of
        // limit 21. Bill 32 leaves one usage row for each of the two limit rows it occupied.
        DynamicObject use = BusinessDataServiceHelper.loadSingle("tm_reqlimit_use", "", new QFilter[]{new QFilter("limitid", "=", 21L)});
        assertEquals(2, use.getDynamicObjectCollection("entryentity").stream().filter(r -> r.getLong("billid") == 32L).count());
    }

    @Test
    public void secondOccupationAndOccupationBeyondRemainingAreRefused() throws IOException {
        load("reqnote.json");
        // Bill 34 already holds its occupation, so submitting it again is refused; 35 asks for
        // more than the USD row has left. The limit therefore stays at the amounts 34 took.
        assertEquals("[单据已经占用过外汇额度单XQED-101。]", messages(run("tm_reqnote", "submit", 34L)));
        OperationResult result = run("tm_reqnote", "submit", 35L);
        assertEquals("[外汇交易额度单XQED-101的USD对应的剩余额度不足，无法提交，请修改单据。]", messages(result));
        assertEquals("A", bill("tm_reqnote", 35L).getString("billstatus"));
        assertAmounts("200000/800000,1400000/8600000", bill("tm_reqlimit", 21L));
    }

    @Test
    public void unsubmitReturnsLimitUpToItsUse() throws IOException {
        load("reqnote.json");
        // Returning 34's occupation brings both rows back to zero use and removes every usage row
        // of the limit. Bill 35 never occupied anything, so its unsubmit finds too little used
        // amount to return.
        assertTrue(run("tm_reqnote", "unsubmit", 34L).isSuccess());
        assertAmounts("0/1000000,0/10000000", bill("tm_reqlimit", 21L));
        DynamicObject use = BusinessDataServiceHelper.loadSingle("tm_reqlimit_use", "", new QFilter[]{new QFilter("limitid", "=", 21L)});
        assertTrue(use.getDynamicObjectCollection("entryentity").isEmpty());
        assertEquals("[外汇交易额度单XQED-101的USD对应的使用额度不足，无法返还额度。]", messages(run("tm_reqnote", "unsubmit", 35L)));
    }

    @Test
    public void pushMakesOneTradePerEntryOnce() throws IOException {
        load("reqnote-push.json");
        // Bill 43 is not audited and is the only one refused. Note 41 yields two spot trades, one
        // per spotinfo row, and 42 yields one forward. That is three trades and three links in
        // all.
        OperationResult result = run("tm_reqnote", "pushtrade", 41L, 42L, 43L);
        assertEquals("[只能下推已审核数据。]", messages(result));
        List<DynamicObject> spots = trades("tm_forex", "SQ-041");
        assertEquals(2, spots.size());
        DynamicObject note = bill("tm_reqnote", 41L);
        for (int i = 0; i < 2; i++) {
            DynamicObject row = note.getDynamicObjectCollection("spotinfo").get(i);
            assertTrue(row.getBoolean("spisbizbill"));
            assertEquals(row.getLong("id"), spots.get(i).getLong("sourcebillid"));
            // compareTo ignores scale, so a row amount and a trade amount that differ only in
            // trailing zeros still match.
            assertEquals(0, row.getBigDecimal("spotamountin").compareTo(spots.get(i).getBigDecimal("buy_amount")));
        }
        assertEquals(1, trades("tm_forex_forward", "SQ-042").size());
        assertEquals(3, Store.links().size());
        // The row flags set by the first push make a second push of the same note fail outright.
        assertEquals("[“SQ-041”已下推并保存过交易单，不能重复生成交易单，请检查。]", messages(run("tm_reqnote", "pushtrade", 41L)));
    }

    @Test
    public void pushedRowIsLeftAloneAndItsSecondTradeRefusedByTheTradeSave() throws IOException {
        load("reqnote-push.json");
        // The second push of 42 reports nothing, which shows that rows already pushed are skipped
        // silently. The copy given a new id then tests the guard on the trade save itself.
        run("tm_reqnote", "pushtrade", 42L);
        assertEquals("[]", messages(run("tm_reqnote", "pushtrade", 42L)));
        DynamicObject again = trades("tm_forex_forward", "SQ-042").get(0);
        again.set("id", Store.newId());
        OperationResult result = OperationServiceHelper.executeOperate("save", "tm_forex_forward", new DynamicObject[]{again}, OperateOption.create());
        assertEquals("[此条交易单对应的申请单已下推并保存过交易单，不能重复生成交易单，请检查。]", messages(result));
        assertEquals(1, trades("tm_forex_forward", "SQ-042").size());
    }

    @Test
    public void unauditRefusedOnceTradeMade() throws IOException {
        load("reqnote-push.json");
        // Only 44 has trades made from it and stays audited (C); 45 goes back to A in the same
        // batch.
        assertEquals("[关联的交易单据已做后续操作，不允许反审核。]", messages(run("tm_reqnote", "unaudit", 44L, 45L)));
        assertEquals("C", bill("tm_reqnote", 44L).getString("billstatus"));
        assertEquals("A", bill("tm_reqnote", 45L).getString("billstatus"));
    }

    @Test
    public void combinedNoteSubmitChecksEntries() throws IOException {
        load("reqnote-comb.json");
        // Note 51 passes and reaches B. The two refusals, an empty entry list and a missing
        // delivery date, come back in this order for notes 52 and 53.
        assertEquals("[交易申请分录不能为空。, 交割日不能为空。]", messages(run("tm_combreqnote", "submit", 51L, 52L, 53L)));
        assertEquals("B", bill("tm_combreqnote", 51L).getString("billstatus"));
    }

    @Test
    public void combinedNotePushMakesTradesOnce() throws IOException {
        load("reqnote-comb.json");
        // Only 51 has rows left to push, so the batch still reports that one message for 54. Once
        // every row is pushed, isalllgenbill is set and each row records the id of its trade,
        // which is why a repeated push finds nothing to do.
        assertEquals("[没有可下推的数据。]", messages(run("tm_combreqnote", "pushtrade", 51L, 54L)));
        DynamicObject note = bill("tm_combreqnote", 51L);
        assertTrue(note.getBoolean("isalllgenbill"));
        DynamicObject spot = trades("tm_forex", "ZH-051").get(0);
        DynamicObject forward = trades("tm_forex_forward", "ZH-051").get(0);
        assertEquals(spot.getLong("id"), note.getDynamicObjectCollection("spotinfo").get(0).getLong("spbizbillid"));
        assertEquals(forward.getLong("id"), note.getDynamicObjectCollection("forwardinfo").get(0).getLong("fobizbillid"));
        assertEquals("[没有可下推的数据。]", messages(run("tm_combreqnote", "pushtrade", 51L)));
    }

    @Test
    public void combinedNoteUnauditRefusedOnceTradeMade() throws IOException {
        load("reqnote-comb.json");
        // Note 54 has trades made and stays put; 55 is unaudited to A in the same call.
        assertEquals("[关联的交易单据已做后续操作，不允许反审核。]", messages(run("tm_combreqnote", "unaudit", 54L, 55L)));
        assertEquals("A", bill("tm_combreqnote", 55L).getString("billstatus"));
    }

    @Test
    public void pushToCombinationTradeNeedsAllTradesAuditedAndFree() throws IOException {
        load("reqnote-comb.json");
        // Three different refusals cover the two notes, and the operation as a whole is not
        // successful.
        OperationResult result = run("tm_combreqnote", "pushcombtrade", 55L, 56L);
        assertFalse(result.isSuccess());
        assertEquals("[申请单存在未下推的交易单，请先下推交易单。, 交易单ZH-056还未审核或未交易确认，请先审核或确认交易单。, 下游已生成组合交易单，请重新选择数据。]",
                messages(result));
    }

    @Test
    public void partlyPushedNotesMakeTradesForTheirRemainingRows() throws IOException {
        load("reqnote-push.json");
        // Note 46 already owns trade 4611, so only its remaining row gets a new trade with amount
        // 30000. The mapping prints 4611's id rather than its amount, so the list reads "[4611,
        // 30000]".
        assertEquals("[]", messages(run("tm_reqnote", "pushtrade", 46L)));
        assertEquals("[4611, 30000]", trades("tm_forex", "SQ-046").stream().map(t -> t.getLong("id") == 4611L ? "4611" : values(t, "amount"))
                .collect(Collectors.toList()).toString());
        load("reqnote-comb.json");
        assertEquals("[]", messages(run("tm_combreqnote", "pushtrade", 57L)));
        // Combined note 57 ends fully pushed after making trades only for its unpushed rows,
        // leaving two spot trades under ZH-057.
        assertTrue(bill("tm_combreqnote", 57L).getBoolean("isalllgenbill"));
        assertEquals(2, trades("tm_forex", "ZH-057").size());
    }

    @Test
    public void swapNoteMakesOneSwapPerNearAndFarPair() throws IOException {
        load("reqnote-push.json");
        run("tm_reqnote", "pushtrade", 47L);
        // Each swap's far leg reverses the currencies of its near leg. For example, the first pair
        // buys 100000 of currency 1 for 700000 of currency 2 near, then far buys 710000 of 2 and
        // sells 100000 of 1.
        assertEquals("1,100000,2,700000,2,710000,1,100000,2026-09-04|2,360000,1,50000,1,50000,2,355000,2026-06-04",
                trades("tm_forex_swaps", "SQ-047").stream().map(t -> values(t, "buy_currency_id", "buy_amount", "sell_currency_id", "sell_amount",
                        "far_buy_currency_id", "far_buy_amount", "far_sell_currency_id", "far_sell_amount", "adjustsettledate_far"))
                        .collect(Collectors.joining("|")));
        assertTrue(bill("tm_reqnote", 47L).getDynamicObjectCollection("swapsinfo").stream().allMatch(r -> r.getBoolean("swisbizbill")));
    }

    @Test
    public void madeTradesBuyWhatTheirRowTakesIn() throws IOException {
        load("reqnote-push.json");
        // The forward buys the row's 300000 of currency 1 and sells 2080000 of currency 2; the
        // option buys 20000 and sells 144000.
        run("tm_reqnote", "pushtrade", 42L, 48L);
        String fields = "buy_currency_id,buy_amount,sell_currency_id,sell_amount";
        assertEquals("1,300000,2,2080000", values(trades("tm_forex_forward", "SQ-042").get(0), fields.split(",")));
        assertEquals("1,20000,2,144000", values(trades("tm_forex_options", "SQ-048").get(0), fields.split(",")));
    }

    @Test
    public void madeTradesCarryTheRowsDeliveryDatesAndExerciseRate() throws IOException {
        load("reqnote-push.json");
        // Forward 42 has a fixed date of 2026-11-13 and no range, while forward 49 carries a range
        // from 2026-08-03 to 2026-08-31 with its settle dates null. The option gets 2026-09-14 and
        // rate 7.1.
        run("tm_reqnote", "pushtrade", 41L, 42L, 48L, 49L);
        assertEquals("2026-05-13,2026-05-13", values(trades("tm_forex", "SQ-041").get(0), "settledate", "adjustsettledate"));
        List<DynamicObject> forwards = trades("tm_forex_forward", "SQ-042");
        forwards.addAll(trades("tm_forex_forward", "SQ-049"));
        String expected = "2026-11-13,2026-11-13,false,null,null/false,2026-11-13,null,null"
                + "|null,null,true,2026-08-03,2026-08-31/true,null,2026-08-03,2026-08-31|2026-09-14,2026-09-14,7.1";
        assertEquals(expected, dated(forwards, trades("tm_forex_options", "SQ-048").get(0)));
        load("reqnote-comb.json");
        // Combined note 58 must produce exactly the same dates and rate, so both push paths are
        // held to one expectation.
        assertTrue(run("tm_combreqnote", "pushtrade", 58L).isSuccess());
        assertEquals(expected, dated(trades("tm_forex_forward", "ZH-058"), trades("tm_forex_options", "ZH-058").get(0)));
    }

    /** Each forward's dates with its lifecycle row's, then the option's dates and exercise rate. */
    private static String dated(List<DynamicObject> forwards, DynamicObject option) {
        // Only the first lifecycle row of each forward is compared, and its fields follow "/"
        // after the trade's own fields.
        List<String> parts = forwards.stream().map(f -> values(f, "settledate", "adjustsettledate", "isdaterange", "adjsettledate_start", "adjsettledate_end")
                + "/" + values(f.getDynamicObjectCollection("lifecycle").get(0), "isdaterange_entry", "adjdeliverydate_entry", "startdate_entry", "enddate_entry"))
                .collect(Collectors.toList());
        parts.add(values(option, "settledate", "adjustsettledate", "exchangerate"));
        return String.join("|", parts);
    }

    @Test
    public void pushToCombinationTradeListsTheNotesTrades() throws IOException {
        load("reqnote-comb.json");
        // The test assumes this push creates the only combination trade, which lists trades 5501
        // (spot) and 5503 (forward) of ZH-054 with orgs 1 and 2. The note's composeno then points
        // back to it by billno.
        assertTrue(run("tm_combreqnote", "pushcombtrade", 54L).isSuccess());
        DynamicObject comb = Store.rows("tm_combtrade").get(0);
        assertEquals("5501,ZH-054,tm_forex|5503,ZH-054,tm_forex_forward", comb.getDynamicObjectCollection("entryentity").stream()
                .map(r -> values(r, "tradebill", "tradebillno", "tradebillentity")).collect(Collectors.joining("|")));
        assertEquals("[1, 2]", comb.getDynamicObjectCollection("org").stream().map(o -> o.get("fbasedataid_id")).collect(Collectors.toList()).toString());
        assertEquals(comb.getString("billno"), bill("tm_combreqnote", 54L).getString("composeno"));
    }
}
