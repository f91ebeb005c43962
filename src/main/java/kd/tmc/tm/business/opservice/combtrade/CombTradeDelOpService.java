/*
 * Runs when combined trade detail bills are deleted. It gathers the billno of each deleted bill
 * and every non-empty reqnoteno, then loads tm_combreqnote records whose billno is in the second
 * list and whose composeno is in the first. It blanks composeno on each match and writes them all
 * back with one update.
 */
package kd.tmc.tm.business.opservice.combtrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * <p>Description: 合并交易明细删除时清空合并请求单的合并编号</p>
 */
public class CombTradeDelOpService extends AbstractTmcBizOppService {
    /**
     * Adds billno and reqnoteno, the two values process matches request notes on.
     */
    @Override
    public List<String> getSelector() {
        List<String> sel = super.getSelector();

        sel.add("billno");
        sel.add("tradebill");
        sel.add("tradebillentity");
        sel.add("reqnoteno");

        return sel;
    }

    /**
     * Clears composeno on every request note named by the deleted bills and linked to one of them,
     * so a later save or submit can fill it again.
     */
    public void process(DynamicObject[] dataEntities) throws KDException {
    	List<String> combreqNoteNos  = new ArrayList<>(dataEntities.length);
    	List<String> billNos = new ArrayList<>(dataEntities.length);
        for (DynamicObject bill : dataEntities) {
        	billNos.add(bill.getString("billno"));
        	
        	String reqnoteno = bill.getString("reqnoteno");
        	// Bills without a request note number add nothing to the note list.
        	if(EmptyUtil.isNotEmpty(reqnoteno)) {
        		combreqNoteNos.add(reqnoteno);
        	}
        }
        
        // The two lists are matched independently, not pair by pair. For example, deleting A (note
        // N1) and B (note N2) also matches note N1 if its composeno is B.
        QFilter qFilter = new QFilter("billno", QCP.in, combreqNoteNos);
        qFilter.and(new QFilter("composeno", QCP.in, billNos));
        DynamicObject[] combreqnotes = TmcDataServiceHelper.load("tm_combreqnote", "composeno", new QFilter[] {qFilter});
        
        // When no note matches, no update is issued.
        if (EmptyUtil.isNoEmpty(combreqnotes)) {
        	for(DynamicObject combreqnote : combreqnotes) {
        		combreqnote.set("composeno", null);
        	}
        	
        	SaveServiceHelper.update(combreqnotes);
        }
    }
}
