/*
 * Blocks unaudit of a "tm_reqnote" request note when any bill of the note's product trade entity
 * has a sourcebillid equal to the id of one of the note's entry rows. getSelector loads every
 * product-specific entry collection and the product type number, because which collection is
 * needed is only known per bill. validate then picks the collection with getEntryName, collects
 * its row ids and runs one exists query per bill. Entities of any other type pass without a check.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * 反审核前校验
 *
 */
public class ReqNoteUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("forwardinfo");
        selector.add("producttype.number");
        selector.add("forwardinfo.foisbizbill");
        selector.add("spotinfo");
        selector.add("spotinfo.spisbizbill");
        selector.add("swapsinfo");
        selector.add("swapsinfo.swisbizbill");
        selector.add("optionsinfo");
        selector.add(StringUtils.join(new String[]{"optionsinfo", ".", "opisbizbill"}));
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity data : dataEntities) {
            DynamicObject entity = data.getDataEntity();
            if ("tm_reqnote".equals(entity.getDataEntityType().getName())) {
                String number = entity.getDynamicObject("producttype").getString("number");
                // The entry collection follows the product number, e.g. a spot product reads the
                // spotinfo rows.
                DynamicObjectCollection entryInfo = entity.getDynamicObjectCollection(getEntryName(number));
                ProductTypeEnum productTypeEnum = ProductTypeEnum.getEnumByValue(number);
                // The queried entity comes from ProductTypeEnum, so it always matches the same
                // product that chose the entry collection.
                String entityName = productTypeEnum.getEntity();
                List<Long> ids = entryInfo.stream().map(e -> e.getLong("id")).collect(Collectors.toList());
                QFilter qFilter = new QFilter("sourcebillid", "in", ids);
                // One query covers all rows of the bill, however many there are.
                boolean exists = TmcDataServiceHelper.exists(entityName, qFilter.toArray());
                if (exists) {
                    // Only one message is added per bill, however many rows are referenced.
                    this.addErrorMessage(data, ResManager.loadKDString("关联的交易单据已做后续操作，不允许反审核。", "ReqNoteUnAuditValidator_0", "tmc-tm-business", new Object[0]));
                }
            }
        }
    }

    /**
     * 根据产品获取分录
     */
    private String getEntryName(String number) {
        if (ProductTypeEnum.FOREXFORWARD.getValue().equals(number)){
            return "forwardinfo";
        }
        if (ProductTypeEnum.FOREXSPOT.getValue().equals(number)){
            return "spotinfo";
        }
        if (ProductTypeEnum.FOREXSWAPS.getValue().equals(number)){
            return "swapsinfo";
        }
        if (ProductTypeEnum.FOREXOPTION.getValue().equals(number)){
            return "optionsinfo";
        }
        // Any number not matched above, including null, falls back to the forward entry.
        return "forwardinfo";
    }

}
