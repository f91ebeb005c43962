/*
 * Rebuilds the forex profit-and-loss extension data during an upgrade. beforeExecuteSqlWithResult
 * opens a new transaction and checks the deploy log for one tbo script file name, and it calls
 * dataUpgrade only when no such record exists. dataUpgrade streams joined pl info, trade, forex
 * detail and business record rows. For each row it picks the standard, buy and sell currencies,
 * the amounts and the rate by product type, looking up business bills, option terms and currency
 * precision as needed. It then writes bill numbers to t_tbo_plinfo and inserts or updates
 * t_tbo_plinfo_e in batches of 500, sharing one precision cache across all calAmt calls.
 */
package kd.tmc.tbo.business.opservice.pnl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.enums.PlCalcMethodEnum;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 外汇类损益信息数据升级服务
 */
public class PlForexDataUpgradeService implements IUpgradeService {

    private static final Log logger = LogFactory.getLog(PlForexDataUpgradeService.class);

    /**
     * Inner joins each pl info to its trade, forex trade detail and business record, so a pl info
     * missing any of the three is not read; only the four listed trade type ids are selected, and
     * there is no ORDER BY.
     */
    private String SELECT_SQL = "select p.fid pfid, p.ftradebillid tradeid,p.fswapdir swapdir,p.ftradetypeid tradetype,p.fbizrecordid bizrecordid,p.fbizop bizop,p.fsrcbizbillid srcbizbill,"
            + " p.fmodifytime modifytime,p.fcreatetime createtime,t.fcurrencyid buycurrencyid,t.famount buyamount,t.ftradedirect tradedirect,"
            + "f.fsellcurrencyid sellcurrencyid,f.ffxquote fxquote,f.fpair pair,f.fsellamount sellamount,f.fspotrate spotrate,f.fforwrate forwrate,"
            + "f.fbuycurrency_far farbuycurrency,f.fbuyamount_far farbuyamount,b.frestamt restamt,b.fexrate recordexrate "
            + "from t_tbo_plinfo p,t_tm_trade t,t_tm_trade_f f ,t_tm_bizrecord b "
            + "where p.ftradebillid = t.fid and t.fid=f.fid and p.fbizrecordid=b.fid and p.ftradetypeid in ("
            + "937486862912605184,937487193708953600,"
            + "937487388609891328,941773368233832448)";

    /**
     * Parameters are the new bill number then the pl info id; the modify time is reset to the
     * create time in the same statement.
     */
    String UPDATE_PLINFO = "update t_tbo_plinfo set fbillno=?, fmodifytime=fcreatetime where fid=?";
    /**
     * The extension row reuses the pl info id as its own fid; the fourteen values must follow the
     * order built in dataUpgrade, where createtime fills fupdatedate and restamt fills
     * fbizrestamt.
     */
    String INSERT_PLINFO_E = "insert into t_tbo_plinfo_e(fid,fsellcurrencyid,fsellamount,fbuycurrencyid,fbuyamount,fstandardcurrencyid,famount,fexrate,"
            + "fupdatedate,fbizrestamt,fplcalcmethod,foptiontype,fpremiumcurrencyid,fpremium) values(?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
    /**
     * Same thirteen values as the insert, with the id moved to the end for the WHERE clause.
     */
    String UPDATE_PLINFO_E = "update t_tbo_plinfo_e set fsellcurrencyid=?,fsellamount=?,fbuycurrencyid=?,fbuyamount=?,fstandardcurrencyid=?,famount=?,fexrate=?,"
            + "fupdatedate=?,fbizrestamt=?,fplcalcmethod=?,foptiontype=?,fpremiumcurrencyid=?,fpremium=? where fid =?";

    /**
     * Option terms read only for option trades; fexchangerate becomes the row's rate.
     */
    String SELECT_TREAD_O = "select fexchangerate,foptiontype,fpremcurrencyid,fpremium from t_tm_trade_o where fid=?";
    String SELECT_PLINFO_E = "select fid from t_tbo_plinfo_e where fid=?";
    /**
     * Read only when isMaudateOrdeferTrade holds; its amount and rate replace the trade's own for
     * forwards and swaps.
     */
    String SELECT_BUSINESSBILL = "select fbizamt1,fexratedey from t_tm_businessbill where fid=?";


    /**
     * The result is always set to warning level and carries start and end log text; any exception
     * turns it into a failure whose error info holds the stack trace, and the new transaction is
     * marked for rollback.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try (TXHandle handle = TX.requiresNew()) {
            UpgradeResult result = new UpgradeResult();
            result.setEl("warning");
            try {
                result.setLog(ResManager.loadKDString("开始执行外汇类损益信息数据升级。", "PlForexDataUpgradeService_0", "tmc-tm-business", new Object[0]));
                // A nonzero count of deploy entries for this tbo script file skips the data
                // upgrade entirely.
                String sql = "select count(1) as recordcount from t_bas_deployinfodetail "
                        + "left join t_bas_deployinfoentry on t_bas_deployinfoentry.fentryid = t_bas_deployinfodetail.fentryid "
                        + "where t_bas_deployinfodetail.ffilename ='kd_1.5.229_tbo_update.sql' and t_bas_deployinfoentry.fappid ='tbo'";
                // Yields the first row's count, or 0 when the query returns no row.
                int recordCount = DB.query(DBRouteConst.META, sql, rs -> {
                    while (rs.next())
                        return rs.getInt("recordcount");
                    return 0;
                });
                if(recordCount == 0) {
                    dataUpgrade();
                }
                result.setLog(ResManager.loadKDString("结束执行外汇类损益信息数据升级。", "PlForexDataUpgradeService_1", "tmc-tm-business", new Object[0]));
            } catch (Exception ex) {
                // One stack frame per line followed by the message; an exception with no frames
                // reports only its message.
                StringBuilder sb = new StringBuilder();
                StackTraceElement[] stackTrace = ex.getStackTrace();
                for (StackTraceElement stackTraceElement : stackTrace) {
                    String s = stackTraceElement.toString();
                    sb.append(s);
                    sb.append("\n");
                }
                if (EmptyUtil.isEmpty(sb)) {
                    result.setErrorInfo(ex.getMessage());
                } else {
                    sb.append("message：").append(ex.getMessage());
                    result.setErrorInfo(sb.toString());
                }
                result.setSuccess(false);
                logger.info(ex.getMessage());
                logger.info(result.getErrorInfo());
                handle.markRollback();
            }
            return result;
        }
    }

    /**
     * Called only from beforeExecuteSqlWithResult, so its batch writes run inside that new
     * transaction; the main data set is closed in finally even when a write throws.
     */
    private void dataUpgrade() {
        DataSet dataSet = DB.queryDataSet("PlForexDataUpgradeService_Trade_DataSet", DBRouteConst.TC, SELECT_SQL);
        try {
        // Bill numbers restart at 1 on every run and follow the order in which rows come back.
        int no = 0;
        // Pending parameter sets for the three statements; each list is flushed at 500 entries and
        // once more after the loop.
        List<Object[]> updatePlinfoParamList = new ArrayList<>(500);
        List<Object[]> updatePlinfoeParamList = new ArrayList<>(500);
        List<Object[]> insertPlinfoeParamList = new ArrayList<>(500);
        // 币别金额精度缓存
        Map<Long, Integer> currencyMap = new HashMap<>(16);
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long pfid = row.getLong("pfid");
            Long tradeid = row.getLong("tradeid");
            Long tradetype = row.getLong("tradetype");
            Long srcbizbill = row.getLong("srcbizbill");
            String bizop = row.getString("bizop");
            String swapdir = row.getString("swapdir");
            String fxquote = row.getString("fxquote");
            String pair = row.getString("pair");
            Date createtime = row.getDate("createtime");
            Long buycurrencyid = row.getLong("buycurrencyid");
            Long sellcurrencyid = row.getLong("sellcurrencyid");
            Long farbuycurrency = row.getLong("farbuycurrency");
            BigDecimal buyamount = row.getBigDecimal("buyamount");
            BigDecimal spotrate = row.getBigDecimal("spotrate");
            BigDecimal forwrate = row.getBigDecimal("forwrate");
            BigDecimal farbuyamount = row.getBigDecimal("farbuyamount");
            String tradedirect = row.getString("tradedirect");
            BigDecimal restamt = row.getBigDecimal("restamt");

            // The trade type id is converted to a string for the enum lookup.
            ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumById(String.valueOf(tradetype));

            // isSrcTrade holds when bizop and source bill are both empty, isMaudateOrdeferTrade
            // when both are set; with only one set neither holds, and forward and swap rows keep a
            // null standard currency, zero amount and rate one.
            boolean isSrcTrade = isSrcTrade(bizop, srcbizbill);
            boolean isMaudateOrdeferTrade = isMaudateOrdeferTrade(bizop, srcbizbill);
            BigDecimal fbizamt1 = BigDecimal.ZERO;
            BigDecimal fexratedey = BigDecimal.ZERO;
            // Only the first business bill row is used; if none matches, amount and rate stay
            // zero.
            if(isMaudateOrdeferTrade) {
                DataSet businessbillDs = selectBusinessBillByid(srcbizbill);
                if (businessbillDs.hasNext()) {
                    Row businessbill = businessbillDs.next();
                    fbizamt1 = businessbill.getBigDecimal("fbizamt1");
                    fexratedey = businessbill.getBigDecimal("fexratedey");
                }
                closeDataSet(businessbillDs);
            }
            Long standardcurrencyid = null;
            BigDecimal standardcurrencyamt = BigDecimal.ZERO;
            Long buycurrency = null;
            BigDecimal buycurrencyamt = BigDecimal.ZERO;
            Long sellcurrency = null;
            BigDecimal sellcurrencyamt = BigDecimal.ZERO;
            BigDecimal exrate = BigDecimal.ONE;
            //期权参数
            String fplcalcmethod = "";
            // Non-option rows store these as an empty method and type, premium currency 0 and zero
            // premium.
            String optiontype = "";
            Long fpremcurrencyid = 0L;
            BigDecimal fpremium = BigDecimal.ZERO;

            switch (productTypeEnum) {
                // When tradedirect is "sell" the buy side gets sellcurrencyid and the sell side
                // buycurrencyid; any value other than buy or sell puts sellcurrencyid on both
                // sides.
                case FOREXSPOT:
                    standardcurrencyid = buycurrencyid;
                    standardcurrencyamt = buyamount;
                    buycurrency = "buy".equals(tradedirect)? buycurrencyid : sellcurrencyid;
                    sellcurrency = "sell".equals(tradedirect)? buycurrencyid : sellcurrencyid;
                    exrate = spotrate;
                    // Both side amounts come from the record's remaining amount restamt, not
                    // buyamount: the side equal to the standard currency gets restamt unchanged
                    // and the other side is converted at exrate.
                    buycurrencyamt = calAmt(buycurrency,standardcurrencyid,fxquote,pair,restamt,exrate,currencyMap);
                    sellcurrencyamt = calAmt(sellcurrency,standardcurrencyid,fxquote,pair,restamt,exrate,currencyMap);
                    break;
                // Original trades use the trade amount and spot rate, and isMaudateOrdeferTrade
                // rows use the business bill amount and rate; the two flags never hold together.
                case FOREXFORWARD:
                    if(isSrcTrade) {
                        standardcurrencyid = buycurrencyid;
                        standardcurrencyamt = buyamount;
                        exrate = spotrate;
                    }
                    if(isMaudateOrdeferTrade) {
                        standardcurrencyid = buycurrencyid;
                        standardcurrencyamt = fbizamt1;
                        exrate = fexratedey;
                    }
                    buycurrency = "buy".equals(tradedirect)? buycurrencyid : sellcurrencyid;
                    sellcurrency = "sell".equals(tradedirect)? buycurrencyid : sellcurrencyid;
                    buycurrencyamt = calAmt(buycurrency,standardcurrencyid,fxquote,pair,restamt,exrate,currencyMap);
                    sellcurrencyamt = calAmt(sellcurrency,standardcurrencyid,fxquote,pair,restamt,exrate,currencyMap);
                    break;
                case FOREXSWAPS:
                    if(isSrcTrade) {
                        // A swapdir of isnear uses the near buy currency, amount and spot rate;
                        // any other value uses the far buy currency, far amount and forward rate.
                        standardcurrencyid = "isnear".equals(swapdir) ? buycurrencyid : farbuycurrency;
                        standardcurrencyamt = "isnear".equals(swapdir) ? buyamount : farbuyamount;
                        exrate = "isnear".equals(swapdir) ? spotrate : forwrate;
                    }
                    if(isMaudateOrdeferTrade) {
                        standardcurrencyamt = fbizamt1;
                        standardcurrencyid = "isnear".equals(swapdir) ? buycurrencyid : farbuycurrency;
                        exrate = fexratedey;
                    }
                    // The near leg keeps the trade direction and the far leg reverses it, for
                    // example isfar with sell gives buy side buycurrencyid and sell side
                    // sellcurrencyid; a swapdir that is neither isnear nor isfar puts
                    // sellcurrencyid on both sides.
                    buycurrency = ("isnear".equals(swapdir) && "buy".equals(tradedirect)) || ("isfar".equals(swapdir) && "sell".equals(tradedirect))?buycurrencyid:sellcurrencyid;
                    sellcurrency = ("isnear".equals(swapdir) && "sell".equals(tradedirect)) || ("isfar".equals(swapdir) && "buy".equals(tradedirect))?buycurrencyid:sellcurrencyid;
                    buycurrencyamt = calAmt(buycurrency,standardcurrencyid,fxquote,pair,restamt,exrate,currencyMap);
                    sellcurrencyamt = calAmt(sellcurrency,standardcurrencyid,fxquote,pair,restamt,exrate,currencyMap);
                    break;
                case FOREXOPTION:
                    // Options always use exchange-rate netting; if no option row exists, the rate
                    // stays one and the premium fields stay at their defaults.
                    fplcalcmethod = PlCalcMethodEnum.EXCHANGE_RATE_NETTING.getValue();
                    standardcurrencyid = buycurrencyid;
                    standardcurrencyamt = buyamount;
                    buycurrency = "buy".equals(tradedirect)? buycurrencyid : sellcurrencyid;
                    sellcurrency = "sell".equals(tradedirect)? buycurrencyid : sellcurrencyid;
                    // 交易要素期权业务单据
                    DataSet option = selectTradeOptionByid(tradeid);
                    if (option.hasNext()) {
                        Row op = option.next();
                        exrate = op.getBigDecimal("fexchangerate");
                        optiontype = op.getString("foptiontype");
                        fpremcurrencyid = op.getLong("fpremcurrencyid");
                        fpremium = op.getBigDecimal("fpremium");
                    }
                    closeDataSet(option);
                    buycurrencyamt = calAmt(buycurrency,standardcurrencyid,fxquote,pair,restamt,exrate,currencyMap);
                    sellcurrencyamt = calAmt(sellcurrency,standardcurrencyid,fxquote,pair,restamt,exrate,currencyMap);
                    break;
                // Other product types keep null currencies, zero amounts and rate one, but they
                // still get a bill number and an extension row.
                default:
                    break;
            }

            no++;
            // For example, the 12th row gets PnL_FX00000012; numbers above eight digits simply
            // print wider.
            String billno = "PnL_FX" + String.format("%08d",no);

            Object[] updatePlinfoParams = new Object[]{ billno, pfid };
            updatePlinfoParamList.add(updatePlinfoParams);
            if (updatePlinfoParamList.size() == 500) {
                exeSqlBatch(UPDATE_PLINFO, updatePlinfoParamList);
                updatePlinfoParamList.clear();
            }

            // One lookup per row chooses insert or update, so a rerun overwrites existing
            // extension rows instead of adding new ones.
            if(!exsitPlinfo_e(pfid)) {
                Object[] insertPlinfoeParams = new Object[]{ pfid,sellcurrency,sellcurrencyamt,buycurrency,buycurrencyamt,
                        standardcurrencyid,standardcurrencyamt,exrate,createtime,restamt,fplcalcmethod,optiontype,fpremcurrencyid,fpremium };
                insertPlinfoeParamList.add(insertPlinfoeParams);
                if (insertPlinfoeParamList.size() == 500) {
                    exeSqlBatch(INSERT_PLINFO_E, insertPlinfoeParamList);
                    insertPlinfoeParamList.clear();
                }
            } else {
                // Same values as the insert with pfid moved last to match UPDATE_PLINFO_E.
                Object[] updatePlinfoeParams = new Object[]{ sellcurrency,sellcurrencyamt,buycurrency,buycurrencyamt,
                        standardcurrencyid,standardcurrencyamt,exrate,createtime,restamt,fplcalcmethod,optiontype,fpremcurrencyid,fpremium,pfid };
                updatePlinfoeParamList.add(updatePlinfoeParams);
                if (updatePlinfoeParamList.size() == 500) {
                    exeSqlBatch(UPDATE_PLINFO_E, updatePlinfoeParamList);
                    updatePlinfoeParamList.clear();
                }
            }

        }
        // Remaining partial batches are flushed in this order: pl info updates, then extension
        // inserts, then extension updates.
        if (updatePlinfoParamList.size() > 0) {
            exeSqlBatch(UPDATE_PLINFO, updatePlinfoParamList);
        }
        if (insertPlinfoeParamList.size() > 0) {
            exeSqlBatch(INSERT_PLINFO_E, insertPlinfoeParamList);
        }
        if (updatePlinfoeParamList.size() > 0) {
            exeSqlBatch(UPDATE_PLINFO_E, updatePlinfoeParamList);
        }
        } finally {
            closeDataSet(dataSet);
        }
    }

    /**
     * The first argument is the side currency being priced, and callers pass restamt as
     * standardcurrencyamt. Precision comes from the currency table and is cached per id; an id
     * with no currency row falls back to 6 and is not cached, so it is queried again on the next
     * call.
     */
    private BigDecimal calAmt(Long buycurrency, Long standardcurrencyid, String fxquote,
                              String pair, BigDecimal standardcurrencyamt, BigDecimal exrate, Map<Long, Integer> currencyMap) {
        // A quote equal to the pair multiplies by the rate, otherwise the amount is divided by it.
        boolean isSame = StringUtils.equals(fxquote, pair);//报价方式是否与货币对一致
        int amtprecision = 6;
        BigDecimal amount;//计算后币别金额
        if (currencyMap.containsKey(buycurrency)) {
            amtprecision = currencyMap.get(buycurrency);
        } else {
            String sql = "select famtprecision from t_bd_currency where fid = ?";
            DataSet dataSet = DB.queryDataSet("PlForexDataUpgradeService_OptionTrade", DBRouteConst.SYS, sql, new Object[]{buycurrency});
            if (dataSet.hasNext()) {
                amtprecision = dataSet.next().getInteger("famtprecision");
                currencyMap.put(buycurrency, amtprecision);
            }
            closeDataSet(dataSet);
        }
        if(isSame) {
            // For example, 1000 × 6.5 at precision 2 gives 6500.00; the side equal to the standard
            // currency keeps the amount without rescaling.
            BigDecimal amt = standardcurrencyamt.multiply(exrate).setScale(amtprecision, RoundingMode.HALF_UP);
            if(Objects.equals(buycurrency, standardcurrencyid)) {
                amount = standardcurrencyamt;
            } else {
                amount = amt;
            }
        } else {
            if(Objects.equals(buycurrency, standardcurrencyid)) {
                amount = standardcurrencyamt;
            } else {
                // A rate that EmptyUtil treats as empty yields zero instead of a division; for
                // example, 1000 / 7.2 at precision 2 with HALF_UP gives 138.89.
                amount = EmptyUtil.isEmpty(exrate) ? BigDecimal.ZERO : standardcurrencyamt.divide(exrate, amtprecision, RoundingMode.HALF_UP);
            }
        }

        return amount;
    }

    /**
     * Tolerates null so callers can close without checking.
     */
    private void closeDataSet(DataSet dataSet) {
        if (dataSet != null)
            dataSet.close();
    }

    private DataSet selectBusinessBillByid(Long srcbizbill) {
        return DB.queryDataSet("PlForexDataUpgradeService_businessbill", DBRouteConst.TC, SELECT_BUSINESSBILL, new Object[]{srcbizbill});
    }

    /**
     * Opens and closes a query only to test whether any extension row has this id.
     */
    private boolean exsitPlinfo_e(Long fid) {
        DataSet dataSet = DB.queryDataSet("PlForexDataUpgradeService_plinfo_e", DBRouteConst.TC, SELECT_PLINFO_E, new Object[]{fid});
        boolean exsit =  dataSet.hasNext();
        closeDataSet(dataSet);
        return exsit;
    }

    private DataSet selectTradeOptionByid(Long fid) {
        return DB.queryDataSet("PlForexDataUpgradeService_OptionTrade", DBRouteConst.TC, SELECT_TREAD_O, new Object[]{fid});
    }

    private boolean isSrcTrade(String bizop, Long srcbizbill) {
        return EmptyUtil.isEmpty(bizop) && EmptyUtil.isEmpty(srcbizbill);
    }

    private boolean isMaudateOrdeferTrade(String bizop, Long srcbizbill) {
        return !EmptyUtil.isEmpty(bizop) && !EmptyUtil.isEmpty(srcbizbill);
    }


    /**
     * Every batch goes to the TC route, the same route SELECT_SQL reads from.
     */
    private void exeSqlBatch(String sql, List<Object[]> paramList) {
        DB.executeBatch(DBRouteConst.TC, sql, paramList);
    }

}
