/*
 * Stops a settlement setting from including an organization that another saved
 * tm_settlement_setting already lists in its orgcol. For each bill, queryExistOrgIds loads every
 * other setting and maps its number to its set of org ids. validate walks the bill's orgcol rows,
 * and contains turns the first setting holding each org into a message naming the org and that
 * setting. Messages are collected first and added afterwards, capped at MAX_TIP_COUNT per bill.
 */
package kd.tmc.tm.business.validate.setting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 结算设置单据校验
 *
 */
public class SettlementSettingValidator extends AbstractTmcBizOppValidator {

    /**
     * 每条单据最多提示 10 条错误消息
     */
    private static final int MAX_TIP_COUNT = 10;

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject dataEntity = data.getDataEntity();
            // 查询出，当前单据以外的已存在单据里的组织
            Map<String, Set<Long>> map = queryExistOrgIds(dataEntity);

            // The other settings are loaded again for each bill in the batch.
            List<String> tipStrList = new ArrayList<>(8);

            // 拿 当前页面的组织，判断以上查询出来的数据，是否包含该组织
            for (DynamicObject org : dataEntity.getDynamicObjectCollection("orgcol")) {
                // The cap is checked before each row, e.g. with 12 conflicting orgs, 10 messages
                // are kept and the loop stops at the eleventh.
                if (tipStrList.size() == MAX_TIP_COUNT){
                    // 已超上限数，不继续执行
                    break;
                }

                String tipStr = contains(map, org); // 判断是否 map 里，已经包分录里的组织

                if (tipStr != null){
                    tipStrList.add(tipStr);
                }
            }

            if (!tipStrList.isEmpty()){
                for (String tipStr : tipStrList) {
                    this.addErrorMessage(data, tipStr);
                }
            }
        }
    }

    private String contains(Map<String, Set<Long>> map, DynamicObject org) {
        // The first matching setting wins. HashMap order is not fixed, so when several settings
        // hold the org, which number is named can vary.
        for (Map.Entry<String, Set<Long>> entry : map.entrySet()) {
            if (entry.getValue().contains(org.getDynamicObject("fbasedataid").getLong("id"))){
                return String.format(ResManager.loadKDString("组织 %1$s 已在结算单据配置 %2$s 中进行配置，请重新选择。", "SettlementSettingValidator_1", "tmc-tm-business", new Object[0]),
                        org.getDynamicObject("fbasedataid").getString("name"), entry.getKey());
            }
        }

        return null;
    }

    private Map<String, Set<Long>> queryExistOrgIds(DynamicObject dataEntity){
        // 已存在的单据 tm_settlement_setting
        // 排除 当前单据
        QFilter filter = new QFilter("id", "!=", dataEntity.get("id"));
        // Only number and orgcol are loaded, the fields needed to build the map.
        DynamicObject[] existSettings = BusinessDataServiceHelper.load("tm_settlement_setting", "number,orgcol", filter.toArray());

        Map<String, Set<Long>> map = new HashMap<>(8);
        for (DynamicObject bill : existSettings) {
            // 已存在单据里的组织
            Set<Long> orgIds = bill.getDynamicObjectCollection("orgcol").stream().map(o -> o.getDynamicObject("fbasedataid").getLong("id")).collect(Collectors.toSet());

            // Settings sharing a number overwrite each other here, so only the last one loaded is
            // checked under that number.
            map.put(bill.getString("number"), orgIds);
        }

        return map;
    }



}
