/*
 * Checks that returning limit amounts from foreign exchange request notes is possible: it groups
 * the notes by their selected limit bill, loads each limit bill, and compares the summed note
 * amounts per currency with that limit's used amount. validate builds the map from limit id to
 * notes and indexes the limit's entries by currency id. validateLimitAmt then totals the notes
 * through ReqNoteHelper, and validateLimitCurrencyAmt does the comparison. Failures are thrown as
 * KDBizException instead of being added as per-note messages, so the first failing limit stops the
 * whole batch.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.helper.ReqNoteHelper;

/**
 * 校验交易申请单返还额度时，额度单的币种与使用额度是否足够
 **/
public class ReqNoteLimitReturnValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {

        // Adds entry fields as dotted paths such as spotinfo.spotamountin, so the loaded entry
        // rows carry the currencies, amounts and dates that the summing helper reads.
        List<String> selector = super.getSelector();
        // 即期外汇交易单
        selector.add("spotinfo");
        selector.add(StringUtils.join(new String[]{"spotinfo", ".", "spotcurrencytypein"}));
        selector.add(StringUtils.join(new String[]{"spotinfo", ".", "spotcurrencytypeout"}));
        selector.add(StringUtils.join(new String[]{"spotinfo", ".", "spotamountin"}));
        selector.add(StringUtils.join(new String[]{"spotinfo", ".", "spotamountout"}));
        selector.add(StringUtils.join(new String[]{"spotinfo", ".", "spbizdate"}));
        // 掉期交易单
        selector.add("swapsinfo");
        selector.add(StringUtils.join(new String[]{"swapsinfo", ".", "currin"}));
        selector.add(StringUtils.join(new String[]{"swapsinfo", ".", "currout"}));
        selector.add(StringUtils.join(new String[]{"swapsinfo", ".", "amtin"}));
        selector.add(StringUtils.join(new String[]{"swapsinfo", ".", "amtout"}));
        selector.add(StringUtils.join(new String[]{"swapsinfo", ".", "swbizdate"}));
        // 远期交易单
        selector.add("forwardinfo");
        selector.add(StringUtils.join(new String[]{"forwardinfo", ".", "currencytypein"}));
        selector.add(StringUtils.join(new String[]{"forwardinfo", ".", "currencytypeout"}));
        selector.add(StringUtils.join(new String[]{"forwardinfo", ".", "amountin"}));
        selector.add(StringUtils.join(new String[]{"forwardinfo", ".", "amountout"}));
        selector.add(StringUtils.join(new String[]{"forwardinfo", ".", "fobizdate"}));

        // producttype decides which entry is summed, and limtno is the limit bill that notes are
        // grouped by.
        selector.add("producttype");
        selector.add("limtno");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] entities) throws KDException {
        // 一个额度编号，对应多个交易申请单
        Map<Long, List<ExtendedDataEntity>> datas = new HashMap<>(entities.length);
        // Notes without a limit are skipped. Notes sharing a limit id land in one list, so they
        // are checked against their combined amount: two notes each returning 100 in one currency
        // against the same limit give a total of 200.
        for (ExtendedDataEntity data : entities) {
            DynamicObject dataEntity = data.getDataEntity();
            DynamicObject limit = dataEntity.getDynamicObject("limtno");
            if(EmptyUtil.isEmpty(limit)){
                continue;
            }
            long limitId = limit.getLong("id");
            if (datas.containsKey(limitId)) {
                List<ExtendedDataEntity> list = datas.get(limitId);
                list.add(data);
                datas.put(limitId, list);
            } else {
                List<ExtendedDataEntity> reqNoteBills = new ArrayList<>();
                reqNoteBills.add(data);
                datas.put(limitId, reqNoteBills);
            }
        }
        for (Map.Entry<Long, List<ExtendedDataEntity>> reqNoteMap : datas.entrySet()) {
            Long limitId = reqNoteMap.getKey();
            List<ExtendedDataEntity> reqNoteList = reqNoteMap.getValue();
            // 查询额度单分录
            DynamicObject limitDb = TmcDataServiceHelper.loadSingle(limitId,"tm_reqlimit");
             if(EmptyUtil.isEmpty(limitDb)){
                 continue;
             }
            DynamicObjectCollection limitEntries = limitDb.getDynamicObjectCollection("entryentity");
            // Keys the limit entries by currency id; if two entries share a currency, the later
            // one overwrites the earlier.
            Map<Long, DynamicObject> limitCurrAmtMap = new HashMap<>();
            for (DynamicObject limitEntry : limitEntries) {
                DynamicObject curr = limitEntry.getDynamicObject("currency");
                Long currId = (Long) curr.getPkValue();
                limitCurrAmtMap.put(currId, limitEntry);
            }

            // 校验额度实际使用额度
            validateLimitAmt(limitDb, limitCurrAmtMap, reqNoteList);
        }
    }

    /**
     * @param limit         - 额度单据
     * @param limitCurrAmtMap- 额度币种-额度分录
     * @param reqNoteList   - 交易单据
     * @Description: 汇总申请单各币种金额并校验额度币种金额
     */
    private  void validateLimitAmt(DynamicObject limit, Map<Long, DynamicObject> limitCurrAmtMap, List<ExtendedDataEntity> reqNoteList) {
        // 申请单金额汇总
        Map<Long, BigDecimal> reqnoteCurrencyAmtMap = new HashMap<>();
        // Filled by the helper alongside the amounts; used here only to name currencies that are
        // missing from the limit in the error text.
        Map<Long, String> reqnoteCurrencyMap = new HashMap<Long, String>();
        for (ExtendedDataEntity extendedDataEntity : reqNoteList) {
            DynamicObject entity = extendedDataEntity.getDataEntity();
            DynamicObject product = entity.getDynamicObject("producttype");
            String productType = product.getString("number");
            // Notes whose product number has no CombReqNoteEnum mapping, or whose product entry
            // has no rows, add nothing to the totals.
            CombReqNoteEnum combReqNoteEnum = CombReqNoteEnum.getByProductType(productType);
            if(combReqNoteEnum == null){
                continue;
            }
            String entryName = combReqNoteEnum.getEntryName();
            DynamicObjectCollection reqNoteEntries = entity.getDynamicObjectCollection(entryName);
            if(EmptyUtil.isEmpty(reqNoteEntries)){
                continue;
            }
            // Accumulates into the two shared maps, so after the loop each currency holds the
            // total over all notes of this limit.
            ReqNoteHelper.sumReqNoteCurrAndAmt(reqNoteEntries,combReqNoteEnum,reqnoteCurrencyAmtMap,reqnoteCurrencyMap);
        }
        validateLimitCurrencyAmt(limit,limitCurrAmtMap,reqnoteCurrencyAmtMap,reqnoteCurrencyMap);
    }

    /**
     * @Description: 校验额度币种金额
     */
    private void validateLimitCurrencyAmt(DynamicObject limit, Map<Long, DynamicObject> limitCurrencyMap,
                                          Map<Long, BigDecimal> reqnoteCurrencyAmtMap, Map<Long, String> reqnoteCurrencyMap) {
        // Missing currencies are collected and reported together after the loop, but a shortfall
        // throws at once. A shortfall therefore wins over a missing currency whatever the map's
        // iteration order.
        boolean isContainCurr = true;
        List<String> currs = new ArrayList<>();
        for (Map.Entry<Long, BigDecimal> entry : reqnoteCurrencyAmtMap.entrySet()) {
            Long currencyId = entry.getKey();
            BigDecimal amt = entry.getValue();
            // Totals that EmptyUtil treats as empty are neither checked nor reported.
            if(EmptyUtil.isEmpty(amt)){
            	continue;
            }
            if (!limitCurrencyMap.containsKey(currencyId)) {
                // 校验申请单金额币种在额度表中是否存在,不存在，收集币种信息，抛错
                isContainCurr = false;
                currs.add(reqnoteCurrencyMap.get(currencyId));
            } else {
                DynamicObject currEntry = limitCurrencyMap.get(currencyId);
                BigDecimal useamt = currEntry.getBigDecimal("useamt");
                DynamicObject entryCurrency = currEntry.getDynamicObject("currency");
                // Example: a used amount of 500 against a total return of 600 gives compareTo < 0
                // and throws; a total of exactly 500 passes.
                if (useamt.compareTo(amt) < 0) {
                    // 校验已使用额度是否足够返还申请单金额
                    throw new KDBizException(String.format(ResManager.loadKDString("外汇交易额度单%1$s的%2$s对应的使用额度不足，无法返还额度。", "ReqNoteLimitReturnValidator_0", "tmc-tm-business", new Object[0]),
                            limit.getString("billno"),entryCurrency.getString("number")));
                }
            }
        }
        // One exception names every missing currency, comma-joined, together with the limit's bill
        // number.
        if (!isContainCurr) {
            throw new KDBizException(String.format(ResManager.loadKDString("交易申请单的%1$s交易币种与选定的外汇交易额度单%2$s的额度币种不一致，无法返还额度。", "ReqNoteLimitReturnValidator_1", "tmc-tm-business", new Object[0]),
                    String.join(",", currs),limit.getString("billno")));
        }
    }

}
