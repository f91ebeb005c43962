/*
 * Runs P&L confirmation, its cancel and the P&L configuration update on tm_businessbill bills
 * through OperationServiceHelper, then reloads the bill and the tbo_plinfo record 401 to check
 * what each operation wrote. The @Before method reloads examples/plconfirm.json before every test,
 * so writes made by one test never reach the next. Refusals are checked as one joined string of
 * error messages, in the order the operation reported them.
 */
package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.Main;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** P&L confirmation, its cancel and the P&L amount update of business bills, on examples/plconfirm.json. */
public class BusinessBillPlTest {

    @Before
    public void load() throws IOException {
        Main.loadFile("examples/plconfirm.json");
    }

    private static OperationResult run(String operation, Object... ids) {
        // Each call gets a fresh default OperateOption, so no operation variables are set.
        return OperationServiceHelper.executeOperate(operation, "tm_businessbill", ids, OperateOption.create());
    }

    private static String messages(OperationResult result) {
        // Joins every error message into one bracketed string such as "[a, b]". It serves as the
        // failure text of an assertion and is also compared whole in the refusal tests.
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()).toString();
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tm_businessbill");
    }

    private static void assertAmount(String expected, BigDecimal actual) {
        // Uses compareTo instead of equals so scale is ignored: "50" matches 50.00, which
        // BigDecimal.equals would reject.
        assertEquals(0, new BigDecimal(expected).compareTo(actual));
    }

    private static DynamicObject plInfo() {
        // The single P&L info record these tests inspect, with id 401 taken from the example data.
        return BusinessDataServiceHelper.loadSingle(401L, "tbo_plinfo");
    }

    @Test
    public void plConfirmMarksBillAndSavesPlInfo() {
        OperationResult result = run("plconfirm", 321L);
        assertTrue(messages(result), result.isSuccess());
        assertTrue(bill(321).getBoolean("isplconfirm"));
        assertEquals("Confirmed", bill(321).getString("plconfirmstatus"));
        assertAmount("50", plInfo().getDynamicObjectCollection("entrys").get(0).getBigDecimal("plamt"));
        // The loaded sum is 60, as the refusal test shows, so confirming bill 321 raises it to 70.
        assertAmount("70", plInfo().getBigDecimal("pllocalamt_sum"));
    }

    @Test
    public void plConfirmRefusals() {
        // Each of the three bills breaks a different rule: already confirmed, no confirmation
        // process, and not yet audited. One message is reported per bill, in the order of the ids.
        OperationResult result = run("plconfirm", 322L, 323L, 324L);
        assertEquals("[该生命周期单已确认损益，请重新选择数据。, 该生命周期单无确认损益流程，请重新选择数据。, "
                + "只能对已审核状态后的生命周期单进行操作，请重新选择数据。]", messages(result));
        // The sum stays at its loaded 60, so refused bills write nothing to the P&L info.
        assertAmount("60", plInfo().getBigDecimal("pllocalamt_sum"));
    }

    @Test
    public void unPlConfirmReverses() {
        // Bill 322 is confirmed and returns to ToBeConfirmed. Bill 321 is not confirmed and gets
        // the not-confirmed refusal, while the rest of the batch still goes through.
        OperationResult result = run("unplconfirm", 322L, 321L);
        assertEquals("[该生命周期单未确认损益，请重新选择数据。]", messages(result));
        assertFalse(bill(322).getBoolean("isplconfirm"));
        assertEquals("ToBeConfirmed", bill(322).getString("plconfirmstatus"));
    }

    @Test
    public void updatePlCfgRecomputesFromQuotes() {
        OperationResult result = run("updateplcfg", 321L, 325L);
        // Bill 325 fails because forex quote 131 lacks USD/CNY, yet bill 321 is still updated, so
        // failures are counted per bill.
        assertEquals("[The forex quote 131 has no quote of USD/CNY.]", messages(result));
        DynamicObject bill = bill(321);
        assertAmount("7.2", bill.getBigDecimal("execexrate"));
        assertAmount("100", bill.getBigDecimal("plamt"));
        assertAmount("100", bill.getBigDecimal("baseplamt"));
        // The P&L info entry follows the recomputed bill amount of 100, and the local sum moves
        // from 60 to 120.
        assertAmount("100", plInfo().getDynamicObjectCollection("entrys").get(0).getBigDecimal("plamt"));
        assertAmount("120", plInfo().getBigDecimal("pllocalamt_sum"));
    }

    @Test
    public void updatePlCfgNeedsTheParameter() {
        DynamicObject parameter = BusinessDataServiceHelper.loadSingle(90L, "bos_appparameter");
        // With application parameter 90 set to "false", updateplcfg still succeeds but changes
        // nothing: the amount stays 50 and the sum stays 60.
        parameter.set("value", "false");
        Store.save(parameter);
        OperationResult result = run("updateplcfg", 321L, 325L);
        assertTrue(result.isSuccess());
        assertAmount("50", bill(321).getBigDecimal("plamt"));
        assertAmount("60", plInfo().getBigDecimal("pllocalamt_sum"));
    }
}
