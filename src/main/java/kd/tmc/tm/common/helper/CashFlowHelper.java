/*
 * Moves cash flow rows between tm_cashflow and tm_cashflow_bak, queries a bill's cash flow plan,
 * and finds the coupon period around a date. Backup and restore both load full objects, clone them
 * into the other entity's type and return them unsaved, so the caller must save them.
 * getParam_CalAccrual expects the date-ordered rows from queryCashFlow.
 */
package kd.tmc.tm.common.helper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.common.enums.CashFlowTypeEnum;

import org.apache.commons.math3.util.Pair;

/**
 * 现金流的备份、恢复与查询。
 * <p>生命周期单审核前把交易单的现金流备份到 tm_cashflow_bak：备份行用新id，cfbizbillid 记生命周期单id，cfsrcid 记原现金流id，
 * 分录保留原id（生命周期单按分录id引用重置行）。反审核时按原id恢复为 tm_cashflow。</p>
 */
public class CashFlowHelper {

    private static final String CASHFLOW = "tm_cashflow";

    private static final String CASHFLOW_BAK = "tm_cashflow_bak";

    /**
     * 复制满足条件的现金流为备份（未保存），备份归属于生命周期单 bizBillId。
     */
    public static DynamicObject[] copyCashFlow(QFilter[] filters, long bizBillId) {
        // A fresh empty backup object supplies only the target type for cloning.
        DynamicObjectType bakType = TmcDataServiceHelper.newDynamicObject(CASHFLOW_BAK).getDynamicObjectType();
        List<DynamicObject> baks = new ArrayList<>();
        for (DynamicObject cashFlow : loadFull(CASHFLOW, filters)) {
            DynamicObject bak = (DynamicObject) OrmUtils.clone(cashFlow, bakType, true, false);
            // A new global id keeps the backup from colliding with the source row.
            bak.set("id", DBServiceHelper.genGlobalLongId());
            // The source id is kept so that returnCashFlow can restore the row under its original
            // id.
            bak.set("cfsrcid", cashFlow.getPkValue());
            bak.set("cfbizbillid", bizBillId);
            baks.add(bak);
        }
        return baks.toArray(new DynamicObject[0]);
    }

    /**
     * 把满足条件的备份还原为现金流（未保存），现金流和分录都取回原id。
     */
    public static DynamicObject[] returnCashFlow(QFilter[] filters) {
        // A fresh empty tm_cashflow object supplies only the target type for cloning.
        DynamicObjectType cashFlowType = TmcDataServiceHelper.newDynamicObject(CASHFLOW).getDynamicObjectType();
        List<DynamicObject> cashFlows = new ArrayList<>();
        for (DynamicObject bak : loadFull(CASHFLOW_BAK, filters)) {
            DynamicObject cashFlow = (DynamicObject) OrmUtils.clone(bak, cashFlowType, true, false);
            // Restoring the original id makes saving the result recreate the row the trade bill
            // used before.
            cashFlow.set("id", bak.getLong("cfsrcid"));
            cashFlows.add(cashFlow);
        }
        return cashFlows.toArray(new DynamicObject[0]);
    }

    /**
     * 一张单据（交易单或债券发行）的现金流计划，按支付日升序。
     */
    public static DynamicObjectCollection queryCashFlow(long billId) {
        // Returns plain query rows ordered by pay date, which is the order getParam_CalAccrual
        // needs.
        return QueryServiceHelper.query(CASHFLOW, "id,billno,cftype,cfpaydate,cfpayamount,cfprincipal,cfdiscfactor",
                new QFilter[]{new QFilter("billid", "=", billId)}, "cfpaydate asc");
    }

    /**
     * 计算某日票面利息所需的付息期：上一付息日（该日及之前最近的付息日，没有时取计息起始日）和下一付息行（该日之后的第一笔付息）。
     * 该日已过最后一笔付息时，取最后一个付息期（最后一笔之前的付息日，和最后一笔）。本金行（cftype 为 capital）不是付息行。
     * 现金流须按支付日升序。
     */
    public static Pair<Date, DynamicObject> getParam_CalAccrual(DynamicObjectCollection cashFlows, Date date, Date accrueFrom) {
        Date lastPayDate = accrueFrom;
        Date beforeLastPayDate = accrueFrom;
        DynamicObject lastRow = null;
        for (DynamicObject row : cashFlows) {
            // Principal rows are skipped, so they never become a pay date or the next coupon.
            if (CashFlowTypeEnum.capital.getValue().equals(row.getString("cftype"))) {
                continue;
            }
            Date payDate = row.getDate("cfpaydate");
            // A pay date equal to date is not after it, so it counts as the last pay date. With
            // coupons in March, June and September and a July date, the result is (June, September
            // row).
            if (payDate.after(date)) {
                return new Pair<>(lastPayDate, row);
            }
            beforeLastPayDate = lastPayDate;
            lastPayDate = payDate;
            lastRow = row;
        }
        // Reached when no coupon falls after date: a date past September also gives (June,
        // September row). With no coupon rows the result is (accrueFrom, null).
        return new Pair<>(beforeLastPayDate, lastRow);
    }

    private static List<DynamicObject> loadFull(String entity, QFilter[] filters) {
        List<DynamicObject> bills = new ArrayList<>();
        // The first load fetches only ids; each row is then loaded in full, entries included, one
        // load per row.
        for (DynamicObject row : TmcDataServiceHelper.load(entity, "id", filters)) {
            bills.add(TmcDataServiceHelper.loadSingle(row.getPkValue(), entity));
        }
        return bills;
    }
}
