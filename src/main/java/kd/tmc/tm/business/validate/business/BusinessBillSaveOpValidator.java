/*
 * Checks a lifecycle business bill on save in several ways. The bill number must be present, and
 * no other unaudited business bill may exist for the same trade bill. Every amount field must lie
 * within plus or minus MAX_AMOUNT. The source record must exist; for structured deposits the trade
 * must instead be in survival status. For forex products, the operation amounts must fit the
 * source record's remaining amount. For structured deposits and forward rate agreements, the same
 * operation must not already be recorded on the trade. A per-batch cache keyed by trade bill id
 * means the pending-bill query runs once per trade bill.
 */
package kd.tmc.tm.business.validate.business;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.property.AmountProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.BizOperateEnum;
import kd.tmc.tm.common.resource.TeBizResource;

/**
 * 业务单 保存 OP 校验
 *
 */
public class BusinessBillSaveOpValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        List<String> list = super.getSelector();
        list.add("billno");
        list.add("execexrate");
        list.add("tradebill");// 交易单
        list.add("operate");// 操作类型
        list.add("execexrate");// 执行展期汇率
        list.add("bizrecordid");// 源单
        list.add("protecttype");// 产品类型
        list.add("bizamt1");// 操作金额1
        list.add("restamt1");// 剩余金额1
        return list;
    }

    @Override
    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        // The bill-number message is built once and reused for every bill in the batch.
        String error = new TeBizResource().getBillNoEmpty();
        // 缓存交易单是否已存在未审核的业务单
        Map<Object,Boolean> cache = new HashMap<>();
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject bill = data.getDataEntity();
            if (EmptyUtil.isEmpty(bill.getString("billno"))) {
                addErrorMessage(data, error);
            }
            DynamicObject tradebill = bill.getDynamicObject("tradebill");
            DynamicObject productType = tradebill.getDynamicObject("protecttype");
            Long sid = tradebill.getLong("id");
            if (cache.get(sid)!= null){
                if (cache.get(sid)){
                    addErrorMessage(data, TeBizResource.SaveCheckExistBizDealBill());
                    // A bill blocked by a pending business bill skips all remaining checks.
                    continue;
                }
            }else {
                // Matches business bills of the same trade bill whose status sorts below audited,
                // and excludes the bill being saved by id.
                QFilter filter = new QFilter("billstatus", "<", TcBillStatusEnum.AUDIT.getValue())
                        .and("tradebill", "=", sid)
                        .and("id", "!=", Long.valueOf(bill.getLong("id")));
                DynamicObjectCollection businessBillCol = QueryServiceHelper.query("tm_businessbill", "id", filter.toArray());
                if (EmptyUtil.isNoEmpty(businessBillCol)){
                    // 该交易单已存在其他未审核的业务单
                    cache.put(sid, Boolean.TRUE);
                    addErrorMessage(data, TeBizResource.SaveCheckExistBizDealBill());
                    continue;
                }else {
                    cache.put(sid, Boolean.FALSE);
                }
            }
            // The amount range check runs for every bill that passes the pending-bill check,
            // before any product-specific check.
            checkAmountMaxValue(data);
            // 源单
            // 结构性存款
            if (!ProductTypeEnum.STRUCTDEPOSIT.getId().equals(productType.getString("id"))){
                Long bizRecordId = bill.getLong("bizrecordid");
                QFilter qFilter = new QFilter("id", "=", bizRecordId);
                boolean recordExists = TmcDataServiceHelper.exists("tm_bizrecord", qFilter.toArray());
                if(!recordExists){
                    addErrorMessage(data, TeBizResource.checkBizRecord());
                }
            }else {
                // Structured deposits are checked against the trade bill's own status instead of a
                // business record.
                if (!TcBillStatusEnum.SURVIVAL.getValue().equals(tradebill.get("billstatus"))){
                    addErrorMessage(data, TeBizResource.checkBizRecord());
                }
            }

            DynamicObject protectType = tradebill.getDynamicObject("protecttype");
            // 外汇即期 远期 掉期 期权：操作金额+剩余金额<=源单剩余金额
            if (ProductTypeEnum.FOREXSPOT.getId().equals(protectType.getString("id")) ||
                    ProductTypeEnum.FOREXFORWARD.getId().equals(protectType.getString("id")) ||
                    ProductTypeEnum.FOREXSWAPS.getId().equals(protectType.getString("id")) ||
                    ProductTypeEnum.FOREXOPTION.getId().equals(protectType.getString("id"))) {
                Long bizRecordId = bill.getLong("bizrecordid");
                DynamicObject bizRecord = TmcDataServiceHelper.loadSingle(bizRecordId, "tm_bizrecord");
                // Without a source record, the remaining checks for this bill are skipped,
                // including the one-operation rule below.
                if (bizRecord == null) {
                    continue;
                }
                // 操作金额<=源单余额
                if (bill.getBigDecimal("bizamt1").compareTo(bizRecord.getBigDecimal("restamt")) > 0){
                    addErrorMessage(data, ResManager.loadKDString("操作金额>源单剩余金额，请检查。",
                            "BusinessBillSaveOpValidator_1", "tmc-tm-business", new Object[0]));
                }else{
                    DynamicObject currency = tradebill.getDynamicObject("currency");
                    // Amounts are rounded to the trade currency's precision, or to 2 places when
                    // the trade bill has no currency.
                    int amtPrecision = 2;
                    if (currency != null){
                        amtPrecision = currency.getInt("amtprecision");
                    }
                    // Rounding mode 4 is half-up, so 100.005 at precision 2 becomes 100.01.
                    BigDecimal bizAmt1 = bill.getBigDecimal("bizamt1").setScale(amtPrecision, 4);
                    BigDecimal restAmt1 = bill.getBigDecimal("restamt1").setScale(amtPrecision, 4);
                    BigDecimal amt = bizAmt1.add(restAmt1);
                    // Example: with a record remainder of 1000, an operation amount of 600 and a
                    // remaining amount of 500, the sum of 1100 exceeds 1000 and is rejected.
                    if (amt.compareTo(bizRecord.getBigDecimal("restamt")) > 0){
                        addErrorMessage(data, ResManager.loadKDString("操作金额+剩余金额>源单剩余金额，请检查。",
                                "BusinessBillSaveOpValidator_3", "tmc-tm-business", new Object[0]));
                    }
                }
            }
            // 结构性存款 远期利率协议：同一交易的同一操作仅可以做一次
            if (ProductTypeEnum.STRUCTDEPOSIT.getId().equals(productType.getString("id")) ||
                    ProductTypeEnum.FORWRATEAGREE.getId().equals(productType.getString("id"))) {
                String op = bill.getString("operate");
                // Looks for another business bill on the same trade with the same operate value,
                // excluding the bill being saved.
                QFilter qFilter = new QFilter("tradebill", "=", tradebill.getPkValue())
                        .and("operate", "=", op)
                        .and("id", "!=", bill.getPkValue());
                if (QueryServiceHelper.exists("tm_businessbill", qFilter.toArray())){
                    // %1$s is the trade's number and %2$s is the operation's display name.
                    addErrorMessage(data, String.format(ResManager.loadKDString("交易%1$s已进行%2$s，请检查。",
                            "BusinessBillSaveOpValidator_2", "tmc-tm-business", new Object[0])
                            , tradebill.getString("number")
                            , BizOperateEnum.getName(op)));
                }
            }
        }
    }

    /**
     * Walks every amount-typed property of the bill and adds one error per field outside the range
     * minus MAX_AMOUNT to MAX_AMOUNT. The bounds themselves are allowed.
     */
    protected void checkAmountMaxValue(ExtendedDataEntity data){
        DynamicObject bill = data.getDataEntity();
        TeBizResource bizResource = new TeBizResource();
        for (IDataEntityProperty prop : bill.getDataEntityType().getProperties()) {
            if (prop instanceof AmountProp) {
                if (bill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT) > 0
                        || bill.getBigDecimal(prop.getName()).compareTo(Constants.MAX_AMOUNT.negate()) < 0) {
                    // The field's localized display name goes into the message, so the user sees
                    // which amount is out of range.
                    addErrorMessage(data, bizResource.checkAmountMaxValue(prop.getDisplayName().getLocaleValue()));
                }
            }
        }
    }
}
