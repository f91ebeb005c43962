/*
 * Runs the expiredey operation on spot, forward and swap trades built from an inline JSON fixture
 * whose dates are pinned to the current day, then checks the tm_businessbill rows it creates. Each
 * trade's tm_bizrecord rows carry the rate, remaining amount and dates that decide whether today
 * falls within delivery, and which amount and leg the business bill takes. One test then submits
 * and audits the created business bill and expects the trade to reach status E.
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
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;

public class ExpiryDeliveryTest {

    /**
     * Today's date in the fixture's yyyy-MM-dd form, used both to replace the T placeholders and
     * to build the expected messages.
     */
    private static final String TODAY = DateUtils.formatString(DateUtils.getCurrentDate(), "yyyy-MM-dd");

    @Before
    public void load() {
        // Fields spliced into every trade row: org 100, buy direction, USD/CNY pair and quote,
        // currencies 1 and 2. The forward row also lists pair CNY/USD after these fields.
        String trade = "\"org\":100,\"tradedirect\":\"buy\",\"pair\":\"USD/CNY\",\"fxquote\":\"USD/CNY\",\"currency\":1,\"sellcurrency\":2,";
        // Every quoted "T" becomes today's date. Records 11, 15 and 18 therefore fall due today
        // and record 14's range ends today, while record 13 and swap 5's far leg carry other
        // dates. The protecttype values point at the bd_producttype rows loaded in the same
        // document.
        Main.load(("{\"bd_currency\":[{\"id\":1,\"number\":\"USD\",\"amtprecision\":2},{\"id\":2,\"number\":\"CNY\",\"amtprecision\":2}],"
                + "\"bos_org\":[{\"id\":100}],\"bd_accountinginfo\":[{\"id\":101,\"org\":100,\"basecurrency\":2}],"
                + "\"bd_producttype\":[{\"id\":937486862912605184,\"number\":\"forexspot\"},{\"id\":937487193708953600,\"number\":\"forexforward\"},"
                + "{\"id\":937487388609891328,\"number\":\"forexswaps\"}],"
                + "\"tm_forex\":[{\"id\":1,\"billno\":\"S1\",\"billstatus\":\"D\"," + trade + "\"protecttype\":937486862912605184,"
                + "\"amount\":1000,\"sellamount\":7100,\"spotrate\":7.1,\"settledate\":\"T\",\"bizrestamt\":1000},"
                + "{\"id\":2,\"billno\":\"S2\",\"billstatus\":\"C\"," + trade + "\"protecttype\":937486862912605184},"
                + "{\"id\":3,\"billno\":\"S3\",\"billstatus\":\"D\"," + trade + "\"protecttype\":937486862912605184}],"
                + "\"tm_forex_forward\":[{\"id\":4,\"billno\":\"F1\",\"billstatus\":\"D\"," + trade + "\"protecttype\":937487193708953600,"
                + "\"pair\":\"CNY/USD\"}],"
                + "\"tm_forex_swaps\":[{\"id\":5,\"billno\":\"W1\",\"billstatus\":\"D\"," + trade + "\"protecttype\":937487388609891328},"
                + "{\"id\":6,\"billno\":\"W2\",\"billstatus\":\"D\"," + trade + "\"protecttype\":937487388609891328}],"
                + "\"tm_bizrecord\":[{\"id\":11,\"tradebillid\":1,\"exrate\":7.1,\"restamt\":1000,\"bizdate\":\"T\"},"
                + "{\"id\":13,\"tradebillid\":3,\"exrate\":7.1,\"restamt\":200,\"bizdate\":\"2000-01-03\"},"
                + "{\"id\":14,\"tradebillid\":4,\"exrate\":8,\"restamt\":2000,\"bizdate\":\"2000-01-01\",\"enddate\":\"T\"},"
                + "{\"id\":15,\"tradebillid\":5,\"exrate\":7,\"restamt\":3000,\"bizdate\":\"T\",\"swapdir\":\"isnear\"},"
                + "{\"id\":16,\"tradebillid\":5,\"exrate\":7.3,\"restamt\":3000,\"bizdate\":\"2099-01-01\",\"swapdir\":\"isfar\"},"
                + "{\"id\":17,\"tradebillid\":6,\"exrate\":7,\"restamt\":0,\"bizdate\":\"2000-01-01\",\"swapdir\":\"isnear\"},"
                + "{\"id\":18,\"tradebillid\":6,\"exrate\":7.3,\"restamt\":3000,\"bizdate\":\"T\",\"swapdir\":\"isfar\"}],"
                + "\"tbo_plinfo\":[{\"id\":41,\"tradebill\":1,\"bizrecord\":11}]}").replace("\"T\"", "\"" + TODAY + "\""));
    }

    private static OperationResult expire(String entity, Object... ids) {
        // Ids go as one varargs array, so several trades are checked in one call.
        return OperationServiceHelper.executeOperate("expiredey", entity, ids, OperateOption.create());
    }

    private static List<String> messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList());
    }

    private static DynamicObject businessBill(long tradeId) {
        // Reads the store directly and returns the first business bill for the trade, or null when
        // none was created.
        return Store.rows("tm_businessbill").stream().filter(b -> b.getLong("tradebill_id") == tradeId).findFirst().orElse(null);
    }

    @Test
    public void spotExpiryMakesTheBusinessBillThatAuditDelivers() {
        // Trade 1 has record 11 dated today, and a tbo_plinfo row links the two.
        OperationResult result = expire("tm_forex", 1L);
        assertTrue(messages(result).toString(), result.isSuccess());
        DynamicObject bill = businessBill(1L);
        assertEquals("expiredey", bill.getString("operate"));
        assertEquals(11L, bill.getLong("bizrecordid"));
        // 7100 is the remaining 1000 times rate 7.1, which also equals the trade's sellamount.
        assertEquals(0, new BigDecimal("7100").compareTo(bill.getBigDecimal("bizamt2")));
        // Submit must come before audit, and the trade reaches E only after the business bill's
        // audit.
        for (String op : new String[]{"submit", "audit"}) {
            result = OperationServiceHelper.executeOperate(op, "tm_businessbill", new Object[]{bill.getPkValue()}, OperateOption.create());
            assertTrue(op + messages(result), result.isSuccess());
        }
        assertEquals("E", Store.load("tm_forex", 1L).getString("billstatus"));
    }

    @Test
    public void refusedWhenNotSurvivingOrOutsideTheDeliveryWindow() {
        // S2 is at C and fails the status condition, and S3's only record is dated 2000-01-03. The
        // errors keep bill order, and no business bill is written for either trade.
        OperationResult result = expire("tm_forex", 2L, 3L);
        assertEquals("[单据(S2): 不符合条件： 单据状态 等于 存续。, " + TODAY + "日非“S3”的交割日或不在交割日区间内。]", messages(result).toString());
        assertTrue(Store.rows("tm_businessbill").isEmpty());
    }

    @Test
    public void forwardWithinItsDeliveryRange() {
        assertTrue(expire("tm_forex_forward", 4L).isSuccess());
        DynamicObject bill = businessBill(4L);
        assertEquals("expiredey", bill.getString("operate"));
        assertEquals(900001L, bill.getLong("billtype_id"));
        // Record 14 runs from 2000-01-01 to today, so today lies within the range and becomes the
        // delivery date.
        assertEquals(TODAY, DateUtils.formatString(bill.getDate("deliverydate"), "yyyy-MM-dd"));
        // 250 is the record's remaining 2000 divided by its rate 8.
        assertEquals(0, new BigDecimal("250").compareTo(bill.getBigDecimal("bizamt2")));
        // Currency 2 is the base currency the fixture's accounting info gives org 100.
        assertEquals(2L, bill.getLong("basecurrency_id"));
    }

    @Test
    public void swapDeliversTheLegStillOpen() {
        // Swap 5's near leg is dated today, so it delivers as expiredey_n from record 15. Swap 6's
        // near leg has nothing remaining and its far leg falls today, giving expiredey_f from
        // record 18.
        assertTrue(expire("tm_forex_swaps", 5L, 6L).isSuccess());
        assertEquals("expiredey_n", businessBill(5L).getString("operate"));
        assertEquals(15L, businessBill(5L).getLong("bizrecordid"));
        assertEquals("expiredey_f", businessBill(6L).getString("operate"));
        assertEquals(18L, businessBill(6L).getLong("bizrecordid"));
    }
}
