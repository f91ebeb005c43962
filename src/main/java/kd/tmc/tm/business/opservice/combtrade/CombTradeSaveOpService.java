/*
 * Runs when combined trade detail bills are saved. For each bill that names a request note, it
 * loads that tm_combreqnote by billno and, if the note's composeno is empty, writes the bill's
 * number into it. It fills the bill's variety field through CombTradeHelper for every bill, with
 * or without a note. Changed notes are saved together after the loop.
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
import kd.tmc.tm.business.helper.CombTradeHelper;

/**
 * <p>Description: 合并交易明细保存时回写合并请求单的合并编号</p>
 */
public class CombTradeSaveOpService extends AbstractTmcBizOppService {
	
	@Override
	public List<String> getSelector() {
		List<String> sel = super.getSelector();
		
		sel.add("billno");
		sel.add("reqnoteno");
		sel.add("tradebillentity");
		sel.add("tradeorg");
		sel.add("entryentity");
		sel.add("variety");
		sel.add("tradebillno");
		
		return sel;
	}
	   
	public void process(DynamicObject[] dataEntities) throws KDException {
		List<DynamicObject> srcBills = new ArrayList<>(16);
		for (DynamicObject dataEntity : dataEntities) {
			String billno = dataEntity.getString("billno");
			String reqnoteno = dataEntity.getString("reqnoteno");
			// Whitespace-only note numbers are skipped as well as empty ones.
			if (EmptyUtil.isNotBlank(reqnoteno)) {
				// One lookup per bill; only composeno is loaded because it is the only field
				// changed.
				DynamicObject combreqnote = TmcDataServiceHelper.loadSingle("tm_combreqnote", "composeno", new QFilter[] {new QFilter("billno", QCP.equals, reqnoteno)});
				
				// A note whose composeno is already set keeps it, so saving a second detail bill
				// against the same note does not take it over; a missing note is skipped.
				if (combreqnote != null && EmptyUtil.isEmpty(combreqnote.getString("composeno"))) {
					combreqnote.set("composeno", billno);
				
					srcBills.add(combreqnote);
				}
			}
			
			//对合并交易明细的品种字段赋值
			CombTradeHelper.setVariety(dataEntity);
			
        }
		
		// A single save for all claimed notes, skipped when none were changed.
		if (srcBills.size() > 0) {
            DynamicObject[] bills = new DynamicObject[srcBills.size()];
            SaveServiceHelper.save(srcBills.toArray(bills));
        }
	}

}
