/*
 * Validates option combinations on submit. It repeats the request-note push check, requires at
 * least one entry, collects the entries' trade ids, and queries those trades from the asset type's
 * table. Each trade is then checked for status and for not already being composed. For forex
 * options, each trade must also match the header asset pair and the first trade's adjusted expiry.
 * Trade ids are tracked across the whole batch, so a trade used by an earlier entity is flagged as
 * a duplicate on the later one.
 */
package kd.tmc.tm.business.validate.optioncom;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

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
import kd.tmc.tm.common.resource.TeBizResource;

public class OptionCombSubmitOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("entrys");
        sic.add("assettype");
        sic.add("asset");
        sic.add("billno");

        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] DataEntity) throws KDBizException {

        // Shared across every entity in the batch, unlike tradeList, which is rebuilt per entity.
        List<Long> allTradLists = new ArrayList<>(10);
        for (ExtendedDataEntity data : DataEntity) {
            String reqnoteno = data.getDataEntity().getString("reqno");
            String billno = data.getDataEntity().getString("billno");
            //意向单组合下推后，其他意向单组合不能再次下推
            if (EmptyUtil.isNotEmpty(reqnoteno)) {
                DynamicObject combreqnote = QueryServiceHelper.queryOne("tm_combreqnote","composeno",new QFilter[] {new QFilter("billno","=",reqnoteno)});
                if(combreqnote != null){

                    String composeno = combreqnote.getString("composeno");
                    if(EmptyUtil.isNotEmpty(composeno) && !StringUtils.equals(composeno, billno)){
                        this.addErrorMessage(data, ResManager.loadKDString("组合交易已下推，不能重复下推。", "CombTradeSubmitOpValidator_6", "tmc-tm-business"));
                    }
                }
            }
            DynamicObjectCollection entrys = data.getDataEntity().getDynamicObjectCollection("entrys");
            //组合交易维护未选择交易时，不允许提交
            if ( EmptyUtil.isEmpty(entrys) || entrys.size() < 1 ){
                this.addErrorMessage(data, TeBizResource.selectMoreOneTrade());
                // With no entries there is nothing further to check for this entity.
                continue;
            }

            //如果所选交易不满足构造组合的条件，不允许提交
            String assetType = data.getDataEntity().getString("assettype");
            String asset = data.getDataEntity().getString("asset");
            List<Long> tradeList = new ArrayList<>(10);
            boolean dupInBill = false;
            for (DynamicObject entry : entrys) {
                DynamicObject tradeNo = entry.getDynamicObject("tradeno");
                if(EmptyUtil.isEmpty(tradeNo)){
                    this.addErrorMessage(data, ResManager.loadKDString("交易号：{0}不存在，请检查。", "CombTradeSubmitOpValidator_5", "tmc-tm-business", entry.getString("tradenum")));
                    // An entry without a linked trade reports its tradenum and is left out of the
                    // query.
                    continue;
                }
                // Example: ids 5, 7, 5 means the third entry sets dupInBill. The "in" query still
                // returns only one row for 5.
                if (tradeList.contains(tradeNo.getLong("id"))) {
                    dupInBill = true;
                }
                tradeList.add(tradeNo.getLong("id"));
            }
            // Every entry lacked a trade, so the query and the remaining checks are skipped.
            if(tradeList.size() == 0){
                continue;
            }
            // Removing "_l" from the asset type gives the trade entity, for example
            // tm_forex_options_l becomes tm_forex_options.
            DynamicObjectCollection tradeBills = QueryServiceHelper.query(assetType.replace("_l",""), "id,pair,billno,composeno,billstatus,composeaudit,adjexpiredate", new QFilter[]{new QFilter("id", "in", tradeList)});

            // The first returned row's adjusted expiry is the reference that every forex option
            // trade must match.
            Date firstExpireDate = tradeBills.get(0).getDate("adjexpiredate");
            Set<String> dupTradeNoSet = new HashSet<>(5);
            for (DynamicObject tradeBill : tradeBills) {
                // 校验单据重复
                Long id = tradeBill.getLong("id");
                // Seen in an earlier entity of this batch. The billno is collected so that one
                // duplicate message is added below.
                if (allTradLists.contains(id)) {
                    dupTradeNoSet.add(tradeBill.getString("billno"));
                } else {
                    allTradLists.add(id);
                }

                String composeno = tradeBill.getString("composeno");
                String billstatus = tradeBill.getString("billstatus");
                Boolean composeaudit = tradeBill.getBoolean("composeaudit");

                String pair = tradeBill.getString("pair");
                //状态为C、D，或状态为B且已组合审核
                boolean validStatus = "C,D".contains(billstatus) || "B".equals(billstatus) && Boolean.TRUE.equals(composeaudit);
                // A non-empty composeno means the trade already belongs to a combination, which
                // fails just like an invalid status.
                if (!validStatus || EmptyUtil.isNotEmpty(composeno)) {

                    this.addErrorMessage(data, ResManager.loadKDString("交易号：{0}不满足构建组合的条件，请重新选择。", "CombTradeSubmitOpValidator_0", "tmc-tm-business", tradeBill.getString("billno")));
                }else{

                    // Only tm_forex_options_l has extra checks. Other asset types pass once status
                    // and composeno pass.
                    switch (assetType) {
                        case "tm_forex_options_l":
                            if(!asset.equals(pair) || !firstExpireDate.equals(tradeBill.getDate("adjexpiredate"))){
                                this.addErrorMessage(data, ResManager.loadKDString("交易号：{0}不满足构建组合的条件，请重新选择。", "CombTradeSubmitOpValidator_0", "tmc-tm-business", tradeBill.getString("billno")));
                            }
                            break;
                    }
                }
            }

            // Duplicates within the bill and duplicates across the batch share one message.
            if (dupTradeNoSet.size() > 0 || dupInBill) {
                this.addErrorMessage(data, ResManager.loadKDString("提交的交易中存在重复，请检查。", "CombTradeSubmitOpValidator_4", "tmc-tm-business"));
            }
        }
    }
}
