/*
 * Checks a combination trade at submit. Its request note must not already belong to another
 * combination, and it must contain trade rows. Each row's trade bill must exist, belong to one of
 * the combination's organizations, be in an eligible status and not already carry a combination
 * number. The tradeIds list lives across the whole batch, so a trade used twice, within one
 * combination or across two submitted together, is flagged on the entity where the repeat appears.
 * An entity that fails the request note check skips all row checks.
 */
package kd.tmc.tm.business.validate.combtrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 组合交易的提交校验器
 *
 */
public class CombTradeSubmitOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        super.getSelector();
        List<String> sel = super.getSelector();
        sel.add("billno");
        sel.add("tradebill");
        sel.add("name");
        sel.add("protecttype");
        sel.add("tradedirect");
        sel.add("tradedate");
        sel.add("tradebillentity");
        sel.add("tradeorg");
        sel.add("entryentity");
        sel.add("tradebillno");
        sel.add("reqnoteno");
        return sel;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        //统计交易id，判断交易信息是否有重复
        List<Long> tradeIds = new ArrayList<>(10);
        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            String reqnoteno = dataEntity.getString("reqnoteno");
            String billno = dataEntity.getString("billno");

            if (EmptyUtil.isNotEmpty(reqnoteno)){
                // Each entity queries its own request note separately, reading only composeno.
                DynamicObject combreqnote = QueryServiceHelper.queryOne("tm_combreqnote", "composeno",
                        new QFilter[]{new QFilter("billno", "=", reqnoteno)});
                if (combreqnote != null){
                    String composeno = combreqnote.getString("composeno");
                    if (EmptyUtil.isNotEmpty(composeno) && !StringUtils.equals(composeno,billno)){
                        addErrorMessage(entity, ResManager.loadKDString("组合交易已下推，不能重复下推。", "CombTradeSubmitOpValidator_6",
                                "tmc-tm-business", new Object[0]));
                        // Skipping here also means this entity's trades are never added to
                        // tradeIds, so they cannot raise duplicate messages on later entities.
                        continue;
                    }
                }
            }

            DynamicObjectCollection entryentity = dataEntity.getDynamicObjectCollection("entryentity");
            if (entryentity.size() > 0) {
                DynamicObjectCollection currOrgs = entity.getDataEntity().getDynamicObjectCollection("org");
                List<Long> orgIds = new ArrayList<>(currOrgs.size());
                if (currOrgs != null) {
                    orgIds = currOrgs.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
                }
                // Holds the trade numbers repeated within this entity's rows. Only whether it is
                // empty matters, so one message covers any number of repeats.
                Set<String> dupTradeNoSet = new HashSet<>(5);
                for (DynamicObject dynamicObject : entryentity) {
                    Long billId = dynamicObject.getLong("tradebill");
                    String tradeBillNO = dynamicObject.getString("tradebillno");
                    String tradeBillEntity = dynamicObject.getString("tradebillentity");
                    // The id filter uses "in" with a single value, so at most the one bill of the
                    // row's own entity type is read.
                    DynamicObject bill = QueryServiceHelper.queryOne(tradeBillEntity, "org,billno, composeno, billstatus,composeaudit",
                            new QFilter[]{new QFilter("id", "in", billId)});
                    //单据查询结果不为空
                    if (bill != null) {
                        //查交易主体对应组织过滤出 交易对应的组织不存在提交组合交易主体组织中的数据 进行提示拦截
                        if (!orgIds.contains(bill.getLong("org"))) {
                            addErrorMessage(entity,
                                    ResManager.loadKDString("交易号：{0}的组织不是交易主体包含的，请重新选择。", "CombTradeSubmitOpValidator_1",
                                            "tmc-tm-business", new Object[]{tradeBillNO}));
                        }
                        //获取组合号
                        String composeno1 = bill.getString("composeno");
                        //获取单据状态
                        String billstatus = bill.getString("billstatus");

                        Boolean composeaudit = bill.getBoolean("composeaudit");
                        // A bill is eligible when its status is C or D, or when it is B and
                        // composeaudit is true. "C,D".contains is a substring test on the status
                        // code, so "C" and "D" match, while "B" with composeaudit false or null
                        // fails.
                        boolean validStatus = "C,D".contains(billstatus) || ("B".equals(billstatus) && Boolean.TRUE.equals(composeaudit));
                        //状态不满足或组合号不为空
                        if (!validStatus || (composeno1 != null && !StringUtils.equals("", composeno1) && !StringUtils.equals(" ", composeno1))) {
                            // A composeno that is null, empty or a single space counts as unbound.
                            // Any other value means the trade already sits in a combination, so
                            // the row fails even when its status is eligible.
                            addErrorMessage(entity,
                                    ResManager.loadKDString("交易号：{0}不满足构建组合的条件，请重新选择。", "CombTradeSubmitOpValidator_0",
                                            "tmc-tm-business", new Object[]{bill.getString("billno")}));
                        }
                    } else {
                        // A missing bill still falls through to the duplicate tracking below, so
                        // its id is recorded as well.
                        addErrorMessage(entity, ResManager.loadKDString("交易号：{0}不存在，请检查。", "CombTradeSubmitOpValidator_5",
                                "tmc-tm-business", new Object[]{tradeBillNO}));
                    }
                    // Example: combination A lists trade id 100, and combination B in the same
                    // batch lists 100 again. A records the id, then B adds its trade number to
                    // dupTradeNoSet and receives the duplicate message.
                    if (!tradeIds.contains(billId)) {
                        tradeIds.add(billId);
                    } else {
                        //若交易id已经统计过，则说明提交的交易中有重复
                        dupTradeNoSet.add(tradeBillNO);
                    }
                }
                if (dupTradeNoSet.size() > 0) {
                    addErrorMessage(entity, ResManager.loadKDString("提交的交易中存在重复，请检查。", "CombTradeSubmitOpValidator_4",
                            "tmc-tm-business", new Object[0]));
                }
            } else {
                addErrorMessage(entity, ResManager.loadKDString("组合信息没有交易记录，请增加。", "CombTradeSubmitOpValidator_2",
                        "tmc-tm-business", new Object[0]));
            }

        }
    }
}
