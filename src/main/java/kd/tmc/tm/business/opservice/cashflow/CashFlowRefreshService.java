/*
 * Rebuilds cash flows for trade bills and writes them back in one batch update. For each bill,
 * process first checks whether it is a structured deposit whose interest cash flow is flagged as
 * rate-configured, and skips those bills. For other bills, builderCashFlow asks getCashFlowBuilder
 * for the builders that match the bill's entity type. It runs each builder's refresh on a
 * ModelAgent that wraps the bill and collects every cash flow returned. getSelector adds the trade
 * fields the builders read, and all cash flows from all bills are saved with a single update call
 * after the loop.
 */
package kd.tmc.tm.business.opservice.cashflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.model.ModelAgent;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.builder.ICashFlowBuilder;
import kd.tmc.tm.business.service.builder.forex.ForexBuyCashFlowBuilder;
import kd.tmc.tm.business.service.builder.forex.ForexSellCashFlowBuilder;
import kd.tmc.tm.business.service.builder.option.ForexOptionsBuyCashFlowBuilder;
import kd.tmc.tm.business.service.builder.option.ForexOptionsSellCashFlowBuilder;
import kd.tmc.tm.business.service.builder.rate.ForwRateAgreeCashFlowBuiler;
import kd.tmc.tm.business.service.builder.structdeposit.StructDepositCashFlowBuilder;
import kd.tmc.tm.business.service.builder.swap.ForexSwapsBuyCashFlowBuilder;
import kd.tmc.tm.business.service.builder.swap.ForexSwapsSellCashFlowBuilder;

public class CashFlowRefreshService extends AbstractTmcBizOppService {
    private static final Log logger = LogFactory.getLog(CashFlowBuildAndSaveService.class);

    @Override
    public List<String> getSelector() {
        // Starts from the base selector list and appends the trade fields the cash flow builders
        // read, so these fields are requested for the bills handed to process.
        List<String> selectors = super.getSelector();
        selectors.add("amount");
        selectors.add("bizdate");
        selectors.add("currency");
        selectors.add("settledate");
        selectors.add("dateadjustmethod");
        selectors.add("adjustsettledate");
        selectors.add("basis");
        selectors.add("workcalendar");
        selectors.add("pricerule");
        selectors.add("market");
        selectors.add("fxquote");
        selectors.add("pair");
        selectors.add("tradedirect");
        selectors.add("deliveryway");
        selectors.add("sellcurrency");
        selectors.add("settlecurrency");
        selectors.add("tradetype");
        selectors.add("exchangerate");
        selectors.add("hooktype");
        selectors.add("structtype");
        selectors.add("predictmark");
        selectors.add("predictrate");
        selectors.add("firstobsdate");
        selectors.add("obstacle");
        selectors.add("lastobsdate");
        selectors.add("intdate");
        selectors.add("hookmark");
        selectors.add("markprice");
        selectors.add("marktime");
        selectors.add("markzone");
        selectors.add("displayform");
        selectors.add("zone");
        selectors.add("pricex");
        selectors.add("pricey");
        selectors.add("bwsymbol");
        selectors.add("rate");
        return selectors;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Gathers cash flows from every bill so that one update call covers the whole batch.
        DynamicObjectCollection colls = new DynamicObjectCollection();

        for (DynamicObject bill : dataEntities) {
            logger.info("------" + bill.getString("billno") + "------");
            // 如果是结构性存款的利率-浮动条件-利率定存，则不刷新现金流
            boolean isRateCfg_structDeposit = this.isRateCfg_structDeposit(bill);
            if (!isRateCfg_structDeposit) {// 非结构性存款的利率-浮动条件-利率定存
                // 获取业务单对应得现金流生成器
                List<DynamicObject> cashFlows = this.builderCashFlow(bill);
                colls.addAll(cashFlows);
            }
        }

        // The update is skipped when no bill produced a cash flow, for example when every bill was
        // skipped or had no matching builder.
        if (colls.size() > 0) {
            SaveServiceHelper.update(colls.toArray(new DynamicObject[colls.size()]));
        }
    }

    /** 判断是否是结构性存款的【利率-浮动条件-利率定存】
     * @param bill 业务单据
     * @return 是否是利率定存
     */
    private boolean isRateCfg_structDeposit(DynamicObject bill) {
        // 是否是结构性存款
        if (!"tm_structdeposit".equals(bill.getDynamicObjectType().getName())) {
            // Any entity type other than a structured deposit is never treated as rate-configured,
            // so it is always refreshed.
            return false;
        }
        // 获取票字段
        QFilter filter = new QFilter("billid", "=", bill.get("id"));
        // Loads the stored cash flows linked to this bill through billid, reading only their
        // number, their entry rows and the rate-config flag on those rows.
        DynamicObject[] cashFlows = TmcDataServiceHelper.load("tm_cashflow", String.join(",", "billno", "entrys", "cfisratecfg"), filter.toArray());
        if (EmptyUtil.isNoEmpty(cashFlows)) {
            for (DynamicObject cashFlow : cashFlows) {
                // 仅针对收息票
                if ("2".equals(cashFlow.get("billno"))) {
                    // The flag on the first entry row of the first cash flow numbered "2" decides
                    // the result, and later cash flows are not examined.
                    return ((DynamicObjectCollection)cashFlow.get("entrys")).get(0).getBoolean("cfisratecfg");
                }
            }
        }
        // A deposit with no linked cash flows, or none numbered "2", is refreshed.
        return false;
    }

    /**
     * 创建交易单对应得 现金流
     * @param tradeBill 交易单
     * @return 现金流集合
     */
    protected List<DynamicObject> builderCashFlow(DynamicObject tradeBill) {
        List<DynamicObject> list = new ArrayList();

        // 根据业务单据类型 获取现金流生成器
        ICashFlowBuilder[] builders = this.getCashFlowBuilder(tradeBill);

        // Builders run in array order, so for forex types the buy-side results come before the
        // sell-side results in the returned list.
        for (ICashFlowBuilder builder : builders) {
            // Each builder gets its own ModelAgent over the same bill, carrying this operation's
            // variables as parameters.
            ModelAgent model = new ModelAgent(tradeBill);
            model.setParam(this.getOperationVariable());
            DynamicObject[] data = builder.refresh(model);
            // A null result from a builder counts as no cash flows rather than an error.
            if (data != null) {
                list.addAll(Arrays.asList(data));
            }
        }

        return list;
    }

    protected ICashFlowBuilder[] getCashFlowBuilder(DynamicObject tradeBill) {
        ICashFlowBuilder[] builders = null;
        // Builders are chosen by the entity type name; for example, a tm_forex_swaps bill gets one
        // buy and one sell swap builder.
        String entityNumber = tradeBill.getDataEntityType().getName();
        // 根据服务单据类型 获取不同的现金流构建器
        switch (entityNumber) {
            // Spot forex and forex forward bills share the same buy and sell builders.
            case "tm_forex":
            case "tm_forex_forward":
                // 外汇远期
                builders = new ICashFlowBuilder[] {new ForexBuyCashFlowBuilder(), new ForexSellCashFlowBuilder()};
                break;
            case "tm_forex_swaps":
                // 外汇掉期
                builders = new ICashFlowBuilder[] {new ForexSwapsBuyCashFlowBuilder(), new ForexSwapsSellCashFlowBuilder()};
                break;
            case "tm_structdeposit":
                // 结构性存款
                builders = new ICashFlowBuilder[] {new StructDepositCashFlowBuilder()};
                break;
            case "tm_forwrateagree":
                // 远期利率协议
                builders = new ICashFlowBuilder[] {new ForwRateAgreeCashFlowBuiler()};
                break;
            case "tm_forex_options":
                // 期权
                builders = new ICashFlowBuilder[] {new ForexOptionsBuyCashFlowBuilder(), new ForexOptionsSellCashFlowBuilder()};
                break;
            default:
                // Unknown entity types get an empty array, so builderCashFlow returns an empty
                // list and the bill adds nothing to the update.
                builders = new ICashFlowBuilder[0];
        }

        return builders;
    }
}
