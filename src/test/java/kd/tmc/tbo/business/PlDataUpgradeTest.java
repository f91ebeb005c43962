/*
 * Runs the forex and rate-structure P&L data upgrade services against example tables loaded into
 * the test host. A first run renumbers selected P&L info bills and fills their entry rows. Once a
 * deployment record names the service's update script, a second run leaves every bill number
 * untouched. A third case makes the upgrade fail and checks that both the renumbering and the
 * inserted entries are rolled back. Helpers load an example file, call the service with fixed
 * arguments, and read a single-column query as a list.
 */
package kd.tmc.tbo.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Test;

import host.Main;
import host.Sql;
import kd.bos.db.DB;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.tbo.business.opservice.pnl.PlForexDataUpgradeService;
import kd.tmc.tbo.business.opservice.pnl.PlRateStructDataUpgradeService;

public class PlDataUpgradeTest {

    private static void load(String example) throws IOException {
        Main.loadFile("examples/" + example);
    }

    private static UpgradeResult run(IUpgradeService service) {
        // The arguments are the same in every call. The tests only look at the returned success
        // flag and error text.
        return service.beforeExecuteSqlWithResult("1.0", "1", "tbo", "");
    }

    /**
     * Takes the first value of each row map. With a one-column select in an ordered query, this
     * yields that column in row order.
     */
    private static List<Object> column(String sql) {
        return Sql.query(sql, null).stream().map(r -> r.values().iterator().next()).collect(Collectors.toList());
    }

    /**
     * Marks the script as deployed for the "tbo" entry. Every bill number is first overwritten
     * with X, so any renumbering by a later run would show up in the distinct-value check.
     */
    private static void deployed(String file) {
        Sql.run(Arrays.asList("insert into t_bas_deployinfoentry values (1, 'tbo')", "update t_tbo_plinfo set fbillno = 'X'"));
        DB.executeBatch(null, "insert into t_bas_deployinfodetail values (?, ?)", Collections.singletonList(new Object[]{1, file}));
    }

    @Test
    public void forexRenumbersAndFillsUntilDeployed() throws IOException {
        load("upgrade-forex.json");
        assertTrue(run(new PlForexDataUpgradeService()).isSuccess());
        // Rows one to six get consecutive PnL_FX numbers, while the last two keep their PL-
        // numbers. This shows that the service renumbers only the rows it selects, not the whole
        // table.
        assertEquals(Arrays.asList("PnL_FX00000001", "PnL_FX00000002", "PnL_FX00000003", "PnL_FX00000004",
                "PnL_FX00000005", "PnL_FX00000006", "PL-0107", "PL-0108"), column("select fbillno from t_tbo_plinfo order by fid"));
        Map<String, Object> deferred = Sql.query("select * from t_tbo_plinfo_e where fid = 1003", null).get(0);
        // Entry 1003 gets a buy amount and a rate filled from the source data, compared by value
        // so that scale differences do not matter.
        assertEquals(0, new BigDecimal(176471).compareTo((BigDecimal) deferred.get("fbuyamount")));
        assertEquals(0, new BigDecimal("0.0068").compareTo((BigDecimal) deferred.get("fexrate")));
        Map<String, Object> option = Sql.query("select * from t_tbo_plinfo_e where fid = 1006", null).get(0);
        assertEquals("exchange_rate_netting", option.get("fplcalcmethod"));
        assertEquals(0, new BigDecimal(7200).compareTo((BigDecimal) option.get("fsellamount")));
        // A count of zero proves that renumbering leaves the modify time equal to the create time
        // on every renumbered row.
        assertEquals(Arrays.asList(0L), column("select count(1) from t_tbo_plinfo where fmodifytime <> fcreatetime and fbillno like 'PnL%'"));

        deployed("kd_1.5.229_tbo_update.sql");
        assertTrue(run(new PlForexDataUpgradeService()).isSuccess());
        // Only X remains after the second run, so once the script is recorded as deployed no row
        // is renumbered.
        assertEquals(Arrays.asList("X"), column("select distinct fbillno from t_tbo_plinfo"));
    }

    @Test
    public void rateStructRenumbersUntilDeployed() throws IOException {
        load("upgrade-ratestruct.json");
        assertTrue(run(new PlRateStructDataUpgradeService()).isSuccess());
        // The IR and SD sequences count independently even though their rows alternate by fid:
        // each starts at 00000001.
        assertEquals(Arrays.asList("PnL_IR00000001", "PnL_SD00000001", "PnL_IR00000002", "PnL_SD00000002", "PL-0205", "PL-0206"),
                column("select fbillno from t_tbo_plinfo order by fid"));

        deployed("kd_1.5.216_tbo_update.sql");
        assertTrue(run(new PlRateStructDataUpgradeService()).isSuccess());
        assertEquals(Arrays.asList("X"), column("select distinct fbillno from t_tbo_plinfo"));
    }

    @Test
    public void failureRollsBackRenumbering() throws IOException {
        load("upgrade-fail.json");
        UpgradeResult result = run(new PlForexDataUpgradeService());
        assertFalse(result.isSuccess());
        // The failure text names the column that caused it, FSELLAMOUNT.
        assertTrue(result.getErrorInfo().contains("FSELLAMOUNT"));
        // The original numbers are still in place and the entry table is empty, so the whole run
        // was undone, not just the failing step.
        assertEquals(Arrays.asList("PL-0101", "PL-0102"), column("select fbillno from t_tbo_plinfo order by fid"));
        assertEquals(Arrays.asList(0L), column("select count(1) from t_tbo_plinfo_e"));
    }
}
