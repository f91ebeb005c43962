/*
 * Gives the profit-and-loss records of three fixed trade types sequential bill numbers, and sets
 * their modify time back to their create time. beforeExecuteSqlWithResult runs in a new
 * transaction and runs dataUpgrade only when the metadata has no deployment record for a named tbo
 * script. On any exception it returns a failed result carrying the stack trace and marks the
 * transaction for rollback. dataUpgrade streams the matching rows and keeps one counter for the
 * type its comment marks as structured deposit and one for the others. It sends updates in batches
 * of 500.
 */
package kd.tmc.tbo.business.opservice.pnl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 利率、结构性存款损益信息数据升级
 */
public class PlRateStructDataUpgradeService implements IUpgradeService {
    private static final Log logger = LogFactory.getLog(PlRateStructDataUpgradeService.class);

    /**
     * The inner join keeps only records whose trade bill exists in t_tm_trade. With no ORDER BY,
     * numbers follow the order the database returns rows.
     */
    private String SELECT_RATE_SQL = "select p.fid pfid,p.ftradetypeid ftradetypeid from t_tbo_plinfo p,t_tm_trade t where p.ftradebillid = t.fid and p.ftradetypeid in (952722152971330560,941771935417643008,1062099683381586944)";
    /**
     * Parameter order is bill number, then record id, matching the arrays built in dataUpgrade.
     */
    String UPDATE_PLINFO = "update t_tbo_plinfo set fbillno=?, fmodifytime=fcreatetime where fid=?";

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        try(TXHandle handle = TX.requiresNew()){
            UpgradeResult result = new UpgradeResult();
            result.setEl("warning");
            try {
                result.setLog(ResManager.loadKDString("开始执行利率类、结构性存款损益信息数据升级。", "PlRateStructDataUpgradeService_0", "tmc-tm-business", new Object[]{}));

                String sql = "select count(1) as recordcount from t_bas_deployinfodetail left join t_bas_deployinfoentry on t_bas_deployinfoentry.fentryid = t_bas_deployinfodetail.fentryid " +
                        "where t_bas_deployinfodetail.ffilename ='kd_1.5.216_tbo_update.sql' and t_bas_deployinfoentry.fappid ='tbo'";

                // Yields 0 when the count query returns no row, which lets the upgrade run.
                int recordCount = DB.query(DBRouteConst.META, sql, rs -> {
                    if(rs.next()){
                        return rs.getInt("recordcount");
                    }
                    return 0;
                });
                // A non-zero count means the script is already recorded as deployed, so numbering
                // is skipped and the result only logs start and end.
                if(recordCount == 0){
                    dataUpgrade();
                }

                result.setLog(ResManager.loadKDString("结束执行利率类、结构性存款损益信息数据升级。", "PlRateStructDataUpgradeService_1", "tmc-tm-business", new Object[]{}));
            } catch (Exception e) {
                StringBuilder sb = new StringBuilder();
                StackTraceElement[] stackTrace = e.getStackTrace();

                for (StackTraceElement stackTraceElement : stackTrace) {
                    String s = stackTraceElement.toString();
                    sb.append(s);
                    sb.append("\n");
                }
                // An exception with an empty stack trace reports only its message; otherwise the
                // message is appended after the trace lines.
                if (EmptyUtil.isEmpty(sb)) {
                    result.setErrorInfo(e.getMessage());
                } else {
                    sb.append("message：").append(e.getMessage());
                    result.setErrorInfo(sb.toString());
                }
                result.setSuccess(false);
                logger.info(e.getMessage());
                logger.info(result.getErrorInfo());
                //异常要回滚事务
                handle.markRollback();
            }
            return result;
        }
    }

    private void dataUpgrade() {
        DataSet dataSet = DB.queryDataSet("PlRateStructDataUpgradeService_DataSet", DBRouteConst.TC, SELECT_RATE_SQL);
        try {

        //更新损益信息编号
        List<Object[]> updatePlinfoParamList = new ArrayList<>(500);
        int rateNo = 0;  //利率编号
        int structNo = 0; //结构性存款编号

        // Each row advances exactly one of the two counters, so each series starts at 1 and has no
        // gaps.
        while(dataSet.hasNext()){
            Row row = dataSet.next();
            Long pfid = row.getLong("pfid");
            Long ftradetypeid = row.getLong("ftradetypeid");
            String billno;
            //结构性存款交易类型
            if(1062099683381586944L == ftradetypeid.longValue()){
                structNo ++ ;
                billno = "PnL_SD"+String.format("%08d",structNo);
            }else{
                rateNo ++ ;
                billno = "PnL_IR"+String.format("%08d",rateNo);
            }

            Object[] updatePlinfoParams = new Object[2];
            updatePlinfoParams[0] = billno;
            updatePlinfoParams[1] = pfid;
            updatePlinfoParamList.add(updatePlinfoParams);

            // Flushing at 500 and clearing bounds the parameter list; the check after the loop
            // sends any remainder.
            if(updatePlinfoParamList.size() == 500){
                exeSqlBatch(UPDATE_PLINFO, updatePlinfoParamList);
                updatePlinfoParamList.clear();
            }
        }

        //更新损益信息编号的数据
        if (updatePlinfoParamList.size() > 0) {
            exeSqlBatch(UPDATE_PLINFO, updatePlinfoParamList);
        }

        } finally {
            //关闭数据集
            closeDataSet(dataSet);
        }

    }

    /**
     *释放资源
     * @param dataSet
     */
    private void closeDataSet(DataSet dataSet){
        // Null check keeps cleanup from throwing if the data set was never created.
        if(dataSet!=null){
            dataSet.close();
        }
    }

    /**
     * 执行一组Sql语句
     * @param sql
     * @param paramList
     */
    private void exeSqlBatch(String sql, List<Object[]> paramList){
        // Runs against the same TC route the rows were read from.
        DB.executeBatch(DBRouteConst.TC,sql,paramList);
    }
}
