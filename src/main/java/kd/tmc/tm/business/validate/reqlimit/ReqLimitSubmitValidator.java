/*
 * Checks a limit bill before submit. getSelector adds the date fields and the limit entry fields
 * so that validate can read them. For each bill, validate first runs valideDate on the date pairs.
 * It then requires at least one entry row, a currency and an amount on every row, and no currency
 * repeated across rows. Problems are added as errors on each bill, not thrown, so one failing bill
 * does not stop the checks on the rest of the batch.
 */
package kd.tmc.tm.business.validate.reqlimit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 外汇交易额度单提交校验器
 */
public class ReqLimitSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("valistdate");
        selector.add("valienddate");
        selector.add("setstdate");
        selector.add("setenddate");
        //额度信息分录
        selector.add("entryentity");
        selector.add("entryentity.currency");
        selector.add("entryentity.limitamt");

        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {

        for (ExtendedDataEntity data: dataEntities) {
            DynamicObject entity = data.getDataEntity();

            // 日期字段校验
            valideDate(data);

            // 额度信息分录
            DynamicObjectCollection entryentities = entity.getDynamicObjectCollection("entryentity");

            // With no rows, continue skips the row checks, so only this message and any date
            // messages are reported for the bill.
            if (entryentities.size() == 0) {
                addErrorMessage(data, ResManager.loadKDString("请填写额度信息分录。", "ReqLimitSubmitValidator_0", "tmc-tm-business", new Object[0]));
                continue;
            }

            // These flags collect results over all rows, so each kind of problem is reported at
            // most once per bill, however many rows have it.
            boolean hasEmpty = false;
            boolean hasRepeatCurr = false;
            //记录币种是否重复
            List<Long> currencyIds = new ArrayList<>();

            for (DynamicObject entryentity : entryentities) {
                DynamicObject currency = entryentity.getDynamicObject("currency");
                BigDecimal limitamt = entryentity.getBigDecimal("limitamt");

                if(currency != null){
                    // Example: rows with currency ids 1, 2 and 1 leave the list as [1, 2], and the
                    // third row sets hasRepeatCurr. A row with no currency never enters the list,
                    // so two blank rows count as empty, not as repeated.
                    long id = currency.getLong("id");
                    if(currencyIds.contains(id)){
                        hasRepeatCurr = true;
                    }else{
                        currencyIds.add(id);
                    }
                }else {
                    hasEmpty = true;
                }

                // A missing amount sets the same flag as a missing currency, so one message covers
                // both cases.
                if(EmptyUtil.isAnyoneEmpty(limitamt)){
                    hasEmpty = true;
                }
            }

            if (hasEmpty) {
                addErrorMessage(data, ResManager.loadKDString("额度信息分录的额度币种和申请额度不能为空。", "ReqLimitSubmitValidator_2", "tmc-tm-business", new Object[0]));
            }
            if(hasRepeatCurr){
                addErrorMessage(data, ResManager.loadKDString("额度信息分录的额度币种不能重复。", "ReqLimitSubmitValidator_1", "tmc-tm-business", new Object[0]));
            }
        }
    }

    /*
      日期字段校验
      额度到期日有值时，额度生效日不能为空。
      交易到期日有值时，交易开始日不能为空。
     */
    private void valideDate(ExtendedDataEntity data) {
        DynamicObject entity = data.getDataEntity();
        Date valienddate = entity.getDate("valienddate");
        Date valistdate = entity.getDate("valistdate");
        Date setstdate = entity.getDate("setstdate");
        Date setenddate = entity.getDate("setenddate");

        // Only an end date without a start date is an error. A start date alone passes, and the
        // order of the two dates is not compared here.
        if (!EmptyUtil.isEmpty(valienddate) && EmptyUtil.isEmpty(valistdate)) {
            addErrorMessage(data, ResManager.loadKDString("额度到期日有值，额度生效日不能为空。", "ReqLimitSubmitValidator_3", "tmc-tm-business", new Object[0]));
        }

        if (!EmptyUtil.isEmpty(setenddate) && EmptyUtil.isEmpty(setstdate)) {
            addErrorMessage(data, ResManager.loadKDString("交易到期日有值，交易开始日不能为空。", "ReqLimitSubmitValidator_4", "tmc-tm-business", new Object[0]));
        }
    }
}
