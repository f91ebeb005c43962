/*
 * Writes the provision currency and the provision amount of saved profit-and-loss provision bills
 * back onto the exchange-rate history records that their entry rows reference. Each entry row maps
 * its history id to the bill's provision currency and to one of the row's two float amounts. The
 * history records are then loaded in one query. Only the records whose stored currency or amount
 * differs are updated, in one batch.
 */
package kd.tmc.tbo.business.opservice.plprovision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;

/**
 * 损益计提-保存服务类
 *     回写汇率历史的计提币种与计提金额
 */
public class PlProvisionSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        selector.add("org");
        selector.add("plcurrencyfloatplamt");
        selector.add("localcurrencyfloatplamt");
        selector.add("plinfo");
        selector.add("tradebill");
        selector.add("tradetype");
        selector.add("tradetypes");
        selector.add("type");
        selector.add("provisiondate");
        selector.add("plcurrency");
        selector.add("localcurrency");
        selector.add("plprovisioncurrency");
        selector.add("totalprovisionamt");
        selector.add("writeoffamt");
        selector.add("writeoffstatus");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        Set<Object> plIds = new HashSet<>(4);

        // When the operation variable do_submit_by_list_view is present, nothing is collected or
        // written back.
        if(getOperationVariable().containsKey("do_submit_by_list_view")){
            return;
        }

        // Both maps are keyed by history id. If the same history id appears in several rows or
        // bills, the later put overwrites the earlier one, so the last row processed wins.
        HashMap<Object, DynamicObject> pl2ProvisionCurrencyMap = new HashMap<>(4);
        HashMap<Object, BigDecimal> pl2ProvisionAmtMap = new HashMap<>(4);
        for (DynamicObject info : dataEntities) {
            // 本位币
            DynamicObject localCurrency = info.getDynamicObject("localcurrency");
            DynamicObject plProvisionCurrency = info.getDynamicObject("plprovisioncurrency");
            // 质押币是本位币读取本位币损益金额，质押币等于原币读取原币损益金额
            String plProvisionAmtProp = Objects.equals(plProvisionCurrency.getPkValue(), localCurrency.getPkValue()) ? "localcurrencyfloatplamt" : "plcurrencyfloatplamt";

            DynamicObjectCollection col = info.getDynamicObjectCollection("entryentity");
            for (DynamicObject entryRow : col) {
                Object plId = entryRow.getDynamicObject("plinfo").getPkValue();
                // 用于回写
                plIds.add(plId);
                // 汇率历史对应的质押币
                pl2ProvisionCurrencyMap.put(plId, plProvisionCurrency);
                // 汇率历史对应的质押金额
                pl2ProvisionAmtMap.put(plId, entryRow.getBigDecimal(plProvisionAmtProp));
            }
        }

        // 根据汇率历史id查询源单，该过程不使用并发防冲突
        DynamicObject[] plBills = BusinessDataServiceHelper.load("tbo_plinfo_history", "plprovisioncurrency,plprovisionamt", new QFilter("id", "in", plIds).toArray());
        // Collects only the history records whose values actually change, so that unchanged
        // records are not rewritten.
        List<DynamicObject> writeBackPlBills = new ArrayList<>(1);
        for (DynamicObject plBill : plBills) {
            BigDecimal amt = pl2ProvisionAmtMap.get(plBill.getPkValue());
            DynamicObject currency = pl2ProvisionCurrencyMap.get(plBill.getPkValue());
            DynamicObject plProvisionCurrency = plBill.getDynamicObject("plprovisioncurrency");
            // A record is rewritten when the amount differs by compareTo, when no currency is
            // stored yet, or when the currency keys differ. Because compareTo ignores scale, 1.0
            // against 1.00 counts as unchanged.
            BigDecimal plProvisionAmt = plBill.getBigDecimal("plprovisionamt");
            // 质押币或者质押金额变化时需要更新到源单
            if(amt.compareTo(plProvisionAmt) != 0 || plProvisionCurrency == null
                    || !Objects.equals(currency.getPkValue(), plProvisionCurrency.getPkValue())) {
                plBill.set("plprovisioncurrency", currency);
                plBill.set("plprovisionamt", amt);
                writeBackPlBills.add(plBill);
            }
        }

        //回写，该过程不使用并发防冲突
        if (writeBackPlBills.size() > 0) {
            // The update is skipped when every loaded record already held the same currency and
            // amount.
            SaveServiceHelper.update(writeBackPlBills.toArray(new DynamicObject[0]));
        }

    }
}
