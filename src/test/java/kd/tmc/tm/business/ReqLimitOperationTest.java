/*
 * Checks tm_reqlimit save, submit, audit and unaudit against four limit bills loaded inline, each
 * with currency entries. Save requires a bill number, and submit checks the validity dates and the
 * currency entries. Audit sets each entry's remaining amount to its limit, and unaudit is refused
 * for a bill whose limit has been used.
 */
package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.Main;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class ReqLimitOperationTest {

    @Before
    public void load() {
        // Bill 11 is complete. 12 has an end date without a start date, currency 1 twice and an
        // entry without a currency. 13 is audited with 200 used, and 14 has no bill number.
        Main.load("{\"bd_currency\":[{\"id\":1,\"number\":\"USD\"},{\"id\":2,\"number\":\"EUR\"}],"
                + "\"tm_reqlimit\":["
                + "{\"id\":11,\"billno\":\"L1\",\"valistdate\":\"2026-01-01\",\"valienddate\":\"2026-12-31\","
                + "\"entryentity\":[{\"currency\":1,\"limitamt\":1000},{\"currency\":2,\"limitamt\":500}]},"
                + "{\"id\":12,\"billno\":\"L2\",\"billstatus\":\"A\",\"valienddate\":\"2026-12-31\","
                + "\"entryentity\":[{\"currency\":1,\"limitamt\":300},{\"currency\":1,\"limitamt\":200},{\"limitamt\":100}]},"
                + "{\"id\":13,\"billno\":\"L3\",\"billstatus\":\"C\",\"entryentity\":[{\"currency\":1,\"limitamt\":800,\"useamt\":200}]},"
                + "{\"id\":14,\"billstatus\":\"A\",\"entryentity\":[{\"currency\":2,\"limitamt\":100}]}]}");
    }

    private static OperationResult run(String operation, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, "tm_reqlimit", ids, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static String status(long id) {
        // Reads the stored status again after each operation.
        return BusinessDataServiceHelper.loadSingle(id, "tm_reqlimit").getString("billstatus");
    }

    @Test
    public void saveNeedsBillNo() {
        // Only 11 saves and is then at A; 14 is refused for its empty bill number.
        OperationResult result = run("save", 11L, 14L);
        assertFalse(result.isSuccess());
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals(messages(result).toString(), "[申请单号不能为空。]");
        assertEquals("A", status(11L));
    }

    @Test
    public void submitChecksDatesAndEntries() {
        // 11 moves to B while 12 collects all three errors and stays at A, so one bill's errors do
        // not block another.
        OperationResult result = run("submit", 11L, 12L);
        assertEquals("[额度到期日有值，额度生效日不能为空。, 额度信息分录的额度币种和申请额度不能为空。, 额度信息分录的额度币种不能重复。]",
                messages(result).toString());
        assertEquals("B", status(11L));
        assertEquals("A", status(12L));
    }

    @Test
    public void auditSetsRemainingToLimit() {
        // After the audit, each of 11's entries has remainamt equal to limitamt, that is 1000 and
        // 500.
        assertTrue(run("audit", 11L).isSuccess());
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(11L, "tm_reqlimit");
        assertEquals("C", bill.getString("billstatus"));
        for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
            assertEquals(0, entry.getBigDecimal("limitamt").compareTo(entry.getBigDecimal("remainamt")));
        }
    }

    @Test
    public void unauditRefusedWhileLimitIsUsed() {
        // The audit result is not checked; the call only gives 11 the audited state that unaudit
        // needs.
        run("audit", 11L);
        // 11 unaudits back to A, while 13 is refused because 200 of its limit is used, so it stays
        // at C with useamt unchanged.
        OperationResult result = run("unaudit", 11L, 13L);
        assertEquals("[外汇交易额度单已被交易申请单使用，反审核失败。]", messages(result).toString());
        assertEquals("A", status(11L));
        assertEquals("C", status(13L));
        assertEquals(0, BusinessDataServiceHelper.loadSingle(13L, "tm_reqlimit").getDynamicObjectCollection("entryentity")
                .get(0).getBigDecimal("useamt").compareTo(new BigDecimal(200)));
    }
}
