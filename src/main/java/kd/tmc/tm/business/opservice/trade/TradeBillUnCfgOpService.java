/*
 * On unconfirm, deletes each trade's business records and then clears or deletes its profit and
 * loss data. Swap trades also have bizop and recbizop cleared. An audited, buy-settled currency
 * swap keeps its tbo_plinfo row with the floating fields zeroed or nulled. Other swaps and all
 * non-swap products lose the plinfo row. P&L history rows are deleted for every trade.
 */
package kd.tmc.tm.business.opservice.trade;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.enums.TcBillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.tm.common.enums.SwapTypeEnum;

public class TradeBillUnCfgOpService extends AbstractTmcBizOppService {
	
	@Override
	public List<String> getSelector() {
		List<String> sic = super.getSelector();
		// bizop and recbizop are loaded so they can be cleared on swaps. rateswaptype and
		// isbuysettle decide whether swap P&L is kept.
		sic.add("bizop");
		sic.add("recbizop");
		sic.add("rateswaptype");
		sic.add("isbuysettle");
        return sic;
	}
	
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject bill : dataEntities) {
			// The P&L tables are filtered on tradebill, while business records are filtered on
			// tradebillid.
			QFilter filter = new QFilter("tradebill", "=", bill.getLong("id"));
            QFilter filter_id = new QFilter("tradebillid", "=", bill.getLong("id"));
            DeleteServiceHelper.delete("tm_bizrecord", new QFilter[]{filter_id}); // 精确删除对应交易单据下的业务记录

			// The product is matched by id, not by number as in other services.
			String protectTypeId = bill.getDynamicObject("protecttype").getString("id");
			if (ProductTypeEnum.SWAP.getId().equals(protectTypeId)) {
				bill.set("bizop", null);
				bill.set("recbizop", null);
				clearOrDeleteFloatPlInfo(bill, filter);
			} else {
				DeleteServiceHelper.delete("tbo_plinfo", new QFilter[]{filter});
				DeleteServiceHelper.delete("tbo_plinfo_history", new QFilter[]{filter});
			}
		}
	}

    /**
     * 已审核且已买入结算的货币互换交易清空浮动损益信息，其余交易删除损益信息；损益历史一并删除
     */
	private void clearOrDeleteFloatPlInfo(DynamicObject bill, QFilter filter) {
		String swapType = bill.getString("rateswaptype");
		boolean isbuysettle = bill.getBoolean("isbuysettle");
		String billStatus = bill.getString("billstatus");
		// The P&L row is kept only when all three conditions hold: currency swap, audited status
		// and buy-settled.
		if (SwapTypeEnum.currency.getValue().equals(swapType) && TcBillStatusEnum.AUDIT.getValue().equals(billStatus) && isbuysettle) {
            // Only the fields reset below are loaded. If no plinfo row exists, nothing is saved.
            DynamicObject plInfo = TmcDataServiceHelper.loadSingle("tbo_plinfo", "floatplamt,payfloatplamt,recfloatplamt,fxquote_local,exrate_local,floatpllocalamt,payyields,recyields,forexquote,yieldcurve,updatedate,referexrate,maxhistoryplinfo", filter.toArray());

            if (plInfo != null) {
                plInfo.set("floatplamt", 0);
                plInfo.set("payfloatplamt", 0);
                plInfo.set("recfloatplamt", 0);
                plInfo.set("fxquote_local", null);
                plInfo.set("exrate_local", null);
                plInfo.set("floatpllocalamt", 0);
                plInfo.set("payyields", null);
                plInfo.set("recyields", null);
                plInfo.set("forexquote", null);
                plInfo.set("yieldcurve", null);
                plInfo.set("updatedate", null);
                plInfo.set("referexrate", null);
                plInfo.set("maxhistoryplinfo", null);
                SaveServiceHelper.save(new DynamicObject[]{plInfo});
            }
		} else {
			DeleteServiceHelper.delete("tbo_plinfo", new QFilter[]{filter});
		}
		// History is removed in both branches, so even a kept plinfo row loses its history.
		DeleteServiceHelper.delete("tbo_plinfo_history", new QFilter[]{filter});
	}
}
