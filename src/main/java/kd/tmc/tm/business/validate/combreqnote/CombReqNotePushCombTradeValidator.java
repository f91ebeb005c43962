/*
 * Checks a combination request note before it is pushed down to a combination trade. Every trade
 * bill must already have been generated from the note. Each linked trade must be in a status
 * allowed by the composeaudit flag, and no linked trade may already carry a composition number.
 * Each note is reloaded by id from tm_combreqnote, then both checks run and add their errors
 * independently.
 */
package kd.tmc.tm.business.validate.combreqnote;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

/**
 * 组合申请单下推组合交易单---校验器
 */
public class CombReqNotePushCombTradeValidator extends AbstractTmcBizOppValidator {


    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("producttype");
        selector.add("forwardinfo");
        selector.add("swapsinfo");
        selector.add("optionsinfo");
        selector.add("composeno");
        selector.add("composeaudit");
        selector.add("isalllgenbill");
        return selector;
    }

    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        //1. 每行的交易单是否存在未确认的，如果有，则提示先确认交易单；
        //2. 是否下推过组合交易单？如果是，提示请重新选择数据；
        for (ExtendedDataEntity data : entities) {
            Object id = data.getValue("id");
            // The checks below read this reloaded record, not data.getDataEntity(), so the entry
            // collections they walk come from tm_combreqnote itself.
            DynamicObject combreqnote = TmcDataServiceHelper.loadSingle(id, "tm_combreqnote");
            validateIsAllGenBill(data, combreqnote);
            validateBillStatusAndComposeno(data, combreqnote);
        }
    }

    /**
     * 交易单是否都已提交或生效
     * 下游是否已选中
     * 指标：composeaudit
     */
    private void validateBillStatusAndComposeno(ExtendedDataEntity data, DynamicObject bill) {
        // composeaudit selects the status rule. When it is true, a trade only needs to be past the
        // saved status. When it is false, the trade must be audited or in the survival status.
        boolean composeaudit = bill.getBoolean("composeaudit");
        for (CombReqNoteEnum value : CombReqNoteEnum.values()) {
            DynamicObjectCollection entrise = bill.getDynamicObjectCollection(value.getEntryName());
            for (DynamicObject entry : entrise) {
                long id = entry.getLong(value.getBillIdName());
                // Entries with an empty trade id have no generated trade and are skipped.
                if(!EmptyUtil.isEmpty(id)){
                    DynamicObject trade = QueryServiceHelper.queryOne("tm_trade", "billStatus,billno,composeno",
                            new QFilter[]{new QFilter("id", "=", id)});
                    String tradeBillStatus = trade.getString("billStatus");
                    if(composeaudit && TcBillStatusEnum.SAVE.getValue().equals(tradeBillStatus)){
                        addErrorMessage(data, ResManager.loadKDString("交易单%s还未提交，请先提交交易单。","CombReqNotePushCombTradeValidator_0","tmc-tm-business",trade.getString("billno")));
                    }
                    // Example: with composeaudit false and a trade in the saved status, this
                    // message is added. With composeaudit true, the same trade gets the
                    // not-submitted message above instead.
                    if(!composeaudit && !TcBillStatusEnum.AUDIT.getValue().equals(tradeBillStatus) && !TcBillStatusEnum.SURVIVAL.getValue().equals(tradeBillStatus)){
                        addErrorMessage(data, ResManager.loadKDString("交易单%s还未审核或未交易确认，请先审核或确认交易单。","CombReqNotePushCombTradeValidator_1","tmc-tm-business",trade.getString("billno")));
                    }
                    // A non-empty composeno on the trade means it already belongs to a combination
                    // trade. This message is added once for each such trade, so several trades
                    // give repeated messages.
                    if(EmptyUtil.isNotEmpty(trade.getString("composeno"))){
                        addErrorMessage(data, ResManager.loadKDString("下游已生成组合交易单，请重新选择数据。","CombReqNotePushCombTradeValidator_3","tmc-tm-business"));
                    }
                }
            }
        }
    }

    private void validateIsAllGenBill(ExtendedDataEntity data, DynamicObject bill) {
        // The isalllgenbill flag is read from the note header. When it is false, the error asks
        // the user to push the remaining trade bills first.
        boolean isAlllGenBill = bill.getBoolean("isalllgenbill");
        if(!isAlllGenBill){
            addErrorMessage(data, ResManager.loadKDString("申请单存在未下推的交易单，请先下推交易单。","CombReqNotePushCombTradeValidator_2","tmc-tm-business"));
        }
    }
}
