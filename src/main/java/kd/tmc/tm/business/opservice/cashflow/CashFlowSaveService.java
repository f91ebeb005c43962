/*
 * Replaces a bill's stored cash flows with the ones carried in imported entry collections. process
 * reads a JSON map of collection name to field suffix, which is a fixed forex map when
 * isImportForex recognises a forex product type and otherwise the cashFlowParam operation
 * variable. For each mapped collection, assembleCashFlow turns header rows into new tm_cashflow
 * objects and turns rows with a parent id into entry rows under those headers. While doing so it
 * strips the suffix from imported field names so they match cash flow fields. When anything was
 * assembled, all tm_cashflow rows for the bill are deleted and then the new set is saved.
 */
package kd.tmc.tm.business.opservice.cashflow;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/** 现金流保存，针对导入
 *
 */
public class CashFlowSaveService extends AbstractTmcBizOppService {
    //{"sellcashflow":"_s","buycashflow":""}
    private static final String FOREX_CASHFLOWPARAM = "{\"sellcashflow\":\"_s\",\"buycashflow\":\"\"}";
    // 保存导入的现金流
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Evaluated once for the whole batch, from the first bill only, so every bill in the call
        // uses the same map source.
        boolean isImportForex = this.isImportForex(dataEntities);
        for (DynamicObject info : dataEntities) {
            // 有现金流参数
            if (this.getOperationVariable().containsKey("cashFlowParam") || isImportForex) {
                // 外汇现金流，prop值为 _s
                String cashFlowParam;
                if (isImportForex) {
                    // Maps the sellcashflow collection to suffix _s and buycashflow to an empty
                    // suffix, so a sell field such as amount_s maps to amount while buy fields
                    // keep their names.
                    cashFlowParam = FOREX_CASHFLOWPARAM;
                } else {
                    // 获取导入传递的参数，包括区分抬头和对应得现金流字段
                    cashFlowParam = (String)this.getOperationVariable().get("cashFlowParam");
                }
                // 转成map
                Map<String, String> param = (Map)JSON.parseObject(cashFlowParam, Map.class);
                // An empty map returns from process, which leaves this bill and every later bill
                // in the batch unchanged.
                if (param.size() == 0) {
                    return;
                }

                // Collects cash flows from every mapped collection of this bill, so buy and sell
                // flows are replaced together.
                DynamicObjectCollection newCashflows = new DynamicObjectCollection();
                param.forEach((entiry, extendPropName) -> {
                    // 导入数据现金流集合
                    DynamicObjectCollection transCashflows = info.getDynamicObjectCollection((String)entiry);
                    if (transCashflows.size() > 0) {
                        newCashflows.addAll(this.assembleCashFlow(info, transCashflows, extendPropName));
                    }
                });

                // Deletion happens only when at least one cash flow was assembled, so an import
                // with no cash flow rows keeps the stored ones.
                if (newCashflows.size() > 0) {
                    Long billid = info.getLong("id");
                    QFilter filter = new QFilter("billid", "=", billid);
                    // 先删除原来的现金流
                    DeleteServiceHelper.delete("tm_cashflow", filter.toArray());
                    // 再保存
                    SaveServiceHelper.save((DynamicObject[])newCashflows.toArray(new DynamicObject[newCashflows.size()]));
                }
            }
        }
    }

    private boolean isImportForex(DynamicObject[] dataEntities) {
        // Requires the importtype variable and a non-empty batch, and reads the product type from
        // the first bill's protecttype field.
        if (this.operationVariable.containsKey("importtype") && EmptyUtil.isNoEmpty(dataEntities)) {
            DynamicObject protectType = dataEntities[0].getDynamicObject("protecttype");
            if (EmptyUtil.isNoEmpty(protectType)) {
                String protectTypeId = String.valueOf(protectType.getLong("id"));
                // Returns true for the forex spot, forward, swaps and option product types; any
                // other type, or a missing protecttype, leads to false.
                return ProductTypeEnum.FOREXSPOT.getId().equals(protectTypeId) || ProductTypeEnum.FOREXFORWARD.getId().equals(protectTypeId) || ProductTypeEnum.FOREXSWAPS.getId().equals(protectTypeId) || ProductTypeEnum.FOREXOPTION.getId().equals(protectTypeId);
            }
        }

        return false;
    }

    /** 现金流组装
     */
    private Collection<DynamicObject> assembleCashFlow(DynamicObject info, DynamicObjectCollection transCashflows, String extendPropName) {
        // Headers are keyed by their id so that later entry rows can find their parent through
        // pid, which means a header row must come before its entry rows in transCashflows.
        Map<Long, DynamicObject> cashFlowMap = new HashMap();
        // 根据导入模板字段prop获取 现金流prop
        transCashflows.forEach((transCashFlow) -> {
            // 根据父实体判断是否是导入的现金流分录数据
            Long pid = transCashFlow.getLong("pid");
            // A row with a parent id is an entry of an earlier header, and a row without one
            // starts a new cash flow.
            if (EmptyUtil.isNoEmpty(pid)) {
                DynamicObject cashFlow = (DynamicObject)cashFlowMap.get(pid);
                DynamicObjectCollection entrys = cashFlow.getDynamicObjectCollection("entrys");
                // 新增分录
                DynamicObject entry = entrys.addNew();
                // 得到现金流字段
                List<String> fields = this.getCashFlowFieldMap(entry);
                // 导入现金流字段集合
                DataEntityPropertyCollection props = transCashFlow.getDataEntityType().getProperties();
                props.forEach((prop) -> {
                    String property = prop.getName();
                    // With suffix _s, the name amount_s is found to contain _s after its first
                    // character and its last two characters are cut, giving amount. With an empty
                    // suffix indexOf returns 0, so names stay as they are.
                    if (property.indexOf(extendPropName) > 0) {
                        property = property.substring(0, property.length() - extendPropName.length());
                    }

                    // Only imported fields whose stripped name exists on the entry type are
                    // copied, and all others are ignored.
                    if (fields.contains(property)) {
                        entry.set(property, transCashFlow.get(prop));
                    }

                });
                // 设置 行号
                entry.set("no", transCashFlow.get("no" + extendPropName));
            // 是头字段数据
            } else {
                // 生成对应得现金流单据
                DynamicObject cashFlow = TmcDataServiceHelper.newDynamicObject("tm_cashflow");
                // 得到现金流字段
                List<String> fields = this.getCashFlowFieldMap(cashFlow);
                // 导入现金流字段集合
                DataEntityPropertyCollection props = transCashFlow.getDataEntityType().getProperties();
                props.forEach((prop) -> {
                    String property = prop.getName();
                    if (property.indexOf(extendPropName) > 0) {
                        property = property.substring(0, property.length() - extendPropName.length());
                    }

                    // The header copy skips names ending in _id, whereas the entry copy above does
                    // not.
                    if (fields.contains(property) && !property.endsWith("_id")) {
                        cashFlow.set(property, transCashFlow.get(prop));
                    }

                });
                // 业务单据id
                cashFlow.set("billid", info.getLong("id"));
                // 业务单据编号
                cashFlow.set("billnumber", info.getString("billno"));
                // 机构
                cashFlow.set("org", info.getDynamicObject("org").getLong("id"));
                // 创建时间
                cashFlow.set("createtime", new Date());
                // protecttype is copied only when the bill's type declares that property.
                if (info.getDataEntityType().getProperties().containsKey("protecttype")) {
                    cashFlow.set("protecttype", info.getDynamicObject("protecttype").getLong("id"));
                }
                // The cash flow number is taken from the header row's suffixed no field.
                cashFlow.set("billno", transCashFlow.get("no" + extendPropName));
                // The key is the id held after the field copy, and an entry row's pid must equal
                // it to be attached.
                cashFlowMap.put(cashFlow.getLong("id"), cashFlow);
            }

        });
        // Returns only header cash flows, each carrying its entry rows, in HashMap order rather
        // than import order.
        return cashFlowMap.values();
    }

    private List<String> getCashFlowFieldMap(DynamicObject cashFlow) {
        // Lists every property name of the given object's type, which the callers use to filter
        // the imported fields they copy.
        List<String> propertys = new ArrayList();
        DynamicObjectType dynamicObjectType = cashFlow.getDynamicObjectType();
        DataEntityPropertyCollection props = dynamicObjectType.getProperties();
        props.forEach((prop) -> {
            propertys.add(prop.getName());
        });
        return propertys;
    }
}
