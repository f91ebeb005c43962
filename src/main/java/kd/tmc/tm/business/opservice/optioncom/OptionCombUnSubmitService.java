/*
 * On unsubmit, clears composeno on every trade listed in each combination's entries. The trades
 * are loaded from the entity named by the asset type with every "_l" substring removed.
 */
package kd.tmc.tm.business.opservice.optioncom;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**  
 *  
 * @Description: 组合撤销提交，清空各期权交易上的组合单号
 * <p>
 * 
 */
public class OptionCombUnSubmitService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> select = super.getSelector();
		select.add("assettype");
		select.add("entrys.tradeno");
		return select;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject bill : dataEntities) {
			String assetType = bill.getString("assettype");
			DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
			List<Long> tradeList = entrys.stream().map(entry -> entry.getDynamicObject("tradeno").getLong("id")).collect(Collectors.toList());
			DynamicObject[] tradeBills = TmcDataServiceHelper.load(assetType.replace("_l", ""), "id,composeno",
					new QFilter[]{new QFilter("id", "in", tradeList)});
			for (DynamicObject srcBill : tradeBills) {
				srcBill.set("composeno", null);
			}
			// Saving happens once per combination inside the loop rather than in a single batch,
			// so each combination's trades are written before the next combination's trades are
			// loaded.
			SaveServiceHelper.save(tradeBills);
		}
	}
}
