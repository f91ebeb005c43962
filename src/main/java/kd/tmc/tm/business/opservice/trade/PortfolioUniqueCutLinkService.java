/*
 * Removes each selected bill from the entry list of its linked mrm_portfolio record. Bills without
 * a portfolio are skipped. Otherwise the portfolio is reloaded in full, every entry whose billid
 * equals the bill's primary key is removed, and the portfolio is saved.
 */
package kd.tmc.tm.business.opservice.trade;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 同业同账频道- 解除关联(反关联)
 *
 */
public class PortfolioUniqueCutLinkService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("portfolio");
		return selector;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject dataEntity : dataEntities) {
			// Entries keep billid as a string, so the key is turned into a string for the
			// comparison.
			String billid = dataEntity.getPkValue().toString();
			DynamicObject portfolio = dataEntity.getDynamicObject("portfolio");
			if (EmptyUtil.isEmpty(portfolio)) {
				continue;
			}
			//重新加载组合信息
			portfolio = TmcDataServiceHelper.loadSingle(portfolio.getPkValue(), "mrm_portfolio");
			//组合明细处理
			DynamicObjectCollection portfolioEntrys = portfolio.getDynamicObjectCollection("entrys");
			Iterator<DynamicObject> it = portfolioEntrys.iterator();
			// Removing through the iterator lets entries be deleted during the loop without a
			// concurrent modification error, and it removes every matching entry.
			while (it.hasNext()) {
				DynamicObject next = it.next();
				if (billid.equals(next.getString("billid")))//删除数据
					it.remove();
			}
			SaveServiceHelper.save(new DynamicObject[] { portfolio });
		}
	}

}
