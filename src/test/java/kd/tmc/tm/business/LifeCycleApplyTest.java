/*
 * Exercises tm_lifecycleapply save, submit and unaudit, and the LifeCycleApplyHelper lookups,
 * against an inline fixture of forward trades, one business record and six applications. Save
 * refuses applications whose trade or selected record is invalid, as well as those missing dates.
 * The helper lookups throw KDBizException with that same invalid-trade message when a query
 * returns nothing.
 */
package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.Main;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.tm.business.service.lifecycleapply.LifeCycleApplyHelper;

public class LifeCycleApplyTest {

    /**
     * Shared text of the invalid-trade error, expected both from save and from the helper
     * exceptions.
     */
    private static final String INVALID = "选择的交易单据已失效，请重新选择交易执行生命周期操作申请。";

    @Before
    public void load() {
        // Common trade type and dates; application 24 leaves out this fragment, so those fields
        // stay empty.
        String apply = "\"tradetype\":937487193708953600,\"applydate\":\"2026-06-01\",\"opdate\":\"2026-06-01\",";
        // Forward 4 at D has record 14, and forward 6 at E has none. Applications 21 to 24 at A
        // point at these trades, while 25 and 26 at C serve only the unaudit test.
        Main.load("{\"bd_producttype\":[{\"id\":937487193708953600,\"number\":\"forexforward\"}],"
                + "\"tm_forex_forward\":[{\"id\":4,\"billstatus\":\"D\"},{\"id\":6,\"billstatus\":\"E\"}],"
                + "\"tm_bizrecord\":[{\"id\":14,\"tradebillid\":4}],"
                + "\"tm_lifecycleapply\":["
                + "{\"id\":21,\"billstatus\":\"A\"," + apply + "\"tradeno\":4,\"currentselectedcardid\":14,\"lifecycleoperation\":\"defer\",\"applydeliverydate\":\"2026-07-01\"},"
                + "{\"id\":22,\"billstatus\":\"A\"," + apply + "\"tradeno\":6,\"lifecycleoperation\":\"defer\"},"
                + "{\"id\":23,\"billstatus\":\"A\"," + apply + "\"tradeno\":4,\"currentselectedcardid\":99,\"lifecycleoperation\":\"defer\"},"
                + "{\"id\":24,\"billstatus\":\"A\",\"tradetype\":937487193708953600,\"tradeno\":4,\"lifecycleoperation\":\"defer\",\"ischoosedate\":true},"
                + "{\"id\":25,\"billstatus\":\"C\",\"isgenaratealready\":true},{\"id\":26,\"billstatus\":\"C\"}]}");
    }

    private static OperationResult run(String operation, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, "tm_lifecycleapply", ids, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        // Prefixes each message with its bill id so the assertions can tell which application
        // failed.
        return result.getAllErrorInfo().stream().map(o -> o.getPkValue() + " " + o.getMessage()).collect(Collectors.toList());
    }

    @Test
    public void saveRefusesTradesNoLongerSurvivingAndMissingFields() {
        // Only 21 passes. 22 points at trade 6, and 23 at record 99, which does not exist. 24
        // lacks an operation date, an apply date and, because ischoosedate is set, a delivery date
        // range.
        OperationResult result = run("save", 21L, 22L, 23L, 24L);
        assertEquals("[22 " + INVALID + ", 23 " + INVALID + ", 24 请选择操作日。, 24 请选择申请日。, 24 请选择交割日区间。]",
                messages(result).toString());
        assertEquals("[21]", result.getSuccessPkIds().toString());
    }

    @Test
    public void saveFindsTradesOfEveryKind() {
        // Adds a swap and an option trade; single quotes are turned into double quotes so the JSON
        // reads easily inside a Java string.
        Main.load(("{'bd_producttype':[{'id':937487388609891328,'number':'forexswaps'}],'tm_forex_swaps':[{'id':7,'billstatus':'D'}],"
                + "'tm_forex_options':[{'id':8,'billstatus':'E'}],'tm_lifecycleapply':[{'id':27,'tradetype':937487388609891328,'tradeno':7,"
                + "'lifecycleoperation':'defer','applydate':'2026-06-01','opdate':'2026-06-01'},{'id':28,'tradeno':8}]}").replace('\'', '"'));
        // Swap application 27 passes the trade check and stops only at the missing single delivery
        // date, while 28 names option 8 at E and is refused as invalid.
        assertEquals("[27 请选择交割日。, 28 " + INVALID + "]", messages(run("save", 27L, 28L)).toString());
    }

    @Test
    public void submitSetsStatus() {
        assertEquals("[]", messages(run("submit", 21L)).toString());
        assertEquals("B", Store.load("tm_lifecycleapply", 21L).getString("billstatus"));
    }

    @Test
    public void unauditRefusedOnceGenerated() {
        OperationResult result = run("unaudit", 25L, 26L);
        // 25 has isgenaratealready set and keeps C, while 26 unaudits to A.
        assertEquals("[25 关联的生命周期申请单已做后续操作，不允许反审核。]", messages(result).toString());
        assertEquals("C", Store.load("tm_lifecycleapply", 25L).getString("billstatus"));
        assertEquals("A", Store.load("tm_lifecycleapply", 26L).getString("billstatus"));
    }

    @Test
    public void helperRaisesInvalidBillWhenNothingIsFound() {
        assertEquals(4L, LifeCycleApplyHelper.loadTradeBillWithValidateIsExist(4L, "tm_forex_forward").getLong("id"));
        // With the extra "lv" argument, the one record of trade 4 is still found.
        assertEquals(1, LifeCycleApplyHelper.queryBizRecordsWithValidateIsExist("tm_bizrecord", "id",
                new QFilter("tradebillid", "=", 4L).toArray(), "lv").size());
        // Trade 5 does not exist and trade 6 has no record, so each of these lookups finds
        // nothing.
        Runnable[] misses = {
            () -> LifeCycleApplyHelper.loadTradeBillWithValidateIsExist(5L, "tm_forex_forward"),
            () -> LifeCycleApplyHelper.queryTradeBillWithValidateIsExist("tm_forex_forward", "id", new QFilter("id", "=", 5L).toArray()),
            () -> LifeCycleApplyHelper.queryBizRecordsWithValidateIsExist("tm_bizrecord", "id", new QFilter("tradebillid", "=", 6L).toArray())};
        for (Runnable miss : misses) {
            try {
                miss.run();
                // fail throws AssertionError, which the catch below does not intercept, so a
                // lookup that returns normally fails the test.
                fail();
            } catch (KDBizException e) {
                assertEquals(INVALID, e.getMessage());
            }
        }
    }
}
