/*
 * On save, links each combination to its requirement note. For every combination whose reqno is
 * non-blank, the tm_combreqnote with that billno is loaded, and if its composeno is empty the
 * combination's billno is written there. Notes that already carry a combination number are left
 * unchanged. All changed notes are saved together in one call after the loop.
 */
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
 * @Description: 组合保存
 */
public class OptionCombSaveService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> select = super.getSelector();
		select.add("reqno");
		select.add("billno");
		return select;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		//关联的组合需求单
		List<DynamicObject> combreqnotes = new ArrayList<>(16);
		for (DynamicObject bill : dataEntities) {
			String reqnoteno = bill.getString("reqno");
			if (EmptyUtil.isNotBlank(reqnoteno)) {
				//查组合需求单
				DynamicObject combreqnote = TmcDataServiceHelper.loadSingle("tm_combreqnote", "composeno", new QFilter[]{new QFilter("billno", "=", reqnoteno)});
				// A missing note is skipped, so a reqno with no matching note is ignored.
				if (combreqnote != null && EmptyUtil.isEmpty(combreqnote.getString("composeno"))) {
					combreqnote.set("composeno", bill.getString("billno"));
					combreqnotes.add(combreqnote);
				}
			}
		}
		if (combreqnotes.size() > 0) {
			DynamicObject[] bills = new DynamicObject[combreqnotes.size()];
			SaveServiceHelper.save(combreqnotes.toArray(bills));
		}
	}
}
