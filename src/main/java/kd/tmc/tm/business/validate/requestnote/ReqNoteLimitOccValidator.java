/*
 * Checks request notes that reference a forex limit bill before they take limit. Each note's
 * product type must be allowed on the limit bill, and the note must not already have a use record
 * for that limit. The summed currency amounts of all notes in the batch must fit within the
 * limit's remaining amounts. validate first groups the notes by limit id, then reloads each limit
 * bill and indexes its entry rows by currency id. validateLimitAmt totals the notes' amounts
 * through ReqNoteHelper, and validateLimitCurrencyAmt compares the totals with the limit.
 * Product-type and already-used problems add errors to each note, while amount and currency
 * failures throw and stop the whole batch.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.helper.ReqNoteHelper;

/**
 * 交易申请引用额度单验证器
 */
public class ReqNoteLimitOccValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // 即期结售汇
        selector.add("spotinfo");
        selector.add("spotcurrencytypein");
        selector.add("spotcurrencytypeout");
        selector.add("spotamountin");
        selector.add("spotamountout");
        // 外汇掉期
        selector.add("swapsinfo");
        selector.add("currin");
        selector.add("currout");
        selector.add("amtin");
        selector.add("amtout");
        // 远期结售汇
        selector.add("forwardinfo");
        selector.add("currencytypein");
        selector.add("currencytypeout");
        selector.add("amountin");
        selector.add("amountout");
        // 外汇期权
        selector.add("optionsinfo");
        selector.add("opcurrin");
        selector.add("opcurrout");
        selector.add("opamtin");
        selector.add("opamtout");
        // 外汇额度单
        selector.add("limtno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDException {
        // Grouping by limit id checks the notes that share a limit bill against it together. So
        // two notes that each fit the remaining amount but exceed it in total are caught.
        Map<Long, List<ExtendedDataEntity>> datas = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            // 额度单信息
            DynamicObject limit = dataEntity.getDynamicObject("limtno");
            // Notes with no limit bill are left out of every check.
            if(!EmptyUtil.isEmpty(limit)){
                DynamicObject product = dataEntity.getDynamicObject("producttype");
                String productType = product.getString("number");

                // 申请单产品类型不为空
                if(EmptyUtil.isEmpty(productType)){
                    // A note with an empty product number is neither type-checked nor counted
                    // against any limit.
                    continue;
                }

                // 校验产品类型
                validateProductType(data, productType);

                long limitId = limit.getLong("id");
                if(datas.containsKey(limitId)){
                    List<ExtendedDataEntity> list = datas.get(limitId);
                    list.add(data);
                    datas.put(limitId,list);
                }else{
                    List<ExtendedDataEntity> reqNoteBills = new ArrayList<>();
                    reqNoteBills.add(data);
                    datas.put(limitId, reqNoteBills);
                }
            }
        }

        for(Map.Entry<Long, List<ExtendedDataEntity>> reqNoteMap : datas.entrySet()){
            Long limitId = reqNoteMap.getKey();
            List<ExtendedDataEntity> reqNoteList = reqNoteMap.getValue();

            // 最新的额度单信息
            DynamicObject limitDb = TmcDataServiceHelper.loadSingle(limitId, "tm_reqlimit");
            if(EmptyUtil.isEmpty(limitDb)){
                continue;
            }
            // 额度单分录信息
            DynamicObjectCollection limitEntries = limitDb.getDynamicObjectCollection("entryentity");

            // 额度单币种-额度信息
            Map<Long, DynamicObject> limitCurrAmtMap = new HashMap<>();
            // If two rows shared a currency, the later row would replace the earlier one in the
            // map. The limit bill's submit validator forbids such repeats.
            for (DynamicObject limitEntry : limitEntries) {
                DynamicObject curr = limitEntry.getDynamicObject("currency");
                Long currId = (Long) curr.getPkValue();
                limitCurrAmtMap.put(currId, limitEntry);
            }
            // 校验额度
            validateLimitAmt(limitDb, limitCurrAmtMap, reqNoteList);
        }
    }

    // 校验额度
    private void validateLimitAmt(DynamicObject limit, Map<Long, DynamicObject> limitCurrAmtMap, List<ExtendedDataEntity> reqNoteList) {
        // 申请单币种-额度信息
        Map<Long, BigDecimal> reqnoteCurrencyAmtMap = new HashMap<>();
        Map<Long, String> reqnoteCurrencyMap = new HashMap<>();

        for (ExtendedDataEntity extendedDataEntity : reqNoteList) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            // 申请单产品类型
            DynamicObject product = entity.getDynamicObject("producttype");
            String productType = product.getString("number");

            // 不是外汇交易申请单
            CombReqNoteEnum combReqNoteEnum = CombReqNoteEnum.getByProductType(productType);
            // Product types that CombReqNoteEnum does not know are skipped, so those notes add
            // nothing to the totals.
            if(combReqNoteEnum == null){
                continue;
            }
            // 分录标识
            String entryName = combReqNoteEnum.getEntryName();
            // 分录信息
            DynamicObjectCollection reqNoteEntries = entity.getDynamicObjectCollection(entryName);
            // A note with no rows in its product entry is skipped before the used check and the
            // summing, so it is never reported as already used.
            if(EmptyUtil.isEmpty(reqNoteEntries)){
                continue;
            }

            // 校验是否已占用
            validateIsUsed(extendedDataEntity, limit);
            // 汇总 币种-额度信息
            ReqNoteHelper.sumReqNoteCurrAndAmt(reqNoteEntries, combReqNoteEnum,
                    reqnoteCurrencyAmtMap, reqnoteCurrencyMap);
        }

        // 校验币种、额度
        validateLimitCurrencyAmt(limit, limitCurrAmtMap, reqnoteCurrencyAmtMap, reqnoteCurrencyMap);
    }

    /**
     * A limit use record for this limit whose entry lists the note's id means the note already
     * took limit from it, so an error naming the limit bill number is added.
     */
    private void validateIsUsed(ExtendedDataEntity extendedDataEntity, DynamicObject limit) {
        DynamicObject entity = extendedDataEntity.getDataEntity();
        long reqId = entity.getLong("id");
        long limitId = limit.getLong("id");
        String limitBillNo = limit.getString("billno");
        // 校验外汇额度使用记录是否已占用额度
        QFilter qf = new QFilter("limitid", "=", limitId);
        qf.and(new QFilter("entryentity.billid", "=", reqId));
        if(QueryServiceHelper.exists("tm_reqlimit_use",qf.toArray())){
            addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据已经占用过外汇额度单%s。","ReqNoteLimitOccValidator_4", "tmc-tm-business",
                    new Object[]{limitBillNo}));
        }
    }

    // 校验外汇交易申请单的产品类型是否与额度单上的产品类型一致
    private void validateProductType(ExtendedDataEntity data, String productType) {
        DynamicObject entity = data.getDataEntity();
        DynamicObject limit = entity.getDynamicObject("limtno");
        if (!EmptyUtil.isEmpty(limit)) {
            // The limit's product types form a multi-select collection whose rows hold the product
            // in "fbasedataid". Example: a limit allowing numbers A and B rejects a note with
            // product C.
            DynamicObjectCollection limitProductType = limit.getDynamicObjectCollection("producttype");
            List<String> collect = limitProductType.stream()
                    .map(e -> e.getDynamicObject("fbasedataid").getString("number")).collect(Collectors.toList());
            if (!collect.contains(productType)) {
                addErrorMessage(data, ResManager.loadKDString("外汇交易额度单的产品类型不包含该产品类型，请选择其他的额度单。",
                        "ReqNoteLimitOccValidator_3", "tmc-tm-business", new Object[0]));
            }
        }
    }

    /**
     * 校验交易申请单币种是否都在额度单币种范围内
     * 校验交易申请单币种额度是否都在额度单范围内
     * @param limit 额度单
     * @param limitCurrencyMap 额度单币种 -额度分录
     * @param reqnoteCurrencyAmtMap 交易申请单币种-额度
     */
    private void validateLimitCurrencyAmt(DynamicObject limit, Map<Long, DynamicObject> limitCurrencyMap,
                                          Map<Long, BigDecimal> reqnoteCurrencyAmtMap,
                                          Map<Long, String> reqnoteCurrencyMap) {
        boolean isContainCurr = true;
        List<String> currs = new ArrayList<>();
        for (Map.Entry<Long, BigDecimal> entry : reqnoteCurrencyAmtMap.entrySet()) {
            Long currencyId =  entry.getKey();
            BigDecimal amt = entry.getValue();
            // A currency whose summed amount is empty is ignored and is not treated as missing
            // from the limit.
            if(EmptyUtil.isEmpty(amt)){
                continue;
            }

            // 判断币种是否都在额度单币种范围内
            if(!limitCurrencyMap.containsKey(currencyId)){
                isContainCurr = false;
                if(reqnoteCurrencyMap.get(currencyId) != null){
                    currs.add(reqnoteCurrencyMap.get(currencyId));
                }
                continue;
            }
            // 额度分录信息
            DynamicObject currEntry = limitCurrencyMap.get(currencyId);
            // 剩余额度
            BigDecimal remainamt = currEntry.getBigDecimal("remainamt");
            // 额度币种
            DynamicObject entryCurrency = currEntry.getDynamicObject("currency");

            // Example: a remaining amount of 100 against a summed request of 120 throws at once,
            // naming the limit and the currency numbers. Because this leaves the loop, currencies
            // not yet visited are not checked for mismatch in that run.
            if(remainamt.compareTo(amt) < 0){
                throw new KDBizException(String.format(ResManager.loadKDString(
                        "外汇交易额度单%1$s的%2$s对应的剩余额度不足，无法提交，请修改单据。",
                        "ReqNoteLimitOccValidator_1", "tmc-tm-business",new Object[0]),
                        limit.getString("billno"), entryCurrency.getString("number")));
            }
        }

        // This is reached only when no amount check threw. It lists every missing currency joined
        // by commas, together with the limit bill number.
        if(!isContainCurr){
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "交易申请单的%1$s交易币种与选定的外汇交易额度单%2$s的额度币种不一致，无法提交，请修改单据。",
                    "ReqNoteLimitOccValidator_2", "tmc-tm-business",new Object[0]),
                    String.join(",", currs), limit.getString("billno")));
        }
    }


}
