/*
 * Blocks reversing approval of a combination request note when it already has a composition
 * number, or when any tm_trade record names one of its entry rows as its source. Entry ids from
 * every CombReqNoteEnum entry type are pooled into one list and checked with a single exists
 * query.
 */
package kd.tmc.tm.business.validate.combreqnote;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

/**
 * 组合申请单反审核---校验器
 */
public class CombReqNoteUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("composeno");
        for (CombReqNoteEnum combReqNote : CombReqNoteEnum.values()) {
            selector.add(combReqNote.getEntryName());
            selector.add(combReqNote.getBillIdName());
        }
        return selector;
    }


    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        for (ExtendedDataEntity data : entities) {
            DynamicObject bill = data.getDataEntity();
            String composeno = bill.getString("composeno");
            // The short-circuit skips the trade query when composeno is already set; both cases
            // give the same message.
            if(EmptyUtil.isNotEmpty(composeno) || hasBizBill(bill)){
                addErrorMessage(data, ResManager.loadKDString("关联的交易单据已做后续操作，不允许反审核。","CombReqNoteUnAuditValidator_0","tmc-tm-business"));
            }
        }
    }

    /**
     * 是否存在由分录生成的交易单
     */
    private boolean hasBizBill(DynamicObject bill) {
        List<Long> list = new ArrayList<>();
        for (CombReqNoteEnum combReqNote : CombReqNoteEnum.values()) {
            DynamicObjectCollection entries = bill.getDynamicObjectCollection(combReqNote.getEntryName());
            // Collects the entry row ids rather than the trade-id fields, because trades are
            // matched on sourcebillid.
            List<Long> ids = entries.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
            list.addAll(ids);
        }
        // A single in-filter covers all collected ids. For example, rows 11 and 12 from one entry
        // and row 20 from another give sourcebillid in (11, 12, 20).
        QFilter qFilter = new QFilter("sourcebillid","in",list);
        return TmcDataServiceHelper.exists("tm_trade", qFilter.toArray());
    }
}
