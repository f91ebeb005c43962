/*
 * When a forex spot, forward, swap or option bill is deleted, clears the generated-bill mark on
 * the request note entry it came from. For each bill with a source id, process loads the note
 * whose billno equals reqnoteno and whose product entry id equals sourcebillid. It picks the
 * combined note entity when source contains combreqnote. It then resets the matching entry's flag,
 * and for combined notes also the all-generated flag and the stored bill id, and saves the note.
 * Three private lookups map each entity type to its entry name, selected fields and flag field.
 */
package kd.tmc.tm.business.opservice.forex;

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
 * @description 外汇交易中心删除更新生单标识
 *
 */
public class ForexDeleteService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector(){
        // process reads all three fields to find the source note and its entry.
        List<String> selector = super.getSelector();
        selector.add("sourcebillid");
        selector.add("source");
        selector.add("reqnoteno");
        return selector;
    }
    @Override
    public void process(DynamicObject[] entities) throws KDException {
        for (DynamicObject entity : entities) {
            String entityName = entity.getDataEntityType().getName();
            // Other entity types are skipped here, so the private lookups below only ever receive
            // the four supported names from process.
            if ("tm_forex_forward".equals(entityName) ||"tm_forex".equals(entityName)
                    ||"tm_forex_swaps".equals(entityName)
                    || "tm_forex_options".equals(entityName)){
                long sourcebillid = entity.getLong("sourcebillid");
                String source = entity.getString("source");
                String reqnoteno = entity.getString("reqnoteno");
                if (!EmptyUtil.isEmpty(Long.valueOf(sourcebillid))){
                    QFilter qFilter = new QFilter("billno", "=",reqnoteno);
                    // Filters on the entry id. For example, tm_forex_swaps gives swapsinfo.id =
                    // sourcebillid, so only a note holding that entry matches.
                    String entryIdProp = getProductTypeMap(entityName)+".id";
                    qFilter.and(new QFilter(entryIdProp,"=",Long.valueOf(sourcebillid)));
                    CombReqNoteEnum combReqNote = CombReqNoteEnum.getByBillType(entityName);
                    String selectProp = getSelectProp(entityName);
                    //查询申请单
                    boolean isCombreqnote = StringUtils.contains(source, "combreqnote");
                    DynamicObject note;
                    if(isCombreqnote){
                        // The combined note also loads the enum's bill id field inside its entry
                        // and isalllgenbill, because both are written below. The plain note loads
                        // only the product entry fields.
                        note = TmcDataServiceHelper.loadSingle("tm_combreqnote", selectProp + String.format(",%s.%s",combReqNote.getEntryName(),combReqNote.getBillIdName())+",isalllgenbill", new QFilter[]{qFilter});
                    }else{
                        note = TmcDataServiceHelper.loadSingle("tm_reqnote", selectProp, new QFilter[]{qFilter});
                    }
                    // When no note matches, this bill is skipped and the loop continues with the
                    // next one instead of failing the delete.
                    if (note == null) {
                        continue;
                    }
                    if(isCombreqnote){
                        // Cleared because one of the note's entries is about to be reset to not
                        // generated.
                        note.set("isalllgenbill",false);
                    }
                    DynamicObjectCollection entry = note.getDynamicObjectCollection(getProductTypeMap(entityName));
                    for(DynamicObject row : entry){
                        long id = row.getLong("id");
                        // Only the first entry with this id is reset, and break stops the scan.
                        if(id == sourcebillid){
                            row.set(getIsbizbill(entityName),false);
                            if(isCombreqnote){
                                row.set(combReqNote.getBillIdName(),null);
                            }
                            // Runs before break so that, for swaps, the paired entry is reset
                            // together with the matched one.
                            clearFar(entityName, entry, row);
                            break;
                        }
                    }
                    // Writes the changed flags, and for combined notes the cleared bill id, back
                    // to the loaded note.
                    SaveServiceHelper.update(note);
                }
            }
        }
    }

    /**
     * For swaps, the entry right after the matched one is treated as its pair. For example, with a
     * matched seq of 3, the entry with seq 4 gets its flag reset. Other types return unchanged.
     * seq is read from the loaded entry, which is why the swap select list includes swapsinfo.seq.
     */
    private void clearFar(String entityName, DynamicObjectCollection entry, DynamicObject row){
        if("tm_forex_swaps".equals(entityName)){
            for(DynamicObject farrow : entry){
                int seq = row.getInt("seq");
                int farseq = farrow.getInt("seq");
                if(farseq == seq+1) {
                    farrow.set(getIsbizbill(entityName), false);
                    break;
                }
            }
        }
    }

    /**
     * Builds the entry fields to load. The options list, joined from pieces, yields
     * optionsinfo.opisbizbill,optionsinfo.id,optionsinfo.opbizbillno. An unknown type throws a
     * business exception.
     */
    private String getSelectProp(String entitType){
        if("tm_forex_forward".equals(entitType)){
            return "forwardinfo.foisbizbill,forwardinfo.id,forwardinfo.transactionno";
        }else if("tm_forex".equals(entitType)){
            return "spotinfo.spisbizbill,spotinfo.id,spotinfo.spottransactionno";
        }else if("tm_forex_swaps".equals(entitType)){
            return "swapsinfo.swisbizbill,swapsinfo.id,swapsinfo.bizbillno,swapsinfo.seq";
        }else if("tm_forex_options".equals(entitType)){
            String[] propArr = new String[]{
                    StringUtils.join(new String[]{"optionsinfo",".","opisbizbill"}),
                    StringUtils.join(new String[]{"optionsinfo",".","id"}),
                    StringUtils.join(new String[]{"optionsinfo",".","opbizbillno"})
            };
            return StringUtils.join(propArr,",");
        }else {
            throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ForexDeleteService_0", "tmc-tm-business", new Object[0]));
        }
    }

    /**
     * Maps the bill entity to the note's entry collection name. It is used both in the filter path
     * and when reading the entry back.
     */
    private String getProductTypeMap(String entitType){
        if("tm_forex_forward".equals(entitType)){
            return "forwardinfo";
        }else if("tm_forex".equals(entitType)){
            return "spotinfo";
        }else if("tm_forex_swaps".equals(entitType)){
            return "swapsinfo";
        }else if("tm_forex_options".equals(entitType)){
            return "optionsinfo";
        }else {
            throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ForexDeleteService_0", "tmc-tm-business", new Object[0]));
        }
    }
    /**
     * Maps the bill entity to the entry flag field that is reset. That field is among those
     * getSelectProp loads for the same type.
     */
    private String getIsbizbill(String entitType){
        if("tm_forex_forward".equals(entitType)){
            return "foisbizbill";
        }else if("tm_forex".equals(entitType)){
            return "spisbizbill";
        }else if("tm_forex_swaps".equals(entitType)){
            return "swisbizbill";
        }else if("tm_forex_options".equals(entitType)){
            return "opisbizbill";
        }else {
            throw new KDBizException(ResManager.loadKDString("产品类型不正确。", "ForexDeleteService_0", "tmc-tm-business", new Object[0]));
        }
    }
}
