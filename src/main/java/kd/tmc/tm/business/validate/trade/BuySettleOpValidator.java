/*
 * Validates the buy-settle operation on several trade bill types and picks the rules by the bill's
 * entity type name. getSelector adds the fields the rules read, and validate dispatches each
 * record. Rate swaps and forex options go to their own private checks. Fixed bonds, floating bonds
 * and structured deposits only need settlement type, date and amount filled. Entity names outside
 * these lists pass with no error, and failures are reported per record with addErrorMessage, never
 * thrown.
 */
package kd.tmc.tm.business.validate.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.SwapExchangeType;
import kd.tmc.tm.common.enums.SwapTypeEnum;

public class BuySettleOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // Adds the settlement, bank, amount, swap-type, history and currency fields read by the
        // checks below to the parent's field list.
        List<String> sic = super.getSelector();
        sic.add("billstatus");
        sic.add("isbuysettle");
        sic.add("paysettletype");
        sic.add("paybankacct");
        sic.add("paybank");
        sic.add("recsettletype");
        sic.add("recbankacct");
        sic.add("recbank");
        sic.add("buysettledate");
        sic.add("buysettleamt");
        sic.add("isbuysettle");
        sic.add("rateswaptype");
        sic.add("initpriextype");
        sic.add("plamt");
        sic.add("ishis");
        sic.add("plcurrency");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // Messages are loaded once per call and reused for every record in the loop.
        String tipSettleDate = ResManager.loadKDString("结算日期不能为空。", "BuySettleOpValidator_0", "tmc-tm-business", new Object[0]);
        String tipSettleAmt = ResManager.loadKDString("结算金额不能为空。", "BuySettleOpValidator_1", "tmc-tm-business", new Object[0]);
        String tipSettleType = ResManager.loadKDString("结算方式不能为空。", "BuySettleOpValidator_2", "tmc-tm-business", new Object[0]);
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject bill = data.getDataEntity();
            String entityName = bill.getDataEntityType().getName();
            if ("tm_rateswap".equals(entityName)) {
                checkRateSwap(data, bill);
            }
            // For these three types each empty field adds its own message, so a bill missing all
            // three gets three errors.
            if ("tm_bond_fix".equals(entityName) || "tm_bond_float".equals(entityName) ||
                    "tm_structdeposit".equals(entityName)) {
                if (EmptyUtil.isEmpty(bill.get("paysettletype"))) {
                    this.addErrorMessage(data, tipSettleType);
                }
                if (EmptyUtil.isEmpty(bill.get("buysettledate"))) {
                    this.addErrorMessage(data, tipSettleDate);
                }
                if (EmptyUtil.isEmpty(bill.get("buysettleamt"))) {
                    this.addErrorMessage(data, tipSettleAmt);
                }
            }
            if ("tm_forex_options".equals(entityName)) {
                checkForexOption(data, bill);
            }
        }
    }
    /**
     * 利率互换买入结算校验：
     * 1、交易单据为已审核状态；
     * 2、交易单据没有买入结算；
     * 3、单据结算方式不能为空；
     * 4、单据结算日期不能为空；
     * 5、单据币种需要有值;
     */
    private void checkRateSwap(ExtendedDataEntity data, DynamicObject bill) {
        // Only a currency swap whose initial principal exchange is Actual can be settled; any
        // other combination gets the single message in the else branch.
        String swapType = bill.getString("rateswaptype");
        String initPriExType = bill.getString("initpriextype");
        if (SwapTypeEnum.currency.getValue().equals(swapType) && SwapExchangeType.Actual.getValue().equals(initPriExType)) {
            // A status or settled-flag failure returns at once, so the record gets only that one
            // message. The field checks after them all run and can add up to three messages.
            if (!TcBillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
                addErrorMessage(data, ResManager.loadKDString("只能对已审核的单据进行结算，请重新选择数据。", "BuySettleOpValidator_6", "tmc-tm-business", new Object[0]));
                return;
            }
            if (bill.getBoolean("isbuysettle")) {
                addErrorMessage(data, ResManager.loadKDString("只能对没有买入结算的单据进行结算，请重新选择数据。", "BuySettleOpValidator_8", "tmc-tm-business", new Object[0]));
                return;
            }
            // Both the paying and receiving settlement types are needed; if either one is empty,
            // the message is added.
            if (EmptyUtil.isAnyoneEmpty(bill.get("paysettletype"), bill.get("recsettletype"))) {
                addErrorMessage(data, ResManager.loadKDString("结算方式不能为空。", "BuySettleOpValidator_2", "tmc-tm-business", new Object[0]));
            }
            if (EmptyUtil.isEmpty(bill.get("buysettledate"))) {
                addErrorMessage(data, ResManager.loadKDString("结算日期不能为空。", "BuySettleOpValidator_0", "tmc-tm-business", new Object[0]));
            }
            if (EmptyUtil.isEmpty(bill.getDynamicObject("plcurrency"))) {
                addErrorMessage(data, ResManager.loadKDString("损益币种不能为空。", "BuySettleOpValidator_3", "tmc-tm-business", new Object[0]));
            }
        } else {
            addErrorMessage(data,
                    ResManager.loadKDString("只能对货币互换并且期初本金交换是实际本金的单据进行结算。", "BuySettleOpValidator_9", "tmc-tm-business", new Object[0]));
        }
    }
    /**
     * 外汇期权买入结算校验：
     * 1、历史单据，校验不通过
     * 2、交易单据期权费为0, 校验不通过
     * 3、交易单据为已审核状态；
     * 4、交易单据没有买入结算；
     * 5、单据结算方式不能为空；
     * 6、单据结算日期不能为空；
     */
    private void checkForexOption(ExtendedDataEntity data, DynamicObject bill) {
        // Checks run in a fixed order: history flag, option premium amount, audit status, settled
        // flag. Each returns on failure, so a historical bill reports only the history message
        // even if it is unaudited. Only the settlement type and date checks accumulate.
        if(bill.getBoolean("ishis")){
            addErrorMessage(data, ResManager.loadKDString("只能对已审核且历史单据为否的单据进行结算，请重新选择数据。", "BuySettleOpValidator_11", "tmc-tm-business", new Object[0]));
            return ;
        }
        // An empty premium means there is nothing to settle, so the remaining checks are skipped.
        if (EmptyUtil.isEmpty(bill.get("buysettleamt"))) {
            addErrorMessage(data, ResManager.loadKDString("交易单据期权费为0，无需进行结算操作。", "BuySettleOpValidator_5", "tmc-tm-business", new Object[0]));
            return ;
        }
        if (!TcBillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
            addErrorMessage(data, ResManager.loadKDString("只能对已审核的单据进行结算，请重新选择数据。", "BuySettleOpValidator_6", "tmc-tm-business", new Object[0]));
            return ;
        }
        if (bill.getBoolean("isbuysettle")) {
            addErrorMessage(data, ResManager.loadKDString("只能对没有进行期权费结算的单据进行结算，请重新选择数据。", "BuySettleOpValidator_7", "tmc-tm-business", new Object[0]));
            return ;
        }
        if (EmptyUtil.isEmpty(bill.get("paysettletype"))) {
            addErrorMessage(data, ResManager.loadKDString("结算方式不能为空。", "BuySettleOpValidator_2", "tmc-tm-business", new Object[0]));
        }
        if (EmptyUtil.isEmpty(bill.get("buysettledate"))) {
            addErrorMessage(data, ResManager.loadKDString("结算日期不能为空。", "BuySettleOpValidator_0", "tmc-tm-business", new Object[0]));
        }
    }
}
