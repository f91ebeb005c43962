/*
 * After a forex deal bill (spot, forward, swap or option) is generated from a request note, marks
 * the matching product row on that request note or combined request note as having produced a
 * business bill. process finds the note by the deal's reqnoteno, using its sourcebillid as the
 * product entry row id, and loads it from tm_combreqnote when source contains "combreqnote" and
 * from tm_reqnote otherwise. getProductTypeMap and getIsbizbill turn the deal's entity name into
 * the entry collection and flag field, and getSelectProp builds the load field list from them.
 * addFar widens the save to the adjacent swap row, and each flagged row set is saved immediately
 * with SaveServiceHelper.update.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

/**
 * @description: 生成业务单后回写需求单对应产品的业务单标识
 */
public class ReqNoteGenForexService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // These four fields drive the lookup: reqnoteno and sourcebillid identify the note and
        // row, and source picks the note type.
        selector.add("sourcebillid");
        selector.add("reqnoteno");
        selector.add("billno");
        selector.add("source");
        return selector;
    }

    public void process(DynamicObject[] entities) throws KDException {
        for(DynamicObject entity:entities){
            String entityName = entity.getDataEntityType().getName();
            // Only the four forex entity names handled by the mapping helpers get past this check,
            // so those helpers never throw for a bill reaching them from here.
            if(!("tm_forex_forward".equals(entityName) || "tm_forex".equals(entityName)
                    || "tm_forex_swaps".equals(entityName)
                    || "tm_forex_options".equals(entityName))) {
                continue;
            }
            Long sourcebillid = entity.getLong("sourcebillid");//获取来源单id
            String source = entity.getString("source");//来源
            String reqnoteno = entity.getString("reqnoteno");//需求单编号
            // A deal without a request note number has nothing to write back.
            if(EmptyUtil.isEmpty(reqnoteno)){
                continue;
            }
            QFilter noteFilter = new QFilter("billno","=",reqnoteno);
            String entryIdProp = getProductTypeMap(entityName) + ".id";
            // sourcebillid is matched against the product entry row id, not the note header id;
            // e.g. a forward deal with reqnoteno N and sourcebillid 42 selects the note numbered N
            // that has a forwardinfo row with id 42.
            noteFilter.and(new QFilter(entryIdProp,"=",sourcebillid));//根据源单id以及需求单编号确定需求单
            String selectProp = getSelectProp(entityName);//查询需求字段
            // Looked up for every deal, but only used when the note is a combined request note.
            CombReqNoteEnum combReqNote = CombReqNoteEnum.getByBillType(entityName);//产品类型枚举

            DynamicObject forwardinfo = null;
            boolean isCombreqnote = StringUtils.contains(source, "combreqnote");//来源于组合需求单
            if(isCombreqnote) {
                // Combined notes also load the entry field that stores the generated bill's id, so
                // it can be written back below.
                forwardinfo = TmcDataServiceHelper.loadSingle("tm_combreqnote", selectProp +
                        String.format(",%s.%s",combReqNote.getEntryName(),combReqNote.getBillIdName()),
                        new QFilter[]{noteFilter});
            }else{
                forwardinfo = TmcDataServiceHelper.loadSingle("tm_reqnote", selectProp, new QFilter[]{noteFilter});
            }
            // A note number or row id that matches nothing means nothing is updated for this deal.
            if(forwardinfo == null){
                continue;
            }
            DynamicObjectCollection entry = forwardinfo.getDynamicObjectCollection(getProductTypeMap(entityName));

            for (DynamicObject info : entry) {//查询需求中对应产品
                long entryid = info.getLong("id");
                // The loaded collection can hold other rows of the same note, so the row is
                // matched again by id.
                if(sourcebillid.longValue() == entryid){//如果对应产品对应的是来源单，则判断是否是业务单
                    boolean foisbizbill = info.getBoolean(getIsbizbill(entityName));
                    // Rows already flagged are left alone, so running this again does not save
                    // them again.
                    if(!foisbizbill){//如果不是
                        info.set(getIsbizbill(entityName),true);//更改字段值为true，即更改为是业务单
                        if(isCombreqnote){//来源于组合需求单时，回写业务单id
                            info.set(combReqNote.getBillIdName(),entity.getPkValue());
                        }
                        // Saves right away for each deal instead of batching, and break stops at
                        // the first matching unflagged row.
                        SaveServiceHelper.update(addFar(entityName,entry,info));
                        break;
                    }
                }
            }
        }
    }

    /**
     * For swaps, also flags the row whose seq is one greater than the matched row and returns both
     * for saving, so a match at seq 3 flags seq 4 as well. For other types, or when no such row
     * exists, only the matched row is returned.
     */
    private DynamicObject[] addFar(String entityName, DynamicObjectCollection entry,DynamicObject info){
        if("tm_forex_swaps".equals(entityName)){
            int seq = info.getInt("seq");
            for(DynamicObject farrow:entry){
                int farseq = farrow.getInt("seq");
                if(farseq == (seq + 1)){
                    farrow.set(getIsbizbill(entityName),true);
                    return new DynamicObject[]{info,farrow};
                }
            }
        }
        return new DynamicObject[]{info};
    }

    /**
     * For tm_forex_forward this yields "id,forwardinfo.foisbizbill,forwardinfo.seq"; seq is loaded
     * for addFar's adjacent-row lookup.
     */
    private String getSelectProp(String entityName){//处理查询列表
        List<String> props = new ArrayList<>();
        String isbizbill = StringUtils.join(new String[]{getProductTypeMap(entityName),".",getIsbizbill(entityName)});//是业务单
        String seq = StringUtils.join(new String[]{getProductTypeMap(entityName),".seq"});//序号
        props.add("id");
        props.add(isbizbill);
        props.add(seq);
        return StringUtils.join(props.toArray(new String[props.size()]), ",");
    }

    /**
     * Maps each forex entity name to the flag field on its product entry; an unknown name raises
     * KDBizException with the localized message.
     */
    private String getIsbizbill(String entitType){//跟产品类型实体获取，是否启用业务单标识
        if("tm_forex_forward".equals(entitType)){
            return "foisbizbill";
        }else if("tm_forex".equals(entitType)){
            return "spisbizbill";
        }else if("tm_forex_swaps".equals(entitType)){
            return "swisbizbill";
        }else if("tm_forex_options".equals(entitType)){
            return "opisbizbill";
        }else{
            throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ReqNoteGenForexService_0", "tmc-tm-business",
                    new Object[0]));
        }
    }

    /**
     * Maps the entity name to the request note entry collection holding that product's rows,
     * throwing the same KDBizException for unknown names. Both the filter path and the read of
     * loaded entries use it, so they always agree.
     */
    private String getProductTypeMap(String entitType){//产品类型获取
        if("tm_forex_forward".equals(entitType)){
            return "forwardinfo";
        }else if("tm_forex".equals(entitType)){
            return "spotinfo";
        }else if("tm_forex_swaps".equals(entitType)){
            return "swapsinfo";
        }else if("tm_forex_options".equals(entitType)){
            return "optionsinfo";
        }else{
            throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ReqNoteGenForexService_0", "tmc-tm-business",
                    new Object[0]));
        }
    }
}
