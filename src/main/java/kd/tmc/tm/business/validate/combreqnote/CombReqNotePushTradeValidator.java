/*
 * Checks a combination request note before trade bills are pushed down from it. The note must be
 * audited, and at least one entry must still lack a generated trade. If an ungenerated entry
 * exists but the note already has a composition number, the push is also rejected. Building the
 * validator with a CombReqNoteEnum restricts the search to that one entry type; the no-argument
 * constructor leaves it null and searches all types.
 */
package kd.tmc.tm.business.validate.combreqnote;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

/**
 * 组合申请单 下推 交易单 校验器
 */
public class CombReqNotePushTradeValidator extends AbstractTmcBizOppValidator {

    /**
     * Null unless set by the one-argument constructor; null means every entry type is scanned.
     */
    CombReqNoteEnum combReqNoteEnum;

    public CombReqNotePushTradeValidator(){}
    public CombReqNotePushTradeValidator(CombReqNoteEnum combReqNoteEnum){
        this.combReqNoteEnum = combReqNoteEnum;
    }

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("composeno");
        // Each enum value contributes its entry, trade-id field and generated-flag field, so every
        // entry type is loaded even when only one type is checked.
        for (CombReqNoteEnum combReqNote : CombReqNoteEnum.values()) {
            selector.add(combReqNote.getEntryName());
            selector.add(combReqNote.getBillIdName());
            selector.add(combReqNote.getGenbizbillField());
        }
        return selector;
    }

    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        //1. 校验申请单的状态，是不是已审核的，如果不是已审核，则不能进行该操作。
        //2. 校验是否下推的有交易单？
        for (ExtendedDataEntity data : entities) {
            DynamicObject bill = data.getDataEntity();
            // 申请单不是已审核的 不能下推
            String billStatus = bill.getString("billstatus");
            if(!TcBillStatusEnum.AUDIT.getValue().equals(billStatus)){
                addErrorMessage(data, ResManager.loadKDString("只能对已审核状态的交易申请单进行操作。","CombReqNotePushTradeValidator_0","tmc-tm-business"));
            }
            boolean hasNotPushBizBill = hasNotPushBizBill(bill);
            if(!hasNotPushBizBill){
                addErrorMessage(data, ResManager.loadKDString("没有可下推的数据。","CombReqNotePushTradeValidator_1","tmc-tm-business"));
            }else if(EmptyUtil.isNotEmpty(bill.getString("composeno"))){
                addErrorMessage(data, ResManager.loadKDString("下推的交易单已被删除，请先删除组合交易单。","CombReqNotePushTradeValidator_2","tmc-tm-business"));
            }
        }
    }

    private boolean hasNotPushBizBill(DynamicObject bill) {
        // Returns true on the first entry type that has an ungenerated row. For example, with
        // types A and B where only B has one, A is scanned without a match and then B returns
        // true.
        if(this.getCombReqNote() == null){
            for (CombReqNoteEnum combReqNote : CombReqNoteEnum.values()) {
                if(hasNotPush(bill, combReqNote)){
                    return true;
                }
            }
        }else {
            CombReqNoteEnum combReqNote = this.getCombReqNote();
            if(hasNotPush(bill, combReqNote)){
                return true;
            }
        }
        return false;
    }

    /**
     * 是否存在未下推的交易单
     */
    private boolean hasNotPush(DynamicObject bill, CombReqNoteEnum combReqNote) {
        DynamicObjectCollection entries = bill.getDynamicObjectCollection(combReqNote.getEntryName());
        for (DynamicObject entry : entries) {
            // An entry whose generated flag is false counts as not pushed. An empty entry
            // collection yields false.
            boolean isGenBizBill = entry.getBoolean(combReqNote.getGenbizbillField());
            if(!isGenBizBill){
                return true;
            }
        }
        return false;
    }

    /**
     * Protected, so a subclass may override it to choose which entry type is checked.
     */
    protected CombReqNoteEnum getCombReqNote() {
        return this.combReqNoteEnum;
    }

}
