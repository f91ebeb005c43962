/*
 * Refreshes structured deposit observation and forecast data on a schedule, bill by bill, unless a
 * cash flow entry already carries a fixed rate. A total-type deposit still inside its rate-fix
 * window gets its observed-day count and predicted rate recomputed. A break-type deposit not yet
 * stopped gets a new predicted mark and rate, then a barrier check that may stop observation.
 * Every bill then gets today's date in zoneobsdate, and all bills are written in one update after
 * the loop.
 */
package kd.tmc.tm.business.opservice.schedule;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.common.enums.ObsFrequeEnum;
import kd.tmc.tm.common.helper.StructDepositHelper;

/**
 * @Desc 更新结构性存款观察预测信息（用于定时）
 */
public class StructDepositObserveService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(StructDepositObserveService.class);

    /**
     * The loaded bills must include the observe entries and the built-in state fields isstopobs,
     * firstbreakdate and isobsfinish, because process and checkIsObsDate read and write them.
     */
    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        // 结构信息
        sic.add("hooktype");
        sic.add("structtype");
        sic.add("predictmark");
        sic.add("predictrate");
        sic.add("firstobsdate");
        sic.add("obstacle");
        sic.add("lastobsdate");
        sic.add("intdate");
        sic.add("hookmark");
        sic.add("markprice");
        sic.add("marktime");
        sic.add("markzone");
        sic.add("displayform");
        sic.add("zone");
        sic.add("pricex");
        sic.add("pricey");
        sic.add("bwsymbol");
        sic.add("rate");
        sic.add("basis");
        sic.add("amount");
        sic.add("workcalendar");
        sic.add("redeemtype");
        sic.add("redeemdate");
        // 定时任务
        sic.add("obsdate");
        sic.add("observe");
        sic.add("obsfreq");
        sic.add("pricemethod");
        sic.add("initialprice");
        sic.add("zoneobsdate");
        sic.add("daytype");
        sic.add("settledate");
        // 定时任务-内置
        sic.add("obssystime");
        sic.add("isstopobs");
        sic.add("firstbreakdate");
        sic.add("isobsfinish");
        return sic;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject bill : dataEntities) {
            // 判断结构性存款结构类型
            String structType = bill.getString("structtype");
            // 判断是否触发固定利率
            boolean isRateCfg = this.isRateCfg(bill);
            // 是否提前停止观察
            boolean isStopObs = (boolean) bill.get("isstopobs");
            // 获取结构性存款期初的利率固定日
            Date firstObsDate = (Date) bill.get("firstobsdate");
            Date lastObsDate = (Date) bill.get("lastobsdate");
            // The break branch compares today with the latest observation date, and falls back to
            // the first one when no last date is set.
            Date obsDate = EmptyUtil.isEmpty(lastObsDate) ? firstObsDate : lastObsDate;
            Date rateFixDate = this.getRateCfgDate(bill);
            if (EmptyUtil.isEmpty(rateFixDate)) rateFixDate = lastObsDate;
            // Fallback order for the total branch is the rate fix date from the cash flows, then
            // the last observation date, then the first observation date.
            if (EmptyUtil.isEmpty(rateFixDate)) rateFixDate = firstObsDate;
            // The window includes the rate fix date itself: with a fix date on the 10th, a run on
            // the 10th still recomputes and a run on the 11th does not.
            if (!isRateCfg && "total".equals(structType) && !TcDateUtils.getCurrentDate().after(rateFixDate)) {
                // 判断当天是否是结构性存款观察日
                boolean isObs = StructDepositHelper.isObsTotalPredictRate(new ModelAgent(bill));
                logger.info("isObs = " + isObs);
                if (isObs) {
                    // 若是观察日 - 观察天数+1
                    BigDecimal M = bill.getBigDecimal("predictmark");
                    bill.set("predictmark", M.add(Constants.ONE));
                }
                // 测算预测收益率
                BigDecimal rate = StructDepositHelper.callTotalPredictResult(new ModelAgent(bill));
                bill.set("predictrate", rate);
            } else if (!isRateCfg && "break".equals(structType)
                    && !isStopObs && !TcDateUtils.getCurrentDate().after(obsDate)) {
                // 测算最新预测结果
                BigDecimal[] result = StructDepositHelper.callBreakPredictResult(new ModelAgent(bill), false);
                // 保存预测数据
                bill.set("predictmark", result[0]);
                // The helper returns the predicted mark at index 0 and the predicted rate at index
                // 1.
                bill.set("predictrate", result[1]);
                // 测算是否为历史价格障碍价
                BigDecimal predictMark = bill.getBigDecimal("predictmark");
                this.checkBreakZoneObstacle(bill, predictMark);
            }
            // 更新观察日
            bill.set("zoneobsdate", TcDateUtils.getCurrentDate());
        }
        // Bills are saved only after the loop, so an exception on any bill leaves the whole batch
        // unsaved.
        SaveServiceHelper.update(dataEntities);
    }

    /**
     * 判断是否触发固定利率
     * @param bill，结构性存款对象
     * @return 是否触发固定利率，true-是；false-否
     * */
    private boolean isRateCfg(DynamicObject bill) {
        // True when any tm_cashflow record of this bill has an entry row with cfisratecfg set.
        QFilter filter = new QFilter("billid", "=", bill.getLong("id"));
        filter.and(new QFilter("entrys.cfisratecfg", "=", Boolean.TRUE));
        return TmcDataServiceHelper.exists("tm_cashflow", filter.toArray());
    }

    /**
     * 获取结构性存款利率固定日
     * @param bill，结构性存款对象
     * @return 利率固定日
     * */
    private Date getRateCfgDate(DynamicObject bill) {
        QFilter filter = new QFilter("billid", "=", bill.getLong("id"));
        DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow", "billno,cfratefixdate", filter.toArray());
        for (DynamicObject cashFlow : cashFlows) {
            // Only a cash flow whose billno is "2" counts, and the first entry row of the first
            // such record with entries gives the date. Null comes back when none qualifies, and
            // process then falls back to an observation date.
            if ("2".equals(cashFlow.getString("billno"))
                    && EmptyUtil.isNoEmpty(cashFlow.getDynamicObjectCollection("entrys"))) {
                return cashFlow.getDynamicObjectCollection("entrys").get(0).getDate("cfratefixdate");
            }
        }
        return null;
    }

    /**
     * 判断是否是历史价格障碍
     * @param bill，结构性存款对象
     * @param predictMark，预测挂钩标的物价格
     * */
    private void checkBreakZoneObstacle(DynamicObject bill, BigDecimal predictMark) {
        // Both checks run before the test, so checkIsObsDate may flag a matching observe row as
        // finished even when no barrier is broken.
        boolean isBreak = StructDepositHelper.isBreakRateObstacle(new ModelAgent(bill), predictMark);
        boolean isObsDate = this.checkIsObsDate(bill);
        logger.info("isBreak = " + isBreak + "; isObsDate" + isObsDate);
        // The break branch of process skips bills already flagged isstopobs, which is why this
        // block can run only once per bill.
        if (isBreak && isObsDate) {
            bill.set("isstopobs", Boolean.TRUE);
            // 保存第一次敲破日期为当前日期，即只记录第一次敲破日期
            bill.set("firstbreakdate", TcDateUtils.getCurrentDate());
        }
    }

    /**
     * 判断是否是观察日
     * @param bill，结构性存款对象
     * @return 是否是指定日期
     * */
    private boolean checkIsObsDate(DynamicObject bill) {
        String obsFreq = bill.getString("obsfreq");
        // For these periodic frequencies, today counts only when it equals the day-truncated
        // obssystime of an observe row. The first matching row is flagged isobsfinish and the scan
        // stops there.
        if (ObsFrequeEnum.month.getValue().equals(obsFreq)
                || ObsFrequeEnum.season.getValue().equals(obsFreq)
                || ObsFrequeEnum.half_year.getValue().equals(obsFreq)
                || ObsFrequeEnum.year.getValue().equals(obsFreq)) {
            DynamicObjectCollection observes = bill.getDynamicObjectCollection("observe");
            for (DynamicObject observe : observes) {
                Date obsDate = TcDateUtils.truncateDate(observe.getDate("obssystime"));
                if (EmptyUtil.isNoEmpty(obsDate) && obsDate.compareTo(TcDateUtils.getCurrentDate()) == 0) {
                    observe.set("isobsfinish", Boolean.TRUE);
                    return true;
                }
            }
            return false;
        } else {
            Date firstObsDate = bill.getDate("firstobsdate");
            // Any other frequency treats every day from firstobsdate onward as an observation day:
            // a first date on the 1st and a run on the 5th gives true. firstobsdate must be
            // non-null.
            return firstObsDate.compareTo(TcDateUtils.getCurrentDate()) <= 0;
        }
    }
}
