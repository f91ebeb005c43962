/*
 * Runs save, calculate and delete operations on P&L info bills and their history snapshots, using
 * an option built by the test host from an example file. Each test then reloads rows to check the
 * error messages, which snapshot each bill points to, and the revalued amounts. The static helpers
 * are package-visible and are reused by the provision tests. Each error is rendered as "pk
 * message", so a batch-level error shows "null".
 */
package kd.tmc.tbo.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Main;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** P&L info save and the floating-P&L update (examples/plinfo.json), history save and delete (examples/plprovision.json). */
public class PlInfoOperationTest {

    static OperateOption load(String example) throws IOException {
        return Main.option(Main.loadFile("examples/" + example));
    }

    /**
     * All ids go into one operation call, so a rejected bill appears as its own error while the
     * other bills in the same batch can still succeed.
     */
    static OperationResult run(String entity, String operation, OperateOption option, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, option);
    }

    static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(e -> e.getPkValue() + " " + e.getMessage()).collect(Collectors.toList());
    }

    static DynamicObject row(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    private static DynamicObject[] histories(long plBill) {
        // Only ids are loaded here. Tests fetch full rows through row when they need field values.
        return BusinessDataServiceHelper.load("tbo_plinfo_history", "id", new QFilter("plbill", "=", plBill).toArray());
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // The actual value is rounded to two places, half up, before comparing by value, so a
        // stored -69209.7412 matches "-69209.74". The message shows both numbers when the
        // assertion fails.
        assertEquals(expected + " <> " + actual, 0, new BigDecimal(expected).compareTo(actual.setScale(2, BigDecimal.ROUND_HALF_UP)));
    }

    @Test
    public void saveSnapshotsHistoryUnlessBeforeTradeDateOrProvisioned() throws IOException {
        OperateOption option = load("plinfo.json");
        // Bill 405 is rejected because its update date precedes the trade date, and 406 because
        // that date already has a provision. Bill 401 is saved.
        OperationResult result = run("tbo_plinfo", "save", option, 401L, 405L, 406L);
        assertEquals("[405 更新日期不能小于交易日期。, 406 该日期已发生损益计提，不允许更新、修改或删除。]", messages(result).toString());
        // Saving 401 a second time still leaves exactly one history row, so a resave for the same
        // date does not add another snapshot.
        run("tbo_plinfo", "save", option, 401L);
        DynamicObject[] histories = histories(401L);
        assertEquals(1, histories.length);
        DynamicObject history = row("tbo_plinfo_history", histories[0].getLong("id"));
        // The bill's maxhistoryplinfo link points at that single snapshot.
        assertEquals(history.getLong("id"), row("tbo_plinfo", 401L).getLong("maxhistoryplinfo_id"));
        assertAmount("50000", history.getBigDecimal("floatplamt"));
        assertAmount("0", history.getBigDecimal("floatpllocalamt"));
    }

    @Test
    public void resaveThatBuildsNoSnapshotKeepsTheDatesSnapshot() throws IOException {
        OperateOption option = load("plinfo.json");
        // The first save creates the snapshot. The linked rate swap is then changed to a currency
        // swap with buy-side settlement before the resave.
        run("tbo_plinfo", "save", option, 403L);
        DynamicObject swap = row("tm_rateswap", 203L);
        swap.set("rateswaptype", "currency");
        swap.set("isbuysettle", true);
        SaveServiceHelper.save(new DynamicObject[]{swap});
        assertTrue(run("tbo_plinfo", "save", option, 403L).isSuccess());
        DynamicObject[] histories = histories(403L);
        // The resave succeeds and builds no new snapshot, and the earlier one survives and stays
        // the bill's latest.
        assertEquals(1, histories.length);
        assertEquals(histories[0].getLong("id"), row("tbo_plinfo", 403L).getLong("maxhistoryplinfo_id"));
    }

    @Test
    public void saveNamesEmptyFieldByFormCaption() throws IOException {
        OperateOption option = load("plinfo.json");
        DynamicObject fra = row("tbo_plinfo", 404L);
        // Clearing the reference rate makes save fail with a message that uses the field's form
        // caption, not its property name.
        fra.set("referexrate", null);
        OperationResult result = OperationServiceHelper.executeOperate("save", "tbo_plinfo", new DynamicObject[]{fra}, option);
        assertEquals("[404 “参考利率”不能为空。]", messages(result).toString());
    }

    @Test
    public void calculateRevaluesAtUpdateDateAndReportsSkipped() throws IOException {
        OperateOption option = load("plinfo.json");
        OperationResult result = run("tbo_plinfo", "calculate", option, 401L, 402L, 403L, 404L, 405L, 406L, 407L, 408L, 409L, 410L);
        // Spot (407) and structured deposit (408) bills come back as errors. The already
        // provisioned and already existing bills (406, 405) are not errors: they are listed by
        // bill number in the validate-result JSON.
        assertEquals("[407 外汇即期无需更新浮动损益。, 408 结构性存款不需要进行浮动损益更新。]", messages(result).toString());
        assertEquals("{\"already_provision_bills\":[\"PnL-406\"],\"already_exist_bills\":[\"PnL-405\"]}",
                result.getValidateResult().getMessage());
        assertAmount("100000", row("tbo_plinfo", 401L).getBigDecimal("floatplamt"));
        DynamicObject option402 = row("tbo_plinfo", 402L);
        assertAmount("30000", option402.getBigDecimal("floatplamt"));
        assertAmount("4290000", option402.getBigDecimal("sellamount"));
        DynamicObject swap = row("tbo_plinfo", 403L);
        assertAmount("-148807.46", swap.getBigDecimal("payfloatplamt"));
        assertAmount("-69209.74", swap.getBigDecimal("floatplamt"));
        assertAmount("9093.30", row("tbo_plinfo", 404L).getBigDecimal("floatplamt"));
        DynamicObject netting = row("tbo_plinfo", 409L);
        // For the netting option, reference premium minus floating P&L equals 20000, and the
        // floating P&L is positive.
        assertAmount("20000", netting.getBigDecimal("referpremium").subtract(netting.getBigDecimal("floatplamt")));
        assertTrue(netting.getBigDecimal("floatplamt").signum() > 0);
        assertAmount("105081.76", row("tbo_plinfo", 410L).getBigDecimal("referpremium"));
        // The swap's newest snapshot records the update date used and the pay-leg yield curve id
        // 800.
        DynamicObject history = row("tbo_plinfo_history", swap.getLong("maxhistoryplinfo_id"));
        assertEquals("2026-06-30", new java.text.SimpleDateFormat("yyyy-MM-dd").format(history.getDate("updatedate")));
        assertEquals(800L, history.getLong("payyields_id"));
        // Bill 405 was skipped as already existing, so it still points at its earlier snapshot
        // 452.
        assertEquals(452L, row("tbo_plinfo", 405L).getLong("maxhistoryplinfo_id"));
    }

    @Test
    public void calculateClosesAtBuyOrSellPriceWhenSet() throws IOException {
        OperateOption option = load("plinfo.json");
        // Saving the tm application parameter exratedir as buy_or_sell_price before calculating
        // switches the closing rate source.
        DynamicObject parameter = BusinessDataServiceHelper.newDynamicObject("bos_appparameter");
        parameter.set("app", "tm");
        parameter.set("key", "exratedir");
        parameter.set("value", "buy_or_sell_price");
        SaveServiceHelper.save(new DynamicObject[]{parameter});
        run("tbo_plinfo", "calculate", option, 401L);
        DynamicObject forward = row("tbo_plinfo", 401L);
        // With that setting, the forward's reference rate becomes 7.19 and its floating P&L
        // becomes 90000, instead of the 100000 produced under the default rate.
        assertAmount("7.19", forward.getBigDecimal("referexrate"));
        assertAmount("90000", forward.getBigDecimal("floatplamt"));
    }

    @Test
    public void historySaveRefusedOnProvisionedDate() throws IOException {
        OperateOption option = load("plprovision.json");
        // History 451 falls on a provisioned date and is refused, while 453 in the same batch
        // saves.
        OperationResult result = run("tbo_plinfo_history", "save", option, 451L, 453L);
        assertEquals("[451 该日期已发生损益计提，不允许更新、修改或删除。]", messages(result).toString());
        assertEquals("[453]", result.getSuccessPkIds().toString());
    }

    @Test
    public void historyDeleteRepointsLatestOrClears() throws IOException {
        OperateOption option = load("plprovision.json");
        // Deleting 453 removes it and moves bill 401's latest-snapshot link back to 452, while 451
        // is refused for being provisioned.
        OperationResult result = run("tbo_plinfo_history", "delete", option, 451L, 453L);
        assertEquals("[451 该日期已发生损益计提，不允许更新、修改或删除。]", messages(result).toString());
        assertFalse(QueryServiceHelper.exists("tbo_plinfo_history", 453L));
        assertEquals(452L, row("tbo_plinfo", 401L).getLong("maxhistoryplinfo_id"));

        option = load("plinfo.json");
        // Deleting 452, the only snapshot of bill 405, leaves that bill's latest-snapshot id at 0
        // instead of pointing elsewhere.
        assertTrue(run("tbo_plinfo_history", "delete", option, 452L).isSuccess());
        assertEquals(0L, row("tbo_plinfo", 405L).getLong("maxhistoryplinfo_id"));
    }
}
