/*
 * Keeps mrm_portfolio entry lists in line with the portfolio chosen on each selected bill. For a
 * bill that already exists, the stored version is loaded and its portfolio is compared with the
 * current one. A changed portfolio moves the entry from the old portfolio to the new one, a
 * cleared portfolio removes it, and a newly set portfolio adds it. A bill not yet stored only adds
 * an entry when a portfolio is set. portfolioAddEntry and portfolioDelEntry each load and save one
 * portfolio on their own.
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
 * 同业同账频道- 建立关联
 *
 */
public class PortfolioUniqueLinkService extends AbstractTmcBizOppService {

	@Override
	public List<String> getSelector() {
		List<String> selector = super.getSelector();
		selector.add("portfolio");
		return selector;
	}

	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject info : dataEntities) {
			String billEntity = info.getDataEntityType().getName();
			DynamicObject curPortfolio = info.getDynamicObject("portfolio");
			// The stored record shows which portfolio the bill pointed to before this save, which
			// the current value is compared against.
			if (TmcDataServiceHelper.exists(info.getPkValue(), billEntity)) {
				DynamicObject oldInfo = TmcDataServiceHelper.loadSingle(info.getPkValue(), billEntity);
				DynamicObject oldPortfolio = oldInfo.getDynamicObject("portfolio");
				if (EmptyUtil.isNoEmpty(oldPortfolio)) {
					if (EmptyUtil.isNoEmpty(info.get("portfolio"))) {
						// When the old and new portfolio keys are equal, the entries are left as
						// they are.
						if (!oldPortfolio.getPkValue().equals(curPortfolio.getPkValue())) {
							this.portfolioDelEntry(oldPortfolio.getPkValue(), info.getPkValue().toString());
							// The entry is removed from the old portfolio before it is added to
							// the new one, and the two changes are saved separately.
							this.portfolioAddEntry(curPortfolio.getPkValue(), info.getPkValue().toString(), billEntity);
						}
					} else {// 此处相当于cutLink
						this.portfolioDelEntry(oldPortfolio.getPkValue(), info.getPkValue().toString());
					}

				} else {
					// The stored bill had no portfolio, so a portfolio set now only needs an entry
					// added.
					if (EmptyUtil.isNoEmpty(info.get("portfolio"))) {
						this.portfolioAddEntry(curPortfolio.getPkValue(), info.getPkValue().toString(), billEntity);
					}
				}
			} else {
				// A bill not yet stored has no earlier link to remove.
				if (EmptyUtil.isNoEmpty(info.get("portfolio"))) {
					this.portfolioAddEntry(curPortfolio.getPkValue(), info.getPkValue().toString(), billEntity);
				}
			}
		}
	}

	private void portfolioAddEntry(Object portfolioId, String billid, String billEntity) {
		// Only the entry fields are loaded, which is enough to append an entry and save.
		DynamicObject curPortfolio = TmcDataServiceHelper.loadSingle(portfolioId, "mrm_portfolio", "entrys.billid,entrys.billentity");
		// 组合明细处理
		DynamicObjectCollection curPortfolioEntrys = curPortfolio.getDynamicObjectCollection("entrys");
		// The new entry records the bill's key as a string and its entity name, so the bill can be
		// found again.
		DynamicObject newEntry = curPortfolioEntrys.addNew();
		newEntry.set("billid", billid);
		newEntry.set("billentity", billEntity);
		SaveServiceHelper.save(new DynamicObject[] { curPortfolio });
	}

	private void portfolioDelEntry(Object portfolioId, String billid) {
		// Every entry whose billid matches is removed before the portfolio is saved.
		DynamicObject portfolio = TmcDataServiceHelper.loadSingle(portfolioId, "mrm_portfolio", "entrys.billid,entrys.billentity");
		// 组合明细处理
		DynamicObjectCollection portfolioEntrys = portfolio.getDynamicObjectCollection("entrys");
		Iterator<DynamicObject> it = portfolioEntrys.iterator();
		while (it.hasNext()) {
			DynamicObject next = it.next();
			if (billid.equals(next.getString("billid")))// 删除数据
				it.remove();
		}
		SaveServiceHelper.save(new DynamicObject[] { portfolio });
	}

}
