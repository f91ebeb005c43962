/*
 * Runs tm_optioncomb operations against examples/optioncomb.json, reusing the run, bill and
 * messages helpers of CombTradeOperationTest. It checks the QZ combination numbers stamped on
 * request notes and option trades, together with the combination statuses. Submit is tested on the
 * fixture as loaded and again after option 33 and combinations 52 and 57 are changed and saved.
 */
package kd.tmc.tm.business;

import static kd.tmc.tm.business.CombTradeOperationTest.bill;
import static kd.tmc.tm.business.CombTradeOperationTest.messages;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.Before;
import org.junit.Test;

import host.Main;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/** tm_optioncomb operations on examples/optioncomb.json. */
public class OptionCombOperationTest {

    @Before
    public void load() throws IOException {
        Main.loadFile("examples/optioncomb.json");
    }

    /**
     * Fixes the entity to tm_optioncomb, so tests give only the operation and ids.
     */
    private static OperationResult run(String operation, Object... ids) {
        return CombTradeOperationTest.run("tm_optioncomb", operation, ids);
    }

    @Test
    public void saveStampsRequestNote() {
        // One bill is refused as already pushed, yet note 11 receives QZ-1 and note 12 keeps QZ-9.
        assertEquals("[组合交易已下推，不能重复下推。]", messages(run("save", 51L, 52L)).toString());
        assertEquals("QZ-1", bill("tm_combreqnote", 11L).getString("composeno"));
        assertEquals("QZ-9", bill("tm_combreqnote", 12L).getString("composeno"));
    }

    @Test
    public void submitStampsOptionsAndRefusesOptionOfOtherCombination() {
        // Combination 51 submits, stamps options 31 and 32 with QZ-1 and moves to B. Option 33
        // keeps QZ-9 from the other combination.
        OperationResult result = run("submit", 51L, 52L);
        assertEquals("[组合交易已下推，不能重复下推。, 交易号：QQ-3不满足构建组合的条件，请重新选择。, 提交的交易中存在重复，请检查。]",
                messages(result).toString());
        assertEquals("QZ-1", bill("tm_forex_options", 31L).getString("composeno"));
        assertEquals("QZ-1", bill("tm_forex_options", 32L).getString("composeno"));
        assertEquals("QZ-9", bill("tm_forex_options", 33L).getString("composeno"));
        assertEquals("B", bill("tm_optioncomb", 51L).getString("billstatus"));
    }

    @Test
    public void submitNeedsSamePairAndSomeTrade() {
        DynamicObject option = bill("tm_forex_options", 33L);
        // Option 33 loses its stamp and moves to EUR/CNY, and 52 loses its reqno. After this, the
        // only errors expected are the QQ-3 condition error and 57's empty-entry error.
        option.set("composeno", null);
        option.set("pair", "EUR/CNY");
        DynamicObject comb = bill("tm_optioncomb", 52L);
        comb.set("reqno", null);
        DynamicObject empty = bill("tm_optioncomb", 57L);
        // With its entrys list emptied, combination 57 hits the at-least-one-trade check.
        empty.getDynamicObjectCollection("entrys").clear();
        // All three changes are saved in one call before the submit reads them back.
        SaveServiceHelper.save(new DynamicObject[]{option, comb, empty});
        assertEquals("[交易号：QQ-3不满足构建组合的条件，请重新选择。, 请至少选择一笔交易。]", messages(run("submit", 52L, 57L)).toString());
    }

    @Test
    public void auditAuditsCombinedOptionsAndFinishesWhenAllAre() {
        // Both audits succeed: option 34 and combination 54 end at C, while 57 reaches E.
        assertTrue(run("audit", 54L, 57L).isSuccess());
        assertEquals("C", bill("tm_forex_options", 34L).getString("billstatus"));
        assertEquals("C", bill("tm_optioncomb", 54L).getString("billstatus"));
        assertEquals("E", bill("tm_optioncomb", 57L).getString("billstatus"));
    }

    @Test
    public void unauditUnauditsCombinedOptionsAndRefusesSettledPremium() {
        // Option 36 is referenced by combination QZ-5, so unauditing it on its own is refused.
        assertEquals("[该交易在期权组合QZ-5中被引用，不能撤销/反审核。]",
                messages(CombTradeOperationTest.run("tm_forex_options", "unaudit", 36L)).toString());
        // Combination 55 unaudits: option 36 returns to B, the stamps on 36 and 37 are cleared and
        // 55 drops to A. Combination 56 is refused over premium settlement and stays at C.
        OperationResult result = run("unaudit", 55L, 56L);
        assertEquals("[反审核失败，所有组合审核的交易单的状态必须为已审核且没有期权费结算。]", messages(result).toString());
        DynamicObject option = bill("tm_forex_options", 36L);
        assertEquals("B", option.getString("billstatus"));
        assertNull(option.getString("composeno"));
        assertNull(bill("tm_forex_options", 37L).getString("composeno"));
        assertEquals("A", bill("tm_optioncomb", 55L).getString("billstatus"));
        assertEquals("C", bill("tm_optioncomb", 56L).getString("billstatus"));
    }

    @Test
    public void unsubmitClearsOptionStamps() {
        // Unsubmit clears the QZ stamps on options 34 and 35.
        assertTrue(run("unsubmit", 54L).isSuccess());
        assertNull(bill("tm_forex_options", 34L).getString("composeno"));
        assertNull(bill("tm_forex_options", 35L).getString("composeno"));
    }

    @Test
    public void deleteClearsRequestNoteStamp() {
        // Delete removes 55 and clears the stamp on request note 13.
        assertTrue(run("delete", 55L).isSuccess());
        assertFalse(TmcDataServiceHelper.exists(55L, "tm_optioncomb"));
        assertNull(bill("tm_combreqnote", 13L).getString("composeno"));
    }
}
