/*
 * Checks a forex trade bill pushed down from a request note, before it is saved for the first
 * time. It reloads the source request note, from either the combined or the single request note
 * entity depending on "source". The note must exist and be audited, and no trade bill may already
 * have come from the same request entry. getEntryName and getIsPushedColumn map the trade entity
 * name (forward, spot, swaps or options) to the note's entry collection and to its pushed-flag
 * field. Both throw for any other entity name. Bills with no request note number, or already
 * stored, are skipped.
 */
package kd.tmc.tm.business.validate.requestnote;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;
import kd.tmc.fbp.common.exception.TmcBizException;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易申请单下推生成外汇交易单校验
 */
public class ReqNoteGenForexValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("reqnoteno");
        selector.add("source");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for(ExtendedDataEntity rows : dataEntities){
            String entityName = rows.getDataEntity().getDataEntityType().getName();
            // A missing request note number skips every check for this bill.
            String reqNoteNo = (String) rows.getValue("reqnoteno");
            if(EmptyUtil.isEmpty(reqNoteNo)){
                continue;
            }
            // A bill whose own id already exists in its entity skips the checks, so they apply
            // only before the bill's first save.
            if(QueryServiceHelper.exists(entityName, rows.getValue("id"))){
                continue;
            }

            Long sourcebillid = (Long) rows.getValue("sourcebillid");
            String producttype = (String) rows.getValue("source");

            // 判断是否有交易单重复生成
            QFilter qFilter = new QFilter("billno", "=", reqNoteNo);
            String entryName = getEntryName(entityName);
            qFilter.and(new QFilter(entryName + ".id", "=", sourcebillid));
            DynamicObject companyId;
            // 组合申请单来源查询组合申请单
            if(producttype.contains("combreqnote_")) {
                companyId = TmcDataServiceHelper.loadSingle("tm_combreqnote", "billstatus,billno," + getIsPushedColumn(entityName), new QFilter[]{qFilter});
            }else{
                companyId = TmcDataServiceHelper.loadSingle("tm_reqnote", "billstatus,billno," + getIsPushedColumn(entityName), new QFilter[]{qFilter});
            }
            // When nothing matches, this throws, which stops the whole batch rather than adding an
            // error to this bill alone.
            if (companyId == null) {
                throw new TmcBizException(TmcErrorCode.COMMON,
                        new Object[]{ResManager.loadKDString("申请单已删除，请重新下推。", "ReqNoteGenForexValidator_3", "tmc-tm-business", new Object[0])});
            }
            String billStatus = companyId.getString("billstatus");
            if (TcBillStatusEnum.AUDIT.getValue().equals(billStatus)) {
                // 判断是否已存在由该申请单分录生成的交易单
                qFilter = new QFilter("sourcebillid", "=", sourcebillid);
                boolean exists = TmcDataServiceHelper.exists(entityName, qFilter.toArray());
                DynamicObjectCollection spotinfos = companyId.getDynamicObjectCollection(getEntryName(entityName));
                // Each branch breaks after adding its error, so the duplicate message appears at
                // most once per bill.
                for (DynamicObject spotinfo : spotinfos) {
                    if (exists) {
                        addErrorMessage(rows, ResManager.loadKDString("此条交易单对应的申请单已下推并保存过交易单，不能重复生成交易单，请检查。", "ReqNoteGenForexValidator_0", "tmc-tm-business", new Object[0]));
                        break;
                    }

                    // The Long unboxes for the comparison, so the ids compare by value. Example:
                    // sourcebillid 10 and an entry with id 10 whose pushed flag is true gives the
                    // error, even when no trade bill was found.
                    if (((Long) rows.getValue("sourcebillid") == spotinfo.getLong("id")) &&
                            spotinfo.getBoolean(getIsPushedColumn(entityName))) {
                        addErrorMessage(rows, ResManager.loadKDString("此条交易单对应的申请单已下推并保存过交易单，不能重复生成交易单，请检查。", "ReqNoteGenForexValidator_0", "tmc-tm-business", new Object[0]));
                        break;
                    }
                }
            } else {
                // A note in any status other than audited gets an error that names its bill
                // number.
                String billNo = companyId.getString("billno");
                addErrorMessage(rows, ResManager.loadKDString("%s申请单不是已审核状态,请重新下推。", "ReqNoteGenForexValidator_2", "tmc-tm-business", new Object[]{billNo}));
            }
        }
    }

    /**
     * Gives the boolean field on the request note entry that marks it as pushed for this product.
     * Unknown entity names throw KDBizException, so only these four trade entities pass.
     */
    private String getIsPushedColumn(String entityType){
        if ("tm_forex_forward".equals(entityType)) {
            return "foisbizbill";
        }else if ("tm_forex".equals(entityType)) {
            return "spisbizbill";
        }else if ("tm_forex_swaps".equals(entityType)) {
            return "swisbizbill";
        }else if ("tm_forex_options".equals(entityType)) {
            return "opisbizbill";
        }
        throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ReqNoteGenForexValidator_1", "tmc-tm-business", new Object[0]));
    }

    /**
     * Lists the same four entity names as getIsPushedColumn, so the filter field and the flag
     * field always come from the same product entry.
     */
    private String getEntryName(String entityType){
        if ("tm_forex_forward".equals(entityType)) {
            return "forwardinfo";
        }else if ("tm_forex".equals(entityType)) {
            return "spotinfo";
        }else if ("tm_forex_swaps".equals(entityType)) {
            return "swapsinfo";
        }else if ("tm_forex_options".equals(entityType)) {
            return "optionsinfo";
        }
        throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ReqNoteGenForexValidator_1", "tmc-tm-business", new Object[0]));
    }
}
