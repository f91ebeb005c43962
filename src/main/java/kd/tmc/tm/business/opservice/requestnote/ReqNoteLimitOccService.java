/*
 * Occupies requirement limit for request notes. For each bill it resolves the product type to its
 * entry collection, reloads the linked tm_reqlimit record and totals the entry amounts into a map.
 * The bill, the loaded limit and the totals then go to ReqLimitHelper.occLimitAmt. Bills lacking a
 * product type, a limit reference, a loadable limit or entry rows are skipped without error.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
 * @description: 需求占用需求额度
 */
public class ReqNoteLimitOccService extends AbstractTmcBizOppService {

    private static final Log logger = LogFactory.getLog(ReqNoteLimitOccService.class);


    @Override
    public List<String> getSelector() {
        // Fields for all four product entries are requested because which entry gets read depends
        // on each bill's product type, known only at process time.
        List<String> selector = super.getSelector();
        selector.add("spotinfo");
        selector.add("spotcurrencytypein");
        selector.add("spotcurrencytypeout");
        selector.add("spotamountin");
        selector.add("spotamountout");
        selector.add("swapsinfo");
        selector.add("currin");
        selector.add("currout");
        selector.add("amtin");
        selector.add("amtout");
        selector.add("forwardinfo");
        selector.add("currencytypein");
        selector.add("currencytypeout");
        selector.add("amountin");
        selector.add("amountout");
        selector.add("producttype");
        selector.add("limtno");
        selector.add("optionsinfo");
        selector.add("opcurrin");
        selector.add("opcurrout");
        selector.add("opamtin");
        selector.add("opamtout");
        return selector;
    }

    public void process(DynamicObject[] entities) throws KDException {
        // The thread id in the start and end log lines lets concurrent runs be told apart.
        logger.info("start process limitocc :" + Thread.currentThread().getId());
        for (DynamicObject entity : entities) {
           useLimit(entity);
        }
        logger.info("end process limitocc :" + Thread.currentThread().getId());
    }

    private void useLimit(DynamicObject entity) {
        DynamicObject productType = entity.getDynamicObject("producttype");
        if(EmptyUtil.isEmpty(productType)) {
            return;
        }
        String number = productType.getString("number");
        // The product type number selects the enum member whose entry name picks the collection to
        // total.
        CombReqNoteEnum productTypeEnum = CombReqNoteEnum.getByProductType(number);
        String entryName = productTypeEnum.getEntryName();
        DynamicObjectCollection reqNoteEntries = entity.getDynamicObjectCollection(entryName);
        DynamicObject limit = entity.getDynamicObject("limtno");//获取相关需求额度
        if(EmptyUtil.isEmpty(limit)) {
            return;
        }
        long limitId = limit.getLong("id");
        // The limit is reloaded from the database by id rather than using the referenced object on
        // the bill, so the helper works on the stored record.
        DynamicObject limitDb = TmcDataServiceHelper.loadSingle(limitId, "tm_reqlimit");//获取相关需求额度
        // Stops if the limit no longer loads or the note has no product rows, leaving the limit
        // untouched.
        if(EmptyUtil.isAnyoneEmpty(limitDb, reqNoteEntries)){
            return;
        }
        // The map starts empty and is passed to sumReqNoteCurrAndAmt, keyed by Long with
        // BigDecimal amounts; the same map then goes to occLimitAmt, and the last argument of the
        // sum call is passed as null.
        Map<Long, BigDecimal> reqnoteCurrencyMap = new HashMap<>();
        ReqNoteHelper.sumReqNoteCurrAndAmt(reqNoteEntries, productTypeEnum, reqnoteCurrencyMap,null);
        ReqLimitHelper.occLimitAmt(entity,limitDb,reqnoteCurrencyMap);
    }


}
