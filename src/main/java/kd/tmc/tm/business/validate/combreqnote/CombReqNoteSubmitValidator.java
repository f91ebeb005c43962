/*
 * Validates a combination request note on submit, once for each product type listed in its
 * producttype collection. Each product type number is mapped through ReqNoteEnum to an entry name
 * and an entity name. An empty entry adds an error and skips that type's other checks. Otherwise,
 * forward entries get delivery-date checks, and each row of the matching product entry must have
 * at least one of its buy and sell amounts.
 */
package kd.tmc.tm.business.validate.combreqnote;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ReqNoteEnum;

/**
 * 交易申请单
 * 提交校验器
 */
public class CombReqNoteSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Fields are grouped by entry (spot, swaps, forward, product type, options) so that each
        // entry and field read in validate is loaded.
        List<String> selector = super.getSelector();
        //即期外汇
        selector.add("spotinfo");
        selector.add("spotcurrencytypein");
        selector.add("spotcurrencytypeout");
        selector.add("spotamountin");
        selector.add("spotamountout");
        selector.add("spbizdate");
        //外汇掉期
        selector.add("swapsinfo");
        selector.add("currin");
        selector.add("currout");
        selector.add("amtin");
        selector.add("amtout");
        selector.add("swbizdate");
        selector.add("swsettledate");
        //外汇远期
        selector.add("forwardinfo");
        selector.add("currencytypein");
        selector.add("currencytypeout");
        selector.add("amountin");
        selector.add("amountout");
        selector.add("fobizdate");
        selector.add("isoptionaltraction");//期权性交割  是否
        selector.add("deliverydate");
        selector.add("deliveryenddate");
        //产品类型
        selector.add("producttype");
        selector.add("limtno");
        //外汇期权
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

    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        for(ExtendedDataEntity data:entities){
            DynamicObject entity = data.getDataEntity();
            DynamicObjectCollection productTypes = entity.getDynamicObjectCollection("producttype");
            for(DynamicObject productType : productTypes){
                // The product type row holds a base-data reference in fbasedataid. Its number is
                // the key used for the ReqNoteEnum lookups and the ProductTypeEnum comparisons
                // below.
                String productTypeNumber = productType.getDynamicObject("fbasedataid").getString("number");
                String entryName = ReqNoteEnum.getEntryByNumber(productTypeNumber);
                String entityName = ReqNoteEnum.getEnityByNumber(productTypeNumber);
                DynamicObjectCollection entry = entity.getDynamicObjectCollection(entryName);
                // An empty or missing entry for a selected product type adds the empty-entry
                // error. The continue then skips the date and amount checks for that type only;
                // later product types are still checked.
                if(EmptyUtil.isEmpty(entry)){
                    addErrorMessage(data, ResManager.loadKDString("交易申请分录不能为空。","ReqNoteSubmitValidator_0","tmc-tm-business"));
                    continue;
                }
                checkDeldate(data,entityName,entry);
                // The whole note is passed rather than the entry, because checkBusinesstype reads
                // the entry collections itself according to the product type number.
                checkBusinesstype(data, entity,productTypeNumber);
            }
        }
    }

    /**
     * 校验交割日信息
     */
    private void checkDeldate(ExtendedDataEntity data, String entityName,
                              DynamicObjectCollection entry) {
        // Only forward entries get delivery-date checks; other entity names pass without any date
        // check.
        if("tm_reqnote_forward".equals(entityName)){
            for(DynamicObject row : entry){
                // Optional-delivery rows need both range dates; for example, a start date with no
                // end date adds the range error. Other rows need deliverydate instead.
                if(row.getBoolean("isoptionaltraction")){
                    Date delstdate = row.getDate("deliverystartdate");
                    Date delenddate = row.getDate("deliveryenddate");
                    if(EmptyUtil.isAnyoneEmpty(delstdate,delenddate)){
                        addErrorMessage(data, ResManager.loadKDString("交割日区间不能为空。","ReqNoteSubmitValidator_2","tmc-tm-business"));
                    }
                }else{
                    Date deldate = row.getDate("deliverydate");
                    if(EmptyUtil.isEmpty(deldate)){
                        addErrorMessage(data, ResManager.loadKDString("交割日不能为空。","ReqNoteSubmitValidator_1","tmc-tm-business"));
                    }
                }
            }
        }
    }

    /**
     * 校验外币金额信息
     */
    private void checkBusinesstype(ExtendedDataEntity data, DynamicObject entity,String productTypeNumber) {
        //即期外汇
        DynamicObjectCollection spotInfos = entity.getDynamicObjectCollection("spotinfo");
        //外汇远期
        DynamicObjectCollection forwardInfos = entity.getDynamicObjectCollection("forwardinfo");
        // Each branch matches one product type number, so a single call checks only the entry of
        // that type. The spot and forward branches also skip a null collection.
        if(ProductTypeEnum.FOREXSPOT.getValue().equals(productTypeNumber) && spotInfos!=null){
            for(DynamicObject spotInfo : spotInfos){
                validateAmount(data, spotInfo, "spotamountin", "spotamountout");
            }
        }
        if(ProductTypeEnum.FOREXFORWARD.getValue().equals(productTypeNumber) && forwardInfos!=null){
            for(DynamicObject forwardInfo: forwardInfos){
                validateAmount(data, forwardInfo, "amountin", "amountout");
            }
        }
        if(ProductTypeEnum.FOREXOPTION.getValue().equals(productTypeNumber)){
            for(DynamicObject forwardInfo: entity.getDynamicObjectCollection("optionsinfo")){
                validateAmount(data, forwardInfo, "opamtin", "opamtout");
                if(EmptyUtil.isEmpty(forwardInfo.get("exerate"))){
                    // TODO: 增加错误提示语
                    addErrorMessage(data, "");
                }
            }
        }
        // Swap rows are checked with the same amount rule, using their own amtin and amtout field
        // names.
        if(ProductTypeEnum.FOREXSWAPS.getValue().equals(productTypeNumber)){
            for(DynamicObject forwardInfo: entity.getDynamicObjectCollection("swapsinfo")){
                validateAmount(data, forwardInfo, "amtin", "amtout");
            }
        }
    }

    /**
     * 校验买入金额和卖出金额是否都为空
     */
    protected void validateAmount(ExtendedDataEntity data, DynamicObject info,String amountInName, String amountOutName) {
        // The error is added only when both amounts are empty. For example, a row with a buy
        // amount of 100 and no sell amount passes.
        BigDecimal amountIn = info.getBigDecimal(amountInName);
        BigDecimal amountOut = info.getBigDecimal(amountOutName);
        if(EmptyUtil.isEmpty(amountIn) && EmptyUtil.isEmpty(amountOut)){
            addErrorMessage(data, ResManager.loadKDString("买入金额和卖出金额至少填一个。","ReqNoteSubmitValidator_3","tmc-tm-business"));
        }
    }
}
