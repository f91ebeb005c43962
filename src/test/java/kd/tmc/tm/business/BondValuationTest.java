package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import host.Main;

/** The bond valuation facade, found through the service registry as the runner's call form does (examples/bond.json). */
public class BondValuationTest {

    private static final String FACADE = "kd.tmc.tm.business.service.factory.IBondBizServiceFacade";

    @Before
    public void load() throws IOException {
        Main.loadFile("examples/bond.json");
    }

    private static Object call(String method, String... args) throws ReflectiveOperationException {
        return Main.call(FACADE, method, args);
    }

    @Test
    public void atmValueCarriesTheoreticalPriceToSettleDate() throws ReflectiveOperationException {
        // fixed: DP 101.3152 less the 2025-07-01 coupon, carried at the 2.0782% fund rate; CP less 62/184 of a 1.5 coupon
        Map<?, ?> fixed = (Map<?, ?>) call("getATMValue", "20", "2025-03-01", "30", "2025-09-01");
        assertEquals(new BigDecimal("100.8713655691"), fixed.get("ATM_DP"));
        assertEquals(new BigDecimal("100.3659307865"), fixed.get("ATM_CP"));
        // zero: 100 x maturity discount factor 0.9835, carried; no accrual
        Map<?, ?> zero = (Map<?, ?>) call("getATMValue", "10", "2025-03-01", "30", "2025-09-01");
        assertEquals(new BigDecimal("99.3803594194"), zero.get("ATM_DP"));
        assertEquals(zero.get("ATM_DP"), zero.get("ATM_CP"));
    }

    @Test
    public void strikeValueConvertsByReferenceDateAccrual() throws ReflectiveOperationException {
        // accrual on 2025-03-01: 1.5 x 59/181
        assertEquals(new BigDecimal("100.5110497238"), call("getStrikeValue", "20", "2025-03-01", "30", "getStrikeCPByDP", "101"));
        assertEquals(new BigDecimal("100.4889502762"), call("getStrikeValue", "20", "2025-03-01", "30", "getStrikeDPByCP", "100"));
        assertEquals(new BigDecimal("98"), call("getStrikeValue", "10", "2025-03-01", "30", "getStrikeCPByDP", "98"));
    }
}
