/*
 * Runs the tm_combtrade save, submit, audit, unaudit, unsubmit and delete operations through
 * OperationServiceHelper on rows loaded from examples/combtrade.json before each test. Each test
 * then reloads the affected bills to check the combination numbers (composeno) stamped on request
 * notes and trades, and the bill statuses. Error lists are compared as whole strings, so their
 * order matters. The static helpers run, messages and bill are package-visible because
 * OptionCombOperationTest reuses them.
 */
package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.Main;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.business.helper.CombTradeHelper;

/** tm_combtrade operations on examples/combtrade.json. */
public class CombTradeOperationTest {

    /**
     * Reloading before every test keeps the tests independent, since several of them save or
     * change bills.
     */
    @Before
    public void load() throws IOException {
        Main.loadFile("examples/combtrade.json");
    }

    static OperationResult run(String entity, String operation, Object... ids) {
        // The ids go as one varargs array, so several bills pass through one call, and a refused
        // bill does not stop the others, as the mixed results below show.
        return OperationServiceHelper.executeOperate(operation, entity, ids, OperateOption.create());
    }

    static List<String> messages(OperationResult result) {
        // Keeps only the message text, in the order the result reports it, which the toString
        // comparisons depend on.
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    static DynamicObject bill(String entity, long id) {
        // Reads the stored row again each time, so assertions see what the operation saved rather
        // than an object the test still holds.
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    @Test
    public void saveStampsRequestNote() {
        // The two errors concern JQ-3's organisation and a combination already pushed, yet note 11
        // still receives ZH-1 and note 12 keeps ZH-9.
        OperationResult result = run("tm_combtrade", "save", 41L, 42L, 43L);
        assertEquals("[交易号：JQ-3的组织不是交易主体包含的，请重新选择。, 组合交易已下推，不能重复下推。]", messages(result).toString());
        assertEquals("ZH-1", bill("tm_combreqnote", 11L).getString("composeno"));
        assertEquals("ZH-9", bill("tm_combreqnote", 12L).getString("composeno"));
        assertEquals("外汇", bill("tm_combtrade", 41L).getString("variety"));
    }

    @Test
    public void varietyFollowsTradeKinds() {
        DynamicObject comb = bill("tm_combtrade", 41L);
        DynamicObjectCollection entries = comb.getDynamicObjectCollection("entryentity");
        // With the first entry changed to a rate swap and the second as loaded, setVariety gives
        // 其他.
        entries.get(0).set("tradebillentity", "tm_rateswap");
        CombTradeHelper.setVariety(comb);
        assertEquals("其他", comb.getString("variety"));
        // Once the first two entries are rate swaps, the variety becomes 利率.
        entries.get(1).set("tradebillentity", "tm_rateswap");
        CombTradeHelper.setVariety(comb);
        assertEquals("利率", comb.getString("variety"));
        // An empty entry list also gives 其他 rather than failing.
        entries.clear();
        CombTradeHelper.setVariety(comb);
        assertEquals("其他", comb.getString("variety"));
    }

    @Test
    public void submitStampsTradesAndRefusesTradeOfOtherCombination() {
        // Bill 41 submits, stamps trades 21 and 22 with ZH-1 and moves to B, while 42 stays at A;
        // trade 23 keeps ZH-9 from the other combination.
        OperationResult result = run("tm_combtrade", "submit", 41L, 42L);
        assertEquals("[交易号：JQ-3的组织不是交易主体包含的，请重新选择。, 交易号：JQ-3不满足构建组合的条件，请重新选择。]",
                messages(result).toString());
        assertEquals("ZH-1", bill("tm_forex", 21L).getString("composeno"));
        assertEquals("ZH-1", bill("tm_forex_forward", 22L).getString("composeno"));
        assertEquals("ZH-9", bill("tm_forex", 23L).getString("composeno"));
        assertEquals("B", bill("tm_combtrade", 41L).getString("billstatus"));
        assertEquals("A", bill("tm_combtrade", 42L).getString("billstatus"));
    }

    @Test
    public void submitRefusesDuplicateMissingAndUnsubmittedTrades() {
        DynamicObject trade = bill("tm_forex", 21L);
        // Trade 21 is saved with composeaudit cleared before the combination is submitted.
        trade.set("composeaudit", false);
        SaveServiceHelper.save(new DynamicObject[]{trade});
        DynamicObject comb = bill("tm_combtrade", 41L);
        DynamicObjectCollection entries = comb.getDynamicObjectCollection("entryentity");
        // A second entry for trade 22 triggers the duplicate error, and the entry for trade 99 is
        // reported as not existing.
        DynamicObject again = entries.addNew();
        again.set("tradebill", 22L);
        again.set("tradebillentity", "tm_forex_forward");
        DynamicObject missing = entries.addNew();
        missing.set("tradebill", 99L);
        missing.set("tradebillno", "JQ-99");
        missing.set("tradebillentity", "tm_forex");
        SaveServiceHelper.save(new DynamicObject[]{comb});
        OperationResult result = run("tm_combtrade", "submit", 41L);
        assertEquals("[交易号：JQ-1不满足构建组合的条件，请重新选择。, 交易号：JQ-99不存在，请检查。, 提交的交易中存在重复，请检查。]",
                messages(result).toString());
        // The refused submit does not give trade 21 the ZH-1 stamp.
        assertEquals("", bill("tm_forex", 21L).getString("composeno"));
    }

    @Test
    public void auditAuditsCombinedTradesAndFinishesWhenAllAre() {
        // A trade bound to a combination cannot be audited on its own and must go through the
        // combination's audit.
        assertEquals("[组合审核的交易单不能单独审核，请通过组合交易审核。]", messages(run("tm_forex", "audit", 24L)).toString());
        assertTrue(run("tm_combtrade", "audit", 44L, 47L).isSuccess());
        assertEquals("C", bill("tm_forex", 24L).getString("billstatus"));
        assertEquals("C", bill("tm_combtrade", 44L).getString("billstatus"));
        // Both audits succeed, but the test expects E only for 47, while 44 stays at C.
        assertEquals("E", bill("tm_combtrade", 47L).getString("billstatus"));
    }

    @Test
    public void unauditUnauditsCombinedTradesAndRefusesBuySettled() {
        // Option 26 is referenced by combination ZH-5, so unauditing it directly is refused.
        assertEquals("[该交易在组合交易ZH-5中被引用，不能撤销/反审核。]", messages(run("tm_forex_options", "unaudit", 26L)).toString());
        // Combination 45 unaudits: option 26 returns to B, the stamps on 26 and 28 are cleared and
        // 45 drops to A. Combination 46 is refused over buy settlement, so it keeps C and option
        // 29 keeps ZH-6.
        OperationResult result = run("tm_combtrade", "unaudit", 45L, 46L);
        assertEquals("[反审核失败，所有组合审核的交易单的状态必须为已审核且没有买入结算。]", messages(result).toString());
        DynamicObject option = bill("tm_forex_options", 26L);
        assertEquals("B", option.getString("billstatus"));
        assertNull(option.getString("composeno"));
        assertNull(bill("tm_forex_forward", 28L).getString("composeno"));
        assertEquals("A", bill("tm_combtrade", 45L).getString("billstatus"));
        assertEquals("ZH-6", bill("tm_forex_options", 29L).getString("composeno"));
        assertEquals("C", bill("tm_combtrade", 46L).getString("billstatus"));
    }

    @Test
    public void unsubmitClearsTradeStamps() {
        assertTrue(run("tm_combtrade", "unsubmit", 44L).isSuccess());
        assertNull(bill("tm_forex", 24L).getString("composeno"));
        assertNull(bill("tm_forex_options", 25L).getString("composeno"));
        assertEquals("A", bill("tm_combtrade", 44L).getString("billstatus"));
    }

    @Test
    public void deleteClearsRequestNoteStamp() {
        // Deleting 45 removes the row and clears the stamp on request note 13.
        assertTrue(run("tm_combtrade", "delete", 45L).isSuccess());
        assertFalse(TmcDataServiceHelper.exists(45L, "tm_combtrade"));
        assertNull(bill("tm_combreqnote", 13L).getString("composeno"));
        // Deleting 43 succeeds, yet note 12 keeps its ZH-9 stamp.
        assertTrue(run("tm_combtrade", "delete", 43L).isSuccess());
        assertEquals("ZH-9", bill("tm_combreqnote", 12L).getString("composeno"));
    }
}
