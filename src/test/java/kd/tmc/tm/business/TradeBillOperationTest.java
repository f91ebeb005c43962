/*
 * Exercises save, submit, unsubmit, audit, unaudit and delete on several trade bill entities,
 * using data written inline as JSON. load wraps each test's rows in shared base data: currencies 1
 * CNY, 2 USD and 3 EUR, org 1, the SPOT product type, USD/CNY, EUR/CNY and EUR/USD quotes, price
 * rule 1, portfolios 1 and 2, and credit limit 1 of 500000. run can set one option variable to
 * "true", and tests use that to reach other outcomes (importtype, WF, combtrade_audit,
 * combtrade_unaudit). The small readers then check status, existence, credit used and portfolio
 * links in the store.
 */
package kd.tmc.tm.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.stream.Collectors;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

import host.Main;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class TradeBillOperationTest {

    /**
     * The id is concatenated into the JSON without quotes, so it is read as a number both as the
     * product type id and in protecttype.
     */
    private static final String SPOT = "937486862912605184";

    private static JSONObject load(String data) {
        // Swapping single quotes for double quotes lets the JSON be written inside Java strings,
        // so no test value may contain an apostrophe. The returned object is what Main.run needs
        // when a test saves form values.
        return Main.load(("{'bd_currency':[{'id':1,'number':'CNY'},{'id':2,'number':'USD'},{'id':3,'number':'EUR'}],'bos_org':[{'id':1}],"
                + "'bd_producttype':[{'id':" + SPOT + "}],'md_forexquote':[{'id':1,'entryentity':[{'fxquote':'USD/CNY','buyprice':7.2},"
                + "{'fxquote':'EUR/CNY','buyprice':7.8},{'fxquote':'EUR/USD','sellprice':1.09}]}],'md_pricerule':[{'id':1,'forexquote':1}],"
                + "'mrm_portfolio':[{'id':1},{'id':2}],'cr_creditlimit':[{'id':1,'limitamt':500000}]," + data + "}").replace('\'', '"'));
    }

    /** Runs the operation; a variable, when given, is set on the operation's option. */
    private static OperationResult run(String operation, String entity, String variable, Object... ids) {
        OperateOption option = OperateOption.create();
        if (variable != null) {
            option.setVariableValue(variable, "true");
        }
        return OperationServiceHelper.executeOperate(operation, entity, ids, option);
    }

    private static String messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()).toString();
    }

    private static DynamicObject bill(String entity, long id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Reads through tm_trade whatever the trade's own entity is. A bill refused at save comes back
     * with an empty status.
     */
    private static String status(long id) {
        return bill("tm_trade", id).getString("billstatus");
    }

    private static boolean exists(long id) {
        return QueryServiceHelper.exists("tm_trade", new QFilter[]{new QFilter("id", "=", id)});
    }

    private static BigDecimal used() {
        return bill("cr_creditlimit", 1L).getBigDecimal("usedamt");
    }

    private static String portfolio(long id) {
        return bill("mrm_portfolio", id).getDynamicObjectCollection("entrys").stream().map(e -> e.getString("billid"))
                .collect(Collectors.toList()).toString();
    }

    /**
     * BigDecimal.equals also compares scale, so both sides are stripped first; otherwise 720 and
     * 720.00 would differ.
     */
    private static void assertAmount(String expected, BigDecimal actual) {
        assertEquals(new BigDecimal(expected).stripTrailingZeros(), actual.stripTrailingZeros());
    }

    @Test
    public void saveChecksBillAndDerivesBuyAndSell() {
        // Bill 11 sells 100 of currency 2 for 720 of currency 1, so save must derive buy currency
        // 1 with buy amount 720 and sell amount 100. Bill 12 (no number, no product, 1E13) raises
        // three refusals, and bill 13 (settle date before trade date) raises one.
        load("'tm_forex':[{'id':11,'billno':'F1','protecttype':" + SPOT + ",'currency':2,'amount':100,'sellcurrency':1,'sellamount':720,"
                + "'tradedirect':'sell'},{'id':12,'amount':1E13},{'id':13,'billno':'F3','protecttype':" + SPOT + ","
                + "'bizdate':'2026-03-02','settledate':'2026-03-01'}]");
        assertEquals("[交易编号不能为空。, 产品类型不能为空。, 交易金额超出金额允许的最大值，请检查。, 交割日需大于等于交易日。]",
                messages(run("save", "tm_forex", null, 11L, 12L, 13L)));
        DynamicObject saved = bill("tm_forex", 11L);
        assertEquals("A", saved.getString("billstatus"));
        assertEquals(1L, saved.getLong("buy_currency_id"));
        assertAmount("720", saved.getBigDecimal("buy_amount"));
        assertAmount("100", saved.getBigDecimal("sell_amount"));
        assertEquals("", status(12L) + status(13L));
    }

    @Test
    public void saveInitialisesForwardAndSwapLifecycles() {
        // The forward's first lifecycle row takes spotrate and adjustsettledate. The swap's second
        // row is the far leg and takes forwrate with adjustsettledate_far.
        load("'tm_forex_forward':[{'id':11,'billno':'W','protecttype':" + SPOT + ",'spotrate':7.25,'adjustsettledate':'2026-06-04'}],"
                + "'tm_forex_swaps':[{'id':12,'billno':'S','protecttype':" + SPOT + ",'spotrate':7.2,'forwrate':7.3,"
                + "'adjustsettledate_far':'2026-09-04'}]");
        assertTrue(run("save", "tm_forex_forward", null, 11L).isSuccess() && run("save", "tm_forex_swaps", null, 12L).isSuccess());
        DynamicObject forward = bill("tm_forex_forward", 11L).getDynamicObjectCollection("lifecycle").get(0);
        assertEquals("7.25 2026-06-04", forward.getBigDecimal("rate_entry") + String.format(" %tF", forward.getDate("adjdeliverydate_entry")));
        DynamicObject far = bill("tm_forex_swaps", 12L).getDynamicObjectCollection("lifecycle").get(1);
        assertEquals("isfar 7.3 2026-09-04", far.getString("swapdir_entry") + " " + far.getBigDecimal("rate_entry")
                + String.format(" %tF", far.getDate("adjdeliverydate_entry")));
    }

    @Test
    public void saveLinksNewBillToPortfolioAndMovesChangedLink() {
        // The 'form' rows are the values Main.run saves: bill 11 moves from portfolio 1 to 2, and
        // new bill 12 joins portfolio 1. Afterwards each portfolio lists just the one bill.
        JSONObject data = load("'tm_forex':[{'id':11,'billno':'F1','protecttype':" + SPOT + ",'portfolio':1}],'form':{'tm_forex':"
                + "[{'id':11,'portfolio':2},{'id':12,'billno':'F2','protecttype':" + SPOT + ",'portfolio':1}]}");
        assertTrue(Main.run(data, "tm_forex", "save", 11L, 12L).isSuccess());
        assertEquals("[12] [11]", portfolio(1L) + " " + portfolio(2L));
    }

    @Test
    public void importedForexSaveReplacesCashFlows() {
        // With importtype set, the existing cash flow 5 of bill 11 is replaced by the rows in
        // buycashflow and sellcashflow. Their numbers come from 'no'/'no_s' and their amounts from
        // cfpayamount/cfpayamount_s, listed in billno order.
        load("'tm_forex':[{'id':11,'billno':'F1','org':1,'protecttype':" + SPOT + ",'buycashflow':[{'id':21,'no':'1','cfpayamount':100}],"
                + "'sellcashflow':[{'id':22,'no_s':'2','cfpayamount_s':-720}]}],'tm_cashflow':[{'id':5,'billid':11}]");
        assertTrue(run("save", "tm_forex", "importtype", 11L).isSuccess());
        assertEquals("[1 100, 2 -720]", QueryServiceHelper.query("tm_cashflow", "billno,cfpayamount", null, "billno").stream()
                .map(r -> r.getString("billno") + " " + r.getBigDecimal("cfpayamount").intValue()).collect(Collectors.toList()).toString());
    }

    @Test
    public void saveOfCurrencySwapNeedsItsPairQuoted() {
        // Loaded without the shared base data: only CNY and JPY exist, and only USD/CNY is quoted,
        // so the JPY-against-CNY pair the swap needs has no quote.
        Main.load(("{'bd_currency':[{'id':1,'number':'CNY'},{'id':4,'number':'JPY'}],'bos_org':[{'id':1}],"
                + "'bd_producttype':[{'id':952722152971330560}],'md_forexquote':[{'id':1,'entryentity':[{'fxquote':'USD/CNY','buyprice':7.2}]}],"
                + "'md_pricerule':[{'id':1,'forexquote':1}],'tm_rateswap':[{'id':11,'billno':'S1','org':1,'protecttype':952722152971330560,"
                + "'rateswaptype':'currency','currency':1,'reccurrency':4,'pricerule':1}]}").replace('\'', '"'));
        OperationResult result = run("save", "tm_rateswap", null, 11L);
        assertFalse(result.isSuccess());
        assertTrue(messages(result), messages(result).contains("JPY/CNY"));
    }

    @Test
    public void submitOccupiesCredit() {
        // Bill 11 occupies its full 300000 of the 500000 limit. Bill 13 asks for credit use but
        // names no credit limit and is refused.
        load("'tm_forex':[{'id':11,'billno':'F1','spotrate':7.2,'amount':300000,'iscredituse':true,'credituse':1},"
                + "{'id':13,'billno':'F3','spotrate':7.2,'iscredituse':true}]");
        assertEquals("[授信占用未设置，请先设置。]", messages(run("submit", "tm_forex", null, 11L, 13L)));
        assertEquals("B", status(11L));
        assertAmount("300000", used());
    }

    @Test
    public void submitResetsValidAmountsAndChecksForwardDelivery() {
        load("'tm_forex_forward':[{'id':11,'billno':'W1','bizdate':'2026-03-02','settledate':'2026-03-05','spotrate':7.25,'amount':100,"
                + "'sellamount':725},{'id':12,'billno':'W2','bizdate':'2026-03-02','settledate':'2026-03-04','spotrate':7.25,"
                + "'deliveryway':'non_deliverable'}]");
        // Both refusals arrive in one list, while bill 11 still has its valid amounts reset from
        // amount 100 and sellamount 725.
        assertEquals("[结算币不能为空。, 请按要求录入交割日。]", messages(run("submit", "tm_forex_forward", null, 11L, 12L)));
        DynamicObject forward = bill("tm_forex_forward", 11L);
        assertEquals("100 725", forward.getBigDecimal("validbuyamt").intValue() + " " + forward.getBigDecimal("validsellamt").intValue());
    }

    @Test
    public void submitOfCombinedAuditBillNeedsWorkflow() {
        // Bill 11 is marked for combined audit and cannot be submitted alone; bill 12 has neither
        // an amount nor a contract rate. With WF set, bill 11 goes through.
        load("'tm_forwrateagree':[{'id':11,'billno':'A1','amount':100,'contractrate':2,'composeaudit':true},{'id':12,'billno':'A2'}]");
        assertEquals("[组合审核的交易单不能单独提交，请通过组合交易提交。, 交易金额需要大于0。, 合约利率需要大于0。]",
                messages(run("submit", "tm_forwrateagree", null, 11L, 12L)));
        assertTrue(run("submit", "tm_forwrateagree", "WF", 11L).isSuccess());
    }

    @Test
    public void submitChecksRateSwapTerms() {
        // Among other checks, a reset frequency of 2.5 breaks the whole-number 1-to-12 rule, and
        // the receive side lacks its first-reset and reset-adjust settings.
        load("'tm_rateswap':[{'id':11,'billno':'S1','term':'1Y','enddate':'2027-03-04','org':1,'counterparty':1,'bizdate':'2026-03-02',"
                + "'startdate':'2026-03-04','endadjmethod':'m','adjustedenddate':'2027-03-04','rateswaptype':'currency',"
                + "'initpriextype':'Actual','endpriextype':'Actual','pricerule':1,'currency':2,'market':1,'amount':100,'initexamount':100,"
                + "'valuedate':'2026-03-04','basis':'a','ratetype':'rate_fixed','fixedrate':3,'reccurrency':3,'recmarket':1,'recamount':92,"
                + "'recinitexamount':-93,'recvaluedate':'2026-03-04','recbasis':'a','recratetype':'rate_float','recrefindex':1,"
                + "'recrateresettype':'t','recratequotafreq':'regular','recrateresetfreq':2.5,'paycashflow':[{}]}],"
                + "'bd_counterparty':[{'id':1}],'md_market':[{'id':1}],'md_referrate':[{'id':1}],'tm_cashflow':[{'billid':11,'cfdirection':'sell'}]");
        assertEquals("[参考利率重置频率必须为1至12的整数。, 请按要求填写“首期重置(收取)”。, 请按要求填写“重置日调整方法(收取)”。, "
                + "输入的期初本金交换金额不合法，请修改。]", messages(run("submit", "tm_rateswap", null, 11L)));
    }

    @Test
    public void submitChecksStructDepositZonesAndBondIssueRest() {
        // A single zone row breaks the two-row minimum. On the bond side, issue 1 totals 1000 and
        // submitted bill 12 holds 600, so 13 at 400 fits exactly while float bill 14 at 401 does
        // not, whichever bond entity it is.
        load("'tm_structdeposit':[{'id':11,'billno':'D1','markprice':'ctu_price','structtype':'break','zone':[{'pricey':1}],'observe':[{}]}],"
                + "'tm_bondissue':[{'id':1,'totalissueamt':1000}],'tm_bond_fix':[{'id':12,'billno':'B1','billstatus':'B','amount':600,"
                + "'bondissue':1},{'id':13,'billno':'B2','amount':400,'bondissue':1}],'tm_bond_float':[{'id':14,'billno':'B3','amount':401,"
                + "'bondissue':1}]");
        assertEquals("[收益区间至少需要两行。, 第一个或最后一个收益区间须为障碍区间。, 观察日期不能为空。, 赎回方式不能为空。]",
                messages(run("submit", "tm_structdeposit", null, 11L)));
        assertEquals("[债券交易金额超过债券发行的发行总额剩余额度。]", messages(run("submit", "tm_bond_float", null, 14L)));
        assertTrue(run("submit", "tm_bond_fix", null, 13L).isSuccess());
        assertAmount("400", bill("tm_bond_fix", 13L).getBigDecimal("buysettleamt"));
    }

    @Test
    public void bondBillsSubmittedTogetherShareTheIssueRest() {
        // The two bills draw on one remaining amount in batch order: 12 takes 600 of 1000, which
        // leaves 400 for 13's 500, so only 12 reaches B.
        load("'tm_bondissue':[{'id':1,'totalissueamt':1000}],'tm_bond_fix':[{'id':12,'billno':'B1','billstatus':'A','amount':600,"
                + "'bondissue':1},{'id':13,'billno':'B2','billstatus':'A','amount':500,'bondissue':1}]");
        assertEquals("[债券交易金额超过债券发行的发行总额剩余额度。]", messages(run("submit", "tm_bond_fix", null, 12L, 13L)));
        assertEquals("BA", bill("tm_bond_fix", 12L).getString("billstatus") + bill("tm_bond_fix", 13L).getString("billstatus"));
    }

    @Test
    public void unsubmitReleasesCreditUnlessBillIsInCombination() {
        // Bill 11's 100 is released, which drops used to 0 and removes its credit entry row. Bill
        // 12 is referenced by submitted combination C1 and stays B.
        load("'cr_creditlimit':[{'id':1,'limitamt':500,'usedamt':100,'entryentity':[{'billid':11,'amount':100}]}],"
                + "'tm_combtrade':[{'id':5,'billno':'C1','billstatus':'B','entryentity':[{'tradebill':12}]}],"
                + "'tm_forex':[{'id':11,'billstatus':'B','iscredituse':true,'credituse':1},{'id':12,'billstatus':'B','composeno':'C1'}]");
        assertEquals("[该交易在组合交易C1中被引用，不能撤销/反审核。]", messages(run("unsubmit", "tm_forex", null, 11L, 12L)));
        assertEquals("AB", status(11L) + status(12L));
        assertAmount("0", used());
        assertTrue(bill("cr_creditlimit", 1L).getDynamicObjectCollection("entryentity").isEmpty());
    }

    @Test
    public void auditOfRateSwapSetsBuySettleDateAndProfitAndLoss() {
        // The expected figures agree with 100000 USD against 92000 EUR. At EUR/USD 1.09, 100000 −
        // 100280 = −280 USD, which is −256.88 EUR, or −2003.67 CNY at 7.8. The voucherpl of 2400
        // is 100000×7.2 − 92000×7.8.
        load("'tm_rateswap':[{'id':11,'billstatus':'B','startdate':'2026-03-04','rateswaptype':'currency','initpriextype':'Actual',"
                + "'pricerule':1,'basecurrency':1,'currency':2,'initexamount':100000,'reccurrency':3,'recinitexamount':-92000},"
                + "{'id':12,'billstatus':'B','composeaudit':true}]");
        assertEquals("[组合审核的交易单不能单独审核，请通过组合交易审核。]", messages(run("audit", "tm_rateswap", null, 11L, 12L)));
        DynamicObject swap = bill("tm_rateswap", 11L);
        assertEquals("C 2026-03-04 3 EUR/USD", swap.getString("billstatus") + String.format(" %tF ", swap.getDate("buysettledate"))
                + swap.getLong("plcurrency_id") + " " + swap.getString("fxquote"));
        assertAmount("-256.88", swap.getBigDecimal("plamt").setScale(2, BigDecimal.ROUND_HALF_UP));
        assertAmount("-2003.67", swap.getBigDecimal("baseplamt").setScale(2, BigDecimal.ROUND_HALF_UP));
        assertAmount("2400", swap.getBigDecimal("voucherpl"));
        // The combined-audit bill refused above passes once combtrade_audit is set.
        assertTrue(run("audit", "tm_rateswap", "combtrade_audit", 12L).isSuccess());
    }

    @Test
    public void unauditRefusesBuySettledBillReleasesCreditAndClearsSettlement() {
        // The buy-settled option stays C. The swap's unaudit returns its 100 of credit and clears
        // the limit's used amount, and the rate swap also loses its pay bank and receive
        // settlement type.
        load("'cr_creditlimit':[{'id':1,'limitamt':500,'usedamt':100,'entryentity':[{'billid':12,'amount':100}]}],"
                + "'tm_forex_options':[{'id':11,'billstatus':'C','isbuysettle':true}],'tm_forex_swaps':[{'id':12,'billstatus':'C',"
                + "'farend':true,'credituse':1}],'tm_rateswap':[{'id':13,'billstatus':'C','paybank':1,'recsettletype':1}],"
                + "'bd_bank':[{'id':1}],'bd_settlementtype':[{'id':1}]");
        assertEquals("[交易单据已结算，反审核前请先进行反结算。]", messages(run("unaudit", "tm_forex_options", null, 11L)));
        assertTrue(run("unaudit", "tm_forex_swaps", null, 12L).isSuccess() && run("unaudit", "tm_rateswap", null, 13L).isSuccess());
        assertEquals("CAA", status(11L) + status(12L) + status(13L));
        assertAmount("0", used());
        assertNull(bill("tm_rateswap", 13L).getDynamicObject("paybank"));
        assertNull(bill("tm_rateswap", 13L).getDynamicObject("recsettletype"));
    }

    @Test
    public void unauditFromCombinationKeepsCreditAndReturnsToSubmitted() {
        load("'cr_creditlimit':[{'id':1,'limitamt':500,'usedamt':100,'entryentity':[{'billid':11,'amount':100}]}],"
                + "'tm_combtrade':[{'id':5,'billno':'C1','billstatus':'C','entryentity':[{'tradebill':11}]}],"
                + "'tm_forex':[{'id':11,'billstatus':'C','iscredituse':true,'credituse':1,'composeno':'C1'}]");
        // Without the variable, the reference from C1 blocks unaudit. With combtrade_unaudit, the
        // bill drops only to B, loses its composeno and keeps its 100 of credit.
        assertEquals("[该交易在组合交易C1中被引用，不能撤销/反审核。]", messages(run("unaudit", "tm_forex", null, 11L)));
        assertTrue(run("unaudit", "tm_forex", "combtrade_unaudit", 11L).isSuccess());
        assertEquals("B", status(11L));
        assertNull(bill("tm_forex", 11L).getString("composeno"));
        assertAmount("100", used());
    }

    @Test
    public void deleteRemovesCashFlowsPortfolioLinkAndRequestNoteMark() {
        // Deleting 11 removes its portfolio entry and cash flow 5 but leaves 99's entry and cash
        // flow 6. Deleting 12 removes backup cash flow 7 and clears the flag on request-note row
        // 31, the trade's sourcebillid.
        load("'mrm_portfolio':[{'id':1,'entrys':[{'billid':'11'},{'billid':'99'}]}],"
                + "'tm_reqnote':[{'id':3,'billno':'RN','spotinfo':[{'id':31,'spisbizbill':true}]}],"
                + "'tm_cashflow':[{'id':5,'billid':11},{'id':6,'billid':99}],'tm_cashflow_bak':[{'id':7,'billid':12}],"
                + "'tm_forex':[{'id':11,'portfolio':1},{'id':12,'sourcebillid':31,'reqnoteno':'RN','source':'reqnote'}]");
        assertTrue(run("delete", "tm_forex", null, 11L, 12L).isSuccess());
        assertFalse(exists(11L) || exists(12L));
        assertEquals("[99]", portfolio(1L));
        assertEquals("1 0", QueryServiceHelper.query("tm_cashflow", "id", null).size() + " "
                + QueryServiceHelper.query("tm_cashflow_bak", "id", null).size());
        assertFalse(bill("tm_reqnote", 3L).getDynamicObjectCollection("spotinfo").get(0).getBoolean("spisbizbill"));
    }

    @Test
    public void deleteRefusesBillWithBusinessBillAndForwardCloseOption() {
        // The link makes option 11 the source of business bill 5, and option 12 came from
        // forward_flat. Both are refused, and only 13 is deleted.
        load("'links':[['tm_forex_options',11,'tm_businessbill',5]],'tm_businessbill':[{'id':5}],"
                + "'tm_forex_options':[{'id':11},{'id':12,'source':'forward_flat'},{'id':13}]");
        assertEquals("[交易单已生成业务处理单，不允许删除。, 远期平仓自动生成的交易单不允许删除。]",
                messages(run("delete", "tm_forex_options", null, 11L, 12L, 13L)));
        assertTrue(exists(11L) && exists(12L));
        assertFalse(exists(13L));
    }
}
