/*
 * Releases requirement limit for request notes. For each note it resolves the product entry
 * collection from the product type and reloads the linked tm_reqlimit record. It then sums the
 * entry amounts into a Long-to-BigDecimal map through ReqNoteHelper and hands the bill, limit and
 * map to ReqLimitHelper.returnLimitAmt. Notes missing a product type, a limit reference, a stored
 * limit or entry rows are skipped with no change.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;
import kd.tmc.tm.common.helper.ReqLimitHelper;
import kd.tmc.tm.common.helper.ReqNoteHelper;

/**
 * @description: 需求释放需求额度
 */
public class ReqNoteLimitReturnService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ReqNoteLimitReturnService.class);

    @Override
    public List<String> getSelector() {
        // Each product entry is requested both as a collection and through qualified entry.field
        // names. The fields cover currencies in and out, amounts in and out, and each entry's
        // business date.
        List<String> selector = super.getSelector();
        selector.add("spotinfo");
        selector.add(StringUtils.join(new String[]{"spotinfo",".","spotcurrencytypein"}));
        selector.add(StringUtils.join(new String[]{"spotinfo",".","spotcurrencytypeout"}));
        selector.add(StringUtils.join(new String[]{"spotinfo",".","spotamountin"}));
        selector.add(StringUtils.join(new String[]{"spotinfo",".","spotamountout"}));
        // spbizdate and the other bizdate fields are loaded for every product type; none is read
        // directly in this class, but they are loaded onto the entity that is passed to the
        // helpers.
        selector.add(StringUtils.join(new String[]{"spotinfo",".","spbizdate"}));
        selector.add("swapsinfo");
        selector.add(StringUtils.join(new String[]{"swapsinfo",".","currin"}));
        selector.add(StringUtils.join(new String[]{"swapsinfo",".","currout"}));
        selector.add(StringUtils.join(new String[]{"swapsinfo",".","amtin"}));
        selector.add(StringUtils.join(new String[]{"swapsinfo",".","amtout"}));
        selector.add(StringUtils.join(new String[]{"swapsinfo",".","swbizdate"}));
        selector.add("forwardinfo");
        selector.add(StringUtils.join(new String[]{"forwardinfo",".","currencytypein"}));
        selector.add(StringUtils.join(new String[]{"forwardinfo",".","currencytypeout"}));
        selector.add(StringUtils.join(new String[]{"forwardinfo",".","amountin"}));
        selector.add(StringUtils.join(new String[]{"forwardinfo",".","amountout"}));
        selector.add(StringUtils.join(new String[]{"forwardinfo",".","fobizdate"}));
        selector.add("optionsinfo");
        selector.add(StringUtils.join(new String[]{"optionsinfo",".","opcurrin"}));
        selector.add(StringUtils.join(new String[]{"optionsinfo",".","opcurrout"}));
        selector.add(StringUtils.join(new String[]{"optionsinfo",".","opamtin"}));
        selector.add(StringUtils.join(new String[]{"optionsinfo",".","opamtout"}));
        selector.add(StringUtils.join(new String[]{"optionsinfo",".","opbizdate"}));
        selector.add("producttype");
        selector.add("limtno");
        return selector;
    }

    public void process(DynamicObject[] entities) throws KDException {
        // The start and end lines carry the thread id, so concurrent runs can be paired in the
        // log.
        logger.info("start process limitocc :" + Thread.currentThread().getId());
        for (DynamicObject entity : entities) {
            returnLimit(entity);
        }
        logger.info("end process limitocc :" + Thread.currentThread().getId());
    }

    private void returnLimit(DynamicObject entity) {
        DynamicObject productType = entity.getDynamicObject("producttype");
        // A note without a product type cannot be mapped to an entry collection, so nothing is
        // released.
        if(EmptyUtil.isEmpty(productType)) {
            return;
        }
        String number = productType.getString("number");
        // getByProductType maps the product type number to the enum member whose entry name
        // selects the collection to total.
        CombReqNoteEnum productTypeEnum = CombReqNoteEnum.getByProductType(number);
        String entryName = productTypeEnum.getEntryName();
        DynamicObjectCollection reqNoteEntries = entity.getDynamicObjectCollection(entryName);
        DynamicObject limit = entity.getDynamicObject("limtno");//获取相关需求额度
        // Without a linked limit there is nothing to release against.
        if(EmptyUtil.isEmpty(limit)) {
            return;
        }
        long limitId = limit.getLong("id");
        // Reloaded by id, so the release applies to the stored limit record and not to the
        // reference carried on the note.
        DynamicObject limitDb = TmcDataServiceHelper.loadSingle(limitId, "tm_reqlimit");//获取相关需求额度
        if(EmptyUtil.isAnyoneEmpty(limitDb, reqNoteEntries)){
            return;
        }
        Map<Long, BigDecimal> reqnoteCurrencyMap = new HashMap<>();
        // The totals come from the same call and arguments used when occupying, so unchanged
        // entries give the same per-key amounts for the release.
        ReqNoteHelper.sumReqNoteCurrAndAmt(reqNoteEntries, productTypeEnum, reqnoteCurrencyMap,null);
        // returnLimitAmt receives the bill, the freshly loaded limit and the filled map.
        ReqLimitHelper.returnLimitAmt(entity,limitDb,reqnoteCurrencyMap);

    }


}
