/*
 * Drives the provision bill's save, delete, unaudit, write-off and un-write-off operations, and
 * the valuation config save, through the helpers shared with the P&L info tests. Each test loads
 * plprovision.json anew. Each one checks the per-bill error messages and what the operation wrote
 * back to P&L history rows, source bills and generated write-off bills.
 */
package kd.tmc.tbo.business;

import static kd.tmc.tbo.business.PlInfoOperationTest.load;
import static kd.tmc.tbo.business.PlInfoOperationTest.messages;
import static kd.tmc.tbo.business.PlInfoOperationTest.row;
import static kd.tmc.tbo.business.PlInfoOperationTest.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.IOException;
import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** P&L provisions, their write-off and the valuation configuration (examples/plprovision.json). */
public class PlProvisionOperationTest {

    /**
     * Entity number of the provision bill, used for every operation and row lookup here.
     */
    private static final String PROVISION = "tbo_pl_provision";

    @Test
    public void saveWritesProvisionAmountBackToHistory() throws IOException {
        OperateOption option = load("plprovision.json");
        // Bill 603 fails with two separate empty-field errors, one for each required field, while
        // 602 saves in the same batch.
        OperationResult result = run(PROVISION, "save", option, 602L, 603L);
        assertEquals("[603 “计提币种”不能为空。, 603 “计提总金额”不能为空。]", messages(result).toString());
        DynamicObject history = row("tbo_plinfo_history", 453L);
        // The saved provision writes its currency id 1 and amount 100000 onto history 453.
        assertEquals(1L, history.getLong("plprovisioncurrency_id"));
        assertEquals(0, new BigDecimal(100000).compareTo(history.getBigDecimal("plprovisionamt")));

        DynamicObject bill = row(PROVISION, 602L);
        // After switching the provision currency to 2 and saving again, the amount written to the
        // history is recomputed, not copied: it becomes 13888.89.
        bill.set("plprovisioncurrency", 2L);
        OperationServiceHelper.executeOperate("save", PROVISION, new DynamicObject[]{bill}, option);
        assertEquals(0, new BigDecimal("13888.89").compareTo(row("tbo_plinfo_history", 453L).getBigDecimal("plprovisionamt")));
    }

    @Test
    public void deleteClearsProvisionOnHistory() throws IOException {
        // Deleting provision 601 resets its history 451. The flag becomes false, both links become
        // null, and the amount becomes zero rather than null.
        run(PROVISION, "delete", load("plprovision.json"), 601L);
        DynamicObject history = row("tbo_plinfo_history", 451L);
        assertFalse(history.getBoolean("provision"));
        assertNull(history.getDynamicObject("plprovisioninfo"));
        assertNull(history.getDynamicObject("plprovisioncurrency"));
        assertEquals(0, history.getBigDecimal("plprovisionamt").signum());
    }

    @Test
    public void unauditRefusedForWriteOffAndWrittenOffBills() throws IOException {
        // Red-letter bill 604 and written-off bill 605 are refused. Bill 601 is unaudited and
        // returns to status A.
        OperationResult result = run(PROVISION, "unaudit", load("plprovision.json"), 601L, 604L, 605L);
        assertEquals("[604 操作类型为红字冲销的单据不允许反审核。, 605 已冲销或已生成凭证的计提单不允许反审核。]", messages(result).toString());
        assertEquals("A", row(PROVISION, 601L).getString("billstatus"));
    }

    @Test
    public void writeOffMakesAuditedRedLetterBill() throws IOException {
        OperationResult result = run(PROVISION, "writeoff", load("plprovision.json"), 601L, 602L);
        // Bill 602 is refused because only audited bills that are not yet written off may be
        // written off.
        assertEquals("[602 已审核且未冲销的计提单据允许冲销。]", messages(result).toString());
        DynamicObject source = row(PROVISION, 601L);
        // The source bill is marked written off and records the full 50000 as its write-off
        // amount.
        assertEquals("writtenoff", source.getString("writeoffstatus"));
        assertEquals(0, new BigDecimal(50000).compareTo(source.getBigDecimal("writeoffamt")));
        DynamicObject writeOff = row(PROVISION, source.getLong("writeoffbill_id"));
        // The new red-letter bill takes its number from the provision code rule and is created
        // already audited (C) and written off. It links back to 601 and copies both the history
        // link and the trade types.
        assertEquals("PLWO-0002", writeOff.getString("billno"));
        assertEquals("writeoff C writtenoff", writeOff.getString("type") + " " + writeOff.getString("billstatus") + " "
                + writeOff.getString("writeoffstatus"));
        assertEquals(601L, writeOff.getLong("sourcebill_id"));
        assertEquals(451L, writeOff.getDynamicObjectCollection("entryentity").get(0).getLong("plinfo_id"));
        assertEquals(11L, writeOff.getDynamicObjectCollection("tradetypes").get(0).getLong("fbasedataid_id"));
    }

    @Test
    public void writeOffWithoutCodeRuleFailsWholeBatch() throws IOException {
        OperateOption option = load("plprovision.json");
        // Removing the code rule makes write-off fail with a batch-level error that has no bill
        // id. The source stays unwritten-off and the bill count stays at 5, so no partial
        // write-off bill is left behind.
        DeleteServiceHelper.delete("bos_coderule", new QFilter[]{new QFilter("entity", "=", PROVISION)});
        OperationResult result = run(PROVISION, "writeoff", option, 601L);
        assertEquals("[null 请确认已正确设置损益计提单据编号规则。]", messages(result).toString());
        assertEquals("unwriteoff", row(PROVISION, 601L).getString("writeoffstatus"));
        assertEquals(5, BusinessDataServiceHelper.load(PROVISION, "id", new QFilter[0]).length);
    }

    @Test
    public void unWriteOffDeletesWriteOffBillAndClearsSource() throws IOException {
        // Bill 601 is refused because only red-letter bills can be un-written-off. Red-letter bill
        // 604 is deleted, and its source 605 has its status, amount and link cleared.
        OperationResult result = run(PROVISION, "unwriteoff", load("plprovision.json"), 604L, 601L);
        assertEquals("[601 操作类型为红字冲销的单据才允许反冲销。]", messages(result).toString());
        assertFalse(QueryServiceHelper.exists(PROVISION, 604L));
        DynamicObject source = row(PROVISION, 605L);
        assertEquals("unwriteoff", source.getString("writeoffstatus"));
        assertEquals(0, source.getBigDecimal("writeoffamt").signum());
        assertNull(source.getDynamicObject("writeoffbill"));
    }

    @Test
    public void configSaveNeedsQuoteForLocalCurrencyAndForwardRows() throws IOException {
        // Config 701 needs a quote source for its local-currency or forward rows, while 702 saves
        // in the same batch.
        OperationResult result = run("tbo_plconfig", "save", load("plprovision.json"), 701L, 702L);
        assertEquals("[701 请填写\"报价来源\"。]", messages(result).toString());
        assertEquals("[702]", result.getSuccessPkIds().toString());
    }
}
