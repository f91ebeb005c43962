/*
 * Audits business bills that act on trade bills, then refreshes the trade bills' cash flows. In
 * process, each business bill's product type picks the trade-bill entity. The trade bill is
 * reloaded in full, then handed with the business bill to the audit service that
 * BizBillAuditServiceFactory builds for that entity. After that, ForexLifecycleService.deal runs
 * on it. afterProcess then sorts the trade bill keys by four forex product types. It runs the
 * updatecf operation once per non-empty group on that group's entity. Errors from that operation
 * are written to the log only.
 */
package kd.tmc.tm.business.opservice.business;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.business.service.bizbill.BizBillAuditServiceFactory;
import kd.tmc.tm.business.service.bizbill.IBizBillAuditService;
import kd.tmc.tm.business.service.bizbill.forex.ForexLifecycleService;

/**
    业务处理单审核
 */
public class BusinessAuditService extends AbstractTmcBizOppService {

    /**
     * Used only by updateCashFlow to record failed cash-flow updates.
     */
    private static final Log logger = LogFactory.getLog(BusinessAuditService.class);

    @Override
    public List<String> getSelector() {
        // Extends the parent selector with the lifecycle, settlement, rate, fee and cash-flow
        // fields of the business bill that this operation loads.
        List<String> sic = super.getSelector();
        sic.add("tradebill");
        sic.add("operate");
        sic.add("org");
        sic.add("billstatus");
        sic.add("structtype");
        sic.add("settledate_dey");
        sic.add("referrate");
        sic.add("buynalprincipal");
        sic.add("sellnalprincipal");
        sic.add("settleamount_er");
        sic.add("spotrate_c");
        sic.add("settleamount_er");
        sic.add("srcbillid");
        sic.add("ratefixdate");
        sic.add("cfgrate");
        sic.add("settledate_s");
        sic.add("isrollsettle");
        sic.add("redeemdate");
        sic.add("deliveryway");
        sic.add("execrate");
        sic.add("execexrate");
        sic.add("settlecurrency");
        sic.add("settleamount");
        sic.add("optdate");
        sic.add("cfcurrency");
        sic.add("cfamount");
        sic.add("cfpayamount");
        sic.add("cfpaydate");
        sic.add("feedetail");
        sic.add("billno");
        sic.add("protecttype");
        sic.add("org");
        sic.add("fixeddate");
        sic.add("tradedirect");
        sic.add("restamt1");
        sic.add("restamt2");
        sic.add("bizamt1");
        sic.add("bizamt2");
        sic.add("plsettledate");
        sic.add("plcurrency");
        sic.add("plamt");
        sic.add("baseplamt");
        sic.add("bizrecordid");
        sic.add("bizdate");
        sic.add("isdaterange");
        sic.add("deliverydate");//交割日期
        sic.add("deydate_start");//展期起始日
        sic.add("deydate_end");//展期到期日
        sic.add("spotrate_dey");//即期汇率
        sic.add("exratecalmtd");//汇率计算方式
        sic.add("rate");//利率
        sic.add("markprice");
        sic.add("redeemday");
        sic.add("cashflow_pay");//付款侧现金流
        sic.add("cashflow_rec");//收款侧现金流
        sic.add("totalrate_pay");
        sic.add("totalrate_rec");
        sic.add("ratefixdate_pay");//付款侧利率定盘日
        sic.add("ratefixdate_rec");//收款侧利率定盘日
        sic.add("fixedrate_pay");
        sic.add("fixedrate_rec");
        sic.add("voucher_pl"); //平盘损益凭证
        sic.add("basecurrency"); //本位币
        sic.add("expireddate"); //到期日
        return sic;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        for (DynamicObject dataEntity : dataEntities) {
            // 按产品类型加载交易单并执行审核处理
            DynamicObject productType = dataEntity.getDynamicObject("protecttype");
            // The product number is mapped to the trade-bill entity name that is used for the
            // reload, the factory and the cash-flow grouping.
            String entityType = ProductTypeEnum.getEnumByValue(productType.getString("number")).getEntity();
            DynamicObject tradebill = dataEntity.getDynamicObject("tradebill");
            // The referenced trade bill is replaced by a full load from that entity by primary
            // key. The audit service and the lifecycle call then both act on that loaded object.
            tradebill =TmcDataServiceHelper.loadSingle(tradebill.getPkValue(), entityType);
            IBizBillAuditService tradeFactory = BizBillAuditServiceFactory.createTradeFactory(entityType);
            // The audit logic for each product lives in the factory's service. This loop only
            // sends each bill to it.
            tradeFactory.auditBusinessBill(tradebill, dataEntity);
            // Runs right after each bill's audit, with true as the second argument, so the
            // lifecycle step sees the trade bill as the audit service left it.
            ForexLifecycleService.deal(tradebill, true);

        }
    }

    /**
     * 更新现金流
     */
    @Override
    public void afterProcess(DynamicObject[] dataEntities) throws KDException {
        super.afterProcess(dataEntities);
        // The capacity of 10 is only a starting size, and the lists grow as needed.
        List<Object> forexSpotIds = new ArrayList<>(10);
        List<Object> forexForwardIds = new ArrayList<>(10);
        List<Object> forexSwapIds = new ArrayList<>(10);
        List<Object> forexOptionIds = new ArrayList<>(10);
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObject productType = dataEntity.getDynamicObject("protecttype");
            DynamicObject tradeBill = dataEntity.getDynamicObject("tradebill");
            // The four checks are separate ifs on the product type id. A type that matches none of
            // the four ForexEnum ids gets no cash-flow update. If several business bills share one
            // trade bill, its key is added once per bill.
            if (ProductTypeEnum.FOREXSPOT.getId().equals(productType.getString("id"))) {
                forexSpotIds.add(tradeBill.getPkValue());
            }
            if (ProductTypeEnum.FOREXFORWARD.getId().equals(productType.getString("id"))) {
                forexForwardIds.add(tradeBill.getPkValue());
            }
            if (ProductTypeEnum.FOREXSWAPS.getId().equals(productType.getString("id"))) {
                forexSwapIds.add(tradeBill.getPkValue());
            }
            if (ProductTypeEnum.FOREXOPTION.getId().equals(productType.getString("id"))) {
                forexOptionIds.add(tradeBill.getPkValue());
            }
        }

        // Empty groups are skipped so updatecf is never called with no ids.
        if (!forexSpotIds.isEmpty()) {
            updateCashFlow("tm_forex", forexSpotIds);
        }
        if (!forexForwardIds.isEmpty()) {
            updateCashFlow("tm_forex_forward", forexForwardIds);
        }
        if (!forexSwapIds.isEmpty()) {
            updateCashFlow("tm_forex_swaps", forexSwapIds);
        }
        if (!forexOptionIds.isEmpty()) {
            updateCashFlow("tm_forex_options", forexOptionIds);
        }
    }

    /**
     * The parameter name notwithstanding, all four groups pass through here, each with its own
     * entity number.
     */
    private void updateCashFlow(String entityNumber, List<Object> forexSwapIds){
        OperateOption operateOption = OperateOption.create();
        // isStrict is set to false in the option variables passed to updatecf.
        operateOption.setVariableValue("isStrict", "false");
        OperationResult result = OperationServiceHelper.executeOperate("updatecf", entityNumber, forexSwapIds.toArray(), operateOption);
        // Failures are only logged message by message, and no exception is raised, so afterProcess
        // finishes even when some cash flows were not updated.
        if (EmptyUtil.isNoEmpty(result.getAllErrorInfo())){
            logger.error("现金流更新异常：");
            for (OperateErrorInfo operateErrorInfo : result.getAllErrorInfo()) {
                logger.error(operateErrorInfo.getMessage());
            }
        }
    }
}
