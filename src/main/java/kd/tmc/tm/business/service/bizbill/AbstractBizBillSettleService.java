/*
 * Settles a lifecycle business bill by generating downstream cash documents. The exchange bill is
 * pushed through a conversion rule, and pay and receipt bills come from the bill's own genpaybill
 * and genrecbill operations. bDelivery reads the org's settlement setting through
 * querySettlementSetting, which fills a caller-supplied map keyed by org id. It then pushes either
 * an exchange bill or a pay and a receipt bill, and adds an extra profit/loss bill when the rate
 * method applies. On success, each generator writes the comma-joined numbers of linked target
 * bills back onto the passed bill object; none of these methods saves that object.
 */
package kd.tmc.tm.business.service.bizbill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.constant.DBRouteConst;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ExRateCalMethodEnum;
import kd.tmc.tm.common.enums.SettleSettingEnum;
import kd.tmc.tm.common.enums.SettleSettingModuleEnum;
import kd.tmc.tm.common.enums.SettleSettingOpEnum;

/**
 * 业务生命周期单结算公共逻辑：生成外币兑换单、付款单、收款单
 */
public abstract class AbstractBizBillSettleService implements IBizBillSettleService {
    private static Log logger = LogFactory.getLog(AbstractBizBillSettleService.class);

    /**
     * 到期交割，业务生命周期单根据配置，生成外币兑换单
     */
    protected void genExchangeBill(DynamicObject bizBill) {

        // The first rule returned is always used; with no rule between the two entities, get(0)
        // throws before anything is pushed.
        List<ConvertRuleElement> rules = ConvertMetaServiceHelper.loadRules("tm_businessbill", "cas_exchangebill");

        //选择转单规则
        String ConvertRuleId = rules.get(0).getId();
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("tm_businessbill");
        args.setTargetEntityNumber("cas_exchangebill");
        List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>(1);
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(bizBill.getPkValue());
        selectedRows.add(row);
        args.setSelectedRows(selectedRows);
        args.setRuleId(ConvertRuleId);
        // Marks the push as a settlement call so conversion-side logic can recognise it, the same
        // flag the pay and receipt operations receive.
        args.addCustomParam("call_by_settle", "yes");
        ConvertOperationResult result;
        // The push and save runs in its own new transaction, so it commits or rolls back apart
        // from the caller's. Any throwable marks it for rollback and is rethrown, so a failed push
        // keeps no partial target bill.
        try (TXHandle h = TX.requiresNew()) {
            try {
                result = ConvertServiceHelper.pushAndSave(args);
            } catch (Throwable t) {
                h.markRollback();
                throw t;
            }
        }
        // All linked exchange bills are looked up again by source id. Two found bills EX1 and EX2
        // give exchangebillno "EX1,EX2".
        if (result.isSuccess()) {
            // 更新单据上关联的外币兑换单信息
            DynamicObjectCollection targetBillCol = TmcBotpHelper.queryTargetBills("tm_businessbill",
                    bizBill.getLong("id"), "cas_exchangebill", "billNo");
            if (EmptyUtil.isNoEmpty(targetBillCol)) {
                List<String> billNoList = targetBillCol.stream().map(s -> s.getString("billNo")).collect(Collectors.toList());
                bizBill.set("exchangebillno", String.join(",", billNoList));// cas_exchangebill
                logger.info("生命周期单【{}】推外币兑换单成功", bizBill.get("billno"));
            } else {
                // A successful push with no linked target only logs, and exchangebillno keeps its
                // earlier value.
                logger.info("生命周期单【{}】推外币兑换单出现异常，pushAndSave成功但是无法下查到外币兑换单", bizBill.get("billno"));
            }
        } else {
            // On failure it throws in every branch: first the result message, then the first bill
            // report, else a localized message carrying the bill number.
            if (EmptyUtil.isNoEmpty(result.getMessage())) {
                throw new KDBizException(result.getMessage());
            } else if (EmptyUtil.isNoEmpty(result.getBillReports())) {
                throw new KDBizException(result.getBillReports().get(0).toString());
            } else {
                throw new KDBizException(String.format(ResManager.loadKDString("%s 生成外币兑换单时发生异常。", "BusinessSettleService_1", "tmc-tm-business", new Object[0]), bizBill.getString("billno")));
            }
        }
    }

    /**
     * 到期交割逻辑，根据配置决定是否生成外币兑换单，如果不生成外币兑换单，就生成付款单、收款单
     */
    protected void bDelivery(Map<Long, DynamicObject> settlementSettingCache, DynamicObject bill) {
        // The result is null when the org has no setting or its setting is disabled.
        DynamicObject settleSetBill = querySettlementSetting(settlementSettingCache, bill.getDynamicObject("org").getLong("id"));
        String settleSet = null;
        if (settleSetBill != null) {
            // Looks for the row of the business-bill module and the BE_DEY operation. With several
            // matches, findAny may return any one.
            Optional<DynamicObject> settleSetOptional = settleSetBill.getDynamicObjectCollection("forexsetting").stream()
                    .filter(o -> SettleSettingModuleEnum.BIZBILL.getValue().equals(o.get("forex_module")) &&
                            SettleSettingOpEnum.BE_DEY.getValue().equals(o.get("forex_op"))).findAny();
            if (settleSetOptional.isPresent()) {
                settleSet = settleSetOptional.get().getString("forex_setting");
            }
        }
        // A null settleSet, whether from no setting, a disabled one or no matching row, falls
        // through to the pay and receipt path.
        if (SettleSettingEnum.EXCHANGE_BILL.getValue().equals(settleSet)) {// 外币兑换单
            genExchangeBill(bill);
        } else {
            // Passing null means the regular bills, not the profit/loss extras.
            genPayBill(bill, null);
            genRecBill(bill, null);
        }
        // 按汇率计算时，损益为正另生成收款单，为负另生成付款单
        String exRateCalMtd = bill.getString("exratecalmtd");
        // Only for the rate method. plamt 150 gives an extra receipt bill tagged "forPl", -150 an
        // extra pay bill, and 0 neither.
        if (ExRateCalMethodEnum.Rate.getValue().equals(exRateCalMtd)) {
            BigDecimal plAmt = bill.getBigDecimal("plamt");
            if (BigDecimal.ZERO.compareTo(plAmt) < 0) {
                genRecBill(bill, "forPl");
            }
            if (BigDecimal.ZERO.compareTo(plAmt) > 0) {
                genPayBill(bill, "forPl");
            }
        }
    }

    /**
     * 到期处理逻辑判断是否生成外币兑换单
     */
    protected boolean isGenExchangeBill(Map<Long, DynamicObject> settlementSettingCache, DynamicObject bill) {
        // 到期交易获取资金组织，用来判断是否生成外币兑换单
        boolean isGenExchangeBill = false;
        // Same lookup as bDelivery but for the EXPIRE_DEY operation, and it only reports the
        // choice without generating anything.
        DynamicObject settleSetBill = querySettlementSetting(settlementSettingCache, bill.getDynamicObject("org").getLong("id"));
        if (settleSetBill != null) {
            Optional<DynamicObject> settleSetOptional = settleSetBill.getDynamicObjectCollection("forexsetting").stream()
                    .filter(o -> SettleSettingModuleEnum.BIZBILL.getValue().equals(o.get("forex_module")) &&
                            SettleSettingOpEnum.EXPIRE_DEY.getValue().equals(o.get("forex_op"))).findAny();
            if (settleSetOptional.isPresent() && SettleSettingEnum.EXCHANGE_BILL.getValue().equals(settleSetOptional.get().getString("forex_setting"))) {
                isGenExchangeBill = true;
            }
        }
        return isGenExchangeBill;
    }

    /**
     * 根据资金组织查询结售汇币别设置
     */
    protected DynamicObject querySettlementSetting(Map<Long, DynamicObject> settlementSettingCache, long orgId) {
        // Only enabled settings are cached, so an org with no setting or a disabled one is queried
        // again on every call.
        if (settlementSettingCache.containsKey(orgId)) {
            return settlementSettingCache.get(orgId);
        }

        // Maps the org to a setting bill id; if several rows match, only the first is used.
        String sql = "select fid from t_tm_settlement_set_org where fbasedataid = ?";
        Long settingBillId;
        DataSet dataSet = DB.queryDataSet("settlementSetting", DBRouteConst.TC, sql, new Object[]{orgId});
        try {
            if (dataSet.isEmpty()) {
                return null;
            }
            settingBillId = dataSet.iterator().next().getLong("fid");
        } finally {
            // The finally block closes the dataset on the early empty return as well.
            dataSet.close();
        }
        DynamicObject settleSetBill = BusinessDataServiceHelper.loadSingle(settingBillId, "tm_settlement_setting");
        // A disabled setting returns null, which callers treat the same as having no setting.
        if (settleSetBill.getBoolean("enable")) {
            settlementSettingCache.put(orgId, settleSetBill);
            return settleSetBill;
        } else {
            return null;
        }
    }

    // 按结算金额生成付款单或收款单
    protected void genPayOrRecBill_bySettleAmount(DynamicObject bill) {
        // A negative settleamount gives a pay bill, a positive one a receipt bill, and zero
        // neither.
        if (bill.getBigDecimal("settleamount").compareTo(Constants.ZERO) < 0) {
            genPayBill(bill, null);
        }
        if (bill.getBigDecimal("settleamount").compareTo(Constants.ZERO) > 0) {
            genRecBill(bill, null);
        }
    }

    // 按损益金额生成收款单或付款单
    protected void genPayOrRecBill_byPl(DynamicObject bizBill) {
        // Opposite sign sense to settleamount: a positive plamt gives a receipt bill, a negative
        // one a pay bill, and zero neither.
        if (bizBill.getBigDecimal("plamt").compareTo(BigDecimal.ZERO) > 0) {
            genRecBill(bizBill, null); // 收款单
        }
        if (bizBill.getBigDecimal("plamt").compareTo(BigDecimal.ZERO) < 0) {
            genPayBill(bizBill, null); // 付款单
        }
    }

    // 生成业务结算付款单
    protected void genPayBill(DynamicObject bill, String variableValue) {
        OperateOption op = OperateOption.create();

        // The onemorebill variable is set only for a non-null value such as "forPl", which asks
        // the operation for an additional profit/loss bill.
        op.setVariableValue("call_by_settle_op", null);
        if (variableValue != null) {
            op.setVariableValue("onemorebill", variableValue);
        }
        op.setVariableValue("call_by_settle", "yes");
        OperationResult result = TmcOperateServiceHelper.execOperate("genpaybill", "tm_businessbill",
                new Long[]{bill.getLong("id")}, op, true);

        // A failed result is not raised here; paybillno simply keeps its earlier value.
        if (result.isSuccess()) {
            // 更新单据上关联的付款单
            DynamicObjectCollection targetBillCol = TmcBotpHelper.queryTargetBills(bill.getDataEntityType().getName(),
                    bill.getLong("id"), "cas_paybill", "billNo");
            if (EmptyUtil.isNoEmpty(targetBillCol)) {
                List<String> billNoList = targetBillCol.stream().map(s -> s.getString("billNo")).collect(Collectors.toList());
                // Replaced by the joined numbers of whatever linked pay bills the query returns.
                bill.set("paybillno", String.join(",", billNoList));// cas_paybill 生成付款单
            }
        }
    }

    // 生成业务结算收款单
    protected void genRecBill(DynamicObject bill, String variableValue) {
        // Mirrors genPayBill with the genrecbill operation, cas_recbill targets and the recbillno
        // field.
        OperateOption op = OperateOption.create();

        op.setVariableValue("call_by_settle_op", null);
        if (variableValue != null) {
            op.setVariableValue("onemorebill", variableValue);
        }
        op.setVariableValue("call_by_settle", "yes");
        OperationResult result = TmcOperateServiceHelper.execOperate("genrecbill", "tm_businessbill",
                new Long[]{bill.getLong("id")}, op, true);
        if (result.isSuccess()) {
            // 更新单据上关联的收款单
            DynamicObjectCollection targetBillCol = TmcBotpHelper.queryTargetBills(bill.getDataEntityType().getName(),
                    bill.getLong("id"), "cas_recbill", "billNo");
            if (EmptyUtil.isNoEmpty(targetBillCol)) {
                List<String> billNoList = targetBillCol.stream().map(s -> s.getString("billNo")).collect(Collectors.toList());
                bill.set("recbillno", String.join(",", billNoList));// cas_recbill 生成收款单
            }
        }
    }
}
