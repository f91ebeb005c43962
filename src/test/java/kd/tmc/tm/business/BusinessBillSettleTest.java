/*
 * Drives settle, unsettle and genrecbill on tm_businessbill, and save on tm_settlement_setting.
 * Each test loads examples/settle.json or settle-done.json itself because tests need different
 * starting data. Results are read back in three ways: through TmcBotpHelper links from a business
 * bill to the cas_paybill, cas_recbill and cas_exchangebill bills it made, through Store.rows for
 * every row of an entity, and by reloading the business bills.
 */
package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Main;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.helper.TmcBotpHelper;

/** Settle and unsettle of business bills, and settlement settings, on examples/settle*.json. */
public class BusinessBillSettleTest {

    private static void load(String file) throws IOException {
        Main.loadFile("examples/" + file);
    }

    private static OperationResult run(String entity, String operation, Object... ids) {
        return OperationServiceHelper.executeOperate(operation, entity, ids, OperateOption.create());
    }

    private static String messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()).toString();
    }

    private static DynamicObject bill(long id) {
        return BusinessDataServiceHelper.loadSingle(id, "tm_businessbill");
    }

    private static int targets(long id, String target) {
        // Counts the target bills linked from the business bill; 0 means none of that kind was
        // made.
        return TmcBotpHelper.getTargetBillIds("tm_businessbill", id, target).length;
    }

    @Test
    public void settleMakesBillsBySignOrBySetting() throws IOException {
        load("settle.json");
        OperationResult result = run("tm_businessbill", "settle", 301L, 302L, 303L, 304L);
        assertTrue(messages(result), result.isSuccess());
        // The counts are joined into a digit string. "1000" reads as: bill 301 made one pay bill,
        // no rec bill and no exchange bill, and bill 302 made no pay bill.
        assertEquals("1000", "" + targets(301, "cas_paybill") + targets(301, "cas_recbill") + targets(301, "cas_exchangebill") + targets(302, "cas_paybill"));
        assertEquals(1, targets(302, "cas_recbill"));
        // Bill 303 made only an exchange bill, and bill 304 made both a pay bill and a rec bill.
        assertEquals("001", "" + targets(303, "cas_paybill") + targets(303, "cas_recbill") + targets(303, "cas_exchangebill"));
        assertEquals("11", "" + targets(304, "cas_paybill") + targets(304, "cas_recbill"));
        // Bill 303 is the only bill that made an exchange bill, so the first exchange row is the
        // one it made.
        DynamicObject exchange = Store.rows("cas_exchangebill").get(0);
        // The exchange buys 7100 in CNY against a sell amount of 1000.
        assertEquals(0, new BigDecimal("7100").compareTo(exchange.getBigDecimal("buyamount")));
        assertEquals(0, new BigDecimal("1000").compareTo(exchange.getBigDecimal("sellamount")));
        assertEquals("CNY", exchange.getDynamicObject("buycurrency").getString("number"));
        for (long id : new long[]{301, 302, 303, 304}) {
            // Every settled business bill moves to status F.
            assertEquals("F", bill(id).getString("billstatus"));
        }
        // The number of the made bill is copied back onto the business bill: paybillno for a pay
        // bill, exchangebillno for an exchange bill.
        assertEquals(Store.rows("cas_paybill").get(0).getString("billno"), bill(301).getString("paybillno"));
        assertEquals(exchange.getString("billno"), bill(303).getString("exchangebillno"));
    }

    @Test
    public void settledBillsCarryAmountAndCurrency() throws IOException {
        load("settle.json");
        OperationResult result = run("tm_businessbill", "settle", 301L, 302L, 304L, 308L, 309L);
        assertTrue(messages(result), result.isSuccess());
        // Each made() group lists amount and currency for every linked target bill. Bill 304 gets
        // both sides: 3550 CNY paid and 500 USD received.
        assertEquals("[5000 CNY][8000 CNY][3550 CNY][500 USD]", made(301, "cas_paybill") + made(302, "cas_recbill") + made(304, "cas_paybill") + made(304, "cas_recbill"));
        // The rec side of bill 308 holds two entries, so it gets one rec bill per currency, 1000
        // USD and 120 CNY.
        assertEquals("[7050 CNY][1000 USD, 120 CNY][75 CNY]", made(308, "cas_paybill") + made(308, "cas_recbill") + made(309, "cas_paybill"));
    }

    private static String made(long id, String target) {
        return Arrays.stream(TmcBotpHelper.getTargetBillIds("tm_businessbill", id, target)).map(t -> BusinessDataServiceHelper.loadSingle(t, target))
                .map(b -> b.getBigDecimal("amount").stripTrailingZeros().toPlainString() + " " + b.getDynamicObject("currency").getString("number")).collect(Collectors.toList()).toString();
    }

    @Test
    public void settleRefusals() throws IOException {
        load("settle.json");
        OperationResult result = run("tm_businessbill", "settle", 305L, 306L);
        // Bill 305 is not audited-and-unsettled, and bill 306 has a zero amount, which needs no
        // settlement.
        assertEquals("[只能对已审核但未结算的生命周期单进行操作，请重新选择数据。, 生命周期单金额为0，无需进行结算操作。]", messages(result));
        // Bill 301 only needs a pay bill, so genrecbill refuses it and no rec bill row is written.
        result = run("tm_businessbill", "genrecbill", 301L);
        assertEquals("[无需生成收款单，请检查。]", messages(result));
        assertTrue(Store.rows("cas_recbill").isEmpty());
        // settle-done.json supplies bill 314, which already has downstream bills, so settle
        // refuses to make them again.
        load("settle-done.json");
        assertEquals("[下游已经存在收款/付款单或外币兑换单，不允许再次生成。]", messages(run("tm_businessbill", "settle", 314L)));
    }

    @Test
    public void failedSettleLeavesNothing() throws IOException {
        load("settle.json");
        // The missing setting 509 of bill 307 fails the whole run. Bill 304, which settles on its
        // own in other tests, is left with no pay or rec bill, status C and an empty paybillno.
        OperationResult result = run("tm_businessbill", "settle", 304L, 307L);
        assertFalse(result.isSuccess());
        assertEquals("[tm_settlement_setting 509 does not exist.]", messages(result));
        assertTrue(Store.rows("cas_paybill").isEmpty());
        assertTrue(Store.rows("cas_recbill").isEmpty());
        assertEquals("C", bill(304).getString("billstatus"));
        assertEquals("", bill(304).getString("paybillno"));
    }

    @Test
    public void unsettleDeletesBillsAndReturnsToAudited() throws IOException {
        load("settle-done.json");
        // Bills 311 and 312 are unsettled, while bill 314 is refused because it is not in
        // settling.
        OperationResult result = run("tm_businessbill", "unsettle", 311L, 312L, 314L);
        assertEquals("[只能对结算中的生命周期单进行反结算，请重新选择数据。]", messages(result));
        assertEquals("C", bill(311).getString("billstatus"));
        assertEquals("C", bill(312).getString("billstatus"));
        // Joining both bill numbers checks with one assert that both were cleared to empty.
        assertEquals("", bill(311).getString("paybillno") + bill(312).getString("exchangebillno"));
        // Afterwards one pay bill row remains and no exchange bill row does.
        assertEquals(1, Store.rows("cas_paybill").size());
        assertTrue(Store.rows("cas_exchangebill").isEmpty());
    }

    @Test
    public void unsettleRefusedWhileDownstreamBillIsNotSaved() throws IOException {
        load("settle-done.json");
        OperationResult result = run("tm_businessbill", "unsettle", 313L);
        // The rec bill linked to bill 313 is not in the saved state, so unsettle is refused. Bill
        // 313 stays F and keeps its link.
        assertEquals("[关联的收付款单不是暂存状态，不允许反结算。]", messages(result));
        assertEquals("F", bill(313).getString("billstatus"));
        assertEquals(1, targets(313, "cas_recbill"));
    }

    @Test
    public void settingRefusesOrgOfAnotherSetting() throws IOException {
        load("settle.json");
        OperationResult result = run("tm_settlement_setting", "save", 503L, 504L);
        // Setting 503 is refused because its organisation Org 2 is already configured in setting
        // JS-001. Only 504 is saved, as getSuccessPkIds shows.
        assertEquals("[组织 Org 2 已在结算单据配置 JS-001 中进行配置，请重新选择。]", messages(result));
        assertEquals("[504]", result.getSuccessPkIds().toString());
    }
}
