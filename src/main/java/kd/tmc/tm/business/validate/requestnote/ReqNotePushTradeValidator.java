/*
 * Guards pushing request notes down to trade bills. Every note must be audited. For tm_reqnote
 * bills, the rows of the entry chosen by the product must not all already be referenced as
 * sourcebillid by existing tm_forex bills. Problems are added as per-note error messages rather
 * than thrown.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ReqNoteEnum;

/**
 * 外汇交易申请单-仅已审核的可下推交易单，且分录已全部下推保存过的不能重复下推
 **/
public class ReqNotePushTradeValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("producttype");
        selector.add("spotinfo");
        selector.add("forwardinfo");
        selector.add("swapsinfo");
        selector.add("optionsinfo");
        selector.add("billno");

        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] entities) throws KDBizException {
        // The status check and the already-pushed check run independently, so one note can collect
        // both messages.
        for (ExtendedDataEntity entity : entities) {
            String billStatus = (String) entity.getValue("billstatus");
            if (!TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                addErrorMessage(entity, ResManager.loadKDString("只能下推已审核数据。", "RequestNoteList_0", "tmc-tm-formplugin", new Object[0]));
            }
            // 校验下推交易，产品品种分录是否已生成过交易单
            DynamicObject dataEntity = entity.getDataEntity();
            // Notes of any other entity type get only the status check.
            if ("tm_reqnote".equals(entity.getDataEntity().getDataEntityType().getName())) {
                DynamicObject protectType = dataEntity.getDynamicObject("producttype");
                String entityName = ReqNoteEnum.getEntryByNumber(protectType.getString("number"));
                // Gathers the ids of the rows in the entry that matches the product number; these
                // are what tm_forex bills point back to through sourcebillid.
                Set<Object> rowIds = dataEntity.getDynamicObjectCollection(entityName).stream()
                        .map(e -> e.get("id")).collect(Collectors.toSet());
                if (EmptyUtil.isNoEmpty(rowIds)) {
                    // Finds tm_forex bills whose sourcebillid is any of this note's row ids.
                    DynamicObjectCollection col = QueryServiceHelper.query("tm_forex", "sourcebillid",
                            new QFilter("sourcebillid", "in", rowIds).toArray());
                    // Rejects the note only when every row has been pushed. Rows {1,2} with a
                    // tm_forex bill for row 1 only do not match, so a partially pushed note may
                    // still be pushed.
                    if (isSameCollection(col, rowIds)) {
                        String billNo = dataEntity.getString("billno");
                        addErrorMessage(entity, ResManager.loadKDString("“%s”已下推并保存过交易单，不能重复生成交易单，请检查。", "ReqNotePushTradeValidator_0",
                                "tmc-tm-business", new Object[]{billNo}));
                    }
                }
            }
        }

    }

    /**
     * Counts distinct sources, not result rows. Rows {1,2} matched by two tm_forex bills that both
     * point to row 1 do not compare as the same.
     */
    private boolean isSameCollection(DynamicObjectCollection col, Set<Object> rowIds) {
        // Because the query filters on "in rowIds", the distinct count equals rowIds.size() only
        // when every row id is covered; the loop below is an extra membership check.
        if (col.stream().map(o -> o.get("sourcebillid")).distinct().count() != rowIds.size())
            return false;
        for (DynamicObject o : col) {
            if (!rowIds.contains(o.get("sourcebillid")))
                return false;
        }

        return true;
    }

}
