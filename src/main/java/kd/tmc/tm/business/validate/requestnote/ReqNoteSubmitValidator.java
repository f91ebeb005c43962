/*
 * Runs submit-time checks on foreign exchange request notes. For each note, it resolves the entry
 * and entity names from the product number and rejects an empty entry. It then checks forward
 * delivery dates, checks that rows have a buy or sell amount, and checks the rows' trade and
 * settlement dates against the selected limit bill. Problems are added as error messages, so
 * several can be reported for one note. Some checks stop after their first message for that note.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ReqNoteEnum;

/**
 * @Description: 外汇交易申请单 - 提交校验
 */
public class ReqNoteSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {

        // Unlike the dotted paths of the limit return check, fields here are listed by bare name.
        List<String> selector = super.getSelector();
        // 即期外汇交易单
        selector.add("spotinfo");
        selector.add("spotcurrencytypein");
        selector.add("spotcurrencytypeout");
        selector.add("spotamountin");
        selector.add("spotamountout");
        selector.add("spbizdate");
        // 掉期交易单
        selector.add("swapsinfo");
        selector.add("currin");
        selector.add("currout");
        selector.add("amtin");
        selector.add("amtout");
        selector.add("swbizdate");
        selector.add("swsettledate");
        // 远期交易单
        selector.add("forwardinfo");
        selector.add("currencytypein");
        selector.add("currencytypeout");
        selector.add("amountin");
        selector.add("amountout");
        selector.add("fobizdate");
        selector.add("isoptionaltraction");
        selector.add("deliverydate");
        selector.add("deliveryenddate");

        selector.add("producttype");
        selector.add("limtno");

        selector.add("optionsinfo");
        selector.add("opcurrin");
        selector.add("opcurrout");
        selector.add("opamtin");
        selector.add("opamtout");
        selector.add("opbizdate");
        selector.add("opdeliverydate");
        selector.add("opbustype");
        selector.add("exerate");
        selector.add("deliverystartdate");
        selector.add("deliveryenddate");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] entities) throws KDException {
        // A note with an empty product entry gets one message and skips all further checks.
        for (ExtendedDataEntity data : entities) {
            DynamicObject entity = data.getDataEntity();
            DynamicObject product = entity.getDynamicObject("producttype");
            String number = product.getString("number");
            String entryName = ReqNoteEnum.getEntryByNumber(number);
            String entityName = ReqNoteEnum.getEnityByNumber(number);
            DynamicObjectCollection entry = entity.getDynamicObjectCollection(entryName);
            if (EmptyUtil.isEmpty(entry)) {
                addErrorMessage(data, ResManager.loadKDString("交易申请分录不能为空。", "ReqNoteSubmitValidator_0", "tmc-tm-business", new Object[0]));
                continue;
            }
            checkDeldate(data, entityName, entry);
            //校验金额是否填写
            checkBusinesstype(data, entity);
            //校验区间外业务
            checkLimit(data);

        }
    }

    /**
     * Dispatches on the product number to the entry and trade-date field of that product; a
     * product matching none of the four types gets no limit check.
     */
    private void checkLimit(ExtendedDataEntity data) {
        DynamicObject dataEntity = data.getDataEntity();
        DynamicObject product = dataEntity.getDynamicObject("producttype");
        if (EmptyUtil.isEmpty(product)) { //没选择产品品种就返回
            return;
        }
        String number = product.getString("number");
        if (ProductTypeEnum.FOREXSPOT.getValue().equals(number)) {
            checkLimitDate(data, "spotinfo", "spbizdate");
        }
        if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number)) {
            checkLimitDate(data, "forwardinfo", "fobizdate");
        }
        if (ProductTypeEnum.FOREXSWAPS.getValue().equals(number)) {
            checkLimitDate(data, "swapsinfo", "swbizdate");
        }
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)) {
            checkLimitDate(data, "optionsinfo", "opbizdate");
        }
    }

    /**
     * Skipped when no limit is selected, the limit bill cannot be loaded or there are no rows.
     * Each row is checked in order: limit audited, trade date present, trade date inside
     * valistdate..valienddate, settlement date present, and settlement date inside
     * setstdate..setenddate. The first failure adds one message and returns, so later rows are not
     * examined.
     */
    protected void checkLimitDate(ExtendedDataEntity data, String entryName, String bizdateName) {
        DynamicObject entity = data.getDataEntity();
        DynamicObjectCollection rows = entity.getDynamicObjectCollection(entryName);
        //判断交易额时是否有选额度
        DynamicObject limit = entity.getDynamicObject("limtno");
        if (EmptyUtil.isEmpty(limit)) { //额度为空返回
            return;
        }
        limit.getLong("id");
        //获取额度
        DynamicObject limitno = TmcDataServiceHelper.loadSingle(entity.getDynamicObject("limtno").getPkValue(), "tm_reqlimit");
        if (EmptyUtil.isEmpty(limitno)) { //额度是空返回
            return;
        }
        if (EmptyUtil.isEmpty(rows)) {//交易申请分录是空返回
            return;
        }
        for (DynamicObject row : rows) {
            //校验交易日期没有在有效区间内
            Date bizdate = row.getDate(bizdateName);
            // The limit's dates and status are the same for every row; reading them per row does
            // not change the outcome.
            Date vastdate = limitno.getDate("valistdate");
            Date vaenddate = limitno.getDate("valienddate");
            //获取额度日期
            Date setstdate = limitno.getDate("setstdate");
            Date setenddate = limitno.getDate("setenddate");
            //判断额度状态
            String status = limitno.getString("billstatus");
            // Because this sits inside the row loop, the limit's status is only checked when the
            // entry has at least one row.
            if (TcBillStatusEnum.AUDIT.getValue().equals(status) == false) {
                addErrorMessage(data, ResManager.loadKDString("外汇交易额度单已失效，请重新选择。", "ReqNoteSubmitValidator_8","tmc-tm-business", new Object[0]));
                return;
            }
            // 判断交易日是否为空
            if (EmptyUtil.isEmpty(bizdate)) {
                addErrorMessage(data, ResManager.loadKDString("交易日不能为空。", "ReqNoteSubmitValidator_7","tmc-tm-business", new Object[0]));
                return;
            }
            // 判断交易日有效性
            if (!this.isEffectiveDate(bizdate, vastdate, vaenddate)) {
                addErrorMessage(data, ResManager.loadKDString("交易日不在外汇交易额度单的有效区间内，请修改单据。", "ReqNoteSubmitValidator_6","tmc-tm-business", new Object[0]));
                return;
            }
            // 判断交割日不在额度存续期，校验交割日区间、存续期间
            Date settledate = this.getSettleDate(row, entryName);
            if (EmptyUtil.isEmpty(settledate)) {
                addErrorMessage(data, ResManager.loadKDString("交割日或到期日不能为空。", "ReqNoteSubmitValidator_5","tmc-tm-business", new Object[0]));
                return;
            }
            // 判断交割日有效性
            if (!this.isEffectiveDate(settledate, setstdate, setenddate)) {
                addErrorMessage(data, ResManager.loadKDString("交割日不在外汇交易额度单的交易存续期内，请修改单据。", "ReqNoteSubmitValidator_4","tmc-tm-business", new Object[0]));
                return;
            }
        }

    }

    /**
     * A forward row with optional delivery settles on deliveryenddate, otherwise on deliverydate;
     * swaps use swsettledate, options opdeliverydate, and every other entry, spot included, uses
     * spotapplydeliverydate.
     */
    private Date getSettleDate(DynamicObject row, String entryName) {
        if ("forwardinfo".equals(entryName)) {
            boolean isopdate;
            isopdate = row.getBoolean("isoptionaltraction");
            return isopdate ? row.getDate("deliveryenddate") : row.getDate("deliverydate");
        } else if ("swapsinfo".equals(entryName)) {
            return row.getDate("swsettledate");
        } else if ("optionsinfo".equals(entryName)) {
            return row.getDate("opdeliverydate");
        }
        return row.getDate("spotapplydeliverydate");
    }

    /*
     * @desp 判断是否在有效期间
     * */
    private boolean isEffectiveDate(Date date, Date startDate, Date endDate) {
        // A null bound leaves that side open and both bounds are inclusive, so a date equal to
        // endDate passes. date must be non-null whenever a bound is set; the caller checks
        // emptiness first.
        if (startDate == null) {
            if (endDate == null) {
                return true;
            }
            return !date.after(endDate); //小于等于结束时日期 true
        } else {
            if (endDate == null) {
                return !date.before(startDate);//大于等于开始时日期 true
            }
            return !date.before(startDate) && !date.after(endDate); //大于等于开始日期，小于等于结束日期 true
        }
    }

    /*
     * @desp 判断交易申请单各交易类型金额校验
     * */
    private void checkBusinesstype(ExtendedDataEntity data, DynamicObject entity) {
        // Spot and forward rows are checked whenever their collections exist, whatever the
        // product. Option and swap rows are checked only when the product number matches.
        DynamicObjectCollection spotInfos = entity.getDynamicObjectCollection("spotinfo");
        DynamicObjectCollection forwardInfos = entity.getDynamicObjectCollection("forwardinfo");
        // 即期校验
        if (spotInfos != null) {
            for (DynamicObject spotInfo : spotInfos) {
                this.validateAmount(data, spotInfo, "spotamountin", "spotamountout");
            }
        }

        // 远期校验
        if (forwardInfos != null) {
            for (DynamicObject forwardInfo : forwardInfos) {
                this.validateAmount(data, forwardInfo, "amountin", "amountout");
            }
        }
        // 期权校验
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(entity.getDynamicObject("producttype").get("number"))) {
            for (DynamicObject forwardInfo : entity.getDynamicObjectCollection("optionsinfo")) {
                this.validateAmount(data, forwardInfo, "opamtin", "opamtout");
                if (EmptyUtil.isEmpty(forwardInfo.get("exerate"))) {
                    addErrorMessage(data, "");
                }
            }
        }
        // 掉期校验
        if (ProductTypeEnum.FOREXSWAPS.getValue().equals(entity.getDynamicObject("producttype").get("number"))) {
            for (DynamicObject forwardInfo : entity.getDynamicObjectCollection("swapsinfo")) {
                this.validateAmount(data, forwardInfo, "amtin", "amtout");
            }
        }
    }

    /**
     * @Description: 交易类型校验买入金额，卖出金额不能同时为空
     */
    protected void validateAmount(ExtendedDataEntity data, DynamicObject info, String amountInName, String amountOutName) {

        BigDecimal amountIn = info.getBigDecimal(amountInName);
        BigDecimal amountOut = info.getBigDecimal(amountOutName);

        // Adds one message per row that has neither amount, so several such rows give repeated
        // messages.
        if (EmptyUtil.isEmpty(amountIn) && EmptyUtil.isEmpty(amountOut)) {
            addErrorMessage(data, ResManager.loadKDString("买入金额和卖出金额至少填一个。", "ReqNoteSubmitValidator_3", "tmc-tm-business", new Object[0]));
        }
    }

    /**
     * Applies only to the forward entity. A row with optional delivery needs both the delivery
     * start and end dates; any other forward row needs deliverydate.
     */
    private void checkDeldate(ExtendedDataEntity data, String entityName, DynamicObjectCollection entry) {
        if ("tm_reqnote_forward".equals(entityName)) {
            for (DynamicObject row : entry) {
                if (row.getBoolean("isoptionaltraction")) {
                    Date delstdate = row.getDate("deliverystartdate");
                    Date delenddate = row.getDate("deliveryenddate");
                    if (EmptyUtil.isAnyoneEmpty(delstdate, delenddate)) {
                        addErrorMessage(data, ResManager.loadKDString("交割日区间不能为空。", "ReqNoteSubmitValidator_2", "tmc-tm-business", new Object[0]));
                    }
                } else {
                    Date deldate = row.getDate("deliverydate");
                    if (EmptyUtil.isEmpty(deldate)) {
                        addErrorMessage(data, ResManager.loadKDString("交割日不能为空。", "ReqNoteSubmitValidator_1", "tmc-tm-business", new Object[0]));
                    }
                }
            }
        }
    }
}
