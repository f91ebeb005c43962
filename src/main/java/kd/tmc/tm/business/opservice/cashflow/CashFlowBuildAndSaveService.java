/*
 * Rebuilds cash flows for trade bills and stores them as tm_cashflow records. process skips
 * structured deposits whose cash flow numbered "2" already has its rate configured, builds new
 * cash flows for the other bills, deletes the existing cash flows of those bills, and saves the
 * new ones. builderCashFlow chooses builders by entity type and runs each over a ModelAgent
 * wrapping the bill. It turns every returned row into either a header cash flow or an entry under
 * a header, linking them by id and pid. Entity types outside getCashFlowBuilder's list produce no
 * cash flows.
 */
package kd.tmc.tm.business.opservice.cashflow;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.common.util.TcDateUtils;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.business.service.builder.forex.ForexBuyCashFlowBuilder;
import kd.tmc.tm.business.service.builder.forex.ForexSellCashFlowBuilder;
import kd.tmc.tm.business.service.builder.option.ForexOptionsBuyCashFlowBuilder;
import kd.tmc.tm.business.service.builder.option.ForexOptionsSellCashFlowBuilder;
import kd.tmc.tm.business.service.builder.rate.ForwRateAgreeCashFlowBuiler;
import kd.tmc.tm.business.service.builder.rate.RateSwapsBuyCashFlowBuilder;
import kd.tmc.tm.business.service.builder.rate.RateSwapsSellCashFlowBuilder;
import kd.tmc.tm.business.service.builder.structdeposit.StructDepositCashFlowBuilder;
import kd.tmc.tm.business.service.builder.swap.ForexSwapsBuyCashFlowBuilder;
import kd.tmc.tm.business.service.builder.swap.ForexSwapsSellCashFlowBuilder;
import kd.tmc.tm.common.enums.DeliveryWayEnum;

public class CashFlowBuildAndSaveService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("referdate");
        selector.add("pricerule");
        selector.add("fxquote");
        selector.add("tradedirect");
        selector.add("pair");
        selector.add("settledate");
        selector.add("amount");
        selector.add("sellamount");
        selector.add("spotrate");
        selector.add("bizdate");
        selector.add("deliveryway");
        selector.add("sellcurrency");
        selector.add("settlecurrency");
        selector.add("isdaterange");
        selector.add("adjsettledate_end");
        selector.add("adjustsettledate");
        selector.add("buymarket");
        selector.add("sellmarket");
        selector.add("currency");
        selector.add("currency");
        selector.add("counterparty");
        selector.add("workcalendar");
        selector.add("settledelay");
        selector.add("buyamount_far");
        selector.add("forwrate");
        selector.add("adjustsettledate_far");
        selector.add("sellamount_far");
        selector.add("exchangerate");
        selector.add("tradetype");
        selector.add("currency");
        selector.add("sellcurrency");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Holds only the ids of bills that were rebuilt, so skipped structured deposits keep their
        // existing cash flows.
        Set<Long> idSet = new HashSet<>(dataEntities.length);
        DynamicObjectCollection colls = new DynamicObjectCollection();
        for (DynamicObject bill : dataEntities) {
            if (!isRateCfg_structDeposit(bill)) {
                DynamicObjectCollection cashFlows = builderCashFlow(bill, null);
                colls.addAll(cashFlows);
                idSet.add(bill.getLong("id"));
            }
        }

        // Old cash flows are deleted only when at least one new one was built. If every bill was
        // skipped or produced no rows, nothing is deleted and an empty array is saved.
        if (colls.size() > 0 && idSet.size() > 0) {
            QFilter filter = new QFilter("billid", "in", idSet);
            DeleteServiceHelper.delete("tm_cashflow", filter.toArray());
        }

        SaveServiceHelper.save(colls.toArray(new DynamicObject[colls.size()]));
    }

    // 结构性存款编号为2的现金流已配置利率时不重新生成现金流
    private boolean isRateCfg_structDeposit(DynamicObject bill) {
        // Any other entity type is always rebuilt.
        if (!"tm_structdeposit".equals(bill.getDynamicObjectType().getName())) {
            return false;
        }
        QFilter filter = new QFilter("billid", "=", bill.get("id"));
        DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow", String.join(",", "billno", "entrys", "cfisratecfg"), filter.toArray());
        if (EmptyUtil.isNoEmpty(cashFlows)) {
            for (DynamicObject cashFlow : cashFlows) {
                // The first cash flow encountered with number "2" decides, through the cfisratecfg
                // flag on its first entry row, so that cash flow needs at least one entry. If
                // there is no such cash flow, the bill is rebuilt.
                if ("2".equals(cashFlow.get("billno"))) {
                    return ((DynamicObjectCollection) cashFlow.get("entrys")).get(0).getBoolean("cfisratecfg");
                }
            }
        }
        return false;
    }

    /**
     * 构建现金流
     *
     * @param tradeBill 交易单
     * @param paramMap  参数
     * @return 现金流集合
     */
    public DynamicObjectCollection builderCashFlow(DynamicObject tradeBill, Map<String, String> paramMap) {
        DynamicObjectCollection colls = new DynamicObjectCollection();

        // The passed bill itself is changed: referdate becomes today before any builder runs.
        tradeBill.set("referdate", TcDateUtils.getCurrentDate());
        ICashFlowBuilder[] builders = getCashFlowBuilder(tradeBill);

        // 记录基准序列
        Map<Long, DynamicObject> id2seqMap = new HashMap<>();
        ModelAgent modelAgent = new ModelAgent(tradeBill);
        if (paramMap != null) {
            modelAgent.setParam(paramMap);
        }
        for (ICashFlowBuilder builder : builders) {
            List<Map<String, Object>> dataMap = builder.build(null, modelAgent);
            // The map is cleared for each builder, so a pid links only to headers produced by the
            // same builder.
            id2seqMap.clear();
            for (Map<String, Object> data : dataMap) {

                // 未提供现金流ID时生成新ID

                if (EmptyUtil.isEmpty(data.get("id"))) {
                    // The new id is written back into the row, so the field loop below also copies
                    // it into the header or entry.
                    data.put("id", DBServiceHelper.genGlobalLongId());
                }

                // 生成的基础数据为基准现金流 也可以没有基准现金流
                DynamicObject cashFlow = null;

                // A row with pid looks up its header by pid; a row without pid looks up by its own
                // id, so a repeated id within one builder reuses the same header. For rows
                // {id:1,no:"1"}, {id:5,pid:1} and {id:6,pid:1}, this gives one header with id 1
                // and two entries.
                Object key = data.get("pid");
                if (key != null) {
                    cashFlow = id2seqMap.get(key);
                } else {
                    cashFlow = id2seqMap.get(data.get("id"));
                }

                // When no header is found, a new one is made with the row's own id, which must be
                // a Long. A pid row whose parent has not appeared yet therefore gets its own
                // header keyed by its id, plus an entry under it.
                if (EmptyUtil.isEmpty(cashFlow)) {
                    // 现金流流水节点
                    cashFlow = TmcDataServiceHelper.newDynamicObject("tm_cashflow");
                    cashFlow.set("id", (Long) data.get("id"));
                    id2seqMap.put((Long) data.get("id"), cashFlow);
                    colls.add(cashFlow);
                }

                DynamicObject info = cashFlow;

                // This check uses containsKey, so a row holding pid with a null value is looked up
                // by its own id above but is still written as an entry.
                if (data.containsKey("pid")) {
                    info = cashFlow.getDynamicObjectCollection("entrys").addNew();
                }

                //将数据录入
                Set<Map.Entry<String, Object>> entries = data.entrySet();
                for (Map.Entry<String, Object> map : entries) {
                    // 如果不存在字段则跳过
                    if (!info.getDataEntityType().getProperties().containsKey(map.getKey())) {
                        continue;
                    }
                    info.set(map.getKey(), map.getValue());
                }

                // Header fields come from the trade bill only for rows without pid, and org must
                // be set on the trade bill.
                if (!data.containsKey("pid")) {
                    cashFlow.set("billid", tradeBill.getLong("id"));
                    cashFlow.set("billnumber", tradeBill.getString("billno"));
                    cashFlow.set("org", tradeBill.getDynamicObject("org").getLong("id"));
                    cashFlow.set("createtime", new Date());
                    if (tradeBill.getDataEntityType().getProperties().containsKey("protecttype")) {
                        cashFlow.set("protecttype", tradeBill.get("protecttype"));
                    }
                    // The row's "no" value becomes the cash flow's billno, which
                    // isRateCfg_structDeposit compares with "2".
                    cashFlow.set("billno", data.get("no"));
                }

            }
        }


        return colls;
    }

    /**
     * Protected, so a subclass can change which builders apply. The default branch returns an
     * empty array, which makes builderCashFlow return an empty collection.
     */
    protected ICashFlowBuilder[] getCashFlowBuilder(DynamicObject tradeBill) {
        ICashFlowBuilder[] builders = null;
        String entityNumber = tradeBill.getDataEntityType().getName();
        switch (entityNumber) {
            case "tm_forex":
                builders = new ICashFlowBuilder[]{new ForexBuyCashFlowBuilder(), new ForexSellCashFlowBuilder()};
                break;
            case "tm_forex_forward":
                // Forward deals build each side only when its check allows it.
                boolean createBuyCashFlow = isCreateBuyCashFlow(tradeBill);
                boolean createSellCashFlow = isCreateSellCashFlow(tradeBill);
                if (createBuyCashFlow && createSellCashFlow) {
                    builders = new ICashFlowBuilder[]{new ForexBuyCashFlowBuilder(), new ForexSellCashFlowBuilder()};
                }
                if (createBuyCashFlow && !createSellCashFlow) {
                    builders = new ICashFlowBuilder[]{new ForexBuyCashFlowBuilder()};
                }
                if (!createBuyCashFlow && createSellCashFlow) {
                    builders = new ICashFlowBuilder[]{new ForexSellCashFlowBuilder()};
                }
                break;
            case "tm_forex_swaps":
                builders = new ICashFlowBuilder[]{new ForexSwapsBuyCashFlowBuilder(), new ForexSwapsSellCashFlowBuilder()};
                break;
            case "tm_structdeposit":
                builders = new ICashFlowBuilder[]{new StructDepositCashFlowBuilder()};
                break;
            case "tm_forwrateagree":
                builders = new ICashFlowBuilder[]{new ForwRateAgreeCashFlowBuiler()};
                break;
            case "tm_forex_options":
                builders = new ICashFlowBuilder[]{new ForexOptionsBuyCashFlowBuilder(), new ForexOptionsSellCashFlowBuilder()};
                break;
            case "tm_rateswap":
                builders = new ICashFlowBuilder[]{new RateSwapsBuyCashFlowBuilder(), new RateSwapsSellCashFlowBuilder()};
                break;
            default:
                builders = new ICashFlowBuilder[0];
                break;
        }
        return builders;
    }

    /**
     * Returns false only when the entity has settlecurrency, it is set, the delivery way is
     * non-deliverable, a sell currency is set, and the sell currency id equals the settle currency
     * id. For example, a non-deliverable deal settled in its sell currency gets no buy-side cash
     * flow, while one settled in another currency gets one.
     */
    private boolean isCreateBuyCashFlow(DynamicObject tradeBill) {
        boolean isGenerate = true;
        if (tradeBill.getDataEntityType().getProperties().containsKey("settlecurrency")) {
            DynamicObject settleCurrency = tradeBill.getDynamicObject("settlecurrency");
            if (EmptyUtil.isNoEmpty(settleCurrency)) {
                DynamicObject sellCurrency = tradeBill.getDynamicObject("sellcurrency");
                String deliverWay = tradeBill.getString("deliveryway");
                isGenerate = !DeliveryWayEnum.isNonDeliverable(deliverWay) || !EmptyUtil.isNoEmpty(sellCurrency) || settleCurrency.getLong("id") != sellCurrency.getLong("id");
            }
        }
        return isGenerate;
    }

    /**
     * Mirrors isCreateBuyCashFlow but compares the settle currency with the buy currency field
     * "currency", so a non-deliverable deal settled in its buy currency gets no sell-side cash
     * flow.
     */
    protected boolean isCreateSellCashFlow(DynamicObject tradeBill) {
        boolean isGenerate = true;
        if (tradeBill.getDataEntityType().getProperties().containsKey("settlecurrency")) {
            DynamicObject settleCurrency = tradeBill.getDynamicObject("settlecurrency");
            if (EmptyUtil.isNoEmpty(settleCurrency)) {
                DynamicObject buyCurrency = tradeBill.getDynamicObject("currency");
                String deliverWay = tradeBill.getString("deliveryway");
                isGenerate = !DeliveryWayEnum.isNonDeliverable(deliverWay) || !EmptyUtil.isNoEmpty(buyCurrency) || settleCurrency.getLong("id") != buyCurrency.getLong("id");
            }
        }
        return isGenerate;
    }
}
