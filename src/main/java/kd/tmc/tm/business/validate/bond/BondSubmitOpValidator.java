/*
 * Blocks submitting bond trades whose amount exceeds what remains of the bond issue's total. For
 * each bill, the remaining amount is the issue total minus stored tm_bond bills of the same issue
 * with status above saved, minus bills earlier in the same batch that passed. Only bills that pass
 * add to the per-issue batch total, so a rejected bill reserves nothing for later ones.
 */
package kd.tmc.tm.business.validate.bond;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @describe: 债券交易提交校验
 */
public class BondSubmitOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // These fields are added so each entity arrives with its issue, amount and the issue's
        // total issue amount loaded.
        List<String> sic = super.getSelector();
        sic.add("bondissue");
        sic.add("amount");
        sic.add("bondissue.totalissueamt");
        return sic;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        // Keyed by issue primary key, so bills for different issues in one batch never share a
        // total.
        Map<Object, BigDecimal> batchUsed = new HashMap<>();
        for (ExtendedDataEntity data : dataEntitys) {
            DynamicObject info = data.getDataEntity();
            DynamicObject bondIssue = info.getDynamicObject("bondissue");
            QFilter filter = new QFilter("bondissue.id", "=", bondIssue.getPkValue()); // 债券发行
            // Only bills past the saved status, and bills of this batch that passed before it,
            // reserve part of the issue amount.
            QFilter statusFilter = new QFilter("billstatus", ">", TcBillStatusEnum.SAVE.getValue()); // 单据状态大于暂存
            // Queries storage once per bill, so bills in the batch that are not yet stored are
            // counted only through batchUsed.
            DynamicObject[] usedBills = TmcDataServiceHelper.load("tm_bond", "amount", new QFilter[]{filter, statusFilter});
            BigDecimal total = bondIssue.getBigDecimal("totalissueamt");
            BigDecimal batchAmt = batchUsed.getOrDefault(bondIssue.getPkValue(), BigDecimal.ZERO);
            BigDecimal used = batchAmt;
            for (DynamicObject usedBill : usedBills) {
                used = used.add(usedBill.getBigDecimal("amount"));
            }
            // 交易金额>发行总额剩余
            if (info.getBigDecimal("amount").compareTo(total.subtract(used)) > 0) {
                this.addErrorMessage(data, ResManager.loadKDString("债券交易金额超过债券发行的发行总额剩余额度。", "BondSubmitOpValidator_0", "tmc-tm-business", new Object[0]));
            } else {
                // Recorded only on success, so a rejected bill does not reduce the remainder for
                // later bills of the same issue.
                batchUsed.put(bondIssue.getPkValue(), batchAmt.add(info.getBigDecimal("amount")));
            }
        }
    }
}
