/*
 * Checks each selected profit-and-loss record before its floating profit and loss is recalculated,
 * adding an error message to any record that must not be updated. Checks run in a fixed order:
 * trade type exclusions, required fields, the update date against the trade date, spot and
 * closed-bill exclusions, then quote requirements for each product type. The update date comes
 * from the operation option variable "updatedate", or from the current date when that variable is
 * absent. Each failed check either skips to the next record or is the last one that applies to
 * that trade type, so a record collects at most one error.
 */
package kd.tmc.tbo.business.validate.pnl;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ForexSwapsTypeEnum;

public class PlInfoCalculateValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Fields added here are loaded onto the entities so that the validation below can read
        // them.
        List<String> selector = super.getSelector();
        selector.add("tradetype");
        selector.add("tradebill");
        selector.add("forexquote");
        selector.add("plcurrency");
        selector.add("localcurrency");
        selector.add("billno");
        selector.add("bizrestamt");
        selector.add("tradebizdate");
        selector.add("updatedate");
        selector.add("swaptype"); 
        selector.add("tradebill");
        return selector;
    }
    

    // iterates the inherited dataEntities field, not the argument
    public void validate(ExtendedDataEntity[] extendedDataEntities) throws KDBizException {
        // A record that fails a check gets one error and the loop moves on, so the later checks
        // can assume the earlier ones passed.
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObject tradeBill = dataEntity.getDynamicObject("tradebill");
            DynamicObject tradeType = dataEntity.getDynamicObject("tradetype");
            // A missing trade type leaves the number null, so none of the product-type comparisons
            // below match.
            String tradeTypeNumber = tradeType == null ? null : tradeType.getString("number");

            // This runs before the required-field check, so a structured deposit always gets this
            // message, even when its other fields are empty.
            if (ProductTypeEnum.STRUCTDEPOSIT.getValue().equals(tradeTypeNumber)) {
                addErrorMessage(data,
                        ResManager.loadKDString("结构性存款不需要进行浮动损益更新。", "PlInfoCalculateValidator_0", "tmc-tm-business", new Object[0]));
                continue;
            }

            // Passing this check means the trade bill is non-null, which the spot-swap check and
            // the bill status read below depend on.
            if (!validateMustInput(data, "billno", "plcurrency", "localcurrency", "tradebill", "tradetype")) {
                continue;
            }

            Date bizDate = dataEntity.getDate("tradebizdate");
            final Date updateDate;
            // The option value is parsed with the pattern yyyy-MM-dd, and the same date applies to
            // every record in the batch.
            if (getOption().containsVariable("updatedate")) {
                String updateStr = getOption().getVariableValue("updatedate");
                updateDate = DateUtils.stringToDate(updateStr, "yyyy-MM-dd");
            } else {
                updateDate = DateUtils.getCurrentDate();
            }
            // Guards against the option yielding no usable date before that date is compared.
            if (EmptyUtil.isEmpty(updateDate)) {
                addErrorMessage(data,
                        ResManager.loadKDString("更新日期不能为空。", "PlInfoCalculateValidator_1", "tmc-tm-business", new Object[0]));
                continue;
            }

            // A missing trade date skips this comparison, and equal dates pass because compareTo
            // returns 0.
            if (bizDate != null && updateDate.compareTo(bizDate) < 0) {
                addErrorMessage(data,
                        ResManager.loadKDString("更新日期不能小于交易日期。", "PlInfoCalculateValidator_2", "tmc-tm-business", new Object[0]));
                continue;
            }

            if (ProductTypeEnum.FOREXSPOT.getValue().equals(tradeTypeNumber)) {
                addErrorMessage(data,
                        ResManager.loadKDString("外汇即期无需更新浮动损益。", "PlInfoCalculateValidator_3", "tmc-tm-business", new Object[0]));
                continue;
            }

            if (isForexSwap_spotType(data, tradeBill)) {
                addErrorMessage(data,
                        ResManager.loadKDString("外汇掉期近端（远端）为即期，无需更新浮动损益。", "PlInfoCalculateValidator_4", "tmc-tm-business",
                                new Object[0]));
                continue;
            }

            // A trade bill whose status is "E" cannot have its profit and loss updated.
            if ("E".equals(tradeBill.get("billstatus"))) {
                addErrorMessage(data,
                        ResManager.loadKDString("已结束的损益单不可更新损益。", "PlInfoCalculateValidator_5", "tmc-tm-business", new Object[0]));
                continue;
            }

            // 外汇远期、外汇掉期及外汇期权进行行情报价必填校验
            if (ProductTypeEnum.FOREXFORWARD.getValue().equals(tradeTypeNumber)
                    || ProductTypeEnum.FOREXSWAPS.getValue().equals(tradeTypeNumber)
                    || ProductTypeEnum.FOREXOPTION.getValue().equals(tradeTypeNumber)) {
                // 校验未交割金额为0，则不允许更新，不需要校验行情报价
                Object bizRecordId = dataEntity.get("bizrecord");
                // Loads the remaining amount of the linked business record. Either that amount or
                // the record's own remaining amount being zero ends the check. Because compareTo
                // is used, 0.00 counts as zero as well.
                DynamicObject bizRecord = QueryServiceHelper.queryOne("tm_bizrecord", "restamt", new QFilter("id", "=", bizRecordId).toArray());
                if (BigDecimal.ZERO.compareTo(bizRecord.getBigDecimal("restamt")) == 0 || dataEntity.getBigDecimal("bizrestamt").compareTo(BigDecimal.ZERO) == 0) {
                    addErrorMessage(data,
                            ResManager.loadKDString("未交割金额为0，无需处理。", "PlInfoCalculateValidator_6", "tmc-tm-business", new Object[0]));
                    continue;
                }
                // For these forex products the market quote becomes required once the remaining
                // amount is non-zero.
                if (!isForexSwap_spotType(data, tradeBill)) {
                    validateMustInput(data, "forexquote");
                }
            }

            // 利率互换校验行情报价
            if (ProductTypeEnum.SWAP.getValue().equals(tradeTypeNumber)) {
                DynamicObject localCurrency = dataEntity.getDynamicObject("localcurrency");
                DynamicObject plCurrency = dataEntity.getDynamicObject("plcurrency");
                String swapType = dataEntity.getString("swaptype");

                // Re-reads the rate swap bill's status and buy-settle flag, which are not among
                // the selected fields.
                DynamicObject tradebill = dataEntity.getDynamicObject("tradebill");
                if (tradebill != null) {
                    QFilter qFilter = new QFilter("id", "=", tradebill.getPkValue());
                    DynamicObject bill = QueryServiceHelper.queryOne("tm_rateswap", "billstatus,isbuysettle", qFilter.toArray());
                    boolean isbuysettle = bill.getBoolean("isbuysettle");
                    String billstatus = bill.getString("billstatus");
                    // A currency swap that is still only audited and is marked for buy settlement
                    // is rejected until its trade is confirmed.
                    if ("currency".equals(swapType) && TcBillStatusEnum.AUDIT.getValue().equals(billstatus) && isbuysettle) {
                        addErrorMessage(data,
                                ResManager.loadKDString("还未交易确认，无法更新浮动损益。", "PlInfoCalculateValidator_7", "tmc-tm-business", new Object[0]));
                        continue;
                    }
                }
                // The quote is required only when the local and profit-and-loss currencies differ.
                // For example, ids 1 and 2 require it, while matching ids do not.
                if (localCurrency != null && plCurrency != null && localCurrency.getLong("id") != plCurrency.getLong("id")) {
                    validateMustInput(data, "forexquote");
                }

            }

            // 远期利率协议校验行情报价
            if (ProductTypeEnum.FORWRATEAGREE.getValue().equals(tradeTypeNumber)) {
                // Reads both currencies through the extended entity, unlike the swap branch, but
                // applies the same id comparison.
                DynamicObject localCurrency = (DynamicObject) data.getValue("localcurrency");
                DynamicObject plCurrency = (DynamicObject) data.getValue("plcurrency");
                if (localCurrency != null && plCurrency != null && localCurrency.getLong("id") != plCurrency.getLong("id")) {
                    validateMustInput(data, "forexquote");
                }
            }
        }
    }

    /**
     * Returns true for every spot-to-spot swap, and for a spot-to-forward swap only when the
     * record's swap direction is "isnear". Any other combination returns false.
     */
    private boolean isForexSwap_spotType(ExtendedDataEntity data, DynamicObject tradeBill) {
        String swapType = tradeBill.getString("swaptype");
        String swapDir = data.getDataEntity().getString("swapdir");

        if (ForexSwapsTypeEnum.SPOTTOFWD.getValue().equals(swapType) && "isnear".equals(swapDir)) {
            return true;
        }
        if (ForexSwapsTypeEnum.SPOTTOSPOT.getValue().equals(swapType)) {
            return true;
        }
        return false;
    }

    /**
     * Stops at the first empty field and reports it by its display name, so each call adds at most
     * one message. Returns false so that callers can skip the record.
     */
    private boolean validateMustInput(ExtendedDataEntity dataEntity, String... columnKeys) {
        for (String columnKey : columnKeys) {
            if (EmptyUtil.isEmpty((Object) dataEntity.getDataEntity().get(columnKey))) {
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("“%s”不能为空。", "PlInfoCalculateValidator_8", "tmc-tm-business",
                                new Object[]{((IDataEntityProperty) dataEntity.getDataEntity().getDataEntityType().getProperties().get(columnKey))
                                        .getDisplayName().getLocaleValue()}));
                return false;
            }
        }
        return true;
    }

}
