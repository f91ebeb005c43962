package kd.tmc.tm.business.opservice.optioncom;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**  
 *  
 * @Description: 删除组合时清空组合需求单上关联的组合单号
 * <p>
 * 
 */
public class OptionCombDeleteService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> select = super.getSelector();
		select.add("reqno");
		select.add("billno");
		return select;
	}

	/**
	 * Clears composeno on requirement notes whose billno matches a deleted combination's reqno and
	 * that are linked to one of the deleted combinations, so those notes are no longer linked.
	 */
	public void process(DynamicObject[] dataEntities) throws KDException {
		List<String> combreqNoteNos = new ArrayList<>(dataEntities.length);
		List<String> billNos = new ArrayList<>(dataEntities.length);
		for (DynamicObject bill : dataEntities) {
			billNos.add(bill.getString("billno"));
			String reqnoteno = bill.getString("reqno");
			// Combinations with an empty reqno have no requirement note and are skipped.
			if (EmptyUtil.isNotEmpty(reqnoteno)) {
				combreqNoteNos.add(reqnoteno);
			}
		}
		//查出组合需求单
		QFilter qFilter = new QFilter("billno", "in", combreqNoteNos);
		qFilter.and(new QFilter("composeno", "in", billNos));
		DynamicObject[] combreqnotes = TmcDataServiceHelper.load("tm_combreqnote", "composeno", new QFilter[]{qFilter});
		//清空关联组合单
		if (EmptyUtil.isNoEmpty(combreqnotes)) {
			for (DynamicObject combreqnote : combreqnotes) {
				combreqnote.set("composeno", null);
			}
			SaveServiceHelper.update(combreqnotes);
		}

	}
}
