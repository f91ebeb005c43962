/*
 * On submit, writes the combination's billno into composeno on every trade listed in its entries.
 * As on save, it also writes it to the requirement note when that note's composeno is still empty.
 * Trades are loaded per combination from the entity named by the asset type, collected across all
 * combinations, and saved in one call. The changed requirement notes are saved afterwards in a
 * second call.
 */
package kd.tmc.tm.business.opservice.optioncom;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**  
 *  
 * @Description: 组合提交
 * <p>
 * 
 */
public class OptionCombSubmitService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> select = super.getSelector();
		select.add("assettype");
		select.add("entrys.tradeno");
		select.add("reqno");
		return select;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		//关联的期权交易
		List<DynamicObject> tradeBills = new ArrayList<>(16);
		//关联的组合需求单
		List<DynamicObject> combreqnoteBills = new ArrayList<>(10);
		for (DynamicObject bill : dataEntities) {
			//逐个查询来源单据
			String assetType = bill.getString("assettype");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
			// Ids are taken from each entry's tradeno reference and used in an in-filter, so ids
			// with no stored trade are simply absent from the result.
			List<Long> tradeList = entrys.stream().map(entry -> entry.getDynamicObject("tradeno").getLong("id")).collect(Collectors.toList());
			DynamicObject[] srcBills = TmcDataServiceHelper.load(assetType.replace("_l", ""), "id,composeno",
					new QFilter[]{new QFilter("id", "in", tradeList)});
			for (DynamicObject srcBill : srcBills) {
				// Unlike the requirement note, a trade's existing composeno is overwritten
				// unconditionally.
				srcBill.set("composeno", bill.getString("billno"));
				tradeBills.add(srcBill);
			}

			String reqnoteno = bill.getString("reqno");
			if (EmptyUtil.isNotBlank(reqnoteno)) {
				//查组合需求单
				DynamicObject combreqnote = TmcDataServiceHelper.loadSingle("tm_combreqnote", "composeno", new QFilter[]{new QFilter("billno", "=", reqnoteno)});
				if (combreqnote != null && EmptyUtil.isEmpty(combreqnote.getString("composeno"))) {
					combreqnote.set("composeno", bill.getString("billno"));
					combreqnoteBills.add(combreqnote);
				}
			}
		}

		// The size checks skip a save call when nothing was collected.
		if(tradeBills.size()>0){
			DynamicObject[] billArr = new DynamicObject[tradeBills.size()];
			SaveServiceHelper.save(tradeBills.toArray(billArr));
		}
		if(combreqnoteBills.size() > 0){
			DynamicObject[] combreqnotes = new DynamicObject[combreqnoteBills.size()];
			SaveServiceHelper.save(combreqnoteBills.toArray(combreqnotes));
		}

	}
}
