/*
 * Writes off profit-and-loss provision bills. For each selected bill it sets the written-off
 * amount to the total provision amount and marks the bill as written off. It also builds a new
 * tbo_pl_provision bill of type WRITEOFF that copies the header fields, trade types and entry rows
 * of that bill. The new bill gets a pre-generated id so that the source bill can store it in
 * writeoffbill before anything is saved, and the new bill stores the source id in sourcebill. All
 * new bills are saved in one call, then the source bills are updated in one call.
 */
package kd.tmc.tbo.business.opservice.plprovision;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tbo.common.enums.PlProvisionTypeEnum;
import kd.tmc.tbo.common.enums.WriteOffStatusEnum;

/**
 * 损益计提-核销服务类
 * 1、计提核销单信息的组装
 * 2、计提核销单的保存
 * 3、计提单核销状态的更新
 */
public class PlProvisionWriteOffService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // sourcebill and writeoffbill are needed for the two-way link set in process.
        List<String> selector = super.getSelector();
        selector.add("billno");
        selector.add("billstatus");
        selector.add("org");
        selector.add("plcurrencyfloatplamt");
        selector.add("localcurrencyfloatplamt");
        selector.add("plinfo");
        selector.add("tradebill");
        selector.add("tradetype");
        selector.add("tradetypes");
        selector.add("type");
        selector.add("provisiondate");
        selector.add("plcurrency");
        selector.add("localcurrency");
        selector.add("plprovisioncurrency");
        selector.add("totalprovisionamt");
        selector.add("writeoffamt");
        selector.add("writeoffstatus");
        selector.add("writeoffbill");
        selector.add("sourcebill");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // 计提核销单数组
        DynamicObject[] writeOffBills = new DynamicObject[dataEntities.length];
        // 计提核销单id
        long[] ids = DB.genGlobalLongIds(dataEntities.length);
        // 生成计提核销单
        for (int i = 0; i < dataEntities.length; i++) {
            // 计提单
            DynamicObject plProvisionBill = dataEntities[i];
            // 写入已核销状态
            plProvisionBill.set("writeoffamt", plProvisionBill.get("totalprovisionamt"));
            plProvisionBill.set("writeoffstatus", WriteOffStatusEnum.WRITTENOFF.getValue());
            // 构建计提核销单
            DynamicObject writeOffBill = BusinessDataServiceHelper.newDynamicObject("tbo_pl_provision");
            DynamicObject org = plProvisionBill.getDynamicObject("org");
            String orgId =  org.getString("id");
            // The number is generated from the coding rule with the source bill as context for the
            // org's id. An empty number throws before either save runs, so no bill from this call
            // is persisted.
            String billNo = CodeRuleServiceHelper.getNumber("tbo_pl_provision",  plProvisionBill, orgId);
            if(EmptyUtil.isEmpty(billNo)){
                throw new KDBizException(ResManager.loadKDString("请确认已正确设置损益计提单据编号规则。", "PlProvisionWriteOffService_0", "tmc-tm-business", new Object[0]));
            }
            writeOffBill.set("billno", billNo);
            // The id comes from genGlobalLongIds, which ran once for the whole array, so that
            // index i matches the source bill that is linked at 301.
            writeOffBill.set("id", ids[i]);
            writeOffBill.set("type", PlProvisionTypeEnum.WRITEOFF.getValue());
            writeOffBill.set("writeoffstatus", WriteOffStatusEnum.WRITTENOFF.getValue());
            writeOffBill.set("provisiondate", plProvisionBill.get("provisiondate"));
            // The write-off bill is created already audited. It does not pass through a separate
            // submit or audit step here.
            writeOffBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            writeOffBill.set("createtime", new Date());
            writeOffBill.set("creator", RequestContext.get().getCurrUserId());
            writeOffBill.set("org", plProvisionBill.get("org"));
            writeOffBill.set("plcurrency", plProvisionBill.get("plcurrency"));
            writeOffBill.set("localcurrency", plProvisionBill.get("localcurrency"));
            writeOffBill.set("plprovisioncurrency", plProvisionBill.get("plprovisioncurrency"));
            writeOffBill.set("tradetypes", plProvisionBill.get("tradetypes"));
            writeOffBill.set("totalprovisionamt", plProvisionBill.get("totalprovisionamt"));
            writeOffBill.set("writeoffamt", plProvisionBill.get("writeoffamt"));
            writeOffBill.set("writeoffstatus", plProvisionBill.get("writeoffstatus"));
            // The copied trade-type rows are detached from the source: each pkid is cleared so
            // that they are saved as new rows, and fbasedataid is replaced by the primary key of
            // its base data object.
            for (DynamicObject item : writeOffBill.getDynamicObjectCollection("tradetypes")) {
                // 清空复制的主键
                item.set("pkid", null);
                // 塞私有基础资料交易类型
                item.set("fbasedataid", item.getDynamicObject("fbasedataid").getPkValue());
            }
            plProvisionBill.set("writeoffbill", ids[i]);
            // 设置计提核销单的源单
            writeOffBill.set("sourcebill", plProvisionBill.getPkValue());
            // 复制分录
            DynamicObjectCollection entryEntity = writeOffBill.getDynamicObjectCollection("entryentity");
            // Each source entry row becomes a new row that carries the same plinfo, trade bill,
            // trade type and both float amounts.
            for (DynamicObject sourceRow : plProvisionBill.getDynamicObjectCollection("entryentity")) {
                DynamicObject entryRow = entryEntity.addNew();
                // 塞值
                entryRow.set("plinfo", sourceRow.get("plinfo")) ;
                entryRow.set("tradebill", sourceRow.get("tradebill"));
                entryRow.set("tradetype", sourceRow.get("tradetype"));
                entryRow.set("plcurrencyfloatplamt", sourceRow.get("plcurrencyfloatplamt"));
                // Only these five fields are copied, so any other entry field on the new row keeps
                // its default.
                entryRow.set("localcurrencyfloatplamt", sourceRow.get("localcurrencyfloatplamt"));
            }
            // 加入集合
            writeOffBills[i] = writeOffBill;
        }
        // 保存计提核销单
        SaveServiceHelper.save(writeOffBills);
        // 更新计提单
        SaveServiceHelper.update(dataEntities);

    }
}
