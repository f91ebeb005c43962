/*
 * Runs cash-flow operations on trades from examples/cashflow.json, which is reloaded before each
 * test: buildcashflow, updatecf, the cfupdateschedule job on tm_trade and the observeschedule job
 * on structured deposits. Results are read from tm_cashflow rows filtered by billid. rows flattens
 * them into sorted text lines, and reset returns the first row of the entrys collection of a cash
 * flow. Two tests start jobs through Main.main, passing the data file, entity and operation as
 * arguments.
 */
package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import host.Main;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.common.util.TcDateUtils;

/** The cash-flow jobs on examples/cashflow.json: build, refresh, the scheduled rebuild and the structured-deposit observation. */
public class CashFlowOperationTest {

    @Before
    public void load() throws Exception {
        Main.loadFile("examples/cashflow.json");
    }

    private static OperationResult run(String entity, String operation, Object... ids) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("isStrict", "false");
        return OperationServiceHelper.executeOperate(operation, entity, ids, option);
    }

    /** The trade's cash flows as "direction no type currency amount", sorted. */
    private static List<String> rows(long billId) {
        // Each line is direction, billno, type, currency id and amount, sorted so creation order
        // does not matter. An empty direction still leaves a leading space, as in the
        // structured-deposit lines " 1 capital ...".
        return Arrays.stream(cashFlows(billId)).map(r -> String.join(" ", r.getString("cfdirection"), r.getString("billno"),
                r.getString("cftype"), String.valueOf(r.getLong("cfcurrency_id")), plain(r.getBigDecimal("cfpayamount"))))
                .sorted().collect(Collectors.toList());
    }

    private static DynamicObject[] cashFlows(long billId) {
        return BusinessDataServiceHelper.load("tm_cashflow", "billno", new QFilter[]{new QFilter("billid", "=", billId)});
    }

    private static DynamicObject reset(DynamicObject cashFlow) {
        return cashFlow.getDynamicObjectCollection("entrys").get(0);
    }

    private static String plain(BigDecimal value) {
        // Removes scale and exponent so 100000.00 prints as "100000", not "1E+5".
        return value.stripTrailingZeros().toPlainString();
    }

    @Test
    public void buildReplacesTheTradesCashFlows() {
        assertTrue(run("tm_forex", "buildcashflow", 101L).isSuccess());
        // Spot trade 101 builds two capital rows: buy 100000 in currency 1 and sell -711000 in
        // currency 2.
        assertEquals("[buy 1 capital 1 100000, sell 1 capital 2 -711000]", rows(101L).toString());
        DynamicObject entry = reset(cashFlows(101L)[0]);
        assertEquals("1.1 7.11 7.1076712329", entry.getString("no") + " " + plain(entry.getBigDecimal("cffixrate")) + " "
                + plain(entry.getBigDecimal("cfuserate")));
        // Trade 108 still has exactly one cash flow after trade 101 is built.
        assertEquals(1, cashFlows(108L).length);
    }

    @Test
    public void nonDeliverableForwardSettlesTheRateDifferenceInTheSettleCurrency() {
        run("tm_forex_forward", "buildcashflow", 102L);
        // The non-deliverable forward builds a single pl row: a sell of 6630.13699 in currency 2
        // on a principal of 100000.
        assertEquals("[sell 1 pl 2 6630.13699]", rows(102L).toString());
        DynamicObject cashFlow = cashFlows(102L)[0];
        assertEquals("2027-06-11", TcDateUtils.formatString(reset(cashFlow).getDate("cfratefixdate"), "yyyy-MM-dd"));
        assertEquals("100000", plain(cashFlow.getBigDecimal("cfprincipal")));
    }

    @Test
    public void swapAndOptionLegs() {
        run("tm_forex_swaps", "buildcashflow", 103L);
        // The two legs are numbered 1 and 2, and each leg reverses the sign of the other for the
        // same currency.
        assertEquals("[buy 1 capital 1 100000, buy 2 capital 1 -100000, sell 1 capital 2 -711000, sell 2 capital 2 701000]",
                rows(103L).toString());
        run("tm_forex_options", "buildcashflow", 104L);
        assertEquals("[buy 1 capital 1 100000, sell 1 capital 2 -700000]", rows(104L).toString());
    }

    @Test
    public void rateSwapGivesOneRowPerPeriodAndLeg() {
        run("tm_rateswap", "buildcashflow", 105L);
        List<String> rows = rows(105L);
        assertEquals("[buy 1 fixedrate 1 -10000, buy 2 fixedrate 1 -10111.111112]", rows.subList(0, 2).toString());
        assertTrue(rows.get(2).startsWith("sell 1 floatrate 1 ") && rows.get(3).startsWith("sell 2 floatrate 1 "));
        for (DynamicObject cashFlow : cashFlows(105L)) {
            DynamicObject entry = reset(cashFlow);
            // Checks interest as principal × rate in percent × period days / 36000, that is, an
            // actual/360 day count on a percentage rate.
            double interest = cashFlow.getBigDecimal("cfosprincipal").doubleValue() * entry.getBigDecimal("cfuserate").doubleValue()
                    * entry.getInt("cfperioddays") / 36000;
            assertEquals(interest, cashFlow.getBigDecimal("cfpayamount").abs().doubleValue(), 0.001);
            if ("floatrate".equals(cashFlow.getString("cftype"))) {
                // The floating use rate sits exactly 0.5 above the predicted reset rate, and the
                // margin amount is 5000 × days / 360.
                assertEquals(0.5, entry.getBigDecimal("cfuserate").subtract(entry.getBigDecimal("cfresetpredictrate")).doubleValue(), 0);
                assertEquals(5000.0 * entry.getInt("cfperioddays") / 360, entry.getBigDecimal("cfmarginamt").doubleValue(), 0.001);
            }
        }
    }

    @Test
    public void forwardRateAgreementPaysTheDifferenceToTheContractRate() {
        run("tm_forwrateagree", "buildcashflow", 106L);
        DynamicObject cashFlow = cashFlows(106L)[0];
        DynamicObject entry = reset(cashFlow);
        assertEquals("2027-03-11 92", TcDateUtils.formatString(entry.getDate("cfratefixdate"), "yyyy-MM-dd") + " " + entry.getInt("cfperioddays"));
        // For a 92-day period: (use rate − 4) × 1000000 × 92 / 36000.
        double expected = (entry.getBigDecimal("cfuserate").doubleValue() - 4) * 1000000 * 92 / 36000;
        assertEquals(expected, cashFlow.getBigDecimal("cfpayamount").doubleValue(), 0.001);
    }

    @Test
    public void structDepositInterestAtTheZoneRateOfTheHookPrice() {
        run("tm_structdeposit", "buildcashflow", 107L);
        // The structured deposit builds principal out, floating interest of 15041.1, and principal
        // back.
        assertEquals("[ 1 capital 1 -1000000,  2 floatrate 1 15041.1,  3 capital 1 1000000]", rows(107L).toString());
    }

    @Test
    public void structDepositWithAConfiguredRateKeepsItsCashFlows() {
        run("tm_structdeposit", "buildcashflow", 107L);
        DynamicObject interest = Arrays.stream(cashFlows(107L)).filter(r -> "2".equals(r.getString("billno"))).findFirst().get();
        // After the interest row is flagged cfisratecfg and its amount set to 1, a rebuild keeps
        // the amount of 1 rather than recomputing it.
        reset(interest).set("cfisratecfg", true);
        interest.set("cfpayamount", 1);
        Store.save(interest);
        run("tm_structdeposit", "buildcashflow", 107L);
        assertEquals("[ 1 capital 1 -1000000,  2 floatrate 1 1,  3 capital 1 1000000]", rows(107L).toString());
    }

    @Test
    public void refreshUpdatesUseRatesAndTheNonDeliverableAmount() {
        assertTrue(run("tm_forex", "updatecf", 101L).isSuccess());
        DynamicObject spot = BusinessDataServiceHelper.loadSingle(912L, "tm_cashflow");
        // updatecf on trade 101 rewrites the use rate and the amount of cash flow 912.
        assertEquals("7.1076712329 -639900", plain(reset(spot).getBigDecimal("cfuserate")) + " " + plain(spot.getBigDecimal("cfpayamount")));
        run("tm_forex_forward", "updatecf", 102L);
        DynamicObject ndf = BusinessDataServiceHelper.loadSingle(913L, "tm_cashflow");
        // The refreshed amount equals 100000 × (7.0663013699 − 7) = 6630.13699, the same value the
        // build test gives.
        assertEquals("7.0663013699 6630.13699", plain(reset(ndf).getBigDecimal("cfuserate")) + " " + plain(ndf.getBigDecimal("cfpayamount")));
        assertEquals("6.9", plain(reset(BusinessDataServiceHelper.loadSingle(915L, "tm_cashflow")).getBigDecimal("cfuserate")));
    }

    @Test
    public void scheduledUpdateRebuildsUnfinishedTradesOnly() throws Exception {
        // Arguments are the data file, the entity and the operation. Trade 108 is rebuilt to one
        // buy of -5000, and trade 101 matches its direct build.
        Main.main(new String[]{"examples/cashflow.json", "tm_trade", "cfupdateschedule"});
        assertEquals("[buy 1 capital 1 -5000]", rows(108L).toString());
        assertEquals("[buy 1 capital 1 100000, sell 1 capital 2 -711000]", rows(101L).toString());
        for (long trade = 102L; trade <= 110L; trade++) {
            // Every trade from 102 to 110 except 108 must end up with at least one cash flow;
            // trade 108 was checked above.
            assertFalse(trade != 108L && cashFlows(trade).length == 0);
        }
    }

    @Test
    public void observationKnocksOutABreakDepositAndCountsRangeDays() throws Exception {
        Main.main(new String[]{"examples/cashflow.json", "tm_structdeposit", "observeschedule"});
        DynamicObject knockOut = BusinessDataServiceHelper.loadSingle(109L, "tm_structdeposit");
        // Knock-out deposit 109 records predicted mark 7.11 and rate 0.5, stops observation, and
        // sets today as its first break date.
        assertEquals("7.11 0.5 true", plain(knockOut.getBigDecimal("predictmark")) + " " + plain(knockOut.getBigDecimal("predictrate"))
                + " " + knockOut.getBoolean("isstopobs"));
        assertEquals(TcDateUtils.getCurrentDate(), knockOut.getDate("firstbreakdate"));
        DynamicObject range = BusinessDataServiceHelper.loadSingle(110L, "tm_structdeposit");
        // total counts the days of the observation window, with both ends included. in is 11 plus
        // the days from today to the end, so the expected value depends on the current date.
        long total = ChronoUnit.DAYS.between(LocalDate.of(2026, 12, 1), LocalDate.of(2030, 11, 28)) + 1;
        long in = 11 + ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.of(2030, 11, 28));
        // A day-weighted average of 4 on in-range days and 0.5 on the others, rounded HALF_UP to 6
        // places. When in equals total, it is 4.
        BigDecimal expected = BigDecimal.valueOf(4 * in + 0.5 * (total - in)).divide(BigDecimal.valueOf(total), 6, RoundingMode.HALF_UP);
        assertEquals("11 " + plain(expected), plain(range.getBigDecimal("predictmark")) + " " + plain(range.getBigDecimal("predictrate")));
        assertEquals(TcDateUtils.getCurrentDate(), range.getDate("zoneobsdate"));
    }

    @Test
    public void monthlyObservationFinishesTodaysObservationRow() {
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(109L, "tm_structdeposit");
        bill.set("obsfreq", "month");
        // Adds two observation rows, one for today and one 30 days later, so only the first is
        // due.
        bill.getDynamicObjectCollection("observe").addNew().set("obssystime", TcDateUtils.getCurrentDate());
        bill.getDynamicObjectCollection("observe").addNew().set("obssystime", TcDateUtils.getNextDay(TcDateUtils.getCurrentDate(), 30));
        Store.save(bill);
        // This test calls run on deposit 109 directly, not Main.main. The first row finishes, the
        // second does not, and the deposit stops observing.
        run("tm_structdeposit", "observeschedule", 109L);
        bill = BusinessDataServiceHelper.loadSingle(109L, "tm_structdeposit");
        assertEquals("true false true", bill.getDynamicObjectCollection("observe").get(0).getBoolean("isobsfinish") + " "
                + bill.getDynamicObjectCollection("observe").get(1).getBoolean("isobsfinish") + " " + bill.getBoolean("isstopobs"));
    }
}
