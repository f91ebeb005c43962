/*
 * Stops a combination trade from being saved in three cases: its request note already belongs to
 * another combination, it has no trade rows, or a row's trade bill sits in an organization outside
 * the combination's org list. Request notes are fetched up front in one batched query and indexed
 * by bill number. Trade bills are then looked up one per row. Errors build up through
 * addErrorMessage, so one entity can receive several messages.
 */
package kd.tmc.tm.business.validate.combtrade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

public class CombTradeSaveOpValidator extends AbstractTmcBizOppValidator {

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

        // Gathers the non-empty request note numbers from the whole batch, so a single query
        // serves every entity.
        List<String> reqnotes = Arrays.stream(dataEntities).
                filter(t -> EmptyUtil.isNoEmpty(t.getDataEntity().getString("reqnoteno"))).
                map(t -> t.getDataEntity().getString("reqnoteno")).collect(Collectors.toList());

        DynamicObjectCollection reqnotesCol = QueryServiceHelper.query("tm_combreqnote",
                "id,billno, composeno", new QFilter[]{new QFilter("billno", "in", reqnotes)});

        // Maps each request note's bill number to the combination number it is already bound to;
        // if a bill number repeats, the last row read wins.
        Map<String,String> combno2Reqnotes = new HashMap<>();

        for (DynamicObject reqnoteDO : reqnotesCol){
            String key = reqnoteDO.getString("billno");
            combno2Reqnotes.put(key,reqnoteDO.getString("composeno"));
        }

        for (ExtendedDataEntity entity : dataEntities) {
            DynamicObject dataEntity = entity.getDataEntity();
            DynamicObjectCollection tradeEntry = dataEntity.getDynamicObjectCollection("entryentity");
            String reqnoteno = dataEntity.getString("reqnoteno");
            String billno = dataEntity.getString("billno");

            if (EmptyUtil.isNotEmpty(reqnoteno)){

                String reqnoteComposeNo = combno2Reqnotes.get(reqnoteno);
                // A note counts as already pushed when its composeno is set to something other
                // than this combination's billno. For example, a note bound to "C1" fails when
                // saving "C2", while saving "C1" again passes.
                if (EmptyUtil.isNotEmpty(reqnoteComposeNo) && !StringUtils.equals(reqnoteComposeNo,billno)){
                    addErrorMessage(entity, ResManager.loadKDString("组合交易已下推，不能重复下推。", "CombTradeSubmitOpValidator_6",
                            "tmc-tm-business", new Object[0]));
                }
            }

            // Organization ids come from the org collection's fbasedataid_id values. If the
            // collection is null the list stays empty, so every found trade bill then fails the
            // organization check.
            DynamicObjectCollection currOrgs = entity.getDataEntity().getDynamicObjectCollection("org");
            List<Long> orgIds = new ArrayList<>(1);
            if (currOrgs != null) {
                orgIds = currOrgs.stream().map(o -> o.getLong("fbasedataid_id")).collect(Collectors.toList());
            }
            if (tradeEntry.size() > 0) {
                for (DynamicObject dynamicObject : tradeEntry) {
                    Long billId = dynamicObject.getLong("tradebill");
                    String tradeBillNO = dynamicObject.getString("tradebillno");
                    String tradeBillEntity = dynamicObject.getString("tradebillentity");
                    // Each row names its own entity type, so the lookup runs against that type by
                    // id and reads only org; a row whose bill is not found gets no message here.
                    DynamicObject bill = QueryServiceHelper.queryOne(tradeBillEntity, "org",
                            new QFilter[]{new QFilter("id", "=", billId)});
                    //单据查询结果不为空
                    if (bill != null) {
                        //查交易主体对应组织过滤出 交易对应的组织不存在提交组合交易主体组织中的数据 进行提示拦截
                        if (!orgIds.contains(bill.getLong("org"))) {
                            addErrorMessage(entity,
                                    ResManager.loadKDString("交易号：{0}的组织不是交易主体包含的，请重新选择。", "CombTradeSaveOpValidator_1",
                                            "tmc-tm-business", new Object[]{tradeBillNO}));
                        }
                    }
                }
            } else {
                // This fires whenever the entry list is empty, whatever the request note check
                // found.
                addErrorMessage(entity, ResManager.loadKDString("没有交易组合信息，请选择交易。", "CombTradeSaveOpValidator_2",
                        "tmc-tm-business", new Object[0]));
            }
        }


    }
}
